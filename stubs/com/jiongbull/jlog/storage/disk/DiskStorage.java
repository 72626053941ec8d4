// Stand-in for jlog's disk storage (com.jiongbull:jlog is served by no registry): appends lines
// to a log file and stops writing to a file once it holds the configured capacity.
package com.jiongbull.jlog.storage.disk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class DiskStorage {
    private final DiskConfigs configs;

    public DiskStorage(DiskConfigs configs) {
        this.configs = configs;
    }

    public synchronized void write(File file, String text) {
        byte[] data = text.getBytes(Charset.forName("UTF-8"));
        if (file.length() + data.length > configs.capacity) return;
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
        } catch (IOException ignored) {
        }
    }
}
