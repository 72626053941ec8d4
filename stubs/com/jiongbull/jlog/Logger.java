// Stand-in for the jlog file logger (com.jiongbull:jlog is served by no registry): only the
// members FileLogUtils calls. Lines go to logcat when debug is on and, for the levels listed,
// to <files dir>/<logDir>/<prefix>_<date>_<segment>.log, each file capped by the storage.
package com.jiongbull.jlog;

import android.content.Context;
import android.util.Log;

import com.jiongbull.jlog.storage.disk.DiskStorage;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Logger {
    private final Builder b;

    private Logger(Builder b) {
        this.b = b;
    }

    public void wtf(String tag, Throwable t, String msg) { log("WTF", tag, msg, t); }

    public void wtf(Throwable t, String msg) { log("WTF", null, msg, t); }

    public void wtf(String tag, String msg) { log("WTF", tag, msg, null); }

    public void wtf(String msg) { log("WTF", null, msg, null); }

    public void wtf(String tag, Throwable t) { log("WTF", tag, null, t); }

    public void wtf(Throwable t) { log("WTF", null, null, t); }

    public void e(String tag, Throwable t, String msg) { log("ERROR", tag, msg, t); }

    public void e(Throwable t, String msg) { log("ERROR", null, msg, t); }

    public void e(String tag, String msg) { log("ERROR", tag, msg, null); }

    public void e(String msg) { log("ERROR", null, msg, null); }

    public void e(String tag, Throwable t) { log("ERROR", tag, null, t); }

    public void e(Throwable t) { log("ERROR", null, null, t); }

    private void log(String level, String tag, String msg, Throwable t) {
        String text = (msg == null ? "" : msg);
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            text += (text.isEmpty() ? "" : "\n") + sw;
        }
        tag = tag == null ? b.logPrefix : tag;
        if (b.debug) {
            Log.println("ERROR".equals(level) ? Log.ERROR : Log.ASSERT, tag, text);
        }
        if (b.writeToFile && b.levels != null && b.levels.contains(level) && b.storage != null) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat time = new SimpleDateFormat(b.timeFormat, Locale.US);
            TimeZone zone = new java.util.SimpleTimeZone((int) b.zoneOffset, "log");
            day.setTimeZone(zone);
            time.setTimeZone(zone);
            Date now = new Date();
            int segment = (int) (((now.getTime() + b.zoneOffset) / 3600000L) % 24 / Math.max(1, b.segment));
            File dir = new File(b.context.getFilesDir(), b.logDir);
            File file = new File(dir, b.logPrefix + "_" + day.format(now) + "_" + segment + ".log");
            b.storage.write(file, time.format(now) + " " + level + " " + tag + ": " + text + "\n");
        }
    }

    public static class Builder {
        private final Context context;
        private boolean debug, writeToFile;
        private String logDir = "jlog", logPrefix, timeFormat = "yyyy-MM-dd HH:mm:ss";
        private int segment = 24;
        private long zoneOffset;
        private List<String> levels;
        private DiskStorage storage;

        private Builder(Context context, String prefix) {
            this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
            this.logPrefix = prefix;
        }

        public static Builder newBuilder(Context context, String prefix) { return new Builder(context, prefix); }

        public Builder setDebug(boolean debug) { this.debug = debug; return this; }

        public Builder setWriteToFile(boolean write) { this.writeToFile = write; return this; }

        public Builder setLogDir(String dir) { this.logDir = dir; return this; }

        public Builder setLogPrefix(String prefix) { if (prefix != null) this.logPrefix = prefix; return this; }

        public Builder setLogSegment(int hours) { this.segment = hours; return this; }

        public Builder setLogLevelsForFile(List<String> levels) { this.levels = levels; return this; }

        public Builder setZoneOffset(long millis) { this.zoneOffset = millis; return this; }

        public Builder setTimeFormat(String format) { this.timeFormat = format; return this; }

        /** Kept for the caller; the stand-in does not pack old files. */
        public Builder setPackagedLevel(int level) { return this; }

        public Builder setStorage(DiskStorage storage) { this.storage = storage; return this; }

        public Logger build() { return new Logger(this); }
    }
}
