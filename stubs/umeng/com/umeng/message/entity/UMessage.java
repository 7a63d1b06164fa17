// Stands in for Umeng push's UMessage (com.umeng.message.entity): one push message.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    /** The app's own payload, or null when the message has none. */
    public String custom;

    /** Reads "custom" from the message's "body" object, or else from the top level. */
    public UMessage(JSONObject json) {
        JSONObject body = json.optJSONObject("body");
        JSONObject source = body != null && body.has("custom") ? body : json;
        custom = source.isNull("custom") ? null : source.optString("custom");
    }
}
