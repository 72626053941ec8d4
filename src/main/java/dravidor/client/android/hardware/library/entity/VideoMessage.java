/*
 * Serializable record of a video's thumbnail and url, each with a backup, plus source and display
 * size, an int time and a long file size.
 */
package dravidor.client.android.hardware.library.entity;

import java.io.Serializable;

public class VideoMessage implements Serializable {
    private static final long serialVersionUID = 9038257875002288873L;

    public String thumb;
    public int sourceWidth, sourceHeight;
    public int width, height;
    public int time;
    public long fileSize;
    public String url;
    public String thumbBackup;
    public String urlBackup;
}
