/*
 * Thin pass-through: every call goes straight to android.util.Base64.encodeToString with the
 * caller's flags.
 */
package callara.client.android.utils.code;

/**
 * Base64 with the flags of android.util.Base64 (e.g. 2 = NO_WRAP).
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
