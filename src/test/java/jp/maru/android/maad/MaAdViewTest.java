/*
 * Tests MaAdView, which fetches an answer of key:value lines in Shift_JIS from the BGET path and
 * builds a text or image banner from it. It tells its MaAdListener whether this worked, and
 * reports clicks on the CLICK path before opening the link. load serves one answer, makes a view
 * with media id M1, counts listener calls into received and failed, and starts the request. The
 * first test reaches MaAdView through AD's provider list instead.
 */
package jp.maru.android.maad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Await.until;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import jp.maru.android.adynamic.AD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MaAdViewTest {

    private static final String BGET = "/adk/bget/";
    private static final String CLICK = "/adk/click/";
    private StandInServer server;
    private Activity activity;
    /**
     * The listener increments these counters and the tests poll them. failed keeps counting across
     * all cases of a single test.
     */
    private int received;
    private int failed;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * A blank ARGB image of the given size encoded as PNG bytes, served as an icon or a banner.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private MaAdView load(int status, String answer) throws Exception {
        // Answers are encoded in Shift_JIS, so Japanese text in an answer must come back equal
        // after the view decodes it.
        server.serve(BGET, status, answer.getBytes("Shift_JIS"));
        MaAdView view = new MaAdView(activity);
        view.setMid("M1");
        view.setMaAdListener(new MaAdListener() {
            public void onReceiveMaAd(MaAdView v) { received++; }
            public void onFailedToReceiveMaAd(MaAdView v) { failed++; }
        });
        view.loadRequest();
        return view;
    }

    @Test
    public void adShowsMaAdTextBannerWhenFirstProviderHasNoAd() throws Exception {
        // AD has to end up showing the second listed provider, the MaAdView for M1, as the cast
        // below requires.
        server.serve("/list.txt", 200, "Nend\tkey\t1\nMaAd\tM1\n");
        server.serve("/icon.png", 200, png(38, 38));
        server.serve(BGET, 200, "link:http://ads.example/app\ntext:新作ゲーム\nfontcolor:F00\nicon:http://ads.example/icon.png".getBytes("Shift_JIS"));
        AD.ADPROVIDER_URL = "http://adynamic.maru.jp/list.txt";
        AD ad = new AD(activity);
        ViewGroup box = (ViewGroup) ad.getADView();
        until(() -> box.getChildCount() > 0);
        MaAdView view = (MaAdView) box.getChildAt(0);
        // The view's first child is its core, and the core's first child is the text banner group.
        ViewGroup text = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        until(() -> text.getChildCount() == 4); // background, text, icon, frame
        TextView label = (TextView) text.getChildAt(1);
        assertEquals("新作ゲーム", label.getText().toString());
        assertEquals(Color.WHITE, label.getCurrentTextColor()); // short colour falls back
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // The request query must end with the media id, the app package and the advertising id
        // from AdvertisingIdClient.
        assertTrue(server.requests(BGET).get(0).uri.endsWith("media_code=M1&package=jp.zalleno.android.customrocket&android_id=" + id));
        ad.destroy();
    }

    @Test
    public void failingAnswersGiveNoAd() throws Exception {
        // Four failing cases, in order: a 500 status, a link with no text, text and colour with no
        // link, and an image URL the server does not serve.
        int[] statuses = {500, 200, 200, 200};
        String[] answers = {"link:http://ads.example/app\ntext:A", "link:http://ads.example/app", "text:A\nfontcolor:FF0000",
                "link:http://ads.example/app\nimg:http://ads.example/none.png"};
        for (int i = 0; i < answers.length; i++) {
            MaAdView view = load(statuses[i], answers[i]);
            // failed accumulates across iterations, so case i waits for i + 1 failures.
            int expected = i + 1;
            until(() -> failed == expected);
            view.shutdown();
        }
    }

    @Test
    public void imageBannerScaledRefreshFloorAndClickOpensOnlyAfter200() throws Exception {
        // A 640 by 100 image must be shown at 320 by 50 multiplied by scaledDensity; with a
        // density of 1 that halves both sides.
        server.serve("/banner.png", 200, png(640, 100));
        MaAdView view = load(200, "link:http://ads.example/app\nimg:http://ads.example/banner.png\nrefresh:5");
        until(() -> received == 1);
        ViewGroup core = (ViewGroup) view.getChildAt(0);
        Bitmap image = ((BitmapDrawable) ((ImageView) core.getChildAt(0)).getDrawable()).getBitmap();
        float scale = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals((int) (320 * scale), image.getWidth());
        assertEquals((int) (50 * scale), image.getHeight());
        Field refresh = MaAdCoreView.class.getDeclaredField("_refreshInterval");
        refresh.setAccessible(true);
        // The answer asks for refresh 5, but the core stores 12.
        assertEquals(12, refresh.getInt(core));

        // With a 500 click answer, the click request is still made, but after a 300 ms wait no
        // activity has started.
        server.serve(CLICK, 500, "");
        core.performClick();
        until(() -> server.requests(CLICK).size() == 1);
        Thread.sleep(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After a 200 click answer the link opens with ACTION_VIEW, and the click request ends
        // with the link as its url parameter.
        server.serve(CLICK, 200, "ok");
        core.performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ads.example/app", intent.getDataString());
        assertTrue(server.requests(CLICK).get(1).uri.endsWith("&url=http://ads.example/app"));
        view.shutdown();
    }
}
