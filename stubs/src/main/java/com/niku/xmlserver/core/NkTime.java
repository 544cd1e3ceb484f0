/* Stand-in for Clarity PPM's com.niku.xmlserver.core.NkTime: an instant (milliseconds) used as a curve-segment boundary. */
package com.niku.xmlserver.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * An instant, compared by its milliseconds. MIN_VALUE and MAX_VALUE are finite (1900-01-01 and 2100-01-01, local
 * midnight) so that work time between them can be computed.
 */
public class NkTime implements Comparable<NkTime> {

	/** The earliest time a curve uses. */
	public static final NkTime MIN_VALUE = startOfYear(1900);

	/** The latest time a curve uses. */
	public static final NkTime MAX_VALUE = startOfYear(2100);

	private final long time;

	/**
	 * @param date
	 *            the instant (a java.util.Date or java.sql.Timestamp)
	 */
	public NkTime(Date date) {
		time = date.getTime();
	}

	/**
	 * @return the instant in milliseconds since the epoch
	 */
	public long getTime() {
		return time;
	}

	public int compareTo(NkTime other) {
		return Long.compare(time, other.time);
	}

	public boolean equals(Object other) {
		return other instanceof NkTime && ((NkTime) other).time == time;
	}

	public int hashCode() {
		return Long.hashCode(time);
	}

	/**
	 * @return the local date and time in ISO form, e.g. 2024-01-08T08:00:00
	 */
	public String toString() {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	private static NkTime startOfYear(int year) {
		return new NkTime(Date.from(LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}
}
