/*
 * Lays out a media folder's child folders as vertically stacked shelves, each a row of up to a
 * fixed number of thumbnails with optional captions, a header and, when a child folder holds more
 * elements than fit, a more button. The constructor creates every shelf with placeholder
 * thumbnails. An item loader then starts, pauses, resumes, cancels and unloads each shelf's data
 * request and thumbnails, driven by the scroll viewport plus a buffer of shelves above and below.
 * Navigation changes the current shelf and column and calls updateScroll, which moves the scroll
 * target and focus reticle and arms a one-shot trigger so adjustFocus clamps the focus when the
 * animation ends; shelf loads also call adjustFocus. Presses go through a map from element to
 * runnable, filled as items and more buttons are built, and rating changes swap a rated item for
 * another element refetched from the shelf's source.
 */
package com.google.tv.mediabrowser.leonardo;

import android.util.DisplayMetrics;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.libraries.leonardo.ContainerElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.FrameElement;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.ImageElement;
import com.google.tv.libraries.leonardo.Images;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.ListElement;
import com.google.tv.libraries.leonardo.OffsetElement;
import com.google.tv.libraries.leonardo.StackElement;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ChangableMediaElement;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.service.ServiceFolder;
import com.google.tv.mediabrowser.dexter.ui.Ratingable;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElement;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElementFactory;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElementPrototyper;
import com.google.tv.mediabrowser.leonardo.util.ItemLoader;
import com.google.tv.mediabrowser.newui.MediaElementUtils;

import java.util.List;
import java.util.Map;

/**
 * A FolderLayoutElement that displays a MediaFolder as a stack of shelves,
 * each of which corresponds to a child folder of the input folder.
 */
public class FolderShelvesElement extends FolderLayoutElement {

    /** Number of shelves above the shelf in view to preload. */
    private static final int PRELOADED_SHELF_COUNT_TOP = 2;
    /** Number of shelves below the shelf in view to preload. */
    private static final int PRELOADED_SHELF_COUNT_BOTTOM = 2;
    /**
     * Query parameter whose value update(MediaElement) replaces with an empty string in the shelf
     * folder's URI before refetching that folder's items.
     */
    private static final String NOT_RATED_QUERY_PARAM = "notrated";
    /**
     * Added to each edge of the thumbnail reticle in updateScroll, and to the left and top of the
     * more-button reticle.
     */
    private static final int FOCUS_PADDING = 0;
    /**
     * Inset on every side of the more-button reticle: added to its left and top, and subtracted
     * twice from its width and height.
     */
    private static final int MORE_BUTTON_PADDING = 5;

    /**
     * Multiplied by the screen density in the constructor to give mCaptionOffset, the gap between
     * a thumbnail's bottom and its caption.
     */
    private static final float DEFAULT_CAPTION_OFFSET_DPI = 0.0f;
    /**
     * Name set on the single separator image that every shelf's background frame shares.
     */
    private static final String SHELF_SEPARATOR_NAME = "shelfSeparator";

    private final String TAG = FolderShelvesElement.class.getSimpleName();
    /**
     * The folder passed in; navigation and setFocusVisible test it for null, and
     * selectedMediaElementFolder returns it while a more button is focused.
     */
    private final MediaFolder mMediaFolder;
    /**
     * Maximum items per shelf; also the placeholder count, each shelf's initial mItemCount and the
     * width multiplier used for centering and hit testing.
     */
    private final int mColumnCount;
    /**
     * Only the children of mMediaFolder that are themselves folders, in folder order; each becomes
     * one shelf.
     */
    private final List<MediaFolder> mShelfMediaFolders;
    private final ThumbnailElementFactory mThumbnailElementFactory;
    private final FolderShelfHeaderElementFactory mShelfHeaderElements;
    private final MoreButtonElementFactory mMoreButtonElementFactory;
    private final CaptionElementFactory mCaptionElementFactory;
    /**
     * Draws the focus reticle; its animation-finish hook runs adjustFocus.
     */
    private final FocusLayer mFocusLayer;
    private final Image mShelfSeparatorImage;
    /**
     * Vertical list holding each shelf panel at its pixel range; the scroller scrolls it.
     */
    private final ListElement mShelvesPanel;
    private final int mCaptionOffset;
    private final Scroller mScroller;
    private final StackElement mShelvesAndFocusPanel;
    /**
     * Calls updateLoadedShelves when its delayed update fires; see updateLoadedShelvesDelayed.
     */
    private final DelayedUpdater mDelayedShelvesUpdater;
    /**
     * Shifts the shelves horizontally so the content is centered; see setWidth.
     */
    private final OffsetElement mCenterElement;

    /**
     * Indexed the same as mShelvesLoader positions and Shelf.mIndex, so a shelf's list index and
     * its loader position are equal.
     */
    private final List<Shelf> mShelves = Lists.newArrayList();
    /**
     * Filled by createShelfItem for each item and by updateShelfItems for each more button; keyed
     * by element, so an element registered twice keeps only the last runnable.
     */
    private final Map<MediaElement, Runnable> mMediaElementPressRunnables = Maps.newHashMap();
    /**
     * Running sum of shelf heights; addShelfFolder uses it as the next shelf's top, and update
     * passes the final total to the scroller.
     */
    private int mShelvesPanelHeight;
    private boolean isInitialized;
    /**
     * Remembered so the first update can apply it to the reticle, because setFocusVisible may run
     * before initialization.
     */
    private boolean mFocusVisible;
    /**
     * Index into mShelves of the focused shelf; also reported as the row.
     */
    private int mCurrentShelf;
    /**
     * Focused column within the current shelf; it can exceed the loaded item count until
     * adjustFocus clamps it.
     */
    private int mCurrentColumn;
    /**
     * Set by updateScroll; whichever of the focus and scroll animations finishes first clears it
     * and runs adjustFocus, so each move adjusts once.
     */
    private boolean adjustFocusTrigger;
    /**
     * The user's intent to be on the more-button column; mFocusedMoreButton is set from it by
     * adjustFocus only once the shelf has loaded and actually has a button.
     */
    private boolean isMoreButtonColumnCurrent;
    /**
     * The more button currently drawn as focused, or null.
     */
    private MoreButtonElement mFocusedMoreButton;

    /**
     * Create a new FolderShelvesElement.
     *
     * @param context the Leonardo context.
     * @param mediaFolder MediaFolder to display to the user.
     */
    public FolderShelvesElement(LeonardoContext context, MediaFolder mediaFolder,
            int height, Configuration configuration) {
        super(context);

        // Save data model
        mMediaFolder = mediaFolder;
        mColumnCount = configuration.getColumnCount();
        mShelfMediaFolders = Lists.newArrayList();
        // Non-folder children are skipped, so a folder holding a video, folder A and folder B
        // yields two shelves, A then B.
        final int elementCount = mediaFolder.getElementCount();
        for (int i = 0; i < elementCount; i++) {
            final MediaElement element = mediaFolder.getElement(i);
            if (element instanceof MediaFolder) {
                mShelfMediaFolders.add((MediaFolder) element);
            }
        }

        // Create element factories
        mThumbnailElementFactory = new ThumbnailElementFactory(
                context, FolderLayout.SHELVES, configuration, mColumnCount);
        mShelfHeaderElements = new FolderShelfHeaderElementFactory(context,
                configuration.getFolderShelfHeaderConfigurator());
        mMoreButtonElementFactory = new MoreButtonElementFactory(context);
        // The caption prototyper built from the configuration is cast to CaptionElementPrototyper;
        // captions for every shelf come from this one factory.
        mCaptionElementFactory = new CaptionElementFactory(context, mediaFolder,
                FolderLayout.SHELVES,
                (CaptionElementPrototyper) configuration.getCaptionElementPrototyper().build(context),
                configuration);

        // Create container elements
        mFocusLayer = new FocusLayer(context) {
            @Override
            protected void onAnimationFinish() {
                // The reticle has finished moving; if the last updateScroll has not yet been
                // followed by an adjustment, run it now. The scroller's hook below does the same,
                // and the flag keeps the two from both adjusting.
                if (adjustFocusTrigger) {
                    adjustFocusTrigger = false;
                    adjustFocus();
                }
            }
        };
        // Loaded once here and shared by the background of every shelf.
        mShelfSeparatorImage = new Images.FromBitmapResource(context, R.drawable.shelf_separator_glow);
        mShelfSeparatorImage.setName(SHELF_SEPARATOR_NAME);
        mShelvesPanel = new ListElement(context);
        mShelvesPanel.setOrientation(ListElement.Orientation.VERTICAL);
        // Reset before addShelfFolder accumulates each shelf's height into it.
        mShelvesPanelHeight = 0;

        // Calculate the caption offset.
        final DisplayMetrics metrics =
                context.context().getResources().getDisplayMetrics();
        // The dpi constant is truncated to an int before scaling and the scaled result is
        // truncated again, so the offset is in whole pixels.
        final int captionOffsetDpi = (int) DEFAULT_CAPTION_OFFSET_DPI;
        mCaptionOffset = (int) (captionOffsetDpi * metrics.density);

        // Create scroller, container
        mScroller = new Scroller(mShelvesPanel) {
            {
                // Runs in the anonymous subclass's initializer, so the scroller has its viewport
                // height before any shelf is positioned.
                setHeight(height);
            }

            @Override
            protected void onScrollTopAnimationFinish() {
                if (adjustFocusTrigger) {
                    adjustFocusTrigger = false;
                    adjustFocus();
                }
            }
        };
        // Reticle positions are set in viewport coordinates; updateScroll subtracts the scroller's
        // scrollTop to convert from panel coordinates.
        mShelvesAndFocusPanel = new StackElement(mScroller, mFocusLayer);


        mDelayedShelvesUpdater = new DelayedUpdater(context) {
            @Override
            protected void update() {
                updateLoadedShelves();
            }
        };

        // Create center element
        mCenterElement = new OffsetElement(context) {
            {
                setElement(mShelvesAndFocusPanel);
            }
        };
        setContentElement(mCenterElement);


        // Adapter mapping loader positions to shelves: the loader's per-position state lives in
        // Shelf.savedItemState, and each callback forwards to the matching shelf method below as
        // shelves enter or leave the viewport and buffer.
        mShelvesLoader = new ItemLoader() {
            @Override
            protected ItemState itemState(int position) {
                return mShelves.get(position).savedItemState;
            }

            @Override
            protected void setItemState(int position, ItemState state) {
                mShelves.get(position).savedItemState = state;
            }

            @Override
            protected void startLoadingItem(int position) {
                startLoadingShelf(mShelves.get(position));
            }

            @Override
            protected void pauseLoadingItem(int position) {
                pauseLoadingShelf(mShelves.get(position));
            }

            @Override
            protected void resumeLoadingItem(int position) {
                resumeLoadingShelf(mShelves.get(position));
            }

            @Override
            protected void cancelLoadingItem(int position) {
                cancelLoadingShelf(mShelves.get(position));
            }

            @Override
            protected void unloadItem(int position) {
                unloadShelf(mShelves.get(position));
            }
        };

        // With no child folders no shelf exists and no update is requested here;
        // moveSelectedMediaElement then returns false for every direction.
        if (!mShelfMediaFolders.isEmpty()) {
            // Initialize data model with loading elements
            for (MediaFolder shelfMediaFolder : mShelfMediaFolders) {
                // Each call appends a placeholder shelf below the previous one; no data is fetched
                // yet.
                addShelfFolder(shelfMediaFolder);
            }
            // The first update() performs the initial layout once all shelves have been added.
            setNeedsUpdate();
        }
    }

    // Runs the initial layout only once.
    @Override
    protected void update() {
        // Guarded so this setup runs on the first update only; later update requests do nothing
        // here.
        if (!isInitialized) {
            isInitialized = true;
            mFocusLayer.setReticleVisible(mFocusVisible);
            // The scroller's content height is the sum of all shelf heights accumulated by
            // addShelfFolder.
            mScroller.setElementHeight(mShelvesPanelHeight);
            updateScroll();
            // Animation is enabled only after updateScroll has placed the reticle and scroll
            // target for the first time.
            mFocusLayer.setAnimationEnabled(true);
            mScroller.setScrollTopAnimationEnabled(true);
            // Starts loading the shelves visible at the initial scroll position plus the buffer.
            updateLoadedShelves();
        }
    }

    /**
     * A new height changes which shelves are in the viewport, so the scroll target is recomputed
     * and the loader ranges are updated at once rather than after a delay.
     */
    @Override
    public final void setHeight(int height) {
        mScroller.setHeight(height);
        updateScroll();
        updateLoadedShelves();
    }

    /**
     * Centers the content horizontally: the thumbnail columns plus one more-button width. E.g.
     * width 1280 with 5 columns of 200 and a 100-pixel button gives content 1100 and offset (1280
     * - 1100) / 2 = 90; a width narrower than the content gives offset 0.
     */
    @Override
    public final void setWidth(int width) {
        final int contentWidth = mColumnCount * mThumbnailElementFactory.itemWidth()
                + mMoreButtonElementFactory.buttonWidth();
        final int centeredPaddingX = Math.max(0, (width - contentWidth) / 2);
        mCenterElement.setOffsetX(centeredPaddingX);
    }

    public final MediaFolder mediaFolder() {
        return mMediaFolder;
    }

    /**
     * Moves focus one step and returns whether it moved. Each successful move calls updateScroll,
     * and shelf changes plus the RIGHT, LEFT, UP and DOWN cases also call
     * updateLoadedShelvesDelayed, which pauses the loader until the delayed updater fires.
     */
    @Override
    public final boolean moveSelectedMediaElement(MoveDir dir) {
        boolean result = false;
        // Navigation does nothing when the folder has no child folders, because mShelves is then
        // empty.
        if (mMediaFolder != null && !mShelves.isEmpty()) {
            final Shelf shelf = mShelves.get(mCurrentShelf);
            switch (dir) {
                case RIGHT:
                    // mItemCount is mColumnCount before the shelf loads and the loaded count
                    // after, so focus can cross placeholders. At the last item RIGHT enters the
                    // more-button column only when the shelf already has a button; mCurrentColumn
                    // stays on the last item and adjustFocus focuses the button after the
                    // animation.
                    if (mCurrentColumn < (shelf.mItemCount - 1)) {
                        mCurrentColumn++;
                        updateScroll();
                        updateLoadedShelvesDelayed();
                        result = true;
                    } else {
                        if (shelf.mMoreButtonElement != null) {
                            isMoreButtonColumnCurrent = true;
                            updateScroll();
                            updateLoadedShelvesDelayed();
                            result = true;
                        }
                    }
                    break;
                case LEFT:
                    // Leaving the more-button column returns to the column that was current before
                    // it, since mCurrentColumn was not changed on the way in.
                    if (mCurrentColumn > 0) {
                        if (isMoreButtonColumnCurrent) {
                            isMoreButtonColumnCurrent = false;
                            setFocusedMoreButton(null);
                        } else {
                            mCurrentColumn--;
                        }
                        updateScroll();
                        updateLoadedShelvesDelayed();
                        result = true;
                    }
                    break;
                case DOWN:
                    // Row changes drop the focused button but keep isMoreButtonColumnCurrent and
                    // the column; adjustFocus later focuses the new shelf's button if it has one,
                    // or clamps the column to its item count.
                    if (mCurrentShelf < (mShelves.size() - 1)) {
                        mCurrentShelf++;
                        setFocusedMoreButton(null);
                        updateScroll();
                        updateLoadedShelvesDelayed();
                        result = true;
                    }
                    break;
                case UP:
                    if (mCurrentShelf > 0) {
                        mCurrentShelf--;
                        setFocusedMoreButton(null);
                        updateScroll();
                        updateLoadedShelvesDelayed();
                        result = true;
                    }
                    break;
                case NEXT:
                    // NEXT walks items in reading order: one column right, or at a shelf's end to
                    // column 0 of the next shelf. Only the shelf change defers loading, since a
                    // column step stays on the same shelf.
                    if (mCurrentColumn < (shelf.mItemCount - 1)) {
                        mCurrentColumn++;
                        updateScroll();
                        result = true;
                    } else if (mCurrentShelf < (mShelves.size() - 1)) {
                        mCurrentShelf++;
                        mCurrentColumn = 0;
                        updateScroll();
                        updateLoadedShelvesDelayed();
                        result = true;
                    }
                    break;
                case PREV:
                    // PREV mirrors NEXT, wrapping from column 0 to the shelf above.
                    if (mCurrentColumn > 0) {
                        mCurrentColumn--;
                        updateScroll();
                        result = true;
                    } else if (mCurrentShelf > 0) {
                        mCurrentShelf--;
                        // The column is set to the last item of the shelf above.
                        mCurrentColumn = Math.max(0, mShelves.get(mCurrentShelf).mItemCount - 1);
                        updateScroll();
                        updateLoadedShelvesDelayed();
                        result = true;
                    }
                    break;
                default:
                    // Reached only for a direction outside the six handled above.
                    throw new IllegalArgumentException();
            }
        }
        return result;
    }

    /**
     * Returns null until the current shelf's folder has loaded. With a more button focused it
     * returns the shelf's loaded folder itself; otherwise the element at the current column, or
     * null when the column lies past the loaded count, as it can before adjustFocus clamps it.
     */
    @Override
    public final MediaElement selectedMediaElement() {
        MediaElement result = null;
        final Shelf shelf = mShelves.get(mCurrentShelf);
        if (shelf.mLoadedMediaFolder != null) {
            if (mFocusedMoreButton != null) {
                result = shelf.mLoadedMediaFolder;
            } else if (mCurrentColumn < shelf.mLoadedMediaFolder.getElementCount()) {
                result = shelf.mLoadedMediaFolder.getElement(mCurrentColumn);
            }
        }
        return result;
    }


    /**
     * Hit test in viewport coordinates: x and y are shifted by the scroll offsets into panel
     * coordinates, then the shelves are walked accumulating their heights. A point in a shelf's
     * header band, or below all shelves, matches nothing.
     */
    @Override
    public final MediaElement mediaElementAt(int x, int y) {
        final int scrollX = x + mScroller.scrollLeft();
        final int scrollY = y + mScroller.scrollTop();
        Shelf foundShelf = null;

        // Find the row and the shelf
        int top = 0;
        for (Shelf shelf : mShelves) {
            final int height = shelf.mHeight;
            final int headerHeight = shelf.mHeaderHeight;
            // E.g. two shelves of height 300 with 40-pixel headers: scrollY 350 misses shelf 0,
            // then falls in shelf 1 since 300 + 40 <= 350 < 600; scrollY 320 lies in shelf 1's
            // header and matches nothing.
            if (scrollY >= top + headerHeight && scrollY < top + height) {
                foundShelf = shelf;
                break;
            }
            top += height;
        }

        MediaElement mediaElement = null;
        if (foundShelf != null) {
            final int itemWidth = mThumbnailElementFactory.itemWidth();
            final int otherTwoButtonRight = mColumnCount * itemWidth;
            // Right of the last column is the more-button area, which maps to the shelf's loaded
            // folder only when that shelf has a button. Elsewhere the column is scrollX /
            // itemWidth, e.g. 450 / 200 = 2; a column past the shelf's items, or any column of an
            // unloaded shelf whose item list is empty, gives null.
            if (scrollX > otherTwoButtonRight) {
                if (foundShelf.mMoreButtonElement != null) {
                    mediaElement = foundShelf.mLoadedMediaFolder;
                }
            } else {
                final int column = scrollX / itemWidth;
                if (column >= 0 && column < foundShelf.mItemElements.size()) {
                    mediaElement = foundShelf.mItemElements.get(column).mMediaElement;
                }
            }
        }
        return mediaElement;
    }

    /**
     * Logs a click for every shelf position whose item holds this exact element instance, then
     * runs the runnable registered for it, which plays the item's or more button's press; the
     * unpress callback then reports the element through onMediaElementUnpress.
     */
    @Override
    public final void pressMediaElement(MediaElement mediaElement) {
        // loop through the items to figure out the indexes of the element
        // and log the click
        for (int row = 0; row < mShelves.size(); row++) {
            final Shelf shelf = mShelves.get(row);
            for (int column = 0; column < shelf.mItemElements.size(); column++) {
                final ShelfItem shelfItem = shelf.mItemElements.get(column);
                if (shelfItem.mMediaElement == mediaElement) {
                    EventLogProxy.listItemClicked(mediaFolder().getUri(), row, column);
                }
            }
        }
        mMediaElementPressRunnables.get(mediaElement).run();
    }

    /**
     * While a more button is focused, the folder this element displays is returned; otherwise the
     * current shelf's loaded folder, which is null until that shelf loads.
     */
    @Override
    public final MediaFolder selectedMediaElementFolder() {
        MediaFolder mediaFolder = null;
        if (mFocusedMoreButton != null) {
            mediaFolder = mMediaFolder;
        } else {
            final Shelf shelf = mShelves.get(mCurrentShelf);
            mediaFolder = shelf.mLoadedMediaFolder;
        }
        return mediaFolder;
    }

    /**
     * Sets the scroll target so the current shelf's items are centered vertically, and places the
     * reticle around the current thumbnail or the shelf's more-button slot. Arms
     * adjustFocusTrigger so adjustFocus runs when an animation finishes. Does nothing when
     * mCurrentShelf is not a valid shelf index.
     */
    private void updateScroll() {
       if (mCurrentShelf < mShelves.size()) {
           adjustFocusTrigger = true;

           // Get the shelf the element will be on
           final Shelf shelf = mShelves.get(mCurrentShelf);
           // Centers on the middle of the thumbnail and caption band, e.g. items top 540 and
           // height 180 give 630.
           mScroller.centerTargetScrollTopTo(shelf.mItemsTop + shelf.mItemsHeight / 2);

           final int finalLeft;
           final int finalTop;
           final int finalRight;
           final int finalBottom;
           if (isMoreButtonColumnCurrent) {
               // The more-button slot starts right after the last column and is centered
               // vertically in the thumbnail band, then inset by MORE_BUTTON_PADDING on each side.
               // E.g. 5 columns of 200 give left 0 + 1000 + 5 = 1005, and a 100 by 60 button gives
               // a 90 by 50 reticle.
               finalLeft = FOCUS_PADDING + mColumnCount * mThumbnailElementFactory.itemWidth()
                       + MORE_BUTTON_PADDING;
               finalTop = FOCUS_PADDING + shelf.mItemsTop - mScroller.scrollTop()
                       + ((shelf.mBodyHeight - mMoreButtonElementFactory.buttonHeight()) / 2)
                       + MORE_BUTTON_PADDING;
               finalRight = finalLeft + mMoreButtonElementFactory.buttonWidth()
                       - 2 * MORE_BUTTON_PADDING;
               finalBottom = finalTop + mMoreButtonElementFactory.buttonHeight()
                       - 2 * MORE_BUTTON_PADDING;
           } else {
               // A thumbnail reticle spans one column width and the full thumbnail-plus-caption
               // band; e.g. column 2 of 200-pixel items runs from x 400 to 600.
               final int startingXPos = mCurrentColumn * mThumbnailElementFactory.itemWidth();
               finalLeft = startingXPos + FOCUS_PADDING;
               finalTop = shelf.mItemsTop - mScroller.scrollTop() + FOCUS_PADDING;
               finalRight = startingXPos + mThumbnailElementFactory.itemWidth() + FOCUS_PADDING;
               finalBottom = shelf.mItemsTop - mScroller.scrollTop() + shelf.mItemsHeight
                       + FOCUS_PADDING;
           }
           mFocusLayer.setReticleLeftTopRightBottom(finalLeft, finalTop, finalRight, finalBottom);
       }
    }

    /**
     * Adjust the focus state and position for the current mCurrentColumn,
     * mFocusedMoreButton values if necessary.
     * This is called when a focus animation or scroll finishes and when
     * the items of a shelf have been loaded.
     *
     * The focus position will be adjusted to be within the bounds of the number
     * of items per shelf, or to be on the more button if the more button column
     * is selected and the shelf has a more button.
     */
    private void adjustFocus() {
        if (!mShelves.isEmpty()) {
            final Shelf shelf = mShelves.get(mCurrentShelf);
            // Before load the real item count is unknown, so only the placeholder range applies: a
            // column at or past mColumnCount, or the more-button column, falls back to the last
            // placeholder column, e.g. 4 for 5 columns.
            if (!shelf.mItemsLoaded) {
                if (mCurrentColumn >= mColumnCount || isMoreButtonColumnCurrent) {
                    isMoreButtonColumnCurrent = false;
                    mCurrentColumn = mColumnCount - 1;
                    updateScroll();
                }
            } else {
                // After load the intent flag becomes real focus only if this shelf has a button;
                // otherwise focus lands on the last loaded item, or column 0 on an empty shelf.
                if (isMoreButtonColumnCurrent) {
                    if (shelf.mMoreButtonElement != null) {
                        setFocusedMoreButton(shelf.mMoreButtonElement);
                    } else {
                        isMoreButtonColumnCurrent = false;
                        mCurrentColumn = Math.max(0, shelf.mItemCount - 1);
                        updateScroll();
                    }
                } else {
                    // E.g. a shelf that loaded 3 items with focus on column 4 moves focus to
                    // column 2.
                    if (mCurrentColumn >= shelf.mItemCount) {
                        mCurrentColumn = Math.max(0, shelf.mItemCount - 1);
                        updateScroll();
                    }
                }
            }
        }
    }

    /**
     * Does nothing; the shelf separator is part of each shelf panel.
     */
    private void updatePanel() {
        return;
    }

    /**
     * Stores the flag for the first update and applies it now to the reticle and to any focused
     * more button.
     */
    @Override
    public final void setFocusVisible(boolean focusVisible) {
        mFocusVisible = focusVisible;
        if (mMediaFolder != null) {
            mFocusLayer.setReticleVisible(focusVisible);
        }
        if (mFocusedMoreButton != null) {
            mFocusedMoreButton.setFocused(focusVisible);
        }
    }

    /**
     * Add data structures for a new MediaFolder shelf. Doesn't actually load
     * the MediaFolder, which will be lazily loaded by the shelves loader.
     */
    private void addShelfFolder(MediaFolder shelfFolder) {
        final Shelf shelf = new Shelf();
        // The index equals the shelf's position in mShelves and in the loader.
        shelf.mIndex = mShelves.size();
        shelf.mShowCaptions = MediaElementUtils.showElementCaptions(shelfFolder);
        // Shelf geometry, e.g. header 40, thumbnail 150, caption 30 and bottom padding 20: item
        // height 220, shelf height 240, items band starting 40 below the shelf top and 180 high.
        // Captions add height only when the folder's elements show captions.
        final int shelfHeaderElementHeight = mShelfHeaderElements.height();
        final int shelfThumbnailHeight = mThumbnailElementFactory.heightOf(shelfFolder);
        final int captionElementHeight;
        if (!shelf.mShowCaptions) {
            captionElementHeight = 0;
        } else {
            captionElementHeight = mCaptionElementFactory.elementHeight();
        }
        final int shelfItemHeight = shelfHeaderElementHeight + shelfThumbnailHeight
                + captionElementHeight;

        // The body is the thumbnail band alone; updateScroll and the more button center themselves
        // within it.
        shelf.mBodyHeight = shelfThumbnailHeight;
        shelf.mTop = mShelvesPanelHeight;
        shelf.mHeight = context().context().getResources().getDimensionPixelSize(
                R.dimen.shelf_bottom_padding) + shelfItemHeight;
        shelf.mItemsTop = mShelvesPanelHeight + shelfHeaderElementHeight;
        shelf.mItemsHeight = shelfThumbnailHeight + captionElementHeight;
        shelf.mMediaFolder = shelfFolder;
        // Until load the shelf acts as a full row, so focus can move across its placeholders.
        shelf.mItemCount = mColumnCount;
        shelf.mHeaderHeight = shelfHeaderElementHeight;
        mShelves.add(shelf);

        // Create panel for the shelf
        shelf.mPanel = new StackElement(context());

        final ImageElement bgImage = new ImageElement(context());
        bgImage.setImage(mShelfSeparatorImage);

        final FrameElement bgElement = new FrameElement(context());
        bgElement.setElement(bgImage);
        // The background spans all columns plus 50 pixels, and the shelf's full height.
        bgElement.setFrameLeftTopRightBottom(0, 0, mThumbnailElementFactory.itemWidth()
                * mColumnCount + 50, shelf.mHeight);

        // This is added so that the image is the first element in the StackElement
        shelf.mPanel.addLast(bgElement);

        // Create ghost item panel
        shelf.mGhostPanel = new StackElement(context());

        // One placeholder per column, placed below the header; updateShelfItems removes them all
        // once data arrives.
        for (int i = 0; i < mColumnCount; i++) {
            final ThumbnailElement ghostPlaceholderWithBorder =
                    mThumbnailElementFactory.placeholderFor(shelfFolder);
            final OffsetElement ghostOffsetElement = new OffsetElement(context());
            ghostOffsetElement.setOffsetXY(mThumbnailElementFactory.itemWidth() * i,
                    shelfHeaderElementHeight);
            ghostOffsetElement.setElement(ghostPlaceholderWithBorder);
            shelf.mGhostPanel.addLast(ghostOffsetElement);
        }

        shelf.mPanel.addLast(shelf.mGhostPanel);

        final FolderShelfHeaderElement loadingShelfHeaderElement =
                mShelfHeaderElements.newFor(shelfFolder, shelfFolder.getName(), -1);
        loadingShelfHeaderElement.setActive(false);
        shelf.mLoadingHeaderElement = loadingShelfHeaderElement;

        shelf.mHeaderPanel = new ContainerElement(context());
        shelf.mPanel.addLast(shelf.mHeaderPanel);
        // The header panel holds the loading header until updateShelfItems swaps in the loaded
        // one.
        shelf.mHeaderPanel.setElement(shelf.mLoadingHeaderElement);

        // Add the shelf panel to the shelves list
        final ListElement.Item shelfItem = new ListElement.Item(shelf.mPanel);
        // The list item occupies [top, top + height) in the panel, the same range as Shelf.mTop
        // and mHeight.
        shelfItem.setStart(mShelvesPanelHeight);
        shelfItem.setEnd(mShelvesPanelHeight + shelf.mHeight);
        mShelvesPanel.addLast(shelfItem);
        mShelvesPanelHeight += shelf.mHeight;
    }

    /**
     * Replaces a shelf's placeholders with loaded content: installs the real header, clears the
     * ghosts, adds up to mColumnCount items, adds a more button when elements remain, and sets
     * mItemCount to the number shown. Called from the loader's success callbacks.
     */
    private void updateShelfItems(final Shelf shelf, MediaFolder shelfFolder) {
        final int shelfItemCount = Math.min(shelfFolder.getElementCount(), mColumnCount);

        shelf.mItemsLoaded = true;
        shelf.mLoadedMediaFolder = shelfFolder;

        final FolderShelfHeaderElement headerElement =
                mShelfHeaderElements.newFor(shelfFolder, shelf.mMediaFolder.getName(),
                shelfFolder.getElementCount());

        // The loading header is handed to the new header as its placeholder.
        headerElement.setPlaceholder(shelf.mLoadingHeaderElement);
        shelf.mHeaderElement = headerElement;
        shelf.mHeaderPanel.setElement(headerElement);

        shelf.mGhostPanel.removeAll();

        final int shelfHeaderHeight = shelf.mHeaderElement.height();

        // Add new data elements
        int x = 0;
        // Items are placed left to right by each thumbnail's own width, so x after the loop is
        // where the more button goes.
        for (int i = 0; i < shelfItemCount; ++i) {
            final MediaElement mediaElement = shelfFolder.getElement(i);
            final ShelfItem shelfItem = createShelfItem(shelf, mediaElement);
            // Keyed by element id so update(MediaElement) can find the item when a rating changes.
            shelf.mCaptionMap.put(mediaElement.getId(), shelfItem);

            shelfItem.mOffsetElement.setOffsetXY(x, shelfHeaderHeight);
            shelf.mItemElements.add(shelfItem);
            shelf.mPanel.addLast(shelfItem);
            x += shelfItem.getWidth();
        }

        // Add more button, if appropriate
        final boolean shouldAddMoreButton = shelfFolder.getElementCount() > mColumnCount;

        if (shouldAddMoreButton) {
            final MoreButtonElement moreButtonElement
                = new MoreButtonElement(mMoreButtonElementFactory) {
                    @Override
                    protected void onUnpress() {
                        onMediaElementUnpress(shelf.mMediaFolder);
                    }
                };
                // Pressing the loaded folder presses this button; its unpress reports the shelf's
                // original folder.
                mMediaElementPressRunnables.put(shelfFolder, new Runnable() {
                    @Override
                    public void run() {
                        moreButtonElement.press();
                    }
                });

            shelf.mMoreButtonElement = moreButtonElement;

            final OffsetElement moreButtonOffset = new OffsetElement(context());
            moreButtonOffset.setElement(moreButtonElement);
            // Centered vertically on the thumbnail band below the header, e.g. (150 - 60) / 2 + 40
            // = 85.
            moreButtonOffset.setOffsetXY(x, (shelf.mBodyHeight -
                    moreButtonElement.height()) / 2 + shelfHeaderHeight);
            shelf.mPanel.addLast(moreButtonOffset);
        }

        // Set last, so navigation sees the placeholder count until the items exist.
        shelf.mItemCount = shelfItemCount;

        // HACK: Trim initially loaded elements
        if (shelfFolder instanceof ServiceFolder) {
            ((ServiceFolder) shelfFolder).trimTo(mColumnCount);
        }
    }

    /**
     * Marks shelves that intersect the scroll viewport, sets the loader's viewport to them and its
     * buffer to two more shelves on each side. E.g. scrollTop 500, height 600 and five 300-pixel
     * shelves: shelves 1 to 3 intersect, viewport [1, 4), buffer [0, 5) after clamping 1 - 2 to 0
     * and 3 + 1 + 2 to the shelf count. If none intersects, the ranges are left unchanged.
     */
    final void updateShelvesLoaderViewportAndBuffer() {
        Shelf firstShelf = null;
        Shelf lastShelf = null;

        for (Shelf shelf : mShelves) {
            if (shelf.mTop + shelf.mHeight > mScroller.scrollTop()
                    && shelf.mTop < mScroller.scrollTop() + mScroller.height()) {
                if (shelf.mLoadedMediaFolder != null) {
                    // Visible shelves get their current header activated: the loaded one, or the
                    // loading one.
                    shelf.mHeaderElement.setActive(true);
                } else {
                    shelf.mLoadingHeaderElement.setActive(true);
                }
                if (firstShelf == null) {
                    firstShelf = shelf;
                }
                lastShelf = shelf;
            }
        }

        if (firstShelf != null && lastShelf != null) {
            mShelvesLoader.setViewportStartIndex(firstShelf.mIndex);
            mShelvesLoader.setViewportEndIndex(lastShelf.mIndex + 1);

            final int bufferStartIndex = Math.max(0,
                    firstShelf.mIndex - PRELOADED_SHELF_COUNT_TOP);
            mShelvesLoader.setBufferStartIndex(bufferStartIndex);

            if (mShelves != null) {
                final int bufferEndIndex = Math.min(mShelves.size(),
                        lastShelf.mIndex + 1 + PRELOADED_SHELF_COUNT_BOTTOM);
                mShelvesLoader.setBufferEndIndex(bufferEndIndex);
            }
        }
    }

    /**
     * Pauses the loader and has it apply that, then schedules updateLoadedShelves through the
     * delayed updater, which recomputes the ranges and resumes loading. The ranges themselves are
     * not changed here.
     */
    final void updateLoadedShelvesDelayed() {
        mShelvesLoader.setPaused(true);
        mShelvesLoader.updateItems();
        mDelayedShelvesUpdater.requestDelayedUpdate();
    }

    /**
     * Immediate counterpart: recomputes the ranges from the current scroll, unpauses and applies.
     */
    final void updateLoadedShelves() {
        updateShelvesLoaderViewportAndBuffer();
        mShelvesLoader.setPaused(false);
        mShelvesLoader.updateItems();
    }

    /**
     * Assigned in the constructor before any shelf is added.
     */
    private final ItemLoader mShelvesLoader;

    /**
     * Loader callback to start a shelf. For an unloaded shelf it builds a data request: a folder
     * that already has elements is delivered at once, otherwise its items are requested from its
     * data source. For a loaded shelf the items are reactivated and completion is reported at once
     * if every thumbnail is ready.
     */
    private void startLoadingShelf(final Shelf shelf) {
        if (shelf.mLoadedMediaFolder == null) {
            // Request data, then initialize
            shelf.mRequest = new LeonardoDataSourceRequest<MediaFolder>(context()) {
                @Override
                protected Request executeOnDataSource(Callback<MediaFolder> callback) {
                    Request request = null;
                    if (shelf.mMediaFolder.getElementCount() > 0) {
                        callback.onSuccess(shelf.mMediaFolder);
                    } else {
                        request = shelf.mMediaFolder.getDataSource().requestDataItems(
                                shelf.mMediaFolder.getUri(), null, SortOrder.UNSORTED,
                                        CacheStrategy.QUERY_IF_NOT_FRESH, callback);
                    }
                    return request;
                }

                @Override
                public void onSuccess(MediaFolder shelfMediaFolder) {
                    shelf.mRequest = null;
                    updateShelfItems(shelf, shelfMediaFolder);
                    adjustFocus();
                    // A shelf with no items has no thumbnail to report readiness, so completion is
                    // reported here; otherwise each thumbnail's onReadyChange reports it once all
                    // are ready.
                    if (shelf.mItemElements.isEmpty()) {
                        mShelvesLoader.didLoadItem(shelf.mIndex);
                    }
                }

                @Override
                public void onError(ErrorCode error) {
                    shelf.mRequest = null;
                    // A failure still reports completion so the loader does not wait on this
                    // shelf; the shelf stays unloaded with its placeholders.
                    mShelvesLoader.didLoadItem(shelf.mIndex);
                    Log.e(TAG, "Error loading shelf elements: " + error);
                }
            };

            shelf.mLoadingHeaderElement.setActive(true);
        } else {
            // Reactivate existing data elements
            for (ShelfItem shelfItem : shelf.mItemElements) {
                shelfItem.setActive(true);
            }
            if (isShelfReady(shelf)) {
                mShelvesLoader.didLoadItem(shelf.mIndex);
            }
            shelf.mHeaderElement.setActive(true);
        }
    }

    /**
     * Pausing drops any in-flight request, so resumeLoadingShelf issues a new one for a shelf that
     * never loaded; loaded items are paused, which deactivates only their elements that are not
     * ready yet.
     */
    private void pauseLoadingShelf(Shelf shelf) {
        if (shelf.mRequest != null) {
            shelf.mRequest.cancel();
            shelf.mRequest = null;
        }
        for (ShelfItem shelfItem : shelf.mItemElements) {
            shelfItem.setPaused(true);
        }
    }

    /**
     * Same request logic as startLoadingShelf for an unloaded shelf. For a loaded shelf it
     * unpauses items rather than reactivating them and leaves the header as it is.
     */
    private void resumeLoadingShelf(final Shelf shelf) {
        if (shelf.mLoadedMediaFolder == null) {
            // Request data, then initialize
            shelf.mRequest = new LeonardoDataSourceRequest<MediaFolder>(context()) {
                @Override
                protected Request executeOnDataSource(Callback<MediaFolder> callback) {
                    Request request = null;
                    if (shelf.mMediaFolder.getElementCount() > 0) {
                        callback.onSuccess(shelf.mMediaFolder);
                    } else {
                        request = shelf.mMediaFolder.getDataSource().requestDataItems(
                                shelf.mMediaFolder.getUri(), null, SortOrder.UNSORTED,
                                        CacheStrategy.QUERY_IF_NOT_FRESH, callback);
                    }
                    return request;
                }

                @Override
                public void onSuccess(MediaFolder shelfMediaFolder) {
                    shelf.mRequest = null;
                    updateShelfItems(shelf, shelfMediaFolder);
                    adjustFocus();
                    if (shelf.mItemElements.isEmpty()) {
                        mShelvesLoader.didLoadItem(shelf.mIndex);
                    }
                }

                @Override
                public void onError(ErrorCode error) {
                    shelf.mRequest = null;
                    mShelvesLoader.didLoadItem(shelf.mIndex);
                    Log.e(TAG, "Error loading shelf elements: " + error);
                }
            };

            shelf.mLoadingHeaderElement.setActive(true);
        } else {
            // Wake up existing data elements
            for (ShelfItem shelfItem : shelf.mItemElements) {
                shelfItem.setPaused(false);
            }
            if (isShelfReady(shelf)) {
                mShelvesLoader.didLoadItem(shelf.mIndex);
            }
        }
    }

    /**
     * Cancels any pending request and deactivates the items and whichever headers exist; the items
     * are also unpaused.
     */
    private void cancelLoadingShelf(Shelf shelf) {
        if (shelf.mRequest != null) {
            shelf.mRequest.cancel();
            shelf.mRequest = null;
        }
        for (ShelfItem shelfItem : shelf.mItemElements) {
            shelfItem.setActive(false);
            shelfItem.setPaused(false);
        }
        if (shelf.mLoadedMediaFolder != null) {
            shelf.mHeaderElement.setActive(false);
        }
        shelf.mLoadingHeaderElement.setActive(false);
    }

    /**
     * Deactivates a shelf's items and headers but keeps its loaded folder and items, so a later
     * start reactivates them without a new request.
     */
    private void unloadShelf(Shelf shelf) {
        for (ShelfItem shelfItem : shelf.mItemElements) {
            shelfItem.setActive(false);
            shelfItem.setPaused(false);
        }
        if (shelf.mLoadedMediaFolder != null) {
            shelf.mHeaderElement.setActive(false);
        }
        shelf.mLoadingHeaderElement.setActive(false);
    }

    /**
     * True for a shelf with no items. Only thumbnails count, since ShelfItem.isReady ignores
     * captions.
     */
    private boolean isShelfReady(Shelf shelf) {
        for (ShelfItem shelfItem : shelf.mItemElements) {
            if (!shelfItem.isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one item: a press registration keyed by the element, a thumbnail whose readiness
     * changes can complete the shelf's load, and a caption below the thumbnail when the shelf
     * shows captions. The caller positions the item and adds it to a panel.
     */
    private ShelfItem createShelfItem(final Shelf shelf, final MediaElement mediaElement) {
       final ShelfItem shelfItem = new ShelfItem(context()) {
           @Override
           protected void onUnpress() {
               onMediaElementUnpress(mediaElement);
           }
       };

       mMediaElementPressRunnables.put(mediaElement, new Runnable() {
           @Override
            public void run() {
               shelfItem.press();
            }
       });

        final ThumbnailElement itemElement = new ThumbnailElement(mThumbnailElementFactory,
                mediaElement) {
            @Override
            protected void onReadyChange() {
                // Reports only while the loader has this shelf in LOADING, so readiness changes at
                // other times do not report a load.
                if (isShelfReady(shelf) && shelf.savedItemState == ItemLoader.ItemState.LOADING) {
                    mShelvesLoader.didLoadItem(shelf.mIndex);
                }
            }
        };
        shelfItem.mThumbnailElement = itemElement;

        shelfItem.mStackPanel.addLast(itemElement);
        shelfItem.mMediaElement = mediaElement;

        if (shelf.mShowCaptions) {
            final CaptionElement captionElement =
                mCaptionElementFactory.create(mediaElement, false);

            final OffsetElement captionOffsetElement = new OffsetElement(context());
            captionOffsetElement.setElement(captionElement);
            // The caption's top is the element's thumbnail height plus mCaptionOffset.
            captionOffsetElement.setOffsetXY(0, mThumbnailElementFactory
                    .heightOf(mediaElement) + mCaptionOffset);

            shelfItem.mStackPanel.addLast(captionOffsetElement);
            shelfItem.mCaptionElement = captionElement;
         }

        return shelfItem;
    }

    /**
     * Handles a changed element: for each shelf holding an item with this element id and a
     * rating-capable caption, the caption's rating is updated, and a request is built whose
     * success swaps that item for an element of the same folder fetched with the notrated
     * parameter emptied.
     */
    @Override
    public void update(MediaElement element) {
        for (final Shelf shelf : mShelves) {
            final ShelfItem item = shelf.mCaptionMap.get(element.getId());
            if (item != null) {
                if (item.mCaptionElement instanceof Ratingable) {
                    new LeonardoDataSourceRequest<MediaFolder>(context()) {
                        @Override
                        protected Request executeOnDataSource(Callback<MediaFolder> callback) {
                            return shelf.mMediaFolder.getDataSource()
                                    .requestDataItems(
                                            UriHelper.replaceParameter(shelf.mMediaFolder.getUri(),
                                                    NOT_RATED_QUERY_PARAM, ""), null,
                                    SortOrder.UNSORTED,
                                    CacheStrategy.QUERY_IF_NOT_FRESH, callback);
                        }

                        @Override
                        public void onSuccess(MediaFolder shelfMediaFolder) {
                            replaceShelfItem(shelf, item, shelfMediaFolder);
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            Log.e(TAG, "Error loading shelf elements: " + error);
                        }
                    };
                    ((Ratingable) item.mCaptionElement).updateRating(element);
                }
            }
        }
    }

    /**
     * Swaps the first element whose id matches oldElement's for newElement; folders that are not
     * ChangableMediaElement are left unchanged.
     */
    private void replaceElementInFolder(MediaFolder folder, MediaElement oldElement,
            MediaElement newElement) {
        if (folder instanceof ChangableMediaElement) {
            for (int j = 0; j < folder.getElementCount(); j++) {
                final MediaElement el = folder.getElement(j);
                if (el.getId().equals(oldElement.getId())) {
                    ((ChangableMediaElement) folder).setElement(j, newElement);
                    return;
                }
            }
        }
    }

    /**
     * Uses the first element of the fetched folder whose id is not already on the shelf. The same
     * ShelfItem stays in place and fades to the new content, so its map entry moves from the old
     * id to the new one; if every element is already shown, nothing changes.
     */
    private void replaceShelfItem(Shelf shelf, ShelfItem item, MediaFolder newMediaFolder) {
        for (int i = 0; i < newMediaFolder.getElementCount(); i++) {
            final MediaElement element = newMediaFolder.getElement(i);
            // Replace the item with the first element not already on the shelf.
            if (!shelf.mCaptionMap.containsKey(element.getId())) {
                final ShelfItem newShelfItem  = createShelfItem(shelf, element);
                replaceElementInFolder(shelf.mLoadedMediaFolder, item.mMediaElement, element);
                shelf.mCaptionMap.remove(item.mMediaElement.getId());
                shelf.mCaptionMap.put(element.getId(), item);
                item.replace(newShelfItem);
                break;
            }
        }
    }

    /**
     * Column within the current shelf, as navigation or setRowAndColumn left it.
     */
    @Override
    public int getColumn() {
        return mCurrentColumn;
    }

    @Override
    public int getRow() {
        return mCurrentShelf;
    }

    /**
     * The column is clamped to the shelf by adjustFocus once the move animation ends; a row
     * outside the shelves leaves the reticle and scroll unchanged.
     */
    @Override
    public void setRowAndColumn(int row, int column) {
       mCurrentColumn = column;
       mCurrentShelf = row;
       updateScroll();
       updateLoadedShelvesDelayed();
    }

    /**
     * Keeps at most one button focused: unfocuses the previous one before focusing the new;
     * passing the current button again does nothing.
     */
    private void setFocusedMoreButton(MoreButtonElement moreButton) {
        if (moreButton != mFocusedMoreButton) {
            if (mFocusedMoreButton != null) {
                mFocusedMoreButton.setFocused(false);
            }
            mFocusedMoreButton = moreButton;
            if (mFocusedMoreButton != null) {
                mFocusedMoreButton.setFocused(true);
            }
        }
    }

    /**
     * Controller object storing all the data of the shelf items.
     */
    private static final class Shelf {
        /**
         * Holds the loading header, then the loaded header.
         */
        public ContainerElement mHeaderPanel;

        /**
         * Header with count -1 shown before load; kept as the loaded header's placeholder.
         */
        FolderShelfHeaderElement mLoadingHeaderElement;

        /**
         * Null until the shelf loads.
         */
        FolderShelfHeaderElement mHeaderElement;

        /**
         * Null unless the loaded folder had more elements than columns.
         */
        MoreButtonElement mMoreButtonElement;

        /**
         * The shelf's whole stack: background, ghost panel, header panel, then items and any more
         * button.
         */
        StackElement mPanel;

        /**
         * Placeholders shown before load; emptied by updateShelfItems.
         */
        public StackElement mGhostPanel;

        /**
         * The child folder the shelf was created for.
         */
        MediaFolder mMediaFolder;

        /**
         * Folder delivered by the data request; null means not loaded, which the loading callbacks
         * and selection methods test.
         */
        MediaFolder mLoadedMediaFolder;

        /**
         * Pending data request; cleared on success, error, pause and cancel.
         */
        LeonardoDataSourceRequest<?> mRequest;

        /**
         * Full height including header, captions and bottom padding.
         */
        int mHeight;

        int mIndex;

        /**
         * Top within the shelves panel; used for the viewport intersection test.
         */
        int mTop;

        /**
         * Band at the top of the shelf in which mediaElementAt matches nothing.
         */
        int mHeaderHeight;

        int mBodyHeight;

        /**
         * Panel y where thumbnails start, just below the header.
         */
        int mItemsTop;

        /**
         * Thumbnails plus captions.
         */
        int mItemsHeight;

        /**
         * Set once data arrives; adjustFocus then clamps to the real count.
         */
        boolean mItemsLoaded;

        boolean mShowCaptions;

        /**
         * Navigable columns: mColumnCount before load, the number shown after.
         */
        int mItemCount;

        List<ShelfItem> mItemElements = Lists.newArrayList();

        /**
         * Item by element id for update(MediaElement); after a replacement the new id maps to the
         * reused item.
         */
        Map<String, ShelfItem> mCaptionMap = Maps.newHashMap();

        /**
         * Loader state kept per shelf by the adapter built in the constructor.
         */
        ItemLoader.ItemState savedItemState = ItemLoader.ItemState.NOT_LOADED;
    }

    /**
     * Each item nests a press element around an offset around a fading container around a stack
     * holding the thumbnail and optional caption; replace fades the stack to another item's stack.
     */
    private static class ShelfItem extends CustomElement {

        /**
         * Items start active.
         */
        public boolean mIsActive = true;
        public boolean mIsPaused;

        public StackElement mStackPanel;
        public FadeElement mContainerElement;
        public OffsetElement mOffsetElement;
        public PressElement mPressElement;

        public ThumbnailElement mThumbnailElement;
        public CaptionElement mCaptionElement;
        public MediaElement mMediaElement;

        public ShelfItem(LeonardoContext context) {
            super(context);
            mStackPanel = new StackElement(context);
            mContainerElement = new FadeElement(mStackPanel);
            mOffsetElement = new OffsetElement(mContainerElement);
            mPressElement = new PressElement(mOffsetElement) {
                @Override
                protected void onUnpress() {
                    ShelfItem.this.onUnpress();
                };
            };
            setContentElement(mPressElement);
        }

        public void setActive(boolean isActive) {
            mIsActive = isActive;
            updateElements();
        }

        public final void setPaused(boolean isPaused) {
            mIsPaused = isPaused;
            updateElements();
        }

        /**
         * An element is active only while the item is active and the element is either ready or
         * the item is not paused, so pausing deactivates only unready elements. E.g. active,
         * paused and not ready gives inactive; active, paused and ready stays active.
         */
        private void updateElements() {
            if (mThumbnailElement != null) {
                final boolean isThumbnailReady = mThumbnailElement.isReady();
                mThumbnailElement.setActive(
                        mIsActive && (isThumbnailReady || !mIsPaused));
            }
            if (mCaptionElement != null) {
                final boolean isCaptionReady = mCaptionElement.isReady();
                mCaptionElement.setActive(
                        mIsActive && (isCaptionReady || !mIsPaused));
            }
        }

        /**
         * Readiness is the thumbnail's alone.
         */
        public final boolean isReady() {
            return mThumbnailElement.isReady();
        }

        /**
         * Used by updateShelfItems to advance x to the next item.
         */
        public int getWidth() {
            return mThumbnailElement.width();
        }

        /**
         * Takes over another item's stack and elements while this item's offset and press wrappers
         * stay in the shelf panel; the old thumbnail and caption are deactivated in the callback
         * given to the fade replacement. replaceShelfItem does not add the new item to a panel.
         */
        public void replace(final ShelfItem newShelfItem) {
            final ThumbnailElement oldThumbnail = mThumbnailElement;
            final CaptionElement oldCaption = mCaptionElement;

            mContainerElement.replace(newShelfItem.mStackPanel, new Runnable() {
                @Override
                public void run() {
                    oldThumbnail.setActive(false);
                    oldCaption.setActive(false);
                }
            });

            mThumbnailElement = newShelfItem.mThumbnailElement;
            mCaptionElement = newShelfItem.mCaptionElement;
            mMediaElement = newShelfItem.mMediaElement;
        }

        /**
         * Plays the press; the press element's unpress then calls onUnpress.
         */
        public final void press() {
            mPressElement.press();
        }

        /**
         * Overridden by createShelfItem to report the element.
         */
        protected void onUnpress() {
            // Default empty implementation.
        }
    }
}
