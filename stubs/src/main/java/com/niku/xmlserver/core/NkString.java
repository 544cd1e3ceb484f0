/* Stand-in for Clarity PPM's com.niku.xmlserver.core.NkString: a string wrapper, equal by value, used as PVDictionary key. */
package com.niku.xmlserver.core;

/**
 * A wrapped string, such as a curve name ("prEstCurve").
 */
public class NkString {

	private final String value;

	/**
	 * @param value
	 *            the string to wrap
	 */
	public NkString(String value) {
		this.value = value;
	}

	/**
	 * @param other
	 *            the NkString to copy
	 */
	public NkString(NkString other) {
		this(other.value);
	}

	/**
	 * @return the wrapped string
	 */
	public String stringValue() {
		return value;
	}

	public boolean equals(Object other) {
		return other instanceof NkString && value.equals(((NkString) other).value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
