/*
 * Builds image URLs by appending a fixed size or format suffix to a base picture string, and
 * starts a disk-cached image load through the shared ImageLoader singleton. Each URL helper shares
 * one rule: an empty or null input returns LOADING_FAIL_TAG instead of a suffixed string. The
 * class holds no state, and getBitmap is independent of the URL helpers.
 */
package callara.client.android.support;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageDisplayer {
	/**
	 * The private constructor blocks instantiation, since every member is static.
	 */
	private ImageDisplayer() {}

	private static final String LOADING_FAIL_TAG = "";

	public static void getBitmap() {
		// The loaded Bitmap is scaled to fit within 80 by 50 pixels rather than kept at full size.
		ImageSize targetSize = new ImageSize(80, 50); // result Bitmap will be fit to this size

		// Images from this call are kept only on disk, so a repeat load reads the disk cache
		// rather than memory.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.build();

		// loadImage returns at once and delivers its result later through the listener, so
		// getBitmap itself yields nothing.
		ImageLoader.getInstance().loadImage(LOADING_FAIL_TAG, targetSize, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageLoader.getInstance().getDiskCache().get(imageUri);
			}
		});
	}

	public static String getSS300PicUrl(String pic) {
		// TextUtils.isEmpty treats both null and "" as empty, so neither gets a suffix; for
		// example "abc" becomes "abc_ss300". The helpers below all follow this pattern and differ
		// only in the suffix.
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_ss300");
	}

	public static String getSS600PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_ss600");
	}

	public static String getS60PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_s60");
	}

	public static String getS100PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_s100");
	}

	public static String getS150PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_s150");
	}

	public static String getWebP720PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webp720");
	}

	public static String getWebP640PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webp640");
	}

	public static String getWebP480PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webp480");
	}

	public static String getWebP160PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webp160");
	}

	public static String getWebP320PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webp320");
	}

	public static String getWebPPicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webp");
	}

	public static String getWebPWh160PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webpwh160");
	}

	public static String getWebPWh320PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webpwh320");
	}

	public static String getWebPWh640PicUrl(String pic) {
		return TextUtils.isEmpty(pic) ? LOADING_FAIL_TAG : (pic + "_webpwh640");
	}
}
