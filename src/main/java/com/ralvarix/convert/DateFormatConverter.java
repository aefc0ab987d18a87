package com.ralvarix.convert;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * All formatters use the JVM default time zone. The no-argument methods format the moment of the
 * call. The formatters are shared and SimpleDateFormat is not thread-safe, so the formatting
 * methods are synchronized.
 */
public class DateFormatConverter {
	private static final DateFormat FORMAT_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	/**
	 * yy keeps only the last two digits of the year.
	 */
	private static final DateFormat FORMAT_yyMMddHH = new SimpleDateFormat("yyMMddHH");
	private static final DateFormat FORMAT_yyMMddHHmm = new SimpleDateFormat("yyMMddHHmm");
	private static final DateFormat FORMAT_yyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
	private static final DateFormat FORMAT_HHmmss = new SimpleDateFormat("HHmmss");
	private static final DateFormat FORMAT_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat FORMAT_HH_mm_ss = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat FORMAT_yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String yyyyMMdd() {
		return FORMAT_yyyyMMdd.format(new Date());
	}
	
	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String yyMMddHH() {
		return FORMAT_yyMMddHH.format(new Date());
	}
	
	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String yyMMddHHmm() {
		return FORMAT_yyMMddHHmm.format(new Date());
	}
	
	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String yyMMddHHmmss() {
		return FORMAT_yyMMddHHmmss.format(new Date());
	}

	/**
	 * 주어진 Date 기본 포멧
	 */
	public static synchronized String yyyyMMdd(Date date) {
		return FORMAT_yyyyMMdd.format(date);
	}

	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String yyyy_MM_dd() {
		return FORMAT_yyyy_MM_dd.format(new Date());
	}

	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String HHmmss() {
		return FORMAT_HHmmss.format(new Date());
	}

	/**
	 * 주어진 Date 기본 포멧
	 */
	public static synchronized String HHmmss(Date date) {
		return FORMAT_HHmmss.format(date);
	}

	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String HH_mm_ss() {
		return FORMAT_HH_mm_ss.format(new Date());
	}

	/**
	 * 현재 DateTime화면 기본 포멧
	 */
	public static synchronized String yyyy_MM_dd_HH_mm_ss() {
		return FORMAT_yyyy_MM_dd_HH_mm_ss.format(new Date());
	}

	/**
	 * Timestamp to LocalDateTime 변환 메서드
	 * @param timestamp java.sql.Timestamp 객체
	 * @return java.time.LocalDateTime 객체
	 */
	public static LocalDateTime getLocalDateTime(Timestamp timestamp) {
		// null 체크를 통해 안정성을 강화합니다.
		return (timestamp == null) ? null : timestamp.toLocalDateTime();
	}

	/**
	 * LocalDateTime to Timestamp 변환 메서드
	 * @param localDateTime java.time.LocalDateTime 객체
	 * @return java.sql.Timestamp 객체
	 */
	public static Timestamp getTimestamp(LocalDateTime localDateTime) {
		// null 체크를 통해 안정성을 강화합니다.
		return (localDateTime == null) ? null : Timestamp.valueOf(localDateTime);
	}

}
