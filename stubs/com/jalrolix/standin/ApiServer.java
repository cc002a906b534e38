/*
 * Stand-in for the app's HTTP APIs (the hosts of pref_domain_file, pref_domain_on_media and the
 * song service and search hosts; one server answers all), running on this machine's loopback
 * (127.0.0.1) for the tests and the start. Only the endpoints the app's jobs call, doing the work
 * from what they are sent and what is stored: sign-up code (genotp; the code goes to Accounts
 * since there is no SMS), device info, user info get/set (replies in the XXTEA envelope keyed by
 * the token the chat server issued, through the app's own XxteaCipher), status, permission,
 * avatar, cover and album uploads and their downloads, contacts, profiles, block lists, friend
 * relations, invites, chat media, group avatar, message recall and as-SMS, stickers, the media
 * feed, songs, stranger music rooms, star rooms and official accounts, money transfer, log sinks,
 * the settings (config), the other apps, campaigns and campaign pages, the stranger history (see Catalog).
 * The "security" signatures are not checked (the RSA key is the app's own); a request must name a
 * number that holds a token.
 */
package com.jalrolix.standin;

import com.jalrolix.mocha.helper.crypto.XxteaCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unchecked")
public class ApiServer {
    private final Accounts accounts;
    private final ChatServer chat;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final Map<String, byte[]> groupAvatars = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
    private final Stickers stickers = new Stickers();
    private final Feeds feeds;
    private final Songs songs = new Songs();
    private final MusicRooms musicRooms = new MusicRooms();
    private final StarRooms starRooms = new StarRooms();
    private final Catalog catalog = new Catalog();
    private final Map<String, Map<String, String>> transfers = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Long> stickerListTimes = Collections.synchronizedMap(new HashMap<String, Long>());
    private HttpServer server;
    private ExecutorService pool;
    private volatile int albumLimit = 10;

    /** Pushes over chat (recall, group avatar, avatar and status notices) go through that server. */
    public ApiServer(ChatServer chat) {
        this(chat.accounts(), chat);
    }

    public ApiServer(Accounts accounts) {
        this(accounts, null);
    }

    private ApiServer(Accounts accounts, ChatServer chat) {
        this.accounts = accounts;
        this.chat = chat;
        this.feeds = new Feeds(accounts, starRooms);
        registerRoutes();
    }

    public Accounts accounts() {
        return accounts;
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the form pref_domain_file holds. */
    public synchronized String hostAndPort() {
        return "127.0.0.1:" + getPort();
    }

    /** Stops the server and its worker threads. */
    public void stop() {
        HttpServer s;
        ExecutorService p;
        synchronized (this) {
            s = server;
            p = pool;
            server = null;
            pool = null;
        }
        if (s != null) {
            s.stop(0);
        }
        if (p != null) {
            p.shutdownNow();
            try {
                p.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The sign-up code last issued to the number (what the SMS would carry), or null. */
    public String lastCodeFor(String number) {
        return accounts.lastCodeFor(number);
    }

    /** Bytes stored under a media file id (chat uploads), or null. */
    public byte[] fileBytes(String fileId) {
        return files.get(fileId);
    }

    /** Reports and logs the app posted (sendlog, log upload, game/app logs), in order. */
    public List<Map<String, String>> logs() {
        synchronized (logs) {
            return new ArrayList<Map<String, String>>(logs);
        }
    }

    /** Adds a sticker collection (one PNG per sticker) to the store; returns its id. */
    public int addStickerCollection(String name, List<byte[]> pngs) {
        return stickers.add(name, pngs);
    }

    /** Adds a collection of plain drawn images (a square with n dots for sticker n); returns its id. */
    public int addDrawnStickerCollection(String name, int count) throws IOException {
        return stickers.add(name, Stickers.draw(count));
    }

    /** The OTP of the number's last pending transfer (what the bank's SMS would carry), or null. */
    public String lastPaymentOtp(String number) {
        String otp = null;
        synchronized (transfers) {
            for (Map<String, String> t : transfers.values()) {
                if (t.get("msisdn").equals(Accounts.key(number)) && "pending".equals(t.get("state"))) {
                    otp = t.get("otp");
                }
            }
        }
        return otp;
    }

    /** The number's transfers: msisdn, receiver, amount, transContent, state (pending/done). */
    public List<Map<String, String>> transfersOf(String number) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        synchronized (transfers) {
            for (Map<String, String> t : transfers.values()) {
                if (t.get("msisdn").equals(Accounts.key(number))) {
                    Map<String, String> copy = new LinkedHashMap<String, String>(t);
                    copy.remove("otp");
                    out.add(copy);
                }
            }
        }
        return out;
    }

    /** Adds a star music room under a tab, with a play list of songs added before; returns its id. */
    public String addStarRoom(String tabName, String name, String description, List<Long> songIds) {
        return starRooms.addRoom(tabName, name, description, songIds);
    }

    /** Adds an official account (listed by getOfficalAcount); returns its id. */
    public String addOfficialAccount(String name, String description) {
        return starRooms.addOfficial(name, description);
    }

    /** Adds a song with its audio bytes (served at its media_url); returns its id. */
    public long addSong(String name, String singer, byte[] audio) {
        return songs.add(name, singer, audio);
    }

    /** Adds an album of songs already added; returns its id (getAlbum answers it with song_list). */
    public long addAlbum(String name, String singer, List<Long> songIds) {
        return songs.addAlbum(name, singer, songIds);
    }

    /** What the number posted or shared on the feed, newest first ("POST url status"). */
    public List<String> feedRowsOf(String number) {
        return feeds.rowsOf(Accounts.key(number));
    }

    /** Takes a collection out of the store (listed as deleted from then on). */
    public boolean removeStickerCollection(int id) {
        return stickers.remove(id);
    }

    /** How many album images a user may hold (over it, uploads get 402). */
    public void setAlbumLimit(int limit) {
        albumLimit = limit;
    }

    // ---------------------------------------------------------------- plumbing

    interface Handler {
        Reply handle(Request request) throws IOException;
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(byte[] data, String type) {
            return new Reply(200, type, data);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Request {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        final Map<String, String> fileNames = new LinkedHashMap<String, String>();

        String p(String name) {
            String v = params.get(name);
            return v == null ? null : v;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request req = new Request();
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getRawPath();
            parseQuery(exchange.getRequestURI().getRawQuery(), req.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, boundary(type), req);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), req.params);
            }
            Handler h = routes.get(req.path);
            if (h == null && req.path.startsWith("/sticker/") && req.path.endsWith(".png")) {
                String[] parts = req.path.substring("/sticker/".length(), req.path.length() - 4).split("/");
                byte[] img = parts.length == 2 ? stickers.image((int) parseLong(parts[0], -1), (int) parseLong(parts[1], -1)) : null;
                h = r -> img == null ? Reply.notFound() : Reply.bytes(img, "image/png");
            }
            if (h == null && req.path.startsWith("/media/song/") && req.path.endsWith(".mp3")) {
                byte[] audio = songs.audio(parseLong(req.path.substring("/media/song/".length(), req.path.length() - 4), -1));
                h = r -> audio == null ? Reply.notFound() : Reply.bytes(audio, "audio/mpeg");
            }
            if (h == null && req.path.startsWith("/song/")) {
                String page = songs.page(parseLong(req.path.substring("/song/".length()), -1), base());
                h = r -> page == null ? Reply.notFound() : Reply.bytes(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            }
            if (h == null && req.path.startsWith("/api/image/")) {
                byte[] img = files.get(req.path.substring("/api/image/".length()));
                h = r -> img == null ? Reply.notFound() : Reply.bytes(img, "image/jpeg");
            }
            Reply reply = h == null ? Reply.notFound() : h.handle(req);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(reply.body);
            os.close();
        } catch (RuntimeException e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, msg.length);
            exchange.getResponseBody().write(msg);
            exchange.close();
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            while (name.startsWith("?")) {
                name = name.substring(1);
            }
            into.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String b = contentType.substring(at + 9);
        int semi = b.indexOf(';');
        if (semi >= 0) {
            b = b.substring(0, semi);
        }
        b = b.trim();
        if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
            b = b.substring(1, b.length() - 1);
        }
        return b;
    }

    /** Multipart form: text fields go to params, file parts to files (tolerant of missing headers). */
    static void parseMultipart(byte[] body, String boundary, Request req) {
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<Integer>();
        for (int i = 0; i + delim.length <= body.length; i++) {
            if (matches(body, i, delim)) {
                marks.add(i);
                i += delim.length - 1;
            }
        }
        for (int k = 0; k + 1 < marks.size(); k++) {
            int start = marks.get(k) + delim.length;
            int end = marks.get(k + 1);
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            } else if (start < body.length && body[start] == '\n') {
                start += 1;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start, end);
            int skip = 4;
            if (headerEnd < 0) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start, end);
                skip = 2;
            }
            if (headerEnd < 0) {
                continue;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + skip;
            int contentEnd = end;
            if (contentEnd - 2 >= contentStart && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            } else if (contentEnd - 1 >= contentStart && body[contentEnd - 1] == '\n') {
                contentEnd -= 1;
            }
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name == null) {
                continue;
            }
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            if (fileName != null) {
                req.files.put(name, content);
                req.fileNames.put(name, fileName);
            } else {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static boolean matches(byte[] body, int at, byte[] what) {
        for (int j = 0; j < what.length; j++) {
            if (body[at + j] != what[j]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] body, byte[] what, int from, int to) {
        for (int i = from; i + what.length <= to; i++) {
            if (matches(body, i, what)) {
                return i;
            }
        }
        return -1;
    }

    private static String headerValue(String headers, String attr) {
        String lower = headers;
        int at = -1;
        int from = 0;
        while (true) {
            int i = lower.indexOf(attr + "=\"", from);
            if (i < 0) {
                break;
            }
            char before = i == 0 ? ' ' : lower.charAt(i - 1);
            if (before == ' ' || before == ';') {
                at = i;
                break;
            }
            from = i + 1;
        }
        if (at < 0) {
            return null;
        }
        int start = at + attr.length() + 2;
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    /** {"code":200,"data": base64(XXTEA(inner, token))}, the envelope ServiceUrls.parseResponseData opens. */
    static Reply envelope(String token, Map<String, Object> inner) {
        byte[] enc = XxteaCipher.encrypt(Json.write(inner).getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
        return Reply.json(Json.obj("code", 200, "data", Base64.getEncoder().encodeToString(enc)));
    }

    /** Opens an envelope made with the token (for tests reading what a reply carried). */
    public static String openEnvelope(String data, String token) {
        byte[] dec = XxteaCipher.decrypt(Base64.getMimeDecoder().decode(data), token.getBytes(StandardCharsets.UTF_8));
        return dec == null ? null : new String(dec, StandardCharsets.UTF_8);
    }

    private static Reply code(int code, String desc) {
        return Reply.json(Json.obj("code", code, "desc", desc));
    }

    private String newId() {
        return Long.toString(ids.incrementAndGet(), 36);
    }

    private String base() {
        return "http://" + hostAndPort();
    }

    // ---------------------------------------------------------------- endpoints

    private void registerRoutes() {
        // sign-up: a fresh code per username (no SMS: tests read Accounts.lastCodeFor)
        Handler genotp = req -> {
            String username = req.p("username");
            if (username == null || username.trim().isEmpty()) {
                return code(400, "username missing");
            }
            accounts.issueCode(username);
            // ssl 1: the chat server takes the stream without TLS
            return Reply.json(Json.obj("code", 200, "desc", "A code was sent to " + username.trim(), "ssl", 1));
        };
        routes.put("/ReengBackendBiz/genotp/v22", genotp);
        routes.put("/ReengBackendBiz/genotp/free/v22", genotp);

        routes.put("/ReengBackendBiz/user/setDeviceInfo", req -> {
            String number = req.p("distributionChannel") != null ? req.p("distributionChannel") : req.p("msisdn");
            Map<String, String> info = new LinkedHashMap<String, String>(req.params);
            accounts.putDeviceInfo(number, info);
            return Reply.json(Json.obj("errorCode", 200));
        });

        routes.put("/ReengBackendBiz/user/getUserInfo/v3", req -> {
            String number = req.p("msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            Map<String, Object> inner = new LinkedHashMap<String, Object>();
            inner.put("code", 200);
            synchronized (accounts) {
                inner.putAll(accounts.profile(number));
            }
            return envelope(token, inner);
        });

        routes.put("/ReengBackendBiz/user/setUserInfo/v3", req -> {
            String number = req.p("msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            Map<String, Object> info = Json.parseObject(req.p("info"));
            if (info == null) {
                return envelope(token, Json.obj("code", 400, "desc", "info missing"));
            }
            Map<String, Object> inner = new LinkedHashMap<String, Object>();
            inner.put("code", 200);
            synchronized (accounts) {
                Map<String, Object> profile = accounts.profile(number);
                for (Map.Entry<String, Object> e : info.entrySet()) {
                    if (e.getValue() != null) {
                        profile.put(e.getKey(), e.getValue());
                    }
                }
                for (String k : new String[]{"name", "birthdayStr", "gender"}) {
                    if (profile.containsKey(k)) {
                        inner.put(k, profile.get(k));
                    }
                }
            }
            notifyHolders(number, "updateInfo", null, null);
            return envelope(token, inner);
        });

        routes.put("/ReengBackendBiz/user/setState/v1", req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            String status = req.p("status") == null ? "" : req.p("status");
            accounts.profile(number).put("status", status);
            notifyHolders(number, "change_status", null, status);
            return Reply.json(Json.obj("code", 200, "status", status));
        });

        routes.put("/ReengBackendBiz/user/setPermission", req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            accounts.profile(number).put("permission", parseLong(req.p("permission"), 1));
            notifyHolders(number, "change_permission", "<permission>" + accounts.profile(number).get("permission") + "</permission>", null);
            return code(200, "ok");
        });

        routes.put("/ReengBackendBiz/user/setting/hideStrangleHistory", req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            accounts.profile(number).put("hideStrangleHistory", parseLong(req.p("hide"), 0));
            return code(200, "ok");
        });

        // avatar: multipart msisdn, timestamp, security, uploadfile; success is code 0
        routes.put("/ReengBackendBiz/upload/avatar/v3", req -> {
            String number = req.p("msisdn");
            byte[] file = req.files.get("uploadfile");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            if (file == null || file.length == 0) {
                return code(400, "uploadfile missing");
            }
            String lavatar = newId();
            accounts.putAvatar(number, lavatar, file);
            notifyHolders(number, "change_avatar", "<avatar>" + lavatar + "</avatar>", null);
            return Reply.json(Json.obj("code", 0, "lavatar", lavatar));
        });

        routes.put("/api/thumbnail/download", req -> {
            byte[] b = accounts.avatar(req.p("ac"), req.p("t"));
            return b == null ? Reply.notFound() : Reply.bytes(b, "image/jpeg");
        });

        // cover and album images: multipart msisdn, token, type, uploadfile
        routes.put("/api/cover/upload", req -> {
            String number = req.p("msisdn");
            byte[] file = req.files.get("uploadfile");
            if (!accounts.isUser(number) || file == null) {
                return Reply.json(Json.obj("errorCode", 401, "desc", "refused"));
            }
            String id = newId();
            files.put(id, file);
            String link = base() + "/api/image/" + id;
            accounts.profile(number).put("cover", link);
            return Reply.json(Json.obj("errorCode", 200, "link", link, "desc", id));
        });

        routes.put("/api/profile/upload", req -> {
            String number = req.p("msisdn");
            byte[] file = req.files.get("uploadfile");
            if (!accounts.isUser(number) || file == null) {
                return Reply.json(Json.obj("errorCode", 401, "desc", "refused"));
            }
            synchronized (accounts) {
                List<Object> albums = albums(number);
                if (albums.size() >= albumLimit) {
                    return Reply.json(Json.obj("errorCode", 402, "desc", "At most " + albumLimit + " images"));
                }
                String id = newId();
                files.put(id, file);
                String link = base() + "/api/image/" + id;
                albums.add(Json.obj("imageId", id, "imageUrl", link));
                return Reply.json(Json.obj("errorCode", 200, "link", link, "desc", id));
            }
        });

        routes.put("/ReengBackendBiz/user/removeImage", req -> {
            String number = req.p("msisdn");
            String imageId = req.p("imageId");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            synchronized (accounts) {
                List<Object> albums = albums(number);
                for (int i = 0; i < albums.size(); i++) {
                    Object o = albums.get(i);
                    if (o instanceof Map && String.valueOf(((Map<?, ?>) o).get("imageId")).equals(imageId)) {
                        albums.remove(i);
                        files.remove(imageId);
                        return code(200, "ok");
                    }
                }
            }
            return code(404, "no such image");
        });

        // chat media: multipart msisdn, type, token, uploadfile
        routes.put("/api/media/upload", req -> {
            String number = req.p("msisdn");
            byte[] file = req.files.get("uploadfile");
            if (!accounts.isUser(number)) {
                return Reply.json(Json.obj("errorCode", 401, "desc", "unknown user"));
            }
            if (file == null) {
                return Reply.json(Json.obj("errorCode", 400, "desc", "uploadfile missing"));
            }
            String id = newId();
            files.put(id, file);
            return Reply.json(Json.obj("errorCode", 0, "desc", id, "thumb", base() + "/api/image/" + id));
        });

        routes.put("/api/media/download", req -> {
            byte[] b = req.p("msgid") == null ? null : files.get(req.p("msgid"));
            return b == null ? Reply.notFound() : Reply.bytes(b, "application/octet-stream");
        });

        // group avatar: multipart msisdn, groupid, timestamp, security, uploadfile
        routes.put("/api/group/upload", req -> {
            String number = req.p("msisdn");
            String groupId = req.p("groupid");
            byte[] file = req.files.get("uploadfile");
            if (!accounts.isUser(number) || file == null || groupId == null) {
                return code(400, "refused");
            }
            String date = String.valueOf(System.currentTimeMillis());
            if (chat != null && !chat.groupAvatarChanged(groupId, number, date)) {
                return code(404, "not a member");
            }
            groupAvatars.put(ChatServer.local(groupId), file);
            return Reply.json(Json.obj("code", 200, "avatar_date", date));
        });

        routes.put("/api/group/download", req -> {
            byte[] b = req.p("groupid") == null ? null : groupAvatars.get(ChatServer.local(req.p("groupid")));
            if (b == null && req.p("lavatar") != null) {
                b = groupAvatars.get(ChatServer.local(req.p("lavatar")));
            }
            return b == null ? Reply.notFound() : Reply.bytes(b, "image/jpeg");
        });

        // contacts: the address book of msisdn; replies list the numbers' user records
        routes.put("/ReengBackendBiz/contact/setContact/v3", req -> contacts(req, "set"));
        routes.put("/ReengBackendBiz/contact/addContact/v3", req -> contacts(req, "add"));
        routes.put("/ReengBackendBiz/contact/removeContact/v3", req -> contacts(req, "remove"));
        routes.put("/ReengBackendBiz/contact/getContact/v3", req -> contacts(req, "get"));

        // profile of another number (plain JSON)
        routes.put("/ReengBackendBiz/user/getProfile", req -> {
            if (!accounts.isUser(req.p("msisdn")) || req.p("contact") == null) {
                return code(401, "refused");
            }
            Map<String, Object> rec = contactRecord(Accounts.key(req.p("contact")));
            Object albums = accounts.profileOf(req.p("contact")).get("albums");
            if (albums != null) {
                rec.put("albums", albums);
            }
            List<Object> list = new ArrayList<Object>();
            list.add(rec);
            return Reply.json(Json.obj("code", 200, "contacts", list));
        });

        // block lists: blocklist is "[111, 222]" (a Java list's text)
        Handler block = req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            List<String> numbers = new ArrayList<String>();
            String text = req.p("blocklist") == null ? "" : req.p("blocklist").trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.substring(1, text.length() - 1);
            }
            for (String n : text.split(",")) {
                String v = n.trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                if (!v.isEmpty()) {
                    numbers.add(v);
                }
            }
            synchronized (accounts) {
                java.util.Set<String> set = accounts.blockSet(number);
                if (req.path.contains("/setBlockList/")) {
                    set.clear();
                    set.addAll(numbers);
                } else if (req.path.contains("/addBlockList/")) {
                    set.addAll(numbers);
                } else if (req.path.contains("/removeBlockList/")) {
                    set.removeAll(numbers);
                } else {
                    return Reply.json(Json.obj("code", 200, "blocklist", new ArrayList<String>(set)));
                }
            }
            return code(200, "ok");
        };
        routes.put("/ReengBackendBiz/block/setBlockList/v3", block);
        routes.put("/ReengBackendBiz/block/addBlockList/v3", block);
        routes.put("/ReengBackendBiz/block/removeBlockList/v3", block);
        routes.put("/ReengBackendBiz/block/getBlockList/v3", block);

        // invites by SMS: numbers that are already users come back as invalidUser
        routes.put("/ReengBackendBiz/v2/sms/sendInviteSms/v1", req -> {
            if (!accounts.isUser(req.p("msisdn"))) {
                return code(401, "unknown user");
            }
            List<Object> receivers = Json.parseArray(req.p("receivers"));
            List<String> invalid = new ArrayList<String>();
            if (receivers != null) {
                for (Object o : receivers) {
                    if (o != null && accounts.isUser(String.valueOf(o))) {
                        invalid.add(String.valueOf(o));
                    }
                }
            }
            Map<String, String> entry = new LinkedHashMap<String, String>(req.params);
            entry.put("path", req.path);
            logs.add(entry);
            Map<String, Object> reply = Json.obj("code", 200, "desc", "sent");
            if (!invalid.isEmpty()) {
                reply.put("invalidUser", invalid);
                reply.put("invalidUserDesc", "%s already use the app");
            }
            return Reply.json(reply);
        });

        // friend relations (media host): 0 none, 1 I asked, 2 they asked, 3 friends
        String rel = "/onMediaBackendBiz/onmedia/relationship/";
        routes.put(rel + "status", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(Json.obj("code", 200, "data", Json.obj("friendStatus", accounts.relation(req.p("msisdn"), req.p("otherMsisdn"))))));
        String[] relPaths = {"sender/requestFriend", "sender/cancelRequest", "receiver/acceptRequest", "cancelFriend", "receiver/cancelRequest"};
        for (int k = 0; k < relPaths.length; k++) {
            final int actionCode = k;
            routes.put(rel + relPaths[k], req -> {
                if (!accounts.isUser(req.p("msisdn")) || req.p("otherMsisdn") == null) {
                    return code(401, "refused");
                }
                int state = accounts.relationAction(req.p("msisdn"), req.p("otherMsisdn"), actionCode);
                return Reply.json(Json.obj("code", 200, "data", Json.obj("friendStatus", state)));
            });
        }
        Handler friendList = req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            List<String> all = accounts.related(number, req.path.endsWith("pendingRequests"));
            int limit = (int) parseLong(req.p("limit"), 20);
            int pageNo = (int) Math.max(0, parseLong(req.p("page"), 0));
            List<Object> data = new ArrayList<Object>();
            for (int k = pageNo * limit; k < all.size() && data.size() < limit; k++) {
                String n = all.get(k);
                Map<String, Object> p = accounts.profileOf(n);
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("name", p.get("name") == null ? n : p.get("name"));
                item.put("msisdn", n);
                if (p.get("lavatar") != null) {
                    item.put("avatar", p.get("lavatar"));
                }
                item.put("status", p.get("status") == null ? "" : p.get("status"));
                item.put("isMochaUser", accounts.isUser(n) ? 1 : 0);
                item.put("user_type", 0);
                data.add(item);
            }
            boolean more = (pageNo + 1) * limit < all.size();
            return Reply.json(Json.obj("code", 200, "page", more ? String.valueOf(pageNo + 1) : "", "data", data));
        };
        routes.put(rel + "list/friends", friendList);
        routes.put(rel + "receiver/pendingRequests", friendList);

        // recall a sent message
        routes.put("/ReengBackendBiz/restore/message/v1", req -> {
            String from = req.p("from");
            String to = req.p("to");
            String msgId = req.p("msgid");
            if (!accounts.isUser(from) || to == null || msgId == null) {
                return code(400, "refused");
            }
            boolean group = "groupchat".equals(req.p("type"));
            List<String> notSupport = new ArrayList<String>();
            if (group) {
                if (chat != null && !chat.groupMembers(to).contains(Accounts.key(from))) {
                    return code(404, "not a member");
                }
            } else if (!accounts.isUser(ChatServer.local(to))) {
                notSupport.add(ChatServer.local(to));
            }
            if (chat != null && notSupport.isEmpty()) {
                chat.pushRestore(from, to, msgId, group);
            }
            Map<String, Object> reply = Json.obj("code", 200);
            if (!notSupport.isEmpty()) {
                reply.put("notsupport", notSupport);
            }
            return Reply.json(reply);
        });

        routes.put("/ReengBackendBiz/sms/v3/send", req -> {
            if (!accounts.isUser(req.p("msisdn"))) {
                return code(401, "unknown user");
            }
            logs.add(new LinkedHashMap<String, String>(req.params));
            return code(200, "queued");
        });

        // sticker store
        routes.put("/ReengBackendBiz/sticker/getAllCollection/v2.2", req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            Long since = stickerListTimes.put(Accounts.key(number), System.currentTimeMillis());
            return Reply.json(stickers.list(base(), since == null ? 0L : since));
        });
        routes.put("/ReengBackendBiz/downloadSticker/v21", req -> {
            if (!accounts.isUser(req.p("msisdn"))) {
                return code(401, "unknown user");
            }
            byte[] zip = stickers.zip((int) parseLong(req.p("stickerid"), -1), base());
            return zip == null ? Reply.notFound() : Reply.bytes(zip, "application/zip");
        });

        // media feed (onMediaBackendBiz, the pref_domain_on_media host)
        String om = "/onMediaBackendBiz/onmedia/";
        routes.put(om + "getHomeTimelinePaging", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.home(Accounts.key(req.p("msisdn")), req.p("row_start"), (int) parseLong(req.p("num"), 10))));
        routes.put(om + "getUserTimeline", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.userTimeline(Accounts.key(req.p("msisdn")), Accounts.key(req.p("friend")), req.p("row_start"),
                (int) parseLong(req.p("num"), 10))));
        routes.put(om + "getDetailNotify", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.detail(Accounts.key(req.p("msisdn")), req.p("row_id"))));
        Handler action = req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number) && feeds.official(number) == null) { // an official account's staff post under its id
                return code(401, "unknown user");
            }
            final String actor = Accounts.key(number);
            int result = feeds.action(actor, req.p("action_type"), req.p("url"), req.p("content"), req.p("status"),
                    req.p("row_id"), req.p("tags"));
            if (result == 200 && chat != null && ("POST".equals(req.p("action_type")) || "SHARE".equals(req.p("action_type")))) {
                chat.pushFeed(actor, viewer -> feeds.latestRowJson(actor, viewer));
            }
            return code(result, result == 200 ? "ok" : "refused");
        };
        routes.put(om + "actionApp/v2", action);
        routes.put(om + "actionApp", action);
        routes.put(om + "getComments", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.comments(Accounts.key(req.p("msisdn")), String.valueOf(req.p("url")), req.p("row_start"),
                (int) parseLong(req.p("num"), 10))));
        routes.put(om + "getLikes", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.actioners(String.valueOf(req.p("url")), true, (int) parseLong(req.p("offset"), 0),
                (int) parseLong(req.p("limit"), 10))));
        routes.put(om + "getShares", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.actioners(String.valueOf(req.p("url")), false, (int) parseLong(req.p("offset"), 0),
                (int) parseLong(req.p("limit"), 10))));
        routes.put(om + "getLikes/statistic", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.likeSummary(Accounts.key(req.p("msisdn")), String.valueOf(req.p("url")))));
        Handler metadata = req -> {
            String url = req.p("url");
            if (url == null || url.trim().isEmpty()) {
                return Reply.json(Json.obj("code", "400", "desc", "url missing"));
            }
            return Reply.json(Json.obj("code", "200", "content", Feeds.metadata(url.trim())));
        };
        routes.put(om + "getMetadata", metadata);
        routes.put(om + "getMetadata/t2", metadata);
        routes.put(om + "getNumberNotifies", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(Json.obj("code", 200, "number", feeds.unreadNotices(Accounts.key(req.p("msisdn"))))));
        routes.put(om + "getNotifies", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.notices(Accounts.key(req.p("msisdn")), req.p("row_start"), (int) parseLong(req.p("num"), 10))));
        routes.put(om + "resetNotify", req -> {
            if (!accounts.isUser(req.p("msisdn"))) {
                return code(401, "unknown user");
            }
            feeds.resetNotices(Accounts.key(req.p("msisdn")), req.p("row_id"));
            return code(200, "ok");
        });
        for (final String kind : new String[]{"Type", "Site"}) {
            routes.put(om + "getEnable" + kind, req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                    : Reply.json(feeds.sources(Accounts.key(req.p("msisdn")), kind.equals("Type"))));
            routes.put(om + "setEnable" + kind, req -> {
                if (!accounts.isUser(req.p("msisdn")) || req.p("name") == null) {
                    return code(401, "refused");
                }
                feeds.setSource(Accounts.key(req.p("msisdn")), kind.equals("Type"), req.p("name"), (int) parseLong(req.p("status"), 1));
                return code(200, "ok");
            });
        }
        routes.put(om + "unfollow", req -> {
            if (!accounts.isUser(req.p("msisdn")) || req.p("unfollower") == null) {
                return code(401, "refused");
            }
            feeds.unfollow(Accounts.key(req.p("msisdn")), Accounts.key(req.p("unfollower")));
            return code(200, "ok");
        });

        // songs (the song service and song search hosts)
        for (String keeng : new String[]{"/KeengWSRestfulVTG", "/KeengWSRestful"}) { // ServiceUrls' paths, DomainManager's defaults
            routes.put(keeng + "/ws/common/getSong", req -> Reply.json(songs.get(parseLong(req.p("id"), -1), base())));
            routes.put(keeng + "/ws/common/getAlbum", req -> Reply.json(songs.get(parseLong(req.p("id"), -1), base())));
            routes.put(keeng + "/ws/internal/mocha/getSongMocha", req -> Reply.json(songs.top((int) parseLong(req.p("num"), 30),
                    (int) parseLong(req.p("page"), 1), base())));
        }
        routes.put("/solr/mbartists/select/", req -> Reply.json(songs.search(req.p("q"), (int) parseLong(req.p("group.limit"), 10))));
        routes.put("/solr/mbartists/select", req -> Reply.json(songs.search(req.p("q"), (int) parseLong(req.p("group.limit"), 10))));

        // money transfer: an OTP per request (tests read it with lastPaymentOtp), replies sealed with the token
        routes.put("/ReengBackendBiz/bankplus/genotp/v2", req -> {
            String number = req.p("msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            long amount = parseLong(req.p("amount") == null ? null : req.p("amount").replaceAll("[^0-9]", ""), -1);
            if (amount <= 0 || req.p("receiver") == null || req.p("receiver").trim().isEmpty()) {
                return envelope(token, Json.obj("code", 400, "desc", "Invalid receiver or amount"));
            }
            Map<String, String> t = new LinkedHashMap<String, String>();
            t.put("msisdn", Accounts.key(number));
            t.put("receiver", req.p("receiver").trim());
            t.put("amount", String.valueOf(amount));
            t.put("transContent", req.p("transContent") == null ? "" : req.p("transContent"));
            t.put("otp", String.format("%06d", new java.util.Random().nextInt(1000000)));
            t.put("state", "pending");
            String requestId = "tr" + newId();
            synchronized (transfers) {
                transfers.put(requestId, t);
            }
            return envelope(token, Json.obj("code", 200, "requestId", requestId, "desc", "OTP sent"));
        });
        routes.put("/ReengBackendBiz/bankplus/payment/v2", req -> {
            String number = req.p("msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            String requestId = req.p("requestId");
            synchronized (transfers) {
                Map<String, String> t = requestId == null ? null : transfers.get(requestId);
                if (t == null || !t.get("msisdn").equals(Accounts.key(number)) || !"pending".equals(t.get("state"))) {
                    return envelope(token, Json.obj("code", 404, "requestId", requestId, "desc", "No such transfer"));
                }
                if (!t.get("otp").equals(req.p("otp") == null ? "" : req.p("otp").trim())) {
                    return envelope(token, Json.obj("code", 401, "requestId", requestId, "desc", "Wrong OTP"));
                }
                t.put("state", "done");
            }
            return envelope(token, Json.obj("code", 200, "requestId", requestId, "desc", "Transferred"));
        });
        routes.put("/ReengBackendBiz/bankplusads/click", req -> {
            String token = accounts.tokenOf(req.p("msisdn"));
            if (token == null) {
                return code(401, "unknown user");
            }
            logs.add(new LinkedHashMap<String, String>(Collections.singletonMap("path", req.path)));
            return envelope(token, Json.obj("code", 200, "desc", "ok"));
        });

        // listen-with-a-stranger rooms; replies sealed with the asker's token
        String mr = "/ReengBackendBiz/musicRoom/";
        routes.put(mr + "post/v2", req -> {
            String number = req.p("msisdn") != null ? req.p("msisdn") : Json.str(Json.parseObject(req.p("posterInfo")), "msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            MusicRooms.Room r = musicRooms.post(Accounts.key(number), req.p("posterInfo"), req.p("songInfo"), req.p("groupId"));
            return envelope(token, Json.obj("code", 200, "sessionId", r.sessionId, "groupId", parseLong(r.groupId, 0), "roomId", r.roomId));
        });
        routes.put(mr + "getList/v3", req -> {
            String token = accounts.tokenOf(req.p("msisdn"));
            return token == null ? code(401, "unknown user") : envelope(token,
                    musicRooms.list(req.p("groupId"), req.p("filterGender"), req.p("state"), req.p("lastRoomId")));
        });
        routes.put(mr + "accept/v2", req -> {
            String number = req.p("msisdn") != null ? req.p("msisdn") : Json.str(Json.parseObject(req.p("acceptorInfo")), "msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            int result = musicRooms.accept(Accounts.key(number), req.p("acceptorInfo"), req.p("sessionId"));
            return envelope(token, Json.obj("code", result, "sessionId", req.p("sessionId")));
        });
        routes.put(mr + "cancel/v2", req -> {
            String number = req.p("poster") != null ? req.p("poster") : req.p("msisdn");
            String token = accounts.tokenOf(number);
            return token == null ? code(401, "unknown user")
                    : envelope(token, Json.obj("code", musicRooms.cancel(Accounts.key(number), req.p("sessionId"))));
        });
        routes.put(mr + "delete", req -> {
            String number = req.p("posterMsisdn") != null ? req.p("posterMsisdn") : req.p("msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            musicRooms.deleteHistory(Accounts.key(number));
            return envelope(token, Json.obj("code", 200));
        });
        routes.put(mr + "getLisStrangerAround/v2", req -> {
            String number = req.p("posterMsisdn") != null ? req.p("posterMsisdn") : req.p("msisdn");
            String token = accounts.tokenOf(number);
            if (token == null) {
                return code(401, "unknown user");
            }
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(req.p("latitude"));
                lng = Double.parseDouble(req.p("longitude"));
            } catch (RuntimeException e) {
                return envelope(token, Json.obj("code", 400, "desc", "no location"));
            }
            return envelope(token, musicRooms.around(Accounts.key(number), req.p("posterInfo"), lat, lng, req.p("filterGender"),
                    (int) parseLong(req.p("page"), 0)));
        });

        // the settings table, the other apps, the campaigns, the stranger history
        routes.put("/ReengBackendBiz/config/getConfig/v2.2", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(catalog.config()));
        routes.put("/WSRestful/ws/common/getAppInfo", req -> Reply.json(catalog.apps()));
        routes.put("/ReengBackendBiz/v1/appdriver/getListApp", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(catalog.campaigns(base())));
        routes.put("/campaign", req -> {
            String page = catalog.campaignPage(req.p("id"));
            return !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user") : page == null ? Reply.notFound()
                    : Reply.bytes(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
        });
        routes.put("/ReengBackendBiz/history/add/v1", req -> {
            if (!accounts.isUser(req.p("msisdn")) || req.p("to") == null) {
                return code(401, "refused");
            }
            catalog.addStranger(Accounts.key(req.p("msisdn")), Accounts.key(req.p("to")), req.p("source"), req.p("nickname"), req.p("avatar"));
            return code(200, "ok");
        });
        routes.put("/ReengBackendBiz/history/list/v2", req -> {
            String token = accounts.tokenOf(req.p("msisdn"));
            return token == null ? code(401, "unknown user") : envelope(token, catalog.strangersOf(Accounts.key(req.p("msisdn"))));
        });

        // star rooms and official accounts
        routes.put("/ReengBackendBiz/star/starRoomTab", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(starRooms.tabs(accounts)));
        routes.put("/ReengBackendBiz/v2/config/getOfficalAcount", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(starRooms.officialsAndRooms(accounts)));
        routes.put("/ReengBackendBiz/star/follow/v1", req -> {
            String number = req.p("msisdn");
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            StarRooms.Entry room = req.p("roomId") == null ? null : starRooms.get(req.p("roomId"));
            if (room == null) {
                return code(404, "No such room");
            }
            // following joins (the app's callers send a thread type, a count or a time as joinState); leaving is the star_unfollow IQ
            boolean follow = true;
            int online = accounts.setRoomMember(room.id, number, follow);
            if (chat != null) {
                chat.roomCountChanged(room.id);
            }
            List<Object> playList = new ArrayList<Object>();
            for (Long songId : room.playList) {
                Map<String, Object> song = songs.peek(songId, base());
                if (song != null) {
                    playList.add(Json.obj("id", song.get("id"), "name", song.get("name"), "singer", song.get("singer"),
                            "image", song.get("image"), "mediaurl", song.get("media_url"), "url", song.get("url")));
                }
            }
            return Reply.json(Json.obj("code", 200, "desc", room.description, "playList", playList, "roomOnline", online,
                    "msgPoster", "", "follow", follow ? 1 : 0, "background", ""));
        });
        String off = "/onMediaBackendBiz/offical/";
        routes.put(off + "getProfile", req -> {
            String number = req.p("msisdn");
            StarRooms.Entry e = req.p("officalid") == null ? null : starRooms.get(req.p("officalid"));
            if (!accounts.isUser(number)) {
                return code(401, "unknown user");
            }
            if (e == null) {
                return code(404, "No such account");
            }
            List<String> followers = accounts.roomMembersOf(e.id);
            return Reply.json(Json.obj("code", 200, "follower", followers.size(), "status", e.description,
                    "sFollow", followers.contains(Accounts.key(number)) ? 1 : 0, "chatdetail", Json.obj("id", e.id, "name", e.name, "avatar", "")));
        });
        routes.put(off + "follow", req -> {
            String number = req.p("msisdn");
            StarRooms.Entry e = req.p("officalid") == null ? null : starRooms.get(req.p("officalid"));
            if (!accounts.isUser(number) || e == null) {
                return code(404, "refused");
            }
            int followers = accounts.setRoomMember(e.id, number, parseLong(req.p("status"), 1) != 0);
            return Reply.json(Json.obj("code", 200, "follower", followers));
        });
        routes.put(off + "getActivities", req -> !accounts.isUser(req.p("msisdn")) ? code(401, "unknown user")
                : Reply.json(feeds.userTimelinePage(Accounts.key(req.p("msisdn")), String.valueOf(req.p("officalid")),
                (int) parseLong(req.p("page"), 1), 10)));
        routes.put("/ReengBackendBiz/report/spam/star/v2", req -> {
            if (!accounts.isUser(req.p("reporter")) && !accounts.isUser(req.p("msisdn"))) {
                return code(401, "unknown user");
            }
            Map<String, String> entry = new LinkedHashMap<String, String>(req.params);
            entry.put("path", req.path);
            logs.add(entry);
            return code(200, "reported");
        });
        routes.put("/ReengBackendBiz/keeng/getLogTogether", req -> {
            Map<String, String> entry = new LinkedHashMap<String, String>(req.params);
            entry.put("path", req.path);
            entry.remove("password");
            logs.add(entry);
            return code(200, "ok");
        });

        Handler log = req -> {
            Map<String, String> entry = new LinkedHashMap<String, String>(req.params);
            entry.put("path", req.path);
            for (Map.Entry<String, byte[]> f : req.files.entrySet()) {
                entry.put(f.getKey(), req.fileNames.get(f.getKey()) + " (" + f.getValue().length + " bytes)");
            }
            logs.add(entry);
            return req.path.startsWith("/api/") ? Reply.json(Json.obj("errorCode", 0, "desc", "ok")) : code(200, "ok");
        };
        routes.put("/ReengBackendBiz/sendlog", log);
        routes.put("/ReengBackendBiz/fakemo/send/v2", log);
        routes.put(om + "reportViolations", log);
        routes.put(om + "clickLink", log);
        routes.put("/api/log/upload", log);
    }

    @SuppressWarnings("unchecked")
    private List<Object> albums(String number) {
        Map<String, Object> profile = accounts.profile(number);
        Object a = profile.get("albums");
        if (!(a instanceof List)) {
            a = new ArrayList<Object>();
            profile.put("albums", a);
        }
        return (List<Object>) a;
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Map<String, Object> contactRecord(String number) {
        return accounts.contactRecord(number);
    }

    private Reply contacts(Request req, String action) {
        String number = req.p("msisdn");
        String token = accounts.tokenOf(number);
        if (token == null) {
            return code(401, "unknown user");
        }
        List<Object> list = Json.parseArray(req.p("contacts"));
        if (list == null) {
            list = new ArrayList<Object>();
        }
        List<String> numbers = new ArrayList<String>();
        for (Object o : list) {
            if (o instanceof Map) {
                String n = Json.str((Map<String, Object>) o, "cmsisdn");
                if (n == null) {
                    n = Json.str((Map<String, Object>) o, "msisdn");
                }
                if (n != null && !n.trim().isEmpty()) {
                    numbers.add(n.trim());
                }
            } else if (o != null) {
                numbers.add(String.valueOf(o).trim());
            }
        }
        synchronized (accounts) {
            java.util.Set<String> book = accounts.addressBook(number);
            if ("set".equals(action)) {
                book.clear();
                book.addAll(numbers);
            } else if ("add".equals(action)) {
                book.addAll(numbers);
            } else if ("remove".equals(action)) {
                book.removeAll(numbers);
            }
        }
        Map<String, Object> inner = new LinkedHashMap<String, Object>();
        inner.put("code", 200);
        inner.put("timestamps", System.currentTimeMillis());
        if (!"remove".equals(action)) {
            List<Object> records = new ArrayList<Object>();
            for (String n : numbers) {
                records.add(contactRecord(n));
            }
            inner.put("contacts", records);
        }
        return envelope(token, inner);
    }

    /** Tells the numbers whose address book holds this number that its profile changed. */
    private void notifyHolders(String number, String subtype, String fields, String status) {
        if (chat == null) {
            return;
        }
        List<String> holders = new ArrayList<String>();
        synchronized (accounts) {
            for (String other : accounts.allAddressBookOwners()) {
                if (!other.equals(Accounts.key(number)) && accounts.addressBook(other).contains(Accounts.key(number))) {
                    holders.add(other);
                }
            }
        }
        for (String h : holders) {
            chat.deliver(h, "<presence id=\"p" + newId() + "\" to=\"" + XmlStanzas.escape(ChatServer.userJid(h)) + "\" from=\""
                    + XmlStanzas.escape(ChatServer.userJid(Accounts.key(number))) + "\">"
                    + (status == null ? "" : "<status>" + XmlStanzas.escape(status) + "</status>") + "<data xmlns=\"" + ChatServer.DATA_NS
                    + "\" kind=\"presence\" type=\"available\" subtype=\"" + subtype + "\">" + (fields == null ? "" : fields)
                    + "</data></presence>");
        }
    }
}
