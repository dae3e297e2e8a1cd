package com.elnorel.android.db.models;

import java.util.ArrayList;

/**
 * Packages one or more AlbumCameraRoll into one bigger entry.
 */
public class GroupedAlbumCameraRoll {

    public long startTime; //start time of first album
    public long endTime; //end time of last album

    public final ArrayList<AlbumCameraRoll> albums = new ArrayList<>();

    public int itemCount;

    /**
     * startTime comes from the first album added and endTime from the latest. itemCount is summed
     * at add time, so elements added to an album afterwards are not counted.
     */
    public void addAlbum(AlbumCameraRoll albumCameraRoll) {
        if (albums.size() == 0) {
            startTime = albumCameraRoll.getStartTime();
        }
        endTime = albumCameraRoll.getEndTime();

        albums.add(albumCameraRoll);

        itemCount += albumCameraRoll.getElements().size();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean canAccept(AlbumCameraRoll albumCameraRoll) {
        if (albums.size() == 0) {
            return true;
        }
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, measured from the group's endTime back to the new
        // album's start, so albums are expected newest first.
        boolean withinTimeLimit = endTime - albumCameraRoll.getStartTime() < 6 * 60 * 60 * 1000; //less than 6 hours in milliseconds
        boolean exceedsItemCount = (itemCount + albumCameraRoll.getElements().size()) > 15;

        return withinTimeLimit && !exceedsItemCount;
    }

    public ArrayList<AlbumCameraRoll> getAlbums() {
        return albums;
    }
}
