/*
 * Groups a list of Media under a folder name and path, with a size count kept separately from the
 * list. getCover falls back to an empty Media when the list is null or empty. Equality and hashing
 * both key on the path, ignoring case.
 */
package dravidor.client.android.hardware.library.entity;

import java.util.List;

public class ImageFolder {
    public String  name;
    public String  path;
    public int     size;
    public List<Media> medias;

    public Media getCover() {
        Media cover;
        if(medias != null && medias.size() > 0) {
            cover = medias.get(0);
        } else {
            // An all-null placeholder, so callers get a non-null cover even for an empty folder.
            cover = new Media(null, null, null, 0);
        }
        return cover;
    }

    @Override
    public boolean equals(Object o) {
        try {
            ImageFolder other = (ImageFolder) o;
            return this.path.equalsIgnoreCase(other.path);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Reached only when o is not an ImageFolder, and falls back to Object identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (path == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            // Folds each char upper-then-lower with multiplier 31, so paths differing only in
            // letter case hash alike, as equals needs. For example, "A" and "a" both give 97, and
            // "Ab" gives 31*97+98=3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }
}
