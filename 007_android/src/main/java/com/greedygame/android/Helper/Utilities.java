package com.greedygame.android.Helper;

import android.util.Log;

/**
 * Holds a process-wide debug switch and log tag: error messages are always logged, but debug
 * messages only after setDebug(true).
 */
public class Utilities {
	private static boolean isDebug = false;
	private static String TAG = "AdSdk Agent";
	
	public static void setDebug(boolean isDebug) {
		Utilities.isDebug = isDebug;
	}
	
	public static boolean isDebug() {
		return isDebug;
	}
	
	public static void LogE(String msg, Exception ex) {
		Log.e(TAG, msg, ex);
	}
	
	public static void LogD(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}
}
