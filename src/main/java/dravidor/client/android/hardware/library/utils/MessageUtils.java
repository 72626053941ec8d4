/*
 * Reads message payloads that arrive as JSON strings and turns them into what the chat UI needs: a
 * string map, thumbnail box sizes in pixels, a voice duration and a video URI. The three sizing
 * methods share one pattern. Each converts dp bounds to pixels with ScreenUtils.dp2px for the
 * given Context, picks a single scale factor and divides both sides by it so the aspect ratio
 * holds. Results go into a caller-supplied int array instead of being returned. The JSON readers
 * swallow their exceptions and fall back to a fixed size, zero or null.
 */
package dravidor.client.android.hardware.library.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import callara.client.android.support.GsonUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.java.UriUtils;

import java.util.Map;

import org.json.JSONObject;

public class MessageUtils {
    private MessageUtils() {}

    /**
     * The anonymous TypeToken subclass lets Gson see the full Map<String, String> type rather than
     * a raw Map. What happens on null or malformed content is left to GsonUtils.parseIfNull.
     */
    public static Map<String, String> getMessageContentMap(String content) {
        return GsonUtils.getInstance().parseIfNull(new TypeToken<Map<String, String>>() {
        }.getType(), content);
    }
    
    /**
     * Image bounds in dp, converted to pixels on each call. Thumbnails are capped at 240x250, and
     * when the size comes from JSON they are raised to at least 120x125.
     */
    private static final int IMAGE_MAX_WIDTH = 240;
    private static final int IMAGE_MAX_HEIGHT = 250;
    
    private static final int IMAGE_MIN_WIDTH = 120;
    private static final int IMAGE_MIN_HEIGHT = 125;
    
    /**
     * Video bounds are square: at most 250x250 dp and at least 150x150 dp.
     */
    private static final int VIDEO_MAX_WIDTH = 250;
    private static final int VIDEO_MAX_HEIGHT = 250;

    private static final int VIDEO_MIN_WIDTH = 150;
    private static final int VIDEO_MIN_HEIGHT = 150;

    /**
     * Fits an image of known pixel size inside the max box, writing width to index 0 and height to
     * index 1. Arrays shorter than two are left untouched. This overload only shrinks, because
     * scale stays 1 unless a side exceeds its bound.
     */
    public static void getImageMessageThumbWidthAndHeight(Context context, int[] outWidthAndHeight, int imageWidth, int imageHeight) {
        if (outWidthAndHeight.length >= 2) {
            final float maxWidth = ScreenUtils.dp2px(context, IMAGE_MAX_WIDTH);
            final float maxHeight = ScreenUtils.dp2px(context, IMAGE_MAX_HEIGHT);
            float scale = 1f;
            // When both sides are too big, the longer side picks the ratio. At 1 px per dp,
            // 960x500 gives scale 960/240 = 4 and becomes 240x125, while 300x200 exceeds only the
            // width, so scale is 1.25 and the result is 240x160.
            if (imageWidth > maxWidth && imageHeight > maxHeight) {
                if (imageWidth > imageHeight) {
                    scale = imageWidth / maxWidth;
                } else {
                    scale = imageHeight / maxHeight;
                }
            } else if (imageWidth > maxWidth) {
                scale = imageWidth / maxWidth;
            } else if (imageHeight > maxHeight) {
                scale = imageHeight / maxHeight;
            }
            // The int cast truncates, so 250 / 1.5 ≈ 166.67 becomes 166.
            outWidthAndHeight[0] = (int) (imageWidth / scale);
            try {
                outWidthAndHeight[1] = (int) (imageHeight / scale);
            } catch (Exception e) {
                outWidthAndHeight[0] = (int) maxWidth;
                outWidthAndHeight[1] = (int) maxHeight;
            }
        }
    }

    /**
     * Reads the original size from the JSON field "size", written as "width,height". Slots [0] and
     * [1] receive the display size and [2] and [3] the original size, except that the enlarging
     * branch overwrites [2] and [3] with the enlarged size. At least four slots are required or
     * nothing is written.
     */
    public static void getImageMessageThumbWidthAndHeight(Context context, int[] outWidthAndHeight, String content) {
        if (outWidthAndHeight.length >= 4) {
            final float minWidth = ScreenUtils.dp2px(context, IMAGE_MIN_WIDTH);
            final float minHeight = ScreenUtils.dp2px(context, IMAGE_MIN_HEIGHT);
            final float maxWidth = ScreenUtils.dp2px(context, IMAGE_MAX_WIDTH);
            final float maxHeight = ScreenUtils.dp2px(context, IMAGE_MAX_HEIGHT);
            float scale = 1f;
            try {
                JSONObject jsonObject = new JSONObject(content);
                String sizeStr = jsonObject.optString("size");
                // A missing or empty size sets every slot to the max box, which then passes
                // unchanged through the final branch because it lies between the bounds.
                if (!TextUtils.isEmpty(sizeStr)) {
                    String[] sizes = sizeStr.split(",");
                    // Only the first two comma-separated pieces are used. A piece that fails
                    // ValidationUtils.isNumber, or a value with fewer than two pieces, leaves
                    // those slots with the caller's prior values, and those values are what gets
                    // scaled below.
                    if (sizes.length >= 2) {
                        if (ValidationUtils.isNumber(sizes[0])) {
                            outWidthAndHeight[0] = Integer.valueOf(sizes[0]);
                            outWidthAndHeight[2] = Integer.valueOf(sizes[0]);
                        }
                        if (ValidationUtils.isNumber(sizes[1])) {
                            outWidthAndHeight[1] = Integer.valueOf(sizes[1]);
                            outWidthAndHeight[3] = Integer.valueOf(sizes[1]);
                        }
                    }
                } else {
                    outWidthAndHeight[0] = (int) maxWidth;
                    outWidthAndHeight[1] = (int) maxHeight;
                    outWidthAndHeight[2] = (int) maxWidth;
                    outWidthAndHeight[3] = (int) maxHeight;
                }
                // Shrinking branch: same ratio choice as the two-int overload, and [2] and [3]
                // keep the parsed size.
                if (outWidthAndHeight[0] > maxWidth || outWidthAndHeight[1] > maxHeight) {
                    if (outWidthAndHeight[0] > maxWidth && outWidthAndHeight[1] > maxHeight) {
                        if (outWidthAndHeight[0] > outWidthAndHeight[1]) {
                            scale = outWidthAndHeight[0] / maxWidth;
                        } else {
                            scale = outWidthAndHeight[1] / maxHeight;
                        }
                    } else if (outWidthAndHeight[0] > maxWidth) {
                        scale = outWidthAndHeight[0] / maxWidth;
                    } else if (outWidthAndHeight[1] > maxHeight) {
                        scale = outWidthAndHeight[1] / maxHeight;
                    }
                    outWidthAndHeight[0] = (int) (outWidthAndHeight[0] / scale);
                    outWidthAndHeight[1] = (int) (outWidthAndHeight[1] / scale);
                } else if (outWidthAndHeight[0] < minWidth || outWidthAndHeight[1] < minHeight) {
                    if (outWidthAndHeight[0] < minWidth && outWidthAndHeight[1] < minHeight) {
                        if (outWidthAndHeight[0] > outWidthAndHeight[1]) {
                            scale = outWidthAndHeight[1] / minHeight;
                        } else {
                            scale = outWidthAndHeight[0] / minWidth;
                        }
                    } else if (outWidthAndHeight[0] < minWidth) {
                        scale = outWidthAndHeight[0] / minWidth;
                    } else if (outWidthAndHeight[1] < minHeight) {
                        scale = outWidthAndHeight[1] / minHeight;
                    }
                    outWidthAndHeight[0] = (int) (outWidthAndHeight[0] / scale);
                    outWidthAndHeight[1] = (int) (outWidthAndHeight[1] / scale);
                    outWidthAndHeight[2] = outWidthAndHeight[0];
                    outWidthAndHeight[3] = outWidthAndHeight[1];
                } else {
                    // Within bounds, scale is still 1, so the parsed size passes through
                    // unchanged.
                    outWidthAndHeight[0] = (int) (outWidthAndHeight[0] / scale);
                    outWidthAndHeight[1] = (int) (outWidthAndHeight[1] / scale);
                }
            } catch (Exception e) {
                // Malformed JSON or a NumberFormatException from Integer.valueOf lands here, and
                // every slot gets the minimum box.
                outWidthAndHeight[0] = (int) minWidth;
                outWidthAndHeight[1] = (int) minHeight;
                outWidthAndHeight[2] = (int) minWidth;
                outWidthAndHeight[3] = (int) minHeight;
            }
        }
    }

    /**
     * Same algorithm and slot layout as the JSON image overload, but with the square video bounds.
     * At 1 px per dp, 500x300 shrinks by 500/250 = 2 to 250x150. For 100x60 both sides are short,
     * so the height ratio 60/150 = 0.4 enlarges it to 250x150.
     */
    public static void getVideoMessageThumbWidthAndHeight(Context context, int[] outWidthAndHeight, String content) {
        if (outWidthAndHeight.length >= 4) {
            final float minWidth = ScreenUtils.dp2px(context, VIDEO_MIN_WIDTH);
            final float minHeight = ScreenUtils.dp2px(context, VIDEO_MIN_HEIGHT);
            final float maxWidth = ScreenUtils.dp2px(context, VIDEO_MAX_WIDTH);
            final float maxHeight = ScreenUtils.dp2px(context, VIDEO_MAX_HEIGHT);
            float scale = 1f;
            try {
                JSONObject jsonObject = new JSONObject(content);
                String sizeStr = jsonObject.optString("size");
                if (!TextUtils.isEmpty(sizeStr)) {
                    String[] sizes = sizeStr.split(",");
                    if (sizes.length >= 2) {
                        if (ValidationUtils.isNumber(sizes[0])) {
                            outWidthAndHeight[0] = Integer.valueOf(sizes[0]);
                            outWidthAndHeight[2] = Integer.valueOf(sizes[0]);
                        }
                        if (ValidationUtils.isNumber(sizes[1])) {
                            outWidthAndHeight[1] = Integer.valueOf(sizes[1]);
                            outWidthAndHeight[3] = Integer.valueOf(sizes[1]);
                        }
                    }
                } else {
                    outWidthAndHeight[0] = (int) maxWidth;
                    outWidthAndHeight[1] = (int) maxHeight;
                    outWidthAndHeight[2] = (int) maxWidth;
                    outWidthAndHeight[3] = (int) maxHeight;
                }
                if (outWidthAndHeight[0] > maxWidth || outWidthAndHeight[1] > maxHeight) {
                    if (outWidthAndHeight[0] > maxWidth && outWidthAndHeight[1] > maxHeight) {
                        if (outWidthAndHeight[0] > outWidthAndHeight[1]) {
                            scale = outWidthAndHeight[0] / maxWidth;
                        } else {
                            scale = outWidthAndHeight[1] / maxHeight;
                        }
                    } else if (outWidthAndHeight[0] > maxWidth) {
                        scale = outWidthAndHeight[0] / maxWidth;
                    } else if (outWidthAndHeight[1] > maxHeight) {
                        scale = outWidthAndHeight[1] / maxHeight;
                    }
                    outWidthAndHeight[0] = (int) (outWidthAndHeight[0] / scale);
                    outWidthAndHeight[1] = (int) (outWidthAndHeight[1] / scale);
                } else if (outWidthAndHeight[0] < minWidth || outWidthAndHeight[1] < minHeight) {
                    if (outWidthAndHeight[0] < minWidth && outWidthAndHeight[1] < minHeight) {
                        if (outWidthAndHeight[0] > outWidthAndHeight[1]) {
                            scale = outWidthAndHeight[1] / minHeight;
                        } else {
                            scale = outWidthAndHeight[0] / minWidth;
                        }
                    } else if (outWidthAndHeight[0] < minWidth) {
                        scale = outWidthAndHeight[0] / minWidth;
                    } else if (outWidthAndHeight[1] < minHeight) {
                        scale = outWidthAndHeight[1] / minHeight;
                    }
                    outWidthAndHeight[0] = (int) (outWidthAndHeight[0] / scale);
                    outWidthAndHeight[1] = (int) (outWidthAndHeight[1] / scale);
                    outWidthAndHeight[2] = outWidthAndHeight[0];
                    outWidthAndHeight[3] = outWidthAndHeight[1];
                } else {
                    outWidthAndHeight[0] = (int) (outWidthAndHeight[0] / scale);
                    outWidthAndHeight[1] = (int) (outWidthAndHeight[1] / scale);
                }
            } catch (Exception e) {
                outWidthAndHeight[0] = (int) minWidth;
                outWidthAndHeight[1] = (int) minHeight;
                outWidthAndHeight[2] = (int) minWidth;
                outWidthAndHeight[3] = (int) minHeight;
            }
        }
    }

    /**
     * Returns the "time" field as an int. The result is 0 when the field is missing or
     * non-numeric, or when the content is not valid JSON; optString yields an empty string for a
     * missing key, which fails the number check.
     */
    public static int getVoiceMessageTime(String content) {
        int time = 0;
        try {
            JSONObject jsonObject = new JSONObject(content);
            String timeString = jsonObject.optString("time");
            if (ValidationUtils.isNumber(timeString)) {
                time = Integer.valueOf(timeString);
            }
        } catch (Exception e) {
        }
        return time;
    }

    /**
     * Returns the parsed "url" field through UriUtils.parseUri, or null when the content cannot be
     * parsed as JSON or parsing throws.
     */
    public static Uri getVideoMessageUri(String content) {
        Uri uri = null;
        try {
            JSONObject jsonObject = new JSONObject(content);
            String url = jsonObject.optString("url");
            uri = UriUtils.parseUri(url);
        } catch (Exception e) {
        }
        return uri;
    }
}
