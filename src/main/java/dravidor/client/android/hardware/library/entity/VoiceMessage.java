/*
 * Holds a voice clip Uri, a backup Uri and an int time.
 */
package dravidor.client.android.hardware.library.entity;

import android.net.Uri;

public class VoiceMessage {
    public Uri voiceUri;
    public Uri voiceUriBackup;
    public int time;
}
