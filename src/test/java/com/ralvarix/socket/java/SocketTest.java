/*
 * Drives JavaSocketServer, JavaSocketClientSync and SyncSocketClient over loopback and checks the
 * callbacks they fire. Both listeners append short event strings to one list, and each test polls
 * that list with waitUntil because server and client callbacks run on their own threads. The
 * server tests run start on a separate thread, since it blocks until the server stops, and wait
 * for the started event before connecting.
 */
package com.ralvarix.socket.java;

import static com.ralvarix.TestSupport.freePort;
import static com.ralvarix.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SocketTest {
    /**
     * CopyOnWriteArrayList because callbacks append from server and client threads while the test
     * thread reads; JUnit creates a new instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final ServerListener serverListener = new ServerListener() {
        public void onServerStarted() { events.add("started"); }
        public void onServerStopped() { events.add("stopped"); }
        public void onServerError(Exception e) { }
        public void onClientConnected(Socket clientSocket) { events.add("connected"); }
        public void onClientDisconnected(Socket clientSocket) { events.add("disconnected"); }
        public void onMessageReceived(Socket client, String message) { events.add("message " + message); }
        public void onClientError(Socket client, Exception e) { }
    };

    private final ClientListener clientListener = new ClientListener() {
        public void onConnected(String hostId, String hostIp, int hostPort) { events.add("client connected"); }
        public void onDisconnected(Exception e) { events.add("client disconnected " + e); }
        public void onMessageReceived(String message) { }
        public void onError(Exception e) { events.add("client error"); }
    };

    /**
     * It counts exact matches only, so connected does not also count client connected.
     */
    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    private Thread start(JavaSocketServer server) throws InterruptedException {
        server.setServerListener(serverListener);
        Thread thread = new Thread(server::start);
        thread.start();
        // Connecting before this event could reach the port before the server listens.
        waitUntil(() -> events.contains("started"), 3000);
        return thread;
    }

    @Test
    void serverRelaysEachLineToEveryClient() throws Exception {
        int port = freePort();
        JavaSocketServer server = new JavaSocketServer(port);
        Thread thread = start(server);

        try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
            waitUntil(() -> count("connected") == 2, 3000);
            new PrintWriter(first.getOutputStream(), true).println("hello");
            assertEquals("hello", new BufferedReader(new InputStreamReader(first.getInputStream())).readLine());
            // Each received line is sent to every connected client, the sender included.
            assertEquals("hello", new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
            assertTrue(events.contains("message hello"));

            // Stopping must end start, close every client socket so both handlers report
            // disconnected, and leave the peer reading end of stream as -1.
            server.stop();
            thread.join(3000);
            assertFalse(thread.isAlive());
            waitUntil(() -> count("disconnected") == 2, 3000);
            assertTrue(events.contains("stopped"));
            assertEquals(-1, first.getInputStream().read());
        }
    }

    @Test
    void syncClientSendsAndGetsItsLineBack() throws Exception {
        int port = freePort();
        JavaSocketServer server = new JavaSocketServer(port);
        start(server);
        JavaSocketClientSync client = new JavaSocketClientSync("127.0.0.1", port);
        client.setClientListener(clientListener);
        // Sending before connect returns empty text and reports an error instead of throwing.
        assertEquals("", client.sendAndMessage("early"));
        assertTrue(events.contains("client error"));

        client.connect();
        waitUntil(client::isConnected, 3000);
        assertTrue(events.contains("client connected"));
        assertEquals("ping", client.sendAndMessage("ping"));
        client.disconnect();
        // A requested disconnect passes null as the exception.
        assertTrue(events.contains("client disconnected null"));
        server.stop();
    }

    @Test
    void syncClientReconnectsOnceTheServerIsUp() throws Exception {
        int port = freePort();
        JavaSocketClientSync client = new JavaSocketClientSync("127.0.0.1", port);
        client.setClientListener(clientListener);
        client.setReconnectDelay(10);
        client.connect();
        // With a 10 ms delay and no server, each failed attempt is reported as a disconnect
        // carrying ConnectException; seeing 50 of them shows the client keeps retrying rather than
        // giving up.
        waitUntil(() -> events.stream().filter(e -> e.startsWith("client disconnected java.net.ConnectException")).count() >= 50, 5000);
        assertFalse(client.isConnected());

        JavaSocketServer server = new JavaSocketServer(port);
        start(server);
        // The server only starts now, and the client connects without any further call.
        waitUntil(client::isConnected, 3000);
        assertEquals("again", client.sendAndMessage("again"));
        client.disconnect();
        server.stop();
    }

    @Test
    void syncSocketClientExchangesBytes() throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            SyncSocketClient client = new SyncSocketClient("peer", "127.0.0.1", peer.getLocalPort(), clientListener);
            client.connect(3000);
            try (Socket accepted = peer.accept()) {
                client.send("PING".getBytes(StandardCharsets.US_ASCII));
                assertEquals("PING", new String(accepted.getInputStream().readNBytes(4), StandardCharsets.US_ASCII));
                accepted.getOutputStream().write("PONG".getBytes(StandardCharsets.US_ASCII));
                assertArrayEquals("PONG".getBytes(StandardCharsets.US_ASCII), client.receive(16));
            }
            // Once the accepted socket has closed, receive returns null.
            assertNull(client.receive(16));
            client.disconnect();
            // The list holds exactly these two events, so across the null receive and the
            // disconnect only one disconnect is reported, with the message Socket disconnected.
            assertEquals(List.of("client connected", "client disconnected java.lang.Exception: Socket disconnected"), events);

            int closedPort = freePort();
            // freePort closed its socket, so nothing listens on that port and connect must throw.
            assertThrows(Exception.class, () -> new SyncSocketClient("none", "127.0.0.1", closedPort, clientListener).connect(1000));
        }
    }
}
