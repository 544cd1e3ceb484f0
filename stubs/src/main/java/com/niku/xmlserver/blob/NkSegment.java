/* Stand-in for Clarity PPM's com.niku.xmlserver.blob.NkSegment: one curve segment, a rate over [start, finish). */
package com.niku.xmlserver.blob;

import com.niku.xmlserver.core.NkTime;

/**
 * A rate over [start, finish) with an optional calendar. Its sum is the rate times the work seconds of its calendar
 * over the segment, or of the standard calendar when it has none.
 */
public class NkSegment {

	final NkTime start;
	final NkTime finish;
	final double rate;
	final NkCalendar calendar;

	/** The standard calendar (Clarity's base calendar 'Standard': Monday to Friday, 8 hours), for segments without one. */
	static final NkCalendar STANDARD = new NkCalendar(8);

	NkSegment(NkTime start, NkTime finish, double rate, NkCalendar calendar) {
		this.start = start;
		this.finish = finish;
		this.rate = rate;
		this.calendar = calendar;
	}

	/**
	 * @return the start (included)
	 */
	public NkTime getStart() {
		return start;
	}

	/**
	 * @return the finish (excluded)
	 */
	public NkTime getFinish() {
		return finish;
	}

	/**
	 * @return the rate
	 */
	public double getRate() {
		return rate;
	}

	/**
	 * @return the calendar, or null
	 */
	public NkCalendar getCalendar() {
		return calendar;
	}

	/**
	 * @return the rate times the segment's work seconds
	 */
	public double getSum() {
		return rate * worktime(start, finish, calendar);
	}

	/** Work seconds between two times on a calendar, or on the standard calendar when there is none. */
	static double worktime(NkTime start, NkTime finish, NkCalendar calendar) {
		return (calendar != null ? calendar : STANDARD).diffWorktime(start, finish);
	}
}
