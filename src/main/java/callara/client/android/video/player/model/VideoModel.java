/*
 * Describes one video to play: its source path, title, thumbnail, request headers, player options,
 * looping and mute flags, and an optional cache proxy. The setters return this, so calls can be
 * chained after a constructor. getPath resolves the source each time it is read, so a cache proxy
 * attached beforehand decides whether a local file, a proxy URL or the raw path is returned.
 * Headers and options are collected lazily, and VideoOptionModel records each option together with
 * which of its two value kinds it carries.
 */
package callara.client.android.video.player.model;

import callara.client.android.utils.java.FileUtils;
import callara.client.android.videocache.HttpProxyCacheServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoModel {
    private String path;
    private String title;
    private String thumb;
    /**
     * Null until the first addOption call; it keeps insertion order and duplicates, and
     * getOptionModelList returns null if nothing was added.
     */
    private List<VideoOptionModel> optionModelList;
    /**
     * Null until the first addHead call; a repeated key replaces the earlier value, as HashMap.put
     * does.
     */
    private Map<String, String> headList;
    private boolean isLooping;
    private boolean needMute;
    private HttpProxyCacheServer proxy;

    public VideoModel(String path) {
        this.path = path;
    }

    public VideoModel(String path, String thumb) {
        this.path = path;
        this.thumb = thumb;
    }

    public VideoModel title(String title) {
        this.title = title;
        return this;
    }

    public VideoModel cache(HttpProxyCacheServer proxy) {
        this.proxy = proxy;
        return this;
    }

    public VideoModel needMute(boolean needMute) {
        this.needMute = needMute;
        return this;
    }

    public VideoModel looping(boolean isLooping) {
        this.isLooping = isLooping;
        return this;
    }

    public VideoModel addHead(String key, String value) {
        if (headList == null) {
            headList = new HashMap<>();
        }
        headList.put(key, value);
        return this;
    }

    public VideoModel addOption(int category, String name, int value) {
        if (optionModelList == null) {
            optionModelList = new ArrayList<>();
        }
        optionModelList.add(new VideoOptionModel(category, name, value));
        return this;
    }

    public VideoModel addOption(int category, String name, String value) {
        if (optionModelList == null) {
            optionModelList = new ArrayList<>();
        }
        optionModelList.add(new VideoOptionModel(category, name, value));
        return this;
    }

    /**
     * Only paths starting with http, which also covers https, go through the proxy, and only when
     * cache was given one; path must be non-null or startsWith throws. When FileUtils.checkFile
     * accepts the proxy's cache file, its absolute path is played; otherwise the proxy URL is
     * returned. Local paths come back unchanged.
     */
    public String getPath() {
        String videoPath;
        if (path.startsWith("http") && proxy != null) {
            File file = proxy.getCacheFile(path);
            if (FileUtils.checkFile(file)) {
                videoPath = file.getAbsolutePath();
            } else {
                videoPath = proxy.getProxyUrl(path);
            }
        } else {
            videoPath = path;
        }
        return videoPath;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    /**
     * Uses the same http-and-proxy test as getPath, so local paths and models without a proxy
     * leave files untouched.
     */
    public void deleteCacheFile() {
        if (path.startsWith("http") && proxy != null) {
            File file = proxy.getCacheFile(path);
            FileUtils.deleteQuietly(file);
        }
    }

    public List<VideoOptionModel> getOptionModelList() {
        return optionModelList;
    }

    public Map<String, String> getHeadList() {
        return headList;
    }

    public boolean isLooping() {
        return isLooping;
    }

    public boolean isNeedMute() {
        return needMute;
    }

    /**
     * Holds one named player option in a category, with either an int or a String value; valueType
     * says which of the two fields is meaningful.
     */
    public static class VideoOptionModel{
        public static final int VALUE_TYPE_INT = 0;
        public static final int VALUE_TYPE_STRING = 1;

        private int valueType = VALUE_TYPE_INT;
        private int category;
        private String name;
        private int valueInt;
        private String valueString;

        public VideoOptionModel(int category, String name, int value) {
            this.category = category;
            this.name = name;
            this.valueInt = value;
            valueType = VALUE_TYPE_INT;
        }

        public VideoOptionModel(int category, String name, String value) {
            this.category = category;
            this.name = name;
            this.valueString = value;
            valueType = VALUE_TYPE_STRING;
        }

        public int getValueType() {
            return valueType;
        }

        public void setValueType(int valueType) {
            this.valueType = valueType;
        }

        public int getCategory() {
            return category;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public int getValueInt() {
            return valueInt;
        }

        /**
         * Setting either value also switches valueType, so getValueType reports the kind most
         * recently set; the other field keeps its old content.
         */
        public void setValueInt(int valueInt) {
            this.valueInt = valueInt;
            this.valueType = VALUE_TYPE_INT;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValueString() {
            return valueString;
        }

        public void setValueString(String valueString) {
            this.valueString = valueString;
            this.valueType = VALUE_TYPE_STRING;
        }
    }
}
