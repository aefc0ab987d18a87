/*
 * Checks MelsecQ3E frame building in ASCII and binary, the response length parser, and full
 * write-then-read exchanges with a MelsecPlcServer shared by the whole class. The frame tests
 * compare whole strings, so each expected value pins subheader, routing fields, data length,
 * command, subcommand, address, device code, point count and data in order. The exchange tests
 * send those frames through SyncSocketClient and JavaSocketClientSync and compare the raw response
 * text.
 */
package com.ralvarix.plc.mitsubishi;

import static com.ralvarix.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvarix.convert.Converter;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat;
import com.ralvarix.plc.mitsubishi.format.MelsecSeries.CommunicateFormat;
import com.ralvarix.plc.mitsubishi.protocol.qmelsec.q3e.MelsecQ3E;
import com.ralvarix.socket.java.ClientListener;
import com.ralvarix.socket.java.JavaSocketClientSync;
import com.ralvarix.socket.java.SyncSocketClient;

import java.nio.charset.StandardCharsets;

import melsec.MelsecPlcServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MelsecQ3ETest {
    private static final MelsecQ3E ASCII = new MelsecQ3E(CommunicateFormat.ASCII);
    private static final MelsecQ3E BINARY = new MelsecQ3E(CommunicateFormat.BINARY);
    private static MelsecPlcServer plc;

    private static final ClientListener QUIET = new ClientListener() {
        public void onConnected(String hostId, String hostIp, int hostPort) { }
        public void onDisconnected(Exception e) { }
        public void onMessageReceived(String message) { }
        public void onError(Exception e) { }
    };

    @BeforeAll
    static void startPlc() throws Exception {
        // Port 0 lets the server pick a free port; the tests read it back with getPort.
        plc = new MelsecPlcServer(0);
    }

    @AfterAll
    static void stopPlc() throws Exception {
        plc.close();
    }

    @Test
    void asciiFrames() throws Exception {
        // The data length 0018 counts the 24 characters from the timer field through the point
        // count 0003; the address 000100 is D100 written in decimal.
        assertEquals("500000FF03FF000018001004010000D*0001000003", ASCII.readWord("D*", 100, 3));
        assertEquals("500000FF03FF000018001004010001M*0001000008", ASCII.readBit("M*", 100, 8));
        assertEquals("500000FF03FF000020001014010000D*000100000207CB202C", ASCII.writeWord("D*", 100, new int[] {1995, 8236}));
        // Bit data takes one character a point, so three points add three characters and the
        // length rises from 0x18 to 0x1B.
        assertEquals("500000FF03FF00001B001014010001M*0001000003101", ASCII.writeBit("M*", 100, new int[] {1, 0, 1}));
        // hex device addresses and negative words in uppercase hex
        assertEquals("500000FF03FF00001C001014010000X*0000FF0001FFFE", ASCII.writeWord("X*", 255, new int[] {-2}));
        // timer and counter current values are decimal devices
        assertEquals("500000FF03FF000018001004010000TN0001000001", ASCII.readWord("TN", 100, 1));
    }

    @Test
    void binaryFrames() throws Exception {
        // In binary every field is byte-reversed hex: address 100 becomes 640000, three points
        // become 0300, and the length 0C00 counts the 12 request bytes.
        assertEquals("500000FFFF03000C00100001040000640000A80300", BINARY.readWord("A8", 100, 3));
        assertEquals("500000FFFF03000C00100001040100640000900800", BINARY.readBit("90", 100, 8));
        assertEquals("500000FFFF03001000100001140000640000A80200CB072C20", BINARY.writeWord("A8", 100, new int[] {1995, 8236}));
        // Three bits fill three nibbles and a 0 pads the fourth, giving data 1010 and a 14-byte
        // request.
        assertEquals("500000FFFF03000E001000011401006400009003001010", BINARY.writeBit("90", 100, new int[] {1, 0, 1}));
        // index register Z, whose binary code "CC" is also the ASCII counter coil
        assertEquals("500000FFFF03000C001000010400000A0000CC0100", BINARY.readWord("CC", 10, 1));
    }

    @Test
    void responseFrameLength() {
        // After the 14-character header comes length 000C, so the frame is 14 + 4 + 12 = 30
        // characters, and text after it from a following frame is ignored.
        assertEquals(30, ASCII.conversionResponseStatusFrame("D00000FF03FF00000C000007CB202C"));
        assertEquals(30, ASCII.conversionResponseStatusFrame("D00000FF03FF00000C000007CB202CD000"));
        assertEquals(0, ASCII.conversionResponseStatusFrame("D00000FF03FF00000C000007CB20"));
        assertEquals(0, ASCII.conversionResponseStatusFrame("D00000FF03FF00"));
        // Binary length 0600 is 6 bytes, doubled to 12 hex characters, again 30 in all; the
        // shorter input lacks its last byte and yields 0.
        assertEquals(30, BINARY.conversionResponseStatusFrame("d00000ffff030006000000cb072c20"));
        assertEquals(0, BINARY.conversionResponseStatusFrame("d00000ffff030006000000cb072c"));
    }

    private static String exchange(SyncSocketClient client, String frame, CommunicateFormat format) throws Exception {
        // ASCII frames go out as their characters, binary frames as the bytes their hex text
        // encodes.
        byte[] bytes = format == CommunicateFormat.ASCII ? frame.getBytes(StandardCharsets.US_ASCII) : Converter.hexString2ByteArray(frame);
        return client.sendMsgForMelsecQ3e(bytes, 3000, 1024, format);
    }

    @Test
    void writeThenReadD100InAscii() throws Exception {
        SyncSocketClient client = new SyncSocketClient("plc", "127.0.0.1", plc.getPort(), QUIET);
        client.connect(3000);
        assertEquals("D00000FF03FF0000040000", exchange(client, ASCII.writeWord("D*", 100, new int[] {1995, 8236}), CommunicateFormat.ASCII));
        // After the end code 0000 the data is 07CB and 202C, the 1995 and 8236 written just
        // before.
        assertEquals("D00000FF03FF00000C000007CB202C", exchange(client, ASCII.readWord("D*", 100, 2), CommunicateFormat.ASCII));
        exchange(client, ASCII.writeBit("M*", 100, new int[] {1, 0, 1}), CommunicateFormat.ASCII);
        // Reading four bits from M99 gives 0, 1, 0, 1: M99 untouched and M100 to M102 as written.
        assertEquals("D00000FF03FF00000800000101", exchange(client, ASCII.readBit("M*", 99, 4), CommunicateFormat.ASCII));
        client.disconnect();
    }

    @Test
    void writeThenReadD100InBinary() throws Exception {
        SyncSocketClient client = new SyncSocketClient("plc", "127.0.0.1", plc.getPort(), QUIET);
        client.connect(3000);
        assertEquals("d00000ffff030002000000", exchange(client, BINARY.writeWord("A8", 100, new int[] {1995, 8236}), CommunicateFormat.BINARY));
        assertEquals("d00000ffff030006000000cb072c20", exchange(client, BINARY.readWord("A8", 100, 2), CommunicateFormat.BINARY));
        exchange(client, BINARY.writeBit("90", 100, new int[] {1, 0, 1}), CommunicateFormat.BINARY);
        // Five points pack two to a byte with a padding nibble, so the data after end code 0000 is
        // 010100; binary responses come back in lowercase.
        assertEquals("d00000ffff030005000000010100", exchange(client, BINARY.readBit("90", 99, 5), CommunicateFormat.BINARY));
        client.disconnect();
    }

    @Test
    void sendAndMessageForMelsecReturnsLowercaseHex() throws Exception {
        JavaSocketClientSync client = new JavaSocketClientSync("127.0.0.1", plc.getPort());
        client.connect();
        waitUntil(client::isConnected, 3000);
        client.sendAndMessageForMelsec(Converter.hexString2ByteArray(BINARY.writeWord("A8", 200, new int[] {-2})));
        // The -2 written as FFFE reads back low byte first as feff.
        assertEquals("d00000ffff030004000000feff", client.sendAndMessageForMelsec(Converter.hexString2ByteArray(BINARY.readWord("A8", 200, 1))));
        client.disconnect();
    }

    @Test
    void formatRules() {
        assertEquals("000100", MelsecQFormat.getDeviceAddress(MelsecQFormat.DeviceCode.D, 100));
        assertEquals("0000FF", MelsecQFormat.getDeviceAddress(MelsecQFormat.DeviceCode.X, 255));
        assertEquals("000064", MelsecQFormat.getDeviceAddress(MelsecQFormat.DeviceCodeBinary.D, 100));
        // An unknown device code and a zero count come back as error text rather than as
        // exceptions.
        assertEquals("INVALID_MELSEC_DEVICE_CODEQQ", MelsecQFormat.getDeviceAddress("QQ", 1));
        assertEquals("INVALID_MELSEC_DEVICE_COUNT0", MelsecQFormat.getRequestLength(0));
        assertEquals("012C", MelsecQFormat.getRequestLength(300));
        // 83 equals 0x41 + 0x42, the codes of A and B alone, so the space adds nothing to the sum.
        assertEquals("83", MelsecQFormat.getCheckSum("A B"));
        assertEquals(CommunicateFormat.BINARY, CommunicateFormat.getCode("B"));
        // The format lookup matches B but not a lowercase a, and null also gives NONE.
        assertEquals(CommunicateFormat.NONE, CommunicateFormat.getCode("a"));
        assertEquals(CommunicateFormat.NONE, CommunicateFormat.getCode(null));
    }
}
