/*
 * Callback for one DeathStar upload: success carries the last synced time, and error reports a
 * failed upload.
 */
package com.greedygame.android.sql;

public interface DeathStarResponseListener {
    void onSuccess(long lastSynced);
    void onError();
}
