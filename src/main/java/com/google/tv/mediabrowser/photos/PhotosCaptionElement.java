/*
 * Caption element for photos that uses its own caption layout with the label always visible.
 * createElement returns this subclass, so elements created from a configuration keep the photo
 * layout.
 */
package com.google.tv.mediabrowser.photos;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.leonardo.Configuration;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElement;

/**
 * Photo specific caption view, which extends the default caption
 * element.
 */
public class PhotosCaptionElement extends CaptionElement {

  PhotosCaptionElement(LeonardoContext context, Configuration config) {
    super(context, config);
  }

  @Override
  protected CaptionElement createElement(Configuration config) {
    return new PhotosCaptionElement(context(), config);
  }

  @Override
  protected void setupLayout() {
    // Inflated without a parent. The label and icon views are looked up in this layout, so it must
    // contain both ids.
    mCaptionView = LayoutInflater.from(context().context()).inflate(
        R.layout.media_element_caption, null);

    mLabelTextView = (TextView)mCaptionView.findViewById(R.id.label);
    mIconImageView = (ImageView)mCaptionView.findViewById(R.id.icon);
    mLabelTextView.setVisibility(View.VISIBLE);
  }
}
