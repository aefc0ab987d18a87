/*
 * Helpers shared by the tests: freePort gets an unused port by binding port 0 and closing it, and
 * waitUntil polls a condition every 20 ms, failing the test with an AssertionError once the
 * timeout has passed.
 */
package com.ralvarix;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

public final class TestSupport {
    private TestSupport() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached within " + timeoutMillis + " ms");
            Thread.sleep(20);
        }
    }
}
