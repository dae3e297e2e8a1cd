/*
 * Gives per-key mutual exclusion. Threads calling lock with keys that are equal by equals and
 * hashCode run one at a time, while different keys do not block each other. Each key maps to a
 * reference-counted Tag holding a ReentrantLock. acquireTag and releaseTag adjust the count under
 * mutex and drop the entry at zero, so idle keys do not stay in the map. Per-thread state records
 * which tag unlock should release, so calls must nest: each lock is matched by one unlock on the
 * same thread, innermost first.
 */
package com.elnorel.android.services;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Synchronizer {

    /**
     * Only read or changed while holding mutex.
     */
    public final Map<Object, Tag> tagsByKey = new HashMap<Object, Tag>();
    /**
     * Holds the tag this thread last locked and still holds, so unlock() needs no key.
     */
    public final ThreadLocal<Tag> currentTag = new ThreadLocal<Tag>();
    /**
     * Tags this thread still holds beneath currentTag, newest first.
     */
    private final ThreadLocal<ArrayDeque<Tag>> outerTags = new ThreadLocal<ArrayDeque<Tag>>();
    public final Object mutex = new Object();

    public class Tag {
        public final ReentrantLock reentrantLock = new ReentrantLock();
        public final Object key;
        /**
         * Starts at 1 for the thread that created the tag, and each further waiting or holding
         * thread adds one.
         */
        public int refCount = 1;

        public Tag(final Object key) {
            this.key = key;
        }
    }

    /**
     * Waits in 10-second tryLock slices, so it never gives up but still throws on interrupt. For
     * example, locking key A twice on one thread raises refCount to 2, re-enters the lock and
     * pushes A beneath itself; two unlocks undo both.
     */
    public void lock(final Object key) throws InterruptedException {
        final Tag tag = acquireTag(key);
        boolean locked = false;
        try {
            while(!locked) {
                locked = tag.reentrantLock.tryLock(10, TimeUnit.SECONDS);
                if(locked) {
                    final Tag outer = currentTag.get();
                    if(outer != null) {
                        ArrayDeque<Tag> outers = outerTags.get();
                        if(outers == null) {
                            outers = new ArrayDeque<Tag>();
                            outerTags.set(outers);
                        }
                        outers.push(outer);
                    }
                    currentTag.set(tag);
                }
            }
        }
        finally {
            // If interrupted before locking, the reference taken by acquireTag is returned so the
            // tag can be removed.
            if(!locked)
                releaseTag(tag);
        }
    }

    public final Tag acquireTag(final Object key) {
        synchronized (mutex) {
            final Tag tag = tagsByKey.get(key);
            if (tag == null) {
                final Tag newTag = new Tag(key);
                tagsByKey.put(key, newTag);
                return newTag;
            }
            else {
                tag.refCount++;
                return tag;
            }
        }
    }

    /**
     * Does nothing when this thread holds no tag.
     */
    public void unlock() {
        final Tag tag = currentTag.get();
        if(tag != null) {
            releaseTag(tag);
            // After locking A then B, this pops A back as current and removes the now-empty stack
            // from the thread, before B's lock is released.
            final ArrayDeque<Tag> outers = outerTags.get();
            if(outers != null && !outers.isEmpty()) {
                currentTag.set(outers.pop());
                if(outers.isEmpty())
                    outerTags.remove();
            }
            else
                currentTag.remove();
            tag.reentrantLock.unlock();
        }
    }

    public final void releaseTag(final Tag tag) {
        synchronized (mutex) {
            if((--tag.refCount) == 0)
                tagsByKey.remove(tag.key);
        }
    }
}
