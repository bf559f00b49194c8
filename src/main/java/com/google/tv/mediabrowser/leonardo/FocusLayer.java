/*
 * Draws the focus reticle as an ImageElement inside a FrameElement inside an AlphaElement: the
 * frame's four edges position the reticle and the alpha shows or hides it. Each frame edge has its
 * own eased transition and the alpha has a 0.2-second one, but none are attached until
 * setAnimationEnabled(true) is called. A move sets a flag that the first edge transition to finish
 * consumes, giving subclasses one onAnimationFinish call per animated move.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.AlphaElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.FrameElement;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.ImageElement;
import com.google.tv.libraries.leonardo.Images;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.Transition;
import com.google.tv.mediabrowser.R;

/**
 * Custom element for handling the focus display.
 * It supports the following features:
 * <ul>
 * <li> Show/hide focus with {@link #setReticleVisible(boolean)}
 * <li> Enable/disable animation transition with
 *      {@link #setAnimationEnabled(boolean)}
 * <li> Control animation transition duration with
 *      {@link #setAnimationDuration(float)}
 * <li> Move focus with {@link #setReticleLeftTopRightBottom(int, int, int, int)}
 * <li> Triggers whenever an animation finished
 * </ul>
 */
public class FocusLayer extends CustomElement {
    /**
     * The focus reticle's bitmap image.
     */
    private final Image focusImage;

    /**
     * The focus reticle's image element.
     */
    private final ImageElement focusImageElement;

    /**
     * The reference to the focus.
     * Moving the focus will use this element bounds/animation to change
     * focus properties.
     */
    private final FrameElement focusFrameElement;

    /**
     * Built with alpha 0, so the reticle starts hidden, matching the initial false of
     * isReticleVisible.
     */
    private final AlphaElement focusAlphaElement;

    /**
     * Padding surrounding the reticle graphic.
     */
    private final int focusPadding;

    /**
     * Flag to indicate whether we have a pending animation to
     * notify on animation finish.
     */
    private boolean onAnimationFinishTrigger;

   /**
     * The transition for changing the AlphaElement's alpha value.
     */
    private final Transition alphaTransition;
    /**
     * The transitions for changing the FrameElement's individual
     * bound properties.
     */
    private final Transition reticleLeftTransition;

    /**
     * The transitions for changing the FrameElement's individual
     * bound properties.
     */
    private final Transition reticleTopTransition;

    /**
     * The transitions for changing the FrameElement's individual
     * bound properties.
     */
    private final Transition reticleRightTransition;

    /**
     * The transitions for changing the FrameElement's individual
     * bound properties.
     */
    private final Transition reticleBottomTransition;

    /**
     * Records the requested visibility rather than the current alpha, so it reports the new state
     * at once even while a fade is still running.
     */
    private boolean isReticleVisible;

    public FocusLayer(LeonardoContext context) {
        this(context, R.drawable.focus_bg);
    }

    public FocusLayer(LeonardoContext context, int backgroundDrawableId) {
        super(context);

        // Read once from resources; every reticle frame is grown by this many pixels on each side.
        focusPadding = context.context().getResources().getDimensionPixelOffset(R.dimen.focus_bg_padding);

        focusImage = new Images.FromBitmapResource(context, backgroundDrawableId);
        focusImage.setName("focus");
        focusImageElement = new ImageElement(focusImage);
        focusFrameElement = new FrameElement(focusImageElement);
        focusAlphaElement = new AlphaElement(focusFrameElement, 0);

        // Keeps its fixed 0.2-second duration, because setAnimationDuration changes only the four
        // edge transitions.
        alphaTransition = new Transition(context) {
            {
                setTiming(Transition.Timing.EASE_OUT);
                setDuration(0.2f);
            }
        };

        reticleLeftTransition = newFrameTransition();
        reticleTopTransition = newFrameTransition();
        reticleRightTransition = newFrameTransition();
        reticleBottomTransition = newFrameTransition();
        setContentElement(focusAlphaElement);
    }

    /**
     * Set focus and receive an animation finish event.
     * @param left frame coordinate.
     * @param top frame coordinate.
     * @param right frame coordinate.
     * @param bottom frame coordinate.
     */
    public final void setReticleLeftTopRightBottom(int left, int top, int right, int bottom) {
        // Set before the edges change so that whichever edge transition finishes first reports the
        // move.
        onAnimationFinishTrigger = true;
        // Grows the target box by the padding on every side so the graphic surrounds it: target
        // (100, 50, 300, 150) with padding 10 becomes frame (90, 40, 310, 160).
        focusFrameElement.setFrameLeft(left - focusPadding);
        focusFrameElement.setFrameTop(top - focusPadding);
        focusFrameElement.setFrameRight(right + focusPadding);
        focusFrameElement.setFrameBottom(bottom + focusPadding);
    }

    /**
     * Sets the duration for animation transitions.
     * @param duration in seconds.
     */
    public void setAnimationDuration(float duration) {
        reticleBottomTransition.setDuration(duration);
        reticleLeftTransition.setDuration(duration);
        reticleTopTransition.setDuration(duration);
        reticleRightTransition.setDuration(duration);

    }

    public final void setReticleVisible(boolean isVisible) {
        isReticleVisible = isVisible;
        updateFocusAlpha();
    }

    /**
     * Determines if focus movement should be animated.
     *
     * @param enabled {@code true} enables transition on moving focus.
     *                {@code false} otherwise.
     */
    public final void setAnimationEnabled(boolean enabled) {
        // The same transition objects are attached or detached each time, so durations set by
        // setAnimationDuration survive turning animation off and on.
        if (enabled) {
            focusFrameElement.setFrameLeftAnimation(reticleLeftTransition);
            focusFrameElement.setFrameTopAnimation(reticleTopTransition);
            focusFrameElement.setFrameRightAnimation(reticleRightTransition);
            focusFrameElement.setFrameBottomAnimation(reticleBottomTransition);
            focusAlphaElement.setAlphaAnimation(alphaTransition);
        } else {
            focusFrameElement.setFrameLeftAnimation(null);
            focusFrameElement.setFrameTopAnimation(null);
            focusFrameElement.setFrameRightAnimation(null);
            focusFrameElement.setFrameBottomAnimation(null);
            focusAlphaElement.setAlphaAnimation(null);
        }
    }


    /**
     * Handles the fade-in and fade-out effect for the focus reticle.
     */
    private void updateFocusAlpha() {
        // Animated only after setAnimationEnabled(true) has attached alphaTransition.
        focusAlphaElement.setAlpha(isReticleVisible ? 1.0f : 0.0f);
    }

    /**
     * Reports the reticle visibility.
     * @return true if visible, false if invisible
     */
    public final boolean isReticleVisible() {
        return isReticleVisible;
    }

    /**
     * Creates one eased edge transition with the default duration of
     * Constants.TRANSITION_DURATION, 0.4 seconds.
     */
    private Transition newFrameTransition() {
        return new Transition(context()) {
            {
                setTiming(Transition.Timing.EASE_OUT);
                setDuration(Constants.TRANSITION_DURATION);
            }

            @Override protected void onFinish() {
                // All four edge transitions share this callback; the check and reset make only the
                // first finish after a move call onAnimationFinish, so one move notifies once
                // rather than four times.
                if(onAnimationFinishTrigger) {
                    onAnimationFinishTrigger = false;
                    onAnimationFinish();
                }
            }
        };
    }

    /**
     * Called when an animation event has completed.
     */
    protected void onAnimationFinish() {
    }
}
