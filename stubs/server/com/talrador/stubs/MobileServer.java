/*
 * MobileServer: a stand-in, for local runs and tests only, for the vendor's mobile server (registration,
 * device config, URL check, update check, licence check, encrypted config file) and its "Hermes"
 * notification server. It listens on HTTPS, on 127.0.0.1 only, and keeps all state in memory,
 * seeded from stubs/server-data.properties (or the file named by -Dstubs.data=...).
 *
 * Start it from the project root:
 *     java stubs/server/com/talrador/stubs/MobileServer.java 8443
 * or  javac -d /tmp/stubout stubs/server/com/talrador/stubs/MobileServer.java
 *     java -cp /tmp/stubout com.talrador.stubs.MobileServer 8443
 * It serves stubs/server.p12 (password changeit, CN=localhost, SAN 127.0.0.1); trust it with
 * stubs/truststore.p12 or src/main/assets/mobileCert.cer (e.g. curl --cacert). Port 0 picks a free port.
 * Hermes calls need HERMES_JWT_KEY (or -Dhermes.jwt.key) for HMAC-signed JWS tokens; /config/... needs
 * -Dtalrador.config.key (or TALRADOR_CONFIG_KEY). One-time codes are printed as "OTP for <email>: <code>".
 * In tests: MobileServer.start(0, provider, "stubs/server.p12"), then url(), ..., stop().
 */
package com.talrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MobileServer {
    /** The code the app sends to ask for a fresh one-time code. */
    public static final String RESEND_OTP = "Sentry3ay0TP";
    private static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8",
            HTML = "text/html; charset=utf-8";

    private record Member(String id, String email, String firstName, String status, int limit, String password,
                          String excategory, String activationCode) {}

    private static final class Device {
        final String memberId, internalId;
        String hwid, label, os, version, brand;
        Device(String memberId, String internalId, String hwid, String label, String os, String version, String brand) {
            this.memberId = memberId; this.internalId = internalId; this.hwid = hwid;
            this.label = label; this.os = os; this.version = version; this.brand = brand;
        }
    }

    private final Properties data;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();            // by hwid, in registration order
    private final Map<String, Map<String, String>> deviceConfig = new HashMap<>(); // by hwid
    private final Map<String, String> otps = new HashMap<>();                      // by lower-case email
    private final Map<String, Integer> notifications = new HashMap<>();            // by member id
    private final Map<String, Integer> requestCounts = new HashMap<>();            // by path
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mobile-server"); t.setDaemon(true); return t; });
    private int nextDeviceId = 1;
    private HttpsServer server;

    private MobileServer(Properties data) {
        this.data = data;
        for (String key : data.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("member") && parts[2].equals("email")) {
                String id = parts[1];
                members.put(id, new Member(id, data.getProperty(key).trim(), prop("member." + id + ".first_name", ""),
                        prop("member." + id + ".status", "active"), Integer.parseInt(prop("member." + id + ".limit", "1")),
                        prop("member." + id + ".password", "1234"), prop("member." + id + ".excategory", ""),
                        prop("member." + id + ".activation_code", "")));
            } else if (parts.length == 2 && parts[0].equals("notifications")) {
                notifications.put(parts[1], Integer.parseInt(data.getProperty(key).trim()));
            }
        }
        for (Member m : members.values())
            for (String hwid : prop("member." + m.id + ".devices", "").split(","))
                if (!hwid.isBlank()) addDevice(m.id, hwid.trim(), prop("device." + hwid.trim() + ".label", hwid.trim()),
                        prop("device." + hwid.trim() + ".os", "ANDROID"), prop("device." + hwid.trim() + ".version", ""),
                        prop("device." + hwid.trim() + ".brand", ""));
    }

    private String prop(String key, String def) { return data.getProperty(key, def).trim(); }

    public static MobileServer start(int port, Provider tlsProvider, String keystorePath) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.data", "stubs/server-data.properties"))) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = tlsProvider != null ? SSLContext.getInstance("TLS", tlsProvider) : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        MobileServer ms = new MobileServer(props);
        ms.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ms.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ms.server.setExecutor(ms.executor);
        ms.server.createContext("/", ms::handle);
        ms.server.start();
        return ms;
    }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        MobileServer ms = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, null, "stubs/server.p12");
        System.out.println("MobileServer listening on " + ms.url());
        Thread.currentThread().join();
    }

    // ---- state access for tests ----

    public synchronized String lastOtp(String email) { return otps.get(email.toLowerCase()); }

    public synchronized void setDeviceConfig(String hwid, String key, String value) {
        deviceConfig.computeIfAbsent(hwid, h -> new LinkedHashMap<>()).put(key, value);
    }

    public synchronized List<String> devicesOf(String memberId) {
        List<String> out = new ArrayList<>();
        for (Device d : devices.values()) if (d.memberId.equals(memberKey(memberId))) out.add(d.hwid);
        return out;
    }

    public synchronized void registerDevice(String memberId, String hwid, String label, String brand) {
        addDevice(memberKey(memberId), hwid, label, "ANDROID", "", brand);
    }

    public synchronized int requestCount(String path) { return requestCounts.getOrDefault(path, 0); }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), rawQuery = ex.getRequestURI().getRawQuery();
            System.out.println("[MobileServer] " + ex.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] r; // {status, content type, body}
            synchronized (this) {
                requestCounts.merge(path, 1, Integer::sum);
                try {
                    r = route(ex, path, parseForm(rawQuery), body);
                } catch (Exception e) {
                    e.printStackTrace();
                    r = new String[]{"500", TEXT, "error"};
                }
            }
            byte[] out = r[2].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r[1]);
            ex.sendResponseHeaders(Integer.parseInt(r[0]), out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } finally {
            ex.close();
        }
    }

    private String[] route(HttpExchange ex, String path, Map<String, String> q, String body) throws Exception {
        boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
        if (path.startsWith("/hermes/")) {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization")))
                return new String[]{"401", JSON, "{\"error\":\"unauthorized\"}"};
            if (path.equals("/hermes/notifications/count")) {
                return ok(JSON, "{\"count\":" + notifications.getOrDefault(memberKey(q.get("memberId")), 0) + "}");
            }
            if (path.equals("/hermes/unsubscribe") && post) {
                Map<String, String> f = parseForm(body);
                if (f.get("memberId") == null) return new String[]{"400", JSON, "{\"error\":\"memberId missing\"}"};
                notifications.remove(memberKey(f.get("memberId")));
                return ok(JSON, "{\"status\":\"ok\"}");
            }
        }
        if (path.startsWith("/config/")) {
            String secret = System.getProperty("talrador.config.key", System.getenv("TALRADOR_CONFIG_KEY"));
            if (secret == null || secret.isEmpty()) return new String[]{"404", TEXT, "not found"};
            return ok(TEXT, encryptConfig(secret));
        }
        switch (path) {
            case "/register.php": return ok(TEXT, register(q));
            case "/get_config.php": return ok(TEXT, getConfig(q.getOrDefault("hwid", "")));
            case "/set_config.php": return ok(TEXT, setConfig(q));
            case "/update": return post ? updateCheck(body) : new String[]{"405", TEXT, "POST only"};
            case "/check_url.php": return ok(TEXT, checkUrl(q));
            case "/update_hwid.php": return ok(TEXT, updateHwid(q));
            case "/check_license.php": return ok(TEXT, "error 34");
            case "/alert.html": return ok(HTML, page("Warning: phishing site",
                    "The page <b>" + xml(q.getOrDefault("url", "")) + "</b> was reported as a phishing site. "
                            + "It was blocked to protect your data."));
            case "/partner/dms": return ok(HTML, page(prop("partner.title", "Partner"), xml(prop("partner.text", ""))));
            case "/start": return ok(HTML, page("Secure browser", "Start page of the secure browser."));
            default: return new String[]{"404", TEXT, "not found"};
        }
    }

    private String register(Map<String, String> q) {
        String id = memberKey(q.get("member_id"));
        Member m = members.containsKey(id) ? members.get(id) : byActivationCode(id);
        String email = q.getOrDefault("email", ""), hwid = q.getOrDefault("hwid", ""), otp = q.get("otp");
        if (m == null || !m.email.equalsIgnoreCase(email.trim())) return "error 20";
        if (m.status.equalsIgnoreCase("cancelled")) return "error 25";
        Device existing = devices.get(hwid);
        if (existing != null && existing.memberId.equals(m.id)) return "error 24";
        if (otp == null) {
            if (full(m)) return limitError(m);
            newOtp(m.email);
            return "ok";
        }
        if (RESEND_OTP.equals(otp)) { newOtp(m.email); return "error 41"; }
        if (!otp.equals(otps.get(m.email.toLowerCase()))) return "error 40";
        if (full(m)) return limitError(m);
        addDevice(m.id, hwid, q.getOrDefault("phone_label", ""), q.getOrDefault("phone_os", ""),
                q.getOrDefault("phone_version", ""), q.getOrDefault("brand", ""));
        otps.remove(m.email.toLowerCase());
        return "ok";
    }

    /** The member whose activation (confirmation) code this is, or null. */
    private Member byActivationCode(String code) {
        for (Member m : members.values()) if (!code.isEmpty() && code.equals(m.activationCode)) return m;
        return null;
    }

    private boolean full(Member m) { return devicesOf(m.id).size() >= m.limit; }

    private String limitError(Member m) {
        StringBuilder sb = new StringBuilder("error 34: <registered>");
        for (Device d : devices.values())
            if (d.memberId.equals(m.id))
                sb.append("<phone label=\"").append(xml(d.label)).append("\" os=\"").append(xml(d.os))
                        .append("\" version=\"").append(xml(d.version)).append("\" hwid=\"").append(xml(d.hwid))
                        .append("\" brand=\"").append(xml(d.brand)).append("\">").append(xml(d.internalId)).append("</phone>");
        return sb.append("</registered>").toString();
    }

    private void newOtp(String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(email.toLowerCase(), code);
        System.out.println("[MobileServer] OTP for " + email + ": " + code);
    }

    private void addDevice(String memberId, String hwid, String label, String os, String version, String brand) {
        devices.remove(hwid); // a device belongs to one member at a time
        devices.put(hwid, new Device(memberId, "dev-" + nextDeviceId++, hwid, label, os, version, brand));
    }

    private String getConfig(String hwid) {
        Device d = devices.get(hwid);
        if (d == null) return "error 34";
        Member m = members.get(d.memberId);
        Map<String, String> c = new LinkedHashMap<>();
        c.put("member_id", m.id);
        c.put("first_name", m.firstName);
        c.put("email", m.email);
        c.put("lock", "0");
        c.put("wipe", "0");
        c.put("password", m.password);
        c.put("excategory", m.excategory);
        if (!m.activationCode.isEmpty()) c.put("activation_code", m.activationCode);
        c.put("dms_url", url() + "/partner/dms");
        c.putAll(deviceConfig.getOrDefault(hwid, Map.of()));
        List<String> parts = new ArrayList<>();
        c.forEach((k, v) -> parts.add(k + "=" + v));
        return String.join(";", parts);
    }

    private String setConfig(Map<String, String> q) {
        String action = q.getOrDefault("action", ""), hwid = q.getOrDefault("hwid", "");
        switch (action) {
            case "deregister":
                if (devices.remove(hwid) == null) return "error 20";
                deviceConfig.remove(hwid);
                return "ok";
            case "subscribe":
                Member m = byActivationCode(q.getOrDefault("activation_code", ""));
                if (m == null || m.status.equalsIgnoreCase("cancelled")) return "error 20";
                Device old = devices.get(hwid);
                addDevice(m.id, hwid, q.getOrDefault("phone_label", old != null ? old.label : ""),
                        q.getOrDefault("phone_os", old != null ? old.os : "ANDROID"),
                        q.getOrDefault("phone_version", old != null ? old.version : ""), q.getOrDefault("brand", ""));
                return "ok";
            default:
                return "error 20";
        }
    }

    private String[] updateCheck(String body) {
        Matcher mt = Pattern.compile("<o:app\\b[^>]*?\\sversion=\"([^\"]*)\"").matcher(body);
        if (!mt.find()) return new String[]{"400", "text/xml; charset=utf-8", "<response status=\"error\"/>"};
        String v = mt.group(1);
        String status = compareVersions(v, prop("app.version.minimum", "0")) < 0 ? "mandatory"
                : compareVersions(v, prop("app.version.current", "0")) < 0 ? "recommended" : "noupdate";
        return ok("text/xml; charset=utf-8", "<response status=\"ok\"><updatecheck status=\"" + status
                + "\" version=\"" + xml(prop("app.version.current", "")) + "\"/></response>");
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long r = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != r) return Long.compare(p, r);
        }
        return 0;
    }

    private String checkUrl(Map<String, String> q) {
        if (!devices.containsKey(q.getOrDefault("hwid", ""))) return "error";
        String url = q.getOrDefault("url", "").trim(), host;
        try {
            host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        if (host != null) {
            host = host.toLowerCase();
            for (String bad : prop("phishing.hosts", "").split(",")) {
                bad = bad.trim().toLowerCase();
                if (!bad.isEmpty() && (host.equals(bad) || host.endsWith("." + bad)))
                    return "1 phishing " + url() + "/alert.html?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
            }
        }
        return "0";
    }

    private String updateHwid(Map<String, String> q) {
        Device d = devices.remove(q.getOrDefault("hwid_old", ""));
        if (d == null) return "error 20";
        d.hwid = q.getOrDefault("hwid_new", d.hwid);
        d.os = q.getOrDefault("phone_os", d.os);
        devices.put(d.hwid, d);
        Map<String, String> cfg = deviceConfig.remove(q.get("hwid_old"));
        if (cfg != null) deviceConfig.put(d.hwid, cfg);
        return "ok";
    }

    /** Verifies a compact HMAC-signed JWS (HS256/384/512) carrying a "timestamp" claim. */
    private boolean authorized(String header) {
        String secret = System.getenv("HERMES_JWT_KEY");
        if (secret == null || secret.isEmpty()) secret = System.getProperty("hermes.jwt.key");
        if (secret == null || secret.isEmpty() || header == null) return false;
        String token = header.trim();
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) return false;
        try {
            Base64.Decoder dec = Base64.getUrlDecoder();
            String head = new String(dec.decode(parts[0]), StandardCharsets.UTF_8);
            String payload = new String(dec.decode(parts[1]), StandardCharsets.UTF_8);
            Matcher alg = Pattern.compile("\"alg\"\\s*:\\s*\"(HS256|HS384|HS512)\"").matcher(head);
            if (!alg.find()) return false;
            Mac mac = Mac.getInstance("HmacSHA" + alg.group(1).substring(2));
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return MessageDigest.isEqual(expected, dec.decode(parts[2]))
                    && Pattern.compile("\"timestamp\"\\s*:").matcher(payload).find();
        } catch (Exception e) {
            return false;
        }
    }

    /** One client certificate per configured host name: stubs/other.p12 (pass phrase changeit), read at each request. */
    private String encryptConfig(String secret) throws Exception {
        String certificate = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/other.p12")));
        List<String> certs = new ArrayList<>();
        for (String host : prop("config.client.hostName", "").split(","))
            certs.add("{\"hostName\":\"" + json(host.trim()) + "\",\"passPhrase\":\"changeit\","
                    + "\"certificate\":\"" + certificate + "\"}");
        String json = "{\"startUrl\":\"" + json(url() + "/start") + "\",\"userAgentSuffix\":\""
                + json(prop("config.userAgentSuffix", "")) + "\",\"clientCerts\":[" + String.join(",", certs) + "]}";
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    // ---- small helpers ----

    private static String[] ok(String type, String body) { return new String[]{"200", type, body}; }

    /** Member ids may come as "12345.0" from the app. */
    private static String memberKey(String id) {
        if (id == null) return "";
        id = id.trim();
        return id.endsWith(".0") ? id.substring(0, id.length() - 2) : id;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return m;
        for (String pair : raw.trim().split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    private static String page(String title, String html) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(title) + "</title></head><body><h1>"
                + xml(title) + "</h1><p>" + html + "</p></body></html>";
    }
}
