/* Stand-in for Clarity PPM's com.niku.union.odf.ObjectControllerFactory: hands out the one object controller. */
package com.niku.union.odf;

/**
 * Factory of the Studio object-definition controller
 * 
 */
public class ObjectControllerFactory {

	private static final ObjectController INSTANCE = new ObjectController();

	public static ObjectController instance() {
		return INSTANCE;
	}
}
