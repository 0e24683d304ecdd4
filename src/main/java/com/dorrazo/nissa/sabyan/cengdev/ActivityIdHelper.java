/*
 * Locates an activity's runtime class name in the parent class list that the same activity
 * reports, so a subclass matches only under its own name.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import java.util.Arrays;

final class ActivityIdHelper {

    private ActivityIdHelper() {
    }

    /**
     * The index of the activity's class name in its parent's class list, -1 when it is not there.
     */
    static int getParentIndex(AndromoActivity activity) {
        return Arrays.asList(activity.getParentClassNamesArray()).indexOf(activity.getClass().getName());
    }
}
