/*
 * Scrolls a wrapped element inside a window by shifting it through an offset layer by the negated
 * scroll position. Setters for the window size, element size and target scroll only store values
 * and mark the matching axis dirty. The clamped position is computed lazily when scrollLeft or
 * scrollTop is read, and update() pushes both axes to the offset layer. When animation is enabled
 * for an axis, offset changes run through a 0.4 ease-out transition, and its finish calls the
 * matching overridable hook.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.OffsetElement;
import com.google.tv.libraries.leonardo.Transition;

public class Scroller extends CustomElement {

    /**
     * The instance initializer sets timing and duration. onFinish forwards to
     * onScrollLeftAnimationFinish so subclasses can react when a horizontal scroll settles.
     */
    private final Transition offsetXAnimation = new Transition(context()) {
        {
            setTiming(Timing.EASE_OUT);
            setDuration(0.4f);
        }
        @Override protected void onFinish() {
            onScrollLeftAnimationFinish();
        }
    };

    private final Transition offsetYAnimation = new Transition(context()) {
        {
            setTiming(Timing.EASE_OUT);
            setDuration(0.4f);
        }
        @Override protected void onFinish() {
            onScrollTopAnimationFinish();
        }
    };

    private final OffsetElement offsetElement;

    public Scroller(LeonardoContext leonardoContext) {
        super(leonardoContext);

        offsetElement = new OffsetElement(leonardoContext);
        setContentElement(offsetElement);
    }

    /** Create a scroller with default settings and {@code element}. */
    public Scroller(Element element) {
        this(element.context());
        setElement(element);
    }

    /** Set the element that should be scrolled. */
    public final void setElement(Element element) {
        offsetElement.setElement(element);
    }

    /** Get the element that should be scrolled. */
    public final Element element() {
        return offsetElement.element();
    }

    /** Set the width of the scroll window. */
    public final void setWidth(int width) {
        // Every setter that changes an input of the clamp marks its axis dirty, because the
        // clamped scrollLeft depends on width, elementWidth and targetScrollLeft together.
        this.width = width;
        setScrollLeftNeedsUpdate();
    }

    /** Set the height of the scroll window. */
    public final void setHeight(int height) {
        this.height = height;
        setScrollTopNeedsUpdate();
    }

    /** Get the width of the scroll window. */
    public final int width() {
        return width;
    }

    /** Get the height of the scroll window. */
    public final int height() {
        return height;
    }
 
    /** Set the width of the element that was scrolled. */
    public final void setElementWidth(int width) {
        elementWidth = width;
        setScrollLeftNeedsUpdate();
    }

    /** Set the height of the element that was scrolled. */
    public final void setElementHeight(int height) {
        elementHeight = height;
        setScrollTopNeedsUpdate();
    }

    /** Get the width of the element that was scrolled. */
    public final int elementWidth() {
        return elementWidth;
    }
 
    /** Get the height of the element that was scrolled. */
    public final int elementHeight() {
        return elementHeight;
    }

    /** Set the target scroll left. */
    public final void setTargetScrollLeft(int targetScrollLeft) {
        this.targetScrollLeft = targetScrollLeft;
        setScrollLeftNeedsUpdate();
    }

    /** Set the target scroll top. */
    public final void setTargetScrollTop(int targetScrollTop) {
        this.targetScrollTop = targetScrollTop;
        setScrollTopNeedsUpdate();
    }

    /** Get the target scroll left. */
    public final int targetScrollLeft() {
        return targetScrollLeft;
    }

    /** Get the target scroll top. */
    public final int targetScrollTop() {
        return targetScrollTop;
    }

    /** Set the target scroll left by the centering the scroll window over {@code x}. */
    public final void centerTargetScrollLeftTo(int x) {
        // Example: with a window width of 300, centering over x = 500 targets 350, so the window
        // spans 350 to 650 before clamping.
        setTargetScrollLeft(x - width / 2);
    }

    /** Set the target scroll top by the centering the scroll window over {@code y}. */
    public final void centerTargetScrollTopTo(int y) {
        setTargetScrollTop(y - height / 2);
    }

    /** Set whether to animate. */
    public final void setScrollTopAnimationEnabled(boolean enabled) {
        // The offset is applied before the animation is switched, so any pending change is
        // committed under the previous animation setting rather than the new one.
        updateOffsetY();

        if (enabled) {
            offsetElement.setOffsetYAnimation(offsetYAnimation);
        } else {
            offsetElement.setOffsetYAnimation(null);
        }
    }

    /** Set whether to animate. */
    public final void setScrollLeftAnimationEnabled(boolean enabled) {
        updateOffsetX();

        if (enabled) {
            offsetElement.setOffsetXAnimation(offsetXAnimation);
        } else {
            offsetElement.setOffsetXAnimation(null);
        }
    }

    /** Get the current scroll top, which may be lagging behind the target scroll top. */
    public final int scrollTop() {
        // Reading first applies any pending clamp, so the value reflects the latest setters even
        // before update() has run.
        updateScrollTopIfNeeded();
        return scrollTop;
    }

    /** Get the current scroll left, which may be lagging behind the target scroll left. */
    public final int scrollLeft() {
        updateScrollLeftIfNeeded();
        return scrollLeft;
    }

    /**
     * The offsets are negated because scrolling right or down moves the content left or up inside
     * the window.
     */
    @Override protected final void update() {
        updateOffsetX();
        updateOffsetY();
    }

    protected void onScrollLeftAnimationFinish() {}
    protected void onScrollTopAnimationFinish() {}

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /** Scrolled element height. */
    private int elementHeight;
    /** Scrolled element width. */
    private int elementWidth;
    
    /** Scroll window width. */
    private int width;
    /** Scroll window height. */
    private int height;

    /** Scroll top to which the element is translated. */
    private int scrollTop;
    /** Scroll top to which the element is targeted to translate. */
    private int targetScrollTop;
    /** Whether the current scrollTop needs to be recomputed from targetScrollTop. */
    private boolean scrollTopNeedsUpdate;

    /** Scroll left to which the element is translated. */
    private int scrollLeft;
    /** Scroll left to which the element is targeted to translate. */
    private int targetScrollLeft;
    /** Whether the current scrollLeft needs to be recomputed from targetScrollLeft. */
    private boolean scrollLeftNeedsUpdate;
    
    private void setScrollTopNeedsUpdate() {
        scrollTopNeedsUpdate = true;
        setNeedsUpdate();
    }

    private void setScrollLeftNeedsUpdate() {
        scrollLeftNeedsUpdate = true;
        setNeedsUpdate();
    }

    private void updateScrollTopIfNeeded() {
        if (scrollTopNeedsUpdate) {
            scrollTopNeedsUpdate = false;
            // Example: with elementHeight 1000, height 400 and target 700, min gives 600 and max
            // keeps 600, while a target of -50 becomes 0. When the element is shorter than the
            // window, elementHeight - height is negative and max raises the result to 0, so the
            // element stays at the top.
            scrollTop = targetScrollTop;
            scrollTop = Math.min(scrollTop, elementHeight - height);
            scrollTop = Math.max(scrollTop, 0);
        }
    }

    private void updateScrollLeftIfNeeded() {
        if (scrollLeftNeedsUpdate) {
            scrollLeftNeedsUpdate = false;
            scrollLeft = targetScrollLeft;
            // Same clamp horizontally: scrollLeft stays between 0 and elementWidth - width, and at
            // 0 when the element is narrower than the window.
            scrollLeft = Math.min(scrollLeft, elementWidth - width);
            scrollLeft = Math.max(scrollLeft, 0);
        }
    }

    private void updateOffsetX() {
        offsetElement.setOffsetX(-scrollLeft());
    }

    private void updateOffsetY() {
        offsetElement.setOffsetY(-scrollTop());
    }
}
