/*
 * Checks lookups on the CmdType and CmdStatus enums: fromCode and fromName find a constant by its
 * letter, number or name, and a value with no match throws IllegalArgumentException rather than
 * returning null.
 */
package com.ralvarix.common;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvarix.common.code.OrcaCommonCode.CmdStatus;
import com.ralvarix.common.code.OrcaCommonCode.CmdType;

import org.junit.jupiter.api.Test;

class OrcaCommonCodeTest {
    @Test
    void lookupByCodeAndName() {
        assertEquals(CmdType.PICKING, CmdType.fromCode("p"));
        assertEquals(CmdType.INBOUND, CmdType.fromName("inbound"));
        assertEquals(CmdStatus.COMPLETE, CmdStatus.fromCode(4));
        assertEquals(CmdStatus.ERROR, CmdStatus.fromName("Error"));
    }

    @Test
    void unknownCodeOrNameThrows() {
        assertThrows(IllegalArgumentException.class, () -> CmdType.fromCode("Z"));
        assertThrows(IllegalArgumentException.class, () -> CmdType.fromName("입고"));
        // Code 4 maps to COMPLETE, but 6 has no constant.
        assertThrows(IllegalArgumentException.class, () -> CmdStatus.fromCode(6));
    }
}
