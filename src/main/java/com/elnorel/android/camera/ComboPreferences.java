/*
 * Splits the camera preferences between one global SharedPreferences file and a per-camera file
 * chosen by setLocalId. GLOBAL_KEYS fixes where each key lives. Reads of those keys, and of any
 * key the current camera's file lacks, go to the global file, and the Editor routes writes by the
 * same key list. Until setLocalId is called both fields point to the global file, so per-camera
 * keys are written into it as well.
 */
package com.elnorel.android.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The camera preferences: one global file for the values shared by all cameras (the chosen camera, the first-use
 * hint) and one local file per camera for the rest (flash, picture size, scene mode, white balance, ...). Reads
 * fall back to the global file when the camera's file has no value; writes go to the file the key belongs to.
 * The object is also the lock the screens take while they read several values.
 */
public class ComboPreferences {

    /**
     * Appended to the package name. Each camera's file adds "_" and its id, e.g.
     * "<package>_camera_preferences_1" for camera 1.
     */
    static final String GLOBAL_NAME = "_camera_preferences";

    /** Keys kept in the global file */
    static final Set<String> GLOBAL_KEYS = new HashSet<>(Arrays.asList(
            CameraSettings.KEY_CAMERA_ID,
            CameraSettings.KEY_VERSION,
            CameraSettings.KEY_STORAGE,
            "pref_camera_first_use_hint_shown_key"));

    private final SharedPreferences global;
    private SharedPreferences local;

    public ComboPreferences(Context context) {
        // local starts as the global file, so reads and writes work before any camera is chosen.
        global = context.getSharedPreferences(context.getPackageName() + GLOBAL_NAME, Context.MODE_PRIVATE);
        local = global;
    }

    /**
     * Points the local file at the given camera.
     *
     * @param context  Context
     * @param cameraId Camera id
     */
    public void setLocalId(Context context, int cameraId) {
        // Must be called again after a camera switch. An editor made before this call keeps
        // writing to the previous camera's file.
        local = context.getSharedPreferences(context.getPackageName() + GLOBAL_NAME + "_" + cameraId,
                Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobal() {
        return global;
    }

    public SharedPreferences getLocal() {
        return local;
    }

    private SharedPreferences fileFor(String key) {
        // A per-camera key missing from the camera's file is read from the global file, so a value
        // written there before setLocalId still applies.
        return (GLOBAL_KEYS.contains(key) || !local.contains(key)) ? global : local;
    }

    public String getString(String key, String defValue) {
        return fileFor(key).getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return fileFor(key).getBoolean(key, defValue);
    }

    /**
     * @return An editor that writes each key into the file it belongs to
     */
    public SharedPreferences.Editor edit() {
        return new Editor();
    }

    private class Editor implements SharedPreferences.Editor {
        /**
         * Both editors are created when edit() is called, so they write to the files that are
         * current at that moment.
         */
        private final SharedPreferences.Editor globalEditor = global.edit();
        private final SharedPreferences.Editor localEditor = local.edit();

        private SharedPreferences.Editor editorFor(String key) {
            // Writes go by the key list only, not by what either file contains, so a non-global
            // key always goes to the current local file.
            return GLOBAL_KEYS.contains(key) ? globalEditor : localEditor;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            editorFor(key).putString(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            editorFor(key).putStringSet(key, values);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            editorFor(key).putInt(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            editorFor(key).putLong(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            editorFor(key).putFloat(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            editorFor(key).putBoolean(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            editorFor(key).remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Clears both files, not just one of them.
            globalEditor.clear();
            localEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // Both commits run even if the first fails; the result is true only if both succeed.
            boolean ok = localEditor.commit();
            return globalEditor.commit() && ok;
        }

        @Override
        public void apply() {
            // Asynchronous, and gives no result for either file.
            localEditor.apply();
            globalEditor.apply();
        }
    }
}
