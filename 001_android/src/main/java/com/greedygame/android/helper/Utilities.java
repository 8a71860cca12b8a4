/*
 * Static logging and file helpers. Log calls go to Android's log under one tag and, once
 * startLogging has run, are also appended to a log file with a timestamp. The rest deletes files
 * or directory trees, computes an MD5 hex checksum of a file and tests strings for content. All
 * state lives in static fields shared by every caller: startLogging must run before appendLog
 * writes anything, and setDebug and internalTestFlag decide whether LogI and LogTest emit.
 */
package com.greedygame.android.helper;

import android.util.Log;

import com.greedygame.android.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities Functions
 */
public class Utilities {

	private final static String NEW_LINE = System.getProperty("line.separator");
	public static boolean internalTestFlag = false;
	private static boolean isDebug = false;
	private static String TAG = "GreedyGame Agent";
	public static boolean logToFileFlag = false;
	private static File mLogFile;
	
	/**
	 * Creates the log file in the active campaign path only when external storage write permission
	 * is held, then writes device details as its first lines; the flag is set either way, but
	 * without the file appendLog writes nothing.
	 */
	public static void startLogging() {
		if (PermissionManager.getInstance().has("android.permission.WRITE_EXTERNAL_STORAGE")) {
			mLogFile = new File(CampaignManager.getInstance().getActivePath(), "logsnik.log");
			if (!mLogFile.exists()) {
				try {
					mLogFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		logDeviceInfo();
		}
		logToFileFlag = true;
	}
	
	/**
	 * Synchronized so lines from different threads are written whole; each call opens the file in
	 * append mode, writes one timestamped line and closes it, and a write failure only prints a
	 * stack trace.
	 */
	private static synchronized void appendLog(String text) {       
		if (logToFileFlag && mLogFile != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		   // true to append to the file
		   try {
			   FileWriter fileOut = new FileWriter(mLogFile, true);
			   fileOut.append(sdf.format(new Date()) + " : " + text + NEW_LINE);
			   fileOut.close();
		   }
		   catch (IOException e) {
			   e.printStackTrace();
		   }
		}
	}
	
	private static void logDeviceInfo() {
		appendLog("Model : " + android.os.Build.MODEL);
		appendLog("Brand : " + android.os.Build.BRAND);
		appendLog("Product : " + android.os.Build.PRODUCT);
		appendLog("Device : " + android.os.Build.DEVICE);
		appendLog("Codename : " + android.os.Build.VERSION.CODENAME);
		appendLog("Release : " + android.os.Build.VERSION.RELEASE);
	}

	/**
	 * setDebug :  Turn on or off the SDK logs
	 * @param b
	 */
	public static void setDebug(boolean b) {
		isDebug = b;
	}

	/**
	 * isDebug : Get State of the debugging
	 */
	public static boolean isDebug() {
		return isDebug;
	}

	/**
	 * LogE : Show Error Logs
	 * @param msg
	 */
	public static void LogE(String msg) {
		Log.e(TAG, msg);
		appendLog(TAG + " : " + msg);
	}

	public static void LogE(String msg, Exception e) {
		if (e != null) {
			Log.e(TAG, msg , e);
			appendLog(TAG + " : " + msg);
		} else {
			Log.e(TAG, msg);
			appendLog(TAG + " : " + msg);
		}
	}

	/**
	 * LogI: Show General Logs
	 * @param msg
	 */
	public static void LogI(String msg) {
		// Emitted only after setDebug(true), unlike LogE, which always logs.
		if (isDebug) {
			Log.d(TAG, msg);
			appendLog(TAG + " : " + msg);
		}
	}

	public static void LogTest(String msg) {
		if (internalTestFlag) {
			Log.d(TAG, msg);
			appendLog(TAG + " : " + msg);
		}
	}

	/**
	 * Delete : Delete the file for the File Object
	 * @param f
	 * @throws IOException 
	 */
	public static void delete(File f) throws IOException {
		// Children are removed first because File.delete fails on a non-empty directory; a failed
		// delete is logged, not thrown.
		if (f.isDirectory()) {
			Logger.getLogger().i("[3.1.0] removing " + f.getName());
        	for (File c : f.listFiles())
        	delete(c);
		}
		if (!f.delete())
			Logger.getLogger().e("[3.1.1] Failed to delete file: " + f);
	}

	/**
	 * Delete : Delete the path specified
	 * @param themeLocalPath
	 * @throws IOException 
	 */
	public static void delete(String themeLocalPath) throws IOException {
		File extFile = new File(themeLocalPath);
		delete(extFile);
	}

	/**
	 * deleteChild : Delete the children of the path, except the one named and "debug"
	 * @param themeLocalPath
	 * @throws IOException
	 */
	public static void deleteChild(String themeLocalPath, String except) throws IOException {
		File extFile = new File(themeLocalPath);
		String[] names = extFile.list();
		for (String name : names) {
			// Names match case-insensitively, so with except "theme" both "Theme" and "DEBUG" are
			// kept; a null except keeps only debug.
			if ((except == null || !except.equalsIgnoreCase(name)) && (!name.equalsIgnoreCase("debug"))) {
				File f = new File(themeLocalPath + "/" + name);
				delete(f);
			}
		}	
	}


	/**
	 * Md5 Checksum of the File
	 * @param datafile
	 */
	public static String getFileCheckSum(String datafile) {
		String	checksum = null;
		MessageDigest md;
		try {
			File f = new File(datafile);
			// A missing file yields null, which never equals a server checksum and so forces a
			// download.
			if (!f.exists())
				return checksum;

			md = MessageDigest.getInstance("MD5");
			//Get file input stream for reading the file content
			FileInputStream fis = new FileInputStream(datafile);
			//Create byte array to read data in chunks
			byte[] dataBytes = new byte[1024];
			//Read file data and update in message digest
			int nread = 0; 
			// Reads 1024-byte chunks so the file is never held in memory whole; only the nread
			// bytes of the last chunk are hashed.
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			};
			//close the stream; We don't need it now.
			fis.close();
			//Get the hash's bytes
			byte[] mdbytes = md.digest();

			//Convert it to hexadecimal format
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// keeping zero padding: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 511,
				// "1ff", then "ff". The 16-byte digest becomes 32 characters.
				sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			checksum = sb.toString();
		} catch (IOException e) {
			Logger.getLogger().e("[3.1.3] checksumIOExc" , e);
		} catch (NoSuchAlgorithmException e) {
			Logger.getLogger().e("[3.1.4] checksumNoAlgoExc" , e);
		} catch (Exception e) {
			Logger.getLogger().e("[3.1.5] checksumExc" , e);

		}
		return checksum;

	}


	/**
	 * isNotNullEmpty : Check if the String passed is not null or Empty
	 * @param str
	 */
	public static boolean isNotNullEmpty(String str) {
		// Whitespace counts as content: " " returns true, while "" and null return false.
		if ((str != null) && (!str.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}


}
