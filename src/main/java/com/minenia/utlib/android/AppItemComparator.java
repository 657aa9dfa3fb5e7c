package com.minenia.utlib.android;

import java.util.Comparator;

class AppItemComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj2) {
        int result = 0;
        result = compareByOrder((AppItem) obj, (AppItem) obj2);
        return (result);
    }

    public int compareByOrder(AppItem presa1, AppItem presa2) {
        return (presa1.order == presa2.order ? 0 : (presa1.order > presa2.order ? 1 : -1));
    }

}
