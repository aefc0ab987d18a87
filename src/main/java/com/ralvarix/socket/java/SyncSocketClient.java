package com.ralvarix.socket.java;

import com.ralvarix.plc.mitsubishi.format.MelsecSeries;
import com.ralvarix.plc.mitsubishi.protocol.qmelsec.q3e.MelsecQ3E;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A blocking client for request/response exchanges; a send or receive failure closes the
 * connection and rethrows.
 */
public class SyncSocketClient {
	private static final Logger log = LoggerFactory.getLogger(SyncSocketClient.class);
	
	private Socket socket;
	private final ClientListener listener;
	private final String hostId;
	private final String hostIp;
	private final int hostPort;
	private OutputStream os = null;
	private InputStream is = null;
	private StringBuffer totalRecvStr;

	public SyncSocketClient(String hostId,
			String hostIp,
			int hostPort,
			ClientListener listener)
	{
		this.socket = null;
		
		this.hostId = hostId;
		this.hostIp = hostIp;
		this.hostPort = hostPort;
		this.listener = listener;
		
	}
	
	/**
	 * connect to TCPClient
	 * @param timeout read timeout (ms)
	 * @throws Exception
	 */
	public void connect(int timeout) throws Exception
	{
		try {
			// An open socket is kept as is, together with its receive buffer.
			if(this.socket != null && this.socket.isConnected() && !this.socket.isClosed() && this.socket.isBound() )
				return;
			
			//create client
			this.socket = new Socket();
			// Applies to every later read, so a reply slower than timeout fails and disconnects.
			// It does not limit connect itself.
			this.socket.setSoTimeout(timeout);
			this.socket.connect(new InetSocketAddress(this.hostIp, this.hostPort));
	
			//connect
			this.os = this.socket.getOutputStream();
			this.is = this.socket.getInputStream();
			// A fresh buffer for each connection, so text left from an earlier connection is
			// dropped.
			this.totalRecvStr = new StringBuffer();
			
			//Notify event
			Objects.requireNonNull(this.listener).onConnected(this.hostId, this.hostIp, this.hostPort);
		}catch(Exception e) {
			//disconnect client
			this.disconnect();
			

			//throw exception out
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * client disconnect
	 * @throws Exception
	 */
	public void disconnect() throws Exception
	{
		try {
			//close stream
			if(this.os != null)
				try {this.os.close();this.os = null;}catch(Exception e) {};
			if(this.is != null)
				try {this.is.close();this.is = null;}catch(Exception e) {};
			
			//close client
			if(this.socket != null)
			{
				this.socket.close();
				this.socket = null;
			}
			
			//Notify event
			Objects.requireNonNull(this.listener).onDisconnected(new Exception("Socket disconnected"));
		}catch(Exception e)
		{
			
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * send data
	 * @param message
	 * @throws Exception
	 */
	public void send(byte[] message) throws Exception
	{
		try {
			this.os.write(message);
			this.os.flush();
			
		}catch(Exception e)
		{
			this.disconnect();
			
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * receive data
	 * @param recvBytesSize
	 * @return received bytes, or null at end of stream
	 * @throws Exception
	 */
	public byte[] receive(int recvBytesSize) throws Exception {
	    try {
	        byte[] recvBytes = new byte[recvBytesSize];
	        // Returns as soon as any bytes arrive, so a request for 100 bytes may yield 7.
	        int recvCnt = this.is.read(recvBytes);
	        if(recvCnt < 0) return null;
	        
	        return Arrays.copyOf(recvBytes, recvCnt);
	    } catch(Exception e) {
	        this.disconnect();
	        
	        throw new Exception(e.getMessage());
	    }
	}
	
	/**
	 * send msg and receive response for melsec series
	 * @param sendMsg
	 * @param recvTimeOut
	 * @param recvByteSize
	 * @param dataType
	 * @return
	 * @throws Exception
	 */
	public String sendMsgForMelsecQ3e(
			byte[] sendMsg,
			int recvTimeOut,
			int recvByteSize,
			MelsecSeries.CommunicateFormat dataType)  throws Exception
	{
		try {
			//send msg
			this.send(sendMsg);
			
			//recv msg
			int recvDataFrameLength = 0;
			while(true)
			{
				byte[] recvBytes = this.receive(recvByteSize);
				// At end of stream recvDataFrameLength is still 0, so an empty string is returned
				// and the buffered text stays.
				if(recvBytes == null) break;
				
				//put to msg
				for(byte recvByte:recvBytes) {
					if(dataType == MelsecSeries.CommunicateFormat.ASCII) {
						// In ASCII mode each byte becomes one character; in binary mode it becomes
						// two hex characters.
						this.totalRecvStr.append(new String(new byte[] {recvByte}));
					}else {
						this.totalRecvStr.append(String.format("%02x", recvByte));
					}
				}
				
				//check receive done; otherwise the frame is incomplete and reading continues
				MelsecQ3E melsecQ3E = new MelsecQ3E(dataType);
				recvDataFrameLength = melsecQ3E.conversionResponseStatusFrame(this.totalRecvStr.toString());
				if(recvDataFrameLength != 0) {
					break;
				}
			}
			
			// recvDataFrameLength is used as a character count into this text, so in binary mode
			// each byte counts twice.
			String recvStr = this.totalRecvStr.substring(0, recvDataFrameLength);
			// Any text past the frame stays buffered and becomes the start of the next response.
			this.totalRecvStr.delete(0, recvDataFrameLength);
			
			return recvStr;
		}catch(Exception e) {
			throw new Exception(e.getMessage());
		}
	}
}
