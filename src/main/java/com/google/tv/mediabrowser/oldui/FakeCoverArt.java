/*
 * Draws placeholder cover art whose typeface, background and text color are picked by hashing the
 * element's title into an index, so the same title always gets the same look. Every constructor
 * loads the typefaces named in a string-array resource into a static list that all instances
 * share. Each lookup runs the title through indexForTitle with the size of its list, and the
 * background list depends on whether the element is a MovieCover.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MovieCover;

import java.util.List;

/**
 * A stand-in for actual cover art. Font, text color and background are picked
 * from resource lists based on the title.
 */
public class FakeCoverArt extends FrameLayout {

  /**
   * Filled once per process by the first instance and then reused, so later instances never read
   * the font assets again.
   */
  private static List<Typeface> sTypefaces = null;

  private TypedArray mMovieBackgrounds;
  private TypedArray mSeriesBackgrounds;
  private TypedArray mColors;

  public FakeCoverArt(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initCoverArt();
  }

  public FakeCoverArt(Context context, AttributeSet attrs) {
    super(context, attrs);
    initCoverArt();
  }

  public FakeCoverArt(Context context) {
    super(context);
    initCoverArt();
  }

  private void initCoverArt() {
    initTypefaces(getContext());
  }

  /**
   * Each path in the font array is an asset path. A null typeface stops loading with a
   * NullPointerException that carries the path.
   */
  private static void initTypefaces(Context context) {
    if (sTypefaces == null) {
      sTypefaces = Lists.newArrayList();
      String[] fontArray = context.getResources().getStringArray(R.array.dexter_fake_cover_art_fonts);
      for (String fontAssetPath : fontArray) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
        Preconditions.checkNotNull(typeface,
            "Failed to initialize typeface from asset path '" + fontAssetPath + "'.");
        sTypefaces.add(typeface);
      }
    }
  }

  public void setFakeCoverMetadata(MediaElement mediaElement) {
  }

  /**
   * Needs initTypefaces to have run first, which every constructor guarantees.
   */
  private Typeface getTypeface(String title) {
    return sTypefaces.get(indexForTitle(title, sTypefaces.size()));
  }

  /**
   * MovieCover elements draw from the movie list and every other element from the series list.
   * Both lists are indexed by the element's name.
   */
  private Drawable getBackgroundDrawable(MediaElement mediaElement) {
    TypedArray backgrounds = null;
    if (mediaElement instanceof MovieCover) {
      backgrounds = mMovieBackgrounds;
    } else {
      backgrounds = mSeriesBackgrounds;
    }
    return backgrounds.getDrawable(indexForTitle(mediaElement.getName(), backgrounds.length()));
  }

  private int getTextColor(String title) {
    return mColors.getColor(indexForTitle(title, mColors.length()),
        getResources().getColor(android.R.color.white));
  }

  /**
   * Maps a string to an index within the range of an array. Used for consistently shuffling properties (such as color) based on
   * a title.
   *
   * @param title the title
   * @param listSize the size of the list to index into
   * @return the lookup index
   */
  private static int indexForTitle(String title, int listSize) {
    // A null title fails here with a NullPointerException instead of failing later inside
    // hashCode.
    Preconditions.checkNotNull(title, "title");
    // The remainder has a magnitude below listSize, so its absolute value always falls in 0 to
    // listSize-1. For example, a hash of -7 with listSize 3 gives -1 and then 1. A listSize of
    // zero throws ArithmeticException.
    return Math.abs(title.hashCode() % listSize);
  }

}
