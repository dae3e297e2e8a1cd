/*
 * Saves and restores the four @State fields of the gallery fragment in an Android Bundle through
 * Icepick's helper H, with keys qualified by the class-name prefix given to H. save writes the
 * superclass state first and then the four values. restore returns at once on a null bundle,
 * otherwise reads the same keys back and then hands off to the superclass. The key strings in save
 * and restore must match exactly.
 */
package com.elnorel.android.frags.gallery;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class GalleryMediumFragment$$Icepick<T extends GalleryMediumFragment> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.frags.gallery.GalleryMediumFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.loadAlbumEnabled = H.getBoolean(state, "loadAlbumEnabled");
    target.allowRefreshGallery = H.getBoolean(state, "allowRefreshGallery");
    target.positionPager = H.getInt(state, "positionPager");
    target.onBackType = H.getInt(state, "onBackType");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "loadAlbumEnabled", target.loadAlbumEnabled);
    H.putBoolean(state, "allowRefreshGallery", target.allowRefreshGallery);
    H.putInt(state, "positionPager", target.positionPager);
    H.putInt(state, "onBackType", target.onBackType);
  }
}
