/*
 * SQLite helper that owns the "eventlog" table, which buffers events until they are uploaded. A
 * row is inserted with syncedat and queued at 0 and is marked queued=1 when getDeathStarSyncEvents
 * hands it out. After that it is either stamped with a synced time, with queued back at 0, or
 * released for another try. Each method opens the writable database, does its work and closes it,
 * so no connection is held between calls. The schema is at version 3, and onUpgrade adds the
 * columns that versions 1 and 2 lack.
 */
package com.greedygame.android.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.helper.SyncObject;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.sql.GGEventLogContract.GGEventEntry;

import java.util.ArrayList;

/**
 * 17 - Database Management Events
 *
 * 17.0-> Master Managing DB
 *
 */
public class GGDungoenMaster extends SQLiteOpenHelper
{
	/**
	 * Raising this value runs onUpgrade on existing installs, where a step is needed for each
	 * older version.
	 */
	public static final int GGCORE_VERSION = 3;
	public static final String GGCORE_DB = "ggcore.db";

	/** SQL query for creation of db **/
	public static final String GGEVENTLOG_CREATE="CREATE TABLE "+
			GGEventEntry.TABLE+"("+
			GGEventEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			GGEventEntry.EVENT+" TEXT NOT NULL,"+
			GGEventEntry.CREATEDAT+" INTEGER NOT NULL,"+
			GGEventEntry.SYNCEDAT+" integer DEFAULT 0, "+
			GGEventEntry.TRIES+" integer DEFAULT 0,"+
			GGEventEntry.QUEUED+" integer DEFAULT 0,"+
			GGEventEntry.EXTRAS+" TEXT DEFAULT '{}', "+
			"UNIQUE("+
			GGEventEntry.EVENT+","+
			GGEventEntry.CREATEDAT+" )"+
			")";

	/** SQL queries for alteration of db when upgrading from version 1 or 2 **/
	public static final String GGEVENTLOG_ALTER1_3="ALTER TABLE "+
			GGEventEntry.TABLE+" ADD "+
			GGEventEntry.QUEUED+" integer DEFAULT 0, "+
			GGEventEntry.EXTRAS+" TEXT DEFAULT '{}'";

	/**
	 * This statement serves both older versions, since version 1 gets the queued column first in a
	 * separate statement.
	 */
	public static final String GGEVENTLOG_ALTER2_3="ALTER TABLE "+
			GGEventEntry.TABLE+" ADD "+
			GGEventEntry.EXTRAS+" TEXT DEFAULT '{}'";

	//constructor
	public GGDungoenMaster()
	{
		// The helper takes its context from the agent's static game activity, not from a
		// parameter.
		super(GreedyGameAgent.gameActivity, GGCORE_DB, null, GGCORE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// This runs only when the database file does not exist yet; existing installs go through
		// onUpgrade instead.
		db.execSQL(GGEVENTLOG_CREATE);
	}

	//handle all the alteration and updation
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        // The steps are cumulative: from version 1 both queued and extras are added, and from
        // version 2 only extras.
        if(oldVersion==1){
            // SQLite adds only one column per ALTER TABLE statement
            db.execSQL("ALTER TABLE "+GGEventEntry.TABLE+" ADD "+GGEventEntry.QUEUED+" integer DEFAULT 0");
        }
        if(oldVersion==1 || oldVersion==2){
            db.execSQL(GGEVENTLOG_ALTER2_3);
        }
	}




	//Functions to perform queries to the master database

    /** Method to Insert DeathStar event
     * @param event : event in string format
     * @param created : time of creation
     */
	public boolean insertEvent(String event, long created)
	{
		
		// Only event and createdat are written. syncedat, tries and queued start at 0 and extras
		// at '{}' from the column defaults.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(GGEventEntry.EVENT, event);
		values.put(GGEventEntry.CREATEDAT, created);
		
		// UNIQUE(event, createdat) rejects a second row with the same event text and time. insert
		// returns -1 rather than throwing, and this method still returns true.
		db.insert(GGEventEntry.TABLE, null, values);
		GGLogger.getLogger().i("[17.0.2] DeathStarDB inserting event:"+event+"created"+created);
		db.close();
		
		return true;
	}

    /** Method to Insert DeathStar Event - When there exist an additional param in event under extras field
     * @param event : Event in String format
     * @param created : Time of creation of event
     * @param extras : Extras / Additional parameters of event
     */

    public boolean insertEvent(String event, long created,String extras)
    {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(GGEventEntry.EVENT, event);
        values.put(GGEventEntry.CREATEDAT, created);
        // Extras is stored exactly as passed in; the '{}' default applies only to the overload
        // above.
        values.put(GGEventEntry.EXTRAS, extras);
        db.insert(GGEventEntry.TABLE, null, values);
        GGLogger.getLogger().i("[17.0.2] DeathStarDB inserting event:"+event+"created"+created);
        db.close();

        return true;
    }

    /**
     * Method to update synced status after successful transaction of requests to server
     * @param id        : ID to row to be updated
     * @param created   : Time of creation of event
     * @param syncedat  : synced time
     */
	public boolean updateSyncEventSynced(int id, long created,long syncedat)
	{
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(GGEventEntry.SYNCEDAT, syncedat);
		values.put(GGEventEntry.QUEUED, 0);
		
		// The syncedat=0 condition lets only the first stamp land, so a row that is already synced
		// keeps its original synced time.
		String where = GGEventEntry._ID + "="+ id + " AND " +
						GGEventEntry.CREATEDAT + "=" + created + " AND " +
						GGEventEntry.SYNCEDAT + "=" + 0 ;

		// Clearing queued together with setting syncedat keeps the row out of "notsynced" queries,
		// although "all" queries can return it again.
		db.update(GGEventEntry.TABLE, values, where,null);
        GGLogger.getLogger().i("[17.0.3] DeathStarDB syncing eventID: "+id+" syncedat: "+syncedat);
		db.close();
		
		return true;
	}


    /**
     * Method to update synced status after successful transaction of request to server
     * @param event     : Event in String format
     * @param created   : Time of event Creation
     * @param syncedat  : Synced Time
     */
    public boolean updateSynced(String event, long created,long syncedat)
    {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(GGEventEntry.SYNCEDAT, syncedat);
        values.put(GGEventEntry.QUEUED, 0);

        // The event text is bound through the argument array. Since (event, createdat) is unique,
        // this matches at most one row.
        String where = GGEventEntry.EVENT +"=? AND " +
                GGEventEntry.CREATEDAT +"='" + created + "' AND " +
                GGEventEntry.SYNCEDAT + "='" + "0'" ;

        db.update(GGEventEntry.TABLE, values, where, new String[]{event});
        GGLogger.getLogger().i("[17.0.3] DeathStarDB syncing event: "+event+" syncedat: "+syncedat);
        db.close();

        return true;
    }


    /**
     * Method to increment the tries count of sync operation
     * @param id    : ID of row value
     * @param created : Time of creation
     */
	public boolean updateSyncEventTries(int id, long created)
	{
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// The increment happens inside SQL, so reading and writing tries is a single statement.
		String countQuery="UPDATE "+GGEventEntry.TABLE+
						" SET "+GGEventEntry.TRIES+"="+GGEventEntry.TRIES+"+1 "+
						" WHERE "+GGEventEntry._ID+"="+id+
						" AND "+GGEventEntry.CREATEDAT+"="+created;
		
		db.execSQL(countQuery);
        GGLogger.getLogger().i("[17.0.4] DeathStarDB incrementing tries with id: "+id+" createdat: "+ created);
		db.close();
		
		return true;
	}

	/**
	 *	Method to count the events.
	 */

	public int getCount(String event, int created)
	{
		// Counts every row in the table.
		String countQuery = "SELECT * from "+GGEventEntry.TABLE;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;

		
	}

    /**
     * Method to get a rows which are not synced.
     */
	public boolean getAllEventsNotSynced()
	{
		String countQuery = "SELECT * from "+GGEventEntry.TABLE +" WHERE "+GGEventEntry.SYNCEDAT+"=NULL";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		cursor.moveToFirst();
		cursor.close();
		db.close();
		return true;
	}
	/**
	 *	Method : Events to log from db
	 */

	
	public boolean getAllEvents()
	{
		String countQuery = "SELECT * from "+GGEventEntry.TABLE;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		cursor.moveToFirst();
		db.close();

        int count = cursor.getCount();
        
		// Logs one line per row with its id, timestamps, tries, event and queued flag.
		for (int i = 0; i < count; i++)
		{	
			int id = cursor.getInt(cursor.getColumnIndex(GGEventEntry._ID));
			long created = cursor.getLong(cursor.getColumnIndex(GGEventEntry.CREATEDAT));
			long synced = cursor.getLong(cursor.getColumnIndex(GGEventEntry.SYNCEDAT));
			int tries = cursor.getInt(cursor.getColumnIndex(GGEventEntry.TRIES));
			String event = cursor.getString(cursor.getColumnIndex(GGEventEntry.EVENT));
            int queued = cursor.getInt(cursor.getColumnIndex(GGEventEntry.QUEUED));

			String all = id+" created:"+created+" synced:"+synced+" count:"+tries+" event:"+event+" queued:"+queued;
            GGLogger.getLogger().i(all);
			cursor.moveToNext();
		}
		cursor.close();

        return true;
	}


    /**
     * Method to get the events to sync and mark them as queued
     * @param type      : type of listing of events
     * @param after     : time
     * @param before    : time
     */
	public ArrayList<SyncObject> getDeathStarSyncEvents(String type, long after, long before) {
		String countQuery = null;
		
		// Both bounds are exclusive. "all" takes every unqueued row in the range whether synced or
		// not, and "notsynced" also requires syncedat 0.
		if(type.equals("all"))
		{
			countQuery = "SELECT * from "+GGEventEntry.TABLE +
				" WHERE (("+GGEventEntry.CREATEDAT+">"+after+") AND ("+GGEventEntry.CREATEDAT + " < " +before+") AND (" +GGEventEntry.QUEUED+"='0'))"; 
		}
		else if(type.equals("notsynced"))
		{
			countQuery = "SELECT * from "+GGEventEntry.TABLE +
					" WHERE (("+GGEventEntry.CREATEDAT+">"+after+") AND ("+GGEventEntry.CREATEDAT + " < " +before+") AND "+GGEventEntry.SYNCEDAT+"='0' AND " +GGEventEntry.QUEUED+"='0') ";
		}

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		cursor.moveToFirst();

        int count = cursor.getCount();
		ArrayList<SyncObject> arrayRet = new ArrayList<SyncObject>();
		
		for (int i = 0; i < count; i++)
		{	
			int id = cursor.getInt(cursor.getColumnIndex(GGEventEntry._ID));
			long created = cursor.getLong(cursor.getColumnIndex(GGEventEntry.CREATEDAT));
			long synced = cursor.getLong(cursor.getColumnIndex(GGEventEntry.SYNCEDAT));
			int tries = cursor.getInt(cursor.getColumnIndex(GGEventEntry.TRIES));
			String event = cursor.getString(cursor.getColumnIndex(GGEventEntry.EVENT));
			String extras = cursor.getString(cursor.getColumnIndex(GGEventEntry.EXTRAS));

			String all ="TOSYNC"+ id+" created:"+created+" synced:"+synced+" count:"+tries+" event:"+event+" queue:"+cursor.getString(cursor.getColumnIndex(GGEventEntry.QUEUED));
            GGLogger.getLogger().i(all);
			
			SyncObject syncObject = new SyncObject(id,event,created,synced,tries,extras);
			
			String updateQueue = "UPDATE "+GGEventEntry.TABLE+
					" SET "+GGEventEntry.QUEUED+"=1 "+
					" WHERE "+GGEventEntry._ID+"="+id;
			
			// Each row is marked queued=1 before the list is returned, so the next timer tick will
			// not return it again.
			ContentValues cv = new ContentValues();
			cv.put(GGEventEntry.QUEUED, 1);
			String where = GGEventEntry._ID+"="+id;
			db.update(GGEventEntry.TABLE, cv, where, null);
			
			
			arrayRet.add(syncObject);
			cursor.moveToNext();
		}	
		cursor.close();
		db.close();
		
		
		return arrayRet;
	}
	
	
	
	//only for deathstar manager
	public int clearDeathStar(String type,long after,long before)
	{
		String countQuery = null;
				
		// "all" deletes every row in the exclusive createdat range. "synced" deletes only rows
		// with a nonzero syncedat and leaves unsent ones.
		if(type.equals("all"))
		{
			countQuery = "DELETE from "+GGEventEntry.TABLE +
				" WHERE (("+GGEventEntry.CREATEDAT+">"+after+") AND ("+GGEventEntry.CREATEDAT + " < " +before+"))"; 
		}
		else if(type.equals("synced"))
		{
			countQuery = "DELETE from "+GGEventEntry.TABLE +
					" WHERE (("+GGEventEntry.CREATEDAT+">"+after+") AND ("+GGEventEntry.CREATEDAT + " < " +before+") AND "+GGEventEntry.SYNCEDAT+"!=0) ";
		}

		
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(countQuery);
		
		db.close();
		// Returns 1 regardless of how many rows were deleted.
		return 1;
	}
	
	
	/**
	 * Releases every queued row at once. DeathStarManager calls this when new settings arrive, so
	 * rows still flagged can be offered again.
	 */
	public boolean updateQueueToDefault()
	{
			
		
		SQLiteDatabase db = this.getWritableDatabase();
		String countQuery = "UPDATE "+GGEventEntry.TABLE+" SET "+GGEventEntry.QUEUED+"= '0'";
				
		db.execSQL(countQuery);


		db.close();
		return true;
	}
	
	
	/**
	 * Releases one row, matched by id and createdat, so a later sync tick can offer it again.
	 */
	public boolean updateSpecificQueueToDefault(int id, long created)
	{
		
		SQLiteDatabase db = this.getWritableDatabase();
		String countQuery = "UPDATE "+GGEventEntry.TABLE+
				" SET "+GGEventEntry.QUEUED+"= '0'"+
				" WHERE "+GGEventEntry._ID+"="+id+
				" AND "+GGEventEntry.CREATEDAT+"="+created;
		
		db.execSQL(countQuery);
        GGLogger.getLogger().i("[17.0.4] DeathStarDB incrementing tries with id: "+id+" createdat: "+ created);
		db.close();
		
		return true;
	}

	
	
}
