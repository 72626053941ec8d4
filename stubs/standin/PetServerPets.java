/*
 * STAND-IN for the backend's pet area (/pet/*), part of PetServer. Pets live in PetServer.pets;
 * races, breeds and foods come from src/main/assets/breeds/ when that folder exists, else from the
 * small built-in lists below.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.PetServer.err;
import static standin.PetServer.flt;
import static standin.PetServer.lng;
import static standin.PetServer.num;
import static standin.PetServer.obj;
import static standin.PetServer.ok;
import static standin.PetServer.str;

class PetServerPets {

    private static final File ASSETS = new File("src/main/assets/breeds");
    /** Built-in breeds: raceId, name, color. */
    private static final String[][] BREEDS = {
            {"1", "Beagle", "#C89B5A"}, {"1", "Border Collie", "#333333"}, {"1", "Corgi", "#E39B4B"},
            {"1", "Golden Retriever", "#E2B86B"}, {"1", "Husky", "#8C8C8C"}, {"1", "Poodle", "#B07A4F"},
            {"1", "Mixed Dog", "#999999"}, {"2", "British Shorthair", "#7D8A99"}, {"2", "Persian", "#E8E0D0"},
            {"2", "Ragdoll", "#D9CBB5"}, {"2", "Siamese", "#C9B79C"}, {"2", "Mixed Cat", "#999999"}};
    /** Built-in foods: raceId, brand, name, origin. Food ids are the row index + 1. */
    static final String[][] FOODS = {
            {"1", "Acme", "Adult Dog Chicken", "CN"}, {"1", "Acme", "Puppy Lamb", "CN"},
            {"1", "Northfield", "Adult Dog Salmon", "US"}, {"2", "Acme", "Adult Cat Fish", "CN"},
            {"2", "Northfield", "Kitten Chicken", "US"}, {"2", "Northfield", "Indoor Cat Turkey", "US"}};

    private final PetServer s;
    private final Map<Long, JsonObject> breeds = new LinkedHashMap<>();
    private final JsonArray races = new JsonArray();
    private long nextPetId = 1;

    PetServerPets(PetServer s) {
        this.s = s;
        nextPetId = 1 + 1000L * s.serverNo;
        loadCatalog();
        s.authed.put("/pet/add", this::add);
        s.authed.put("/pet/delete", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            if (p == null) {
                return err(6200, "");
            }
            s.pets.remove(p.id);
            return ok(null);
        });
        s.authed.put("/pet/info", c -> {
            PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
            return p == null ? err(6200, "") : ok(obj("pet", petJson(p), "food", food(p.foodId)));
        });
        s.authed.put("/pet/userPets", c -> ok(obj("pets",
                petsJson(c.param.has("uid") ? lng(c.param, "uid") : c.user.uid))));
        s.authed.put("/pet/update", this::update);
        s.authed.put("/pet/race", c -> ok(obj("races", races)));
        s.authed.put("/pet/breedList", c -> ok(obj("hotBreeds", hotBreeds(num(c.param, "raceId")),
                "allBreeds", raceBreeds(num(c.param, "raceId")))));
        s.authed.put("/pet/hotBreed", c -> ok(obj("breeds", hotBreeds(num(c.param, "raceId")))));
        s.authed.put("/pet/foodList", c -> {
            JsonArray list = new JsonArray();
            for (int i = 0; i < FOODS.length; i++) {
                if (Integer.parseInt(FOODS[i][0]) == num(c.param, "raceId")) {
                    list.add(food(i + 1));
                }
            }
            return ok(obj("foods", list));
        });
        s.authed.put("/pet/foodInfo", c -> {
            JsonObject f = food(num(c.param, "foodId"));
            return f == null ? err(6203, "") : ok(f);
        });
    }

    /** Reads breeds/petRaces.json and breeds/<raceId>.json (allBreeds) if the app ships them. */
    private void loadCatalog() {
        try {
            if (new File(ASSETS, "petRaces.json").isFile()) {
                JsonArray list = read("petRaces.json").getAsJsonArray("races");
                Map<Long, JsonObject> all = new LinkedHashMap<>();
                for (JsonElement race : list) {
                    int raceId = race.getAsJsonObject().get("id").getAsInt();
                    for (JsonElement b : read(raceId + ".json").getAsJsonArray("allBreeds")) {
                        JsonObject breed = b.getAsJsonObject();
                        breed.addProperty("raceId", raceId);
                        all.put(breed.get("id").getAsLong(), breed);
                    }
                }
                races.addAll(list);
                breeds.putAll(all);
                return;
            }
        } catch (Exception e) {
            // unreadable assets: the built-in lists below
        }
        races.add(obj("id", 1, "name", "Dog"));
        races.add(obj("id", 2, "name", "Cat"));
        for (int i = 0; i < BREEDS.length; i++) {
            breeds.put((long) i + 1, obj("id", i + 1, "name", BREEDS[i][1], "color", BREEDS[i][2],
                    "raceId", Integer.parseInt(BREEDS[i][0]), "letter", BREEDS[i][1].substring(0, 1)));
        }
    }

    private static JsonObject read(String name) throws Exception {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(ASSETS, name).toPath()), "UTF-8"))
                .getAsJsonObject();
    }

    private JsonArray raceBreeds(int raceId) {
        JsonArray list = new JsonArray();
        for (JsonObject b : breeds.values()) {
            if (num(b, "raceId") == raceId) {
                list.add(b);
            }
        }
        return list;
    }

    /** The race's breeds that users' pets have, most pets first, at most 8. */
    private JsonArray hotBreeds(int raceId) {
        Map<Long, Integer> counts = new HashMap<>();
        for (PetServer.Pet p : s.pets.values()) {
            JsonObject b = breeds.get(p.breedId);
            if (b != null && num(b, "raceId") == raceId) {
                counts.merge(p.breedId, 1, Integer::sum);
            }
        }
        List<Long> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        JsonArray list = new JsonArray();
        for (int i = 0; i < ids.size() && i < 8; i++) {
            list.add(breeds.get(ids.get(i)));
        }
        return list;
    }

    static JsonObject food(int id) {
        if (id < 1 || id > FOODS.length) {
            return null;
        }
        String[] f = FOODS[id - 1];
        return obj("id", id, "name", f[2], "brand", f[1], "origin", f[3], "letter", f[1].substring(0, 1),
                "content", f[1] + " " + f[2]);
    }

    /** "yyyy-M-d" to midnight ms, or -1 when it does not parse. */
    private static long birthday(String text) {
        try {
            return new SimpleDateFormat("yyyy-M-d", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private PetServer.Reply add(PetServer.Call c) {
        long birthday = birthday(str(c.param, "birthday"));
        if (str(c.param, "name").isEmpty() || birthday < 0) {
            return err(300, "");
        }
        PetServer.Pet p = new PetServer.Pet();
        p.id = nextPetId++;
        p.uid = c.user.uid;
        p.name = str(c.param, "name");
        p.icon = str(c.param, "icon");
        p.gender = num(c.param, "gender");
        p.breedId = lng(c.param, "breedId");
        p.birthday = birthday;
        s.pets.put(p.id, p);
        return ok(obj("pets", petsJson(c.user.uid)));
    }

    private PetServer.Reply update(PetServer.Call c) {
        PetServer.Pet p = s.ownPet(c, lng(c.param, "petId"));
        if (p == null) {
            return err(6200, "");
        }
        JsonObject in = c.param;
        if (in.has("birthday")) {
            long birthday = birthday(str(in, "birthday"));
            if (birthday < 0) {
                return err(6201, "");
            }
            p.birthday = birthday;
        }
        if (in.has("foodId") && food(num(in, "foodId")) == null) {
            return err(6203, "");
        }
        p.foodId = in.has("foodId") ? num(in, "foodId") : p.foodId;
        p.breedId = in.has("breed") ? lng(in, "breed") : p.breedId;
        p.gender = in.has("gender") ? num(in, "gender") : p.gender;
        p.icon = in.has("icon") ? str(in, "icon") : p.icon;
        p.name = in.has("name") ? str(in, "name") : p.name;
        if (in.has("weight")) {
            p.weights.put(System.currentTimeMillis(), flt(in, "weight"));
        }
        return ok(null);
    }

    JsonArray petsJson(long uid) {
        JsonArray list = new JsonArray();
        for (PetServer.Pet p : s.pets.values()) {
            if (p.uid == uid) {
                list.add(petJson(p));
            }
        }
        return list;
    }

    /** The PetBean fields, with the bound devices' info; weight is the last recorded one. */
    JsonObject petJson(PetServer.Pet p) {
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(p.birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
                - (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? 1 : 0);
        float weight = p.weights.isEmpty() ? 0 : p.weights.lastEntry().getValue();
        String owner = null;
        for (Iterator<PetServer.Account> it = s.accounts.values().iterator(); it.hasNext() && owner == null; ) {
            PetServer.Account a = it.next();
            owner = a.uid == p.uid ? a.nickName : null;
        }
        return obj("id", p.id, "uid", p.uid, "icon", p.icon, "birthday", p.birthday, "name", p.name,
                "gender", p.gender, "age", Math.max(age, 0), "weight", weight, "weightRecord", weight,
                "breed", breeds.get(p.breedId), "userName", owner,
                "deviceInfo", s.deviceArea.info(p), "bowlInfo", s.bowlArea.info(p), "liuliuInfo", s.liuliuArea.info(p));
    }

    /** The race of the pet's breed, 0 when the breed is unknown. */
    int raceOf(PetServer.Pet p) {
        JsonObject b = breeds.get(p.breedId);
        return b == null ? 0 : num(b, "raceId");
    }

    /** A pet's weight recorded at or before the time, or the first one after it; 0 when none. */
    static float weightAt(PetServer.Pet p, long time) {
        Map.Entry<Long, Float> e = p.weights.floorEntry(time);
        e = e != null ? e : p.weights.ceilingEntry(time);
        return e == null ? 0 : e.getValue();
    }
}
