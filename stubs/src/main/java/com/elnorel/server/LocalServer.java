// A local stand-in for the app's REST server (the real one can't be had): every endpoint the app
// calls, doing the work in memory, plus the S3 calls of the video upload and the images it serves.
// Listens on 127.0.0.1 only. Run: java -cp <stubs classes>:<android-all jar> com.elnorel.server.LocalServer <port>
package com.elnorel.server;

import com.elnorel.server.Store.Item;
import com.elnorel.server.Store.User;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sun.misc.Unsafe;

public class LocalServer {

    final Store store = new Store();
    final S3 s3 = new S3();
    final Users users = new Users(store);
    final Albums albums = new Albums(store, s3);
    final Social social = new Social(store);
    HttpServer http;
    ExecutorService executor;
    byte[] anonymous;

    /** Starts the server on the port given (default 8080) and prints the port it listens on. */
    public static void main(String[] args) throws IOException {
        int port = new LocalServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local REST server listening on http://127.0.0.1:" + port + "/ (port " + port + ")");
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        anonymous = Store.plain(Color.LIGHT_GRAY, 100);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "local-rest-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return getPort();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base address for the app's setting elnorel.api.base, e.g. "http://127.0.0.1:8080/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // for tests: what only a test may do

    /** Creates a user as sign-up does and returns its API key (for "Authorization: ApiKey email:key"). */
    public String createUser(String email, String password, String firstName, String lastName) {
        synchronized (store) {
            return store.newUser(email, password, firstName, lastName).key;
        }
    }

    public long getUserId(String email) {
        synchronized (store) {
            return store.byEmail(email).id;
        }
    }

    /** The devices registered for push by the user: device id to registration id. */
    public Map<String, String> getDevices(String email) {
        synchronized (store) {
            return new HashMap<>(store.byEmail(email).devices);
        }
    }

    /** Sets a paid or role flag: isAppCustomer, isPhotographyCustomer, isPhotographer, isWasPhotographyGuest, isPhotographyGuest. */
    public void setFlag(String email, String flag, boolean value) {
        synchronized (store) {
            User u = store.byEmail(email);
            if (value) u.flags.add(flag);
            else u.flags.remove(flag);
        }
    }

    /** True when the user asked not to be asked for more photos of the album (GET albums/{id}/no_more/). */
    public boolean saidNoMore(long albumId, String email) {
        synchronized (store) {
            return store.album(albumId).noMore.contains(store.byEmail(email).id);
        }
    }

    /** Makes a Facebook access token valid for a Facebook profile (Facebook can't be asked here); picture may be null. */
    public void addFacebookAccount(String token, String fbId, String email, String firstName, String lastName, byte[] picture) {
        synchronized (store) {
            store.facebook.put(token, new String[] {fbId, email, firstName, lastName});
            store.facebookPictures.put(token, picture);
        }
    }

    // requests

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            if (call.path.startsWith("/s3/")) {
                reply = s3.handle(call);
            } else {
                synchronized (store) {
                    store.base = call.base();
                    reply = route(call);
                }
            }
        } catch (Reply r) {
            reply = r;
        } catch (JSONException | ClassCastException | NumberFormatException e) {
            reply = Reply.error(400, 0, "malformed request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, 0, String.valueOf(e));
        }
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) putExact(exchange.getResponseHeaders(), header.getKey(), header.getValue());
        boolean empty = reply.body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    /**
     * Sets a header with its name as given. The JDK's Headers would send "ETag" as "Etag", and the
     * S3 client of the video upload looks it up case-sensitively; so the name goes straight into
     * the headers' map.
     */
    @SuppressWarnings("unchecked")
    static void putExact(Headers headers, String name, String value) {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Unsafe unsafe = (Unsafe) field.get(null);
            Object map = unsafe.getObject(headers, unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
            ((Map<String, List<String>>) map).put(name, List.of(value));
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.set(name, value);
        }
    }

    Reply route(Call c) throws Exception {
        if (c.path.startsWith("/media/") || c.path.equals("/img/anon.png")) return media(c);
        if (!c.path.startsWith("/api/")) return Reply.error(404, 0, "not found");
        switch (c.route) {
            case "POST users/": return users.signUp(c);
            case "POST login/": return users.signIn(c);
            case "POST users/forgot_password/": return users.forgotPassword(c);
            case "POST facebook_login/": return users.facebookLogin(c);
            case "GET settings/": return Reply.json(200, settings());
        }
        c.user = authenticate(c.header("Authorization"));
        switch (c.route) {
            case "GET users/me/": return Reply.json(200, Store.o("user", store.user(c.user, c.user)));
            case "GET users/#/": return users.get(c);
            case "PUT users/#/": return users.update(c);
            case "PATCH users/#/": return users.connectFacebook(c);
            case "POST users/#/photo/": return users.photo(c);
            case "PUT users/replace/": return users.replaceUser(c);
            case "GET albums/": return albums.list(c);
            case "POST albums/": return albums.create(c);
            case "GET albums/#/": return albums.get(c);
            case "PUT albums/#/": return albums.update(c);
            case "DELETE albums/#/": return albums.delete(c);
            case "GET albums/#/no_more/": return albums.noMore(c);
            case "GET albums/#/members/": return albums.members(c);
            case "GET albums/#/collage/": return albums.collage(c);
            case "POST albums/join/": return albums.joinByCode(c);
            case "PUT albums/leave/": return albums.leave(c);
            case "PUT albums/kick_out/": return albums.kickOut(c);
            case "PUT album_notifications/#/": return albums.notifications(c);
            case "GET album_items/#/": return albums.items(c);
            case "POST photos/": return albums.uploadPhoto(c);
            case "GET photos/#/": return albums.single(c, Store.PICTURE);
            case "DELETE photos/#/": return albums.deleteItem(c, Store.PICTURE);
            case "PUT photos/#/rotate/": return albums.rotate(c);
            case "PUT photos/hide/": return albums.mark(c, Store.PICTURE, "hide");
            case "PUT photos/unhide/": return albums.mark(c, Store.PICTURE, "unhide");
            case "PUT photos/approve/": return albums.mark(c, Store.PICTURE, "approve");
            case "POST videos/": return albums.createVideo(c);
            case "GET videos/#/": return albums.single(c, Store.VIDEO);
            case "DELETE videos/#/": return albums.deleteItem(c, Store.VIDEO);
            case "PUT videos/hide/": return albums.mark(c, Store.VIDEO, "hide");
            case "PUT videos/unhide/": return albums.mark(c, Store.VIDEO, "unhide");
            case "POST copy_to_album/": return albums.copy(c);
            case "GET uploaded_items/": return albums.uploaded(c);
            case "GET comments/": return albums.comments(c);
            case "POST comments/": return albums.addComment(c);
            case "DELETE comments/#/": return albums.deleteComment(c);
            case "GET likes/": return albums.likers(c);
            case "POST likes/": return albums.like(c);
            case "DELETE likes/#/": return albums.unlike(c);
            case "GET friends/": return social.friends(c);
            case "POST friends/add/": return social.addFriends(c);
            case "DELETE friends/#/": return social.removeFriend(c);
            case "GET newsfeed/": return social.feed(c);
            case "GET newsfeed/unseen/": return social.unseen(c);
            case "GET notifications/": return social.notifications(c);
            case "POST devices/": return social.registerDevice(c);
            case "POST contacts/import/": return social.importContacts(c);
            default: return Reply.error(404, 0, "no endpoint " + c.route);
        }
    }

    /** "ApiKey <email or Facebook id>:<key>", else 401. */
    User authenticate(String header) {
        int colon = header == null ? -1 : header.lastIndexOf(':');
        if (header != null && header.startsWith("ApiKey ") && colon > 7) {
            String name = header.substring(7, colon), key = header.substring(colon + 1);
            for (User u : store.users.values()) {
                if (u.key.equals(key) && (name.equalsIgnoreCase(u.email) || name.equals(u.fbId))) return u;
            }
        }
        throw Reply.error(401, 0, "not authenticated");
    }

    /** The client settings the app's ElnorelAPI.Settings reads. */
    JSONObject settings() {
        String web = store.base.substring(0, store.base.length() - 1);
        return Store.o("serverUrl", web, "baseUrl", web, "sharePath", "/share/", "autoRefresh", true, "optionButton", true,
                "jpegQuality", 0.9, "pictureSizeFactor", 1.0, "videoBitRate", 3000, "maxVideoDuration", 60,
                "videoWarningDelay", 50, "latestVersionCode", 0, "ratePromptAfterStarts", 0);
    }

    /** /img/anon.png, /media/users/{id}.jpg, /media/photos/{id}/{thumb|medium|full}.jpg, /media/videos/{id}/thumb.jpg, /media/albums/{id}/collage.jpg */
    Reply media(Call c) throws IOException {
        if (c.path.equals("/img/anon.png")) return new Reply(200, anonymous, "image/png");
        String[] p = c.path.split("[/.]");
        try {
            long id = Long.parseLong(p[3]);
            switch (p[2]) {
                case "users":
                    User u = store.user(id);
                    if (u.photo != null) return new Reply(200, Store.render(u.photo, 0, 200), "image/jpeg");
                    break;
                case "photos":
                    Item photo = store.item(id, Store.PICTURE);
                    return new Reply(200, Store.render(photo.data, photo.rotation, p[4].equals("thumb") ? 200 : p[4].equals("medium") ? 800 : 0), "image/jpeg");
                case "videos":
                    return new Reply(200, store.item(id, Store.VIDEO).data, "image/jpeg");
                case "albums":
                    if (!albums.photos(store.album(id)).isEmpty()) return new Reply(200, Store.collage(albums.photos(store.album(id))), "image/jpeg");
            }
        } catch (RuntimeException e) {
            // a malformed path is not found like any other
        }
        return Reply.error(404, 0, "not found");
    }
}
