/*
 * Small string helpers: an emptiness test, an MD5 hex digest, first-letter capitalization, and the
 * current date and time as text. Only capitalize builds on another helper, isNullOrEmpty.
 */
package com.greedygame.android.utilities;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.greedygame.android.logger.Logger;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Returns the lowercase hex MD5 of the string, padded to 32 characters.
     */
    public static String getMd5Hash(String string) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so non-ASCII input can hash
            // differently under another default, and a null argument throws NullPointerException.
            byte[] messageDigest = md.digest(string.getBytes());
            // Signum 1 reads the digest as a non-negative number. toString(16) then drops leading
            // zeros, so a digest whose first byte is 0x0a gives 31 digits and the loop adds one 0.
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);
            while (md5.length() < 32)
                md5 = "0" + md5;
            result = md5;
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger().e("[12.0.1] MD5", e);
        }
        // Stays null when the MD5 algorithm is unavailable.
        return result;
    }

    /**
     * Capitalizes the first character. Null or empty input gives "".
     */
    public static String capitalize(String string) {
        if (isNullOrEmpty(string)) {
            return "";
        }
        char first = string.charAt(0);
        if (Character.isUpperCase(first)) {
            return string;
        }
        // For example, "game" becomes "Game". A first character with no uppercase form, such as a
        // digit, stays as it is and the string is rebuilt unchanged.
        return Character.toUpperCase(first) + string.substring(1);
    }

    public static String getSimpleDate() {
        // Eight digits: year, month and day of the current date in the default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String getEpoch() {
        // Milliseconds since the epoch, not seconds, as decimal text.
        return Long.toString(System.currentTimeMillis());
    }
}
