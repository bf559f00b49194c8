package com.google.tv.mediabrowser.newui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height follows its measured width by the aspect ratio (width / height), with
 * or without an image. Until an aspect ratio is set it measures as a plain ImageView.
 */
public class ShelfThumbnailView extends ImageView {

    private double mAspectRatio;

    public ShelfThumbnailView(Context context) {
        super(context);
    }

    public ShelfThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShelfThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(double aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectRatio > 0) {
            // For example a width of 200 at 1.333 gives a height of 150.
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) Math.round(width / mAspectRatio));
        }
    }
}
