// Stand-in for the app's own server (not reachable here): an in-memory HTTP/1.1 JSON server on loopback for every request ExchangeEngine sends.
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppServer {
    public static final int DEFAULT_FREE_SMS = 10;
    public static final int PROMO_INVALID = -655361, PROMO_USER_HAS_CODE = -655362, PROMO_REGISTERED = -655363, PROMO_NOT_FOUND = -655364;
    public static final int DEVICE_BLOCKED = -720897, DEVICE_INVALID = -720898;
    public static final int AUDIO_NOT_UPLOADED = 524291, AUDIO_DISABLED = 524292, AUDIO_FAILED = 524293;
    static final Set<String> DEVICE_TYPES = new HashSet<>(Arrays.asList("wiso-v1", "wiso-energy-v1", "wiso-trendsaf-v1", "wiso-805-v", "whstlr-v1"));
    static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    static class Account {
        String userId, userName, token, promotionCode, pushToken, type = "free", subscribeDate, subscribeType;
        int freeCount = DEFAULT_FREE_SMS;
        JsonNode status;
    }

    static class Emergency {
        long id;
        String userId, groupId, startTime, state = "start", trigger, mac, name;
        boolean audio, blockDevice, audioComplete, audioFailed;
        int duration;
        byte[] audioBytes;
        ObjectNode call;
        final List<JsonNode> events = new ArrayList<>(), tracks = new ArrayList<>();
        final Map<String, List<JsonNode>> sent = new HashMap<>();
    }

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<Long, Emergency> emergencies = new LinkedHashMap<>();
    private final Map<String, List<JsonNode>> requests = new LinkedHashMap<>();
    private final Set<String> blockedDevices = new HashSet<>();
    private final Map<String, int[]> promoCodes = new HashMap<>();   // code -> {free sms, valid 1/0}
    private final Map<String, String> promoUsers = new HashMap<>();  // code -> user_id
    private final Map<String, Map<String, ObjectNode>> lineContacts = new HashMap<>(), wxFriends = new HashMap<>();
    private final Map<String, String> lineDevices = new HashMap<>(); // device_id -> LINE mid
    private final Set<String> lineFollowers = new HashSet<>();
    private final List<JsonNode> mails = new ArrayList<>();
    private long nextEmergencyId = 1, nextMessageId = 1;

    public AppServer() { this(0); }

    public AppServer(int port) { this.port = port; }

    public AppServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    /** Base URL without a trailing slash, e.g. "http://127.0.0.1:PORT", the form of the app's SERVER_URL. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("[server] listening on " + server.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 500;
        byte[] out;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            byte[] in = ex.getRequestBody().readAllBytes();
            Object[] reply;
            synchronized (this) {
                reply = route(ex, path, in);
            }
            code = (Integer) reply[0];
            if (reply[1] instanceof byte[]) {
                out = (byte[]) reply[1];
                type = (String) reply[2];
            } else {
                out = json.writeValueAsBytes(reply[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = json.writeValueAsBytes(fail(e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("audio") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object[] route(HttpExchange ex, String path, byte[] in) throws Exception {
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String[] seg = path.split("/");
        String last = seg.length == 0 ? "" : seg[seg.length - 1];
        if ("GET".equals(method) && path.equals("/login/email/check")) {
            ObjectNode headers = node("email", ex.getRequestHeaders().getFirst("email"), "token", ex.getRequestHeaders().getFirst("token"), "pass", ex.getRequestHeaders().getFirst("pass"));
            log(path, headers);
            return checkEmail(s(headers, "email"), s(headers, "token"), s(headers, "pass"));
        }
        if (path.startsWith("/map/")) return mapPage(emergencies.get(Long.parseLong(last)));
        if (path.startsWith("/audio/")) {
            Emergency e = emergencies.get(Long.parseLong(last));
            if (e == null || e.audioBytes == null) return r(404, fail("No audio"));
            return new Object[]{200, e.audioBytes, "audio/mp4"};
        }
        if (path.startsWith("/upload/audio/")) {
            Emergency e = emergencies.get(Long.parseLong(last));
            if (e == null) return r(404, fail("Unknown emergency"));
            e.audioBytes = filePart(in, ex.getRequestHeaders().getFirst("Content-Type"));
            log(path, node("emergency_id", e.id, "bytes", e.audioBytes.length));
            return r(200, ok("Audio stored"));
        }
        if (path.startsWith("/line/official")) {
            lineFollowers.add(query.get("mid"));
            return r(200, ok("Following the official account"));
        }
        if (path.startsWith("/line/join/")) {
            return r(200, ok("Joined").put("mid_sec", addLineContact(last, query.get("name"), query.get("img_url"))));
        }
        if (path.startsWith("/wechat/invite/")) {
            wxFriends.computeIfAbsent(last, k -> new LinkedHashMap<>()).put(query.get("member_id"),
                    node("nickname", query.get("nickname"), "subscribe", true, "head_img_url", query.get("head_img_url"), "member_id", query.get("member_id")));
            return r(200, ok("Joined"));
        }
        if (!"POST".equals(method)) return r(404, fail("Not found"));

        JsonNode parsed = in.length == 0 ? json.createObjectNode() : json.readTree(in);
        if (!(parsed instanceof ObjectNode)) return r(400, fail("Bad JSON"));
        ObjectNode b = (ObjectNode) parsed;
        log(path, b);
        switch (path) {
            case "/login/email/send_pass": return sendPass(s(b, "email"), s(b, "token"));
            case "/users.json": return register(b);
            case "/debug/app_logging": return r(200, json.createObjectNode());
        }
        Account a = accounts.get(s(b, "user_id"));
        if (a == null || a.token == null || !a.token.equals(s(b, "security_token"))) {
            ObjectNode body = fail("Invalid security token");
            if (!path.equals("/push")) body.put("error_code", -1);
            return r(401, body);
        }
        switch (path) {
            case "/user_notify.json":
            case "/user_audio.json":
            case "/extra/pressure": return emergency(a, b);
            case "/check_send_status.json": return checkSend(a, b);
            case "/check_user.json": return history(a);
            case "/check_user_audio.json": return checkAudio(a, b);
            case "/check_map.json": return checkMap(a, b);
            case "/user_subsribe.json": return r(200, quota(a));
            case "/user_receipts.json":
                a.type = "subscribed";
                a.subscribeDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                a.subscribeType = b.hasNonNull("subscribe_type") ? s(b, "subscribe_type") : "month";
                return r(200, ok("Receipt accepted").put("type", a.type));
            case "/user_status.json":
                a.status = b;
                return r(200, ok("Status stored"));
            case "/device_status.json": return deviceStatus(b);
            case "/lowbattery_notify.json":
                if (!b.hasNonNull("recipient_email")) return r(400, fail("Missing recipient_email"));
                mails.add(node("to", s(b, "recipient_email"), "device_name", s(b, "device_name"), "language", s(b, "language")));
                System.out.println("[server] low-battery mail to " + s(b, "recipient_email") + " for " + s(b, "device_name"));
                return r(200, ok("Mail sent"));
            case "/pcode/order/register": return promotion(a, s(b, "promotion_code"));
            case "/push":
                if (!b.hasNonNull("token")) return r(400, fail("Missing token"));
                a.pushToken = s(b, "token");
                return r(200, ok("register".equals(s(b, "op")) ? "Token registered" : "Token updated"));
            case "/extra/analytics": return r(200, ok("Recorded"));
            case "/v2/line_register": return lineRegister(b);
            case "/v2/line_contacts": {
                ArrayNode list = json.createArrayNode();
                list.addAll(lineContacts.getOrDefault(s(b, "device_id"), new HashMap<>()).values());
                ObjectNode o = ok("Contacts");
                o.set("contacts", list);
                return r(200, o);
            }
            case "/v2/line_delete": {
                Map<String, ObjectNode> c = lineContacts.get(s(b, "device_id"));
                if (c == null || c.remove(s(b, "mid_sec")) == null) return r(400, fail("Contact not found"));
                return r(200, ok("Contact deleted"));
            }
            case "/v2/line_link": return r(200, ok("Link").put("link", url() + "/line/join/" + s(b, "device_id")));
            case "/wechat/register": {
                String member = "wx" + Integer.toHexString((s(b, "open_id") + "").hashCode());
                return r(200, ok("Registered").put("head_img_url", s(b, "head_img_url")).put("subscribe", true).put("member_id", member)
                        .put("device_id", s(b, "device_id")).put("nickname", s(b, "nickname")).put("invite_url", url() + "/wechat/invite/" + s(b, "device_id")));
            }
            case "/wechat/friends": {
                ArrayNode list = json.createArrayNode();
                list.addAll(wxFriends.getOrDefault(s(b, "device_id"), new HashMap<>()).values());
                ObjectNode o = ok("Friends");
                o.set("list", list);
                return r(200, o);
            }
            case "/wechat/deleteFriend": {
                Map<String, ObjectNode> f = wxFriends.get(s(b, "device_id"));
                if (f == null || f.remove(s(b, "friend_member_id")) == null) return r(400, fail("Friend not found"));
                return r(200, ok("Friend deleted"));
            }
        }
        return r(404, fail("Not found"));
    }

    // ---------------------------------------------------------------- sign-in

    private Object[] checkEmail(String email, String token, String pass) throws Exception {
        if (email == null || !email.matches(EMAIL)) return r(400, fail("Invalid email"));
        if (!hash(email).equals(token)) return r(400, fail("Invalid token"));
        if (pass == null || pass.isEmpty()) return r(401, fail("Password required"));
        if (!pass.equals(pins.get(email))) return r(401, fail("Verification failed"));
        pins.remove(email);
        return r(200, ok("Verified").put("id", email));
    }

    private Object[] sendPass(String email, String token) throws Exception {
        if (email == null || !email.matches(EMAIL)) return r(400, fail("Invalid email"));
        if (!hash(email).equals(token)) return r(400, fail("Invalid token"));
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(email, pin);
        System.out.println("[server] PIN for " + email + ": " + pin);
        return r(200, ok("Password sent"));
    }

    private Object[] register(ObjectNode b) {
        String id = s(b, "user_id"), name = s(b, "user_name"), time = s(b, "client_time"), check = s(b, "check");
        if (id == null || time == null) return r(400, fail("Missing user_id or client_time"));
        if (!(id + (name == null ? "" : name) + time).equals(check) && !(id + "null" + time).equals(check)) return r(400, fail("Invalid check"));
        boolean isNew = !accounts.containsKey(id);
        Account a = accounts.computeIfAbsent(id, k -> new Account());
        a.userId = id;
        if (name != null) a.userName = name;
        a.token = UUID.randomUUID().toString().replace("-", "");
        ObjectNode o = ok(isNew ? "Account created" : "Welcome back").put("security_token", a.token).put("type", isNew ? "new" : "existing");
        if (a.promotionCode != null) o.put("promotion_code", a.promotionCode);
        return r(200, o);
    }

    // ---------------------------------------------------------------- emergencies

    private Object[] emergency(Account a, ObjectNode b) {
        long id = b.path("emergency_id").asLong(0);
        String group = s(b, "group_id");
        Emergency e = emergencies.get(id);
        if (id > 0 && (e == null || !e.userId.equals(a.userId))) return r(400, fail("Unknown emergency").put("emergency_id", id));
        if (e == null) {
            for (Emergency x : emergencies.values()) if (x.userId.equals(a.userId) && group != null && group.equals(x.groupId)) e = x;
        }
        if (e == null) {
            e = new Emergency();
            e.id = nextEmergencyId++;
            e.userId = a.userId;
            e.groupId = group;
            emergencies.put(e.id, e);
        }
        e.events.add(b);
        if (e.startTime == null || "start".equals(s(b, "state"))) e.startTime = s(b, "client_time");
        if (b.hasNonNull("trigger")) e.trigger = s(b, "trigger");
        if (b.hasNonNull("device_mac")) e.mac = s(b, "device_mac");
        if (b.hasNonNull("device_name")) e.name = s(b, "device_name");
        e.audio |= b.path("audio").asBoolean() || b.hasNonNull("user_audio");
        e.blockDevice |= b.path("invalid_device").asBoolean();
        if ("end".equals(s(b, "state"))) e.state = "end";
        ObjectNode o = ok("Event received").put("emergency_id", e.id).put("map_url", url() + "/map/" + e.id);
        if (b.has("sms")) o.put("sms_id", send(a, e, "sms", (ObjectNode) b.get("sms")));
        if (b.has("email")) o.put("email_id", send(a, e, "email", (ObjectNode) b.get("email")));
        if (b.has("line")) send(a, e, "line", (ObjectNode) b.get("line"));
        if (b.has("wechat")) send(a, e, "wechat", (ObjectNode) b.get("wechat"));
        if (b.has("call")) e.call = node("call_id", b.get("call").path("call_id").asText("1"), "callee", s(b.get("call"), "callee"),
                "phone_number", s(b.get("call"), "phone_number"), "status", s(b.get("call"), "status"));
        if (b.has("track")) e.tracks.add(b.get("track"));
        String audio = s(b, "user_audio");
        if ("get_url".equals(audio)) {
            if (e.audioComplete) return r(200, fail("Audio upload already complete").put("emergency_id", e.id));
            o.put("url", url() + "/upload/audio/" + e.id);
        } else if ("complete".equals(audio)) {
            e.audioComplete = e.audioBytes != null;
            e.duration = b.path("duration").asInt();
        } else if ("fail".equals(audio)) {
            e.audioFailed = true;
        }
        return r(200, o);
    }

    /** Delivers one channel message ("record" = logged only, its send was delayed) and returns its message id. */
    private long send(Account a, Emergency e, String channel, ObjectNode msg) {
        boolean record = "record".equals(s(msg, "type"));
        ObjectNode h = node("type", s(msg, "type"), "content", s(msg, "content"), "category", s(msg, "category"));
        ArrayNode recipients = h.putArray("recipients");
        if (channel.equals("sms") || channel.equals("email")) {
            for (JsonNode r : msg.path("recipients")) {
                ObjectNode copy = r.deepCopy();
                String address = s(r, channel.equals("sms") ? "recipient_number" : "recipient_email");
                boolean ok = address != null && (channel.equals("sms") ? address.replaceAll("\\D", "").length() >= 3 : address.matches(EMAIL));
                if (ok && channel.equals("sms") && !record) {
                    ok = a.type.equals("subscribed") || (a.type.equals("free") && a.freeCount > 0);
                    if (ok && a.type.equals("free")) a.freeCount--;
                }
                copy.put("status", record ? "delayed" : ok ? "success" : "fail");
                recipients.add(copy);
                if (!record) System.out.println("[server] " + channel + " to " + address + ": " + copy.get("status").asText());
            }
        } else {
            Map<String, ObjectNode> to = (channel.equals("line") ? lineContacts : wxFriends).getOrDefault(s(msg, "device_id"), new HashMap<>());
            for (ObjectNode c : to.values()) {
                recipients.add(channel.equals("line") ? node("name", s(c, "name"), "img_url", s(c, "img_url")) : node("nickname", s(c, "nickname"), "member_id", s(c, "member_id")));
            }
            if (channel.equals("line")) h.put("status", record ? "delayed" : to.isEmpty() ? "fail" : "success");
            else h.put("success", !record && !to.isEmpty());
        }
        e.sent.computeIfAbsent(channel, k -> new ArrayList<>()).add(h);
        return nextMessageId++;
    }

    private ObjectNode counts(Emergency e, String channel) {
        int ok = 0, failed = 0;
        for (JsonNode h : e.sent.getOrDefault(channel, new ArrayList<>())) {
            if ("record".equals(s(h, "type"))) continue;
            for (JsonNode r : h.path("recipients")) {
                boolean good = r.has("status") ? "success".equals(s(r, "status")) : h.has("success") ? h.get("success").asBoolean() : "success".equals(s(h, "status"));
                if (good) ok++; else failed++;
            }
        }
        return node("success_count", ok, "fail_count", failed, "total_count", ok + failed);
    }

    private Emergency own(Account a, JsonNode b) {
        Emergency e = emergencies.get(b.path("emergency_id").asLong(0));
        return e != null && e.userId.equals(a.userId) ? e : null;
    }

    private Object[] checkSend(Account a, ObjectNode b) {
        Emergency e = own(a, b);
        if (e == null) return r(400, fail("Unknown emergency"));
        ObjectNode o = ok("Send status").put("emergency_id", e.id);
        o.set("sms_send_result", counts(e, "sms"));
        o.set("email_send_result", counts(e, "email"));
        o.set("line_send_result", counts(e, "line"));
        o.set("wechat_send_result", counts(e, "wechat"));
        return r(200, o);
    }

    private Object[] history(Account a) {
        ArrayNode list = json.createArrayNode();
        List<Emergency> mine = new ArrayList<>();
        for (Emergency e : emergencies.values()) if (e.userId.equals(a.userId)) mine.add(0, e);
        for (Emergency e : mine) {
            ObjectNode item = list.addObject();
            item.put("emergency_id", e.id).put("client_start_time", e.startTime).put("state", e.state).put("trigger", e.trigger)
                    .put("device_mac", e.mac).put("device_name", e.name).put("isBlockDevice", e.blockDevice)
                    .put("audio", e.audioBytes != null).put("map_url", url() + "/map/" + e.id);
            item.set("callEvent", e.call != null ? e.call : node("call_id", "0"));
            String[][] keys = {{"sms", "smsEvents"}, {"email", "emailEvents"}, {"line", "lineEvents"}, {"wechat", "wxEvents"}};
            for (String[] k : keys) if (e.sent.containsKey(k[0])) item.putArray(k[1]).addAll(e.sent.get(k[0]));
            if (!e.tracks.isEmpty()) item.putArray("trackEvents").addAll(e.tracks);
        }
        ObjectNode o = ok("History");
        o.set("histories", list);
        return r(200, o);
    }

    private Object[] checkAudio(Account a, ObjectNode b) {
        Emergency e = own(a, b);
        if (e == null) return r(400, fail("Unknown emergency").put("error_code", -1));
        if (e.audioComplete && e.audioBytes != null) return r(200, ok("Audio ready").put("error_code", 0).put("url", url() + "/audio/" + e.id));
        if (e.audioFailed) return r(200, fail("Audio upload failed").put("error_code", AUDIO_FAILED));
        if (e.audio) return r(200, ok("Audio not uploaded yet").put("error_code", AUDIO_NOT_UPLOADED));
        return r(200, fail("Recording disabled").put("error_code", AUDIO_DISABLED));
    }

    private Object[] checkMap(Account a, ObjectNode b) {
        Emergency e = own(a, b);
        if (e == null) return r(400, fail("Unknown emergency"));
        if (e.tracks.isEmpty()) return r(200, fail("No location recorded"));
        return r(200, ok("Map").put("url", url() + "/map/" + e.id));
    }

    private Object[] mapPage(Emergency e) {
        if (e == null) return r(404, fail("Unknown emergency"));
        StringBuilder html = new StringBuilder("<html><body><h1>Emergency " + e.id + "</h1><ol>");
        for (JsonNode t : e.tracks) html.append("<li>").append(s(t, "location")).append(" at ").append(s(t, "timestamp")).append("</li>");
        return new Object[]{200, html.append("</ol></body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html"};
    }

    // ---------------------------------------------------------------- account services

    private ObjectNode quota(Account a) {
        ObjectNode o = ok("Subscription").put("type", a.type).put("free_count", a.freeCount);
        if (a.subscribeDate != null) o.put("subscribe_date", a.subscribeDate).put("subscribe_type", a.subscribeType);
        return o;
    }

    private Object[] promotion(Account a, String code) {
        if (code == null || !code.matches("[0-9]{4}-[A-Z]{4}")) return r(200, fail("Invalid code").put("error_code", PROMO_INVALID));
        int[] p = promoCodes.get(code);
        if (p == null) return r(200, fail("Code not found").put("error_code", PROMO_NOT_FOUND));
        if (p[1] == 0) return r(200, fail("Invalid code").put("error_code", PROMO_INVALID));
        if (promoUsers.containsKey(code)) return r(200, fail("Code already registered").put("error_code", PROMO_REGISTERED));
        if (a.promotionCode != null) return r(200, fail("User already has a code").put("error_code", PROMO_USER_HAS_CODE));
        promoUsers.put(code, a.userId);
        a.promotionCode = code;
        a.freeCount += p[0];
        return r(200, ok("Code registered").put("error_code", 0));
    }

    private Object[] deviceStatus(ObjectNode b) {
        String mac = s(b, "mac_address"), type = s(b, "device_type");
        if (mac == null) return r(400, fail("Missing mac_address").put("error_code", -1));
        if (blockedDevices.contains(mac.toUpperCase())) return r(200, fail("Device blocked").put("error_code", DEVICE_BLOCKED));
        if (type != null && !DEVICE_TYPES.contains(type)) return r(200, fail("Invalid device").put("error_code", DEVICE_INVALID));
        return r(200, ok("Device active").put("error_code", 0));
    }

    private Object[] lineRegister(ObjectNode b) {
        String device = s(b, "device_id"), mid = s(b, "mid");
        if (device == null || mid == null) return r(400, fail("Missing device_id or mid"));
        boolean registered = lineFollowers.contains(mid);
        ObjectNode o = ok("LINE account").put("account_type", registered ? "registered" : "unregistered")
                .put("device_type", lineDevices.containsKey(device) ? "existing" : "new")
                .put("official_link", url() + "/line/official?mid=" + mid)
                .put("webapp_link_line", url() + "/line/join/" + device).put("webapp_link_url", url() + "/line/join/" + device);
        if (registered) lineDevices.put(device, mid);
        return r(200, o);
    }

    // ---------------------------------------------------------------- helpers

    private Object[] r(int code, Object body) { return new Object[]{code, body}; }

    private ObjectNode ok(String message) { return node("result", "success", "message", message); }

    private ObjectNode fail(String message) { return node("result", "fail", "message", message); }

    private ObjectNode node(Object... kv) {
        ObjectNode o = json.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.set((String) kv[i], json.valueToTree(kv[i + 1]));
        }
        return o;
    }

    private static String s(JsonNode b, String key) {
        JsonNode v = b.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    private void log(String path, JsonNode body) {
        requests.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
    }

    private static String hash(String email) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    /** The raw body, or the first part's content of a multipart/form-data body. */
    private static byte[] filePart(byte[] in, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return in;
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(in, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4, end = text.indexOf("\r\n" + boundary, start);
        return start < 4 || end < 0 ? in : Arrays.copyOfRange(in, start, end);
    }

    // ---------------------------------------------------------------- for testers

    /** The PIN last "mailed" to this address by /login/email/send_pass (null once used or never sent). */
    public synchronized String lastPin(String email) { return pins.get(email); }

    /** Creates (or re-keys) an account as /users.json would and returns its security token. */
    public synchronized String addAccount(String userId, String userName) {
        Account a = accounts.computeIfAbsent(userId, k -> new Account());
        a.userId = userId;
        a.userName = userName;
        a.token = UUID.randomUUID().toString().replace("-", "");
        return a.token;
    }

    public synchronized boolean hasAccount(String userId) { return accounts.containsKey(userId); }

    public synchronized String token(String userId) { Account a = accounts.get(userId); return a == null ? null : a.token; }

    public synchronized String userName(String userId) { Account a = accounts.get(userId); return a == null ? null : a.userName; }

    public synchronized void setSmsQuota(String userId, int freeCount) { accounts.get(userId).freeCount = freeCount; }

    public synchronized int smsQuota(String userId) { return accounts.get(userId).freeCount; }

    /** type "subscribed" with the given date ("yyyy-MM-dd") and subscribe_type (e.g. "month"). */
    public synchronized void setSubscribed(String userId, String date, String subscribeType) {
        Account a = accounts.get(userId);
        a.type = "subscribed";
        a.subscribeDate = date;
        a.subscribeType = subscribeType;
    }

    /** A blocked account reports type "block" and its SMS fail; unblocking makes it "free" again. */
    public synchronized void setAccountBlocked(String userId, boolean blocked) { accounts.get(userId).type = blocked ? "block" : "free"; }

    public synchronized String accountType(String userId) { return accounts.get(userId).type; }

    public synchronized String pushToken(String userId) { return accounts.get(userId).pushToken; }

    public synchronized String promotionCode(String userId) { return accounts.get(userId).promotionCode; }

    /** The last /user_status.json body of this account (phone and devices), or null. */
    public synchronized JsonNode deviceReport(String userId) { return accounts.get(userId).status; }

    public synchronized void setDeviceBlocked(String mac, boolean blocked) {
        if (blocked) blockedDevices.add(mac.toUpperCase()); else blockedDevices.remove(mac.toUpperCase());
    }

    /** A code like "1234-ABCD" that adds freeSms to the SMS quota of the first account registering it. */
    public synchronized void addPromotionCode(String code, int freeSms) { promoCodes.put(code, new int[]{freeSms, 1}); }

    /** The code stays known but is answered as invalid (-655361). */
    public synchronized void invalidatePromotionCode(String code) { promoCodes.get(code)[1] = 0; }

    /** Adds a LINE contact to a device (as its join link does) and returns the contact's mid_sec. */
    public synchronized String addLineContact(String deviceId, String name, String imgUrl) {
        String mid = "mid" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        lineContacts.computeIfAbsent(deviceId, k -> new LinkedHashMap<>()).put(mid, node("name", name, "img_url", imgUrl, "mid_sec", mid));
        return mid;
    }

    public synchronized List<JsonNode> lineContacts(String deviceId) { return new ArrayList<>(lineContacts.getOrDefault(deviceId, new HashMap<>()).values()); }

    /** Marks a LINE user as following the official account, so /v2/line_register answers "registered". */
    public synchronized void followLineOfficial(String mid) { lineFollowers.add(mid); }

    /** Every request received on a path (JSON bodies; the headers for /login/email/check), oldest first. */
    public synchronized List<JsonNode> requests(String path) { return new ArrayList<>(requests.getOrDefault(path, new ArrayList<>())); }

    public synchronized List<Long> emergencyIds(String userId) {
        List<Long> ids = new ArrayList<>();
        for (Emergency e : emergencies.values()) if (e.userId.equals(userId)) ids.add(e.id);
        return ids;
    }

    /** The newest emergency id of any user, 0 when none. */
    public synchronized long lastEmergencyId() { return nextEmergencyId - 1; }

    /** The event bodies received for an emergency, oldest first. */
    public synchronized List<JsonNode> events(long emergencyId) { return new ArrayList<>(emergencies.get(emergencyId).events); }

    /** The eventType of each event received for an emergency, oldest first. */
    public synchronized List<String> eventTypes(long emergencyId) {
        List<String> types = new ArrayList<>();
        for (JsonNode e : emergencies.get(emergencyId).events) types.add(s(e, "eventType"));
        return types;
    }

    public synchronized String state(long emergencyId) { return emergencies.get(emergencyId).state; }

    /** Messages of a channel ("sms", "email", "line", "wechat") as history shows them, with per-recipient status. */
    public synchronized List<JsonNode> messages(long emergencyId, String channel) {
        return new ArrayList<>(emergencies.get(emergencyId).sent.getOrDefault(channel, new ArrayList<>()));
    }

    public synchronized int successCount(long emergencyId, String channel) { return counts(emergencies.get(emergencyId), channel).get("success_count").asInt(); }

    public synchronized int failCount(long emergencyId, String channel) { return counts(emergencies.get(emergencyId), channel).get("fail_count").asInt(); }

    public synchronized JsonNode call(long emergencyId) { return emergencies.get(emergencyId).call; }

    public synchronized List<JsonNode> tracks(long emergencyId) { return new ArrayList<>(emergencies.get(emergencyId).tracks); }

    public synchronized byte[] audio(long emergencyId) { return emergencies.get(emergencyId).audioBytes; }

    public synchronized boolean audioComplete(long emergencyId) { return emergencies.get(emergencyId).audioComplete; }

    /** Low-battery mails sent: {to, device_name, language}. */
    public synchronized List<JsonNode> lowBatteryMails() { return new ArrayList<>(mails); }
}
