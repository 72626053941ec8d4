/*
 * Captures PCM on a worker thread into a file whose first 44 bytes are left blank and later
 * overwritten by the WAV header once the data length is known. stopRecording and cancelRecord only
 * set the volatile mEnd flag, which the loop checks between reads, so a clip ends after the
 * current buffer. After the loop, the flag and the recorded length pick exactly one outcome
 * callback. The file is deleted on cancel, on a too-short clip or on failure.
 */
package callara.client.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import de.sciss.jump3r.Main;

import callara.client.android.exception.ClientException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records one voice clip from the microphone into a 16 kHz mono 16-bit WAV file on its own
 * thread. The clip ends on stopRecording, cancelRecord or when it reaches the maximum length;
 * converToMp3 encodes a finished clip for sending. Listener calls come on the main thread.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    /**
     * Two bytes per mono 16-bit sample, so 32000 bytes hold one second.
     */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int END_NONE = 0;
    private static final int END_STOP = 1;
    private static final int END_CANCEL = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnAudioRecorderListener mOnAudioRecorderListener;
    /**
     * Written by the caller's thread and read by the recording thread, hence volatile; the loop
     * sees a change at its next check.
     */
    private volatile int mEnd = END_NONE;
    private Thread mThread;

    public void setOnAudioRecorderListener(OnAudioRecorderListener listener) {
        mOnAudioRecorderListener = listener;
    }

    /**
     * Starts recording into a new file in dir; a clip shorter than minMs is dropped, one that
     * reaches maxMs is ended and delivered through onRecordSoLong. A recorder records only once.
     */
    public synchronized void startRecording(final File dir, final int minMs, final int maxMs) {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(dir, minMs, maxMs);
            }
        }, "AudioRecorder");
        mThread.start();
    }

    public void stopRecording() {
        if (mEnd == END_NONE) {
            mEnd = END_STOP;
        }
    }

    public void cancelRecord() {
        if (mEnd == END_NONE) {
            mEnd = END_CANCEL;
        }
    }

    private void record(File dir, int minMs, int maxMs) {
        // A timestamp name in dir; a delivered clip keeps this .tmp name.
        final File file = new File(dir, System.currentTimeMillis() + ".tmp");
        AudioRecord audioRecord = null;
        RandomAccessFile out = null;
        long dataBytes = 0;
        long time = 0;
        try {
            // getMinBufferSize returns a negative error code when the format is unsupported, which
            // leaves audioRecord null and fails the check below.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                // The internal buffer is twice the minimum, while each read takes the minimum
                // size.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            }
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new UnsupportedOperationException("microphone is not available");
            }
            dir.mkdirs();
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            // Placeholder for the 44-byte header that writeWavHeader fills in after the last read.
            out.write(new byte[44]);
            audioRecord.startRecording();
            // A recorder that did not enter the recording state is treated as a failure and gets
            // the microphone message below.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new UnsupportedOperationException("microphone is in use or not permitted");
            }
            post(new Callback() {
                @Override
                void call(OnAudioRecorderListener listener) {
                    listener.onStartRecord();
                }
            });
            byte[] buffer = new byte[bufferSize];
            // Stops on a stop or cancel request or when the length reaches maxMs; a request is
            // seen only after the read in progress returns.
            while (mEnd == END_NONE && time < maxMs) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IOException("AudioRecord.read returned " + read);
                }
                out.write(buffer, 0, read);
                dataBytes += read;
                // Elapsed ms from bytes written: 48000 bytes give 48000·1000/32000 = 1500 ms.
                time = dataBytes * 1000 / BYTES_PER_SECOND;
                final double volume = volume(buffer, read);
                final long elapsed = time;
                post(new Callback() {
                    @Override
                    void call(OnAudioRecorderListener listener) {
                        listener.onVolumnChange(volume);
                        listener.onTimerChange(elapsed);
                    }
                });
            }
            audioRecord.stop();
            writeWavHeader(out, dataBytes);
            out.close();
            out = null;
        } catch (final Exception e) {
            // Any failure, including a read error mid-clip, deletes the partial file and skips the
            // outcome callbacks below.
            file.delete();
            post(new Callback() {
                @Override
                void call(OnAudioRecorderListener listener) {
                    listener.onRecordFail(new ClientException(e), e instanceof UnsupportedOperationException
                            ? "Cannot record: please allow the app to use the microphone" : e.getMessage());
                }
            });
            return;
        } finally {
            // Runs on every path, so the microphone is given back whether recording succeeded or
            // failed.
            if (audioRecord != null) {
                audioRecord.release();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        final long recordTime = time;
        // Read once so the outcome is chosen from one value; END_NONE here means the loop ended by
        // reaching maxMs, and such a clip is not checked against minMs.
        int end = mEnd;
        if (end == END_NONE) {
            post(new Callback() {
                @Override
                void call(OnAudioRecorderListener listener) {
                    listener.onRecordSoLong(file, recordTime);
                }
            });
        } else if (end == END_CANCEL) {
            file.delete();
            post(new Callback() {
                @Override
                void call(OnAudioRecorderListener listener) {
                    listener.onRecordCancel();
                }
            });
        } else if (recordTime < minMs) {
            file.delete();
            post(new Callback() {
                @Override
                void call(OnAudioRecorderListener listener) {
                    listener.onRecordSoShort();
                }
            });
        } else {
            post(new Callback() {
                @Override
                void call(OnAudioRecorderListener listener) {
                    listener.onRecordComplete(file, recordTime);
                }
            });
        }
    }

    /**
     * Loudness of the buffer as 20·log10(rms / 100): 0 for silence, about 40 for loud speech.
     */
    private static double volume(byte[] buffer, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples * 2; i += 2) {
            // Little-endian 16-bit sample: the low byte is masked to 0..255 and the high byte is
            // shifted with its sign, so bytes 0x00, 0xFF give -256.
            short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += sample * sample;
        }
        double rms = samples > 0 ? Math.sqrt(sum / samples) : 0;
        // An rms of 1000 gives 20·log10(10) = 20; anything at or below 100 reports 0.
        return rms > 100 ? 20 * Math.log10(rms / 100) : 0;
    }

    private static void writeWavHeader(RandomAccessFile out, long dataBytes) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so each value is byte-reversed into the
        // little-endian order WAV needs; 36 is the header size after this field.
        out.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        out.writeBytes("WAVEfmt ");
        // fmt chunk length 16, then format 1 (PCM) and 1 channel.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(BYTES_PER_SECOND));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataBytes));
    }

    /**
     * Encodes a recorded WAV file into an MP3 file with jump3r (a Java port of LAME).
     */
    public static void converToMp3(File in, File out) throws IOException {
        // Runs jump3r's command-line entry point with input then output path; a non-zero result
        // means failure.
        int result = new Main().run(new String[]{"--silent", "--noreplaygain", in.getAbsolutePath(), out.getAbsolutePath()});
        // A zero result alone is not enough; an empty or missing output file also fails.
        if (result != 0 || !out.isFile() || out.length() == 0) {
            throw new IOException("mp3 encoding of " + in + " failed: " + result);
        }
    }

    private void post(final Callback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs on the main thread, so one cleared
                // before then gets nothing.
                OnAudioRecorderListener listener = mOnAudioRecorderListener;
                if (listener != null) {
                    callback.call(listener);
                }
            }
        });
    }

    private abstract static class Callback {
        abstract void call(OnAudioRecorderListener listener);
    }

    public interface OnAudioRecorderListener {

        void onStartRecord();

        void onRecordComplete(File saveFile, long recordTime);

        void onRecordFail(ClientException e, String info);

        void onRecordCancel();

        void onRecordSoShort();

        void onRecordSoLong(File saveFile, long recordTime);

        void onVolumnChange(double volumnLevel);

        void onTimerChange(long time);
    }
}
