package com.selvavia.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A set of static utility methods for formatting, parsing and comparing values.
 */
public class Utils {

	/** Thousands-separated integer format, used for record counts and elapsed milliseconds. */
	public static final DecimalFormat numberFormatInt = new DecimalFormat("#,##0");

	/**
	 * Returns the full stack trace of an exception, causes included.
	 *
	 * @param e
	 *            the exception
	 * @return the stack trace as a String
	 */
	public static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Returns the value, or the default value when the value is null or empty.
	 *
	 * @param value
	 *            the value
	 * @param defaultValue
	 *            the value returned when value is null or empty
	 * @return value or defaultValue
	 */
	public static String nvl(String value, String defaultValue) {
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}

	/**
	 * Compares two dotted version numbers part by part (e.g. "15.5.0" and "15.10"), missing parts counting as 0 and
	 * anything but digits in a part being ignored.
	 *
	 * @param v1
	 *            the first version
	 * @param v2
	 *            the second version
	 * @return -1 if v1 is lower than v2, 0 if they are equal, 1 if v1 is higher
	 */
	public static int versionCompare(String v1, String v2) {
		String[] parts1 = v1.split("\\.");
		String[] parts2 = v2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int cmp = Long.compare(versionPart(parts1, i), versionPart(parts2, i));
			if (cmp != 0) {
				return cmp < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Formats a date for a log message as yyyy-MM-dd HH:mm:ss.
	 *
	 * @param date
	 *            the date
	 * @return the formatted date
	 */
	public static String getDateFormated(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * Parses an XML date time (yyyy-MM-dd'T'HH:mm:ss, anything after the seconds is ignored).
	 *
	 * @param xmlDate
	 *            the XML date time
	 * @return the date
	 * @throws ParseException
	 *             when the value does not start with a date in that format
	 */
	public static Date dateFromXmlDate(String xmlDate) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(xmlDate);
	}

	private static long versionPart(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

}
