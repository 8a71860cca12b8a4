/*
 * Keeps a local SQLite store for three kinds of data: a log of events waiting to be synced,
 * downloaded themes with their expiry, priority and offline flag, and float ad JSON stored per
 * theme and unit. A single lazily created instance serves the process, and the data methods get
 * the writable database through it, with most SQL text built by DungeonQueryHelper. Events move
 * through a hold flag: fetches only return rows whose queued is 0 and then set it to 1, while
 * dequeue and the sync updates set it back to 0. Theme deletions first clear float ads whose
 * theme_id equals the removed theme's theme_id-random_id.
 */
package com.greedygame.android.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.greedygame.android.adhead.BannerContent;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.helper.ThemesObject;
import com.greedygame.android.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DungeonMaster extends SQLiteOpenHelper {
    private static final String GGCORE_DB = "ggcore.db";
    private static final int GGCORE_VERSION = 20;
    /**
     * The shared instance, set once by getInstance.
     */
    private static DungeonMaster mDungeonMaster;

    // Id of the last event handed out for syncing; later fetches only return newer events
    private static int mLastFetchedValue = 0;

    /**
     * Creates the helper on the first call and reuses it after that; synchronized so that two
     * concurrent first calls cannot build two helpers. The database file path is logged on every
     * call.
     */
    public static synchronized DungeonMaster getInstance() {
        if (mDungeonMaster == null) {
            mDungeonMaster = new DungeonMaster();
        }
        Log.i("!!!!",GreedyGameAgent.getAppContext().getDatabasePath(GGCORE_DB).getAbsolutePath());
        return mDungeonMaster;
    }

    private DungeonMaster() {
        // Version 20 makes SQLiteOpenHelper call onCreate for a new file and onUpgrade when an
        // older file is found; no cursor factory is used.
        super(GreedyGameAgent.getAppContext(), GGCORE_DB, null, GGCORE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database is first created, building the event, theme and float ad
        // tables with the unique keys defined in DungeonQueryHelper.
        db.execSQL(DungeonQueryHelper.EVENT_LOG_CREATE_QUERY);
        db.execSQL(DungeonQueryHelper.THEMES_CREATE_QUERY);
        db.execSQL(DungeonQueryHelper.FLOATADS_CREATE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change throws away all stored events, themes and float ads and rebuilds an
        // empty schema; the transaction makes the drops and the recreate succeed or fail together.
        try{
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS eventlog");
            db.execSQL("DROP TABLE IF EXISTS themes");
            db.execSQL("DROP TABLE IF EXISTS floatads");
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }


    }


    /**
     * Copies the four fields out of the event into a new row and returns that row's id.
     */
    public long enqueue(DungeonInterface dungeonInterface) {
        return enqueue(dungeonInterface.getEventName(),
                dungeonInterface.getEventTime(),
                dungeonInterface.getExtras(),
                dungeonInterface.getOffline()
        );
    }

    /**
     * Sets the fetch cursor back to 0 so the next getEventsList can again return events of any id.
     */
    protected void resetLastFetched() {
        mLastFetchedValue = 0;
    }

    /**
     * New rows start with queued 1, so getEventsList does not return them until dequeue or
     * dequeueAll sets queued to 0. SQLiteDatabase.insert returns -1 rather than throwing when a
     * row is rejected, for example a second event with the same name and created_at, which breaks
     * UNIQUE(event, created_at).
     */
    private long enqueue(String event, long created, String extras, int offline) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("event", event);
        contentValues.put("created_at", created);
        contentValues.put("extras", extras);
        contentValues.put("queued", 1);
        contentValues.put("is_offline", offline);
        long id = db.insert("eventlog", null, contentValues);
        Logger.getLogger().d("[11.4.1] DeathStar inserting event : " + event + " created : " + created);
        return id;
    }

    /**
     * Releases every event at once by setting queued to 0 on all rows, which makes them eligible
     * for any later fetch whose id filter allows them.
     */
    public void dequeueAll() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(DungeonQueryHelper.DEQUEUE_ALL_QUERY);
            db.setTransactionSuccessful();
            Logger.getLogger().d("[11.4.2] DeathStar dequeue all entries ");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Releases one event by id so it can be fetched again; no explicit transaction is used.
     */
    public void dequeue(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DungeonQueryHelper.getDequeueQuery(id));
        Logger.getLogger().d("[11.4.3] DeathStar dequeued entry with id: " + id);
    }

    /**
     * Records the sync time first and then releases the row.
     */
    public void updateSyncedAndDequeue(long id, long syncedAt) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("synced_at", syncedAt);
        // The synced_at='0' condition keeps the first sync time: a second call for an id that is
        // already synced leaves synced_at unchanged but still dequeues the row.
        db.update("eventlog",
                contentValues,
                "_id" + "=" + id + " AND " + "synced_at" + "='0'",
                null
        );
        dequeue(id);
        Logger.getLogger().i("[11.4.4] DeathStar syncing ID :" + id + " syncedAt: " + syncedAt);
    }

    /**
     * Batch form: one UPDATE sets synced_at and queued 0 for every listed id inside a transaction,
     * overwriting any synced_at already stored.
     */
    public void updateSyncedAndDequeue(List<Integer> eventIds, long syncedAt) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(DungeonQueryHelper.getSyncingAndDequeueQuery(eventIds, syncedAt));
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds one to the tries counter of a single event, so 2 becomes 3; getEvent reads the count
     * back.
     */
    public void updateTries(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DungeonQueryHelper.incrementTriesCount(id));
        Logger.getLogger().d("[11.4.5] DeathStar incrementing tries with id: " + id);
    }

    /**
     * Maps the row the cursor is on to an EventObject, so the cursor must already be positioned.
     * is_offline 1 becomes true and any other value becomes false.
     */
    private EventObject getEvent(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        long created = cursor.getLong(cursor.getColumnIndex("created_at"));
        long synced = cursor.getLong(cursor.getColumnIndex("synced_at"));
        int count = cursor.getInt(cursor.getColumnIndex("tries"));
        String event = cursor.getString(cursor.getColumnIndex("event"));
        String extras = cursor.getString(cursor.getColumnIndex("extras"));
        int offline = cursor.getInt(cursor.getColumnIndex("is_offline"));
        boolean offlineBoolean = offline == 1;
        return new EventObject(id, event, created, synced, count, extras, offlineBoolean);
    }

    /**
     * Returns up to batchSize events created strictly between after and before, with queued 0 and
     * an id above the stored fetch cursor. Each returned row is set to queued 1, so later fetches
     * skip it until it is released.
     */
    public ArrayList<EventObject> getEventsList(int type, long after, long before, int batchSize) {

        String evenListQuery = DungeonQueryHelper.getEventsListQuery(type, after, before, batchSize, mLastFetchedValue);
        SQLiteDatabase db = getWritableDatabase();
        // The reads and the queued updates share one transaction, so the whole batch is marked
        // together.
        db.beginTransaction();

        Cursor cursor = db.rawQuery(evenListQuery, null);
        cursor.moveToFirst();
        ArrayList<EventObject> eventsList = new ArrayList<>();

        // Counting rows after moveToFirst visits each row once; with zero rows the loop body never
        // runs.
        for (int i = 0; i < cursor.getCount(); i++) {

            EventObject eventObject = getEvent(cursor);
            ContentValues cv = new ContentValues();
            cv.put("queued", 1);
            db.update("eventlog", cv, "_id" + "=" + eventObject.getId(), null);
            eventsList.add(eventObject);
            cursor.moveToNext();
        }
        // Moves the fetch cursor to the id of the last row in the batch: a batch ending with id 42
        // makes the next fetch ask for _id > 42. An empty batch leaves the cursor unchanged.
        if (eventsList.size() > 0) {
            mLastFetchedValue = eventsList.get(eventsList.size() - 1).getId();
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        Logger.getLogger().i("[11.4.6] DeathStar creating events for syncing: ");
        cursor.close();
        return eventsList;
    }

    //-----------------------------------------theme table methods

    public void addTheme(ThemesObject themesObject) {
        // A theme without an id is skipped and nothing is written.
        if (TextUtils.isEmpty(themesObject.getThemeID()))
            return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("theme_id", themesObject.getThemeID());
        contentValues.put("random_id", themesObject.getRandomID());
        contentValues.put("expiry", themesObject.getExpiryAt());
        contentValues.put("priority", themesObject.getPriority());
        contentValues.put("offline", themesObject.getOffline());
        contentValues.put("path", themesObject.getPath());
        // A row that repeats an existing theme_id, random_id and path breaks the unique key, and
        // the -1 that insert returns is ignored here.
        db.insert("themes", null, contentValues);

        Logger.getLogger().i("[11.4.7] Inserting theme : " + themesObject.getThemeID() + " randomID " + themesObject.getRandomID() + " expiry " + themesObject.getExpiryAt() + "priority" + themesObject.getPriority() + " Offline" + themesObject.getOffline());
    }

    /**
     * SELECT EXISTS yields a single row holding 1 when a theme with exactly these three values is
     * stored, and 0 otherwise.
     */
    public boolean isThemeCached(String themeId, String randomId,String path) {
        Logger.getLogger().i("[11.4.8] ThemesDB : Checking if already cached");
        boolean isCached = false;
        String isThemesQuery = DungeonQueryHelper.getThemeCachedQuery(themeId, randomId,path);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(isThemesQuery, null);
        if (cursor.moveToFirst()) {
            isCached = (cursor.getInt(0) == 1);
        }
        cursor.close();
        return isCached;
    }

    /**
     * Deletes every theme whose expiry is below ts, together with its float ads.
     */
    public void deleteExpiredThemes(long ts) {
        Logger.getLogger().i("[11.4.9] Deleting expired themes");
        String expiredThemes = DungeonQueryHelper.getExpiredThemesQuery(ts);
        Cursor cursor = getWritableDatabase().rawQuery(expiredThemes, null);
        cursor.moveToFirst();

        // Float ads are removed first, while the expired theme rows can still supply theme_id and
        // random_id: theme_id abc with random_id 7 clears the float ads stored under abc-7.
        for (int i = 0; i < cursor.getCount(); i++) {
            String expiredFloatThemes = DungeonQueryHelper.getExpiredFloats(cursor.getString(cursor.getColumnIndex("theme_id")) + "-" + cursor.getString(cursor.getColumnIndex("random_id")));
            getWritableDatabase().execSQL(expiredFloatThemes);
            cursor.moveToNext();
        }
        cursor.close();
        // Uses the same expiry bound as the select above, so it removes the themes whose float ads
        // were just cleared.
        String deleteExpiredThemesQuery = DungeonQueryHelper.getDeleteExpiredThemesQuery(ts);
        getWritableDatabase().execSQL(deleteExpiredThemesQuery);
        Logger.getLogger().d("[11.4.10] Expired themes deleted");
    }

    /**
     * Deletes themes by row _id. The ids are written unchanged into an IN list, and float ads are
     * not touched.
     */
    public void deleteThemes(List<String> themeIDList) {
        String deleteThemeQuery = DungeonQueryHelper.getDeleteThemeQuery(themeIDList);
        executeQuery(deleteThemeQuery);
    }

    /**
     * Looks up the theme by row id, clears its float ads under the theme_id-random_id key, and
     * then deletes the row. An unknown id does nothing.
     */
    public void deleteTheme(int themeID) {
        String themeDetails = DungeonQueryHelper.getThemeQuery(themeID);
        Cursor cursor = getWritableDatabase().rawQuery(themeDetails, null);
        if (cursor.moveToFirst()) {
            String deleteExpiredFloat = DungeonQueryHelper.getExpiredFloats(cursor.getString(cursor.getColumnIndex("theme_id")) + "-" + cursor.getString(cursor.getColumnIndex("random_id")));
            getWritableDatabase().execSQL(deleteExpiredFloat);
            String deleteThemeQuery = DungeonQueryHelper.getDeleteThemeQuery(themeID);
            executeQuery(deleteThemeQuery);
        }
        cursor.close();
    }

    /**
     * Finds themes with this theme_id and random_id but a path different from the given one, then
     * deletes only the first such row and its float ads.
     */
    public void deleteTheme(String themeID, String randomID, String path) {
        String themeDetails = DungeonQueryHelper.getThemeQuery(themeID, randomID, path);
        Cursor cursor = getWritableDatabase().rawQuery(themeDetails, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String deleteExpiredFloat = DungeonQueryHelper.getExpiredFloats(cursor.getString(cursor.getColumnIndex("theme_id")) + "-" + cursor.getString(cursor.getColumnIndex("random_id")));
            getWritableDatabase().execSQL(deleteExpiredFloat);
            // Deletes by the found row's _id so other rows with the same ids are kept.
            String deleteThemeQuery = DungeonQueryHelper.getDeleteThemeQuery(cursor.getInt(cursor.getColumnIndex("_id")));
            executeQuery(deleteThemeQuery);
        }
        cursor.close();

    }

    /**
     * Wraps a single statement in its own transaction.
     */
    private void executeQuery(String query) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL(query);
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Maps the current row to a ThemesObject; the offline and priority columns are not read.
     */
    private ThemesObject getTheme(Cursor cursor) {
        int dungeonID = cursor.getInt(cursor.getColumnIndex("_id"));
        String themeID = cursor.getString(cursor.getColumnIndex("theme_id"));
        String randomID = cursor.getString(cursor.getColumnIndex("random_id"));
        long expiry = cursor.getLong(cursor.getColumnIndex("expiry"));
        String extras = cursor.getString(cursor.getColumnIndex("extras"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        return new ThemesObject(dungeonID, themeID, randomID, expiry, extras, path);
    }

    /**
     * Reads every row into a list sized to the row count and then closes the cursor, so callers
     * must not use the cursor afterwards.
     */
    private ArrayList<ThemesObject> getThemeList(Cursor rawCursor) {
        ArrayList<ThemesObject> themeList = new ArrayList<>(rawCursor.getCount());
        rawCursor.moveToFirst();
        for (int i = 0; i < rawCursor.getCount(); i++) {
            themeList.add(getTheme(rawCursor));
            rawCursor.moveToNext();
        }
        rawCursor.close();
        return themeList;
    }

    /**
     * Returns the themes whose expiry is strictly below createdAt, without deleting them.
     */
    public ArrayList<ThemesObject> getExpiredThemes(long createdAt) {
        String expiredThemesQuery = DungeonQueryHelper.getExpiredThemesQuery(createdAt);
        Cursor rawCursor = getWritableDatabase().rawQuery(expiredThemesQuery, null);
        return getThemeList(rawCursor);
    }

    /**
     * Returns every theme row, reading inside a transaction.
     */
    public ArrayList<ThemesObject> getAllThemes() {
        String allThemesQuery = DungeonQueryHelper.getAllThemesQuery();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Cursor rawCursor = db.rawQuery(allThemesQuery, null);
        ArrayList<ThemesObject> themesObjects = getThemeList(rawCursor);
        db.setTransactionSuccessful();
        db.endTransaction();
        return themesObjects;
    }

    /**
     * Returns the first stored theme with the same theme_id and path but a different random_id, or
     * null when there is none.
     */
    public ThemesObject getThemeUpdated(String themeId, String randomId,String path) {
        String themesUpdateQuery = DungeonQueryHelper.getThemesUpdateQuery(themeId, randomId,path);
        Cursor rawCursor = getWritableDatabase().rawQuery(themesUpdateQuery, null);
        ArrayList<ThemesObject> diffThemeList = getThemeList(rawCursor);
        return diffThemeList.isEmpty() ? null : diffThemeList.get(0);
    }

    //---------------------------------------------------------------

    public void insertFloatAd(String themeId, String unitId, String json) {
        // Stores the unit JSON for a theme with ispreview left at its default of 0. A second
        // insert for the same theme_id and unit_id breaks the unique key and is not stored.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("theme_id", themeId);
        contentValues.put("unit_id", unitId);
        contentValues.put("json", json);
        db.insert("floatads", null, contentValues);
        Logger.getLogger().d("[11.4.11] FloatAdDB inserting float unit:" + unitId);
    }

    /**
     * Same as insertFloatAd, but marks the row with ispreview 1 so that deletePreviewFloats
     * removes it.
     */
    public void insertPreviewFloatAd(String themeId, String unitId, String json) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("theme_id", themeId);
        contentValues.put("unit_id", unitId);
        contentValues.put("json", json);
        contentValues.put("ispreview", 1);
        db.insert("floatads", null, contentValues);
        Logger.getLogger().d("[11.4.11] FloatAdDB inserting float unit:" + unitId);
    }


    /**
     * Returns null when no float ad matches the unit and theme. When a row exists but its JSON
     * does not parse, a BannerContent is still built, holding a null JSON object.
     */
    public BannerContent getBannerContent(String unitId, String themeId) {
        String bannerQuery = DungeonQueryHelper.getBannerContentQuery(unitId, themeId);
        Cursor rawCursor = getWritableDatabase().rawQuery(bannerQuery, null);
        JSONObject json = null;
        if (rawCursor.getCount() != 0) {
            try {
                rawCursor.moveToFirst();
                json = new JSONObject(rawCursor.getString(rawCursor.getColumnIndex("json")));
            } catch (JSONException e) {
                Logger.getLogger().d("[11.4.12]retrieving float unit:" + unitId);
            }
            rawCursor.close();
            return new BannerContent(unitId, json);
        } else {
            rawCursor.close();
            return null;
        }
    }

    /**
     * Removes every float ad stored through insertPreviewFloatAd and keeps the normal ones.
     */
    public void deletePreviewFloats() {
        String deleteFloats = DungeonQueryHelper.getDeletePreviewFloats();
        getWritableDatabase().execSQL(deleteFloats);
    }

    /*OFFLINE CONTENT*/
    public boolean isOfflineCampaignAvailable() {
        // The same query as getOfflineTheme, so that an available campaign is one it picks.
        String query = DungeonQueryHelper.getOfflineTheme();
        Cursor rawCursor = getWritableDatabase().rawQuery(query, null);
        // Only the row count matters, and the cursor is closed on both paths.
        if (rawCursor.getCount() != 0) {
            rawCursor.close();
            return true;
        } else {
            rawCursor.close();
            return false;
        }
    }

    /**
     * Returns the key theme_id-random_id of the first offline theme in query order, so abc with 7
     * gives abc-7, or null when no theme qualifies.
     */
    public String getOfflineTheme() {
        String query = DungeonQueryHelper.getOfflineTheme();
        Cursor rawCursor = getWritableDatabase().rawQuery(query, null);
        String themeID = "";

        if (rawCursor.getCount() != 0) {
            rawCursor.moveToFirst();
            themeID = themeID + rawCursor.getString(rawCursor.getColumnIndex("theme_id"));
            themeID = themeID + "-";
            themeID = themeID + rawCursor.getString(rawCursor.getColumnIndex("random_id"));
            Logger.getLogger().d("[11.4.12]retrieving offline theme");
            rawCursor.close();
            return themeID;
        } else {
            rawCursor.close();
            return null;
        }
    }

}
