/*
 * Keeps a weighted, orientation-tagged queue of photos for the home screen, filled from a remote
 * aggregate source and a local filesystem source. startLoadingPhotos resets everything and lists
 * the photo folders. It then loads a first batch of folders and local photos. A finish barrier
 * keeps pulling folders from a rotation until the queue nears its limit. getNextPhoto draws from
 * the queue by weighted random choice. Broadcast receivers reload or drop local photos while
 * loading is active. stopLoadingPhotos and shutdown cancel pending folder requests, and only
 * shutdown unregisters the receivers and destroys both data sources.
 */
package com.google.tv.mediabrowser.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.PhotoFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.persistent.PersistentDataSource;
import com.google.tv.mediabrowser.data.service.ServicePhoto;
import com.google.tv.mediabrowser.leonardo.util.Barrier;
import com.google.tv.mediabrowser.newui.DataSourceRequest;
import com.google.tv.mediabrowser.photos.PhotosUiConstants;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Provides initial photo set and further photos on demand
 */
public class HomePhotoProvider {

    private static final String TAG = MyLog.tagFor(HomePhotoProvider.class);

    /**
     * Queue size below which the finish barrier keeps loading rotation folders; it is also divided
     * over the first batch of folders to get each folder's share.
     */
    private static final int PHOTO_LIMIT = 100;

    /**
     * Share used until a folder listing arrives; it equals 100 / 16 rounded down, the share
     * startLoadingPhotos computes once 16 or more folders are requested.
     */
    private static final int PHOTO_PER_FOLDER = 6;

    private static final String LOCAL_PHOTOS_LIMIT_PARAM = "limit";
    /**
     * Sent as the limit query parameter of the local request and reused as the cap on how many
     * local photos enter the queue.
     */
    protected static final int LOCAL_PHOTOS_MAX = 200;
    private static final Uri ALL_LOCAL_PHOTOS_QUERY = UriHelper
            .buildDataUri("localfs", "allphotos");

    /**
     * Every entry is tagged with the properties [QueueType, Orientation] in that order, which the
     * queries in getNextPhoto rely on.
     */
    private final PhotoQueue mQueue = new PhotoQueue();

    /**
     * True between startLoadingPhotos and stopLoadingPhotos or shutdown; the receivers reload
     * local photos only while it is set, and by then startLoadingPhotos has already created
     * mFinishedPhotoLoading, which loadFromLocal wraps.
     */
    private boolean loadingPhotos;

    // local FS data source
    private final PersistentDataSource mLocalDataSource;
    // aggregate data source. Responsible for remote photos
    private final PersistentDataSource mDataSource;

    private final Activity mActivity;
    /**
     * Folder requests issued by loadPhotosFromFolder, kept so that cancelRequests can cancel all
     * of them and then empty the list.
     */
    private final List<DataSourceRequest<MediaFolder>> mPhotosRequests = Lists.newArrayList();

    private Request mFolderRequest;
    /**
     * Folders left over after the first batch; the finish barrier's runOnLast takes them from the
     * end, one per round.
     */
    private final LinkedList<PhotoFolder> mMediaFolders = Lists.newLinkedList();
    /**
     * Run after each batch of photos is added, and also at once by runWhenPhotosAreLoaded if the
     * queue already has photos.
     */
    private Runnable mOnPhotoLoaded;

    private boolean mIntentReceiversRegistered;

    private final BroadcastReceiver mMountEventsReceiver;

    private final BroadcastReceiver mUnMountEventsReceiver;

    private final Random mRandom = new Random();

    private Barrier mNoPhotosBarrier;

    private Runnable mOnFinishedPhotoLoading;

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }

    /**
     * Weights used by getNextPhoto: a non-empty queue is chosen with a chance equal to its
     * priority divided by the sum over all non-empty queues.
     */
    private enum QueueType {
        STANDARD(10),
        NEW(2),
        LOCAL(8);

        private int mPriority;

        private QueueType(int priority) {
            mPriority = priority;
        }

        public int getPriority() {
            return mPriority;
        }
    }

    /**
     * Each pending listing, folder or local request wraps one runnable from this barrier and runs
     * it when done; startLoadingPhotos and the unmount receiver both replace it.
     */
    private Barrier mFinishedPhotoLoading;

    private int mRequestCount;

    /**
     * Recomputed from the folder count on every successful folder listing in startLoadingPhotos.
     */
    private int mPhotoPerFolder = PHOTO_PER_FOLDER;

    public HomePhotoProvider(final Activity activity) {
        mActivity = activity;

        mDataSource = new PersistentDataSource(activity, "aggregate");
        mLocalDataSource = new PersistentDataSource(activity, "localfs");

        // When the media scanner finishes for a file URI, local photos are requested again and
        // added to the LOCAL queue; a null callback means an empty result reports nothing.
        mMountEventsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.v(this, "New local media found");
                // Reload local photos only while loading is active
                if (loadingPhotos) {
                    loadFromLocal(null);
                }
            }
        };

        // On a media-gone or bad-removal broadcast, every LOCAL entry is dropped, whether or not
        // loading is active.
        mUnMountEventsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Remove local media from current view
                clearQueue(QueueType.LOCAL);

                // The new barrier only forwards to mOnFinishedPhotoLoading and never refills from
                // the rotation, so the local reload below has a fresh barrier to register with.
                mFinishedPhotoLoading = new Barrier() {
                    @Override
                    public void runOnLast() {
                        if (mOnFinishedPhotoLoading != null) {
                            mOnFinishedPhotoLoading.run();
                        }
                    }
                };

                if (loadingPhotos) {
                    loadFromLocal(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs after the local reload, so it sees remote photos too;
                            // it reports no photos only when nothing at all is left.
                            if (getPhotoCount() == 0) {
                                onNoPhotos();
                            }
                        }
                    });
                }
            }
        };
        // Registered once here; only shutdown unregisters.
        registerIntentReceivers();
    }

    private void registerIntentReceivers() {
        // The flag keeps repeated calls from registering the same receivers twice.
        if (!mIntentReceiversRegistered) {
            IntentFilter mountedFilter = new IntentFilter();
            mountedFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            mountedFilter.addDataScheme("file");
            mActivity.registerReceiver(mMountEventsReceiver, mountedFilter);

            // This filter has no data scheme, so it matches only intents without data, such as the
            // app's own element-gone broadcast; the next filter covers bad removal intents that
            // carry a file URI.
            IntentFilter media_filter = new IntentFilter();
            media_filter.addAction("com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_GONE");
            media_filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            mActivity.registerReceiver(mUnMountEventsReceiver, media_filter);

            IntentFilter unmounted_Filter = new IntentFilter();
            unmounted_Filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            unmounted_Filter.addDataScheme("file");
            mActivity.registerReceiver(mUnMountEventsReceiver, unmounted_Filter);
            mIntentReceiversRegistered = true;
        }
    }

    private void unregisterIntentReceivers() {
        if (mIntentReceiversRegistered) {
            // unregisterReceiver removes every filter a receiver was registered with, so one call
            // per receiver is enough even though the unmount receiver has two filters.
            mActivity.unregisterReceiver(mMountEventsReceiver);
            mActivity.unregisterReceiver(mUnMountEventsReceiver);
            mIntentReceiversRegistered = false;
        }
    }

    private void addPhoto(QueueType queueType, Photo photo) {
        // A height of 0 leaves the ratio at 0, so the photo is tagged portrait.
        float aspectRatio = 0.0f; // by default all aspect ratios count as portrait
        if (photo.getHeight() > 0.0) {
            aspectRatio = (float) photo.getWidth() / (float) photo.getHeight();
        }

        // TODO: Get orientation of multisource photo correctly
        Orientation photoOrientation = aspectRatio > 1.0 ? Orientation.LANDSCAPE
                : Orientation.PORTRAIT;

        mQueue.addPhoto(photo, queueType, photoOrientation);
    }

    /**
     * Requests one folder's contents from the aggregate source and queues a random sample of at
     * most mPhotoPerFolder photos. The sample goes to NEW for photo streams and to STANDARD
     * otherwise. The barrier is released on success and on error alike.
     */
    private void loadPhotosFromFolder(final PhotoFolder requestFolder) {

        // register this request with the loading barrier
        final Runnable loaded = mFinishedPhotoLoading.wrap();
        mRequestCount++;

        DataSourceRequest<MediaFolder> req = DataSourceRequest.reqestDataItems(
                mActivity, mDataSource, requestFolder.getUri(),
                null, null, CacheStrategy.QUERY_IF_NOT_FRESH, new BasicCallback<MediaFolder>() {

                    @Override
                    public void onSuccess(MediaFolder folder) {

                        // temporary storing all photos
                        LinkedList<Photo> photos = Lists.newLinkedList();

                        // store all photos
                        for (int j = 0; j < folder.getElementCount(); j++) {
                            MediaElement mediaElement = folder.getElement(j);
                            // Service photos get their parent folder attached, which
                            // HomeScreenKeyListener later reads through getParentFolder to open
                            // the folder.
                            if (mediaElement instanceof ServicePhoto) {
                                ((ServicePhoto) mediaElement).setMediaFolder(requestFolder);
                            }
                            if (mediaElement instanceof Photo) {
                                photos.add((Photo) mediaElement);
                            }
                        }

                        // not all photos are included to queue
                        int count = Math.min(photos.size(), mPhotoPerFolder);

                        // randomly shuffling photos to introduce origin
                        // folder variation
                        Collections.shuffle(photos, mRandom);

                        // add photos to queue
                        for (int i = 0; i < count; i++) {
                            Photo photo = photos.get(i);
                            addPhoto(requestFolder.isPhotoStream() ? QueueType.NEW
                                    : QueueType.STANDARD, photo);
                        }

                        // This fires once per folder, so a listener can react before the whole
                        // batch has finished.
                        if (mOnPhotoLoaded != null) {
                            mOnPhotoLoaded.run();
                        }

                        // Request is finished
                        loaded.run();
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        // The barrier slot is still released, so one failing folder cannot stop
                        // the rotation or the finished callback.
                        MyLog.e(TAG, "Folder request error " + errorCode.getMessage(), null);
                        // Request is finished
                        loaded.run();
                    }
                });
        mPhotosRequests.add(req);
    }

    /**
     * Starts a new loading run. The folder listing and the local request start in parallel. Each
     * reports to a no-photos barrier, so onNoPhotos fires only if both leave the queue empty.
     * The listing and every folder or local load hold a slot on the finish barrier.
     */
    public void startLoadingPhotos() {
        loadingPhotos = true;

        // Requests from an earlier run are cancelled before the queue and rotation are emptied.
        cancelRequests();

        mQueue.clear();
        mMediaFolders.clear();

        mFinishedPhotoLoading = new Barrier() {
            @Override
            public void runOnLast() {

                // Runs when the current round of loads is done. Below 100 photos with folders
                // left, it loads one more folder, which registers with this same barrier and so
                // triggers it again. Otherwise it reports that loading has finished.
                if ((getPhotoCount() < PHOTO_LIMIT) && !mMediaFolders.isEmpty()) {
                    mRequestCount++;

                    // get a last folder in rotation
                    loadPhotosFromFolder(mMediaFolders.removeLast());
                } else {
                    if (mOnFinishedPhotoLoading != null) {
                        mOnFinishedPhotoLoading.run();
                    }
                }
            }
        };

        // Two slots, one for remote and one for local; the empty-queue check runs after both have
        // reported.
        mNoPhotosBarrier = new Barrier() {
            @Override
            public void runOnLast() {
                if (getPhotoCount() == 0) {
                    HomePhotoProvider.this.onNoPhotos();
                }
            }
        };

        final Runnable noPhotosCallRemote = mNoPhotosBarrier.wrap();

        final Runnable noPhotosCallLocal = mNoPhotosBarrier.wrap();

        // The listing holds a slot on the finish barrier until its folders hold theirs.
        final Runnable listed = mFinishedPhotoLoading.wrap();

        mFolderRequest = DataSourceRequest.reqestDataItems(mActivity, mDataSource,
                PhotosUiConstants.MY_PHOTOS.getUri(),
                null, null, CacheStrategy.QUERY_IF_NOT_FRESH, new BasicCallback<MediaFolder>() {

                    @Override
                    public void onSuccess(MediaFolder value) {
                        // get and filter folders
                        List<PhotoFolder> mediaFolders = Lists.newArrayList();
                        List<PhotoFolder> photoStreams = Lists.newArrayList();
                        for (int i = 0; i < value.getElementCount(); i++) {
                            MediaElement mediaElement = value.getElement(i);
                            if (mediaElement instanceof PhotoFolder) {
                                PhotoFolder folder = (PhotoFolder) mediaElement;
                                if (folder.isPhotoStream()) {
                                    photoStreams.add(folder);
                                } else {
                                    mediaFolders.add(folder);
                                }
                            }
                        }

                        // A listing with no photo folders at all counts as the remote side having
                        // no photos.
                        if (mediaFolders.size() + photoStreams.size() == 0) {
                            noPhotosCallRemote.run();
                            listed.run();
                            return;
                        }

                        // randomize photostreams and media folders
                        Collections.shuffle(photoStreams, mRandom);
                        Collections.shuffle(mediaFolders, mRandom);

                        // For example, 5 folders give a share of 100 / 5 = 20, while 30 folders
                        // are capped at 16 and give 100 / 16 = 6. With only photo streams, the
                        // count falls back to 16 and each stream gets 6.
                        int requestCount = Math.min(16, mediaFolders.size());
                        if (requestCount == 0) {
                            requestCount = 16;
                        }
                        // spread the photo limit over the requested folders
                        mPhotoPerFolder = PHOTO_LIMIT / requestCount;

                        // Photo streams are all loaded and do not count toward the 16-folder
                        // batch.
                        for (PhotoFolder pf : photoStreams) {
                            loadPhotosFromFolder(pf);
                        }

                        // first iteration through folders
                        for (int i = 0; i < Math.min(requestCount, mediaFolders.size()); i++) {
                            loadPhotosFromFolder(mediaFolders.get(i));
                        }

                        // creating the rotation
                        for (int i = requestCount; i < mediaFolders.size(); i++) {

                            if (mediaFolders.get(i) instanceof PhotoFolder
                                    && !((PhotoFolder) mediaFolders.get(i)).isPhotoStream()) {
                                mMediaFolders.add(mediaFolders.get(i));
                            }
                        }
                        listed.run();
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        // An error on the listing counts the same as an empty remote result.
                        noPhotosCallRemote.run();
                        listed.run();
                    }
                });
        // The local load does not wait for the remote listing; it holds its own slots on both
        // barriers.
        loadFromLocal(noPhotosCallLocal);
    }

    private Runnable mOnNoPhotos;

    public void setOnNoPhotos(Runnable onNoPhoto) {
        mOnNoPhotos = onNoPhoto;
    }

    private void onNoPhotos() {
        if (mOnNoPhotos != null) {
            mOnNoPhotos.run();
        }
    }

    /**
     * Requests up to LOCAL_PHOTOS_MAX local photos, grouped in folders, and adds a shuffled
     * selection to the LOCAL queue. noPhotosCall may be null, as in the mount receiver; then an
     * empty result reports nothing.
     */
    private void loadFromLocal(final Runnable noPhotosCall) {
        Uri uri = ALL_LOCAL_PHOTOS_QUERY
                .buildUpon()
                .appendQueryParameter(LOCAL_PHOTOS_LIMIT_PARAM,
                        Integer.toString(LOCAL_PHOTOS_MAX))
                .build();

        // register this request with the loading barrier
        final Runnable loaded = mFinishedPhotoLoading.wrap();
        DataSourceRequest.reqestDataItems(mActivity, mLocalDataSource, uri,
                null, null, CacheStrategy.QUERY_IF_NOT_FRESH, new BasicCallback<MediaFolder>() {
                    @Override
                    public void onSuccess(MediaFolder value) {

                        List<Photo> photos = Lists.newArrayList();
                        for (int i = 0; i < value.getElementCount(); i++) {
                            MediaElement mediaElement = value.getElement(i);
                            // Only one level is scanned: top-level folders are opened, and
                            // elements directly under the root are skipped.
                            if (mediaElement instanceof MediaFolder) {
                                MediaFolder folder = (MediaFolder) mediaElement;
                                for (int j = 0; j < folder.getElementCount(); j++) {
                                    MediaElement mediaElement2 = folder.getElement(j);
                                    if (mediaElement2 instanceof Photo) {
                                        ((ServicePhoto) mediaElement2).setMediaFolder(folder);
                                        photos.add((Photo) mediaElement2);
                                    }
                                }
                            }
                        }
                        // With a callback, an empty result reports no photos. With a null
                        // callback, an empty result goes through the else branch, adds nothing
                        // and skips mOnPhotoLoaded. Either way the barrier is released.
                        if (photos.isEmpty() && noPhotosCall != null) {
                            noPhotosCall.run();
                            loaded.run();
                        } else {
                            Collections.shuffle(photos);
                            int count = Math.min(photos.size(), LOCAL_PHOTOS_MAX);
                            for (int i = 0; i < count; i++) {
                                addPhoto(QueueType.LOCAL, photos.get(i));
                            }

                            if (!photos.isEmpty()) {
                                if (mOnPhotoLoaded != null) {
                                    mOnPhotoLoaded.run();
                                }
                            }

                            // Request is finished
                            loaded.run();
                        }
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        MyLog.e(this, "Local photos load error: " + errorCode.getMessage());
                        // An error counts as no local photos for the no-photos barrier, and the
                        // finish barrier is released as well.
                        if (noPhotosCall != null) {
                            noPhotosCall.run();
                        }
                        // Request is finished
                        loaded.run();
                    }
                });
    }

    public Request loadPhotoImage(Photo photo, Callback<Bitmap> callback) {
        // A photo whose URI names the localfs service is fetched from the local source; any other
        // goes to the aggregate source.
        boolean localPhoto = "localfs"
                .equals(UriHelper.getServiceName(photo.getUri()));
        PersistentDataSource source = localPhoto ? mLocalDataSource : mDataSource;
        return source.requestPhoto(photo, callback);
    }

    private void clearQueue(QueueType queue) {
        mQueue.deletePhotos(queue);
    }

    public int getPhotoCount() {
        return mQueue.getPhotoCount();
    }

    /**
     * Replaces any earlier callback; if photos are already queued, it runs at once as well as
     * after later batches.
     */
    public void runWhenPhotosAreLoaded(Runnable callback) {
        mOnPhotoLoaded = callback;
        if ((mOnPhotoLoaded != null) && (getPhotoCount() > 0)) {
            mOnPhotoLoaded.run();
        }
    }

    /**
     * Chooses a queue type by weight among the non-empty ones, then asks for that type in the
     * given orientation. If the type has no photo in that orientation, the query retries the type
     * alone, and the fallback below takes any photo. It returns null only when the queue is empty.
     */
    public Photo getNextPhoto(Orientation orientation) {

        int sum = 0;
        for (QueueType queue : QueueType.values()) {
            if (mQueue.countPhotos(queue) > 0) {
                sum += queue.getPriority();
            }
        }

        if (sum > 0) {
            // With all three queues filled, the sum is 20: 0-9 picks STANDARD, 10-11 NEW and 12-19
            // LOCAL, following the declaration order of values().
            int random = mRandom.nextInt(sum);
            sum = 0;
            for (QueueType queue : QueueType.values()) {
                if (mQueue.countPhotos(queue) > 0) {
                    sum += queue.getPriority();
                    if (random < sum) {
                        return mQueue.queryAnyPhoto(queue, orientation);
                    }
                }
            }
        }
        // Fall back to any photo in the queue
        return mQueue.queryAnyPhoto();
    }

    private void cancelRequests() {
        // Listing and folder requests are cancelled; local requests are not stored here, so
        // their callbacks can still arrive.
        if (mFolderRequest != null) {
            mFolderRequest.cancel();
        }
        mFolderRequest = null;

        for (Request req : mPhotosRequests) {
            req.cancel();
        }
        mPhotosRequests.clear();
    }

    public void stopLoadingPhotos() {
        // With the flag cleared, broadcasts no longer reload local photos. The rotation list is
        // kept until the next startLoadingPhotos clears it.
        loadingPhotos = false;

        // cancel pending requests
        cancelRequests();

        mQueue.clear();
    }

    /**
     * Destroys provider
     */
    public void shutdown() {
        // Unlike stopLoadingPhotos, the queue is left as is, but both data sources are destroyed,
        // so the provider cannot load again afterwards.
        loadingPhotos = false;

        // cancel pending requests
        cancelRequests();

        mDataSource.destroy();
        mLocalDataSource.destroy();

        unregisterIntentReceivers();
    }

    // Called when all photos are loaded within current provider
    public void setOnFinishedPhotoLoading(Runnable finishedPhotoLoading) {
        this.mOnFinishedPhotoLoading = finishedPhotoLoading;
    }
}
