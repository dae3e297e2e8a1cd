/*
 * Collects camera-roll elements into one time span, fed newest first. startTime holds the first
 * added element's dateTaken, and endTime holds the most recently added, which is the oldest.
 * canAccept decides whether the next element is close enough in time, and addElement enforces the
 * ordering.
 */
package com.elnorel.android.db.models;

import com.elnorel.android.frags.importgallery.ElementCameraRoll;

import java.util.ArrayList;

public class AlbumCameraRoll {
    public long startTime;
    public long endTime;
    public ArrayList<ElementCameraRoll> elements = new ArrayList<>();

    public void addElement(ElementCameraRoll elementCameraRoll) {
        if (endTime != 0 && elementCameraRoll.getDateTaken() > endTime) {
            throw new RuntimeException("inserted elements newer. has to be older than the last one");
        }

        if (elements.size() == 0) {
            startTime = elementCameraRoll.getDateTaken();
        }
        endTime = elementCameraRoll.getDateTaken();
        elements.add(elementCameraRoll);
    }

    public boolean canAccept(ElementCameraRoll elementCameraRoll) {
        if (endTime == 0) {
            //this album is empty, so anything can be added
            return true;
        }
        // Accepts elements taken under 4 hours (14,400,000 ms) before endTime. With endTime
        // 20,000,000, an element at 6,000,000 gives a gap of 14,000,000 and is accepted.
        return endTime - elementCameraRoll.getDateTaken() < 4 * 60 * 60 * 1000; //less than 4 hours in milliseconds
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public ArrayList<ElementCameraRoll> getElements() {
        return elements;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setElements(ArrayList<ElementCameraRoll> elements) {
        this.elements = elements;
    }
}
