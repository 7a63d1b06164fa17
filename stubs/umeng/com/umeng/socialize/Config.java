// Stands in for Umeng share's Config (com.umeng.socialize): share switches; unused without the platforms.
package com.umeng.socialize;

public final class Config {

    private Config() {
    }

    /** Would send mini-program shares to the test version. */
    public static void setMiniTest() {
    }
}
