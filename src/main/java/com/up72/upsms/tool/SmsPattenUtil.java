/*
 * Checks a comma-separated list of numbers, each a 1 followed by ten digits, and throws a checked
 * Exception on null or mismatch.
 */
package com.up72.upsms.tool;

import java.util.regex.Pattern;

public class SmsPattenUtil {

    public static Pattern mobilesPattern = Pattern.compile("1\\d{10}(,1\\d{10})*");

    public static void checkMobile(String mobiles) throws Exception {
        String msg = "手机号不符合要求：以1开头，11位数字，各手机号之间以逗号分隔";
        if (mobiles == null) {
            throw new Exception(msg);
        }
        // matches() requires the whole string to fit, so "13800000000, 13900000000" fails because
        // of the space.
        if (!mobilesPattern.matcher(mobiles).matches()) {
            throw new Exception(msg);
        }
    }

}
