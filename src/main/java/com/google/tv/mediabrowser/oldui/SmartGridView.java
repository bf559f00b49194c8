package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid view of the folder_grid layout; FolderGrid and RootView use only GridView's members.
 */
public class SmartGridView extends GridView {

  public SmartGridView(Context context) {
    super(context);
  }

  public SmartGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SmartGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
