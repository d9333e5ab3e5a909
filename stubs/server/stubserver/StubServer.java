/*
 * Stand-in for the shop's web servers, which can't be had here: www.live-shop.example (seller login
 * and the /broadcast/api tree), www.live-vendor.example (the chat page's history), m.app-update.example
 * (the seller app's version and its APK) and www.store.example (the product card's base URL; the app
 * fetches nothing from it). The JDK's own HTTPS server on this machine's loopback, port 443: stubs/hosts
 * points those names here (-Djdk.net.hosts.file) and the certificate for them, made with keytool at the
 * first start (or by `main certificate`) into the folder of -Djavax.net.ssl.trustStore (target/stub-tls/),
 * is the clients' trust store. Every reply is computed from the data file (stubs/server/shop-data.json, or
 * -Dstubserver.data=PATH), read again whenever it changes, and from the request: credentials are
 * checked, login sets a session cookie that the seller's calls need, orientation is stored, since
 * gives unchanged, a timer's remaining time comes from its end.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    /** Every host the app calls; each is in stubs/hosts and in the certificate. */
    public static final String[] HOSTS = {
        "www.live-shop.example", "www.live-vendor.example", "m.app-update.example", "www.store.example",
    };
    private static final String SHOP = "www.live-shop.example";
    private static final String VENDOR = "www.live-vendor.example";
    private static final String UPDATE = "m.app-update.example";
    /**
     * Set while a server of this JVM holds the port. Robolectric may load this class once per
     * sandbox, so the static field alone can't tell.
     */
    private static final String RUNNING = "stubserver.running";
    private static final String SESSION = "PHPSESSID";
    private static HttpServer server;

    /** Session token to member_id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Orientation stored by channel_manage.php, per reseller code. */
    private final Map<String, String> orientations = new ConcurrentHashMap<>();
    private Path dataPath;
    private FileTime dataTime;
    private JSONObject data;

    /** Starts the server unless one of this JVM already runs; safe to call from every test. */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return;
            String pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
            Path keys = trustedCertificate();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) {
                ks.load(in, pass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            // The first TLS provider: Conscrypt where Robolectric installs it, as the JDK's own TLS
            // can't start once Conscrypt stands before it.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            StubServer handler = new StubServer();
            s.createContext("/", handler::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.setProperty(RUNNING, "true");
        }
    }

    /** Stops the server if it was started through this class loader. */
    public static void stop() {
        synchronized (System.getProperties()) {
            if (server == null) return;
            server.stop(0);
            server = null;
            System.clearProperty(RUNNING);
        }
    }

    /** Starts the server until the JVM ends; with the argument `certificate`, only makes the stores. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("certificate")) {
            trustedCertificate();
            return;
        }
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        System.out.println("stub server on https://" + String.join(", https://", HOSTS) + " (port 443), data "
            + dataFile().toAbsolutePath() + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    /**
     * Makes the server key store and, beside it, the clients' trust store once, with keytool. Clients
     * read the trust store when they are built, so it must exist before the first https client.
     */
    private static Path trustedCertificate() throws Exception {
        Path trust = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls/trust.p12"))
            .toAbsolutePath();
        String pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        Path dir = trust.getParent();
        Path keys = dir.resolve("server.p12");
        if (Files.exists(keys) && Files.exists(trust)) return keys;
        Files.createDirectories(dir);
        Files.deleteIfExists(keys);
        Files.deleteIfExists(trust);
        Path cert = dir.resolve("server.cer");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
            "-dname", "CN=" + HOSTS[0], "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
            "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", pass);
        keytool("-exportcert", "-alias", "stub", "-keystore", keys.toString(), "-storepass", pass,
            "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
            "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", pass);
        return keys;
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static Path dataFile() {
        return Paths.get(System.getProperty("stubserver.data", "stubs/server/shop-data.json"));
    }

    /** The data file, parsed again when its path or modification time changes. */
    private synchronized JSONObject data() throws Exception {
        Path p = dataFile();
        FileTime t = Files.getLastModifiedTime(p);
        if (data == null || !p.equals(dataPath) || !t.equals(dataTime)) {
            data = new JSONObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            dataPath = p;
            dataTime = t;
        }
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "")
                .toLowerCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post) q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            JSONObject d = data();
            String route = host + path;
            if (route.equals(SHOP + "/member_login_chk.php") && post) {
                login(ex, d, q);
            } else if (route.equals(SHOP + "/broadcast/api/live_app_config.php")) {
                JSONObject o = new JSONObject(d.optJSONObject("live_app_config") == null
                    ? "{}" : d.getJSONObject("live_app_config").toString());
                send(ex, 200, o.put("ok", true));
            } else if (route.startsWith(SHOP + "/broadcast/api/")) {
                seller(ex, d, q, path.substring("/broadcast/api/".length()), post);
            } else if (route.equals(VENDOR + "/broadcast/api/chat_message_history.php")) {
                // The chat page runs on the vendor's origin, without the shop's session.
                send(ex, 200, chat(d, q.getOrDefault("code", ""), q.getOrDefault("live_session_id", "")));
            } else if (route.equals(UPDATE + "/app_version.php")) {
                JSONObject v = d.optJSONObject("app_version") == null
                    ? null : d.getJSONObject("app_version").optJSONObject(q.getOrDefault("type", ""));
                if (v == null) {
                    send(ex, 404, new JSONObject().put("error", "unknown type"));
                } else {
                    JSONObject o = new JSONObject(v.toString());
                    o.remove("apk_file");
                    send(ex, 200, o);
                }
            } else {
                apk(ex, d, host, path);
            }
        } catch (Exception e) {
            byte[] bytes = ("{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}")
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, JSONObject d, Map<String, String> q) throws Exception {
        String id = q.getOrDefault("member_id", "").trim();
        JSONObject seller = sellers(d).optJSONObject(id);
        if (seller == null || !seller.optString("password").equals(q.getOrDefault("member_pwd", ""))) {
            send(ex, 200, new JSONObject().put("state", "fail").put("ErrorMsg", "아이디 또는 비밀번호가 일치하지 않습니다."));
            return;
        }
        String state = seller.optString("state", "success");
        if (state.equals("pending")) {
            send(ex, 200, new JSONObject().put("state", state)
                .put("ErrorMsg", seller.optString("message", "셀러 심사중입니다.")));
        } else if (!state.equals("success")) {
            send(ex, 200, new JSONObject().put("state", state)
                .put("ErrorMsg", seller.optString("message", "로그인할 수 없는 계정입니다.")));
        } else {
            String old = cookie(ex);
            if (old != null) sessions.remove(old);
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, id);
            ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + token + "; Path=/; Secure; HttpOnly");
            send(ex, 200, new JSONObject().put("state", "success"));
        }
    }

    /** The seller's own calls: they need the session, and a code, when sent, must be the seller's. */
    private void seller(HttpExchange ex, JSONObject d, Map<String, String> q, String api, boolean post)
        throws Exception {
        String token = cookie(ex);
        String id = token == null ? null : sessions.get(token);
        JSONObject seller = id == null ? null : sellers(d).optJSONObject(id);
        if (seller == null || !seller.optString("state", "success").equals("success")) {
            send(ex, 401, new JSONObject().put("ok", false).put("success", false).put("login_required", true)
                .put("error", "로그인이 필요합니다."));
            return;
        }
        String own = seller.optString("reseller_code", "");
        String code = q.getOrDefault("code", "").trim();
        if (code.isEmpty()) code = own;
        if (!code.equals(own)) {
            send(ex, 403, new JSONObject().put("ok", false).put("success", false).put("error", "권한이 없습니다."));
            return;
        }
        switch (api) {
            case "channel_manage.php":
                if (post) {
                    channel(ex, d, seller, q);
                    return;
                }
                break;
            case "stream_status.php":
                send(ex, 200, new JSONObject(stream(d, code).toString()).put("ok", true));
                return;
            case "flash_timer.php":
                send(ex, 200, new JSONObject().put("ok", true).put("timer", timer(d, code)));
                return;
            case "on_air_report.php":
                send(ex, 200, report(d, code, q.getOrDefault("mode", "all")));
                return;
            case "on_air_card.php":
                send(ex, 200, card(d, code, q.getOrDefault("since", "")));
                return;
            case "seller_prompt.php":
                send(ex, 200, prompt(d, code, q.getOrDefault("since", "")));
                return;
            case "chat_message_history.php":
                send(ex, 200, chat(d, code, q.getOrDefault("live_session_id", "")));
                return;
            default:
        }
        send(ex, 404, new JSONObject().put("ok", false).put("error", "not found"));
    }

    private void channel(HttpExchange ex, JSONObject d, JSONObject seller, Map<String, String> q)
        throws Exception {
        String code = seller.optString("reseller_code", "");
        JSONObject ch = part(d, "channels").optJSONObject(code);
        String action = q.getOrDefault("action", "");
        if (action.equals("orientation")) {
            String o = q.getOrDefault("orientation", "");
            if (ch == null) {
                send(ex, 200, new JSONObject().put("ok", false).put("error", "채널이 없습니다."));
            } else if (!o.equals("portrait") && !o.equals("landscape")) {
                send(ex, 200, new JSONObject().put("ok", false).put("error", "방향 값이 올바르지 않습니다."));
            } else {
                orientations.put(code, o);
                send(ex, 200, new JSONObject().put("ok", true).put("orientation", o));
            }
            return;
        }
        if (!action.equals("get")) {
            send(ex, 400, new JSONObject().put("ok", false).put("error", "알 수 없는 요청입니다."));
            return;
        }
        String name = seller.optString("reseller_name", "");
        JSONObject reply = new JSONObject().put("ok", true).put("reseller_name", name);
        boolean configured = ch != null && !ch.optString("channel_arn").isBlank()
            && !ch.optString("ingest_endpoint").isBlank();
        JSONObject quality = ch == null || ch.optJSONObject("broadcastQuality") == null
            ? new JSONObject() : new JSONObject(ch.getJSONObject("broadcastQuality").toString());
        if (!configured) {
            send(ex, 200, reply.put("configured", false).put("channel", JSONObject.NULL).put("broadcastQuality", quality));
            return;
        }
        JSONObject channel = new JSONObject(ch.toString());
        channel.remove("broadcastQuality");
        // The stored orientation wins over the data's; the app reads it from broadcastQuality.
        String orientation = orientations.getOrDefault(code,
            quality.optString("orientation", ch.optString("orientation", "portrait")));
        channel.put("reseller_code", code).put("reseller_name", name).put("orientation", orientation);
        quality.put("orientation", orientation);
        send(ex, 200, reply.put("configured", true).put("channel", channel).put("broadcastQuality", quality));
    }

    private static JSONObject stream(JSONObject d, String code) throws Exception {
        JSONObject s = part(d, "streams").optJSONObject(code);
        JSONObject o = new JSONObject().put("state", "OFFLINE").put("viewerCount", 0).put("heartCount", 0)
            .put("health", "").put("live_session_id", "");
        if (s != null) {
            for (Iterator<String> k = s.keys(); k.hasNext(); ) {
                String key = k.next();
                o.put(key, s.get(key));
            }
        }
        return o;
    }

    /** running while the end lies ahead, with the time left; ended after it; idle without a timer. */
    private static JSONObject timer(JSONObject d, String code) throws Exception {
        JSONObject t = part(d, "timers").optJSONObject(code);
        if (t == null || !t.has("end_at")) return new JSONObject().put("status", "idle").put("remaining_ms", 0);
        Object end = t.get("end_at");
        long endAt = end instanceof Number ? ((Number) end).longValue() : Instant.parse(end.toString()).toEpochMilli();
        long left = endAt - System.currentTimeMillis();
        return new JSONObject().put("status", left > 0 ? "running" : "ended")
            .put("remaining_ms", Math.max(0, left)).put("end_at", endAt);
    }

    /** Totals over the seller's deals: all of them, or those on air now for mode=on_air. */
    private static JSONObject report(JSONObject d, String code, String mode) throws Exception {
        JSONObject r = part(d, "reports").optJSONObject(code);
        JSONArray all = r == null || r.optJSONArray("deals") == null ? new JSONArray() : r.getJSONArray("deals");
        JSONArray deals = new JSONArray();
        boolean onAir = false;
        long exposure = 0, select = 0, pay = 0, sales = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject deal = all.getJSONObject(i);
            onAir |= deal.optBoolean("on_air");
            if (mode.equals("on_air") && !deal.optBoolean("on_air")) continue;
            deals.put(deal);
            exposure += deal.optLong("exposure");
            select += deal.optLong("select");
            pay += deal.optLong("pay");
            sales += deal.optLong("sales_amount");
        }
        return new JSONObject().put("success", true).put("mode", mode.equals("on_air") ? "on_air" : "all")
            .put("has_data", deals.length() > 0).put("has_live_on_air", onAir)
            .put("live_session_id", stream(d, code).optString("live_session_id", ""))
            .put("deals", deals)
            .put("totals", new JSONObject().put("exposure", exposure).put("select", select).put("pay", pay)
                .put("sales_amount", sales));
    }

    /** The card on air; since equal to its deal_code|supplier_goods_code leaves out the HTML. */
    private static JSONObject card(JSONObject d, String code, String since) throws Exception {
        JSONObject c = part(d, "cards").optJSONObject(code);
        if (c == null) return new JSONObject().put("ok", true).put("has_on_air", false);
        String deal = c.optString("deal_code", "");
        String goods = c.optString("supplier_goods_code", "");
        boolean unchanged = since.equals(deal + "|" + goods);
        JSONObject o = new JSONObject().put("ok", true).put("has_on_air", true).put("unchanged", unchanged)
            .put("deal_code", deal).put("supplier_goods_code", goods)
            .put("stock_managed", c.optBoolean("stock_managed")).put("stock_remain", c.optInt("stock_remain"));
        return unchanged ? o : o.put("card_html", c.optString("card_html", ""));
    }

    /** The newest prompt (the last listed); since equal to its id answers unchanged. */
    private static JSONObject prompt(JSONObject d, String code, String since) throws Exception {
        JSONArray list = part(d, "prompts").optJSONArray(code);
        if (list == null || list.length() == 0) return new JSONObject().put("ok", true).put("has_prompt", false);
        JSONObject p = list.getJSONObject(list.length() - 1);
        String id = p.optString("prompt_id", "");
        JSONObject o = new JSONObject().put("ok", true).put("has_prompt", true).put("prompt_id", id);
        if (since.equals(id)) return o.put("unchanged", true);
        return o.put("unchanged", false).put("text", p.optString("text", ""))
            .put("duration_ms", p.optLong("duration_ms", 3500));
    }

    /** Chat lines of one live session: the one asked for, else the stream's current one. */
    private static JSONObject chat(JSONObject d, String code, String liveSessionId) throws Exception {
        JSONObject s = stream(d, code);
        String session = liveSessionId.isBlank() ? s.optString("live_session_id", "") : liveSessionId;
        JSONArray all = part(d, "chat").optJSONArray(code);
        JSONArray items = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (session.isEmpty() || session.equals(m.optString("live_session_id", ""))) items.put(m);
        }
        return new JSONObject().put("ok", true).put("stream_live", s.optString("state").equalsIgnoreCase("LIVE"))
            .put("live_session_id", session).put("items", items);
    }

    /** The file named by apk_file (beside the data file) at the address apk_url names. */
    private void apk(HttpExchange ex, JSONObject d, String host, String path) throws Exception {
        JSONObject versions = part(d, "app_version");
        for (Iterator<String> k = versions.keys(); k.hasNext(); ) {
            JSONObject v = versions.optJSONObject(k.next());
            if (v == null || v.optString("apk_file").isEmpty() || v.optString("apk_url").isEmpty()) continue;
            URI url = URI.create(v.getString("apk_url"));
            if (!host.equalsIgnoreCase(url.getHost()) || !path.equals(url.getPath())) continue;
            Path base = dataPath == null ? null : dataPath.toAbsolutePath().getParent();
            Path file = base == null ? Paths.get(v.getString("apk_file")) : base.resolve(v.getString("apk_file"));
            if (!Files.isRegularFile(file)) break;
            byte[] bytes = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        send(ex, 404, new JSONObject().put("ok", false).put("error", "not found"));
    }

    private static JSONObject sellers(JSONObject d) {
        return part(d, "sellers");
    }

    private static JSONObject part(JSONObject d, String name) {
        JSONObject o = d.optJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION)) return kv[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
