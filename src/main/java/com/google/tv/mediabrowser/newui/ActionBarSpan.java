package com.google.tv.mediabrowser.newui;

import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws action bar tab labels with a typeface and a shader, such as a text gradient.
 */
public class ActionBarSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;
    private final Shader mShader;

    public ActionBarSpan(Typeface typeface, Shader shader) {
        mTypeface = typeface;
        mShader = shader;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
        paint.setShader(mShader);
    }

    /**
     * The typeface changes the text's size, so it applies when measuring as well.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
