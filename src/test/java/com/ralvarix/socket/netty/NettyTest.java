package com.ralvarix.socket.netty;

import static com.ralvarix.TestSupport.freePort;
import static com.ralvarix.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvarix.socket.netty.manager.NettyDecoder;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class NettyTest {
    private NettyServer server;
    private NettyClient client;

    static class Device implements IDevice {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile Consumer<ChannelHandlerContext> onReceive = ctx -> { };

        public void init(ChannelHandlerContext ctx) { events.add("init"); }
        public void reconnect(ChannelHandlerContext ctx) { events.add("reconnect"); }
        public void afterClose(ChannelHandlerContext ctx) { events.add("afterClose"); }
        public void receive(byte[] message, ChannelHandlerContext ctx) {
            received.add(new String(message, StandardCharsets.UTF_8));
            onReceive.accept(ctx);
        }

        String next() throws InterruptedException {
            return received.poll(3, TimeUnit.SECONDS);
        }
    }

    private final Device serverDevice = new Device();
    private final Device clientDevice = new Device();

    private int port;

    private void connect(boolean controlText, boolean idleEvent, int idleTime) throws Exception {
        port = freePort();
        server = new NettyServer("127.0.0.1", port, controlText, false, 0, serverDevice);
        server.start();
        client = new NettyClient("127.0.0.1", port, controlText, idleEvent, idleTime, clientDevice);
        client.start();
        waitUntil(() -> clientDevice.events.contains("init") && serverDevice.events.contains("init"), 3000);
    }

    @AfterEach
    void stop() {
        if (client != null) client.stop();
        if (server != null) server.stop();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void exchange(boolean controlText) throws Exception {
        connect(controlText, false, 0);
        assertTrue(client.send("HELLO"));
        assertEquals("HELLO", serverDevice.next());

        assertTrue(server.send("WORLD"));
        assertEquals("WORLD", clientDevice.next());
        server.sendToClient("ONE", server.getChannelResource().values().iterator().next());
        assertEquals("ONE", clientDevice.next());
        server.sendAllClient("ALL".getBytes(StandardCharsets.UTF_8));
        assertEquals("ALL", clientDevice.next());
    }

    @Test
    void sendAndReceiveWaitsForTheReply() throws Exception {
        connect(true, false, 0);
        serverDevice.onReceive = ctx -> ctx.executor().schedule(() -> server.send("REPLY"), 1, TimeUnit.SECONDS);
        long start = System.nanoTime();
        client.sendAndReceive("REQUEST");
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertEquals("REPLY", clientDevice.received.poll());
        assertTrue(elapsed >= 900 && elapsed < 4000, "took " + elapsed + " ms");

        serverDevice.onReceive = ctx -> { };
        assertGivesUpAfterFiveSeconds(() -> client.sendAndReceive("UNANSWERED"));
    }

    private static void assertGivesUpAfterFiveSeconds(Executable call) {
        long start = System.nanoTime();
        assertTimeoutPreemptively(Duration.ofSeconds(10), call);
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue(elapsed >= 4500, "took " + elapsed + " ms");
    }

    @Test
    void syncSendToClientWaitsForTheReply() throws Exception {
        connect(false, false, 0);
        clientDevice.onReceive = ctx -> ctx.executor().schedule(() -> client.send("ANSWER"), 1, TimeUnit.SECONDS);
        long start = System.nanoTime();
        server.syncSendToClient("ORDER", server.getChannelResource().values().iterator().next());
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertEquals("ANSWER", serverDevice.received.poll());
        assertTrue(elapsed >= 900 && elapsed < 4000, "took " + elapsed + " ms");

        clientDevice.onReceive = ctx -> { };
        assertGivesUpAfterFiveSeconds(() -> server.syncSendToClient("UNANSWERED", server.getChannelResource().values().iterator().next()));
    }

    @Test
    void startOnAPortInUseThrowsAndShutsDownItsThreads() throws Exception {
        connect(false, false, 0);
        NettyServer second = new NettyServer("127.0.0.1", port, false, false, 0, serverDevice);
        assertThrows(RuntimeException.class, second::start);
        assertTrue(second.bossEventLoopGroup.isShuttingDown() && second.workerEventLoopGroup.isShuttingDown());
    }

    @Test
    void manyClientsAtOnceAreAllTrackedAndAllDropped() throws Exception {
        connect(false, false, 0);
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<Socket>> sockets = new ArrayList<>();
        for (int i = 0; i < 1000; i++) sockets.add(pool.submit(() -> new Socket("127.0.0.1", port)));
        for (Future<Socket> socket : sockets) socket.get();
        waitUntil(() -> server.getChannelResource().size() >= 1001, 5000);
        for (Future<Socket> socket : sockets) socket.get().close();
        pool.shutdown();
        waitUntil(() -> server.getChannelResource().size() == 1, 5000);
    }

    @Test
    void decoderKeepsOnlyWholeFrames() {
        EmbeddedChannel channel = new EmbeddedChannel(new NettyDecoder(StandardCharsets.UTF_8));
        channel.writeInbound(Unpooled.wrappedBuffer("noise\u0002AB".getBytes(StandardCharsets.UTF_8)));
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.wrappedBuffer("C\u0003junk\u0002D\u0003\u0002E\u0003".getBytes(StandardCharsets.UTF_8)));
        assertEquals("ABC", channel.readInbound());
        assertEquals("D", channel.readInbound());
        assertEquals("E", channel.readInbound());
        assertNull(channel.readInbound());
    }

    private long closesAfter(String event) {
        List<String> events = List.copyOf(clientDevice.events);
        return events.subList(events.indexOf(event), events.size()).stream().filter("afterClose"::equals).count();
    }

    @Test
    void clientStartedBeforeItsServerInitsOnceThenReconnectsUntilStopped() throws Exception {
        int port = freePort();
        client = new NettyClient("127.0.0.1", port, false, false, 0, clientDevice);
        client.start();
        waitUntil(() -> clientDevice.events.contains("afterClose"), 3000);
        server = new NettyServer("127.0.0.1", port, false, false, 0, serverDevice);
        server.start();
        waitUntil(() -> clientDevice.events.contains("init"), 5000);
        assertFalse(clientDevice.events.contains("reconnect"));

        server.stop();
        waitUntil(() -> closesAfter("init") >= 1, 3000);
        server.start();
        waitUntil(() -> clientDevice.events.contains("reconnect"), 5000);

        server.stop();
        waitUntil(() -> closesAfter("reconnect") >= 2, 5000);
        EventLoopGroup group = client.eventLoopGroup;
        client.stop();
        client = null;
        // An attempt already under way may report its close until the group has terminated.
        group.terminationFuture().await(5000);
        int attempts = clientDevice.events.size();
        Thread.sleep(2500);
        assertEquals(attempts, clientDevice.events.size());
    }

    @Test
    void idleClientClosesTheConnection() throws Exception {
        connect(true, true, 1);
        waitUntil(() -> clientDevice.events.contains("afterClose"), 3000);
    }
}
