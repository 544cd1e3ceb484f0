/*
 * Stand-in for Clarity PPM's com.niku.xmlserver.blob.PVDictionary: named curves (NkString to NkCurve) kept in one blob.
 * Its byte format is this stand-in's own (not Clarity's), written by PVOutputStream and read by PVInputStream.
 */
package com.niku.xmlserver.blob;

import java.util.LinkedHashMap;

/**
 * A map of curve names (NkString) to curves (NkCurve or FiscalCurve), such as "prEstCurve" for the ETC.
 */
public class PVDictionary extends LinkedHashMap<Object, Object> {

	private static final long serialVersionUID = 1L;
}
