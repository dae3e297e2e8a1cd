package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for icepick's injector bases (see {@link Icepick}). */
public class Injector {

    /** The base of a generated injector: saves and restores nothing of its own. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Reads and writes the fields' values under the injector's key prefix. */
    public static class Helper {
        private final String prefix;
        /**
         * The bundlers are stored but never used here, whereas icepick's helper uses them for
         * fields that have a custom Bundler.
         */
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
            this.prefix = prefix;
            this.bundlers = bundlers;
        }

        /**
         * Only booleans, ints, parcelables and serializables are covered, whereas icepick's helper
         * reads and writes every Bundle type.
         */
        public boolean getBoolean(Bundle state, String key) { return state.getBoolean(prefix + key); }
        public void putBoolean(Bundle state, String key, boolean value) { state.putBoolean(prefix + key, value); }
        public int getInt(Bundle state, String key) { return state.getInt(prefix + key); }
        public void putInt(Bundle state, String key, int value) { state.putInt(prefix + key, value); }

        @SuppressWarnings("unchecked")
        public <T extends Parcelable> T getParcelable(Bundle state, String key) { return (T) state.getParcelable(prefix + key); }
        public void putParcelable(Bundle state, String key, Parcelable value) { state.putParcelable(prefix + key, value); }

        @SuppressWarnings("unchecked")
        public <T extends Serializable> T getSerializable(Bundle state, String key) { return (T) state.getSerializable(prefix + key); }
        public void putSerializable(Bundle state, String key, Serializable value) { state.putSerializable(prefix + key, value); }
    }
}
