/*
 * File checks and a recursive delete that report failure by return value rather than by exception.
 */
package callara.client.android.utils.java;

import java.io.File;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * True when the file exists, is a plain file and is not empty.
     */
    public static boolean checkFile(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * Deletes a file, or a directory with its content; errors are ignored.
     */
    public static boolean deleteQuietly(File file) {
        if (file == null) {
            return false;
        }
        // listFiles gives null for a plain file, so recursion stops there. Children are deleted
        // first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteQuietly(child);
            }
        }
        // If any child could not be deleted, this directory delete fails too, so the method
        // returns false.
        return file.delete();
    }
}
