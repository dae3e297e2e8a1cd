/*
 * Saves and restores NewsFeedFragment's newsFeedItems list as a Serializable in the state Bundle,
 * under a key made from the class-name prefix held by the helper. The parent injector's save and
 * restore are chained, and restore leaves the target untouched when no Bundle is given.
 */
package com.elnorel.android.frags.drawertabs;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewsFeedFragment$$Icepick<T extends NewsFeedFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.elnorel.android.frags.drawertabs.NewsFeedFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.newsFeedItems = (ArrayList) H.getSerializable(state, "newsFeedItems");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "newsFeedItems", target.newsFeedItems);
  }
}
