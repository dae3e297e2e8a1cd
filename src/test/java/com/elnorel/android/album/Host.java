/*
 * Gives each test a created sync service and registers that service's binder with the
 * application's shadow, so the album screen's bind to the service connects to it.
 */
package com.elnorel.android.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.elnorel.android.services.SyncService;

import org.robolectric.Robolectric;

/** What Android gives the app in each test: its own database, and the sync service's binder when the album screen binds it. */
final class Host {

    static void start(Application app) {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // The binder comes from the service's own onBind, and only a bind that names SyncService's
        // component in this app receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
    }
}
