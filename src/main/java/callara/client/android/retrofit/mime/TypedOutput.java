/*
 * An outgoing body, given as a MIME type and its complete bytes.
 */
package callara.client.android.retrofit.mime;

/** A body to send to the server. */
public interface TypedOutput {

    String mimeType();

    byte[] getBytes();
}
