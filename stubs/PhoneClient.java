// Stand-in for the phone scanner app (a device, not rebuilt here): it does over the network what the
// app does, answering only from what the server sends.
//   java stubs/PhoneClient.java GROUP PORT PASSWORD BARCODE...
// Waits for one announcement on GROUP:PORT, logs in over TCP to the announcing address on PORT,
// then sends each BARCODE and waits for its ack. Exits 1 when the login is refused.

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PhoneClient {

    static final byte[] HEADER = "AlToBaRcOdExWiFi".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws IOException {
        InetAddress group = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);

        byte[] announcement;
        InetAddress server;
        try (MulticastSocket udp = new MulticastSocket(port)) {
            udp.joinGroup(new InetSocketAddress(group, 0), null);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            do {
                udp.receive(packet);
                announcement = Arrays.copyOf(packet.getData(), packet.getLength());
            } while (type(announcement) != 0x0101);
            server = packet.getAddress();
        }
        System.out.println("Announcement from " + server.getHostAddress() + ": server " + text(announcement, 20)
                + ", OS type " + ((announcement[18] << 8) | announcement[19]));

        try (Socket socket = new Socket(server, port)) {
            byte[] answer = send(socket, 0x0001, args[2]);
            if (type(answer) != 0x0103) {
                System.out.println("Login refused: " + (type(answer) == 0x0102 ? text(answer, 18) : "connection closed"));
                System.exit(1);
            }
            System.out.println("Login accepted by " + text(answer, 20));

            for (int i = 3; i < args.length; i++) {
                answer = send(socket, 0x0002, args[i]);
                System.out.println("Barcode " + args[i] + (type(answer) == 0x0104 ? " acked" : " not acked"));
            }
        }
    }

    // sends one message and returns the server's answer (empty when it closed the connection)
    static byte[] send(Socket socket, int type, String data) throws IOException {
        byte[] aux = data.getBytes(StandardCharsets.UTF_8);
        byte[] message = Arrays.copyOf(HEADER, HEADER.length + 2 + aux.length);
        message[16] = (byte) (type >> 8);
        message[17] = (byte) type;
        System.arraycopy(aux, 0, message, 18, aux.length);
        socket.getOutputStream().write(message);

        byte[] buffer = new byte[1024];
        int len = socket.getInputStream().read(buffer);
        return len == -1 ? new byte[0] : Arrays.copyOf(buffer, len);
    }

    // message type, or -1 when the header is not the server's
    static int type(byte[] message) {
        if (message.length < 18 || !Arrays.equals(HEADER, Arrays.copyOf(message, 16))) {
            return -1;
        }
        return ((message[16] & 0xFF) << 8) | (message[17] & 0xFF);
    }

    static String text(byte[] message, int from) {
        return new String(message, from, message.length - from, StandardCharsets.UTF_8);
    }
}
