/*
 * Stand-in for Clarity PPM's com.niku.xmlserver.blob.PVInputStream: reads dictionaries and calendars from bytes.
 * The byte format is this stand-in's own (not Clarity's), the one PVOutputStream writes.
 */
package com.niku.xmlserver.blob;

import com.niku.xmlserver.core.NkString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what {@link PVOutputStream#toBytes(Object, int)} wrote.
 */
public class PVInputStream {

	/**
	 * @param bytes
	 *            bytes written by PVOutputStream
	 * @return the PVDictionary or NkCalendar the bytes hold, as their tag says
	 */
	public static Object fromBytes(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			in.readInt();
			byte tag = in.readByte();
			if (tag == PVOutputStream.CALENDAR) {
				return NkCalendar.read(in);
			}
			if (tag != PVOutputStream.DICTIONARY) {
				throw new IllegalArgumentException("Unknown tag " + tag);
			}
			PVDictionary dictionary = new PVDictionary();
			for (int count = in.readInt(); count > 0; count--) {
				NkString key = new NkString(in.readUTF());
				NkCurve curve = in.readBoolean() ? new FiscalCurve() : new NkCurve(2);
				curve.read(in);
				dictionary.put(key, curve);
			}
			return dictionary;
		} catch (IOException e) {
			throw new IllegalArgumentException("Not written by this stand-in's PVOutputStream", e);
		}
	}
}
