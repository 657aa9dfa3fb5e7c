/*
 * Sorts app items by ascending order field, returning -1, 0 or 1 rather than a subtraction result;
 * the fragment sorts its list with it after each parse.
 */
package com.minenia.utlib.android;

import java.util.Comparator;

class AppItemComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj2) {
        return compareByOrder((AppItem) obj, (AppItem) obj2);
    }

    public int compareByOrder(AppItem item1, AppItem item2) {
        return (item1.order == item2.order ? 0 : (item1.order > item2.order ? 1 : -1));
    }

}
