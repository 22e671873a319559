/*
 * Game activity that takes all its behavior unchanged from Cocos2d-x's activity.
 */
package jp.zalleno.android.customrocket;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CustomRocket extends Cocos2dxActivity {
}
