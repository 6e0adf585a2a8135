/*
 * Runs the real program end to end. Each test starts it with BarcodexWifiServer.main, drives its
 * windows on the Swing event thread through onEdt and click, and plays phones with TCP sockets
 * from loopback addresses and a multicast listener on "lo". Messages are written with the server's
 * createDataPacket and read raw: a 16-byte header, a 2-byte big-endian type, then the payload.
 * Waits poll through waitUntil for up to 10 s. Saved settings persist across runs, so tests read
 * them from the form rather than assuming the defaults.
 */
package com.privezo.barcodexwifiserver;

import static com.privezo.barcodexwifiserver.BarcodexServer.BarcodexMsgType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the program's windows and a real server: only inside ../shared/loopback (see README).
public class MainFormTest {

    /**
     * Every message and announcement starts with these 16 bytes.
     */
    private static final byte[] HEADER = "AlToBaRcOdExWiFi".getBytes();

    private MainForm form;
    private SettingsForm settings;

    @Before
    public void openProgram() throws Exception {
        // Takes the forms that main left in the static fields. The visibility check runs on the
        // event thread.
        BarcodexWifiServer.main(new String[0]);
        form = BarcodexWifiServer.mainForm;
        settings = BarcodexWifiServer.settingsForm;
        assertTrue(onEdt(form::isShowing));
    }

    @After
    public void closeProgram() throws Exception {
        // The server is stopped first so its port is free for the next test. All windows are
        // disposed, leftover dialogs included.
        onEdt(() -> {
            form.stopServer();
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    @Test
    public void startAnnouncesAndListensStopRefuses() throws Exception {
        // The group is joined before Start so the first announcement cannot be missed.
        try (MulticastSocket group = joinGroup(settings.groupAddress, settings.port)) {
            start();
            assertEquals("Server running", onEdt(form.statusLabel::getText));

            byte[] announcement = receive(group);
            // The announcement layout is: header, type, the bytes 0x00 0x03 at 18-19, and the
            // server name from byte 20 to the end.
            assertArrayEquals(HEADER, Arrays.copyOf(announcement, 16));
            assertEquals(kBarcodexMsgType_ServerLookingForClient, type(announcement));
            assertArrayEquals(new byte[] {0x00, 0x03}, Arrays.copyOfRange(announcement, 18, 20));
            assertEquals(form.barcodexServer.barcodexServerName, new String(announcement, 20, announcement.length - 20));
        }
        // Stop drops every client while their threads leave the list
        List<Socket> phones = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            phones.add(connect("127.0.0." + i));
        }
        waitUntil(() -> form.barcodexServer.connectedClients.size() == phones.size());
        click(form.stopButton);
        for (Socket phone : phones) {
            // A null reply means end of stream, that is, the server closed this connection during
            // Stop.
            assertNull(reply(phone));
            phone.close();
        }
        assertEquals("Server stopped", onEdt(form.statusLabel::getText));
        assertTrue(onEdt(form.startButton::isEnabled));
        waitUntil(() -> refuses(settings.port));
    }

    @Test
    public void closingTheWindowStopsTheServer() throws Exception {
        start();

        onEdt(() -> {
            form.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); // EXIT_ON_CLOSE would end the tests
            // Sends the same event as the close box, which runs the form's windowClosing listener
            // and so stops the server.
            form.dispatchEvent(new WindowEvent(form, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitUntil(() -> refuses(settings.port));
    }

    @Test
    public void portTakenIsReportedAndWindowStops() throws Exception {
        // Holding the port makes the server's listen fail. The failure reaches the window through
        // serverError as a dialog; the text is the one the JDK gives for a bind on a used port.
        try (ServerSocket taken = new ServerSocket(settings.port)) {
            click(form.startButton);
            assertTrue(dismissMessage().contains("Address already in use"));
        }
        // serverError's stopServer has left Start enabled and Stop disabled.
        assertEquals("Server stopped", onEdt(form.statusLabel::getText));
        assertFalse(onEdt(form.stopButton::isEnabled));
    }

    @Test
    public void settingsRefuseWrongValuesAndSavedOnesAreUsed() throws Exception {
        // Opening settings fills the widgets with the saved values that the cases below overwrite.
        click(form.settingsButton);
        String group = settings.groupAddress;
        int port = settings.port;

        // Three rejected cases: a unicast group, a port above 65535, and a port that is not a
        // number, which save() turns into 0.
        for (String[] wrong : new String[][] {{"127.0.0.1", "52001"}, {"239.255.1.2", "65536"},
                {"239.255.1.2", "port"}}) {
            onEdt(() -> {
                settings.groupField.setText(wrong[0]);
                settings.portField.setText(wrong[1]);
                return null;
            });
            // Queued rather than run through onEdt, because the modal error dialog would block
            // invokeAndWait. dismissMessage closes the dialog.
            SwingUtilities.invokeLater(settings.saveButton::doClick);
            assertTrue(dismissMessage().contains(wrong[0].startsWith("127") ? "multicast" : "port"));
            assertEquals(group, onEdt(() -> settings.groupAddress));
            assertEquals(port, (int) onEdt(() -> settings.port));
        }

        // Both values are chosen to differ from the current ones, so reading them back proves the
        // save. For example, a saved 52001 leads to 52002.
        String newGroup = group.equals("239.255.1.2") ? "239.255.1.3" : "239.255.1.2";
        int newPort = port == 52001 ? 52002 : 52001;
        onEdt(() -> {
            // Assumes a loopback interface named "lo", as joinGroup does.
            settings.interfaceCombo.setSelectedItem("lo");
            settings.groupField.setText(newGroup);
            settings.portField.setText(String.valueOf(newPort));
            // Valid values show no dialog, so doClick can run inside onEdt.
            settings.saveButton.doClick();
            return null;
        });
        // A hidden window means both checks passed.
        assertFalse(onEdt(settings::isVisible));

        // a new start of the program reads the saved values, and the server uses them
        closeProgram();
        openProgram();
        assertEquals("lo", settings.networkInterfaceName);
        try (MulticastSocket listener = joinGroup(newGroup, newPort)) {
            start();
            assertEquals(kBarcodexMsgType_ServerLookingForClient, type(receive(listener)));
        }
        // The TCP listener uses the same saved port as the announcements.
        assertEquals(newPort, form.barcodexServer.listenSocket.getLocalPort());
    }

    @Test
    public void loginIsCheckedAgainstThePassword() throws Exception {
        start();

        try (Socket phone = connect()) {
            // The saved password plus "x" is always wrong.
            byte[] refused = send(phone, kBarcodexMsgType_ClientWantLogin, settings.password + "x");
            assertEquals(kBarcodexMsgType_ServerDenyLogin, type(refused));
            // A refusal carries its text from byte 18, unlike an acceptance, which carries the
            // server name from byte 20.
            assertEquals("Wrong password", new String(refused, 18, refused.length - 18));
            assertNull(reply(phone));
        }
        // A refused phone never enters the window's list.
        waitUntil(() -> form.barcodexServer.connectedClients.isEmpty());
        assertEquals(0, (int) onEdt(form.clientsModel::size));

        try (Socket phone = connect()) {
            byte[] accepted = send(phone, kBarcodexMsgType_ClientWantLogin, settings.password);
            assertEquals(kBarcodexMsgType_ServerAcceptLogin, type(accepted));
            assertEquals(form.barcodexServer.barcodexServerName, new String(accepted, 20, accepted.length - 20));
            // The list changes through invokeLater, so it is polled.
            waitUntil(() -> onEdt(() -> form.clientsModel.contains("127.0.0.1")));

            // one connection per address: a second one from it is closed
            try (Socket again = connect()) {
                // The first connection stays logged in while the second one from the same address
                // is closed.
                assertNull(reply(again));
            }
        }
        waitUntil(() -> form.barcodexServer.connectedClients.isEmpty());
    }

    @Test
    public void barcodesAreAckedAndShownInOrderAndDisconnectLeavesTheList() throws Exception {
        start();

        try (Socket phone = connect()) {
            send(phone, kBarcodexMsgType_ClientWantLogin, settings.password);
            // Each barcode waits for its ServerGotBarcode ack before the next is sent, so the list
            // order follows the send order.
            assertEquals(kBarcodexMsgType_ServerGotBarcode,
                    type(send(phone, kBarcodexMsgType_ClientSentBarcode, "8001234567890")));
            assertEquals(kBarcodexMsgType_ServerGotBarcode, type(send(phone, kBarcodexMsgType_ClientSentBarcode, "ABC-42")));
            waitUntil(() -> onEdt(() -> form.barcodesModel.size() == 2));
            assertEquals(Arrays.asList("127.0.0.1: 8001234567890", "127.0.0.1: ABC-42"),
                    onEdt(() -> Arrays.asList(form.barcodesModel.toArray())));
            assertEquals(1, (int) onEdt(form.clientsModel::size));
        }
        // An ordinary close also reaches clientDisconnected, which empties the list.
        waitUntil(() -> onEdt(form.clientsModel::isEmpty));

        // a connection reset leaves the list too, and the phone can log in again
        try (Socket phone = connect()) {
            send(phone, kBarcodexMsgType_ClientWantLogin, settings.password);
            waitUntil(() -> onEdt(() -> form.clientsModel.size() == 1));
            // SO_LINGER with 0 makes the close send a reset instead of a normal end of stream.
            phone.setSoLinger(true, 0);
        }
        waitUntil(() -> onEdt(form.clientsModel::isEmpty));
        // Logging in again works only because the reset freed the address.
        try (Socket phone = connect()) {
            assertEquals(kBarcodexMsgType_ServerAcceptLogin,
                    type(send(phone, kBarcodexMsgType_ClientWantLogin, settings.password)));
        }
    }

    @Test
    public void badMessagesDropTheClient() throws Exception {
        start();

        byte[] wrongHeader = form.barcodexServer.createDataPacket(kBarcodexMsgType_ClientWantLogin,
                settings.password.getBytes(), null, 0);
        // The first case spoils the header's first byte. The second is the header plus one byte,
        // too short to hold the 2-byte type.
        wrongHeader[0] = 'X';
        for (byte[] bad : new byte[][] {wrongHeader, Arrays.copyOf(HEADER, 17)}) {
            try (Socket phone = connect()) {
                phone.getOutputStream().write(bad);
                assertNull(reply(phone));
            }
            waitUntil(() -> form.barcodexServer.connectedClients.isEmpty());
        }
    }

    private Socket connect() throws IOException {
        return connect("127.0.0.1");
    }

    // a phone at another address of this machine
    private Socket connect(String from) throws IOException {
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), settings.port, InetAddress.getByName(from), 0);
        socket.setSoTimeout(10000);
        return socket;
    }

    private byte[] send(Socket socket, int type, String data) throws IOException {
        // One write per message. The answer is whatever a single read returns, up to 1024 bytes.
        socket.getOutputStream().write(form.barcodexServer.createDataPacket(type, data.getBytes(), null, 0));
        return reply(socket);
    }

    // one answer of the server, null when it closed the connection
    private static byte[] reply(Socket socket) throws IOException {
        byte[] buffer = new byte[1024];
        int len = socket.getInputStream().read(buffer);
        return len == -1 ? null : Arrays.copyOf(buffer, len);
    }

    private static int type(byte[] message) {
        // Big-endian bytes 16 and 17; for example, 0x01 and 0x03 give 259.
        return ((message[16] & 0xFF) << 8) | (message[17] & 0xFF);
    }

    private static MulticastSocket joinGroup(String group, int port) throws IOException {
        // Binds the group port and joins the group on "lo" only. A missing announcement times out
        // after 10 s.
        MulticastSocket socket = new MulticastSocket(port);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName(group), 0), NetworkInterface.getByName("lo"));
        socket.setSoTimeout(10000);
        return socket;
    }

    private static byte[] receive(MulticastSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    // a closed listening socket may still take a connection until its accept thread wakes up
    private static boolean refuses(int port) throws IOException {
        try {
            new Socket("127.0.0.1", port).close();
            return false;
        } catch (ConnectException expected) {
            return true;
        }
    }

    // Start, then wait until the server listens
    private void start() throws Exception {
        click(form.startButton);
        // Start returns before the test can rely on the listener, so the test polls until
        // listenSocket is bound.
        waitUntil(() -> form.barcodexServer.listenSocket != null && form.barcodexServer.listenSocket.isBound());
    }

    private static void click(JButton button) throws Exception {
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    // the text of the message dialog that the program shows, which is then closed
    private static String dismissMessage() throws Exception {
        AtomicReference<String> message = new AtomicReference<>();
        waitUntil(() -> onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // A JOptionPane dialog holds the pane as its content pane's first component.
                    // The message is read from that pane, then the dialog is disposed.
                    message.set(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
                    w.dispose();
                }
            }
            return message.get() != null;
        }));
        return message.get();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 200 tries 50 ms apart give the 10 s named in the failure.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Blocks until the call has run on the event thread, so it must not be used from that
        // thread. An exception from the call is rethrown on the test thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }
}
