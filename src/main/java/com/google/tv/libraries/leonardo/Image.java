package com.google.tv.libraries.leonardo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.common.Size;
import com.google.tv.libraries.leonardo.impl.gl.GLImage;
import com.google.tv.libraries.leonardo.impl.gl.GLObject;
import com.google.tv.libraries.leonardo.impl.gl.util.NinePatchData;
import com.google.tv.libraries.leonardo.impl.gl.util.Pot;
import com.google.tv.libraries.leonardo.impl.util.DoublyLinkedListUtil;
import com.google.tv.libraries.leonardo.impl.util.TaskQueue;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * An image that can be drawn. It can be a POT (power of two) or NPOT (non power of two) image.
 *
 * <p>Use the crop and border methods on Image to adjust the region of the image's bitmap.
 *
 * <p>Subclasses need to override startLoadingBitmap(), cancelLoadingBitmap() and
 * unloadBitmap(). For asynchronous loading, startLoadingBitmap() should set up a callback and
 * should call bitmapLoadError() from it to report an error or bitmapLoaded() to report success. The
 * subclass is responsible to take care of suppressing that callback if cancelLoadingBitmap() gets
 * called before the callback has a chance to execute. These calls to bitmapLoaded() or
 * bitmapLoadError() will be subsequently propagated to the listeners of the image.
 */
public abstract class Image extends LeonardoObject {

    // Public state
    private int byteCount;

    /**
     * Handle on an image's load events. Constructing one registers it with the image right away,
     * so callbacks can arrive without any further call; call cancel() to stop them. Must be
     * created on the context thread.
     */
    public static class Listener {
        // Boolean indicating whether cancel() has been called on this listener or not.
        boolean isCanceled;

        // Doubly linked list pointers, used internally by the containing image.
        Listener nextListener;
        Listener previousListener;

        private final Image image;

        public Listener(Image image) {
            image.context.checkThread();
            this.image = image;
            image.listenerCreated(this);
        }

        /** Called when the underlying image has been loaded. */
        protected void onLoad() {}

        /** Called when the underlying image bitmap could not be loaded. */
        protected void onError() {}

        /** Called when the underlying image has been unloaded. */
        protected void onUnload() {}

        /**
         * Called every time the state of the underlying image changes, just before #onLoad,
         * #onError or #onUnload is called.
         */
        protected void onStateChange() {}

        /**
         * May be called once only; a second call fails the state check. After it the listener is
         * unlinked and gets no more callbacks.
         */
        public final void cancel() {
            Preconditions.checkState(!isCanceled, "Already canceled");
            isCanceled = true;
            image.didCancel(this);
        }

        public final Image image() {
            return image;
        }
    }

    /**
     * The Filter to use when drawn.
     * This is very similar to {@link com.google.tv.libraries.leonardo.impl.gl.GLImage.Filter}.
     */
    public enum Filter {
        NEAREST(GLImage.Filter.NEAREST),
        BILINEAR(GLImage.Filter.BILINEAR),
        TRILINEAR(GLImage.Filter.TRILINEAR);

        final GLImage.Filter glFilter;

        private Filter(GLImage.Filter glFilter) {
            this.glFilter = glFilter;
        }
    }

    /**
     * Represents the underlying image bitmap state, independently of how that image is being loaded.
     */
    public enum State {
        /** The underlying image bitmap is not currently loaded. */
        NOT_LOADED,
        /** The underlying image bitmap has been loaded. */
        LOADED,
        /** The underlying image bitmap could not be loaded. */
        LOAD_ERROR
    }

    /** State machine that keeps track of the state of the bitmap being loaded. */
    protected enum BitmapState {
        /** Initial bitmap state. */
        NOT_LOADED,

        /** {@link #startLoadingBitmap} has been called and the bitmap is loading. */
        LOADING,

        /** {@link #bitmapLoaded} has been called and the bitmap has been loaded. */
        LOADED,

        /** {@link #bitmapLoadError} has been called and the bitmap failed loading. */
        LOAD_ERROR
    }

    /**
     * True when loadedBitmap is a POT copy made by this image rather than the subclass's own
     * bitmap. Decides who frees it in requestUnloadBitmap.
     */
    boolean isLoadedBitmapPotFilled;

    // Bitmap related
    Bitmap loadedBitmap;

    NinePatchData loadedBitmapNinePatchData;
    int loadedBitmapWidth;
    int loadedBitmapHeight;

    // Properties
    private boolean isActive;
    private boolean isOpaque;
    private boolean isCropEnabled;
    private boolean isBorderEnabled;
    private boolean potRepeatX;
    private boolean potRepeatY;
    private boolean isBitmapPotFillEnabled;
    private Filter filter;

    private final Size potSize;
    private final Size bitmapSize;

    private final Size size;

    private final Rect cropRect;
    private final Rect borderRect;

    // Image state
    private State state;
    /**
     * Tracks the subclass-side bitmap load, separately from the public state. The public state
     * only moves to LOADED or LOAD_ERROR when this one already has.
     */
    protected BitmapState bitmapState;
    private Runnable onLoad;
    private Runnable onUnload;
    private Runnable onError;

    // Listener linked list
    Listener lastListener;
    Listener firstListener;

    // State fields from GLImage
    GLImage.BitmapState glImageBitmapState;
    boolean glImageIsLoaded;

    // State update mechanism
    private final DeferredUpdater deferredStateUpdater;

    // Asynchronous bitmap loading
    private TaskQueue.Task startLoadingBitmapTask;

    /**
     * Creates an image.
     *
     * @param context the context the image lives in.
     */
    public Image(LeonardoContext context) {
        super(context);

        // Initialize mutable state.
        isActive = true;
        state = State.NOT_LOADED;
        bitmapState = BitmapState.NOT_LOADED;
        potSize = new Size();
        bitmapSize = new Size();
        size = new Size();
        filter = Filter.BILINEAR;
        cropRect = new Rect();
        borderRect = new Rect();

        glImageBitmapState = GLImage.BitmapState.NOT_LOADED;

        // State changes are batched: setters only mark the state dirty, and updateState runs on
        // the next updateIfNeeded, for example from state() or bitmapWidth().
        deferredStateUpdater = new DeferredUpdater(context) {
            @Override protected void update() {
                updateState();
            }
        };
    }

    // Accessors and state methods

    /**
     * Active state for this image. The image has to be active and referenced to be loaded;
     * otherwise it is unloaded.
     */
    public final void setActive(boolean active) {
        context.checkThread();
        this.isActive = active;
        // Active state feeds both the public state and the GL image's active flag, so both an
        // update and a sync are needed.
        setStateNeedsUpdate();
        setNeedsSync();
    }

    public final boolean isActive() {
        context.checkThread();
        return isActive;
    }

    /** Determines POT repeat mode for this image on the x axis. Default is false. */
    public final void setPotRepeatX(boolean repeat) {
        context.checkThread();
        this.potRepeatX = repeat;
        setNeedsSync();
    }

    public final boolean potRepeatX() {
        context.checkThread();
        return potRepeatX;
    }

    public final void setPotRepeatY(boolean repeat) {
        context.checkThread();
        this.potRepeatY = repeat;
        setNeedsSync();
    }

    public final boolean potRepeatY() {
        context.checkThread();
        return potRepeatY;
    }

    /** Whether cropping is currently enabled for this image */
    public final void setCropEnabled(boolean enabled) {
        context.checkThread();
        isCropEnabled = enabled;
        sizeIsDirty = true;
        setNeedsSync();
    }

    public final boolean isCropEnabled() {
        context.checkThread();
        return isCropEnabled;
    }

    /** Min x, min y, max x, max y of the bitmap region that is shown when cropping is enabled. */
    public final void setCropLeftTopRightBottom(int left, int top, int right, int bottom) {
        context.checkThread();
        cropRect.set(left, top, right, bottom);
        sizeIsDirty = true;
        setNeedsSync();
    }

    public final int cropLeft() {
        context.checkThread();
        return cropRect.left;
    }

    public final int cropTop() {
        context.checkThread();
        return cropRect.top;
    }

    public final int cropRight() {
        context.checkThread();
        return cropRect.right;
    }

    public final int cropBottom() {
        context.checkThread();
        return cropRect.bottom;
    }

    /** Whether border is currently enabled for this image view. */
    public final void setBorderEnabled(boolean enabled) {
        context.checkThread();
        isBorderEnabled = enabled;
        sizeIsDirty = true;
        setNeedsSync();
    }

    /**
     * Sets the size of the border for each side of the image. When the border is enabled, it is
     * excluded from the image's width and height and from its drawn region.
     */
    public final void setBorderLeftTopRightBottom(int left, int top, int right, int bottom) {
        context.checkThread();
        this.borderRect.set(left, top, right, bottom);
        sizeIsDirty = true;
        setNeedsSync();
    }

    public final void setBorder(int borderSize) {
        setBorderLeftTopRightBottom(borderSize, borderSize, borderSize, borderSize);
    }

    /** Whether border is currently enabled for this image view. */
    public final boolean isBorderEnabled() {
        context.checkThread();
        return isBorderEnabled;
    }

    public final int borderLeft() {
        context.checkThread();
        return borderRect.left;
    }

    public final int borderTop() {
        context.checkThread();
        return borderRect.top;
    }

    public final int borderRight() {
        context.checkThread();
        return borderRect.right;
    }

    public final int borderBottom() {
        context.checkThread();
        return borderRect.bottom;
    }

    /**
     * The content width of this image, in pixels: the crop width if cropping is enabled, otherwise
     * the bitmap width, minus the left and right border if the border is enabled.
     */
    public final int width() {
        context.checkThread();
        updateSizeIfDirty();
        return size.width;
    }

    public final int height() {
        context.checkThread();
        updateSizeIfDirty();
        return size.height;
    }

    /**
     * Set whenever crop, border or bitmap size changes; width() and height() recompute lazily. For
     * example, a 100x50 bitmap with no crop and a border of 4 on each side gives 92x42.
     */
    private boolean sizeIsDirty;

    private void updateSizeIfDirty() {
        if (sizeIsDirty) {
            // bitmapWidth() may run a deferred state update, which can itself mark the size dirty
            // again; the flag is cleared below after both reads.
            int croppedWidth = isCropEnabled ? cropRect.width() : bitmapWidth();
            int croppedHeight = isCropEnabled ? cropRect.height() : bitmapHeight();

            final int borderWidth = isBorderEnabled ? borderRect.left + borderRect.right : 0;
            final int borderHeight = isBorderEnabled ? borderRect.top + borderRect.bottom : 0;

            // No clamp: a border larger than the region gives a negative size.
            size.width = croppedWidth - borderWidth;
            size.height = croppedHeight - borderHeight;
            sizeIsDirty = false;
        }
    }

    /** Enables copying loaded non POT bitmaps into POT sized bitmaps. */
    public final void setBitmapPotFillEnabled(boolean enabled) {
        context.checkThread();
        this.isBitmapPotFillEnabled = enabled;
    }

    public final boolean isBitmapPotFillEnabled() {
        context.checkThread();
        return isBitmapPotFillEnabled;
    }

    /**
     * Filter used to determine the method by which this image is scaled when drawn. Filters trade
     * off image quality for speed. The filters listed in order of descending quality (increasing
     * speed) are TRILINEAR, BILINEAR, and NEAREST.
     */
    public final void setFilter(Filter filter) {
        context.checkThread();
        this.filter = Preconditions.checkNotNull(filter);
        setNeedsSync();
    }

    public final Filter filter() {
        context.checkThread();
        return filter;
    }

    /** Gets the load state of the underlying image bitmap. */
    public final State state() {
        context.checkThread();
        updateStateIfNeeded();
        return state;
    }

    /** Returns the nearest POT of the loaded bitmap width, in pixels. */
    public final int potWidth() {
        context.checkThread();
        updateStateIfNeeded();
        return potSize.width;
    }

    public final int potHeight() {
        context.checkThread();
        updateStateIfNeeded();
        return potSize.height;
    }

    /** Returns the width of loaded bitmap, in pixels. NOT_LOADED gives 0. */
    public final int bitmapWidth() {
        context.checkThread();
        updateStateIfNeeded();
        return bitmapSize.width;
    }

    /** Height of loaded bitmap, in pixels. NOT_LOADED gives 0. */
    public final int bitmapHeight() {
        context.checkThread();
        updateStateIfNeeded();
        return bitmapSize.height;
    }

    /**
     * Returns the size of the loaded bitmap in memory, or 0 if no bitmap is loaded. Includes
     * padding, if pot fill is enabled.
     */
    public final int byteCount() {
        context.checkThread();
        updateStateIfNeeded();
        return byteCount;
    }

    /** Whether to treat the image as opaque or not. The default is false. */
    public final void setOpaque(boolean opaque) {
        context.checkThread();
        this.isOpaque = opaque;
        setNeedsSync();
    }

    public final boolean isOpaque() {
        context.checkThread();
        return isOpaque;
    }

    /**
     * Sets the reference type to WEAK if persistent, otherwise to LEONARDO.
     *
     * Deprecated: use {@literal Image#setReferenceType()} instead.
     */
    @Deprecated
    public final void setPersistent(boolean persistent) {
        setReferenceType(persistent ? ReferenceType.WEAK : ReferenceType.LEONARDO);
    }

    @Deprecated
    public final boolean isPersistent() {
        return referenceType() == ReferenceType.WEAK;
    }

    // Load state handling.

    // Notifies the subclass that a bitmap have been loaded, and allows it to do any subclass
    // dependent cleanup or initialization in preparation for sync.
    protected void onLoad() {}

    // Notifies the subclass that a bitmap failed to load.
    protected void onError() {}

    // Notifies the subclass that a bitmap have been unloaded, and allows it to do any subclass
    // dependent cleanup or initialization in preparation for sync.
    protected void onUnload() {}

    // Notifies the subclass that the state has changed, which might both be in load, error and
    // unload states.
    protected void onStateChange() {}

    /**
     * Start loading of bitmap.
     *
     * For asynchronous load modes, the subclass should invoke the {@link #bitmapLoaded} or
     * {@link #bitmapLoadError()} method when the operation has finished.
     */
    protected abstract void startLoadingBitmap();

    /**
     * Cancel a pending starting of bitmap load. Called if an image which is in the process of
     * being loaded no longer needs to be loaded.
     */
    protected abstract void cancelLoadingBitmap();

    /**
     * Called when a loaded bitmap can be unloaded, including the original bitmap right after a POT
     * copy of it has been made.
     */
    protected abstract void unloadBitmap(Bitmap loadedBitmap);

    /** Notifies the item that a bitmap that has been requested has been loaded in memory. */
    protected final void bitmapLoaded(Bitmap pBitmap) {
        context.checkThread();
        // Only valid while a load is pending; a late callback after cancelLoadingBitmap fails
        // here, which is why subclasses must suppress it.
        Preconditions.checkState(bitmapState == BitmapState.LOADING);
        Preconditions.checkNotNull(pBitmap);

        loadedBitmapWidth = pBitmap.getWidth();
        loadedBitmapHeight = pBitmap.getHeight();

        // Create pot copy if requested.
        if (isBitmapPotFillEnabled && !LeonardoBitmaps.isPot(pBitmap)) {
            loadedBitmap = LeonardoBitmaps.potCopy(pBitmap);
            isLoadedBitmapPotFilled = true;
        } else {
            loadedBitmap = pBitmap;
            isLoadedBitmapPotFilled = false;
        }

        // Read from the original, before it may be unloaded below.
        loadedBitmapNinePatchData = NinePatchData.createFor(pBitmap);

        bitmapState = BitmapState.LOADED;

        // The context counts the kept bitmap, the pot copy when there is one, until it is unloaded.
        context.didLoadImageBitmap(loadedBitmap);

        if (isLoadedBitmapPotFilled) {
            // The original bitmap is no longer needed once the pot copy exists.
            unloadBitmap(pBitmap);
        }

        setStateNeedsUpdate();
        setNeedsSync();
    }

    /** Notifies the item that a bitmap that has been requested could not be loaded. */
    protected final void bitmapLoadError() {
        context.checkThread();
        Preconditions.checkState(bitmapState == BitmapState.LOADING);
        bitmapState = BitmapState.LOAD_ERROR;
        // No sync is requested here: there is no bitmap to hand to the GL image.
        setStateNeedsUpdate();
    }

    // Lifecycle hooks

    @Override
    final void objectDidStartBeingReferenced() {
        setStateNeedsUpdate();
        setNeedsSync();
    }

    @Override
    final void objectWillStopBeingReferenced() {
        setStateNeedsUpdate();
        setNeedsSync();
    }

    // Inline functionality for calling subclass hooks.

    private void requestStartLoadingBitmap() {
        // Sets LOADING before calling the subclass, so a synchronous bitmapLoaded() from inside
        // startLoadingBitmap passes its check.
        Preconditions.checkState(bitmapState == BitmapState.NOT_LOADED);
        bitmapState = BitmapState.LOADING;
        startLoadingBitmap();
    }

    private void requestCancelLoadingBitmap() {
        Preconditions.checkState(bitmapState == BitmapState.LOADING);
        bitmapState = BitmapState.NOT_LOADED;
        cancelLoadingBitmap();
    }

    private void requestUnloadBitmap() {
        Preconditions.checkState(bitmapState == BitmapState.LOADED);
        context.willUnloadImageBitmap(loadedBitmap);
        // A bitmap that was not copied belongs to the subclass, which is asked to release it. A
        // POT copy is owned by this image and recycled directly.
        if (!isLoadedBitmapPotFilled) {
            final Bitmap unloadedBitmap = loadedBitmap;
            bitmapState = BitmapState.NOT_LOADED;
            // Cleared first, so code reached from unloadBitmap never sees the bitmap that is being
            // released.
            loadedBitmap = null; // Set to null before unloading.
            unloadBitmap(unloadedBitmap);
        } else {
            // The pot copy is owned by this image, so it is recycled here.
            loadedBitmap.recycle();
            bitmapState = BitmapState.NOT_LOADED;
            loadedBitmap = null; // Set to null after recycling.
        }
    }

    // Internal machinery

    private void setStateNeedsUpdate() {
        deferredStateUpdater.setNeedsUpdate();
    }

    private void updateStateIfNeeded() {
        deferredStateUpdater.updateIfNeeded();
    }

    private void updateState() {
        // Loading needs both active and referenced. Otherwise any non-NOT_LOADED state is
        // unloaded, error state included.
        if (isActive && isReferenced()) {
            // We should be in a loaded or error state.
            switch (bitmapState) {
                case LOADED:
                    if (state == State.NOT_LOADED) {
                        load();
                    }
                    break;
                case LOAD_ERROR:
                    if (state == State.NOT_LOADED) {
                        loadError();
                    }
                    break;
                // LOADING and NOT_LOADED: wait for a later bitmap callback.
                default:
                    // Do nothing
            }
        } else {
            // Here we should be in NOT_LOADED.
            if (state != State.NOT_LOADED) {
                unload();
            }
        }
    }

    private void load() {
        Preconditions.checkState(state == State.NOT_LOADED);
        Preconditions.checkState(bitmapState == BitmapState.LOADED);
        Preconditions.checkState(loadedBitmap != null);
        // State is set before any callback runs, so listeners that call state() see LOADED.
        state = State.LOADED;
        bitmapSize.width = loadedBitmapWidth;
        bitmapSize.height = loadedBitmapHeight;
        potSize.width = Pot.nearestPot(loadedBitmapWidth);
        potSize.height = Pot.nearestPot(loadedBitmapHeight);
        sizeIsDirty = true;
        byteCount = loadedBitmap.getByteCount();
        context.didLoadImage(this);
        onStateChange();
        onLoad();
        if (onLoad != null) {
            onLoad.run();
        }
        // Order is the subclass hook, then the deprecated Runnable, then listeners in creation
        // order, each getting onStateChange before the specific event.
        for (Listener listener = firstListener; listener != null; listener = listener.nextListener) {
            listener.onStateChange();
            listener.onLoad();
        }
    }

    private void unload() {
        // Clean up items set up during load state.
        Preconditions.checkState(state != State.NOT_LOADED);

        // The context is notified while the sizes still hold their loaded values.
        context.willUnloadImage(this);
        state = State.NOT_LOADED;
        potSize.set(0, 0);
        bitmapSize.set(0, 0);
        sizeIsDirty = true;
        byteCount = 0;
        onStateChange();
        onUnload();
        if (onUnload != null) {
            onUnload.run();
        }
        for (Listener listener = firstListener; listener != null; listener = listener.nextListener) {
            listener.onStateChange();
            listener.onUnload();
        }
    }

    private void loadError() {
        Preconditions.checkState(state == State.NOT_LOADED);
        state = State.LOAD_ERROR;
        bitmapSize.set(0, 0);
        potSize.set(0, 0);
        sizeIsDirty = true;
        byteCount = 0;
        onStateChange();
        onError();
        if (onError != null) {
            onError.run();
        }
        for (Listener listener = firstListener; listener != null; listener = listener.nextListener) {
            listener.onStateChange();
            listener.onError();
        }
    }

    // Syncing

    @Override
    final void objectSync() {
        // Pushes the public properties to the GL image. Only the bitmap hand-off depends on state;
        // the rest is copied on every sync.
        UnderlyingGLImage result = glImage();

        // Hand the loaded bitmap to the GL image if it is waiting for it.
        if (bitmapState == BitmapState.LOADED &&
            result.bitmapState() == GLImage.BitmapState.LOADING) {
            result.ninePatchData = loadedBitmapNinePatchData;
            // Nine-patch data is moved, not shared; a later sync leaves the GL image's copy
            // unchanged.
            loadedBitmapNinePatchData = null;
            result.underlyingBitmapLoaded(loadedBitmap);
        }

        result.setActive(isActive && isReferenced());
        result.isOpaque = isOpaque;
        result.filter = filter.glFilter;
        result.potRepeatX = potRepeatX;
        result.potRepeatY = potRepeatY;

        // Determine sync rect
        if (isCropEnabled) {
            result.drawRect.set(cropRect);
        } else {
            // bitmapSize is 0x0 until load(), so the draw rect is empty until the public state
            // becomes LOADED.
            result.drawRect.set(0, 0, bitmapSize.width, bitmapSize.height);
        }

        // Adjust rect based on border, if any.
        if (isBorderEnabled) {
            // Insets the rect by the border. For example, a 0,0,100,50 rect with a border of 4
            // becomes 4,4,96,46.
            result.drawRect.left += borderRect.left;
            result.drawRect.top += borderRect.top;
            result.drawRect.right -= borderRect.right;
            result.drawRect.bottom -= borderRect.bottom;
        }
    }

    @Override
    final void objectSyncBack() {
        // Just sync fields that will be used in post sync.
        UnderlyingGLImage glImage = glImage();
        glImageBitmapState = glImage.bitmapState();
        glImageIsLoaded = glImage.isLoaded();

        // Just save the fact that we need a post sync.
        setNeedsPostSync();
    }


    // Handling bitmap load and unload requests.

    @Override
    final void objectPostSync() {
        // The GL side has dropped its image, so the public state is brought back to NOT_LOADED
        // before bitmap requests are handled.
        if (!glImageIsLoaded && state != State.NOT_LOADED) {
            unload();
        }

        switch (glImageBitmapState) {
            case NOT_LOADED: // We don't need to load any more bitmaps.
                // A queued start that has not run yet is dropped, so it cannot load a bitmap that
                // is no longer wanted.
                if (startLoadingBitmapTask != null) {
                    startLoadingBitmapTask.cancel();
                    startLoadingBitmapTask = null;
                }

                switch (bitmapState) {
                    case LOADED:
                        requestUnloadBitmap();
                        break;
                    case LOADING:
                        requestCancelLoadingBitmap();
                        break;
                    case LOAD_ERROR:
                        // Resets the error so that a later request retries the load.
                        bitmapState = BitmapState.NOT_LOADED;
                        break;
                    default:
                        // Do nothing.
                }
                break;
            case LOADING:
                // Start loading a bitmap, if any is needed.
                if (bitmapState == BitmapState.NOT_LOADED && startLoadingBitmapTask == null) {
                    // The start is deferred to the internal task queue instead of being called
                    // during post sync. The null check keeps at most one start pending.
                    startLoadingBitmapTask =
                            Objects.requireNonNull(context.internalTaskQueue).new Task() {
                        @Override protected void execute() {
                            // Cleared before the request, so a new task can be queued if this load
                            // is later cancelled.
                            startLoadingBitmapTask = null;
                            requestStartLoadingBitmap();
                        }
                    };
                }
            // LOADING falls through to here, which has no effect.
            default:
                // Do nothing
        }
    }

    @Override public final String toString() {
        // Calls width() and height(), which may run a deferred state update; it also checks the
        // thread, so it fails when called off the context thread.
        return Image.class.getSimpleName() + "(" + (name() == null ? "<noname>" : name()) + ", "
                + state + ", " + width() + "x" + height() + ")";
    }

    @Override
    final GLObject createGLObject() {
        return new UnderlyingGLImage(this);
    }

    final UnderlyingGLImage glImage() {
        return (UnderlyingGLImage)glObject();
    }

    static GLImage glImageOrNull(Image image) {
        return (image == null) ? null : image.glImage();
    }

    // *** Stuff below is deprecated.

    /**
     * Specifies a listener to be notified when this image is loaded.
     *
     * Deprecated: use {@link Listener} instead.
     */
    @Deprecated
    public final void onLoad(Runnable listener) {
        context.checkThread();
        this.onLoad = listener;
    }

    /**
     * Specifies a listener to be notified when this image is unloaded.
     *
     * Deprecated: use {@link Listener} instead.
     */
    @Deprecated
    public final void onUnload(Runnable listener) {
        context.checkThread();
        this.onUnload = listener;
    }

    /**
     * Specifies a listener to be notified when this image encounters an error.
     *
     * Deprecated: use {@link Listener} instead and {@link Listener#onError()} in particular.
     */
    @Deprecated
    public final void onError(Runnable listener) {
        context.checkThread();
        this.onError = listener;
    }

    /* Internal class that synchronizes fields between the public Image and the internal GLImage. */
    static final class UnderlyingGLImage extends GLImage {
        /**
         * Held weakly, so the GL image does not keep the public Image alive. Callbacks after the
         * Image is collected are dropped.
         */
        private final WeakReference<Image> imageRef;

        public UnderlyingGLImage(Image image) {
            super(image.context.glContext);
            this.imageRef = new WeakReference<Image>(image);
        }

        // Implementation of GLImage methods.

        @Override protected void onLoad() {
            setNeedsSyncBack();
        }

        @Override protected void onUnload() {
            setNeedsSyncBack();
        }

        @Override protected void startLoadingBitmap() {
            setNeedsSyncBack();
        }

        @Override protected void cancelLoadingBitmap() {
            setNeedsSyncBack();
        }

        @Override protected void unloadBitmap(Bitmap loadedBitmap) {
            setNeedsSyncBack();
        }

        // Bounce the call back to the GLImage.
        protected void underlyingBitmapLoaded(Bitmap bitmap) {
            bitmapLoaded(bitmap);
        }

        private void setNeedsSyncBack() {
            Image ref = imageRef.get();
            if (ref != null) {
                ref.setNeedsSyncBack();
            }
        }
    }

    // Functionality for storing per-listener information.

    static final DoublyLinkedListUtil<Image, Listener> listenersUtil =
            new DoublyLinkedListUtil<Image, Listener>() {
                @Override
                protected Listener loadLast(Image node) {
                    return node.lastListener;
                }

                @Override
                protected Listener loadPrevious(Image node, Listener listener) {
                    return listener.previousListener;
                }

                @Override
                protected Listener loadNext(Image node, Listener listener) {
                    return listener.nextListener;
                }

                @Override
                protected Listener loadFirst(Image node) {
                    return node.firstListener;
                }

                @Override
                protected void storeFirst(Image node, Listener first) {
                    node.firstListener = first;
                }

                @Override
                protected void storeLast(Image node, Listener last) {
                    node.lastListener = last;
                }

                @Override
                protected void storePrevious(Image node, Listener element, Listener previous) {
                    element.previousListener = previous;
                }

                @Override
                protected void storeNext(Image node, Listener element, Listener next) {
                    element.nextListener = next;
                }
            };

    /** Invoked from the Listener constructor. */
    final void listenerCreated(Listener listener) {
        // Appended last, so callbacks reach listeners in creation order.
        listenersUtil.insertLast(this, listener);
    }

    /** Invoked from Listener.cancel(). */
    final void didCancel(Listener listener) {
        listenersUtil.remove(this, listener);
    }
}
