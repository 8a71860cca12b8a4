/*
 * Builds the SQL text that DungeonMaster runs: the CREATE statements for the eventlog, themes and
 * floatads tables, and the SELECT, UPDATE and DELETE strings that work on them. Each method joins
 * its arguments into a complete statement, so no bind arguments are passed. String arguments go
 * through escape and are then wrapped in single quotes, while numbers and id lists are written
 * unchanged. Column defaults set here, such as synced_at 0 and queued 0, are the values that the
 * queries test for.
 */
package com.greedygame.android.sql;

import android.text.TextUtils;

import com.greedygame.android.constants.DeathStarConstants;
import com.greedygame.android.logger.Logger;

import java.util.List;

class DungeonQueryHelper {


    /**
     * synced_at 0 means not yet synced and queued 0 means free to fetch; UNIQUE(event, created_at)
     * rejects a second event with the same name and time.
     */
    public static final String EVENT_LOG_CREATE_QUERY = "CREATE TABLE " + "eventlog" + "("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "event" + " TEXT NOT NULL,"
            + "created_at" + " INTEGER NOT NULL,"
            + "synced_at" + " integer DEFAULT 0, "
            + "tries" + " integer DEFAULT 0,"
            + "queued" + " integer DEFAULT 0,"
            + "extras" + " TEXT DEFAULT '{}',"
            + "is_offline" + " INTEGER DEFAULT 0, "
            + "UNIQUE(" + "event" + "," + "created_at" + " ))";

    /**
     * A theme may be stored for several paths, but each theme_id, random_id and path triple only
     * once. priority is TEXT, so queries cast it to compare it as a number.
     */
    public static final String THEMES_CREATE_QUERY = "CREATE TABLE " + "themes" + "("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "theme_id" + " TEXT NOT NULL,"
            + "random_id" + " TEXT NOT NULL,"
            + "expiry" + " integer , "
            + "extras" + " TEXT DEFAULT '{}',"
            + "offline" + " INTEGER DEFAULT 0,"
            + "priority" + " TEXT DEFAULT 0,"
            + "path" + " TEXT NOT NULL , "
            + "UNIQUE(" + "theme_id" + "," + "random_id" + "," + "path" + "))";

    /**
     * At most one JSON per theme and unit; ispreview 1 marks preview rows.
     */
    public static final String FLOATADS_CREATE_QUERY = "CREATE TABLE " + "floatads" + "("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "theme_id" + " TEXT NOT NULL,"
            + "unit_id" + " TEXT NOT NULL,"
            + "json" + " TEXT NOT NULL,"
            + "ispreview" + " INTEGER DEFAULT 0, "
            + "UNIQUE(" + "theme_id" + "," + "unit_id" + " ))";


    /**
     * Has no WHERE clause, so every event row is released.
     */
    public static final String DEQUEUE_ALL_QUERY = "UPDATE "
            + "eventlog" + " SET "
            + "queued" + " = 0";

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escape(String value) {
        // For example it's becomes it''s. Null stays null, and string concatenation later writes
        // it as the text null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Releases one event by setting its queued to 0.
     */
    public static String getDequeueQuery(long id) {
        return "UPDATE "
                + "eventlog" + " SET "
                + "queued" + "=0"
                + " WHERE " + "_id" + "="
                + id;
    }


    /**
     * Increments inside SQL, so the current count does not have to be read first.
     */
    public static String incrementTriesCount(long id) {
        return "UPDATE " + "eventlog" + " SET " + "tries" + "=" + "tries" + "+1"
                + " WHERE " + "_id" + "=" + id;
    }

    //----------------------------------------------------------------------------------------------------

    public static String getEventsListQuery(int type, long after, long before, int batchSize, int lastFetchedId) {

        // A type other than ALL or NOT_SYNCED leaves the query empty.
        String eventListQuery = "";
        if (type == DeathStarConstants.Type.ALL.getValue()) {
            // With after 100, before 200, lastFetchedId 7 and batchSize 50 this gives
            // created_at>100 AND created_at < 200 AND queued='0' AND _id > 7 LIMIT 50, so both
            // time bounds are exclusive. The quoted '0' equals the integer 0 because the column
            // has integer affinity.
            eventListQuery = "SELECT * from " + "eventlog" + " WHERE ((" + "created_at" + ">" + after + ") AND (" + "created_at" + " < " + before + ") AND (" + "queued" + "='0') AND (" + "_id" + " > " + lastFetchedId + ")) LIMIT " + batchSize;
        } else if (type == DeathStarConstants.Type.NOT_SYNCED.getValue()) {
            // Same as ALL plus synced_at='0', so events that are already synced are skipped.
            eventListQuery = "SELECT * from " + "eventlog" + " WHERE ((" + "created_at" + ">" + after + ") AND (" + "created_at" + " < " + before + ") AND " + "synced_at" + "='0' AND " + "queued" + "='" + 0 + "'" + " AND " + "_id" + " > " + lastFetchedId + ") LIMIT " + batchSize;
        }
        return eventListQuery;
    }



    /*------------------------------------------------------------------------------------------------------------------*/
    //Themes Table methods

    public static String getThemeCachedQuery(String themeId, String randomId, String path) {
        // EXISTS turns the lookup into one row holding 1 or 0.
        return "SELECT EXISTS ( SELECT * from " + "themes" + " WHERE " + "theme_id" + "='" + escape(themeId) + "'" + " AND " + "random_id" + "='" + escape(randomId) + "'" + " AND " + "path" + "='" + escape(path) + "')";
    }

    public static String getDeleteThemeQuery(List<String> themeIDList) {
        // The list 3, 8 gives _id IN (3, 8), with the elements joined unquoted.
        return "DELETE FROM " + "themes" + " WHERE " + "_id" + " IN (" + TextUtils.join(", ", themeIDList) + ")";
    }

    public static String getDeleteExpiredThemesQuery(long ts) {
        // The comparison is strict, so a theme whose expiry equals ts is kept.
        return "DELETE from " + "themes" + " WHERE " + "expiry" + " < " + ts;
    }

    public static String getDeleteThemeQuery(int themeID) {
        return "DELETE from " + "themes" + " WHERE " + "_id" + "=" + themeID;
    }

    public static String getExpiredThemesQuery(long createdAt) {
        return "SELECT * from " + "themes" + " WHERE " + "expiry" + " < " + createdAt;
    }

    public static String getAllThemesQuery() {
        return "SELECT * from " + "themes";
    }

    public static String getThemeQuery(long id) {
        return "SELECT * from " + "themes" + " WHERE " + "_id" + " =" + id;
    }

    public static String getThemeQuery(String themeID, String randomID, String path){
        // Matches rows whose path differs from the given one.
        return "SELECT * from " + "themes" + " WHERE " + "theme_id" + " ='" + escape(themeID) + "' AND " + "random_id" + " ='" + escape(randomID) + "' AND "+ "path" +"!='" + escape(path) + "'";
    }

    //Themes with the same theme id and path but a different random id
    public static String getThemesUpdateQuery(String themeId, String randomId, String path) {
        return "SELECT * from " + "themes" + " WHERE " + "theme_id" + " = '" + escape(themeId) + "' AND " + "random_id" + " !='" + escape(randomId) + "' AND " + "path" + " ='" + escape(path) + "'";
    }



    //-----------OFFLINE CONTENT-----------------

    public static String isOfflineCampaignAvailable() {
        // Selects every offline theme, whatever its priority.
        return "SELECT * from " + "themes" + " WHERE " + "offline" + " =1";
    }


    //Offline themes with the highest priority, earliest expiry first
    public static String getOfflineTheme() {
        // The maximum is taken over every theme, so an offline theme is returned only when it
        // shares that top priority. The TEXT column is compared as a number.
        return "SELECT * from " + "themes" + " WHERE " + "offline" + " =1" + " AND CAST(" + "priority" + " AS INTEGER)=( SELECT MAX(CAST(" + "priority" + " AS INTEGER)) from " + "themes" + ") ORDER BY " + "expiry" + " ASC";
    }


    /*------------------------------------------------------------------------------------------------------------------*/
    //Float Ads Table methods

    public static String getBannerContentQuery(String unitId, String themeId) {
        // Both ids are escaped and compared as text.
        return "SELECT * from " + "floatads" + " WHERE " + "unit_id" + " = '" + escape(unitId) + "' AND " + "theme_id" + "='" + escape(themeId) + "'";
    }


    /*------------------------------------------------------------------------------------------------------------------*/


    /*EventLog table methods*/
    public static String getEnqueueQuery(String event, long created, String extras) {
        // Only four columns are listed, so is_offline takes its default of 0 and synced_at and
        // tries start at 0.
        String query = "INSERT INTO " + "eventlog" + "( "
                + "event" + " , "
                + "created_at" + " , "
                + "extras" + " , "
                + "queued" + ") VALUES ("
                + "'" + escape(event) + "' , "
                + "" + created + " , "
                + "'" + escape(extras) + "' , "
                + "" + 1 + ")";

        return query;
    }

    public static String getSyncingAndDequeueQuery(List<Integer> ids, long syncedAt) {
        StringBuilder queryBuilder = new StringBuilder("UPDATE " + "eventlog");
        // Ids 3, 5, 9 with syncedAt 1000 produce UPDATE eventlog SET synced_at = 1000, queued = 0
        // WHERE _id IN  (3,5,9).
        queryBuilder.append(" SET " + "synced_at" + " = " + syncedAt + ", " + "queued" + " = " + 0 + " WHERE " + "_id")
                .append(" IN ")
                .append(" (");
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            // A comma goes before every id except the first.
            if (i != 0) {
                queryBuilder.append(",");
            }

            queryBuilder.append(ids.get(i));
        }
        queryBuilder.append(")");
        Logger.getLogger().d(queryBuilder.toString());
        return queryBuilder.toString();
    }

    public static String getExpiredFloats(String themeId) {
        // The argument is the combined theme_id-random_id key under which float ads are matched.
        return "DELETE from " + "floatads" + " WHERE " + "theme_id" + " ='" + escape(themeId) + "'";
    }

    public static String getDeletePreviewFloats() {
        // Targets only the rows that were inserted as previews.
        return "DELETE from " + "floatads" + " WHERE " + "ispreview" + "=1";
    }
}
