/*
 * Stand-in for the app's server (www.app-host.example, www.app-server.example, www.tips-server.example,
 * www.shop-app.example, www.media-host.example, http on 127.0.0.1:80) and for Weibo's user API
 * (https api.weibo.com on 127.0.0.1:443), which the tests and the start cannot reach.
 * It keeps members, SMS codes and sessions (cookie "sid") in memory, serves the menu, tips, pages and
 * uploaded pictures, and records the parameters of every request by path. Passwords are taken over https
 * only, and register, modify, bind and unbind need the SMS code that was sent to the phone.
 * Run alone: java stubs/server/standin/StandInServer.java (from the project folder, as root).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both ports send every request to handle. It splits the raw target, reads the query, urlencoded
 * and multipart fields, and takes the sid cookie. It then records the fields and calls route while
 * holding the shared state as a lock, so requests are dealt with one at a time. route first
 * applies the https and SMS-code checks by path alone, then chooses by host plus path, so a known
 * path under another host falls through. Paths that no case takes are served from the stored
 * pictures, then from PAGES (even indexes are paths, odd ones titles) for the app and shop hosts,
 * and otherwise as a 404. The public accessors records, member and smsCode each call start first,
 * so they work without a separate start.
 */
public final class StandInServer {
    private static final String APP = "www.app-host.example", SRV = "www.app-server.example",
            TIPS = "www.tips-server.example", SHOP = "www.shop-app.example", WEIBO = "api.weibo.com";
    private static final String[] FIELDS = {"telephone", "nickname", "brief", "sex", "province", "city",
            "district", "userHeader", "userHeaderThumb"};
    private static final String[] MENU = {"资讯", "煲耳机", "音乐", "商城", "我的"};
    private static final int[] MENU_RGB = {0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA};
    private static final String[] TIPS_LIST = {"煲机初期音量宜小，逐步加大。", "每煲机四小时，让耳机休息半小时。",
            "粉红噪音与白噪音交替播放，效果更均匀。", "煲机时不必佩戴耳机，放在安静处即可。", "新耳机总共煲机约一百八十小时。"};
    private static final String[] PAGES = {"/m/news/index", "资讯", "/m/mall/index", "商城", "/m/protocol", "用户协议",
            "/m/collection", "我的收藏", "/m/notify/detail", "消息详情", "/m/help", "帮助", "/m/feedback", "意见反馈",
            "/m/about", "关于我们"};
    private static final String[] PLACES = {"北京 海淀", "上海 浦东", "广东 广州", "浙江 杭州"};

    // All state is in JDK collections kept in the system properties, so a class loader that loads this
    // class again (Robolectric makes one per sandbox) sees the server that the first one started.
    private static Map<String, Object> state;
    private static List<Map<String, String>> members;
    private static Map<String, String> codes, sessions;
    private static Map<String, List<Map<String, String>>> records;
    private static Map<String, byte[]> files;
    private static Map<String, Map<String, String>> weibo;
    private static final Random random = new Random();

    private StandInServer() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized void start() {
        if (state != null) return;
        Map<String, Object> shared = (Map<String, Object>) System.getProperties().get("standin.state");
        boolean fresh = shared == null;
        if (fresh) {
            shared = new HashMap<>();
            shared.put("members", new ArrayList<>());
            for (String k : new String[]{"codes", "sessions", "records", "files", "weibo"}) shared.put(k, new HashMap<>());
        }
        members = (List<Map<String, String>>) shared.get("members");
        codes = (Map<String, String>) shared.get("codes");
        sessions = (Map<String, String>) shared.get("sessions");
        records = (Map<String, List<Map<String, String>>>) shared.get("records");
        files = (Map<String, byte[]>) shared.get("files");
        weibo = (Map<String, Map<String, String>>) shared.get("weibo");
        state = shared;
        if (!fresh) return;
        try {
            System.setProperty("java.awt.headless", "true");
            for (int i = 0; i < MENU.length; i++) files.put("/upload/menu/" + (i + 1) + ".png", solid(MENU_RGB[i]));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", ex -> handle(ex, false));
            http.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore",
                    "stubs/server/standin.p12"))) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> handle(ex, true));
            https.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
            http.start();
            https.start();
            System.getProperties().put("standin.state", shared);
        } catch (Exception e) {
            state = null;
            throw new IllegalStateException("stand-in server cannot start on 127.0.0.1:80/:443", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server: http 127.0.0.1:80, https 127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Params of every request received at that path (query, form and multipart text fields), in order. */
    public static List<Map<String, String>> records(String path) {
        start();
        synchronized (state) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> r : records.getOrDefault(norm(path), new ArrayList<>())) out.add(new HashMap<>(r));
            return out;
        }
    }

    /** The stored member whose field equals value, or null. */
    public static Map<String, String> member(String field, String value) {
        start();
        synchronized (state) {
            Map<String, String> m = find(field, value);
            return m == null ? null : new HashMap<>(m);
        }
    }

    /** The last SMS code made for that phone. */
    public static String smsCode(String telephone) {
        start();
        synchronized (state) {
            return codes.get(telephone);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    }

    private static String norm(String path) {
        return path.replaceAll("/{2,}", "/");
    }

    private static void handle(HttpExchange ex, boolean https) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            // the raw target: URI would read "//api/..." as a host "api"
            String[] target = ex.getRequestURI().toString().split("\\?", 2);
            String path = norm(target[0]);
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, byte[]> up = new HashMap<>();
            form(target.length > 1 ? target[1] : null, p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), p);
            } else if (type.startsWith("multipart/")) {
                multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, up);
            }
            String sid = null;
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Matcher c = Pattern.compile("(?:^|;\\s*)sid=([^;]+)").matcher(cookie == null ? "" : cookie);
            if (c.find()) sid = c.group(1);
            synchronized (state) {
                records.computeIfAbsent(path, k -> new ArrayList<>()).add(new HashMap<>(p));
                route(ex, host, https, path, p, up, sid);
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", json("code", "500", "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, String host, boolean https, String path, Map<String, String> p,
                              Map<String, byte[]> up, String sid) throws IOException {
        Map<String, String> m;
        String tel = p.getOrDefault("telephone", "");
        Map<String, String> self = sid == null ? null : find("userId", sessions.get(sid));
        if (!https && path.matches("/api/member/(login|register|modify)")) {
            fail(ex, "1009", "请使用https");
            return;
        } else if (path.matches("/api/member/(register|modify|bind|unbind)")) {
            if (!codes.containsKey(tel) || !codes.get(tel).equals(p.get("verity_code"))) {
                fail(ex, "1010", "验证码错误");
                return;
            }
            codes.remove(tel);
        }
        switch (host + path) {
            case APP + "/api/member/sms":
                if (!tel.matches("1\\d{10}")) {
                    fail(ex, "1001", "手机号格式不正确");
                    return;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(tel, code);
                ok(ex, json("code", "1000", "message", "验证码已发送"));
                return;
            case APP + "/api/member/register":
                if (tel.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
                    fail(ex, "1001", "手机号和密码不能为空");
                } else if (find("telephone", tel) != null) {
                    fail(ex, "1002", "该手机号已注册");
                } else {
                    m = newMember("telephone", tel, "password", p.get("password"), "nickname", p.get("nickname"));
                    session(ex, sid, m);
                    ok(ex, json("code", "1000", "message", "注册成功", "userId", Integer.valueOf(m.get("userId"))));
                }
                return;
            case SRV + "/api/member/login":
                m = tel.isEmpty() ? null : find("telephone", tel);
                if (m == null || !m.get("password").equals(p.get("password"))) {
                    fail(ex, "1003", "手机号或密码错误");
                } else {
                    session(ex, sid, m);
                    ok(ex, memberJson(m, "登录成功"));
                }
                return;
            case SRV + "/api/member/qq-login":
                third(ex, sid, "openid", p.get("openid"), "nickname", p.get("nickname"), "province", p.get("province"),
                        "city", p.get("city"), "sex", "男".equals(p.get("gender")) ? "1" : "女".equals(p.get("gender")) ? "2" : "");
                return;
            case SRV + "/api/member/wx-login":
                third(ex, sid, "wxcode", p.get("code"), "nickname", "微信用户" + (members.size() + 1));
                return;
            case SRV + "/api/member/xl-login":
                String[] loc = p.getOrDefault("location", "").split(" ", 2);
                third(ex, sid, "uid", p.get("uid"), "nickname", p.get("screen_name"), "province", loc[0],
                        "city", loc.length > 1 ? loc[1] : "", "sex", "m".equals(p.get("gender")) ? "1"
                                : "f".equals(p.get("gender")) ? "2" : "");
                return;
            case APP + "/api/member/index":
                m = find("userId", p.get("userId"));
                if (m == null) {
                    fail(ex, "1005", "用户不存在");
                } else {
                    // The app keeps no token: the member it asks for on start is the session's member.
                    session(ex, sid, m);
                    ok(ex, memberJson(m, "获取成功"));
                }
                return;
            case APP + "/api/member/modify":
                m = tel.isEmpty() ? null : find("telephone", tel);
                if (m == null) {
                    fail(ex, "1005", "该手机号未注册");
                } else if (p.getOrDefault("password", "").isEmpty()) {
                    fail(ex, "1001", "密码不能为空");
                } else {
                    m.put("password", p.get("password"));
                    ok(ex, json("code", "1000", "message", "密码修改成功"));
                }
                return;
            case APP + "/api/member/bind":
                if (self == null) {
                    fail(ex, "1006", "请先登录");
                } else if (!tel.matches("1\\d{10}")) {
                    fail(ex, "1001", "手机号格式不正确");
                } else if (find("telephone", tel) != null) {
                    fail(ex, "1002", "该手机号已被绑定");
                } else {
                    self.put("telephone", tel);
                    ok(ex, json("code", "1000", "message", "绑定成功"));
                }
                return;
            case APP + "/api/member/unbind":
                if (self == null) {
                    fail(ex, "1006", "请先登录");
                } else if (tel.isEmpty() || !tel.equals(self.get("telephone"))) {
                    fail(ex, "1007", "该手机号未绑定");
                } else {
                    self.put("telephone", "");
                    ok(ex, json("code", "1000", "message", "解绑成功"));
                }
                return;
            case APP + "/api/member/update":
                m = find("userId", p.get("userId"));
                if (m == null) {
                    fail(ex, "1005", "用户不存在");
                    return;
                }
                for (String k : new String[]{"nickname", "brief", "sex", "province", "city", "district"}) {
                    if (p.containsKey(k)) m.put(k, p.get(k));
                }
                ok(ex, json("code", "1000", "message", "修改成功"));
                return;
            case APP + "/api/member/header":
                BufferedImage img = up.isEmpty() ? null : ImageIO.read(new ByteArrayInputStream(up.values().iterator().next()));
                if (self == null) {
                    fail(ex, "1006", "请先登录");
                } else if (img == null) {
                    fail(ex, "1008", "图片格式不正确");
                } else {
                    String name = "/upload/header/" + self.get("userId") + "_" + files.size();
                    files.put(name + ".png", png(img, Math.max(img.getWidth(), img.getHeight())));
                    files.put(name + "_s.png", png(img, 100));
                    self.put("userHeader", name + ".png");
                    self.put("userHeaderThumb", name + "_s.png");
                    ok(ex, json("code", "1000", "message", "上传成功", "userHeader", name + ".png",
                            "userHeaderThumb", name + "_s.png"));
                }
                return;
            case APP + "/api/member/signout":
                if (sid != null) sessions.remove(sid);
                ok(ex, json("code", "1000", "message", "退出成功"));
                return;
            case APP + "/api/member/song":
            case APP + "/api/statistics/pv":
            case APP + "/api/statistics/time":
            case APP + "/api/statistics/share":
                ok(ex, json("code", "1000", "message", "ok"));
                return;
            case APP + "/api/config/menu":
            case TIPS + "/api/config/tips":
                List<String> list = new ArrayList<>();
                for (int i = 0; i < MENU.length; i++) {
                    list.add(host.equals(APP) ? json("name", MENU[i], "src", "/upload/menu/" + (i + 1) + ".png")
                            : json("name", TIPS_LIST[i]));
                }
                ok(ex, list.toString());
                return;
            // Unlike Weibo, which looks the account up and checks the token, this stub accepts any
            // non-empty access_token and answers for any uid.
            case WEIBO + "/2/users/show.json":
                String uid = p.get("uid");
                if (uid == null || uid.isEmpty() || p.getOrDefault("access_token", "").isEmpty()) {
                    send(ex, 400, "application/json", json("error", "invalid_access_token", "error_code", 21332));
                    return;
                }
                // Weibo returns the real account that the uid names. This stub invents a profile
                // the first time a uid is asked for and keeps it, so later calls agree. Location
                // and gender are picked from the uid's hash: a hash of 4 gives PLACES[0] and
                // gender "f".
                Map<String, String> u = weibo.get(uid);
                if (u == null) {
                    u = new HashMap<>();
                    int h = Math.abs(uid.hashCode());
                    u.put("screen_name", "微博用户" + uid);
                    u.put("location", PLACES[h % PLACES.length]);
                    u.put("gender", new String[]{"m", "f", "n"}[h % 3]);
                    u.put("profile_image_url", "https://" + WEIBO + "/avatar/" + uid + ".png");
                    weibo.put(uid, u);
                }
                ok(ex, json("id", uid.matches("\\d{1,18}") ? (Object) Long.valueOf(uid) : uid,
                        "screen_name", u.get("screen_name"), "location", u.get("location"), "gender", u.get("gender"),
                        "profile_image_url", u.get("profile_image_url")));
                return;
            default:
        }
        byte[] file = files.get(path);
        int pg = Arrays.asList(PAGES).indexOf(path);
        if (file != null) {
            send(ex, 200, "image/png", file);
        } else if (pg >= 0 && pg % 2 == 0 && (host.equals(APP) || host.equals(SHOP))) {
            send(ex, 200, "text/html; charset=utf-8", page(PAGES[pg + 1], p.containsKey("id") ? "消息 " + p.get("id") : host));
        } else {
            send(ex, 404, "application/json", json("code", "404", "message", "not found: " + host + path));
        }
    }

    private static void third(HttpExchange ex, String sid, String key, String value, String... fields) throws IOException {
        Map<String, String> m = find(key, value);
        if (value == null || value.isEmpty()) {
            fail(ex, "1004", "授权失败");
            return;
        } else if (m == null) {
            m = newMember(fields);
            m.put(key, value);
        }
        session(ex, sid, m);
        ok(ex, memberJson(m, "登录成功"));
    }

    private static Map<String, String> find(String field, String value) {
        for (Map<String, String> m : members) {
            if (value != null && value.equals(m.get(field))) return m;
        }
        return null;
    }

    private static Map<String, String> newMember(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (String k : FIELDS) m.put(k, "");
        m.put("password", "");
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        m.put("userId", String.valueOf(1001 + members.size()));
        members.add(m);
        return m;
    }

    private static void session(HttpExchange ex, String sid, Map<String, String> m) {
        if (sid == null) {
            sid = UUID.randomUUID().toString();
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        }
        sessions.put(sid, m.get("userId"));
    }

    private static String memberJson(Map<String, String> m, String message) {
        List<Object> kv = new ArrayList<>(Arrays.asList("code", "1000", "message", message, "userId",
                Integer.valueOf(m.get("userId"))));
        for (String f : FIELDS) kv.addAll(Arrays.asList(f, m.get(f)));
        return json(kv.toArray());
    }

    private static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(quote(kv[i].toString())).append(':');
            b.append(kv[i + 1] instanceof Number ? kv[i + 1].toString() : quote(String.valueOf(kv[i + 1])));
        }
        return b.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text.replace("<", "&lt;") + "</p></body></html>";
    }

    private static void ok(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json);
    }

    private static void fail(HttpExchange ex, String code, String message) throws IOException {
        ok(ex, json("code", code, "message", message));
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    /** Adds the pairs of a query or form body; a repeated name keeps its values one per line. */
    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            p.merge(k, v, (a, b) -> a + "\n" + b);
        }
    }

    private static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, byte[]> up) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (i >= 0) {
            int start = i + delim.length;
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(b, delim, head + 4);
            if (next < 0) return;
            String h = new String(b, start, head - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(h);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
            byte[] part = Arrays.copyOfRange(b, head + 4, next);
            if (name.find()) {
                if (file.find()) up.put(name.group(1), part);
                else p.put(name.group(1), new String(part, StandardCharsets.UTF_8));
            }
            i = next + 2;
        }
    }

    private static int indexOf(byte[] b, byte[] t, int from) {
        outer:
        for (int i = from; i <= b.length - t.length; i++) {
            for (int j = 0; j < t.length; j++) if (b[i + j] != t[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] solid(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        return png(img, 200);
    }

    private static byte[] png(BufferedImage img, int max) throws IOException {
        double k = Math.min(1.0, max / (double) Math.max(img.getWidth(), img.getHeight()));
        BufferedImage out = new BufferedImage(Math.max(1, (int) (img.getWidth() * k)),
                Math.max(1, (int) (img.getHeight() * k)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(out, "png", o);
        return o.toByteArray();
    }
}
