package com.google.tv.mediabrowser.service;

import android.net.Uri;

import java.util.List;

/**
 * Interface to provide aggregation infos for aggregational {@link DataItem}'s.
 * Every single contact can have a photo URI and a contact URI.
 */
public interface AggregationInfo {
    /** @return a list of possible photo URI's to a contact item
     * This list can be empty. */
    List<Uri> getPhotoUris();
    /** @return a list of possible aggregated Uri's to a contact item.
     * This list can be empty. */
    List<Uri> getContactUris();
}
