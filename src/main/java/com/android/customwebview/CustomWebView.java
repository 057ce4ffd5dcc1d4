/*
 * Runs a web view activity that carries a social login flow and reports the outcome to a Unity
 * object through UnitySendMessage. onCreate reads the URL, the target object name and the login
 * target from the intent. The web view client then watches page loads: for FACEBOOK it takes the
 * access token from the URL fragment when a page starts, for GOOGLE it does so when a link is
 * followed, and for TWITTER it passes on the query that holds oauth_verifier. Tokens go through
 * requestSocialUserFinal, which queries the provider's user endpoint, reads the id from the JSON
 * reply, sends it to Unity and finishes the activity.
 */
package com.android.customwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fy.cosmos.ths.R;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class CustomWebView extends Activity {
	/**
	 * Set in onCreate; onDetachedFromWindow skips its teardown while this is still null.
	 */
	private WebView m_CurrentActivityWebView = null;
	
	// 넘어온 변수 SendUnity오브젝트 이름
	private String SendObjectName = null;
	
	/**
	 * Read from the Const.TARGET extra; on each load the web view client compares it with
	 * FACEBOOK, TWITTER and GOOGLE to pick a handler.
	 */
	private String m_target = null;
	
/**
 * When true, url_GetParam and url_PostParam log the request URL and any transport errors.
 */
public static boolean DEBUG = true;
	
	/**
	 * User-info endpoints that RequestSocialUser queries, with the access token sent as a GET
	 * parameter.
	 */
	private static final String FACEBOOKUSER 	= "https://graph.facebook.com/me";
	private static final String GOOGLEUSER 	= "https://www.googleapis.com/oauth2/v1/userinfo";
	
	/**
	 * Separators that url_GetParam uses to build a query string; for example, a base URL with
	 * pairs a=1 and b=2 becomes base?a=1&b=2. The Facebook fragment parser splits on the last two.
	 */
	public static final String URL_GETTITLE   =	"?";	
	public static final String URL_GETPARAM   =	"=";	
	public static final String URL_GETNEXT    =	"&";	
	
	/**
	 * RequestSocialUser handles FACEBOOK and GOOGLE; for FY no case matches, the URL stays empty
	 * and url_GetParam returns null.
	 */
	public enum SRCTYPE { 
		FY(0),
		FACEBOOK(1),
		GOOGLE(2);
		
		private final int m_Srctype;
		private SRCTYPE(int type) {
				m_Srctype = type;
		}
		public final int getValue() {
				return m_Srctype;
		}
	}

	
	/* Reads the URL, the Unity target object, the login target and the JavaScript flag
	 * from the intent and opens the URL in the web view.
	 * */

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Permits every operation on the main thread, network included, because
		// requestSocialUserFinal makes blocking HTTP calls from web view callbacks, which run on
		// that thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// KeepScreenOn
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String GetUrl = null;
		boolean UseJavaScript = false;
		/* Get url, Javascript activity flag */
		GetUrl = this.getIntent().getStringExtra(Const.URLSTRING);
		// Name of the Unity object that every UnitySendMessage call in this activity targets.
		SendObjectName = this.getIntent().getStringExtra(Const.SENDUNITY);
		this.getIntent().getStringExtra(Const.CODE);
		m_target = this.getIntent().getStringExtra(Const.TARGET);
		
		UseJavaScript = this.getIntent().getBooleanExtra(Const.JSACTIVESTRING, false);


		// Window features must be requested before setContentView, or the window throws; the
		// chrome client later drives this progress bar.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		setContentView(R.layout.customwebview);
		
		this.m_CurrentActivityWebView = (WebView) findViewById(R.id.CustomWebView);

		// The sync manager must exist before startSync and sync; onResume and onPause then start
		// and stop syncing along with the activity.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieSyncManager.getInstance().sync();
		/*
		 * App cache use disable,
		 * */
		this.m_CurrentActivityWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// JavaScript stays disabled unless the intent's flag is true.
		if (UseJavaScript)
			this.m_CurrentActivityWebView.getSettings().setJavaScriptEnabled(UseJavaScript);
		this.m_CurrentActivityWebView.setWebChromeClient(new SmartictChromeClient());
		this.m_CurrentActivityWebView.setWebViewClient(new SmartictWebViewClient());
		// Together with LOAD_NO_CACHE, this makes the first load fetch everything from the
		// network.
		this.m_CurrentActivityWebView.clearCache(true);

		// The web view client below sees the navigations that follow from this load.
		m_CurrentActivityWebView.loadUrl(GetUrl);
		Log.i(Const.TAG, "WebViewActivity Create");

	}
	
	protected final class DemoJavaScriptInterface {
		public void showHTML(String html) {
		}
	}

	protected final class OpenIDSelectProcesser {
		public void checkURL(String HtmlData) {
		}
	}

	/* WebView onResume */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(Const.TAG, "WebViewActivity Resume");
		CookieSyncManager.getInstance().startSync();
	}

	/* WebView onPause */
	@Override
	public void onPause() {
		super.onPause();
		Log.i(Const.TAG, "WebViewActivity Pause");
		// Stops cookie syncing while the activity is paused; onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// destroy comes last, after the cache and child views are cleared, because the view must
		// not be used once destroyed.
		if(m_CurrentActivityWebView != null)
		{
			m_CurrentActivityWebView.clearCache(true);
			m_CurrentActivityWebView.destroyDrawingCache();
			m_CurrentActivityWebView.removeAllViews();
			m_CurrentActivityWebView.destroy();
		}
		
	}

	
	/*
	 * If the Back key is pressed, tell Unity that the web view is finishing.
	 * 
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Unity is told with an empty message, and the key is then passed on to the default
			// handling.
			UnityPlayer.UnitySendMessage(SendObjectName, "onAndroidWebViewFinish", "");
		}
		return super.onKeyDown(keyCode, event);
	}


	private final class SmartictChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			setTitle("Loading");
			// Progress arrives as 0 to 100, while the window progress bar spans 0 to 10000, so 45
			// becomes 4500.
			setProgress(progress * 100);
			if (progress == 100)
				setTitle(R.string.app_name);
		}
	}

	// SmartictWebViewClient
	private final class SmartictWebViewClient extends WebViewClient {
		// Processer Call JSON values
		private boolean bCallJsonProcess = false;

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Runs at the start of each page load; for FACEBOOK and TWITTER targets the redirect
			// URL itself carries the login result, so it is parsed here.
			Log.i(Const.TAG, "onPageStarted = "+url);
			
			Log.i(Const.TAG, "m_target = "+m_target);
			
			URI currentURI = URI.create(url);
			if(m_target.compareTo("FACEBOOK") == 0)
			{
				String Fragment = null;
				// The token is read from the fragment, the part after #, rather than from the
				// query.
				Fragment = currentURI.getFragment();
				
				if(Fragment != null)
				{
					// Splits the fragment into name=value pairs; for example,
					// access_token=abc&expires_in=60 gives access_token→abc and expires_in→60, and
					// a pair without = gets an empty value.
					String[] params = Fragment.split(URL_GETNEXT);
	
					List<NameValuePair> query 	=  new ArrayList<NameValuePair>();
					
					for(String param : params){
						String[] pair 	= param.split(URL_GETPARAM);
						String name 	= pair[0];
						String value 	= (pair.length > 1) ? pair[1] : "";
					
						query.add(new  BasicNameValuePair(name, value));
					}
	
					// If several access_token entries appear, the last one wins; if there is none,
					// null is passed on, RequestSocialUser returns null and nothing reaches Unity.
					String accesstokenValue = null;
					for(NameValuePair valPair : query) {
						if(valPair.getName().equals("access_token"))
							accesstokenValue = valPair.getValue();
					}
					
					// Logs only whether a token was found, never its value.
					Log.i(Const.TAG, "accesstokenValue = "+(accesstokenValue != null ? "<hidden>" : null));		
					requestSocialUserFinal(SRCTYPE.FACEBOOK, accesstokenValue);
				}
				else
				{
					Log.i(Const.TAG, "Fragment null ");		
				}	
			}
			
			// This is a separate if rather than an else-if, so each target is checked in turn; a
			// target that matches neither branch does nothing here.
			if(m_target.compareTo("TWITTER") == 0)
			{
				Log.i(Const.TAG, "onPageStarted = "+url);
				String Query = null;
				Query = currentURI.getQuery();
				
				if(Query == null)
				{
					Log.i(Const.TAG, "Fragment null ");		
				}
				else if(Query.indexOf("oauth_verifier") > 0)
				{
					// Reached only when oauth_verifier appears after position 0; a query that
					// begins with it gives index 0 and goes to the else branch instead.
					Log.i(Const.TAG, "url = "+url);
					Log.i(Const.TAG, "currentURI = "+currentURI);
					Log.i(Const.TAG, "Query = "+Query);
					
					// The whole query string, not just the verifier, goes to Unity before the
					// activity closes.
					UnityPlayer.UnitySendMessage(SendObjectName , "onAndroidReceivedTwitter", Query);
					
					finish();
				}
				else
				{
					Log.i(Const.TAG, "Fragment null ");		
				}
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(Const.TAG, "onPageFinished ");		
			// bCallJsonProcess starts false, so the default handling runs; when the flag is true,
			// the call only resets it.
			if (bCallJsonProcess == false) {
				Log.i(Const.TAG, "onPageFinished2 " + url);
				super.onPageFinished(view, url);
			} else
				/* If bCallJsonProcess true, Unity activity back */
				bCallJsonProcess = false;

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the web view from navigating by itself; the code loads the URL
			// with loadUrl, except when a Google token is found, in which case that page is never
			// loaded.
			Log.i(Const.TAG, "shouldOverrideUrlLoading ");		
			URI currentURI = URI.create(url);
			if(m_target.compareTo("GOOGLE") == 0)
			{
				Log.i(Const.TAG, "1 ");		
				try {
					// 구글 소셜
					String Fragment = null;
					String accesstokenValue = null;
					
					Fragment = currentURI.getFragment();
					
					// No fragment means no token yet, so the page loads normally.
					if(Fragment == null)
					{
						Log.i(Const.TAG, "Fragment null ");	
						view.loadUrl(url);
						return true;
					}
					
					// Same fragment parsing as the Facebook branch, with the separators written
					// out.
					String[] params = Fragment.split("&");
					List<NameValuePair> query 	=  new ArrayList<NameValuePair>();
					
					for(String param : params){
						String[] pair 	= param.split("=");
						String name 	= pair[0];
						String value 	= (pair.length > 1) ? pair[1] : "";
					
						query.add(new  BasicNameValuePair(name, value));
					}

					
					for(NameValuePair valPair : query) {
						if(valPair.getName().equals("access_token"))
							accesstokenValue = valPair.getValue();
					}
					
					Log.i(Const.TAG, "accesstokenValue = "+(accesstokenValue != null ? "<hidden>" : null));		
					// requestSocialUserFinal finishes the activity only if an id comes back;
					// otherwise the activity stays on the current page.
					requestSocialUserFinal(SRCTYPE.GOOGLE, accesstokenValue);
					return true;
				} 
				catch (Exception e) {
					// Any exception during parsing or the request falls through to load the URL
					// normally.
					e.printStackTrace();
				}
			}
			
			view.loadUrl(url);
			
			return true;

		}

		/**
		 * Returns true when a Unity target is set and the URL's query has a code or oauth_verifier
		 * parameter; URLEncodedUtils decodes the names and values as UTF-8.
		 */
		private boolean checkURL(String url) {
			Log.i(Const.TAG, "checkURL"+ url);		

			List<NameValuePair> query = null;
			query = URLEncodedUtils.parse(URI.create(url), "UTF-8");

			if (SendObjectName != null && query != null) {
				for (NameValuePair valPair : query) {
					if (valPair.getName().equals("code"))
						return true;
					else if (valPair.getName().equals("oauth_verifier"))
						return true;

				}
			}
			return false;
		}

	}
	
	////////////////////////////////////////////////////////////////////////
	// Fetches the social user and sends its id to Unity
	private void requestSocialUserFinal(SRCTYPE loginType, String accesstokenValue)
	{
		HttpResponse tempResult = null;
		
		// Any login type other than FACEBOOK is queried as GOOGLE, and its id goes to
		// onAndroidReceivedGoogle.
		if(loginType == SRCTYPE.FACEBOOK)
			tempResult = RequestSocialUser(SRCTYPE.FACEBOOK, accesstokenValue);
		else
			tempResult = RequestSocialUser(SRCTYPE.GOOGLE, accesstokenValue);
		
		// A null response, a missing body, bad JSON or a missing id all give null; in that case
		// Unity is not told and the activity stays open.
		String gameID = paramRequestResult(tempResult, "id");
		
		if(gameID != null)
		{
			Log.i(Const.TAG, "gameID: " + gameID);
			Log.i(Const.TAG, "SendObjectName: " + SendObjectName);
			if(loginType == SRCTYPE.FACEBOOK)
				UnityPlayer.UnitySendMessage(SendObjectName , "onAndroidReceived", gameID);
			else
				UnityPlayer.UnitySendMessage(SendObjectName , "onAndroidReceivedGoogle", gameID);
			finish();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// 소셜 사용자 정보 요청
	//
	public static HttpResponse RequestSocialUser(SRCTYPE loginType, String pToken)
	{
		HttpResponse tempResult = null;
		
		// Returns null without making any request for a null or empty token.
		if(pToken == null || pToken.equals(""))
		{
			return tempResult;
		}
		else
		{
			String returnURL 		= "";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// Both providers take the token as the access_token parameter, and only the endpoint
			// differs.
			switch(loginType)
			{
				case FACEBOOK:
				returnURL 			= FACEBOOKUSER;

				nameValuePairs.add(new BasicNameValuePair("access_token", pToken));
				break;
				
				case GOOGLE:
				returnURL 			= GOOGLEUSER;
				
				nameValuePairs.add(new BasicNameValuePair("access_token", pToken));
				break;
			}
			
			tempResult = url_GetParam(returnURL, nameValuePairs);
			
			return tempResult;
		}
	}
	
	protected static HttpResponse url_GetParam(String url, List<NameValuePair> processParams)
	{
		HttpResponse serverResponse = null;
		
		if(url == null || url.equals(""))
		{
			return serverResponse;
		}
		else
		{
			String returnURL = url;
			
			// Values are appended as given, without URL encoding: the first pair after ?, the rest
			// after &, so access_token=abc gives endpoint?access_token=abc.
			if(processParams != null && processParams.size() > 0)
			{
				boolean bStart = false;
				for (NameValuePair value : processParams) 
				{
					returnURL   += (bStart == false)?URL_GETTITLE:URL_GETNEXT;
					returnURL   += (value.getName() + URL_GETPARAM + value.getValue());

					bStart = true;
				}
			}
			
			// Logs only the base URL, so query values such as tokens stay out of the log.
			if(DEBUG)
				Log.i(Const.TAG, url);
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(returnURL);
				// Returns the response, or null for an empty URL, an I/O failure, or a URL that
				// HttpGet rejects with IllegalArgumentException.
				serverResponse = client.execute(request);
			} catch (IOException e) {
				if(DEBUG)
					Log.i(Const.TAG, e.toString());
			} catch (IllegalArgumentException e)
			{
				if(DEBUG)
					Log.i(Const.TAG, e.toString());
			}
		}
		
		return serverResponse;
	}
	
	protected static HttpResponse url_PostParam(String url, List<NameValuePair> processParams)
	{
		HttpResponse serverResponse = null;
		
		if(url == null || url.equals(""))
		{
			return serverResponse;
		}
		else
		{
			HttpPost request = new HttpPost(url);
			if (processParams != null && processParams.size() > 0) 
			{
				try
				{
					// Sends the pairs as a UTF-8 form body; if encoding fails, the request is
					// still sent, without a body.
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(processParams, HTTP.UTF_8);
					request.setEntity(ent);
				}catch (UnsupportedEncodingException e)
				{
					Log.d(Const.TAG, e.toString());
				}
				
			}
			HttpClient executeClient = new DefaultHttpClient();
			
			if(DEBUG)
				Log.i(Const.TAG, url);
			
			try {
				// Returns the response, or null for an empty URL or an I/O failure.
				serverResponse = executeClient.execute(request);
			} catch (IOException e) {
				if(DEBUG)
					Log.i(Const.TAG, e.toString());
			}
		}
		
		return serverResponse;
	}
	
	private String paramRequestResult(HttpResponse response, String pRequestParam){
		if(response == null)
		{
			return null;
		}
		else
		{
			HttpEntity httpEntity = response.getEntity();
			
			if(httpEntity == null)
			{
				return null;
			}
			else
			{
				try {
					// Reads the whole entity as text and parses it as one JSON object; getString
					// throws JSONException when the field is absent, and that exception is caught
					// and logged, so the method returns null.
					JSONObject jObject = new JSONObject(EntityUtils.toString(httpEntity));
					String value = jObject.getString(pRequestParam);
					if(value == null)
						baseTryCatchActive("return Error");
					
					return value;
				}catch (IOException e) {
					baseTryCatchActive(e.toString());
				} catch (JSONException e) {
					baseTryCatchActive(e.toString());
				}
			}
		}
		
		return null;
	}
	
	private void baseTryCatchActive(String exceptionString)
	{
		// Logs the message at debug level under the shared tag, whichever way DEBUG is set.
		if(DEBUG){
			Log.d(Const.TAG, exceptionString);
		}else{
			Log.d(Const.TAG, exceptionString);
		}
	}

	
}
