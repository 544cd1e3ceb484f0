/* Stand-in for Clarity PPM's com.niku.xmlserver.blob.NkSegmentList: a live view of a curve's segments. */
package com.niku.xmlserver.blob;

import java.util.List;

/**
 * The segments of a curve, sorted by start; changes go straight to the curve.
 */
public class NkSegmentList {

	private final List<NkSegment> segments;

	NkSegmentList(List<NkSegment> segments) {
		this.segments = segments;
	}

	/**
	 * Removes all segments from the curve.
	 */
	public void clear() {
		segments.clear();
	}

	/**
	 * @param index
	 *            the 0-based index
	 * @return the segment at that index
	 */
	public NkSegment getSegment(int index) {
		return segments.get(index);
	}

	/**
	 * @return the number of segments
	 */
	public int size() {
		return segments.size();
	}
}
