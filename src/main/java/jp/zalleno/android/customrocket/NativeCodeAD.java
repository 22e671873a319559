/*
 * Bridges a Cocos2d-x game to several ad views that sit over its screen, all kept in one lazily
 * created singleton that every static entry point reaches through sharedManager. Creating the
 * singleton sizes a centered FrameLayout to the game's design resolution and adds it to the
 * Cocos2dx frame layout. initADynamic, initBead and initAst then build their SDK objects on the UI
 * thread and store them in the singleton's fields. The display, pause and resume methods later
 * toggle those views and start or stop icon loading, with astStatus recording which icon set is
 * active. Tapping an icon records its title, and the URL opener uses that title to pick either an
 * SDK screen or a plain URL intent.
 */
package jp.zalleno.android.customrocket;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amoad.amoadsdk.AMoAdSdkWallActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.beyond.bead.Bead;
import jp.maru.android.adynamic.AD;
import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconLoader;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Holds the per-instance ad objects; the static methods reach them through sharedManager, so one
 * instance stays live until releaseSharedManager clears it.
 */
public class NativeCodeAD {
	/* アピールAPI制御クラス」*/
	private AD _ad;
	/**
	 * Ad view taken from the AD object in initADynamic; displayADynamic changes only its
	 * visibility.
	 */
	private FrameLayout _adView;
	
	/* アイコン表示用クラス*/
	private int _marginW = 0;
	/**
	 * Letterbox margins computed in the constructor: the horizontal one in landscape, the vertical
	 * one in portrait, with the other set to 0. Here they are only stored and exposed through
	 * getters.
	 */
	private int _marginH = 0;
	private Bead _bead = null;
	private Bead _optBead = null;
	/**
	 * Loaders for the title scene and the result scene. Each must be set before the matching cells
	 * are made, since createIconCell registers a cell with the loader of its type.
	 */
	private IconLoader<Integer> _iconLoader;
	private IconLoader<Integer> _iconLoaderForResult;
	/**
	 * Cells for each scene, filled by createIconCell. They stay null until initAst builds cells,
	 * and the display and pause methods iterate them.
	 */
	private List<MaruAppIconCell> _iconCells = null;
	private List<MaruAppIconCell> _iconResultCells = null;
	
	/* GameFeant制御クラス*/
	private GameFeatAppController _gfAppController;
	
	/* アピールiX制御クラス*/
	public static final String AD_URL = "http://adynamic.maru.jp/myrocket_android.txt";
	/**
	 * Key passed to both Bead instances in initBead.
	 */
	public static final String BEAD_KEY = "YOUR_BEAD_KEY";
	
	/**
	 * Keys that name the icon sets for the title and result IconLoaders.
	 */
	public static final String AST_KEY_TITLE = "myrocket_a_title";
	public static final String AST_KEY_RESULT = "myrocket_a_gameover";
	/**
	 * Scene codes passed to createIconCell and createLinearLandscape; createLinearLandscape treats
	 * any value other than TYPE_TITLE as the result scene.
	 */
	public static final int TYPE_TITLE = 1;
	public static final int TYPE_RESULT = 2;

	/* 各部パーツの表示整形用定数*/
	private static final int LINEAR_TYPE_LANDSCAPE_LEFT			= 1;
	/**
	 * Column selectors for createLinearLandscape; a value matching neither leaves the column with
	 * no margin and no gravity.
	 */
	private static final int LINEAR_TYPE_LANDSCAPE_RIGHT		= 2;
	
	/* 座標指定用基準サイズ*/
	private static int DESIGN_RESOLUTION_SIZE_WIDTH  = 640;
	/**
	 * Design resolution in portrait terms. The height is not final because the constructor and
	 * getViewContainer both rewrite it from the native aspect ratio.
	 */
	private static int DESIGN_RESOLUTION_SIZE_HEIGHT = 1136;
	
	private static final PorterDuffColorFilter COLOR_FILTER_TOUCH = new PorterDuffColorFilter(0x88444444, PorterDuff.Mode.SRC_ATOP);

	/* MEMBERS */
	private static NativeCodeAD _instance = null;
	/**
	 * Shared container that holds every ad view; getViewContainer builds it once and reuses it
	 * afterwards.
	 */
	private static FrameLayout _viewContainer = null;
	/**
	 * Which icon set is active: 0 none, 1 title, 2 result. The display methods set it on the UI
	 * thread; pauseAst and resumeAst read it.
	 */
	private static int astStatus = 0;//AST表示状態：0=非表示,1=シーン1表示,2=シーン2表示

	// 最後にタッチされたアイコンのタイトル
	private static String _touchedIconCellTitle = null;
	
	/* CONSTRUCT */
	private NativeCodeAD()
	{
		// 8:5アスペクト比のデバイスの場合、基準解像度を変更
		if(nativeGetAspectRatio() <= 1.6f){
			// The three branches cover every ratio: 1.6 or below gives 1024, up to 1.7 gives 1080,
			// and anything above gives 1136.
			DESIGN_RESOLUTION_SIZE_HEIGHT	= 1024;
		}else if(nativeGetAspectRatio() <= 1.7f){
			DESIGN_RESOLUTION_SIZE_HEIGHT	= 1080;
		}else{
			DESIGN_RESOLUTION_SIZE_HEIGHT	= 1136;
		}
		
		// In landscape the design sides swap, so the 640 side maps to the display height and the
		// margin uses scaleH. Example on a 1280x720 landscape display with height 1136: scaleH is
		// 720/640 = 1.125, the scaled width is 1136*1.125 = 1278, so marginW is (1280-1278)*0.5 =
		// 1. A 720x1280 portrait display gives marginH 1 the same way.
		final float scaleFactorWidth	= DESIGN_RESOLUTION_SIZE_WIDTH;
		final float scaleFactorHeight	= DESIGN_RESOLUTION_SIZE_HEIGHT;
		
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		float displayW = activity.getResources().getDisplayMetrics().widthPixels;
		float displayH = activity.getResources().getDisplayMetrics().heightPixels;
        float scaleW = displayW / scaleFactorWidth;
        float scaleH = displayH / scaleFactorHeight;

        int baseWidth = (int)scaleFactorWidth;
    	int baseHeight = (int)scaleFactorHeight;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			baseWidth = (int)scaleFactorHeight;
			baseHeight = (int)scaleFactorWidth;
		}

		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			int margin = (int)((displayW - baseWidth * scaleH) * 0.5f);
			this.setMarginW(margin);
			this.setMarginH(0);
		}
		else
		{
            int margin = (int)((displayH - baseHeight * scaleW) * 0.5f);
			this.setMarginW(0);
            this.setMarginH(margin);
		}
		
		// Creating the singleton is what places the shared container on screen; views the init
		// methods add to it later appear inside it.
		FrameLayout viewContainer = this.getViewContainer();
		
		// Add that View to the main layout
    	Cocos2dxActivity.getCocos2dxActivityFrameLayout().addView(viewContainer);
	}
	
	/**
	 * Ratio supplied by the native game side; the height thresholds compare it with 1.6 and 1.7.
	 */
	private static native float nativeGetAspectRatio();
	
	
	public void setMarginW(int marginW) {
		this._marginW = marginW;
	}
	
	public int getMarginW() {
		return this._marginW;
	}

	public void setMarginH(int marginH) {
		this._marginH = marginH;
	}
	
	public int getMarginH() {
		return this._marginH;
	}
	
	/**
	 * Sigleton Instance Getter
	 * */
	public static NativeCodeAD sharedManager() {
		
		// The first call runs the constructor, which reads the activity and adds the container to
		// its view tree.
		if(_instance == null){
			_instance =  new NativeCodeAD();
		}
		
		return _instance;
	}
	
	/**
	 * Shuts down in order: deactivates and destroys the AD object, stops and drops both icon
	 * loaders, ends the exit Bead, then clears the instance. Each of these objects is
	 * dereferenced, so initADynamic, initAst and initBead must all have completed first. The
	 * static container and astStatus are not reset.
	 */
	public static void releaseSharedManager(){
		if(_instance != null){
			_instance.getAD().onInactivate();
			_instance.getAD().destroy();
			_instance.getIconLoader().stopLoading();
			_instance.setIconLoader(null);
			_instance.getIconLoaderForResult().stopLoading();
			_instance.setIconLoaderForResult(null);
			_instance.getBead().endAd();
		}
		
		_instance = null;
	}
	
	// GameFeatures Getter & Setter
	public void setGameFeatAppController(GameFeatAppController gfAppController ) {
		this._gfAppController = gfAppController;
	}
	
	public GameFeatAppController getGameFeatAppController() {
		return this._gfAppController;
	}	
	
	
	
	/**
	 * Sizes the container to the largest box with the design aspect that fits the display. iWidth
	 * works out to about w*hRate and iHeight to about h*wRate, and whichever exceeds the display
	 * is clamped. Example, portrait 720x1280 with h 1136: hRate is about 1.1268, so width is -1
	 * and iWidth 721, clamped to 720. wRate is 1.125, so height is 2 and iHeight 1278. The result
	 * is a 720x1278 box centered by gravity.
	 */
	private static FrameLayout getViewContainer(){
		if (_viewContainer == null){
						
			
			if(nativeGetAspectRatio() <= 1.6f){
				DESIGN_RESOLUTION_SIZE_HEIGHT	= 1024;
			}else if(nativeGetAspectRatio()<= 1.7f){
				DESIGN_RESOLUTION_SIZE_HEIGHT	= 1080;
			}else{
				DESIGN_RESOLUTION_SIZE_HEIGHT	= 1136;
			}
			
			Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
			_viewContainer = new FrameLayout(activity.getApplicationContext());
			float displayW = activity.getResources().getDisplayMetrics().widthPixels;
			float displayH = activity.getResources().getDisplayMetrics().heightPixels;
	        
	        int w = DESIGN_RESOLUTION_SIZE_WIDTH;
	        int h = DESIGN_RESOLUTION_SIZE_HEIGHT;
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				w = DESIGN_RESOLUTION_SIZE_HEIGHT;
		        h = DESIGN_RESOLUTION_SIZE_WIDTH;
			}
			
			float wRate = displayW / w;
			float hRate = displayH / h;
			
			float width = (displayW - (w*hRate));
			int iWidth  = (int)displayW - (int)width;
			float height = (displayH - (h*wRate));
			int iHeight	= ((int)displayH) - (int)height;
	        
			if(iWidth > displayW){
				iWidth = (int)displayW;
			}
			if(iHeight > displayH){
				iHeight = (int)displayH;
			}

			FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams( iWidth,iHeight);
	        framelayout_params.gravity = Gravity.CENTER;
			_viewContainer.setLayoutParams(framelayout_params);
		}
		return _viewContainer;
	}
	
	// AD Getter & Setter
	public void setAD(AD ad) {
		this._ad = ad;
	}
	public AD getAD() {
		return this._ad;
	}
	// ADView Getter & Setter
	public void setADView(FrameLayout adView) {
		this._adView = adView;
	}
	public FrameLayout getADView() {
		return this._adView;
	}	
	
	/**
	 * Runs all setup on the UI thread because it creates and attaches views. The provider URL, a
	 * static on AD, is assigned before the AD object is constructed. The GameFeatAppController
	 * stored at the end is the one the URL opener shows.
	 */
	public static void initADynamic() {
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
				
				// AD URLの設定
				AD.ADPROVIDER_URL = AD_URL;
				NativeCodeAD nadManager = NativeCodeAD.sharedManager();
				AD ad = new AD(activity);
				nadManager.setAD(ad);
				
				float displayW = activity.getResources().getDisplayMetrics().widthPixels;
				float displayH = activity.getResources().getDisplayMetrics().heightPixels;
				
				FrameLayout adView = (FrameLayout)ad.getADView();
				// Minimum width is half the display width in pixels; a 720 wide display gives 360.
				adView.setMinimumWidth((int)displayW / 2);
				
				// ADViewのレイアウト定義
				FrameLayout.LayoutParams layoutParams =
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
		        // Top-center within the shared container rather than the whole screen, so it sits
		        // inside the letterboxed area.
		        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		        adView.setLayoutParams(layoutParams);
		        
		        nadManager.setADView(adView);
				
				// Ad Viewを表示
				getViewContainer().addView(adView);
				
				 // Create Controlle
		        GameFeatAppController gfAppController = new GameFeatAppController();
		        gfAppController.activateGF(activity, false, false, false);
		        nadManager.setGameFeatAppController(gfAppController);            
			}
		});
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so the view keeps its place in the layout while hidden. It
	 * needs the view stored by initADynamic; both go through runOnUiThread, so a call made after
	 * initADynamic on the same thread keeps that order.
	 */
	public static void displayADynamic(boolean isDisplay) {
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		
		if(isDisplay){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					NativeCodeAD nadManager = NativeCodeAD.sharedManager();
					nadManager.getADView().setVisibility(View.VISIBLE);
				}
			});
		}else{
			activity.runOnUiThread(new Runnable() {
				public void run() {
					NativeCodeAD nadManager = NativeCodeAD.sharedManager();
					nadManager.getADView().setVisibility(View.INVISIBLE);
					
				}
			});
		}
	}

	
	
	// アピールAPI 
	public void setBead(Bead bead) {
		this._bead = bead;
	}
	public Bead getBead() {
		return this._bead;
	}
	public void setOptBead(Bead optBead) {
		this._optBead = optBead;		
	}	
	public Bead getOptBead() {
		return this._optBead;
	}	
	
	/**
	 * Creates two Bead instances with the same key and the activity's current orientation. The
	 * exit one is shown by displayBead and the optional one by the URL opener. Each requests its
	 * ad as soon as it is created.
	 */
	public static void initBead() {
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
				
				Bead.ContentsOrientation beadOrientation = Bead.ContentsOrientation.Portrait;
				
				// このActivityが縦向きか横向きかを判定し、向きを変更
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
				{
					beadOrientation = Bead.ContentsOrientation.Landscape;
				}
	
				// アピール作成（終了/復帰）
				Bead bead = Bead.createExitInstance( BEAD_KEY, beadOrientation);
				bead.requestAd( activity );
				NativeCodeAD nadManager = NativeCodeAD.sharedManager();
				nadManager.setBead(bead);
				
				// 閉じるボタンが押されたときの処理
				bead.setOnFinishClickListener( new View.OnClickListener() {
					
					// The exit Bead's finish button ends the app: it ends the ad and releases the
					// singleton before killing the process, so the release runs while the process
					// is still alive.
					@Override
					public void onClick(View v) {
						NativeCodeAD nadManager = NativeCodeAD.sharedManager();
						Bead bead = nadManager.getBead();
						bead.endAd();
						
			        	NativeCodeAD.releaseSharedManager();
			        	
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				
				// アピール作成（任意）
				Bead optBead = Bead.createOptionalInstance( BEAD_KEY , 0, beadOrientation);
		        optBead.requestAd(activity);
		        nadManager.setOptBead(optBead);
			}
		});
	}
	
	/**
	 * Shows the exit Bead stored by initBead, so that runnable must already have run.
	 */
	public static void displayBead() {

		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				//AD iXの定義
				Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
				NativeCodeAD nadManager = NativeCodeAD.sharedManager();
				
				// シーン呼び出し
				nadManager.getBead().showAd(activity);
			}
		});
	}
	
	/**
	 * Sends an ordered broadcast carrying the promotion name, this package name and the current
	 * time in milliseconds. The null permission means receivers need no permission. It runs on the
	 * calling thread, since it touches no views.
	 */
	public static void notificationConversionAst() {
		
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		
		// 計測プログラムに送る用のメッセージ
		Intent intent = new Intent("jp.maru.mrd.ACTION_CV");	
		intent.putExtra("ast-promotion", "myrocket");
		intent.putExtra("src-package",   activity.getPackageName());
		intent.putExtra("timestamp",    System.currentTimeMillis());
		activity.getApplicationContext().sendOrderedBroadcast( intent, null );
	}

	
	// アピールｉＸ
	public void setIconLoader(IconLoader<Integer> iconLoader) {
		this._iconLoader = iconLoader;
	}
	public IconLoader<Integer> getIconLoader() {
		return(this._iconLoader);
	}
	public void setIconLoaderForResult(IconLoader<Integer> iconLoaderForResult) {
		this._iconLoaderForResult = iconLoaderForResult;
	}
	public IconLoader<Integer> getIconLoaderForResult() {
		return(this._iconLoaderForResult);
	}
	/**
	 * The list is replaced whenever it is null or empty, so the first add starts a new list and
	 * later adds append. addIconResultCell follows the same rule.
	 */
	public void addIconCell(MaruAppIconCell iconCell) {
		if(this._iconCells == null || this._iconCells.size() == 0 ){
			this._iconCells = new ArrayList<MaruAppIconCell>();
		}
		this._iconCells.add(iconCell);
	}
	public List<MaruAppIconCell> getIconCells() {
		return this._iconCells;
	}
	public void addIconResultCell(MaruAppIconCell iconCell) {
		if(this._iconResultCells == null || this._iconResultCells.size() == 0 ){
			this._iconResultCells = new ArrayList<MaruAppIconCell>();
		}
		this._iconResultCells.add(iconCell);
	}
	public List<MaruAppIconCell> getIconResultCells() {
		return this._iconResultCells;
	}	
	
	/**
	 * Builds both icon sets at once into the shared container, each with its own loader. Each
	 * loader is stored before its cells are made, because createIconCell registers each cell with
	 * the stored loader.
	 */
	public static void initAst() {
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
				NativeCodeAD nadManager = NativeCodeAD.sharedManager();
				
				FrameLayout frameLayout = nadManager.getViewContainer();
				
				Resources r = activity.getResources();
				Configuration config = r.getConfiguration();
				LinearLayout layout = null;
				
				/* レイアウト構築」*/
				// init title( IconLoader, IconCell, UrlOpener)
				IconLoader<Integer> iconLoader = new IconLoader<Integer>(NativeCodeAD.AST_KEY_TITLE,activity.getApplicationContext());
				iconLoader.setRefreshInterval(15);	// 更新間隔
				IconLoader.URLOpener opener = new URLOpenerNativeCodeAD();
				iconLoader.setURLOpener(opener);
				
				// シーン１のアイコンローダーを保存
				nadManager.setIconLoader(iconLoader);
				
				// アイコンのＵＩ表示
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					// landscape - left
					layout = nadManager.createLinearLandscape(activity, LINEAR_TYPE_LANDSCAPE_LEFT , NativeCodeAD.TYPE_TITLE);
					// Landscape: two vertical columns, left and right, each with two cells
					// separated by weighted padding views. The weights 1.15, 2.20 and 0.3 set the
					// spacing around the cells.
					frameLayout.addView(layout);
					layout.addView( nadManager.createPaddingView(activity,1.15f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );				
					layout.addView( nadManager.createPaddingView(activity,2.20f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );				
					layout.addView( nadManager.createPaddingView(activity,0.3f) );
					
					// landscape - right
					layout = nadManager.createLinearLandscape(activity, LINEAR_TYPE_LANDSCAPE_RIGHT , NativeCodeAD.TYPE_TITLE);
					frameLayout.addView(layout);
					layout.addView( nadManager.createPaddingView(activity,1.15f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );				
					layout.addView( nadManager.createPaddingView(activity,2.20f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );				
					layout.addView( nadManager.createPaddingView(activity,0.3f) );

				}
				else
				{
					// protrait
					layout = nadManager.createLinearPortrait(activity);
					// Portrait: one horizontal row of four cells along the bottom. They have equal
					// base widths and equal weight, so they share the row width evenly.
					frameLayout.addView(layout);
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );				
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_TITLE) );
				}
				
				// init result( IconLoader, IconCell, UrlOpener)
				iconLoader = new IconLoader<Integer>(NativeCodeAD.AST_KEY_RESULT,activity.getApplicationContext());
				iconLoader.setRefreshInterval(15);	// 更新間隔
				opener = new URLOpenerNativeCodeAD();
				iconLoader.setURLOpener(opener);

				// シーン2 のアイコンローダーを保存
				nadManager.setIconLoaderForResult(iconLoader);
				
				// アイコンのＵＩ表示
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					// landscape - left
					layout = nadManager.createLinearLandscape(activity, LINEAR_TYPE_LANDSCAPE_LEFT , NativeCodeAD.TYPE_RESULT);
					frameLayout.addView(layout);
					// Result columns use balanced padding, 1.0 above and below and 2.0 between the
					// cells.
					layout.addView( nadManager.createPaddingView(activity,1.00f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
					layout.addView( nadManager.createPaddingView(activity,2.00f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
					layout.addView( nadManager.createPaddingView(activity,1.00f) );
					
					// landscape - right
					layout = nadManager.createLinearLandscape(activity, LINEAR_TYPE_LANDSCAPE_RIGHT , NativeCodeAD.TYPE_RESULT);
					frameLayout.addView(layout);
					layout.addView( nadManager.createPaddingView(activity,1.00f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
					layout.addView( nadManager.createPaddingView(activity,2.00f) );
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
					layout.addView( nadManager.createPaddingView(activity,1.00f) );
					
				}
				else
				{
					// portrait
					layout = nadManager.createLinearPortrait(activity );
					frameLayout.addView(layout);
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
		        	layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
					layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
		        	layout.addView( nadManager.createIconCell(activity,NativeCodeAD.TYPE_RESULT) );				
				}								
			}
		});
	}
	
	/**
	 * Switches to the title set. Its cells are shown, the result cells are removed from layout
	 * with GONE, the title loader starts and the result loader stops. astStatus becomes 1 so
	 * resumeAst can restore this state. initAst must have filled both cell lists first.
	 */
	public static void displayAst() {
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				NativeCodeAD nadManager = NativeCodeAD.sharedManager();
				
				//  シーン１用ＵＩを表示
				for(MaruAppIconCell iconCell : NativeCodeAD.sharedManager().getIconCells() ) {
					iconCell.setVisibility(View.VISIBLE);
				}
				
				// シーン２用ＵＩを非表示
				for(MaruAppIconCell iconCell : NativeCodeAD.sharedManager().getIconResultCells() ) {
					iconCell.setVisibility(View.GONE);
				}

		        // アイコンの取得開始
		        nadManager.getIconLoader().startLoading();
		        nadManager.getIconLoaderForResult().stopLoading();
		        NativeCodeAD.astStatus = 1;//利用中=1
			}
		});
	}
	
	/**
	 * Mirror of displayAst for the result set, leaving astStatus at 2.
	 */
	public static void displayAstForResult() {
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				NativeCodeAD nadManager = NativeCodeAD.sharedManager();
				
				//  シーン１用ＵＩを非表示
				for(MaruAppIconCell iconCell : NativeCodeAD.sharedManager().getIconCells() ) {
					iconCell.setVisibility(View.GONE);
				}
				
				//  シーン２用を表示
				for(MaruAppIconCell iconCell : NativeCodeAD.sharedManager().getIconResultCells() ) {
					iconCell.setVisibility(View.VISIBLE);
				}
			        	        
				// アイコンの取得開始
		        nadManager.getIconLoader().stopLoading();
		        nadManager.getIconLoaderForResult().startLoading();
		        NativeCodeAD.astStatus = 2;//利用中
			}
		});
	}
	
	/**
	 * Hides both sets and stops both loaders; astStatus 0 makes a later resumeAst do nothing.
	 */
	public static void nonDisplayAst() {
		Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				NativeCodeAD.astStatus = 0;//非表示
				NativeCodeAD nadManager = NativeCodeAD.sharedManager();
				
				// ＵＩを非表示
				for(MaruAppIconCell iconCell : NativeCodeAD.sharedManager().getIconCells() ) {
					iconCell.setVisibility(View.GONE);
				}
				for(MaruAppIconCell iconCell : NativeCodeAD.sharedManager().getIconResultCells() ) {
					iconCell.setVisibility(View.GONE);
				}
				
				// アイコンの取得中止
		        nadManager.getIconLoader().stopLoading();
		        nadManager.getIconLoaderForResult().stopLoading();
			}
		});
	}
	
	/**
	 * 外部から利用停止に切り替える場合に利用
	 * */
	public static void pauseAst() {
		// Runs directly on the calling thread, unlike the display methods. It hides and stops only
		// the set named by astStatus and leaves astStatus unchanged, so resumeAst can bring the
		// same set back. With status 0 it does nothing.
		NativeCodeAD nadManager = NativeCodeAD.sharedManager();
		
		if(NativeCodeAD.astStatus == 1){
			// ＵＩを非表示
			for(MaruAppIconCell cell : nadManager.getIconCells()) {
				cell.setVisibility(View.GONE);
			}
			// アイコンの取得中止
	        nadManager.getIconLoader().stopLoading();
		} else
		if(NativeCodeAD.astStatus == 2){
			// ＵＩを非表示
			for(MaruAppIconCell cell : nadManager.getIconResultCells()) {
				cell.setVisibility(View.GONE);
			}
			// アイコンの取得中止
	        nadManager.getIconLoaderForResult().stopLoading();
		}
	}
	
	/**
	 * 外部から利用停止から、再開に切り替える場合に利用
	 * */
	public static void resumeAst() {
		// Re-runs the display method for the remembered set, which posts to the UI thread again.
		if(NativeCodeAD.astStatus == 1){
			NativeCodeAD.displayAst();
		}else if(NativeCodeAD.astStatus == 2){
			NativeCodeAD.displayAstForResult();
		}
	}
	
	/**
	 * Makes a vertical column that fills the parent's height and wraps its width. LEFT columns get
	 * a left margin and RIGHT columns a right margin, each read from a dimension chosen by scene
	 * and truncated to whole pixels.
	 */
	private LinearLayout createLinearLandscape(final Cocos2dxActivity activity, int linearType, int side) {
		LinearLayout layout = null;

		FrameLayout.LayoutParams layoutParams =
			new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.FILL_PARENT);
		
		Resources r = activity.getResources();
		switch( linearType ){
		case LINEAR_TYPE_LANDSCAPE_LEFT:
			int marginLeft = 0;
			if( side == NativeCodeAD.TYPE_TITLE ){
				marginLeft = (int)r.getDimension(R.dimen.IconMarginLeft_Title_Land);
			} else {
				marginLeft = (int)r.getDimension(R.dimen.IconMarginLeft_Result_Land);
			}
			layoutParams.setMargins( marginLeft ,0,0,0);
			layoutParams.gravity = Gravity.LEFT;
			break;
		case LINEAR_TYPE_LANDSCAPE_RIGHT:
			int marginRight = 0;
			if( side == NativeCodeAD.TYPE_TITLE ){
				marginRight = (int)r.getDimension(R.dimen.IconMarginRight_Title_Land);
			} else {
				marginRight = (int)r.getDimension(R.dimen.IconMarginRight_Result_Land);
			}
			layoutParams.setMargins(0,0,marginRight,0);
			layoutParams.gravity = Gravity.RIGHT;
			break;
		}
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layoutParams);
		
		return( layout );
	}
	
	/**
	 * Makes a horizontal row spanning the width, IconContainerLength tall, pinned to the bottom
	 * above a margin. Both scenes use the same title dimension for that margin.
	 */
	private LinearLayout createLinearPortrait(final Cocos2dxActivity activity){
		
		Resources r = activity.getResources();
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT	,
				(int)r.getDimension(R.dimen.IconContainerLength) );
		
		int marginBottom = (int)r.getDimension(R.dimen.IconMarginBottm_Title_Port);
		layoutParams.setMargins(0,0,0, marginBottom );
		layoutParams.gravity = Gravity.BOTTOM;
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(layoutParams);
		
		return( layout );		
	}
		
	/**
	 * Invisible spacer whose share of a column's height comes from weight. Its width matches an
	 * icon cell, so the column keeps one width.
	 */
	private View createPaddingView(final Cocos2dxActivity activity,float weight) {
	
		Resources r = activity.getResources();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)r.getDimension(R.dimen.IconContainerLength),
				LinearLayout.LayoutParams.FILL_PARENT );
		params.weight = weight;
		View paddingView = new View(activity);		
		paddingView.setLayoutParams(params);
		
		return paddingView;
	}
	
	/**
	 * Inflates one cell, styles its title white with a black shadow, and files it under the loader
	 * and list for its scene. A type matching neither scene gets no loader and no list.
	 */
	private MaruAppIconCell createIconCell(final Cocos2dxActivity activity, int type) {
		
		Resources r = activity.getResources();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)r.getDimension(R.dimen.IconContainerLength),
				LinearLayout.LayoutParams.FILL_PARENT );
		params.weight = 1f;
		
		MaruAppIconCell iconCell = (MaruAppIconCell)activity.getLayoutInflater().inflate(R.layout.app_icon,null);
		iconCell.setLayoutParams(params);
		iconCell.setTitleShadowColor(Color.BLACK);
		iconCell.setTitleColor(Color.WHITE);
		
		// iconCellをAST用のIconLoaderに追加しました。
		if(type==NativeCodeAD.TYPE_TITLE){
			iconCell.addToIconLoader(this.getIconLoader());
			this.addIconCell(iconCell);
		}else if(type==NativeCodeAD.TYPE_RESULT){
			iconCell.addToIconLoader(this.getIconLoaderForResult());
			this.addIconResultCell(iconCell);
		}
		
		// touchListener 
		iconCell.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_UP, stores the title of the cell's current content in
				// _touchedIconCellTitle, which the URL opener reads next; a cell with no content
				// leaves the previous value. Returning false leaves the touch unconsumed, so the
				// cell's own handling still runs.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					{
						MaruAppIconCell iconCell = (MaruAppIconCell)v;					
						IconContent iconContent = iconCell.getMyIconContent();
						if(iconContent != null ) {
							_touchedIconCellTitle = iconContent.getTitle();
						}
					}
				default:
					break;
				}
				return false;
			}
		});
		
		return iconCell;
	}
	
	/* URL Opener*/
	protected static class URLOpenerNativeCodeAD implements IconLoader.URLOpener{
	
		@Override
		public void openURL(String urlString) {
			Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
			// Picks the target from the last touched title, not from the URL. Three fixed titles
			// open the GameFeat controller, the AMoAdSdkWallActivity or the optional Bead; any
			// other title, or none, opens the URL.
			if("\u304a\u3059\u3059\u3081\u30b2\u30fc\u30e0".equals( _touchedIconCellTitle ) == true) {
				NativeCodeAD.sharedManager().getGameFeatAppController().show(activity);
			}
			else if("\u304a\u3059\u3059\u3081\u30a2\u30d7\u30ea".equals( _touchedIconCellTitle ) == true) {
				Intent intent = new Intent(activity, AMoAdSdkWallActivity.class);
				activity.startActivity(intent);
			}
			else if("\u30a4\u30c1\u30aa\u30b7\u30a2\u30d7\u30ea".equals( _touchedIconCellTitle ) == true) {
				// アピールiXの表示
				NativeCodeAD.sharedManager().getOptBead().showAd(activity);
			}
			else {
				// URLをオープン
				try {
		        	// Turns the URL into an intent limited to browsable targets. Clearing the
		        	// component and selector removes any explicit target the URI named, and
		        	// NEW_TASK starts it in its own task. A malformed URI or no matching activity
		        	// is caught, and nothing opens.
		        	Intent intent =Intent.parseUri(urlString,0);
		        	intent.addCategory(Intent.CATEGORY_BROWSABLE);
		        	intent.setComponent(null);
		        	intent.setSelector(null);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	activity.startActivity(intent);
		        } catch (URISyntaxException e) {
		        } catch (ActivityNotFoundException e) {};
			}
			// Cleared after every open, so the next open starts with no title unless another touch
			// sets one.
			_touchedIconCellTitle = null;
		}
		
	}
}
