/*
 * Puts appid, userId and parentId into bizParam for action 81002. It then returns whatever the
 * base class buildBody makes of it.
 */
package com.obnorex.merge.http.request;

import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParentBindRequest extends BaseRequest {
    public String userId;
    public String parentId;

    public ParentBindRequest() {
        actionId = 81002;
    }

    @Override
    public final String buildBody() {
        JSONObject param = new JSONObject();
        try {
            param.put("appid", SdkInfo.appId);
            param.put("userId", userId);
            param.put("parentId", parentId);
            // Set only when all three puts succeed, so a failure leaves the earlier bizParam in
            // place.
            bizParam = param;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.buildBody();
    }
}
