/*
 * Groups enums that name the frame type, communication format, access unit and action; each
 * constant carries a string code that its getter returns.
 */
package com.ralvarix.plc.mitsubishi.format;

public class MelsecSeries {
	/**
	 * Each constant's string equals its own name, so getType gives the same text as name().
	 */
	public enum Type {
		Q3E("Q3E"), // QSeries 3E 프레임
		Q4E("Q4E"), // 4E 프레임
		A1E("A1E"), // 1E 프레임
		Q2C("Q2C"), // 2C 프레임
		Q3C("Q3C"), // 3C 프레임
		Q4C("Q4C"), // 4C 프레임
		A1C("A1C"), // ATN 프로토콜 
		A1CN("A1CN"); // ATN 프로토콜
		
		private final String melsecType;
		
		private Type(String melsecType) {
			this.melsecType = melsecType;
		}
		
		public String getType() {
			return melsecType;
		}
	}
	
	public enum CommunicateFormat {
		/**
		 * Fallback that getCode returns for codes it does not know.
		 */
		NONE("0"),
		ASCII("A"),
		BINARY("B"),
		TYPE_ONE("1"),
		TYPE_TWO("2"),
		TYPE_THREE("3"),
		TYPE_FOUR("4"),
		TYPE_FIVE("5");
		
		private final String melsecFormat;
		
		private CommunicateFormat(String melsecFormat) {
			this.melsecFormat = melsecFormat;
		}
		
		/**
		 * Searches the constants in order; a code that matches none, such as "X", or a null code
		 * yields NONE rather than an exception.
		 */
		public static CommunicateFormat getCode(String value) {
			for (CommunicateFormat oCode : CommunicateFormat.values()) {
				if (oCode.getFormat().equals(value)) {
					return oCode;
				}
			}
			
			return NONE;
		}
		
		public String getFormat() {
			return melsecFormat;
		}
	}
	
	public enum Unit {
		BIT("BIT"),
		WORD("WORD");

		private final String melsecUnit;

		private Unit(String melsecUnit) {
			this.melsecUnit = melsecUnit;
		}

		public String getUnit() {
			return melsecUnit;
		}
	}

	public enum Action {
		READ("READ"),
		WRITE("WRITE");

		private final String melsecAction;

		private Action(String melsecAction) {
			this.melsecAction = melsecAction;
		}

		public String getAction() {
			return melsecAction;
		}
	}
}
