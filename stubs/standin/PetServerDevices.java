/*
 * STAND-IN for the backend's BeiBei tracker area (/device/*) and its service payments (/pay/*),
 * part of PetServer. The tracker hardware itself is not part of the app: its own uploads (fixes,
 * battery, steps, BLE MAC) reach this server through trackerReport(). Payment is a stand-in that
 * never gets paid: orders stay unpaid and never extend a device's paid-until date. Past that date
 * a tracker's location, track, walk and health data and its live modes are refused.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static standin.PetServer.day;
import static standin.PetServer.err;
import static standin.PetServer.lng;
import static standin.PetServer.longs;
import static standin.PetServer.nextDay;
import static standin.PetServer.num;
import static standin.PetServer.obj;
import static standin.PetServer.ok;
import static standin.PetServer.str;

class PetServerDevices {

    /** The stand-in's own walk/real-time report policy, in seconds. */
    static final int FIX_INTERVAL_S = 10, UPLOAD_INTERVAL_S = 30;
    /** A tracker counts as online while its last report is at most this old. */
    static final long ONLINE_WINDOW = 30 * 60 * 1000L;
    static final long DAY = 24 * 3600 * 1000L;
    /** Service plans: goodId, price in cents (the amounts the client sends). */
    static final int[][] GOODS = {{1, 2900}, {2, 5700}};

    static class Tracker {
        String imei, mac = "";
        boolean bound = true, walking, bluetooth, realtime;
        int onoff = 1, electricity, fence = 100;
        long heartbeat, lastServed;
        /** time -> {lat, lng, accuracy, type}, micro-degrees. */
        final TreeMap<Long, long[]> fixes = new TreeMap<>();
        /** report time -> steps counted since the previous report. */
        final TreeMap<Long, Integer> steps = new TreeMap<>();
    }

    private final PetServer s;
    /** Per IMEI: the code of its first bind, and the end of its paid service. */
    private final Map<String, String> codes = new HashMap<>();
    final Map<String, Long> paidUntil = new HashMap<>();
    private final Map<Long, Integer> notices = new HashMap<>();
    /** Each user's last uploaded own location {lat, lng, time}. */
    private final Map<Long, long[]> userLocations = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private long includedService = 365 * DAY;

    PetServerDevices(PetServer s) {
        this.s = s;
        s.authed.put("/device/petList", c -> ok(obj("pets", s.petArea.petsJson(c.user.uid))));
        s.authed.put("/device/bind", this::bind);
        s.authed.put("/device/cancelBind", c -> tracker(c, t -> t.bound = false));
        s.authed.put("/device/off", c -> tracker(c, t -> t.onoff = 0));
        s.authed.put("/device/restart", c -> tracker(c, t -> {
            t.onoff = 1;
            t.heartbeat = System.currentTimeMillis();
        }));
        s.authed.put("/device/info", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            return p == null ? err(6200, "") : p.tracker == null ? err(300, "no device") : ok(info(p));
        });
        s.authed.put("/device/openWalk", paid(c -> flags(c, t -> t.walking = true, true)));
        s.authed.put("/device/closeWalk", c -> flags(c, t -> t.walking = false, false));
        s.authed.put("/device/openBluetooth", paid(c -> flags(c, t -> t.bluetooth = true, false)));
        s.authed.put("/device/closeBluetooth", c -> flags(c, t -> t.bluetooth = false, false));
        s.authed.put("/device/setFence", c -> flags(c, t -> t.fence = num(c.param, "radius"), false));
        s.authed.put("/device/openRealTimeLocation", paid(c -> {
            PetServer.Reply r = tracker(c, t -> t.realtime = true);
            return r.code != 200 ? r : ok(obj("timeInterval", FIX_INTERVAL_S, "uploadTimeInterval", UPLOAD_INTERVAL_S));
        }));
        s.authed.put("/device/closeRealTimeLocation", c -> tracker(c, t -> t.realtime = false));
        s.authed.put("/device/location", paid(this::location));
        s.authed.put("/device/petLocationList", paid(c -> {
            Tracker t = track(c);
            if (t == null) {
                return err(6200, "");
            }
            StringBuilder sb = new StringBuilder();
            long d = day(lng(c.param, "date"));
            for (Map.Entry<Long, long[]> e : t.fixes.subMap(d, nextDay(d)).entrySet()) {
                sb.append(sb.length() > 0 ? "|" : "").append(e.getValue()[1]).append(',').append(e.getValue()[0])
                        .append(',').append(e.getKey());
            }
            return ok(obj("locations", sb.toString()));
        }));
        s.authed.put("/device/petLocationStatus", paid(c -> days(c, "locationStatus", true)));
        s.authed.put("/device/petHealthStatus", paid(c -> days(c, "healthStatus", false)));
        s.authed.put("/device/healthManage", paid(this::health));
        s.authed.put("/device/stepRanks", c -> {
            long d = day(lng(c.param, "date"));
            Map<PetServer.Pet, Integer> steps = new HashMap<>();
            for (PetServer.Pet p : s.pets.values()) {
                if (p.tracker != null && p.tracker.bound) {
                    steps.put(p, daySteps(p.tracker, d));
                }
            }
            return ok(ranks(steps, c.param));
        });
        // The about and shop pages are not part of the stand-in, so their links are left empty.
        s.authed.put("/device/getNotice", c -> ok(obj("notice", notices.getOrDefault(c.user.uid, 0x07),
                "aboutUrl", "", "buyUrl", "")));
        s.authed.put("/device/setNotice", c -> {
            notices.put(c.user.uid, num(c.param, "notice"));
            return ok(null);
        });
        s.authed.put("/device/uploadUserLocation", c -> {
            userLocations.put(c.user.uid, new long[]{lng(c.param, "lat"), lng(c.param, "lng"), System.currentTimeMillis()});
            return ok(null);
        });
        s.authed.put("/pay/payMethodBean", c -> {
            JsonArray list = new JsonArray();
            list.add(obj("typeId", 1, "name", "WeChat Pay"));
            list.add(obj("typeId", 2, "name", "Alipay"));
            return ok(obj("payMethod", list));
        });
        s.authed.put("/pay/getGoods", c -> {
            JsonArray list = new JsonArray();
            for (int[] g : GOODS) {
                list.add(obj("goodId", g[0], "desc", "Service plan " + g[0], "price", g[1] / 100f));
            }
            return ok(obj("goods", list));
        });
        s.authed.put("/pay/weixinPay", c -> order(c, true));
        s.authed.put("/pay/aliPay", c -> order(c, false));
    }

    /** How long a newly bound tracker's service runs before it is overdue. */
    void setIncludedServiceDays(int days) {
        includedService = days * DAY;
    }

    /** The tracker hardware's upload: a fix (lat/lng 0 = none), battery and steps since its last report. */
    void report(String imei, String mac, long time, long lat, long lng, int accuracy, int type, int electricity, int steps) {
        for (PetServer.Pet p : s.pets.values()) {
            Tracker t = p.tracker;
            if (t != null && t.bound && t.imei.equals(imei)) {
                t.mac = mac != null ? mac : t.mac;
                t.heartbeat = Math.max(t.heartbeat, time);
                t.electricity = electricity;
                if (lat != 0 || lng != 0) {
                    t.fixes.put(time, new long[]{lat, lng, accuracy, type});
                }
                if (steps > 0) {
                    t.steps.merge(time, steps, Integer::sum);
                }
            }
        }
    }

    /** DeviceInfoBean of the pet's tracker: onlineStatus 3 unbound, 4 past the paid date, 1 online, 2 offline. */
    JsonObject info(PetServer.Pet p) {
        Tracker t = p.tracker;
        if (t == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        int status = !t.bound ? 3 : now > paidUntil.get(t.imei) ? 4
                : t.onoff == 1 && now - t.heartbeat <= ONLINE_WINDOW ? 1 : 2;
        String last = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(t.heartbeat);
        return obj("id", t.imei, "name", "BeiBei-" + t.imei.substring(Math.max(0, t.imei.length() - 4)),
                "onoff", t.onoff, "electricity", t.electricity, "onlineStatus", status, "mac", t.mac, "lasetFlux", last);
    }

    private PetServer.Reply bind(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        String imei = str(c.param, "id");
        String code = str(c.param, "code");
        if (p == null) {
            return err(6200, "");
        }
        if (imei.isEmpty() || code.isEmpty() || (codes.containsKey(imei) && !codes.get(imei).equals(code))) {
            return err(300, "wrong device id or code");
        }
        for (PetServer.Pet other : s.pets.values()) {
            if (other != p && other.tracker != null && other.tracker.bound && other.tracker.imei.equals(imei)) {
                return err(300, "device is bound to another pet");
            }
        }
        codes.putIfAbsent(imei, code);
        paidUntil.putIfAbsent(imei, System.currentTimeMillis() + includedService);
        if (p.tracker == null || !p.tracker.imei.equals(imei)) {
            p.tracker = new Tracker();
            p.tracker.imei = imei;
        }
        p.tracker.bound = true;
        p.tracker.onoff = 1;
        p.tracker.heartbeat = System.currentTimeMillis();
        return ok(info(p));
    }

    /** Refuses the call while a tracker named by petId or petIds is past its paid-until date. */
    private PetServer.Handler paid(PetServer.Handler h) {
        return c -> {
            List<Long> ids = longs(c.param, "petIds");
            ids.add(lng(c.param, "petId"));
            for (long id : ids) {
                PetServer.Pet p = s.ownPet(c, id);
                if (p != null && p.tracker != null && p.tracker.bound && System.currentTimeMillis() > paidUntil.get(p.tracker.imei)) {
                    return err(300, "the tracker's service has expired: recharge to use it");
                }
            }
            return h.handle(c);
        };
    }

    private Tracker track(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        return p == null || p.tracker == null || !p.tracker.bound ? null : p.tracker;
    }

    private interface Change {
        void apply(Tracker t);
    }

    private PetServer.Reply tracker(PetServer.Call c, Change change) {
        Tracker t = track(c);
        if (t == null) {
            return err(6200, "");
        }
        change.apply(t);
        return ok(null);
    }

    /** Applies the change to every pet in petIds; all must be the user's with a bound tracker. */
    private PetServer.Reply flags(PetServer.Call c, Change change, boolean intervals) {
        List<Tracker> list = new ArrayList<>();
        for (long id : longs(c.param, "petIds")) {
            PetServer.Pet p = s.ownPet(c, id);
            if (p == null || p.tracker == null || !p.tracker.bound) {
                return err(6200, "");
            }
            list.add(p.tracker);
        }
        if (list.isEmpty()) {
            return err(300, "");
        }
        list.forEach(change::apply);
        return ok(intervals ? obj("timeInterval", FIX_INTERVAL_S, "uploadTimeInterval", UPLOAD_INTERVAL_S) : null);
    }

    /** The newest fix of each pet; status 1 when it was not handed out before. */
    private PetServer.Reply location(PetServer.Call c) {
        JsonArray list = new JsonArray();
        for (long id : longs(c.param, "petIds")) {
            PetServer.Pet p = s.ownPet(c, id);
            if (p == null || p.tracker == null || !p.tracker.bound || p.tracker.fixes.isEmpty()) {
                continue;
            }
            Tracker t = p.tracker;
            Map.Entry<Long, long[]> fix = t.fixes.lastEntry();
            list.add(obj("lat", fix.getValue()[0], "lng", fix.getValue()[1], "lastLocationTime", fix.getKey(),
                    "status", fix.getKey() > t.lastServed ? 1 : 0, "electricity", t.electricity,
                    "accuracy", fix.getValue()[2], "type", fix.getValue()[3], "petId", p.id,
                    "blueToothStatus", t.bluetooth ? 1 : 0));
            t.lastServed = fix.getKey();
        }
        return ok(obj("count", list.size(), "time", System.currentTimeMillis(), "petLocations", list));
    }

    /** {day, status 1} for each day in [start, end] that has fixes (or steps). */
    private PetServer.Reply days(PetServer.Call c, String field, boolean fixes) {
        Tracker t = track(c);
        if (t == null) {
            return err(6200, "");
        }
        JsonArray list = new JsonArray();
        for (long d = day(lng(c.param, "start")); d <= lng(c.param, "end"); d = nextDay(d)) {
            boolean has = fixes ? !t.fixes.subMap(d, nextDay(d)).isEmpty() : !t.steps.subMap(d, nextDay(d)).isEmpty();
            if (has) {
                list.add(obj("day", d, "status", 1));
            }
        }
        return ok(obj(field, list));
    }

    static int daySteps(Tracker t, long d) {
        int sum = 0;
        for (int n : t.steps.subMap(d, nextDay(d)).values()) {
            sum += n;
        }
        return sum;
    }

    /**
     * Energy figures are plain formulas, not a nutrition model: resting kcal = 70 * kg^0.75 from the
     * pet's last weight, sport kcal = steps / 20. Sleep is the day's 10-minute slots between its first
     * and last report with no steps; slots from 22:00 to 06:00 are deep, others shallow.
     */
    private PetServer.Reply health(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null || p.tracker == null) {
            return err(6200, "");
        }
        Tracker t = p.tracker;
        long d = day(lng(c.param, "date"));
        int steps = daySteps(t, d);
        int normal = (int) Math.round(70 * Math.pow(PetServerPets.weightAt(p, nextDay(d)), 0.75));
        long deep = 0, shallow = 0, curr = 0;
        TreeMap<Long, Integer> day = new TreeMap<>(t.steps.subMap(d, nextDay(d)));
        long slot = 10 * 60 * 1000L;
        for (long at = day.isEmpty() ? 0 : day.firstKey(); !day.isEmpty() && at < day.lastKey(); at += slot) {
            boolean quiet = day.subMap(at, false, at + slot, true).isEmpty();
            int hour = (int) ((at - d) / 3600000);
            if (quiet) {
                deep += hour >= 22 || hour < 6 ? slot : 0;
                shallow += hour >= 22 || hour < 6 ? 0 : slot;
            }
            curr = quiet ? curr + slot : 0;
        }
        Map<PetServer.Pet, Integer> all = new HashMap<>();
        for (PetServer.Pet o : s.pets.values()) {
            if (o.tracker != null && o.tracker.bound) {
                all.put(o, daySteps(o.tracker, d));
            }
        }
        return ok(obj("foodWeight", s.bowlArea.consumption(p, d), "normalCost", normal, "currCost",
                normal + steps / 20, "sportsCost", steps / 20, "step", steps, "rank", rankOf(all, p),
                "food", PetServerPets.food(p.foodId), "deepSleep", deep, "shallowSleep", shallow,
                "currentFood", s.bowlArea.currentFood(p), "currSleep", curr,
                "updateTime", day.isEmpty() ? 0 : day.lastKey()));
    }

    private static List<PetServer.Pet> ordered(Map<PetServer.Pet, Integer> steps) {
        List<PetServer.Pet> list = new ArrayList<>(steps.keySet());
        list.sort((a, b) -> steps.get(b) - steps.get(a) != 0 ? steps.get(b) - steps.get(a) : Long.compare(a.id, b.id));
        return list;
    }

    static int rankOf(Map<PetServer.Pet, Integer> steps, PetServer.Pet p) {
        return ordered(steps).indexOf(p) + 1;
    }

    /** StepRankListBean over the given pets' steps; pageNum counts from 1. */
    JsonObject ranks(Map<PetServer.Pet, Integer> steps, JsonObject in) {
        List<PetServer.Pet> list = ordered(steps);
        int size = Math.max(num(in, "pageSize"), 1);
        int page = Math.max(num(in, "pageNum"), 1);
        JsonArray ranks = new JsonArray();
        for (int i = (page - 1) * size; i < list.size() && i < page * size; i++) {
            ranks.add(obj("pet", s.petArea.petJson(list.get(i)), "step", steps.get(list.get(i)), "rank", i + 1));
        }
        PetServer.Pet me = s.pets.get(lng(in, "petId"));
        return obj("count", list.size(), "time", System.currentTimeMillis(), "pageNum", page,
                "currentRank", list.indexOf(me) + 1, "currentStep", steps.getOrDefault(me, 0), "ranks", ranks);
    }

    /** Records an unpaid order for a plan of the user's tracker and returns the SDK's order fields. */
    private PetServer.Reply order(PetServer.Call c, boolean wechat) {
        String imei = str(c.param, "deviceId");
        boolean own = false;
        for (PetServer.Pet p : s.pets.values()) {
            own |= p.uid == c.user.uid && p.tracker != null && p.tracker.bound && p.tracker.imei.equals(imei);
        }
        boolean priced = false;
        for (int[] g : GOODS) {
            priced |= g[0] == num(c.param, "goodsType") && g[1] == num(c.param, "amount");
        }
        if (!own || !priced) {
            return err(300, "");
        }
        String no = String.format("%d%06d", System.currentTimeMillis(), orders.size() + 1);
        orders.add(obj("orderNo", no, "uid", c.user.uid, "deviceId", imei, "goodsType", num(c.param, "goodsType"),
                "amount", num(c.param, "amount"), "paid", false));
        if (!wechat) {
            return ok(obj("orderInfo", "out_trade_no=" + no + "&total_amount=" + num(c.param, "amount") / 100f
                    + "&subject=" + imei, "publicKey", ""));
        }
        String nonce = Long.toHexString(s.random.nextLong());
        long ts = System.currentTimeMillis() / 1000;
        String text = "appid=standin&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=standin&prepayid=" + no
                + "&timestamp=" + ts;
        return ok(obj("appid", "standin", "partnerid", "standin", "prepayid", no, "nonceStr", nonce,
                "packageStr", "Sign=WXPay", "timestamp", ts, "sign", md5(text)));
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
