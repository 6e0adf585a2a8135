/*
 * Starts the program by creating a MainForm, storing it in a static field alongside settingsForm,
 * and making it visible.
 */
package com.privezo.barcodexwifiserver;

public class BarcodexWifiServer {

    public static MainForm mainForm;
    public static SettingsForm settingsForm;

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        mainForm =  new MainForm();
        mainForm.setVisible(true);
    }
}
