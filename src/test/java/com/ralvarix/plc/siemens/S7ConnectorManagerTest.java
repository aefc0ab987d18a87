/*
 * Tests S7ConnectorManager against an S7PLCServer listening on the S7 port 102 with only data
 * block 1, shared by the whole class. Each test opens its own manager, waits until it reports
 * connected, and uses try-with-resources so close runs even when an assertion fails. The tests
 * cover typed reads and writes, the bit and array helpers, annotated bean transfer, and how the
 * manager behaves after a failed read and after close.
 */
package com.ralvarix.plc.siemens;

import static com.ralvarix.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against iot-communication's S7PLCServer, standing in for the PLC on 127.0.0.1:102. */
class S7ConnectorManagerTest {
    private static S7PLCServer plc;

    /**
     * Written at offset 60, these fields occupy DB1 byte 60, bytes 62 to 63 and bytes 64 to 67.
     */
    public static class Recipe {
        @S7Variable(type = S7Type.BOOL, byteOffset = 0, bitOffset = 0)
        public boolean enabled;
        @S7Variable(type = S7Type.WORD, byteOffset = 2)
        public int count;
        @S7Variable(type = S7Type.REAL, byteOffset = 4)
        public double weight;
    }

    @BeforeAll
    static void startPlc() {
        plc = new S7PLCServer(102);
        plc.addDBArea(1);
        plc.start();
    }

    @AfterAll
    static void stopPlc() {
        plc.stop();
    }

    private static S7ConnectorManager connected() throws InterruptedException {
        S7ConnectorManager manager = new S7ConnectorManager("127.0.0.1", 0, 1);
        manager.start();
        waitUntil(manager::isConnected, 5000);
        return manager;
    }

    @Test
    void readsAndWritesOnlyOnceStarted() throws Exception {
        try (S7ConnectorManager manager = new S7ConnectorManager("127.0.0.1", 0, 1)) {
            // Before start there is no connection, so a read gives null and a write gives false
            // instead of throwing.
            assertNull(manager.readInt(1, 0));
            assertFalse(manager.writeInt(1, 0, 1));
        }
        try (S7ConnectorManager manager = connected()) {
            assertTrue(manager.writeInt(1, 0, -123456));
            assertEquals(-123456, manager.readInt(1, 0));
        }
    }

    @Test
    void bitsWordsAndArrays() throws Exception {
        try (S7ConnectorManager manager = connected()) {
            assertTrue(manager.writeBit(1, 10, 3, true));
            assertTrue(manager.writeBit(1, 10, 0, true));
            // Clearing bit 0 must leave bit 3 of the same byte set.
            assertTrue(manager.writeBit(1, 10, 0, false));
            assertEquals(false, manager.readBit(1, 10, 0));
            assertEquals(true, manager.readBit(1, 10, 3));

            assertTrue(manager.writeWord(1, 12, (short) -2));
            assertEquals((short) -2, manager.readWord(1, 12));

            // 70000 does not fit in 16 bits, so this shows the array holds full 32-bit ints,
            // taking bytes 20 to 31.
            assertTrue(manager.writeIntArray(1, 20, List.of(1, -2, 70000)));
            assertEquals(List.of(1, -2, 70000), manager.readIntArray(1, 20, 3));
            assertTrue(manager.writeWordArray(1, 40, List.of((short) -1, (short) 2)));
            assertEquals(List.of((short) -1, (short) 2), manager.readWordArray(1, 40, 2));
            // bits 6 and 7 of byte 50 and bits 0 and 1 of byte 51; the bits around them are kept
            assertTrue(manager.writeBit(1, 50, 5, true));
            assertTrue(manager.writeBitArray(1, 50, 6, List.of(true, false, true, true)));
            // Six bits read from bit 5 span bytes 50 and 51: the separately set bit 5, the four
            // written bits, then bit 2 of byte 51, still false.
            assertEquals(List.of(true, true, false, true, true, false), manager.readBitArray(1, 50, 5, 6));
        }
    }

    @Test
    void beanIsStoredAndDispensed() throws Exception {
        try (S7ConnectorManager manager = connected()) {
            Recipe recipe = new Recipe();
            recipe.enabled = true;
            recipe.count = 42;
            recipe.weight = 2.5;
            assertTrue(manager.write(recipe, 1, 60));
            Recipe read = manager.read(Recipe.class, 1, 60);
            assertTrue(read.enabled);
            assertEquals(42, read.count);
            // REAL is a 32-bit float, so the comparison allows a small tolerance.
            assertEquals(2.5, read.weight, 1e-6);
        }
    }

    @Test
    void failedReadDisconnectsAndGuardianReconnects() throws Exception {
        S7ConnectorManager manager = connected();
        // DB 99 was never added to the server, so the read fails, returns null and leaves the
        // manager disconnected.
        assertNull(manager.readInt(99, 0));
        assertFalse(manager.isConnected());
        // No further call is made, so reconnection within six seconds must come from the manager
        // itself.
        waitUntil(manager::isConnected, 6000);

        manager.close();
        assertFalse(manager.isConnected());
        assertNull(manager.readInt(1, 0));
        // After close the manager must stay disconnected even after more than five seconds.
        Thread.sleep(5500);
        assertFalse(manager.isConnected());
    }
}
