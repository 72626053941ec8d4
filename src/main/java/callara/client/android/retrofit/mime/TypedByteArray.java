/*
 * In-memory body that serves both as an outgoing payload and as a received body; null arguments
 * are replaced by defaults, so mimeType and getBytes never return null.
 */
package callara.client.android.retrofit.mime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A body held in memory, used both ways. */
public class TypedByteArray implements TypedInput, TypedOutput {

    private final String mimeType;

    private final byte[] bytes;

    private InputStream in;

    public TypedByteArray(String mimeType, byte[] bytes) {
        this.mimeType = mimeType == null ? "application/unknown" : mimeType;
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public synchronized InputStream in() {
        if (in == null) {
            in = new ByteArrayInputStream(bytes);
        }
        return in;
    }
}
