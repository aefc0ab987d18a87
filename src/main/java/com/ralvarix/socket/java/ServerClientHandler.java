/*
 * Serves one accepted socket: run blocks reading newline-terminated lines and hands each to the
 * listener until the peer closes or a read fails, then reports the disconnect and closes the
 * socket. sendMessage may be called from other threads meanwhile.
 */
package com.ralvarix.socket.java;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * One accepted client of JavaSocketServer: reads its lines on a pool thread and passes each to the
 * listener. Text uses the platform charset, as JavaSocketClientSync does.
 */
public class ServerClientHandler implements Runnable {
	private final Socket socket;
	private final ServerClientHandlerListener listener;
	private PrintWriter sender;

	public ServerClientHandler(Socket socket, ServerClientHandlerListener listener) {
		this.socket = socket;
		this.listener = listener;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			String message;
			// readLine returns null at end of stream, when the peer closes its output, so the loop
			// ends without an error callback.
			while ((message = reader.readLine()) != null) {
				listener.onMessageReceived(this, message);
			}
		} catch (IOException e) {
			listener.onClientError(this, e);
		} finally {
			// This runs after both a normal end and an IOException, so onClientDisconnected fires
			// once per run, before the socket is closed.
			listener.onClientDisconnected(this);
			disconnect();
		}
	}

	/**
	 * Synchronized so concurrent callers neither create two writers nor interleave lines;
	 * PrintWriter reports write failures through checkError rather than throwing, so the catch
	 * sees only getOutputStream failures.
	 */
	public synchronized void sendMessage(String message) {
		try {
			if (sender == null) sender = new PrintWriter(socket.getOutputStream());
			sender.write(message + "\n");
			sender.flush();
		} catch (IOException e) {
			listener.onClientError(this, e);
		}
	}

	public void disconnect() {
		try {
			// The isClosed check makes repeated calls harmless; closing while run is blocked in
			// readLine makes that read throw, which ends run.
			if (!socket.isClosed()) socket.close();
		} catch (IOException e) {
			listener.onClientError(this, e);
		}
	}

	public Socket getSocket() {
		return socket;
	}
}
