/*
 * Builds MoreButtonElements that all share one pair of Image objects for the normal and focused
 * button art. The constructor decodes both drawables at once, so the button size is known before
 * any element is created; that size is read from the normal bitmap only. Each Image's first
 * startLoadingBitmap call hands over its preloaded bitmap, and any later call decodes the drawable
 * again.
 */
package com.google.tv.mediabrowser.leonardo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.common.Size;
import com.google.tv.mediabrowser.R;

public class MoreButtonElementFactory {

    final LeonardoContext leonardoContext;

    // We should call "recycle" on bitmaps when we're done with it
    private Bitmap preloadedNormalBitmap;
    private Bitmap preloadedFocusedBitmap;

    final Image normalImage;
    final Image focusedImage;
    /**
     * Filled once in the constructor from the normal bitmap, then only read by buttonWidth and
     * buttonHeight.
     */
    private final Size size = new Size();

    public MoreButtonElementFactory(LeonardoContext leonardoContext) {
        this.leonardoContext = leonardoContext;

        // Preload the normal and focused images, so we know the size
        preloadedNormalBitmap = loadNormalBitmap();
        preloadedFocusedBitmap = loadFocusedBitmap();
        size.width = preloadedNormalBitmap.getWidth();
        size.height = preloadedNormalBitmap.getHeight();

        normalImage = new Image(this.leonardoContext) {
            @Override protected void startLoadingBitmap() {
                if (preloadedNormalBitmap != null) {
                    bitmapLoaded(preloadedNormalBitmap);
                    // The field is cleared after the hand-over because unloadBitmap recycles
                    // whatever was loaded, so a later reload decodes a fresh bitmap instead of
                    // handing over a recycled one.
                    preloadedNormalBitmap = null;
                } else {
                    Bitmap bitmap = loadNormalBitmap();
                    if (bitmap == null) {
                        // A null decode result is reported as a load error rather than passed on
                        // as a bitmap.
                        bitmapLoadError();
                    } else {
                        bitmapLoaded(bitmap);
                    }
                }
            }

            @Override protected void cancelLoadingBitmap() {
            }

            @Override protected void unloadBitmap(Bitmap loadedBitmap) {
                // Every loaded bitmap, the preloaded one included, is recycled here when the Image
                // unloads it.
                loadedBitmap.recycle();
            }
        };

        focusedImage = new Image(this.leonardoContext) {
            @Override protected void startLoadingBitmap() {
                if (preloadedFocusedBitmap != null) {
                    bitmapLoaded(preloadedFocusedBitmap);
                    // Same hand-over as for the normal image: the preloaded focused bitmap is used
                    // once, then dropped.
                    preloadedFocusedBitmap = null;
                } else {
                    Bitmap bitmap = loadFocusedBitmap();
                    if (bitmap == null) {
                        bitmapLoadError();
                    } else {
                        bitmapLoaded(bitmap);
                    }
                }
            }

            @Override protected void cancelLoadingBitmap() {
            }

            @Override protected void unloadBitmap(Bitmap loadedBitmap) {
                loadedBitmap.recycle();
            }
        };
    }

    public final MoreButtonElement create() {
        // Every element created here shares this factory's normalImage and focusedImage rather
        // than loading its own copies.
        return new MoreButtonElement(this);
    }

    public final int buttonWidth() {
        return size.width;
    }

    public final int buttonHeight() {
        return size.height;
    }

    private Bitmap loadNormalBitmap() {
    	return BitmapFactory.decodeResource(leonardoContext.context().getResources(), R.drawable.show_all_button_up);
    }
    
    private Bitmap loadFocusedBitmap() {
    	return BitmapFactory.decodeResource(leonardoContext.context().getResources(), R.drawable.show_all_button_over);
    }
}
