/*
 * Returns a copy of a DataItem whose children are ordered by the comparator for the requested
 * SortOrder. The input item and its children array are left unchanged.
 */
package com.google.tv.mediabrowser.service.helper;

import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.Arrays;

/**
 * This class sorts data items
 */
public class DataItemSorter {

    /**
     * Sort data items
     * 
     * NOTE: The data items parameter MAY be returned as is.
     * 
     * NOTE: Sorting is only performed if there are sub-items to show.
     * 
     * @param dataItems the original data items (not modified)
     * @param sortOrder the desired sort order
     * @return a data item with sorted children, or the given one
     */
    public static DataItem sort(DataItem dataItems, SortOrder sortOrder) {

        DataItem sortedDataItems;

        if (dataItems == null || dataItems.getChildren() == null) {
            sortedDataItems = dataItems;
        } else {

            // Cloning leaves the original children array untouched. Arrays.sort on objects is
            // stable, so children that compare equal keep their relative order.
            DataItem[] sorted = dataItems.getChildren().clone();

            DataItemComparator comparator = DataItemComparator.getComparator(sortOrder);

            if (comparator != null) {
                Arrays.sort(sorted, comparator);
            }

            // A new DataItem is built even without a comparator, holding the copy in its original
            // order.
            sortedDataItems = new DataItem(dataItems.getType(), dataItems.getName(), dataItems.getUri(),
                    sorted, dataItems.getMetadata());

        }

        return sortedDataItems;
    }

}
