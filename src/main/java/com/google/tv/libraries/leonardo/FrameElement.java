package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;
import com.google.tv.libraries.leonardo.impl.gl.GLFrameElement;

/**
 * An element that defines the location of its child using rectangular
 * coordinates specified relative to the bottom-left corner of the canvas. Unlike
 * {@link com.google.tv.libraries.leonardo.ViewportElement}, parts of the child element
 * that are located within the frame but outside its viewport will be visible
 * (i.e., frame defines location, viewport defines visibility).
 *
 */
public class FrameElement extends FilterElement<Element> {

    /**
     * Stores the left edge as an int, so a float passed to saveValue loses its fraction, e.g. 10.7
     * is kept as 10.
     */
    private static final AnimatedProperty<FrameElement> animatedFrameLeft =
            new AnimatedProperty<FrameElement>() {

        // The cast truncates toward zero, so -2.5 becomes -2, not -3.
        @Override
        protected void saveValue(FrameElement object, float value) {
            object.frameLeft = (int) value;
        }

        @Override
        protected void saveAnimation(FrameElement object, Animation animation) {
            // Stored as given; null means the edge has no animation.
            object.frameLeftAnimation = animation;
        }

        @Override
        protected float loadValue(FrameElement object) {
            // Widened back to float for the shared property code, so the value read here is always
            // a whole number.
            return object.frameLeft;
        }

        @Override
        protected Animation loadAnimation(FrameElement object) {
            return object.frameLeftAnimation;
        }
    };

    /**
     * Same pattern as the left edge, but for frameTop.
     */
    private static final AnimatedProperty<FrameElement> animatedFrameTop =
            new AnimatedProperty<FrameElement>() {

        @Override
        protected void saveValue(FrameElement object, float value) {
            // Truncates like the left edge, e.g. 4.9 is stored as 4.
            object.frameTop = (int) value;
        }

        @Override
        protected void saveAnimation(FrameElement object, Animation animation) {
            object.frameTopAnimation = animation;
        }

        @Override
        protected float loadValue(FrameElement object) {
            return object.frameTop;
        }

        @Override
        protected Animation loadAnimation(FrameElement object) {
            return object.frameTopAnimation;
        }
    };

    /**
     * Same pattern as the left edge, but for frameRight.
     */
    private static final AnimatedProperty<FrameElement> animatedFrameRight =
            new AnimatedProperty<FrameElement>() {

        @Override
        protected void saveValue(FrameElement object, float value) {
            // Truncates like the left edge.
            object.frameRight = (int) value;
        }

        @Override
        protected void saveAnimation(FrameElement object, Animation animation) {
            object.frameRightAnimation = animation;
        }

        @Override
        protected float loadValue(FrameElement object) {
            return object.frameRight;
        }

        @Override
        protected Animation loadAnimation(FrameElement object) {
            return object.frameRightAnimation;
        }
    };

    /**
     * Same pattern as the left edge, but for frameBottom.
     */
    private static final AnimatedProperty<FrameElement> animatedFrameBottom =
            new AnimatedProperty<FrameElement>() {

        @Override
        protected void saveValue(FrameElement object, float value) {
            // Truncates like the left edge.
            object.frameBottom = (int) value;
        }

        @Override
        protected void saveAnimation(FrameElement object, Animation animation) {
            object.frameBottomAnimation = animation;
        }

        @Override
        protected float loadValue(FrameElement object) {
            return object.frameBottom;
        }

        @Override
        protected Animation loadAnimation(FrameElement object) {
            return object.frameBottomAnimation;
        }
    };

    /**
     * Links areFloatsEnabled to the shared BooleanProperty handling.
     */
    private static final BooleanProperty<FrameElement> areFloatsEnabledProperty =
            new BooleanProperty<FrameElement>() {

        @Override
        protected void saveValue(FrameElement object, boolean value) {
            // Whole assignment, so the last value written is the one used.
            object.areFloatsEnabled = value;
        }

        @Override
        protected boolean loadValue(FrameElement object) {
            return object.areFloatsEnabled;
        }
    };

    /**
     * The left coordinate of the child element, relative to the bottom-left
     * corner of the canvas.
     */
    int frameLeft;

    /**
     * The optional animation for the frame's left edge. If an animation is
     * defined, then the left edge coordinate will be animated, and the
     * {@link #frameLeft} code should not be modified or else the animation
     * output would be overriden. If no animation is defined for the left
     * edge, then this field will remain {@code null}.
     */
    Animation frameLeftAnimation;

    /**
     * The top coordinate of the child element, relative to the bottom-left
     * corner of the canvas.
     */
    int frameTop;

    /**
     * The optional animation for the frame's top edge. If an animation is
     * defined, then the top edge coordinate will be animated, and the
     * {@link #frameTop} code should not be modified or else the animation
     * output would be overriden. If no animation is defined for the top
     * edge, then this field will remain {@code null}.
     */
    Animation frameTopAnimation;

    /**
     * The right coordinate of the child element, relative to the bottom-left
     * corner of the canvas.
     */
    int frameRight;

    /**
     * The optional animation for the frame's right edge. If an animation is
     * defined, then the right edge coordinate will be animated, and the
     * {@link #frameRight} code should not be modified or else the animation
     * output would be overriden. If no animation is defined for the right
     * edge, then this field will remain {@code null}.
     */
    Animation frameRightAnimation;

    /**
     * The bottom coordinate of the child element, relative to the bottom-left
     * corner of the canvas.
     */
    int frameBottom;

    /**
     * The optional animation for the frame's bottom edge. If an animation is
     * defined, then the bottom edge coordinate will be animated, and the
     * {@link #frameBottom} code should not be modified or else the animation
     * output would be overriden. If no animation is defined for the bottom
     * edge, then this field will remain {@code null}.
     */
    Animation frameBottomAnimation;

    /**
     * When {@code true} the child element will be positioned within the frame
     * at a fractional offset; when {@code false} the child element will be
     * positioned at a whole number offset.
     */
    boolean areFloatsEnabled;

    /**
     * Creates a new FrameElement.
     *
     * @param context the Leonardo context to which the created element will
     *             belong
     */
    public FrameElement(LeonardoContext context) {
        // The frame starts with all four edges at 0 and float positioning off, because those are
        // the field defaults.
        super(context);
    }

    /**
     * Creates a new FrameElement.
     *
     * @param child the child
     */
    public FrameElement(Element child) {
        // The frame takes the child's context, so it can never belong to a different context than
        // its child.
        this(child.context);
        // Runs after construction, so the child-ownership checks in setChild apply; a child that
        // already has a parent makes this constructor throw.
        setChild(child);
    }

    /**
     * Sets the left, top, right, and bottom edges of this element's frame.
     * The coordinates are defined relative to the bottom-left corner of
     * the canvas. The area of this element's child is specified by the frame.
     * Only pixels of the child element that are located both inside the frame
     * and within the viewport will be visible.
     *
     * @param left the left coordinate
     * @param top the top coordinate
     * @param right the right coordinate
     * @param bottom the bottom coordinate
     */
    public final void setFrameLeftTopRightBottom(int left, int top, int right, int bottom) {
        // The edges are written one after another, so anything reading the frame between these
        // calls sees a mix of old and new edges.
        setFrameLeft(left);
        setFrameTop(top);
        setFrameRight(right);
        setFrameBottom(bottom);
    }

    /**
     * Sets the left edge of this element's frame. The coordinate is defined
     * relative to the bottom-left corner of the canvas. The area of the child
     * is specified by the frame. Only pixels of the child that are located both
     * inside the frame and within the viewport will be visible.
     *
     * @param left the left edge coordinate
     */
    public final void setFrameLeft(int left) {
        // Goes through the property so any active left-edge animation is taken into account rather
        // than the field being written directly.
        animatedFrameLeft.setValue(this, left);
    }

    /**
     * Sets the top coordinate of this element's frame. The coordinate is
     * defined relative to the bottom-left corner of the canvas. The area of
     * this element's child is specified by the frame. Only pixels of the child
     * element that are located both inside the frame and within the viewport
     * will be visible.
     *
     * @param top the top coordinate
     */
    public final void setFrameTop(int top) {
        // Uses the property for the same reason as setFrameLeft.
        animatedFrameTop.setValue(this, top);
    }

    /**
     * Sets the right coordinate of this element's frame. The coordinate is
     * defined relative to the bottom-left corner of the canvas. The area of
     * this element's child is specified by the frame. Only pixels of the child
     * element that are located both inside the frame and within the viewport
     * will be visible.
     *
     * @param right the right coordinate
     */
    public final void setFrameRight(int right) {
        // Uses the property for the same reason as setFrameLeft.
        animatedFrameRight.setValue(this, right);
    }

    /**
     * Sets the bottom edge coordinate of this element's frame. The coordinate
     * is defined relative to the bottom-left corner of the canvas. The area of
     * this element's child is specified by the frame. Only pixels of the child
     * element that are located both inside the frame and within the viewport
     * will be visible.
     *
     * @param bottom the bottom edge coordinate
     */
    public final void setFrameBottom(int bottom) {
        // Uses the property for the same reason as setFrameLeft.
        animatedFrameBottom.setValue(this, bottom);
    }

    /**
     * Returns the left edge coordinate of this element's frame. The coordinate
     * is defined relative to the bottom-left corner of the canvas.
     *
     * @return the left edge coordinate
     */
    public final int frameLeft() {
        // The cast drops any fraction the property reports, so callers always receive a
        // whole-pixel edge.
        return (int) animatedFrameLeft.value(this);
    }

    /**
     * Returns the top coordinate of this element's frame. The coordinate is
     * defined relative to the bottom-left corner of the canvas.
     *
     * @return the top coordinate
     */
    public final int frameTop() {
        // Truncated to int as in frameLeft().
        return (int) animatedFrameTop.value(this);
    }

    /**
     * Returns the right edge coordinate of this element's frame. The coordinate
     * is defined relative to the bottom-left corner of the canvas.
     *
     * @return the right edge coordinate
     */
    public final int frameRight() {
        // Truncated to int as in frameLeft().
        return (int) animatedFrameRight.value(this);
    }

    /**
     * Returns the bottom edge coordinate of this element's frame. The
     * coordinate is defined relative to the bottom-left corner of the canvas.
     *
     * @return the bottom edge coordinate
     */
    public final int frameBottom() {
        // Truncated to int as in frameLeft().
        return (int) animatedFrameBottom.value(this);
    }

    /**
     * Sets an animation for the left edge of the frame. If an animation is
     * defined, then the left coordinate will be animated, and the
     * {@link #setFrameLeft(int)} value should not be ignored or else the
     * animation output would be overriden, and vice-versa. The animation
     * defines a progressal, relative animation. For example, at 50% progress,
     * the resulting value would be half way between the old and new values.
     *
     * @param animation the animation to set, or {@code null} to remove any
     *            animation that is already set
     */
    public final void setFrameLeftAnimation(Animation animation) {
        // Passing null clears the animation so the plain frameLeft value applies again.
        animatedFrameLeft.setAnimation(this, animation);
    }

    /**
     * Sets an animation for the top edge of the frame. If an animation is
     * defined, then the top coordinate will be animated, and the
     * {@link #setFrameTop(int)} value should not be ignored or else the
     * animation output would be overriden, and vice-versa. The animation
     * defines a progressal, relative animation. For example, at 50% progress,
     * the resulting value would be half way between the old and new values.
     *
     * @param animation the animation to set, or {@code null} to remove any
     *            animation that is already set
     */
    public final void setFrameTopAnimation(Animation animation) {
        // Passing null clears the top-edge animation.
        animatedFrameTop.setAnimation(this, animation);
    }

    /**
     * Sets an animation for the right edge of the frame. If an animation is
     * defined, then the right coordinate will be animated, and the
     * {@link #setFrameRight(int)} value should not be ignored or else the
     * animation output would be overriden, and vice-versa. The animation
     * defines a progressal, relative animation. For example, at 50% progress,
     * the resulting value would be half way between the old and new values.
     * 
     * @param animation the animation to set, or {@code null} to remove any
     *            animation that is already set
     */
    public final void setFrameRightAnimation(Animation animation) {
        // Passing null clears the right-edge animation.
        animatedFrameRight.setAnimation(this, animation);
    }

    /**
     * Sets an animation for the bottom edge of the frame. If an animation is
     * defined, then the bottom coordinate will be animated, and the
     * {@link #setFrameBottom(int)} value should not be ignored or else the
     * animation output would be overriden, and vice-versa. The animation
     * defines a progressal, relative animation. For example, at 50% progress,
     * the resulting value would be half way between the old and new values.
     * 
     * @param animation the animation to set, or {@code null} to remove any
     *            animation that is already set
     */
    public final void setFrameBottomAnimation(Animation animation) {
        // Passing null clears the bottom-edge animation.
        animatedFrameBottom.setAnimation(this, animation);
    }

    // ==================================================================================
    // Internal methods
    // ==================================================================================

    @Override
    final void glFilterElementSync() {
        // Copies every frame setting onto the GL counterpart in one place so the renderer never
        // sees only part of an update.
        GLFrameElement gl = glFrameElement();
        // The raw fields are sent, and the GL side applies any animation on top of them.
        gl.frame.set(frameLeft, frameTop, frameRight, frameBottom);
        gl.areFloatsEnabled = areFloatsEnabled;
        // Each edge animation is converted to its GL form per edge, so the four edges can animate
        // independently.
        gl.frameLeftAnimation = animatedFrameLeft.glAnimation(this);
        gl.frameTopAnimation = animatedFrameTop.glAnimation(this);
        gl.frameRightAnimation = animatedFrameRight.glAnimation(this);
        gl.frameBottomAnimation = animatedFrameBottom.glAnimation(this);
    }

    @Override
    final GLFilterElement createGLFilterElement() {
        // The cast in glFrameElement() relies on this always creating a GLFrameElement.
        return new GLFrameElement(context.glContext());
    }

    // ==================================================================================
    // Helper methods
    // ==================================================================================

    private GLFrameElement glFrameElement() {
        // Valid only because createGLFilterElement() creates a GLFrameElement.
        return (GLFrameElement) glElement();
    }
}
