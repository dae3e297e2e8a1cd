/*
 * Saves and restores the activity's currentFragment int in a Bundle under the key
 * "currentFragment". Restore writes the field before calling the parent injector, and save calls
 * the parent first. A null bundle leaves the field at its default.
 */
package com.elnorel.android.activity;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EversnapDrawerActivity$$Icepick<T extends EversnapDrawerActivity> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.activity.EversnapDrawerActivity$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // A first launch has no saved state, so currentFragment keeps its initial value of 0.
    if (state == null) {
      return;
    }
    target.currentFragment = H.getInt(state, "currentFragment");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentFragment", target.currentFragment);
  }
}
