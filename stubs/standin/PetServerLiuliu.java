/*
 * STAND-IN for the backend's Liuliu collar area (/liuliu/*), part of PetServer. Step records come
 * from the collar uploads, walks from the app's walk uploads; every answer is summed from them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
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

class PetServerLiuliu {

    /** The step goal until the user sets one. */
    static final int DEFAULT_GOAL = 6000;
    private static final String[] MOODS = {"Sleepy", "Lazy", "Calm", "Happy", "Lively", "Excited"};

    static class Liuliu {
        String id, mac = "";
        boolean bound = true;
        int goal = DEFAULT_GOAL;
        /** record minute -> steps in that record. */
        final TreeMap<Long, Integer> steps = new TreeMap<>();
        /** begin -> {end, walkTime (s), poo seconds since begin...}. */
        final TreeMap<Long, long[]> walks = new TreeMap<>();
    }

    private final PetServer s;
    String aboutUrl = "", buyUrl = "";

    PetServerLiuliu(PetServer s) {
        this.s = s;
        // The about and shop pages are not part of the stand-in, so their links are empty until set.
        s.authed.put("/liuliu/getSetting", c -> ok(obj("aboutUrl", aboutUrl, "buyUrl", buyUrl)));
        s.authed.put("/liuliu/petList", c -> ok(obj("pets", s.petArea.petsJson(c.user.uid))));
        s.authed.put("/liuliu/bind", this::bind);
        s.authed.put("/liuliu/cancelBind", c -> {
            Liuliu l = own(c);
            if (l == null) {
                return err(6200, "");
            }
            l.bound = false;
            return ok(null);
        });
        s.authed.put("/liuliu/uploadStep", this::upload);
        s.authed.put("/liuliu/setStepGoal", c -> {
            Liuliu l = own(c);
            if (l == null || num(c.param, "step") <= 0) {
                return err(l == null ? 6200 : 300, "");
            }
            l.goal = num(c.param, "step");
            return ok(null);
        });
        s.authed.put("/liuliu/getIndex", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            if (p == null) {
                return err(6200, "");
            }
            long d = day(System.currentTimeMillis());
            int steps = steps(p, d), goal = goal(p);
            int star = Math.min(5, steps * 5 / goal);
            return ok(obj("moodStatus", obj("star", star, "desc", MOODS[star]), "step", steps,
                    "walkTime", walkTime(p, d, nextDay(d)) / 60, "goal", goal));
        });
        s.authed.put("/liuliu/getWeather", c -> {
            // No weather source: a plain value from the latitude (warmer near the equator), and the
            // walk index (1-5 stars) falls as the temperature leaves 20 degrees.
            double lat = Math.abs(lng(c.param, "lat") / 1e6);
            int temp = (int) Math.round(30 - lat * 0.5);
            return ok(obj("temperature", temp + "\u00b0C", "walkIndex", Math.max(1, 5 - Math.abs(temp - 20) / 5)));
        });
        s.authed.put("/liuliu/stepRanks", c -> {
            long d = day(lng(c.param, "date"));
            Map<PetServer.Pet, Integer> all = new HashMap<>();
            for (PetServer.Pet p : s.pets.values()) {
                if (p.liuliu != null && p.liuliu.bound) {
                    all.put(p, steps(p, d));
                }
            }
            return ok(s.deviceArea.ranks(all, c.param));
        });
        s.authed.put("/liuliu/getWalkInfo", this::walkInfo);
        s.authed.put("/liuliu/uploadWalkInfo", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            long begin = lng(c.param, "begin");
            if (p == null || begin <= 0) {
                return err(p == null ? 6200 : 300, "");
            }
            List<Long> poos = longs(c.param, "poos");
            long[] walk = new long[2 + poos.size()];
            walk[0] = lng(c.param, "end");
            walk[1] = num(c.param, "walkTime");
            for (int i = 0; i < poos.size(); i++) {
                walk[2 + i] = poos.get(i);
            }
            liuliu(p).walks.put(begin, walk);
            return ok(null);
        });
        s.authed.put("/liuliu/getWalkList", c -> perDay(c, "walkTimes", (p, d) -> {
            int t = walkTime(p, d, nextDay(d));
            return t == 0 ? null : obj("date", d, "walkTime", t);
        }));
        s.authed.put("/liuliu/getPetWalkRecord", c -> perDay(c, "data", (p, d) ->
                liuliu(p).walks.subMap(d, nextDay(d)).isEmpty() ? null : obj("time", d)));
        s.authed.put("/liuliu/getPoosList", c -> perDay(c, "poos", (p, d) -> {
            int n = 0;
            for (long[] w : liuliu(p).walks.subMap(d, nextDay(d)).values()) {
                n += w.length - 2;
            }
            return liuliu(p).walks.subMap(d, nextDay(d)).isEmpty() ? null : obj("date", d, "count", n);
        }));
        s.authed.put("/liuliu/getPoosDetail", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            long d = day(lng(c.param, "time"));
            return p == null ? err(6200, "") : ok(obj("poos", poos(p, d), "walkTime", walkTime(p, d, nextDay(d))));
        });
        s.authed.put("/liuliu/getHealthMonitor", this::health);
    }

    /** LiuliuInfo: onlineStatus 2 bound, 3 unbound. */
    JsonObject info(PetServer.Pet p) {
        return p.liuliu == null || p.liuliu.id == null ? null
                : obj("id", p.liuliu.id, "name", p.liuliu.id, "onlineStatus", p.liuliu.bound ? 2 : 3);
    }

    /** The pet's collar state; walks are kept even for a pet that never had a collar. */
    private static Liuliu liuliu(PetServer.Pet p) {
        if (p.liuliu == null) {
            p.liuliu = new Liuliu();
            p.liuliu.bound = false;
        }
        return p.liuliu;
    }

    private Liuliu own(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        return p == null || p.liuliu == null || !p.liuliu.bound ? null : p.liuliu;
    }

    private static int goal(PetServer.Pet p) {
        return p.liuliu == null ? DEFAULT_GOAL : p.liuliu.goal;
    }

    static int steps(PetServer.Pet p, long d) {
        int sum = 0;
        for (int n : liuliu(p).steps.subMap(d, nextDay(d)).values()) {
            sum += n;
        }
        return sum;
    }

    /** Seconds walked in walks that began in [from, to). */
    private static int walkTime(PetServer.Pet p, long from, long to) {
        int sum = 0;
        for (long[] w : liuliu(p).walks.subMap(from, to).values()) {
            sum += w[1];
        }
        return sum;
    }

    /** The day's walks newest first, each as {data: [{time: seconds since its begin}]}. */
    private static JsonArray poos(PetServer.Pet p, long d) {
        JsonArray list = new JsonArray();
        for (long[] w : liuliu(p).walks.subMap(d, true, nextDay(d), false).descendingMap().values()) {
            JsonArray data = new JsonArray();
            for (int i = 2; i < w.length; i++) {
                data.add(obj("time", w[i]));
            }
            list.add(obj("data", data));
        }
        return list;
    }

    private PetServer.Reply bind(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        String id = str(c.param, "id");
        if (p == null) {
            return err(6200, "");
        }
        for (PetServer.Pet other : s.pets.values()) {
            if (id.isEmpty() || other != p && other.liuliu != null && other.liuliu.bound && id.equals(other.liuliu.id)) {
                return err(300, "collar is bound to another pet");
            }
        }
        Liuliu l = liuliu(p);
        if (!id.equals(l.id)) {
            l.steps.clear();
            l.id = id;
        }
        l.bound = true;
        l.mac = str(c.param, "mac");
        return ok(null);
    }

    /** Records: 10 bytes in hex, [0..1] index, [2..6] yy MM dd HH mm, [7..8] steps (signed, big-endian). */
    private PetServer.Reply upload(PetServer.Call c) {
        PetServer.Pet pet = null;
        for (PetServer.Pet p : s.pets.values()) {
            boolean match = p.uid == c.user.uid && p.liuliu != null && p.liuliu.bound && str(c.param, "id").equals(p.liuliu.id);
            pet = match ? p : pet;
        }
        if (pet == null) {
            return err(300, "collar not bound");
        }
        if (c.param.has("data") && c.param.get("data").isJsonArray()) {
            for (JsonElement e : c.param.getAsJsonArray("data")) {
                byte[] r = PetServerBowl.hex(e.getAsString());
                if (r != null) {
                    pet.liuliu.steps.put(PetServerBowl.time(r, 2, false), Math.max(0, (int) (short) (((r[7] & 0xff) << 8) | (r[8] & 0xff))));
                }
            }
        }
        return ok(null);
    }

    private PetServer.Reply walkInfo(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null) {
            return err(6200, "");
        }
        long d = day(lng(c.param, "date"));
        Map<PetServer.Pet, Integer> all = new HashMap<>();
        for (PetServer.Pet o : s.pets.values()) {
            if (o.liuliu != null && o.liuliu.bound || o == p) {
                all.put(o, steps(o, d));
            }
        }
        return ok(obj("step", steps(p, d), "goal", goal(p), "walkTime", walkTime(p, d, nextDay(d)),
                "poos", poos(p, d), "currentFood", s.bowlArea.currentFood(p),
                "currentRank", PetServerDevices.rankOf(all, p), "normalFeeding", s.bowlArea.recommendedGrams(p)));
    }

    private interface DayEntry {
        JsonObject of(PetServer.Pet p, long day);
    }

    /** The non-null entries for the days in [begin, end]. */
    private PetServer.Reply perDay(PetServer.Call c, String field, DayEntry entry) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null) {
            return err(6200, "");
        }
        JsonArray list = new JsonArray();
        for (long d = day(lng(c.param, "begin")); d <= lng(c.param, "end"); d = nextDay(d)) {
            JsonObject o = entry.of(p, d);
            if (o != null) {
                list.add(o);
            }
        }
        return ok(obj(field, list));
    }

    /**
     * Each 10-minute slot from the day's first to last record: no steps is sleep (deep from 22:00
     * to 06:00), under 100 steps normal activity, more is vigorous. Durations in seconds.
     */
    private PetServer.Reply health(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null) {
            return err(6200, "");
        }
        long d = day(lng(c.param, "date"));
        TreeMap<Long, Integer> day = new TreeMap<>(liuliu(p).steps.subMap(d, nextDay(d)));
        int[] secs = new int[4];
        long slot = 10 * 60 * 1000L;
        for (long at = day.isEmpty() ? 0 : day.firstKey(); !day.isEmpty() && at <= day.lastKey(); at += slot) {
            int n = 0;
            for (int v : day.subMap(at, at + slot).values()) {
                n += v;
            }
            int hour = (int) ((at - d) / 3600000);
            secs[n >= 100 ? 1 : n > 0 ? 0 : hour >= 22 || hour < 6 ? 3 : 2] += 600;
        }
        JsonArray steps = new JsonArray();
        for (Map.Entry<Long, Integer> e : day.entrySet()) {
            steps.add(obj("time", e.getKey() - d, "step", e.getValue()));
        }
        return ok(obj("normalActive", secs[0], "deepActive", secs[1], "normalSleep", secs[2],
                "deepSleep", secs[3], "steps", steps));
    }
}
