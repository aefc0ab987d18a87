/*
 * Events a per-client handler reports back to its server: messages, errors and disconnection.
 */
package com.ralvarix.socket.java;

public interface ServerClientHandlerListener {
	void onMessageReceived(ServerClientHandler client, String message);
    void onClientError(ServerClientHandler client, Exception e);
    void onClientDisconnected(ServerClientHandler client);
}
