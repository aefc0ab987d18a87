/*
 * Covers the sequence generators: a counter that wraps back to its start past its maximum, a
 * date-prefixed padded counter, prefixed snowflake ids, and UUID values.
 */
package com.ralvarix.sequence;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvarix.convert.DateFormatConverter;

import org.junit.jupiter.api.Test;

class SequenceTest {
    @Test
    void numberWrapsPastMaxAndResets() {
        SequenceNumber sequence = new SequenceNumber(1, 1, 3);
        int[] values = new int[5];
        for (int i = 0; i < values.length; i++) values[i] = sequence.nextVal();
        // Counting from 1 in steps of 1 with maximum 3, the fourth call wraps back to 1.
        assertArrayEquals(new int[] {1, 2, 3, 1, 2}, values);
        sequence.nextVal();
        sequence.reset();
        assertEquals(1, sequence.nextVal());
    }

    @Test
    void dateSequenceCarriesTheDateAndPaddedNumber() {
        SequenceDate sequence = new SequenceDate(1, 2, 4, 5, "yyyyMMdd");
        String today = DateFormatConverter.yyyyMMdd();
        assertEquals(today + "0001", sequence.nextVal());
        // Steps of 2 from 1 give 1, 3 and 5; the next, 7, is past 5, so the count wraps to 1, each
        // number padded to four digits after today's date.
        assertEquals(today + "0003", sequence.nextVal());
        assertEquals(today + "0005", sequence.nextVal());
        assertEquals(today + "0001", sequence.nextVal());
        sequence.nextVal();
        sequence.reset();
        assertEquals(today + "0001", sequence.nextVal());
        // currentVal repeats the last value handed out without advancing.
        assertEquals(today + "0001", sequence.currentVal());
    }

    @Test
    void snowFlakeIdsGrowAndCarryThePrefix() {
        SequenceSnowFlake sequence = new SequenceSnowFlake("OR", 5);
        String first = sequence.nextId();
        String second = sequence.nextId();
        assertTrue(first.startsWith("OR") && second.startsWith("OR"));
        // The part after the two-letter prefix is a number that grows between consecutive calls.
        assertTrue(Long.parseLong(second.substring(2)) > Long.parseLong(first.substring(2)));
        assertThrows(IllegalArgumentException.class, () -> new SequenceSnowFlake("OR", 1024));
        assertThrows(IllegalArgumentException.class, () -> new SequenceSnowFlake("OR", -1));
        // Values 1024 and -1 are rejected, and so is the four-character prefix ORCA, while OR is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> new SequenceSnowFlake("ORCA", 1));
    }

    @Test
    void uuids() {
        SequenceUUID sequence = new SequenceUUID("X");
        assertEquals(sequence.nameValue("pallet-1"), sequence.nameValue("pallet-1"));
        assertNotEquals(sequence.nameValue("pallet-1"), sequence.nameValue("pallet-2"));
        assertNotEquals(sequence.newValue(), sequence.newValue());
    }
}
