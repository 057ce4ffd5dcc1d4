/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which ships inside
 * Unity and no registry serves: a plain view with the members that THSNativeActivity and
 * CustomWebView call. Each call is logged under the tag "UnityPlayer"; UnitySendMessage logs
 * "object.method(argument)", which is what the game's scripts would receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	static final String TAG = "UnityPlayer";

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
	}

	/** The engine's settings; empty, so the activity's defaults hold. */
	public Bundle getSettings() {
		return new Bundle();
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init(" + glesMode + "," + trueColor8888 + ")");
	}

	public View getView() {
		return this;
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged(" + newConfig.orientation + ")");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Log.i(TAG, "onKeyMultiple(" + keyCode + "," + repeatCount + ")");
		return true;
	}

	public static void UnitySendMessage(String object, String method, String argument) {
		Log.i(TAG, object + "." + method + "(" + argument + ")");
	}
}
