/*
 * Parses with android.net.Uri and keeps the parsed Uri, so query values are looked up only when a
 * parameter asks for one.
 */
package callara.client.android.commandrouter.driver;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads a command from a URI: the host names the handler, the path (without its leading slash)
 * names the command and the query holds the parameters, e.g. youchong://shop/open?url=... .
 */
public class UriDriver {

    /**
     * Returns null when the url has no host or no path, so no command can be read from it.
     */
    public Command parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A url without a scheme, such as shop/open, has no host and yields null.
        if (TextUtils.isEmpty(uri.getHost()) || TextUtils.isEmpty(path)) {
            return null;
        }
        return new Command(uri, path.startsWith("/") ? path.substring(1) : path);
    }

    public static class Command {
        private final Uri mUri;
        private final String mName;

        Command(Uri uri, String name) {
            mUri = uri;
            mName = name;
        }

        public String getHandlerName() {
            return mUri.getHost();
        }

        public String getName() {
            return mName;
        }

        /**
         * Decoded value of the first query parameter with this name, or null when it is absent.
         */
        public String getParam(String name) {
            return mUri.getQueryParameter(name);
        }
    }
}
