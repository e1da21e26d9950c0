/*
 * Forwards a string to a method on a named Unity GameObject through UnityPlayer.UnitySendMessage,
 * logging each call first. The constants hold the controller object name and the method names used
 * as targets.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

public class UnityMessenger
{
	private static final String TAG = UnityMessenger.class.getSimpleName();

	public static final String GO_CONTROLLER = "TocaGrowTool";

	public static final String CONTROLLER_AUDIOFOCUS_GAIN_MESSAGE = "AUDIOFOCUS_GAIN";

	public static final String CONTROLLER_ON_AUDIOFOCUS_CHANGE = "OnAudioFocusChange";

	public static final String CONTROLLER_INVOKE_ON_VIDEO_APPEAR = "InvokeOnVideoWillAppear";
	public static final String CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR = "InvokeOnVideoDidDisappear";

	public static final String CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK = "OnWebViewCustomLink";
	public static final String CONTROLLER_ON_PARENTS_TAP = "OnParentsTap";
	public static final String CONTROLLER_ON_SETTINGS_TAP = "OnSettingsTap";
	public static final String CONTROLLER_ON_PROMO_TAP = "OnPromoTap";

	public static void sendMessage(String GameObject, String TargetMethod, String Value)
	{
		Logging.log(TAG, "sendMessage(" + GameObject + ", " + TargetMethod + ", '" + (Value != null ? Value : "null") + "')");
		// A null value is printed as "null" in the log but passed to Unity unchanged.
		UnityPlayer.UnitySendMessage(GameObject, TargetMethod, Value);
	}
}
