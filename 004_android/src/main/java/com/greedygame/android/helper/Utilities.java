/*
 * Static logging and file helpers shared by the tasks. Debug messages go out only while the
 * process-wide flag set by setDebug is true, and LogE logs whatever the flag. There is a recursive
 * delete, and an MD5 file checksum returned as lowercase hex.
 */
package com.greedygame.android.helper;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities
{
	private static boolean isDebug			= false;
	private static String TAG				= "AdSdk Agent";

	public static void setDebug(boolean b)
	{
		isDebug								= b;
	}

	public static boolean isDebug()
	{
		return isDebug;
	}

	public static void LogE(String msg, Exception e)
	{
		Log.e(TAG, msg, e);
	}

	public static void LogD(String msg)
	{
		if(isDebug)			Log.d(TAG, msg);
	}

	/**
	 * Children are removed depth-first because File.delete fails on a non-empty directory. The
	 * first failed delete throws and leaves the remaining entries in place.
	 */
	public static void delete(File f) throws IOException
	{
		if(f.isDirectory())
		{
			for(File c : f.listFiles())
				delete(c);
		}
		if(!f.delete())
			throw new FileNotFoundException("Failed to delete file: " + f);
	}

	public static void delete(String themeLocalPath) throws IOException
	{
		File extFile						= new File(themeLocalPath);
		delete(extFile);
	}



	/**
	 * Returns null when the file does not exist or when any exception occurs; errors are only
	 * logged.
	 */
	public static String getFileCheckSum(String datafile)
	{
		String checksum				= null;
		try
		{
			File f 						= new File(datafile);
			if(!f.exists())
				return checksum;
			
    		MessageDigest md 			= MessageDigest.getInstance("MD5");
    		FileInputStream fis 		= new FileInputStream(datafile);
    		byte[] dataBytes 			= new byte[1024];

    		int nread 					= 0; 
    		
    		try
    		{
    			while ((nread = fis.read(dataBytes)) != -1)
    			{
    				md.update(dataBytes, 0, nread);
    			};
    		}
    		finally
    		{
    			// The stream is closed even if a read throws, before the exception reaches the
    			// catches below.
    			fis.close();
    		}
    	      
    		byte[] mdbytes 				= md.digest();
    		StringBuffer sb 			= new StringBuffer("");
    	        
    		for (int i = 0; i < mdbytes.length; i++)
    			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));

    		checksum 					= sb.toString();
		}
    	catch (IOException e)
    	{
    		LogE("checksum", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			LogE("checksum", e);
		}
		catch (Exception e)
		{
			LogE("checksum", e);
		}
		
		return checksum;
	}
}
