package com.ralvarix.socket.java;

import java.net.Socket;

/**
 * onServerStarted and onClientConnected run on the thread that called start.
 */
public interface ServerListener {
	// Server lifecycle events
    void onServerStarted();
    void onServerStopped();
    void onServerError(Exception e); // handle server error

    // Client lifecycle events
    void onClientConnected(Socket clientSocket); // handle client connection
    void onClientDisconnected(Socket clientSocket); 

    // Message handling
    void onMessageReceived(Socket client, String message);

    // Client-specific errors
    void onClientError(Socket client, Exception e);
}
