/*
 * Describes a pet food product by id, name, icon, brand, origin and content, and can be sorted by
 * pinyin through IPinyinSort.
 */
package dravidor.client.android.hardware.library.bean;

import android.text.TextUtils;

import callara.client.android.support.PinyinUtils;

import java.io.Serializable;

public class PetFoodBean implements Serializable, PinyinUtils.IPinyinSort {

	private static final long serialVersionUID = -1123960532455703669L;

	// "id":xx, "icon":url, "name":xx, "brand":xx, "origin":xx, "content":xx

	public int id;
	public String name;
	public String icon;
	public String brand;
	public String origin;
	public String content;

	public String letter;

	@Override
	public String getLetter() {
		// letter caches the pinyin of name; a null or empty letter is recomputed on each call.
		if (TextUtils.isEmpty(letter)) {
			letter = PinyinUtils.getPinyin(name);
		}
		return letter;
	}
}
