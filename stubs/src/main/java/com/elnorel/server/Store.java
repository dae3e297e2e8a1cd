// Part of the local stand-in for the app's REST server: the in-memory data and the JSON views the
// app reads from it.
package com.elnorel.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Store {

    static final int PICTURE = 1, VIDEO = 2, COMMENT = 3;
    static final int OWNER = 1, ADMIN = 2, MEMBER = 3;
    static final String[] FLAGS = {"isPhotographer", "isAppCustomer", "isPhotographyCustomer", "isWasPhotographyGuest", "isPhotographyGuest"};

    static final class User {
        long id, referrer;
        String email, password, first, last = "", key, fbId = "", coupon, device = "";
        byte[] photo;
        int photoVersion;
        final Set<String> flags = new HashSet<>();
        final Set<Long> friends = new LinkedHashSet<>();
        final Map<String, String> devices = new HashMap<>();
        /** album id to the last news feed event this user has seen for it */
        final Map<Long, Long> seenGroups = new HashMap<>();
    }

    static final class Member {
        int role;
        String joined;
        boolean mobile = true, email = true;
    }

    static final class Album {
        long id, cover;
        String code, title, dateEvent = "", created;
        int privacy;
        boolean askSwitch, deleted;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final Set<Long> noMore = new HashSet<>();
        final Map<Long, String> visits = new HashMap<>();
    }

    static final class Item {
        long id;
        int type, origin, rotation, duration;
        Album album;
        User owner;
        String fileId = "", created, url = "";
        boolean hidden, approved;
        /** the photo, or the video's thumbnail */
        byte[] data;
    }

    static final class Comment {
        long id, objectId;
        int type;
        User user;
        String text, date;
    }

    static final class Like {
        long id, objectId;
        int type;
        User user;
    }

    /** What a user did: "create", "join", "upload", "comment" or "like"; target is whom it concerns. */
    static final class Event {
        long id, itemId;
        int itemType;
        String kind, time;
        User actor, target;
        Album album;
    }

    /** Set by the server for each request: the address the client used, ending with "/". */
    String base = "http://127.0.0.1/";
    long nextId = 1;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<Long, Item> items = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Like> likes = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    /** Facebook tokens the server accepts: token to {fbId, email, firstName, lastName} and picture */
    final Map<String, String[]> facebook = new HashMap<>();
    final Map<String, byte[]> facebookPictures = new HashMap<>();
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    String now() {
        return dateFormat.format(new Date());
    }

    static JSONObject o(Object... keyValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // users

    User newUser(String email, String password, String first, String last) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = password;
        u.first = first;
        u.last = last == null ? "" : last;
        u.key = UUID.randomUUID().toString().replace("-", "");
        String letters = first.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        u.coupon = (letters.isEmpty() ? "FRIEND" : letters) + u.id;
        users.put(u.id, u);
        return u;
    }

    User user(long id) {
        User u = users.get(id);
        if (u == null) throw Reply.error(404, 0, "no user " + id);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User byFacebookId(String fbId) {
        for (User u : users.values()) if (!fbId.isEmpty() && fbId.equals(u.fbId)) return u;
        return null;
    }

    String thumb(User u) {
        return u.photo == null ? base + "img/anon.png" : base + "media/users/" + u.id + ".jpg?v=" + u.photoVersion;
    }

    JSONObject member(User u, User viewer) {
        return o("id", u.id, "firstName", u.first, "lastName", u.last, "thumb", thumb(u),
                "isFriend", viewer.friends.contains(u.id));
    }

    JSONObject user(User u, User viewer) {
        JSONObject json = member(u, viewer);
        int created = 0, joined = 0;
        for (Album a : albums.values()) {
            Member m = a.deleted ? null : a.members.get(u.id);
            if (m != null && m.role == OWNER) created++;
            else if (m != null) joined++;
        }
        JSONArray referrals = new JSONArray();
        for (User r : users.values()) if (r.referrer == u.id) referrals.put(o("firstName", r.first, "lastName", r.last, "thumb", thumb(r)));
        for (String flag : FLAGS) put(json, flag, u.flags.contains(flag));
        put(json, "fbIdUser", u.fbId);
        put(json, "albumsCreatedCount", created);
        put(json, "albumsJoinedCount", joined);
        put(json, "couponCode", u.coupon);
        put(json, "couponReferrals", referrals);
        if (u == viewer && u.email != null) put(json, "email", u.email);
        if (u == viewer) put(json, "key", u.key);
        return json;
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // albums

    /** A live album, else 404. */
    Album album(long id) {
        Album a = albums.get(id);
        if (a == null || a.deleted) throw Reply.error(404, 0, "no album " + id);
        return a;
    }

    Album byCode(String code, boolean deleted) {
        for (Album a : albums.values()) if (a.deleted == deleted && a.code.equalsIgnoreCase(code)) return a;
        return null;
    }

    String freeCode(String title) {
        String stem = title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        if (stem.isEmpty()) stem = "album";
        if (stem.length() > 12) stem = stem.substring(0, 12);
        String code = stem;
        for (int n = 2; byCode(code, false) != null; n++) code = stem + n;
        return code;
    }

    User owner(Album a) {
        for (Map.Entry<Long, Member> e : a.members.entrySet()) if (e.getValue().role == OWNER) return users.get(e.getKey());
        return null;
    }

    int role(Album a, User u) {
        Member m = a.members.get(u.id);
        return m == null ? 0 : m.role;
    }

    boolean isAdmin(Album a, User u) {
        int role = role(a, u);
        return role == OWNER || role == ADMIN;
    }

    /** Members see everything; public albums are open to all, friends-only ones to the owner's friends. */
    boolean canSee(Album a, User u) {
        User owner = owner(a);
        return role(a, u) > 0 || a.privacy == 0 || (a.privacy == 4 && owner != null && owner.friends.contains(u.id));
    }

    JSONObject album(Album a, User viewer) {
        Member m = a.members.get(viewer.id);
        User owner = owner(a);
        int count = 0;
        Item cover = items.get(a.cover);
        for (Item it : items.values()) {
            if (it.album != a || it.hidden) continue;
            count++;
            if (a.cover == 0 && it.type == PICTURE) cover = it;
        }
        JSONObject json = o("id", a.id, "code", a.code, "inviteCode", a.code, "title", a.title, "date_event", a.dateEvent,
                "cover_photo", cover == null ? "" : base + photoPath(cover, "medium").substring(1), "num_items", count,
                "myPermissions", m == null ? 0 : m.role, "privacy", a.privacy, "creation_date", a.created,
                "notifications", o("mobile", m == null || m.mobile, "email", m == null || m.email));
        if (owner != null) put(json, "ownerInfo", member(owner, viewer));
        return json;
    }

    // items, comments, likes

    Item item(long id, int type) {
        Item it = items.get(id);
        if (it == null || it.type != type || it.album.deleted) throw Reply.error(404, 0, "no item " + id);
        return it;
    }

    /** The photo, video or comment a comment or like is about, when the viewer may see it. */
    Object target(long id, int type, User viewer) {
        Item it;
        Object target;
        if (type == COMMENT) {
            Comment c = comments.get(id);
            if (c == null) throw Reply.error(404, 0, "no comment " + id);
            it = item(c.objectId, c.type);
            target = c;
        } else {
            target = it = item(id, type);
        }
        if (!canSee(it.album, viewer)) throw Reply.error(401, 0, "not allowed");
        return target;
    }

    Like like(long objectId, int type, User u) {
        for (Like l : likes.values()) if (l.objectId == objectId && l.type == type && l.user == u) return l;
        return null;
    }

    List<Like> likes(long objectId, int type) {
        List<Like> list = new ArrayList<>();
        for (Like l : likes.values()) if (l.objectId == objectId && l.type == type) list.add(l);
        return list;
    }

    int commentCount(Item it) {
        int n = 0;
        for (Comment c : comments.values()) if (c.objectId == it.id && c.type == it.type) n++;
        return n;
    }

    /** Relative to the base, starting with "/": the app prefixes it with the server URL. */
    String photoPath(Item it, String size) {
        return it.type == PICTURE ? "/media/photos/" + it.id + "/" + size + ".jpg?v=" + it.rotation : "/media/videos/" + it.id + "/thumb.jpg";
    }

    JSONObject item(Item it, User viewer, boolean relative) {
        String prefix = relative ? "" : base.substring(0, base.length() - 1);
        JSONArray likers = new JSONArray();
        List<Like> list = likes(it.id, it.type);
        for (Like l : list) likers.put(member(l.user, viewer));
        Like mine = like(it.id, it.type, viewer);
        JSONObject json = o("id", it.id, "type", it.type, "creationDate", it.created, "date_time", it.created,
                "datetime_taken", it.created, "lastModified", it.created, "albumId", it.album.id, "album", o("id", it.album.id),
                "commentsNum", commentCount(it), "likesNum", list.size(), "tagsNum", 0, "moderatorApproved", String.valueOf(it.approved),
                "likers", likers, "userOwner", member(it.owner, viewer), "thumb", prefix + photoPath(it, "thumb"));
        if (mine != null) put(json, "likeId", mine.id);
        if (it.type == PICTURE) {
            put(json, "image_thumb", prefix + photoPath(it, "thumb"));
            put(json, "image_medium", prefix + photoPath(it, "medium"));
            put(json, "image_full", prefix + photoPath(it, "full"));
        } else {
            put(json, "url", it.url);
            put(json, "duration", it.duration);
        }
        return json;
    }

    void event(String kind, User actor, Album album, long itemId, int itemType, User target) {
        Event e = new Event();
        e.id = nextId++;
        e.kind = kind;
        e.actor = actor;
        e.album = album;
        e.itemId = itemId;
        e.itemType = itemType;
        e.target = target;
        e.time = now();
        events.add(e);
    }

    // images

    /** The image turned by rotation degrees and scaled to fit max pixels (0: full size), as JPEG. */
    static byte[] render(byte[] source, int rotation, int max) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
            if (image == null) return source;
            int w = image.getWidth(), h = image.getHeight();
            double f = max > 0 ? Math.min(1, (double) max / Math.max(w, h)) : 1;
            int sw = Math.max(1, (int) (w * f)), sh = Math.max(1, (int) (h * f));
            boolean turned = rotation % 180 != 0;
            BufferedImage out = new BufferedImage(turned ? sh : sw, turned ? sw : sh, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
            g.rotate(Math.toRadians(rotation));
            g.drawImage(image, -sw / 2, -sh / 2, sw, sh, null);
            g.dispose();
            return encode(out, "jpg");
        } catch (IOException e) {
            return source;
        }
    }

    /** Up to four photos in a two by two grid. */
    static byte[] collage(List<Item> photos) throws IOException {
        BufferedImage out = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        for (int i = 0; i < photos.size() && i < 4; i++) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(render(photos.get(i).data, photos.get(i).rotation, 200)));
            if (image != null) g.drawImage(image, (i % 2) * 200, (i / 2) * 200, 200, 200, null);
        }
        g.dispose();
        return encode(out, "jpg");
    }

    static byte[] plain(Color color, int size) throws IOException {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        return encode(out, "png");
    }

    static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }
}
