/*
 * Drives the activity's Play billing against FakePlayStore and checks what reaches the game as
 * UnitySendMessage log entries. Each test signs purchase JSON with a fresh RSA key pair, and the
 * public half, base64-encoded, is the verify code handed to RequestProduct. Good signatures
 * therefore come from m_Keys and forged ones from another pair. Asynchronous inventory and consume
 * work is awaited by polling the logs, while purchase answers are delivered by calling
 * onActivityResult directly.
 */
package com.torretix.tombheromobile;

import static com.torretix.tombheromobile.THSNativeActivityTest.await;
import static com.torretix.tombheromobile.THSNativeActivityTest.launch;
import static com.torretix.tombheromobile.THSNativeActivityTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.FakePlayStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * JUnit builds one instance per test, so each test gets its own key pair.
	 */
	final KeyPair m_Keys = keys();
	/**
	 * getEncoded yields the X.509 form that verifyPurchase decodes.
	 */
	final String m_VerifyCode = Base64.getEncoder().encodeToString(m_Keys.getPublic().getEncoded());
	/**
	 * Its purchaseToken is the token passed to tryToConsumePurchase below.
	 */
	final String m_Gem = "{\"productId\":\"gem\",\"purchaseToken\":\"token-gem\"}";

	static KeyPair keys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			// Checked exceptions become an error so the method can serve a field initializer.
			throw new AssertionError(e);
		}
	}

	/**
	 * Mirrors verifyPurchase: SHA1withRSA over the default-charset bytes, then base64, which
	 * Android's Base64.DEFAULT decodes.
	 */
	static String sign(KeyPair keys, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/** Starts a purchase of the sku and answers for Play's purchase screen. */
	static void buy(THSNativeActivity activity, String sku, int requestCode, int resultCode, String data, String signature) {
		// The flow must start, with REQUEST_RID, before the answer is faked. requestCode and
		// resultCode are then sent as given, so callers can send wrong ones.
		assertTrue(activity.tryToStartPurchaseFlow(sku, "Shop", "OnBought"));
		assertEquals(THSNativeActivity.REQUEST_RID, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// Every answer carries RESPONSE_CODE 0, so outcomes vary only through the codes and the
		// data.
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		activity.onActivityResult(requestCode, resultCode, answer);
	}

	@Test
	public void inventoryIsSentOnEveryCallAndLosesConsumedPurchases() throws Exception {
		FakePlayStore store = new FakePlayStore(RuntimeEnvironment.getApplication());
		String signature = sign(m_Keys, m_Gem);
		store.addPurchase(m_Gem, signature);
		ActivityController<THSNativeActivity> controller = launch();
		THSNativeActivity activity = controller.get();
		activity.RequestProduct(m_VerifyCode, "Shop", "OnInventory");
		// The inventory message lists each purchase's JSON and signature, each followed by ';'.
		await("UnityPlayer", "Shop.OnInventory(" + m_Gem + ";" + signature + ";)");

		activity.tryToConsumePurchase(new String[] {"token-gem"});
		// Consumption runs on a worker thread, so the test waits for its logged result before
		// querying again.
		await("FunyoursIabHelper", "IabResult: Consuming token token-gem (response: 0)");
		activity.RequestProduct(m_VerifyCode, "Shop", "OnRefresh");
		// The second query comes back empty, which shows the inventory is fetched anew on each
		// call.
		await("UnityPlayer", "Shop.OnRefresh()");

		controller.destroy();
		// Destroying the activity unbinds exactly one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void purchaseSendsJsonAndSignature() throws Exception {
		// This store holds no purchases, so the inventory is empty.
		new FakePlayStore(RuntimeEnvironment.getApplication());
		THSNativeActivity activity = launch().get();
		activity.RequestProduct(m_VerifyCode, "Shop", "OnInventory");
		await("UnityPlayer", "Shop.OnInventory()");
		String signature = sign(m_Keys, m_Gem);
		buy(activity, "gem", THSNativeActivity.REQUEST_RID, Activity.RESULT_OK, m_Gem, signature);
		// Unlike the inventory entries, the bought message has no trailing ';'.
		assertTrue(unity().contains("Shop.OnBought(" + m_Gem + ";" + signature + ")"));
	}

	@Test
	public void withoutPlayStoreSetupFailsAndNothingIsSent() throws Exception {
		// With no FakePlayStore, no billing service resolves and setup fails.
		THSNativeActivity activity = launch().get();
		activity.RequestProduct(m_VerifyCode, "Shop", "OnInventory");
		// Idling runs any main-thread callback the failed setup posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.m_IabHelper.inAppServiceSupported());
		// Only the start-up calls are logged: no inventory and no error reached the game.
		assertEquals(List.of("init(1,false)", "resume"), unity());
	}

	@Test
	public void purchasesThatFailSendNothing() throws Exception {
		FakePlayStore store = new FakePlayStore(RuntimeEnvironment.getApplication());
		String coin = "{\"productId\":\"coin\",\"purchaseToken\":\"token-coin\"}";
		// Signed with another key pair, so it fails against m_VerifyCode and is left out of the
		// inventory.
		String forged = sign(keys(), coin);
		store.addPurchase(coin, forged);
		THSNativeActivity activity = launch().get();
		activity.RequestProduct(m_VerifyCode, "Shop", "OnInventory");
		await("UnityPlayer", "Shop.OnInventory()");

		// An empty sku is refused before any flow starts.
		assertFalse(activity.tryToStartPurchaseFlow("", "Shop", "OnBought"));
		assertTrue(activity.tryToStartPurchaseFlow("coin", "Shop", "OnBought"));
		// The call returns true, yet no purchase screen is started for coin.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Three failing answers follow: a bad signature, a cancel, and a foreign request code.
		// None of them sends anything.
		buy(activity, "gem", THSNativeActivity.REQUEST_RID, Activity.RESULT_OK, coin, forged);
		buy(activity, "gem", THSNativeActivity.REQUEST_RID, Activity.RESULT_CANCELED, m_Gem, sign(m_Keys, m_Gem));
		buy(activity, "gem", 1, Activity.RESULT_OK, m_Gem, sign(m_Keys, m_Gem));
		assertEquals(List.of("init(1,false)", "resume", "Shop.OnInventory()"), unity());

		// With no RESPONSE_CODE the answer still succeeds, since a missing code reads as 0.
		activity.onActivityResult(THSNativeActivity.REQUEST_RID, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", m_Gem).putExtra("INAPP_DATA_SIGNATURE", sign(m_Keys, m_Gem)));
		// Index 3 is the first message after the two start-up calls and the inventory.
		assertEquals("Shop.OnBought(" + m_Gem + ";" + sign(m_Keys, m_Gem) + ")", unity().get(3));
	}
}
