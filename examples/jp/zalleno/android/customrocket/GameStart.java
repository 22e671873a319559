/*
 * Runs the CustomRocket activity under Robolectric, then makes the same NativeCodeAD calls the
 * native game makes, printing the banner, the icon texts, the open dialog and the visible view
 * tree after each display call. The server responses and the icon contents are set up before the
 * activity is built. start drives the sequence and waits for the banner. print reports the screen,
 * using titles to collect visible texts and tree to print the indented hierarchy.
 */
package jp.zalleno.android.customrocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconLoader;

import net.nend.android.NendAdView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the game under Robolectric: builds the real CustomRocket, serves the ADynamic provider list
 * (AdMob answers "no ad", nend delivers), hands the icon loaders a few apps, makes the calls the C++ game
 * makes and prints what the screen holds after each scene.
 * Run: mvn -B test -Pstart -Dstart=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		// Two tab-separated lines, one per provider, served at the path the ad list is fetched
		// from.
		server.serve("/myrocket_android.txt", 200, "AdMob\tstart-unit\nNend\tstart-key\t1\n");
		// Set before startup so that, as the class comment says, this provider delivers a banner.
		NendAdView.hasAd = true;
		// Four contents under the title key and two under the result key; print shows them after
		// displayAst and displayAstForResult respectively.
		IconLoader.handContents(NativeCodeAD.AST_KEY_TITLE, new IconContent("Rocket Racer", "http://apps.example/racer"),
				new IconContent("Moon Golf", "http://apps.example/golf"), new IconContent("Star Taxi", "http://apps.example/taxi"),
				new IconContent("\u304a\u3059\u3059\u3081\u30b2\u30fc\u30e0", "http://apps.example/gamefeat"));
		IconLoader.handContents(NativeCodeAD.AST_KEY_RESULT, new IconContent("Comet Chess", "http://apps.example/chess"),
				new IconContent("Orbit Pool", "http://apps.example/pool"));

		// setup() takes the activity through create, start and resume before any NativeCodeAD
		// call.
		Robolectric.buildActivity(CustomRocket.class).setup();
		System.out.println("== CustomRocket started; the C++ game calls initADynamic, displayADynamic(true), initBead, initAst");
		NativeCodeAD.initADynamic();
		NativeCodeAD.displayADynamic(true);
		NativeCodeAD.initBead();
		NativeCodeAD.initAst();
		FrameLayout banner = NativeCodeAD.sharedManager().getADView();
		// Polls up to 200 times at 25 ms, about five seconds, idling the main looper so posted
		// work runs, and stops as soon as the banner frame has a child; if none arrives nothing
		// fails and print shows "none".
		for (int i = 0; i < 200 && banner.getChildCount() == 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// Lists the paths the server was asked for, which shows whether the provider list was
		// fetched.
		System.out.println("  stand-in server got: " + server.requests());

		System.out.println("== displayAst (title scene)");
		NativeCodeAD.displayAst();
		print();
		System.out.println("== displayAstForResult (result scene)");
		NativeCodeAD.displayAstForResult();
		print();
		System.out.println("== displayBead (exit ad)");
		NativeCodeAD.displayBead();
		print();
	}

	private static void print() {
		FrameLayout banner = NativeCodeAD.sharedManager().getADView();
		// isShown is false when the banner or any ancestor is hidden, so "hidden" also covers a
		// hidden parent.
		System.out.println("  banner: " + (banner.getChildCount() == 0 ? "none"
				: banner.getChildAt(0).getClass().getSimpleName() + (banner.isShown() ? ", shown top-centre" : ", hidden")));
		System.out.println("  icons:  " + titles(Cocos2dxActivity.getCocos2dxActivityFrameLayout()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be one already dismissed, so it counts only while isShowing.
		System.out.println("  dialog: " + (dialog != null && dialog.isShowing() ? "shown, "
				+ titles(dialog.getWindow().getDecorView()) : "none"));
		System.out.println("  view tree:");
		tree(Cocos2dxActivity.getCocos2dxActivityFrameLayout(), "    ");
	}

	/** The texts of the visible icon cells and buttons under a view. */
	private static String titles(View view) {
		// A hidden subtree adds nothing; a TextView, which includes buttons, adds "[text] " unless
		// empty; a group concatenates its children, e.g. "[Rocket Racer] [Moon Golf] ".
		if (!view.isShown()) return "";
		if (view instanceof TextView) return ((TextView) view).length() == 0 ? "" : "[" + ((TextView) view).getText() + "] ";
		String s = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += titles(((ViewGroup) view).getChildAt(i));
		}
		return s;
	}

	private static void tree(View view, String indent) {
		// Unlike titles, this checks only the view's own visibility, so INVISIBLE and GONE views
		// are skipped with their subtrees while a view with a hidden ancestor is never reached.
		if (view.getVisibility() != View.VISIBLE) return;
		System.out.println(indent + view.getClass().getSimpleName()
				+ (view instanceof MaruAppIconCell ? " " + titles(view) : ""));
		// An icon cell is printed with its texts on one line and not descended into.
		if (view instanceof ViewGroup && !(view instanceof MaruAppIconCell)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tree(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
