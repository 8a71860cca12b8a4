/*
 * Unchecked; its message names the string resource that the host must add.
 */
package com.greedygame.android.exceptions;

/**
 * Thrown when the host application defines no greedygame_profile string.
 */
public class GameIDNotFoundException extends RuntimeException {

    public GameIDNotFoundException() {
        super("Define the string greedygame_profile in the application resources");
    }
}
