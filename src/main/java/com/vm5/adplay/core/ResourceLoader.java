package com.vm5.adplay.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.vm5.adplay.Constants;
import com.vm5.utils.AdLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages all network requests related to resources.
 */
public class ResourceLoader {
    
    /** Logtag */
    public static final String TAG = "ResourceLoader";
    
    /**
     * Used only for retrying the common resource package. Ad resource failures are reported, not
     * retried here.
     */
    private static final int DEFAULT_RETRY_MS = 3000;

    // outside service
    private ResourceManager resourceManager;
    /**
     * One flag per resource ID of the current ad load. It is reset by every non-empty
     * loadAdResources call, and each flag becomes true only on a loaded message.
     */
    private HashMap<Integer, Boolean> readyStates;

    // call back
    private Handler callbackHandler;

    private HashMap<Integer, String> resourceUrls;
    private Context context;
    
    // Default duration to retry when downloading is not available temporarily.
    private int retryDuration = DEFAULT_RETRY_MS;
    
    /**
     * Field initializers run before the constructor body, so this exists when it is passed to
     * ResourceManager. A no-argument Handler binds to the creating thread's Looper, so the loader
     * must be built on a Looper thread.
     */
    private LoaderHandler handler = new LoaderHandler(this);
    
    
    /**
     * Handles all messages for ResourceLoader to manage download process.
     */
    private static class LoaderHandler extends Handler {
        
        /**
         * Weak, so a pending delayed retry does not keep the loader alive. Messages arriving after
         * collection are dropped.
         */
        private final WeakReference<ResourceLoader> loaderRef;
        
        public LoaderHandler(ResourceLoader loader) {
            loaderRef = new WeakReference<ResourceLoader>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            ResourceLoader loader = loaderRef.get();
            if (loader != null) {
                loader.dispatchMessage(msg);
            }
        }
    }
    
    /**
     * Load related resources which is managed by ResourceLoader.
     * @param context The context where this class belongs to.
     * @param callbackHandler The handler to receive callback messages when 
     * downloading activity is done.
     */
    public ResourceLoader(Context context, Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
        this.context = context;
        this.resourceManager = new ResourceManager(context, handler);
        readyStates = new HashMap<Integer, Boolean>();
    }
    
    /**
     * Start to load the common resources.
     */
    public void loadCommonResources() {
        resourceManager.initCommonResource();
    }
    
    /**
     * Start to load advertisement resources with the specified URLs.
     * @param urls Urls used to locate resources.
     */
    public void loadAdResources(HashMap<Integer, String> urls) {
        // Leaves the previous readyStates and URLs untouched and sends no ready message.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        
        readyStates.clear();
        // Kept so that scheduleDownload can look up a URL by ID later.
        resourceUrls = urls;
        
        // Every ID is marked pending before any fetch starts. Otherwise, a completion handled
        // between fetches could find only part of the set and report all ready too early.
        for (Map.Entry<Integer, String> entry : urls.entrySet()) {
            final int resId = entry.getKey();
            
            readyStates.put(resId, false);
        }
        
        for (Map.Entry<Integer, String> entry : urls.entrySet()) {
            final int resId = entry.getKey();
            final String resUrl = entry.getValue();
            
            resourceManager.fetchResource(context, 
                                          resUrl, 
                                          resId, 
                                          null, 
                                          resourceManager.idToName(resId));
        }
        
    }
    
    /**
     * Set retry time period. Once downloading attempt failed, wait period until 
     * next downloading automatically. 
     * @param retryDuration The retry time period in ms.
     */
    public void setRetryDuration(int retryDuration) {
        // Zero or negative values are ignored and the previous duration is kept.
        if (retryDuration > 0) {
            this.retryDuration = retryDuration;
        }
    }
    
    /**
     * @return the resourceManager which could provide resources related API.
     */
    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    /**
     * Check whether all necessary resources activities are all done.
     * @return true if all resources are downloaded successfully. 
     */
    private boolean isAllResourcesReady() {
        // An empty map counts as all ready.
        for (Map.Entry<Integer, Boolean> entry : readyStates.entrySet()) {
            if (! entry.getValue()) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Invoke after each resource downloading finish. If all resources 
     * downloading are all done, inform caller.
     */
    private void notifyAdResourcesReady() {
        // Runs on every loaded message. A repeated loaded message after everything is ready sends
        // MSG_AD_RESOURCE_READY again.
        if (isAllResourcesReady()) {
            AdLog.i(TAG, "Ad resources are all ready: " + readyStates.size());
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(Constants.MSG_AD_RESOURCE_READY);
            }
        }
    }
    
    /**
     * Invoked once common resources downloading are done.
     */
    private void notifyCommonResourceReady() {
        AdLog.i(TAG, "onCommonResourceReady");
        
        if (callbackHandler != null) {
            callbackHandler.sendEmptyMessage(Constants.MSG_COMMON_RESOURCE_READY);
        }
    }
    
    /**
     * Try to schedule next downloading.
     * @param resId The ID of resource which will be downloaded.
     */
    private void scheduleDownload(int resId) {
        AdLog.d(TAG, "scheduleNextDownload " + resId);
        
        // The package resource has no entry in resourceUrls and is reloaded through the common
        // path.
        if (resId == ResourceManager.RESOURCE_PACKAGE_RESOURCE_ID) {
            loadCommonResources();
            return;
        }
        
        String resUrl = resourceUrls.get(resId);
        
        if (resUrl == null) {
            AdLog.e(TAG, "scheduleNextDownload not such resId:" + resId);
        }
        
        resourceManager.fetchResource(context, 
                                      resUrl, 
                                      resId, 
                                      null, 
                                      resourceManager.idToName(resId)
                                      );
    }

    private void dispatchMessage(Message msg) {
        switch(msg.what) {
 
        case Constants.MSG_COMMON_RESOURCE_LOADED:
            notifyCommonResourceReady();
            break;

        case Constants.MSG_RESOURCE_LOADED:
            final int resIdReady = msg.arg1;
            // arg1 carries the resource ID. An ID not in the current set is added as ready.
            readyStates.put(resIdReady, true);
            notifyAdResourcesReady();
            break;
        
        case Constants.MSG_RESOURCE_LOADED_FAILED:
            final int resIdFailed = msg.arg1;
            
            // Delay a time period for resource download retry
            if (resIdFailed == ResourceManager.RESOURCE_PACKAGE_RESOURCE_ID) {
                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(Constants.MSG_COMMON_RESOURCE_ERROR);
                }
                
                Message retry = handler.obtainMessage(Constants.MSG_SCHEDULE_NEXT_DOWNLOAD, 
                                                     resIdFailed, 0);
                
                handler.sendMessageDelayed(retry, retryDuration);
            }
            else { // Report failed resource ID to caller.
                if (callbackHandler != null) {
                    Message warn = callbackHandler.obtainMessage(Constants.MSG_AD_RESOURCE_ERROR,
                                                                 resIdFailed, 0);
                    callbackHandler.sendMessage(warn);
                }
            }
            
            break;
        
        // Delayed package retries posted above arrive here.
        case Constants.MSG_SCHEDULE_NEXT_DOWNLOAD:
            final int resId = msg.arg1;
            scheduleDownload(resId);
            break;
        
        default:
            
            break;
        }
    }
}
