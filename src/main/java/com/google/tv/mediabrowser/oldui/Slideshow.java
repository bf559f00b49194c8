package com.google.tv.mediabrowser.oldui;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.gui.Clock;
import com.google.tv.mediabrowser.gui.MessageQueue;
import com.google.tv.mediabrowser.gui.MessageQueues;

import java.util.EnumSet;

/**
 * Implements the logic that controls the slideshow.
 */
public class Slideshow {

    /**
     * This is in milliseconds. It applies to photos only, measured from the moment the next
     * element starts loading.
     */
    static final long DEFAULT_SLIDE_DURATION = 3000;

    /**
     * The small delay to add after showing the thumbnail and before switching from it
     * to the full-resolution image.
     */
    public static final long DELAY_AFTER_THUMBNAIL = 400;

    /*
     * Image transition flow:
     *
     * 1. First, the current thumbnail is loaded and shown. Videos skip this step, and a
     *    thumbnail that takes longer than THUMBNAIL_TIMEOUT is skipped as well.
     *
     * 2. Then, after DELAY_AFTER_THUMBNAIL has elapsed, the full resolution element is loaded
     *    and shown immediately after it's loaded.
     *
     * 3. If the current element is a video, it's played; the next step starts when the
     *    playback finishes. A photo goes on to the next step right away.
     *
     * 4. The next element is loaded.
     *
     * 5. After the next element is loaded and, for a photo, the remainder of the slide
     *    duration has elapsed, the slideshow animates the transition from the current
     *    element to the next one (unless it's paused, in which case it goes idle).
     *
     * 6. After the transition is done animating, the next element becomes the current one
     *    and the flow continues with step 3.
     */
    private enum State {
        INITIAL, LOADING_THUMBNAIL, LOADING_VISIBLE, VISIBLE_LOADED, LOADING_NEXT, DELAYING,
        ANIMATING, IDLE
    }

    // mutable variables
    private State state = State.INITIAL;
    private int currentElementIndex;
    // The index of the next element to show after the visible one
    private int nextElementIndex;
    private boolean paused;
    private long whenStartedLoadingNext;
    private long mSlideDurationMs = DEFAULT_SLIDE_DURATION;

    // immutable plumbing
    private final MediaViewer mediaViewer;
    private final MessageQueue queue;
    private final Clock clock;

    // immutable data
    private final MediaFolder folder;

    /**
     * This is in milliseconds, as passed to postDelayed. A thumbnail slower than this is treated
     * as timed out and is never shown.
     */
    private static final int THUMBNAIL_TIMEOUT = 1500;

    /**
     * Instantiates a new slideshow.
     *
     * @param clock the clock to use
     * @param queue the message queue to use
     * @param mediaViewer the media viewer that will display the photos/videos
     * @param folder the media folder whose contents will be displayed
     */
    public Slideshow(final Clock clock, final MessageQueue queue,
            final MediaViewer mediaViewer, final MediaFolder folder) {
        this.clock = clock;
        this.queue = queue;
        this.mediaViewer = mediaViewer;
        this.folder = folder;
    }

    /**
     * Starts the slideshow with the given media element shown first.
     *
     * @param id Id of the media element to start the slideshow with. If null, start with the first
     *        displayable element.
     */
    public synchronized void start(String id) {
        mediaViewer.setFolder(folder);
        // With an empty folder the state stays INITIAL and currentElementIndex is set to -1. Later
        // calls to prepareSeek or seek then fail the state check.
        if (folder.getElementCount() == 0) {
            currentElementIndex = -1;
            return;
        }
        int pos = 0;
        if (id != null) {
            for (int i = 0; i < folder.getElementCount(); i++) {
                MediaElement elem = folder.getElement(i);
                if (elem.getId().equals(id)) {
                    pos = i;
                    break;
                }
            }
        }
        // The search starts from pos - 1 so that the element at pos is the first one checked. When
        // pos is 0, this wraps to the last index, which the search only returns as a fallback.
        currentElementIndex = getNextDisplayableElementIndex(pos - 1, 1);

        if (mediaViewer instanceof DefaultMediaViewer) {
            ((DefaultMediaViewer) mediaViewer).moveThumbnailStripe(currentElementIndex);
        }

        // getNextDisplayableElementIndex returns -1 only for an empty folder, which was already
        // handled above. This check guards against that value.
        if (currentElementIndex >= 0) {
            showCurrentAndContinue();
        }
    }

    /**
     * Pauses the slideshow.  In effect, after the animation from the current image to the next
     * is done, the slideshow will not animate further than that.
     * @return true if the slideshow has been paused, or false if it has already been paused
     */
    public synchronized boolean pause() {
        // The video is paused even when the slideshow is already paused. The return value only
        // reports whether the paused flag changed.
        if (currentElementIndex >= 0 &&
                folder.getElement(currentElementIndex) instanceof Video) {
            mediaViewer.pauseVideoPlayback();
        }

        // if the slideshow is already paused, we don't need to do anything
        if (paused) {
            return false;
        }

        paused = true;
        return true;
    }

    /**
     * Resumes the slideshow.
     *
     * @return true if the slideshow has been resumed as a result of this call,
     *         or false if it was not paused at all
     */
    public synchronized boolean resume() {
        if (paused) {
            paused = false;

            // if the slideshow went idle while paused, start showing the current element
            // again; otherwise resume a paused video.
            if (state == State.IDLE) {
                showCurrentAndContinue();
            } else if (currentElementIndex >= 0 &&
                    folder.getElement(currentElementIndex) instanceof Video) {
                mediaViewer.resumeVideoPlayback();
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true if the slideshow has been previously paused.
     */
    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void setSlideDurationMs(long duration) {
        mSlideDurationMs = duration;
    }

    public synchronized long getSlideDurationMs() {
        return mSlideDurationMs;
    }

    /**
     * Moves to the next element.
     */
    synchronized void next() {
        // The index may run past either end. prepareSeek wraps it through
        // getNextDisplayableElementIndex.
        seek(currentElementIndex + 1);
    }

    /**
     * Moves to the previous element.
     */
    synchronized void previous() {
        // From index 0 this passes -1. The search then starts at the last index and goes forward
        // to the first displayable element from 0 on, not backwards.
        seek(currentElementIndex - 1);
    }

    public synchronized int prepareSeek(int position, boolean showSpinner) {
        // Seeking before start has run is rejected. In INITIAL the folder has not been given to
        // the viewer yet.
        checkState(EnumSet.complementOf(EnumSet.of(State.INITIAL)));

        // cancel all outstanding media viewer work
        mediaViewer.cancelAll();
        int displayablePosition = getNextDisplayableElementIndex(position - 1, 1);
        // A negative current index means start found no element, so seeking is reported as
        // impossible with -1.
        if (currentElementIndex < 0) {
            displayablePosition = -1;
        } else if (showSpinner) {
            mediaViewer.showSpinner(displayablePosition);
        }
        return displayablePosition;
    }

    /**
     * Moves to the given element index.
     *
     * @param position position number to move to
     */
    public synchronized void seek(int position) {
        int nextPosition = prepareSeek(position, false);

        if (nextPosition >= 0) {
            currentElementIndex = nextPosition;

            if (state == State.IDLE) {
                // While idle, the state is left as IDLE. onCurrentThumbnailLoaded and
                // onCurrentElementLoaded then only show the element, and a video is played,
                // without restarting the automatic advance.
                loadCurrentThumbnail();
            } else {
                showCurrentAndContinue();
            }
        }
    }

    /**
     * Displays the current element and continues with thumbnail-to-element transition.
     * Use only when starting/resuming the slideshow.
     */
    private synchronized void showCurrentAndContinue() {
        // Check current state.  It should be one of the following:
        // 1) the slideshow is just being started; or
        // 2) the slideshow was previously stopped; or
        // 3) the user pressed next/prev and loaded another image in the middle of the carousel
        checkState(EnumSet.of(
                State.INITIAL, State.IDLE, State.LOADING_THUMBNAIL, State.LOADING_VISIBLE,
                State.VISIBLE_LOADED, State.LOADING_NEXT, State.DELAYING, State.ANIMATING));
        setState(State.LOADING_THUMBNAIL);
        loadCurrentThumbnail();
    }

    /**
     * Load current thumbnail (where "current" is taken from currentElementIndex).
     */
    private synchronized void loadCurrentThumbnail() {
        if (currentElementIndex >= 0) {
            MyLog.d(this, "Loading thumbnail for element " + currentElementIndex);

            // XXX: somewhat hacky way to skip loading video thumbnails. by doing this,
            // we're not considering the general situation. also, we're poking the MediaViewer,
            // thus, breaking the whole Slideshow/MediaViewer separation.
            if (getCurrent() instanceof Video) {
                // Passing true makes onCurrentThumbnailLoaded skip showImmediately, so a video
                // goes straight to the delayed full-element load.
                onCurrentThumbnailLoaded(true);
            }
            else {
                mediaViewer.loadThumbnail(currentElementIndex, new Runnable() {
                    public void run() {
                        // we need to reset things before switching from loading the thumbnail
                        // to loading the element
                        mediaViewer.cancelAll();
                        onCurrentThumbnailLoaded(false);
                    }});

                // post a task to skip the thumbnail load
                queue.postDelayed(MessageQueues.createActionForRunnable(new Runnable() {
                    public void run() {
                        MyLog.d(Slideshow.this,
                                "Timed out while waiting for thumbnail " + currentElementIndex);

                        // we need to reset things before switching from loading the thumbnail
                        // to loading the element
                        mediaViewer.cancelAll();
                        // continue as if the thumbnail load timed out
                        onCurrentThumbnailLoaded(true);
                    }
                }), THUMBNAIL_TIMEOUT);
            }
        }
    }

    /**
     * Continues with the pipeline of show-current-after-thumbnail. Should be called only
     * after the current thumbnail was loaded or its load timed out.
     *
     * @param timedOut whether the thumbnail load timed out. If true, the MediaViewer implementation
     *                 will not attempt to switch to the loaded thumbnail
     */
    private synchronized void onCurrentThumbnailLoaded(boolean timedOut) {
        // Check that we're in the right state: loading the thumbnail, or idle.
        checkState(EnumSet.of(State.LOADING_THUMBNAIL, State.IDLE));
        MyLog.d(this, "Loading element " + currentElementIndex + " as visible");
        // In IDLE the state is kept, so onCurrentElementLoaded later stays idle instead of
        // scheduling the next element.
        if (state == State.LOADING_THUMBNAIL) {
            setState(State.LOADING_VISIBLE);
        }

        // show the loaded thumbnail immediately
        if (!timedOut) {
            mediaViewer.showImmediately(currentElementIndex, true);
        }

        // post a delayed task to load the full resolution image
        queue.postDelayed(MessageQueues.createActionForRunnable(new Runnable() {
            public void run() {
                mediaViewer.loadMediaElement(currentElementIndex, new Runnable() {
                    public void run() {
                        onCurrentElementLoaded();
                    }});
            }
        }), DELAY_AFTER_THUMBNAIL);
    }

    /**
     * Handles the loading of the current element by continuing with the next steps.
     * Should be called only after the current element was loaded.
     */
    private synchronized void onCurrentElementLoaded() {
        checkState(EnumSet.of(State.LOADING_VISIBLE, State.IDLE));
        MyLog.d(this, "Current element loaded");
        // switch from thumbnail to the full resolution
        mediaViewer.showImmediately(currentElementIndex, false);

        // This path comes from start, resume or a seek while not idle. Only this path moves on to
        // loading the next element.
        if (state != State.IDLE) {
            startShowingCurrent();
        } else {
            // idle: only start playing if it's a video
            if (folder.getElement(currentElementIndex) instanceof Video) {
                mediaViewer.startVideoPlayback(null);
            }
        }
    }

    /**
     * Starts showing current element. Should be called only after the current element is loaded
     * and visible.
     */
    private synchronized void startShowingCurrent() {
        // ANIMATING is accepted because onAnimationFinished calls this right after the new current
        // index is set.
        checkState(EnumSet.of(State.LOADING_VISIBLE, State.ANIMATING));
        setState(State.VISIBLE_LOADED);
        // A photo starts loading the next element at once. A video does so only from the
        // playback-finished callback.
        if (folder.getElement(currentElementIndex) instanceof Photo) {
            loadNext();
        } else {
            mediaViewer.startVideoPlayback(new Runnable() {
                public void run() {
                    loadNext();
                }
            });
        }
    }

    /**
     * Proceeds with loading of the next element. Should be called only after the current element
     * has finished displaying.
     */
    private synchronized void loadNext() {
        checkState(State.VISIBLE_LOADED);
        whenStartedLoadingNext = clock.currentTimeInMillis();
        setState(State.LOADING_NEXT);
        nextElementIndex = getNextDisplayableElementIndex(currentElementIndex, 1);

        // captured for the load callback
        final int elementIndex = nextElementIndex;
        MyLog.d(this, "Loading element " + elementIndex + " as next");
        mediaViewer.loadMediaElement(elementIndex, new Runnable() {
            public void run() {
                MyLog.d(this, "Element " + elementIndex + " loaded");

                // wait until it's time to move to the next element.
                startDelay();
            }
        });
    }
    /**
     * Waits until the desired delay time has passed.
     */
    private synchronized void startDelay() {
        checkState(State.LOADING_NEXT);
        setState(State.DELAYING);
        if (folder.getElement(currentElementIndex) instanceof Photo) {
            // Loading the next element counts toward the slide duration. For example, with 3000 ms
            // and a load taking 1200 ms, the wait is 1800 ms. A load taking 4000 ms clamps the
            // wait to 0, and the transition happens at once.
            long timeConsumed = clock.currentTimeInMillis() - whenStartedLoadingNext;
            long timeLeft = Math.max(mSlideDurationMs - timeConsumed, 0);
            MyLog.d(this, "Delaying for " + timeLeft + "ms");

            queue.postDelayed(MessageQueues.createActionForRunnable(new Runnable() {
                public void run() {
                    animateTransition();
                }
            }), timeLeft);
        } else {
            // Video playback already ran to completion before loadNext was called, so there is no
            // remaining duration to wait for.
            animateTransition();
        }
    }

    /**
     * Animates transition from the current image to the next one.
     */
    private synchronized void animateTransition() {
        checkState(State.DELAYING);
        setState(State.ANIMATING);

        // if the slideshow is paused, move to the idle state.
        if (paused) {
            suspend();
        } else {
            // otherwise, animate the transition.
            MyLog.d(this, "Animating transition from photo " + currentElementIndex + " to " +
                    nextElementIndex);
            mediaViewer.showWithAnimation(nextElementIndex, new Runnable() {
                public void run() {
                    onAnimationFinished();
                }
            });
        }
    }

    /**
     * Continues with the pipeline showing the new current image.
     * Should be called only when the transition animation is done.
     */
    private synchronized void onAnimationFinished() {
        MyLog.d(this, "Animation finished; showing element " + nextElementIndex);
        // The next element becomes the current one before startShowingCurrent, which reads
        // currentElementIndex to choose between photo and video handling.
        currentElementIndex = nextElementIndex;
        startShowingCurrent();
    }

    /**
     * Puts the slideshow in the idle state, where the current image is not animated away.
     */
    private synchronized void suspend() {
        checkState(State.ANIMATING);
        setState(State.IDLE);
    }

    /**
     * Checks if the slideshow is in the desired state.
     */
    private synchronized void checkState(final State desired) {
        Preconditions.checkState(state == desired,
                "Illegal state: %s, expected %s", state, desired);
    }

    /**
     * Checks if the slideshow is in one of the desired states.
     */
    private synchronized void checkState(final EnumSet<State> desired) {
        Preconditions.checkState(desired.contains(state),
                "Illegal state: %s, expected one of %s", state, desired);
    }

    /**
     * Sets a new state value, cancelling all messages in the queue.
     *
     * @param newState the new state
     */
    private synchronized void setState(State newState) {
        MyLog.d(this, "Switching to state " + newState);
        // Every state change drops all pending delayed tasks, including the thumbnail timeout, the
        // delay before loading the full image and the slide delay. Any task posted before a
        // transition therefore never runs afterwards.
        queue.cancelAll();
        state = newState;
    }

    /**
     * Finds the next element that can be displayed.
     *
     * @param from position from which to search
     * @param direction search direction: 1 means forward, -1 means backward
     * @return the position of the next displayable element; the (wrapped) start position if no
     *         other displayable element exists; or -1 if the folder is empty
     */
    public int getNextDisplayableElementIndex(int from, int direction) {
        // The start position itself is never examined. The scan begins one step past it and stops
        // when it wraps back around. If nothing else is displayable, start is returned whether or
        // not it is displayable. For example, with from = -1 and count = 5, start is 4 and the
        // elements are checked in the order 0, 1, 2, 3.
        Preconditions.checkArgument(direction == -1 || direction == 1,
                "Illegal direction: %s", direction);
        int count = folder.getElementCount();
        if (count != 0) {
            int start = mod(from, count);
            int i = mod(start + direction, count);
            while (i != start) {
                MediaElement element = folder.getElement(i);
                if (isDisplayable(element)) {
                    return i;
                }
                i = mod((i + direction), count);
            }
            return start;
        } else {
            return -1;
        }
    }

    private static boolean isDisplayable(MediaElement e) {
        return (e instanceof Photo) || (e instanceof Video);
    }

    public MediaElement getCurrent() {
        return folder.getElement(currentElementIndex);
    }

    public int getCurrentElementIndex() {
        return currentElementIndex;
    }

    /**
     * Java's % keeps the sign of the dividend, so adding n and taking % again maps negative k into
     * 0..n-1. For example, mod(-1, 5) is ((-1 % 5) + 5) % 5 = 4.
     */
    private int mod(int k, int n) {
        return ((k % n) + n) % n;
    }
}
