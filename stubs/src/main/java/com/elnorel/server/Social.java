// Part of the local stand-in for the app's REST server: friends, contacts, devices, and the news
// feed and notification center built from what users did.
package com.elnorel.server;

import com.elnorel.server.Store.Album;
import com.elnorel.server.Store.Event;
import com.elnorel.server.Store.Item;
import com.elnorel.server.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Social {

    final Store s;

    Social(Store s) {
        this.s = s;
    }

    /** A page of a list, as the app pages: count, next and previous (absolute URLs or null), results. */
    JSONObject page(String url, List<JSONObject> all, int offset, int limit) {
        offset = Math.max(0, Math.min(offset, all.size()));
        int end = Math.min(all.size(), offset + Math.max(0, limit));
        String sep = url.contains("?") ? "&" : "?";
        return Store.o("count", all.size(), "results", new JSONArray(all.subList(offset, end)),
                "next", end < all.size() ? url + sep + "limit=" + limit + "&offset=" + end : JSONObject.NULL,
                "previous", offset > 0 ? url + sep + "limit=" + limit + "&offset=" + Math.max(0, offset - limit) : JSONObject.NULL);
    }

    // friends, contacts, devices

    Reply friends(Call c) {
        User u = s.user(c.queryLong("userId"));
        List<JSONObject> all = new ArrayList<>();
        for (long id : u.friends) all.add(s.user(s.user(id), c.user));
        return Reply.json(200, page(s.base + "api/friends/?userId=" + u.id, all, c.queryInt("offset", 0), c.queryInt("limit", 20)));
    }

    /** A JSON array of user ids; friendship goes both ways. */
    Reply addFriends(Call c) throws Exception {
        JSONArray ids = c.array();
        for (int i = 0; i < ids.length(); i++) {
            User friend = s.user(ids.getLong(i));
            if (friend == c.user) continue;
            friend.friends.add(c.user.id);
            c.user.friends.add(friend.id);
        }
        return Reply.json(201, new JSONObject());
    }

    Reply removeFriend(Call c) {
        User friend = s.user(c.id(0));
        friend.friends.remove(c.user.id);
        c.user.friends.remove(friend.id);
        return Reply.empty(204);
    }

    Reply registerDevice(Call c) throws Exception {
        JSONObject in = c.json();
        if (in.optString("registration_id").isEmpty()) return Reply.error(400, 0, "registration_id expected");
        c.user.devices.put(in.optString("device_id"), in.optString("registration_id"));
        return Reply.json(201, Store.o("device_id", in.optString("device_id")));
    }

    /** The address book sent back with userId and profileThumbURL where an email belongs to a user. */
    Reply importContacts(Call c) throws Exception {
        JSONArray in = c.json().optJSONArray("contacts"), out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject contact = in.getJSONObject(i);
            JSONArray emails = contact.optJSONArray("emails");
            for (int j = 0; emails != null && j < emails.length(); j++) {
                User u = s.byEmail(emails.getJSONObject(j).optString("value").trim());
                if (u != null && u != c.user) {
                    contact.put("userId", u.id);
                    contact.put("profileThumbURL", s.thumb(u));
                    if (!u.fbId.isEmpty()) contact.put("fbuid", u.fbId);
                }
            }
            out.put(contact);
        }
        return Reply.json(200, Store.o("contacts", out));
    }

    // news feed: the albums a friend created or joined that the user may see but is not in

    Map<Album, List<Event>> groups(User u) {
        Map<Album, List<Event>> groups = new LinkedHashMap<>();
        for (int i = s.events.size() - 1; i >= 0; i--) {
            Event e = s.events.get(i);
            Album a = e.album;
            if ((e.kind.equals("create") || e.kind.equals("join")) && u.friends.contains(e.actor.id) && !a.deleted
                    && !a.members.containsKey(u.id) && s.canSee(a, u)) groups.computeIfAbsent(a, k -> new ArrayList<>()).add(e);
        }
        return groups;
    }

    JSONObject activity(Event e, User u) {
        return Store.o("actor", s.member(e.actor, u), "actionId", e.kind.equals("create") ? 10 : 35, "activityId", String.valueOf(e.id),
                "time", e.time, "object", Store.o("id", e.album.id, "title", e.album.title));
    }

    Reply feed(Call c) {
        List<JSONObject> all = new ArrayList<>();
        List<Map.Entry<Album, List<Event>>> groups = new ArrayList<>(groups(c.user).entrySet());
        for (Map.Entry<Album, List<Event>> group : groups) {
            Album a = group.getKey();
            Event last = group.getValue().get(0);
            JSONArray activities = new JSONArray(), lastMembers = new JSONArray();
            for (Event e : group.getValue()) activities.put(activity(e, c.user));
            List<Long> members = new ArrayList<>(a.members.keySet());
            for (int i = members.size() - 1; i >= 0 && lastMembers.length() < 5; i--) lastMembers.put(s.member(s.user(members.get(i)), c.user));
            int photos = 0, videos = 0;
            for (Item it : s.items.values()) {
                if (it.album == a && !it.hidden && it.type == Store.PICTURE) photos++;
                if (it.album == a && !it.hidden && it.type == Store.VIDEO) videos++;
            }
            JSONObject person = s.member(last.actor, c.user);
            Store.put(person, "why", last.kind.equals("join") ? "joined" : "created");
            String cover = s.album(a, c.user).optString("cover_photo");
            // This stub builds no video montage: videoMontage always carries an empty fullUrl.
            JSONObject activityGroup = Store.o("activityGroupType", "album", "id", a.id, "title", a.title, "membersCount", a.members.size(),
                    "photoCount", photos, "videoCount", videos, "coverPhoto", cover, "coverPhotoFull", cover,
                    "coverPhotoThumb", cover, "lastModified", last.time, "videoMontage", Store.o("fullUrl", ""),
                    "personOfInterest", person, "lastMembers", lastMembers);
            all.add(Store.o("activityGroup", activityGroup, "activityGroupId", String.valueOf(a.id), "lastUpdated", last.time,
                    "seen", c.user.seenGroups.getOrDefault(a.id, 0L) >= last.id, "lastActivity", activity(last, c.user), "activities", activities));
        }
        int offset = Math.max(0, c.queryInt("offset", 0)), limit = c.queryInt("limit", 20);
        // the groups on this page count as seen from now on
        for (int i = offset; i < groups.size() && i < offset + limit; i++) {
            c.user.seenGroups.put(groups.get(i).getKey().id, groups.get(i).getValue().get(0).id);
        }
        return Reply.json(200, page(s.base + "api/newsfeed/", all, offset, limit));
    }

    Reply unseen(Call c) {
        int unseen = 0;
        for (Map.Entry<Album, List<Event>> group : groups(c.user).entrySet()) {
            if (c.user.seenGroups.getOrDefault(group.getKey().id, 0L) < group.getValue().get(0).id) unseen++;
        }
        return Reply.json(200, Store.o("unseenCount", unseen));
    }

    // notification center: the latest 50 things others did that concern the user

    String type(Event e, User u) {
        if (e.actor == u || e.album.deleted) return null;
        User owner = s.owner(e.album);
        switch (e.kind) {
            case "upload":
                return e.album.members.containsKey(u.id) ? (e.itemType == Store.VIDEO ? "APNS_VIDEO" : "APNS_PHOTOS_USER") : null;
            case "comment":
                return e.target == u ? "APNS_COMMENT_USER" : null;
            case "like":
                return e.target != u ? null : e.itemType == Store.COMMENT ? "APNS_COMMENT_LIKE_USER" : "APNS_LIKE_USER";
            case "join":
                if (owner == u) return "APNS_USER";
                // a friend's join also shows as below
            default:
                return u.friends.contains(e.actor.id) ? "APNS_FRIEND_JOINED_OR_CREATED_ALBUM" : null;
        }
    }

    Reply notifications(Call c) {
        JSONArray list = new JSONArray();
        for (int i = s.events.size() - 1; i >= 0 && list.length() < 50; i--) {
            Event e = s.events.get(i);
            String type = type(e, c.user);
            if (type == null) continue;
            list.put(Store.o("type", type, "actionId", new JSONArray().put(e.id), "itemId", e.itemId, "itemType", e.itemType,
                    "name", new JSONArray().put((e.actor.first + " " + e.actor.last).trim()), "albumId", e.album.id,
                    "albumTitle", e.album.title, "profileThumbURL", s.thumb(e.actor), "dateTime", e.time));
        }
        return Reply.json(200, Store.o("notifications", list));
    }
}
