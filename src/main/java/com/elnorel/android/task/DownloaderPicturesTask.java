/*
 * Downloads a list of pictures, collects a content Uri for each saved file, and reports progress
 * and completion to a listener. start hands every picture to PhotoUtility together with
 * pictureCallback. Each success or failure goes through updateProgress, which counts finished
 * pictures in an AtomicInteger. Once the count reaches the number of pictures it calls onComplete
 * with the collected Uris; before that it calls onProgress.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.util.PhotoUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloaderPicturesTask {
  public final Context context;
  /**
   * Filled from pictureCallback as files arrive, so its order follows the order of the callbacks,
   * not the input list.
   */
  public final ArrayList<Uri> uris;
  public final ArrayList<PictureGallery> pictures;
  public final CallbackDownloadPhotos listener;
  /**
   * Counts pictures finished either way. Atomic increments give each callback a distinct count
   * even if callbacks run concurrently.
   */
  public final AtomicInteger completedCount;

  public DownloaderPicturesTask(final Context context, final ArrayList<PictureGallery> pictures,final CallbackDownloadPhotos listener) {
    this.context = context;
    this.pictures = pictures;
    this.listener = listener;
    uris = new ArrayList<>();
    completedCount = new AtomicInteger(0);
  }

  public final CallbackOnPictureDownloaded pictureCallback = new CallbackOnPictureDownloaded() {
    @Override
    public synchronized void onPictureDownloaded(File file, PictureGallery picture) {
      // FileProvider.getUriForFile throws IllegalArgumentException unless this authority matches a
      // declared provider whose paths cover the file.
      Uri uri = FileProvider.getUriForFile(context, "com.elnorel.android.provider", file);
      uris.add(uri);
      updateProgress();
    }

    @Override
    public void onPictureFailed(PictureGallery picture) {
      updateProgress();
    }
  };

  public void start(){
    // With no pictures, one updateProgress call raises the count to 1, which is at least 0.
    // onComplete therefore fires at once with an empty list.
    if (pictures.size()==0) {
      updateProgress();
    }
    for (PictureGallery picture : pictures) {
      PhotoUtility.saveDownloadedPicture(picture, context, pictureCallback, false);
    }
  }

  // counts both downloaded and failed pictures
  public final void updateProgress() {
    int countDownloaded = completedCount.incrementAndGet();
    // For example, with 3 pictures the first two finished calls report onProgress(1, 3) and
    // onProgress(2, 3), and the third calls onComplete.
    if (countDownloaded >= pictures.size()) {
      listener.onComplete(uris);
    } else {
      listener.onProgress(countDownloaded, pictures.size());
    }
  }


  public interface CallbackDownloadPhotos {
    void onProgress(int countDownloaded, int total);
    void onComplete(ArrayList<Uri> uris);
  }

  public interface CallbackOnPictureDownloaded {
    void onPictureFailed(PictureGallery picture);
    void onPictureDownloaded(File file, PictureGallery picture);
  }

}
