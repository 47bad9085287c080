/*
 * Builds the JSON strings that native code passes back to script callbacks, each with a success
 * flag, a message and a data value.
 */
package com.solrotra.cloud.office.busi.smartlink.bridge;

import com.alibaba.fastjson.JSONObject;

/**
 * The response handed to script callbacks: a JSON string {"success", "msg", "data"}.
 */
public class RSP {

    public static String baseSuccessRsp(Object data) {
        return rsp(true, "success", data);
    }

    public static String baseFailedRsp(String msg) {
        // Failure answers carry no payload. For example, baseFailedRsp("timeout") gives success
        // false, msg "timeout" and a null data.
        return rsp(false, msg, null);
    }

    private static String rsp(boolean success, String msg, Object data) {
        JSONObject rsp = new JSONObject();
        rsp.put("success", success);
        rsp.put("msg", msg);
        rsp.put("data", data);
        return rsp.toJSONString();
    }
}
