package com.ralvarix.convert;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Converter {

    /**
     * 문자열 구간 역순 변환
     * @param value : 역순 변환 대상 문자열
     * @param startIndex : 역순 시작 길이(index)
     * @param endIndex : 역순 종료 길이(index)
     * @return reverse: 문자열 배열 역순
     * @exception : 주어진 문자열이 너무 짧거나 int start, int end 값이 설정 범위를 넘어갈 때 예외 출력
     */
    public static String reverse(String value, int startIndex, int endIndex) throws Exception {
        try {
            // Only upper bounds are checked. A negative index passes here, and substring then
            // throws.
            if (value.length() < startIndex || value.length() < endIndex) {
                throw new Exception("Reverse(return String) Error : startIndex, endIndex 는 value 총 길이 이하의 값이어야 합니다");
            }

            if (endIndex < startIndex) {
                throw new Exception("Reverse(return String) Error : endIndex 는 startIndex 보다 작은 값을 사용 할 수 없습니다.");
            }

            // The slice is [startIndex, endIndex), e.g. reverse("ABCDE", 1, 4) gives "DCB".
            char[] arr = value.substring(startIndex, endIndex).toCharArray();
            char[] reversedArr = new char[arr.length];

            for(int i = 0; i < arr.length; ++i) {
                reversedArr[arr.length - 1 - i] = arr[i];
            }

            return new String(reversedArr);
        } catch (Exception e) {
            // Any failure, including StringIndexOutOfBoundsException, is printed and rethrown as a
            // plain Exception carrying only the message.
            System.out.println("Reverse(return String) Error : " + e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

   public static String reverseWithLeftPadAnd2Digit(String target, String length, String fill) {
       // length is inserted into the format pattern, so it must be digits. Every space, including
       // spaces inside target, becomes fill.
       String fillString = String.format("%"+length+"s",target).replace(" ", fill);
       String returnString = "";
       // Swaps the order of two-character pairs, e.g. "1A2" with length "6" and fill "0" gives
       // "0001A2", then "A20100".
       for(int i = fillString.length()/2; 0 < i; --i) {
           returnString += fillString.substring((i-1)*2, i*2);
       }
       return returnString;
   }

    /**
     *
     * <pre>
     * 고정 길이만큼 왼쪽을 문자로 채운다.
     * </pre>
     *
     * @param value
     *            입력 문자열
     * @param totalLength
     *            총길이
     * @param paddingChar
     *            채울문자
     * @return
     */
    public static String leftPad(Object value, int totalLength, char paddingChar) {
        // A null value pads an empty string. A '\0' pad becomes '0'. Longer values are returned
        // untruncated.
        if (value == null)
            value = "";

        if (paddingChar == '\0')
            paddingChar = '0';

        StringBuffer sb = new StringBuffer();
        sb.append(value);
        while (sb.length() < totalLength)
            sb.insert(0, paddingChar);
        return sb.toString();
    }

    /**
     *
     * <pre>
     * 고정 길이만큼 오른쪽을 문자로 채운다.
     * </pre>
     *
     * @param value
     *            입력 문자열
     * @param totalLength
     *            총길이
     * @param paddingChar
     *            채울문자
     * @return
     */
    public static String rightPad(Object value, int totalLength, char paddingChar) {
        if (paddingChar == '\0')
            paddingChar = '0';

        StringBuffer sb = new StringBuffer();
        // Unlike leftPad, a null value appends "null" before padding.
        sb.append(value);
        while (sb.length() < totalLength)
            sb.insert(sb.length(), paddingChar);
        return sb.toString();
    }

    /**
     * 바이트 배열을 문자열로 변환
     *
     * @param bytes 바이트 배열
     * @return 변환된 문자열
     */
    public static String byteArray2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 문자열을 바이트 배열로 변환
     *
     * @param value 변환할 문자열
     * @return 변환된 바이트 배열
     */
    public static byte[] string2ByteArray(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     *	String to Hex String(Byte)
     * @param value
     * @return
     */
    public static byte[] string2HexBinaryByte(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     *	Hex string to String
     * @param bytes
     * @return
     */
    public static String hexBinaryByte2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 바이트 배열을 16진수 문자열로 변환
     *
     * @param bytes 바이트 배열
     * @return 변환된 16진수 문자열
     */
    public static String byteArray2HexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(byte b:bytes){
            // %02x treats the byte as unsigned, e.g. (byte) 0xAF gives "AF".
            sb.append(String.format("%02x", b).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 16진수 문자열을 바이트 배열로 변환
     *
     * @param hexString 변환할 16진수 문자열
     * @return 변환된 바이트 배열
     */
    public static byte[] hexString2ByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];

        // Length must be even. Otherwise charAt(i+1) throws StringIndexOutOfBoundsException. For
        // example, "0AFF" gives {0x0A, (byte) 0xFF}.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }

        return data;
    }

    /**
     * 16진수 문자열을 10진수로 변환
     *
     * @param hexString 변환할 16진수 문자열
     * @return 변환된 10진수
     */
    public static int hexString2Decimal(String hexString) {
        return Integer.parseInt(hexString, 16);
    }

    /**
     * 10진수를 16진수 문자열로 변환
     *
     * @param decimal 변환할 10진수
     * @return 변환된 16진수 문자열
     */
    public static String decimal2HexString(int decimal) {
        // Negative input gives 32-bit two's complement, e.g. -1 gives "FFFFFFFF".
        return Integer.toHexString(decimal).toUpperCase();
    }

    /**
     * 이진 문자열을 10진수 문자열로 변환
     *
     * @param binaryString 변환할 이진 문자열
     * @return 변환된 10진수 값
     */
    public static int binaryString2Decimal(String binaryString) {
        return Integer.parseInt(binaryString, 2);
    }

    /**
     * 10진수를 이진 문자열로 변환
     *
     * @param decimal 변환할 10진수 문자열
     * @return 변환된 이진 값 (예: "10101111")
     */
    public static String decimal2BinaryString(int decimal) {
        return Integer.toBinaryString(decimal);
    }

    /**
     * 16진수 문자열을 이진 문자열로 변환
     *
     * @param hexString 변환할 16진수 문자열
     * @return 변환된 이진 문자열 (예: "10101111")
     */
    public static String hexString2BinaryString(String hexString) {
        int decimal = hexString2Decimal(hexString); // 16진수를 10진수로 변환
        String binary = decimal2BinaryString(decimal); // 10진수를 이진 문자열로 변환
        // Restores the leading zeros lost by parsing, at 4 bits per hex digit, e.g. "0F" gives
        // "00001111". More than 7FFFFFFF throws NumberFormatException.
        return leftPad(binary, hexString.length() * 4, '0');
    }

    /**
     * 이진 문자열을 16진수 문자열로 변환
     *
     * @param binaryString 변환할 이진 문자열
     * @return 변환된 16진수 문자열
     */
    public static String binaryString2HexString(String binaryString) {
        int decimal = binaryString2Decimal(binaryString); // 이진 문자열을 10진수로 변환
        return decimal2HexString(decimal); // 10진수를 16진수 문자열로 변환
    }

    /**
     *	ASCII 문자열을 10진수 문자열로 변환(각 문자를 10진수 값으로 변환)
     * @param 	String asciiString
     * @return 	String
     */
    public static String asciiString2DecimalString(String asciiString) {
        char[] chars = asciiString.toCharArray();
        StringBuilder dec = new StringBuilder();
        for (char ch : chars) {
            // Codes are joined without separators or padding, so "AB" gives "6566".
            dec.append((int) ch);
        }
        return dec.toString();
    }

    /**
     *	ASCII 문자를(인자로 준 String을 각각의 문자로 분리한 배열) 16진수 문자열로 변환
     * @param 	String asciiString
     * @return	String
     */
    public static String asciiString2HexString(String asciiString) {
        char[] chars = asciiString.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            // Two hex digits a character: '\n' gives "0a" and 'A' gives "41".
            hex.append(String.format("%02x", (int) ch));
        }
        return hex.toString();
    }

    /**
     *	문자열을 이진수로 변환
     * @param asciiString
     * @return
     */
    public static String asciiString2BinaryString(String asciiString) {
        // Uses the platform default charset, unlike the UTF-8 methods above.
        byte[] bytes = asciiString.getBytes();
        StringBuilder binary = new StringBuilder();
        for (byte b : bytes) {
            int val = b;
            for (int i = 0; i < 8; ++i) {
                // Emits bits most-significant first, e.g. 'A' (0x41) gives "01000001".
                binary.append((val & 128) == 0 ? 0 : 1);
                val <<= 1;
            }
        }
        return binary.toString();
    }

    /**
     *	10진수를 ASCII 문자열로 변환
     * @param decimal
     * @return
     */
    public static String decimal2AsciiString(int decimal) {
        return Character.toString((char)decimal);
    }

    /**
     *	ASCII 문자열을 8비트 문자열로 변환
     * @param hexAsciiString
     * @return
     */
    public static String hexAsciiString2EightBitString(String hexAsciiString) {
        String hexString = asciiString2HexString(hexAsciiString);
        int hexaDecimal = Integer.parseInt(hexString, 16);
        String binary = Integer.toBinaryString(hexaDecimal);
        int bitLength = 8 * hexAsciiString.length();
        // Pads to 8 bits a character: "A" becomes "41", then 65, then "01000001".
        return leftPad(binary, bitLength, '0');
    }

    /**
     *	8비트 문자열을 ASCII 문자열로 변환
     * @param eightBitString
     * @return
     */
    public static String eightBitString2HexAsciiString(String eightBitString) {
        String hexString = binaryString2HexString(eightBitString);
        // "01000001" gives "41", which gives "A".
        return hexString2AscString(hexString);
    }

    /**
     *	16진수 문자열을 ASCII 문자열로 변환(각각의 2개 문자를 하나의 문자로 변환)
     * @param hexString
     * @return
     */
    public static String hexString2AscString(String hexString) {
        // An odd-length input gets a leading '0', e.g. "F41" is read as "0F41".
        if(hexString.length() % 2 != 0) hexString = leftPad(hexString, hexString.length() + 1, '0');
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < hexString.length(); i += 2) {
            String str = hexString.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }

        return output.toString();
    }

    /**
     * 8비트 문자열을 ASCII 문자열로 변환
     * @param binaryString
     * @return
     */
    public static String binaryString2AsciiString(String binaryString) {
        String hex = binaryString2HexString(binaryString);
        String result;
        if(hex.length() % 2 != 0) {
            String hexLeftCheck = leftPad(hex, hex.length() + 1, '0');
            result = hexString2AscString(hexLeftCheck);
        }else {
            result = hexString2AscString(hex);
        }

        return result;
    }

    /**
     * int to byte[]
     * @param value
     * @param length
     * @return
     * @throws Exception
     */
    public static byte[] int2ByteArray(int value, int length) throws Exception {
        byte[] bs;
        // ByteBuffer writes big-endian and keeps only the low bytes, e.g. 300 with length 1 gives
        // 0x2C.
        switch(length) {
            case 1:
                bs = ByteBuffer.allocate(1).put((byte)value).array();
                break;
            case 2:
                bs = ByteBuffer.allocate(2).putShort((short)value).array();
                break;
            case 4:
                bs = ByteBuffer.allocate(4).putInt(value).array();
                break;
            default:
                throw new Exception("intToByteArray Method Error :: length 는 1,2,4 글자만 입력 가능합니다.");
        }

        return bs;
    }

    /**
     * byte[] to int
     * @param bytes
     * @return
     * @throws Exception
     */
    public static int byteArray2Int(byte[] bytes) throws Exception {
        int i;
        // Big-endian. Lengths 1 to 3 are unsigned and 4 is signed, e.g. {0xFF, 0xFF} gives 65535
        // but four 0xFF bytes give -1.
        switch (bytes.length) {
            case 1:
                i = bytes[0] & 0xFF;
                break;
            case 2:
                // byte[] to int & unsigned
                 i = (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
                break;
            case 3:
                // byte[] to int & unsigned
                i = (bytes[0] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF);
                break;
            case 4:
                // byte[] to int & signed
                i = bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
                break;
            default:
                throw new Exception("byteArrayToInt Method Error :: byteArray length error");
        }

        return i;
    }

}
