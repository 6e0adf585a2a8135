/*
 * The main window of the server, with its Start, Stop and Settings buttons and two lists. Start
 * builds a new BarcodexServer from the values saved in the shared SettingsForm, registers this
 * window as its delegate and starts it. Stop stops that server and empties the client list. The
 * delegate callbacks arrive on server threads: logins are checked against the saved password,
 * barcodes are listed and then acknowledged, disconnects leave the list, and errors stop the
 * server and show a dialog. Every list or button change is queued onto the Swing event thread.
 */
package com.privezo.barcodexwifiserver;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.NetworkInterface;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MainForm extends JFrame implements BarcodexServer.BarcodexServerDelegate {

    /**
     * Null until the first Start, then replaced by a new server on every Start. The delegate
     * callbacks below use whichever server is current.
     */
    public BarcodexServer barcodexServer;

    final JButton startButton = new JButton("Start");
    final JButton stopButton = new JButton("Stop");
    final JButton settingsButton = new JButton("Settings");
    final JLabel statusLabel = new JLabel();

    /**
     * Holds client address strings. A disconnect removes an entry by an equal string.
     */
    final DefaultListModel<String> clientsModel = new DefaultListModel<>();
    /**
     * Entries are "address: barcode", appended in arrival order. Nothing in this class ever clears
     * them.
     */
    final DefaultListModel<String> barcodesModel = new DefaultListModel<>();

    public MainForm() {
        super("Barcode-x-Wifi Server");

        // Created here, before any listener can run, because startServer and the login check both
        // read its fields. Its constructor loads the saved preferences.
        BarcodexWifiServer.settingsForm = new SettingsForm();

        JPanel buttons = new JPanel();
        buttons.add(startButton);
        buttons.add(stopButton);
        buttons.add(settingsButton);
        buttons.add(statusLabel);

        JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
        lists.add(listPane("Connected clients", clientsModel));
        lists.add(listPane("Barcodes", barcodesModel));

        add(buttons, BorderLayout.NORTH);
        add(lists, BorderLayout.CENTER);

        startButton.addActionListener(e -> startServer());
        stopButton.addActionListener(e -> stopServer());
        settingsButton.addActionListener(e -> BarcodexWifiServer.settingsForm.open());

        // alla chiusura ferma il server e termina il programma
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // JFrame passes the closing event to its listeners before it applies EXIT_ON_CLOSE, so the
        // server is stopped before the program exits.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopServer();
            }
        });

        // No server exists yet, so the window opens with "Server stopped", Start enabled and Stop
        // disabled.
        showServerState();
        setSize(600, 400);
        setLocationRelativeTo(null);
    }

    private static JScrollPane listPane(String title, DefaultListModel<String> model) {
        JScrollPane pane = new JScrollPane(new JList<>(model));
        pane.setBorder(BorderFactory.createTitledBorder(title));
        return pane;
    }

    void startServer() {
        SettingsForm settings = BarcodexWifiServer.settingsForm;

        // interfaccia salvata; se non e' piu' presente (null) o non leggibile: nessuna
        NetworkInterface netIface = null;
        // If no interface name is saved, or no interface of that name exists now, netIface stays
        // null. A lookup exception is swallowed with the same result, so Start never fails here.
        try {
            if (settings.networkInterfaceName != null) {
                netIface = NetworkInterface.getByName(settings.networkInterfaceName);
            }
        } catch (Exception ex) {
        }

        barcodexServer = new BarcodexServer(settings.groupAddress, settings.port);
        // Set before startServer so that no callback from the new server can arrive without a
        // delegate.
        barcodexServer.delegate = this;
        barcodexServer.startServer(netIface);

        // Shows isServerRunning as it stands when startServer returns. A later serverError
        // refreshes the state again through stopServer.
        showServerState();
    }

    /**
     * Works with no server or with a stopped one too; then it only clears the list and refreshes
     * the buttons. Disconnect callbacks queued after the clear find nothing to remove.
     */
    void stopServer() {
        if (barcodexServer != null && barcodexServer.isServerRunning) {
            barcodexServer.stopServer();
        }
        clientsModel.clear();

        showServerState();
    }

    private void showServerState() {
        boolean running = barcodexServer != null && barcodexServer.isServerRunning;
        statusLabel.setText(running ? "Server running" : "Server stopped");
        // Start and Stop are always enabled opposite to each other, so a second Start cannot
        // replace a running server.
        startButton.setEnabled(!running);
        stopButton.setEnabled(running);
    }

    // i metodi del delegate arrivano dai thread del server: Swing solo sull'event thread

    @Override
    public void clientWantLogin(BarcodexClient client) {
        // The password is read from the settings at each login, so a newly saved password applies
        // to the next login without a restart.
        if (client.connectionPassword.equals(BarcodexWifiServer.settingsForm.password)) {
            barcodexServer.acceptClient(client);
            SwingUtilities.invokeLater(() -> clientsModel.addElement(client.clientAddress));
        } else {
            // The reason text goes back to the phone; the test reads it after the message type.
            barcodexServer.refuseClient(client, "Wrong password");
        }
    }

    @Override
    public void clientSentBarcode(BarcodexClient client, String barcode) {
        // The list entry is only queued here, so the ack can reach the phone before the entry is
        // shown.
        SwingUtilities.invokeLater(() -> barcodesModel.addElement(client.clientAddress + ": " + barcode));
        barcodexServer.ackClientBarcode(client);
    }

    @Override
    public void clientDisconnected(BarcodexClient client) {
        // Removes the first equal entry. If stopServer already cleared the list, this does
        // nothing.
        SwingUtilities.invokeLater(() -> clientsModel.removeElement(client.clientAddress));
    }

    @Override
    public void serverError(int errorType, String errorMessage) {
        // Runs on the event thread because stopServer touches Swing. The stop comes before the
        // modal dialog, so the buttons already show the stopped state while the message is open.
        SwingUtilities.invokeLater(() -> {
            stopServer();
            JOptionPane.showMessageDialog(this, errorMessage, "Server error", JOptionPane.ERROR_MESSAGE);
        });
    }
}
