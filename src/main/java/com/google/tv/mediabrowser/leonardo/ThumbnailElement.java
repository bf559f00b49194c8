/*
 * Shows a media element's image through an asynchronous image element that is given the factory's
 * placeholder image, wrapped in a brightness layer. The public constructors ask the factory for
 * the image, placeholder, fixed width, per-element height and whether the placeholder counts as a
 * thumbnail, then delegate to the package-private constructor. The async image's readiness
 * callback is forwarded to this class's onReadyChange hook, and isReady reads the same state.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.BrightnessElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.RawImageElement;
import com.google.tv.mediabrowser.data.MediaElement;

/**
 * Displays a media element's thumbnail (or an acceptable backup), dimming
 * the placeholder if it is not itself a thumbnail.
 */
public class ThumbnailElement extends CustomElement {
    private final int width;
    private final int height;
    private final Image image;
    private final AsyncImage asyncImage;
    /**
     * Starts true. setActive stores each new value and forwards it to image, so isActive reports
     * the last value set even when image is null.
     */
    private boolean isActive = true;

    ThumbnailElement(LeonardoContext leonardoContext, Image image, Image placeholderImage,
    		int width, int height, boolean placeholderIsThumbnail) {
        super(leonardoContext);

        this.image = image;
        this.width = width;
        this.height = height;

        asyncImage = new AsyncImage(leonardoContext) {
            // Forwarded so subclasses can override onReadyChange here instead of subclassing
            // AsyncImage themselves.
            @Override protected void onReadyChange() {
            	ThumbnailElement.this.onReadyChange();
            }
        };

        asyncImage.setImage(image);

        RawImageElement placeholderImageElement = new RawImageElement(context());
        placeholderImageElement.setImage(placeholderImage);

        BrightnessElement placeholderBrightnessElement = new BrightnessElement(leonardoContext);
        // A brightness of 1 leaves a placeholder that is a thumbnail unchanged, while 0.2 dims one
        // that is not.
        placeholderBrightnessElement.setBrightness(placeholderIsThumbnail ? 1 : 0.2f);
        placeholderBrightnessElement.setElement(placeholderImageElement);

        asyncImage.setPlaceholder(placeholderBrightnessElement);
        setContentElement(asyncImage);
    }

    /**
     * @param factory factory to populate element.
     * @param mediaElement mediaelement to show thumbnail for.
     */
    public ThumbnailElement(final ThumbnailElementFactory factory, MediaElement mediaElement) {
        // Behaves like the constructor below with null for the lazy-setup runnable; width is fixed
        // per factory, while height depends on the media element.
        this(factory.leonardoContext,
        		factory.newImage(mediaElement, false, null),
        		factory.placeholderImage(mediaElement),
        		factory.width, factory.heightOf(mediaElement),
        		factory.placeholderIsThumbnail(mediaElement));
    }

    /**
     * @param factory factory to populate element.
     * @param mediaElement mediaelement to show thumbnail for.
     */
    public ThumbnailElement(final ThumbnailElementFactory factory, MediaElement mediaElement,
    		Runnable onLazySetupRunnable) {
        // onLazySetupRunnable is passed through to factory.newImage; both public constructors pass
        // false as its second argument.
        this(factory.leonardoContext,
        		factory.newImage(mediaElement, false, onLazySetupRunnable),
        		factory.placeholderImage(mediaElement),
        		factory.width, factory.heightOf(mediaElement),
        		factory.placeholderIsThumbnail(mediaElement));
    }

    /** Sets whether the cell is active, and sets the image's active status accordingly. */
    public final void setActive(boolean isActive) {
        this.isActive  = isActive;
        // image is stored from the factory without a null check, so this test guards the
        // forwarding.
        if (image != null) {
            image.setActive(isActive);
        }
    }

    /** Gets whether the cell is active. */
    public final boolean isActive() {
        return isActive;
    }

    /** Whether the thumbnail is ready. */
    public final boolean isReady() {
        return asyncImage.isReady();
    }

    /** Override me .*/
    protected void onReadyChange() {
    }

    public final int width() {
    	return width;
    }

    public final int height() {
    	return height;
    }
}
