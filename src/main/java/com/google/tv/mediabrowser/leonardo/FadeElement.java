/*
 * Wraps a sub-element in an AlphaElement whose alpha changes run through a one-second Transition,
 * and uses that transition's finish callback to sequence cross-fades. replace stores the pending
 * element and optional action and drives alpha to 0. When the fade-out finishes, onFinish runs the
 * action, swaps the element in and drives alpha back to 1. setElement and setAlpha act on the
 * AlphaElement directly and bypass the pending-swap state.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.AlphaElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.Transition;

/**
 * An element capable of fading in or out a sub-element. Can optionally wait
 * for the fade to complete before swapping out an element.
 */
public class FadeElement extends CustomElement {
    /**
     * The helper AlphaElement in use. It is set as the content
     * element.
     */
    private AlphaElement mAlpha;

    /**
     * The Transition for change in alpha. Used with the helper AlphaElement.
     */
    private Transition mTransition;

    /**
     * An optional Runnable to execute when the fade-out transition completes.
     */
    private Runnable mAction;

    /**
     * The new element waiting for the current fade transition to complete.
     */
    private Element mNewElement;

    /**
     * Instances a new FadeElement.
     *
     * @param context The Leonardo context.
     */
    public FadeElement(LeonardoContext context) {
        super(context);
        init();
    }

    /**
     * Instances a new FadeElement.
     *
     * @param element The initial sub-element.
     */
    public FadeElement(Element element) {
        super(element);
        init();
        setElement(element);
    }

    /**
     * Helper for constructors to initialize the Transition
     * and AlphaElement.
     */
    private void init() {
        mTransition = new Transition(context()) {
            // Fires after every alpha transition, including the fade-in that follows a swap; the
            // mNewElement check makes those later calls do nothing because the field has already
            // been cleared.
            @Override protected void onFinish() {
                if(mNewElement != null) {
                    if (mAction != null) {
                        mAction.run();
                        // Cleared after running so the action fires once per replace.
                        mAction = null;
                    }
                    mAlpha.setElement(mNewElement);
                    mAlpha.setAlpha(1f);
                    mNewElement = null;
                }
            }
        };
        // Applies to both halves of a replace, so a full cross-fade takes about two seconds.
        mTransition.setDuration(1.0f);

        mAlpha = new AlphaElement(context());
        mAlpha.setAlphaAnimation(mTransition);
        setContentElement(mAlpha);
    }


    /**
     * Sets the new sub-element. The change is instantaneous.
     *
     * @param element the new sub-element
     */
    public void setElement(Element element) {
        mAlpha.setElement(element);
    }

    /**
     * Sets the new sub-element using a sequence of fade transitions:
     * 1. From fully opaque to fully transparent.
     * 2. The optional Runnable is called.
     * 3. Element swap (instantaneous).
     * 4. From fully transparent to fully opaque.
     *
     * @param newElement   the new element
     * @param action nullable Runnable that will be called after the
     *               fade-out transition completes
     */
    public void replace(Element newElement, Runnable action) {
        // A second replace before the fade-out finishes overwrites both fields, so only the latest
        // element is swapped in and an earlier action is dropped without running.
        mAction = action;
        mNewElement = newElement;
        mAlpha.setAlpha(0f);
    }

    /**
     * Sets the new sub-element using a sequence of fade transitions:
     * 1. From fully opaque to fully transparent.
     * 2. Element swap (instantaneous).
     * 3. From fully transparent to fully opaque.
     *
     * @param newElement the new element
     */
    public void replace(Element newElement) {
        replace(newElement, null);
    }
    /**
     * Gets the current sub-element.
     *
     * @return the current element
     */
    public Element getElement() {
        // During a pending replace this is still the old element until the fade-out finishes.
        return mAlpha.element();
    }

    /**
     *
     * @param value transparency settings
     */
    public void setAlpha(float value)
    {
        mAlpha.setAlpha(value);
    }
}
