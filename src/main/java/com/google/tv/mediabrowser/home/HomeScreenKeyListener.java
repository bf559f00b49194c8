/*
 * Moves a focus marker among the photo elements of a home fragment in response to D-pad keys, and
 * opens the focused photo's folder on center or space. On each key press, every other settled
 * element is sorted by distance from the focused one. Focus moves to the nearest candidate that
 * lies in the pressed direction, with a small overlap allowed.
 */
package com.google.tv.mediabrowser.home;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives onKey message, and move focused component to proper next component in
 * directions
 */
public class HomeScreenKeyListener implements View.OnKeyListener {

    /**
     * Squared-distance differences below 100 * 100 = 10000 count as a tie, and the comparator then
     * decides by direction.
     */
    private static final int PROXIMITY_THRESHOLD = 100;
    /**
     * Lets a candidate overlap the focused element by up to 10 pixels and still count as lying in
     * that direction.
     */
    private static final int PHOTO_OVERLAP_MARGIN = 10;

    private HomeFragment mHomeFragment;
    /**
     * Null until the first move and after reset; the search then starts from the screen origin.
     */
    private HomePhotoElement mCurrentElement;

    public HomeScreenKeyListener(HomeFragment homeFragment) {
        mHomeFragment = homeFragment;
    }

    @Override
    public boolean onKey(View v, int keycode, KeyEvent event) {

        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            List<HomePhotoElement> list = Lists.newArrayList();
            for (int i = 0; i < mHomeFragment.getImagesCount(); i++) {
                HomePhotoElement image = mHomeFragment.getImage(i);
                // Elements that are animating or not yet placed are skipped, since their
                // rectangles are not final.
                if (image != mCurrentElement && !image.isAnimating() && image.isPositioned()) {
                    list.add(image);
                }
            }

            Rect currentElementPosition;
            if (mCurrentElement != null) {
                currentElementPosition = mCurrentElement.getPosition();
            } else {
                // focus controller is not shown and computing nearest by
                // current elements position
                currentElementPosition = new Rect(0, 0, 0, 0);
            }

            // The candidates are tried nearest first, and the loop stops at the first one that
            // lies in the pressed direction.
            Collections.sort(list, new ElementDistanceComparator(currentElementPosition));

            // The centre key opens the focused photo's folder, whatever the candidates.
            if (mCurrentElement != null
                    && (event.getKeyCode() == KeyEvent.KEYCODE_SPACE
                            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                mHomeFragment.openMediaFolder(
                        mCurrentElement.getPhoto().getParentFolder(),
                        mCurrentElement.getPhoto());
                result = true;
            }

            for (HomePhotoElement element : list) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // For example, with the focused element's left edge at 300, a candidate
                        // whose right edge is at 305 qualifies, and one at 315 does not.
                        if (element.getPosition().right <= currentElementPosition.left
                                + PHOTO_OVERLAP_MARGIN) {
                            mCurrentElement = element;
                            mHomeFragment.moveFocus(mCurrentElement);
                            result = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (element.getPosition().bottom <= currentElementPosition.top
                                + PHOTO_OVERLAP_MARGIN) {
                            mCurrentElement = element;
                            mHomeFragment.moveFocus(mCurrentElement);
                            result = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (element.getPosition().left >= currentElementPosition.right
                                - PHOTO_OVERLAP_MARGIN) {
                            mCurrentElement = element;
                            mHomeFragment.moveFocus(mCurrentElement);
                            result = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (element.getPosition().top >= currentElementPosition.bottom
                                - PHOTO_OVERLAP_MARGIN) {
                            mCurrentElement = element;
                            mHomeFragment.moveFocus(mCurrentElement);
                            result = true;
                        }
                        break;
                    default:
                        // ignore
                }
                // The first match ends the search; result stays false if no candidate lies in that
                // direction, so the key is not consumed.
                if(result){
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The next key press then searches from the screen origin.
     */
    public void reset() {
        mCurrentElement = null;
    }

    /**
     * Orders candidates by squared distance between their centers and the focused element's
     * center. Near-ties are settled by a direction score instead.
     */
    private final class ElementDistanceComparator implements Comparator<HomePhotoElement> {
        
        private final Rect mCurrentElementPosition;

        private ElementDistanceComparator(Rect currentElementPosition) {
            mCurrentElementPosition = currentElementPosition;
        }

        @Override
        public int compare(HomePhotoElement lhs, HomePhotoElement rhs) {
            if (lhs == rhs) {
                return 0;
            }
            int d1, d2;
            
            Rect lhsPosition = lhs.getPosition();
            Rect rhsPosition = rhs.getPosition();
            
            // center
            int cX = (mCurrentElementPosition.left + mCurrentElementPosition.right) / 2;
            int cY = (mCurrentElementPosition.top + mCurrentElementPosition.bottom) / 2;

            // center for lhs
            int lX = (lhsPosition.left + lhsPosition.right) / 2;
            int lY = (lhsPosition.top + lhsPosition.bottom) / 2;

            // center for rhs
            int rX = (rhsPosition.left + rhsPosition.right) / 2;
            int rY = (rhsPosition.top + rhsPosition.bottom) / 2;

            // squared distances
            d1 = (cX - lX) * (cX - lX) + (cY - lY) * (cY - lY);
            d2 = (cX - rX) * (cX - rX) + (cY - rY) * (cY - rY);

            // Example: focused center (500,300), lhs center (600,300) gives d1 = 10000, rhs center
            // (500,420) gives d2 = 14400. The difference of 4400 is under the threshold, so the
            // scores decide.
            if (Math.abs(d1 - d2) < PROXIMITY_THRESHOLD * PROXIMITY_THRESHOLD) {
                // distances are close: compare by direction instead
                int a1 = (cX - lX) * (-cX) + (cY - lY) * (-cY);
                int a2 = (cX - rX) * (-cX) + (cY - rY) * (-cY);
                return a1 == a2 ? 0 : a1 > a2 ? 1 : -1;
            }
            return d1 == d2 ? 0 : d1 > d2 ? 1 : -1;
        }
    }
}
