/*
 * Builds one animated photo tile as a chain of elements: the image is aspect-filled and cropped,
 * stacked under a caption, padded, faded, offset and finally framed, and the frame becomes the
 * custom child. Changes to bounds, offset and crop animate through transitions that share one
 * 1.2-second ease-in-out finish handler. That handler runs the registered callback, marks the tile
 * positioned and fades it in. Callers set bounds with setLeftTopRightBottom before
 * displayCaptionImage, because the caption is sized from the frame.
 */
package com.google.tv.mediabrowser.home;

import android.graphics.Rect;

import com.google.tv.libraries.leonardo.AlphaElement;
import com.google.tv.libraries.leonardo.AspectElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.FrameElement;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.ImageElement;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.OffsetElement;
import com.google.tv.libraries.leonardo.PaddingElement;
import com.google.tv.libraries.leonardo.ScissorElement;
import com.google.tv.libraries.leonardo.StackElement;
import com.google.tv.libraries.leonardo.Transition;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.leonardo.util.UnitConverter;

public class HomePhotoElement extends CustomElement {
    /**
     * Given in dp and turned into pixels once into mPadding; it is applied on all four sides, so
     * the crop and caption sizes subtract it twice.
     */
    private static final int PADDING_DPI = 3;
    public static final float TRANSITION_DURATION = 1.2f;
    private static final float FADE_IN_TIME = 1.5f;
    private static final float CAPTION_FADE_OUT_TIME = 0.5f;
    private FrameElement mFrame;
    private OffsetElement mOffset;
    private AlphaElement mFade;
    private PaddingElement mPaddingElement;
    private ImageElement mCaptionImageElement;
    private AlphaElement mCaptionFadeElement;
    private ImageElement mImageElement;
    private FrameElement mCaptionFrame;
    private ScissorElement mCrop;
    private AspectElement mAspect;
    private Photo mPhoto;
    private Rect mCurrentPosition;
    private Runnable mOnAnimationFinish;
    /**
     * Set when a move or offset is requested and cleared by any finishing position transition; it
     * ensures the finish callback fires only for a requested change.
     */
    private boolean mAnimation;
    private Image mCaptionImage;
    private final int mPadding;
    private boolean mPositioned;
    private boolean mFirst;

    public HomePhotoElement(LeonardoContext context, Photo photo, boolean first) {
        super(context);
        mFirst = first;
        mImageElement = new ImageElement(context);
        mAspect = new AspectElement(mImageElement);
        mAspect.setFillFactor(1f);
        mAspect.setAlignmentY(0.5f);
        mCrop = new ScissorElement(mAspect);

        // Each edge gets its own transition from getTransition, so a single move finishes up to
        // ten transitions, all running the same handler.
        mCrop.setLeftAnimation(getTransition());
        mCrop.setTopAnimation(getTransition());
        mCrop.setRightAnimation(getTransition());
        mCrop.setBottomAnimation(getTransition());
        mCurrentPosition = new Rect();

        mCaptionImageElement = new ImageElement(context());
        mCaptionFadeElement = new AlphaElement(mCaptionImageElement);
        mCaptionFadeElement.setAlpha(0f);

        // Once the caption has faded fully out (alpha under 0.01), the image is dropped; a fade-in
        // that finishes keeps it.
        Transition captionFade = new Transition(context()) {
            @Override
            protected void onFinish() {
                if (mCaptionImageElement.image() != null &&
                        mCaptionFadeElement.alpha() < 0.01f) {
                    mCaptionImageElement.setImage(null);
                    mCaptionImage = null;
                }
            }
        };
        captionFade.setDuration(CAPTION_FADE_OUT_TIME);
        captionFade.setTiming(Transition.Timing.EASE_IN_OUT);
        mCaptionFadeElement.setAlphaAnimation(captionFade);

        mCaptionFrame = new FrameElement(mCaptionFadeElement);

        StackElement stack = new StackElement(context);
        stack.addChildFirst(mCrop);
        stack.addChildLast(mCaptionFrame);


        mPaddingElement = new PaddingElement(stack);
        mPadding = UnitConverter.dpi2pix(PADDING_DPI, context().androidContext());
        mPaddingElement.setPaddingLeftTopRightBottom(mPadding, mPadding, mPadding, mPadding);

        // Starts fully transparent; show() fades it in over FADE_IN_TIME.
        mFade = new AlphaElement(mPaddingElement);
        mFade.setAlpha(0);
        Transition fadeTransition = new Transition(context());
        fadeTransition.setDuration(FADE_IN_TIME);
        fadeTransition.setTiming(Transition.Timing.EASE_IN_OUT);
        mFade.setAlphaAnimation(fadeTransition);

        mOffset = new OffsetElement(mFade);
        mOffset.setOffsetXAnimation(getTransition());
        mOffset.setOffsetYAnimation(getTransition());

        mFrame = new FrameElement(mOffset);
        mFrame.setFrameTopAnimation(getTransition());
        mFrame.setFrameLeftAnimation(getTransition());
        mFrame.setFrameBottomAnimation(getTransition());
        mFrame.setFrameRightAnimation(getTransition());

        mPhoto = photo;

        setCustomChild(mFrame);
    }

    public boolean isTopOrLeft() {
        return mFirst;
    }

    /**
     * Returns a new transition each call. Because many edges finish for one move, the first
     * finisher with mAnimation set runs the callback and then clears the flag, so the others skip
     * it and the callback runs once per move.
     */
    private Transition getTransition() {
        Transition t = new Transition(context()) {
            @Override
            protected void onFinish() {
                if (mAnimation && mOnAnimationFinish != null) {
                    mOnAnimationFinish.run();
                }
                mAnimation = false;
                mPositioned = true;
                show();
            }
        };
        t.setDuration(TRANSITION_DURATION);
        t.setTiming(Transition.Timing.EASE_IN_OUT);
        return t;
    }

    public void setImage(HomePhotoImage img) {
        mImageElement.setImage(img);

        mAspect.setAspectRatioImage(img);
    }

    /**
     * The animation flag is raised only if an edge differs from the frame's current edge, so
     * reapplying identical bounds never triggers the finish callback. The crop gets the inner
     * size: for a 200x100 frame with 3px padding it becomes 0,0,194,94.
     */
    public void setLeftTopRightBottom(int left, int top, int right, int bottom) {
        if (left != mFrame.frameLeft() || right != mFrame.frameRight() || top != mFrame
                .frameTop() || bottom != mFrame.frameBottom()) {
            mAnimation = true;
        }
        mPositioned = true;
        mCurrentPosition.set(left, top, right, bottom);
        mCrop.setLeftTopRightBottom(0, 0, right - left - mPadding * 2, bottom - top -
                mPadding * 2);
        mFrame.setFrameLeftTopRightBottom(left, top, right, bottom);
    }

    /**
     * Unlike setLeftTopRightBottom, this flags an animation even when the offset is unchanged.
     */
    public void setOffset(int x, int y) {
        mAnimation = true;
        mOffset.setOffsetXY(x, y);
    }

    public void show() {
        // fade in
        mFade.setAlpha(1f);
    }

    public void setOnAnimationFinish(Runnable onAnimationFinish) {
        mOnAnimationFinish = onAnimationFinish;
    }

    public Rect getPosition() {
        return mCurrentPosition;
    }

    public boolean isAnimating() {
        return mAnimation;
    }

    /**
     * A null factory fades the caption out, and the fade handler then releases it. Otherwise the
     * caption is drawn at the frame's width and sits at the bottom of the padded area: with h=100,
     * a caption height of 20 and padding 3, it spans 74 to 94.
     */
    public void displayCaptionImage(HomePhotoCaptionFactory factory) {
        if (factory == null) {
            mCaptionFadeElement.setAlpha(0f);
        } else {
            int w = mFrame.frameRight() - mFrame.frameLeft();
            int h = mFrame.frameBottom() - mFrame.frameTop();
            mCaptionImage = factory.createCaption(w, mPhoto);
            mCaptionFrame.setFrameLeftTopRightBottom(0,
                    h - factory.getHeight(w) - mPadding * 2, w, h - mPadding * 2);
            mCaptionImageElement.setImage(mCaptionImage);
            mCaptionFadeElement.setAlpha(1);
        }
    }

    public boolean isPositioned() {
        return mPositioned;
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    /**
     * Edges are inclusive, so a point on the frame border counts as inside.
     */
    public boolean isAtPosition(int x, int y) {
        return x >= mFrame.frameLeft() && x <= mFrame.frameRight() && y >= mFrame.frameTop() &&
                y <= mFrame.frameBottom();
    }
}
