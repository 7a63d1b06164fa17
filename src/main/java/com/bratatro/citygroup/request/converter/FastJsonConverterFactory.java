package com.bratatro.citygroup.request.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bratatro.citygroup.request.Result;
import com.github.carecluse.superutil.CacheDoubleUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads the server envelope {resultCode, resultMessage, systemTime, data} with fastjson and
 * writes request bodies as JSON. Raw bodies and multipart parts are left to Retrofit's own
 * converters.
 */
public class FastJsonConverterFactory extends Converter.Factory {

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    public static FastJsonConverterFactory create() {
        return new FastJsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(type) == ResponseBody.class) {
            return null;
        }
        return body -> {
            try {
                JSONObject envelope = JSON.parseObject(body.string());
                Result result = envelope.toJavaObject(Result.class);
                // Server time minus local time, read back by SystemTimeUtil.
                if (result.systemTime > 0) {
                    CacheDoubleUtils.getInstance().put("system_time", Long.valueOf(result.systemTime - System.currentTimeMillis()));
                }
                if (result.resultCode != Result.REQUEST_SUCCESS) {
                    throw new CodeErrorException(result);
                }
                if (getRawType(type) == Result.class) {
                    return result;
                }
                // Objects and arrays come back as JSON text, a string payload as itself.
                String data = envelope.getString("data");
                return type == String.class ? data : JSON.parseObject(data, type);
            } finally {
                body.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        Class<?> rawType = getRawType(type);
        if (RequestBody.class.isAssignableFrom(rawType) || rawType == MultipartBody.Part.class) {
            return null;
        }
        return value -> RequestBody.create(MEDIA_TYPE, JSON.toJSONBytes(value));
    }
}
