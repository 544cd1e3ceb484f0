/*
 * Stand-in for Clarity PPM's com.niku.xmlserver.blob.NkCurve: a time-scaled curve held as a rate per segment.
 * Its byte format is this stand-in's own (not Clarity's): see write(DataOutputStream).
 */
package com.niku.xmlserver.blob;

import com.niku.xmlserver.core.NkTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A curve of type 1 (rate/percentage) or 2 (value): a default rate that applies outside the segments, and sorted,
 * non-overlapping segments, each a rate over [start, finish). Values given to setSegment and addSegment are rates for
 * type 1 and sums for type 2; a sum is a rate times the work seconds of the segment's calendar (of the standard
 * calendar without one). Parts without work time get no segment.
 */
public class NkCurve implements Cloneable {

	int type;
	double defaultRate;
	String entityCode;
	String fiscalPeriodType;
	List<NkSegment> segments = new ArrayList<>();

	/**
	 * @param type
	 *            1 for a rate curve, 2 for a value curve; the default rate is 0
	 */
	public NkCurve(int type) {
		this(type, 0.0);
	}

	/**
	 * @param type
	 *            1 for a rate curve, 2 for a value curve
	 * @param defaultRate
	 *            the rate outside the segments
	 */
	public NkCurve(int type, double defaultRate) {
		this.type = type;
		this.defaultRate = defaultRate;
	}

	/**
	 * @param bytes
	 *            bytes written by {@link #toBytes()}
	 */
	public NkCurve(byte[] bytes) {
		try {
			read(new DataInputStream(new ByteArrayInputStream(bytes)));
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a curve written by this stand-in", e);
		}
	}

	/**
	 * @return 1 for a rate curve, 2 for a value curve
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the rate outside the segments
	 */
	public double getDefault() {
		return defaultRate;
	}

	/**
	 * @param defaultRate
	 *            the rate outside the segments
	 */
	public void setDefault(double defaultRate) {
		this.defaultRate = defaultRate;
	}

	/**
	 * @return the fiscal entity code, null unless a fiscal curve
	 */
	public String getEntityCode() {
		return entityCode;
	}

	/**
	 * @return the fiscal period type, null unless a fiscal curve
	 */
	public String getFiscalPeriodType() {
		return fiscalPeriodType;
	}

	/**
	 * @return the live list of segments
	 */
	public NkSegmentList getSegments() {
		return new NkSegmentList(segments);
	}

	/**
	 * @return the total of the segment sums
	 */
	public double getSum() {
		double sum = 0;
		for (NkSegment segment : segments) {
			sum += segment.getSum();
		}
		return sum;
	}

	/**
	 * Replaces whatever lies in [start, finish) with one segment.
	 * 
	 * @param start
	 *            the start
	 * @param finish
	 *            the finish
	 * @param value
	 *            the rate (type 1) or the sum (type 2)
	 * @param calendar
	 *            the calendar, or null for the standard calendar
	 */
	public void setSegment(NkTime start, NkTime finish, double value, NkCalendar calendar) {
		if (start.compareTo(finish) < 0) {
			place(start, finish, List.of(new NkSegment(start, finish, rate(start, finish, value, calendar), calendar)));
		}
	}

	/**
	 * Adds a value on top of what lies in [start, finish); parts without a segment get the value alone. On a value
	 * curve, where the calendars differ the part's sums are added and kept on the existing segment's calendar (the new
	 * one if the existing has no work time there).
	 * 
	 * @param start
	 *            the start
	 * @param finish
	 *            the finish
	 * @param value
	 *            the rate (type 1) or the sum (type 2)
	 * @param calendar
	 *            the calendar, or null for the standard calendar
	 */
	public void addSegment(NkTime start, NkTime finish, double value, NkCalendar calendar) {
		if (start.compareTo(finish) >= 0) {
			return;
		}
		double rate = rate(start, finish, value, calendar);
		List<NkSegment> pieces = new ArrayList<>();
		NkTime at = start;
		for (NkSegment segment : segments) {
			NkTime from = max(segment.start, start);
			NkTime to = min(segment.finish, finish);
			if (from.compareTo(to) >= 0) {
				continue;
			}
			if (at.compareTo(from) < 0) {
				pieces.add(new NkSegment(at, from, rate, calendar));
			}
			if (type == 2 && !Objects.equals(segment.calendar, calendar)) {
				double worktime = NkSegment.worktime(from, to, segment.calendar);
				double sum = segment.rate * worktime + rate * NkSegment.worktime(from, to, calendar);
				NkCalendar kept = worktime != 0 ? segment.calendar : calendar;
				pieces.add(new NkSegment(from, to, rate(from, to, sum, kept), kept));
			} else {
				pieces.add(new NkSegment(from, to, segment.rate + rate, segment.calendar));
			}
			at = to;
		}
		if (at.compareTo(finish) < 0) {
			pieces.add(new NkSegment(at, finish, rate, calendar));
		}
		place(start, finish, pieces);
	}

	/**
	 * Merges adjacent segments with the same rate and calendar.
	 */
	public void optimize() {
		for (int i = segments.size() - 1; i > 0; i--) {
			NkSegment first = segments.get(i - 1);
			NkSegment second = segments.get(i);
			if (first.finish.equals(second.start) && first.rate == second.rate && Objects.equals(first.calendar, second.calendar)) {
				segments.set(i - 1, new NkSegment(first.start, second.finish, first.rate, first.calendar));
				segments.remove(i);
			}
		}
	}

	/**
	 * @return a copy with its own segment list (a FiscalCurve stays one, with its entity and period type)
	 */
	public Object clone() {
		try {
			NkCurve copy = (NkCurve) super.clone();
			copy.segments = new ArrayList<>(segments);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the curve in this stand-in's byte format, read back by {@link #NkCurve(byte[])}
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes type (int), default (double), entity code and period type (each a boolean "present" and UTF), the number
	 * of segments (int), then per segment start and finish (long milliseconds), rate (double) and a boolean "has a
	 * calendar" followed by the calendar.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(type);
		out.writeDouble(defaultRate);
		writeString(out, entityCode);
		writeString(out, fiscalPeriodType);
		out.writeInt(segments.size());
		for (NkSegment segment : segments) {
			out.writeLong(segment.start.getTime());
			out.writeLong(segment.finish.getTime());
			out.writeDouble(segment.rate);
			out.writeBoolean(segment.calendar != null);
			if (segment.calendar != null) {
				segment.calendar.write(out);
			}
		}
	}

	/** Reads what {@link #write(DataOutputStream)} wrote into this curve. */
	void read(DataInputStream in) throws IOException {
		type = in.readInt();
		defaultRate = in.readDouble();
		entityCode = readString(in);
		fiscalPeriodType = readString(in);
		for (int count = in.readInt(); count > 0; count--) {
			NkTime start = new NkTime(new java.util.Date(in.readLong()));
			NkTime finish = new NkTime(new java.util.Date(in.readLong()));
			double rate = in.readDouble();
			segments.add(new NkSegment(start, finish, rate, in.readBoolean() ? NkCalendar.read(in) : null));
		}
	}

	/** The rate of a value: the value itself on a rate curve, the sum over the work seconds on a value curve. */
	private double rate(NkTime start, NkTime finish, double value, NkCalendar calendar) {
		double worktime = NkSegment.worktime(start, finish, calendar);
		return type == 1 ? value : worktime == 0 ? 0 : value / worktime;
	}

	/** Replaces whatever lies in [start, finish) with the pieces, splitting segments that overlap it partly. */
	private void place(NkTime start, NkTime finish, List<NkSegment> pieces) {
		List<NkSegment> kept = new ArrayList<>(pieces);
		for (NkSegment segment : segments) {
			if (segment.finish.compareTo(start) <= 0 || segment.start.compareTo(finish) >= 0) {
				kept.add(segment);
				continue;
			}
			if (segment.start.compareTo(start) < 0) {
				kept.add(new NkSegment(segment.start, start, segment.rate, segment.calendar));
			}
			if (segment.finish.compareTo(finish) > 0) {
				kept.add(new NkSegment(finish, segment.finish, segment.rate, segment.calendar));
			}
		}
		kept.removeIf(segment -> NkSegment.worktime(segment.start, segment.finish, segment.calendar) == 0);
		kept.sort(Comparator.comparing(NkSegment::getStart));
		segments.clear();
		segments.addAll(kept);
	}

	static NkTime max(NkTime a, NkTime b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	static NkTime min(NkTime a, NkTime b) {
		return a.compareTo(b) <= 0 ? a : b;
	}

	static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
