package com.greedygame.android.ads_native;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.helper.Utilities;

import java.io.File;
import java.io.IOException;

/**
 *  DatabaseHandler class for managing database queries
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	// All Static variables'
	
	private static final int DATABASE_VERSION = 11;
	/**
	 * A change of DATABASE_VERSION triggers onUpgrade, which drops all task and theme records.
	 */
	private static final String DATABASE_NAME = "cacheManager";
	
	// table names
	private static final String TABLE_THEME = "theme";
	private static final String TABLE_TASK = "task_table";
	
	// id
	private static final String TASK_ID = "task_id";
	
	// col id
	private static final String THEME_ID = "theme_id";
	
	// col last update
	private static final String THEME_LAST_UPDATE = "theme_last_update";
	
	// col timestamp
	private static final String THEME_TIMESTAMP = "timestamp";

	
	
	public DatabaseHandler(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String CREATE_THEME_TABLE = "CREATE TABLE " + TABLE_THEME + "(" + THEME_ID + " TEXT PRIMARY KEY, "
				+  THEME_LAST_UPDATE + " INTEGER, " + THEME_TIMESTAMP + " TEXT " + ")";
		db.execSQL(CREATE_THEME_TABLE);
		
		String CREATE_TASK_TABLE = "CREATE TABLE " + TABLE_TASK + "(" + TASK_ID + " INTEGER PRIMARY KEY " + ")"; 
		db.execSQL(CREATE_TASK_TABLE);

	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Nothing is migrated: every version change starts with empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEME);
		
		onCreate(db);
		
	}
	
	
	/**
	 * Check the task if its done.
	 *
	 * @param id the id
	 * @return true, if successful
	 */
	public boolean isTaskDone(int id) {
		
		String selectQuery = "SELECT * FROM " + TABLE_TASK + " WHERE " + TASK_ID + " =? ";
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
		
		// The task counts as done when at least one row has this id.
		int count = cursor.getCount();
		cursor.close();
		db.close();
		if (count > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Register the task in the database.
	 *
	 * @param id the id
	 */
	public void registerTask(int id) {
		
		// Prevent repetitive task ids
		if (!isTaskDone(id)) {
			
			// Save the task in the database
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(TASK_ID, id);
			
			db.insert(TABLE_TASK, null, values);
			db.close();
		}
		
	}
	
	
	/**
	 * Delete followed by insert keeps exactly one row per theme_id, with a fresh timestamp, so the
	 * most recently set theme sorts first.
	 */
	public void setCurrentTheme(String theme_id, int last_update) {
		
		Utilities.LogD("Set current theme " + theme_id);
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// This is whole seconds, so 5250 ms gives 5.
		long unixTime = System.currentTimeMillis() / 1000L;
		
		values.put(THEME_ID, theme_id);
		values.put(THEME_LAST_UPDATE, last_update);
		// The timestamp column has TEXT affinity, so values are stored and ordered as strings.
		// That matches numeric order only while they have the same number of digits.
		values.put(THEME_TIMESTAMP, unixTime);
		
		// Prevent similar entry
		db.delete(TABLE_THEME, "theme_id = ?", new String[] { theme_id });
	
		db.insert(TABLE_THEME, null, values);
		db.close();
		
		// Pruning runs after the insert, so the new theme is among the two kept.
		cleanData();
	}
	
	public String getCurrentTheme() {
		
		String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY " + THEME_TIMESTAMP + " DESC";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		String theme_id = null;

		if (cursor.moveToFirst()) {
			// Pick the first occurrence (db sorted by timestamp)
			theme_id = cursor.getString(0);
		}
		
		cursor.close();
		db.close();
		
		return theme_id;
		
	}
	
	/**
	 * Returns 0 for a null id or an id with no row.
	 */
	public int getThemeUpdateEpoch(String theme_id) {
		
		int theme_update_epoch = 0;
		
		if(theme_id != null) {
		
			String selectQuery = "SELECT  * FROM " + TABLE_THEME + " WHERE " + THEME_ID + " =? ";
			
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { theme_id });
			
			if (cursor.moveToFirst()) {
				// Last update number resides in index 1
				theme_update_epoch = cursor.getInt(1);
			}
			
			cursor.close();
			db.close();
		
		}
		
			return theme_update_epoch;
	
	}
	
	/**
	 * Cleans up the old themefile, leaving only the last two.
	 */
	private void cleanData() {
		
		String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY " + THEME_TIMESTAMP + " DESC";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		int count = cursor.getCount();
		String themes[] = null;
		// Free the space if there are more than 2 themes in the storage
		if (count > 2) {
			
			// For example, 5 rows give 3 slots for the older themes past the newest two.
			themes = new String[count - 2];
			Utilities.LogD("data more than 2");
			// Position 2 skips the two newest rows.
			if (cursor.moveToPosition(2)) {
				int i = 0;
				do {
					
					String theme_id = cursor.getString(0);
					File extFile = new File(GreedyGlobals.getInstance().getThemeLocalPath(theme_id));
					
					Utilities.LogD("Attempt delete " + extFile + " | " + theme_id);
					boolean isRemoved = false;
					try {
						
						Utilities.delete(extFile);
						isRemoved = true;
					} catch(IOException e) {
						
						e.printStackTrace();
						isRemoved = false;
					}
					
					// When a file delete fails, its slot stays null and its row is kept, so the
					// next cleanup tries it again.
					if (isRemoved)
						themes[i++] = theme_id;
				
				} while (cursor.moveToNext()); // move towards the end of the cursor
			}
			
			if (Utilities.isDebug()) {
				
				// Display all the removed theme from the machine 
				for (int i = 0; i < themes.length; i++) {
					
					Utilities.LogD("Removing theme with id " + themes[i]);
				}
			}
			// One delete per removed theme, the statement binds a single id
			for (String removedTheme : themes) {
				if (removedTheme != null)
					db.delete(TABLE_THEME, "theme_id = ?", new String[] { removedTheme });
			}
			
		}
		
		cursor.close();
		db.close();
		
	}
	
	/**
	 * Delete all the entry from the theme table.
	 */
	public void emptyThemeTable() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Removes every theme row but leaves the theme files on disk.
		db.delete(TABLE_THEME, null, null);
		db.close();
		
	}
	
}
