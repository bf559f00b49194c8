/*
 * A FrameLayout for media element thumbnails that overrides only the suggested minimum height. It
 * returns zero, so a background or foreground drawable's minimum height cannot keep the frame from
 * collapsing to no height.
 */
package com.google.tv.mediabrowser.newui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class MediaElementThumbnailLayout extends FrameLayout {

    public MediaElementThumbnailLayout(Context context) {
        super(context);
    }

    public MediaElementThumbnailLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MediaElementThumbnailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // So that MediaElementThumbnailLayout can be 0 pixel high if necessary.
        return 0;
    }
}
