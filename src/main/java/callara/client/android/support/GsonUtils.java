/*
 * One shared Gson with default settings, behind an eagerly created singleton. parse serializes or
 * deserializes directly and lets errors through. parseIfNull makes the same calls but turns
 * failures into null.
 */
package callara.client.android.support;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Shared Gson. The parse methods let errors through; the parseIfNull ones answer null instead.
 */
public class GsonUtils {

    private static final GsonUtils INSTANCE = new GsonUtils();

    private final Gson mGson = new Gson();

    private GsonUtils() {
    }

    public static GsonUtils getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return mGson;
    }

    public String parse(Object object) {
        return mGson.toJson(object);
    }

    /**
     * The result is cast to T unchecked, so a Type that does not match T fails only where the
     * value is later used.
     */
    public <T> T parse(Type type, String json) {
        return mGson.fromJson(json, type);
    }

    /**
     * JSON of the object; null for a null object or when it cannot be serialized.
     */
    public String parseIfNull(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return mGson.toJson(object);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The parsed value; null for empty or malformed JSON.
     */
    public <T> T parseIfNull(Type type, String json) {
        // Null or empty input returns before Gson is called; malformed JSON raises a
        // RuntimeException, which becomes null.
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return mGson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
