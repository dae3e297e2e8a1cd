/*
 * Shared fragment base. The app preferences are loaded on attach, Icepick restores @State fields
 * in onCreate and saves them in onSaveInstanceState, and every onResume registers the fragment
 * with its host activity as the current one. The accessors cast the host to the activity type the
 * caller needs.
 */
package com.elnorel.android.frags;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.elnorel.android.activity.EversnapBaseActivity;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.prefs.ElnorelPref;

import icepick.Icepick;

/**
 * The base of the app's screens' fragments: the app's preferences, their @State fields kept through Icepick, and the activity that hosts the fragment
 * (which hands the results of the activities it starts on to the fragment shown last).
 */
public class EversnapBaseFragment extends Fragment {

    /**
     * getClass() gives the concrete subclass, so each screen logs under its own name.
     */
    public final String logTag = getClass().getSimpleName();
    public SharedPreferences preferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // preferences stays null until attach, so field initialisers and code that runs before
        // onAttach can't use it.
        preferences = ElnorelPref.getPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the activity holds whichever fragment resumed last. The
        // cast throws ClassCastException if the host is not an EversnapBaseActivity.
        getBaseActivity().setFragment(this);
    }

    public EversnapBaseActivity getBaseActivity() {
        return (EversnapBaseActivity) getActivity();
    }

    public AppCompatActivity getCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    /**
     * Throws ClassCastException unless the host is an EversnapDrawerActivity. Returns null when
     * the fragment is detached, as the other two accessors do.
     */
    public EversnapDrawerActivity getHomeActivity() {
        return (EversnapDrawerActivity) getActivity();
    }
}
