/*
 * Sends log lines to Android's Log only while the shared static debug flag is on. The flag starts
 * off, so nothing is written, not even errors, until enableDebugging is called. Both logError
 * overloads end in logErrorWithException, which attaches the throwable only when one is given.
 */
package com.renratia;

import android.util.Log;

public class Logging {
	private static boolean isDebug = false;
	
	public static void enableDebugging() {
		isDebug = true;
	}
	
	public static void disableDebugging() {
		isDebug = false;
	}
	
	public static boolean isDebuggingEnabled() {
		return isDebug;
	}
	
	public static void log(String tag, String message) {
		if (isDebug) {
			Log.d(tag, message);
		}		
	}
	
	public static void logError(String tag, String message) {
		logError(tag, message, null);
	}
	
	public static void logWarning(String tag, String message) {
		if (isDebug) {
			Log.w(tag, message);
		}
	}
	
	public static void logError(String tag, String message, Exception ex) {
		logErrorWithException(tag, message, ex);
	}

	public static void logErrorWithException(String tag, String message, Throwable ex) {
		if (isDebug) {			
			if (ex != null) {
				Log.e(tag, message, ex);
			} else {
				Log.e(tag, message);
			}			
		}
	}
}
