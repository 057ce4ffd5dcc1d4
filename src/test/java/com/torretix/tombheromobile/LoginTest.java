/*
 * Checks CustomWebView's sign-in screen. OpenUrl on the launched game opens it, and each test then
 * acts as the web page by calling the WebView client's callbacks with a redirect URL. SignInServer
 * knows two access tokens with their user ids, so the tests see a token from the URL fragment
 * turned into the id sent to the game. Twitter's callback query is instead sent as it stands.
 * sent() drops the two start-up messages, so only what the login produced is compared.
 */
package com.torretix.tombheromobile;

import static com.torretix.tombheromobile.THSNativeActivityTest.launch;
import static com.torretix.tombheromobile.THSNativeActivityTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.customwebview.CustomWebView;
import com.android.customwebview.SignInServer;
import com.fy.cosmos.ths.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CustomWebView's logins, opened as OpenUrl starts them; each test plays the web page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	SignInServer m_Server;
	CustomWebView m_Screen;
	WebView m_Web;

	@Before
	public void startSignIn() throws Exception {
		m_Server = new SignInServer();
		// The tokens map to ids as fb-token to 1001 and google-token to 2002, which the asserts
		// expect.
		m_Server.addUser("fb-token", "1001");
		m_Server.addUser("google-token", "2002");
	}

	@After
	public void stopSignIn() {
		// Closing after each test lets the next @Before start a fresh server.
		m_Server.close();
	}

	void open(String url) throws Exception {
		THSNativeActivity game = launch().get();
		game.OpenUrl(url, "Login", true);
		// The screen is built from the intent OpenUrl started, and setup takes it through create,
		// start and resume so the WebView has its client before the test drives it.
		m_Screen = Robolectric.buildActivity(CustomWebView.class, shadowOf(game).getNextStartedActivity()).setup().get();
		m_Web = m_Screen.findViewById(R.id.CustomWebView);
	}

	/** What the game received after its start. */
	static List<String> sent() {
		List<String> messages = unity();
		// Index 2 skips init(1,false) and resume.
		return messages.subList(2, messages.size());
	}

	@Test
	public void facebookSendsTheUsersId() throws Exception {
		open("https://www.facebook.com/dialog/oauth?client_id=1");
		// Facebook's token arrives in onPageStarted, in the fragment of the success page.
		shadowOf(m_Web).getWebViewClient().onPageStarted(m_Web, "https://www.facebook.com/connect/login_success.html#access_token=fb-token&expires_in=5183", null);
		assertEquals(List.of("Login.onAndroidReceived(1001)"), sent());
		// The screen finishes once it has sent the id.
		assertTrue(m_Screen.isFinishing());
	}

	@Test
	public void googleSendsTheUsersId() throws Exception {
		open("https://accounts.google.com/o/oauth2/auth?client_id=1");
		// Google's redirect is caught in shouldOverrideUrlLoading, which returns true so the
		// WebView does not load localhost.
		assertTrue(shadowOf(m_Web).getWebViewClient().shouldOverrideUrlLoading(m_Web, "https://localhost/oauth2callback#access_token=google-token&token_type=Bearer"));
		assertEquals(List.of("Login.onAndroidReceivedGoogle(2002)"), sent());
	}

	@Test
	public void facebookTakesParametersWithoutAValue() throws Exception {
		open("https://www.facebook.com/dialog/oauth?client_id=1");
		// An empty value or a parameter without '=' must not stop the parser from finding
		// access_token.
		shadowOf(m_Web).getWebViewClient().onPageStarted(m_Web, "https://www.facebook.com/connect/login_success.html#state=&denied&access_token=fb-token", null);
		assertEquals(List.of("Login.onAndroidReceived(1001)"), sent());
	}

	@Test
	public void googleTakesParametersWithoutAValue() throws Exception {
		open("https://accounts.google.com/o/oauth2/auth?client_id=1");
		shadowOf(m_Web).getWebViewClient().shouldOverrideUrlLoading(m_Web, "https://localhost/oauth2callback#access_token=google-token&state=");
		assertEquals(List.of("Login.onAndroidReceivedGoogle(2002)"), sent());
	}

	@Test
	public void twitterSendsTheCallbackQuery() throws Exception {
		open("https://api.twitter.com/oauth/authorize?oauth_token=abc");
		// The verifier comes in the callback's query string, which the game receives unchanged.
		shadowOf(m_Web).getWebViewClient().onPageStarted(m_Web, "https://localhost/callback?oauth_token=abc&oauth_verifier=xyz", null);
		assertEquals(List.of("Login.onAndroidReceivedTwitter(oauth_token=abc&oauth_verifier=xyz)"), sent());
		assertTrue(m_Screen.isFinishing());
	}

	@Test
	public void backKeyClosesTheLogin() throws Exception {
		open("https://www.facebook.com/dialog/oauth?client_id=1");
		m_Screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("Login.onAndroidWebViewFinish()"), sent());
	}

	@Test
	public void pagesWithoutAKnownTokenSendNothing() throws Exception {
		open("https://www.facebook.com/dialog/oauth?client_id=1");
		// Neither a token the server doesn't know nor a page without a token sends anything, and
		// the screen stays open.
		shadowOf(m_Web).getWebViewClient().onPageStarted(m_Web, "https://www.facebook.com/connect/login_success.html#access_token=stolen", null);
		shadowOf(m_Web).getWebViewClient().onPageStarted(m_Web, "https://www.facebook.com/login.php?skip_api_login=1", null);
		assertEquals(List.of(), sent());
		assertFalse(m_Screen.isFinishing());
	}
}
