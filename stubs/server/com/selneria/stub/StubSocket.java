/*
 * Stand-in for the chat system's socket server (part of stubs/server): Java-WebSocket's server on
 * /ws. Agents (the app) sign in with userConn; web visitors announce themselves with the stub's one
 * own method, {"method":"visitorConn","id","name","ip","siteId","url",...,"agentId"?}, then send
 * sendMessage (and writing / setPredictMsg while typing, relayed to their agents as the app reads them).
 * Messages go from one connection to another and wait for getOffLineMsg while the receiving agent is away.
 */
package com.selneria.stub;

import static com.selneria.stub.StubServer.obj;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

class StubSocket extends WebSocketServer {
    /** A web visitor: its page, its connection while online, the agents it talks with. */
    static class Visitor {
        String id, name, ip, address, url, referrer, keyword, browser, platform, screenSize, pageTitle;
        int siteId, visits, pages;
        long since, talkSince;
        WebSocket conn;
        boolean waiting;
        final List<String> agents = new ArrayList<>();
        final List<JSONObject> pending = new ArrayList<>();  // said while waiting for an agent

        boolean online() {
            return conn != null && conn.isOpen();
        }
    }

    /** A message sent to an agent and not yet acknowledged with messageReceived. */
    private static class Sent {
        final String agentId, userName, ip;
        final WebSocket conn;
        final JSONObject msg;
        final long time;

        Sent(String agentId, WebSocket conn, JSONObject msg, String userName, String ip, long time) {
            this.agentId = agentId;
            this.conn = conn;
            this.msg = msg;
            this.userName = userName;
            this.ip = ip;
            this.time = time;
        }
    }

    final CountDownLatch started = new CountDownLatch(1);
    private final StubServer hub;
    final Map<String, WebSocket> agentConns = new HashMap<>();          // userId -> its connection
    final Map<String, Integer> states = new HashMap<>();
    final Map<String, Long> loginTimes = new HashMap<>();
    private final Map<String, Integer> active = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> offline = new HashMap<>(); // userId -> friendId -> entry
    private final Map<String, Sent> unacked = new LinkedHashMap<>();
    final Map<String, Visitor> visitors = new LinkedHashMap<>();
    private int lastMessageId;

    StubSocket(StubServer hub, InetSocketAddress address) {
        super(address);
        this.hub = hub;
    }

    /*
     * Java-WebSocket's selector thread can set a connection back to read-only interest just as a
     * worker thread queues a message on it, leaving that message unsent (seen: connSuccess stuck in
     * the out-queue): a nudge re-arms the write of any connection with data still queued.
     */
    private final Timer flusher = new Timer("stub-socket-flusher", true);

    @Override
    public void onStart() {
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : getConnections()) {
                    if (conn.hasBufferedData()) {
                        onWriteDemand(conn);
                    }
                }
            }
        }, 50, 50);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        flusher.cancel();
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().split("\\?")[0].equals("/ws")) {
            conn.close(1008, "no such path");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (hub) {
            try {
                JSONObject j = new JSONObject(text);
                String m = j.optString("method");
                Object who = conn.getAttachment();
                Visitor v = who instanceof Visitor ? (Visitor) who : null;
                String me = who instanceof String && agentConns.get(who) == conn ? (String) who : null;
                hub.record(j, v != null ? v.id : me != null ? hub.agents.get(me).optString("account") : "");
                if (m.equals("visitorConn") && who == null) {
                    visitorConn(conn, j);
                } else if (v != null) {
                    if (m.equals("sendMessage")) {
                        visitorSays(v, j);
                    } else if (m.equals("writing") || m.equals("setPredictMsg")) {  // typing: relayed as is
                        for (String agentId : v.agents) {
                            send(agentId, obj("method", m, "friendId", v.id, "message", j.optString("message")));
                        }
                    }
                } else if (m.equals("userConn")) {
                    userConn(conn, j);
                } else if (m.equals("hb")) {
                    conn.send(obj("method", "hb_ack", "s", me != null ? 1 : 2).toString());
                } else if (me != null) {
                    agentSays(conn, me, m, j);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (hub) {
            Object who = conn.getAttachment();
            if (who instanceof Visitor) {
                visitorLeft((Visitor) who);
            } else if (who instanceof String && agentConns.get(who) == conn) {
                String me = (String) who;
                agentConns.remove(me);
                for (String other : agentConns.keySet()) {
                    send(other, obj("method", "setOffLine", "action", "friend", "friendId", me, "leaveType", 2));
                }
            }
            // what this connection did not acknowledge waits for getOffLineMsg
            for (String id : new ArrayList<>(unacked.keySet())) {
                Sent s = unacked.get(id);
                if (s.conn == conn) {
                    unacked.remove(id);
                    keep(s.agentId, s.msg.optString("friendId"), s.userName, s.ip, s.msg.optString("message"), s.time);
                }
            }
        }
    }

    // ---- agents

    private void userConn(WebSocket conn, JSONObject j) throws Exception {
        JSONObject a = hub.agentByAccount(j.optString("ep"));
        if (a == null || !StubServer.connKey(a).equals(j.optString("password"))) {
            conn.send(obj("method", "refuseConnection", "reason", "帐号或密码错误.").toString());
            return;
        }
        String me = a.getString("userId");
        WebSocket old = agentConns.put(me, conn);
        conn.setAttachment(me);
        if (old != null && old != conn && old.isOpen()) {
            old.send(obj("method", "setOffLine", "action", "sameUser", "friendId", me,
                    "localTime", j.optLong("localTime"), "loginIp", conn.getRemoteSocketAddress().getAddress().getHostAddress()).toString());
        }
        states.put(me, j.optInt("userStateType", 1));
        loginTimes.put(me, System.currentTimeMillis());
        conn.send(obj("method", "connSuccess", "userId", me).toString());
        if (old == null) {
            announceState(me);
        }
        for (Visitor v : visitors.values()) {
            if (v.waiting && v.online()) {
                conn.send(waitNotice(v).toString());
            }
        }
    }

    private void agentSays(WebSocket conn, String me, String m, JSONObject j) throws Exception {
        JSONObject a = hub.agents.get(me);
        String name = a.optString("name");
        Visitor v = visitors.get(j.optString(j.has("visitorId") ? "visitorId" : "friendId"));
        switch (m) {
            case "getOffLineMsg": {
                JSONArray list = new JSONArray();
                Map<String, JSONObject> kept = offline.remove(me);
                for (JSONObject e : kept == null ? new ArrayList<JSONObject>() : kept.values()) {
                    list.put(e);
                }
                conn.send(obj("method", "setOffLineMsg", "friendList", list.toString()).toString());
                break;
            }
            case "messageReceived":
                unacked.remove(j.optString("messageId"));
                break;
            case "sendMessage":
                sendMessage(conn, me, j);
                break;
            case "getFriendList":
                conn.send(obj("method", "setFriendList", "friendJson",
                        obj("company", hub.friendList(me).getJSONObject("company")).toString()).toString());
                break;
            case "setUserState": {
                int state = j.optInt("userStateType", 1);
                if (!Integer.valueOf(state).equals(states.put(me, state))) {
                    announceState(me);
                }
                break;
            }
            case "setActiveState":
                active.put(me, j.optInt("state"));
                break;
            case "getOnLineVisitor": {
                Set<String> sites = new HashSet<>(List.of(j.optString("siteId").split(",")));
                JSONArray list = new JSONArray();
                for (Visitor w : visitors.values()) {
                    if (w.online() && sites.contains(String.valueOf(w.siteId)) && sees(a, w)) {
                        list.put(obj("id", w.id, "i", w.ip, "a", w.address, "k", w.keyword, "t", StubServer.time(w.since),
                                "v", w.visits, "pv", w.pages, "vu", w.url, "rvu", w.referrer, "b", w.browser, "p", w.platform));
                    }
                }
                conn.send(obj("method", "setOnLineVisitorList", "visitorJson", list.toString()).toString());
                break;
            }
            case "checkOnLineVisitor": {
                List<String> gone = new ArrayList<>();
                for (String id : j.optString("ids").split(",")) {
                    Visitor w = visitors.get(id);
                    if (id.length() > 32 && (w == null || !w.online() || !w.agents.contains(me))) {
                        gone.add(id);
                    }
                }
                if (!gone.isEmpty()) {
                    conn.send(obj("method", "checkOnLineVisitorResult", "ids", String.join(",", gone)).toString());
                }
                break;
            }
            case "getOffLineVisitor": {
                String id = j.optString("friendId");
                JSONObject b = hub.agents.get(id);
                JSONObject r = obj("method", "setOffLineVisitor", "friendId", id);
                if (v != null) {
                    r.put("online", v.online() ? 1 : 0).put("userName", v.name).put("ip", v.ip).put("client", 0);
                } else if (b != null) {
                    r.put("online", agentConns.containsKey(id) ? 1 : 0).put("userName", b.optString("name")).put("ip", "").put("client", 1);
                } else if (id.equals(companyChat())) {
                    r.put("online", 1).put("userName", hub.data.getJSONObject("company").optString("name")).put("ip", "").put("client", 0);
                } else {
                    r.put("friendId", "0").put("online", 0).put("userName", "").put("ip", "").put("client", 0);
                }
                conn.send(r.toString());
                break;
            }
            case "receiveVisitor":
                if (v == null || !v.online()) {
                    conn.send(obj("method", "receiveVisitorFailed", "friendId", j.optString("friendId"), "reason", "访客已离开.").toString());
                } else if (!v.waiting) {
                    conn.send(obj("method", "receiveVisitorFailed", "friendId", v.id, "reason", "该访客已被其他客服接待.").toString());
                } else {
                    conn.send(obj("method", "receiveVisitorSuccess", "friendId", v.id).toString());
                    take(v, me, 0, null);
                }
                break;
            case "turnVisitor": {
                String to = j.optString("friendId");
                if (v == null || !v.online() || !v.agents.contains(me)) {
                    conn.send(obj("method", "turnVisitorFailed", "visitorId", j.optString("visitorId"), "message", "您没有在与该访客对话.").toString());
                } else if (to.equals(me) || !agentConns.containsKey(to)) {
                    conn.send(obj("method", "turnVisitorFailed", "visitorId", v.id, "message", "该客服不在线,转接失败.").toString());
                } else {
                    v.agents.remove(me);
                    take(v, to, 1, name);
                    conn.send(obj("method", "turnVisitorSuccess", "visitorId", v.id,
                            "message", "访客已转接给 " + hub.agents.get(to).optString("name") + ".").toString());
                }
                break;
            }
            case "addToMultiChat":
                if (v != null && v.online() && v.agents.contains(me)) {
                    for (String id : j.optString("userIds").split(",")) {
                        if (agentConns.containsKey(id) && !v.agents.contains(id)) {
                            take(v, id, 2, name);
                            for (String other : v.agents) {
                                if (!other.equals(id)) {
                                    send(other, obj("method", "addMultiChatSuccess", "visitorId", v.id,
                                            "friendInfo", hub.agents.get(id).optString("name")));
                                }
                            }
                        }
                    }
                }
                break;
            case "deleteVisitorConn":
                if (v != null && v.agents.remove(me)) {
                    conn.send(obj("method", "setOffLine", "action", "friend", "friendId", v.id, "leaveType", 2).toString());
                    toVisitor(v, obj("method", "setOffLine", "action", "friend", "friendId", me, "leaveType", 2));
                    for (String other : v.agents) {
                        send(other, obj("method", "exitMultiChatSuccess", "visitorId", v.id, "friendInfo", name));
                    }
                }
                break;
            case "manualInvite":
                toVisitor(v, obj("method", "manualInvite", "friendId", me, "userName", name, "type", j.optInt("type")));
                break;
            case "stopVisitor":  // blocked: told so, and its connection closed (it leaves as any visitor does)
                if (v != null && v.online()) {
                    toVisitor(v, obj("method", "stopVisitor", "friendId", me, "userName", name));
                    v.conn.close();
                }
                break;
            case "sendMobileLog":
                Files.write(hub.uploads.resolve("mobilelog-" + a.optString("account") + "-" + System.currentTimeMillis() + ".log"),
                        j.optString("content").getBytes(StandardCharsets.UTF_8));
                break;
            case "sendBinaryData":
                conn.send(obj("method", "receiveBinarySuccess", "friendId", j.optString("friendId"), "fileName", j.optString("fileName")).toString());
                break;
            default: // sendFeedBack and the like: kept in received() only
        }
    }

    private void sendMessage(WebSocket conn, String me, JSONObject j) throws Exception {
        String to = j.optString("friendId");
        String text = j.optString("message");
        JSONObject a = hub.agents.get(me);
        Visitor v = visitors.get(to);
        if (hub.agents.containsKey(to)) {
            deliver(to, message(me, null, j), a.optString("name"), "");
        } else if (to.equals(companyChat())) {
            for (String other : new ArrayList<>(agentConns.keySet())) {
                if (!other.equals(me)) {
                    deliver(other, message(to, me, j), a.optString("name"), "");
                }
            }
        } else if (v == null || !v.online()) {
            conn.send(obj("method", "sendMessageError", "friendId", to, "message", "访客已离开,消息未送达.").toString());
        } else if (!v.agents.isEmpty() && !v.agents.contains(me)) {
            conn.send(obj("method", "sendMessageError", "friendId", to, "message", "该访客正在与其他客服对话.").toString());
        } else {
            if (v.agents.isEmpty()) {
                take(v, me, 0, null);
            }
            toVisitor(v, message(me, null, j).put("userName", a.optString("name")));
            for (String other : v.agents) {
                if (!other.equals(me)) {
                    deliver(other, message(v.id, me, j), v.name, v.ip);
                }
            }
        }
    }

    /** setFriendMsg as MessageDispatcher reads it: friendId (the conversation), sendId (who, in a shared one), message. */
    private static JSONObject message(String friendId, String sendId, JSONObject j) throws Exception {
        String text = j.optString("message");
        JSONObject r = obj("method", "setFriendMsg", "friendId", friendId, "message", text);
        if (sendId != null) {
            r.put("sendId", sendId);
        }
        if (j.has("msgType")) {
            r.put("msgType", j.getString("msgType"));
        } else if (text.trim().startsWith("<img")) {
            r.put("msgIntType", 2);
        }
        return r;
    }

    /** To the agent's connection with a messageId to acknowledge, or kept for its getOffLineMsg. */
    private void deliver(String agentId, JSONObject msg, String userName, String ip) throws Exception {
        WebSocket c = agentConns.get(agentId);
        long now = System.currentTimeMillis();
        if (c != null && c.isOpen()) {
            String id = "m" + (++lastMessageId);
            msg.put("messageId", id);
            unacked.put(id, new Sent(agentId, c, msg, userName, ip, now));
            c.send(msg.toString());
        } else {
            keep(agentId, msg.getString("friendId"), userName, ip, msg.getString("message"), now);
        }
    }

    /** An offline message in setOffLineMsg's form (group chats are not kept: the app can't take them offline). */
    private void keep(String agentId, String friendId, String userName, String ip, String text, long time) {
        if (friendId.startsWith("COM_")) {
            return;
        }
        Map<String, JSONObject> kept = offline.computeIfAbsent(agentId, k -> new LinkedHashMap<>());
        JSONObject e = kept.computeIfAbsent(friendId,
                k -> obj("friendId", k, "userName", userName, "ip", ip, "msgList", new JSONArray()));
        e.optJSONArray("msgList").put(obj("msg", text, "time", time));
    }

    /** The agent's state changed elsewhere (StubServer.setState): it is told with setMeStateType, the others as usual. */
    void forceState(String me, int state) {
        states.put(me, state);
        send(me, obj("method", "setMeStateType", "userStateType", state));
        announceState(me);
    }

    private void announceState(String me) {
        for (String other : agentConns.keySet()) {
            if (!other.equals(me)) {
                send(other, obj("method", "setUserState", "action", "friend", "friendId", me,
                        "userStateType", states.getOrDefault(me, 1), "client", 1));
            }
        }
    }

    private void send(String agentId, JSONObject msg) {
        WebSocket c = agentConns.get(agentId);
        if (c != null && c.isOpen()) {
            c.send(msg.toString());
        }
    }

    String companyChat() throws Exception {
        return "COM_" + hub.data.getJSONObject("company").getInt("id");
    }

    // ---- visitors

    private void visitorConn(WebSocket conn, JSONObject j) throws Exception {
        String id = j.optString("id");
        if (id.length() <= 32 || id.contains("_")) {
            id = "visitor" + UUID.randomUUID().toString().replace("-", "");
        }
        Visitor v = visitors.computeIfAbsent(id, k -> new Visitor());
        String ip = conn.getRemoteSocketAddress().getAddress().getHostAddress();
        v.id = id;
        v.name = j.optString("name", v.name == null ? "访客" + id.substring(id.length() - 4) : v.name);
        v.ip = j.optString("ip", ip);
        v.address = j.optString("address", v.name);
        v.siteId = j.optInt("siteId", hub.data.getJSONArray("sites").getJSONObject(0).getInt("id"));
        v.url = j.optString("url", "");
        v.referrer = j.optString("referrer", "");
        v.keyword = j.optString("keyword", "");
        v.browser = j.optString("browser", "Chrome");
        v.platform = j.optString("platform", "Windows");
        v.screenSize = j.optString("screenSize", "");
        v.pageTitle = j.optString("pageTitle", "");
        v.visits++;
        v.pages++;
        v.since = System.currentTimeMillis();
        v.conn = conn;
        conn.setAttachment(v);
        conn.send(obj("method", "connSuccess", "id", id).toString());
        for (String agentId : agentConns.keySet()) {
            JSONObject a = hub.agents.get(agentId);
            if (sees(a, v)) {
                send(agentId, obj("method", "webVisitorOnLine", "visitorId", id, "ip", v.ip, "address", v.address,
                        "keyword", v.keyword, "visitTime", StubServer.time(v.since), "visitTimes", v.visits,
                        "pageViewTimes", v.pages, "visitUrl", v.url, "referrerUrl", v.referrer, "browser", v.browser,
                        "platForm", v.platform, "siteId", v.siteId));
            }
        }
        for (String agentId : new ArrayList<>(v.agents)) {  // back to a talk it had
            take(v, agentId, 0, null);
        }
        String agentId = j.optString("agentId");
        if (hub.agents.containsKey(agentId) && !v.agents.contains(agentId)) {
            take(v, agentId, 0, null);
        }
    }

    private void visitorSays(Visitor v, JSONObject j) throws Exception {
        String to = j.optString("friendId");
        if (v.agents.isEmpty() && hub.agents.containsKey(to)) {
            take(v, to, 0, null);
        }
        JSONObject said = obj("method", "setFriendMsg", "friendId", v.id, "message", j.optString("message"));
        if (!v.agents.isEmpty()) {
            for (String agentId : v.agents) {
                deliver(agentId, new JSONObject(said.toString()), v.name, v.ip);
            }
        } else {
            v.pending.add(said);
            if (!v.waiting) {
                v.waiting = true;
                for (String agentId : agentConns.keySet()) {
                    send(agentId, waitNotice(v));
                }
            }
        }
    }

    /** The agent takes the visitor (received, transferred with turnIf 1, invited with turnIf 2, or back online). */
    private void take(Visitor v, String agentId, int turnIf, String fromName) throws Exception {
        if (v.waiting) {
            v.waiting = false;
            for (String other : agentConns.keySet()) {
                if (!other.equals(agentId)) {
                    send(other, obj("method", "visitorIsReceived", "friendId", v.id));
                }
            }
        }
        if (!v.agents.contains(agentId)) {
            v.agents.add(agentId);
        }
        if (v.talkSince == 0) {
            v.talkSince = System.currentTimeMillis();
        }
        JSONObject notice = obj("method", "setUserState", "action", "visitor", "friendId", v.id, "userName", v.name,
                "visitorIp", v.ip, "client", 0, "turnIf", turnIf);
        if (fromName != null) {
            notice.put("turnFriendInfo", fromName);
        }
        send(agentId, notice);
        JSONObject a = hub.agents.get(agentId);
        toVisitor(v, obj("method", "setUserState", "action", "friend", "friendId", agentId, "userName", a.optString("name"),
                "userStateType", agentConns.containsKey(agentId) ? states.getOrDefault(agentId, 1) : 0));
        for (JSONObject said : v.pending) {
            deliver(agentId, said, v.name, v.ip);
        }
        v.pending.clear();
    }

    private void visitorLeft(Visitor v) {
        v.conn = null;
        if (v.waiting) {
            v.waiting = false;
            v.pending.clear();
            for (String agentId : agentConns.keySet()) {
                send(agentId, obj("method", "visitorIsReceived", "friendId", v.id));  // drops it from the queue
            }
        }
        for (String agentId : v.agents) {
            send(agentId, obj("method", "setOffLine", "action", "friend", "friendId", v.id, "leaveType", 2));
        }
        for (String agentId : agentConns.keySet()) {
            if (sees(hub.agents.get(agentId), v)) {
                send(agentId, obj("method", "webVisitorOffLine", "visitorId", v.id));
            }
        }
    }

    private void toVisitor(Visitor v, JSONObject msg) {
        if (v != null && v.online()) {
            v.conn.send(msg.toString());
        }
    }

    private static JSONObject waitNotice(Visitor v) {
        return obj("method", "setUserState", "action", "waitVisitor", "friendId", "W_" + v.id,
                "visitorIp", v.ip, "visitorAddress", v.address);
    }

    /** The monitor shows a web visitor to agents with the right a3 on its site. */
    private static boolean sees(JSONObject agent, Visitor v) {
        return StubServer.can(agent, "a3") && StubServer.hasSite(agent, v.siteId);
    }
}
