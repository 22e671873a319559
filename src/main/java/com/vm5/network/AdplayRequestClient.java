package com.vm5.network;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.vm5.adplay.Constants;
import com.vm5.utils.AdLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests an ad (a trial VM) from the AdPlay server.
 */
public class AdplayRequestClient {

    private static final String LOG_TAG = "AdplayRequestClient";
    private static final String URL = (Constants.ENABLE_HTTPS ? "https" : "http") + "://adplay.example/v2/ad";

    /**
     * Request an ad. The caller's thread has no Looper, so the request runs on it synchronously.
     *
     * @param mock
     *            Ask for the mock ad
     * @param handler
     *            Gets the ad JSON, or the error JSON with its "message"
     */
    public static void request(boolean mock, Context context, String userId, String appKey, String adId,
            String uniqueId, String sessionId, JsonHttpResponseHandler handler) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("ad_id", adId);
        params.put("unique_id", uniqueId);
        params.put("session_id", sessionId);
        params.put("sdk_version", Constants.ADPLAY_SDK_VERSION);
        params.put("timestamp", timestamp);
        params.put("signature", sign(appKey, userId + adId + uniqueId + sessionId + timestamp));
        if (mock) {
            params.put("mock", "1");
        }
        AdLog.d(LOG_TAG, "request: " + URL + "?" + params);
        new SyncHttpClient().get(context, URL, params, handler);
    }

    /**
     * Sig-v1: hex HMAC-SHA256 of the request's ids and time, keyed with the app key.
     */
    private static String sign(String appKey, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "sign failed: " + e);
            return null;
        }
    }
}
