/*
 * Opens the drawer activity at fragment key 5 with the startedFrom label, and in multiple mode
 * counts the supplied camera-roll groups. The mode field, set through setMode, decides the layout
 * style and whether populate and addActions do anything. Outside MODE_SINGLE, including the
 * default mode 0, albumRolls must be set through setRolls first.
 */
package com.elnorel.android.notification.types;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.db.models.GroupedAlbumCameraRoll;
import com.elnorel.android.frags.drawertabs.SuggestedAlbumFragment;
import com.elnorel.android.notification.NotificationItem;

import java.util.ArrayList;

public class NotificationSuggestedAlbum extends NotificationItem {
    public static int MODE_SINGLE = 1;
    public static int MODE_MULTIPLE = 2;

    public ArrayList<GroupedAlbumCameraRoll> albumRolls;
    public int mode;

    public NotificationSuggestedAlbum(int type) {
        super(type);
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        Intent intent = new Intent(context, EversnapDrawerActivity.class);
        intent.putExtra("key_open_fragment", 5);
        intent.putExtra("started_from", startedFrom);
        return intent;
    }

    @Override
    public void addActions(Context context, int id) {
        // Single mode adds nothing. Otherwise an action is added only when exactly one roll is
        // present; for example, two rolls give no action.
        if (mode == MODE_SINGLE) return;

        if (albumRolls.size() == 1) {
            addRollAction(context, id, albumRolls.get(0));
        }

    }

    public void setMode(int modeType) {
        this.mode = modeType;
    }

    public void setMessage(String str) {
        message = str;
    }

    @Override
    public int getLayoutStyle() {
        if (mode == MODE_SINGLE) {
            return 1;
        } else if (mode == MODE_MULTIPLE) {
            return 2;
        }
        return 1;
    }

    @Override
    public void populate(Context context) {
        if (mode == MODE_SINGLE) return;

        // One roll selects a fixed string. Any other size, e.g. 4, formats "4" into the second
        // resource, and 0 takes this path too. In single mode the earlier message stays.
        int count = albumRolls.size();
        String message;
        if (count == 1) {
            message = context.getString(2131821161);
        } else {
            message = context.getString(2131821163, String.valueOf(count));
        }

        this.message = message;
    }

    @Override
    public String getTicker(Context context) {
        return null;
    }

    public void setExtra(String str) {

    }

    public final Intent buildFragmentIntent(Context context, GroupedAlbumCameraRoll roll) {
        return SuggestedAlbumFragment.buildCreateAlbumIntent(context, roll, "push-notification");
    }

    /**
     * Uses the fixed request code 3 with FLAG_UPDATE_CURRENT. A later call whose intent matches by
     * filterEquals therefore replaces the extras of the earlier PendingIntent instead of creating
     * a new one.
     */
    public final void addRollAction(Context context, int id, GroupedAlbumCameraRoll roll) {
        PendingIntent
                intent =
                PendingIntent.getActivity(context, 3, buildFragmentIntent(context, roll),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        actions.add(new Action(2131231084, context.getString(2131820884), intent));
    }

    public void setRolls(ArrayList<GroupedAlbumCameraRoll> rolls) {
        this.albumRolls = rolls;
    }
}
