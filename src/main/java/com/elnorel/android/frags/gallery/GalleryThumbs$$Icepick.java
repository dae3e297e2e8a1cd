/*
 * Copies the two state-annotated fields of GalleryThumbs, album_item and alreadySentMixpanelEvent,
 * into a Bundle when saving and back out when restoring. The inherited Injector.Object handles any
 * state of parent types.
 */
package com.elnorel.android.frags.gallery;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class GalleryThumbs$$Icepick<T extends GalleryThumbs> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.frags.gallery.GalleryThumbs$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so both fields and the parent restore are skipped.
    if (state == null) return;
    target.album_item = H.getParcelable(state, "album_item");
    target.alreadySentMixpanelEvent = H.getBoolean(state, "alreadySentMixpanelEvent");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "album_item", target.album_item);
    H.putBoolean(state, "alreadySentMixpanelEvent", target.alreadySentMixpanelEvent);
  }
}
