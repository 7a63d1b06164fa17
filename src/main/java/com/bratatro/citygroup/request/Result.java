/*
 * Base response fields from the server, with a check that treats code 200, or any code the caller
 * lists, as success.
 */
package com.bratatro.citygroup.request;

public class Result {

    public static int REQUEST_SUCCESS = 200;
    public static int FUTILITY_DATA_ERROR = 399;
    public static int USER_TOKEN_ERROR = 400;


    public int resultCode;
    public String resultMessage;
    public long systemTime;

    public boolean isSuccess(int... validCode) {
        if (this.resultCode == REQUEST_SUCCESS) return true;
        return isContains(validCode);
    }

    public boolean isContains(int... validCode) {
        // An explicit null argument returns false. isSuccess() with no arguments passes an empty
        // array, so only 200 counts.
        if (validCode == null) return false;
        for (int i = 0; i < validCode.length; i++) {
            if (this.resultCode == validCode[i]) return true;
        }
        return false;
    }

    public Result getResult() {
        return this;
    }


}
