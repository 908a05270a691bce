/*
 * Collects appid, channel, device identifiers, package name, version, userId and an optional code
 * into bizParam. It then hands off to the base class buildBody, so the envelope and any encoding
 * are decided there and not here.
 */
package com.obnorex.merge.http.request;

import android.text.TextUtils;

import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class InitRequest extends BaseRequest {
    public String code;

    public InitRequest() {
        actionId = 81000;
    }

    @Override
    public final String buildBody() {
        JSONObject param = new JSONObject();
        try {
            param.put("appid", SdkInfo.appId);
            param.put("channel", SdkInfo.channel);
            // TextUtils.isEmpty treats null and "" alike, so either one is replaced by the fixed
            // value and imei is never sent empty.
            param.put("imei", TextUtils.isEmpty(SdkInfo.imei) ? "123456" : SdkInfo.imei);
            param.put("imsi", SdkInfo.imsi);
            param.put("androidId", SdkInfo.androidId);
            param.put("pkg", SdkInfo.packageName);
            param.put("version", SdkInfo.version);
            // code is sent only when it is non-null and non-empty.
            if (!TextUtils.isEmpty(code))
                param.put("code", code);
            param.put("userId", SdkInfo.userId);
            bizParam = param;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base class must read bizParam, so the assignment above has to come first.
        return super.buildBody();
    }
}
