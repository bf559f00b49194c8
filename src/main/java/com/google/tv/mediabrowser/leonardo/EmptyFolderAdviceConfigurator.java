package com.google.tv.mediabrowser.leonardo;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Interface <code>MediaBrowser</code> uses to align the format of the page advice textView in a given folder on the screen.
 */
public interface EmptyFolderAdviceConfigurator {
    /**
     * Configures the page advice textView for the given <code>adviceText</code> and
     * <code>visible</code> parameters and puts it in the given
     * <code>parentView</code> and of the given <code>folderPage</code>.
     *
     * @param adviceText <code>Uri</code> the advice is shown for.
     * @param visible    boolean specifying if the textView should be visible.
     * @param context    android <code>Context</code> for the textView.
     * @param textView   the <code>TextView</code> that contains the advice text.
     * @param parentView the base <code>ViewGroup</code> for the media browser.
     * @param folderPage the <code>FolderPage</code> the textView is in.
     */
    void show(Uri adviceText, boolean visible, Context context,
                     TextView textView, ViewGroup parentView, FolderPage folderPage);
}
