/*
 * Formats timestamps and durations for display and derives calendar facts such as age, weekday and
 * zodiac index. Most methods read the device clock and default time zone through
 * Calendar.getInstance or System.currentTimeMillis, so results depend on when and where they run.
 * The duration formatters instead pin GMT so that an epoch offset prints as elapsed time. Some
 * patterns and suffixes come from string resources via PetStringUtil and so depend on
 * BaseApplication.app being set, while others build Chinese text directly.
 */
package dravidor.client.android.hardware.library.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import callara.client.android.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import dravidor.client.android.hardware.controller.R;

public class PetTimeUtils {

    /**
     * Spans in seconds. MONTH is fixed at 30 days and YEAR at 365, so relative labels ignore real
     * calendar lengths.
     */
    private static final long MINUTE = 60;
    private static final long HOUR = 3600;
    private static final long DAY = 86400;
    private static final long WEEK = 604800;
    private static final long MONTH = 2592000;
    private static final long YEAR = 31536000;

    /**
     * The pattern comes from the date_format_5 resource. Any failure, including an invalid
     * pattern, yields an empty string.
     */
    public static String timeFormat5(long dateMills) {
        String formatTime = "";
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dateMills);
            SimpleDateFormat sf = new SimpleDateFormat(PetStringUtil.getString(R.string.date_format_5));
            formatTime = sf.format(c.getTime());
        } catch (Exception e) {
        }
        return formatTime;
    }

    /**
     * Same as the resource-based formatters, but the caller supplies the pattern; time is epoch
     * milliseconds shown in the default zone.
     */
    public static String timeFormat(String format, long time){
    	String formatTime = "";
    	try {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			SimpleDateFormat sf = new SimpleDateFormat(format);
			formatTime = sf.format(c.getTime());
		} catch (Exception e) {
		}
    	return formatTime;
    }
    /**
     * Uses the date_format_6 resource pattern and is otherwise identical to timeFormat5.
     */
    public static String timeFormat6(long dateMills) {
        String formatTime = "";
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dateMills);
            SimpleDateFormat sf = new SimpleDateFormat(PetStringUtil.getString(R.string.date_format_6));
            formatTime = sf.format(c.getTime());
        } catch (Exception e) {
        }
        return formatTime;
    }

    /**
     * Renders a count of seconds as zero-padded HH:MM:SS. Hours are not wrapped at 24, so 3725
     * gives 01:02:05 and 90000 gives 25:00:00. Zero or negative input gives 00:00:00.
     */
    public static String timeFormat8(int sec) {
        String formatTime = null;
        if (sec > 0) {
            long hour = sec / HOUR;
            long min = (sec % HOUR) / MINUTE;
            long second = (sec % HOUR) % MINUTE;
            String hourstr = null;
            if (hour < 10) {
                hourstr = "0" + hour;
            } else {
                hourstr = String.valueOf(hour);
            }
            String minstr = null;
            if (min < 10) {
                minstr = "0" + min;
            } else {
                minstr = String.valueOf(min);
            }
            String secstr = null;
            if (second < 10) {
                secstr = "0" + second;
            } else {
                secstr = String.valueOf(second);
            }
            formatTime = hourstr + ":" + minstr + ":" + secstr;
        } else {
            formatTime = "00:00:00";
        }
        return formatTime;
    }
    /**
     * Builds a relative label from the gap between now and time, in whole seconds, choosing the
     * first band the gap falls under. A future time gives a negative gap and so the right_now
     * label.
     */
    public static String timeFormat(long time) {
        String ret = "";
        long time2 = System.currentTimeMillis();
        long second = (time2 - time) / 1000;
        if (second < MINUTE) {
            ret = PetStringUtil.getString(R.string.right_now);
        } else if (second < HOUR) {
            long minute = second / 60;
            ret = minute + PetStringUtil.getString(R.string.m_ago);
        } else if (second < DAY) {
            long hour = second / HOUR;
            ret = hour + PetStringUtil.getString(R.string.h_ago);
        } else if (second < WEEK) {
            long day = second / DAY;
            ret = day + PetStringUtil.getString(R.string.d_ago);
        } else if (second < MONTH) {
            long week = second / WEEK;
            if (week >= 4) {
                ret = PetStringUtil.getString(R.string.a_month_ago);
            } else {
                ret = week + PetStringUtil.getString(R.string.week_ago);
            }
        } else if (second < YEAR) {
            // From 30 days up to 365 the count is whole 30-day months, so 59 days still reads as
            // 1.
            long month = second / MONTH;
            ret = month + PetStringUtil.getString(R.string.month_agp);
        } else {
            long year = second / YEAR;
            ret = year + PetStringUtil.getString(R.string.year_ago);
        }
        return ret;
    }

    /**
     * Maps today's Calendar weekday to its Chinese name, Sunday through Saturday. DAY_OF_WEEK
     * always falls on one of the seven cases.
     */
    public static String getWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int day = cal.get(Calendar.DAY_OF_WEEK);
        String week = "";
        switch (day) {
            case Calendar.SUNDAY:
                week = "星期日";
                break;
            case Calendar.MONDAY:
                week = "星期一";
                break;
            case Calendar.TUESDAY:
                week = "星期二";
                break;
            case Calendar.WEDNESDAY:
                week = "星期三";
                break;
            case Calendar.THURSDAY:
                week = "星期四";
                break;
            case Calendar.FRIDAY:
                week = "星期五";
                break;
            case Calendar.SATURDAY:
                week = "星期六";
                break;
        }
        return week;
    }

    /**
     * Reads the system TIME_12_24 setting. A null or empty value counts as 12-hour, and only the
     * exact value 24 counts as 24-hour.
     */
    public static boolean isTime24(Context c) {
        String timeFormat = Settings.System.getString(c.getContentResolver(),
                Settings.System.TIME_12_24);

        return TextUtils.isEmpty(timeFormat) ? false : timeFormat.equals("24");
    }

    /**
     * Formats a message time for chat lists. It shows the time of day alone for today and adds a
     * yesterday prefix for the previous day of the same month. Earlier dates this year get month
     * and day, and other years get full year, month and day.
     */
    public static String timeFormatToChat(Context c, long time) {
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(time);
        int hour = tempCalendar.get(Calendar.HOUR_OF_DAY);
        int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
        int month = tempCalendar.get(Calendar.MONTH);
        int year = tempCalendar.get(Calendar.YEAR);
        int minute = tempCalendar.get(Calendar.MINUTE);
        String str_hour = "";
        if (PetTimeUtils.isTime24(c)) {
            if (hour < 10) {
                str_hour = "0" + hour;
            } else {
                str_hour = "" + hour;
            }
        } else {
            // 12-hour mode prefixes morning or afternoon in Chinese. Hours 0 to 12 keep their
            // number, and later hours subtract 12 with a leading zero below 22, so 15 becomes
            // afternoon 03 and 23 becomes afternoon 11.
            if (hour < 10) {
                str_hour = "上午0" + hour;
            } else if (hour <= 12) {
                str_hour = "上午" + hour;
            } else if (hour < 22) {
                str_hour = "下午0" + (hour - 12);
            } else {
                str_hour = "下午" + (hour - 12);
            }
        }
        String str_min = "";
        if (minute < 10) {
            str_min = "0" + minute;
        } else {
            str_min = "" + minute;
        }
        String timeformat;
        if (Calendar.getInstance().get(Calendar.YEAR) == year) {
            if (Calendar.getInstance().get(Calendar.MONTH) == month) {
                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day) {
                    timeformat = str_hour + ":" + str_min;
                } else if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day + 1) {
                    timeformat = "昨天" + " " + str_hour + ":" + str_min;
                } else {
                    // Calendar.MONTH is zero-based, hence month + 1. Both operands on the left are
                    // ints, so the addition happens before concatenation.
                    timeformat = month + 1 + "月" + day + "日" + " " + str_hour + ":" + str_min;
                }
            } else {
                timeformat = month + 1 + "月" + day + "日" + " " + str_hour + ":" + str_min;
            }
        } else {
            timeformat = year + "年" + (month + 1) + "月" + day + "日" + " " + str_hour + ":" + str_min;
        }
        return timeformat;
    }

    /**
     * Turns a birth timestamp into a Chinese age label. It gives whole years once at least one
     * birthday has passed, otherwise whole months with a floor of one month. A zero timestamp and
     * a future birth date both give one month.
     */
    public static String getPetAge(long time) {
        String birth2str = "";
        if (time == 0) {
            birth2str = 1 + "个月";
        } else {
            Calendar calendar = Calendar.getInstance();
            int year_now = calendar.get(Calendar.YEAR);
            int month_now = calendar.get(Calendar.MONTH);
            int day_now = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(time);
            int year_birth = calendar.get(Calendar.YEAR);
            int month_birth = calendar.get(Calendar.MONTH);
            int day_birth = calendar.get(Calendar.DAY_OF_MONTH);
            // Raw year, month and day differences; the year drops by one below when this year's
            // birthday is still ahead.
            int year = year_now - year_birth;
            int month = month_now - month_birth;
            int day = day_now - day_birth;
            if(month_now < month_birth){//没过生日
                year = year-1;
            }else if(month_now == month_birth){
                if(day<0){//没过生日
                    year = year-1;
                }
            }
            if (year < 0) {
                birth2str = 1 + "个月";
            } else if (year == 0) {
                // In the first year, a day of month not yet reached costs a month, and a negative
                // month wraps by 12. For example, birth at month index 10 day 20 checked at month
                // index 1 day 5 of the next year gives -9, then -10, then 2 months.
                if (day < 0) {
                    month = month - 1;
                }
                if (month < 0) {
                    month = month + 12;
                }
                if (month <= 0) {
                    birth2str = 1 + "个月";
                } else {
                    birth2str = month + "个月";
                }
            } else {
                birth2str = year + "岁";
            }
        }
        return birth2str;
    }
    /**
     * Takes seconds and scales them to milliseconds for SimpleDateFormat, so 125 prints 02:05. The
     * hour field appears only above 3600. GMT keeps the local offset from shifting the epoch-based
     * value.
     */
    public static String getPlayTime(long time){
    	boolean isMoreThanAnHour = false;
    	if(time>3600){
    		isMoreThanAnHour = true;
    	}
    	String patternString = isMoreThanAnHour ? "HH:mm:ss" : "mm:ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(patternString);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(time*1000);
    }
    
    /**
     * Same as getPlayTime but takes milliseconds, so the hour threshold is 3,600,000.
     */
    public static String getVideoTimeString(long time) {
		boolean isMoreThanAnHour = false;
		if (time > 1 * 60 * 60 * 1000) {
			isMoreThanAnHour = true;
		}
		String patternString = isMoreThanAnHour ? "HH:mm:ss" : "mm:ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(patternString);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(time);
	}

    /**
     * Night runs from 18:00 through 05:59 local time.
     */
    public static boolean isNight() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour < 6 || hour >= 18) {
            return true;
        }
        return false;
    }

    /**
     * True from 23:00 through 08:59, since hour 8 is included.
     */
    public static boolean isHarassTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour <= 8 || hour >= 23) {
            return true;
        }
        return false;
    }

    /**
     * Extracts year, month and day with TimeUtils and passes only those three to getMillsFromDate,
     * so the time of day in timeMills cannot affect the result.
     */
    public static long getDayMills(long timeMills) {
        return TimeUtils.getMillsFromDate(TimeUtils.getYear(timeMills), TimeUtils.getMonth(timeMills),
                TimeUtils.getDay(timeMills));
    }

    /**
     * Formats as month.day with a one-based month and no padding, so the seventh day of the third
     * month gives 3.7. The overload below does the same for the current date.
     */
    public static String getMonthAndDate(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        String time = month + "." + date;
        return time;
    }

    public static String getMonthAndDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int month = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DAY_OF_MONTH);
        String time = month + "." + date;
        return time;
    }
    
    /**
     * Formats as year-MM-dd with month and day padded to two digits, in the default time zone.
     */
    public static String timeFormatSquareRank(long time) {
		String timeformat = "";
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.setTimeInMillis(time);
		int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
		int month = tempCalendar.get(Calendar.MONTH);
		int year = tempCalendar.get(Calendar.YEAR);
		String str_day = "";
		if (day < 10) {
			str_day = "0"+day;
		} else {
			str_day = ""+day;
		}
		String str_month = "";
		if(month+1<10){
			str_month = "0"+(month+1);
		}else{
			str_month = ""+(month+1);
		}
		timeformat = year + "-" + str_month + "-" + str_day;
		return timeformat;
	}
    /**
     * Same birthday rule as getPetAge, but returns a number. A zero timestamp gives 0; otherwise
     * the result is whole years with a floor of one, so a future birth date or one within the last
     * year gives 1.
     */
    public static int getUserAge(long time) {
        int age = 0;
        if (time != 0) {
            Calendar calendar = Calendar.getInstance();
            int year_now = calendar.get(Calendar.YEAR);
            int month_now = calendar.get(Calendar.MONTH);
            int day_now = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(time);
            int year_birth = calendar.get(Calendar.YEAR);
            int month_birth = calendar.get(Calendar.MONTH);
            int day_birth = calendar.get(Calendar.DAY_OF_MONTH);
            age = year_now - year_birth;
            int day = day_now - day_birth;
            if(month_now < month_birth){//没过生日
                age = age-1;
            }else if(month_now == month_birth){
                if(day<0){//没过生日
                    age = age-1;
                }
            }
            if (age <= 0) {
                age = 1;
            }
        }
        return age;
    }
    
    /**
     * Expects a one-based month and returns a sign index from 1 to 12; each month's cutoff day
     * starts the next sign. For example, month 3 day 21 gives 3 and day 20 gives 2. A month
     * outside 1 to 12 returns 0, and date is not range-checked.
     */
    public static int getHoroscope(int month, int date){
		int horoscope = 0;
		switch (month){
			case 1:
				//1月
				if(date < 20){
					horoscope = 12;//Capricorn摩羯座
				}else{
					horoscope = 1;//Aquarius水瓶座
				}
				break;
			case 2:
				//2月
				if(date < 19){
					horoscope = 1;//Aquarius水瓶座
				}else{
					horoscope = 2;//Pisces双鱼座
				}
				break;
			case 3:
				//3月
				if(date < 21){
					horoscope = 2;//Pisces双鱼座
				}else{
					horoscope = 3;//Aries白羊座
				}
				break;
			case 4:
				//4月
				if(date < 20){
					horoscope = 3;//Aries白羊座
				}else{
					horoscope = 4;//Taurus金牛座
				}
				break;
			case 5:
				//5月
				if(date < 21){
					horoscope = 4;//Taurus金牛座
				}else{
					horoscope = 5;//Gemini双子座
				}
				break;
			case 6:
				//6月
				if(date < 22){
					horoscope = 5;//Gemini双子座
				}else{
					horoscope = 6;//Cancer巨蟹座
				}
				break;
			case 7:
				//7月
				if(date < 23){
					horoscope = 6;//Cancer巨蟹座
				}else{
					horoscope = 7;//Leo狮子座
				}
				break;
			case 8:
				//8月
				if(date < 23){
					horoscope = 7;//Leo狮子座
				}else{
					horoscope = 8;//Virgo处女座
				}
				break;
			case 9:
				//9月
				if(date<23){
					horoscope = 8;//Virgo处女座
				}else{
					horoscope = 9;//Libra天秤座
				}
				break;
			case 10:
				//10月
				if(date < 24){
					horoscope = 9;//Libra天秤座
				}else{
					horoscope = 10;//Scorpio天蝎座
				}
				break;
			case 11:
				//11月
				if(date < 23){
					horoscope = 10;//Scorpio天蝎座
				}else{
					horoscope = 11;//Sagittarius射手座
				}
				break;
			case 12:
				//12月
				if(date < 22){
					horoscope = 11;//Sagittarius射手座
				}else{
					horoscope = 12;//Capricorn摩羯座
				}
				break;
		}
		return horoscope;
	}
}
