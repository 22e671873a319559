package com.vm5.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.vm5.adplay.core.AdplayCentralController;

/**
 * The screens of a trial. The flow shows them on the actions AdplayActivity performs and sends
 * the user's choices back to the activity's handler.
 */
public abstract class UiFlow {

    protected Context context;
    protected int screenWidth;
    protected int screenHeight;
    protected int orientation;
    protected Handler handler;

    protected AdplayCentralController centralController;
    protected AdplayView adplayView;
    protected TextView engineerView;
    protected String sessionId;

    public UiFlow(Context context, int screenWidth, int screenHeight, int orientation, Handler handler) {
        this.context = context;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.orientation = orientation;
        this.handler = handler;
    }

    public void setCentralController(AdplayCentralController centralController) {
        this.centralController = centralController;
    }

    public void setAdplayerView(AdplayView adplayView) {
        this.adplayView = adplayView;
    }

    /**
     * @param engineerView The stats view of engineering mode, null otherwise
     */
    public void setEngineerView(TextView engineerView) {
        this.engineerView = engineerView;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Build the screens.
     *
     * @return The content view of the activity
     */
    public abstract View setup();

    /**
     * Show the screen of a UI action (1002 intro ready, 1008 playing, 1009/1010 poor network on/off,
     * 1011 bad network, 1016 finish).
     */
    public abstract void performUIAction(int action);

    public abstract boolean isBackKeyEnabled();

    public void release() {
        handler = null;
        centralController = null;
        adplayView = null;
        engineerView = null;
    }
}
