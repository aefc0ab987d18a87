/*
 * Names single-byte control and framing characters. A value can be read as a raw byte, as a char,
 * or as two hex digits.
 */
package com.ralvarix.common.constant;

public enum ControlCharacterType {
    NULL((byte) 0x00),
    DLE((byte) 0x10),
    STX((byte) 0x02),
    ETX((byte) 0x03),
    CR((byte) 0x0D),
    LF((byte) 0x0A),
    ACK((byte) 0x06),
    NAK((byte) 0x15),
    SPACE((byte) 0x20),
    SOH((byte) 0x01),
    EOT((byte) 0x04),
    ENQ((byte) 0x05),
    FS((byte) 0x1C),
    GS((byte) 0x1D),
    RS((byte) 0x1E),
    ZERO((byte) 0x30),
    ESC((byte) 0x1B),
    DC1((byte) 0x11),
    DC2((byte) 0x12),
    DC3((byte) 0x13),
    DC4((byte) 0x14),
    ;


    private final byte value;

    ControlCharacterType(byte value) {
        this.value = value;
    }

    public byte getByte() {
        return value;
    }

    public char getChar() {
        return (char) value;
    }

    /**
     * Returns hex text, not the character itself: ETX yields "03", and SPACE yields "20".
     */
    public String getString() {
        return String.format("%02X", value);
    }
}
