/*
 * Each request's query parameters and URL-decoded form body are merged into one map, with a body
 * field replacing a query field of the same name, and the map is logged under the path minus its
 * api/ or yun/ prefix before routing. All join, chat and socket state sits in this object and is
 * guarded by its lock, which dispatch holds and the socket callbacks take. A client must call
 * webinar/join first, or pass seriescourse/join's token to it, because every later lookup searches
 * the joins list by join id, room token or message token.
 */
package classserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the class platform's server (its HTTP API, chat and message sockets, document
 * host and replay messages), which can't be had here. Not a rebuild: an okhttp MockWebServer on
 * 127.0.0.1 whose classes come from classes.json beside it. It answers each path the SDK calls with
 * the fields the SDK reads; an unknown class or a wrong password gives an error code, a join hands
 * out a new join id and tokens, later calls check the token. What is sent is recorded and the
 * history calls answer from it; a chat publish goes out on the class's chat sockets and a
 * webinar/sendmsg command on its message sockets.
 * <p>
 * Paths: BASE_URL is /api/, BASE_YUN_URL /yun/, BASE_CHAT_URL /chat/.
 */
public class ClassServer extends okhttp3.mockwebserver.Dispatcher {
    public static final int CODE_NO_CLASS = 404;
    public static final int CODE_PASSWORD = 403;
    public static final int CODE_TOKEN = 401;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, JSONObject> classes = new HashMap<>();
    private final byte[] page;
    private final List<Join> joins = new ArrayList<>();
    private final Map<String, String> seriesTokens = new HashMap<>();
    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    private final List<JSONObject> privateChats = new ArrayList<>();
    private final Map<String, List<WebSocket>> chatSockets = new HashMap<>();
    private final Map<String, List<WebSocket>> messageSockets = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private int nextId = 1;

    private static class Join {
        String id;
        String classId;
        String nickName;
        String sessionId = token();
        String token = token();
        String messageToken = token();
        String micToken = token();
        String passToken = token();
    }

    public ClassServer() throws IOException {
        try {
            JSONArray list = new JSONObject(new String(read("classes.json"), "UTF-8")).getJSONArray("classes");
            for (int i = 0; i < list.length(); i++) {
                classes.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        page = read("page.png");
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /**
     * This server's URL for a path, on 127.0.0.1.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    /**
     * The fields of every request made to a path ("webinar/sendmsg", "chat/publish", "doc/...").
     */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().substring(1);
        Map<String, String> p = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            p.put(name, url.queryParameter(name));
        }
        String body = request.getBody().readUtf8();
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String area = path.startsWith("api/") || path.startsWith("yun/") ? path.substring(4) : path;
        list(requests, area).add(p);
        try {
            if (path.startsWith("api/") || path.startsWith("yun/") || path.equals("chat/publish")) {
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(api(area, p).toString());
            }
            String[] parts = path.split("/");
            if (path.startsWith("chat/ws/") && parts.length == 4) {
                Join join = joinById(parts[3].split("\\.")[0]);
                return join == null || !join.classId.equals(parts[2]) ? new MockResponse().setResponseCode(403)
                        : new MockResponse().withWebSocketUpgrade(socketListener(chatSockets, join.classId));
            }
            if (path.startsWith("msg/") && parts.length == 2) {
                Join join = joinByMessageToken(p.get("token"));
                return join == null || !join.classId.equals(parts[1]) ? new MockResponse().setResponseCode(401)
                        : new MockResponse().withWebSocketUpgrade(socketListener(messageSockets, join.classId));
            }
            if (path.startsWith("doc/") && path.endsWith(".jpg")) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(page));
            }
            if (path.startsWith("record/") && path.endsWith("/msgs")) {
                return replayMessages(parts[1]);
            }
        } catch (JSONException | IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    private JSONObject api(String area, Map<String, String> p) throws JSONException, IOException {
        if (area.equals("webinar/info")) {
            JSONObject cls = classes.get(p.get("webinar_id"));
            if (cls == null) return error(CODE_NO_CLASS, "class not found");
            JSONObject data = new JSONObject();
            for (String key : new String[]{"id", "subject", "introduction", "status", "layout", "type", "course_type", "viewing_conditions"}) {
                data.put(key, cls.get(key));
            }
            return ok(data);
        }
        if (area.equals("seriescourse/resource-list") || area.equals("seriescourse/join")) {
            JSONObject series = classes.get(p.get("webinar_id"));
            if (series == null || !series.has("resources")) return error(CODE_NO_CLASS, "series not found");
            JSONArray resources = new JSONArray();
            JSONArray list = series.getJSONArray("resources");
            for (int i = 0; i < list.length(); i++) {
                resources.put(resource(list.getJSONObject(i)));
            }
            if (area.equals("seriescourse/resource-list")) return ok(resources);
            if (!series.getString("password").equals(p.get("password"))) return error(CODE_PASSWORD, "wrong password");
            String token = token();
            seriesTokens.put(token, series.getString("id"));
            return ok(new JSONObject().put("series_validator_token", token).put("resource_list", resources));
        }
        if (area.equals("webinar/join")) return join(p);
        if (area.equals("room/getchatconfig")) {
            Join join = joinById(p.get("join_id"));
            if (join == null || !join.classId.equals(p.get("webinar_id"))) return error(CODE_TOKEN, "not joined");
            return ok(new JSONObject()).put("message", message(join)).put("chat", chat());
        }
        if (area.equals("interstitial/init-video-preview-params")) {
            Join join = joinById(p.get("uniq_account_id"));
            if (join == null) return error(CODE_TOKEN, "not joined");
            return ok(new JSONObject().put("token", join.passToken).put("account_id", join.id)
                    .put("app_id", "app" + join.classId));
        }
        if (area.equals("room/getuserinfo")) {
            Join join = joinById(p.get("join_id"));
            if (join == null || !join.classId.equals(p.get("webinar_id"))) return error(CODE_NO_CLASS, "user not found");
            return ok(new JSONObject().put("join_id", join.id).put("nick_name", join.nickName)
                    .put("role_type", "2").put("webinar_id", join.classId));
        }
        if (area.equals("chat/publish") || area.equals("webinar/sendmsg")) {
            Join join = joinByMessageToken(p.get("token"));
            if (join == null) return error(CODE_TOKEN, "token invalid");
            if (area.equals("webinar/sendmsg")) {
                send(messageSockets, join.classId, new JSONObject().put("event", p.get("event")).put("data", p.get("msg")).toString());
                return ok(new JSONObject());
            }
            JSONObject msg = chatMessage(join, p.get("event"), new JSONObject(p.get("data")));
            list(chats, join.classId).add(msg);
            send(chatSockets, join.classId, new JSONObject().put("text", URLEncoder.encode(msg.toString(), "UTF-8")).toString());
            return ok(new JSONObject());
        }
        // Every other path is a joined user's call with its room token.
        Join join = joinByToken(p.get("token"));
        if (join == null || (p.containsKey("join_id") && !join.id.equals(p.get("join_id")))) {
            return error(CODE_TOKEN, "token invalid");
        }
        JSONObject cls = classes.get(join.classId);
        switch (area) {
            case "webinar/chat": {
                List<JSONObject> list = list(chats, join.classId);
                int number = Integer.parseInt(p.get("number"));
                return ok(new JSONArray(list.subList(Math.max(0, list.size() - number), list.size())));
            }
            case "webinar/page-history-chat-data": {
                List<JSONObject> list = list(chats, join.classId);
                int size = Integer.parseInt(p.get("page_size"));
                int current = Integer.parseInt(p.get("curr_page"));
                int from = Math.min(list.size(), (current - 1) * size);
                return ok(new JSONObject().put("curr_page", current).put("total_page", (list.size() + size - 1) / size)
                        .put("list", new JSONArray(list.subList(from, Math.min(list.size(), from + size)))));
            }
            case "privatechat/pub": {
                JSONObject msg = chatMessage(join, "private", new JSONObject(p.get("content")));
                privateChats.add(msg.put("to", p.get("to")));
                return ok(new JSONObject());
            }
            case "privatechat/group-history-chat": {
                // Newest first, older than last_chat_record_id when given.
                JSONArray data = new JSONArray();
                int size = Integer.parseInt(p.get("page_size"));
                int last = p.containsKey("last_chat_record_id") ? Integer.parseInt(p.get("last_chat_record_id")) : Integer.MAX_VALUE;
                for (int i = privateChats.size() - 1; i >= 0 && data.length() < size; i--) {
                    JSONObject msg = privateChats.get(i);
                    boolean mine = msg.getString("user_id").equals(join.id) && msg.getString("to").equals(p.get("to"))
                            || msg.getString("user_id").equals(p.get("to")) && msg.getString("to").equals(join.id);
                    if (mine && msg.getInt("id") < last) data.put(msg);
                }
                return ok(data);
            }
            case "privatechat/get-group": {
                JSONObject teacher = cls.getJSONObject("teacher");
                return ok(new JSONArray().put(new JSONObject().put("to", teacher.getString("id"))
                        .put("nick_name", teacher.getString("nick_name")).put("role_type", "1")));
            }
            case "webinar/class-info-record": {
                JSONObject recorded = classes.get(p.get("webinar_id"));
                if (recorded != null && p.containsKey("resource_id")) {
                    recorded = classes.get(resourceClassId(recorded, p.get("resource_id")));
                }
                if (recorded == null || !recorded.has("record")) return error(CODE_NO_CLASS, "record not found");
                JSONObject record = recorded.getJSONObject("record");
                return ok(new JSONObject().put("report", report(recorded)).put("record_id", record.getString("record_id"))
                        .put("record_webinar_id", recorded.getString("id")).put("resource_type", record.getInt("resource_type"))
                        .put("resource_course_type", record.getString("resource_course_type"))
                        .put("play_url", record.getString("play_url")).put("play_type", record.getInt("play_type")));
            }
            case "common/room/pass-room-init-info":
                return ok(new JSONObject().put("app_id", "app" + join.classId).put("access_token", join.passToken)
                        .put("pass_channel_id", "ch" + join.classId).put("paas_im_channel_id", "im" + join.classId)
                        .put("pass_inav_id", "inav" + join.classId).put("pass_room_id", "room" + join.classId));
            case "privatechat/reset-not-readmsg":
            case "webinar/set-cancel-brush":
            case "question/submit-answer":
            case "sign/sign-in":
            case "thumbsup/favor-speaker":
            case "webinar/frame":
            case "webinar/quiet":
            case "webinar/switch-mics":
            case "common/room/rand-sieve-point-num":
            case "common/room/set-sieve":
            case "common/room/student-rush-answer":
            case "common/room/add-evaluate":
                // Recorded above; nothing else follows from them here.
                return ok(new JSONObject());
        }
        return error(CODE_NO_CLASS, "unknown path " + area);
    }

    /**
     * A join of a class, or of a series' resource with the series token or password.
     */
    private JSONObject join(Map<String, String> p) throws JSONException {
        JSONObject cls = classes.get(p.get("webinar_id"));
        if (cls == null) return error(CODE_NO_CLASS, "class not found");
        String seriesToken = p.get("series_validator_token");
        boolean allowed = seriesToken != null ? cls.getString("id").equals(seriesTokens.get(seriesToken))
                : cls.getString("password").equals(p.get("password"));
        if (!allowed) return error(CODE_PASSWORD, "wrong password");
        if (p.containsKey("resource_id")) {
            cls = classes.get(resourceClassId(cls, p.get("resource_id")));
            if (cls == null) return error(CODE_NO_CLASS, "resource not found");
        }
        Join join = new Join();
        join.id = String.valueOf(800000 + nextId++);
        join.classId = cls.getString("id");
        join.nickName = p.get("nick_name");
        joins.add(join);

        JSONObject webinar = new JSONObject();
        for (String key : new String[]{"id", "subject", "introduction", "type", "course_type", "layout"}) {
            webinar.put(key, cls.get(key));
        }
        webinar.put("user_id", cls.getJSONObject("teacher").getString("id")).put("aid", join.classId)
                .put("dispatch", url("dispatch")).put("report_url", url("report"))
                .put("interstitial_progress_rate", new JSONObject()).put("exam_init_info", new JSONObject())
                .put("answing_question_info", new JSONObject());
        JSONObject doc = new JSONObject(cls.getJSONObject("doc").toString()).put("srv", url("doc"));
        JSONObject data = new JSONObject().put("webinar", webinar).put("message", message(join)).put("chat", chat())
                .put("doc", doc).put("view_page_urls", new JSONObject()).put("report", report(cls))
                .put("join", new JSONObject().put("id", join.id).put("nick_name", join.nickName).put("role_type", "2")
                        .put("session_id", join.sessionId).put("banchat", "0").put("no_mic", "0"))
                .put("user_type", cls.getInt("user_type")).put("token", join.token).put("mic_token", join.micToken);
        for (String key : new String[]{"banchatall", "mutingall", "openhand", "allowopenhand"}) {
            data.put(key, cls.get(key));
        }
        if (cls.has("record")) {
            JSONObject record = cls.getJSONObject("record");
            data.put("record", new JSONObject().put("play_url", record.getString("play_url"))
                    .put("msg_url", url("record/" + record.getString("record_id") + "/msgs"))
                    .put("duration", record.getString("duration")).put("play_type", record.getInt("play_type"))
                    .put("vod_id", record.getString("record_id")));
        }
        return ok(data);
    }

    private JSONObject message(Join join) throws JSONException {
        return new JSONObject().put("srv", "ws://127.0.0.1:" + server.getPort() + "/msg/" + join.classId)
                .put("token", join.messageToken);
    }

    private JSONObject chat() throws JSONException {
        return new JSONObject().put("srv", url("chat")).put("publish_url", url("chat/publish"));
    }

    private JSONObject report(JSONObject cls) throws JSONException {
        String id = cls.getString("id");
        return new JSONObject().put("aid", id).put("vid", "v" + id).put("vfid", "vf" + id).put("app_id", "app" + id);
    }

    private JSONObject chatMessage(Join join, String event, JSONObject data) throws JSONException {
        return new JSONObject().put("id", nextId++).put("event", event).put("user_id", join.id)
                .put("user_name", join.nickName).put("room", join.classId).put("role", 2).put("data", data)
                .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    /**
     * A series resource as the resource list gives it, named after the class it stands for.
     */
    private JSONObject resource(JSONObject entry) throws JSONException {
        JSONObject cls = classes.get(entry.getString("resource_id"));
        JSONObject resource = new JSONObject(entry.toString()).put("resource_name", cls.getString("subject"))
                .put("resource_introduction", cls.getString("introduction"))
                .put("resource_description", cls.getString("introduction"))
                .put("type", cls.getInt("type")).put("resource_course_type", cls.getInt("course_type"));
        if (cls.has("record")) {
            resource.put("record_id", cls.getJSONObject("record").getString("record_id"))
                    .put("resource_duration", cls.getJSONObject("record").getString("duration"));
        }
        return resource;
    }

    private String resourceClassId(JSONObject series, String resourceId) throws JSONException {
        JSONArray list = series.optJSONArray("resources");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).getString("resource_id").equals(resourceId)) return resourceId;
        }
        return null;
    }

    private MockResponse replayMessages(String recordId) throws JSONException {
        for (JSONObject cls : classes.values()) {
            JSONObject record = cls.optJSONObject("record");
            if (record != null && record.getString("record_id").equals(recordId)) {
                JSONArray msgs = record.getJSONArray("msgs");
                JSONArray body = new JSONArray();
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject msg = msgs.getJSONObject(i);
                    body.put(new JSONObject().put("time", msg.getInt("time")).put("data", msg.getJSONObject("data").toString()));
                }
                return new MockResponse().setBody(body.toString());
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private WebSocketListener socketListener(final Map<String, List<WebSocket>> sockets, final String classId) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (ClassServer.this) {
                    list(sockets, classId).add(webSocket);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                onClosed(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (ClassServer.this) {
                    list(sockets, classId).remove(webSocket);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                onClosed(webSocket, 0, null);
            }
        };
    }

    private void send(Map<String, List<WebSocket>> sockets, String classId, String frame) {
        for (WebSocket socket : list(sockets, classId)) {
            socket.send(frame);
        }
    }

    private Join joinById(String id) {
        for (Join join : joins) if (join.id.equals(id)) return join;
        return null;
    }

    private Join joinByToken(String token) {
        for (Join join : joins) if (join.token.equals(token)) return join;
        return null;
    }

    private Join joinByMessageToken(String token) {
        for (Join join : joins) if (join.messageToken.equals(token)) return join;
        return null;
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        if (!map.containsKey(key)) map.put(key, new ArrayList<T>());
        return map.get(key);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = ClassServer.class.getClassLoader().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
