/*
 * Carries ProfileFragment's user field across a state Bundle: save writes it as a Serializable
 * under the key "user" after the superclass entries, and restore reads it back before the
 * superclass restore runs.
 */
package com.elnorel.android.frags.drawertabs;

import android.os.Bundle;

import com.elnorel.android.db.models.User;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ProfileFragment$$Icepick<T extends ProfileFragment> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.frags.drawertabs.ProfileFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle leaves the target unchanged and skips the superclass restore as well.
    if (state == null) {
      return;
    }
    target.user = (User) H.getSerializable(state, "user");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "user", target.user);
  }
}
