/*
 * Base of the gate's requests: subclasses set actionId and bizParam, and buildBody serializes them
 * into the POST body.
 */
package com.obnorex.merge.http.base;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
    public int actionId;
    public JSONObject bizParam;

    /** The plain form: {"actionId": actionId, "biz": bizParam}. */
    public String buildBody() {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("actionId", actionId);
            // With bizParam null, org.json removes the key, so the body is just {"actionId": 7}.
            requestParam.put("biz", bizParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestParam.toString();
    }
}
