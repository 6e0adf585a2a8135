/*
 * Holds one connected client's address, password and socket; terminateClientManager sets the
 * volatile stop flag and closes the socket to unblock its reader.
 */
package com.privezo.barcodexwifiserver;

import java.net.Socket;

public class BarcodexClient {
    public String clientName;
    public String clientAddress;
    public String connectionPassword;
    public Socket clientSocket;

    public volatile boolean stopClientManager = false;
    public Thread clientManagerThread;

    public void terminateClientManager() {
        stopClientManager = true;
        try {
            clientSocket.close();
        } catch (Exception ex) {
        }
    }
}
