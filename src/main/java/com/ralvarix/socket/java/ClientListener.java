/*
 * Callbacks a socket client fires on connect, disconnect, incoming messages and errors.
 */
package com.ralvarix.socket.java;

public interface ClientListener {
	void onConnected(String hostId, String hostIp, int hostPort);
	void onDisconnected(Exception e);
	void onMessageReceived(String message);
	void onError(Exception e);
}
