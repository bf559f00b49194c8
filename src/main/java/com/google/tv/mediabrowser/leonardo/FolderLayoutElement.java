/*
 * Defines the common contract for a folder's on-screen layout: viewport sizing, focus display,
 * moving and reading the selection by direction or by row and column, hit-testing points to media
 * elements, pressing elements and refreshing one element's display. Subclasses keep the selection
 * state; the unpress callback and the focus-by-id method have empty defaults that layouts may
 * override.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;

/**
 * The FolderLayoutElement abstract class represents a series of interfaces
 * that descendant classes should implement.
 */
public abstract class FolderLayoutElement extends CustomElement {
    /**
     * NEXT and PREV mean reading order; in the grid layout they wrap between rows, while the four
     * arrow directions stop at edges.
     */
    public enum MoveDir {
        UP, DOWN, LEFT, RIGHT, NEXT, PREV
    }

    public FolderLayoutElement(LeonardoContext leo) {
        super(leo);
    }

    /**
     * Set the height of the viewport.
     */
    public abstract void setHeight(int height);

    /**
     * Set the width of the viewport.
     */
    public abstract void setWidth(int width);

    /**
     * Shows or hides the focus indicator; the grid layout stores the flag and applies it to its
     * reticle.
     */
    public abstract void setFocusVisible(boolean focusVisible);

    /**
     * Moves the user selection to the next media element in the specified direction.
     */
    public abstract boolean moveSelectedMediaElement(MoveDir dir);

    /**
     * Get the MediaElement that is currently focused within the list, or null.
     */
    public abstract MediaElement selectedMediaElement();

    /**
     * Return the MediaElement at the x,y relative coordinate.
     */
    public abstract MediaElement mediaElementAt(int x, int y);

    /**
     * Get the folder containing the currently focused MediaElement, or null if none.
     */
    public abstract MediaFolder selectedMediaElementFolder();

    /**
     * Called when a media element is unpressed.
     */
    protected void onMediaElementUnpress(MediaElement element) {
    }

    /**
     * Presses the given media element.
     */
    public abstract void pressMediaElement(MediaElement element);

    /**
     * Updates the item showing the given media element.
     */
    public abstract void update(MediaElement media);

    /**
     * Returns the row of the current selection.
     */
    public abstract int getRow();

    /**
     * Returns the column of the current selection.
     */
    public abstract int getColumn();

    /**
     * Moves the current selection to the given row and column.
     */
    public abstract void setRowAndColumn(int row, int column);

    /**
     * Moves the current selection to the media element with the given id.
     */
    public void setFocusOnElement(String mediaId) {
    }
}
