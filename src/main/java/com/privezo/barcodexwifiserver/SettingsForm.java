/*
 * Holds the server settings (interface name, multicast group, port and connection password) in
 * public fields. The constructor loads them from this package's user Preferences node, and
 * MainForm reads them at Start and at each login. open() refills the widgets from the fields every
 * time it is called. save() checks the group and the port first, and only then copies the widgets
 * into the fields and the preferences. A rejected save therefore changes nothing and keeps the
 * window open behind an error dialog.
 */
package com.privezo.barcodexwifiserver;

import java.awt.GridLayout;
import java.net.NetworkInterface;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SettingsForm extends JFrame {

    public static final String DEFAULT_GROUP_ADDRESS = "239.255.1.1";
    public static final int DEFAULT_PORT = 52000;
    public static final String DEFAULT_PASSWORD = "barcodex";

    /**
     * The first combo entry. It stands for a null networkInterfaceName and for a removed
     * "networkInterface" key.
     */
    private static final String NO_INTERFACE = "(none)";

    // valori salvati, usati al prossimo avvio del server (null = nessuna interfaccia)
    public String networkInterfaceName;
    public String groupAddress;
    public int port;
    public String password;

    /**
     * The store behind the keys "networkInterface", "groupAddress", "port" and "password". Values
     * persist for the user between runs of the program.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(SettingsForm.class);

    final JComboBox<String> interfaceCombo = new JComboBox<>();
    final JTextField groupField = new JTextField(15);
    final JTextField portField = new JTextField(15);
    final JTextField passwordField = new JTextField(15);
    final JButton saveButton = new JButton("Save");

    public SettingsForm() {
        super("Settings");

        // A missing interface key gives null, meaning no interface. The other keys fall back to
        // the defaults above, and a stored port that is not an int also gives DEFAULT_PORT.
        networkInterfaceName = prefs.get("networkInterface", null);
        groupAddress = prefs.get("groupAddress", DEFAULT_GROUP_ADDRESS);
        port = prefs.getInt("port", DEFAULT_PORT);
        password = prefs.get("password", DEFAULT_PASSWORD);

        // Zero rows means any number of rows in two columns, so labels and fields pair up. The
        // empty label keeps Save in the right column.
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("Network interface"));
        panel.add(interfaceCombo);
        panel.add(new JLabel("Multicast group address"));
        panel.add(groupField);
        panel.add(new JLabel("Port"));
        panel.add(portField);
        panel.add(new JLabel("Connection password"));
        panel.add(passwordField);
        panel.add(new JLabel());
        panel.add(saveButton);
        setContentPane(panel);

        saveButton.addActionListener(e -> save());
    }

    // mostra la finestra con i valori salvati
    public void open() {
        // The list is rebuilt on every open, so interfaces that came or went since the last open
        // are current. The first item added becomes the selection.
        interfaceCombo.removeAllItems();
        interfaceCombo.addItem(NO_INTERFACE);
        for (NetworkInterface iface : BarcodexServer.getActiveNetworkInterfaces()) {
            interfaceCombo.addItem(iface.getName());
        }
        // If the saved interface is no longer active, the non-editable combo ignores the unknown
        // item and "(none)" stays selected. Saving then clears the saved interface.
        interfaceCombo.setSelectedItem(networkInterfaceName == null ? NO_INTERFACE : networkInterfaceName);
        groupField.setText(groupAddress);
        portField.setText(String.valueOf(port));
        passwordField.setText(password);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    // controlla e salva i valori, altrimenti restano i precedenti
    void save() {
        String group = groupField.getText();
        int newPort;
        try {
            // Text that is not a number becomes 0. That fails the range check below, so "port"
            // gets the same message as "65536".
            newPort = Integer.parseInt(portField.getText());
        } catch (NumberFormatException ex) {
            newPort = 0;
        }

        // The group is checked first, so when both values are wrong only the multicast message
        // appears.
        if (BarcodexServer.isMulticastAddress(group) == false) {
            JOptionPane.showMessageDialog(this, "The group address must be a multicast address (224.0.0.0 - 239.255.255.255)",
                    "Settings", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (newPort < 1 || newPort > 65535) {
            JOptionPane.showMessageDialog(this, "The port must be a number from 1 to 65535",
                    "Settings", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The fields change only after both checks pass. The password is stored as typed, empty
        // included.
        String iface = (String) interfaceCombo.getSelectedItem();
        networkInterfaceName = NO_INTERFACE.equals(iface) ? null : iface;
        groupAddress = group;
        port = newPort;
        password = passwordField.getText();

        if (networkInterfaceName == null) {
            // The key is removed rather than stored, so the next load reads null again.
            prefs.remove("networkInterface");
        } else {
            prefs.put("networkInterface", networkInterfaceName);
        }
        prefs.put("groupAddress", groupAddress);
        prefs.putInt("port", port);
        prefs.put("password", password);

        // The window is hidden, not disposed, and open() reuses it.
        setVisible(false);
    }
}
