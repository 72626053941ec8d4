/*
 * Null-tolerant string checks. Each compiled pattern is matched with matches(), so the whole
 * string must fit, not just a part of it. A null input makes every check false, except the two
 * emptiness tests, which return true.
 */
package callara.client.android.utils;

import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * Nothing else may surround the 11 digits: a leading +86, a space or a dash makes the match
     * fail, and so does a second digit of 0, 1 or 2.
     */
    private static final Pattern CHINA_MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private ValidationUtils() {
    }

    /**
     * Mainland China mobile number: 11 digits starting with 13..19.
     */
    public static boolean isChinaMobileNumberValidation(String number) {
        return number != null && CHINA_MOBILE.matcher(number).matches();
    }

    public static boolean isEmail(String email) {
        // Surrounding whitespace is trimmed before matching here, unlike isNumber and the phone
        // check, which reject any space.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * True for null or a string of only whitespace.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isEmptyContent(CharSequence text) {
        return text == null || isEmpty(text.toString());
    }

    /**
     * True for one or more decimal digits.
     */
    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text).matches();
    }

    /**
     * Passwords are 6 to 16 characters long.
     */
    public static boolean isPassword(String password) {
        return length(password, 6, 16);
    }

    public static boolean length(String text, int min, int max) {
        return text != null && text.length() >= min && text.length() <= max;
    }
}
