/*
 * Stand-in for Clarity PPM's com.niku.xmlserver.blob.NkCalendar: a work calendar answering work-time questions.
 * Its byte format is this stand-in's own (not Clarity's): written and read by PVOutputStream, PVInputStream and NkCurve.
 */
package com.niku.xmlserver.blob;

import com.niku.xmlserver.core.NkDate;
import com.niku.xmlserver.core.NkTime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A work calendar in the JVM's time zone: Monday to Friday are work days of hoursPerDay hours, Saturday and Sunday
 * are not, plus day exceptions (day to hours, 0 = non-working). A day's shift starts at 08:00 (earlier when it would
 * not end by midnight). Work time is given in seconds.
 */
public class NkCalendar {

	private final double hoursPerDay;
	private final TreeMap<LocalDate, Double> exceptions = new TreeMap<>();

	/**
	 * @param hoursPerDay
	 *            the hours of a standard work day
	 */
	public NkCalendar(double hoursPerDay) {
		this.hoursPerDay = hoursPerDay;
	}

	/**
	 * @return the hours of a standard work day
	 */
	public double getHoursPerDay() {
		return hoursPerDay;
	}

	/**
	 * Sets a day exception.
	 * 
	 * @param day
	 *            the day
	 * @param hours
	 *            the work hours of that day, 0 for a non-working day
	 */
	public void setDayHours(NkDate day, double hours) {
		exceptions.put(day.getLocalDate(), hours);
	}

	/**
	 * Removes the day exceptions from start to finish (inclusive), so those days follow the weekly pattern again.
	 * 
	 * @param start
	 *            the first day
	 * @param finish
	 *            the last day
	 */
	public void resetShifts(NkDate start, NkDate finish) {
		exceptions.subMap(start.getLocalDate(), true, finish.getLocalDate(), true).clear();
	}

	/**
	 * @param start
	 *            the start time
	 * @param finish
	 *            the finish time
	 * @return the work seconds between the two times (negative when finish is before start)
	 */
	public double diffWorktime(NkTime start, NkTime finish) {
		if (finish.compareTo(start) < 0) {
			return -diffWorktime(finish, start);
		}
		LocalDateTime from = local(start);
		LocalDateTime to = local(finish);
		return fullDays(from.toLocalDate(), to.toLocalDate()) - before(from) + before(to);
	}

	/**
	 * @param start
	 *            the first day
	 * @param finish
	 *            the last day
	 * @return the number of working days from start to finish, both included
	 */
	public int diffWorkday(NkDate start, NkDate finish) {
		int days = 0;
		for (LocalDate day = start.getLocalDate(); !day.isAfter(finish.getLocalDate()); day = day.plusDays(1)) {
			if (hours(day) > 0) {
				days++;
			}
		}
		return days;
	}

	/** Work seconds of the days from first (included) to last (excluded); full weeks are counted, not walked. */
	private double fullDays(LocalDate first, LocalDate last) {
		long weeks = ChronoUnit.DAYS.between(first, last) / 7;
		double hours = weeks * 5 * hoursPerDay;
		for (LocalDate day = first.plusWeeks(weeks); day.isBefore(last); day = day.plusDays(1)) {
			hours += base(day);
		}
		for (Map.Entry<LocalDate, Double> exception : exceptions.subMap(first, last).entrySet()) {
			hours += exception.getValue() - base(exception.getKey());
		}
		return hours * 3600;
	}

	/** Work seconds of the time's day before the time. */
	private double before(LocalDateTime time) {
		double hours = hours(time.toLocalDate());
		double shiftStart = Math.min(8, 24 - hours) * 3600;
		return Math.max(0, Math.min(hours * 3600, time.toLocalTime().toNanoOfDay() / 1e9 - shiftStart));
	}

	private double hours(LocalDate day) {
		return exceptions.getOrDefault(day, base(day));
	}

	private double base(LocalDate day) {
		return day.getDayOfWeek().getValue() <= 5 ? hoursPerDay : 0;
	}

	private static LocalDateTime local(NkTime time) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time.getTime()), ZoneId.systemDefault());
	}

	/** Writes hoursPerDay, the number of exceptions, then each as epoch day and hours. */
	void write(DataOutputStream out) throws IOException {
		out.writeDouble(hoursPerDay);
		out.writeInt(exceptions.size());
		for (Map.Entry<LocalDate, Double> exception : exceptions.entrySet()) {
			out.writeLong(exception.getKey().toEpochDay());
			out.writeDouble(exception.getValue());
		}
	}

	/** Reads what {@link #write(DataOutputStream)} wrote. */
	static NkCalendar read(DataInputStream in) throws IOException {
		NkCalendar calendar = new NkCalendar(in.readDouble());
		for (int count = in.readInt(); count > 0; count--) {
			calendar.exceptions.put(LocalDate.ofEpochDay(in.readLong()), in.readDouble());
		}
		return calendar;
	}

	public boolean equals(Object other) {
		return other instanceof NkCalendar && ((NkCalendar) other).hoursPerDay == hoursPerDay
				&& ((NkCalendar) other).exceptions.equals(exceptions);
	}

	public int hashCode() {
		return Objects.hash(hoursPerDay, exceptions);
	}
}
