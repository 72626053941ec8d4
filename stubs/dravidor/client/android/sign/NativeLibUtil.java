/*
 * STAND-IN for the maker's native signing library (a JNI .so that cannot be had).
 * sign1 ("cipher") is the identity, which the stand-in server undoes trivially; sign2 ("digest")
 * is the lowercase hex MD5 of its input. Neither is the real algorithm.
 */
package dravidor.client.android.sign;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class NativeLibUtil {

    private static final NativeLibUtil INSTANCE = new NativeLibUtil();

    public static NativeLibUtil getInstance() {
        return INSTANCE;
    }

    /** key 1 = transport, 2 = web-URL signer; op 1 = outgoing, 2 = incoming. Stand-in: a copy of data. */
    public byte[] sign1(Context context, boolean flag, byte[] data, int key, int op) {
        return data == null ? null : data.clone();
    }

    /** kind 1 = password, 2 = statistics signature. Stand-in: lowercase hex MD5 of the UTF-8 input. */
    public String sign2(Context context, boolean flag, String data, int kind) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
