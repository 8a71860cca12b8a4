/*
 * Keeps a small SQLite cache in three tables: themes with the time each was last set, the campaign
 * requirement list, and ids of tasks already done. Every public method opens the writable
 * database, does its work and closes it again, so no connection is held between calls. Setting the
 * current theme stamps it with the current time and then prunes the table, removing the local
 * files of all but the two newest themes before their rows. The requirement table is replaced
 * wholesale on each set and read back in stored order.
 */
package com.greedygame.android.NativeAds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.Helper.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DatabaseHandler extends SQLiteOpenHelper{
	/**
	 * Raising this version makes onUpgrade drop and recreate all three tables, losing cached
	 * themes, requirements and task ids.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "cacheManager";
	private static final String TABLE_THEME = "theme";
	private static final String THEME_ID = "theme_id";
	private static final String THEME_TIMESTAMP = "timestamp";
	private static final String TABLE_REQUIREMENT = "theme_requirement";
	private static final String REQUIREMENT_KEY = "requirement_key";
	private static final String REQUIREMENT_VALUE = "requirement_value";
	private static final String REQUIREMENT_TYPE = "requirement_type";
	private static final String TABLE_TASK = "task_table";
	private static final String TASK_ID = "task_id";	
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The theme id is the primary key, so each theme has at most one row; the timestamp column
		// holds Unix seconds.
		String CREATE_THEME_TABLE = 
				"CREATE TABLE " + TABLE_THEME 
				+ "("
				+ THEME_ID + " TEXT PRIMARY KEY" + ", "
				+ THEME_TIMESTAMP + " TEXT" 
				+ ")";
		db.execSQL(CREATE_THEME_TABLE);
		
		// Requirement rows have no key constraint, so duplicates are stored as given.
		// getRequirement reads the columns by position, in this key, value, type order.
		String CREATE_REQUIREMENT_TABLE = 
				"CREATE TABLE " + TABLE_REQUIREMENT 
				+ "("
				+ REQUIREMENT_KEY + " TEXT" + ", "
				+ REQUIREMENT_VALUE + " TEXT" + ", "
				+ REQUIREMENT_TYPE + " TEXT" 
				+ ")";
		db.execSQL(CREATE_REQUIREMENT_TABLE);
		
		String CREATE_TASK_TABLE = 
				"CREATE TABLE " + TABLE_TASK 
				+ "("
				+ TASK_ID + " INTEGER PRIMARY KEY" 
				+ ")";
		db.execSQL(CREATE_TASK_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
		
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEME);
		
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUIREMENT);
		
		// Create tables again
		onCreate(db);
	}
	
	/**
	 * Counts the rows matching the id and returns true when at least one exists.
	 */
	public boolean isTaskDone(int id) {
		String selectQuery = "SELECT * FROM " + TABLE_TASK + " WHERE " + TASK_ID + " =? ";
		
		SQLiteDatabase db = this.getWritableDatabase(); 
		Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(id)});
        int count = cursor.getCount();
		cursor.close();
		db.close();
		if (count > 0) { 
			return true;
		}
		return false;
	}
	
	/**
	 * Inserts the id only when isTaskDone finds none, so registering the same id twice leaves one
	 * row.
	 */
	public void registerTask(int id) {
		boolean isDone = isTaskDone(id);
		if (!isDone) {
			SQLiteDatabase db = this.getWritableDatabase(); 
			ContentValues values = new ContentValues();	
			values.put(TASK_ID, id);	
			db.insert(TABLE_TASK, null, values);
			db.close();
		}
	}
	
	/**
	 * Every stored requirement is deleted before the input is checked, so null or empty input just
	 * clears the table.
	 */
	public void setRequirement(RequirementItem[] req) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_REQUIREMENT, null, null);
		if (req == null || req.length == 0) {
			return;
		}
		
		// Each item becomes one row with its key, value and type as given, nulls included.
		for (int i=0; i<req.length; i++) {
			RequirementItem item = req[i];
			String k = item.getKey();
			String v = item.getValue();
			String t = item.getType();			
		 
	        ContentValues values = new ContentValues();
	        values.put(REQUIREMENT_KEY, k);
	        values.put(REQUIREMENT_VALUE, v);
	        values.put(REQUIREMENT_TYPE, t);
	        // Inserting Row
	        db.insert(TABLE_REQUIREMENT, null, values);
		}
       	
	    db.close(); // Closing database connection
	}
	
	/**
	 * The array is sized from the row count and filled in cursor order. With no rows it returns an
	 * empty array, not null.
	 */
	public RequirementItem[] getRequirement() {
		String selectQuery = "SELECT  * FROM " + TABLE_REQUIREMENT;	 
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    int count = cursor.getCount();
	    
	    RequirementItem[] items = new RequirementItem[count];
        int i = 0;
        
	    if (count > 0) {	
	    	while (cursor.moveToNext()) { 	        	
	    		// Columns are read by index, relying on the key, value, type order declared in
	    		// onCreate.
	    		String k = cursor.getString(0);
	    		String v = cursor.getString(1);
	    		String t = cursor.getString(2);
				items[i] = new RequirementItem(k, v, t);
				i++;
	        } 
	    }
	    cursor.close();
	    db.close();
	    
	    return items;
	}
	
	public void setCurrentTheme(String theme_id) {
		Utilities.LogD("Set current theme " + theme_id);
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// Converts milliseconds to Unix seconds; for example, 1000000000000 ms becomes 1000000000.
		long unixTime = System.currentTimeMillis() / 1000L;

        values.put(THEME_ID, theme_id);
        values.put(THEME_TIMESTAMP, unixTime);
        
        // Replace any existing row for this theme
        db.delete(TABLE_THEME, THEME_ID + " = ?", new String[] { theme_id });
        db.insert(TABLE_THEME, null, values);
        db.close(); // Closing database connection
        
        // Pruning runs after the new row is written, so the theme just set, having the latest
        // timestamp, is among the two kept.
        cleanData();
	}
	
	public String getCurrentTheme() {
		String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY " + THEME_TIMESTAMP + " DESC";	 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // Newest theme comes first
		String theme_id = null;
		
	    // Takes the id from the first row, or returns null when the table is empty.
	    if (cursor.moveToFirst()) {
	    	theme_id = cursor.getString(0);
	    }
	    cursor.close();
	    db.close();
	    return theme_id;
	}
	
	/**
	 * Deletes depth first, children before the directory itself, because a non-empty directory
	 * cannot be removed. Any failed delete, including one on a missing file, throws
	 * FileNotFoundException and stops the walk.
	 */
	void delete(File f) throws IOException {
	  if (f.isDirectory()) {
	    for (File c : f.listFiles())
	      delete(c);
	  }
	  if (!f.delete()) {
	    throw new FileNotFoundException("Failed to delete file: " + f);
	  }
	}
	
	private void cleanData() {
		String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY " + THEME_TIMESTAMP + " DESC";	 
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	    int count = cursor.getCount();
	    
	    String[] themes = null;
	    // Keeps the two newest rows. For example, with five themes, positions 2 to 4 are the three
	    // candidates, matching the array size of count-2.
	    if (count > 2) {
	    	themes = new String[count-2];
	    	Utilities.LogD("data more than 2");
		    int i=0;;
		    if (cursor.moveToPosition(2)) {
		    	do {
		    		boolean isRemoved = false;
		    		String theme_id = cursor.getString(0);
		    		// Each older theme's local folder is removed before its row. If the files
		    		// cannot be removed, the row stays and the theme is tried again on the next
		    		// prune.
		    		File extFile = new File(GreedyGlobals.getInstance().getThemeLocalPath(theme_id));
		    		Utilities.LogD("Attempt delete " + extFile + " | " + theme_id);
		    		try {
		    			delete(extFile);
		    			isRemoved = true;
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    			isRemoved = false;
		    		}
		    		 
		    		// Only removed ids are recorded, so slots after the last removed one stay
		    		// null.
		    		if (isRemoved) {
		    			themes[i++] = theme_id;
		    		}
		    	} while (cursor.moveToNext());
		    }
		    
		    if (Utilities.isDebug()) {
		    	for (i=0; i<themes.length; i++) {
		    		Utilities.LogD("Removing theme with id " + themes[i]);
		    	}
		    }
		    // After success removal of the file from system, clear from the db.
		    for (String removed : themes) {
		    	// Null slots stand for themes whose files were kept, so their rows are not
		    	// deleted.
		    	if (removed != null) {
		    		db.delete(TABLE_THEME, THEME_ID + " = ?", new String[] { removed });
		    	}
		    }
	    }
	    cursor.close();
	    db.close();
	}
	
	/**
	 * Clears every theme row without touching theme files on disk.
	 */
	public void emptyThemeTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_THEME, null, null);
		db.close();
	}
}
