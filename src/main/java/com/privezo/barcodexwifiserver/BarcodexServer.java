/*
 * Runs the server side of a Wi-Fi barcode link: a UDP thread repeatedly announces the server to a
 * multicast group, a TCP thread accepts connections, and one ClientManager thread per connection
 * parses framed messages and hands logins and barcodes to the delegate. The delegate answers
 * through acceptClient, refuseClient and ackClientBarcode, which write replies on the same client
 * socket. Every message is BARCODEX_HEADER, a two-byte big-endian type and an optional payload,
 * built by createDataPacket. connectedClients is shared by all threads and holds at most one
 * client per IP address. delegate must be set before startServer, since the worker threads call it
 * without a null check.
 */
package com.privezo.barcodexwifiserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodexServer {

    /**
     * Callbacks run on the listen, broadcast and per-client worker threads rather than on the
     * thread that called startServer.
     */
    public interface  BarcodexServerDelegate {

        void clientWantLogin(BarcodexClient client);
        void clientSentBarcode(BarcodexClient client, String barcode);

        void clientDisconnected(BarcodexClient client);

        void serverError(int errorType, String errorMessage);
    }

    /**
     * Wire values for the two-byte type field; server-to-client types have 0x01 in the high byte
     * and client-to-server types 0x00, so type 0x0103 goes out as bytes 0x01 0x03.
     */
    public class BarcodexMsgType {
        public static final int kBarcodexMsgType_ServerLookingForClient = 0x0101;
        public static final int kBarcodexMsgType_ServerDenyLogin = 0x0102;
        public static final int kBarcodexMsgType_ServerAcceptLogin = 0x0103;
        public static final int kBarcodexMsgType_ServerGotBarcode = 0x0104;

        public static final int kBarcodexMsgType_ClientWantLogin = 0x0001;
        public static final int kBarcodexMsgType_ClientSentBarcode = 0x0002;
    }

    /**
     * Codes passed as errorType to serverError: broadcast failures come from ServerBroadcast,
     * listen failures from ServerListen.
     */
    public class BarcodexServerErrorType {
        public static final int kBarcodexServerError_BroadcastError_Generic = 1;
        public static final int kBarcodexServerError_ListenError_Generic = 2;
    }

    /**
     * Bounds each TCP read in ClientManager, so a single parsed message carries at most 1024 - 18
     * = 1006 payload bytes.
     */
    private static final int UDP_MSG_MAX_LENGTH = 1024;

    // public
    public BarcodexServerDelegate delegate;

    /**
     * Set by startServer; when null the broadcaster binds to barcodexPort with broadcast enabled
     * instead of joining the group on a specific interface.
     */
    public NetworkInterface networkInterface;
    public String barcodexGroupAddress;
    public int barcodexPort;
    public String barcodexServerName;

    /**
     * Set only by startServer and stopServer; it does not reflect whether the worker threads are
     * still alive or have failed.
     */
    public boolean isServerRunning;

    /**
     * Written by the listen thread and each ClientManager and iterated by stopServer, so a
     * copy-on-write list lets iteration run over a snapshot while other threads add or remove.
     */
    public CopyOnWriteArrayList<BarcodexClient> connectedClients;

    // private
    private ServerListen serverListen;
    private ServerBroadcast serverBroadcast;

    /**
     * Created by ServerBroadcast.run; stays null if the broadcast thread fails before creating it,
     * which its catch block checks.
     */
    MulticastSocket broadcastSocket;
    /**
     * Created by ServerListen.run; terminate closes it from another thread to break the blocking
     * accept.
     */
    ServerSocket listenSocket;

    /**
     * Inizializza e ritorna l'oggetto server
     * @param groupAddr indirizzo di uscita per UDP broadcasting
     * @param port porta di connessione
     */
    public BarcodexServer(String groupAddr, int port) {
        // Only stores settings and resolves a name; no sockets are opened until startServer.
        barcodexGroupAddress = groupAddr;
        barcodexPort = port;

        connectedClients = new CopyOnWriteArrayList<>();

        // recuper il nome di questo server
        try {
            // The host name is sent to clients inside both the broadcast payload and the
            // accept-login payload.
            barcodexServerName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Fallback when the local host lookup throws, so the payload always carries some name.
            barcodexServerName = "Barcode-x-Wifi-Server";
        }
    }

    /**
     * START dello stream
     * @param netIface network interface for sockets connection
     */
    public int startServer(NetworkInterface netIface) {
        networkInterface = netIface;
        // Starts from an empty client list; stopServer has already terminated and cleared clients
        // from a previous run.
        connectedClients.clear();

        // start listen barcode request
        serverListen = new ServerListen();
        // Each worker runs on its own plain thread and startServer returns before the sockets are
        // bound, so bind failures arrive later through delegate.serverError rather than the return
        // value.
        Thread serverListenThread = new Thread(serverListen);
        serverListenThread.start();

        // start broadcasting
        serverBroadcast = new ServerBroadcast();
        Thread serverBroadcastThread = new Thread(serverBroadcast);
        serverBroadcastThread.start();

        isServerRunning = true;

        System.out.println("Barcode-x-Wifi Server is running...");

        // Always 0, because failures are reported asynchronously, not here.
        return 0;
    }

    /**
     * with the call we finish the broadcasting and the
     * connection on the listener socket. All the clients are dropped.
     */
    public void stopServer() {

        // Closing the listen socket ends accept at once; the broadcast thread only checks its flag
        // after its current five-second sleep, so broadcasting can continue briefly after this
        // returns.
        serverListen.terminate();
        serverBroadcast.terminate();

        // terminate running client before to clear list
        for (BarcodexClient client : connectedClients) {
            // Closing each socket makes that ClientManager's blocked read throw, so its catch
            // block also calls dropClient and delegate.clientDisconnected for every client dropped
            // here.
            client.terminateClientManager();
        }
        connectedClients.clear();

        isServerRunning = false;

        System.out.println("Barcode-x-Wifi Server is stopped...");
    }

    public class ServerListen implements Runnable
    {
        /**
         * Volatile so the write from terminate on another thread is seen by the accept loop.
         */
        public volatile boolean stopListen = false;

        public void terminate() {
            stopListen = true;

            // interrompiamo anche l'accensione del socket
            try {
                // accept blocks, so closing the socket is what wakes the loop; accept then throws,
                // and run reports nothing because stopListen is already true.
                listenSocket.close();
            } catch (Exception ex) {
                // nothing to do ...
            }
        }

        @Override
        public void run()
        {
            // lavoriamo in una loop asincrona dalla quale potremo
            try {
                listenSocket = new ServerSocket();
                listenSocket.setReuseAddress(true);
                // setReuseAddress before bind lets a restart rebind the port while old connections
                // linger in TIME_WAIT; the socket listens on all local addresses, not only
                // networkInterface.
                listenSocket.bind(new InetSocketAddress(barcodexPort));

                while(stopListen == false) {

                    /* accetta incoming client e salva il suo indirizzo (IP) */
                    Socket socket = listenSocket.accept();
                    // A client is identified by its IP text alone, so two apps on the same device
                    // count as one client.
                    String clientAddress = socket.getInetAddress().getHostAddress();
                    System.out.println("REQUEST FROM CLIENT = " + clientAddress);

                    // check if the client is already exist
                    boolean newClient = true;
                    // Linear scan by address; a second connection from an address already in the
                    // list is closed below rather than replacing the first.
                    for (BarcodexClient client : connectedClients) {
                        if (clientAddress.equals(client.clientAddress)) {
                            newClient = false;
                            break;
                        }
                    }

                    // register connected client
                    if (newClient) {
                        // clientName stays null here, and nothing in this class assigns it.
                        BarcodexClient client = new BarcodexClient();
                        client.clientAddress = clientAddress;
                        client.clientSocket = socket;

                        // Added before its manager thread starts, so a dropClient from that thread
                        // always finds it in the list.
                        connectedClients.add(client);

                        // create thread for client manager
                        ClientManager clientManager = new ClientManager(client);
                        // Stopping this thread relies on the stop flag and the socket close, not
                        // on interrupt.
                        client.clientManagerThread = new Thread(clientManager);
                        client.clientManagerThread.start();
                    } else {
                        // una sola connessione per indirizzo: chiudi la nuova
                        socket.close();
                    }
                }
            } catch (Exception ex) {
                // An exception after terminate is the expected result of closing the socket, so
                // only unexpected failures such as a port already in use reach serverError; either
                // way the loop ends and listening does not restart.
                if (stopListen == false) {
                    delegate.serverError(BarcodexServerErrorType.kBarcodexServerError_ListenError_Generic,
                            ex.getLocalizedMessage());
                }
            }

            // prima di uscire uccidia il socket
            try {
                // Covers the error path; on a normal stop the socket is already closed and a
                // second close has no effect.
                listenSocket.close();
            } catch (Exception ex) {
                // nothing to do ...
            }


        }
    } // end ServerListen

    /**
     * Reads one client's socket on its own thread, treating each read as exactly one framed
     * message and dispatching logins and barcodes to the delegate.
     */
    public class ClientManager implements Runnable
    {
        BarcodexClient client;

        public ClientManager(BarcodexClient barcClient) {
            client = barcClient;
        }

        @Override
        public void run()
        {
            // lavoriamo in una loop asincrona dalla quale potremo
            // and work on read instream, and close manager if request from primary server

            // PS: al fine left only "volatile" on variable client.stopClientManager and set
            // sign as for thread ServerListener. For the same reason been register all client in a arraylist
            // for we can terminate this manager signaling this variable gia' na motta okkay!!

            try {
                // finchè non diversamente (volente o nolente) continuiamo sempre a leggere dalla
                // socket
                while (client.stopClientManager == false) {

                    /* legge i dati inviati dal client */
                    byte[] fromClientBuffer = new byte[UDP_MSG_MAX_LENGTH];
                    // read returns whatever bytes are available, up to 1024, and the code treats
                    // that chunk as one whole message.
                    InputStream clientStream = client.clientSocket.getInputStream();
                    int fromClientLen = clientStream.read(fromClientBuffer);

                    System.out.println("LEN DATI = " + fromClientLen);
                    System.out.println("DATI = " + new String(fromClientBuffer));

                    // if client disconnect
                    if (fromClientLen == -1) {
                        // -1 means the peer closed its side; the client is removed, its socket
                        // closed, and the delegate told before the loop exits.
                        dropClient(client);
                        delegate.clientDisconnected(client);
                        break;
                    }

                    // messaggio troppo corto per contenere header e tipo
                    if (fromClientLen < BARCODEX_HEADER_LENGTH + MSG_TYPE_LENGTH) {
                        // Below 18 bytes there is no full header and type; the client is dropped
                        // without a clientDisconnected callback on this path.
                        System.out.println("INVALID MESSAGE LENGTH = " + fromClientLen);

                        // close connection and remove this client
                        dropClient(client);
                        break;
                    }

                    // separa header, tipo di messaggio e dati ausiliari
                    int auxLen = fromClientLen - BARCODEX_HEADER_LENGTH - MSG_TYPE_LENGTH;

                    // Example: a 25-byte read gives auxLen 7, so nameField is bytes 0-15,
                    // messageTypeField bytes 16-17 and auxField bytes 18-24; bytes past the read
                    // length are ignored.
                    byte[] nameField = Arrays.copyOf(fromClientBuffer, BARCODEX_HEADER_LENGTH);
                    byte[] messageTypeField = Arrays.copyOfRange(fromClientBuffer,
                            BARCODEX_HEADER_LENGTH,
                            BARCODEX_HEADER_LENGTH + MSG_TYPE_LENGTH);
                    byte[] auxField = Arrays.copyOfRange(fromClientBuffer,
                            BARCODEX_HEADER_LENGTH + MSG_TYPE_LENGTH,
                            BARCODEX_HEADER_LENGTH + MSG_TYPE_LENGTH + auxLen);

                    // controlla header
                    if (new String(nameField).equals(BARCODEX_HEADER) == false) {
                        // Header bytes are decoded with the platform charset and must match
                        // BARCODEX_HEADER exactly; any mismatch drops the client.
                        System.out.println("INVALID HEADER = " + new String(nameField));

                        // close connection and remove this client
                        dropClient(client);
                        break;
                    }

                    // Big-endian decode: bytes 0x00 0x02 give 2, the ClientSentBarcode type;
                    // unknown types match no case and the connection stays open for the next read.
                    int messageTypeInt = (messageTypeField[1] + (messageTypeField[0] << 8));
                    switch (messageTypeInt) {
                        // The password is decoded with the platform charset and only stored on the
                        // client; deciding whether to accept it is left to the delegate.
                        case BarcodexMsgType.kBarcodexMsgType_ClientWantLogin:
                            // recupera in auxField la password di sessione
                            String sessionPassword = new String(auxField);

                            // register on server client password
                            client.connectionPassword = sessionPassword;

                            // pass to main form, delegate function for extern (main form)
                            // controls and response (accept/refuse)
                            delegate.clientWantLogin(client);

                            break;

                        // The barcode is passed on without any reply here; a ServerGotBarcode
                        // reply comes only from the delegate calling ackClientBarcode.
                        case BarcodexMsgType.kBarcodexMsgType_ClientSentBarcode:
                            // recupera barcode!!!
                            String strBarcode = new String(auxField);

                            System.out.println("BARCODE = " + strBarcode);

                            // pass to main form, delegate function for extern (main form)
                            delegate.clientSentBarcode(client, strBarcode);
                            break;
                    } // end switch
                }

                System.out.println("Closed client manager");
                // Reached after any break; the socket may already be closed by dropClient, in
                // which case closing again does nothing.
                client.clientSocket.close();

            } catch (Exception ex) {
                // lettura fallita (reset, o socket chiuso dallo stop): chiudi, rimuovi il client e avvisa
                dropClient(client);
                // Also reached when stopServer or refuseClient closes the socket under a blocked
                // read, so those paths produce a clientDisconnected callback as well.
                delegate.clientDisconnected(client);
            }
        }

        /**
         * Marks the client stopped and closes its socket, then removes it from connectedClients;
         * removing an absent client has no effect, so calling it twice is harmless.
         */
        public void dropClient(BarcodexClient cli) {
            // close connection and remove this client
            cli.terminateClientManager();
            connectedClients.remove(cli);
        }
    }

    /**
     * Sends ServerDenyLogin with denyReason as payload, then in finally always closes and removes
     * the client, even if the write failed; denyReason must not be null because getBytes is called
     * on it.
     */
    public void refuseClient(BarcodexClient client, String denyReason) {
        try {
            InetAddress IPAddress = InetAddress.getByName(client.clientAddress);
            byte[] buffer = createDataPacket(BarcodexMsgType.kBarcodexMsgType_ServerDenyLogin,
                    denyReason.getBytes(), IPAddress, barcodexPort);

            DataOutputStream out = new DataOutputStream(client.clientSocket.getOutputStream());
            out.flush();
            out.write(buffer);

            System.out.println("CLIENT WITH ADDRESS = "+ client.clientAddress + "REFUSED");

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            // libera e chiudi connessione
            client.terminateClientManager();
            connectedClients.remove(client);
        }
    }

    /**
     * Sends ServerAcceptLogin carrying the two OS-type bytes followed by the server name; the
     * client stays registered, and a failed write is only printed, not reported to the delegate.
     */
    public void acceptClient(BarcodexClient client) {
        try {
            InetAddress IPAddress = InetAddress.getByName(client.clientAddress);

            byte[] osTypeByte = getSOtype();
            byte[] serverNameByte = barcodexServerName.getBytes();
            // Example: on Linux with a two-character name the payload is 00 03 plus the two name
            // bytes, making the whole message 18 + 4 = 22 bytes.
            byte[] auxData = concatArrays(osTypeByte, serverNameByte);

            byte[] buffer = createDataPacket(BarcodexMsgType.kBarcodexMsgType_ServerAcceptLogin,
                    auxData, IPAddress, barcodexPort);

            DataOutputStream out = new DataOutputStream(client.clientSocket.getOutputStream());
            out.flush();
            out.write(buffer);

            System.out.println("CLIENT ACCEPTED");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirms a barcode with a bare ServerGotBarcode message; the null payload makes it exactly
     * 18 bytes.
     */
    public void ackClientBarcode(BarcodexClient client) {

        try {
            InetAddress IPAddress = InetAddress.getByName(client.clientAddress);
            byte[] buffer = createDataPacket(BarcodexMsgType.kBarcodexMsgType_ServerGotBarcode,
                    null, IPAddress, barcodexPort);

            DataOutputStream out = new DataOutputStream(client.clientSocket.getOutputStream());
            out.flush();
            out.write(buffer);

            System.out.println("CLIENT = " + client.clientAddress +
                    " CONFIRM BARCODE withdata = " + new String(buffer));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Announces the server to the multicast group every five seconds with a payload of OS type and
     * server name.
     */
    public class ServerBroadcast implements Runnable
    {
        /**
         * Volatile so terminate from another thread is seen; it is checked only between sends,
         * after each sleep.
         */
        public volatile boolean stopBroadcast = false;

        public void terminate() {
            stopBroadcast = true;
        }

        @Override
        public void run()
        {
            try {

                // barcodexGroupAddress may also be a host name, which this resolves; any failure
                // goes to the catch and serverError.
                InetAddress groupAddress = InetAddress.getByName(barcodexGroupAddress);

                // crea il socket multicast
                if (networkInterface == null) {
                    // Without an interface the socket binds to barcodexPort on all addresses and
                    // sends with broadcast allowed, but joins no group.
                    broadcastSocket = new MulticastSocket(barcodexPort);
                    broadcastSocket.setBroadcast(true);

                } else {

                    InetSocketAddress groupSocketAddress = new InetSocketAddress(groupAddress, barcodexPort);
                    // Created unbound so SO_REUSEADDR can be set before anything binds, then joins
                    // the group on networkInterface.
                    broadcastSocket = new MulticastSocket(null);
                    broadcastSocket.setReuseAddress(true);
                    broadcastSocket.joinGroup(groupSocketAddress, networkInterface);
                }

                // dati aggiuntivi: tipo di sistema operativo seguito dal nome del server
                // 0x01 per Windows, 0x02 per Mac e 0x03 per Linux/Unix
                byte[] osTypeByte = getSOtype();
                byte[] serverNameByte = barcodexServerName.getBytes();
                byte[] auxData = concatArrays(osTypeByte, serverNameByte);

                // Built once because the payload is fixed, so the same datagram is resent on every
                // pass.
                DatagramPacket packet = createUDPPacket(BarcodexMsgType.kBarcodexMsgType_ServerLookingForClient,
                        auxData, groupAddress, barcodexPort);

                // start to send every 5 secs
                while (stopBroadcast == false) {
                    // The destination is groupAddress and barcodexPort, as set on the packet.
                    broadcastSocket.send(packet);
                    Thread.sleep(5000);
                }

                // Reached only after stopBroadcast is seen; the socket is closed here by this
                // thread, not by terminate.
                broadcastSocket.disconnect();
                broadcastSocket.close();

            } catch (IOException | InterruptedException ex) {
                ex.printStackTrace();

                // Null when the failure happened before the socket was created, for example when
                // the group address does not resolve.
                if (broadcastSocket != null) {
                    broadcastSocket.disconnect();
                    broadcastSocket.close();
                }

                // Any send or setup failure ends broadcasting for good, while the listen thread
                // keeps running.
                delegate.serverError(BarcodexServerErrorType.kBarcodexServerError_BroadcastError_Generic,
                        ex.getLocalizedMessage());
            }
        }
    } // end ServerBroadcast

    /**
     * Every message starts with these 16 bytes; the length constant must equal the header's byte
     * length, since createDataPacket copies exactly that many bytes.
     */
    private static final String BARCODEX_HEADER = "AlToBaRcOdExWiFi";
    private static final int BARCODEX_HEADER_LENGTH = 16;
    private static final int MSG_TYPE_LENGTH = 2;

    /**
     * Builds header, then two-byte big-endian type, then optional payload; example: type 0x0104
     * with null auxData yields 18 bytes with 0x01 at index 16 and 0x04 at index 17.
     */
    public byte[] createDataPacket(int messageType, byte[] auxData, InetAddress addr, int port)
    {
        // inizializza il buffer di trasmissione
        int bufferLength = BARCODEX_HEADER_LENGTH + MSG_TYPE_LENGTH;
        // Null auxData means a message of header and type only.
        if (auxData != null) {
            bufferLength += auxData.length;
        }
        byte[] sendData = new byte[bufferLength];

        // header del protocollo
        byte[] headerByte = BARCODEX_HEADER.getBytes();
        // getBytes uses the platform charset; with this ASCII header it produces exactly 16 bytes.
        System.arraycopy(headerByte, 0, sendData, 0, BARCODEX_HEADER_LENGTH);

        // inserisci i dati nel buffer del paccchetto
        // tipo di messaggio
        sendData[BARCODEX_HEADER_LENGTH] = (byte)((messageType & 0x0000FF00) >> 8);
        // Only the low 16 bits of messageType are written; higher bits are dropped.
        sendData[BARCODEX_HEADER_LENGTH + 1] = (byte)(messageType & 0x000000FF);

        // eventuale stringa supplementare
        if (auxData != null) {
            System.arraycopy(auxData, 0, sendData, BARCODEX_HEADER_LENGTH + MSG_TYPE_LENGTH, auxData.length);
        }

        return sendData;
    }

    /**
     * Wraps the same bytes in a datagram addressed to addr and port, as used by the broadcaster.
     */
    public DatagramPacket createUDPPacket(int messageType, byte[] auxData, InetAddress addr, int port)
    {
        // inizializza il buffer di trasmissione
        byte[] sendData = createDataPacket(messageType, auxData, addr, port);

        // trasforma il buffer di dati in sUDP datagram package
        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, addr, port);

        return sendPacket;
    }

    // concatena array
    public byte[] concatArrays(byte[] a, byte[] b) {
        // Neither argument may be null; the result is a followed by b, so lengths 2 and 5 give a
        // 7-byte array.
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    // ritorna l'id del s. operativo
    public static byte[] getSOtype() {
        // Matching is by substring on the lower-cased os.name, checked in this order.
        String osName = System.getProperty("os.name").toLowerCase();
        // The first byte is always 0, and the second stays 0 for an unrecognised OS.
        byte[] soType = {0x00, 0x00};

        if (osName.contains("win")) {
            soType[1] = 0x01;

        } else if (osName.contains("mac")) {
            soType[1] = 0x02;

        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            soType[1] = 0x03;
        }

        return soType;
    }

    // ritorna le interfacce attive
    public static ArrayList<NetworkInterface> getActiveNetworkInterfaces() {

        // Returns an empty list when the enumeration fails; each interface is printed as it is
        // checked.
        ArrayList<NetworkInterface> activeNetIface = new ArrayList<>();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();

                // filters out inactive interfaces
                System.out.println(iface);
                // Only isUp is checked, so loopback and virtual interfaces that are up are
                // included.
                if (iface.isUp()) {
                    activeNetIface.add(iface);
                }
            }

        } catch (Exception ex) {
        }

        return activeNetIface;
    }

    // checks the string is a multicast address
    public static boolean isMulticastAddress(String ip) {
        // Host names are resolved too, which can block on DNS; an unresolvable name returns false.
        try {
            InetAddress address = InetAddress.getByName(ip);
            int firstOctet = (address.getAddress()[0] & 0xFF);

            return firstOctet >= 224 && firstOctet <= 239;

        } catch (Exception ex) {
            return false;
        }
    }
}
