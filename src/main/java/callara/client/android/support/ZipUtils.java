/*
 * Compresses and expands byte arrays with gzip from java.util.zip. It also extracts zip archives
 * into a folder through zip4j, after checking where every entry would land.
 */
package callara.client.android.support;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils {

    private ZipUtils() {
    }

    public static byte[] gZip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        try {
            gzip.write(data);
        } finally {
            // Closing finishes the gzip stream and writes its trailer; reading bos before that
            // would return an incomplete archive.
            gzip.close();
        }
        return bos.toByteArray();
    }

    public static byte[] unGZip(byte[] data) throws IOException {
        // Reads 4096 bytes at a time until -1, so the whole expanded output is held in memory;
        // data that is not gzip raises IOException.
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Extracts every entry of the zip file into outPath; an entry that would land outside outPath
     * ("../") fails the whole call before anything is written.
     */
    @SuppressWarnings("unchecked")
    public static void unZipFolder(String zipFilePath, String outPath) throws ZipException, IOException {
        ZipFile zipFile = new ZipFile(zipFilePath);
        // Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
        // folder from matching: for outPath /data/out, root is /data/out/, so /data/out2/a does
        // not match. An entry "../x" resolves to /data/x and is rejected.
        String root = new File(outPath).getCanonicalPath() + File.separator;
        List<FileHeader> headers = zipFile.getFileHeaders();
        for (FileHeader header : headers) {
            String target = new File(outPath, header.getFileName()).getCanonicalPath();
            // The second test accepts an entry that resolves to outPath itself, such as "./",
            // because /data/out plus the separator equals root.
            if (!target.startsWith(root) && !(target + File.separator).equals(root)) {
                throw new ZipException("entry outside target folder: " + header.getFileName());
            }
        }
        zipFile.extractAll(outPath);
    }
}
