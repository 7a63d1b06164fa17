// Stands in for superutil's EncryptUtils: upper-case hex MD5, handed on to utilcode's EncryptUtils.
package com.github.carecluse.superutil;

public final class EncryptUtils {

    private EncryptUtils() {
    }

    public static String encryptMD5ToString(String data) {
        return com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString(data);
    }
}
