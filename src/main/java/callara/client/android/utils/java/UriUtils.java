/*
 * Builds Uris and turns a media Uri back into a file path.
 */
package callara.client.android.utils.java;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {

    private UriUtils() {
    }

    /**
     * Null for a null string.
     */
    public static Uri parseUri(String uri) {
        // Uri.parse does no validation, so any non-null text yields a Uri.
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * "res:///id", the form the image pipeline loads app resources from.
     */
    public static Uri newWithResourceId(int resourceId) {
        // The resource id goes in as decimal text forming the path, with no authority.
        return new Uri.Builder().scheme("res").path(String.valueOf(resourceId)).build();
    }

    /**
     * File path of a file: or content: uri (from its _data column); null when unknown.
     */
    public static String getFromMediaUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
        return uri.getPath();
    }
}
