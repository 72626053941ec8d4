/*
 * Adds append-mode text writing on top of greenrobot's FileUtils, with UTF-8 as the default
 * charset.
 */
package callara.client.android.utils;

import de.greenrobot.common.io.FileUtils;
import de.greenrobot.common.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtilsImp extends FileUtils {

    public static void writeAppendUtf8(File file, CharSequence chars) throws IOException {
        writeAppendChars(file, "UTF-8", chars);
    }

    public static void writeAppendChars(File file, String charsetName, CharSequence chars) throws IOException {
        // The true flag appends to an existing file instead of truncating it. IoUtils then writes
        // everything and closes the writer.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), charsetName);
        IoUtils.writeAllCharsAndClose(writer, chars);
    }

}
