/*
 * Builds the trial's views in code and swaps its screens as numbered UI actions arrive. setup must
 * run first: it reads language and wording from the central controller and creates the root, the
 * intro overlay and the top bar that performUIAction later removes or covers. Each user choice
 * leaves as a handler message whose what and arg1 are fixed by the control that made it, and the
 * finish screen also queues one delayed message. A missing image falls back to a shared drawable
 * and a missing text to its key.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vm5.adplay.Constants;
import com.vm5.adplay.core.ResourceManager;
import com.vm5.adplay.core.WordingData;
import com.vm5.utils.AdLog;

import jp.zalleno.android.customrocket.R;

/**
 * The App11 screens: intro, playing, poor and bad network, finish.
 */
public class App11UiFlow extends UiFlow {

    private static final String LOG_TAG = "App11UiFlow";
    /**
     * Delay before the finish screen sends its own 2000 message with arg1 6.
     */
    private static final int AUTO_STORE_DELAY_MS = 5000;

    private FrameLayout root;
    private FrameLayout introView;
    private LinearLayout topBar;
    private TextView playButton;
    private View poorNetView;
    private View badNetView;
    /**
     * Set by action 1002 and returned by isBackKeyEnabled, so back works only once the intro is
     * ready.
     */
    private boolean introReady = false;
    /**
     * Set by action 1008; picks the bad network screen's variant and the arg1 of its store button.
     */
    private boolean playing = false;
    private String language;
    private WordingData wordingData;

    public App11UiFlow(Context context, int screenWidth, int screenHeight, int orientation, Handler handler) {
        super(context, screenWidth, screenHeight, orientation, handler);
    }

    @Override
    public View setup() {
        // Read before any view is built, because wording() and the wording images depend on them.
        language = centralController.getLanguage();
        wordingData = centralController.getWordingData();

        root = new FrameLayout(context);
        ImageView background = image(ResourceManager.APK_BG_RESOURCE_ID, ResourceManager.ROOT, null);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // FrameLayout draws children in the order added: background, then the player view, then
        // the intro and top bar above it.
        root.addView(background, match());
        root.addView(adplayView);

        // Sends 2005 with arg1 0 on the first press anywhere over the intro, once per view; the
        // event still goes to the children, so that press can reach the play button.
        introView = new FrameLayout(context) {
            private boolean touched = false;

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (!touched && event.getAction() == MotionEvent.ACTION_DOWN) {
                    touched = true;
                    send(2005, 0);
                }
                return super.dispatchTouchEvent(event);
            }
        };
        introView.setContentDescription(Constants.TAG_INTRO_VIEW);
        introView.setBackgroundColor(Constants.COLOR_TRANS_GRAY);
        LinearLayout intro = column();
        intro.addView(image(ResourceManager.APK_ICON_RESOURCE_ID, ResourceManager.ROOT, null));
        intro.addView(text(centralController.getAdResponse().getTitle(), null));
        intro.addView(image(ResourceManager.TRIAL_NOW_WORDING_RESOURCE_ID, orientationDir(), language));
        playButton = text(wording("play"), Constants.TAG_PLAY_BTN);
        // INVISIBLE rather than GONE keeps the button's space, so the intro does not shift when
        // 1002 shows it.
        playButton.setVisibility(View.INVISIBLE);
        playButton.setOnClickListener(sender(2004, 0));
        intro.addView(playButton);
        introView.addView(intro, center());
        root.addView(introView, match());

        topBar = new LinearLayout(context);
        topBar.addView(button(wording("store"), Constants.TAG_STORE_BTN, 2000, 1));
        View close = image(ResourceManager.CLOSE_BUTTON_UP_RESOURCE_ID, ResourceManager.COMMON, null);
        // Without close art the image is swapped for a text button; the description and listener
        // are set afterwards so either variant gets them.
        if (!centralController.getResourceManager().hasResource(ResourceManager.CLOSE_BUTTON_UP_RESOURCE_ID)) {
            close = text(wording("exit"), null); // no art: the button says what it does
            close.setBackgroundResource(R.drawable.adplay_close);
        }
        close.setContentDescription(Constants.TAG_CLOSE_BTN);
        close.setOnClickListener(sender(2001, 1));
        topBar.addView(close);
        root.addView(topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // Only when setEngineerView gave a view; the session id sits above the stats at the
        // bottom.
        if (engineerView != null) {
            LinearLayout stats = column();
            TextView sid = text(sessionId, Constants.TAG_SESSIONID);
            sid.setTextSize(11);
            stats.addView(sid);
            stats.addView(engineerView);
            root.addView(stats, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return root;
    }

    @Override
    public void performUIAction(int action) {
        AdLog.d(LOG_TAG, "performUIAction: " + action);
        switch (action) {
        case 1002: // intro ready
            introReady = true;
            playButton.setVisibility(View.VISIBLE);
            break;
        case 1008: // playing
            playing = true;
            // Removing the intro also removes its touch hook and the play button.
            root.removeView(introView);
            break;
        case 1009: // poor network notice on
            if (poorNetView == null) {
                LinearLayout notice = column();
                notice.setContentDescription(Constants.TAG_POORNET_VIEW);
                notice.setBackgroundColor(Constants.COLOR_WARNING_RED);
                notice.addView(image(ResourceManager.POORNET_WORDING_RESOURCE_ID, orientationDir(), language));
                notice.addView(text(wording("poornet"), null));
                poorNetView = notice;
                root.addView(poorNetView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
            break;
        case 1010: // poor network notice off
            root.removeView(poorNetView);
            // Clearing the field lets a later 1009 build a fresh notice.
            poorNetView = null;
            break;
        case 1011: // bad network
            // Built once, it replaces the notice and top bar and covers the player. Before 1008 it
            // is the intro variant whose store button sends arg1 8; after it, the playing variant
            // with arg1 5.
            if (badNetView == null) {
                root.removeView(poorNetView);
                root.removeView(topBar);
                LinearLayout screen = column();
                screen.setContentDescription(playing ? Constants.TAG_BADNET_VIEW : Constants.TAG_INTRO_BADNET_VIEW);
                screen.setBackgroundColor(Constants.COLOR_BG_WHITE);
                screen.addView(image(ResourceManager.OOPS_WORDING_RESOURCE_ID, orientationDir(), language));
                screen.addView(image(playing ? ResourceManager.BADNET_WORDING_RESOURCE_ID
                        : ResourceManager.INTRO_EXCEPTION_WORDING_RESOURCE_ID, orientationDir(), language));
                screen.addView(text(wording("badnet"), null));
                screen.addView(button(wording("store"), Constants.TAG_STORE_BTN, 2000, playing ? 5 : 8));
                screen.addView(button(wording("exit"), Constants.TAG_EXCEPTION_EXIT_BTN, 2001, 1));
                screen.setId(Constants.OOPS_LAYOUT_ID);
                badNetView = screen;
                root.addView(badNetView, match());
            }
            break;
        case 1016: // finish
            // Only the finish screen's own buttons remain, and the player view gets a description
            // marking the game as ended.
            root.removeView(poorNetView);
            root.removeView(topBar);
            adplayView.setContentDescription(Constants.TAG_FINISHED_GAME_VIEW);
            LinearLayout finish = column();
            finish.setId(Constants.FINISH_LAYOUT_ID);
            finish.setContentDescription(Constants.TAG_FINISH_VIEW);
            finish.setBackgroundColor(Constants.COLOR_TRANS_GRAY);
            finish.addView(image(ResourceManager.APK_ICON_RESOURCE_ID, ResourceManager.ROOT, null));
            finish.addView(text(centralController.getAdResponse().getTitle(), null));
            finish.addView(text(wording("finish"), null));
            finish.addView(button(wording("install"), Constants.TAG_GOOGLEPLAY_BTN, 2000, 3));
            finish.addView(button(wording("close"), Constants.TAG_CLOSE_BTN, 2001, 6));
            finish.addView(image(ResourceManager.POWERED_BY_ADPLAY_RESOURCE_ID, ResourceManager.COMMON, null));
            root.addView(finish, match());
            // After 5000 ms the handler gets 2000 with arg1 6, the what of the install button with
            // the arg1 of the close button; release drops it if the flow ends first.
            handler.sendMessageDelayed(handler.obtainMessage(2000, 6, 0), AUTO_STORE_DELAY_MS);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isBackKeyEnabled() {
        return introReady;
    }

    @Override
    public void release() {
        // This runs before super.release nulls the handler; it drops the delayed finish message
        // and any queued click with what 2000.
        if (handler != null) {
            handler.removeMessages(2000);
        }
        if (root != null) {
            root.removeAllViews();
        }
        super.release();
    }

    private String wording(String key) {
        // With no wording data the key itself shows, e.g. the play button reads "play".
        return wordingData == null ? key : wordingData.getText(language, key);
    }

    private int orientationDir() {
        // Any orientation but landscape, undefined included, uses the portrait folder.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? ResourceManager.LANDSCAPE
                : ResourceManager.PORTRAIT;
    }

    /**
     * An image of the resource pack or the ad; missing art is a plain shape of its own.
     */
    private ImageView image(int id, int type, String subDir) {
        // type is ROOT, COMMON or an orientation folder from orientationDir, and subDir a language
        // or null, passed straight to the resource manager.
        Drawable drawable = centralController.getResourceManager().getResource(id, type, subDir);
        ImageView view = new ImageView(context);
        if (drawable != null) {
            view.setImageDrawable(drawable);
        } else {
            view.setImageResource(R.drawable.adplay_missing_art);
            // The fallback drawable gets level -id, so each resource id shows at its own level; id
            // 7 gives level -7.
            view.setImageLevel(-id);
        }
        return view;
    }

    private TextView text(String text, String tag) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Constants.COLOR_TEXT_BLACK);
        // The tag doubles as the content description; null leaves the view undescribed.
        view.setContentDescription(tag);
        return view;
    }

    private TextView button(String text, String tag, int what, int from) {
        TextView view = text(text, tag);
        view.setBackgroundColor(Constants.COLOR_BG_WHITE);
        view.setOnClickListener(sender(what, from));
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    private View.OnClickListener sender(final int what, final int from) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(what, from);
            }
        };
    }

    private void send(int what, int from) {
        // After release the handler is null, so late clicks and the intro touch send nothing.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, from, 0));
        }
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static FrameLayout.LayoutParams center() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
    }
}
