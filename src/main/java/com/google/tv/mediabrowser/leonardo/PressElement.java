/*
 * Gives any wrapped element short press feedback. press() dims it to half brightness through a
 * brightness layer and schedules a delayed task that restores full brightness and then calls
 * onUnpress. The pending task doubles as the pressed flag, so isPressed is true from press() until
 * that task runs.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.BrightnessElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.DelayedTask;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.LeonardoContext;

/**
 * Simple pressable element.
 */
public class PressElement extends CustomElement {
    /** Brightness for press feedback. */
    private final BrightnessElement brightnessElement;
    /** Time task when a press is animating. */
    private DelayedTask unpressDelayedTask;

    public PressElement(LeonardoContext context) {
        super(context);

        brightnessElement = new BrightnessElement(context);
        // The brightness layer is the content, and setElement puts the pressed element inside it,
        // so dimming covers the whole wrapped element.
        setContentElement(brightnessElement);
    }

    public PressElement(Element element) {
        this(element.context());
        setElement(element);
    }

    /** Set the element that should be pressed. */
    public final void setElement(Element element) {
        brightnessElement.setElement(element);
    }

    /** Get the element that should be pressed. */
    public final Element element() {
        return brightnessElement.element();
    }

    /** Provide press feedback. */
    public final void press() {
        // Cancel any previous unpressDelayedTask ...
        if (unpressDelayedTask != null) {
            // Cancelling the pending task restarts the feedback on repeated presses, so onUnpress
            // fires once, after the last press, rather than once per press.
            unpressDelayedTask.cancel();
            unpressDelayedTask = null;
        }

        // Dim the element while pressed
        brightnessElement.setBrightness(0.5f);

        // Animate back to sanity in a small bit
        unpressDelayedTask = new DelayedTask(context(), 0.15f) {
            @Override protected void execute() {
                // Cleared before calling onUnpress so that isPressed already reads false inside
                // the callback.
                unpressDelayedTask = null;
                brightnessElement.setBrightness(1.0f);
                onUnpress();
            }
        };
    }

    /** Override me.  Called when press feedback has completed. */
    protected void onUnpress() {
    }

    /**
     * Whether this was recently pressed.
     *
     * Will only be true for a short period of time after press() has been called.
     */
    public final boolean isPressed() {
        return unpressDelayedTask != null;
    }
}
