/*
 * Checks whether text has the form accepted for overseas mobile numbers.
 */
package callara.client.android.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUtils {
    
    private PhoneNumberUtils() {  
    }
    
    /**
     * 是否是海外手机
     */
    public static boolean isOverseasMobileNumberValidation(CharSequence mobileNumber) {
        // Null or empty input is rejected before the regex runs.
        if (TextUtils.isEmpty(mobileNumber)) {
            return false;
        }
        // matches() needs the whole input to be 5 to 20 digits. "12345" passes, while "1234" and
        // "+12345" fail.
        Pattern p = Pattern.compile("\\d{5,20}");
        Matcher m = p.matcher(mobileNumber);
        return m.matches();
    }
    
}
