/*
 * Stores downloaded audio bytes in a directory under a file name taken from the MD5 of the URL,
 * finds such files again, and takes or releases transient audio focus on the music stream. A
 * lookup finds a saved file only when given the same directory and URL string, since both methods
 * derive the name the same way.
 */
package callara.client.android.audio;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import de.greenrobot.common.io.IoUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.code.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioUtil {
    private AudioUtil() {

    }

    /**
     * Both streams are closed whatever happens, and an IOException is rethrown as ClientException.
     */
    public static Uri saveToDiskCache(File localFileDir, String url, InputStream inputStream) throws ClientException {
        Uri uri = null;
        String fileName = MD5.md5(url);
        File targetFile = new File(localFileDir, fileName);
        OutputStream fos = null;
        try {
            // Saving the same URL twice overwrites the earlier file.
            fos = new FileOutputStream(targetFile);
            IoUtils.copyAllBytes(inputStream, fos);
            uri = Uri.fromFile(targetFile);
        } catch (IOException e) {
            throw new ClientException(e);
        } finally {
            IoUtils.safeClose(inputStream);
            IoUtils.safeClose(fos);
        }
        return uri;
    }

    public static Uri getToDiskCache(File localFileDir, String url) {
        String fileName = MD5.md5(url);
        File targetFile = new File(localFileDir, fileName);
        // Returns null when nothing was saved for this URL.
        if (targetFile.exists()) {
            return Uri.fromFile(targetFile);
        } else {
            return null;
        }
    }

    public static void requestFocus(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With a null listener, no callback reports later loss of focus.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void abandonAudioFocus(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }
}
