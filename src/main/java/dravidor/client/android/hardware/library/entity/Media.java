/*
 * Describes one media item by path, with thumbnail, name, time, mime type, duration and rotation
 * degree. The shorter constructors chain into the seven-argument one, filling mimeType with null
 * and duration and degree with zero. Identity is the path compared case-insensitively, and equals
 * and hashCode use it alike. isVideo tests only the mime type.
 */
package dravidor.client.android.hardware.library.entity;

import java.io.Serializable;

public class Media implements Serializable {

    private static final long serialVersionUID = 6317704036557815306L;
    public String path;
    public String thumb;
    public String  name;
    public String mimeType;
    public long time;
    public long duration;
    public int degree;

    public Media(String path, String thumb, String name, long time) {
        this(path, thumb, name, time, null, 0);
    }

    public Media(String path, String thumb, String name, long time, int degree) {
        this(path, thumb, name, time, null, 0 ,degree);
    }

    public Media(String path, String thumb, String name, long time, String mimeType, long duration) {
        this(path, thumb, name, time, mimeType, duration, 0);
    }

    public Media(String path, String thumb, String name, long time, String mimeType, long duration, int degree) {
        this.path = path;
        this.thumb = thumb;
        this.name = name;
        this.time = time;
        this.mimeType = mimeType;
        this.duration = duration;
        this.degree = degree;
    }

    @Override
    public boolean equals(Object o) {
        try {
            Media other = (Media) o;
            return this.path.equalsIgnoreCase(other.path);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (path == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            // Uses the same case-folded 31-based hash as ImageFolder, so case-only path
            // differences collide, keeping hashCode consistent with equals.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }

    public boolean isVideo() {
        // The literal-first comparison returns false for a null mimeType instead of throwing. Only
        // mp4 counts as video.
        return "video/mp4".equalsIgnoreCase(mimeType);
    }
}
