/*
 * Keeps a small SQLite record of which theme ids have been installed and when, so the caller can
 * find the current theme and prune old ones. setCurrentTheme writes a row stamped with the current
 * time. getCurrentTheme and cleanData both read the rows newest first. cleanData deletes the
 * directory of each theme beyond the two newest and then its row. Readers take the id as column 0
 * of SELECT *, so the column order in onCreate matters.
 */
package com.greedygame.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public  class DatabaseHandler extends SQLiteOpenHelper {

  // All Static variables
  // Database Version
  private static final int DATABASE_VERSION = 1;

  // Database Name
  private static final String DATABASE_NAME = "cacheManager";

  // Theme table name
  private static final String TABLE_THEME = "theme";

  // Theme table column names
  private static final String THEME_ID = "id";
  /**
   * Holds Unix time in whole seconds, the only sort key for choosing the current theme; two rows
   * written within the same second have no defined order between them.
   */
  private static final String THEME_TIMESTAMP = "timestamp";

  public DatabaseHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  // Creating Tables
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // id is declared first, which is why getCurrentTheme and cleanData can read it with
    // getString(0).
    String CREATE_THEME_TABLE = "CREATE TABLE " + TABLE_THEME + "("
            + THEME_ID + " INTEGER PRIMARY KEY," + THEME_TIMESTAMP + " INTEGER"
            + ")";
    db.execSQL(CREATE_THEME_TABLE);
  }

  /**
   * Any version change discards every stored theme row and starts with an empty table.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Drop older table if existed
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEME);

    // Create tables again
    onCreate(db);
  }

  /**
   * Create, read and delete operations on the theme table
   */
  public void setCurrentTheme(int theme_id)
  {
    // Replaces any row for this id with a fresh one. The delete is needed because id is the
    // primary key, so inserting an existing id would fail. It also makes a re-selected theme the
    // newest again.
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();

    long unixTime = System.currentTimeMillis() / 1000L;
    values.put(THEME_ID, theme_id);
    values.put(THEME_TIMESTAMP, unixTime);

    // remove existing record
      db.delete(TABLE_THEME, THEME_ID + " = ?",
              new String[] { String.valueOf(theme_id) });
    // insert
    db.insert(TABLE_THEME, null, values);
    db.close(); // Closing database connection
  }

  /**
   * Returns the id of the row with the largest timestamp, or -1 when the table is empty.
   */
  public int getCurrentTheme()
  {
    String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY "+THEME_TIMESTAMP+" DESC";

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    int theme_id = -1;
    if (cursor.moveToFirst())
    {
      theme_id = Integer.parseInt(cursor.getString(0));
    }
    cursor.close();
    return theme_id;
  }

  // Keeps the two most recent themes and removes the files and records of older ones
  public void cleanData(String dir)
  {
    String selectQuery = "SELECT  * FROM " + TABLE_THEME + " ORDER BY "+THEME_TIMESTAMP+" DESC";
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    int total = cursor.getCount();
    // With five rows, deletable gets three slots and the loop visits cursor positions 2, 3 and 4,
    // which are the third-newest to the oldest.
    if(total > 2)
    {
      String[] deletable = new String[total - 2];
      Log.i("GreedyGame","data more than 2");
      // Position 2 skips the two newest rows, which are always kept.
      if (cursor.moveToPosition(2))
      {
        int index = 0;
        do
        {
          String theme_id = cursor.getString(0);
          File extFile = new File(dir+"/"+theme_id);
          Log.i("GreedyGame","Attempt delete "+ extFile+" | "+theme_id );
          if(extFile.exists())
          {
            // Only one level of children is removed; if a child is itself a non-empty directory,
            // the later delete of extFile fails.
            if(extFile.isDirectory()){
              String[] children = extFile.list();
              for (int k = 0; k < children.length; k++) {
                File c = new File(extFile, children[k]);
                Boolean isC = c.delete();
                Log.i("GreedyGame", ">Deleted  " + c + " " + isC);
              }
            }
            // The id is queued for row removal only if its directory is actually gone; a theme
            // with no directory on disk keeps its row.
            if(extFile.delete())
            {
              Log.i("GreedyGame", "Deleted  "+extFile);
              deletable[index++] = theme_id;
            }
          }
        } while (cursor.moveToNext());
        // Rows are deleted after the cursor loop ends, so the result set being walked is not
        // changed mid-iteration.
        for (int d = 0; d < index; d++) {
          db.delete(TABLE_THEME, THEME_ID + " = ?", new String[] { deletable[d] });
        }
      }
    }
    cursor.close();
  }

  /**
   * Afterwards getCurrentTheme returns -1 until setCurrentTheme is called again.
   */
  public void emptyThemeTable()
  {
    SQLiteDatabase db = this.getWritableDatabase();
    // remove all record
    db.delete(TABLE_THEME, null,null);
    db.close(); // Closing database connection
  }
}
