/*
 * Converter that uses one Gson instance in both directions and always reads and writes UTF-8,
 * whatever MIME type the body declares.
 */
package callara.client.android.retrofit.converter;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import callara.client.android.retrofit.mime.TypedByteArray;
import callara.client.android.retrofit.mime.TypedInput;
import callara.client.android.retrofit.mime.TypedOutput;

/** JSON bodies in UTF-8 through Gson. */
public class GsonConverter implements Converter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Gson gson;

    public GsonConverter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            // Any failure from the stream or from Gson, including malformed JSON, is wrapped, so
            // callers see only ConversionException.
            return gson.fromJson(new InputStreamReader(body.in(), UTF8), type);
        } catch (Exception e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // The declared charset matches the bytes, which are encoded as UTF-8 rather than in the
        // platform default.
        return new TypedByteArray("application/json; charset=UTF-8", gson.toJson(object).getBytes(UTF8));
    }
}
