/*
 * Copies the fragment's three @State fields into and out of an Android Bundle, under keys built
 * from the helper's class-name prefix. restore does nothing for a null bundle and otherwise fills
 * the fields before calling the parent injector. save lets the parent write first.
 */
package com.elnorel.android.frags.gallery;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class GalleryMediaFragment$$Icepick<T extends GalleryMediaFragment> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.frags.gallery.GalleryMediaFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.openCommentView = H.getBoolean(state, "openCommentView");
    target.mMediaItem = H.getParcelable(state, "mMediaItem");
    target.updateUIAfterUpdate = H.getBoolean(state, "updateUIAfterUpdate");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "openCommentView", target.openCommentView);
    H.putParcelable(state, "mMediaItem", target.mMediaItem);
    H.putBoolean(state, "updateUIAfterUpdate", target.updateUIAfterUpdate);
  }
}
