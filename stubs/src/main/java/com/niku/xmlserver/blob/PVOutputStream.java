/*
 * Stand-in for Clarity PPM's com.niku.xmlserver.blob.PVOutputStream: writes dictionaries and calendars as bytes.
 * The byte format is this stand-in's own (not Clarity's); PVInputStream reads it back.
 */
package com.niku.xmlserver.blob;

import com.niku.xmlserver.core.NkString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Writes the flag (int) and a tag byte, then for a PVDictionary the number of entries (int) and per entry the key
 * (UTF), a boolean "is a FiscalCurve" and the curve as NkCurve writes it; for an NkCalendar the calendar as it writes
 * itself.
 */
public class PVOutputStream {

	static final byte DICTIONARY = 'D';
	static final byte CALENDAR = 'C';

	/**
	 * @param object
	 *            a PVDictionary or an NkCalendar
	 * @param flag
	 *            Clarity's format flag (0x07000000), written as is
	 * @return the bytes, read back by {@link PVInputStream#fromBytes(byte[])}
	 */
	public static byte[] toBytes(Object object, int flag) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(flag);
			if (object instanceof PVDictionary) {
				out.writeByte(DICTIONARY);
				out.writeInt(((PVDictionary) object).size());
				for (Map.Entry<Object, Object> entry : ((PVDictionary) object).entrySet()) {
					out.writeUTF(((NkString) entry.getKey()).stringValue());
					out.writeBoolean(entry.getValue() instanceof FiscalCurve);
					((NkCurve) entry.getValue()).write(out);
				}
			} else if (object instanceof NkCalendar) {
				out.writeByte(CALENDAR);
				((NkCalendar) object).write(out);
			} else {
				throw new IllegalArgumentException("Cannot write " + object);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
