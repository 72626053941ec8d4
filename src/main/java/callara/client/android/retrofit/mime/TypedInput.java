/*
 * A received body, given as a MIME type and a stream that converters such as fromBody read.
 */
package callara.client.android.retrofit.mime;

import java.io.IOException;
import java.io.InputStream;

/** A body received from the server. */
public interface TypedInput {

    String mimeType();

    /** The body's stream; every call returns the same stream, so reads continue where the last one stopped. */
    InputStream in() throws IOException;
}
