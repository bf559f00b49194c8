/*
 * Holds photos tagged with property arrays and hands out matching ones, each only once per cycle.
 * Taken photos move to a used set. When the unseen set runs out, the used set becomes the unseen
 * set again, so photos repeat only after all have been shown. A null property in a query matches
 * anything. A query shorter than the stored tags compares only its leading properties.
 */
package com.google.tv.mediabrowser.home;

import android.util.Pair;

import com.google.common.collect.Sets;
import com.google.tv.mediabrowser.data.Photo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Properties are fixed length collection of objects to store snapshot of photo
 * properties
 */

public class PhotoQueue {

    /*
     * Set of photos not shown yet
     */
    private Set<Pair<Object[], Photo>> mPhotos = Sets.newHashSet();

    /*
     * Set of already used photos to restore queue once all photos are already
     * used
     */
    private Set<Pair<Object[], Photo>> mUsedPhotos = Sets.newHashSet();

    // drops trailing properties one by one until a photo matches
    public Photo queryAnyPhoto(Object... properties) {
        // With properties [STANDARD, PORTRAIT], the queries tried are [STANDARD, PORTRAIT], then
        // [STANDARD], then an empty array that matches every photo.
        int limit = properties.length - 1;
        while (true) {
            Object[] props = Arrays.copyOf(properties, limit + 1);
            Photo queryPhoto = queryPhoto(props);
            // At limit -1 the empty query has already been tried, so null is returned only when
            // the queue holds nothing.
            if (queryPhoto != null || limit < 0) {
                return queryPhoto;
            }
            limit--;
        }
    }

    /**
     * Returns any photo that matches given parameters
     */

    public synchronized Photo queryPhoto(Object... properties) {
        // Recycling happens only when the unseen set is fully empty. A query that finds nothing
        // among unseen photos returns null, even if the used set holds matches.
        if (mPhotos.isEmpty()) {
            mPhotos = mUsedPhotos;
            mUsedPhotos = Sets.newLinkedHashSet();
        }

        Iterator<Pair<Object[], Photo>> iterator = mPhotos.iterator();
        while (iterator.hasNext()) {
            Pair<Object[], Photo> element = iterator.next();
            if (matches(properties, element.first)) {
                mUsedPhotos.add(element);
                iterator.remove();
                return element.second;
            }
        }
        return null;
    }

    /**
     * Returns number of photos matching specific querry
     */
    public synchronized int countPhotos(Object... properties) {
        int amount = 0;
        for (Pair<Object[], Photo> element : mPhotos) {
            if (matches(properties, element.first)) {
                amount++;
            }
        }
        for (Pair<Object[], Photo> element : mUsedPhotos) {
            if (matches(properties, element.first)) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * Adds photo to queue
     */
    public synchronized void addPhoto(Photo photo, Object... properties) {
        // Each call gets a fresh varargs array, and Pair compares arrays by identity, so adding
        // the same photo twice stores two separate entries.
        mPhotos.add(new Pair<Object[], Photo>(properties, photo));
    }

    /**
     * Number of photos in queue
     */
    public int getPhotoCount() {
        // Counts unseen and used photos together, so it drops only through deletePhotos or clear.
        return mPhotos.size() + mUsedPhotos.size();
    }

    // comparing only properties with indexes that exist in both arrays
    // collection matches query even if it has more properties
    private boolean matches(Object[] properties, Object[] query) {
        // The first argument is the query and the second the stored tags. Only positions present
        // in both are compared, and a null in the query skips its position.
        for (int i = 0; i < Math.min(properties.length, query.length); i++) {
            if (properties[i] != null && !properties[i].equals(query[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes photos matching the given properties from queue
     */
    public synchronized void deletePhotos(Object... properties) {

        // Matches are collected from a copy, so both sets can be changed without disturbing the
        // loop that walks them.
        LinkedList<Pair<Object[], Photo>> queueCopy = new LinkedList<Pair<Object[], Photo>>();

        queueCopy.addAll(mPhotos);
        queueCopy.addAll(mUsedPhotos);

        for (Pair<Object[], Photo> element : queueCopy) {
            if (matches(properties, element.first)) {
                mUsedPhotos.remove(element);
                mPhotos.remove(element);
            }
        }
    }

    public synchronized void clear() {
        mPhotos.clear();
        mUsedPhotos.clear();
    }

    /*
     * Return back all used photos
     */
    public synchronized void restart() {
        // Moves every used photo back to unseen at once, without waiting for the unseen set to run
        // out.
        mPhotos.addAll(mUsedPhotos);
        mUsedPhotos.clear();
    }
}
