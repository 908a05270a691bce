/*
 * Sends one request as a JSON POST to SdkInfo.serverUrl with 10-second connect and read timeouts,
 * and reports success as a boolean. The static retrying flag only changes the log prefix.
 */
package com.obnorex.merge.http;

import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a request's body to the backend at SdkInfo.serverUrl. A send succeeds when the backend
 * answers HTTP 200 with "code": 0.
 */
public class NetworkGate {
    /**
     * Static, so the last NetworkGate constructed sets it for every send in the process.
     */
    public static boolean retrying;

    public NetworkGate(boolean retrying) {
        NetworkGate.retrying = retrying;
    }

    public static boolean send(BaseRequest request) {
        try {
            String body = request.buildBody();
            LogInfo.debug((retrying ? "retry " : "send ") + request.actionId);
            HttpURLConnection conn = (HttpURLConnection) new URL(SdkInfo.serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, is a failure, and the body is
            // not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    answer.write(buf, 0, n);
                }
            }
            // A missing code reads as -1 and fails, so only an explicit 0 succeeds: {"code": 0} is
            // true, {"code": 3} is false.
            return new JSONObject(answer.toString("UTF-8")).optInt("code", -1) == 0;
        } catch (Exception e) {
            // Connection, I/O and JSON errors all end here as false.
            LogInfo.debug("send failed: " + e);
            return false;
        }
    }
}
