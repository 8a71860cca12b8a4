/*
 * Names the event log table and its columns. GGEventEntry also inherits the "_id" key column from
 * BaseColumns.
 */
package com.greedygame.android.sql;

import android.provider.BaseColumns;

/**
 * 17 -- Events for Database Management
 *
 *	DB Entries
 */


public final class GGEventLogContract 
{
	
	public GGEventLogContract()
	{
	}
	
	public static abstract class GGEventEntry implements BaseColumns
	{
		public static final String TABLE = "eventlog";
		public static final String EVENT = "event";
		public static final String CREATEDAT = "createdat";
		public static final String SYNCEDAT = "syncedat";
		public static final String TRIES = "tries";
		/**
		 * This flag is 1 while a row is handed out for upload and 0 otherwise.
		 */
		public static final String QUEUED = "queued";
		public static final String EXTRAS = "extras";

	}


}
