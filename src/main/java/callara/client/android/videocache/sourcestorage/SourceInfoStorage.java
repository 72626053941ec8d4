/*
 * Stores and looks up SourceInfo records keyed by URL, with a release call to end its use.
 */
package callara.client.android.videocache.sourcestorage;

import callara.client.android.videocache.SourceInfo;

public interface SourceInfoStorage {

    SourceInfo get(String url);

    void put(String url, SourceInfo sourceInfo);

    void release();
}
