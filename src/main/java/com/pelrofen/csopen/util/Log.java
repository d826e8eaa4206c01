/*
 * Each method passes its tag and message unchanged to the same-level android.util.Log call; the
 * class cannot be instantiated.
 */
package com.pelrofen.csopen.util;

/**
 * Logging of the CamScanner API, through android.util.Log.
 */
public final class Log {
	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
