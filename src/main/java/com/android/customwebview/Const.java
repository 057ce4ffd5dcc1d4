/*
 * Intent extra keys that CustomWebView reads for its URL, Unity target object, login target and
 * JavaScript flag, plus its log tag.
 */
package com.android.customwebview;

public final class Const {
	// JavaScript 활성화 여부 플래그 이름
	public final static String JSACTIVESTRING = "USEJAVASCRIPT";
	public final static String SENDUNITY = "TARGETOBJECT";
	public final static String URLSTRING = "GOTOURL";
	public final static String TAG = "CustomWebView";
	
	public final static String AIMINGSMARTICTNOENTRY = "AimingSmartictNoEntry";
	public final static String CODE = "CODE";
	
	public final static String TARGET = "FY";
}
