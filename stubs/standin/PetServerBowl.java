/*
 * STAND-IN for the backend's smart bowl area (/bowl/*), part of PetServer. Uploaded bowl records are
 * weight readings; food eaten is the sum of the drops between consecutive readings, counted on the
 * day of the later one. Foods for the staple-food screens are PetServerPets.FOODS grouped by brand.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static standin.PetServer.day;
import static standin.PetServer.err;
import static standin.PetServer.flt;
import static standin.PetServer.lng;
import static standin.PetServer.nextDay;
import static standin.PetServer.num;
import static standin.PetServer.obj;
import static standin.PetServer.ok;
import static standin.PetServer.str;

class PetServerBowl {

    static class Bowl {
        String id, mac = "";
        boolean bound = true;
        /** Feeding range in grams (up-down), current staple food (brand id, food id) and grams stocked. */
        int electricity, up, down, brand, foodType, stored;
        long storeSince;
        /** reading time -> weight in the bowl (g). */
        final TreeMap<Long, Integer> records = new TreeMap<>();
    }

    private final PetServer s;
    private final Map<Long, Integer> cage = new HashMap<>();
    /** Ids of the per-day entries of dailyInfo: id -> {petId, day}. */
    private final Map<Long, long[]> dayIds = new HashMap<>();
    private final Map<String, Long> dayIdOf = new HashMap<>();
    private final List<String> brands = new ArrayList<>();

    PetServerBowl(PetServer s) {
        this.s = s;
        for (String[] f : PetServerPets.FOODS) {
            if (!brands.contains(f[1])) {
                brands.add(f[1]);
            }
        }
        s.authed.put("/bowl/petList", c -> ok(obj("pets", s.petArea.petsJson(c.user.uid))));
        s.authed.put("/bowl/bind", this::bind);
        s.authed.put("/bowl/cancelBind", c -> bowl(c, b -> b.bound = false));
        // The about and shop pages are not part of the stand-in, so their links are left empty.
        s.authed.put("/bowl/getSetting", c -> ok(obj("value", cage.getOrDefault(c.user.uid, 0), "aboutUrl", "", "buyUrl", "")));
        s.authed.put("/bowl/setting", c -> {
            cage.put(c.user.uid, num(c.param, "value"));
            return ok(null);
        });
        s.authed.put("/bowl/setFeeding", c -> bowl(c, b -> {
            b.up = num(c.param, "up");
            b.down = num(c.param, "down");
        }));
        s.authed.put("/bowl/getFeeding", c -> {
            Bowl b = own(c);
            return b == null ? err(6200, "") : ok(obj("up", b.up, "down", b.down));
        });
        s.authed.put("/bowl/upload", this::upload);
        s.authed.put("/bowl/uploadElectricity", c -> {
            PetServer.Pet p = byDevice(c);
            if (p == null) {
                return err(300, "bowl not bound");
            }
            p.bowl.electricity = num(c.param, "electricity");
            return ok(null);
        });
        s.authed.put("/bowl/dailyInfo", this::dailyInfo);
        s.authed.put("/bowl/delete", c -> {
            for (String id : str(c.param, "ids").split(",")) {
                long[] entry = id.trim().isEmpty() ? null : dayIds.get(Long.parseLong(id.trim()));
                PetServer.Pet p = entry == null ? null : s.ownPet(c, entry[0]);
                if (p != null && p.bowl != null) {
                    p.bowl.records.subMap(entry[1], nextDay(entry[1])).clear();
                }
            }
            return ok(null);
        });
        s.authed.put("/bowl/dailySum", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            return p == null ? err(6200, "") : ok(obj("currentFood", currentFood(p),
                    "totalConsumption", consumption(p, day(lng(c.param, "time")))));
        });
        s.authed.put("/bowl/dailyStatistics", this::statistics);
        s.authed.put("/bowl/feedGuide", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            return p == null ? err(6200, "") : ok(obj("normalRange", recommended(p),
                    "averageConsumption", average(p)));
        });
        s.authed.put("/bowl/getFoodList", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            return p == null ? err(6200, "") : ok(obj("currentFood", currentFood(p), "foodList", foodList(s.petArea.raceOf(p))));
        });
        s.authed.put("/bowl/getFoodStore", this::foodStore);
        s.authed.put("/bowl/addFood", c -> bowl(c, b -> {
            if (b.brand != num(c.param, "foodId") || b.foodType != num(c.param, "foodType")) {
                b.stored = 0;
                b.storeSince = 0;
            }
            b.brand = num(c.param, "foodId");
            b.foodType = num(c.param, "foodType");
            if (num(c.param, "count") > 0) {
                b.stored += num(c.param, "count");
                b.storeSince = b.storeSince == 0 ? System.currentTimeMillis() : b.storeSince;
            }
        }));
        s.authed.put("/bowl/setPetWeight", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            if (p == null) {
                return err(6200, "");
            }
            p.weights.put(lng(c.param, "time"), flt(c.param, "weight"));
            return ok(null);
        });
        s.authed.put("/bowl/getPetWeight", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            if (p == null) {
                return err(6200, "");
            }
            JsonArray list = new JsonArray();
            for (Map.Entry<Long, Float> e : p.weights.subMap(lng(c.param, "start"), nextDay(lng(c.param, "end"))).entrySet()) {
                list.add(obj("weight", e.getValue(), "time", e.getKey()));
            }
            return ok(obj("weights", list));
        });
        s.authed.put("/bowl/getPetFeedStatus", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            if (p == null) {
                return err(6200, "");
            }
            JsonArray list = new JsonArray();
            for (long d = day(lng(c.param, "start")); d <= lng(c.param, "end"); d = nextDay(d)) {
                if (consumption(p, d) > 0) {
                    list.add(obj("day", d));
                }
            }
            return ok(obj("feedStatus", list));
        });
    }

    /** BowlInfo: onlineStatus 2 bound, 3 unbound. */
    JsonObject info(PetServer.Pet p) {
        return p.bowl == null ? null : obj("id", p.bowl.id, "name", p.bowl.id, "onlineStatus", p.bowl.bound ? 2 : 3);
    }

    /** BowlCurrentFoodBean of the pet's bowl, or null before a staple food was chosen. */
    JsonObject currentFood(PetServer.Pet p) {
        if (p.bowl == null || p.bowl.brand < 1 || p.bowl.brand > brands.size()) {
            return null;
        }
        JsonObject food = PetServerPets.food(p.bowl.foodType);
        return obj("foodId", p.bowl.brand, "foodType", p.bowl.foodType, "foodName",
                food == null ? brands.get(p.bowl.brand - 1) : str(food, "brand") + " " + str(food, "name"));
    }

    /** Grams eaten on the day starting at d. */
    int consumption(PetServer.Pet p, long d) {
        return eaten(p, d, nextDay(d));
    }

    private static int eaten(PetServer.Pet p, long from, long to) {
        if (p.bowl == null) {
            return 0;
        }
        int sum = 0;
        Map.Entry<Long, Integer> prev = p.bowl.records.lowerEntry(from);
        for (Map.Entry<Long, Integer> e : p.bowl.records.subMap(from, to).entrySet()) {
            sum += prev != null ? Math.max(0, prev.getValue() - e.getValue()) : 0;
            prev = e;
        }
        return sum;
    }

    /** Mean grams per day over the last ten days that have any food eaten; 0 when none. */
    private int average(PetServer.Pet p) {
        int sum = 0, days = 0;
        for (long d = day(System.currentTimeMillis()), i = 0; i < 10; i++, d = day(d - 1)) {
            int n = consumption(p, d);
            sum += n;
            days += n > 0 ? 1 : 0;
        }
        return days == 0 ? 0 : sum / days;
    }

    /**
     * A plain formula, not a nutrition model: resting kcal = 70 * kg^0.75, food at 3.5 kcal/g,
     * range 1.0 to 1.8 times resting. Empty while the pet has no weight.
     */
    private static String recommended(PetServer.Pet p) {
        float kg = PetServerPets.weightAt(p, System.currentTimeMillis());
        double grams = 70 * Math.pow(kg, 0.75) / 3.5;
        return kg <= 0 ? "" : Math.round(grams) + "-" + Math.round(grams * 1.8);
    }

    /** The low end of the recommended grams per day; 0 while the pet has no weight. */
    int recommendedGrams(PetServer.Pet p) {
        String rec = recommended(p);
        return rec.isEmpty() ? 0 : Integer.parseInt(rec.split("-")[0]);
    }

    private interface Change {
        void apply(Bowl b);
    }

    private Bowl own(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        return p == null || p.bowl == null || !p.bowl.bound ? null : p.bowl;
    }

    private PetServer.Reply bowl(PetServer.Call c, Change change) {
        Bowl b = own(c);
        if (b == null) {
            return err(6200, "");
        }
        change.apply(b);
        return ok(null);
    }

    /** The user's pet whose bound bowl has the BLE name sent as id. */
    private PetServer.Pet byDevice(PetServer.Call c) {
        for (PetServer.Pet p : s.pets.values()) {
            if (p.uid == c.user.uid && p.bowl != null && p.bowl.bound && p.bowl.id.equals(str(c.param, "id"))) {
                return p;
            }
        }
        return null;
    }

    private PetServer.Reply bind(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        String id = str(c.param, "id");
        if (p == null) {
            return err(6200, "");
        }
        for (PetServer.Pet other : s.pets.values()) {
            if (id.isEmpty() || other != p && other.bowl != null && other.bowl.bound && other.bowl.id.equals(id)) {
                return err(300, "bowl is bound to another pet");
            }
        }
        if (p.bowl == null || !p.bowl.id.equals(id)) {
            p.bowl = new Bowl();
            p.bowl.id = id;
        }
        p.bowl.bound = true;
        p.bowl.mac = str(c.param, "bowlMac");
        return ok(null);
    }

    /** Records: 10 bytes in hex, [0..1] index, [2..7] yy MM dd HH mm ss, [8..9] weight (signed, big-endian). */
    private PetServer.Reply upload(PetServer.Call c) {
        PetServer.Pet p = byDevice(c);
        if (p == null) {
            return err(300, "bowl not bound");
        }
        if (c.param.has("data") && c.param.get("data").isJsonArray()) {
            for (JsonElement e : c.param.getAsJsonArray("data")) {
                byte[] r = hex(e.getAsString());
                if (r != null) {
                    p.bowl.records.put(time(r, 2, true), (int) (short) (((r[8] & 0xff) << 8) | (r[9] & 0xff)));
                }
            }
        }
        p.bowl.mac = str(c.param, "bowlMac").isEmpty() ? p.bowl.mac : str(c.param, "bowlMac");
        return ok(null);
    }

    /** 10 bytes from 20 hex digits, or null. */
    static byte[] hex(String text) {
        if (text == null || !text.matches("[0-9a-fA-F]{20}")) {
            return null;
        }
        byte[] b = new byte[10];
        for (int i = 0; i < 10; i++) {
            b[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /** Local time from binary yy MM dd HH mm [ss] bytes at offset. */
    static long time(byte[] r, int at, boolean seconds) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2000 + r[at], r[at + 1] - 1, r[at + 2], r[at + 3], r[at + 4], seconds ? r[at + 5] : 0);
        return cal.getTimeInMillis();
    }

    /** Each day of the month holding time that has readings: {id, consumption, time}, oldest first. */
    private PetServer.Reply dailyInfo(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null) {
            return err(6200, "");
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day(lng(c.param, "time")));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        long first = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        JsonArray list = new JsonArray();
        int total = 0;
        for (long d = first; d < cal.getTimeInMillis(); d = nextDay(d)) {
            if (p.bowl != null && !p.bowl.records.subMap(d, nextDay(d)).isEmpty()) {
                long id = dayIdOf.computeIfAbsent(p.id + ":" + d, k -> dayIds.size() + 1L);
                dayIds.put(id, new long[]{p.id, d});
                list.add(obj("id", id, "consumption", consumption(p, d), "time", d));
                total += consumption(p, d);
            }
        }
        return ok(obj("info", list, "totalConsumption", total));
    }

    /**
     * Every day in [start, end]: normalRange is the lowest to highest intake of the days that have
     * any, userRange the feeding setting, recommendRange the recommended grams, start and end the
     * asked range in milliseconds, as the protocol's sample has them.
     */
    private PetServer.Reply statistics(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null) {
            return err(6200, "");
        }
        JsonArray list = new JsonArray();
        int min = Integer.MAX_VALUE, max = 0;
        for (long d = day(lng(c.param, "start")); d <= lng(c.param, "end"); d = nextDay(d)) {
            int n = consumption(p, d);
            list.add(obj("consumption", n, "day", d));
            min = n > 0 ? Math.min(min, n) : min;
            max = Math.max(max, n);
        }
        String rec = recommended(p);
        Bowl b = p.bowl;
        return ok(obj("normalRange", max > 0 ? min + "-" + max : "",
                "userRange", b != null && b.down > 0 ? b.up + "-" + b.down : "", "recommendRange", rec,
                "start", lng(c.param, "start"), "end", lng(c.param, "end"), "statistics", list));
    }

    /** The brands with their foods for the race (all races when it is unknown). */
    private JsonArray foodList(int raceId) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < brands.size(); i++) {
            JsonArray types = new JsonArray();
            for (int f = 0; f < PetServerPets.FOODS.length; f++) {
                String[] food = PetServerPets.FOODS[f];
                if (food[1].equals(brands.get(i)) && (raceId == 0 || Integer.parseInt(food[0]) == raceId)) {
                    types.add(obj("id", f + 1, "name", food[2]));
                }
            }
            if (types.size() > 0) {
                list.add(obj("id", i + 1, "name", brands.get(i), "foodTypes", types));
            }
        }
        return list;
    }

    /** Stock since the first addFood of the current food; isNotice when under three days' average. */
    private PetServer.Reply foodStore(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null) {
            return err(6200, "");
        }
        Bowl b = p.bowl;
        int total = b == null ? 0 : b.stored;
        int eat = b == null || b.storeSince == 0 ? 0 : Math.min(total, eaten(p, b.storeSince, Long.MAX_VALUE));
        JsonObject food = currentFood(p);
        return ok(obj("currentFood", food, "normalRange", recommended(p), "buyUrl", "",
                "isNotice", total > 0 && total - eat < 3 * average(p) ? 1 : 0,
                "storeInfo", obj("total", total, "eat", eat, "ret", total - eat,
                        "foodName", food == null ? "" : str(food, "foodName"))));
    }
}
