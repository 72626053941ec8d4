/*
 * STAND-IN for the app's backend servers (the maker's hosts cannot be had). One JDK HttpServer on
 * 127.0.0.1 answers every host: start it, then set the system property Ok3Client.BASE_PROPERTY to
 * base() so the app's requests come here. It reads and writes the ProtoConverter frame
 * ([0xC0][flags][len BE][FY_CLIENT]; flag bit 7 = NativeLibUtil.sign1 cipher, bit 6 = gzip),
 * dispatches on the paths of the *HttpProtocol interfaces and computes every reply from in-memory
 * state. SMS and e-mail codes are not delivered anywhere; tests read them with lastCode().
 * The pet, tracker, bowl, Liuliu and pay areas live in PetServerPets, PetServerDevices,
 * PetServerBowl and PetServerLiuliu; this file keeps the accounts, the framing and the helpers.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import dravidor.client.android.hardware.library.http.gpb.FYPB;
import dravidor.client.android.sign.NativeLibUtil;

public class PetServer {

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** One decoded request: the FY_CLIENT, its client info and JSON param, and the session's user (or null). */
    static class Call {
        FYPB.FY_CLIENT fy;
        FYPB.CLIENT_INFO info;
        JsonObject param;
        Account user;
    }

    /** errCode 200 with a JSON result, or an error code with a message. */
    static class Reply {
        final int code;
        final String msg;
        final JsonElement result;
        String newSessionId = "";

        Reply(int code, String msg, JsonElement result) {
            this.code = code;
            this.msg = msg;
            this.result = result;
        }
    }

    interface Handler {
        Reply handle(Call c);
    }

    static class Account {
        long uid;
        int type;
        String name, countryCode, password, nickName, icon, address, cityName = "", pushToken, mobile;
        int gender, cityId;
        long birthday;
    }

    /** A user's pet with its weight history and the devices bound to it (null until first bound). */
    static class Pet {
        long id, uid, birthday, breedId;
        String name, icon;
        int gender, foodId;
        final TreeMap<Long, Float> weights = new TreeMap<>();
        PetServerDevices.Tracker tracker;
        PetServerBowl.Bowl bowl;
        PetServerLiuliu.Liuliu liuliu;
    }

    private final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    final Map<String, Handler> open = new HashMap<>();
    final Map<String, Handler> authed = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    /** Pets by id, in creation order. */
    final Map<Long, Pet> pets = new LinkedHashMap<>();
    final PetServerPets petArea;
    final PetServerDevices deviceArea;
    final PetServerBowl bowlArea;
    final PetServerLiuliu liuliuArea;
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<JsonObject> ads = new ArrayList<>();
    /** Upload tokens handed out, each with the file key it is for. */
    final Map<String, String> uploadTokens = new HashMap<>();
    /** Files received by the upload host, by key. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> statisticsReceived = new ArrayList<>();
    private long nextFile = 1;
    /** Each server hands out its own id range, so nothing an app kept from an earlier server (caches by uid) matches. */
    private static int sServers;
    final int serverNo = sServers++;
    private long nextUid = 10001 + 1000L * serverNo;
    private long nextYcid = 1;
    private int latestVersion = 121;
    private String latestName = "1.2.1", latestUrl = "", latestNote = "";
    private boolean forceUpdate;
    private String sessionAddress = "127.0.0.1:0";
    private HttpServer http;
    private PetSocketServer sockets;

    public PetServer() {
        open.put("/login/getSmsCode", c -> getSmsCode(c));
        open.put("/login/checkSmsCode", c -> checkSmsCode(c));
        open.put("/login/getEmailCode", c -> sendCode(str(c.param, "account"), num(c.param, "type"), null));
        open.put("/login/reg", c -> register(c));
        open.put("/login/login", c -> login(c));
        open.put("/login/resetPassword", c -> resetPassword(c));
        open.put("/login/checkVersion", c -> checkVersion(c));
        authed.put("/login/logout", c -> logout(c));
        authed.put("/user/info", c -> userInfo(c));
        authed.put("/user/update", c -> updateUser(c));
        authed.put("/user/updateToken", c -> {
            c.user.pushToken = str(c.param, "token");
            return ok(null);
        });
        authed.put("/user/accountBind", c -> accountBind(c));
        // The sign-in service behind SSO is not rebuilt, so every SSO token is "not signed in".
        open.put("/login/authLogin", c -> new Reply(4101, "not signed in", null));
        open.put("/login/getConfigure", c -> configure());
        open.put("/system/GetAdvertising", c -> advertising(num(c.param, "type")));
        authed.put("/upload/getToken", c -> uploadToken(c));
        petArea = new PetServerPets(this);
        deviceArea = new PetServerDevices(this);
        bowlArea = new PetServerBowl(this);
        liuliuArea = new PetServerLiuliu(this);
    }

    public synchronized PetServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                serve(ex);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        http.start();
        sockets = new PetSocketServer(this).start();
        setSessionAddress(sockets.address());
        return this;
    }

    public void stop() {
        http.stop(0);
        sockets.stop();
    }

    /** The message socket server whose address the login replies hand out. */
    public PetSocketServer sockets() {
        return sockets;
    }

    /** The user of a live session id (the message socket's login key), or null. */
    synchronized Account sessionUser(String sid) {
        return sessions.get(sid);
    }

    /** The UserBean JSON of a user; the helper account has a profile of its own. */
    synchronized JsonObject userProfile(long uid) {
        for (Account a : accounts.values()) {
            if (a.uid == uid) {
                return userJson(a);
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid);
        user.addProperty("nickName", uid == PetSocketServer.HELPER_UID ? "BeiBei helper" : "user " + uid);
        return user;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The "session" host handed out in LoginBean.urls (the message socket's host:port). */
    public synchronized void setSessionAddress(String hostPort) {
        sessionAddress = hostPort;
    }

    /** Ends every session, as a server restart or session timeout would; the next call gets code 100. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The newest app version; clients below it get flag 2 (optional) or 3 (forced). */
    public synchronized void setLatestVersion(int code, String name, String url, String note, boolean forced) {
        latestVersion = code;
        latestName = name;
        latestUrl = url;
        latestNote = note;
        forceUpdate = forced;
    }

    /** The last SMS or e-mail code issued to the mobile number or address for the code type, or null. */
    public synchronized String lastCode(String name, int type) {
        return codes.get(name.toLowerCase() + "#" + type);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] in = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String mime = "application/x-protobuf";
        if (path.equals("/interface")) {
            out = statistics(new String(in, UTF8)).getBytes(UTF8);
            mime = "application/json; charset=UTF-8";
        } else if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            out = files.get(name);
            // A styled copy (<key>_s60, <key>_webp160, ...) is the stored file itself: no resizing.
            if (out == null && name.lastIndexOf('_') > 0) {
                out = files.get(name.substring(0, name.lastIndexOf('_')));
            }
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) {
                ex.getResponseBody().write(out);
            }
            return;
        } else if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/form-data")) {
            out = upload(ex.getRequestHeaders().getFirst("Content-Type"), in).getBytes(UTF8);
            mime = "application/json; charset=UTF-8";
            ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        } else {
            FYPB.FY_CLIENT fy = FYPB.FY_CLIENT.parseFrom(unframe(in));
            Reply reply;
            synchronized (this) {
                reply = dispatch(path, fy);
            }
            out = frame(wrap(fy, reply).toByteArray());
        }
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
    }

    private Reply dispatch(String path, FYPB.FY_CLIENT fy) {
        Call c = new Call();
        c.fy = fy;
        ByteString param = ByteString.EMPTY;
        if (fy.hasCommonReq()) {
            c.info = fy.getCommonReq().getClientInfo();
            param = fy.getCommonReq().getParam();
        } else if (fy.hasLoginReq()) {
            c.info = fy.getLoginReq().getClientInfo();
            param = fy.getLoginReq().getParam();
        } else if (fy.hasRegistrReq()) {
            c.info = fy.getRegistrReq().getClientInfo();
            param = fy.getRegistrReq().getParam();
        } else if (fy.hasGetSmsReq()) {
            c.info = fy.getGetSmsReq().getClientInfo();
        } else if (fy.hasCheckSmsReq()) {
            c.info = fy.getCheckSmsReq().getClientInfo();
        } else {
            return new Reply(300, "no request", null);
        }
        JsonElement p = param.isEmpty() ? null : new JsonParser().parse(param.toStringUtf8());
        c.param = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
        c.user = sessions.get(c.info.getSessionId());
        Handler h = open.get(path);
        if (h == null) {
            h = authed.get(path);
            if (h == null) {
                return new Reply(404, "unknown path " + path, null);
            }
            if (c.user == null) {
                return new Reply(100, "", null);
            }
        }
        return h.handle(c);
    }

    // ---- login group ----

    private Reply getSmsCode(Call c) {
        FYPB.GETSMSCODE_REQ r = c.fy.getGetSmsReq();
        if (r.getMobile().isEmpty()) {
            return new Reply(4114, "", null);
        }
        JsonObject res = new JsonObject();
        res.addProperty("sendPhone", "106900" + r.getCountryCode());
        return sendCode(r.getMobile(), r.getType(), res);
    }

    /** Type 1 (register) needs a new name, 2 (reset) and 3 (bind) a known one. */
    private Reply sendCode(String name, int type, JsonElement result) {
        if (name == null || name.isEmpty() || type < 1 || type > 3) {
            return new Reply(300, "", null);
        }
        boolean known = accounts.containsKey(name.toLowerCase());
        if (type == 1 && known) {
            return new Reply(4104, "", null);
        }
        if (type == 2 && !known) {
            return new Reply(4105, "", null);
        }
        codes.put(name.toLowerCase() + "#" + type, String.format("%04d", random.nextInt(10000)));
        return ok(result);
    }

    private boolean codeMatches(String name, int type, String code) {
        return !code.isEmpty() && code.equals(codes.get(name.toLowerCase() + "#" + type));
    }

    private Reply checkSmsCode(Call c) {
        FYPB.CHECKSMSCODE_REQ r = c.fy.getCheckSmsReq();
        return codeMatches(r.getMobile(), r.getType(), r.getVerifyCode()) ? ok(null) : new Reply(4106, "", null);
    }

    private Reply register(Call c) {
        FYPB.REGISTR_REQ r = c.fy.getRegistrReq();
        String key = r.getName().toLowerCase();
        if (key.isEmpty() || r.getPassword().isEmpty()) {
            return new Reply(300, "", null);
        }
        if (accounts.containsKey(key)) {
            return new Reply(r.getType() == 1 ? 4104 : 4100, "", null);
        }
        if (!codeMatches(key, 1, r.getVerifyCode())) {
            return new Reply(4106, "", null);
        }
        codes.remove(key + "#1");
        Account a = new Account();
        a.uid = nextUid++;
        a.type = r.getType();
        a.name = r.getName();
        a.countryCode = r.getCountryCode();
        a.password = r.getPassword();
        a.mobile = a.type == 1 ? a.name : null;
        a.nickName = str(c.param, "nickName");
        a.icon = str(c.param, "icon");
        a.address = str(c.param, "address");
        a.gender = num(c.param, "gender");
        a.cityId = num(c.param, "city");
        accounts.put(key, a);
        return newSession(a);
    }

    private Reply login(Call c) {
        FYPB.LOGIN_REQ r = c.fy.getLoginReq();
        Account a = accounts.get(r.getName().toLowerCase());
        if (a == null) {
            return new Reply(4101, "", null);
        }
        if (!a.password.equals(r.getPassword())) {
            return new Reply(4102, "", null);
        }
        return newSession(a);
    }

    private Reply newSession(Account a) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, a);
        JsonObject urls = new JsonObject();
        for (String k : new String[]{"web", "device", "upload", "store", "business", "shop"}) {
            urls.addProperty(k, base());
        }
        urls.addProperty("session", sessionAddress);
        JsonObject bean = new JsonObject();
        bean.add("user", userJson(a));
        bean.addProperty("sessionId", sid);
        bean.addProperty("sysTime", System.currentTimeMillis());
        bean.addProperty("isBindPhone", a.mobile != null ? 1 : 0);
        bean.add("urls", urls);
        Reply reply = ok(bean);
        reply.newSessionId = sid;
        return reply;
    }

    private Reply resetPassword(Call c) {
        String name = str(c.param, "mobile");
        Account a = accounts.get(name.toLowerCase());
        if (a == null) {
            return new Reply(num(c.param, "type") == 7 ? 4101 : 4105, "", null);
        }
        if (!codeMatches(name, 2, str(c.param, "verifyCode"))) {
            return new Reply(4106, "", null);
        }
        codes.remove(name.toLowerCase() + "#2");
        a.password = str(c.param, "password");
        sessions.values().removeIf(s -> s == a);
        return ok(null);
    }

    private Reply logout(Call c) {
        sessions.remove(c.info.getSessionId());
        return ok(null);
    }

    private JsonObject userJson(Account a) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", a.uid);
        user.addProperty("gender", a.gender);
        user.addProperty("nickName", a.nickName);
        user.addProperty("icon", a.icon);
        user.addProperty("birthday", a.birthday);
        user.addProperty("cityId", a.cityId);
        user.addProperty("cityName", a.cityName);
        user.addProperty("address", a.address);
        user.add("pets", petArea.petsJson(a.uid));
        return user;
    }

    private Reply userInfo(Call c) {
        long uid = c.param.has("uid") ? c.param.get("uid").getAsLong() : c.user.uid;
        for (Account a : accounts.values()) {
            if (a.uid == uid) {
                JsonObject info = new JsonObject();
                info.add("user", userJson(a));
                info.add("pets", petArea.petsJson(a.uid));
                return ok(info);
            }
        }
        return new Reply(6300, "", null);
    }

    /** Any of nickName, icon, gender, city, birthday ("yyyy-MM-dd"). */
    private Reply updateUser(Call c) {
        Account a = c.user;
        long birthday = a.birthday;
        if (c.param.has("birthday")) {
            try {
                birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(str(c.param, "birthday")).getTime();
            } catch (ParseException e) {
                return new Reply(300, "", null);
            }
        }
        a.birthday = birthday;
        a.nickName = c.param.has("nickName") ? str(c.param, "nickName") : a.nickName;
        a.icon = c.param.has("icon") ? str(c.param, "icon") : a.icon;
        a.gender = c.param.has("gender") ? num(c.param, "gender") : a.gender;
        a.cityId = c.param.has("city") ? num(c.param, "city") : a.cityId;
        return ok(null);
    }

    /** Type 1 binds a mobile number (SMS code type 3) and its password to the session's account. */
    private Reply accountBind(Call c) {
        String name = str(c.param, "account");
        if (num(c.param, "type") != 1 || name.isEmpty()) {
            return new Reply(300, "", null);
        }
        Account other = accounts.get(name.toLowerCase());
        if (other != null && other != c.user) {
            return new Reply(4107, "", null);
        }
        if (!codeMatches(name, 3, str(c.param, "verifyCode"))) {
            return new Reply(4106, "", null);
        }
        codes.remove(name.toLowerCase() + "#3");
        accounts.put(name.toLowerCase(), c.user);
        c.user.mobile = name;
        c.user.countryCode = str(c.param, "countryCode");
        if (!str(c.param, "password").isEmpty()) {
            c.user.password = str(c.param, "password");
        }
        JsonObject id = new JsonObject();
        id.addProperty("id", c.user.uid);
        return ok(id);
    }

    private Reply checkVersion(Call c) {
        JsonObject v = new JsonObject();
        boolean older = c.info.getAppVer() < latestVersion;
        v.addProperty("version", latestName);
        v.addProperty("url", latestUrl);
        v.addProperty("title", latestName);
        v.addProperty("content", latestNote);
        v.addProperty("flag", older ? (forceUpdate ? 3 : 2) : 0);
        v.addProperty("openType", 1);
        return ok(v);
    }

    /**
     * The tracker hardware's own upload channel (not part of the app): a fix in micro-degrees
     * (0, 0 = none) with accuracy (m) and source type (1 GPS, 2 WIFI, 3 cell), battery, BLE MAC and
     * steps counted since its previous report.
     */
    public synchronized void trackerReport(String imei, String mac, long time, long lat, long lng, int accuracy,
                                           int type, int electricity, int steps) {
        deviceArea.report(imei, mac, time, lat, lng, accuracy, type, electricity, steps);
    }

    /** The Liuliu settings' about and shop page links. */
    public synchronized void setLiuliuPages(String aboutUrl, String buyUrl) {
        liuliuArea.aboutUrl = aboutUrl;
        liuliuArea.buyUrl = buyUrl;
    }

    /** How many days of service a tracker gets when it is first bound (default 365). */
    public synchronized void setIncludedServiceDays(int days) {
        deviceArea.setIncludedServiceDays(days);
    }

    /** What the uploads of the bowl or collar with this id gave the server: record time -> grams or steps. */
    public synchronized Map<Long, Integer> deviceRecords(String id) {
        for (Pet p : pets.values()) {
            if (p.bowl != null && id.equals(p.bowl.id)) {
                return new TreeMap<>(p.bowl.records);
            }
            if (p.liuliu != null && id.equals(p.liuliu.id)) {
                return new TreeMap<>(p.liuliu.steps);
            }
        }
        return new TreeMap<>();
    }

    /** Sets the end of a bound tracker's paid service; past it, device info reports onlineStatus 4. */
    public synchronized void setServiceUntil(String imei, long until) {
        deviceArea.paidUntil.put(imei, until);
    }

    /** Whether a bound tracker's real-time location mode is on (the app opens it on the location screen). */
    public synchronized boolean trackerRealTime(String imei) {
        for (Pet p : pets.values()) {
            if (p.tracker != null && p.tracker.bound && p.tracker.imei.equals(imei) && p.tracker.realtime) {
                return true;
            }
        }
        return false;
    }

    /** Puts a file in the file store as an upload would; returns its url. */
    public synchronized String putFile(String key, byte[] data) {
        files.put(key, data);
        return base() + "/files/" + key;
    }

    /** Adds an advert; placeType 1 is the launch screen (its images go out in getConfigure). */
    public synchronized void addAd(int placeType, int openType, String imageUrl, String redirectUrl, String content) {
        ads.add(obj("id", ads.size() + 1, "placeType", placeType, "openType", openType, "imageUrl", imageUrl,
                "redirectUrl", redirectUrl, "content", content));
    }

    private Reply configure() {
        JsonArray images = new JsonArray();
        String redirect = "";
        for (JsonObject ad : ads) {
            if (num(ad, "placeType") == 1) {
                images.add(ad.get("imageUrl"));
                redirect = str(ad, "redirectUrl");
            }
        }
        return ok(obj("ads", images, "redirectUrl", redirect));
    }

    private Reply advertising(int type) {
        JsonArray list = new JsonArray();
        for (JsonObject ad : ads) {
            if (num(ad, "placeType") == type) {
                list.add(ad);
            }
        }
        return ok(obj("ads", list));
    }

    /**
     * A one-use key and token for the file store; the url is where the file is expected to land.
     * The token has the shape the Qiniu SDK reads (access key, signature, base64 put policy).
     */
    private Reply uploadToken(Call c) {
        int type = num(c.param, "type");
        String ext = type == 2 ? ".amr" : type == 3 ? ".mp4" : ".jpg";
        String fileId = c.user.uid + "/" + num(c.param, "serviceType") + "/" + (nextFile++) + ext;
        String policy = gson.toJson(obj("scope", "pets:" + fileId, "deadline", System.currentTimeMillis() / 1000 + 3600));
        // The middle part is a random UUID, not the URL-safe base64 HMAC-SHA1 signature of the
        // encoded policy that Qiniu tokens carry.
        String token = "standin:" + UUID.randomUUID().toString().replace("-", "") + ":"
                + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(UTF8));
        uploadTokens.put(token, fileId);
        return ok(obj("url", base() + "/files/" + fileId, "token", token, "fileId", fileId));
    }

    /** The Qiniu form upload (multipart: token, key, file): stores the file under its key for GET /files/. */
    private synchronized String upload(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(UTF8);
        Map<String, byte[]> parts = new HashMap<>();
        for (int at = indexOf(body, boundary, 0); at >= 0; ) {
            int next = indexOf(body, boundary, at + boundary.length);
            int head = indexOf(body, "\r\n\r\n".getBytes(UTF8), at);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, at, head - at, UTF8);
            int n = headers.indexOf("name=\"") + 6;
            parts.put(headers.substring(n, headers.indexOf('"', n)), java.util.Arrays.copyOfRange(body, head + 4, next - 2));
            at = next;
        }
        String token = parts.containsKey("token") ? new String(parts.get("token"), UTF8) : "";
        String key = uploadTokens.remove(token);
        if (key == null || !parts.containsKey("file") || !key.equals(new String(parts.get("key"), UTF8))) {
            // A rejected token still gets HTTP 200 here, since serve always answers 200 on this
            // path; Qiniu answers 401 with the error JSON.
            return gson.toJson(obj("error", "bad token"));
        }
        files.put(key, parts.get("file"));
        // The hash is the hex of a Java array hash of the bytes, not the Qiniu etag of the file
        // that the real upload returns.
        return gson.toJson(obj("key", key, "hash", Integer.toHexString(java.util.Arrays.hashCode(parts.get("file")))));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The statistics bodies that came with a good signature, oldest first. */
    public synchronized List<String> statisticsReceived() {
        return new ArrayList<>(statisticsReceived);
    }

    /** The push token the account last uploaded, or null. */
    public synchronized String pushToken(String name) {
        Account a = accounts.get(name.toLowerCase());
        return a == null ? null : a.pushToken;
    }

    /** POST /interface (form: content, time, sign = md5hex(content@time@)). */
    private synchronized String statistics(String form) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : form.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        String content = f.containsKey("content") ? f.get("content") : "";
        String sign = NativeLibUtil.getInstance().sign2(null, false, content + "@" + f.get("time") + "@", 2);
        JsonObject res = new JsonObject();
        res.addProperty("status", sign.equals(f.get("sign")) ? 200 : 300);
        if (sign.equals(f.get("sign"))) {
            statisticsReceived.add(content);
        }
        JsonElement body = new JsonParser().parse(content);
        if (body.isJsonObject() && body.getAsJsonObject().has("openUuid")) {
            long ycid = num(body.getAsJsonObject(), "ycid");
            res.addProperty("ycid", ycid > 0 ? ycid : nextYcid++);
            res.add("disabled", new JsonArray());
        }
        return gson.toJson(res);
    }

    // ---- frame and envelope ----

    static Reply ok(JsonElement result) {
        return new Reply(200, "", result);
    }

    static Reply err(int code, String msg) {
        return new Reply(code, msg, null);
    }

    /** Puts the reply into the response field that matches the request's kind. */
    private FYPB.FY_CLIENT wrap(FYPB.FY_CLIENT req, Reply r) {
        FYPB.COMMON_RESULT cr = FYPB.COMMON_RESULT.newBuilder().setErrCode(r.code).setErrMsg(r.msg)
                .setNewSessionId(r.newSessionId).build();
        ByteString res = r.result == null ? ByteString.EMPTY : ByteString.copyFromUtf8(gson.toJson(r.result));
        FYPB.FY_CLIENT.Builder b = FYPB.FY_CLIENT.newBuilder();
        if (req.hasLoginReq()) {
            b.setLoginResp(FYPB.LOGIN_RESP.newBuilder().setCommonResult(cr).setResult(res));
        } else if (req.hasRegistrReq()) {
            b.setRegistrResp(FYPB.REGISTR_RESP.newBuilder().setCommonResult(cr).setResult(res));
        } else if (req.hasGetSmsReq()) {
            b.setGetSmsResp(FYPB.GETSMSCODE_RESP.newBuilder().setCommonResult(cr).setResult(res));
        } else if (req.hasCheckSmsReq()) {
            b.setCheckSmsResp(FYPB.CHECKSMSCODE_RESP.newBuilder().setCommonResult(cr));
        } else {
            b.setCommonResp(FYPB.COMMON_RESP.newBuilder().setCommonResult(cr).setResult(res));
        }
        return b.build();
    }

    static byte[] unframe(byte[] in) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(in);
        if (in.length < 6 || (buf.get() & 0xff) != 0xC0) {
            throw new IOException("bad frame");
        }
        int flags = buf.get() & 0xff;
        byte[] payload = new byte[buf.getInt()];
        buf.get(payload);
        if ((flags & 0x40) != 0) {
            payload = readAll(new GZIPInputStream(new ByteArrayInputStream(payload)));
        }
        if ((flags & 0x80) != 0) {
            payload = NativeLibUtil.getInstance().sign1(null, false, payload, 1, 2);
        }
        return payload;
    }

    /** Replies are sent with the cipher bit set and no gzip. */
    static byte[] frame(byte[] pb) {
        byte[] payload = NativeLibUtil.getInstance().sign1(null, false, pb, 1, 1);
        return ByteBuffer.allocate(6 + payload.length).put((byte) 0xC0).put((byte) 0x80)
                .putInt(payload.length).put(payload).array();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    /** Midnight (JVM time zone) of the day holding ms. */
    static long day(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Midnight of the day after the one holding ms. */
    static long nextDay(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day(ms));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    static long lng(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0;
    }

    static float flt(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : 0;
    }

    /** The numbers of a JSON array field, or an empty list. */
    static List<Long> longs(JsonObject o, String k) {
        List<Long> list = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(k)) {
                list.add(e.getAsLong());
            }
        }
        return list;
    }

    /** The pet of the session's user, or null when it does not exist or is someone else's. */
    Pet ownPet(Call c, long petId) {
        Pet p = pets.get(petId);
        return p != null && p.uid == c.user.uid ? p : null;
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static int num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }
}
