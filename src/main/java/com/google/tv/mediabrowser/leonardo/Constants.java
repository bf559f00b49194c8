/*
 * Holds shared timing values; FocusLayer uses this one for reticle movement.
 */
package com.google.tv.mediabrowser.leonardo;

public class Constants {
    /**
     * The standard duration for transitions, in seconds.
     */
    public static final float TRANSITION_DURATION = 0.4f;
}
