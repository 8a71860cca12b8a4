package com.greedygame.android.adhead;

import com.greedygame.android.exceptions.AgentInitNotCalledException;

/**
 * Both fetch overloads declare AgentInitNotCalledException, which callers must catch or rethrow;
 * removeAllFloatUnits declares no checked exception.
 */
public interface IFloatUnit {

    /**
     * Fetch float unit.
     *
     * @param mUnitId  the unit id.
     * @throws AgentInitNotCalledException
     */
    void fetchFloatUnit(String mUnitId) throws AgentInitNotCalledException;

    /**
     * Fetch float unit
     *
     * @param mUnitId the unit id.
     */
    void fetchFloatUnit(String mUnitId, boolean restoreOnlyIfDestroyedByCoD) throws AgentInitNotCalledException;

    /**
     * Remove all FloatUnits
     */
    void removeAllFloatUnits();
}
