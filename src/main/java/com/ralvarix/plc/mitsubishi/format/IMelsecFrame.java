/*
 * Declares bit and word reads and writes, each taking a device code and a start address plus
 * either a count or the values to write, and returning a String.
 */
package com.ralvarix.plc.mitsubishi.format;

public interface IMelsecFrame {
	public String readBit(String deviceCode, int deviceAddress, int readCount) throws Exception;
	public String writeBit(String deviceCode, int deviceAddress, int[] writeData) throws Exception;
	public String readWord (String deviceCode, int deviceAddress, int readCount) throws Exception;
	public String writeWord(String deviceCode, int deviceAddress, int[] writeData) throws Exception;
}
