/*
 * Parses one news feed entry from JSON: the group details nested under activityGroup, the person
 * of interest and the last members as Member objects, and the list of NewsActivity entries.
 * getReasonText and getActivityText turn the reason and an activity's actionId into localized text
 * through the context's string resources. Equality and hashing use only groupId. Parse errors are
 * logged and rethrown, so the caller gets either an item with every required key read or a
 * JSONException.
 */
package com.elnorel.android.gallery.models;

import android.content.Context;

import com.elnorel.android.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedItem implements Serializable {
    public int groupId;
    public String title;
    public int memberCount;
    public ArrayList<Member> lastMembers;
    public String lastUpdated;
    public ArrayList<NewsActivity> activities;
    public int photoCount;
    public int videoCount;
    public String coverPhoto;
    public String reason;
    public Member personOfInterest;

    /**
     * reason comes from the required why key, so it is set after construction. Matching ignores
     * case, so Joined and JOINED both select the joined text, and every other value falls to the
     * invited text.
     */
    public String getReasonText(Context context) {
        // to lower case
        String actReason = reason.toLowerCase();

        switch(actReason) {
            case "joined":
                return context.getString(R.string.has_joined_reason);

            default:
                return context.getString(R.string.has_been_invited_reason);
        }
    }

    public NewsFeedItem(JSONObject json) throws JSONException {
        try {
            JSONObject activityGroup = json.getJSONObject("activityGroup");

            // This value and the similar unstored reads below are dropped, but each get call still
            // throws JSONException when its key is missing or has the wrong type, so all these
            // keys must be present for the item to parse.
            activityGroup.getString("activityGroupType");
            groupId = activityGroup.getInt("id");
            title = activityGroup.getString("title");
            memberCount = activityGroup.getInt("membersCount");
            photoCount = activityGroup.getInt("photoCount");
            videoCount = activityGroup.getInt("videoCount");
            coverPhoto = activityGroup.getString("coverPhoto");
            activityGroup.getString("coverPhotoFull");
            activityGroup.getString("coverPhotoThumb");
            activityGroup.getString("lastModified");
            activityGroup.getJSONObject("videoMontage").getString("fullUrl");

            JSONObject person = activityGroup.getJSONObject("personOfInterest");
            reason = person.getString("why");
            // The person of interest is built from the same object that holds why, and it is
            // marked as a friend whatever its isFriend key says.
            personOfInterest = new Member(person);
            personOfInterest.setFriend(true);


            JSONArray lastUsers = activityGroup.getJSONArray("lastMembers");

            lastMembers = new ArrayList<>();

            for (int i = 0; i < lastUsers.length(); i++) {
                JSONObject lastUser = lastUsers.getJSONObject(i);

                lastMembers.add(new Member(lastUser));
            }
            json.getBoolean("seen");
            lastUpdated = json.getString("lastUpdated");
            json.getString("activityGroupId");
            // Created before the optional activities array is read, so it is not null even without
            // that key; getActivityText calls size on it.
            activities = new ArrayList<>();

            JSONObject lastActivity = json.getJSONObject("lastActivity");
            new NewsActivity(lastActivity);

            lastActivity.getJSONObject("object").getLong("id");
            lastActivity.getJSONObject("object").optString("title", "");

            // optJSONArray returns null when the key is absent or is not an array, and activities
            // then stays empty.
            JSONArray activitiesArray = json.optJSONArray("activities");

            if (activitiesArray != null) {
                for (int i = 0; i < activitiesArray.length(); i++) {
                    JSONObject activityObject = activitiesArray.getJSONObject(i);
                    activities.add(new NewsActivity(activityObject));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrown after logging, so the caller never receives a half-built item.
            throw e;
        }
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Items are equal when their groupId matches, whatever their activities or counts; hashCode
     * returns groupId itself to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof NewsFeedItem)) {
            return false;
        }

        NewsFeedItem other = (NewsFeedItem) o;

        return this.groupId == other.groupId;
    }

    @Override
    public int hashCode() {
        return groupId;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public ArrayList<Member> getLastMembers() {
        return lastMembers;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public Member getPersonOfInterest() {
        return personOfInterest;
    }

    /**
     * An inner class, so each activity holds a reference to its enclosing NewsFeedItem, which is
     * also Serializable.
     */
    public class NewsActivity implements Serializable {
        public Member actor;
        public int actionId;
        public String time;

        public NewsActivity(JSONObject activityObject) {
            // A JSONException is logged and not rethrown. Fields read before the failing key keep
            // their values and the rest keep their defaults, so actor may be set while time is
            // null.
            try {
                actor = new Member(activityObject.getJSONObject("actor"));

                actionId = activityObject.getInt("actionId");
                activityObject.getString("activityId");
                time = activityObject.getString("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        static public Member actorOf(NewsActivity newsActivity) {
            return newsActivity.actor;
        }

        static public int actionIdOf(NewsActivity newsActivity) {
            return newsActivity.actionId;
        }

        public Member getActor() {
            return actor;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * Returns an empty string for a position past the end of activities. Action id 10 appends the
     * has-invited text, and 35 the has-been-invited text, after the actor's first name and a
     * space. Any other id leaves just the name and a trailing space.
     */
    public String getActivityText(Context context, int position) {
        String actionTitle = "";
        int actionId = -1;

        if (position >= activities.size()) {
            return "";
        }

        actionId = NewsActivity.actionIdOf(activities.get(position));

        // action ids as delivered by the feed
        switch (actionId) {
            case 10:
                actionTitle = context.getString(R.string.has_invited_reason);
                break;
            case 35:
                actionTitle = context.getString(R.string.has_been_invited_reason);
                break;
        }

        return NewsActivity.actorOf(activities.get(position)).getFirstName() + " " + actionTitle;
    }

    public ArrayList<NewsActivity> getActivities() {
        return activities;
    }
}
