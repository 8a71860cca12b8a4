/*
 * Holds one theme record passed to and from the database helper: theme id and random id, expiry,
 * priority, offline flag, storage path, extras, and the database row id.
 */
package com.greedygame.android.helper;

public class ThemesObject {
    private String themeID;
    private String randomID;
    private String extras;
    private int dungeonID;
    private String path;
    private long expiryAt;
    private int priority;
    private boolean offline;

    public ThemesObject() { }

    /**
     * Used for records that already have a row id; priority and offline keep their defaults of 0
     * and false.
     */
    public ThemesObject(final int ID, final String themeID, final String randomID, final long expiryAt, final String extras, final String path) {
        this.dungeonID = ID;
        this.themeID = themeID;
        this.randomID = randomID;
        this.expiryAt = expiryAt;
        this.extras = extras;
        this.path = path;
    }

    public void setThemeID(final String themeID) {
        this.themeID = themeID;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRandomID(final String randomID) {
        this.randomID = randomID;
    }

    public void setExtras(final String extras) {
        this.extras = extras;
    }

    public void setExpiryAt(final long expiryAt) {
        this.expiryAt = expiryAt;
    }

    public String getThemeID() {
        return this.themeID;
    }

    public String getRandomID() {
        return this.randomID;
    }

    public String getExtras() {
        return this.extras;
    }

    public long getExpiryAt() {
        return this.expiryAt;
    }

    public int getID() {
        return dungeonID;
    }

    public String getPath() {
        return path;
    }

    public void setID(final int id) {
        this.dungeonID = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * Exposes the boolean flag as 1 or 0, while setOffline takes a boolean.
     */
    public int getOffline() {
        return offline ? 1 : 0;
    }

    public void setOffline(final boolean offline) {
        this.offline = offline;
    }
}
