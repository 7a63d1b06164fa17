/*
 * Turns any failure from a network call into a ResponseThrowable carrying a numeric code and a
 * user-facing message. It checks, in order, for HTTP errors, server result-code errors, JSON or
 * parse errors, connection problems and SSL handshake failures; anything else gets the unknown
 * code. ResponseThrowable keeps the original throwable as its cause and returns errorMessage from
 * getMessage when it is set.
 */
package com.bratatro.citygroup.request;

import android.net.ParseException;

import com.alibaba.fastjson.JSONException;
import com.bratatro.citygroup.request.converter.CodeErrorException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.HttpException;

/**
 * 用于编写响应对象时，读取数据异常
 */
public class RetrofitException {

    /**
     * 未知错误
     */
    private static final int UNKNOWN = 1000;

    /**
     * 解析错误
     */
    private static final int PARSE_ERROR = 1001;

    /**
     * 网络错误
     */
    private static final int NETWORK_ERROR = 1002;

    /**
     * 协议错误
     */
    private static final int HTTP_ERROR = 1003;

    /**
     * 证书出错
     */
    private static final int SSL_ERROR = 1005;

    // 定义HTTP状态码
    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;


    /**
     * For example, a CodeErrorException with resultCode 400 yields code 400 and that exception's
     * own message. Server result codes therefore share the code field with the local 1000-range
     * codes.
     */
    public static ResponseThrowable retrofitException(Throwable e) {
        ResponseThrowable ex;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            ex = new ResponseThrowable(e, HTTP_ERROR);
            // The listed statuses and default share one branch, so every HTTP error gets the same
            // message and the code stays HTTP_ERROR. The status number remains only in the cause.
            switch (httpException.code()) {
                case UNAUTHORIZED:
                case FORBIDDEN:
                case NOT_FOUND:
                case REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case INTERNAL_SERVER_ERROR:
                case BAD_GATEWAY:
                case SERVICE_UNAVAILABLE:
                default:
                    ex.errorMessage = "网络错误";//均视为网络错误
                    break;
            }
        } else if (e instanceof CodeErrorException) {
            CodeErrorException codeErrorException = (CodeErrorException) e;
            ex = new ResponseThrowable(codeErrorException, codeErrorException.resultCode);
            ex.errorMessage = codeErrorException.getMessage();
        } else if (e instanceof JSONException
                || e instanceof ParseException) {
            // Both JSON and Android parse exceptions keep their own message text.
            ex = new ResponseThrowable(e, PARSE_ERROR);
            ex.errorMessage = e.getMessage();
        } else if (e instanceof ConnectException
                || e instanceof SocketTimeoutException
                || e instanceof UnknownHostException) {
            // Refused connections, socket timeouts and unresolved hosts all get the same
            // connection-failed message.
            ex = new ResponseThrowable(e, NETWORK_ERROR);
            ex.errorMessage = "连接失败";
        } else if (e instanceof SSLHandshakeException) {
            ex = new ResponseThrowable(e, SSL_ERROR);
            ex.errorMessage = "证书验证失败";
        } else {
            // Any throwable not matched above, including a null one, lands here.
            ex = new ResponseThrowable(e, UNKNOWN);
            ex.errorMessage = "未知错误";
        }
        return ex;
    }

    public static class ResponseThrowable extends Exception {
        public int code;
        public String errorMessage;

        public ResponseThrowable(Throwable throwable, int code) {
            super(throwable);
            this.code = code;
        }

        @Override
        public String getMessage() {
            // When no errorMessage has been assigned, this falls back to the Exception message,
            // which the cause constructor sets to the cause's toString.
            if (errorMessage == null) {
                return super.getMessage();
            } else {
                return errorMessage;
            }
        }
    }

    /**
     * Holds the same values as the private constants at the top, visible within the package for
     * comparing against ResponseThrowable.code.
     */
    class ERROR {
        /**
         * 未知错误
         */
        public static final int UNKNOWN = 1000;
        /**
         * 解析错误
         */
        public static final int PARSE_ERROR = 1001;
        /**
         * 网络错误
         */
        public static final int NETWORK_ERROR = 1002;
        /**
         * 协议出错
         */
        public static final int HTTP_ERROR = 1003;

        /**
         * 证书出错
         */
        public static final int SSL_ERROR = 1005;
    }

}
