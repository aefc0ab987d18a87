/*
 * Stand-in for a Mitsubishi MELSEC PLC, which is a device and is not here: an MC protocol 3E frame
 * server on 127.0.0.1. It takes ASCII frames (beginning with the characters "5000") and binary
 * frames (beginning with the bytes 0x50 0x00), finds each request's end by its data length, keeps
 * device values in memory by device code and address, and answers batch read (0401) and batch
 * write (1401) in word (0000) and bit (0001) units with end code 0000; any other command gets end
 * code C059.
 *
 * Start: java stubs/melsec/MelsecPlcServer.java 5000
 */
package melsec;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MelsecPlcServer implements Closeable {
	private static final int BATCH_READ = 0x0401;
	private static final int BATCH_WRITE = 0x1401;
	private static final int BIT_UNIT = 0x0001;
	private static final int WORD_UNIT = 0x0000;
	// ASCII devices whose address is written in hex; the others are decimal
	private static final Set<String> HEX_ADDRESS_DEVICES = Set.of("X*", "Y*", "B*", "W*", "SB", "SW", "DX", "DY", "ZR");

	private final ServerSocket serverSocket;
	private final Map<String, Integer> memory = new ConcurrentHashMap<>();

	public MelsecPlcServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startDaemon(this::acceptClients);
	}

	public static void main(String[] args) throws Exception {
		MelsecPlcServer server = new MelsecPlcServer(Integer.parseInt(args[0]));
		System.out.println("MELSEC stand-in listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private static void startDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "melsec-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptClients() {
		try {
			while (true) {
				Socket client = serverSocket.accept();
				startDaemon(() -> serve(client));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket client) {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			while (true) {
				byte[] start = new byte[2];
				in.readFully(start);
				if (start[0] == '5') {
					// subheader, network, PLC, I/O, station: 14 characters, then 4 of data length
					byte[] rest = new byte[16];
					in.readFully(rest);
					String header = new String(start, StandardCharsets.US_ASCII) + new String(rest, StandardCharsets.US_ASCII);
					byte[] request = new byte[Integer.parseInt(header.substring(14, 18), 16)];
					in.readFully(request);
					out.write(answerAscii(header.substring(4, 14), new String(request, StandardCharsets.US_ASCII)));
				} else {
					// subheader, network, PLC, I/O, station: 7 bytes, then 2 of data length
					byte[] rest = new byte[7];
					in.readFully(rest);
					byte[] request = new byte[littleEndian(rest, 5, 2)];
					in.readFully(request);
					out.write(answerBinary(Arrays.copyOf(rest, 5), request));
				}
				out.flush();
			}
		} catch (IOException e) {
			// peer closed
		}
	}

	private static boolean isBatch(int command, int subCommand) {
		return (command == BATCH_READ || command == BATCH_WRITE) && (subCommand == BIT_UNIT || subCommand == WORD_UNIT);
	}

	/** Writes values, or reads count points when values is null; bit units read 0 or 1. */
	private int[] execute(int subCommand, String device, int address, int count, int[] values) {
		int[] read = new int[values == null ? count : 0];
		for (int i = 0; i < count; i++) {
			String key = device + ":" + (address + i);
			if (values != null) {
				memory.put(key, values[i]);
			} else {
				int value = memory.getOrDefault(key, 0);
				read[i] = subCommand == BIT_UNIT ? (value != 0 ? 1 : 0) : value;
			}
		}
		return read;
	}

	/** request: timer, command, subcommand, device, address, points, data */
	private byte[] answerAscii(String route, String request) {
		int command = Integer.parseInt(request.substring(4, 8), 16);
		int subCommand = Integer.parseInt(request.substring(8, 12), 16);
		StringBuilder answer = new StringBuilder();
		if (!isBatch(command, subCommand)) {
			answer.append("C059");
		} else {
			String device = request.substring(12, 14);
			int address = Integer.parseInt(request.substring(14, 20), HEX_ADDRESS_DEVICES.contains(device) ? 16 : 10);
			int count = Integer.parseInt(request.substring(20, 24), 16);
			int width = subCommand == BIT_UNIT ? 1 : 4;
			int[] values = null;
			if (command == BATCH_WRITE) {
				values = new int[count];
				for (int i = 0; i < count; i++) {
					values[i] = Integer.parseInt(request.substring(24 + i * width, 24 + (i + 1) * width), 16);
				}
			}
			answer.append("0000");
			for (int value : execute(subCommand, device, address, count, values)) {
				answer.append(String.format("%0" + width + "X", value));
			}
		}
		return ("D000" + route + String.format("%04X", answer.length()) + answer).getBytes(StandardCharsets.US_ASCII);
	}

	/** request: timer(2), command(2), subcommand(2), address(3), device(1), points(2), data */
	private byte[] answerBinary(byte[] route, byte[] request) {
		int command = littleEndian(request, 2, 2);
		int subCommand = littleEndian(request, 4, 2);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		if (!isBatch(command, subCommand)) {
			answer.write(0x59);
			answer.write(0xC0);
		} else {
			int address = littleEndian(request, 6, 3);
			String device = String.format("%02X", request[9]);
			int count = littleEndian(request, 10, 2);
			int[] values = null;
			if (command == BATCH_WRITE) {
				values = new int[count];
				for (int i = 0; i < count; i++) {
					values[i] = subCommand == BIT_UNIT
							? (request[12 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F
							: littleEndian(request, 12 + i * 2, 2);
				}
			}
			int[] read = execute(subCommand, device, address, count, values);
			answer.write(0);
			answer.write(0);
			for (int i = 0; i < read.length; i++) {
				if (subCommand == WORD_UNIT) {
					answer.write(read[i]);
					answer.write(read[i] >> 8);
				} else if (i % 2 == 0) {
					answer.write(read[i] << 4 | (i + 1 < read.length ? read[i + 1] : 0));
				}
			}
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xD0);
		frame.write(0x00);
		frame.writeBytes(route);
		frame.write(answer.size());
		frame.write(answer.size() >> 8);
		frame.writeBytes(answer.toByteArray());
		return frame.toByteArray();
	}

	private static int littleEndian(byte[] bytes, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = value << 8 | (bytes[offset + i] & 0xFF);
		}
		return value;
	}
}
