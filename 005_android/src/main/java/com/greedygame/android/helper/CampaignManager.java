/*
 * Tracks which theme is active and manages its directory on app storage and its record in the
 * database helper. The singleton constructor first purges expired themes from disk and from the
 * database. Next, incomingThemeFromServer stores the server theme's id, expiry, priority and
 * offline flag in fields and checks whether it is already cached. Finally, setActiveTheme uses
 * those fields to insert a record if the theme was not cached. A theme found under the debug
 * directory overrides the server theme in every lookup. Server theme ids have the form
 * themeId-randomId and are split at the first dash.
 */
package com.greedygame.android.helper;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class CampaignManager {
    /**
     * True only when external write permission is held and external storage is mounted at
     * construction; it decides between external and internal app storage for every directory and
     * file built here.
     */
    private boolean isExternal = false;
    private Context mContext = null;
    private static CampaignManager mInstance = null;
    /**
     * Set by incomingThemeFromServer and setActiveOfflineTheme; when true, setActiveTheme skips
     * the database insert.
     */
    private static boolean isAlreadyCached = false;
    private final SharedPrefHelper prefHelper;
    private String themeIdFromServer;
    /**
     * Attributes of the last incoming server theme, held until setActiveTheme copies them into a
     * record.
     */
    private static int priority ;
    /**
     * Name of the first entry in the debug directory, read once at construction; when non-empty it
     * takes precedence over the server theme everywhere.
     */
    private static String previewThemeId;
    private String mRandomId;
    private static boolean offlineFlagForThemeFromServer = false;
    private static boolean isOfflineThemeActive = false;
    private static long incomingExpiry = 7889238000L;
    private final DungeonMaster dungeonMaster;

    public static synchronized CampaignManager getInstance() {
        if (mInstance == null) {
            mInstance = new CampaignManager();
        }
        return mInstance;
    }

    private CampaignManager() {
        mContext = GreedyGameAgent.getAppContext();
        dungeonMaster = DungeonMaster.getInstance();
        prefHelper = SharedPrefHelper.getSharedPrefHelper();
        isExternal = (PermissionManager.getInstance().has(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        // Must follow the isExternal assignment, because getPreviewTheme creates the debug
        // directory on the storage that flag selects.
        previewThemeId = getPreviewTheme();
        long ts = System.currentTimeMillis();
        // Themes the database reports as expired at ts get their files removed one by one, and
        // their row ids are collected for a single batch delete.
        final ArrayList<ThemesObject> expiredThemeList = dungeonMaster.getExpiredThemes(ts);
        final ArrayList<String> themeIDList = new ArrayList<>();

        for (ThemesObject expiredTheme :
                expiredThemeList) {
            clearThemeData(expiredTheme.getThemeID(), expiredTheme.getRandomID());
            themeIDList.add(String.valueOf(expiredTheme.getID()));
        }
        dungeonMaster.deleteThemes(themeIDList);
    }

    /**
     * Stores the attributes for a later setActiveTheme call, then checks the cache at the active
     * path. When the theme is not cached, any matching record is deleted, and an older record of
     * the same theme is looked up; if one exists, its directory is cleared and its row removed.
     * Example: "12-abc" splits into tID "12" and randomId "abc".
     */
    public void incomingThemeFromServer(final String themeId, long expiry, int priority, boolean offline) {
        themeIdFromServer = themeId;
        incomingExpiry = expiry;
        CampaignManager.priority = priority;
        offlineFlagForThemeFromServer = offline;
        if (!StringUtils.isNullOrEmpty(themeIdFromServer)) {
            int indexDash = themeIdFromServer.indexOf('-');
            String tID = themeIdFromServer.substring(0, indexDash);
            String randomId = themeIdFromServer.substring(indexDash + 1, themeIdFromServer.length());
            // getActivePath reads the themeIdFromServer just assigned, unless a preview theme
            // exists, in which case it resolves to the debug directory instead.
            isAlreadyCached = dungeonMaster.isThemeCached(tID, randomId, getActivePath());
            if (!isAlreadyCached) {
                dungeonMaster.deleteTheme(tID, randomId, getActivePath());
                ThemesObject oldTheme = dungeonMaster.getThemeUpdated(tID, randomId, getActivePath());
                if (oldTheme != null) {
                    clearThemeData(oldTheme.getThemeID(), oldTheme.getRandomID());
                    dungeonMaster.deleteTheme(oldTheme.getID());
                }
            }
        }
    }

    public boolean isPreview() {
        return !StringUtils.isNullOrEmpty(previewThemeId);
    }

    public void setRandomId(final String randomId) {
        mRandomId = randomId;
    }

    public String getRandomId() {
        return mRandomId;
    }

    /**
     * Creates or locates the debug directory and takes the first name File.list returns. That
     * order is not defined, so with several entries the pick is arbitrary. Returns null when the
     * path is empty or the directory has no entries.
     */
    private String getPreviewTheme() {
        String debugPath = FileUtils.createDirectory(mContext, "greedygame/units/debug", isExternal);
        if (!(StringUtils.isNullOrEmpty(debugPath))) {
            File debugDir = new File(debugPath);
            String[] themes = debugDir.list();
            if (themes != null && themes.length > 0) {
                previewThemeId = themes[0];
                return themes[0];
            }
        }
        return null;
    }

    /**
     * Preview first, then server theme, else null; both ids are returned whole, not split at the
     * dash.
     */
    public String getActiveTheme() {
        if (isPreview())
            return previewThemeId;

        else if (!StringUtils.isNullOrEmpty(themeIdFromServer))
            return themeIdFromServer;

        else
            return null;
    }

    /**
     * Makes the database's offline theme current and marks it cached, so a following
     * setActiveTheme does not insert it again.
     */
    public void setActiveOfflineTheme() {
        isAlreadyCached = true;
        themeIdFromServer = dungeonMaster.getOfflineTheme();
        isOfflineThemeActive = true;
    }

    public boolean getOfflineThemeActive() {
        return isOfflineThemeActive;
    }

    /**
     * Builds a record from the fields stored by the last incomingThemeFromServer call;
     * themeIdFromServer must be non-null whenever isAlreadyCached is false.
     */
    public void setActiveTheme() {
        if (!isAlreadyCached) {
            int indexBetween = themeIdFromServer.indexOf('-');
            String tID = themeIdFromServer.substring(0, indexBetween);
            String randomId = themeIdFromServer.substring(indexBetween + 1, themeIdFromServer.length());
            ThemesObject themesObject = new ThemesObject();
            themesObject.setThemeID(tID);
            themesObject.setRandomID(randomId);
            themesObject.setExpiryAt(incomingExpiry);
            themesObject.setOffline(offlineFlagForThemeFromServer);
            themesObject.setPriority(priority);
            // With a preview theme present, this stores the debug directory as the record's path.
            themesObject.setPath(getActivePath());
            dungeonMaster.addTheme(themesObject);
        }
    }

    /**
     * Returns the part before the first dash of the server theme only; a preview theme is ignored
     * here.
     */
    public String getActiveThemeID() {
        if (!TextUtils.isEmpty(themeIdFromServer)) {
            int indexBetween = themeIdFromServer.indexOf('-');
            return themeIdFromServer.substring(0, indexBetween);
        }
        return null;
    }

    /**
     * returns the local file path of the given unit inside the active theme, or null when no theme is active
     *
     * @return File Location of the unit
     */
    public String getUnitLocalPath(final String unit) {
        String out;

        if (isPreview())
            out = "greedygame/units/debug" + File.separator + previewThemeId;

        else if (!StringUtils.isNullOrEmpty(themeIdFromServer))
            out = "greedygame/units" + File.separator + themeIdFromServer;

        else
            return null;

        // Either part containing a '..' segment makes the method return null before any file is
        // created.
        if (hasParentSegment(out) || hasParentSegment(unit))
            return null;

        File unitFile = new File(unit);

        // A bare file name has a null parent, so only the theme directory is used. Example: theme
        // 12-abc with unit "img/logo.png" gives directory "greedygame/units/12-abc/img" and file
        // "logo.png".
        if (!StringUtils.isNullOrEmpty(unitFile.getParent())) {
            out += (File.separator + unitFile.getParent());
        }

        return FileUtils.createFile(mContext, out, unitFile.getName(), isExternal);
    }

    /**
     * returns the directory of the active theme, or null when no theme is active
     *
     * @return Directory of the active theme
     */
    public String getActivePath() {
        String activePath = null;

        if (isPreview())
            activePath = "greedygame/units/debug/" + previewThemeId;
        else if (!StringUtils.isNullOrEmpty(themeIdFromServer))
            activePath = "greedygame/units/" + themeIdFromServer;

        // Applies the same '..' check as getUnitLocalPath before creating the directory on the
        // storage chosen by isExternal.
        if (activePath != null && !hasParentSegment(activePath)) {
            return FileUtils.createDirectory(mContext, activePath, isExternal);
        }
        return null;
    }

    /**
     * Converts platform separators to '/' and matches only segments exactly equal to "..", so
     * names like "..a" pass; null counts as having no such segment.
     */
    private static boolean hasParentSegment(final String path) {
        if (path == null) {
            return false;
        }
        for (String part : path.replace(File.separatorChar, '/').split("/")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same result as getActiveTheme.
     */
    public String getIncomingTheme() {
        if (!StringUtils.isNullOrEmpty(previewThemeId))
            return previewThemeId;
        else if (!StringUtils.isNullOrEmpty(themeIdFromServer))
            return themeIdFromServer;
        else
            return null;
    }

    public boolean isThemeCached() {
        return isAlreadyCached;
    }

    /**
     * Removes the theme directory from the same storage that isExternal selects for creation.
     * Exceptions are only logged, so the theme_id preference is cleared even when deletion fails.
     */
    private synchronized void clearThemeData(final String themeId, final String randomId) {
        try {
            File themeDir;
            String dir = "greedygame/units/" + themeId + "-" + randomId;
            if (hasParentSegment(dir)) {
                themeDir = null;
            } else if (isExternal) {
                themeDir = mContext.getExternalFilesDir(dir);
            } else {
                File appDir = mContext.getFilesDir();
                themeDir = new File(appDir, dir);
            }

            // Deleting current theme data if exist
            if (themeDir != null && themeDir.exists()) {
                FileUtils.delete(themeDir);
            }
        } catch (Exception ex) {
            Logger.getLogger().e("[14.1] Exception in reading file storage", ex);
        }
        prefHelper.add("theme_id", (String) null);
    }

    public boolean isOfflineCampaignAvailable() {
        return dungeonMaster.isOfflineCampaignAvailable();
    }
}
