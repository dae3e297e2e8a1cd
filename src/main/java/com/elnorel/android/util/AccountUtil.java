/*
 * Filters the device's accounts down to the distinct names that look like email addresses.
 */
package com.elnorel.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;

/**
 * Reads the email addresses of the accounts on the device, to suggest them in the sign-in and
 * password recovery forms.
 */
public class AccountUtil {

    /**
     * Each distinct account name that is an email address, in the order the device lists them;
     * empty when there is none or the accounts can't be read.
     */
    public static ArrayList<String> getAccountEmails(Context context) {
        ArrayList<String> emails = new ArrayList<>();
        try {
            // getAccounts can throw SecurityException when the needed permission is missing; the
            // list is then returned empty.
            for (Account account : AccountManager.get(context).getAccounts()) {
                // contains() keeps duplicates out, because one address can belong to accounts of
                // several types. The comparison is exact, so names that differ only in case count
                // as distinct.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return emails;
    }
}
