// Stand-in for the marketplace API, run on this machine: answers the app's requests from one data file and what the app sends.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubserver.Store.Ad;
import stubserver.Store.Conversation;
import stubserver.Store.Message;
import stubserver.Store.Tree;
import stubserver.Store.User;

/**
 * Each request path starts with the host the app wrote (NetworkManager's "marketplace.api" setting
 * puts it there), e.g. /api.example/api/ads?q=bike; the profile host is told apart by its first
 * label, since it shares paths with the others. Answers are the XML or JSON documents the app's
 * parsers read; failures are the API's api-base-error document.
 *
 * Run: java stubserver.StubServer PORT DATAFILE (0 picks a free port). It prints its base URL and
 * stops when its standard input ends.
 */
public final class StubServer implements HttpHandler {

    /** The schema base of the API's namespaces, as the app's namespace context gives them. */
    private static final String NS = new com.ebay.kijiji.network.EBayAPINamespaceContext().getNamespaceURI("ad").replace("ad/v1", "");
    private static final String NAMESPACES = ns("ad", "ad") + ns("types", "types") + ns("cat", "category") + ns("loc", "location")
            + ns("pic", "picture") + ns("attr", "attribute") + ns("feature", "feature");
    /** Picture size names with the size number in the picture URLs. */
    private static final String[][] SIZES = {{"thumbnail", "14"}, {"teaser", "18"}, {"normal", "18"}, {"large", "19"}, {"extraLarge", "20"}, {"srpd", "18"}};

    private static HttpServer server;
    private static ExecutorService executor;

    private final Store store;
    private final String base;

    private StubServer(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    /** Starts the server on the loopback address and returns its base URL, e.g. http://127.0.0.1:8080. */
    public static synchronized String start(int port, String dataFile) throws Exception {
        stop();
        Store store = new Store(new File(dataFile));
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://" + s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort();
        s.createContext("/", new StubServer(store, base));
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(Integer.parseInt(args[0]), args[1]));
        System.out.flush();
        while (System.in.read() != -1) {
            // runs until the caller closes our input, or dies
        }
        stop();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A failure answered with the error document. */
    private static final class Fail extends RuntimeException {
        final int code;
        /** The ad field the failure is about (its name without prefix), or null. */
        String field;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Req {
        final String method, host, path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        Matcher m;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            String first = p.substring(1).split("/", 2)[0];
            host = first.contains(".") ? first : "";
            p = p.substring(host.isEmpty() ? 0 : host.length() + 1);
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            query = pairs(ex.getRequestURI().getRawQuery());
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
        }

        boolean is(String method, String regex) {
            m = Pattern.compile(regex).matcher(path);
            return this.method.equals(method) && m.matches();
        }

        String group(int i) {
            return m.group(i);
        }

        String param(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        int intParam(String name, int fallback) {
            return param(name) == null ? fallback : Integer.parseInt(param(name));
        }

        /** The requested page of a list: "page" counts from 0, "size" is the whole list unless given. */
        <T> List<T> slice(List<T> list) {
            int page = intParam("page", 0), size = intParam("size", Math.max(1, list.size()));
            return list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = f.field == null ? error(f.code, f.getMessage()) : fieldError(f.code, f.getMessage(), f.field);
        } catch (Exception e) {
            reply = error(e instanceof NumberFormatException ? 400 : 500, String.valueOf(e));
        }
        // Answers are computed from live data, so the app's HTTP cache must not reuse them unchecked.
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Reply xml(int code, CharSequence doc) {
        return new Reply(code, "application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + doc).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(JsonElement doc) {
        return new Reply(200, "application/json; charset=utf-8", doc.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty() {
        return new Reply(204, null, new byte[0]);
    }

    /** The API's error document, as EBayXMLParser.parseError reads it. */
    private static Reply error(int code, String message) {
        return xml(code, "<api-base-error http-status-code=\"" + code + "\"><api-errors><api-error><message>" + esc(message)
                + "</message></api-error></api-errors></api-base-error>");
    }

    /** The error document for one field of what the app sent: its field-xpath and message. */
    private static Reply fieldError(int code, String message, String field) {
        return xml(code, "<api-base-error http-status-code=\"" + code + "\"><api-field-errors><api-field-error><field-xpath>/" + esc(field)
                + "</field-xpath><api-errors><api-error><message>" + esc(message) + "</message></api-error></api-errors></api-field-error></api-field-errors></api-base-error>");
    }

    // ---------------------------------------------------------------- routes

    private Reply route(Req r) throws Exception {
        // Pictures and the settings file are plain files to the app: no credentials.
        if (r.is("GET", "/img/(\\d+)_\\d+\\.JPG")) return image(store.pictures.get(r.group(1)));
        if (r.is("GET", "/api/users/([^/]+)/files/(profilePic|coverImage)/\\w+")) {
            User u = found(store.user(r.group(1)), "User");
            return image("profilePic".equals(r.group(2)) ? u.photo : u.cover);
        }
        if (r.is("GET", "/mobile/apps/android/settings.xml")) return settings();
        if (r.is("PUT", "/mobile/apps/android/settings.xml")) {
            // Not an API call: a test sets another settings document, written as in the data file.
            store.settings(parseXml(r.body));
            return empty();
        }
        if (r.is("GET", "/v2/venues/search")) return venues(r);
        if (r.is("PUT", "/stub/busy-uploads")) {
            // Not an API call: a test has the next picture uploads fail as a busy server's do.
            store.busyUploads = Integer.parseInt(new String(r.body, StandardCharsets.UTF_8).trim());
            return empty();
        }
        // The push service's side, not the app's API: a device takes the pushes sent to its token.
        if (r.is("GET", "/push/([^/]+)")) return pushes(r.group(1));
        String auth = r.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) throw new Fail(401, "Application credentials are missing");

        if (r.host.startsWith("profile.")) {
            if (r.is("GET", "/api/ads")) return adsJson(r.param("adId"));
            if (r.is("GET", "/api/users")) return users(r, new ArrayList<>(store.users.values()), true);
            if (r.is("GET", "/api/users/([^/]+)/profile")) return json(profile(found(store.user(r.group(1)), "User"), me(r), false));
            if (r.is("POST", "/api/users/([^/]+)/profile")) return updateProfile(self(r, r.group(1)), r);
            if (r.is("POST", "/api/users/([^/]+)/files/(profilePic|coverImage)")) return upload(self(r, r.group(1)), r.group(2), r);
            if (r.is("GET", "/api/users/([^/]+)/(followees|followers)")) return users(r, follows(found(store.user(r.group(1)), "User"), r.group(2)), false);
            if (r.is("POST", "/api/users/([^/]+)/followees/([^/]+)")) return follow(self(r, r.group(1)), r.group(2), true);
            if (r.is("DELETE", "/api/users/([^/]+)/followees/([^/]+)")) return follow(self(r, r.group(1)), r.group(2), false);
        }
        if (r.is("GET", "/api/categories")) return categories(store.categoryRoots, true);
        if (r.is("GET", "/api/locations")) return locations();
        if (r.is("GET", "/api/ads/metadata/([^/]+)\\.json")) return metadata(r.group(1));
        if (r.is("GET", "/api/ads")) return search(r);
        if (r.is("GET", "/api/ads/([^/]+)")) return adDoc(200, found(store.ads.get(r.group(1)), "Ad"), false);
        if (r.is("DELETE", "/api/ads/([^/]+)")) return deleteAd(r, r.group(1));
        if (r.is("PUT", "/api/counters/ads/vip/([^/]+)")) return countView(found(store.ads.get(r.group(1)), "Ad"));
        if (r.is("GET", "/api/users/([^/]+)/ads")) return page(r, userAds(self(r, r.group(1))));
        if (r.is("POST", "/api/users/([^/]+)/ads")) return postAd(self(r, r.group(1)), null, r);
        if (r.is("PUT", "/api/users/([^/]+)/ads/([^/]+)")) return postAd(self(r, r.group(1)), r.group(2), r);
        if (r.is("GET", "/api/users/([^/]+)/watchlist")) return page(r, watchlist(self(r, r.group(1))));
        if (r.is("PUT", "/api/users/([^/]+)/watchlist/([^/]+)")) return watch(self(r, r.group(1)), r.group(2), true, r);
        if (r.is("DELETE", "/api/users/([^/]+)/watchlist/([^/]+)")) return watch(self(r, r.group(1)), r.group(2), false, r);
        if (r.is("POST", "/api/users/login")) return login(r);
        if (r.is("POST", "/api/users")) return register(r);
        if (r.is("POST", "/api/users/([^/]+)/forgotpassword")) {
            found(store.user(r.group(1)), "An account with this email");
            return empty();
        }
        if (r.is("GET", "/api/users/([^/]+)/conversations")) return conversations(self(r, r.group(1)), r);
        if (r.is("GET", "/api/users/([^/]+)/conversations/([^/]+)")) return readConversation(self(r, r.group(1)), r.group(2));
        if (r.is("DELETE", "/api/users/([^/]+)/conversations/([^/]+)")) {
            User me = self(r, r.group(1));
            conversation(me, r.group(2)).hiddenFor.add(me.id);
            return empty();
        }
        if (r.is("POST", "/api/replies/reply-to-ad-conversation")) return reply(r);
        if (r.is("GET", "/api/suggestions/ads")) return adSuggestions(r.param("q"));
        if (r.is("GET", "/api/suggestions/categories")) return categorySuggestions(r.param("q"));
        if (r.is("POST", "/api/pictures")) {
            if (store.busyUploads > 0) {
                store.busyUploads--;
                throw new Fail(503, "The picture service is busy");
            }
            return pictureDoc(store.addPicture(filePart(r)));
        }
        if (r.is("POST", "/api/notifications")) return registerPush(r);
        if (r.is("DELETE", "/api/notifications")) return removePush(r);
        if (r.is("GET", "/api/flags/ads/reasons")) return reasons();
        if (r.is("PUT", "/api/flags/ads/([^/]+)")) return flag(found(store.ads.get(r.group(1)), "Ad"), r);
        if (r.is("PUT", "/kpi/v1/users/([^/]+)/device/([^/]+)")) {
            store.devices.put(r.group(1) + "/" + r.group(2), text(parseXml(r.body), "device-status"));
            return empty();
        }
        throw new Fail(404, "No such resource: " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- users and login

    /** The signed-in user, from the X-ECG-Authorization-User header ("token=..."), or null. */
    private User me(Req r) {
        String h = r.headers.getFirst("X-ECG-Authorization-User");
        String id = h != null && h.startsWith("token=") ? store.tokens.get(h.substring(6)) : null;
        return id == null ? null : store.users.get(id);
    }

    /** The signed-in user; without one the request fails with 401. */
    private User signedIn(Req r) {
        User me = me(r);
        if (me == null) throw new Fail(401, "Please sign in again");
        return me;
    }

    /** The signed-in user, who must be the one named (by id or email) in the path. */
    private User self(Req r, String idOrEmail) {
        User me = signedIn(r);
        if (!me.id.equals(idOrEmail) && !me.email.equalsIgnoreCase(idOrEmail)) throw new Fail(403, "Not allowed for this user");
        return me;
    }

    private static <T> T found(T t, String what) {
        if (t == null) throw new Fail(404, what + " was not found");
        return t;
    }

    private Reply login(Req r) {
        Map<String, String> form = pairs(new String(r.body, StandardCharsets.UTF_8));
        User u = store.user(form.get("username"));
        if ("facebook".equals(form.get("rel"))) {
            // A sign-in service vouches for the user; this stand-in has no such service to ask.
            if (u == null) u = newUser(form.get("username"), null);
        } else if (u == null || u.password == null || !u.password.equals(form.get("password"))) {
            throw new Fail(400, "Invalid email or password");
        }
        return xml(200, "<user:user-logins " + ns("user", "user") + "><user:user-login><user:id>" + esc(u.id) + "</user:id><user:email>"
                + esc(u.email) + "</user:email><user:token>" + store.newToken(u) + "</user:token></user:user-login></user:user-logins>");
    }

    private Reply register(Req r) {
        Element x = parseXml(r.body);
        String email = text(x, "email"), password = text(x, "password");
        if (email == null || !email.contains("@")) throw new Fail(400, "Please enter a valid email address");
        if (password == null || password.isEmpty()) throw new Fail(400, "Please enter a password");
        if (store.user(email) != null) throw new Fail(409, "This email is already registered");
        User u = newUser(email, password);
        return xml(201, "<user:user " + ns("user", "user") + "><user:id>" + u.id + "</user:id><user:email>" + esc(u.email) + "</user:email></user:user>");
    }

    private User newUser(String email, String password) {
        if (email == null || email.isEmpty()) throw new Fail(400, "An email is needed");
        User u = new User();
        u.id = store.newId();
        u.email = email;
        u.password = password;
        u.nickname = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
        store.users.put(u.id, u);
        return u;
    }

    private JsonObject profile(User u, User viewer, boolean pictureAds) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        if (viewer == u) o.addProperty("email", u.email);
        o.addProperty("nickname", u.nickname);
        o.addProperty("alias", u.alias);
        o.addProperty("tagline", u.tagline);
        o.addProperty("phone", u.phone);
        o.addProperty("address", u.address);
        if (u.photo != null) o.addProperty("photoUrl", base + "/api/users/" + u.id + "/files/profilePic/small");
        if (u.cover != null) o.addProperty("coverImageUrl", base + "/api/users/" + u.id + "/files/coverImage/large");
        o.addProperty("followerCount", follows(u, "followers").size());
        o.addProperty("followeeCount", u.followees.size());
        o.addProperty("isFollowing", viewer != null && viewer.followees.contains(u.id));
        o.add("badgeTypes", new JsonArray());
        if (pictureAds) {
            JsonArray cached = new JsonArray();
            for (Ad a : userAds(u)) {
                if (a.pictures.isEmpty()) continue;
                JsonObject ad = new JsonObject();
                ad.addProperty("id", a.id);
                ad.add("pictures", picturesJson(a));
                cached.add(ad);
            }
            o.add("cachedAds", cached);
        }
        return o;
    }

    /** A page of users, as {"users": [...], "paging": {"numFound": "n"}}; the discovery list filters by nickname ("~part"). */
    private Reply users(Req r, List<User> list, boolean discover) {
        User me = me(r);
        if (discover && r.param("nickname") != null) {
            String part = r.param("nickname").replaceFirst("^~", "").toLowerCase();
            List<User> matching = new ArrayList<>();
            for (User u : list) if (u.nickname != null && u.nickname.toLowerCase().contains(part)) matching.add(u);
            list = matching;
        }
        final Map<User, Integer> followers = new HashMap<>();
        for (User u : list) followers.put(u, follows(u, "followers").size());
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return followers.get(b) - followers.get(a);
            }
        });
        JsonArray users = new JsonArray();
        for (User u : r.slice(list)) users.add(profile(u, me, "true".equals(r.param("fetchPictureAds"))));
        JsonObject paging = new JsonObject();
        paging.addProperty("numFound", String.valueOf(list.size()));
        JsonObject o = new JsonObject();
        o.add("users", users);
        o.add("paging", paging);
        return json(o);
    }

    private List<User> follows(User u, String which) {
        List<User> list = new ArrayList<>();
        if ("followees".equals(which)) {
            for (String id : u.followees) if (store.users.containsKey(id)) list.add(store.users.get(id));
        } else {
            for (User v : store.users.values()) if (v.followees.contains(u.id)) list.add(v);
        }
        return list;
    }

    /** Follows or unfollows; answers the user's followees as a bare array. */
    private Reply follow(User me, String targetId, boolean add) {
        User target = found(store.user(targetId), "User");
        if (target == me) throw new Fail(400, "You cannot follow yourself");
        if (add) me.followees.add(target.id);
        else me.followees.remove(target.id);
        JsonArray list = new JsonArray();
        for (User u : follows(me, "followees")) list.add(profile(u, me, false));
        return json(list);
    }

    private Reply updateProfile(User me, Req r) {
        JsonObject in = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        me.nickname = field(in, "nickname", me.nickname);
        me.alias = field(in, "alias", me.alias);
        me.tagline = field(in, "tagline", me.tagline);
        me.phone = field(in, "phone", me.phone);
        me.address = field(in, "address", me.address);
        return json(profile(me, me, false));
    }

    private static String field(JsonObject in, String name, String old) {
        return !in.has(name) ? old : in.get(name).isJsonNull() ? null : in.get(name).getAsString();
    }

    private Reply upload(User me, String kind, Req r) {
        if ("profilePic".equals(kind)) me.photo = filePart(r);
        else me.cover = filePart(r);
        return json(profile(me, me, false));
    }

    // ---------------------------------------------------------------- ads

    private Reply search(Req r) {
        List<Tree> cats = trees(store.categories, r.param("categoryId")), locs = trees(store.locations, r.param("locationId"));
        Set<String> userIds = r.param("userIds") == null ? null : new LinkedHashSet<>(Arrays.asList(r.param("userIds").split(",")));
        String[] words = r.param("q") == null ? new String[0] : r.param("q").toLowerCase().trim().split("\\s+");
        Double min = r.param("minPrice") == null ? null : Double.valueOf(r.param("minPrice"));
        Double max = r.param("maxPrice") == null ? null : Double.valueOf(r.param("maxPrice"));
        List<Ad> list = new ArrayList<>();
        for (Ad a : store.ads.values()) {
            if (cats != null && !under(store.categories.get(a.categoryId), cats)) continue;
            if (locs != null && !under(store.locations.get(a.locationId), locs)) continue;
            if (userIds != null && !userIds.contains(a.userId)) continue;
            if (r.param("adType") != null && !r.param("adType").equals(a.adType)) continue;
            if ("true".equals(r.param("pictureRequired")) && a.pictures.isEmpty()) continue;
            Double price = price(a);
            if ((min != null || max != null) && (price == null || (min != null && price < min) || (max != null && price > max))) continue;
            String text = (a.title + " " + a.description).toLowerCase();
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) list.add(a);
        }
        final String sort = r.param("sortType");
        Tree from = locs != null && !locs.isEmpty() ? locs.get(0) : store.locationRoots.get(0);
        final double lat = from.lat == null ? 0 : from.lat, lng = from.lng == null ? 0 : from.lng;
        Collections.sort(list, new Comparator<Ad>() {
            @Override
            public int compare(Ad a, Ad b) {
                if ("PRICE_ASCENDING".equals(sort) || "PRICE_DESCENDING".equals(sort)) {
                    Double pa = price(a), pb = price(b);
                    if (pa == null || pb == null) return pa == null ? (pb == null ? 0 : 1) : -1;
                    return "PRICE_ASCENDING".equals(sort) ? pa.compareTo(pb) : pb.compareTo(pa);
                }
                if ("DISTANCE_ASCENDING".equals(sort)) return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
                return Long.compare(b.start, a.start);
            }
        });
        return page(r, list);
    }

    private static List<Tree> trees(Map<String, Tree> index, String ids) {
        if (ids == null) return null;
        List<Tree> list = new ArrayList<>();
        for (String id : ids.split(",")) if (index.containsKey(id)) list.add(index.get(id));
        return list;
    }

    private static boolean under(Tree t, List<Tree> roots) {
        for (Tree root : roots) if (t != null && t.within(root)) return true;
        return false;
    }

    private static Double price(Ad a) {
        if ("FREE".equals(a.priceType)) return 0d;
        return a.amount == null ? null : Double.valueOf(a.amount);
    }

    private double distance(Ad a, double lat, double lng) {
        Double[] at = coordinates(a);
        return at[0] == null ? Double.MAX_VALUE : distance(lat, lng, at[0], at[1]);
    }

    /** Where the ad is: its own latitude and longitude, each falling back to its location's. */
    private Double[] coordinates(Ad a) {
        Tree loc = store.locations.get(a.locationId);
        return new Double[]{a.lat != null ? a.lat : loc != null ? loc.lat : null, a.lng != null ? a.lng : loc != null ? loc.lng : null};
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        return Math.hypot(lat2 - lat1, (lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)));
    }

    private List<Ad> userAds(User u) {
        List<Ad> list = new ArrayList<>();
        for (Ad a : store.ads.values()) if (a.userId.equals(u.id)) list.add(a);
        Collections.sort(list, new Comparator<Ad>() {
            @Override
            public int compare(Ad a, Ad b) {
                return Long.compare(b.start, a.start);
            }
        });
        return list;
    }

    private List<Ad> watchlist(User u) {
        List<Ad> list = new ArrayList<>();
        for (String id : u.watchlist) if (store.ads.containsKey(id)) list.add(0, store.ads.get(id));
        return list;
    }

    private Reply watch(User me, String adId, boolean add, Req r) {
        if (add) me.watchlist.add(found(store.ads.get(adId), "Ad").id);
        else me.watchlist.remove(adId);
        return page(r, watchlist(me));
    }

    /** One page of ads as the ads document (ad:ads with types:paging/types:numFound). */
    private Reply page(Req r, List<Ad> list) {
        StringBuilder b = new StringBuilder("<ad:ads ").append(NAMESPACES).append("><types:paging><types:numFound>").append(list.size())
                .append("</types:numFound></types:paging>");
        for (Ad a : r.slice(list)) ad(b, a, "", false);
        return xml(200, b.append("</ad:ads>"));
    }

    private Reply adDoc(int code, Ad a, boolean options) {
        StringBuilder b = new StringBuilder();
        ad(b, a, " " + NAMESPACES, options);
        return xml(code, b);
    }

    /** One ad:ad element as EBayAdParser reads it; options adds the category's paid promotion options. */
    private void ad(StringBuilder b, Ad a, String rootAttributes, boolean options) {
        b.append("<ad:ad").append(rootAttributes).append(" id=\"").append(esc(a.id)).append("\"><ad:price>");
        if (a.amount != null) b.append("<types:currency-iso-code><types:value>").append(esc(store.currency)).append("</types:value></types:currency-iso-code>");
        el(b, "types:amount", a.amount);
        b.append("<types:price-type><types:value>").append(a.priceType == null ? "PLEASE_CONTACT" : esc(a.priceType)).append("</types:value></types:price-type></ad:price>");
        if (a.adType != null) b.append("<ad:ad-type><types:value>").append(esc(a.adType)).append("</types:value></ad:ad-type>");
        el(b, "ad:title", a.title);
        el(b, "ad:description", a.description);
        Tree loc = store.locations.get(a.locationId);
        Double[] at = coordinates(a);
        b.append("<ad:ad-address>");
        el(b, "types:full-address", a.address);
        if (at[0] != null) {
            el(b, "types:latitude", String.valueOf(at[0]));
            el(b, "types:longitude", String.valueOf(at[1]));
        }
        b.append("</ad:ad-address>");
        el(b, "ad:user-id", a.userId);
        el(b, "ad:email", a.email);
        el(b, "ad:poster-contact-name", a.contactName);
        el(b, "ad:phone", a.phone);
        el(b, "ad:view-ad-count", String.valueOf(a.views));
        el(b, "ad:creation-date-time", date(a.created));
        el(b, "ad:start-date-time", date(a.start));
        el(b, "ad:end-date-time", date(a.end));
        for (Map.Entry<String, String> e : a.extra.entrySet()) el(b, "ad:" + e.getKey(), e.getValue());
        Tree cat = store.categories.get(a.categoryId);
        if (cat != null) category(b, cat, false);
        if (loc != null) location(b.append("<loc:locations>"), loc, false).append("</loc:locations>");
        b.append("<ad:link rel=\"self\" href=\"").append(esc(base + "/api/ads/" + a.id)).append("\"/>");
        b.append("<ad:link rel=\"self-public-website\" href=\"").append(esc(publicLink(a))).append("\"/>");
        if (!a.pictures.isEmpty()) {
            b.append("<pic:pictures>");
            for (String p : a.pictures) picture(b.append("<pic:picture>"), p).append("</pic:picture>");
            b.append("</pic:pictures>");
        }
        if (!a.attributes.isEmpty()) {
            b.append("<attr:attributes>");
            for (Map.Entry<String, String> e : a.attributes.entrySet()) {
                String[] labels = attributeLabels(a.categoryId, e.getKey(), e.getValue());
                b.append("<attr:attribute name=\"").append(esc(e.getKey())).append("\" localized-label=\"").append(esc(labels[0]))
                        .append("\"><attr:value localized-label=\"").append(esc(labels[1])).append("\">").append(esc(e.getValue()))
                        .append("</attr:value><attr:search-value>").append(esc(e.getValue())).append("</attr:search-value></attr:attribute>");
            }
            b.append("</attr:attributes>");
        }
        Element features = options ? store.featuresFor(a.categoryId) : null;
        if (features != null) {
            // Offered only: no order call exists, so no ad becomes paid through this server.
            b.append("<feature:features>");
            for (Element f : Store.kids(features, "feature")) {
                b.append("<feature:feature-group name=\"").append(esc(f.getAttribute("name"))).append("\">");
                for (Element o : Store.kids(f, "option")) {
                    b.append("<feature:feature-option id=\"").append(esc(o.getAttribute("id"))).append("\"><feature:duration>").append(esc(o.getAttribute("days")))
                            .append("</feature:duration><feature:price>").append(esc(o.getAttribute("price"))).append("</feature:price></feature:feature-option>");
                }
                b.append("</feature:feature-group>");
            }
            b.append("</feature:features>");
        }
        b.append("</ad:ad>");
    }

    /** The labels of an attribute and of its value, from the category's post-ad metadata; the raw name and value where it has none. */
    private String[] attributeLabels(String categoryId, String name, String value) {
        String[] labels = {name, value};
        JsonObject attributes = store.metadataFor(categoryId).getAsJsonObject("attributes");
        if (attributes == null || !attributes.has("attribute")) return labels;
        for (JsonElement e : attributes.getAsJsonArray("attribute")) {
            JsonObject at = e.getAsJsonObject();
            if (!name.equals(at.get("name").getAsString())) continue;
            labels[0] = at.get("localized-label").getAsString();
            if (at.has("supported-value")) {
                for (JsonElement v : at.getAsJsonArray("supported-value")) {
                    if (value.equals(v.getAsJsonObject().get("value").getAsString())) labels[1] = v.getAsJsonObject().get("localized-label").getAsString();
                }
            }
        }
        return labels;
    }

    private StringBuilder picture(StringBuilder b, String picture) {
        for (String[] size : SIZES) b.append("<pic:link rel=\"").append(size[0]).append("\" href=\"").append(esc(pictureUrl(picture, size[1]))).append("\"/>");
        return b;
    }

    private String pictureUrl(String picture, String size) {
        return picture.startsWith("http") ? picture : base + "/img/" + picture + "_" + size + ".JPG";
    }

    /** A picture link sent by the app: one of ours by its id, any other kept as sent. */
    private String pictureRef(String href) {
        Matcher m = Pattern.compile("/img/(\\d+)_\\d+\\.JPG$").matcher(href);
        return m.find() && store.pictures.containsKey(m.group(1)) ? m.group(1) : href;
    }

    private JsonObject picturesJson(Ad a) {
        JsonArray pictures = new JsonArray();
        for (String p : a.pictures) {
            JsonArray links = new JsonArray();
            for (String[] size : SIZES) links.add(link(size[0], pictureUrl(p, size[1])));
            JsonObject picture = new JsonObject();
            picture.add("link", links);
            pictures.add(picture);
        }
        JsonObject o = new JsonObject();
        o.add("picture", pictures);
        return o;
    }

    /** The ad's page on the public website, in the link form that EBayDeeplinkManager opens. */
    private static String publicLink(Ad a) {
        return "https://www.marketplace.example/ad?adId=" + a.id;
    }

    /** Ads by id, in the JSON form that EBayAdParser.parseJSONAdList reads. */
    private Reply adsJson(String ids) {
        JsonArray list = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Ad a = store.ads.get(id.trim());
            if (a == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.add("email", value(a.email));
            o.add("title", value(a.title));
            o.add("user-id", value(a.userId));
            o.add("description", value(a.description == null ? "" : a.description));
            o.add("creation-date-time", value(date(a.created)));
            o.add("start-date-time", value(date(a.start)));
            o.add("end-date-time", value(date(a.end)));
            o.add("view-ad-count", value(String.valueOf(a.views)));
            JsonObject price = new JsonObject();
            if (a.amount != null) price.add("currency-iso-code", value(store.currency));
            if (a.amount != null) price.add("amount", value(a.amount));
            price.add("price-type", wrap(value(a.priceType == null ? "PLEASE_CONTACT" : a.priceType)));
            o.add("price", price);
            Tree cat = store.categories.get(a.categoryId), loc = store.locations.get(a.locationId);
            if (cat != null) {
                JsonObject c = new JsonObject();
                c.addProperty("id", cat.id);
                c.add("id-name", value(idName(cat)));
                o.add("category", c);
            }
            if (loc != null) {
                JsonObject l = new JsonObject();
                l.addProperty("id", loc.id);
                l.add("id-name", value(idName(loc)));
                l.add("localized-name", value(loc.name));
                if (loc.lat != null) {
                    l.add("latitude", wrap(new com.google.gson.JsonPrimitive(loc.lat)));
                    l.add("longitude", wrap(new com.google.gson.JsonPrimitive(loc.lng)));
                }
                JsonObject locations = l.deepCopy();
                locations.add("location", l);
                o.add("locations", locations);
            }
            JsonArray links = new JsonArray();
            links.add(link("self", base + "/api/ads/" + a.id));
            links.add(link("self-public-website", publicLink(a)));
            o.add("link", links);
            if (!a.pictures.isEmpty()) o.add("pictures", picturesJson(a));
            list.add(o);
        }
        JsonObject doc = new JsonObject();
        doc.add("ads", list);
        return json(doc);
    }

    private Reply postAd(User me, String adId, Req r) {
        Ad a;
        if (adId == null) {
            a = new Ad();
            a.id = store.newId();
            a.userId = me.id;
            a.email = me.email;
            a.contactName = me.nickname;
            a.phone = me.phone;
            a.adType = "OFFERED";
            a.created = a.start = System.currentTimeMillis();
            a.end = a.start + store.adLifetime;
        } else {
            a = found(store.ads.get(adId), "Ad");
            if (!a.userId.equals(me.id)) throw new Fail(403, "This is not your ad");
        }
        Ad edited = readAd(a, parseXml(r.body));
        if (edited.title == null || edited.title.isEmpty()) throw new Fail(400, "Please enter a title");
        if (!store.categories.containsKey(edited.categoryId)) throw new Fail(400, "Please choose a category");
        if (edited.locationId == null) edited.locationId = store.locationRoots.get(0).id;
        if (!store.locations.containsKey(edited.locationId)) throw new Fail(400, "Please choose a location");
        checkDependents(edited);
        store.ads.put(edited.id, edited);
        return adDoc(adId == null ? 201 : 200, edited, true);
    }

    /** A copy of the ad with the fields of an ad document sent by the app (post-ad form or edited ad) laid over it. */
    private Ad readAd(Ad old, Element x) {
        Ad a = new Ad();
        a.id = old.id;
        a.userId = old.userId;
        a.email = old.email;
        a.contactName = old.contactName;
        a.phone = old.phone;
        a.title = old.title;
        a.description = old.description;
        a.adType = old.adType;
        a.priceType = old.priceType;
        a.amount = old.amount;
        a.address = old.address;
        a.categoryId = old.categoryId;
        a.locationId = old.locationId;
        a.lat = old.lat;
        a.lng = old.lng;
        a.created = old.created;
        a.start = old.start;
        a.end = old.end;
        a.views = old.views;
        a.pictures.addAll(old.pictures);
        a.attributes.putAll(old.attributes);
        a.extra.putAll(old.extra);
        for (Node n = x.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            String value = e.getTextContent().trim();
            switch (local(e)) {
                case "email": a.email = value; break;
                case "category": a.categoryId = e.getAttribute("id"); break;
                case "title": a.title = value; break;
                case "description": a.description = value; break;
                case "ad-type": a.adType = value; break;
                case "phone": a.phone = value; break;
                case "poster-contact-name": a.contactName = value; break;
                case "full-address": a.address = value; break;
                case "price":
                    a.amount = text(e, "amount");
                    a.priceType = text(e, "price-type") != null ? text(e, "price-type") : a.amount != null ? "SPECIFIED_AMOUNT" : "PLEASE_CONTACT";
                    if (!"SPECIFIED_AMOUNT".equals(a.priceType)) a.amount = null;
                    else if (a.amount == null) throw new Fail(400, "Please enter a price");
                    else Double.valueOf(a.amount);
                    break;
                case "ad-address":
                    a.address = text(e, "full-address");
                    a.lat = coordinate(text(e, "latitude"));
                    a.lng = coordinate(text(e, "longitude"));
                    break;
                case "locations":
                    Element l = find(e, "location");
                    if (l != null) a.locationId = l.getAttribute("id");
                    break;
                case "pictures":
                    a.pictures.clear();
                    for (Node p = e.getFirstChild(); p != null; p = p.getNextSibling()) {
                        Element link = p instanceof Element ? find((Element) p, "link") : null;
                        if (link != null) a.pictures.add(pictureRef(link.getAttribute("href")));
                    }
                    break;
                case "attributes":
                    a.attributes.clear();
                    for (Node at = e.getFirstChild(); at != null; at = at.getNextSibling()) {
                        if (at instanceof Element && text((Element) at, "value") != null) a.attributes.put(((Element) at).getAttribute("name"), text((Element) at, "value"));
                    }
                    break;
                default: a.extra.put(local(e), value);
            }
        }
        return a;
    }

    /** An attribute that depends on another takes only the values the metadata lists for the other's value. */
    private void checkDependents(Ad a) {
        JsonObject deps = store.metadataFor(a.categoryId).getAsJsonObject("dependent-attributes");
        if (deps == null) return;
        for (JsonElement d : deps.getAsJsonArray("dependent-attribute")) {
            String parent = a.attributes.get(d.getAsJsonObject().get("name").getAsString()), name = d.getAsJsonObject().get("dependent-name").getAsString();
            if (parent == null || a.attributes.get(name) == null) continue;
            for (JsonElement s : d.getAsJsonObject().getAsJsonArray("dependent-supported-value")) {
                if (!parent.equals(s.getAsJsonObject().getAsJsonObject("supported-value").get("value").getAsString())) continue;
                boolean listed = false;
                for (JsonElement v : s.getAsJsonObject().getAsJsonObject("dependent-attribute").getAsJsonArray("supported-value")) {
                    listed |= a.attributes.get(name).equals(v.getAsJsonObject().get("value").getAsString());
                }
                if (listed) continue;
                String label = attributeLabels(a.categoryId, d.getAsJsonObject().get("name").getAsString(), parent)[0];
                Fail f = new Fail(400, "Not offered for this " + label.toLowerCase());
                f.field = name;
                throw f;
            }
        }
    }

    private static Double coordinate(String s) {
        Double d = s == null || s.isEmpty() ? null : Double.valueOf(s);
        return d == null || d == 0 ? null : d;
    }

    private Reply deleteAd(Req r, String adId) {
        User me = signedIn(r);
        Ad a = found(store.ads.get(adId), "Ad");
        if (!a.userId.equals(me.id)) throw new Fail(403, "This is not your ad");
        store.ads.remove(adId);
        return empty();
    }

    private Reply countView(Ad a) {
        a.views++;
        return xml(200, "<counter:ad-counter " + ns("counter", "counter") + " id=\"" + esc(a.id) + "\"><counter:value>" + a.views + "</counter:value></counter:ad-counter>");
    }

    private Reply metadata(String categoryId) {
        found(store.categories.get(categoryId), "Category");
        JsonObject ad = new JsonObject();
        ad.add("value", store.metadataFor(categoryId));
        JsonObject doc = new JsonObject();
        doc.add("{" + NS + "ad/v1}ad", ad);
        return json(doc);
    }

    private Reply pictureDoc(String id) {
        StringBuilder b = new StringBuilder("<pic:picture ").append(ns("pic", "picture")).append(">");
        return xml(201, picture(b, id).append("</pic:picture>"));
    }

    private Reply image(byte[] jpeg) {
        return new Reply(200, "image/jpeg", found(jpeg, "Picture"));
    }

    private Reply flag(Ad a, Req r) {
        Element x = parseXml(r.body);
        String reason = text(x, "reason");
        if (!store.reasons.containsKey(reason)) throw new Fail(400, "Please choose a reason");
        String email = text(x, "email");
        if (email == null || !email.contains("@")) throw new Fail(400, "Please enter a valid email address");
        store.flags.add(new String[]{a.id, email, reason, text(x, "comment")});
        return empty();
    }

    // ---------------------------------------------------------------- trees, settings, suggestions

    private Reply categories(List<Tree> list, boolean deep) {
        StringBuilder b = new StringBuilder("<cat:categories ").append(ns("cat", "category")).append(">");
        for (Tree t : list) category(b, t, deep);
        return xml(200, b.append("</cat:categories>"));
    }

    private static StringBuilder category(StringBuilder b, Tree t, boolean deep) {
        b.append("<cat:category id=\"").append(esc(t.id)).append("\"><cat:id-name>").append(esc(idName(t))).append("</cat:id-name><cat:localized-name>")
                .append(esc(t.name)).append("</cat:localized-name>");
        if (deep) {
            b.append("<cat:children-count>").append(t.children.size()).append("</cat:children-count>");
            for (Tree c : t.children) category(b, c, true);
        }
        return b.append("</cat:category>");
    }

    private Reply locations() {
        StringBuilder b = new StringBuilder("<loc:locations ").append(ns("loc", "location")).append(">");
        for (Tree t : store.locationRoots) location(b, t, true);
        return xml(200, b.append("</loc:locations>"));
    }

    private static StringBuilder location(StringBuilder b, Tree t, boolean deep) {
        b.append("<loc:location id=\"").append(esc(t.id)).append("\"><loc:id-name>").append(esc(idName(t))).append("</loc:id-name><loc:localized-name>")
                .append(esc(t.name)).append("</loc:localized-name>");
        if (t.lat != null) b.append("<loc:longitude>").append(t.lng).append("</loc:longitude><loc:latitude>").append(t.lat).append("</loc:latitude>");
        if (deep) for (Tree c : t.children) location(b, c, true);
        return b.append("</loc:location>");
    }

    /** The app shows id-names and looks locations up by them (the root "Singapore"), so they are the names. */
    private static String idName(Tree t) {
        return t.name;
    }

    private Reply settings() {
        Element s = store.settings;
        StringBuilder b = new StringBuilder("<app:app ").append(ns("app", "application")).append("><app:manifest>");
        el(b, "app:version", s.getAttribute("version"));
        b.append("<app:update>");
        el(b, "app:mandatory", s.getAttribute("mandatory"));
        el(b, "app:download-link", s.getAttribute("download-link"));
        el(b, "app:alert-message", s.getAttribute("alert-message"));
        b.append("</app:update></app:manifest><app:promotions>");
        for (Element p : Store.kids(s, "promotion")) {
            b.append("<app:promotion spaceid=\"").append(esc(p.getAttribute("spaceid"))).append("\">");
            el(b, "app:promotion-url", p.getAttribute("url"));
            el(b, "app:promotion-image", pictureUrl(p.getAttribute("picture"), "20"));
            b.append("</app:promotion>");
        }
        return xml(200, b.append("</app:promotions></app:app>"));
    }

    private Reply reasons() {
        StringBuilder b = new StringBuilder("<flag:flag-reasons ").append(ns("flag", "flag")).append(">");
        for (Map.Entry<String, String> e : store.reasons.entrySet()) {
            b.append("<flag:flag-reason><flag:id-name>").append(esc(e.getKey())).append("</flag:id-name><flag:localized-name>").append(esc(e.getValue()))
                    .append("</flag:localized-name></flag:flag-reason>");
        }
        return xml(200, b.append("</flag:flag-reasons>"));
    }

    /** Titles of ads that contain the typed text, most viewed first. */
    private Reply adSuggestions(String q) {
        List<Ad> list = new ArrayList<>(store.ads.values());
        Collections.sort(list, new Comparator<Ad>() {
            @Override
            public int compare(Ad a, Ad b) {
                return b.views - a.views;
            }
        });
        Set<String> keywords = new LinkedHashSet<>();
        for (Ad a : list) if (q != null && a.title.toLowerCase().contains(q.toLowerCase()) && keywords.size() < 10) keywords.add(a.title.toLowerCase());
        StringBuilder b = new StringBuilder("<sug:suggestions ").append(ns("sug", "suggestion")).append(">");
        for (String k : keywords) b.append("<sug:ad-search-suggestion><sug:keyword>").append(esc(k)).append("</sug:keyword></sug:ad-search-suggestion>");
        return xml(200, b.append("</sug:suggestions>"));
    }

    /** Categories whose name contains the typed text, then the categories of ads whose title does. */
    private Reply categorySuggestions(String q) {
        Set<Tree> found = new LinkedHashSet<>();
        String text = q == null ? null : q.toLowerCase();
        for (Tree t : store.categories.values()) if (text != null && t.parent != null && t.name.toLowerCase().contains(text)) found.add(t);
        for (Ad a : store.ads.values()) if (text != null && a.title.toLowerCase().contains(text)) found.add(store.categories.get(a.categoryId));
        return categories(new ArrayList<>(found), false);
    }

    /** The venue search: locations whose name contains the query (or all places), nearest to "ll" first. */
    private Reply venues(Req r) {
        String query = r.param("query") == null ? null : r.param("query").toLowerCase();
        List<Tree> list = new ArrayList<>();
        for (Tree t : store.locations.values()) {
            // Only the data file's locations are searched: with no query it returns every leaf
            // location that has coordinates, and with one, every location whose name contains it,
            // however far from ll. A public venue search instead returns real places near ll.
            if (t.lat != null && (query == null ? t.children.isEmpty() : t.name.toLowerCase().contains(query))) list.add(t);
        }
        if (r.param("ll") != null) {
            String[] ll = r.param("ll").split(",");
            final double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            Collections.sort(list, new Comparator<Tree>() {
                @Override
                public int compare(Tree a, Tree b) {
                    return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
                }
            });
        }
        JsonArray venues = new JsonArray();
        for (Tree t : list) {
            StringBuilder address = new StringBuilder(t.name);
            for (Tree p = t.parent; p != null; p = p.parent) address.append(", ").append(p.name);
            JsonObject location = new JsonObject();
            location.addProperty("lat", t.lat);
            location.addProperty("lng", t.lng);
            location.addProperty("address", address.toString());
            JsonObject venue = new JsonObject();
            venue.addProperty("id", t.id);
            venue.addProperty("name", t.name);
            venue.add("location", location);
            venues.add(venue);
        }
        JsonObject meta = new JsonObject(), response = new JsonObject(), doc = new JsonObject();
        meta.addProperty("code", 200);
        response.add("venues", venues);
        doc.add("meta", meta);
        doc.add("response", response);
        return json(doc);
    }

    // ---------------------------------------------------------------- conversations and push

    private Conversation conversation(User me, String id) {
        Conversation c = found(store.conversations.get(id), "Conversation");
        if (!me.id.equals(c.ownerId) && !me.id.equals(c.replierId)) throw new Fail(403, "Not your conversation");
        return c;
    }

    private Reply conversations(User me, Req r) {
        List<Conversation> list = new ArrayList<>();
        int unread = 0;
        for (Conversation c : store.conversations.values()) {
            if ((me.id.equals(c.ownerId) || me.id.equals(c.replierId)) && !c.hiddenFor.contains(me.id)) {
                list.add(c);
                if (unread(c, me) > 0) unread++;
            }
        }
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(b.messages.get(b.messages.size() - 1).time, a.messages.get(a.messages.size() - 1).time);
            }
        });
        StringBuilder b = new StringBuilder("<user:user-conversations ").append(ns("user", "user")).append(">");
        el(b, "user:total-unread-conversation-count", String.valueOf(unread));
        el(b, "user:total-conversation-count", String.valueOf(list.size()));
        for (Conversation c : r.slice(list)) conversation(b, c, me, "");
        return xml(200, b.append("</user:user-conversations>"));
    }

    private Reply readConversation(User me, String id) {
        Conversation c = conversation(me, id);
        StringBuilder b = new StringBuilder();
        conversation(b, c, me, " " + ns("user", "user"));
        if (me.id.equals(c.ownerId)) c.unreadOwner = 0;
        else c.unreadReplier = 0;
        return xml(200, b);
    }

    private static int unread(Conversation c, User me) {
        return me != null && me.id.equals(c.ownerId) ? c.unreadOwner : c.unreadReplier;
    }

    private void conversation(StringBuilder b, Conversation c, User viewer, String rootAttributes) {
        Ad a = store.ads.get(c.adId);
        User owner = store.users.get(c.ownerId);
        b.append("<user:user-conversation").append(rootAttributes).append(" uid=\"").append(esc(c.id)).append("\">");
        el(b, "user:ad-id", c.adId);
        el(b, "user:ad-subject", a != null ? a.title : c.subject);
        el(b, "user:ad-owner-id", c.ownerId);
        el(b, "user:ad-owner-email", owner.email);
        el(b, "user:ad-owner-name", owner.nickname);
        el(b, "user:ad-replier-id", c.replierId);
        el(b, "user:ad-replier-email", c.replierEmail);
        el(b, "user:ad-replier-name", c.replierName);
        if (a != null && !a.pictures.isEmpty()) el(b, "user:ad-first-img-url", pictureUrl(a.pictures.get(0), "18"));
        el(b, "user:num-unread-msg", String.valueOf(unread(c, viewer)));
        b.append("<user:user-messages>");
        // newest first, as the app reads them
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            Message m = c.messages.get(i);
            boolean answered = false;
            for (int j = i + 1; j < c.messages.size(); j++) answered |= !c.messages.get(j).direction.equals(m.direction);
            b.append("<user:user-message>");
            el(b, "user:message-id", m.id);
            el(b, "user:sender-id", m.senderId);
            el(b, "user:sender-name", m.senderName);
            el(b, "user:direction", m.direction);
            el(b, "user:msg-content", m.text);
            el(b, "user:answered", String.valueOf(answered));
            el(b, "user:post-time-stamp", date(m.time));
            b.append("</user:user-message>");
        }
        b.append("</user:user-messages></user:user-conversation>");
    }

    /** A reply: starts a conversation on an ad (no conversation id) or adds to one; answers the conversation. */
    private Reply reply(Req r) {
        User me = me(r);
        Element x = parseXml(r.body);
        String message = text(x, "reply-message"), conversationId = text(x, "conversation-id"), direction = text(x, "reply-direction");
        if (message == null || message.isEmpty()) throw new Fail(400, "Please enter a message");
        Conversation c;
        if (conversationId != null) {
            c = conversation(signedIn(r), conversationId);
        } else {
            Ad a = found(store.ads.get(text(x, "ad-id")), "Ad");
            String email = me != null ? me.email : text(x, "reply-email");
            if (email == null || email.isEmpty()) throw new Fail(400, "Please enter your email");
            User replier = me != null ? me : store.user(email);
            if (replier != null && replier.id.equals(a.userId)) throw new Fail(400, "This is your own ad");
            c = null;
            for (Conversation old : store.conversations.values()) if (old.adId.equals(a.id) && old.replierEmail.equalsIgnoreCase(email)) c = old;
            if (c == null) {
                c = new Conversation();
                c.id = store.newId();
                c.adId = a.id;
                c.subject = a.title;
                c.ownerId = a.userId;
                c.replierId = replier == null ? null : replier.id;
                c.replierEmail = email;
                c.replierName = text(x, "reply-username") != null ? text(x, "reply-username") : replier != null ? replier.nickname : email;
                store.conversations.put(c.id, c);
            }
            direction = "TO_OWNER";
        }
        boolean toOwner = !"TO_BUYER".equals(direction);
        if (me != null && !me.id.equals(toOwner ? c.replierId : c.ownerId)) throw new Fail(403, "Not your side of the conversation");
        Message m = new Message();
        m.id = store.newId();
        m.direction = toOwner ? "TO_OWNER" : "TO_BUYER";
        m.senderId = toOwner ? c.replierId : c.ownerId;
        m.senderName = toOwner ? c.replierName : store.users.get(c.ownerId).nickname;
        m.text = message;
        m.time = System.currentTimeMillis();
        c.messages.add(m);
        if (toOwner) c.unreadOwner++;
        else c.unreadReplier++;
        c.hiddenFor.clear();
        push(toOwner ? c.ownerId : c.replierId, message, c);
        StringBuilder b = new StringBuilder();
        conversation(b, c, me, " " + ns("user", "user"));
        return xml(201, b);
    }

    /** A chat push to each device the receiver registered, with the meta that GCMIntentService reads. */
    private void push(String userId, String message, Conversation c) {
        JsonObject meta = new JsonObject();
        meta.addProperty("action", "MESSAGE");
        meta.addProperty("conversation-id", c.id);
        meta.addProperty("ad-id", c.adId);
        for (Map.Entry<String, String[]> t : store.pushTokens.entrySet()) {
            if (userId == null || !userId.equals(t.getValue()[1])) continue;
            if (!store.pushes.containsKey(t.getKey())) store.pushes.put(t.getKey(), new ArrayList<String[]>());
            store.pushes.get(t.getKey()).add(new String[]{message, meta.toString()});
        }
    }

    private Reply pushes(String token) {
        JsonArray list = new JsonArray();
        List<String[]> sent = store.pushes.remove(token);
        for (String[] p : sent == null ? new ArrayList<String[]>() : sent) {
            JsonObject o = new JsonObject();
            o.addProperty("message", p[0]);
            o.addProperty("meta", p[1]);
            list.add(o);
        }
        return json(list);
    }

    private Reply registerPush(Req r) {
        Element x = parseXml(r.body);
        String token = text(x, "uuid"), userId = text(x, "user-id");
        if (token == null || token.isEmpty() || "null".equals(token)) throw new Fail(400, "A push token is needed");
        store.pushTokens.put(token, new String[]{text(x, "deviceid"), userId});
        return empty();
    }

    private Reply removePush(Req r) {
        User me = signedIn(r);
        for (java.util.Iterator<String[]> it = store.pushTokens.values().iterator(); it.hasNext(); ) if (me.id.equals(it.next()[1])) it.remove();
        return empty();
    }

    // ---------------------------------------------------------------- small helpers

    private static String ns(String prefix, String schema) {
        return " xmlns:" + prefix + "=\"" + NS + schema + "/v1\"";
    }

    private static void el(StringBuilder b, String name, String text) {
        if (text != null) b.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String date(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static JsonObject value(String v) {
        JsonObject o = new JsonObject();
        o.addProperty("value", v);
        return o;
    }

    private static JsonObject wrap(JsonElement v) {
        JsonObject o = new JsonObject();
        o.add("value", v);
        return o;
    }

    private static JsonObject link(String rel, String href) {
        JsonObject o = new JsonObject();
        o.addProperty("rel", rel);
        o.addProperty("href", href);
        return o;
    }

    /** name=value pairs joined by "&", URL-encoded (a query or a form body); none for null. */
    private static Map<String, String> pairs(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Reads an XML body by tag names (prefixes ignored), the way the app writes them. */
    private static Element parseXml(byte[] body) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setCoalescing(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new Fail(400, "The request body is not readable XML");
        }
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The first element at or under e with this local name. */
    private static Element find(Element e, String localName) {
        if (localName.equals(local(e))) return e;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element f = n instanceof Element ? find((Element) n, localName) : null;
            if (f != null) return f;
        }
        return null;
    }

    private static String text(Element e, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element f = n instanceof Element ? find((Element) n, localName) : null;
            if (f != null) return f.getTextContent().trim();
        }
        return null;
    }

    /** The file of a one-file multipart upload. */
    private static byte[] filePart(Req r) {
        String type = r.headers.getFirst("Content-Type");
        int i = type == null ? -1 : type.indexOf("boundary=");
        if (i < 0) throw new Fail(400, "Expected a file upload");
        byte[] end = ("\r\n--" + type.substring(i + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int from = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int to = from < 4 ? -1 : indexOf(r.body, end, from);
        if (to < 0) throw new Fail(400, "The upload holds no file");
        return Arrays.copyOfRange(r.body, from, to);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
