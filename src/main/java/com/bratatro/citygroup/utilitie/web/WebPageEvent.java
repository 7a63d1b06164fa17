package com.bratatro.citygroup.utilitie.web;

import com.alibaba.fastjson.JSONObject;
import com.github.carecluse.superutil.JsonUtils;
import com.just.agentweb.AgentWeb;

public class WebPageEvent {
    public String type;
    public String params;
    public String callback;
    public AgentWeb webView;

    /**
     * Reads the "type", "callback" and "params" keys; a missing key leaves its field null, and
     * webView is never set here. Text that is not a JSON object gives null.
     */
    public static WebPageEvent parseWebPageData(String data) {
        WebPageEvent event = new WebPageEvent();
        JSONObject object;
        try {
            object = JsonUtils.parseObject(data);
        } catch (RuntimeException notAnObject) {
            return null;
        }
        if (object == null) {
            return null;
        }
        event.type  = object.getString("type");
        event.callback  = object.getString("callback");
        event.params  = object.getString("params");
        return event;
    }
}
