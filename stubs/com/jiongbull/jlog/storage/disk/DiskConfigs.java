// Stand-in for jlog's disk settings (com.jiongbull:jlog is served by no registry).
package com.jiongbull.jlog.storage.disk;

public class DiskConfigs {
    final long capacity;

    private DiskConfigs(long capacity) {
        this.capacity = capacity;
    }

    public static class Builder {
        private long capacity = Long.MAX_VALUE;

        public static Builder newBuilder() { return new Builder(); }

        public Builder setCapacity(long bytes) { this.capacity = bytes; return this; }

        public DiskConfigs build() { return new DiskConfigs(capacity); }
    }
}
