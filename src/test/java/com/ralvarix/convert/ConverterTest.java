package com.ralvarix.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class ConverterTest {
    @Test
    void padding() {
        assertEquals("00012", Converter.leftPad(12, 5, '\0'));
        assertEquals("***", Converter.leftPad(null, 3, '*'));
        assertEquals("123456", Converter.leftPad("123456", 3, '0'));
        assertEquals("ab  ", Converter.rightPad("ab", 4, ' '));
    }

    @Test
    void reverse() throws Exception {
        assertEquals("DCB", Converter.reverse("ABCDE", 1, 4));
        assertThrows(Exception.class, () -> Converter.reverse("ABC", 0, 4));
        assertThrows(Exception.class, () -> Converter.reverse("ABC", 2, 1));
        assertEquals("A20100", Converter.reverseWithLeftPadAnd2Digit("1A2", "6", "0"));
    }

    @Test
    void textAndNumberConversions() {
        assertEquals("0AFF", Converter.byteArray2HexString(Converter.hexString2ByteArray("0aff")));
        assertEquals(175, Converter.hexString2Decimal("AF"));
        assertEquals("FFFFFFFF", Converter.decimal2HexString(-1));
        assertEquals("00001111", Converter.hexString2BinaryString("0F"));
        assertEquals("AF", Converter.binaryString2HexString("10101111"));
        assertEquals("6566", Converter.asciiString2DecimalString("AB"));
        assertEquals("4142", Converter.asciiString2HexString("AB"));
        assertEquals("01000001", Converter.asciiString2BinaryString("A"));
        assertEquals("02414203", Converter.asciiString2HexString("\u0002AB\u0003"));
        assertEquals("\u0002AB\u0003", Converter.hexString2AscString(Converter.asciiString2HexString("\u0002AB\u0003")));
        assertEquals("01000001", Converter.hexAsciiString2EightBitString("A"));
        assertEquals("0100000101000010", Converter.hexAsciiString2EightBitString("AB"));
        assertEquals("AB", Converter.eightBitString2HexAsciiString("0100000101000010"));
        assertEquals("A", Converter.eightBitString2HexAsciiString("01000001"));
        assertEquals("\u000fA", Converter.hexString2AscString("F41"));
        assertEquals("\u0001A", Converter.binaryString2AsciiString("101000001"));
        assertEquals("한글", Converter.byteArray2String(Converter.string2ByteArray("한글")));
    }

    @Test
    void intAndByteArrays() throws Exception {
        assertArrayEquals(new byte[] {0x2C}, Converter.int2ByteArray(300, 1));
        assertArrayEquals(new byte[] {0x01, 0x2C}, Converter.int2ByteArray(300, 2));
        assertArrayEquals(new byte[] {0, 0, 0x01, 0x2C}, Converter.int2ByteArray(300, 4));
        assertThrows(Exception.class, () -> Converter.int2ByteArray(1, 3));
        assertEquals(255, Converter.byteArray2Int(new byte[] {(byte) 0xFF}));
        assertEquals(65535, Converter.byteArray2Int(new byte[] {(byte) 0xFF, (byte) 0xFF}));
        assertEquals(0x010203, Converter.byteArray2Int(new byte[] {1, 2, 3}));
        assertEquals(-1, Converter.byteArray2Int(Converter.int2ByteArray(-1, 4)));
        assertThrows(Exception.class, () -> Converter.byteArray2Int(new byte[5]));
    }

    @Test
    void dateFormats() {
        LocalDateTime time = LocalDateTime.of(2024, 3, 5, 7, 8, 9);
        Date date = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
        assertEquals("20240305", DateFormatConverter.yyyyMMdd(date));
        assertEquals("070809", DateFormatConverter.HHmmss(date));
        Timestamp timestamp = DateFormatConverter.getTimestamp(time);
        assertEquals(time, DateFormatConverter.getLocalDateTime(timestamp));
        assertNull(DateFormatConverter.getTimestamp(null));
        assertNull(DateFormatConverter.getLocalDateTime(null));
        assertEquals(10, DateFormatConverter.yyyy_MM_dd().length());
    }

    @Test
    void dateFormatsFromManyThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Integer>> results = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            long firstDay = t * 3000L;
            results.add(pool.submit(() -> {
                SimpleDateFormat own = new SimpleDateFormat("yyyyMMdd");
                int wrong = 0;
                for (int i = 0; i < 20000; i++) {
                    Date date = new Date(86_400_000L * (firstDay + i % 3000));
                    if (!own.format(date).equals(DateFormatConverter.yyyyMMdd(date))) wrong++;
                }
                return wrong;
            }));
        }
        for (Future<Integer> result : results) assertEquals(0, result.get());
        pool.shutdown();
    }
}
