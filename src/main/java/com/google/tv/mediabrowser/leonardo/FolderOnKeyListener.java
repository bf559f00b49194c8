package com.google.tv.mediabrowser.leonardo;

import com.google.tv.mediabrowser.data.MediaElement;

/**
 * Interface definition for a callback to be invoked on a key press
 * within a folder.
 */
public interface FolderOnKeyListener {
    /**
     * Called on a key press for a MediaElement in a folder.
     *
     * @param keyCode     The keycode of the key that was pressed.
     * @param mediaElement The MediaElement in the folder.
     * @param folderElement The FolderElement that the user is focused
     *                     on.
     * @return Return true to indicate that you have handled the event
     * to prevent further propagation. Otherwise return false.
     */
    boolean onKeyDown(int keyCode, MediaElement mediaElement,
                      FolderElement folderElement);
}
