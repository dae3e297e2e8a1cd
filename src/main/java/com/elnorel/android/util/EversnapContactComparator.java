/*
 * Sorts contacts by name regardless of case, so "anna" precedes "Bob", with null names after every
 * named contact and equal to each other.
 */
package com.elnorel.android.util;

import com.elnorel.android.db.models.EversnapContact;

import java.util.Comparator;

/**
 * Orders contacts by name, ignoring case; contacts without a name come last.
 */
public class EversnapContactComparator implements Comparator<EversnapContact> {

    @Override
    public int compare(EversnapContact first, EversnapContact second) {
        String firstName = first.getName(), secondName = second.getName();
        if (firstName == null || secondName == null) {
            return firstName == null ? (secondName == null ? 0 : 1) : -1;
        }
        return firstName.compareToIgnoreCase(secondName);
    }
}
