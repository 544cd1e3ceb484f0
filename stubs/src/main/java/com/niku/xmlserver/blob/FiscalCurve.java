/*
 * Stand-in for Clarity PPM's com.niku.xmlserver.blob.FiscalCurve: a value curve of a fiscal entity and period type.
 * Its byte format is this stand-in's own (not Clarity's), the one of NkCurve.
 */
package com.niku.xmlserver.blob;

import com.niku.xmlserver.core.NkTime;

import java.util.ArrayList;
import java.util.List;

/**
 * A value curve (type 2) with a fiscal entity code and period type, which can be added to, subtracted from, clipped
 * and scaled segment by segment.
 */
public class FiscalCurve extends NkCurve {

	/**
	 * An empty value curve.
	 */
	public FiscalCurve() {
		super(2);
	}

	/**
	 * @param bytes
	 *            bytes written by {@link #toBytes()}
	 */
	public FiscalCurve(byte[] bytes) {
		super(bytes);
	}

	/**
	 * @param entityCode
	 *            the fiscal entity code
	 */
	public void setEntityCode(String entityCode) {
		this.entityCode = entityCode;
	}

	/**
	 * @param fiscalPeriodType
	 *            the period type, e.g. MONTHLY
	 */
	public void setFiscalPeriodType(String fiscalPeriodType) {
		this.fiscalPeriodType = fiscalPeriodType;
	}

	/**
	 * Adds the other curve's segments to this one.
	 * 
	 * @param curve
	 *            the curve to add
	 */
	public void addCurve(NkCurve curve) {
		add(curve, 1);
	}

	/**
	 * Subtracts the other curve's segments from this one.
	 * 
	 * @param curve
	 *            the curve to subtract
	 */
	public void subCurve(NkCurve curve) {
		add(curve, -1);
	}

	/**
	 * Keeps only what lies in [start, finish).
	 * 
	 * @param start
	 *            the start
	 * @param finish
	 *            the finish
	 */
	public void clipSegment(NkTime start, NkTime finish) {
		List<NkSegment> kept = new ArrayList<>();
		for (NkSegment segment : segments) {
			NkTime from = max(segment.start, start);
			NkTime to = min(segment.finish, finish);
			if (from.compareTo(to) < 0) {
				kept.add(new NkSegment(from, to, segment.rate, segment.calendar));
			}
		}
		segments.clear();
		segments.addAll(kept);
	}

	/**
	 * Multiplies the rate of every segment by the factor.
	 * 
	 * @param factor
	 *            the factor, e.g. -1 to negate
	 */
	public void scaleRate(double factor) {
		segments.replaceAll(segment -> new NkSegment(segment.start, segment.finish, segment.rate * factor, segment.calendar));
	}

	private void add(NkCurve curve, double sign) {
		for (NkSegment segment : new ArrayList<>(curve.segments)) {
			addSegment(segment.start, segment.finish, sign * (type == 1 ? segment.rate : segment.getSum()), segment.calendar);
		}
	}
}
