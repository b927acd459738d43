// In-memory state of the stand-in marketplace API: seeded from the data file, then changed by what the app sends.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Store {

    /** A category or a location; both are trees. */
    static final class Tree {
        String id, name;
        Double lat, lng;
        Tree parent;
        final List<Tree> children = new ArrayList<>();

        boolean within(Tree ancestor) {
            for (Tree t = this; t != null; t = t.parent) if (t == ancestor) return true;
            return false;
        }
    }

    static final class User {
        String id, email, password, nickname, alias, tagline, phone, address;
        byte[] photo, cover;
        final Set<String> followees = new LinkedHashSet<>();
        final LinkedHashSet<String> watchlist = new LinkedHashSet<>();
    }

    static final class Ad {
        String id, userId, email, contactName, phone, title, description, adType, priceType, amount, address;
        String categoryId, locationId;
        Double lat, lng;
        long created, start, end;
        int views;
        /** Picture ids served by this server, or outside picture URLs as sent. */
        final List<String> pictures = new ArrayList<>();
        final Map<String, String> attributes = new LinkedHashMap<>();
        /** Other simple ad:* elements the app sent, kept by local name. */
        final Map<String, String> extra = new LinkedHashMap<>();
    }

    static final class Message {
        String id, senderId, senderName, direction, text;
        long time;
    }

    static final class Conversation {
        String id, adId, subject, ownerId, replierId, replierEmail, replierName;
        final List<Message> messages = new ArrayList<>();
        int unreadOwner, unreadReplier;
        final Set<String> hiddenFor = new HashSet<>();
    }

    final String currency;
    final long adLifetime;
    final Map<String, Tree> categories = new LinkedHashMap<>(), locations = new LinkedHashMap<>();
    final List<Tree> categoryRoots = new ArrayList<>(), locationRoots = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Ad> ads = new LinkedHashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** Flags sent on ads: ad id, email, reason, comment. */
    final List<String[]> flags = new ArrayList<>();
    /** Push registrations: token -> device id, user id. */
    final Map<String, String[]> pushTokens = new LinkedHashMap<>();
    /** Pushes sent to each token and not yet taken by its device: message, meta (JSON). */
    final Map<String, List<String[]>> pushes = new LinkedHashMap<>();
    /** Device status per user and device: "user/device" -> ACTIVE or INACTIVE. */
    final Map<String, String> devices = new LinkedHashMap<>();
    Element settings;
    final Map<String, String> reasons = new LinkedHashMap<>();
    /** Post-ad metadata "value" objects by category id, "" for the one that applies everywhere. */
    final Map<String, JsonObject> metadata = new HashMap<>();
    final Map<String, Element> features = new HashMap<>();
    /** How many of the next picture uploads fail (set by a test, see StubServer). */
    int busyUploads;
    private long nextId = 9000;

    Store(File dataFile) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setCoalescing(true);
        Element root = f.newDocumentBuilder().parse(dataFile).getDocumentElement();
        currency = root.getAttribute("currency");
        adLifetime = Long.parseLong(root.getAttribute("ad-days")) * 24 * 3600 * 1000L;
        for (Element e : kids(first(root, "categories"), "category")) categoryRoots.add(tree(e, null, categories));
        for (Element e : kids(first(root, "locations"), "location")) locationRoots.add(tree(e, null, locations));
        settings(first(root, "settings"));
        for (Element e : kids(first(root, "report-reasons"), "reason")) reasons.put(e.getAttribute("id"), e.getAttribute("name"));
        for (Element e : kids(root, "metadata")) metadata.put(e.getAttribute("category"), new JsonParser().parse(e.getTextContent()).getAsJsonObject());
        for (Element e : kids(root, "features")) features.put(e.getAttribute("category"), e);
        for (Element e : kids(first(root, "users"), "user")) {
            User u = new User();
            u.id = e.getAttribute("id");
            u.email = e.getAttribute("email");
            u.password = e.getAttribute("password");
            u.nickname = e.getAttribute("nickname");
            u.phone = e.getAttribute("phone");
            u.tagline = e.getAttribute("tagline");
            for (String id : e.getAttribute("follows").split(",")) if (!id.isEmpty()) u.followees.add(id);
            users.put(u.id, u);
        }
        long now = System.currentTimeMillis();
        for (Element e : kids(first(root, "ads"), "ad")) {
            Ad a = new Ad();
            a.id = e.getAttribute("id");
            User owner = users.get(e.getAttribute("user"));
            a.userId = owner.id;
            a.email = owner.email;
            a.contactName = owner.nickname;
            a.phone = owner.phone;
            a.categoryId = e.getAttribute("category");
            a.locationId = e.getAttribute("location");
            a.adType = e.getAttribute("type");
            if (e.hasAttribute("address")) a.address = e.getAttribute("address");
            String price = e.getAttribute("price");
            a.priceType = price.isEmpty() ? "PLEASE_CONTACT" : "0".equals(price) ? "FREE" : "SPECIFIED_AMOUNT";
            a.amount = "SPECIFIED_AMOUNT".equals(a.priceType) ? price : null;
            // Seed times count back from server start, so every start dates the seed ads afresh.
            a.created = a.start = now - Long.parseLong(e.getAttribute("hours-ago")) * 3600 * 1000L;
            a.end = a.start + adLifetime;
            a.views = Integer.parseInt(e.getAttribute("views"));
            a.title = first(e, "title").getTextContent();
            a.description = first(e, "description").getTextContent();
            for (Element at : kids(e, "attribute")) a.attributes.put(at.getAttribute("name"), at.getTextContent());
            for (Element p : kids(e, "picture")) a.pictures.add(picture(p.getAttribute("color")));
            ads.put(a.id, a);
        }
    }

    /** Takes the settings document in the data file's form: the seed's, or one that a test sends. */
    void settings(Element e) throws IOException {
        settings = e;
        for (Element p : kids(e, "promotion")) p.setAttribute("picture", picture(p.getAttribute("color")));
    }

    private static Tree tree(Element e, Tree parent, Map<String, Tree> index) {
        Tree t = new Tree();
        t.id = e.getAttribute("id");
        t.name = e.getAttribute("name");
        if (e.hasAttribute("lat")) {
            t.lat = Double.valueOf(e.getAttribute("lat"));
            t.lng = Double.valueOf(e.getAttribute("lng"));
        }
        t.parent = parent;
        index.put(t.id, t);
        for (Element c : kids(e, e.getTagName())) t.children.add(tree(c, t, index));
        return t;
    }

    static List<Element> kids(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(((Element) n).getTagName())) list.add((Element) n);
        return list;
    }

    static Element first(Element parent, String name) {
        List<Element> list = kids(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    String newId() {
        return String.valueOf(++nextId);
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return token;
    }

    /** A user by id or by email (any case). */
    User user(String idOrEmail) {
        if (idOrEmail == null) return null;
        User u = users.get(idOrEmail);
        if (u != null) return u;
        for (User v : users.values()) if (v.email.equalsIgnoreCase(idOrEmail)) return v;
        return null;
    }

    /** Stores picture bytes and returns the new picture id. */
    String addPicture(byte[] jpeg) {
        String id = newId();
        pictures.put(id, jpeg);
        return id;
    }

    /** Draws a small one-colour JPEG for seed data and stores it. */
    private String picture(String color) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return addPicture(out.toByteArray());
    }

    /** The merged post-ad metadata value for a category: the general one with the nearest category's entries laid over it. */
    JsonObject metadataFor(String categoryId) {
        JsonObject value = metadata.containsKey("") ? metadata.get("").deepCopy() : new JsonObject();
        for (Tree t = categories.get(categoryId); t != null; t = t.parent) {
            if (metadata.containsKey(t.id)) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : metadata.get(t.id).entrySet()) value.add(e.getKey(), e.getValue());
                break;
            }
        }
        return value;
    }

    /** The promotion options of the nearest category that has some, or null. */
    Element featuresFor(String categoryId) {
        for (Tree t = categories.get(categoryId); t != null; t = t.parent) if (features.containsKey(t.id)) return features.get(t.id);
        return null;
    }
}
