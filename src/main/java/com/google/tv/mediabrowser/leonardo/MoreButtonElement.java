/*
 * Draws a two-state button whose normal and focused bitmaps come from the shared factory. Each
 * bitmap sits behind its own alpha layer with a 0.15 ease-out transition. setFocused swaps which
 * layer is opaque, so the two images cross-fade. The stack is wrapped in a PressElement, so
 * press() dims the whole button briefly, and when that feedback ends the anonymous subclass
 * forwards the callback to this class's own onUnpress hook. Size comes from the factory rather
 * than from the elements, so every button made by one factory reports the same dimensions.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.AlphaElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.RawImageElement;
import com.google.tv.libraries.leonardo.StackElement;
import com.google.tv.libraries.leonardo.Transition;

public class MoreButtonElement extends CustomElement {
    private final MoreButtonElementFactory factory;
    private final PressElement mPressElement;
    private AlphaElement normalAlphaElement;
    private AlphaElement focusedAlphaElement;

    public MoreButtonElement(MoreButtonElementFactory factory) {
        super(factory.leonardoContext);

        this.factory = factory;

        Element normalElement = new RawImageElement(factory.normalImage);
        Element focusedElement = new RawImageElement(factory.focusedImage);

        normalAlphaElement = new AlphaElement(normalElement, 1.0f);
        // The focused layer starts fully transparent, so a new button shows the normal image until
        // setFocused(true) is called.
        focusedAlphaElement = new AlphaElement(focusedElement, 0.0f);

        Transition normalAlphaTransition = new Transition(context());
        normalAlphaTransition.setDuration(0.15f);
        normalAlphaTransition.setTiming(Transition.Timing.EASE_OUT);
        normalAlphaElement.setAlphaAnimation(normalAlphaTransition);

        Transition focusedAlphaTransition = new Transition(context());
        focusedAlphaTransition.setDuration(0.15f);
        focusedAlphaTransition.setTiming(Transition.Timing.EASE_OUT);
        focusedAlphaElement.setAlphaAnimation(focusedAlphaTransition);

        StackElement stackElement = new StackElement(normalAlphaElement, focusedAlphaElement);

        // Provide some indication when the user clicks the button.
        mPressElement = new PressElement(stackElement) {
            // Forwarding is needed because PressElement calls its own onUnpress; without this
            // override a subclass of MoreButtonElement would never hear that the press feedback
            // ended.
            @Override protected void onUnpress() {
                MoreButtonElement.this.onUnpress();
            }
        };
        setContentElement(mPressElement);
    }

	public final void setFocused(boolean focused) {
        // Alphas are always set as a complementary pair of 0 and 1, so at rest exactly one image
        // is visible; repeating the current state just sets the same values again.
        if (focused) {
            normalAlphaElement.setAlpha(0.0f);
            focusedAlphaElement.setAlpha(1.0f);
        } else {
            normalAlphaElement.setAlpha(1.0f);
            focusedAlphaElement.setAlpha(0.0f);
        }
	}

	public final int width() {
		return factory.buttonWidth();
	}

	public final int height() {
		return factory.buttonHeight();
	}

    /** Provide press feedback. */
    public final void press() {
        mPressElement.press();
    }

    /** Override me.  Called when press feedback has completed. */
    protected void onUnpress() {
    }

    public final boolean isPressed() {
        return mPressElement.isPressed();
    }
}
