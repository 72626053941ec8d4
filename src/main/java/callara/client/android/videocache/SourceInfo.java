/*
 * Carries one response's url, body length in bytes (negative when unknown) and mime type (may be
 * null) for writeHead.
 */
package callara.client.android.videocache;

/**
 * What is known about a cached source: its url, its length in bytes and its mime type.
 */
public class SourceInfo {
    public final String url;
    public final long length;
    public final String mime;

    public SourceInfo(String url, long length, String mime) {
        this.url = url;
        this.length = length;
        this.mime = mime;
    }
}
