/*
 * Static helpers for files in app storage: recursive deletion, an MD5 hex checksum of a file,
 * writing a byte array to disk with a length check, building paths under internal or external app
 * folders, extension parsing and reading a text file. download calls delete to clear an existing
 * file whose size differs, and the path helpers log and return null rather than throw when a
 * folder cannot be had.
 */
package com.greedygame.android.utilities;

import android.content.Context;
import android.util.Log;

import com.greedygame.android.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * FileUtils class
 */
public class FileUtils
{

	public static final Logger logger=Logger.getLogger();

	/**
	 * @param f
	 *            Deletes the given file or directory recursively.
	 */
	public static void delete(File f)
	{
		// Children are removed first because a directory must be empty before File.delete can
		// remove it; for a plain file this block is skipped and only the final delete runs.
		if (f.isDirectory())
		{
			Logger.getLogger().i("[12.2.0] Removing Directory"+f.getName());
			for (File c : f.listFiles())
				delete(c);
		}

		// Failure is only logged, so callers get no signal whether the removal succeeded.
		if (f.delete())
			logger.d("[12.2.1] Removed file : "+f.getName());
		else
			logger.e("[12.2.1] Failed to delete file : "+f.getName());
	}

	public static String getChecksum(String datafile)
	{
		String checksum=null;
		try
		{

			/* Check if file exists */
			File f=new File(datafile);

			// A missing file yields null, the same value returned when any exception is caught
			// below, so null alone does not tell which case happened.
			if (!f.exists())
				return null;

			MessageDigest md=MessageDigest.getInstance("MD5");
			FileInputStream fis=new FileInputStream(datafile);

			// The file is hashed in 1024-byte chunks so it never has to be loaded whole.
			byte[] dataBytes=new byte[1024];

			int nread;
			try
			{
				while ((nread=fis.read(dataBytes))!=-1)
				{
					md.update(dataBytes,0,nread);
				}
			}
			finally
			{
				// Closed in finally so the file handle is released even if a read fails part way.
				fis.close();
			}

			byte[] mdbytes=md.digest();

			// convert the bytes to hex format
			StringBuffer sb=new StringBuffer("");
			for (byte mdByte : mdbytes)
			{
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// keeping the zero pad: byte 0x0a gives 0x10a, "10a", then "0a"; byte 0xff gives
				// "1ff", then "ff". The 16 digest bytes become a 32-character string.
				sb.append(Integer.toString((mdByte&0xff)+0x100,16).substring(1));
			}
			checksum=sb.toString();
		}
		catch (IOException ioe)
		{
			Logger.getLogger().e("[12.2.2] Checksum IOException",ioe);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			Logger.getLogger().e("[12.2.2] Checksum No AlgoException",nsae);
		}
		catch (Exception ex)
		{
			Logger.getLogger().e("[12.2.2] Checksum Exception",ex);
		}
		return checksum;
	}

	public static boolean download(byte[] response,String outFilename) throws IOException
	{
		int byte_count;
		byte[] data;
		long total_downloaded;
		long acceptedFileLength=response.length;
		OutputStream outStream;
		InputStream inStream;
		Logger.getLogger().i("[12.2.3] AcceptedFileLength is : "+acceptedFileLength);
		/* Check if resource has no content */
		if (response.length==0)
		{
			// Empty content counts as success with nothing written and no file created.
			return true;
		}

		File outFile=new File(outFilename);

		if (outFile.exists())
		{
			// An existing file of the same byte length is taken as already saved and left
			// untouched; contents are not compared, so a different file of equal size is kept.
			if (response.length==outFile.length())
			{
				Logger.getLogger().d("[12.2.4] File "+outFilename+" already getValue of length "+response.length);
				return true;
			}
			else
			{
				Logger.getLogger().e("[12.2.4] File "+outFilename+" getValue but failed length check. Deleting");
				delete(outFile);
			}
		}

		outStream=new FileOutputStream(outFile);
		inStream=new ByteArrayInputStream(response);

		total_downloaded=0;
		data=new byte[4096];

		Logger.getLogger().i("[12.2.5] Saving file "+outFilename+" with length "+response.length);
		try
		{
			// Copies in 4096-byte blocks, counting bytes so the total can be checked against the
			// response length below.
			while ((byte_count=inStream.read(data))!=-1)
			{
				total_downloaded+=byte_count;
				outStream.write(data,0,byte_count);
			}
		}
		catch (IOException ioe)
		{
			// On a write failure the output stream is closed before the exception is rethrown to
			// the caller.
			outStream.close();
			throw ioe;
		}

		// On a mismatch the written file is deleted and false returned; true means the whole array
		// reached disk.
		if (acceptedFileLength!=total_downloaded)
		{
			Logger.getLogger().e(
					"[12.2.6] File write length does not match response byte length. Possible corruption. "
							+"Deleting");
			outStream.flush();
			delete(outFile);
			outStream.close();
			inStream.close();
			return false;
		}

		outStream.close();
		inStream.close();
		return true;
	}

	public static String createFile(Context context,String folderName,String fileName,boolean isExternal)
	{
		try
		{
			String filePath=null;
			// getExternalFilesDir returns null when external storage is not available, which
			// leaves filePath null and makes the method return null.
			if (isExternal)
			{
				File externalFile=context.getExternalFilesDir(folderName);
				if (externalFile!=null)
				{
					filePath=externalFile.getAbsolutePath();
					if (fileName!=null)
					{
						filePath+=File.separator+fileName;
					}
				}
			}
			else
			{
				File filesDir=context.getFilesDir();
				File folder=new File(filesDir,folderName);
				// The folder sits under the app's private files directory and is made on demand;
				// only the folder is created, and the returned string just appends fileName when
				// one is given.
				if (folder.exists()||folder.mkdirs())
				{
					filePath=folder.getAbsolutePath();
					if (fileName!=null)
					{
						filePath+=File.separator+fileName;
					}
				}
				else
				{
					// Thrown only to reach the catch below, which logs and returns null.
					throw new Exception("[12.2.7] Folder not created");
				}
			}
			return filePath;
		}
		catch (Exception ex)
		{
			Log.e("GreedyGameAgent","[12.2.8] Exception while creating file : "+ex.toString());
		}
		return null;
	}

	public static String getNewLogFile()
	{
		return "Log_"+StringUtils.getSimpleDate()+"_"+StringUtils.getEpoch()+".log";
	}

	public static String createDirectory(Context context,String folderName,boolean isExternal)
	{
		try
		{
			String dirPath=null;
			if (isExternal)
			{
				// Same path logic as createFile without a file name; failures here are logged
				// through the SDK logger instead of android Log.
				File externalDir=context.getExternalFilesDir(folderName);
				if (externalDir!=null)
				{
					dirPath=externalDir.getAbsolutePath();
				}
			}
			else
			{
				File filesDir=context.getFilesDir();
				File folder=new File(filesDir,folderName);
				if (folder.exists()||folder.mkdirs())
				{
					dirPath=folder.getAbsolutePath();
				}
				else
				{
					throw new Exception("[12.2.9] Folder not created");
				}
			}
			return dirPath;
		}
		catch (Exception ex)
		{
			logger.e("[12.2.10] Exception while creating directory",ex);
		}
		return null;
	}

	public static String getExtension(String filePath)
	{
		String result="";
		if (!StringUtils.isNullOrEmpty(filePath))
		{
			String filename=filePath;
			// Only the last path segment is searched for a dot, so "/a.b/c" gives "" while
			// "/x/pic.tar.png" gives "png"; null or empty input also gives "".
			int lastIndex=filePath.lastIndexOf(File.separator);
			if (lastIndex!=-1)
			{
				filename=filePath.substring(lastIndex+1);
			}
			lastIndex=filename.lastIndexOf('.');
			if (lastIndex!=-1)
			{
				result=filename.substring(lastIndex+1);
			}
		}
		return result;
	}

	public static String readTextFile(String fileName) throws IOException
	{
		BufferedReader reader=new BufferedReader(new FileReader(fileName));
		String line=null;
		StringBuilder stringBuilder=new StringBuilder();
		String ls=System.getProperty("line.separator");

		try
		{
			while ((line=reader.readLine())!=null)
			{
				stringBuilder.append(line);
			}

			return stringBuilder.toString();
		}finally
		{
			// The reader is closed in finally even when reading throws; an IOException from
			// opening or reading goes to the caller.
			reader.close();
		}
	}
}
