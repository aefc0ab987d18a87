/*
 * TCP server that relays every message a client sends to all connected clients. start() blocks the
 * calling thread in an accept loop. It runs each client's ServerClientHandler on a cached pool and
 * keeps it in a copy-on-write list, so broadcasts and stop() can iterate while handlers remove
 * themselves on disconnect. Server-level events go to the optional ServerListener.
 */
package com.ralvarix.socket.java;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JavaSocketServer {
	private ServerSocket serverSocket;
	private boolean isRunning = false;
	private final int port;
	private final List<ServerClientHandler> clients = new CopyOnWriteArrayList<>();
	private ServerListener listener;
	private ExecutorService executor = Executors.newCachedThreadPool();

	public JavaSocketServer(int port) {
		this.port = port;
	}

	/**
	 * Blocks until the socket fails or is closed, so run it on its own thread and call stop() from
	 * another.
	 */
	public void start() {
		try {
			this.serverSocket = new ServerSocket(this.port);
			this.isRunning = true;
			if(this.listener != null) this.listener.onServerStarted();
			while (isRunning) {
				Socket clientSocket = serverSocket.accept();
				ServerClientHandler clientHandler = new ServerClientHandler(clientSocket, new ClientEventListener());
				clients.add(clientHandler);
				executor.submit(clientHandler);
				 if (this.listener != null) this.listener.onClientConnected(clientSocket); // Notify client connection
			}
		} 
		catch (IOException e) {
			// Also reached after stop(): closing the server socket makes the blocked accept()
			// throw, so a normal stop reports onServerError too.
			if(listener != null) listener.onServerError(e);
		}
	}
	
        
	public void stop() {
	    try {
	    	// Cleared first so the accept loop ends; clients are disconnected before the server
	    	// socket closes.
	    	this.isRunning = false;
	    	
	        for (ServerClientHandler client : this.clients) {
	            client.disconnect();  // Gọi disconnect() cho tất cả client
	        }
	        
	        if (this.serverSocket != null && !this.serverSocket.isClosed()) {
	            this.serverSocket.close();
	        }
	        
	        if (this.listener != null) this.listener.onServerStopped();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}

	
	public void broadcastMessage(String message) {
        for (ServerClientHandler client : clients) {
            client.sendMessage(message);
        }
    }
	
	public void setServerListener(ServerListener listener) {
        this.listener = listener;
    }
	
	private class ClientEventListener implements ServerClientHandlerListener {
	        @Override
	        public void onMessageReceived(ServerClientHandler client, String message) {
	            if (listener != null) listener.onMessageReceived(client.getSocket(), message);
	            // The sender is in the list too, so it receives its own message back.
	            broadcastMessage(message);
	        }

	        @Override
	        public void onClientError(ServerClientHandler client, Exception e) {
	            if (listener != null) listener.onClientError(client.getSocket(), e);
	        }

	        @Override
	        public void onClientDisconnected(ServerClientHandler client) {
	            clients.remove(client); // Remove client when disconnected
	            if (listener != null) listener.onClientDisconnected(client.getSocket());
	        }
	}
}
