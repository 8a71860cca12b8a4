/*
 * Runs one background thread that drains a bounded queue of log records, sending each to Android's
 * log and, when enabled, writing it to a text file. Callers on any thread use i, d and e on the
 * shared instance from getLogger; these only enqueue, so file writes happen on the logger thread.
 * The writer is opened only by setFilePath or refreshLogFile, so records reach disk only after one
 * of them runs and setFileWriteEnabled(true) is set. The consumer stops on a record equal to the
 * shutdown marker or on interruption.
 */
package com.greedygame.android.logger;

import android.util.Log;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.StorageSingleton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class GGLogger extends Thread
{
	/**
	 * Built during class initialization, so GreedyGameAgent.gameActivity must already be set when
	 * getLogger is first called.
	 */
	private static final GGLogger ggLogger = new GGLogger();
	private static final int LOG_BUFFER_SIZE = 1000; 
	/**
	 * Because GGLog.equals ignores the timestamp, any DEBUG record with this text stops the
	 * consumer.
	 */
	private static final GGLog SHUTDOWN_REQ = new GGLog("GG_SHUTDOWN_PILL");
	private BlockingQueue<GGLog> logQueue = new ArrayBlockingQueue<GGLog>(LOG_BUFFER_SIZE);
	
	private FileWriter logWriter;
	private BufferedWriter logBufferedWriter;
	private File logFile;
	private String logFileName;

	
	private final String DEFAULT_TAG = "GreedyGameAgent";
	private final String CLASS_TAG = "GGLogger";
	
	private final String LOGFILE_EXT = ".txt";
	
	private boolean isDebug;
	private boolean isFileWriteEnabled;
	private String filepath = null;
	StorageSingleton ss;
	
	// volatile so that it cannot be cached by threads 
	private volatile boolean loggerShuttingDown;
	private volatile boolean loggerTerminated;
	
	@Override
	public void run()
	{
		try
		{
			GGLog logRecord;
			// take blocks until a record arrives; the marker itself is never logged.
			while( ! (logRecord = logQueue.take()).equals(SHUTDOWN_REQ) )
			{
				androidLog(logRecord);
				if(isFileWriteEnabled) 
					writeLogFile(logRecord);
			}
		}
		// if interrupted while waiting ,then shutdown
		catch (InterruptedException e) 
		{
		}
		finally{
			// Set however the loop ends, so log() drops records instead of filling a queue nobody
			// drains.
			loggerTerminated = true;
			
		}
	}
	
	private void androidLog(GGLog log)
	{
	
		// Errors always go to Android's log; INFO and every other level only while isDebug is
		// true.
		switch(log.logType)
		{
		case ERROR:
			Log.e(DEFAULT_TAG, log.msg);
			break;
		case INFO :
			if(isDebug)
				Log.i(DEFAULT_TAG, log.msg);
			break;
		default:
			if(isDebug)
				Log.d(DEFAULT_TAG, log.msg);
			break;
		}
	}
	
	public void i(String logline)
	{
	  log(GGLogType.INFO,logline);
	}
	
	public void d(String logline)
	{
	  log(GGLogType.DEBUG,logline);
	}
	public void e(String logline)
	{
		log(GGLogType.ERROR,logline);
	}
	public void e(String logline,Exception e)
	{
		log(GGLogType.ERROR,logline + " Exception:" + e.getMessage());
	}
	
	private void log(GGLogType logtype,String logline)
	{
	//Silently drop logs if logger is shutting down
		if(loggerShuttingDown | loggerTerminated)
			return;
		try{
			// put blocks while 1000 records are waiting, so a stalled consumer stalls callers.
			logQueue.put(new GGLog(logtype,logline));
		}
		catch(InterruptedException iex)
		{
			// Restores the interrupt flag before turning the checked exception into an unchecked
			// one.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Unexpected interruption from GGLog");
		}
	}
	
	
	
	public static GGLogger getLogger()
	{
		return ggLogger;
	}

	
	private GGLogger()
	{
		String today = new SimpleDateFormat("yyyy-dd-MM").format(new Date());
		ss = new StorageSingleton(GreedyGameAgent.gameActivity);
		String logpath = ss.getLogPath();
		// A stored path of null or "default" falls back to the active path.
		if(logpath == null || logpath.equals("default"))
			filepath = GlobalSingleton.getInstance().getActivePath();
		else
			filepath = logpath;
		
		// Same rule for the name, whose fallback is today's date in a year-day-month pattern plus
		// .txt.
		if(ss.getLogFileName() == null || ss.getLogFileName().equals("default"))
			logFileName = today+ LOGFILE_EXT;
		else
			logFileName = ss.getLogFileName();
		isDebug = true;
		isFileWriteEnabled = false;
		

		start();
	}
	
	private void openLogFile()
	{
		try
		{
			closeLogFile();
			logFile = new File(filepath,logFileName);
			if( ! logFile.exists() )
			{
				logFile.createNewFile();
			}
			// FileWriter without the append flag truncates an existing file, so each open starts
			// it empty.
			logWriter = new FileWriter(logFile.getAbsoluteFile());
			logBufferedWriter = new BufferedWriter(logWriter);
		}
		catch(IOException ioe)
		{
			Log.e(CLASS_TAG,"IO Exception while opening log file");
			Log.e(CLASS_TAG,ioe.toString());
		}
	}
	
	private void writeLogFile(GGLog log)
	{
		try
		{
			if(logBufferedWriter != null)	
			{
				logBufferedWriter.write(log.toString());
				logBufferedWriter.newLine();
				// Flushed per record so each line reaches disk even if the process dies.
				logBufferedWriter.flush();
			}
		}
		catch(IOException ioe){
			Log.e(CLASS_TAG,"IO Exception while writing log file");
			Log.e(CLASS_TAG,ioe.toString());
			// With the writer dropped, later writes are skipped until the file is reopened.
			logBufferedWriter = null;
		}
	}
	
	public void closeLogFile() 
	{  
		try
		{
			if(logBufferedWriter != null)
			{
				logBufferedWriter.close();
			}
		}
		catch(IOException ioe){
			Log.e(CLASS_TAG,"IO Exception while closing log file");
			Log.e(CLASS_TAG,ioe.toString());
			logBufferedWriter = null;
		}
	}
	
	public void refreshLogFile(String fileName)
	{
		closeLogFile();
		logFileName = fileName;
		// Persisted so the next construction reads this name back.
		ss.setLogFileName(fileName);
		openLogFile();
	}
	public void setFilePath(String path)
	{
		closeLogFile();
		// A null path keeps the current one but still reopens the file.
		if(path != null){
			filepath = path;
			ss.setLogPath(path);
		}
		openLogFile();
		
	}
	public void setFileWriteEnabled(boolean b)
	{
		isFileWriteEnabled = b;
	}
	
}
