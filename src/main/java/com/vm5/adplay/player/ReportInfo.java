package com.vm5.adplay.player;

import com.vm5.utils.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stats of the streams over the last report interval.
 */
public class ReportInfo {
    private final long latency;
    private final int wps;
    private final int fps;
    private final int vbs;
    private final int abs;

    /**
     * @param latency Round trip of the control stream in ms
     * @param wps WebSocket messages received per second (video and audio)
     * @param fps Frames rendered per second
     * @param vbs Video bytes per second
     * @param abs Audio bytes per second
     */
    public ReportInfo(long latency, int wps, int fps, int vbs, int abs) {
        this.latency = latency;
        this.wps = wps;
        this.fps = fps;
        this.vbs = vbs;
        this.abs = abs;
    }

    public long getLatency() {
        return latency;
    }

    public int getWps() {
        return wps;
    }

    public int getFps() {
        return fps;
    }

    public int getVbs() {
        return vbs;
    }

    public int getAbs() {
        return abs;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("latency", latency);
            json.put("wps", wps);
            json.put("fps", fps);
            json.put("vbs", vbs);
            json.put("abs", abs);
        } catch (JSONException e) {
            AdLog.e("ReportInfo", "toJson: " + e.getMessage());
        }
        return json;
    }
}
