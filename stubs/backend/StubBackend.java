// Stand-in of the app's XML backend, for the tests and the device console: NOT the real server.
// A JDK-only HTTP server (com.sun.net.httpserver) on 127.0.0.1:8088 that answers every request the app
// makes, computed from the data file stubs/backend/data.xml and from its own
// in-memory state: sessions, favourites, watch positions, settings, balances, packages, PINs, coupons,
// TrueMoney codes, feedback and bank submissions. reset() reloads the file and forgets all state.
//
// Bases (the app's string resources): api_url = /api-m/, api_xml_url = /api-xml/ (both reach the same
// paths here), image_url = /images/, backend_url = the root, version_url = /app/version.xml,
// apk_url = /app/update.apk. Streams, subtitles and the speed-test file are under /media/ and /speedtest/.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class StubBackend {
    /** The Blowfish key of live-TV crypt_url: what the app's native "keys" library returns. */
    public static final String KEY = "MelviZoStandInKey2026";
    public static final int PORT = 8088;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** The app's own version (MainActivity.appVersion): the default last_version, so no update dialog. */
    public static final String APP_VERSION = "202102100000";
    static final String DATA_FILE = "stubs/backend/data.xml";
    static final String SESSION_FAILED = "session failed";

    private static StubBackend running;

    private final HttpServer server;

    // Data, as read from the file (records keep their attributes; users and coupons change with use).
    private final Map<String, List<Rec>> data = new LinkedHashMap<>();
    private final Map<String, Rec> movies = new LinkedHashMap<>();
    private final Map<String, Rec> series = new LinkedHashMap<>();
    private final Map<String, Rec> episodes = new LinkedHashMap<>();
    private final Map<String, Rec> channels = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    // State.
    private final Map<String, String> sessions = new LinkedHashMap<>();   // token -> user id
    private final Set<String> pinUnlocked = new HashSet<>();              // tokens that passed user/pin
    private final List<String> requests = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<String> submissions = new ArrayList<>();
    private final Set<String> trueMoneyPaid = new HashSet<>();
    private final Set<String> trueMoneyCredited = new HashSet<>();
    private final Set<String> failing = new HashSet<>();          // path parts that answer as a failed request
    private String lastVersion = APP_VERSION;
    private Path apkFile;

    /** One record of the data file: its attributes, and child records (a serie's episodes). */
    static final class Rec {
        final Map<String, String> a = new LinkedHashMap<>();
        final List<Rec> kids = new ArrayList<>();

        String s(String key) {
            String v = a.get(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            return toInt(s(key), 0);
        }

        List<String> list(String key) {
            return Arrays.stream(s(key).split(",")).map(String::trim).filter(x -> !x.isEmpty())
                    .collect(Collectors.toList());
        }
    }

    /** A user: the record's attributes (password, pin, balance, settings...) plus what the app stores. */
    static final class Account {
        final Rec u;
        final Map<String, Set<String>> favs = Map.of("vod", new LinkedHashSet<>(), "serie", new LinkedHashSet<>(),
                "tv", new LinkedHashSet<>());
        final Map<String, Long> positions = new HashMap<>();        // movie code or episode id -> ms
        final Map<String, String> resume = new HashMap<>();         // serie code -> episode id
        final LinkedList<String> recent = new LinkedList<>();       // "movie:code", "serie:code", "tv:code"

        Account(Rec u) {
            this.u = u;
        }

        String id() {
            return u.s("id");
        }

        boolean has(String grant) {
            return u.list("packages").contains(grant);
        }

        int balance() {
            return u.i("balance");
        }
    }

    private record Req(Map<String, String> params, String ip) {
        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }
    }

    private record Reply(int code, String type, byte[] body) {
        static Reply xml(String s) {
            return new Reply(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String s) {
            return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Public API (tests, the device console)

    /** Starts the server once per JVM (later calls return the running one) and loads the data file. */
    public static synchronized StubBackend start() {
        if (running == null) {
            running = new StubBackend();
        }
        return running;
    }

    private StubBackend() {
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in backend: cannot bind 127.0.0.1:" + PORT, e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Reloads the data file and clears all state, so each test starts fresh. */
    public synchronized void reset() {
        data.clear();
        movies.clear();
        series.clear();
        episodes.clear();
        channels.clear();
        accounts.clear();
        sessions.clear();
        pinUnlocked.clear();
        requests.clear();
        feedback.clear();
        submissions.clear();
        trueMoneyPaid.clear();
        trueMoneyCredited.clear();
        failing.clear();
        load(new File(DATA_FILE));
        lastVersion = one("app").a.getOrDefault("last_version", APP_VERSION);
    }

    /** Feedback received, one entry per request: "sender: message". */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /**
     * A user's current value of a field: any attribute of the data file's user (password, pin, balance,
     * phone, email, name, allow_tm, packages, contact_info, bought, resets) or setting (tv_server,
     * tv_quality, vod_server, vod_quality, audio, subs); "session" = the newest live session token
     * ("" if none), "sessions" = the number of live sessions. Null for an unknown user or field.
     */
    public synchronized String user(String userId, String field) {
        Account a = accounts.get(userId);
        if (a == null) {
            return null;
        }
        if (field.equals("sessions") || field.equals("session")) {
            List<String> tokens = sessions.entrySet().stream().filter(e -> e.getValue().equals(userId))
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            if (field.equals("sessions")) {
                return String.valueOf(tokens.size());
            }
            return tokens.isEmpty() ? "" : tokens.get(tokens.size() - 1);
        }
        return a.u.a.get(field);
    }

    /** A user's favourites in the order added; kind = "vod", "serie" (or "series") or "tv". */
    public synchronized List<String> favourites(String userId, String kind) {
        Account a = accounts.get(userId);
        Set<String> set = a == null ? null : a.favs.get(kind.equals("series") ? "serie" : kind);
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }

    /**
     * A user's saved watch position in ms for a movie code (vod or xxx) or an episode id
     * ("<serie code>-<season>-<episode>", as ep_id); for a serie code, its resume point as
     * "season/episode/ms". Null when nothing was saved.
     */
    public synchronized String position(String userId, String code) {
        Account a = accounts.get(userId);
        if (a == null) {
            return null;
        }
        if (a.resume.containsKey(code)) {
            Rec ep = episodes.get(a.resume.get(code));
            return ep.s("season") + "/" + ep.s("n") + "/" + a.positions.getOrDefault(ep.s("id"), 0L);
        }
        Long ms = a.positions.get(code);
        return ms == null ? null : String.valueOf(ms);
    }

    /** Every request received since the last reset, as raw path plus "?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Recorded submissions: "bank|user|amount=..|date=..|time=..|bank=..", "truemoney|user|code=..|status=..",
     * "register|user", "resetpass|user", "buy|user|package".
     */
    public synchronized List<String> submissions() {
        return new ArrayList<>(submissions);
    }

    /** A session token for the user, as a successful login would create it. */
    public synchronized String newSession(String userId) {
        if (!accounts.containsKey(userId)) {
            throw new IllegalArgumentException("no such user: " + userId);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    /** The outside payment service reports this TrueMoney code as paid (until then every code is unpaid). */
    public synchronized void markTrueMoneyPaid(String code) {
        trueMoneyPaid.add(code);
    }

    /** Requests whose path contains this part fail (HTTP 500, empty body) until reset(), as when the server is down. */
    public synchronized void fail(String pathPart) {
        failing.add(pathPart);
    }

    /** The last_version that version.xml announces (reset() restores the data file's value). */
    public synchronized void setLastVersion(String version) {
        lastVersion = version;
    }

    /** The file served at /app/update.apk (null: a placeholder that is not a signed APK). Kept across reset(). */
    public synchronized void setApkFile(String path) {
        apkFile = path == null ? null : Path.of(path);
    }

    public static void main(String[] args) throws Exception {
        StubBackend b = start();
        if (args.length > 0) {
            b.setApkFile(args[0]);
        }
        System.out.println("Stand-in backend on " + BASE + " (data " + new File(DATA_FILE).getAbsolutePath()
                + "); users: " + String.join(", ", b.accounts.keySet()));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------
    // Data file

    private void load(File file) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend: cannot read " + file.getAbsolutePath(), e);
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                data.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add(rec(e));
            }
        }
        Rec defaults = one("settings");
        for (Rec u : all("user")) {
            defaults.a.forEach(u.a::putIfAbsent);
            u.a.putIfAbsent("bought", "");
            u.a.putIfAbsent("resets", "0");
            Account a = new Account(u);
            for (String code : u.list("recent")) {
                a.recent.add((code.startsWith("s-") ? "serie:" : "movie:") + code);
            }
            accounts.put(u.s("id"), a);
        }
        all("movie").forEach(m -> movies.put(m.s("code"), m));
        all("channel").forEach(c -> channels.put(c.s("code"), c));
        for (Rec s : all("serie")) {
            series.put(s.s("code"), s);
            for (Rec ep : s.kids) {
                ep.a.put("serie", s.s("code"));
                ep.a.put("id", s.s("code") + "-" + ep.s("season") + "-" + ep.s("n"));
                episodes.put(ep.s("id"), ep);
            }
        }
    }

    private static Rec rec(Element e) {
        Rec r = new Rec();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            r.a.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                r.kids.add(rec(child));
            }
        }
        return r;
    }

    private List<Rec> all(String tag) {
        return data.getOrDefault(tag, List.of());
    }

    private Rec one(String tag) {
        List<Rec> list = all(tag);
        return list.isEmpty() ? new Rec() : list.get(0);
    }

    private Rec find(String tag, String key, String value) {
        return all(tag).stream().filter(r -> r.s(key).equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    /** The name of a code in a list of the data file ("audio", "sub", "isp"...), or the code itself. */
    private String nameOf(String tag, String key, String code) {
        Rec r = find(tag, key, code);
        return r == null ? code : r.s("name");
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) {
        try (ex) {
            URI uri = ex.getRequestURI();
            String rawPath = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String rawQuery = uri.getRawQuery();
            Map<String, String> params = new LinkedHashMap<>();
            parseParams(rawQuery, params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.contains("urlencoded"))) {
                parseParams(new String(body, StandardCharsets.UTF_8), params);
            }
            String path = rawPath.replaceAll("/{2,}", "/");
            Reply reply;
            synchronized (this) {
                requests.add(rawPath + (rawQuery == null ? "" : "?" + rawQuery));
                try {
                    reply = failing.stream().anyMatch(path::contains) ? new Reply(500, "text/plain", new byte[0])
                            : route(path, new Req(params, ex.getRemoteAddress().getAddress().getHostAddress()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = new Reply(500, "text/plain; charset=utf-8", ("stand-in backend error: " + e)
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
                ex.sendResponseHeaders(reply.code(), -1);
            } else {
                ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
                ex.getResponseBody().write(reply.body());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Query string or urlencoded body into params; the first value of a name wins. */
    static void parseParams(String s, Map<String, String> params) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(decode(k), decode(v));
        }
    }

    /** Lenient URL decoding: "+" is a space, valid %XX sequences are bytes, anything else stays as sent. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private Reply route(String path, Req q) {
        if (path.startsWith("/api-m/")) {
            return api(normalise(path.substring("/api-m/".length())), q);
        }
        if (path.startsWith("/api-xml/")) {
            return api(normalise(path.substring("/api-xml/".length())), q);
        }
        if (path.startsWith("/images/")) {
            return new Reply(200, "image/png", Media.image(path));
        }
        if (path.startsWith("/media/")) {
            return media(path.substring("/media/".length()));
        }
        if (path.startsWith("/speedtest/")) {
            return new Reply(200, "application/octet-stream", Media.SPEED_FILE);
        }
        switch (normalise(path)) {
            case "app/version.xml":
                Rec app = one("app");
                return Reply.xml(el("app", "last_version", lastVersion, "changelog", app.s("changelog"),
                        "bg_video", BASE + "/media/bg/loop/index.m3u8", "message", app.s("message")));
            case "app/update.apk":
                if (apkFile == null) {
                    return new Reply(200, "application/vnd.android.package-archive", Media.UPDATE_FILE);
                }
                try {
                    return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apkFile));
                } catch (IOException e) {
                    return Reply.notFound();
                }
            case "backend/youtube_filescrape/result.php":
                return trailer(q.p("videoid"));
            default:
                return Reply.notFound();
        }
    }

    /** A path without its leading and trailing slashes; settings/index.php is settings/. */
    private static String normalise(String path) {
        String r = path.replaceAll("^/+|/+$", "");
        return r.equals("settings/index.php") ? "settings" : r;
    }

    private Reply api(String route, Req q) {
        Account a = account(q);
        return switch (route) {
            // 1. auth / session
            case "user/loginnew" -> login(q);
            case "user/keepalive" -> Reply.xml(el("sdata", "result", a == null ? SESSION_FAILED : "ok"));
            case "user/logout", "user/clearsession" -> logout(q);
            case "user/summary" -> summary(a);
            case "user/pin" -> pin(q, a);
            case "user/reseller_info" -> Reply.xml(wrap("reseller", el("agent", "contact", one("reseller").s("contact"))));
            case "feedback" -> feedback(q);
            // 2. account, purchases, payments
            case "user/saveaccount" -> saveAccount(q, a);
            case "user/packages/listing" -> packages();
            case "new/buy/package" -> buyPackage(q, a);
            case "new/user/vipcode/update" -> changePin(q, a);
            case "user/payment/coupon/submit" -> coupon(q, a);
            case "user/payment/truemoney/check_status" -> trueMoneyStatus(q);
            case "user/payment/truemoney/submit" -> trueMoneySubmit(q, a);
            case "user/payment/bank/lists" -> Reply.xml(wrap("banks", all("bank").stream()
                    .map(b -> tag("bank", b.s("name"))).collect(Collectors.toList())));
            case "user/payment/bank/submit" -> bankSubmit(q, a);
            case "new/user/register" -> register(q);
            case "new/user/resetpass" -> resetPassword(q);
            // 3. settings
            case "settings" -> settings(q, a);
            case "settings/quality_v3.php" -> options("tvquality", "quality", "quality_value", "quality_name", "value");
            case "settings/quality_vod.php" -> options("vodquality", "quality", "quality_value", "quality_name", "value");
            case "settings/servers_v3.php" -> options("isp", "isp", "isp_id", "isp_name", "id");
            case "settings/servers_vod.php" -> options("vodserver", "server", "server_id", "server_public_name", "id");
            case "settings/preflang/set" -> preference(q, a, "audio", "audio");
            case "settings/prefsub/set" -> preference(q, a, "subs", "sub");
            case "settings/speedtest.php" -> speedTestServers();
            // 4. categories
            case "cats/get/vod", "cats/get/series", "cats/get/reruns", "cats/get/xxx", "cats/get/tv" ->
                    categories(route.substring("cats/get/".length()), q);
            // 5. movies
            case "vod/get/cat" -> a == null ? Reply.text(SESSION_FAILED) : movieList(q.p("catid"), false, a);
            case "xxx/get/cat" -> a == null ? Reply.text(SESSION_FAILED) : movieList(q.p("catid"), true, a);
            case "user/latest" -> a == null ? Reply.text(SESSION_FAILED) : latest(a);
            case "search" -> a == null ? Reply.text(SESSION_FAILED) : search(q.p("searchfor"), a);
            case "user/fav/get/vod" -> Reply.xml(el("movie", "isfav", isFav(a, "vod", q.p("movie_code"))));
            // Tv_Home's hero favourite button sends its channel's code here too.
            case "user/fav/set/vod" -> setFav(a, "vod", q.p("movie_code"), q.p("mode"),
                    movies.containsKey(q.p("movie_code")) || channels.containsKey(q.p("movie_code")));
            case "vod/play" -> vodPlay(q, a);
            case "vod/playmx" -> vodPlayMx(q, a);
            case "vod/listener", "xxx/listener" -> movieListener(q, a);
            case "series/listener" -> serieListener(q, a);
            // 6. series
            case "series/get/cat" -> a == null ? Reply.text(SESSION_FAILED) : serieList(q.p("catid"));
            case "series/get/latest", "series/get/episodes/latest" ->
                    a == null ? Reply.text(SESSION_FAILED) : serieList("latest");
            case "series/resume" -> resume(q, a);
            case "series/get/episodes" -> episodeList(q, a);
            case "series/get/episodes/check" -> episodeCheck(q);
            case "user/fav/get/serie" -> Reply.xml(el("serie", "isfav", isFav(a, "serie", q.p("serie_code"))));
            case "user/fav/set/serie" -> setFav(a, "serie", q.p("serie_code"), q.p("mode"), series.containsKey(q.p("serie_code")));
            // 7. live TV
            case "tv/ch/get/cat" -> channelList(q, a);
            case "tv/ch/play" -> playClear(q, a);
            case "tv/ch/play_v3" -> playCrypt(q, a);
            case "tv/ch/get/zap" -> zap(q, a);
            case "tv/fav" -> toggleChannelFav(q, a);
            case "tv/sport" -> sport();
            case "epg/nowplaying" -> epg(q.p("channel"));
            default -> Reply.notFound();
        };
    }

    private Account account(Req q) {
        String user = sessions.get(q.p("user_loggedsession"));
        return user == null ? null : accounts.get(user);
    }

    // ------------------------------------------------------------------------------------------
    // XML helpers: plain elements, no CDATA, & < > escaped, no whitespace between elements
    // (VodPlayer2 reads vod/play with one-line regexes).

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String tag(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    /** Child elements from name/value pairs. */
    static String kv(Object... pairs) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            b.append(tag(String.valueOf(pairs[i]), pairs[i + 1]));
        }
        return b.toString();
    }

    /** An element holding child elements from name/value pairs. */
    static String el(String name, Object... pairs) {
        return "<" + name + ">" + kv(pairs) + "</" + name + ">";
    }

    /** An element around already built XML. */
    static String wrap(String name, String... inner) {
        return wrap(name, Arrays.asList(inner));
    }

    static String wrap(String name, Collection<String> inner) {
        return "<" + name + ">" + String.join("", inner) + "</" + name + ">";
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String img(String path) {
        return BASE + "/images/" + path;
    }

    // ------------------------------------------------------------------------------------------
    // 1. Auth, session, summary, PIN, feedback

    private Account findUser(String name) {
        return accounts.values().stream().filter(a -> a.id().equalsIgnoreCase(name.trim())
                || (!a.u.s("email").isEmpty() && a.u.s("email").equalsIgnoreCase(name.trim()))).findFirst().orElse(null);
    }

    private Reply login(Req q) {
        Account a = findUser(q.p("user_email"));
        if (a == null || !a.u.s("password").equals(q.p("user_password"))) {
            return Reply.xml(el("user", "user_loggedsession", "na", "user_avatar", "denied", "user_status", "denied",
                    "user_loggedsession_ip", "", "user_ip", q.ip(), "user_name", "", "contact_info", ""));
        }
        if (!a.u.s("logged_elsewhere").isEmpty()) {
            return Reply.xml(el("user", "user_loggedsession", "na", "user_avatar", "alreadylogged", "user_status", "inuse",
                    "user_loggedsession_ip", a.u.s("logged_elsewhere"), "user_ip", q.ip(), "user_name", a.u.s("name"),
                    "contact_info", a.u.s("contact_info")));
        }
        String token = newSession(a.id());
        return Reply.xml(el("user", "user_loggedsession", token, "user_avatar", "default", "user_status", "active",
                "user_loggedsession_ip", q.ip(), "user_ip", q.ip(), "user_name", a.u.s("name"),
                "contact_info", a.u.s("contact_info")));
    }

    private Reply logout(Req q) {
        String token = q.p("user_loggedsession");
        boolean ended = sessions.remove(token) != null;
        pinUnlocked.remove(token);
        return Reply.xml(el("logout", "result", ended ? "ok" : "nosession"));
    }

    private static final Map<String, String> GRANT_NAMES = Map.of("tv", "Live TV", "vod", "Movies & Series",
            "xxx", "Private");

    private Reply summary(Account a) {
        if (a == null) {
            return Reply.xml(wrap("summary", el("session", "status", "nosession"), el("packages", "pack_recap_v3", "",
                    "allow_tm", "0", "username", "", "phone", "", "email", "", "balance", "0")));
        }
        List<String> grants = a.u.list("packages");
        String recap = (grants.isEmpty() ? "No package"
                : "Package: " + grants.stream().map(g -> GRANT_NAMES.getOrDefault(g, g)).collect(Collectors.joining(" + ")))
                + "|Points: " + a.balance();
        return Reply.xml(wrap("summary", el("session", "status", "ok"), el("packages", "pack_recap_v3", recap,
                "allow_tm", a.u.s("allow_tm"), "username", a.id(), "phone", a.u.s("phone"), "email", a.u.s("email"),
                "balance", a.balance())));
    }

    private Reply pin(Req q, Account a) {
        if (a == null) {
            return Reply.xml(el("userpin", "pinresult", SESSION_FAILED));
        }
        boolean ok = a.u.s("pin").equals(q.p("pin").trim());
        if (ok) {
            pinUnlocked.add(q.p("user_loggedsession"));
        }
        return Reply.xml(el("userpin", "pinresult", ok ? "1" : "0"));
    }

    private Reply feedback(Req q) {
        feedback.add(q.p("from") + ": " + q.p("msg"));
        return Reply.xml(el("feedback", "result", "ok"));
    }

    // ------------------------------------------------------------------------------------------
    // 2. Account, packages, payments, register, reset password

    private Reply saveAccount(Req q, Account a) {
        // A dead session gets the bare text that OtherSetting and AccountActivity compare the body with.
        if (a == null) {
            return Reply.text(SESSION_FAILED);
        }
        String phone = q.p("phone").trim(), email = q.p("email").trim();
        String oldPass = q.p("old_pass"), newPass = q.p("new_pass"), confirm = q.p("new_pass_confirm");
        String error = null;
        if (!email.isEmpty() && !email.contains("@")) {
            error = "Invalid email";
        } else if (!(oldPass + newPass + confirm).isEmpty()) {
            if (!oldPass.equals(a.u.s("password"))) {
                error = "Old password is wrong";
            } else if (newPass.isEmpty()) {
                error = "New password is empty";
            } else if (!newPass.equals(confirm)) {
                error = "Passwords do not match";
            }
        }
        if (error != null) {
            return Reply.xml(el("data", "result", "error", "message", error, "debug", ""));
        }
        if (!phone.isEmpty()) {
            a.u.a.put("phone", phone);
        }
        if (!email.isEmpty()) {
            a.u.a.put("email", email);
        }
        String message = "Account saved";
        if (!newPass.isEmpty()) {
            a.u.a.put("password", newPass);
            message = "Account saved, password changed";
        }
        return Reply.xml(el("data", "result", "success", "message", message, "debug", ""));
    }

    private Reply packages() {
        return Reply.xml(wrap("listing", all("package").stream().map(p -> el("package", "package_code", p.s("code"),
                "package_name", p.s("name"), "package_price", p.s("price"),
                "package_image", img("packages/" + p.s("code") + ".png"),
                "package_image_mobile", img("packages/mobile/" + p.s("code") + ".png"))).collect(Collectors.toList())));
    }

    private Reply buyPackage(Req q, Account a) {
        String result;
        Rec p = find("package", "code", q.p("package_code"));
        if (a == null) {
            result = SESSION_FAILED;
        } else if (p == null) {
            result = "Unknown package";
        } else if (a.balance() < p.i("price")) {
            result = "Not enough points: the package costs " + p.i("price") + ", your balance is " + a.balance();
        } else {
            a.u.a.put("balance", String.valueOf(a.balance() - p.i("price")));
            Set<String> grants = new LinkedHashSet<>(a.u.list("packages"));
            grants.addAll(p.list("grants"));
            a.u.a.put("packages", String.join(",", grants));
            List<String> bought = new ArrayList<>(a.u.list("bought"));
            bought.add(p.s("code"));
            a.u.a.put("bought", String.join(",", bought));
            submissions.add("buy|" + a.id() + "|" + p.s("code"));
            result = "done";
        }
        return Reply.xml(el("buypack", "result", result));
    }

    private Reply changePin(Req q, Account a) {
        String oldPin = q.p("oldcode").trim(), newPin = q.p("newcode").trim(), result;
        if (a == null) {
            result = SESSION_FAILED;
        } else if (!oldPin.equals(a.u.s("pin"))) {
            result = "Old PIN is wrong";
        } else if (!newPin.matches("\\d{4,8}")) {
            result = "The new PIN must be 4 to 8 digits";
        } else {
            a.u.a.put("pin", newPin);
            result = "ok";
        }
        return Reply.xml(el("changevipcode", "result", result));
    }

    /** Coupon and TrueMoney answers: <data><udata>…</udata></data> suits both the udata and the data readers. */
    private static Reply payment(String result, String status, Object balance) {
        return Reply.xml(wrap("data", el("udata", "result", result, "status", status, "balance", balance)));
    }

    private Reply coupon(Req q, Account a) {
        if (a == null) {
            return payment(SESSION_FAILED, "error", 0);
        }
        Rec c = find("coupon", "code", q.p("code").trim());
        if (c == null) {
            return payment("Invalid coupon code", "error", a.balance());
        }
        if (c.s("used").equals("1")) {
            return payment("This coupon has already been used", "error", a.balance());
        }
        c.a.put("used", "1");
        c.a.put("used_by", a.id());
        a.u.a.put("balance", String.valueOf(a.balance() + c.i("value")));
        return payment("ok", "ok", a.balance());
    }

    private Reply trueMoneyStatus(Req q) {
        String code = q.p("code").trim();
        boolean paid = trueMoneyPaid.contains(code);
        return Reply.xml(el("data", "result", paid ? "Paid " + one("truemoney").i("value") + " THB" : "Waiting for payment",
                "status", paid ? "paid" : "unpaid"));
    }

    private Reply trueMoneySubmit(Req q, Account a) {
        String code = q.p("code").trim();
        if (a == null) {
            return payment(SESSION_FAILED, "error", 0);
        }
        String status = !trueMoneyPaid.contains(code) ? "unpaid" : trueMoneyCredited.contains(code) ? "used" : "ok";
        submissions.add("truemoney|" + a.id() + "|code=" + code + "|status=" + status);
        if (status.equals("ok")) {
            trueMoneyCredited.add(code);
            a.u.a.put("balance", String.valueOf(a.balance() + one("truemoney").i("value")));
            return payment("ok", "ok", a.balance());
        }
        return payment(status.equals("used") ? "This code has already been used" : "Payment not received", status,
                a.balance());
    }

    private Reply bankSubmit(Req q, Account a) {
        String result;
        if (a == null) {
            result = SESSION_FAILED;
        } else if (!q.p("amount").trim().matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(q.p("amount").trim()) <= 0) {
            result = "Please enter the amount";
        } else if (find("bank", "name", q.p("bank")) == null) {
            result = "Unknown bank";
        } else if (q.p("date").isEmpty() || q.p("time").isEmpty()) {
            result = "Please enter the date and time";
        } else {
            submissions.add("bank|" + a.id() + "|amount=" + q.p("amount").trim() + "|date=" + q.p("date") + "|time="
                    + q.p("time") + "|bank=" + q.p("bank"));
            result = "ok";
        }
        return Reply.xml(el("data", "result", result));
    }

    private Reply register(Req q) {
        String name = q.p("username").trim(), pass = q.p("password"), email = q.p("email").trim(), result;
        if (name.isEmpty()) {
            result = "Please enter a username";
        } else if (findUser(name) != null || (!email.isEmpty() && findUser(email) != null)) {
            result = "This username is already taken";
        } else if (pass.isEmpty()) {
            result = "Please enter a password";
        } else if (!pass.equals(q.p("passwordconfirm"))) {
            result = "Passwords do not match";
        } else if (!email.isEmpty() && !email.contains("@")) {
            result = "Invalid email";
        } else {
            Rec u = new Rec();
            u.a.putAll(Map.of("id", name, "email", email, "password", pass, "phone", q.p("phone").trim(), "name", name,
                    "pin", "0000", "balance", "0", "allow_tm", "1", "packages", "", "contact_info", ""));
            one("settings").a.forEach(u.a::putIfAbsent);
            u.a.put("bought", "");
            u.a.put("resets", "0");
            accounts.put(name, new Account(u));
            submissions.add("register|" + name);
            result = "ok";
        }
        return Reply.xml(el("register", "result", result));
    }

    private Reply resetPassword(Req q) {
        Account a = findUser(q.p("userid"));
        String contact = q.p("contact").trim(), result;
        if (a == null) {
            result = "User not found";
        } else if (contact.isEmpty() || !(contact.equalsIgnoreCase(a.u.s("phone")) || contact.equalsIgnoreCase(a.u.s("email")))) {
            result = "The contact does not match this user";
        } else {
            a.u.a.put("resets", String.valueOf(a.u.i("resets") + 1));
            submissions.add("resetpass|" + a.id());
            result = "ok";
        }
        return Reply.xml(el("resetpass", "result", result));
    }

    // ------------------------------------------------------------------------------------------
    // 3. Settings

    private Reply settings(Req q, Account a) {
        if (a == null) {
            return Reply.text(SESSION_FAILED);
        }
        if (!q.p("set").isEmpty()) {
            setIfKnown(a, "tv_quality", q.p("res_v3"), "tvquality", "value");
            setIfKnown(a, "tv_server", q.p("server_v3"), "isp", "id");
            setIfKnown(a, "vod_server", q.p("sv"), "vodserver", "id");
            setIfKnown(a, "vod_quality", q.p("qv"), "vodquality", "value");
        }
        return Reply.xml(wrap("settings", el("result",
                "v3_server", nameOf("isp", "id", a.u.s("tv_server")),
                "v3_res", nameOf("tvquality", "value", a.u.s("tv_quality")),
                "vod_server", nameOf("vodserver", "id", a.u.s("vod_server")),
                "vod_default_res", nameOf("vodquality", "value", a.u.s("vod_quality")),
                "vod_default_audio", a.u.s("audio"),
                "vod_default_subs", a.u.s("subs"))));
    }

    private void setIfKnown(Account a, String field, String value, String listTag, String key) {
        if (!value.isEmpty() && find(listTag, key, value) != null) {
            a.u.a.put(field, find(listTag, key, value).s(key));
        }
    }

    private Reply options(String listTag, String element, String valueName, String nameName, String key) {
        return Reply.xml(wrap(element + "_list", all(listTag).stream()
                .map(r -> el(element, valueName, r.s(key), nameName, r.s("name"))).collect(Collectors.toList())));
    }

    /** preflang / prefsub: the value is a language name of the data file's audio / sub list. */
    private Reply preference(Req q, Account a, String field, String listTag) {
        String result = SESSION_FAILED;
        if (a != null) {
            Rec lang = find(listTag, "name", q.p("lang").trim());
            result = lang == null ? "Unknown language" : "ok";
            if (lang != null) {
                a.u.a.put(field, lang.s("name"));
            }
        }
        return Reply.xml(el("pref", "result", result));
    }

    /** The speed test's server list: one download file per ISP except Auto (the app needs two or more). */
    private Reply speedTestServers() {
        return Reply.xml(wrap("servers", all("isp").stream().filter(i -> !i.s("id").equals("1"))
                .map(i -> el("server", "server_id", i.s("id"), "server_name", i.s("name"),
                        "server_url", BASE + "/speedtest/isp" + i.s("id") + ".bin"))
                .collect(Collectors.toList())));
    }

    // ------------------------------------------------------------------------------------------
    // 4. Categories

    private Reply categories(String kind, Req q) {
        boolean thai = q.p("lang").equals("th");
        String vip = q.p("vip");
        boolean privateMode = !vip.isEmpty() && !vip.equals("no");
        return Reply.xml(wrap("categories", all("category").stream()
                .filter(c -> c.s("kind").equals(kind) && (!c.s("private").equals("1") || privateMode))
                .map(c -> el("category", "category_id", c.s("id"),
                        "category_name", thai && !c.s("th").isEmpty() ? c.s("th") : c.s("name")))
                .collect(Collectors.toList())));
    }

    // ------------------------------------------------------------------------------------------
    // 5. Movies, recent, search, favourites, playback

    private static boolean isPrivate(Rec movie) {
        return movie.s("kind").equals("xxx");
    }

    private boolean moviePackage(Account a, Rec m) {
        return a != null && a.has(isPrivate(m) ? "xxx" : "vod");
    }

    private List<String> names(String tag, List<String> codes) {
        return codes.stream().map(c -> nameOf(tag, "code", c)).collect(Collectors.toList());
    }

    private String movieXml(Rec m, Account a) {
        String dir = isPrivate(m) ? "xxx" : "vod";
        String xml = kv("movie_code", m.s("code"), "movie_name_en", m.s("title"),
                "movie_poster", img(dir + "/posters/" + m.s("code") + ".png"),
                "movie_background", img(dir + "/backgrounds/" + m.s("code") + ".png"),
                "movie_director", m.s("director"), "movie_actors", m.s("actors"), "movie_year", m.s("year"),
                "movie_studio", m.s("studio"), "movie_rating", m.s("rating"), "movie_imdbrating", m.s("imdb"),
                "movie_description", m.s("desc"), "movie_runtime", m.s("runtime"), "available_res", m.s("res"),
                "movie_audio", String.join(", ", names("audio", m.list("audio"))),
                "movie_subtitles", String.join(", ", names("sub", m.list("subs"))),
                "lastpos", a.positions.getOrDefault(m.s("code"), 0L), "has_mkv", "0", "tag1", m.s("tag1"));
        if (!isPrivate(m)) {
            xml += kv("movie_youtubeid", m.s("youtube"), "movie_audio_id", m.s("audio"));
        }
        return "<movie>" + xml + "</movie>";
    }

    private Reply movieList(String cat, boolean privateTitles, Account a) {
        return Reply.xml(wrap("movies", movies.values().stream()
                .filter(m -> isPrivate(m) == privateTitles && m.list("cats").contains(cat))
                .map(m -> movieXml(m, a)).collect(Collectors.toList())));
    }

    /** One <scontent> of user/latest and search: a movie, a serie or a channel. */
    private String contentXml(String type, String code, Account a) {
        String head = kv("content_type", type, "content_code", code);
        if (type.equals("movie")) {
            Rec m = movies.get(code);
            return "<scontent>" + head + kv("content_name_en", m.s("title"), "content_youtubeid", m.s("youtube"),
                    "content_poster", img("vod/posters/" + code + ".png"),
                    "content_background", img("vod/backgrounds/" + code + ".png"),
                    "content_director", m.s("director"), "content_actors", m.s("actors"), "content_year", m.s("year"),
                    "content_studio", m.s("studio"), "content_rating", m.s("rating"), "content_imdbrating", m.s("imdb"),
                    "content_country", "", "content_audio", String.join(", ", names("audio", m.list("audio"))),
                    "content_audio_id", m.s("audio"), "content_subtitles", String.join(", ", names("sub", m.list("subs"))),
                    "content_description", m.s("desc"), "content_available_res", m.s("res"), "content_tags", m.s("tag1"),
                    "content_runtime", m.s("runtime"), "content_lastpos", a.positions.getOrDefault(code, 0L),
                    "have_package", moviePackage(a, m) ? "1" : "0", "content_seasons", "0", "has_mkv", "0",
                    "tag1", m.s("tag1")) + "</scontent>";
        }
        if (type.equals("serie")) {
            Rec s = series.get(code);
            return "<scontent>" + head + kv("content_name_en", s.s("name"), "content_youtubeid", s.s("youtube"),
                    "content_poster", img("series/posters/" + code + ".png"),
                    "content_background", img("series/backgrounds/" + code + ".png"),
                    "content_director", s.s("director"), "content_actors", s.s("actors"), "content_year", s.s("year"),
                    "content_studio", s.s("studio"), "content_rating", s.s("rating"), "content_imdbrating", s.s("imdb"),
                    "content_country", s.s("country"), "content_audio", String.join(", ", names("audio", s.list("audio"))),
                    "content_audio_id", s.s("audio"), "content_subtitles", String.join(", ", names("sub", s.list("subs"))),
                    "content_description", s.s("desc"), "content_available_res", s.s("res"), "content_tags", s.s("tags"),
                    "content_runtime", "NA", "content_lastpos", "0", "have_package", a.has("vod") ? "1" : "0",
                    "content_seasons", seasonCount(s), "has_mkv", "0", "tag1", s.s("tags")) + "</scontent>";
        }
        Rec ch = channels.get(code);
        return "<scontent>" + head + kv("content_name_en", ch.s("name"), "content_youtubeid", "NA",
                "content_poster", img("tv/png_poster/" + code + ".png"),
                "content_background", img("tv/screenshots/" + code + ".png"), "content_director", "",
                "content_actors", "", "content_year", "", "content_studio", "", "content_rating", "",
                "content_imdbrating", "", "content_country", "", "content_audio", "", "content_subtitles", "",
                "content_description", ch.s("name"), "content_available_res", "", "content_tags", "NA",
                "content_runtime", "NA", "content_lastpos", "0", "have_package", channelPackage(a, ch) ? "1" : "0",
                "content_seasons", "0", "has_mkv", "0", "tag1", "NA") + "</scontent>";
    }

    private void touchRecent(Account a, String entry) {
        a.recent.remove(entry);
        a.recent.addFirst(entry);
        while (a.recent.size() > 12) {
            a.recent.removeLast();
        }
    }

    /** user/latest: what the user watched last, newest first (movies, series, channels). */
    private Reply latest(Account a) {
        List<String> items = new ArrayList<>();
        for (String entry : a.recent) {
            String type = entry.substring(0, entry.indexOf(':')), code = entry.substring(entry.indexOf(':') + 1);
            boolean known = type.equals("movie") ? movies.containsKey(code) && !isPrivate(movies.get(code))
                    : type.equals("serie") ? series.containsKey(code) : channels.containsKey(code);
            if (known) {
                items.add(contentXml(type, code, a));
            }
        }
        return Reply.xml(wrap("latest", items));
    }

    /** search: titles of movies, series and (not private) channels containing the words, ignoring case. */
    private Reply search(String words, Account a) {
        String w = words.trim().toLowerCase();
        List<String> items = new ArrayList<>();
        if (!w.isEmpty()) {
            movies.values().stream().filter(m -> !isPrivate(m) && m.s("title").toLowerCase().contains(w))
                    .forEach(m -> items.add(contentXml("movie", m.s("code"), a)));
            series.values().stream().filter(s -> s.s("name").toLowerCase().contains(w))
                    .forEach(s -> items.add(contentXml("serie", s.s("code"), a)));
            channels.values().stream().filter(c -> !c.s("code").contains("xxx-") && c.s("name").toLowerCase().contains(w))
                    .forEach(c -> items.add(contentXml("tv", c.s("code"), a)));
        }
        return Reply.xml(wrap("search", items));
    }

    private String isFav(Account a, String kind, String code) {
        return a != null && a.favs.get(kind).contains(code) ? "1" : "0";
    }

    private Reply setFav(Account a, String kind, String code, String mode, boolean known) {
        String result = a == null ? SESSION_FAILED : !known ? "unknown" : mode;
        if (a != null && known && mode.equals("add")) {
            a.favs.get(kind).add(code);
        } else if (a != null && known && mode.equals("rem")) {
            a.favs.get(kind).remove(code);
        } else if (a != null && known) {
            result = "unknown mode";
        }
        return Reply.xml(el("favaction", "favresult", result));
    }

    /** The first wish that is one of the options, else the first option (or the fallback). */
    private static String pick(List<String> options, String fallback, String... wishes) {
        for (String w : wishes) {
            if (options.contains(w)) {
                return w;
            }
        }
        return options.isEmpty() ? fallback : options.get(0);
    }

    private String codeOf(String tag, String name) {
        Rec r = find(tag, "name", name);
        return r == null ? "" : r.s("code");
    }

    /** vod/play: the stream of a movie, a private title or an episode, with audio, quality and subtitles. */
    private Reply vodPlay(Req q, Account a) {
        if (a == null) {
            return Reply.text(SESSION_FAILED);
        }
        String type = q.p("vod_type"), id = q.p("vod_content_id");
        Rec item;
        String title;
        boolean allowed;
        if (type.equals("series")) {
            Rec ep = episodes.get(id);
            item = ep == null ? null : series.get(ep.s("serie"));
            title = ep == null ? "" : item.s("name") + " S" + ep.s("season") + " E" + ep.s("n") + " " + ep.s("title");
            allowed = a.has("vod");
        } else {
            item = movies.get(id);
            if (item != null && isPrivate(item) != type.equals("xxx")) {
                item = null;
            }
            title = item == null ? "" : item.s("title");
            allowed = item != null && moviePackage(a, item);
        }
        if (item == null) {
            return Reply.xml(wrap("vod", el("user", "has_package", "0"), el("movie", "url", "na", "lastpos", "0",
                    "title", "Not found: " + id)));
        }
        List<String> audios = item.list("audio"), qualities = item.list("res"), subs = item.list("subs");
        String audio = pick(audios, "th", q.p("vod_sound"), codeOf("audio", a.u.s("audio")));
        String res = pick(qualities, "auto", q.p("res"), a.u.s("vod_quality"));
        String preferredSub = codeOf("sub", a.u.s("subs"));
        String url = allowed ? BASE + "/media/vod/" + id + "/" + res + "-" + audio + "/index.m3u8" : "na";
        StringBuilder subsXml = new StringBuilder();
        for (String s : subs) {
            subsXml.append(el("sub", "lang", nameOf("sub", "code", s), "langcode", s, "subtype", "srt",
                    "url", BASE + "/media/subs/" + id + "/" + s + ".srt"));
        }
        // A title with no quality encoded yet has no stream: its answer leaves <url> out.
        String movie = "<movie>" + (qualities.isEmpty() ? "" : tag("url", url)) + kv("lastpos", a.positions.getOrDefault(id, 0L), "title", title,
                "audio", audios.isEmpty() ? audio : String.join(",", audios),
                "audio_full", audios.isEmpty() ? nameOf("audio", "code", audio) : String.join(",", names("audio", audios)),
                "audio_selected", nameOf("audio", "code", audio),
                "res", qualities.isEmpty() ? res : String.join(",", qualities), "res_selected", res,
                "subs_selected", subs.contains(preferredSub) ? nameOf("sub", "code", preferredSub) : "Off")
                + "<subs>" + subsXml + "</subs></movie>";
        return Reply.xml(wrap("vod", el("user", "has_package", allowed ? "1" : "0"), movie));
    }

    /** vod/playmx: the plain stream of a movie for MX Player. */
    private Reply vodPlayMx(Req q, Account a) {
        Rec m = movies.get(q.p("movie_code"));
        boolean allowed = m != null && moviePackage(a, m);
        String res = m == null ? "auto" : pick(m.list("res"), "auto", q.p("res"));
        String url = allowed ? BASE + "/media/vod/" + m.s("code") + "/" + res + "-" + m.list("audio").get(0) + "/index.m3u8" : "na";
        long lastpos = a == null || m == null ? 0 : a.positions.getOrDefault(m.s("code"), 0L);
        return Reply.xml(wrap("vod", el("user", "has_package", allowed ? "1" : "0"), el("movie", "url", url, "lastpos", lastpos)));
    }

    private static long toLong(String s) {
        try {
            return Math.max(0, Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** vod/listener and xxx/listener: save a movie's position (ms). */
    private Reply movieListener(Req q, Account a) {
        String result = SESSION_FAILED;
        if (a != null) {
            Rec m = movies.get(q.p("movie_code"));
            long ms = toLong(q.p("movie_lastposition"));
            result = m == null ? "unknown movie" : ms < 0 ? "bad position" : "ok";
            if (result.equals("ok")) {
                a.positions.put(m.s("code"), ms);
                if (!isPrivate(m)) {
                    touchRecent(a, "movie:" + m.s("code"));
                }
            }
        }
        return Reply.xml(el("listener", "result", result));
    }

    /** series/listener: save an episode's position (ms); the serie then resumes there. */
    private Reply serieListener(Req q, Account a) {
        String result = SESSION_FAILED;
        if (a != null) {
            String code = q.p("serie_code");
            Rec ep = episodes.get(code + "-" + q.p("serie_season") + "-" + q.p("serie_episode"));
            long ms = toLong(q.p("episode_lastposition"));
            result = ep == null ? "unknown episode" : ms < 0 ? "bad position" : "ok";
            if (result.equals("ok")) {
                a.positions.put(ep.s("id"), ms);
                a.resume.put(code, ep.s("id"));
                touchRecent(a, "serie:" + code);
            }
        }
        return Reply.xml(el("listener", "result", result));
    }

    // ------------------------------------------------------------------------------------------
    // 6. Series

    private static int seasonCount(Rec s) {
        return s.kids.stream().mapToInt(ep -> ep.i("season")).max().orElse(1);
    }

    private String serieXml(Rec s) {
        String code = s.s("code");
        return el("serie", "serie_code", code, "serie_name", s.s("name"), "serie_youtubeid", s.s("youtube"),
                "serie_director", s.s("director"), "serie_actors", s.s("actors"), "serie_year", s.s("year"),
                "serie_studio", s.s("studio"), "serie_rating", s.s("rating"), "serie_imdbrating", s.s("imdb"),
                "serie_country", s.s("country"), "serie_audio", String.join(", ", names("audio", s.list("audio"))),
                "serie_subtitles", String.join(", ", names("sub", s.list("subs"))), "serie_description", s.s("desc"),
                "available_res", s.s("res"), "serie_tags", s.s("tags"), "ep_number", s.kids.size(), "has_mkv", "0",
                "serie_poster", img("series/posters/" + code + ".png"),
                "serie_background", img("series/backgrounds/" + code + ".png"),
                "serie_seasons", seasonCount(s));
    }

    private Reply serieList(String cat) {
        return Reply.xml(wrap("series_list", series.values().stream().filter(s -> s.list("cats").contains(cat))
                .map(this::serieXml).collect(Collectors.toList())));
    }

    private Reply resume(Req q, Account a) {
        if (a == null) {
            return Reply.text(SESSION_FAILED);
        }
        Rec s = series.get(q.p("serie_code"));
        if (s == null || s.kids.isEmpty()) {
            return Reply.xml(el("resume", "season", "1", "episode", "1", "episode_id", "na", "last_position", "0"));
        }
        Rec ep = episodes.get(a.resume.getOrDefault(s.s("code"), s.kids.get(0).s("id")));
        return Reply.xml(el("resume", "season", ep.s("season"), "episode", ep.s("n"), "episode_id", ep.s("id"),
                "last_position", a.positions.getOrDefault(ep.s("id"), 0L)));
    }

    private Reply episodeList(Req q, Account a) {
        if (a == null) {
            return Reply.text(SESSION_FAILED);
        }
        Rec s = series.get(q.p("serie_code"));
        List<String> items = new ArrayList<>();
        if (s != null) {
            for (Rec ep : s.kids) {
                if (ep.s("season").equals(q.p("season").trim())) {
                    items.add(el("episode", "ep_id", ep.s("id"), "ep_number", ep.s("n"), "ep_title", ep.s("title"),
                            "ep_subtitles", String.join(", ", names("sub", s.list("subs"))),
                            "ep_audios", String.join(", ", names("audio", s.list("audio"))),
                            "available_res", s.s("res"), "has_mkv", "0",
                            "ep_thumbnail", img("series/thumbs/" + s.s("code") + "/S" + ep.s("season") + "/E" + ep.s("n") + ".png"),
                            "episode_lastposition", a.positions.getOrDefault(ep.s("id"), 0L),
                            "ep_duration", ep.s("minutes")));
                }
            }
        }
        return Reply.xml(wrap("episodes", items));
    }

    /** series/get/episodes/check: does this episode exist in the season ("yes" + its id) or not ("no")? */
    private Reply episodeCheck(Req q) {
        Rec ep = episodes.get(q.p("serie_code") + "-" + q.p("season") + "-" + q.p("episode"));
        return Reply.xml(el("ep_valid", "ep_result", ep == null ? "no" : "yes", "ep_id", ep == null ? "na" : ep.s("id")));
    }

    // ------------------------------------------------------------------------------------------
    // 7. Live TV

    private static boolean isPrivateChannel(Rec ch) {
        return ch.s("code").contains("xxx-");
    }

    private boolean channelPackage(Account a, Rec ch) {
        return a != null && a.has("tv") && (!isPrivateChannel(ch) || a.has("xxx"));
    }

    private String channelXml(Rec ch, Account a) {
        return el("channel", "channel_code", ch.s("code"), "channel_name", ch.s("name"),
                "channel_icon", img("tv/channels_icons/" + ch.s("code") + ".png"),
                "channel_screenshot", img("tv/screenshots/" + ch.s("code") + ".png"),
                "have_package", channelPackage(a, ch) ? "1" : "0", "zap", ch.s("zap"));
    }

    private Reply channelList(Req q, Account a) {
        if (a == null) {
            return Reply.text(SESSION_FAILED);   // Tv_Home logs out on an unparsable answer
        }
        String cat = q.p("catid");
        List<Rec> list = cat.equals("fav")
                ? a.favs.get("tv").stream().map(channels::get).collect(Collectors.toList())
                : channels.values().stream().filter(c -> c.list("cats").contains(cat)).collect(Collectors.toList());
        return Reply.xml(wrap("channels", list.stream().map(c -> channelXml(c, a)).collect(Collectors.toList())));
    }

    private String liveUrl(Rec ch, Account a, String quality) {
        String q = quality.isEmpty() || quality.equals("auto") ? a.u.s("tv_quality") : quality;
        return BASE + "/media/tv/" + ch.s("code") + "/isp" + a.u.s("tv_server") + "-" + q + "/index.m3u8";
    }

    /** tv/ch/play: the plain stream URL (external player, catch-up with rerun=1). */
    private Reply playClear(Req q, Account a) {
        if (a == null) {
            return Reply.text(SESSION_FAILED);
        }
        Rec ch = channels.get(q.p("c"));
        boolean allowed = ch != null && channelPackage(a, ch);
        String url = !allowed ? "na" : q.p("rerun").equals("1")
                ? BASE + "/media/rerun/" + ch.s("code") + "/" + q.p("start_time") + "/index.m3u8" : liveUrl(ch, a, q.p("q"));
        return Reply.xml(wrap("channels", el("channel", "channel_code", q.p("c"), "clear_url", url,
                "has_package", allowed ? "1" : "0")));
    }

    /** tv/ch/play_v3: the encrypted stream URL for the built-in player. */
    private Reply playCrypt(Req q, Account a) {
        if (a == null) {
            return Reply.text(SESSION_FAILED);
        }
        Rec ch = channels.get(q.p("c"));
        boolean allowed = ch != null && channelPackage(a, ch);
        if (allowed) {
            touchRecent(a, "tv:" + ch.s("code"));
        }
        // Without a package the app still decrypts before it checks has_package: send an encrypted "".
        return Reply.xml(wrap("channels", el("channel", "channel_code", q.p("c"),
                "crypt_url", Media.encrypt(allowed ? liveUrl(ch, a, "") : "", KEY),
                "zap", ch == null ? "0" : ch.s("zap"), "has_package", allowed ? "1" : "0")));
    }

    /** tv/ch/get/zap: zapid = the channel with that number; prev/next = the neighbour of czap (wrapping). */
    private Reply zap(Req q, Account a) {
        boolean privateOk = pinUnlocked.contains(q.p("user_loggedsession"));
        List<Rec> ring = channels.values().stream().filter(c -> !isPrivateChannel(c) || privateOk)
                .sorted(Comparator.comparingInt(c -> c.i("zap"))).collect(Collectors.toList());
        int current = toInt(q.p("czap"), 0);
        Rec found = null;
        if (a != null && !ring.isEmpty()) {
            switch (q.p("mode")) {
                case "zapid" -> found = ring.stream().filter(c -> c.i("zap") == current && !q.p("czap").isEmpty())
                        .findFirst().orElse(null);
                case "next" -> found = ring.stream().filter(c -> c.i("zap") > current).findFirst().orElse(ring.get(0));
                case "prev" -> found = ring.stream().filter(c -> c.i("zap") < current)
                        .reduce((x, y) -> y).orElse(ring.get(ring.size() - 1));
                default -> found = null;
            }
        }
        return Reply.xml(wrap("channels", found == null
                ? el("channel", "channel_code", "na", "zap", q.p("czap"), "channel_name", a == null ? SESSION_FAILED : "")
                : el("channel", "channel_code", found.s("code"), "zap", found.s("zap"), "channel_name", found.s("name"))));
    }

    private Reply toggleChannelFav(Req q, Account a) {
        String code = q.p("channel_code"), result;
        if (a == null) {
            result = SESSION_FAILED;
        } else if (!channels.containsKey(code)) {
            result = "unknown";
        } else if (a.favs.get("tv").remove(code)) {
            result = "rem";
        } else {
            a.favs.get("tv").add(code);
            result = "add";
        }
        return Reply.xml(el("favaction", "favresult", result));
    }

    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** tv/sport: the data file's matches, timed relative to now (start/end in minutes). */
    private Reply sport() {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime base = now.withMinute(now.getMinute() / 5 * 5);
        List<String> items = new ArrayList<>();
        for (Rec m : all("match")) {
            LocalDateTime start = base.plusMinutes(m.i("start")), end = base.plusMinutes(m.i("end"));
            boolean live = !now.isBefore(start) && now.isBefore(end);
            String ch2 = m.s("ch2").isEmpty() ? "na" : m.s("ch2");
            items.add(el("match", "match_league", m.s("league"), "match_country", m.s("country"),
                    "match_home", m.s("home"), "match_away", m.s("away"),
                    "match_home_logo", img("sport/teams/" + slug(m.s("home")) + ".png"),
                    "match_away_logo", img("sport/teams/" + slug(m.s("away")) + ".png"),
                    "match_date", start.format(DAY_TIME), "match_date_end", end.format(DAY_TIME),
                    "match_channel1", m.s("ch1"), "match_channel1_icon", img("tv/channels_icons/" + m.s("ch1") + ".png"),
                    "match_channel2", ch2, "match_channel2_icon", ch2.equals("na") ? "na" : img("tv/channels_icons/" + ch2 + ".png"),
                    "match_active", live ? "active" : "inactive", "match_haslivescore", "na",
                    "match_home_goals", "0", "match_away_goals", "0"));
        }
        return Reply.xml(wrap("matches", items));
    }

    private static String slug(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }

    /** epg/nowplaying: the show on air now, then the next two; a channel's shows repeat from midnight. */
    private Reply epg(String channel) {
        List<Rec> shows = all("show").stream().filter(s -> s.s("channel").equals(channel)).collect(Collectors.toList());
        int cycle = shows.stream().mapToInt(s -> Math.max(1, s.i("minutes"))).sum();
        List<String> items = new ArrayList<>();
        if (cycle > 0) {
            int minuteOfDay = LocalTime.now().toSecondOfDay() / 60;
            int start = minuteOfDay - minuteOfDay % cycle, i = 0;
            while (start + Math.max(1, shows.get(i).i("minutes")) <= minuteOfDay) {
                start += Math.max(1, shows.get(i).i("minutes"));
                i = (i + 1) % shows.size();
            }
            for (int n = 0; n < 3; n++) {
                Rec s = shows.get(i);
                items.add(el("show", "title_name_tha", s.s("title"), "title_name_en", s.s("title"),
                        "start_time_human", String.format("%02d:%02d", start / 60 % 24, start % 60), "desc", s.s("desc")));
                start += Math.max(1, s.i("minutes"));
                i = (i + 1) % shows.size();
            }
        }
        return Reply.xml(wrap("epg", items));
    }

    // ------------------------------------------------------------------------------------------
    // 8-10. Trailer scrape, streams, subtitles

    private Reply trailer(String videoId) {
        Rec owner = movies.values().stream().filter(m -> m.s("youtube").equals(videoId)).findFirst()
                .orElse(series.values().stream().filter(s -> s.s("youtube").equals(videoId)).findFirst().orElse(null));
        if (videoId.isEmpty() || videoId.equals("NA") || owner == null) {
            return Reply.xml(el("result", "error", "no trailer for " + videoId));
        }
        return Reply.xml(el("result", "url", BASE + "/media/trailer/" + videoId + "/index.m3u8",
                "title", owner.a.getOrDefault("title", owner.s("name"))));
    }

    /** /media/<kind>/<id>/.../index.m3u8 (known ids only), any .ts segment, /media/subs/<id>/<lang>.srt. */
    private Reply media(String rest) {
        String[] p = rest.split("/");
        if (rest.endsWith(".ts")) {
            return new Reply(200, "video/mp2t", Media.TS_SEGMENT);
        }
        if (p.length == 3 && p[0].equals("subs") && p[2].endsWith(".srt")) {
            Rec m = movies.get(p[1]), ep = episodes.get(p[1]);
            String lang = p[2].substring(0, p[2].length() - 4);
            if ((m == null && ep == null) || find("sub", "code", lang) == null) {
                return Reply.notFound();
            }
            String title = m != null ? m.s("title") : series.get(ep.s("serie")).s("name") + " - " + ep.s("title");
            return new Reply(200, "application/x-subrip; charset=utf-8",
                    Media.srt(title, nameOf("sub", "code", lang)).getBytes(StandardCharsets.UTF_8));
        }
        if (rest.endsWith(".m3u8") && p.length >= 2) {
            boolean known = switch (p[0]) {
                case "tv", "rerun" -> channels.containsKey(p[1]);
                case "vod" -> movies.containsKey(p[1]) || episodes.containsKey(p[1]);
                case "trailer" -> movies.values().stream().anyMatch(m -> m.s("youtube").equals(p[1]))
                        || series.values().stream().anyMatch(s -> s.s("youtube").equals(p[1]));
                case "bg" -> true;
                default -> false;
            };
            if (known) {
                return new Reply(200, "application/vnd.apple.mpegurl", Media.PLAYLIST.getBytes(StandardCharsets.UTF_8));
            }
        }
        return Reply.notFound();
    }
}
