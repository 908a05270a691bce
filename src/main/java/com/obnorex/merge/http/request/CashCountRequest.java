/*
 * Builds the body for action 82006, carrying userId, count and cash for appid. The plain biz JSON
 * is logged and then sent as one data string. That string is the Base64 form of
 * KeyGenerator.encryptKey applied to a fresh key, followed directly by AesCipher.encrypt of the
 * biz JSON under that same key.
 */
package com.obnorex.merge.http.request;

import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.util.AesCipher;
import com.obnorex.merge.util.Base64Util;
import com.obnorex.merge.util.KeyGenerator;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class CashCountRequest extends BaseRequest {
    public String userId;
    public int count;
    public float cash;

    public CashCountRequest() {
        actionId = 82006;
    }

    @Override
    public final String buildBody() {
        JSONObject param = new JSONObject();
        try {
            param.put("appid", SdkInfo.appId);
            param.put("userId", userId);
            param.put("count", count);
            // Going through Float.toString keeps the decimal the float prints as, so 0.1f is sent
            // as 0.1 and not as the widened 0.10000000149011612. A NaN cash makes put throw, and
            // bizParam then keeps its earlier value.
            param.put("cash", Double.parseDouble(Float.toString(cash)));
            bizParam = param;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("actionId", actionId);
            // If bizParam is still null, the envelope carries only actionId.
            if (bizParam != null) {
                LogInfo.debug("data:" + bizParam.toString());
                String aesKey = KeyGenerator.generateKey();
                String encData = AesCipher.encrypt(aesKey, bizParam.toString());
                JSONObject dataJson = new JSONObject();
                dataJson.put("data", Base64Util.encode(KeyGenerator.encryptKey(aesKey)) + encData);
                requestParam.put("biz", dataJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam.toString();
    }
}
