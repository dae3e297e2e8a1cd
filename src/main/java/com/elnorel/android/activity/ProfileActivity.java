/*
 * Hosts a ProfileFragment for the user id passed in the intent. The fragment is added only on
 * first creation, and the up arrow acts as back.
 */
package com.elnorel.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.elnorel.android.frags.drawertabs.ProfileFragment;

/**
 * Shows the profile of one user (given by id) in a ProfileFragment, opened from the news feed, the
 * lists of friends, likers and members, links and notifications.
 */
public class ProfileActivity extends EversnapBaseActivity {

    public static Intent createIntent(Context context, long userId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // The id is stored as an int, so a long id beyond the int range is cut. onCreate reads it
        // back with -1 when it is missing.
        intent.putExtra("KEY_USER_ID", (int) userId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on re-creation so that a second fragment isn't stacked on the one the fragment
        // manager restores.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ProfileFragment.newInstance(getIntent().getIntExtra("KEY_USER_ID", -1)))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar goes back just like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }
}
