/* Stand-in for Clarity PPM's com.niku.xmlserver.core.NkDate: a calendar day (local date) for NkCalendar's day operations. */
package com.niku.xmlserver.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * A calendar day without a time.
 */
public class NkDate {

	private final LocalDate day;

	/**
	 * @param date
	 *            any instant of the day (a java.util.Date or java.sql.Date)
	 * @param flag
	 *            Clarity's flag, of unknown meaning; ignored
	 */
	public NkDate(Date date, boolean flag) {
		day = LocalDate.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
	}

	/**
	 * @return the day
	 */
	public LocalDate getLocalDate() {
		return day;
	}

	/**
	 * @return the day as yyyy-MM-dd
	 */
	public String toString() {
		return day.toString();
	}
}
