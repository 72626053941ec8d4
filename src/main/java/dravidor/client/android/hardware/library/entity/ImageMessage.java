/*
 * Carries thumbnail and source image Uris with backup copies, plus source and display dimensions.
 */
package dravidor.client.android.hardware.library.entity;

import android.net.Uri;

public class ImageMessage {
    public Uri thumbImageUri;
    public Uri srcImageUri;
    public int sourceWidth, sourceHeight;
    public int width, height;
    public Uri thumbImageUriBackup;
    public Uri srcImageUriBackup;
}
