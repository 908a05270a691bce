/*
 * Puts appid and userId into bizParam for action 81004. The base class buildBody then builds the
 * returned string from that field.
 */
package com.obnorex.merge.http.request;

import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParentInfoRequest extends BaseRequest {
    public String userId;

    public ParentInfoRequest() {
        actionId = 81004;
    }

    @Override
    public final String buildBody() {
        JSONObject param = new JSONObject();
        try {
            param.put("appid", SdkInfo.appId);
            param.put("userId", userId);
            bizParam = param;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Depends on bizParam having been assigned in the try block above.
        return super.buildBody();
    }
}
