/*
 * Stand-in for the chat system's web server (part of stubs/server): the /mobile/*.800 posts the
 * app makes (sign-in, profile, contacts, sites, phrases, data lists, switches, uploads) and the
 * files it fetches (uploads, custom sounds, emoticons), answered from data.json and the live state.
 */
package com.selneria.stub;

import static com.selneria.stub.StubServer.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class StubHttp implements HttpHandler {
    /**
     * Rows per page of a data list.
     */
    static final int PAGE = 10;
    /** The right (popedom) each data list asks for, as DataViewActivity gates them. */
    private static final Map<String, String> RIGHTS = Map.of("clwList", "d7", "customerList", "d2",
            "viewVisitorList", "f3", "askVisitorList", "d8", "keywordList", "f6", "olavList", "a2", "oluList", "a4");
    /** The monitor switches' settings keys; every other update*.800 is update + Key.800 for key. */
    private static final Map<String, String> MONITOR = Map.of("MonitorWifi", "mvWifi", "MonitorG", "mvG",
            "MonitorNotice", "mvN", "MonitorSound", "mvS", "MonitorVibrate", "mvV");

    private final StubServer hub;

    StubHttp(StubServer hub) {
        this.hub = hub;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            // Query parameters come first. For a form body its fields are added and replace
            // same-named ones; for multipart only the file is taken.
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            // String.valueOf turns a missing header into "null", so startsWith cannot throw.
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] file = null;
            if (type.startsWith("multipart/form-data")) {
                file = filePart(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            if (!path.startsWith("/mobile/") || !path.endsWith(".800")) {
                send(ex, 404, obj("result", 0, "message", "no such path"));
                return;
            }
            // 8 and 4 are the lengths of "/mobile/" and ".800": "/mobile/login.800" gives "login".
            String name = path.substring(8, path.length() - 4);
            Object answer;
            // Hub state (agents, tokens, data) is read and changed only while holding the hub's
            // monitor, as isSound does too.
            synchronized (hub) {
                JSONObject agent = hub.agentByToken(p.get("tokenId"));
                JSONObject rec = new JSONObject(p);
                rec.put("path", path);
                // Recorded before answering, so rejected calls show up too, under the token's
                // account or else the userName sent.
                hub.record(rec, agent == null ? p.get("userName") : agent.optString("account"));
                if (name.equals("login")) {
                    answer = login(p);
                } else if (name.equals("checkVersion")) {
                    JSONObject v = hub.data.getJSONObject("version");
                    answer = obj("version", v.getString("version"), "info", v.optString("info"),
                            "url", hub.webServer() + "/download/selneria-" + v.getString("version") + ".apk");
                } else if (agent == null) {
                    send(ex, 403, obj("result", 0, "message", "登录已失效,请重新登录."));
                    return;
                } else {
                    answer = answer(name, agent, p, file);
                }
            }
            // null means an unknown name, which gives 404.
            if (answer == null) {
                send(ex, 404, obj("result", 0, "message", "no such path"));
            } else {
                send(ex, 200, answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, obj("result", 0, "message", String.valueOf(e)));
        }
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        JSONObject a = hub.agentByAccount(p.getOrDefault("userName", ""));
        if (a == null || !a.optString("password").equals(p.get("password"))) {
            return obj("result", 0, "message", "帐号或密码错误.");
        }
        // 32 hex characters. Earlier tokens are not removed here, so they stay valid.
        String token = UUID.randomUUID().toString().replace("-", "");
        hub.tokens.put(token, a.getString("userId"));
        a.put("loginHistoryId", a.optInt("loginHistoryId") + 1);
        return obj("result", 1, "host", hub.webServer(), "server", StubServer.HOST, "socketPort", hub.wsPort(),
                "assetsHost", hub.webServer() + "/upload/files", "userId", a.getString("userId"),
                "mainId", hub.data.getJSONObject("company").getString("mainId"), "ep", a.getString("account"),
                "password", StubServer.connKey(a), "tokenId", token);
    }

    private Object answer(String name, JSONObject a, Map<String, String> p, byte[] file) throws Exception {
        JSONObject company = hub.data.getJSONObject("company");
        JSONObject settings = a.getJSONObject("settings");
        switch (name) {
            case "userInfo": {
                JSONObject r = obj("userId", a.getString("userId"), "mainId", company.getString("mainId"),
                        "memberId", a.getInt("memberId"), "mainMemberId", company.getInt("mainMemberId"),
                        "ep", a.getString("account"), "vip", a.optBoolean("vip"), "loginHistoryId", a.optInt("loginHistoryId"),
                        "popedom", a.optString("popedom"), "s", a.optString("name"), "r", a.optString("realName"),
                        "e", a.optString("email"), "u", a.optString("underwrite"), "g", a.optInt("sex"),
                        "serverTime", System.currentTimeMillis());
                // Settings are copied flat into the answer and overwrite keys of the same name.
                for (Iterator<String> k = settings.keys(); k.hasNext(); ) {
                    String key = k.next();
                    r.put(key, settings.get(key));
                }
                return r;
            }
            case "friendList":
                return hub.friendList(a.getString("userId"));
            case "friendInfo":
                return hub.info(p.getOrDefault("u", ""));
            case "webSiteList": {
                JSONArray out = new JSONArray();
                JSONArray sites = hub.data.getJSONArray("sites");
                for (int i = 0; i < sites.length(); i++) {
                    JSONObject s = sites.getJSONObject(i);
                    if (StubServer.hasSite(a, s.getInt("id"))) {
                        out.put(obj("id", s.getInt("id"), "name", s.getString("name"), "domain", s.getString("domain")));
                    }
                }
                return out;
            }
            case "ajaxPhraseList": {
                // Copied through its text, so adding pid never changes hub.data.
                JSONArray groups = new JSONArray(hub.data.getJSONArray("phrases").toString());
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray subs = groups.getJSONObject(i).getJSONArray("subList");
                    for (int j = 0; j < subs.length(); j++) {
                        subs.getJSONObject(j).put("pid", groups.getJSONObject(i).getInt("id"));
                    }
                }
                return groups;
            }
            case "getTodayCount":
                return todayCount(a);
            case "syncSounds": {
                JSONObject r = new JSONObject();
                // Each sound key k gives kIf and kUrl. A setting missing from the data throws,
                // which gives 500.
                for (String k : new String[]{"mvms", "mfms", "mwvs", "mvqs", "mvos", "mfos", "mvls", "mfls"}) {
                    r.put(k + "If", settings.getInt(k + "If"));
                    r.put(k + "Url", settings.getString(k + "Url"));
                }
                r.put("mvqsLoopIf", settings.getInt("mvqsLoopIf"));
                return r;
            }
            case "clwList": case "customerList": case "viewVisitorList": case "askVisitorList": case "keywordList":
            case "olavList": case "oluList":
                return list(name, a, p);
            case "postData": case "mobileLog": {
                if (file == null) {
                    return obj("result", 0, "message", "no file");
                }
                String fn = name.equals("postData") ? p.getOrDefault("fn", "")
                        : "mobilelog-" + a.getString("account") + "-" + System.currentTimeMillis() + ".log";
                // No slash and no leading dot, so resolve() stays inside the uploads folder.
                if (!fn.matches("[A-Za-z0-9._-]+") || fn.startsWith(".")) {
                    return obj("result", 0, "message", "bad file name");
                }
                Files.write(hub.uploads.resolve(fn), file);
                return obj("result", 1, "fileUrl", hub.webServer() + "/upload/files/" + fn);
            }
            default:
                if (!name.startsWith("update")) {
                    return null;
                }
                // "updateMonitorSound" gives MonitorSound, which maps to mvS. "updateMobileMsg"
                // gives mobileMsg. A bare "update" throws at charAt(0), which gives 500.
                String key = name.substring(6);
                key = MONITOR.getOrDefault(key, Character.toLowerCase(key.charAt(0)) + key.substring(1));
                if (!settings.has(key)) {
                    return null;
                }
                // Any state other than "1" stores 0.
                int state = "1".equals(p.get("state")) ? 1 : 0;
                if (key.equals("mobileMsg") && state == 1 && !a.optBoolean("vip")) {
                    return obj("result", 0, "message", "免费用户无权在PC登录时手机同时接收消息.");
                }
                settings.put(key, state);
                return obj("result", 1);
        }
    }

    /** A data list: the rows of the agent's sites (or of the site asked), newest first, paged as DataViewActivity asks. */
    private JSONArray list(String name, JSONObject a, Map<String, String> p) throws Exception {
        // Without the right the list is empty, not an error.
        if (!StubServer.can(a, RIGHTS.get(name))) {
            return new JSONArray();
        }
        if (name.equals("olavList") || name.equals("oluList")) {
            return hub.liveList(name, a);
        }
        // A missing siteId, or one of 0 or below, means all the agent's sites.
        int site = parseInt(p.get("siteId"), -1);
        int mode = parseInt(p.get("t"), 0);
        int maxId = parseInt(p.get("maxId"), 0);
        int minId = parseInt(p.get("minId"), 0);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = hub.data.getJSONObject("lists").optJSONArray(name);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            int s = r.optInt("siteId");
            int id = r.getInt("id");
            // Mode 1 keeps ids above maxId, mode 2 keeps ids below minId, and other modes keep
            // all.
            if (StubServer.hasSite(a, s) && (site <= 0 || s == site)
                    && (mode != 1 || id > maxId) && (mode != 2 || id < minId)) {
                rows.add(r);
            }
        }
        rows.sort((x, y) -> y.optInt("id") - x.optInt("id"));
        // The 10 highest ids that match. In mode 2 these are the 10 just below minId.
        List<JSONObject> page = rows.subList(0, Math.min(PAGE, rows.size()));
        JSONArray out = new JSONArray();
        for (int i = 0; i < page.size(); i++) {
            out.put(page.get(mode == 2 ? page.size() - 1 - i : i)); // "more" is read oldest first
        }
        return out;
    }

    private JSONObject todayCount(JSONObject a) throws Exception {
        // A row counts as today's when its t starts with the first ten characters of now's time
        // text.
        String today = StubServer.time(System.currentTimeMillis()).substring(0, 10);
        JSONObject lists = hub.data.getJSONObject("lists");
        int[] rows = new int[3];
        String[] names = {"askVisitorList", "viewVisitorList", "clwList"};
        for (int n = 0; n < names.length; n++) {
            JSONArray all = lists.optJSONArray(names[n]);
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                if (StubServer.hasSite(a, r.optInt("siteId")) && r.optString("t").startsWith(today)) {
                    rows[n]++;
                }
            }
        }
        int[] live = hub.todayCounts(a);  // talks, page views, ips, visitors online, agents online
        // vN and pvN add stored rows to live counts. ipN, ovN and ouN are live only, and lwN is
        // stored only.
        return obj("vN", rows[0] + live[0], "pvN", rows[1] + live[1], "ipN", live[2], "ovN", live[3],
                "lwN", rows[2], "ouN", live[4]);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes = null;
        String type = "application/octet-stream";
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Same name rule as uploads. A file that does not exist gives 404.
        if (path.startsWith("/upload/files/") && name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".")) {
            Path f = hub.uploads.resolve(name);
            bytes = Files.exists(f) ? Files.readAllBytes(f) : null;
        } else if (path.startsWith("/upload/sound/") && isSound(path.substring(13))) {
            bytes = silentWav();
            type = "audio/wav";
        } else if (path.matches("/assets/emot/blue/emot_64_([0-9]|[1-3][0-9])\\.png")) {
            // Read relative to the working directory.
            bytes = Files.readAllBytes(Path.of("src/main/res/drawable", name));  // the emoticon the app's grid shows
            type = "image/png";
        }
        if (bytes == null) {
            bytes = "not found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, bytes.length);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, bytes.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A custom sound that some agent's settings name (syncSounds.800 fetches webServer + /upload/sound + its url). */
    private boolean isSound(String url) {
        synchronized (hub) {
            for (JSONObject a : hub.agents.values()) {
                JSONObject s = a.optJSONObject("settings");
                for (Iterator<String> k = s.keys(); k.hasNext(); ) {
                    String key = k.next();
                    if (key.endsWith("Url") && url.equals(s.optString(key))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** 0.1 s of silence, 8 kHz 8-bit mono. */
    static byte[] silentWav() {
        // 800 samples at 8000 per second is 0.1 s. The file is 44 header bytes plus 800, i.e. 844.
        int n = 800;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes());
        // The RIFF size counts everything after these 8 bytes: 36 + 800 = 836.
        le(b, 36 + n, 4);
        b.writeBytes("WAVEfmt ".getBytes());
        // fmt size 16, PCM 1, 1 channel, 8000 Hz, 8000 bytes per second, block align 1, 8 bits.
        le(b, 16, 4); le(b, 1, 2); le(b, 1, 2); le(b, 8000, 4); le(b, 8000, 4); le(b, 1, 2); le(b, 8, 2);
        b.writeBytes("data".getBytes());
        le(b, n, 4);
        for (int i = 0; i < n; i++) {
            // 128 is the midpoint, i.e. silence, for unsigned 8-bit samples.
            b.write(128);
        }
        return b.toByteArray();
    }

    private static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian, low byte first: 8000 is written as 0x40, 0x1F, 0, 0.
            b.write((v >> (8 * i)) & 0xff);
        }
    }

    /** The bytes of the multipart body's first part that carries a file (AppUtils.uploadFile's part "file"). */
    static byte[] filePart(byte[] body, String boundary) {
        // ISO_8859_1 maps each byte to one char, so string indexes are byte offsets into body.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int start = s.indexOf("filename=");
        // The part's headers end at the first blank line after filename=. The data starts 4 bytes
        // later.
        start = start < 0 ? -1 : s.indexOf("\r\n\r\n", start);
        // Quotes around the boundary are dropped. The data ends at the CRLF before the next
        // boundary line.
        int end = start < 0 ? -1 : s.indexOf("\r\n--" + boundary.replace("\"", ""), start + 4);
        if (end < 0) {
            return null;
        }
        byte[] out = new byte[end - start - 4];
        System.arraycopy(body, start + 4, out, 0, out.length);
        return out;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // A pair without "=" gets the value "".
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
