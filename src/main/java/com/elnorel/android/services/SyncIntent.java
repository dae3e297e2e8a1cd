/*
 * Builds and reads the intents that start SyncService, using string extra keys. Every builder
 * starts from buildSyncIntent, which targets SyncService with a fixed action and a type extra. The
 * type-3 builders then add an action code (0 force refresh, 1 element, 3 by id) and their
 * parameters. The static getters read those extras back with fixed defaults.
 */
package com.elnorel.android.services;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.models.ElementGallery;

public class SyncIntent {
    public static final String INTENT_ACTION_PARAM = "sync.param.INTENT_ACTION_PARAM";
    public static final String INTENT_TYPEACTIONALL_PARAM = "sync.param.INTENT_TYPEACTIONALL_PARAM";
    public static final String INTENT_TYPEELEMENT_PARAM = "sync.param.INTENT_TYPEELEMENT_PARAM";
    public static final String INTENT_ID_PARAM = "sync.param.INTENT_ID_PARAM";
    public static final String INTENT_TYPE_PARAM = "sync.param.INTENT_TYPE_PARAM";
    public static final String FORCE_REFRESH_PARAM = "sync.param.FORCE_REFRESH_PARAM";

    /**
     * An absent action reads as 0, the same code the force-refresh intent stores explicitly.
     */
    public static int getAction(final Intent i) {
        return i.getIntExtra(INTENT_ACTION_PARAM, 0);
    }

    /**
     * A missing id or type reads as -1.
     */
    public static long getId(final Intent i) {
        return i.getLongExtra(INTENT_ID_PARAM, -1);
    }

    public static int getType(final Intent i) {
        return i.getIntExtra(INTENT_TYPE_PARAM, -1);
    }

    public static int getTypeAllParam(final Intent i) {
        return i.getIntExtra(INTENT_TYPEACTIONALL_PARAM, 0);
    }

    /**
     * Falls back to the picture code when no element type was set, as in intents from
     * buildIdIntent.
     */
    public static int getElementType(final Intent i) { return i.getIntExtra(INTENT_TYPEELEMENT_PARAM, ElementGallery.TypeElementGallery.PICTURE.getCode()); }

    public static Intent buildSyncIntent(final int type, final Context context) {
        // Sets an explicit component plus a fixed action string. Every builder below passes
        // through here, so each built intent carries a type extra.
        final Intent i = new Intent("com.elnorel.android.sync.action.START_ACTION", null, context, SyncService.class);
        i.putExtra(INTENT_TYPE_PARAM, type);

        return i;
    }

    public static Intent buildTypeThreeIntent(final Context context) {
        return buildSyncIntent(3, context);
    }

    public static Intent buildDefaultSyncIntent(final Context context) {
        return buildSyncIntent(0, context);
    }

    /**
     * A null typeAll leaves the extra out, so getTypeAllParam reads 0; a non-null Integer is unboxed
     * into an int extra.
     */
    public static Intent buildForceRefreshIntent(final boolean force, final Integer typeAll, final Context context) {
        final Intent i = buildSyncIntent(3, context);
        // Writes action 0 explicitly, plus the force flag as a boolean extra that no getter in
        // this class reads.
        i.putExtra(INTENT_ACTION_PARAM, 0);
        i.putExtra(FORCE_REFRESH_PARAM, force);
        if(typeAll != null)
            i.putExtra(INTENT_TYPEACTIONALL_PARAM, typeAll);

        return i;
    }

    public static Intent buildElementIntent(final long id, final int elementType, final Context context) {
        final Intent i = buildSyncIntent(3, context);
        // Action 1 carries both an element type and an id; buildIdIntent below uses action 3 with
        // only the id.
        i.putExtra(INTENT_ACTION_PARAM, 1);
        i.putExtra(INTENT_TYPEELEMENT_PARAM, elementType);
        i.putExtra(INTENT_ID_PARAM, id);

        return i;
    }

    public static Intent buildIdIntent(final long id, final Context context) {
        final Intent i = buildSyncIntent(3, context);
        i.putExtra(INTENT_ACTION_PARAM, 3);
        i.putExtra(INTENT_ID_PARAM, id);

        return i;
    }
}
