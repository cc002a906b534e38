/*
 * Stand-in for the app's chat server (XMPP, service "reeng"), running on this machine's loopback
 * (127.0.0.1) for the tests and the start. It speaks what smack 3.2.1 and the app's packet
 * stand-ins (stubs/org/jivesoftware, WIRE-FORMAT.md) send: stream without STARTTLS, SASL X-TOKEN
 * login by code (issued by the HTTP sign-up, see Accounts) or by token, resource binding and
 * session, result replies to the app's IQs (client_info, reeng:iq:gcm, ping, roster), group IQs,
 * and routing of messages and receipts to the account they are addressed to (<number>@reeng),
 * with the server's "received" acknowledgement back to the sender and an offline queue flushed
 * at the receiver's next available presence. Messages to an official account (<id>@offical.reeng)
 * stay in that account's inbox; an official account writes to a user with sendOfficialText.
 */
package com.jalrolix.standin;

import org.w3c.dom.Element;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatServer {
    public static final String SERVICE = "reeng";
    public static final String GROUP_HOST = "muc.reeng";
    public static final String BROADCAST_HOST = "broadcast.reeng";
    public static final String ROOM_HOST = "room.reeng";
    public static final String OFFICIAL_HOST = "offical.reeng";
    static final String DATA_NS = "urn:app:packet";

    private final Accounts accounts;
    private final AtomicInteger ids = new AtomicInteger();
    private final Set<Session> sessions = Collections.synchronizedSet(new LinkedHashSet<Session>());
    private final Map<String, Session> online = new HashMap<String, Session>();
    private final Map<String, List<String>> offline = new HashMap<String, List<String>>();
    private final Map<String, List<String>> deliveredLog = new HashMap<String, List<String>>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final Map<String, List<String>> officialInboxes = new HashMap<String, List<String>>();
    private final Map<String, String> successExtras = new LinkedHashMap<String, String>();
    private volatile ServerSocket serverSocket;
    private Thread acceptThread;

    public ChatServer() {
        this(new Accounts());
    }

    public ChatServer(Accounts accounts) {
        this.accounts = accounts;
    }

    public Accounts accounts() {
        return accounts;
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        serverSocket = ss;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        Session session = new Session(s);
                        sessions.add(session);
                        session.thread.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-chat-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return ss.getLocalPort();
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every connection, and waits for their threads. */
    public void stop() {
        Thread accept;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
            accept = acceptThread;
            acceptThread = null;
        }
        List<Session> all;
        synchronized (sessions) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            s.close();
        }
        join(accept);
        for (Session s : all) {
            join(s.thread);
        }
        synchronized (online) {
            online.clear();
        }
    }

    private static void join(Thread t) {
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Extra fields put in every SASL success besides the token (domain_file, domain_msg,
     * domain_on_media, public_key, ...); null removes one. Left empty, the app keeps its domains.
     */
    public void setSuccessField(String name, String value) {
        synchronized (successExtras) {
            if (value == null) {
                successExtras.remove(name);
            } else {
                successExtras.put(name, value);
            }
        }
    }

    /** Whether the number has a signed-in, bound connection. */
    public boolean isOnline(String number) {
        synchronized (online) {
            return online.containsKey(Accounts.key(number));
        }
    }

    /** Stanzas the server handed (or queued) to the number, in order. */
    public List<String> stanzasFor(String number) {
        synchronized (deliveredLog) {
            List<String> l = deliveredLog.get(Accounts.key(number));
            return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
        }
    }

    /** How many stanzas wait for the number to come online. */
    public int offlineCount(String number) {
        synchronized (online) {
            List<String> l = offline.get(Accounts.key(number));
            return l == null ? 0 : l.size();
        }
    }

    /**
     * Handles a message or presence stanza as if the number had sent it over its own connection
     * (a scripted second user): routed, acknowledged into that number's log.
     */
    public void sendAs(String number, String stanzaXml) {
        Element e = XmlStanzas.parse(stanzaXml);
        if (e == null) {
            throw new IllegalArgumentException("not XML: " + stanzaXml);
        }
        String from = Accounts.key(number) + "@" + SERVICE + "/" + SERVICE;
        if ("message".equals(e.getTagName())) {
            handleMessage(null, Accounts.key(number), from, e);
        } else if ("presence".equals(e.getTagName())) {
            handlePresence(null, Accounts.key(number), from, e);
        }
    }

    /**
     * Pushes a wake-up to the number through the push service, to the token its app registered
     * (reeng:iq:gcm regId): the push's "content" field. False when the number registered none.
     */
    public boolean push(String number, String content) {
        String token = accounts.deviceInfoOf(number).get("reeng:iq:gcm.regId");
        return token != null && PushServer.send(token, Collections.singletonMap("content", content));
    }

    /** A text message from one number to another, as the app's packets carry it. */
    public void sendText(String fromNumber, String toNumber, String text) {
        String id = "srv" + ids.incrementAndGet();
        sendAs(fromNumber, "<message id=\"" + id + "\" to=\"" + XmlStanzas.escape(Accounts.key(toNumber)) + "@" + SERVICE
                + "/" + SERVICE + "\" type=\"chat\"><body>" + XmlStanzas.escape(text) + "</body><data xmlns=\"" + DATA_NS
                + "\" kind=\"message\" type=\"chat\" subtype=\"text\"/></message>");
    }

    /** A text from an official account to a user: it reaches the user's thread of that account. */
    public void sendOfficialText(String officialId, String toNumber, String text) {
        String to = Accounts.key(toNumber);
        deliver(to, "<message id=\"off" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(userJid(to)) + "\" from=\""
                + XmlStanzas.escape(officialId) + "@" + OFFICIAL_HOST + "\" type=\"offical\"><body>" + XmlStanzas.escape(text)
                + "</body><data xmlns=\"" + DATA_NS + "\" kind=\"message\" type=\"offical\" subtype=\"text\"/></message>");
    }

    /** The messages users sent to the official account, in order. */
    public List<String> officialInbox(String officialId) {
        synchronized (officialInboxes) {
            List<String> l = officialInboxes.get(officialId);
            return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
        }
    }

    // ---------------------------------------------------------------- routing

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String local(String jid) {
        String b = bare(jid);
        if (b == null) {
            return null;
        }
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(0, at);
    }

    static String host(String jid) {
        String b = bare(jid);
        if (b == null) {
            return null;
        }
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(at + 1);
    }

    static String userJid(String number) {
        return number + "@" + SERVICE + "/" + SERVICE;
    }

    /** Hands a stanza to the number's connection, or keeps it until the number comes online. */
    void deliver(String number, String xml) {
        number = Accounts.key(number);
        synchronized (deliveredLog) {
            List<String> l = deliveredLog.get(number);
            if (l == null) {
                l = new ArrayList<String>();
                deliveredLog.put(number, l);
            }
            l.add(xml);
        }
        Session target;
        synchronized (online) {
            target = online.get(number);
            if (target == null || !target.available) {
                List<String> q = offline.get(number);
                if (q == null) {
                    q = new ArrayList<String>();
                    offline.put(number, q);
                }
                q.add(xml);
                return;
            }
        }
        if (!target.send(xml)) {
            synchronized (online) {
                List<String> q = offline.get(number);
                if (q == null) {
                    q = new ArrayList<String>();
                    offline.put(number, q);
                }
                q.add(xml);
            }
        }
    }

    /**
     * Marks the session available and hands it what waited, in order: the session's lock is held
     * so that no newer stanza overtakes the queued ones.
     */
    private void becomeAvailable(Session session) {
        synchronized (session) {
            List<String> pending;
            synchronized (online) {
                session.available = true;
                pending = offline.remove(session.user);
            }
            if (pending == null) {
                return;
            }
            for (String xml : pending) {
                if (!session.send(xml)) {
                    synchronized (online) {
                        List<String> q = offline.get(session.user);
                        if (q == null) {
                            q = new ArrayList<String>();
                            offline.put(session.user, q);
                        }
                        q.add(xml);
                    }
                }
            }
        }
    }

    /** The app-fields element of a stanza, or null. */
    static Element data(Element stanza) {
        for (Element e : XmlStanzas.children(stanza, "data")) {
            if (DATA_NS.equals(e.getAttribute("xmlns"))) {
                return e;
            }
        }
        return null;
    }

    private String received(String to, String packetId) {
        return "<message id=\"ack" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(to) + "\" from=\"" + SERVICE
                + "\" type=\"normal\"><data xmlns=\"" + DATA_NS + "\" kind=\"received\"><id>"
                + XmlStanzas.escape(packetId) + "</id></data></message>";
    }

    void handleMessage(Session session, String sender, String senderJid, Element msg) {
        Element data = data(msg);
        String kind = data != null ? XmlStanzas.attr(data, "kind") : null;
        if (kind == null) {
            if (XmlStanzas.child(msg, "body") == null) {
                return;
            }
            kind = "message";
        }
        String subtype = data != null ? XmlStanzas.attr(data, "subtype") : "text";
        String packetId = XmlStanzas.attr(msg, "id");
        if ("receipt".equals(kind) && "no_route".equals(subtype)) {
            return; // the client's acknowledgement of a delivery: nothing to route
        }
        boolean ack = ("message".equals(kind) || "music".equals(kind)
                || ("receipt".equals(kind) && "event".equals(subtype)))
                && packetId != null; // noack asks the receivers for no receipts (MessageManager reads it); the server still acks
        if (ack) {
            String ackXml = received(senderJid, packetId);
            if (session != null) {
                session.send(ackXml);
            } else {
                deliver(sender, ackXml);
            }
        }
        String to = XmlStanzas.attr(msg, "to");
        if (to == null) {
            return;
        }
        String host = host(to);
        msg.setAttribute("from", senderJid);
        if (SERVICE.equals(host)) {
            if (accounts.isBlocked(local(to), sender)) {
                return; // the receiver blocked the sender: acknowledged, not relayed
            }
            deliver(local(to), XmlStanzas.toXml(msg));
        } else if (GROUP_HOST.equals(host)) {
            routeToGroup(sender, local(to), msg, data, kind);
        } else if (ROOM_HOST.equals(host)) {
            String room = local(to);
            List<String> members = accounts.roomMembersOf(room);
            if (!members.contains(sender)) {
                return;
            }
            msg.setAttribute("from", room + "@" + ROOM_HOST);
            if (data != null) {
                XmlStanzas.setText(data, "member", sender);
            }
            for (String m : members) {
                if (!m.equals(sender) && !accounts.isBlocked(m, sender)) {
                    msg.setAttribute("to", userJid(m));
                    deliver(m, XmlStanzas.toXml(msg));
                }
            }
        } else if (OFFICIAL_HOST.equals(host) && "message".equals(kind)) {
            synchronized (officialInboxes) {
                List<String> inbox = officialInboxes.get(local(to));
                if (inbox == null) {
                    inbox = new ArrayList<String>();
                    officialInboxes.put(local(to), inbox);
                }
                inbox.add(XmlStanzas.toXml(msg));
            }
        } else if (BROADCAST_HOST.equals(host) && data != null) {
            List<String> numbers = XmlStanzas.texts(data, "number");
            XmlStanzas.setText(data, "number", null);
            msg.setAttribute("type", "chat");
            data.setAttribute("type", "chat");
            for (String n : new LinkedHashSet<String>(numbers)) {
                String number = local(n.trim());
                if (number.isEmpty() || number.equals(sender) || accounts.isBlocked(number, sender)) {
                    continue;
                }
                msg.setAttribute("to", userJid(number));
                deliver(number, XmlStanzas.toXml(msg));
            }
        }
    }

    private void routeToGroup(String sender, String groupId, Element msg, Element data, String kind) {
        Group g;
        List<String> members;
        synchronized (groups) {
            g = groups.get(groupId);
            if (g == null || !g.members.contains(sender)) {
                return;
            }
            members = new ArrayList<String>(g.members);
        }
        String groupJid = groupId + "@" + GROUP_HOST;
        msg.setAttribute("from", groupJid);
        if ("receipt".equals(kind) && data != null && !"typing".equals(XmlStanzas.attr(data, "subtype"))) {
            // a receipt for one member's message: to that member, naming the reporter
            String target = XmlStanzas.text(data, "member");
            if (target == null) {
                return;
            }
            target = local(target.trim());
            XmlStanzas.setText(data, "member", sender);
            msg.setAttribute("to", userJid(target));
            deliver(target, XmlStanzas.toXml(msg));
            return;
        }
        if (data != null) {
            XmlStanzas.setText(data, "member", sender);
        }
        for (String m : members) {
            if (m.equals(sender) || accounts.isBlocked(m, sender)) {
                continue;
            }
            msg.setAttribute("to", userJid(m));
            deliver(m, XmlStanzas.toXml(msg));
        }
    }

    void handlePresence(Session session, String sender, String senderJid, Element presence) {
        String type = XmlStanzas.attr(presence, "type");
        Element data = data(presence);
        String subtype = data != null ? XmlStanzas.attr(data, "subtype") : null;
        if (("subscribe".equals(type) || "unsubscribe".equals(type)) && "feedInfo".equals(subtype)) {
            synchronized (feedSubscribers) {
                if ("subscribe".equals(type)) {
                    feedSubscribers.add(sender);
                } else {
                    feedSubscribers.remove(sender);
                }
            }
            return;
        }
        if (("subscribe".equals(type) || "unsubscribe".equals(type)) && ROOM_HOST.equals(host(XmlStanzas.attr(presence, "to")))) {
            String room = local(XmlStanzas.attr(presence, "to"));
            accounts.setRoomMember(room, sender, "subscribe".equals(type));
            roomCountChanged(room);
            return;
        }
        if ("subscribe".equals(type) || "unsubscribe".equals(type)) {
            String target = local(XmlStanzas.attr(presence, "to"));
            if (target == null || target.isEmpty()) {
                return;
            }
            synchronized (subscribers) {
                Set<String> subs = subscribers.get(target);
                if (subs == null) {
                    subs = new LinkedHashSet<String>();
                    subscribers.put(target, subs);
                }
                if ("subscribe".equals(type)) {
                    subs.add(sender);
                } else {
                    subs.remove(sender);
                }
            }
            if ("subscribe".equals(type) && accounts.isUser(target)) {
                // the subscriber learns the current state at once
                boolean on = isAvailable(target);
                deliver(sender, presenceOf(target, sender, on ? null : "unavailable", on ? "available" : null, on ? 0L : lastSeen(target)));
            }
            return;
        }
        if ("unavailable".equals(type)) {
            if ("deactive".equals(subtype)) {
                accounts.forgetToken(sender);
                announce(sender, "unavailable", "deactive", 0L);
                if (session != null) {
                    session.close();
                }
            } else {
                if (session != null) {
                    session.available = false;
                }
                wentAway(sender);
            }
            return;
        }
        if (type == null || "available".equals(type)) {
            if (session != null && !session.available && session.bound) {
                becomeAvailable(session);
                announce(sender, null, "available", 0L);
            } else if ("foreground".equals(subtype) || "background".equals(subtype) || "invisible".equals(subtype)) {
                announce(sender, null, subtype, "background".equals(subtype) ? System.currentTimeMillis() : 0L);
            }
        }
    }

    private final Map<String, Set<String>> subscribers = new HashMap<String, Set<String>>();
    private final Set<String> feedSubscribers = new LinkedHashSet<String>();

    /** A view of a feed row for one viewer (its like/share flags differ per viewer). */
    public interface FeedView {
        String jsonFor(String viewer);
    }

    /**
     * Someone posted or shared on the feed: users who subscribed to feed news and hold the poster
     * in their address book get a feedInfo presence whose feed field is {"data":[row]}.
     */
    public void pushFeed(String actor, FeedView row) {
        List<String> to = new ArrayList<String>();
        synchronized (feedSubscribers) {
            to.addAll(feedSubscribers);
        }
        actor = Accounts.key(actor);
        for (String m : to) {
            if (m.equals(actor) || !isAvailable(m) || !accounts.addressBookOf(m).contains(actor) || accounts.isBlocked(m, actor)) {
                continue;
            }
            String json = row.jsonFor(m);
            if (json == null) {
                continue;
            }
            deliver(m, "<presence id=\"pf" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(userJid(m)) + "\" from=\""
                    + XmlStanzas.escape(userJid(actor)) + "\"><data xmlns=\"" + DATA_NS + "\" kind=\"presence\" subtype=\"feedInfo\"><feed>"
                    + XmlStanzas.escape("{\"data\":[" + json + "]}") + "</feed></data></presence>");
        }
    }
    private final Map<String, Long> lastSeen = new HashMap<String, Long>();

    private boolean isAvailable(String number) {
        synchronized (online) {
            Session s = online.get(number);
            return s != null && s.available;
        }
    }

    private long lastSeen(String number) {
        synchronized (lastSeen) {
            Long t = lastSeen.get(number);
            return t == null ? 0L : t;
        }
    }

    /** The number left (unavailable presence or a closed connection): its subscribers are told. */
    void wentAway(String number) {
        if (isAvailable(number)) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (lastSeen) {
            lastSeen.put(number, now);
        }
        announce(number, "unavailable", null, now);
    }

    private String presenceOf(String from, String to, String type, String subtype, long time) {
        return "<presence id=\"pr" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(userJid(to)) + "\" from=\""
                + XmlStanzas.escape(userJid(from)) + "\"" + (type == null ? "" : " type=\"" + type + "\"") + "><data xmlns=\""
                + DATA_NS + "\" kind=\"presence\"" + (type == null ? "" : " type=\"" + type + "\"")
                + (subtype == null ? "" : " subtype=\"" + subtype + "\"") + ">" + (time == 0L ? "" : "<time>" + time + "</time>")
                + "</data></presence>";
    }

    /** Sends the number's presence change to its subscribers and to those whose address book holds it. */
    private void announce(String number, String type, String subtype, long time) {
        Set<String> to = new LinkedHashSet<String>();
        synchronized (subscribers) {
            Set<String> subs = subscribers.get(number);
            if (subs != null) {
                to.addAll(subs);
            }
        }
        for (String owner : accounts.allAddressBookOwners()) {
            if (accounts.addressBookOf(owner).contains(number)) {
                to.add(owner);
            }
        }
        to.remove(number);
        for (String m : to) {
            if (isAvailable(m) && !accounts.isBlocked(m, number)) {
                deliver(m, presenceOf(number, m, type, subtype, time));
            }
        }
    }

    // ---------------------------------------------------------------- IQs

    private static String iqResult(String id, String to, String child) {
        return "<iq type=\"result\" id=\"" + XmlStanzas.escape(id) + "\" to=\"" + XmlStanzas.escape(to)
                + "\" from=\"" + SERVICE + "\"" + (child == null ? "/>" : ">" + child + "</iq>");
    }

    private static String iqError(String id, String to, int code, String condition) {
        String type = code == 404 || code == 501 || code == 503 ? "cancel" : "auth";
        return "<iq type=\"error\" id=\"" + XmlStanzas.escape(id) + "\" to=\"" + XmlStanzas.escape(to) + "\" from=\""
                + SERVICE + "\"><error code=\"" + code + "\" type=\"" + type + "\"><" + condition
                + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>";
    }

    /** The reply to an IQ from a bound user, or null for none. */
    String handleIq(String sender, String senderJid, Element iq, List<String[]> after) {
        String id = XmlStanzas.attr(iq, "id");
        String type = XmlStanzas.attr(iq, "type");
        if (id == null || "result".equals(type) || "error".equals(type)) {
            return null;
        }
        Element child = XmlStanzas.children(iq, null).isEmpty() ? null : XmlStanzas.children(iq, null).get(0);
        String ns = child == null ? null : XmlStanzas.attr(child, "xmlns");
        if (child == null) {
            return iqError(id, senderJid, 400, "bad-request");
        }
        if ("urn:xmpp:ping".equals(ns)) {
            return iqResult(id, senderJid, null);
        }
        if ("jabber:iq:roster".equals(ns)) {
            return iqResult(id, senderJid, "<query xmlns=\"jabber:iq:roster\"/>");
        }
        if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
            return iqResult(id, senderJid, null);
        }
        if (DATA_NS.equals(ns) && "group".equals(XmlStanzas.attr(child, "kind"))) {
            return handleGroupIq(sender, senderJid, id, child, after);
        }
        if (DATA_NS.equals(ns)) {
            // client_info, reeng:iq:gcm, contactInfo, star_unfollow: keep the fields, answer
            Map<String, String> info = new LinkedHashMap<String, String>();
            String name = XmlStanzas.attr(child, "subtype");
            if ("star_unfollow".equals(name)) {
                String room = local(XmlStanzas.attr(iq, "to"));
                if (room != null && !room.isEmpty()) {
                    accounts.setRoomMember(room, sender, false);
                    roomCountChanged(room);
                }
            }
            for (Element f : XmlStanzas.children(child, null)) {
                info.put(name + "." + f.getTagName(), f.getTextContent());
            }
            info.put(name, "1");
            accounts.putDeviceInfo(sender, info);
            if ("client_info".equals(name) && after != null) {
                // after signing in, the client gets the records of the users in its address book
                List<Object> records = new ArrayList<Object>();
                for (String n : accounts.addressBookOf(sender)) {
                    if (accounts.isUser(n)) {
                        records.add(accounts.contactRecord(n));
                    }
                }
                if (!records.isEmpty()) {
                    after.add(new String[]{sender, "<presence id=\"ci" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(senderJid)
                            + "\" from=\"" + SERVICE + "\"><data xmlns=\"" + DATA_NS + "\" kind=\"presence\" subtype=\"contactInfo\"><data>"
                            + XmlStanzas.escape(Json.write(Json.obj("contacts", records))) + "</data></data></presence>"});
                }
            }
            return iqResult(id, senderJid, null);
        }
        return iqError(id, senderJid, 501, "feature-not-implemented");
    }

    // ---------------------------------------------------------------- groups

    static final class Group {
        final String id;
        String name;
        final Set<String> members = new LinkedHashSet<String>();
        final Set<String> admins = new LinkedHashSet<String>();
        int isPrivate;
        String avatar;

        Group(String id) {
            this.id = id;
        }
    }

    private static String memberItem(String number, String role, int code) {
        return "<member_item><number>" + XmlStanzas.escape(number) + "</number>" + (role == null ? "" : "<role>" + role + "</role>")
                + (code == 0 ? "" : "<code>" + code + "</code>") + "</member_item>";
    }

    private static String members(Group g) {
        StringBuilder b = new StringBuilder();
        for (String m : g.members) {
            b.append(memberItem(m, g.admins.contains(m) ? "owner" : "member", 0));
        }
        return b.toString();
    }

    private static String groupData(String subtype, Group g, String body) {
        return "<data xmlns=\"" + DATA_NS + "\" kind=\"group\" subtype=\"" + subtype + "\"><room_id>" + XmlStanzas.escape(g.id)
                + "</room_id>" + body + "</data>";
    }

    /** Sends a group event (create, invite, join, ...) to the numbers. */
    private void groupEvent(Group g, String subtype, String actor, String fields, Iterable<String> to, List<String[]> after) {
        long now = System.currentTimeMillis();
        for (String m : to) {
            String xml = "<message id=\"grp" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(userJid(m)) + "\" from=\""
                    + XmlStanzas.escape(g.id) + "@" + GROUP_HOST + "\" type=\"groupchat\"><data xmlns=\"" + DATA_NS
                    + "\" kind=\"message\" type=\"groupchat\" subtype=\"" + subtype + "\"><member>" + XmlStanzas.escape(actor)
                    + "</member><group_name>" + XmlStanzas.escape(g.name == null ? "" : g.name) + "</group_name><time>" + now
                    + "</time>" + fields + "</data></message>";
            if (after != null) {
                after.add(new String[]{m, xml});
            } else {
                deliver(m, xml);
            }
        }
    }

    private String handleGroupIq(String sender, String senderJid, String id, Element req, List<String[]> after) {
        String subtype = XmlStanzas.attr(req, "subtype");
        String roomId = XmlStanzas.text(req, "room_id");
        List<String> numbers = new ArrayList<String>();
        for (String n : XmlStanzas.texts(req, "number")) {
            String number = local(n.trim());
            if (!number.isEmpty()) {
                numbers.add(number);
            }
        }
        synchronized (groups) {
            if ("create".equals(subtype)) {
                Group g = new Group("g" + System.currentTimeMillis() + ids.incrementAndGet());
                g.name = XmlStanzas.text(req, "name");
                g.members.add(sender);
                g.admins.add(sender);
                g.members.addAll(numbers);
                String priv = XmlStanzas.text(req, "private");
                g.isPrivate = priv == null ? 0 : parseInt(priv, 0);
                groups.put(g.id, g);
                StringBuilder items = new StringBuilder();
                for (String m : g.members) {
                    items.append(memberItem(m, g.admins.contains(m) ? "owner" : "member", 200));
                }
                groupEvent(g, "create", sender, members(g) + "<private>" + g.isPrivate + "</private>", g.members, after);
                return iqResult(id, senderJid, groupData("create", g, "<name>" + XmlStanzas.escape(g.name == null ? "" : g.name)
                        + "</name><owner>" + XmlStanzas.escape(sender) + "</owner>" + items + "<private>" + g.isPrivate + "</private>"));
            }
            Group g = roomId == null ? null : groups.get(local(roomId));
            if (g == null || !g.members.contains(sender)) {
                return iqError(id, senderJid, 404, "item-not-found");
            }
            boolean admin = g.admins.contains(sender);
            if ("config".equals(subtype)) {
                return iqResult(id, senderJid, groupData("config", g, "<name>" + XmlStanzas.escape(g.name == null ? "" : g.name)
                        + "</name>" + members(g) + "<private>" + g.isPrivate + "</private>"
                        + (g.avatar == null ? "" : "<avatar>" + XmlStanzas.escape(g.avatar) + "</avatar>")));
            }
            if ("invite".equals(subtype)) {
                if (g.isPrivate == 1 && !admin) {
                    return iqError(id, senderJid, 403, "forbidden");
                }
                List<String> old = new ArrayList<String>(g.members);
                List<String> added = new ArrayList<String>();
                StringBuilder items = new StringBuilder();
                for (String n : numbers) {
                    if (g.members.contains(n)) {
                        items.append(memberItem(n, null, 409));
                    } else {
                        g.members.add(n);
                        added.add(n);
                        items.append(memberItem(n, "member", 200));
                    }
                }
                if (!added.isEmpty()) {
                    StringBuilder addedItems = new StringBuilder();
                    for (String n : added) {
                        addedItems.append(memberItem(n, "member", 0));
                    }
                    groupEvent(g, "invite", sender, addedItems.toString(), old, after);
                    groupEvent(g, "join", sender, members(g) + "<private>" + g.isPrivate + "</private>", added, after);
                }
                return iqResult(id, senderJid, groupData("invite", g, items.toString()));
            }
            if ("kick".equals(subtype)) {
                if (!admin) {
                    return iqError(id, senderJid, 403, "forbidden");
                }
                List<String> before = new ArrayList<String>(g.members);
                StringBuilder items = new StringBuilder();
                for (String n : numbers) {
                    boolean in = g.members.remove(n);
                    g.admins.remove(n);
                    items.append(memberItem(n, null, in ? 200 : 404));
                }
                groupEvent(g, "kick", sender, items.toString(), before, after);
                return iqResult(id, senderJid, groupData("kick", g, items.toString()));
            }
            if ("leave".equals(subtype)) {
                List<String> before = new ArrayList<String>(g.members);
                g.members.remove(sender);
                g.admins.remove(sender);
                if (g.admins.isEmpty() && !g.members.isEmpty()) {
                    g.admins.add(g.members.iterator().next());
                }
                groupEvent(g, "leave", sender, memberItem(sender, null, 0), before, after);
                return iqResult(id, senderJid, groupData("leave", g, ""));
            }
            if ("rename".equals(subtype)) {
                g.name = XmlStanzas.text(req, "name");
                groupEvent(g, "rename", sender, "", g.members, after);
                return iqResult(id, senderJid, groupData("rename", g, "<name>" + XmlStanzas.escape(g.name == null ? "" : g.name) + "</name>"));
            }
            if ("makeAdmin".equals(subtype)) {
                if (!admin) {
                    return iqError(id, senderJid, 403, "forbidden");
                }
                StringBuilder items = new StringBuilder();
                for (Element item : XmlStanzas.children(req, "member_item")) {
                    String n = local(String.valueOf(XmlStanzas.text(item, "number")).trim());
                    if (!g.members.contains(n)) {
                        items.append(memberItem(n, null, 404));
                        continue;
                    }
                    String role = XmlStanzas.text(item, "role");
                    if ("owner".equals(role)) {
                        g.admins.add(n);
                    } else {
                        g.admins.remove(n);
                    }
                    items.append(memberItem(n, "owner".equals(role) ? "owner" : "member", 200));
                }
                groupEvent(g, "makeAdmin", sender, items.toString(), g.members, after);
                return iqResult(id, senderJid, groupData("makeAdmin", g, items.toString()));
            }
            if ("groupPrivate".equals(subtype)) {
                if (!admin) {
                    return iqError(id, senderJid, 403, "forbidden");
                }
                g.isPrivate = parseInt(XmlStanzas.text(req, "private"), 0);
                groupEvent(g, "groupPrivate", sender, "<private>" + g.isPrivate + "</private>", g.members, after);
                return iqResult(id, senderJid, groupData("groupPrivate", g, "<private>" + g.isPrivate + "</private>"));
            }
        }
        return iqError(id, senderJid, 400, "bad-request");
    }

    /** Tells the followers of a star room that are online how many followers it has (count_users). */
    public void roomCountChanged(String roomId) {
        List<String> members = accounts.roomMembersOf(roomId);
        for (String m : members) {
            if (isAvailable(m)) {
                deliver(m, "<presence id=\"rc" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(userJid(m)) + "\" from=\""
                        + XmlStanzas.escape(roomId) + "@" + ROOM_HOST + "\"><data xmlns=\"" + DATA_NS
                        + "\" kind=\"presence\" subtype=\"count_users\"><count>" + members.size() + "</count></data></presence>");
            }
        }
    }

    /** The group's avatar changed (HTTP upload): keeps the date and tells the members. */
    public boolean groupAvatarChanged(String groupId, String actor, String avatarDate) {
        Group g;
        List<String> members;
        synchronized (groups) {
            g = groups.get(local(groupId));
            if (g == null || !g.members.contains(Accounts.key(actor))) {
                return false;
            }
            g.avatar = avatarDate;
            members = new ArrayList<String>(g.members);
        }
        groupEvent(g, "groupAvatar", Accounts.key(actor), "<timestamp>" + XmlStanzas.escape(avatarDate) + "</timestamp>", members, null);
        return true;
    }

    /** Members of a group, for tests (empty when unknown). */
    public List<String> groupMembers(String groupId) {
        synchronized (groups) {
            Group g = groups.get(local(groupId));
            return g == null ? new ArrayList<String>() : new ArrayList<String>(g.members);
        }
    }

    /** Ids of the groups the number belongs to. */
    public List<String> groupsOf(String number) {
        List<String> out = new ArrayList<String>();
        synchronized (groups) {
            for (Group g : groups.values()) {
                if (g.members.contains(Accounts.key(number))) {
                    out.add(g.id);
                }
            }
        }
        return out;
    }

    /**
     * A recall (HTTP restore endpoint): tells the receiver (or every other member of the group)
     * that the sender took back the message with that packet id.
     */
    public void pushRestore(String from, String to, String packetId, boolean group) {
        String sender = local(Accounts.key(from));
        List<String> targets = new ArrayList<String>();
        String fromJid = userJid(sender);
        String type = "chat";
        if (group) {
            synchronized (groups) {
                Group g = groups.get(local(to));
                if (g == null) {
                    return;
                }
                targets.addAll(g.members);
            }
            targets.remove(sender);
            fromJid = local(to) + "@" + GROUP_HOST;
            type = "groupchat";
        } else {
            targets.add(local(to));
        }
        for (String m : targets) {
            deliver(m, "<message id=\"rst" + ids.incrementAndGet() + "\" to=\"" + XmlStanzas.escape(userJid(m)) + "\" from=\""
                    + XmlStanzas.escape(fromJid) + "\" type=\"" + type + "\"><data xmlns=\"" + DATA_NS + "\" kind=\"message\" type=\""
                    + type + "\" subtype=\"restore\"><member>" + XmlStanzas.escape(sender) + "</member><content>"
                    + XmlStanzas.escape(packetId) + "</content></data><body>" + XmlStanzas.escape(packetId) + "</body></message>");
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- connections

    final class Session implements Runnable {
        final Socket socket;
        final Thread thread;
        private Writer out;
        boolean authenticated;
        boolean bound;
        volatile boolean available;
        String user;
        String jid;

        Session(Socket socket) {
            this.socket = socket;
            this.thread = new Thread(this, "standin-chat-" + socket.getPort());
            this.thread.setDaemon(true);
        }

        synchronized boolean send(String xml) {
            try {
                if (out == null) {
                    return false;
                }
                out.write(xml);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            try {
                OutputStream os = socket.getOutputStream();
                synchronized (this) {
                    out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                }
                XmlStanzas reader = new XmlStanzas(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                String unit;
                while ((unit = reader.next()) != null) {
                    if (unit.startsWith(XmlStanzas.STREAM_OPEN)) {
                        openStream();
                    } else if (unit.startsWith(XmlStanzas.STREAM_CLOSE)) {
                        send("</stream:stream>");
                        break;
                    } else {
                        Element e = XmlStanzas.parse(unit);
                        if (e != null) {
                            handle(e);
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                synchronized (this) {
                    out = null;
                }
                close();
                if (user != null) {
                    boolean gone = false;
                    synchronized (online) {
                        if (online.get(user) == this) {
                            online.remove(user);
                            gone = available;
                        }
                    }
                    available = false;
                    if (gone && serverSocket != null) {
                        wentAway(user);
                    }
                }
                sessions.remove(this);
            }
        }

        private void openStream() {
            StringBuilder b = new StringBuilder();
            b.append("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='")
                    .append(Integer.toHexString(ids.incrementAndGet() * 31 + socket.getPort()))
                    .append("' from='").append(SERVICE).append("' version='1.0'><stream:features>");
            if (!authenticated) {
                b.append("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>X-TOKEN</mechanism></mechanisms>");
            } else {
                b.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
            }
            b.append("</stream:features>");
            send(b.toString());
        }

        private void handle(Element e) {
            String name = e.getTagName();
            if (!authenticated) {
                if ("auth".equals(name)) {
                    auth(e);
                } else if ("starttls".equals(name)) {
                    send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-tls'/></stream:stream>");
                    close();
                } else if ("iq".equals(name) && XmlStanzas.attr(e, "id") != null) {
                    send(iqError(XmlStanzas.attr(e, "id"), "", 401, "not-authorized"));
                }
                return;
            }
            if ("iq".equals(name)) {
                Element bind = XmlStanzas.child(e, "bind");
                if (bind != null && "set".equals(XmlStanzas.attr(e, "type"))) {
                    String resource = XmlStanzas.text(bind, "resource");
                    jid = user + "@" + SERVICE + "/" + (resource == null || resource.trim().isEmpty() ? SERVICE : resource.trim());
                    bound = true;
                    synchronized (online) {
                        online.put(user, this);
                    }
                    send(iqResult(XmlStanzas.attr(e, "id"), jid, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                            + XmlStanzas.escape(jid) + "</jid></bind>"));
                    return;
                }
                if (!bound) {
                    return;
                }
                List<String[]> after = new ArrayList<String[]>();
                String reply = handleIq(user, jid, e, after);
                if (reply != null) {
                    send(reply);
                }
                for (String[] event : after) {
                    deliver(event[0], event[1]);
                }
            } else if (bound && "message".equals(name)) {
                handleMessage(this, user, jid, e);
            } else if (bound && "presence".equals(name)) {
                handlePresence(this, user, jid, e);
            }
        }

        private void auth(Element e) {
            String mechanism = XmlStanzas.attr(e, "mechanism");
            String[] parts = null;
            try {
                String text = e.getTextContent() == null ? "" : e.getTextContent().trim();
                parts = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8).split("\u0000", -1);
            } catch (IllegalArgumentException ignored) {
            }
            if (!"X-TOKEN".equals(mechanism)) {
                failure("invalid-mechanism");
                return;
            }
            if (parts == null || parts.length != 3) {
                failure("malformed-request");
                return;
            }
            String mode = parts[0];
            String number = Accounts.key(parts[1]);
            String secret = parts[2];
            if (accounts.isDisabled(number)) {
                failure("account-disabled");
                return;
            }
            String token = null;
            boolean firstLogin = !accounts.isUser(number);
            if ("code".equals(mode)) {
                token = accounts.loginByCode(number, secret);
            } else if ("token".equals(mode) && accounts.loginByToken(number, secret)) {
                token = secret;
            }
            if (token == null) {
                failure("not-authorized");
                return;
            }
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("token", token);
            synchronized (successExtras) {
                json.putAll(successExtras);
            }
            user = number;
            authenticated = true;
            if (firstLogin) {
                announce(number, null, "new_user", 0L); // those holding the number learn it signed up
            }
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                    + Base64.getEncoder().encodeToString(Json.write(json).getBytes(StandardCharsets.UTF_8)) + "</success>");
        }

        private void failure(String condition) {
            send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><" + condition + "/></failure>");
        }
    }
}
