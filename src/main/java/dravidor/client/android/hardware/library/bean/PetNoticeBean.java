/*
 * Describes a pet care reminder: its type, drawn from the eleven NOTICE_TYPE codes, an icon, the
 * last and next times, and an on flag. getName returns the stored name when one is set, and
 * otherwise a localized label looked up by type through PetStringUtil. getNextTime reduces
 * nextTime to the date that the yyyy-MM-dd pattern reads from the front of TimeUtils.timeFormat3's
 * output.
 */
package dravidor.client.android.hardware.library.bean;

import android.text.TextUtils;

import callara.client.android.utils.TimeUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class PetNoticeBean implements Serializable {

	private static final long serialVersionUID = 31893831745377259L;

	public static final int NOTICE_TYPE_IMMUNE = 1;
	public static final int NOTICE_TYPE_ANTI_WORMS = 2;
	public static final int NOTICE_TYPE_ANTI_WORMS_OUTSIDE = 3;
	public static final int NOTICE_TYPE_BATH = 4;
	public static final int NOTICE_TYPE_PHYSICAL_EXAMINATION = 5;
	public static final int NOTICE_TYPE_ANUS_PUSH = 6;
	public static final int NOTICE_TYPE_TRIM_NAILS = 7;
	public static final int NOTICE_TYPE_SHEARING = 8;
	public static final int NOTICE_TYPE_BRUSHING_TEETH = 9;
	public static final int NOTICE_TYPE_EAR_CLEANING = 10;
	public static final int NOTICE_TYPE_EYE_CLEANING = 11;

	public long petId;
	public int type;
	public String icon;

	public long lastTime;
	public long nextTime;
	public boolean isOpen;

	private String name;

	public String getName() {
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		// Index 0 is an empty placeholder, so each type code from 1 to 11 indexes its own label
		// directly. For example, type 4 picks the fifth entry. Type 0 and any type of 12 or more
		// give an empty string.
		String[] noticeDesArray = new String[]{"", PetStringUtil.getString(R.string.pet_text_1091), PetStringUtil.getString(R.string.pet_text_1386), PetStringUtil.getString(R.string.pet_text_2219), PetStringUtil.getString(R.string.pet_text_2225), PetStringUtil.getString(R.string.pet_text_2226), PetStringUtil.getString(R.string.pet_text_2227), PetStringUtil.getString(R.string.pet_text_2228), PetStringUtil.getString(R.string.pet_text_2229), PetStringUtil.getString(R.string.pet_text_2230), PetStringUtil.getString(R.string.pet_text_2231), PetStringUtil.getString(R.string.pet_text_2232)};
		return noticeDesArray != null && type < noticeDesArray.length ? noticeDesArray[type] : "";
	}

	public void setNextTime(long nextTime) {
		this.nextTime = nextTime;
	}

	public long getNextTime() {
		// Starts from the raw value, so a ParseException still returns nextTime unchanged.
		long timestamp = nextTime;
		try {
			String timeString = TimeUtils.timeFormat3(nextTime);
			// SimpleDateFormat uses the default locale and time zone, so the result is midnight of
			// the parsed date in the device's zone. parse ignores any text after the date part.
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(timeString);
			timestamp = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timestamp;
	}

}
