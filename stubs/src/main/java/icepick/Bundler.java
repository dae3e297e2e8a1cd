package icepick;

import android.os.Bundle;

/** Stand-in for icepick's custom field bundler (see {@link Icepick}). */
public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
