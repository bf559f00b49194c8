/*
 * Bundles the per-browser settings into one immutable object that is built once and handed around.
 * The settings are the folder header, empty-folder advice, key handling, caption and URI
 * prototypers, thumbnail setup, grid column count and smooth grid updating. FolderElement, for
 * example, reads its key listener from it and passes the whole object on to the grid and shelves
 * elements it creates. Every field is final and has no setter, so changing a setting means
 * building a new Configuration.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.mediabrowser.leonardo.captions.CaptionElementPrototyper;
import com.google.tv.mediabrowser.newui.MediaElementThumbnailConfigurator;

/**
 * Holds the settings that fine-tune the media browser's behavior and look.
 */
public class Configuration {
    private final FolderShelfHeaderConfigurator mFolderShelfHeaderConfigurator;
    private final EmptyFolderAdviceConfigurator mEmptyFolderAdvicePresenter;
    private final FolderOnKeyListener mFolderOnKeyListener;
    /**
     * Held as a LeonardoBuilder rather than a built prototyper, so consumers receive the builder
     * itself.
     */
    private final LeonardoBuilder<CaptionElementPrototyper> mCaptionElementPrototyper;
    private final UriPrototyper mUriPrototyper;
    private final MediaElementThumbnailConfigurator mThumbnailConfigurator;
    private final int mColumnCount;
    private final boolean mSmoothGridUpdate;

    /**
     * Stores each argument as given with no null or range checks, so getters can return null and a
     * zero or negative column count passes through unchanged; FolderElement treats a null key
     * listener as no key handling.
     */
    public Configuration(FolderShelfHeaderConfigurator folderShelfHeaderConfigurator,
                         EmptyFolderAdviceConfigurator emptyFolderAdvicePresenter,
                         FolderOnKeyListener folderOnKeyListener,
                         LeonardoBuilder<CaptionElementPrototyper> captionElementPrototyper,
                         UriPrototyper uriPrototyper,
                         MediaElementThumbnailConfigurator thumbnailConfigurator,
                         int columnCount,
                         boolean smoothGridUpdate) {
        mFolderShelfHeaderConfigurator = folderShelfHeaderConfigurator;
        mEmptyFolderAdvicePresenter = emptyFolderAdvicePresenter;
        mFolderOnKeyListener = folderOnKeyListener;
        mCaptionElementPrototyper = captionElementPrototyper;
        mUriPrototyper = uriPrototyper;
        mThumbnailConfigurator = thumbnailConfigurator;
        mColumnCount = columnCount;
        mSmoothGridUpdate = smoothGridUpdate;
    }

    public FolderShelfHeaderConfigurator getFolderShelfHeaderConfigurator() {
        return mFolderShelfHeaderConfigurator;
    }

    public EmptyFolderAdviceConfigurator getEmptyFolderAdvicePresenter() {
        return mEmptyFolderAdvicePresenter;
    }

    public FolderOnKeyListener getFolderOnKeyListener() {
        return mFolderOnKeyListener;
    }

    public LeonardoBuilder<CaptionElementPrototyper> getCaptionElementPrototyper() {
        return mCaptionElementPrototyper;
    }

    public UriPrototyper getUriPrototyper() {
        return mUriPrototyper;
    }

    public MediaElementThumbnailConfigurator getThumbnailConfigurator() {
        return mThumbnailConfigurator;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public boolean hasSmoothGridUpdate() {
        return mSmoothGridUpdate;
    }
}
