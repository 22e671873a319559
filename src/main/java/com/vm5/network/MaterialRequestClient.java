package com.vm5.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vm5.adplay.Constants;

/**
 * Asks the AdPlay server for the latest common resource pack: its material_version and pack_url.
 */
public class MaterialRequestClient {

    private static final String URL = (Constants.ENABLE_HTTPS ? "https" : "http") + "://adplay.example/v2/material";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Get the material version and pack url. Call it on a thread with a Looper.
     */
    public static void get(JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams("version", Constants.ADPLAY_SDK_MATERIAL_VERSION);
        client.get(URL, params, handler);
    }
}
