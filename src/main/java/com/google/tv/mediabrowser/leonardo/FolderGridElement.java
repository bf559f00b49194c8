/*
 * Lays out a folder's media elements as a fixed-column grid inside a vertically scrolling
 * viewport, with a focus reticle over the selected cell. Each element becomes an ItemElement
 * (thumbnail plus optional caption) placed by a ListElement for its row and by an x offset for its
 * column, so index i sits at row i / columns and column i % columns. The selection is kept as a
 * row and column. Every move recenters the scroller on the selected row, moves the reticle, pauses
 * the ItemLoader and schedules a delayed reload. When the delay ends, the loader receives the
 * visible index range plus three buffer rows on each side and activates only those items'
 * thumbnails and captions. Each item's load state is stored on the item itself.
 */
package com.google.tv.mediabrowser.leonardo;

import android.view.View;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.ListElement;
import com.google.tv.libraries.leonardo.OffsetElement;
import com.google.tv.libraries.leonardo.StackElement;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.dexter.ui.Ratingable;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElement;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElementFactory;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElementPrototyper;
import com.google.tv.mediabrowser.leonardo.util.ItemLoader;
import com.google.tv.mediabrowser.newui.MediaElementUtils;

import java.util.List;
import java.util.Map;

/**
 * An element that shows the contents of a folder within a grid of items.
 */
public class FolderGridElement extends FolderLayoutElement {
    /**
     * Item that represents a single media element.  This element contains a
     * thumbnail element which shows the underlying thumbnail image. It also maintains
     * a CaptionElement when captions are shown.
     */
    private class ItemElement extends CustomElement {
        /**
         * Null whenever captions are hidden, so every use checks for null or is guarded by
         * mShowCaptions.
         */
        private CaptionElement mCaptionElement;

        /**
         * Runs from the thumbnail's image-ready callback when it is non-null; the wrapper reads it
         * at call time, not at build time.
         */
        private Runnable mOnImageReady;
        private final OffsetElement mOffsetElement;
        private final PressElement mPressElement;
        private final MediaElement mMediaElement;
        private final int mIndex;
        /**
         * Owned by mItemLoader through its itemState/setItemState overrides; every item starts
         * NOT_LOADED.
         */
        private ItemLoader.ItemState itemLoaderItemState = ItemLoader.ItemState.NOT_LOADED;
        /**
         * When true, selectedItemElement returns null for this cell, so the selection reports no
         * media element.
         */
        private boolean mDisabled;     //set this to disable current item from click
        private ThumbnailElement mThumbnailElement;

        /**
         * Wraps the built panel in an OffsetElement, which positions it horizontally, and then in
         * a PressElement whose unpress is forwarded to the overridable onUnpress hook.
         */
        public ItemElement(LeonardoContext leo, final MediaElement element, int index,
                           Runnable onImageReady) {
            super(leo);
            mIndex = index;
            mMediaElement = element;
            Element elem = buildItem(element, onImageReady);
            mOffsetElement = new OffsetElement(elem);
            mPressElement = new PressElement(mOffsetElement) {
                @Override
                protected void onUnpress() {
                    ItemElement.this.onUnpress();
                }
            };
            setContentElement(mPressElement);
        }

        /**
         * Assigns mThumbnailElement and mCaptionElement as side effects, so the item's fields are
         * usable only after this returns from the constructor.
         */
        private Element buildItem(final MediaElement element, Runnable onImageReady) {
            StackElement panel = new StackElement(context());
            Runnable myOnImageReady = new Runnable() {
                @Override
                public void run() {
                    if (mOnImageReady != null) {
                        mOnImageReady.run();
                    }
                }
            };
            mThumbnailElement = new ThumbnailElement(mThumbnailElementFactory, element, myOnImageReady) {
                @Override
                protected void onReadyChange() {
                    // Completion is reported only while the loader holds this item in LOADING, so
                    // readiness changes on paused or unloaded items do not mark them loaded.
                    if (isReady() && itemLoaderItemState == ItemLoader.ItemState.LOADING) {
                        mItemLoader.didLoadItem(mIndex);
                    }
                }
            };
            panel.addLast(mThumbnailElement);
            if (mShowCaptions) {
                mCaptionElement = mCaptionElementFactory.create(element, mShowIcon);
                OffsetElement captionOffset = new OffsetElement(mCaptionElement);
                // Places the caption directly below the thumbnail by offsetting it by the
                // thumbnail's height.
                captionOffset.setOffsetY(mThumbnailElementFactory.heightOf(mMediaElement));
                panel.addLast(captionOffset);
            } else {
                mCaptionElement = null;
            }
            return panel;
        }

        /**
         * Empty hook; the grid overrides it per item to forward unpresses to
         * onMediaElementUnpress.
         */
        protected void onUnpress() {
        }

        /**
         * Update rating on this item.
         */
        private void updateRating(MediaElement media) {
            // Only captions that implement Ratingable receive rating updates; for any other
            // caption, and when captions are hidden, nothing happens.
            if (mCaptionElement != null && mCaptionElement instanceof Ratingable) {
                ((Ratingable) mCaptionElement).updateRating(media);
            }
        }

        /**
         * The grid passes the column's x and FOCUS_OFFSET as y; the row's vertical position comes
         * from the ListElement item's start.
         */
        public final void setOffset(int x, int y) {
            mOffsetElement.setOffsetXY(x, y);
        }

        public final void press() {
            mPressElement.press();
        }
    }

    /*** The number of rows to include as buffer above the top /below the bottom of the viewport. */
    private static final int PRELOADED_ROW_COUNT_TOP = 3;
    /**
     * With 4 columns, each 3-row buffer adds 12 items before and 12 after the visible range.
     */
    private static final int PRELOADED_ROW_COUNT_BOTTOM = 3;

    /*** The folder shown by this element. */
    private final MediaFolder mMediaFolder;

    /**
     * Starts false, so the reticle stays hidden until setFocusVisible(true).
     */
    private boolean mFocusVisible;

    /**
     * Position i matches folder element i and the item's mIndex; all grid math indexes this list.
     */
    private final List<ItemElement> mItems;
    private final FocusLayer mFocusLayer;
    private final ListElement mGridPanel;
    private final Scroller mScroller;
    private final StackElement mGridAndFocusPanel;
    /**
     * Its x offset, set by setWidth, centers the grid horizontally.
     */
    private final OffsetElement mCenterElement;
    private final int mItemWidth;
    private final int mItemHeight;
    /**
     * Number of rows, rounded up so a partial last row still counts.
     */
    private final int mRowCount;

    /**
     * Follows the scroller's viewport and buffer and asks the items in them to load.
     */
    private final ItemLoader mItemLoader;

    /**
     * Factory for generating ThumbnailElement instances for media item thumbnails.
     */
    private final ThumbnailElementFactory mThumbnailElementFactory;

    /**
     * Factory we use to create caption elements for each of the children we display.
     */
    private final CaptionElementFactory mCaptionElementFactory;

    /**
     * This element waits a small amount of time for image/caption loading items to settle before
     * updating the ItemLoader with the latest set of items to be loaded (and viewport).
     */
    private final DelayedUpdater mDelayedLoadedItemsUpdater;

    /**
     * Together with mCurrentRow, this gives the selected index mCurrentRow * mColumnCount +
     * mCurrentColumn.
     */
    private int mCurrentColumn;
    private int mCurrentRow;
    private final int mColumnCount;

    private final boolean mShowCaptions;
    private final boolean mShowIcon;
    /**
     * Makes the initialization in update() run only once.
     */
    private boolean isInitialized;

    private static final int FOCUS_OFFSET = 0;
    /**
     * Lets pressMediaElement find an item's press action by its MediaElement key.
     */
    private final Map<MediaElement, Runnable> mMediaElementPressRunnables;

    /**
     * Builds the tree center offset → stack(scroller over a vertical list, focus layer), with one
     * list item per media element. All items start inactive and load only once the first update()
     * hands ranges to mItemLoader.
     */
    public FolderGridElement(LeonardoContext leo, final MediaFolder folder, int height,
                             Configuration config, View poster) {
        super(leo);
        mMediaFolder = folder;
        mItems = Lists.newArrayList();
        mColumnCount = config.getColumnCount();
        // Maps the loader's index callbacks onto mItems; load state lives on each ItemElement.
        mItemLoader = new ItemLoader() {
            @Override
            protected ItemLoader.ItemState itemState(int index) {
                return mItems.get(index).itemLoaderItemState;
            }

            @Override
            protected void setItemState(int index, ItemLoader.ItemState itemState) {
                mItems.get(index).itemLoaderItemState = itemState;
            }

            @Override
            protected void startLoadingItem(int index) {
                ItemElement loadItem = mItems.get(index);
                loadItem.mThumbnailElement.setActive(true);
                if (loadItem.mCaptionElement != null) {
                    loadItem.mCaptionElement.setActive(true);
                }

                // A thumbnail that is already ready may never report another ready change, so
                // completion is reported here at once.
                if (loadItem.mThumbnailElement.isReady()) {
                    didLoadItem(index);
                }
            }

            @Override
            protected void pauseLoadingItem(int index) {
                ItemElement loadItem = mItems.get(index);
                // Only unfinished thumbnails are deactivated; ready ones and captions stay active,
                // so content already shown keeps showing while paused.
                if (!loadItem.mThumbnailElement.isReady()) {
                    loadItem.mThumbnailElement.setActive(false);
                }
            }

            @Override
            protected void resumeLoadingItem(int index) {
                ItemElement loadItem = mItems.get(index);
                loadItem.mThumbnailElement.setActive(true);
                // Same as the start case: an already-ready thumbnail is reported loaded
                // immediately.
                if (loadItem.mThumbnailElement.isReady()) {
                    didLoadItem(index);
                }
            }

            @Override
            protected void cancelLoadingItem(int index) {
                // Cancelling and unloading both deactivate the thumbnail and the caption.
                ItemElement loadItem = mItems.get(index);
                loadItem.mThumbnailElement.setActive(false);
                if (loadItem.mCaptionElement != null) {
                    loadItem.mCaptionElement.setActive(false);
                }
            }

            @Override
            protected void unloadItem(int index) {
                ItemElement loadItem = mItems.get(index);
                loadItem.mThumbnailElement.setActive(false);
                if (loadItem.mCaptionElement != null) {
                    loadItem.mCaptionElement.setActive(false);
                }
            }
        };
        mThumbnailElementFactory = new ThumbnailElementFactory(
                leo, FolderLayout.GRID, config, mColumnCount);
        mCaptionElementFactory = new CaptionElementFactory(
                leo, folder, FolderLayout.GRID,
                (CaptionElementPrototyper) config.getCaptionElementPrototyper().build(leo),
                config);
        // After its delay, runs updateLoadedItems, which recomputes the ranges and unpauses the
        // loader.
        mDelayedLoadedItemsUpdater = new DelayedUpdater(leo) {
            @Override
            protected void update() {
                updateLoadedItems();
            }
        };

        mShowCaptions = MediaElementUtils.showElementCaptions(folder);
        mShowIcon = MediaElementUtils.showElementIcons(folder);

        // Construct Elements

        mFocusLayer = new FocusLayer(leo);

        mGridPanel = new ListElement(leo);
        mGridPanel.setOrientation(ListElement.Orientation.VERTICAL);

        mScroller = new Scroller(mGridPanel);
        // The scroller's height is the visible viewport height.
        mScroller.setHeight(height);

        // The focus layer is stacked over the scroller rather than inside it, so updateScroll
        // places the reticle in viewport coordinates by subtracting scrollTop.
        mGridAndFocusPanel = new StackElement(mScroller, mFocusLayer);

        mCenterElement = new OffsetElement(mGridAndFocusPanel);

        setContentElement(mCenterElement);

        mItemWidth = mThumbnailElementFactory.itemWidth();
        // Every row uses the height of element 0's thumbnail plus the caption height when captions
        // are shown; for example, a 180 thumbnail and a 40 caption give 220.
        mItemHeight = mThumbnailElementFactory.heightOf(folder.getElement(0)) +
                (mShowCaptions ? mCaptionElementFactory.elementHeight() : 0);

        mFocusLayer.setReticleVisible(mFocusVisible);

        // Ceiling division: 10 elements in 4 columns gives (10 + 3) / 4 = 3 rows, so the scroll
        // content is 3 * mItemHeight tall.
        mRowCount = (int) ((folder.getElementCount() + mColumnCount - 1) / mColumnCount);
        mScroller.setElementHeight(mRowCount * mItemHeight);

        mMediaElementPressRunnables = Maps.newHashMap();
        for (int i = 0; i < folder.getElementCount(); i++) {
            final int index = i;
            final MediaElement element = folder.getElement(index);
            // For example, i = 9 with 4 columns gives row 2 and column 1, so left = mItemWidth and
            // top = 2 * mItemHeight.
            int rowIndex = i / mColumnCount;
            int columnIndex = i % mColumnCount;
            int left = columnIndex * mItemWidth;
            int top = rowIndex * mItemHeight;


            // No image-ready callback is passed; the override routes unpress to
            // onMediaElementUnpress with this element.
            final ItemElement item = new ItemElement(leo, element, index, null) {
                @Override
                protected void onUnpress() {
                    onMediaElementUnpress(element);
                }
            };
            // Keyed by the element, so a MediaElement that appears twice keeps only the last
            // item's runnable.
            mMediaElementPressRunnables.put(element,
                    new Runnable() {
                        @Override
                        public void run() {
                            item.press();
                        }
                    });
            // Items start inactive so that nothing loads until the ItemLoader picks their indices.
            item.mThumbnailElement.setActive(false);
            if (mShowCaptions) {
                item.mCaptionElement.setActive(false);
            }
            // Each cell is its own list item with the row's vertical span; cells in one row share
            // that span and differ only in their x offset.
            item.setOffset(left, FOCUS_OFFSET);
            mItems.add(item);

            FadeElement fadeElem = new FadeElement(item);
            ListElement.Item layoutItem = new ListElement.Item(fadeElem);
            layoutItem.setStart(top);
            layoutItem.setEnd(top + mItemHeight);
            mGridPanel.addLast(layoutItem);
        }

        // Schedules the first update(), which performs the scroll and load initialization.
        setNeedsUpdate();
    }

    /**
     * On the first update, positions the scroll, loads the visible items and
     * enables the scroll and focus animations.
     */
    @Override
    protected void update() {
        // On the first pass, scroll and loading are set up directly rather than delayed, and
        // animations are enabled only afterwards, so the initial position is not animated.
        if (!isInitialized) {
            isInitialized = true;

            updateScroll();
            updateLoadedItems();
            mScroller.setScrollTopAnimationEnabled(true);
            mFocusLayer.setAnimationEnabled(true);
        }
    }

    /**
     * Set the height of the viewport.
     */
    public final void setHeight(int height) {
        mScroller.setHeight(height);
        // Only recenters and recomputes the loader ranges; they take effect at the next
        // updateItems call.
        updateScroll();
        updateItemLoaderViewportAndBuffer();
    }

    /**
     * Sets the width of the container which will have the effect of shifting
     * items horizontally.
     */
    public final void setWidth(int width) {
        // Example: width 1000, item width 200 and 4 columns give (1000 - 800) / 2 = 100; a
        // narrower width gives 0, never a negative offset.
        int offset = Math.max(0, (width - (mItemWidth * mColumnCount)) / 2);
        mCenterElement.setOffsetX(offset);
    }

    /**
     * Get the folder contained by this element.
     */
    public final MediaFolder mediaFolder() {
        return mMediaFolder;
    }

    public final void setFocusVisible(boolean focusVisible) {
        mFocusVisible = focusVisible;
        // The flag is stored either way, but the reticle is changed only when a folder is set.
        if (mMediaFolder != null) {
            mFocusLayer.setReticleVisible(focusVisible);
        }
    }

    private boolean canMoveNext() {
        // True when the next index in reading order exists; with 10 items and 4 columns, row 2
        // column 1 gives 2*4 + 1 + 1 = 10, which is not less than 10, so it returns false.
        return mCurrentRow * mColumnCount + mCurrentColumn + 1 < mItems.size();
    }

    private boolean canMovePrev() {
        return mCurrentRow > 0 || mCurrentColumn > 0;
    }

    // Document from superclass.
    public final boolean moveSelectedMediaElement(MoveDir dir) {
        Preconditions.checkState(mMediaFolder != null);
        switch (dir) {
            case NEXT: {
                boolean canMove = canMoveNext();
                if (canMove) {
                    // From the last column, NEXT wraps to column 0 of the next row; canMoveNext
                    // has already confirmed that the cell exists.
                    if (mCurrentColumn < mColumnCount - 1) {
                        mCurrentColumn++;
                    } else {
                        mCurrentColumn = 0;
                        mCurrentRow++;
                    }
                    updateScroll();
                    updateLoadedItemsDelayed();
                }
                return canMove;
            }
            case PREV: {
                boolean canMove = canMovePrev();
                if (canMove) {
                    if (mCurrentColumn > 0) {
                        mCurrentColumn--;
                    } else {
                        mCurrentColumn = mColumnCount - 1;
                        mCurrentRow--;
                    }
                    updateScroll();
                    updateLoadedItemsDelayed();
                }
                return canMove;
            }
            case DOWN:
                // The last row may be partial, so the column is clamped to the last item's column:
                // with 10 items and 4 columns, moving down from row 1 column 3 gives index 11, so
                // the column becomes 9 % 4 = 1.
                if (mCurrentRow < mRowCount - 1) {
                    mCurrentRow++;
                    int itemIndex = mCurrentRow * mColumnCount + mCurrentColumn;
                    if (itemIndex >= mItems.size()) {
                        mCurrentColumn = (mItems.size() - 1) % mColumnCount;
                    }
                    updateScroll();
                    updateLoadedItemsDelayed();
                    return true;
                }
                break;
            case UP:
                // Only the last row can be partial, so rows above the selection are always full
                // and no clamp is needed.
                if (mCurrentRow > 0) {
                    mCurrentRow--;
                    updateScroll();
                    updateLoadedItemsDelayed();
                    return true;
                }
                break;
            case LEFT:
                if (mCurrentColumn > 0) {
                    mCurrentColumn--;
                    updateScroll();
                    updateLoadedItemsDelayed();
                    return true;
                }
                break;
            case RIGHT:
                // canMoveNext stops right moves past the last item in a partial last row.
                if (mCurrentColumn < mColumnCount - 1 && canMoveNext()) {
                    mCurrentColumn++;
                    updateScroll();
                    updateLoadedItemsDelayed();
                    return true;
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Reached only by arrow moves at an edge.
        return false;
    }

    // Document from superclass.
    public final MediaElement selectedMediaElement() {
        ItemElement item = selectedItemElement();
        // Null when the selected index is past the end or the item is disabled.
        return item == null ? null : item.mMediaElement;
    }

    @Override
    public final MediaElement mediaElementAt(int x, int y) {
        // Converts viewport coordinates to content coordinates; for example, y = 50 with scrollTop
        // 300 and item height 200 gives row 1.
        x += mScroller.scrollLeft();
        y += mScroller.scrollTop();
        int row = y / mItemHeight;
        int column = x / mItemWidth;
        MediaElement elem = null;
        if (row >= 0 && row < mRowCount && column >= 0 && column < mColumnCount) {
            int index = row * mColumnCount + column;
            if (index >= 0 && index < mItems.size()) {
                elem = mItems.get(index).mMediaElement;
            }
        }
        return elem;
    }

    private final ItemElement selectedItemElement() {
        Preconditions.checkState(mMediaFolder != null);
        int index = mCurrentRow * mColumnCount + mCurrentColumn;
        // The index can reach mItems.size() when the selection sits past the last item, in which
        // case null is returned.
        return index < mItems.size() && !mItems.get(index).mDisabled ?
                mItems.get(index) : null;
    }

    // Document from superclass.
    public final MediaFolder selectedMediaElementFolder() {
        return mMediaFolder;
    }

    public final void pressMediaElement(MediaElement element) {
        for (int i = 0; i < mItems.size(); i++) {
            ItemElement item = mItems.get(i);
            // Matches by reference and logs the click with the grid index before pressing.
            if (item.mMediaElement == element) {
                EventLogProxy.gridItemClicked(mediaFolder().getUri(), i);
            }
        }
        // Looks up the press action by map key and runs it, which presses the item's PressElement.
        mMediaElementPressRunnables.get(element).run();
    }

    private void updateScroll() {
        int focusedY = mCurrentRow * mItemHeight;
        int focusedX = mCurrentColumn * mItemWidth;
        // Center ish...
        mScroller.centerTargetScrollTopTo(focusedY + mItemHeight / 2);
        // The reticle covers the selected cell and is shifted up by the current scrollTop into
        // viewport coordinates.
        mFocusLayer.setReticleLeftTopRightBottom(
                0 + focusedX + FOCUS_OFFSET, 0 + focusedY - mScroller.scrollTop() + FOCUS_OFFSET,
                0 + focusedX + mItemWidth + FOCUS_OFFSET,
                0 + focusedY + mItemHeight + FOCUS_OFFSET - mScroller.scrollTop());
    }

    private void updateItemLoaderViewportAndBuffer() {
        // First row is floor(scrollTop / h) and the exclusive end row is rounded up: scrollTop
        // 250, height 600, h 200 and 4 columns give rows 1 to 5, viewport indices 4 to 20, and
        // buffer 0 to 32, all clamped to the item count.
        int firstVisibleRow = mScroller.scrollTop() / mItemHeight;
        int lastVisibleRow = (mScroller.scrollTop() + mScroller.height() +
                mItemHeight - 1) / mItemHeight;
        int viewportStartIndex = firstVisibleRow * mColumnCount;
        int viewportEndIndex = Math.min(lastVisibleRow * mColumnCount, mItems.size());
        int bufferStartIndex = Math.max(0, viewportStartIndex -
                (mColumnCount * PRELOADED_ROW_COUNT_TOP));
        int bufferEndIndex = Math.min(viewportEndIndex +
                (mColumnCount * PRELOADED_ROW_COUNT_BOTTOM), mItems.size());
        mItemLoader.setViewportStartIndex(viewportStartIndex);
        mItemLoader.setViewportEndIndex(viewportEndIndex);
        mItemLoader.setBufferStartIndex(bufferStartIndex);
        mItemLoader.setBufferEndIndex(bufferEndIndex);
    }

    /**
     * During fastscroll we at times want to delay updated image/caption requests until
     * the scroll item has settled down, so for all update requests we pause those items
     * NOW and then will update them in the future once scroll settles.
     */
    private void updateLoadedItemsDelayed() {
        // Pausing first keeps fast repeated moves from starting new loads; the ranges are not
        // recomputed here but later, in updateLoadedItems, once the delay ends.
        mItemLoader.setPaused(true);
        mItemLoader.updateItems();
        mDelayedLoadedItemsUpdater.requestDelayedUpdate();
    }

    /**
     * Called when we think we *should* load the items in the current viewport.
     */
    private void updateLoadedItems() {
        // Recomputes the ranges from the current scroll position before unpausing, so loading
        // resumes for the area where scrolling settled.
        updateItemLoaderViewportAndBuffer();
        mItemLoader.setPaused(false);
        mItemLoader.updateItems();
    }

    @Override
    public void update(MediaElement media) {
        for (int i = 0; i < mItems.size(); i++) {
            ItemElement item = mItems.get(i);
            // Matches by reference; every item holding this element refreshes its rating.
            if (item.mMediaElement == media) {
                item.updateRating(media);
            }
        }
    }

    @Override
    public int getRow() {
        return mCurrentRow;
    }

    @Override
    public int getColumn() {
        return mCurrentColumn;
    }

    @Override
    public void setRowAndColumn(int row, int column) {
        mCurrentColumn = column;
        mCurrentRow = row;
        updateScroll();
        updateLoadedItemsDelayed();
    }

    @Override
    public void setFocusOnElement(String id) {
        for (ItemElement currElement : mItems) {
            MediaElement mediaEl = currElement.mMediaElement;
            if (mediaEl.getId().equals(id)) {
                int index = currElement.mIndex;
                // The row and column follow from the item's index, for example index 9 with 4
                // columns gives row 2, column 1.
                int row = (int) (index / mColumnCount);
                int column = (int) (index % mColumnCount);
                mCurrentColumn = column;
                mCurrentRow = row;
                updateScroll();
                updateLoadedItemsDelayed();
                break;
            }
        }
    }
}
