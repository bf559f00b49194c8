/*
 * Orders DataItem objects for the SortOrder values. getComparator picks whether a date field is
 * compared and in which direction. compare then runs its tie-break chain and returns at the first
 * non-zero step.
 */
package com.google.tv.mediabrowser.service.helper;

import com.google.common.collect.Ordering;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.Comparator;
import java.util.HashMap;

/**
 * A comparator for {@link DataItem} implementations that takes all available
 * meta data into consideration when sorting. It operates on multiple levels of
 * precedence:
 * <ol>
 * <li>Items without meta data are placed after items that have meta data</li>
 * <li>If meta data is present on both items then items with an "isps" value
 * are placed first</li>
 * <li>The update or published date (dependent on the sort order)</li>
 * <li>The URI</li>
 * <li>The name of the item</li>
 * </ol>
 */
public class DataItemComparator implements Comparator<DataItem> {

    /**
     * Places null values last; two nulls or two non-nulls compare as equal
     */
    private final Comparator<Object> NULLS_LAST = new Comparator<Object>() {

        // Only presence matters. For example, ("a", null) gives -1, (null, "a") gives 1, and ("a",
        // "b") gives 0, so the values themselves are never compared.
        public int compare(Object object1, Object object2) {
            if (object1 != null && object2 == null) {
                return -1;
            } else if (object1 == null && object2 != null) {
                return 1;
            }
            return 0;
        };
    };

    /**
     * Compares strings ignoring case
     */
    private final Comparator<String> LOWERCASE = new Comparator<String>() {

        @Override
        public int compare(String object1, String object2) {
            // Throws NullPointerException if either name is null.
            return object1.compareToIgnoreCase(object2);
        }
    };

    /**
     * Null when sorting is not time-based; otherwise natural or reversed Long order for the date
     * values.
     */
    private final Ordering<Long> mDateOrdering;

    private final String mDateField;

    private DataItemComparator(boolean timeBased, String dateField, boolean ascending) {
        super();
        if (timeBased) {
            if (ascending) {
                mDateOrdering = Ordering.natural();
            } else {
                mDateOrdering = Ordering.natural().reverse();
            }
        } else {
            mDateOrdering = null;
        }
        mDateField = dateField;
    }

    /**
     * Factory method for creating comparators with a specific sort order
     * 
     * @param sortOrder the order that shall be used when comparing
     *            {@link DataItem} objects
     * @return a comparator or null if no sort order is specified
     */
    public static DataItemComparator getComparator(SortOrder sortOrder) {
        final DataItemComparator sorter;
        if (sortOrder != null) {
            switch (sortOrder) {
                case ALPHABETICAL:
                    // ALPHABETICAL has no date step, so items fall through to the isps check, then
                    // URI, then name.
                    sorter = new DataItemComparator(false, null, false);
                    break;
                case UPDATE_DATE_DESCENDING:
                    sorter = new DataItemComparator(true, "updated", false);
                    break;
                case UPDATE_DATE_ASCENDING:
                    sorter = new DataItemComparator(true, "updated", true);
                    break;
                case PUBLISH_DATE_DESCENDING:
                    sorter = new DataItemComparator(true, "published", false);
                    break;
                case PUBLISH_DATE_ASCENDING:
                    sorter = new DataItemComparator(true, "published", true);
                    break;
                default:
                    // Unlisted values and a null sortOrder give no comparator, which
                    // DataItemSorter treats as keeping the input order.
                    sorter = null;
            }
        } else {
            // No sorting if nothing is specified
            sorter = null;
        }
        return sorter;
    }

    /**
     * Compare two data items so that we can sort them based on all available meta data
     */
    @Override
    public int compare(DataItem object1, DataItem object2) {

        HashMap<String, String> md1 = object1.getMetadata();
        HashMap<String, String> md2 = object2.getMetadata();

        // When both maps are null this gives 0, and the metadata block is skipped, going straight
        // to URIs.
        int result = NULLS_LAST.compare(md1, md2);
        if (result != 0) {
            return result;
        } else {

            if (md1 != null && md2 != null) {

                // Items with an "isps" value come first
                String ep1 = md1.get("isps");
                String ep2 = md2.get("isps");
                // Only whether the "isps" key has a value counts, not what the value is.
                result = NULLS_LAST.compare(ep1, ep2);
                if (result != 0) {
                    return result;
                }

                // Compare date if available
                if (mDateOrdering != null) {
                    
                    String date1 = md1.get(mDateField);
                    String date2 = md2.get(mDateField);
                    result = NULLS_LAST.compare(date1, date2);
                    if (result != 0) {
                        return result;
                    }

                    if (date1 != null && date2 != null) {
                        // Date strings are parsed as decimal longs, and a value that does not
                        // parse throws NumberFormatException. Example: descending with "200" and
                        // "100" gives -1 from the reversed order, so the 200 item sorts first.
                        result = mDateOrdering.compare(Long.valueOf(date1), Long.valueOf(date2));
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            }
            
            // Compare URI's
            String uri1 = object1.getUri().toString();
            String uri2 = object2.getUri().toString();
            // The URI comparison is case-sensitive and comes before the name, so the name only
            // decides between items with equal URI strings.
            result = uri1.compareTo(uri2);
            if (result != 0) {
                return result;
            }
            
            // Compare names
            result = LOWERCASE.compare(object1.getName(), object2.getName());
        }

        return result;
    }
}
