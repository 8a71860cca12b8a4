/*
 * Unchecked, so callers need not declare it; the message names the call to make first.
 */
package com.greedygame.android.exceptions;

/**
 * Thrown when the SDK is used before GreedyGameAgent.install has run.
 */
public class AgentInitNotCalledException extends RuntimeException {

    public AgentInitNotCalledException() {
        super("GreedyGameAgent.install must be called first");
    }
}
