/*
 * Hosts one media folder and hands its display to a layout-specific child, a FolderGridElement for
 * GRID or a FolderShelvesElement for SHELVES, built when setLayout picks a new layout. Height,
 * width and focus visibility are kept here as well as pushed to the child, so a child built later
 * starts with the latest values. Selection, hit testing, pressing, row and column, and focus-by-id
 * all pass through to the child. Most of them return null, false or 0 while no layout has been
 * set.
 */
package com.google.tv.mediabrowser.leonardo;

import android.view.View;

import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;

public class FolderElement extends CustomElement {

    private final MediaFolder mMediaFolder;
    private final View mView;
    private final FolderOnKeyListener mListener;

    private final Configuration mConfiguration;

    private boolean focusVisible;
    private int mHeight;
    private int width;
    private FolderLayout layout;
    private FolderLayoutElement viewElement;

    public FolderElement(LeonardoContext context, MediaFolder mediaFolder, int height, View view, Configuration configuration) {
        super(context);
        this.mMediaFolder = mediaFolder;
        this.mHeight = height;
        this.mView = view;
        // The key listener is read from the configuration once; a null listener makes onKeyDown
        // return false.
        this.mListener = configuration.getFolderOnKeyListener();
        this.mConfiguration = configuration;
    }

    public final void setLayout(FolderLayout newLayout) {
        // Only a different layout rebuilds the child, so calling setLayout again with the current
        // one keeps the existing child and its selection.
        if (layout != newLayout) {
            layout = newLayout;
            // Cleared so that a null layout leaves no child, since createViewElement builds
            // nothing in that case.
            viewElement = null;
            createViewElement();
            setContentElement(viewElement);
        }
    }

    public void setHeight(int height) {
        mHeight = height;

        if (viewElement != null) {
            viewElement.setHeight(height);
        }
    }

    public void setWidth(int width) {
        this.width = width;

        if (viewElement != null) {
            viewElement.setWidth(width);
        }
    }

    public void setFocusVisible(boolean focusVisible) {
        this.focusVisible = focusVisible;

        if(viewElement != null) {
            viewElement.setFocusVisible(focusVisible);
        }
    }

    /**
     * @return if the element could move to direction dir.
     */
    public boolean moveSelectedMediaElement(FolderLayoutElement.MoveDir dir) {
        return viewElement == null ? false : viewElement.moveSelectedMediaElement(dir);
    }

    public final MediaFolder mediaFolder() {
        return mMediaFolder;
    }

    /**
     * @return the selected MediaElement, or null if there is none
     */
    public MediaElement selectedMediaElement() {
        return viewElement == null ? null : viewElement.selectedMediaElement();
    }

    /**
     * @return the MediaFolder that contains the selected MediaElement
     */
    public MediaFolder selectedMediaElementFolder() {
        return viewElement == null ? null : viewElement.selectedMediaElementFolder();
    }

    private void createViewElement() {
        if (layout != null) {
            switch (layout) {
                case GRID:
                    // Only the grid receives the View. Both children forward onMediaElementUnpress
                    // to this element's hook, so subclasses of FolderElement get unpress events
                    // whichever layout is used.
                    viewElement = new FolderGridElement(context(), mMediaFolder, mHeight, mConfiguration, mView) {
                        @Override
                        protected void onMediaElementUnpress(MediaElement mediaElement) {
                            FolderElement.this.onMediaElementUnpress(mediaElement);
                        }
                    };
                    break;
                case SHELVES:
                    viewElement = new FolderShelvesElement(context(), mMediaFolder, mHeight, mConfiguration) {
                        @Override
                        protected void onMediaElementUnpress(MediaElement mediaElement) {
                            FolderElement.this.onMediaElementUnpress(mediaElement);
                        }
                    };
                    break;
                default:
                    break;
            }

            // Copies the stored size and focus state into the fresh child, since setters called
            // before the layout existed only updated the fields.
            viewElement.setHeight(mHeight);
            viewElement.setWidth(width);
            viewElement.setFocusVisible(focusVisible);
        }
    }

    public boolean onKeyDown(int keyCode) {
        // Passes the child's current selection and this element to the listener, which decides
        // whether the key was handled.
        return mListener != null && viewElement != null ? mListener.onKeyDown(keyCode, viewElement.selectedMediaElement(), this) : false;
    }

    /**
     * @param x the x coordinate, relative to this element
     * @param y the y coordinate, relative to this element
     * @return the MediaElement at (x, y), relative to this element, or null.
     * @see #pressMediaElement(MediaElement)
     */
    public final MediaElement mediaElementAt(int x, int y) {
        return viewElement == null ? null : viewElement.mediaElementAt(x, y);
    }

    /**
     * Press a MediaElement.
     * @param element comes from {@link #mediaElementAt(int, int)}
     * @see #mediaElementAt(int, int)
     */
    public final void pressMediaElement(MediaElement element) {
        if (viewElement != null) {
            viewElement.pressMediaElement(element);
        }
    }

    /**
     * Empty by default; override to react when a pressed media element is released in either
     * layout.
     */
    protected void onMediaElementUnpress(MediaElement mediaElement) {

    }

    public void update(MediaElement mediaElement) {
        viewElement.update(mediaElement);
    }

    public void update(MediaFolder mediaFolder) {
        viewElement.update(mediaFolder);
    }

    public View getView() {
        return mView;
    }

    public int getRow() {
        // Returns 0 rather than failing while no layout has been set.
        return viewElement != null ? viewElement.getRow() : 0;
    }

    public int getColumn() {
        return viewElement != null ? viewElement.getColumn() : 0;
    }

    /**
     * Ignored with no layout; the position is not stored here, so a later setLayout starts the new
     * child without it.
     */
    public void setRowAndColumn(int row, int column) {
        if (viewElement != null) {
            viewElement.setRowAndColumn(row, column);
        }
    }

    public void setFocusOnElement(String id) {
        if (viewElement != null) {
            viewElement.setFocusOnElement(id);
        }
    }
}
