/*
 * Part of the stand-in for the app's HTTP APIs, which runs on this machine's loopback
 * (127.0.0.1) for the tests and the start: the media feed (onMediaBackendBiz). It keeps the rows
 * users post or share, the likes, shares and comments per link and the notices to a row's owner,
 * and answers the timeline, comment, like/share list, notice and metadata calls from them.
 * Row ids are byte arrays in JSON; the app sends them back as "[49, 50]" (Arrays.toString).
 */
package com.jalrolix.standin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Feeds {
    static final class Row {
        long id;
        String actor;
        String action;
        String url;
        String status;
        Object tags;
        long stamp;
    }

    static final class Link {
        Map<String, Object> content;
        final Set<String> likes = new LinkedHashSet<String>();
        final List<String> shares = new ArrayList<String>();
        final List<Row> comments = new ArrayList<Row>();
    }

    static final class Notice {
        long id;
        String owner;
        String actor;
        String action;
        String url;
        long feedRow;
        long stamp;
        boolean read;
    }

    private final Accounts accounts;
    private final StarRooms officials;
    private final List<Row> rows = new ArrayList<Row>();
    private final Map<String, Link> links = new HashMap<String, Link>();
    private final List<Notice> notices = new ArrayList<Notice>();
    private final Map<String, Set<String>> unfollowed = new HashMap<String, Set<String>>();
    private long nextId = 1;

    Feeds(Accounts accounts, StarRooms officials) {
        this.accounts = accounts;
        this.officials = officials;
    }

    /** The official account of that id, or null: its posts carry user_type 2 and its name. */
    StarRooms.Entry official(String id) {
        StarRooms.Entry e = officials.get(id);
        return e != null && e.official ? e : null;
    }

    static List<Object> rowIdJson(long id) {
        List<Object> bytes = new ArrayList<Object>();
        for (byte b : Long.toString(id).getBytes(StandardCharsets.US_ASCII)) {
            bytes.add((int) b);
        }
        return bytes;
    }

    /** Reads "[49, 50]", "12" or "" (none: -1). */
    static long parseRowId(String s) {
        if (s == null || s.trim().isEmpty() || s.trim().equals("null")) {
            return -1;
        }
        s = s.trim();
        try {
            if (s.startsWith("[")) {
                StringBuilder digits = new StringBuilder();
                for (String part : s.substring(1, s.length() - 1).split(",")) {
                    if (!part.trim().isEmpty()) {
                        digits.append((char) Integer.parseInt(part.trim()));
                    }
                }
                return Long.parseLong(digits.toString());
            }
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private Map<String, Object> userInfo(String number) {
        StarRooms.Entry official = official(number);
        if (official != null) {
            return Json.obj("msisdn", number, "name", official.name, "avatar", "", "user_type", 2, "stateMocha", 0);
        }
        Map<String, Object> p = accounts.profileOf(number);
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        u.put("msisdn", number);
        u.put("name", p.get("name") == null ? number : p.get("name"));
        u.put("avatar", p.get("lavatar") == null ? "0" : p.get("lavatar")); // "0": no avatar, as lavatar
        u.put("user_type", 0);
        u.put("stateMocha", accounts.isUser(number) ? 1 : 0);
        return u;
    }

    /** A content built from the link alone: its host as site and title, the link as url. */
    static Map<String, Object> metadata(String url) {
        String host = url;
        try {
            URI u = new URI(url.contains("://") ? url : "http://" + url);
            if (u.getHost() != null) {
                host = u.getHost();
            }
        } catch (Exception ignored) {
        }
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        c.put("item_type", "news");
        c.put("url", url);
        c.put("item_name", host);
        c.put("site", host);
        c.put("description", url);
        c.put("img_url", "");
        return c;
    }

    private Link link(String url) {
        Link l = links.get(url);
        if (l == null) {
            l = new Link();
            l.content = metadata(url);
            links.put(url, l);
        }
        return l;
    }

    private Map<String, Object> content(Link l, String url) {
        Map<String, Object> c = new LinkedHashMap<String, Object>(l.content);
        c.put("url", url);
        c.put("like", l.likes.size());
        c.put("share", l.shares.size());
        c.put("comment", l.comments.size());
        return c;
    }

    private Map<String, Object> rowJson(Row r, String viewer, long now) {
        Link l = link(r.url);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("userInfo", userInfo(r.actor));
        m.put("status", r.status == null ? "" : r.status);
        m.put("content", content(l, r.url));
        m.put("stamp", r.stamp);
        m.put("row_id", rowIdJson(r.id));
        m.put("action_type", r.action);
        m.put("tags", r.tags instanceof List ? r.tags : new ArrayList<Object>());
        m.put("current_time", now);
        m.put("isLike", l.likes.contains(viewer) ? 1 : 0);
        m.put("isShare", l.shares.contains(viewer) ? 1 : 0);
        return m;
    }

    private Row findRow(long id) {
        for (Row r : rows) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    private void notifyOwner(String url, String actor, String action) {
        Set<String> owners = new HashSet<String>();
        for (Row r : rows) {
            if (r.url.equals(url) && ("POST".equals(r.action) || "SHARE".equals(r.action)) && !r.actor.equals(actor)) {
                if (owners.add(r.actor)) {
                    Notice n = new Notice();
                    n.id = nextId++;
                    n.owner = r.actor;
                    n.actor = actor;
                    n.action = action;
                    n.url = url;
                    n.feedRow = r.id;
                    n.stamp = System.currentTimeMillis();
                    notices.add(n);
                }
            }
        }
    }

    /** actionApp/v2: POST, EDIT, DELETE, LIKE, UNLIKE, SHARE, COMMENT. Returns the reply code. */
    synchronized int action(String actor, String action, String url, String contentJson, String status, String rowId, String tagsJson) {
        if (url == null || url.isEmpty() || action == null) {
            return 400;
        }
        Link l = link(url);
        Map<String, Object> content = Json.parseObject(contentJson);
        if (content != null && ("POST".equals(action) || "SHARE".equals(action))) {
            Map<String, Object> merged = new LinkedHashMap<String, Object>(l.content);
            merged.putAll(content);
            merged.remove("like");
            merged.remove("share");
            merged.remove("comment");
            l.content = merged;
        }
        Object tags = Json.parse(tagsJson);
        long now = System.currentTimeMillis();
        if ("POST".equals(action) || "SHARE".equals(action)) {
            Row r = new Row();
            r.id = nextId++;
            r.actor = actor;
            r.action = action;
            r.url = url;
            r.status = status;
            r.tags = tags;
            r.stamp = now;
            rows.add(r);
            if ("SHARE".equals(action)) {
                l.shares.add(actor);
                notifyOwner(url, actor, action);
            }
            return 200;
        }
        if ("EDIT".equals(action) || "DELETE".equals(action)) {
            Row target = findRow(parseRowId(rowId));
            if (target == null) {
                for (Row r : rows) {
                    if (r.url.equals(url) && r.actor.equals(actor)) {
                        target = r;
                    }
                }
            }
            if (target == null || !target.actor.equals(actor)) {
                return 404;
            }
            if ("DELETE".equals(action)) {
                rows.remove(target);
                if ("SHARE".equals(target.action)) {
                    l.shares.remove(actor);
                }
            } else {
                target.status = status;
                target.tags = tags;
            }
            return 200;
        }
        if ("LIKE".equals(action)) {
            if (l.likes.add(actor)) {
                notifyOwner(url, actor, action);
            }
            return 200;
        }
        if ("UNLIKE".equals(action)) {
            l.likes.remove(actor);
            return 200;
        }
        if ("COMMENT".equals(action)) {
            Row c = new Row();
            c.id = nextId++;
            c.actor = actor;
            c.action = action;
            c.url = url;
            c.status = status;
            c.tags = tags;
            c.stamp = now;
            l.comments.add(c);
            notifyOwner(url, actor, action);
            return 200;
        }
        return 400;
    }

    private static void page(List<Row> newestFirst, long rowStart, int num, List<Row> out) {
        boolean started = rowStart < 0;
        for (Row r : newestFirst) {
            if (!started) {
                if (r.id == rowStart) {
                    started = true;
                }
                continue;
            }
            if (out.size() >= num) {
                break;
            }
            out.add(r);
        }
    }

    private List<Row> newestFirst(List<Row> in) {
        List<Row> out = new ArrayList<Row>(in);
        java.util.Collections.reverse(out);
        return out;
    }

    /** Home timeline: the viewer's rows and those of the numbers in the viewer's address book and the official accounts the viewer follows. */
    synchronized Map<String, Object> home(String viewer, String rowStart, int num) {
        Set<String> friends = new HashSet<String>(accounts.addressBookOf(viewer));
        for (Row r : rows) {
            if (official(r.actor) != null && accounts.roomMembersOf(r.actor).contains(viewer)) {
                friends.add(r.actor);
            }
        }
        Set<String> hidden = unfollowed.get(viewer);
        List<Row> visible = new ArrayList<Row>();
        for (Row r : newestFirst(rows)) {
            if (r.actor.equals(viewer) || (friends.contains(r.actor) && (hidden == null || !hidden.contains(r.actor))
                    && shown(viewer, r))) {
                visible.add(r);
            }
        }
        return rowsReply(visible, viewer, rowStart, num);
    }

    synchronized Map<String, Object> userTimeline(String viewer, String friend, String rowStart, int num) {
        List<Row> visible = new ArrayList<Row>();
        for (Row r : newestFirst(rows)) {
            if (r.actor.equals(friend)) {
                visible.add(r);
            }
        }
        return rowsReply(visible, viewer, rowStart, num);
    }

    /** The friend's rows by page number (from 1), num per page. */
    synchronized Map<String, Object> userTimelinePage(String viewer, String friend, int page, int num) {
        List<Row> visible = new ArrayList<Row>();
        int skip = Math.max(0, page - 1) * num;
        for (Row r : newestFirst(rows)) {
            if (r.actor.equals(friend) && skip-- <= 0) {
                visible.add(r);
            }
        }
        return rowsReply(visible, viewer, "", num);
    }

    synchronized Map<String, Object> detail(String viewer, String rowId) {
        List<Row> one = new ArrayList<Row>();
        long id = parseRowId(rowId);
        for (Notice n : notices) {
            if (n.id == id) {
                id = n.feedRow;
            }
        }
        Row r = findRow(id);
        if (r != null) {
            one.add(r);
        }
        return rowsReply(one, viewer, "", 1);
    }

    private Map<String, Object> rowsReply(List<Row> visible, String viewer, String rowStart, int num) {
        List<Row> page = new ArrayList<Row>();
        page(visible, parseRowId(rowStart), num <= 0 ? 10 : num, page);
        long now = System.currentTimeMillis();
        List<Object> data = new ArrayList<Object>();
        for (Row r : page) {
            data.add(rowJson(r, viewer, now));
        }
        return Json.obj("code", 200, "timeserver", now, "data", data);
    }

    private Map<String, Object> actionJson(Row c) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("row_id", rowIdJson(c.id));
        m.put("stamp", c.stamp);
        m.put("status", c.status == null ? "" : c.status);
        m.put("tags", c.tags instanceof List ? c.tags : new ArrayList<Object>());
        m.put("userInfo", userInfo(c.actor));
        return m;
    }

    synchronized Map<String, Object> comments(String viewer, String url, String rowStart, int num) {
        Link l = link(url);
        List<Row> page = new ArrayList<Row>();
        page(newestFirst(l.comments), parseRowId(rowStart), num <= 0 ? 10 : num, page);
        List<Object> list = new ArrayList<Object>();
        for (Row c : page) {
            list.add(actionJson(c));
        }
        List<Object> likers = new ArrayList<Object>();
        for (String n : l.likes) {
            likers.add(userInfo(n));
        }
        return Json.obj("code", 200, "timeserver", System.currentTimeMillis(), "listComment", list, "userLike", likers,
                "isLike", l.likes.contains(viewer) ? 1 : 0, "total", l.likes.size());
    }

    synchronized Map<String, Object> actioners(String url, boolean likes, int offset, int limit) {
        Link l = link(url);
        List<String> all = likes ? new ArrayList<String>(l.likes) : new ArrayList<String>(new LinkedHashSet<String>(l.shares));
        List<Object> out = new ArrayList<Object>();
        for (int i = Math.max(0, offset); i < all.size() && out.size() < (limit <= 0 ? 10 : limit); i++) {
            out.add(userInfo(all.get(i)));
        }
        return Json.obj("code", 200, "timeserver", System.currentTimeMillis(), "actioners", out, "total", all.size());
    }

    synchronized Map<String, Object> likeSummary(String viewer, String url) {
        Link l = link(url);
        List<Object> likers = new ArrayList<Object>();
        for (String n : l.likes) {
            likers.add(userInfo(n));
        }
        return Json.obj("code", 200, "isLike", l.likes.contains(viewer) ? 1 : 0, "total", l.likes.size(), "userLike", likers);
    }

    synchronized int unreadNotices(String owner) {
        int n = 0;
        for (Notice x : notices) {
            if (x.owner.equals(owner) && !x.read) {
                n++;
            }
        }
        return n;
    }

    synchronized Map<String, Object> notices(String owner, String rowStart, int num) {
        List<Notice> mine = new ArrayList<Notice>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (notices.get(i).owner.equals(owner)) {
                mine.add(notices.get(i));
            }
        }
        long start = parseRowId(rowStart);
        boolean started = start < 0;
        List<Object> out = new ArrayList<Object>();
        for (Notice n : mine) {
            if (!started) {
                started = n.id == start;
                continue;
            }
            if (out.size() >= (num <= 0 ? 10 : num)) {
                break;
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("action_type", n.action);
            m.put("msisdn", n.actor);
            m.put("userInfo", userInfo(n.actor));
            m.put("row_id", rowIdJson(n.id));
            m.put("stamp", n.stamp);
            m.put("feed_id", rowIdJson(n.feedRow));
            m.put("content", content(link(n.url), n.url));
            m.put("isActive", n.read ? 0 : 1);
            out.add(m);
        }
        return Json.obj("code", 200, "timeserver", System.currentTimeMillis(), "notifies", out, "total", unreadNotices(owner));
    }

    /** Marks the owner's notices read (one by row id, or all). */
    synchronized void resetNotices(String owner, String rowId) {
        long id = parseRowId(rowId);
        for (Notice n : notices) {
            if (n.owner.equals(owner) && (id < 0 || n.id == id)) {
                n.read = true;
            }
        }
    }

    synchronized void unfollow(String who, String friend) {
        Set<String> s = unfollowed.get(who);
        if (s == null) {
            s = new HashSet<String>();
            unfollowed.put(who, s);
        }
        s.add(friend);
    }

    private final Map<String, Set<String>> hiddenSources = new HashMap<String, Set<String>>();

    private Set<String> hidden(String viewer) {
        Set<String> h = hiddenSources.get(viewer);
        if (h == null) {
            h = new HashSet<String>();
            hiddenSources.put(viewer, h);
        }
        return h;
    }

    /**
     * The content types (item_type) or sites of the stored links, each with the viewer's status
     * (1 shown, 0 hidden).
     */
    synchronized Map<String, Object> sources(String viewer, boolean types) {
        Set<String> names = new java.util.TreeSet<String>();
        for (Link l : links.values()) {
            Object v = l.content.get(types ? "item_type" : "site");
            if (v != null && !String.valueOf(v).isEmpty()) {
                names.add(String.valueOf(v));
            }
        }
        List<Object> data = new ArrayList<Object>();
        long k = 1;
        for (String n : names) {
            String key = (types ? "type:" : "site:") + n;
            data.add(Json.obj("name", n, "row_id", rowIdJson(k++), "status", hidden(viewer).contains(key) ? 0 : 1,
                    "url", types ? "" : n));
        }
        return Json.obj("code", 200, "data", data);
    }

    /** Shows (status 1) or hides (0) a content type or site in the viewer's home timeline. */
    synchronized void setSource(String viewer, boolean type, String name, int status) {
        String key = (type ? "type:" : "site:") + name;
        if (status == 0) {
            hidden(viewer).add(key);
        } else {
            hidden(viewer).remove(key);
        }
    }

    private boolean shown(String viewer, Row r) {
        Set<String> h = hiddenSources.get(viewer);
        if (h == null || h.isEmpty()) {
            return true;
        }
        Map<String, Object> c = link(r.url).content;
        return !h.contains("type:" + c.get("item_type")) && !h.contains("site:" + c.get("site"));
    }

    /** The actor's newest post or share as the viewer sees it (JSON), or null. */
    synchronized String latestRowJson(String actor, String viewer) {
        for (Row r : newestFirst(rows)) {
            if (r.actor.equals(actor)) {
                return shown(viewer, r) ? Json.write(rowJson(r, viewer, System.currentTimeMillis())) : null;
            }
        }
        return null;
    }

    /** Rows the number posted or shared, newest first (for tests). */
    synchronized List<String> rowsOf(String number) {
        List<String> out = new ArrayList<String>();
        for (Row r : newestFirst(rows)) {
            if (r.actor.equals(number)) {
                out.add(r.action + " " + r.url + (r.status == null ? "" : " " + r.status));
            }
        }
        return out;
    }
}
