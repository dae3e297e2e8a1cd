/*
 * Copies the fragment's automatic flag into a Bundle on save and back out on restore, chaining to
 * the Injector.Object base class for any inherited state.
 */
package com.elnorel.android.frags.gallery;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShareCollageDialogFragment$$Icepick<T extends ShareCollageDialogFragment> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.frags.gallery.ShareCollageDialogFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, automatic keeps the value it already has, such as one set through
    // setAutomatic, and the base restore is not reached.
    if (state == null) {
      return;
    }
    target.automatic = H.getBoolean(state, "automatic");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "automatic", target.automatic);
  }
}
