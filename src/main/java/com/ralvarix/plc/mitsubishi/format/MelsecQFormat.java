package com.ralvarix.plc.mitsubishi.format;

import com.ralvarix.common.constant.ControlCharacterType;

public class MelsecQFormat {
	/**
	 * Q3E, Q4E Frame 의 Subheader 항목을 정의
	 *
	 */
	public static class SubHeader {
		public static final String ENQ = ControlCharacterType.ENQ.getString();		// (5)
		public static final String STX = ControlCharacterType.STX.getString();		// (2)
		public static final String ETX = ControlCharacterType.ETX.getString();		// (3)
		public static final String CR = ControlCharacterType.CR.getString();		// "\r"
		public static final String LF = ControlCharacterType.LF.getString();		// "\n"
		public static final String DLE = ControlCharacterType.DLE.getString();		// (16)
		
		public static final String Q3E = "5000";
		public static final String Q4E = "5400";
		public static final String Q4E_SERIAL_NUMBER = "0001";
		public static final String Q4E_FIXED_VALUE = "0000";
	}
	
	/**
	 * Q3E, Q4E Frame의 Header 항목을 정의
	 *
	 */
	public static class Header {
		public static final String NETWORK_NUMBER = "00";
		public static final String PLC_NUMBER = "FF";
		public static final String IO_NUMBER = "03FF";
		public static final String ASCII_Q_DATA_DEFAULT_LENGTH = "0018";	// 기본 Q3E Frame의 길이 (        ~ CPU Timer Data 까지) (6 * 4byte = 24byte => 0018)
		public static final String BINARY_Q_READ_DATA_DEFAULT_LENGTH = "000C";	// 기본 Q3E Binary Read Frame의 길이 (Device Code ~ Data 읽을 Length 까지) (3 * 4byte = 12byte => 000C)
		public static final String BINARY_Q_WRITE_DATA_DEFAULT_LENGTH = "0010";	// 기본 Q3E Binary Write Frame의 길이 (Device Code ~ Data 읽을 Length 까지) (3 * 4byte + 4byte(Write할 데이터 길이) = 16byte => 0010)
		public static final String BINARY_Q_READ_DATA_DEFAULT_DATA_BYTE = "0012";	// 기본 Q3E Binary Read Read Settings의 길이 (Data Length ~ CPU Timer Data 까지) (18byte => 0012)
		public static final String BINARY_Q_WRITE_DATA_DEFAULT_DATA_BYTE = "0015";	// 기본 Q3E Binary Write Data의 길이 (CPU Timer ~ Write Data 까지) (21byte => 0015)
		/**
		 * Decimal form of ASCII_Q_DATA_DEFAULT_LENGTH: 0x0018 = 24. Change both together.
		 */
		public static final int Q_DATA_DEFAULT_LENGTH_INTEGER = 24;
		public static final String CPU_DEFAULT_TIMER = "0010";		// Read, Write 시간에 대한 프레임 지연 시간 (*250ms) 0x0010 = 4000ms
		public static final String BLOCK_NUMBER = "00";
		public static final String FRAME_ID_NUMBER_Q4C = "F8";		//Q4C만 사용
		public static final String FRAME_ID_NUMBER_Q3C = "F9";		//Q3C만 사용
		public static final String FRAME_ID_NUMBER_Q2C = "FB";		//Q2C만 사용
		public static final String CELL_STATION_NUMBER = "00";		//Q3C,Q4C만 사용 
		public static final String REQUEST_STATION_NUMBER = "00";	//Q2C만 사용
		public static final String BASE_STATION_NUMBER = "00";
	}
	
	/**
	 * Q3E, Q4E Frame의 Command 항목에 명령할 Action 에 대한 것을 정의
	 *
	 */
	public static class Command {
		//Q3E,Q4E 명령
		public static final String READ = "0401";					// Bit Read, Word Read 명령
		public static final String WRITE = "1401";					// Bit Write, Word Write 명령
		public static final String RANDOM_READ = "0403";			// Random Read 명령
		public static final String RANDOM_WRITE = "1402";			// Random Write 명령
		public static final String REGISTER_MONITOR = "0801";		// 모니터 등록 명령
		public static final String MONITOR = "0802";				// 모니터 명령
		public static final String MULTIPLE_READ = "0406";			// 데이터 일괄 블럭/블럭 읽기 (Q4E)
		public static final String MULTIPLE_WRITE = "1406";			// 데이터 일괄 블럭/블럭 쓰기 (Q4E)
		//Q2C 만 사용하는 명령
		public static final String READ_BIT_Q2C = "1";				// Bit Read Q2C
		public static final String READ_WORD_Q2C = "2"; 			// Word Read Q2C
		public static final String WRITE_BIT_Q2C = "3"; 			// Bit Write Q2C
		public static final String WRITE_WORD_Q2C = "4"; 			// Word Write Q2C
		public static final String RANDOM_READ_Q2C = "5"; 			// Random Read Q2C
		public static final String RANDOM_WRITE_BIT_Q2C = "6"; 		// Random Bit Write Q2C
		public static final String RANDOM_WRITE_WORD_Q2C = "7"; 	// Random Word Write Q2C
		public static final String REGISTER_MONITOR_Q2C = "8"; 		// 모니터 등록 명령 (Q2C)
		public static final String MONITOR_Q2C = "9";				// 모니터 명령 (Q2C)
	}
	
	/**
	 * Q3E, Q4E Frame 의 Command 항목의 SubCommand 에 명령할 Action (BIT/WORD단위 작업) 에 대한 것을 정의
	 * 
	 *
	 */
	public static class SubCommand {
		public static final String BIT = "0001";
		public static final String WORD = "0000";
	}
	
	// ASCII 통신용 디바이스 코드
	public static class DeviceCode {
		/**
		 * Every ASCII code is two characters wide; single-letter devices are padded with '*'.
		 */
		public static final String X = "X*"; 	// 0x9C // Bits 단위//Input	Hex
		public static final String Y = "Y*";	// 0x9D // Bits 단위//Output	Hex
		public static final String M = "M*"; 	// 0x90 // Bits 단위//Internal Relay	Decimal
		public static final String L = "L*";	// 0x92 // Bits 단위//Latch Relay	Deciaml
		public static final String F = "F*";	// 0x93 //Bits 단위//Annunciator	Decimal
		public static final String V = "V*";	// 0x94 //Bits 단위//Edge Relay	Decimal
		public static final String B = "B*";	// 0xA0 // Bits 단위 //Link Relay	Hex
		public static final String D = "D*"; 	// 0xA8 // Word 단위//Data Register	Decimal
		public static final String W = "W*"; 	// 0xB4 // Word 단위// Link Register	Hex
		
		public static final String TS = "TS"; 	// 0xC1 // Bits 단위//Contact 	Decimal
		public static final String TC = "TC";	// 0xC0 // Bits 단위//Coil	Decimal
		public static final String TN = "TN";	// 0xC2 // WOrd 단위//Value	Decimal
		public static final String SS = "SS";	// 0xC7 //Bits 단위//Contact 	Decimal
		public static final String SC = "SC";	// 0xC6 //Bits 단위//Coil 	Decimal
		public static final String SN = "SN";	// 0xC8 // Word 단위/Value	Decimal
		public static final String CS = "CS";	// 0xC4 //Bits 단위//Contact	 Decimal
		public static final String CC = "CC";	// 0xC3 //Bits 단위//Coil	Decimal
		public static final String CN = "CN";	// 0xC5 /Word 단위//Value	Decimal
		public static final String SB = "SB";	// 0xA1 // Bits 단위//Link Special Relay	Hex
		public static final String SW = "SW";	// 0xB5 // Word 단위 //Link Special Register	Hex
		public static final String S = "S*";	// 0x98 //Bits 단위 // Step Relay	Decimal
		public static final String DX = "DX";	// 0xA2 // Word 단위//Direct Input	Hex
		public static final String DY = "DY"; 	// 0xA3 // Word 단위//Direct Output	Hex
		public static final String Z = "Z*"; 	// 0xCC // Word 단위//Index Regiter	Decimal
		public static final String R = "R*";	// 0xAF // Word 단위//File Register	Decimal
		public static final String ZR = "ZR";	// 0xB0 // Word 단위//File Register	Hex
	}
	
	
	/**
	 * Binary 통신용 디바이스 코드
	 *
	 */
	public static class DeviceCodeBinary {
		/**
		 * Binary codes are one byte written as two hex digits. Only Z ("CC") shares its value with
		 * an ASCII code.
		 */
		public static final String X = "9C"; 	// Bits 단위
		public static final String Y = "9D";	// Bits 단위
		public static final String M = "90"; 	// Bits 단위
		public static final String L = "92";	// Bits 단위
		public static final String F = "93";	// Bits 단위
		public static final String V = "94";	// Bits 단위
		public static final String B = "A0";	// Bits 단위
		public static final String D = "A8"; 	// Word 단위
		public static final String W = "B4"; 	// Word 단위
		public static final String TS = "C1"; 	// Bits 단위
		public static final String TC = "C0";	// Bits 단위
		public static final String TN = "C2";	// Word 단위
		public static final String SS = "C7";	// Bits 단위
		public static final String SC = "C6";	// Bits 단위
		public static final String SN = "C8";	// Word 단위
		public static final String CS = "C4";	// Bits 단위
		public static final String CC = "C3";	// Bits 단위
		public static final String CN = "C5";	// Word 단위
		public static final String SB = "A1";	// Bits 단위
		public static final String SW = "B5";	// Word 단위
		public static final String S = "98";	// Bits 단위
		public static final String DX = "A2";	// Word 단위
		public static final String DY = "A3"; 	// Word 단위
		public static final String Z = "CC"; 	// Word 단위
		public static final String R = "AF";	// Word 단위
		public static final String ZR = "B0";	// Word 단위
	}
	
	/**
	 * 디바이스 주소를 6자리 문자열로 변환 (앞자리는 0 채움)
	 * 
	 * @param deviceCode
	 * @param deviceAddress
	 * @return 변환된 주소, 알 수 없는 디바이스 코드면 "INVALID_MELSEC_DEVICE_CODE" + deviceCode
	 */
	public static String getDeviceAddress(String deviceCode, int deviceAddress) {
		String result;
		
		// A String switch throws NullPointerException on a null deviceCode.
		switch (deviceCode) {
		// 10진수이므로 그대로 반환 (DeviceCodeBinary.Z 는 DeviceCode.CC 와 값이 같아 여기에 해당)
		case DeviceCode.M: // Internal Relay	Decimal
		case DeviceCode.L: // Latch Relay	Deciaml
		case DeviceCode.F: // Annunciator	Decimal
		case DeviceCode.V: // Edge Relay	Decimal
		case DeviceCode.D: // Data Register	Decimal
		case DeviceCode.TS: // Contact 	Decimal
		case DeviceCode.TC: // Coil	Decimal
		case DeviceCode.TN: // Value	Decimal
		case DeviceCode.SS: // Contact 	Decimal
		case DeviceCode.SC: // Coil 	Decimal
		case DeviceCode.SN: // Value	Decimal
		case DeviceCode.CS: // Contact	 Decimal
		case DeviceCode.CN: // Value	Decimal
		// This label also catches DeviceCodeBinary.Z. A separate case for it would be a duplicate
		// label and would not compile, so binary Z gets a decimal address here; MelsecQ3E writes
		// binary Z addresses in hex itself.
		case DeviceCode.CC: // Coil	Decimal
		case DeviceCode.S: // Step Relay	Decimal
		case DeviceCode.Z: // Index Regiter	Decimal
		case DeviceCode.R: // File Register	Decimal
			// %6s is a minimum width, so longer addresses are not cut. Example: D*, 100 gives
			// "000100".
			result = String.format("%6s", deviceAddress).replace(" ", "0"); break;
			
		// 10진수 > 16진수 변환
		case DeviceCode.X: // Input	Hex
		case DeviceCode.Y: // Output	Hex
		case DeviceCode.B: // Link Relay	Hex
		case DeviceCode.W: // Link Register	Hex
		case DeviceCode.SB: // Link Special Relay	Hex
		case DeviceCode.SW: // Link Special Register	Hex
		case DeviceCode.DX: // Direct Input	Hex
		case DeviceCode.DY: // Direct Output	Hex
		case DeviceCode.ZR: // File Register	Hex
		// Binary 디바이스 코드는 모두 16진수 변환
		case DeviceCodeBinary.X:
		case DeviceCodeBinary.Y:
		case DeviceCodeBinary.B:
		case DeviceCodeBinary.W:
		case DeviceCodeBinary.TN:
		case DeviceCodeBinary.SN:
		case DeviceCodeBinary.CN:
		case DeviceCodeBinary.SB:
		case DeviceCodeBinary.SW:
		case DeviceCodeBinary.DX:
		case DeviceCodeBinary.DY:
		case DeviceCodeBinary.ZR:
		case DeviceCodeBinary.M:
		case DeviceCodeBinary.L:
		case DeviceCodeBinary.F:
		case DeviceCodeBinary.V:
		case DeviceCodeBinary.D:
		case DeviceCodeBinary.TS:
		case DeviceCodeBinary.TC:
		case DeviceCodeBinary.SS:
		case DeviceCodeBinary.SC:
		case DeviceCodeBinary.CS:
		case DeviceCodeBinary.CC:
		case DeviceCodeBinary.S:
		case DeviceCodeBinary.R:
			// Uppercase, as the ASCII frame expects. Example: 255 gives "0000FF".
			result = String.format("%6s", toHex(deviceAddress)).replace(" ", "0").toUpperCase(); break;
			
		default:
			// Unknown codes return a marker string instead of throwing, so the error shows up as
			// text in the result.
			result = "INVALID_MELSEC_DEVICE_CODE" + deviceCode;
			break;
		}
		
		return result;
	}
	
	/**
	 * 데이터 읽을 길이, String, 4자리 (길이가 4보다 작을 시 앞에 0 채움)
	 * 
	 * @param count
	 * @return 16진수 길이 문자열, count 가 0이면 "INVALID_MELSEC_DEVICE_COUNT" + count
	 */
	public static String getRequestLength(int count) {
		// request string
		if (count == 0) {
			// Only zero is rejected; a negative count falls through to toHex.
			return "INVALID_MELSEC_DEVICE_COUNT" + count;
		} else {
			// Example: 32 gives "0020", 300 gives "012C". Results wider than four digits are kept
			// in full.
			return String.format("%4s", toHex(count)).replace(" ", "0").toUpperCase();
		}
	}
	
	// 2자리씩 역순으로 데이터 읽기 (ex 0011 --> 1100)
	public static String getBinaryCode(String result) {
        // With an odd length, the last character is dropped. Example: "001234" gives "341200", and
        // "12345" gives "3412".
        int checkCnt = (result.length()) / 2;
        String[] arr = new String[checkCnt];
        for (int i = 0; i < checkCnt; i++) {
            arr[i] = result.substring(i * 2, i * 2 + 2);
        }
        StringBuilder reverseData = new StringBuilder();
        for (int i = checkCnt - 1; i >= 0; i--) {
            reverseData.append(arr[i]);
        }
        return reverseData.toString();
    }
	
	// 길이 digit에 맞춰 앞을 padHex로 채운 뒤 2자리씩 역순으로 뒤집음
	// ex "1234","6","0" => "341200"
	public static String leftPadWithReverseData2Digit(String data, String digit, String padHex) {
		// A padHex longer than one character replaces each space with several characters, which
		// changes the total length. Data longer than digit is not cut.
		String result = String.format("%" + digit + "s", data).replace(" ", padHex);
		
		String responseResult = "";
		// With an odd padded length, the last character is dropped, as in getBinaryCode.
		int reverseCnt = result.length() / 2;
		for (int i = reverseCnt; 0 < i; i--) {
			responseResult += result.substring((i - 1) * 2, i * 2);
		}
		
		return responseResult;
	}
	
	// 기본 10진수를 16진수 값으로 변환해줌
	public static String convertDecimalToHex(int decimalDevice) {
		// Lowercase and unpadded. Example: 26 gives "1a", and a negative value gives eight digits.
		return Integer.toHexString(decimalDevice);
	}
	
	// 데이터 Byte 길이 요구, Binary 만 지원 (Binary Read / Write 에서 사용)
	public static String getDataByteCount(String result) {
		// data byte count 
		int dataByteCnt = result.length();
		// Counts characters of result, not decoded bytes. The output is uppercase with four
		// digits. Example: 18 characters give "0012".
		return String.format("%04X", dataByteCnt);
	}
	
	// MELSEC에게 Read 요구시 보낼 데이터 길이
	public static String getDataLengthRead(String result) {
		int dataLength = result.length();
		return String.format("%04X", dataLength);
	}
	
	// MELSEC에게 Write 요구시 보낼 데이터 길이
	public static String getDataLengthWrite(String result, int readBitLength) {
		// data write length 
		int dataLengthWrite = result.length();
		dataLengthWrite = dataLengthWrite + readBitLength;
		
		// Unlike getDataLengthRead, the hex digits here stay lowercase. Example: length 12 plus
		// readBitLength 4 gives "0010".
		return String.format("%4s", toHex(dataLengthWrite)).replace(" ", "0");
	}
	
	//int --> hex 로 변환
	public static String toHex(int val) {
		return Integer.toHexString(val);
	}
	
	public static String getCheckSum(String checkSumTarget) { //체크섬 계산
		int dataDecSum = 0;
		// Spaces are not counted, because the string is split on them first.
		String[] data = checkSumTarget.split(" "); //공백을 기준으로 쪼갬
		for (String dataUnit : data) {
			String dataHexString = convertStringToHex(dataUnit);
			for (int i = 0; i < dataHexString.length(); i += 2) {
				String dataByteHex = dataHexString.substring(i, i + 2); //한 바이트씩 Hex 스트링 추출
				// Adds each character's code. Example: "AB" gives 0x41 + 0x42 = 0x83.
				dataDecSum += Integer.parseInt(dataByteHex, 16);
			}
		}
		
		String hexDataSum = toHex(dataDecSum).toUpperCase();
		// Keeps the last two hex digits, which is the sum modulo 256. Example: 0x1A3 gives "A3".
		return hexDataSum.substring(hexDataSum.length() - 2);
	}

	public static String convertStringToHex(String data) {
		StringBuilder hexResult = new StringBuilder();
		for (char c : data.toCharArray()) {
			// Each character must be in 0x10 to 0xFF so it yields exactly two hex digits;
			// getCheckSum splits the result into pairs.
			hexResult.append(Integer.toHexString(c));
		}
		
		return hexResult.toString().toUpperCase();
	}
}
