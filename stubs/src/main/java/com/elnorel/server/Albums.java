// Part of the local stand-in for the app's REST server: albums, their members, photos and videos,
// comments and likes.
package com.elnorel.server;

import com.elnorel.server.Store.Album;
import com.elnorel.server.Store.Comment;
import com.elnorel.server.Store.Item;
import com.elnorel.server.Store.Like;
import com.elnorel.server.Store.Member;
import com.elnorel.server.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class Albums {

    final Store s;
    final S3 s3;

    Albums(Store s, S3 s3) {
        this.s = s;
        this.s3 = s3;
    }

    Album visible(long id, User u) {
        Album a = s.album(id);
        if (!s.canSee(a, u)) throw Reply.error(401, 0, "not allowed to see album " + id);
        return a;
    }

    Album administered(long id, User u) {
        Album a = s.album(id);
        if (!s.isAdmin(a, u)) throw Reply.error(403, 0, "not an administrator of album " + id);
        return a;
    }

    // albums

    /** The albums the user belongs to that the caller may see, newest first. */
    Reply list(Call c) {
        User u = s.user(c.queryLong("user_id"));
        List<Album> list = new ArrayList<>();
        for (Album a : s.albums.values()) if (!a.deleted && a.members.containsKey(u.id) && s.canSee(a, c.user)) list.add(0, a);
        JSONArray objects = new JSONArray();
        for (Album a : list) objects.put(s.album(a, c.user));
        return Reply.json(200, Store.o("objects", objects));
    }

    /** 401 for a deleted album: the app tells it from an unknown one (404) by that. */
    Reply get(Call c) {
        if (s.albums.containsKey(c.id(0)) && s.albums.get(c.id(0)).deleted) return Reply.error(401, 0, "album deleted");
        return Reply.json(200, s.album(visible(c.id(0), c.user), c.user));
    }

    Reply create(Call c) throws Exception {
        JSONObject in = c.json();
        String title = in.optString("title").trim();
        if (title.isEmpty()) return Reply.error(400, 0, "title expected");
        Album a = new Album();
        a.id = s.nextId++;
        a.title = title;
        a.code = s.freeCode(title);
        a.privacy = in.optInt("privacy", 2);
        a.dateEvent = in.optString("date_event");
        a.askSwitch = in.optBoolean("askSwitchToFriendsOnlyPrivacy");
        a.created = s.now();
        join(a, c.user, Store.OWNER);
        s.albums.put(a.id, a);
        s.event("create", c.user, a, a.id, 0, null);
        return Reply.json(201, s.album(a, c.user));
    }

    void join(Album a, User u, int role) {
        Member m = new Member();
        m.role = role;
        m.joined = s.now();
        a.members.put(u.id, m);
    }

    Reply delete(Call c) {
        Album a = s.album(c.id(0));
        if (s.role(a, c.user) != Store.OWNER) return Reply.error(403, 0, "only the owner deletes an album");
        a.deleted = true;
        return Reply.empty(204);
    }

    /** Title, code (400 with 1016 when another album has it), privacy, cover; an empty body resets the cover. */
    Reply update(Call c) throws Exception {
        Album a = administered(c.id(0), c.user);
        JSONObject in = c.json();
        String code = in.optString("code", a.code).trim();
        Album holder = s.byCode(code, false);
        if (code.isEmpty() || (holder != null && holder != a)) return Reply.error(400, 1016, "album code taken");
        if (in.has("cover_photo_pic_id")) {
            Item cover = s.item(in.optLong("cover_photo_pic_id"), Store.PICTURE);
            if (cover.album != a) return Reply.error(400, 0, "photo of another album");
            a.cover = cover.id;
        }
        if (in.length() == 0) a.cover = 0;
        a.code = code;
        a.title = in.optString("title", a.title);
        a.privacy = in.optInt("privacy", a.privacy);
        a.askSwitch = in.optBoolean("askSwitchToFriendsOnlyPrivacy", a.askSwitch);
        return Reply.json(202, s.album(a, c.user));
    }

    Reply notifications(Call c) throws Exception {
        Member m = s.album(c.id(0)).members.get(c.user.id);
        if (m == null) return Reply.error(403, 0, "not a member");
        JSONObject in = c.json().optJSONObject("notifications");
        if (in != null) {
            m.mobile = in.optBoolean("mobile", m.mobile);
            m.email = in.optBoolean("email", m.email);
        }
        return Reply.json(202, Store.o("notifications", Store.o("mobile", m.mobile, "email", m.email)));
    }

    /** 400 with 1015 when the code's album was deleted, 1014 when no album has it. */
    Reply joinByCode(Call c) throws Exception {
        String code = c.json().optString("code").trim();
        Album a = s.byCode(code, false);
        if (a == null) return Reply.error(400, s.byCode(code, true) != null ? 1015 : 1014, "no album with code " + code);
        if (!a.members.containsKey(c.user.id)) {
            join(a, c.user, Store.MEMBER);
            s.event("join", c.user, a, a.id, 0, s.owner(a));
        }
        return Reply.json(201, Store.o("album", s.album(a, c.user)));
    }

    Reply leave(Call c) throws Exception {
        Album a = s.album(c.json().optLong("id"));
        int role = s.role(a, c.user);
        if (role == 0) return Reply.error(404, 0, "not a member");
        if (role == Store.OWNER) return Reply.error(400, 0, "the owner deletes the album instead");
        a.members.remove(c.user.id);
        return Reply.json(202, new JSONObject());
    }

    Reply kickOut(Call c) throws Exception {
        JSONObject in = c.json().optJSONObject("album");
        Album a = administered(in.optLong("id"), c.user);
        JSONArray ids = in.optJSONArray("users");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (s.role(a, s.user(ids.getLong(i))) == Store.OWNER) return Reply.error(400, 0, "the owner stays");
        }
        for (int i = 0; ids != null && i < ids.length(); i++) a.members.remove(ids.getLong(i));
        return Reply.json(202, new JSONObject());
    }

    /** The caller asks not to be asked for more photos of this album. */
    Reply noMore(Call c) {
        visible(c.id(0), c.user).noMore.add(c.user.id);
        return Reply.json(200, new JSONObject());
    }

    Reply members(Call c) {
        Album a = visible(c.id(0), c.user);
        JSONArray users = new JSONArray();
        for (Map.Entry<Long, Member> e : a.members.entrySet()) {
            JSONObject json = s.member(s.user(e.getKey()), c.user);
            Store.put(json, "joinDate", e.getValue().joined);
            Store.put(json, "role", e.getValue().role);
            users.put(json);
        }
        return Reply.json(200, Store.o("users", users));
    }

    List<Item> photos(Album a) {
        List<Item> photos = new ArrayList<>();
        for (Item it : s.items.values()) if (it.album == a && it.type == Store.PICTURE && !it.hidden) photos.add(0, it);
        return photos;
    }

    /** The URL of a collage of the album's latest photos; 404 when it has none. */
    Reply collage(Call c) {
        Album a = visible(c.id(0), c.user);
        List<Item> photos = photos(a);
        if (photos.isEmpty()) return Reply.error(404, 0, "no photos");
        return Reply.json(200, Store.o("album", Store.o("url", s.base + "media/albums/" + a.id + "/collage.jpg?v=" + photos.get(0).id)));
    }

    // items

    /**
     * The album's items, oldest first, with optional offset and limit (all by default). Hidden
     * items are listed with hidden=1 for administrators; items in processing are videos whose
     * upload has not arrived.
     */
    Reply items(Call c) {
        Album a = visible(c.id(0), c.user);
        boolean admin = s.isAdmin(a, c.user), withHidden = admin && "1".equals(c.query.get("hidden"));
        List<Item> list = new ArrayList<>();
        JSONArray processing = new JSONArray(), hiddenDates = new JSONArray();
        for (Item it : s.items.values()) {
            if (it.album != a) continue;
            if (it.hidden && admin) hiddenDates.put(it.created);
            if (it.type == Store.VIDEO && !s3.has(it.url)) processing.put(it.id);
            else if (!it.hidden || withHidden) list.add(it);
        }
        int offset = Math.min(c.queryInt("offset", 0), list.size());
        int end = c.query.containsKey("limit") ? Math.min(list.size(), offset + c.queryInt("limit", 0)) : list.size();
        JSONArray objects = new JSONArray();
        for (Item it : list.subList(offset, end)) objects.put(s.item(it, c.user, true));
        String lastVisit = a.visits.put(c.user.id, s.now());
        return Reply.json(200, Store.o("lastVisit", lastVisit == null ? "" : lastVisit, "askSwitchToFriendsOnlyPrivacy",
                admin && a.askSwitch, "objects", objects, "in_processing", processing, "hiddenItemsDates", hiddenDates, "next", end < list.size()));
    }

    Item newItem(int type, Album a, User u, String fileId, byte[] data) {
        if (!a.members.containsKey(u.id)) throw Reply.error(404, 0, "not a member of album " + a.id);
        Item it = new Item();
        it.id = s.nextId++;
        it.type = type;
        it.album = a;
        it.owner = u;
        it.fileId = fileId;
        it.data = data;
        it.created = s.now();
        it.approved = s.isAdmin(a, u);
        s.items.put(it.id, it);
        s.event("upload", u, a, it.id, type, null);
        return it;
    }

    /** Multipart: media, albumId, origin, fileId. */
    Reply uploadPhoto(Call c) {
        Map<String, byte[]> parts = c.parts();
        byte[] media = parts.get("media"), albumId = parts.get("albumId");
        if (media == null || albumId == null) return Reply.error(400, 0, "media and albumId expected");
        Item it = newItem(Store.PICTURE, s.album(Long.parseLong(text(albumId))), c.user, text(parts.get("fileId")), media);
        try {
            it.origin = Integer.parseInt(text(parts.get("origin")));
        } catch (NumberFormatException e) {
            it.origin = 0;
        }
        return Reply.json(201, Store.o("photo", Store.o("id", String.valueOf(it.id))));
    }

    static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8).trim();
    }

    /** The record of a video whose file went to the S3 endpoint: album, thumb [base64, name, type], url, duration, fileId. */
    Reply createVideo(Call c) throws Exception {
        JSONObject in = c.json();
        JSONArray thumb = in.optJSONArray("thumb");
        if (!in.has("album") || in.optString("url").isEmpty()) return Reply.error(400, 0, "album and url expected");
        byte[] data = thumb == null ? new byte[0] : Base64.getMimeDecoder().decode(thumb.optString(0));
        Item it = newItem(Store.VIDEO, s.album(in.optLong("album")), c.user, in.optString("fileId"), data);
        it.url = s3.local(in.optString("url"), s.base);
        it.duration = in.optInt("duration");
        return Reply.json(201, Store.o("id", String.valueOf(it.id)));
    }

    Reply single(Call c, int type) {
        Item it = s.item(c.id(0), type);
        visible(it.album.id, c.user);
        return Reply.json(200, Store.o(type == Store.PICTURE ? "photo" : "video", s.item(it, c.user, false)));
    }

    /** An item its uploader or an album administrator may change. */
    Item editable(long id, int type, User u) {
        Item it = s.item(id, type);
        if (it.owner != u && !s.isAdmin(it.album, u)) throw Reply.error(403, 0, "not allowed to change item " + id);
        return it;
    }

    Reply deleteItem(Call c, int type) {
        Item it = editable(c.id(0), type, c.user);
        s.items.remove(it.id);
        if (it.album.cover == it.id) it.album.cover = 0;
        s.comments.values().removeIf(cm -> cm.objectId == it.id && cm.type == type);
        s.likes.values().removeIf(l -> l.objectId == it.id && l.type == type);
        return Reply.empty(204);
    }

    Reply rotate(Call c) throws Exception {
        Item it = editable(c.id(0), Store.PICTURE, c.user);
        JSONObject in = c.json().optJSONObject("photos");
        it.rotation = (it.rotation + (in != null && "left".equals(in.optString("direction")) ? 270 : 90)) % 360;
        String web = s.base.substring(0, s.base.length() - 1);
        return Reply.json(202, Store.o("photo", Store.o("photo", Store.o("thumb", web + s.photoPath(it, "thumb"), "full", web + s.photoPath(it, "full")))));
    }

    /** {"photos"|"videos": [{"id": n}]}: hides, unhides or approves each. */
    Reply mark(Call c, int type, String what) throws Exception {
        JSONArray list = c.json().optJSONArray(type == Store.PICTURE ? "photos" : "videos");
        JSONArray done = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            Item it = editable(list.getJSONObject(i).optLong("id"), type, c.user);
            if (what.equals("approve") && !s.isAdmin(it.album, c.user)) return Reply.error(403, 0, "only administrators approve");
            if (what.equals("approve")) it.approved = true;
            else it.hidden = what.equals("hide");
            done.put(it.id);
        }
        return Reply.json(what.equals("approve") ? 202 : 200, Store.o(type == Store.PICTURE ? "photo" : "video", Store.o("ids", done)));
    }

    /** {"albumid": n, "images": [ids], "videos": [ids]}: the caller's copies in the target album. */
    Reply copy(Call c) throws Exception {
        JSONObject in = c.json();
        Album target = s.album(in.optLong("albumid"));
        JSONObject copies = Store.o("photos", new JSONArray(), "videos", new JSONArray());
        for (int type = Store.PICTURE; type <= Store.VIDEO; type++) {
            JSONArray ids = in.optJSONArray(type == Store.PICTURE ? "images" : "videos");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Item from = s.item(ids.getLong(i), type);
                visible(from.album.id, c.user);
                Item it = newItem(type, target, c.user, from.fileId, from.data);
                it.rotation = from.rotation;
                it.url = from.url;
                it.duration = from.duration;
                copies.optJSONArray(type == Store.PICTURE ? "photos" : "videos").put(it.id);
            }
        }
        return Reply.json(201, copies);
    }

    /** The file ids of what the caller uploaded, by album. */
    Reply uploaded(Call c) throws Exception {
        JSONObject json = new JSONObject();
        for (Item it : s.items.values()) {
            if (it.owner != c.user || it.fileId.isEmpty() || it.album.deleted) continue;
            String key = String.valueOf(it.album.id);
            if (!json.has(key)) json.put(key, new JSONArray());
            json.getJSONArray(key).put(it.fileId);
        }
        return Reply.json(200, json);
    }

    // comments and likes

    JSONObject comment(Comment cm, User viewer) {
        Like mine = s.like(cm.id, Store.COMMENT, viewer);
        JSONObject json = Store.o("id", cm.id, "comment", cm.text, "likesNum", s.likes(cm.id, Store.COMMENT).size(), "submitDate", cm.date,
                "object", Store.o("id", cm.objectId, "type", cm.type),
                "user", Store.o("id", cm.user.id, "firstName", cm.user.first, "lastName", cm.user.last, "thumb", s.thumb(cm.user)));
        if (mine != null) Store.put(json, "likeId", mine.id);
        return json;
    }

    Reply comments(Call c) {
        long id = c.queryLong("objectId");
        int type = (int) c.queryLong("type");
        s.target(id, type, c.user);
        JSONArray list = new JSONArray();
        for (Comment cm : s.comments.values()) if (cm.objectId == id && cm.type == type) list.put(comment(cm, c.user));
        return Reply.json(200, Store.o("comments", list));
    }

    Reply addComment(Call c) throws Exception {
        JSONObject in = c.json();
        Item it = (Item) s.target(in.optLong("objectId"), in.optInt("type"), c.user);
        String text = in.optString("comment").trim();
        if (text.isEmpty()) return Reply.error(400, 0, "comment expected");
        Comment cm = new Comment();
        cm.id = s.nextId++;
        cm.objectId = it.id;
        cm.type = it.type;
        cm.user = c.user;
        cm.text = text;
        cm.date = s.now();
        s.comments.put(cm.id, cm);
        s.event("comment", c.user, it.album, it.id, it.type, it.owner);
        return Reply.json(201, Store.o("id", cm.id));
    }

    Reply deleteComment(Call c) {
        Comment cm = s.comments.get(c.id(0));
        if (cm == null) return Reply.error(404, 0, "no comment");
        Item it = s.item(cm.objectId, cm.type);
        if (cm.user != c.user && it.owner != c.user && !s.isAdmin(it.album, c.user)) return Reply.error(403, 0, "not your comment");
        s.comments.remove(cm.id);
        s.likes.values().removeIf(l -> l.objectId == cm.id && l.type == Store.COMMENT);
        return Reply.empty(204);
    }

    /** {"object": {"id": n, "type": 1 photo, 2 video, 3 comment}}; liking twice gives the same like. */
    Reply like(Call c) throws Exception {
        JSONObject in = c.json().optJSONObject("object");
        if (in == null) return Reply.error(400, 0, "object expected");
        int type = in.optInt("type");
        Object target = s.target(in.optLong("id"), type, c.user);
        Like l = s.like(in.optLong("id"), type, c.user);
        if (l == null) {
            l = new Like();
            l.id = s.nextId++;
            l.objectId = in.optLong("id");
            l.type = type;
            l.user = c.user;
            s.likes.put(l.id, l);
            Item it = target instanceof Item ? (Item) target : s.item(((Comment) target).objectId, ((Comment) target).type);
            s.event("like", c.user, it.album, l.objectId, type, target instanceof Item ? it.owner : ((Comment) target).user);
        }
        return Reply.json(201, Store.o("like", Store.o("id", l.id)));
    }

    Reply unlike(Call c) {
        Like l = s.likes.get(c.id(0));
        if (l == null) return Reply.error(404, 0, "no like");
        if (l.user != c.user) return Reply.error(403, 0, "not your like");
        s.likes.remove(l.id);
        return Reply.empty(204);
    }

    Reply likers(Call c) {
        long id = c.queryLong("objectId");
        int type = (int) c.queryLong("type");
        s.target(id, type, c.user);
        JSONArray list = new JSONArray();
        for (Like l : s.likes(id, type)) list.put(Store.o("id", l.id, "user", s.member(l.user, c.user)));
        return Reply.json(200, Store.o("likes", list));
    }
}
