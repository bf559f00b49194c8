/*
 * Base fragment for the browser's content screens that forwards all shared UI work to the hosting
 * AbstractMainActivity: the filter bar, the loading indicator, the Leonardo element and its size,
 * and media selection. Each helper casts getActivity() anew, so subclasses may only call them
 * while attached to an AbstractMainActivity; another host type fails with a ClassCastException.
 */
package com.google.tv.mediabrowser.leonardo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterBar;

public abstract class ContentFragment extends Fragment {
        /**
         * Resets the activity's shared chrome to a hidden, empty filter bar with loading off, and
         * returns no view.
         */
        @Override public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        setFilterBarVisible(false);
        getFilterBar().removeAllOptions();
        setLoading(false);
        return null;
    }

    @Override public void onResume() {
        super.onResume();

        // Tells the activity which content fragment is now in front, after the framework's own
        // resume has run.
        getMainActivity().contentFragmentStarted(this);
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

    protected final LeonardoContext leonardoContext() {
        return getMainActivity().leonardoContext();
    }

    protected final void setLeonardoElement(Element element) {
        getMainActivity().setLeonardoElement(element);
    }

    protected final int leonardoWidth() {
        return getMainActivity().leonardoWidth();
    }

    protected final int leonardoHeight() {
        return getMainActivity().leonardoHeight();
    }

    /**
     * Empty hook for subclasses that need to re-layout when the Leonardo surface changes size.
     */
    protected void onLeonardoResize() {}

    protected final void onMediaElementSelect(MediaElement mediaElement, MediaFolder parentMediaFolder,
                                              boolean openFromShelf, SortOrder sortOrder, boolean play) {
        getMainActivity().onMediaElementSelect(mediaElement, parentMediaFolder, openFromShelf, sortOrder, play);
    }

    protected AbstractMainActivity getMainActivity() {
        return (AbstractMainActivity) getActivity();
    }
}
