/*
 * Saves and restores the three @State fields of a GalleryContainer (the album and the two photo
 * counters) to and from a Bundle, through a helper built with this class name as its key prefix.
 */
package com.elnorel.android.activity;

import android.os.Bundle;

import com.elnorel.android.db.models.Album;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class GalleryContainer$$Icepick<T extends GalleryContainer> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.activity.GalleryContainer$$Icepick.", BUNDLERS);
  /**
   * A null bundle, as on a first start, leaves the target unchanged; otherwise this class's fields
   * are read before the parent injector restores its own.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.album_item = H.getParcelable(state, "album_item");
    target.numElemsInProcessing = H.getInt(state, "numElemsInProcessing");
    target.numHiddenPhotos = H.getInt(state, "numHiddenPhotos");
    super.restore(target, state);
  }

  /**
   * The parent state is written first, then the same three keys that restore reads, so a field
   * added here needs the same key there.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "album_item", target.album_item);
    H.putInt(state, "numElemsInProcessing", target.numElemsInProcessing);
    H.putInt(state, "numHiddenPhotos", target.numHiddenPhotos);
  }

}
