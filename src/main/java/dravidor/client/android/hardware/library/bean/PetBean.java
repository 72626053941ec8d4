/*
 * Holds a pet's profile together with its linked DeviceInfoBean, BowlInfo and LiuliuInfo. Every
 * field is marked with Gson's @Expose. toJsonString serializes the pet through GsonUtils. The two
 * icon getters build small or large image URLs from icon through ImageDisplayer and parse them
 * into a Uri.
 */
package dravidor.client.android.hardware.library.bean;

import android.net.Uri;

import com.google.gson.annotations.Expose;

import callara.client.android.support.GsonUtils;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.utils.java.UriUtils;

import java.io.Serializable;

public class PetBean implements Serializable {

	@Expose
	public long id;
	@Expose
	public long uid;
	@Expose
	public String icon;
	@Expose
	public long birthday;
	@Expose
	public String name;
	@Expose
	public int gender;
	@Expose
	public int age;
	@Expose
	public float weight;
	@Expose
	public float weightRecord;
	@Expose
	public PetBreedBean breed;
	@Expose
	public String userName;
	@Expose
	public DeviceInfoBean deviceInfo;
	@Expose
	public BowlInfo bowlInfo;

	@Expose
	public LiuliuInfo liuliuInfo;

	public boolean isBoy() {
		// Only a gender of 1 returns true; 0 and every other value return false.
		return gender == 1;
	}

	public String toJsonString() {
		return GsonUtils.getInstance().parseIfNull(this);
	}

	public Uri getSmallIconUri() {
		Uri uri = UriUtils.parseUri(ImageDisplayer.getS60PicUrl(icon));
		// When parsing yields null, the method falls back to Uri.EMPTY, so it never returns null.
		if (uri == null) {
			uri = Uri.EMPTY;
		}
		return uri;
	}

	public Uri getBigIconUri() {
		Uri uri = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(icon));
		// Uses the same fallback as the small icon, so a null parse result becomes Uri.EMPTY.
		if (uri == null) {
			uri = Uri.EMPTY;
		}
		return uri;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

}
