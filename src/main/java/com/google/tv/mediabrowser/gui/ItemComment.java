package com.google.tv.mediabrowser.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.R;

/**
 * A comment containing a picture, an author string, a content description
 * string, and a "publish time ago" (i.e., 3 days ago) notice.
 */
public class ItemComment extends RelativeLayout {

  // Field initializers run in order after the RelativeLayout constructor, so the children are
  // inflated here, before the fields below look them up.
  {
    inflate(getContext(), R.layout.item_comment, this);
  }

  private final ImageView mAvatarImageView = (ImageView) findViewById(R.id.avatar);
  private final TextView mAuthorTextView = (TextView) findViewById(R.id.author);
  private final TextView mPublishTimeAgoTextView = (TextView) findViewById(R.id.publish_time);
  private final TextView mSequenceOrderTextView = (TextView) findViewById(R.id.sequence_order);

  private final TextView mContentTextView = (TextView) findViewById(R.id.content);

  public ItemComment(Context context) {
    super(context);
  }

  /**
   * Sets the bitmap to display in the avatar picture view.
   */
  public void setAvatarBitmap(Bitmap avatarBitmap) {
    mAvatarImageView.setImageBitmap(avatarBitmap);
  }

  /**
   * Sets the string to display in the author label.
   */
  public void setAuthor(CharSequence author) {
    mAuthorTextView.setText(author);
  }

  /**
   * Sets the "publish time ago" (i.e., "3 days ago").
   */
  public void setPublishTime(TimeAgo timeAgo) {
    // Renders text like "3 days ago" from the app's plurals resources.
    String timeText = timeAgo.formatUsing(getResources());
    mPublishTimeAgoTextView.setText(timeText);
  }

  /**
   * Sets the text to display in the sequence order text view.
   */
  public void setSequenceOrder(SequenceOrder sequenceOrder) {
    String sequenceOrderText = sequenceOrder.formatUsing(getResources());
    mSequenceOrderTextView.setText(sequenceOrderText);
  }

  /**
   * Sets whether the sequence order text view is visible.
   */
  public void setSequenceOrderVisible(boolean visible) {
    // GONE also removes the view from layout, so neighbouring views can take its space.
    mSequenceOrderTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Sets the string to display in the content text view.
   */
  public void setContent(CharSequence content) {
    // A null content is rejected rather than shown as blank.
    Preconditions.checkNotNull(content);
    mContentTextView.setText(content);
  }

}
