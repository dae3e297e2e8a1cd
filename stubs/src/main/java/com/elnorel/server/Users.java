// Part of the local stand-in for the app's REST server: sign up, sign in, Facebook login, the
// user's own account and profile photo.
package com.elnorel.server;

import com.elnorel.server.Store.Album;
import com.elnorel.server.Store.Comment;
import com.elnorel.server.Store.Item;
import com.elnorel.server.Store.Like;
import com.elnorel.server.Store.Member;
import com.elnorel.server.Store.User;

import org.json.JSONObject;

import java.util.Base64;
import java.util.regex.Pattern;

final class Users {

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    final Store s;

    Users(Store s) {
        this.s = s;
    }

    /** 1000: a required field is missing, 1001: invalid email, 1002: email taken, 1003: password too short. */
    Reply signUp(Call c) throws Exception {
        JSONObject in = c.json().optJSONObject("user");
        if (in == null) in = new JSONObject();
        String email = in.optString("email").trim(), first = in.optString("firstName").trim(), password = in.optString("password");
        if (email.isEmpty() || first.isEmpty() || password.isEmpty()) return Reply.error(400, 1000, "email, firstName and password are required");
        if (!EMAIL.matcher(email).matches()) return Reply.error(400, 1001, "invalid email");
        if (s.byEmail(email) != null) return Reply.error(400, 1002, "email already registered");
        if (password.length() < 6) return Reply.error(400, 1003, "password shorter than 6 characters");
        User u = s.newUser(email, password, first, in.optString("lastName").trim());
        u.device = in.optString("device");
        for (User other : s.users.values()) if (other != u && other.coupon.equalsIgnoreCase(in.optString("couponCode"))) u.referrer = other.id;
        JSONObject json = s.user(u, u);
        Store.put(json, "fbiduser", u.fbId);
        return Reply.json(201, Store.o("user", json));
    }

    /** 1004: unknown email or wrong password. A valid Facebook token in "fbToken" links that account. */
    Reply signIn(Call c) throws Exception {
        JSONObject in = c.json().optJSONObject("user");
        User u = in == null ? null : s.byEmail(in.optString("email").trim());
        if (u == null || u.password == null || !u.password.equals(in.optString("password"))) return Reply.error(400, 1004, "wrong email or password");
        String[] account = s.facebook.get(in.optString("fbToken"));
        if (account != null) link(u, account[0]);
        return Reply.json(200, Store.o("user", s.user(u, u)));
    }

    Reply forgotPassword(Call c) throws Exception {
        JSONObject in = c.json().optJSONObject("user");
        String email = in == null ? "" : in.optString("email").trim();
        if (s.byEmail(email) == null) return Reply.error(400, 1004, "No account uses " + email + ".");
        // This stub sends no email: it only checks that the address belongs to a user and then
        // returns the message saying instructions were sent.
        return Reply.json(200, Store.o("developerMessage", "We sent instructions to reset your password to " + email + "."));
    }

    /** Finds the user of a Facebook account, or creates one (isUserCreated). 400 for a token the server does not know. */
    Reply facebookLogin(Call c) throws Exception {
        // Tokens are looked up only in the facebook map filled in beforehand; this stub never
        // contacts Facebook to check a token.
        String[] account = s.facebook.get(c.json().optString("fbToken"));
        if (account == null) return Reply.error(400, 1006, "invalid Facebook token");
        User u = s.byFacebookId(account[0]);
        if (u == null && account[1] != null) u = s.byEmail(account[1]);
        boolean created = u == null;
        if (created) u = s.newUser(account[1], null, account[2], account[3]);
        u.fbId = account[0];
        JSONObject json = s.user(u, u);
        Store.put(json, "user_id", u.id);
        Store.put(json, "isUserCreated", created);
        return Reply.json(201, json);
    }

    Reply get(Call c) {
        return Reply.json(200, Store.o("user", s.user(s.user(c.id(0)), c.user)));
    }

    User self(Call c) {
        if (c.id(0) != c.user.id) throw Reply.error(403, 0, "not your account");
        return c.user;
    }

    /** 1001: invalid or taken email, 1005: password too short. */
    Reply update(Call c) throws Exception {
        User u = self(c);
        JSONObject in = c.json().optJSONObject("user");
        if (in == null) return Reply.error(400, 1000, "user expected");
        String email = in.optString("email", u.email).trim(), password = in.optString("password", null);
        User holder = s.byEmail(email);
        if (in.has("email") && (!EMAIL.matcher(email).matches() || (holder != null && holder != u))) return Reply.error(400, 1001, "email invalid or taken");
        if (password != null && password.length() < 6) return Reply.error(400, 1005, "password shorter than 6 characters");
        if (in.has("email")) u.email = email;
        if (password != null) u.password = password;
        u.first = in.optString("firstName", u.first);
        u.last = in.optString("lastName", u.last);
        return Reply.json(202, Store.o("user", s.user(u, u)));
    }

    /** Connects a Facebook account; 400 when it belongs to another user and merge is false. */
    Reply connectFacebook(Call c) throws Exception {
        User u = self(c);
        JSONObject in = c.json();
        String[] account = s.facebook.get(in.optString("fbToken"));
        if (account == null) return Reply.error(400, 1006, "invalid Facebook token");
        User other = s.byFacebookId(account[0]);
        if (other != null && other != u && !in.optBoolean("merge")) return Reply.error(400, 1007, "Facebook account used by another user");
        link(u, account[0]);
        return Reply.json(200, Store.o("user", s.user(u, u)));
    }

    /** Gives u the Facebook id; a user that had it is merged into u. */
    void link(User u, String fbId) {
        User other = s.byFacebookId(fbId);
        if (other != null && other != u) replace(other, u, null);
        u.fbId = fbId;
    }

    /** Moves what old has (in one album, or everywhere with album null) over to u; everywhere also removes old. */
    void replace(User old, User u, Album only) {
        for (Album a : s.albums.values()) {
            if (only != null && a != only) continue;
            Member m = a.members.remove(old.id);
            if (m != null && !a.members.containsKey(u.id)) a.members.put(u.id, m);
        }
        for (Item it : s.items.values()) if (it.owner == old && (only == null || it.album == only)) it.owner = u;
        if (only != null) return;
        for (Comment cm : s.comments.values()) if (cm.user == old) cm.user = u;
        for (Like l : s.likes.values()) if (l.user == old) l.user = u;
        for (Long friend : old.friends) {
            s.users.get(friend).friends.remove(old.id);
            if (friend != u.id) {
                u.friends.add(friend);
                s.users.get(friend).friends.add(u.id);
            }
        }
        s.users.remove(old.id);
    }

    /** The invited account ("email:key" of the link) hands its place in the album to the caller. */
    Reply replaceUser(Call c) throws Exception {
        JSONObject in = c.json();
        String token = in.optJSONObject("user") == null ? "" : in.optJSONObject("user").optString("key");
        int colon = token.indexOf(':');
        User old = colon < 0 ? null : s.byEmail(token.substring(0, colon));
        if (old == null || !old.key.equals(token.substring(colon + 1))) return Reply.error(404, 0, "unknown user");
        Album a = s.album(Long.parseLong(in.optJSONObject("album").optString("id")));
        if (old != c.user) replace(old, c.user, a);
        return Reply.json(202, new JSONObject());
    }

    /** A base64 JPEG in the multipart field "file", or {"facebook":"true"} for the Facebook picture. */
    Reply photo(Call c) throws Exception {
        User u = self(c);
        byte[] photo;
        if (c.isMultipart()) {
            byte[] file = c.parts().get("file");
            if (file == null) return Reply.error(400, 0, "file expected");
            photo = Base64.getMimeDecoder().decode(file);
        } else {
            photo = u.fbId.isEmpty() ? null : picture(u.fbId);
            if (photo == null) return Reply.error(400, 0, "no Facebook picture");
        }
        u.photo = photo;
        u.photoVersion++;
        return Reply.json(200, Store.o("user", Store.o("thumb", s.thumb(u))));
    }

    byte[] picture(String fbId) {
        for (String token : s.facebook.keySet()) if (s.facebook.get(token)[0].equals(fbId)) return s.facebookPictures.get(token);
        return null;
    }
}
