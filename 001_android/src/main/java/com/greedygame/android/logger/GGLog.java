/*
 * Immutable log record holding a level, a message and its creation time as text; the logger queues
 * these and prints them as time, bracketed level, then message.
 */
package com.greedygame.android.logger;

import java.util.Date;

public class GGLog
{

	public final String ts;
	public final String msg;
	public final GGLogType logType;
	
	public GGLog(String msg)
	{
		this(GGLogType.DEBUG,msg);
	}
	public GGLog(GGLogType logType,String msg)
	{
		this.logType = logType;
		this.msg = msg;
		ts = new Date().toString();
	}
	
	@Override
	public String toString()
	{
		return this.ts + " [" + this.logType.toString() + "] " + this.msg;
	}
	
	/**
	 * Ignores the timestamp, so records match on message and level alone.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if(obj instanceof GGLog)
		{
			GGLog that = (GGLog) obj;
			if(this.msg.equals(that.msg) && this.logType == that.logType)
				result = true;
		}
		return result;
	}
}
