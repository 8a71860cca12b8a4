/*
 * Unchecked; the message names the two resources, either of which is enough.
 */
package com.greedygame.android.exceptions;

/**
 * Thrown when the host application declares no ad units.
 */
public class UnitIDNotFoundException extends RuntimeException {

    public UnitIDNotFoundException() {
        super("Declare greedygame_float_units or greedygame_native_units in the application resources");
    }
}
