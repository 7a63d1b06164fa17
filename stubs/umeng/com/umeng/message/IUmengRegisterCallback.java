// Stands in for Umeng push's IUmengRegisterCallback (com.umeng.message): the device registration result.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
