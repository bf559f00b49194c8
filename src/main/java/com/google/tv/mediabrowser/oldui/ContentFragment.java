/*
 * Base for fragments that fill the main activity's content area, giving them shortcuts to the
 * activity's filter bar, loading indicator and element selection. Each shortcut casts the host to
 * MainActivity, so these fragments only work inside that activity and while attached to it.
 */
package com.google.tv.mediabrowser.oldui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.oldui.filterbar.FilterBar;

/**
 * Abstract class for the fragments playing the MediaBrowser content part.
 */
public abstract class ContentFragment extends Fragment {

  /**
   * Resets the activity's shared filter bar and loading state: the bar is hidden and emptied, and
   * loading is off. It returns no view, so subclasses call this first and then inflate their own.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setFilterBarVisible(false);
    getFilterBar().removeAllOptions();
    setLoading(false);
    return null;
  }

  protected final FilterBar getFilterBar() {
    return getMainActivity().getFilterBar();
  }

  protected final void setFilterBarVisible(boolean isVisible) {
    getMainActivity().setFilterBarVisible(isVisible);
  }

  protected final void setLoading(boolean isLoading) {
    getMainActivity().setLoading(isLoading);
  }

  protected final void onMediaElementSelect(MediaElement mediaElement,
      MediaFolder parentMediaFolder, boolean openFromShelf, SortOrder sortOrder, boolean play) {
    getMainActivity().onMediaElementSelect(mediaElement, parentMediaFolder, openFromShelf,
        sortOrder, play);
  }

  protected MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }
}
