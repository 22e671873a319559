/*
 * Wraps a JSON ad response and reads its fields through getters that never throw: a missing or
 * mistyped key is logged when error logging is on and yields null, 0, false, or a default instead.
 * The constructor fixes an absolute expiry time from the "expire" field, so isExpired compares
 * against a value computed once at creation rather than re-reading the JSON. isValid requires
 * every string field needed to show the ad to be present, including three URLs nested under
 * "streams". The size getters read a nested "size" object and fall back to Constants defaults.
 */
package com.vm5.adplay.core;

import android.content.res.Configuration;

import com.vm5.adplay.Constants;
import com.vm5.utils.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdplayResponse {

    private static final String LOG_TAG = "AdplayResponse";
    /**
     * Seconds subtracted from the server's expire value so the response is treated as stale a
     * little before that limit; see getExpiredTolerance.
     */
    private static final int EXPIRE_TOLERANCE = 10;
    
    private JSONObject response = null;
    private long expiredTime = 0;

    public AdplayResponse(JSONObject response) {
        this.response = response;
        // Expiry is fixed here in milliseconds since epoch. With expire 60 the tolerance is 50, so
        // the response expires 50000 ms after construction; a missing expire or a null response
        // gives 0, making it expired as soon as the clock advances.
        expiredTime = System.currentTimeMillis() + (getExpiredTolerance() * 1000);
    }

    public boolean isValid() {
        // Only presence is checked, so empty strings pass; optional fields such as tutorial, blur
        // and time_limit are not required.
        return getLang() != null
                && getApkId() != null
                && getCampaignId() != null
                && getBackgroundUrl() != null
                && getIconUrl() != null
                && getTitle() != null
                && getStoreUrl() != null
                && getVideoStream() != null
                && getAudioStream() != null
                && getCtrlStream() != null;
    }

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        AdLog.d(LOG_TAG, "now = " + now + ", mExpiredTime = " + expiredTime);
        // Strictly greater, so the response is still live at exactly the expiry millisecond.
        return now > expiredTime;
    }
    
    public int getExpiredTolerance() {
        int expireTime = getExpire();
        // Values above 10 lose 10 seconds (60 gives 50); values of 10 or less are returned
        // unchanged (8 gives 8), so the subtraction alone can't turn a positive value into zero or
        // less.
        return expireTime > EXPIRE_TOLERANCE ? expireTime - EXPIRE_TOLERANCE : expireTime;
    }

    //
    // Following functions are just thin wrappers for those APIs of JSONObject.
    //

    public String getItem(String key) {
        // Stays null when the response is absent or the key is missing, so callers must
        // null-check.
        String item = null;
        if (null != response) {
            try {
                item = response.getString(key);
            } catch (JSONException e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    public int getIntItem(String key) {
        // A missing key also yields 0, so callers can't tell it from an explicit zero.
        int item = 0;
        if (null != response) {
            try {
                item = response.getInt(key);
            } catch (JSONException e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    public boolean getBooleanItem(String key) {
        boolean item = false;
        if (null != response) {
            try {
                item = response.getBoolean(key);
            } catch (JSONException e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    public String getCommandResult() {
        return getItem("command_result");
    }

    public String getError() {
        return getItem("error");
    }

    public String getCampaignId() {
        return getItem("campaign_id");
    }

    public String getApkId() {
        return getItem("apk_id");
    }

    public String getIconUrl() {
        return getItem("icon");
    }

    public String getTutorialUrl() {
        return getItem("tutorial");
    }

    public String getBlurUrl() {
        return getItem("blur");
    }

    public int getTimeLimit() {
        return getIntItem("time_limit");
    }

    public String getLang() {
        return getItem("lang");
    }

    public boolean getAudioSupport() {
        return getBooleanItem("audio");
    }

    public String getBackgroundUrl() {
        return getItem("background");
    }

    public String getTitle() {
        return getItem("title");
    }

    public int getExpire() {
        return getIntItem("expire");
    }

    public int getOrientation() {
        String orientationText = getItem("orientation");
        // Only the exact lowercase text "landscape" selects landscape; a missing value or any
        // other text, such as "Landscape", gives portrait.
        return orientationText != null && orientationText.equals("landscape") ?
                Configuration.ORIENTATION_LANDSCAPE :
                Configuration.ORIENTATION_PORTRAIT;
    }

    public String getStoreUrl() {
        return getItem("store_url");
    }

    public String getVideoStream() {
        return getStreamUrl("video_ws");
    }

    public String getAudioStream() {
        return getStreamUrl("audio_ws");
    }

    public String getCtrlStream() {
        return getStreamUrl("ctrl_ws");
    }

    private String getStreamUrl(String stream) {
        String streamUrl = null;
        if (null != response) {
            try {
                // Stream URLs live in a nested "streams" object; if that object or the requested
                // key is missing, the exception is caught and null is returned, which makes
                // isValid fail.
                JSONObject streams = response.getJSONObject("streams");
                if (null != streams) {
                    streamUrl = streams.getString(stream);
                }
            } catch (JSONException e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return streamUrl;
    }

    public int getVmWidth() {
        int vmWidth = Constants.DEFAULT_VM_WIDTH;
        final JSONObject sizeObject = getSizeObject();
        if (null != sizeObject) {
            try {
                int width = sizeObject.getInt("width");
                // Zero or negative widths fall back to the default, as do a missing size object or
                // width key.
                vmWidth = width > 0 ? width : vmWidth;
            } catch (JSONException e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return vmWidth;
    }

    public int getVmHeight() {
        int vmHeight = Constants.DEFAULT_VM_HEIGHT;
        final JSONObject sizeObject = getSizeObject();
        if (null != sizeObject) {
            try {
                int height = sizeObject.getInt("height");
                // Same fallback as the width: a non-positive or missing height, or no size object,
                // gives the default.
                vmHeight = height > 0 ? height : vmHeight;
            } catch (JSONException e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return vmHeight;
    }

    private JSONObject getSizeObject() {
        JSONObject sizeObject = null;
        if (null != response) {
            try {
                // Stays null when "size" is missing or not an object, and both size getters then
                // keep their defaults.
                sizeObject = response.getJSONObject("size");
            } catch (JSONException e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return sizeObject;
    }
}
