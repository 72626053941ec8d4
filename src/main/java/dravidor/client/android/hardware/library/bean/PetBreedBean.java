/*
 * Describes a breed by id, name, color, icon and race id, and gives PinyinUtils sorting a letter
 * derived from the name. hasNotice and hasSterilization both return true only for the dog and cat
 * race ids.
 */
package dravidor.client.android.hardware.library.bean;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import callara.client.android.support.PinyinUtils;

import java.io.Serializable;

public class PetBreedBean implements Serializable, PinyinUtils.IPinyinSort {

	private static final long serialVersionUID = -2264998849417092085L;

	public final static int RACE_ID_DOG = 1;
	public final static int RACE_ID_CAT = 2;

	@Expose
	public long id;
	@Expose
	public String name;
	@Expose
	public String color;
	@Expose
	public String icon;
	@Expose
	public int raceId;

	public String letter;

	@Override
	public String getLetter() {
		// Caches the pinyin of name in letter. It is recomputed on any call that finds letter null
		// or empty.
		if (TextUtils.isEmpty(letter)) {
			letter = PinyinUtils.getPinyin(name);
		}
		return letter;
	}

	public boolean hasNotice() {
		return raceId == RACE_ID_DOG || raceId == RACE_ID_CAT;
	}

	public boolean hasSterilization() {
		return raceId == RACE_ID_DOG || raceId == RACE_ID_CAT;
	}
}
