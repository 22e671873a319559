/*
 * Exercises NativeCodeAD's static calls on a set-up CustomRocket activity. initADynamic puts the
 * banner and initAst the icon rows into the first child of the Cocos2dx frame layout, which
 * container returns. initAll runs all three init calls and waits for the banner's child before a
 * test shows the exit ad or taps icons. setUp clears the private statics _instance, _viewContainer
 * and astStatus by reflection, serves a one-line provider list, and hands IconLoader fixed
 * contents for the title and result keys. Display, pause and resume calls are then checked through
 * the visibility and text of the manager's icon cells, flattened by shown.
 */
package jp.zalleno.android.customrocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.Await.until;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amoad.amoadsdk.AMoAdSdkWallActivity;

import java.lang.reflect.Field;
import java.util.List;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconLoader;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.StandInServer;

/** The C++ game's calls on NativeCodeAD, made on the real CustomRocket. */
@RunWith(RobolectricTestRunner.class)
public class NativeCodeADTest {

	/**
	 * Titles for the first three icons; the tap test expects each of them to route differently.
	 */
	private static final String GAME = "\u304a\u3059\u3059\u3081\u30b2\u30fc\u30e0";
	private static final String WALL = "\u304a\u3059\u3059\u3081\u30a2\u30d7\u30ea";
	private static final String BEAD = "\u30a4\u30c1\u30aa\u30b7\u30a2\u30d7\u30ea";

	private CustomRocket _activity;

	@Before
	public void setUp() throws Exception {
		// Nulling these statics makes the shared manager and container be created anew for each
		// test rather than kept from the previous one.
		for (String name : new String[] {"_instance", "_viewContainer"}) {
			Field field = NativeCodeAD.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field status = NativeCodeAD.class.getDeclaredField("astStatus");
		status.setAccessible(true);
		status.setInt(null, 0);
		StandInServer.start().serve("/myrocket_android.txt", 200, "AdLantis\tpub\n");
		// Four title contents fill a row of four cells, while the single result content leaves
		// three result cells without text.
		IconLoader.handContents(NativeCodeAD.AST_KEY_TITLE, new IconContent(GAME, "http://a.example/"),
				new IconContent(WALL, "http://b.example/"), new IconContent(BEAD, "http://c.example/"),
				new IconContent("Rocket2", "http://apps.example/rocket2"));
		IconLoader.handContents(NativeCodeAD.AST_KEY_RESULT, new IconContent("Result", "http://r.example/"));
	}

	private void launch() {
		_activity = Robolectric.buildActivity(CustomRocket.class).setup().get();
	}

	private void initAll() throws Exception {
		launch();
		NativeCodeAD.initADynamic();
		NativeCodeAD.initBead();
		NativeCodeAD.initAst();
		FrameLayout adView = NativeCodeAD.sharedManager().getADView();
		until(() -> adView.getChildCount() == 1);
	}

	private static ViewGroup container() {
		return (ViewGroup) Cocos2dxActivity.getCocos2dxActivityFrameLayout().getChildAt(0);
	}

	/**
	 * A visible cell adds its text and a bar, and a hidden cell adds -|. For example, four visible
	 * cells where only the first is titled Result give Result||||.
	 */
	private static String shown(List<MaruAppIconCell> cells) {
		String s = "";
		for (MaruAppIconCell cell : cells) {
			s += cell.getVisibility() == View.VISIBLE ? ((TextView) cell.getChildAt(0)).getText() + "|" : "-|";
		}
		return s;
	}

	@Test
	public void bannerSitsTopCentreAndShowsAndHides() throws Exception {
		launch();
		NativeCodeAD.initADynamic();
		NativeCodeAD nad = NativeCodeAD.sharedManager();
		FrameLayout adView = nad.getADView();
		until(() -> adView.getChildCount() == 1);
		assertSame(container(), adView.getParent());
		// 320x470 display, aspect <= 1.6: design 640x1024 fitted into it
		assertEquals(294, container().getLayoutParams().width);
		// Height takes the full 470 and width follows the design ratio: 470 × 640 / 1024 = 293.75,
		// asserted as 294.
		assertEquals(470, container().getLayoutParams().height);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) adView.getLayoutParams()).gravity);
		assertNotNull(nad.getGameFeatAppController());
		// Hiding leaves the banner INVISIBLE rather than GONE.
		NativeCodeAD.displayADynamic(false);
		assertEquals(View.INVISIBLE, adView.getVisibility());
		NativeCodeAD.displayADynamic(true);
		assertEquals(View.VISIBLE, adView.getVisibility());
	}

	@Test
	public void exitAdFinishReleasesAndEndsProcess() throws Exception {
		initAll();
		NativeCodeAD nad = NativeCodeAD.sharedManager();
		// displayBead shows a dialog. Clicking its content view closes the dialog, clears the icon
		// loader and kills the process.
		NativeCodeAD.displayBead();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		assertNull(nad.getIconLoader());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void portraitRowsSwitchByScene() {
		launch();
		NativeCodeAD.initAst();
		NativeCodeAD nad = NativeCodeAD.sharedManager();
		// In portrait there are two bottom rows, each 80 high with a 10 bottom margin and four
		// cells.
		assertEquals(2, container().getChildCount());
		for (int i = 0; i < 2; i++) {
			LinearLayout row = (LinearLayout) container().getChildAt(i);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) row.getLayoutParams();
			assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
			assertEquals(Gravity.BOTTOM, params.gravity);
			assertEquals(80, params.height);
			assertEquals(10, params.bottomMargin);
			assertEquals(4, row.getChildCount());
		}
		NativeCodeAD.displayAst();
		// displayAst shows only the title cells. displayAstForResult hides them and shows the
		// result row, whose three cells without content stay visible with no text.
		assertEquals(GAME + "|" + WALL + "|" + BEAD + "|Rocket2|", shown(nad.getIconCells()));
		assertEquals("-|-|-|-|", shown(nad.getIconResultCells()));
		NativeCodeAD.displayAstForResult();
		assertEquals("-|-|-|-|", shown(nad.getIconCells()));
		assertEquals("Result||||", shown(nad.getIconResultCells()));
		// nonDisplayAst hides the result row as well.
		NativeCodeAD.nonDisplayAst();
		assertEquals("-|-|-|-|", shown(nad.getIconResultCells()));
	}

	@Test
	public void landscapeColumnsLeftAndRight() {
		// Under landscape qualifiers the container's height is 294, the value its width has in
		// portrait.
		RuntimeEnvironment.setQualifiers("land");
		launch();
		NativeCodeAD.initAst();
		assertEquals(294, container().getLayoutParams().height);
		// Four vertical columns alternate left and right. Their margins total 10 for the first
		// pair and 20 for the second, and each column holds cells at children 1 and 3.
		int[] gravity = {Gravity.LEFT, Gravity.RIGHT, Gravity.LEFT, Gravity.RIGHT};
		int[] margin = {10, 10, 20, 20};
		assertEquals(4, container().getChildCount());
		for (int i = 0; i < 4; i++) {
			LinearLayout column = (LinearLayout) container().getChildAt(i);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) column.getLayoutParams();
			assertEquals(LinearLayout.VERTICAL, column.getOrientation());
			assertEquals(gravity[i], params.gravity);
			assertEquals(margin[i], params.leftMargin + params.rightMargin);
			assertTrue(column.getChildAt(1) instanceof MaruAppIconCell);
			assertTrue(column.getChildAt(3) instanceof MaruAppIconCell);
		}
		// The manager still lists four title cells.
		assertEquals(4, NativeCodeAD.sharedManager().getIconCells().size());
	}

	@Test
	public void pauseAndResumeFollowTheScene() {
		launch();
		NativeCodeAD.initAst();
		NativeCodeAD nad = NativeCodeAD.sharedManager();
		NativeCodeAD.displayAst();
		// pauseAst hides whichever row is shown and resumeAst restores it. That is the title row
		// here, and the result row after displayAstForResult, with the title row left hidden.
		NativeCodeAD.pauseAst();
		assertEquals("-|-|-|-|", shown(nad.getIconCells()));
		NativeCodeAD.resumeAst();
		assertEquals(GAME + "|" + WALL + "|" + BEAD + "|Rocket2|", shown(nad.getIconCells()));
		NativeCodeAD.displayAstForResult();
		NativeCodeAD.pauseAst();
		assertEquals("-|-|-|-|", shown(nad.getIconResultCells()));
		NativeCodeAD.resumeAst();
		assertEquals("Result||||", shown(nad.getIconResultCells()));
		assertEquals("-|-|-|-|", shown(nad.getIconCells()));
	}

	@Test
	public void iconTapRoutesByTitle() throws Exception {
		initAll();
		NativeCodeAD.displayAst();
		List<MaruAppIconCell> cells = NativeCodeAD.sharedManager().getIconCells();
		// The first title opens a dialog with the asserted title and the second starts the wall
		// activity. The third shows a different dialog, and the last opens its link as a browsable
		// view intent.
		tap(cells.get(0));
		assertEquals("GameFeat", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		tap(cells.get(1));
		assertEquals(AMoAdSdkWallActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		tap(cells.get(2));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotEquals("GameFeat", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		tap(cells.get(3));
		Intent intent = shadowOf(_activity).getNextStartedActivity();
		assertEquals("http://apps.example/rocket2", intent.getDataString());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	/**
	 * Sends a down and an up at the same point and time, then runs the main looper so any posted
	 * click work finishes.
	 */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void conversionIsBroadcast() {
		launch();
		// The conversion goes out as a broadcast that names the promotion and this app's package.
		NativeCodeAD.notificationConversionAst();
		Intent intent = shadowOf(_activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("jp.maru.mrd.ACTION_CV", intent.getAction());
		assertEquals("myrocket", intent.getStringExtra("ast-promotion"));
		assertEquals("jp.zalleno.android.customrocket", intent.getStringExtra("src-package"));
	}

	@Test
	public void releaseEmptiesBannerIconsAndExitAd() throws Exception {
		initAll();
		NativeCodeAD nad = NativeCodeAD.sharedManager();
		NativeCodeAD.displayAst();
		NativeCodeAD.displayBead();
		// Release empties the banner, clears the icon texts and closes the exit-ad dialog. The
		// dashes are stripped so that only the text is compared, not the visibility.
		NativeCodeAD.releaseSharedManager();
		assertEquals(0, nad.getADView().getChildCount());
		assertEquals("||||", shown(nad.getIconCells()).replace("-", ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
