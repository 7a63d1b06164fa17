/*
 * Static string helpers for masking, truncating, zero-padding and testing numeric text; each
 * method stands alone and keeps no state.
 */
package com.bratatro.citygroup.utilitie.utils;

import android.text.TextUtils;

public class StringUtil {
    public static String hidePhoneMiddle(String phone) {
        if (TextUtils.isEmpty(phone))
            return "";
        // Keeps the first three characters and everything from index 7, so "13812345678" becomes
        // "138****5678"; input shorter than 7 characters makes substring throw.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static String getAliasFromToken(String token) {
        if (TextUtils.isEmpty(token))
            return "";
        // Needs at least 18 characters, or substring throws.
        return token.substring(0, 18);
    }

    public static String getNotNullZero(String s) {
        return s == null || s.isEmpty() ? "0" : s;
    }

    public static String getAddZeroString(String s) {
        // Pads only strings shorter than two characters: "7" becomes "07", "" becomes "0", and
        // null is returned as is.
        if (s != null && s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    public static boolean isNullOrZero(String value) {
        if (value == null || TextUtils.isEmpty(value))
            return true;
        try {
            // Text that does not parse falls through to false, so "abc" is not null-or-zero while
            // "0" and "-3" are.
            double result = Double.parseDouble(value);
            if (result <= 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isNullOrZero(String... values) {
        for (String value : values) {
            if (StringUtil.isNullOrZero(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param value str
     * @return null -> ""
     */
    public static String getNotNull(String value) {
        if (value == null)
            return "";
        else
            return value;
    }
}
