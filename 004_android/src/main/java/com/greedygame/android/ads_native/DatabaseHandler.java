/*
 * Keeps a local SQLite store, "cacheManager", with three tables: themes with update epoch and save
 * time, requirement key/value/type rows, and IDs of completed tasks. Every public method opens a
 * writable database, runs its query, then closes the cursor and the database, so no connection is
 * held between calls. setCurrentTheme replaces the row for one theme, stamps it with the current
 * Unix seconds, then calls cleanData. cleanData keeps the two newest themes and deletes older ones
 * along with their local files. Requirements are replaced as a whole set, and any schema upgrade
 * drops and recreates all three tables.
 */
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
import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "cacheManager";
	/**
	 * Raising this number runs onUpgrade, which discards every stored theme, requirement and task.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String TABLE_THEME = "theme";
	private static final String THEME_ID = "theme_id";
	private static final String THEME_LAST_UPDATE = "theme_last_update";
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
		// theme_id is the primary key, so each theme has at most one row; timestamp holds the Unix
		// seconds written by setCurrentTheme.
		String CREATE_THEME_TABLE = "CREATE TABLE " + TABLE_THEME +"("+THEME_ID+ " TEXT PRIMARY KEY,"  + THEME_LAST_UPDATE + " INTEGER,"+ THEME_TIMESTAMP + " TEXT )";
		db.execSQL(CREATE_THEME_TABLE);
		// This table has no key, so duplicates are possible; rows are read back by position as
		// key, value, type.
		String CREATE_REQUIREMENT_TABLE = "CREATE TABLE " + TABLE_REQUIREMENT +"("+REQUIREMENT_KEY+ " TEXT,"  + REQUIREMENT_VALUE + " TEXT,"+ REQUIREMENT_TYPE + " TEXT )";
		db.execSQL(CREATE_REQUIREMENT_TABLE);
		String CREATE_TASK_TABLE = "CREATE TABLE " + TABLE_TASK +"("+TASK_ID+ " INTEGER PRIMARY KEY )";
		db.execSQL(CREATE_TASK_TABLE);
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUIREMENT);
		// Create tables again
        onCreate(db);

	}
	/***
	 * 
	 * @param id Task ID
	 * @return true if this task has been done before.
	 */
	public boolean isTaskDone(int id){
	 	// The ID is bound as a string argument; any matching row means the task is done.
	 	String selectQuery = "SELECT * FROM "+TABLE_TASK + " WHERE "+ TASK_ID + " =? ";
	 	int ret = 0;
	 	SQLiteDatabase db = this.getWritableDatabase();
	 	Cursor cursor = db.rawQuery(selectQuery, new String[]{""+id});
	 	ret = cursor.getCount();
	 	cursor.close();
	 	db.close();
		return ret > 0?true:false;
	}
	/***
	 * Add task done in Database
	 * @param id Task ID
	 */
	public void registerTask(int id){		
		// Checking first keeps the insert from hitting the primary key twice; isTaskDone opens and
		// closes its own connection before this one opens.
		if(!isTaskDone(id)){
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
	        values.put(TASK_ID, id);
	        db.insert(TABLE_TASK, null, values);
	        db.close(); // Closing database connection
		}		
	}
	/***
	 * 
	 * @param req Requirement keys
	 */
	public void setRequirement(ArrayList<RequirementItem> req){
		SQLiteDatabase db = this.getWritableDatabase();
		// The delete runs before the null check, so passing null or an empty list clears all
		// stored requirements.
		db.delete(TABLE_REQUIREMENT, null,null);	
		if(req == null || req.isEmpty())
			return;
        for(int i = 0; i < req.size(); i++){
        	RequirementItem item = req.get(i);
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
	/***
	 * 
	 * @return Requirements in DB.
	 */
	public RequirementItem[] getRequirement(){
		String selectQuery = "SELECT  * FROM " + TABLE_REQUIREMENT;	 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        // The array is sized from the row count, and columns 0, 1 and 2 follow the create order
        // key, value, type.
        RequirementItem[] req_arr = new RequirementItem[count];
        int i = 0;
        String k;
        String v;
        String t;
        if(count > 0){
	        while(cursor.moveToNext()){
	        	k = cursor.getString(0);
	        	v = cursor.getString(1);
	        	t = cursor.getString(2);
	        	req_arr[i] = new RequirementItem(k,v,t);	            
	            i++;
	        } 
        }
        cursor.close();
        db.close();
		return req_arr;
	}
	public void setCurrentTheme(String theme_id, int last_update){	
		Utilities.LogD("Set current theme " + theme_id);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Milliseconds divided by 1000 give whole Unix seconds, which order themes in
		// getCurrentTheme and cleanData.
		long unixTime = System.currentTimeMillis() / 1000L;
        values.put(THEME_ID, theme_id);
        values.put(THEME_LAST_UPDATE, last_update);
        values.put(THEME_TIMESTAMP, unixTime);
        // Deleting then inserting acts as an upsert and refreshes the timestamp, so this theme
        // becomes the newest.
        db.delete(TABLE_THEME, THEME_ID + " = ?",
                new String[] { theme_id });

         // Inserting Row        
        db.insert(TABLE_THEME, null, values);
        db.close(); // Closing database connection
        // Pruning runs after this connection is closed; cleanData opens its own.
        cleanData();
	}
	
	public String getCurrentTheme(){
		// The newest row comes first; the method returns null when the table is empty.
		String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY " + THEME_TIMESTAMP + " DESC";        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        String theme_id = null;
        if (cursor.moveToFirst()) {
            theme_id = cursor.getString(0);
                       
        }
        cursor.close();
        db.close();
        return theme_id;
	}
	/**
	 * Returns 0 when the ID is null or has no row; column 1 is theme_last_update.
	 */
	public int getThemeUpdateEpoch(String theme_id){
		int theme_update_epoch = 0;
		if(theme_id != null){
			String selectQuery = "SELECT  * FROM " + TABLE_THEME + " WHERE "+THEME_ID+" =? ";        
	        SQLiteDatabase db = this.getWritableDatabase();
	        Cursor cursor = db.rawQuery(selectQuery, new String[]{theme_id});
	        if (cursor.moveToFirst()) {
	        	theme_update_epoch = cursor.getInt(1);
	                       
	        }
	        cursor.close();
	        db.close();
		}
		return theme_update_epoch;
	}
	// Keeps the two newest themes and removes the older ones with their local files
	private void cleanData(){
		String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY " + THEME_TIMESTAMP + " DESC";        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        String[] id_args = null;
        if(count > 2){
        	// With 5 themes, id_args gets 3 slots, and the cursor starts at position 2, the third
        	// newest, and walks to the oldest.
        	id_args = new String[count-2];
        	Utilities.LogD("data more than 2");
	        if (cursor.moveToPosition(2)) {
	            int i = 0;
	        		do{
	        			String theme_id = cursor.getString(0);
	        			File extFile = new File(GreedyGlobals.getInstance().getThemeLocalPath(theme_id));
	        			Utilities.LogD("Attempt delete " + extFile + " | " + theme_id); 
	        			boolean isRemoved = false;
	        			try{
	        				Utilities.delete(extFile);
	        				isRemoved = true;
	        			}catch(IOException e){
	        				e.printStackTrace();	        				
	        			}
	        			// Only themes whose files were deleted without an IOException get an ID;
	        			// failed ones leave null slots and keep their rows.
	        			if(isRemoved){	        				
	        				id_args[i++] = theme_id;
	        			}
	                                       
	                }while (cursor.moveToNext());
	            }
	        if(Utilities.isDebug()){
	        	for(int i = 0; i < id_args.length; i++)
	        		Utilities.LogD("Removing theme with id " + id_args[i]);
	        }
	        ArrayList<String> del_args = new ArrayList<String>();
	        String placeholders = "";
	        // Null slots are skipped, so with one failed delete out of three the clause becomes IN
	        // (?,?) with two IDs.
	        for(int i = 0; i < id_args.length; i++){
	        	if(id_args[i] != null){
	        		placeholders += del_args.isEmpty() ? "?" : ",?";
	        		del_args.add(id_args[i]);
	        	}
	        }
	        db.delete(TABLE_THEME, THEME_ID + " IN (" + placeholders + ")", del_args.toArray(new String[del_args.size()]));
	      }
        cursor.close();
        db.close();
	}
	/**
	 * Clears every theme row but leaves the themes' local files in place.
	 */
	public void emptyThemeTable(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_THEME, null,null);	
        db.close(); // Closing database connection
	}
}
