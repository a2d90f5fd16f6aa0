/*
 * Stand-in for the chat system's server (POP800 / LiveDesk), which can't be had. It serves the
 * app's /mobile/*.800 posts and files over the JDK's HttpServer (StubHttp) and the socket protocol
 * on /ws over Java-WebSocket (StubSocket), all on loopback. Every answer is computed from the data
 * file (data.json beside this source) and from what the connected clients did.
 * Standalone: mvn -B -q test-compile exec:java@stub-server [-Dexec.args="HTTP_PORT WS_PORT"]
 */
package com.selneria.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    static final String HOST = "127.0.0.1";
    /** An agent's switches and sounds (userInfo.800, syncSounds.800), unless data.json's "settings" says otherwise. */
    private static final String DEFAULT_SETTINGS = "{mvWifi:1,mvG:1,mvN:1,mvS:1,mvV:1,debugIf:0,mobileMsg:0,"
            + "vmsIf:1,fmsIf:1,vosIf:1,fosIf:1,vlsIf:1,flsIf:1,vqsIf:1,vmvIf:1,fmvIf:1,vovIf:1,fovIf:1,vlvIf:1,flvIf:1,vqvIf:1,"
            + "mvmsIf:0,mvmsUrl:'',mfmsIf:0,mfmsUrl:'',mwvsIf:0,mwvsUrl:'',mvqsIf:0,mvqsLoopIf:0,mvqsUrl:'',"
            + "mvosIf:0,mvosUrl:'',mfosIf:0,mfosUrl:'',mvlsIf:0,mvlsUrl:'',mflsIf:0,mflsUrl:'',"
            + "noticeIf:1,molestIf:0,molestStart:22,molestEnd:7}";

    final JSONObject data;
    final Map<String, JSONObject> agents = new LinkedHashMap<>();   // userId -> agent of data.json (+ settings)
    final Map<String, String> tokens = new LinkedHashMap<>();       // tokenId -> userId
    final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    Path uploads;
    private HttpServer http;
    private ExecutorService httpPool;
    private StubSocket socket;

    /** With the data file beside this source (a test resource, or stubs/server/data.json). */
    public StubServer() throws Exception {
        this(loadData());
    }

    public StubServer(JSONObject data) throws Exception {
        this.data = data;
        JSONArray list = data.getJSONArray("agents");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            JSONObject settings = new JSONObject(DEFAULT_SETTINGS);
            JSONObject own = a.optJSONObject("settings");
            for (Iterator<String> k = own == null ? Collections.emptyIterator() : own.keys(); k.hasNext(); ) {
                String key = k.next();
                settings.put(key, own.get(key));
            }
            a.put("settings", settings);
            agents.put(a.getString("userId"), a);
        }
    }

    static JSONObject loadData() throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
            if (in != null) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(Files.readString(Paths.get("stubs", "server", "data.json")));
    }

    /** Starts on free loopback ports; returns {httpPort, wsPort}. */
    public int[] start() throws Exception {
        return start(0, 0);
    }

    public synchronized int[] start(int httpPort, int wsPort) throws Exception {
        uploads = Files.createTempDirectory("stub-uploads");
        socket = new StubSocket(this, new InetSocketAddress(InetAddress.getByName(HOST), wsPort));
        socket.setReuseAddr(true);
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket server did not start");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), httpPort), 0);
        http.createContext("/", new StubHttp(this));
        httpPool = Executors.newCachedThreadPool();
        http.setExecutor(httpPool);
        http.start();
        return new int[]{httpPort(), wsPort()};
    }

    public void stop() throws Exception {
        if (http != null) {
            http.stop(0);
            httpPool.shutdownNow();
        }
        if (socket != null) {
            socket.stop(1000);
        }
        if (uploads != null) {
            File[] files = uploads.toFile().listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
            uploads.toFile().delete();
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return socket.getPort();
    }

    /** What login.800 answers as the web server: http://127.0.0.1:PORT */
    public String webServer() {
        return "http://" + HOST + ":" + httpPort();
    }

    public String wsUrl() {
        return "ws://" + HOST + ":" + wsPort() + "/ws";
    }

    /** The data file as loaded (tests may change it, e.g. the version that checkVersion.800 offers). */
    public JSONObject data() {
        return data;
    }

    /** The folder of the uploaded files. */
    public Path uploads() {
        return uploads;
    }

    public String userId(String account) {
        JSONObject a = agentByAccount(account);
        return a == null ? null : a.optString("userId");
    }

    /** Everything received, oldest first: socket messages as sent (plus "_from"), posts as {"path", params.., "_from"}. */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** What was received with this socket method or this post path (e.g. "hb" or "/mobile/login.800"). */
    public List<JSONObject> received(String methodOrPath) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject j : received()) {
            if (methodOrPath.equals(j.optString("method")) || methodOrPath.equals(j.optString("path"))) {
                out.add(j);
            }
        }
        return out;
    }

    /** The agent buys the paid tier (login.800's vip): only a test's own call does this. */
    public void setVip(String account) throws JSONException {
        agentByAccount(account).put("vip", true);
    }

    /** The agent's state is changed from elsewhere (as an administrator would): setMeStateType to it, setUserState to the others. */
    public void setState(String account, int userStateType) {
        synchronized (this) {
            socket.forceState(userId(account), userStateType);
        }
    }

    void record(JSONObject j, String from) {
        try {
            JSONObject copy = new JSONObject(j.toString());
            copy.put("_from", from == null ? "" : from);
            received.add(copy);
        } catch (JSONException ignored) {
        }
    }

    StubSocket socket() {
        return socket;
    }

    JSONObject agentByAccount(String account) {
        for (JSONObject a : agents.values()) {
            if (a.optString("account").equals(account)) {
                return a;
            }
        }
        return null;
    }

    JSONObject agentByToken(String tokenId) {
        String id = tokenId == null ? null : tokens.get(tokenId);
        return id == null ? null : agents.get(id);
    }

    /** The key the socket's userConn must show for this account (login.800's "password"). */
    static String connKey(JSONObject agent) {
        return md5(agent.optString("account") + ":" + agent.optString("password"));
    }

    static boolean hasSite(JSONObject agent, int siteId) {
        JSONArray sites = agent.optJSONArray("sites");
        for (int i = 0; sites != null && i < sites.length(); i++) {
            if (sites.optInt(i) == siteId) {
                return true;
            }
        }
        return false;
    }

    static boolean can(JSONObject agent, String right) {
        return ("," + agent.optString("popedom") + ",").contains("," + right + ",");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** A JSON object from key, value pairs (org.json's put throws a checked exception). */
    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what the web server asks of the live state (StubSocket's)

    /** friendList.800: the visitors talking with this agent, and the colleagues. */
    JSONObject friendList(String me) throws Exception {
        JSONArray talking = new JSONArray();
        int total = 0;
        for (StubSocket.Visitor v : socket.visitors.values()) {
            if (v.agents.contains(me)) {
                total++;
                if (v.online()) {
                    talking.put(obj("id", v.id, "name", v.name, "ip", v.ip, "userStateType", 1, "client", 0));
                }
            }
        }
        JSONArray colleagues = new JSONArray();
        for (JSONObject a : agents.values()) {
            String id = a.getString("userId");
            if (!id.equals(me)) {
                boolean on = socket.agentConns.containsKey(id);
                colleagues.put(obj("id", id, "name", a.optString("name"), "sex", a.optInt("sex"), "ud", a.optString("underwrite"),
                        "no", a.optString("jobNo"), "userStateType", on ? socket.states.getOrDefault(id, 1) : 0, "client", on ? 1 : 0));
            }
        }
        // the company's group chat is listed with the colleagues (the app keeps COM_ in that group)
        colleagues.put(obj("id", socket.companyChat(), "name", data.getJSONObject("company").optString("name"), "sex", 1,
                "ud", "", "no", "", "userStateType", 1, "client", 0));
        return obj("visitor", obj("userList", talking, "totalNum", total, "onLineNum", talking.length()),
                "company", obj("userList", colleagues));
    }

    /** friendInfo.800 for a colleague (32 characters), the company (COM_) or a visitor. */
    JSONObject info(String u) throws Exception {
        JSONObject a = agents.get(u);
        StubSocket.Visitor v = socket.visitors.get(u);
        if (a != null) {
            Long since = socket.agentConns.containsKey(u) ? socket.loginTimes.get(u) : null;
            String sites = "";
            for (int i = 0; i < data.getJSONArray("sites").length(); i++) {
                JSONObject s = data.getJSONArray("sites").getJSONObject(i);
                sites += hasSite(a, s.getInt("id")) ? (sites.isEmpty() ? "" : ",") + s.getString("domain") : "";
            }
            return obj("jobNo", a.optString("jobNo"), "realName", a.optString("realName"), "sex", a.optInt("sex") == 0 ? "女" : "男",
                    "email", a.optString("email"), "onlinetime", since == null ? "0" : minutes(since) + "分钟",
                    "site", sites, "underwrite", a.optString("underwrite"));
        } else if (u.equals(socket.companyChat())) {
            return new JSONObject(data.getJSONObject("company").toString());
        } else if (v != null) {
            return obj("address", v.address, "ip", v.ip, "time", time(v.since), "browser", v.browser,
                    "platForm", v.platform, "screenSize", v.screenSize, "pageTitle", v.pageTitle, "visitUrl", v.url,
                    "times", String.valueOf(v.visits), "referrerUrl", v.referrer, "keyword", v.keyword);
        }
        return obj("result", 0, "message", "没有该用户.");
    }

    /** olavList.800 (visitors in talk) and oluList.800 (agents online) of the agent's sites. */
    JSONArray liveList(String name, JSONObject agent) throws Exception {
        JSONArray out = new JSONArray();
        if (name.equals("olavList")) {
            for (StubSocket.Visitor v : socket.visitors.values()) {
                if (v.online() && !v.agents.isEmpty() && hasSite(agent, v.siteId)) {
                    out.put(obj("t", time(v.talkSince), "a", v.address, "i", v.ip,
                            "ep", agents.get(v.agents.get(0)).optString("account"), "olt", minutes(v.talkSince) + "分钟"));
                }
            }
        } else {
            for (String id : socket.agentConns.keySet()) {
                JSONObject a = agents.get(id);
                int received = 0;
                for (StubSocket.Visitor v : socket.visitors.values()) {
                    received += v.agents.contains(id) ? 1 : 0;
                }
                out.put(obj("userId", id, "sex", a.optInt("sex"), "userStateType", socket.states.getOrDefault(id, 1),
                        "loginTime", time(socket.loginTimes.get(id)), "showName", a.optString("name"),
                        "ep", a.optString("account"), "vn", received, "a", a.optString("area")));
            }
        }
        return out;
    }

    /** Today's talks, page views, IPs, visitors online and agents online, on the agent's sites. */
    int[] todayCounts(JSONObject agent) {
        String today = time(System.currentTimeMillis()).substring(0, 10);
        int talks = 0, pages = 0, online = 0;
        Set<String> ips = new HashSet<>();
        for (StubSocket.Visitor v : socket.visitors.values()) {
            if (hasSite(agent, v.siteId) && time(v.since).startsWith(today)) {
                talks += v.talkSince > 0 ? 1 : 0;
                pages += v.pages;
                online += v.online() ? 1 : 0;
                ips.add(v.ip);
            }
        }
        return new int[]{talks, pages, ips.size(), online, socket.agentConns.size()};
    }

    private static long minutes(long since) {
        return (System.currentTimeMillis() - since) / 60000;
    }

    /** Runs on its own: prints the ports and serves until stopped. Args: [httpPort [wsPort]]. */
    public static void main(String[] args) throws Exception {
        final StubServer server = new StubServer();
        int[] ports = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("stub server: http " + ports[0] + ", websocket " + ports[1]);
        System.out.println("  web server " + server.webServer() + ", socket " + server.wsUrl());
        System.out.println("  the app's login URL reaches it with -Dhttp.proxyHost=" + HOST + " -Dhttp.proxyPort=" + ports[0]);
        System.out.flush();
        CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception ignored) {
            }
        }));
        forever.await();
    }
}
