/*
 * Hosts a Unity player inside a NativeActivity and adds public entry points for three jobs:
 * scheduling and cancelling local notification alarms that AlarmReceiver delivers, starting in-app
 * billing through two providers, and opening a web view for selected sites. Activity lifecycle,
 * focus, configuration and multi-character key events are forwarded to the player. Results go back
 * through UnityPlayer.UnitySendMessage to a named object and method. RequestProduct creates the
 * IAB helper lazily, and later purchase, consume and activity-result calls all use it, so
 * RequestProduct must run before them.
 */
package com.torretix.tombheromobile;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.IAB.FunyoursIabHelper;
import com.IAB.FunyoursIabResult;
import com.IAB.Inventory;
import com.IAB.Purchase;
import com.android.customwebview.CustomWebView;
import com.android.notify.AlarmReceiver;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Calendar;

import piwi.tw.inappbilling.factory.play.PhoneStatus;
import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;

public class THSNativeActivity extends NativeActivity
{
	public void SetJP_SDKinit()
	{
		Log.i("THS","SetJP_SDKinit OK");
	}

	public void SetJP_SDK(String pName)
	{
	}

	public void InitMyCardBilling(String pProduct)
	{
		// Starts a PhoneStatus for the given product with this activity as context, passing null
		// as the third argument.
		new PhoneStatus(this, pProduct, null).start();
	}

	public void MyCardInAppBilling(String pProduct,String pUserID,String pFacextra,String pAcctsrc)
	{
		// Hands the product, user id and two extra fields to PiwiBillingMainActivity as string
		// extras under lowercase keys. The activity is started without waiting for a result.
		Intent intent = new Intent(this, PiwiBillingMainActivity.class);
		intent.putExtra("product", pProduct);
		intent.putExtra("userid", pUserID);
		intent.putExtra("facextra", pFacextra);
		intent.putExtra("acctsrc", pAcctsrc);
		startActivity(intent);
	}

	/**
	 * Looks up this package's own info. If the lookup throws, info stays null and an empty string
	 * is returned instead of a version name.
	 */
	public String GetVersionName() {
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		try
		{
			info = manager.getPackageInfo(getPackageName(), 0);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		if(info == null)
		{
			return "";
		}
		else
		{
			return info.versionName;		
		}
	}	 
	
	public void CancelEnergyNotify(String pTitle,String pContext)
	{		
		AlarmManager am;		
		am=(AlarmManager) this.getSystemService(ALARM_SERVICE);

		{
			// Rebuilds the same intent that setTestAlermManger builds for type 3. PendingIntent
			// matching compares action, component and request code (1) but not extras, so the
			// title and text need not match for cancel to find the alarm.
			Intent intent = new Intent(this, AlarmReceiver.class); 
			intent.setAction(String.valueOf(3));
			Bundle bundle = new Bundle();
			bundle.putString("type", String.valueOf(3)); 
			bundle.putString("NotificationTitle", pTitle); 
			bundle.putString("NotificationContext", pContext); 
			intent.putExtras(bundle);			
			PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pi);		
			Log.i("THS","THSTEST CancelEnergyNotify");			
		}
	}
	
	public void CancelEggFactoryNotify(String pTitle1,String pContext1,String pTitle2,String pContext2)
	{
		{	
			AlarmManager am;		
			am=(AlarmManager) this.getSystemService(ALARM_SERVICE);

			
			{
				// Types 1 and 2 are cancelled in turn. Each needs its own action string, because
				// intents with equal action, component and request code would match the same
				// alarm.
				Intent intent = new Intent(this, AlarmReceiver.class); 
				intent.setAction(String.valueOf(1));
				Bundle bundle = new Bundle();
				bundle.putString("type", String.valueOf(1)); 
				bundle.putString("NotificationTitle", pTitle1); 
				bundle.putString("NotificationContext", pContext1); 
				intent.putExtras(bundle);				
				PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);			
			}
			
			{
				Intent intent = new Intent(this, AlarmReceiver.class); 
				intent.setAction(String.valueOf(2));
				Bundle bundle = new Bundle();
				bundle.putString("type", String.valueOf(2)); 
				bundle.putString("NotificationTitle", pTitle2); 
				bundle.putString("NotificationContext", pContext2); 
				intent.putExtras(bundle);
				PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);		
			}		
			
			Log.i("THS","THSTEST CancelEggFactoryNotify");
		}
	}

    /**
     * Schedules a notification nSecond seconds from now in wall-clock time; for example, 3600
     * gives one hour later. The action and request code 1 identify the alarm, so a second call
     * with the same nType replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new
     * title and text.
     */
    public void setTestAlermManger(int nType,int nSecond,String pTitle,String pContext)
    {
		AlarmManager am;
		am=(AlarmManager) this.getSystemService(ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, nSecond);
		Intent intent = new Intent(this, AlarmReceiver.class); 

		intent.setAction(String.valueOf(nType));
		Bundle bundle = new Bundle();
		bundle.putString("type", String.valueOf(nType)); 
		bundle.putString("NotificationTitle", pTitle);
		bundle.putString("NotificationContext", pContext); 
		intent.putExtras(bundle);		
		PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
		
		Log.i("THS","THSTEST Get TestAlermManger : "+nType+"-"+nSecond+"-"+pTitle+"-"+pContext);
		
		// RTC_WAKEUP wakes the device at that time, so AlarmReceiver can post the notification
		// even while the device sleeps.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }
	public void setLtvManagerPrice(int nPrice,String pUserID)
	{
		Log.i("THS","THSTEST setLtvManagerPrice : "+nPrice+"-"+pUserID);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("THS", "onLowMemory() -> clearImageCacheFu!!!");

		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// The memory figures are queried only to be logged. availMem and threshold are in bytes,
		// and shifting right by 10 prints kilobytes; for example, 2097152 >> 10 = 2048.
		Log.i("THS", "剩餘記憶體:"+ (memoryInfo.availMem >>10) + "k");
		// 當系統記憶體小於一個剩餘記憶體的量時就認為是低記憶體的狀態
		Log.i("THS", "是否是低記憶體運行：" + memoryInfo.lowMemory);
		Log.i("THS", "當系統剩餘記憶體低於" + (memoryInfo.threshold >>10) + "k時就視為低記憶體運行");

		//Send message to unity
		UnityPlayer.UnitySendMessage("GameMainObject", "OnMemoryWarning", "");
	}

	@Override
	public void onTrimMemory(int level) {
		Log.e("THS", " onTrimMemory ... level:"+level);

		// Every trim level, whatever its value, sends GameMainObject the same warning that
		// onLowMemory sends.
		UnityPlayer.UnitySendMessage("GameMainObject", "OnMemoryWarning", "");
	}
	
	/**
	 * Created on the first RequestProduct call, then used by the purchase, consume and
	 * activity-result paths. It is disposed and set back to null in onDestroy.
	 */
	FunyoursIabHelper m_IabHelper = null;
    private static final String TAG = "THS";
    
    /**
     * Sets up in-app billing if needed and sends the queried inventory
     * to pTarget using pMethod.
     */	
    public void RequestProduct(String pVerifyCode, final String pTarget, final String pMethod)
    {
		if (m_IabHelper == null) 
		{
			Log.d(TAG, "Creating IAB helper.");
			m_IabHelper = new FunyoursIabHelper(this, pVerifyCode);
			m_IabHelper.enableDebugLogging(true);
		}
		
		// Used by both branches below. A failed query returns silently, so the target gets no
		// message rather than an error. On success, the inventory's toString text is the message
		// argument.
		final FunyoursIabHelper.QueryInventoryFinishedListener onQueried = new FunyoursIabHelper.QueryInventoryFinishedListener() 
		{
			public void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory)
			{
				Log.d(TAG, "Query inventory finished.");
				// Is it a failure?
				if (result.isFailure()) 
				{
					return;
				}
				UnityPlayer.UnitySendMessage(pTarget, pMethod, inventory.toString());
			}
		};
		// Setup runs once, and its callback queries; once it has succeeded, each call queries at once.
		if(! m_IabHelper.inAppServiceSupported())
		{
			Log.d(TAG, "Starting setup.");
			m_IabHelper.startSetup(new FunyoursIabHelper.OnIabSetupFinishedListener() 
			{
				public void onIabSetupFinished(FunyoursIabResult result) 
				{
					Log.d(TAG, "Setup finished.");
					if (!result.isSuccess()) 
					{
	                    // Oh noes, there was a problem.
						return;
					}
					Log.d(TAG, "Setup successful. Querying inventory.");
					m_IabHelper.queryInventoryAsync(onQueried);
				}
			});
		}
		else m_IabHelper.queryInventoryAsync(onQueried);
    }
    
    /**
     * Try to start a purchase using the selected product (sku)
     * If the purchase is successful, callback to target using method with the
     * purchase's original JSON and its signature, separated by ';'
     */
	public boolean tryToStartPurchaseFlow(final String pSku, final String target, final String method) 
	{
		// A null or empty SKU returns false without touching the helper. Otherwise true only means
		// the flow was launched, not that the purchase completed.
		if (pSku == null || pSku.isEmpty()) return false;
		
		Log.d(TAG, "Ask to Buy : " + pSku);
		// REQUEST_RID tags the purchase activity so that onActivityResult can route its result to
		// the helper.
		m_IabHelper.launchPurchaseFlow(this, pSku, REQUEST_RID,new FunyoursIabHelper.OnIabPurchaseFinishedListener() 
		{
			public void onIabPurchaseFinished(FunyoursIabResult result, Purchase purchase)
			{
				Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
				if (result.isFailure())
				{
					return;
				}
				UnityPlayer.UnitySendMessage(target, method, purchase.getOriginalJson() + ';' + purchase.getSignature());
			}
		});
		return true;
	}
	
	/**
	 * Request code for the purchase flow. Activity results for which handleActivityResult returns
	 * false fall through to the default handling.
	 */
	static final int REQUEST_RID = 40128;
	
	/**
	 * Consumes the purchases with the given tokens.
	 */
	public void tryToConsumePurchase(final String[] token)
	{
		// The consume call is posted to the UI thread. Because the listener is null, no completion
		// is reported back.
		runOnUiThread( new Runnable() 
		{
			public void run() 
			{ 				
					m_IabHelper.consumeAsync(Arrays.asList(token), null);										
			} 
		});
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// m_IabHelper is dereferenced here, so RequestProduct must have created it before any
		// activity result reaches this activity.
		if (m_IabHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			return;
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The player is built before super.onCreate, and the no-title feature is requested before
		// any content is set, which Android requires.
		mUnityPlayer = new UnityPlayer(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Releases the window surface that NativeActivity claimed in its onCreate, so the player
		// view set below draws into the window instead.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		// The status bar is hidden unless the Unity settings set hide_status_bar to false.
		if(mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// gles_mode defaults to 1 when the setting is absent.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		// Focus goes to the player view so that key input reaches it.
		playerView.requestFocus();
		Log.i(TAG, "THSNativeActivity onCreate end");		
	}

	@Override protected void onDestroy () 
	{ 
		// The helper is released and cleared before the activity is destroyed, and the player
		// quits only after super.onDestroy.
		if (m_IabHelper != null) 
		{
			m_IabHelper.dispose();
			m_IabHelper = null;
	    }
		super.onDestroy(); 
		mUnityPlayer.quit();
	}

	@Override protected void onPause()  
	{ 
		super.onPause(); 
		mUnityPlayer.pause();
		// When the activity is finishing, the player quits already in onPause rather than waiting
		// for onDestroy.
		if (isFinishing()) mUnityPlayer.quit();
	}

	@Override protected void onResume() 
	{ 
		super.onResume(); 
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// Only ACTION_MULTIPLE events, such as a repeated key or a string of characters, go
    	// straight to the player. All other events take the normal dispatch path.
    	if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
    		return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		}
    	return super.dispatchKeyEvent(event);
    }

	public void OpenUrl(String Url,String SendObject,boolean UseJavaScript)
	{
		Log.i(TAG,"WebViewTester Try Open Url :"+Url);
    	// A null or empty URL shows a dialog whose button only dismisses it. The two text
    	// arguments appear as they are, as the title and the message.
    	if (Url==null || Url.isEmpty())
    	{
    		callConfirmWindow("WebViewOpenError", "WebViewErrorDescriptionNull", "Confirm", new DialogInterface.OnClickListener() 
    		{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.dismiss();
				}
			});
    	}
    	else
    	{
    		Intent WebViewIntent = new Intent(this, CustomWebView.class);

    		if (Url.indexOf("facebook")>0)
    		{
        		WebViewIntent.putExtra("FY", "FACEBOOK");    			
    		}
    		else if (Url.indexOf("google")>0)
    		{
        		WebViewIntent.putExtra("FY", "GOOGLE");    			
    		}
    		else if (Url.indexOf("twitter")>0)
    		{
        		WebViewIntent.putExtra("FY", "TWITTER");    			
    		}
    		else return ;
    		
    		// The web view receives the URL, the name of the object to report to, and the
    		// JavaScript flag.
    		WebViewIntent.putExtra("GOTOURL", Url);
    		WebViewIntent.putExtra("TARGETOBJECT", SendObject); 
    		WebViewIntent.putExtra("USEJAVASCRIPT", UseJavaScript); 
    		
    	    startActivity(WebViewIntent);
    	}
	}
	
	//底下是生成一个有確定按鍵的訊息窗，方便我等使用
	private void callConfirmWindow(String header,String msg,String confirm,DialogInterface.OnClickListener confirmActive)
	{
		AlertDialog.Builder AlertDialogBox = new AlertDialog.Builder(this);
		//设定标题
		AlertDialogBox.setTitle(header);
		//设定内容消息
		AlertDialogBox.setMessage(msg);
		//设定不能用[back]按键关闭对话框
		AlertDialogBox.setCancelable(false);
		//生成確定按鍵
		AlertDialogBox.setPositiveButton(confirm, confirmActive);
		//设定小图标
		AlertDialogBox.setIcon(android.R.drawable.ic_dialog_alert);
		//显示
		AlertDialogBox.show();				
	}
	
	/**
	 * Created in onCreate. Every lifecycle, focus, configuration and key forward above uses it.
	 */
	protected UnityPlayer mUnityPlayer;
}
