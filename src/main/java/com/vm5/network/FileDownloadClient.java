package com.vm5.network;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

/**
 * Downloads the resource pack and the ad images into files.
 */
public class FileDownloadClient {

    private static final AsyncHttpClient asyncClient = new AsyncHttpClient();
    private static final AsyncHttpClient syncClient = new SyncHttpClient();

    /**
     * Download url into the handler's file. On a thread with a Looper the download runs in the
     * background; on one without (the ad request's thread) it runs on that thread.
     */
    public static void get(String url, FileAsyncHttpResponseHandler handler) {
        (Looper.myLooper() != null ? asyncClient : syncClient).get(url, handler);
    }
}
