/*
 * Hashes text as UTF-8 bytes and renders the 16-byte digest as lower-case hex; null is hashed the
 * same as the empty string.
 */
package callara.client.android.utils.code;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a UTF-8 string as 32 lower-case hex digits.
 */
public class MD5 {

    private MD5() {
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // forDigit with radix 16 gives lower-case letters, and the masks undo the sign
                // extension of negative bytes.
                sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so these exceptions are rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
