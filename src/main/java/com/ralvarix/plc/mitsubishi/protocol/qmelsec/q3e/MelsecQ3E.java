package com.ralvarix.plc.mitsubishi.protocol.qmelsec.q3e;

import com.ralvarix.convert.Converter;
import com.ralvarix.plc.mitsubishi.format.IMelsecFrame;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat.Command;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat.DeviceCodeBinary;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat.Header;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat.SubCommand;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat.SubHeader;
import com.ralvarix.plc.mitsubishi.format.MelsecSeries;

/**
 * MC protocol 3E frame. ASCII frames are returned as their text, binary frames as hex text (two
 * digits a byte, multi-byte fields little-endian); both in uppercase.
 */
public class MelsecQ3E implements IMelsecFrame {
	// Response header up to the data length: subheader, network, PLC, I/O and station numbers
	private static final int RESPONSE_HEADER_LENGTH = 14;

	private final MelsecSeries.CommunicateFormat communicateFormat;

	public MelsecQ3E(MelsecSeries.CommunicateFormat communicateFormat) {
		this.communicateFormat = communicateFormat;
	}

	@Override
	public String readBit(String deviceCode, int deviceAddress, int readCount) {
		return makeFrame(Command.READ, SubCommand.BIT, deviceCode, deviceAddress, readCount, "");
	}

	@Override
	public String readWord(String deviceCode, int deviceAddress, int readCount) {
		return makeFrame(Command.READ, SubCommand.WORD, deviceCode, deviceAddress, readCount, "");
	}

	@Override
	public String writeBit(String deviceCode, int deviceAddress, int[] writeData) {
		// One character a point; in binary that is one nibble, so an odd count is padded with 0.
		StringBuilder data = new StringBuilder();
		for (int value : writeData) {
			data.append(value != 0 ? "1" : "0");
		}
		if (!isAscii() && writeData.length % 2 != 0) {
			data.append("0");
		}
		return makeFrame(Command.WRITE, SubCommand.BIT, deviceCode, deviceAddress, writeData.length, data.toString());
	}

	@Override
	public String writeWord(String deviceCode, int deviceAddress, int[] writeData) {
		StringBuilder data = new StringBuilder();
		for (int value : writeData) {
			String word = String.format("%04X", value & 0xFFFF);
			data.append(isAscii() ? word : MelsecQFormat.getBinaryCode(word));
		}
		return makeFrame(Command.WRITE, SubCommand.WORD, deviceCode, deviceAddress, writeData.length, data.toString());
	}

	/**
	 * @param received response text: ASCII characters, or lowercase hex for binary
	 * @return length in characters of the whole response frame at the start of received, or 0
	 *         while it is incomplete
	 */
	public int conversionResponseStatusFrame(String received) {
		if (received.length() < RESPONSE_HEADER_LENGTH + 4) {
			return 0;
		}
		String dataLength = received.substring(RESPONSE_HEADER_LENGTH, RESPONSE_HEADER_LENGTH + 4);
		int frameLength = isAscii()
				? RESPONSE_HEADER_LENGTH + 4 + Converter.hexString2Decimal(dataLength)
				: RESPONSE_HEADER_LENGTH + 4 + Converter.hexString2Decimal(MelsecQFormat.getBinaryCode(dataLength)) * 2;
		return received.length() < frameLength ? 0 : frameLength;
	}

	private boolean isAscii() {
		return communicateFormat == MelsecSeries.CommunicateFormat.ASCII;
	}

	private String makeFrame(String command, String subCommand, String deviceCode, int deviceAddress, int count, String data) {
		// Binary Z shares "CC" with ASCII CC, which getDeviceAddress writes in decimal; binary
		// device numbers are always hex.
		String address = !isAscii() && DeviceCodeBinary.Z.equals(deviceCode)
				? String.format("%06X", deviceAddress)
				: MelsecQFormat.getDeviceAddress(deviceCode, deviceAddress);
		String points = MelsecQFormat.getRequestLength(count);
		String frame;
		if (isAscii()) {
			String request = Header.CPU_DEFAULT_TIMER + command + subCommand + deviceCode + address + points + data;
			frame = Header.IO_NUMBER + Header.BASE_STATION_NUMBER + MelsecQFormat.getDataLengthRead(request) + request;
		} else {
			String request = MelsecQFormat.getBinaryCode(Header.CPU_DEFAULT_TIMER) + MelsecQFormat.getBinaryCode(command)
					+ MelsecQFormat.getBinaryCode(subCommand) + MelsecQFormat.getBinaryCode(address) + deviceCode
					+ MelsecQFormat.getBinaryCode(points) + data;
			frame = MelsecQFormat.getBinaryCode(Header.IO_NUMBER) + Header.BASE_STATION_NUMBER
					+ MelsecQFormat.leftPadWithReverseData2Digit(MelsecQFormat.toHex(request.length() / 2), "4", "0") + request;
		}
		return (SubHeader.Q3E + Header.NETWORK_NUMBER + Header.PLC_NUMBER + frame).toUpperCase();
	}
}
