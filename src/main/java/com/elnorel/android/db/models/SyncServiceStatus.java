/*
 * Two sync-queue states, each with the integer code stored for it; fromCode maps a stored code
 * back to its constant.
 */
package com.elnorel.android.db.models;

/**
 * State of a MEDIA row in the sync queue, stored by its value in the status column.
 */
public enum SyncServiceStatus {
    SENDING(1),
    DELETING(2);

    /**
     * Codes must stay unique and unchanged, because stored rows keep the number and fromCode
     * returns the first constant with a matching code.
     */
    public final int value;

    SyncServiceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes give null.
     */
    public static SyncServiceStatus fromCode(int code) {
        for (SyncServiceStatus status : values()) {
            if (status.value == code) return status;
        }
        return null;
    }
}
