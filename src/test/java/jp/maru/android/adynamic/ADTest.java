/*
 * Tests AD, which reads a provider list from StandInServer and places a provider's view into the
 * FrameLayout it returns. start serves the list, points AD's static provider URL at it and builds
 * AD on a set-up CustomRocket. providers reads AD's private provider array by reflection. tearDown
 * clears the static hasAd flag that the second test sets.
 */
package jp.maru.android.adynamic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.Await.until;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.zalleno.android.customrocket.CustomRocket;

import net.nend.android.NendAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ADTest {

	private AD _ad;
	private StandInServer _server;

	private FrameLayout start(String list) throws Exception {
		_server = StandInServer.start();
		_server.serve("/list.txt", 200, list);
		AD.ADPROVIDER_URL = "http://adynamic.maru.jp/list.txt";
		_ad = new AD(Robolectric.buildActivity(CustomRocket.class).setup().get());
		return (FrameLayout) _ad.getADView();
	}

	private ADProvider[] providers() {
		try {
			Field field = AD.class.getDeclaredField("_providers");
			field.setAccessible(true);
			return (ADProvider[]) field.get(_ad);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void tearDown() {
		NendAdView.hasAd = false;
	}

	@Test
	public void showsFirstProviderThatDeliversUntilDestroyed() throws Exception {
		// Two tab-separated provider lines. The first provider's LinearLayout must show, and the
		// list must be fetched only once.
		FrameLayout view = start("Nend\tkey\t1\nAdLantis\tpub\n");
		until(() -> view.getChildCount() == 1);
		assertTrue(view.getChildAt(0) instanceof LinearLayout);
		assertEquals(1, _server.requests("/list.txt").size());
		// destroy, called after onInactivate, must remove the shown child.
		_ad.onInactivate();
		_ad.destroy();
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void afterPauseRetriesKeptProviderAndRemakesTheOther() throws Exception {
		FrameLayout view = start("AdMob\tunit\nNend\tkey\t1\n");
		// The first round fills slot 0 and leaves slot 1 null.
		until(() -> providers().length == 2 && providers()[0] != null && providers()[1] == null);
		ADProvider admob = providers()[0];
		NendAdView.hasAd = true;
		// At 29 seconds nothing is shown yet. One more second reaches the 30-second retry, which
		// keeps the slot 0 object and makes slot 1 anew, this time with an ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(0, view.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(admob, providers()[0]);
		assertTrue(view.getChildAt(0) instanceof NendAdView);
	}
}
