/*
 * TCP client that sends a request and waits for one reply, as a text line or as raw bytes, and
 * reconnects on its own. connect() opens the socket on a cached thread pool and returns at once.
 * Any I/O failure clears isConnected and notifies the listener, and when autoReconnect is on it
 * queues a single delayed retry on a one-thread scheduler, which calls connect() again.
 * disconnect() closes everything and cancels a pending retry.
 */
package com.ralvarix.socket.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaSocketClientSync {
	private static final Logger log = LoggerFactory.getLogger(JavaSocketClientSync.class);
	
    private Socket socket;
    private String host;
    private int port;
    /**
     * Volatile because the connect worker, the retry scheduler and caller threads all read and
     * write it.
     */
    private volatile boolean isConnected = false;
    private boolean autoReconnect = true;
    /**
     * Milliseconds from a failure to its retry; a change affects only retries scheduled
     * afterwards.
     */
    private long reconnectDelay = 5000;
    private ClientListener listener;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * The pending retry, if any; it is cancelled once a connection succeeds or disconnect() runs.
     */
    private ScheduledFuture<?> reconnectTask;

    private BufferedReader reader;
	private BufferedWriter writer;
	private PrintWriter sender;
	

    public JavaSocketClientSync(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setClientListener(ClientListener listener) {
        this.listener = listener;
    }

    /**
     * Asynchronous: success is reported through onConnected and failure through onDisconnected, so
     * callers must wait for a callback or poll isConnected() before sending.
     */
    public void connect() {
    	if (isConnected) return;
        executor.submit(() -> {
        		
                try {
                	// The previous socket, if any, is closed before it is replaced.
                	if (socket != null) socket.close();
                	socket = new Socket(host, port);
        			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        			sender = new PrintWriter(socket.getOutputStream());
        			// The flag is set before the listener is notified, so a retry that fires now
        			// sees the connection and skips connect().
        			isConnected = true;
                    cancelReconnectTask();
                    if (listener != null) listener.onConnected(host,host,port); 
                } catch (IOException e) {
                    isConnected = false;
                    if (listener != null) listener.onDisconnected(e);
                    if (autoReconnect) scheduleReconnect();
                }
        });
    }

    /**
     * Sends one newline-terminated line and blocks for a one-line reply. Returns that line, null
     * if the server closed the stream, or an empty string when not connected or on error.
     */
    public String sendAndMessage(String message) {
		String value = "";
    	if (this.isConnected) {
			try {
				log.debug("[RalvarixLib]Send Message : " + message);
				
				sender.write(message + "\n");
				sender.flush();
				
				value = reader.readLine();
				
				log.debug("[RalvarixLib]Read Message : " + value);
			}catch(Exception e){
				isConnected = false;
    			if (this.listener != null) this.listener.onDisconnected(e);
    			if (autoReconnect) scheduleReconnect();
			}
			finally {
				// Returning from finally discards any exception, so every path out of the try
				// yields value; the error path has already dropped the connection and queued a
				// retry.
				return value;
			}
        } else {
            // Not being connected is reported as an error, not a disconnect, and schedules no
            // retry.
            if (this.listener != null) listener.onError(new IOException("Not connected to the server"));
        }
    	return value;
    }
    
    /**
     * Writes raw bytes, then makes one read of at most 4096 bytes and returns only what that read
     * delivered, as lowercase hex.
     */
    public String sendAndMessage(byte[] message) {
		String value = "";
    	if (this.isConnected) {
			try {
				this.socket.getOutputStream().write(message);
				this.socket.getOutputStream().flush();
				
				final int MAX_RECEIVE_BUFFER_SIZE = 4096;
		        byte[] bytes = new byte[MAX_RECEIVE_BUFFER_SIZE];
		        // read blocks until at least one byte arrives or the stream ends; -1 at end of
		        // stream leaves the result empty.
		        int bytesRead=this.socket.getInputStream().read( bytes );
				
		        if(bytesRead > 0)
		        {
			        StringBuffer totalRecvStr = new StringBuffer();
					for(int i=0;i<bytesRead;i++)
					{
						// Two hex digits per byte, with negative bytes taken as unsigned: 0x0A and
						// 0xFF give "0aff".
						totalRecvStr.append(String.format("%02x",bytes[i]));
					}
					
					value = totalRecvStr.toString();
		        }
			}catch(Exception e){
				isConnected = false;
    			if (this.listener != null) this.listener.onDisconnected(e);
    			if (autoReconnect) scheduleReconnect();
			}finally {
				return value;
			}
        } else {
            if (this.listener != null) listener.onError(new IOException("Not connected to the server"));
        }
    	
    	return value;
    }
    
    /**
     * Same exchange as the byte overload, with debug logging of the byte count and the hex reply.
     */
    public String sendAndMessageForMelsec(byte[] message) {
		String value = "";
		
    	if (this.isConnected) {
			try {
				log.debug("[RalvarixLib]Send Message : " + message);
				
				this.socket.getOutputStream().write(message);
				this.socket.getOutputStream().flush();
				
				final int MAX_RECEIVE_BUFFER_SIZE = 4096;
		        byte[] bytes = new byte[MAX_RECEIVE_BUFFER_SIZE];
		        int bytesRead=this.socket.getInputStream().read( bytes );
		        
		        log.debug("[RalvarixLib]Read " + bytesRead + " bytes.");
		        
		        if(bytesRead > 0)
		        {
			        StringBuffer totalRecvStr = new StringBuffer();
					for(int i=0;i<bytesRead;i++)
					{
						totalRecvStr.append(String.format("%02x",bytes[i]));
					}
					
					value = totalRecvStr.toString();
					
					log.debug("[RalvarixLib]Received Hex: " + value);
		        }
			}catch(Exception e){
				isConnected = false;
    			if (this.listener != null) this.listener.onDisconnected(e);
    			if (autoReconnect) scheduleReconnect();
			}finally {
				return value;
			}
        } else {
            if (this.listener != null) listener.onError(new IOException("Not connected to the server"));
        }
    	
    	return value;
    }
    
    private void listenForMessages() {
        executor.submit(() -> {
            try {
            	String message;
                while (isConnected && (message = reader.readLine()) != null) {
                    if (listener != null) listener.onMessageReceived(message);
                }
            } catch (IOException e) {
                isConnected = false;
                if (listener != null) listener.onDisconnected(e);
                if (autoReconnect) scheduleReconnect();
            }
        });
    }

    /**
     * Clears the flag first so the send paths stop using the socket, then closes the socket and
     * streams and drops the stream references. onDisconnected(null) marks a requested disconnect,
     * while failures pass their exception.
     */
    public void disconnect() {
        try {
        	isConnected = false;
			if(this.socket != null && !this.socket.isClosed())
				this.socket.close();
			
			if (reader != null) reader.close();
			if (writer != null) writer.close();
			if (sender != null) sender.close();
			
			reader = null;
			sender = null;
			writer = null;

            // Cancelled so a pending retry cannot reopen the connection after a requested
            // disconnect.
            cancelReconnectTask();
            if (listener != null) listener.onDisconnected(null);
        } catch (IOException e) {
            if (listener != null) listener.onError(e);
        }
    }

    private void scheduleReconnect() {
        // Only one retry is pending at a time; while one is waiting out its delay, further failures
        // add nothing. A retry whose delay has passed counts as done, since the attempt it starts
        // may fail before the retry task itself returns.
        if (reconnectTask != null && !reconnectTask.isDone() && reconnectTask.getDelay(TimeUnit.MILLISECONDS) > 0) return;
        reconnectTask = scheduler.schedule(() -> {
            if (!isConnected) connect();
        }, reconnectDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(true) interrupts a retry that is already running; a finished one is left alone.
     */
    private void cancelReconnectTask() {
        if (reconnectTask != null && !reconnectTask.isDone()) {
            reconnectTask.cancel(true);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setReconnectDelay(long delay) {
        this.reconnectDelay = delay;
    }
}
