/*
 * Stand-in for Clarity PPM's com.niku.xmlserver.blob.SQLCurveFactory: the text form of a value curve.
 * The text format is this stand-in's own (not Clarity's): one line per segment, "start|finish|value\n", with start
 * and finish as NkTime.toString() (ISO local date-time, e.g. 2024-01-08T08:00:00) and value = segment sum / divisor.
 */
package com.niku.xmlserver.blob;

/**
 * Builds the text form of a curve.
 */
public class SQLCurveFactory {

	/**
	 * @param curve
	 *            the value curve
	 * @param divisor
	 *            what each segment sum is divided by (3600 turns seconds into hours)
	 * @return one "start|finish|value" line per segment
	 */
	public static String createSQLCurve(NkCurve curve, double divisor) {
		StringBuilder text = new StringBuilder();
		for (NkSegment segment : curve.segments) {
			text.append(segment.start).append('|').append(segment.finish).append('|').append(segment.getSum() / divisor).append('\n');
		}
		return text.toString();
	}
}
