/*
 * Base type for socket message bodies; toString renders the runtime class's own declared fields as
 * a JSON object string.
 */
package dravidor.client.android.hardware.library.socket.bean;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketMessageBody {

    @Override
    public String toString() {
        String res = "";
        try {
            Field[] array = this.getClass().getDeclaredFields();
            JSONObject json = new JSONObject();
            for (Field field : array) {
                // Null fields are skipped, but primitives are boxed, so zeros are still written;
                // inherited fields are never read, and any reflection or JSON error returns an
                // empty string.
                if (field.get(this) != null) {
                    json.put(field.getName(), field.get(this));
                }
            }
            res = json.toString();
        } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {

        }
        return res;
    }
}
