/*
 * Declares head ad calls: two fetchHeadAd overloads for a unit id, one taking the boolean bottum
 * and one taking x and y, and removeAllHeadAd.
 */
package com.greedygame.android.helper;

import com.greedygame.android.AgentInitNotCalledException;

/**
 * The Interface IFloatAdInterface.
 */

public interface IFloatAdInterface {
    /**
     * Both fetch overloads declare AgentInitNotCalledException.
     */
    public void fetchHeadAd(String unit_id, boolean bottum) throws AgentInitNotCalledException;

    public void fetchHeadAd(String unit_id, int x, int y) throws AgentInitNotCalledException;

    public void removeAllHeadAd();
}
