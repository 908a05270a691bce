/*
 * Builds the body for action 82008 from appid and the caller-set userId. The biz object is wrapped
 * in plain form next to actionId and turned into a JSON string here, without calling the base
 * class buildBody.
 */
package com.obnorex.merge.http.request;

import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountInfoRequest extends BaseRequest {
    public String userId;

    public AccountInfoRequest() {
        actionId = 82008;
    }

    @Override
    public final String buildBody() {
        JSONObject param = new JSONObject();
        try {
            param.put("appid", SdkInfo.appId);
            // A null userId leaves the key out, because org.json put with a null value removes the
            // mapping instead of storing null.
            param.put("userId", userId);
            bizParam = param;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("actionId", actionId);
            requestParam.put("biz", bizParam);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam.toString();
    }
}
