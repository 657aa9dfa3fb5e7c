/*
 * Accepts a tag and a value but does nothing with them.
 */
package com.evrofen.lib.base;

public class DebugLog {

	public static void log(String tag, Object o) {
	}

}
