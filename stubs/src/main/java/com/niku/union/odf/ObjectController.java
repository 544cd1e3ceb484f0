/* Stand-in for Clarity PPM's com.niku.union.odf.ObjectController: the Studio object definitions registered with it. */
package com.niku.union.odf;

import com.niku.union.odf.object.ODFObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up Studio object definitions by object code. The stand-in knows the
 * definitions given to register.
 * 
 */
public class ObjectController {

	private static final Map<String, ODFObject> OBJECTS = new ConcurrentHashMap<>();

	/**
	 * Adds or replaces an object definition
	 * 
	 * @param odfObject
	 */
	public void register(ODFObject odfObject) {
		OBJECTS.put(odfObject.getCode().toLowerCase(), odfObject);
	}

	/**
	 * Removes an object definition
	 * 
	 * @param objectCode
	 */
	public void remove(String objectCode) {
		OBJECTS.remove(objectCode.toLowerCase());
	}

	/**
	 * @param objectCode
	 * @return the object definition, or null when the object does not exist
	 */
	public ODFObject getODFObject(String objectCode) {
		return OBJECTS.get(objectCode.toLowerCase());
	}
}
