/*
 * Binds the billing service and then reaches it only through the shared m_Service. startSetup must
 * run first, because the query, purchase and consume calls all read m_Service, which is set only
 * once the connection comes up. Inventory queries and consumption each run on a new worker thread
 * and report back through a main-looper Handler. A purchase is split in two: launchPurchaseFlow
 * stores the request code and listener, and handleActivityResult, fed from the host activity's
 * onActivityResult, takes them back. Failures travel as a FunyoursIabResult carrying either the
 * service's own code or one of the negative helper codes, and dispose releases the binding and
 * resets the shared state.
 */
package com.IAB;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's Google Play in-app billing (version 3) layer: binds to the Play Store's billing
 * service, queries the owned purchases, launches purchase flows and consumes purchases.
 * Every purchase's signature is checked against the verify code, the base64 X.509 RSA public
 * key of the app; a purchase that fails the check is never handed on.
 */
public class FunyoursIabHelper {
	/**
	 * Codes 0, 1 and 3 are values the billing service returns. The negative codes from -1001 to
	 * -1004 are the helper's own, for failures it detects itself, and they sit below zero apart
	 * from these.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Every call passes this one item type, so only in-app items are ever queried, bought or
	 * consumed.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	/**
	 * Keys of the Bundles and Intent extras the service answers with. A missing RESPONSE_CODE
	 * reads as 0 through getInt, which is the OK code.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String TAG = "FunyoursIabHelper";

	Context m_Context;
	/**
	 * Base64 of the X.509-encoded RSA public key, decoded afresh on each verifyPurchase call.
	 */
	String m_VerifyCode;
	boolean m_DebugLog = false;
	/**
	 * Set only in onServiceConnected, and true only when isBillingSupported answered 0; dispose
	 * resets it.
	 */
	boolean m_SetupDone = false;
	/**
	 * Set when the service connects and cleared on disconnect or dispose. Later calls use it
	 * unchecked, so setup must have finished first.
	 */
	IInAppBillingService m_Service;
	/**
	 * Kept so dispose can unbind this same connection; it stays null when setup stopped before
	 * binding.
	 */
	ServiceConnection m_ServiceConn;
	Handler m_UiHandler = new Handler(Looper.getMainLooper());

	/** The request code and listener of the purchase flow in progress. */
	int m_RequestCode;
	/**
	 * Non-null only between a successful launch and its result, and handleActivityResult clears it
	 * as soon as it claims one.
	 */
	OnIabPurchaseFinishedListener m_PurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(FunyoursIabResult result);
	}

	/**
	 * inv is null whenever the result is a failure.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(FunyoursIabResult result, Inventory inv);
	}

	/**
	 * info is non-null only together with a success result.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(FunyoursIabResult result, Purchase info);
	}

	/**
	 * The token list comes back as it was passed in, with one result per token in the same order.
	 */
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<String> purchaseTokens, List<FunyoursIabResult> results);
	}

	public FunyoursIabHelper(Context ctx, String verifyCode) {
		// Holding the application context keeps the binding independent of any single Activity.
		m_Context = ctx.getApplicationContext();
		m_VerifyCode = verifyCode;
	}

	public void enableDebugLogging(boolean enable) { m_DebugLog = enable; }

	/** True once setup has succeeded. */
	public boolean inAppServiceSupported() { return m_SetupDone; }

	/** Binds to the billing service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// If no Play Store service matches the bind action, setup fails at once with code 3 and
		// nothing is bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the service intent explicit, which bindService requires on
		// current Android.
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = m_Context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new FunyoursIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		m_ServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				m_Service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				m_Service = IInAppBillingService.Stub.asInterface(service);
				FunyoursIabResult result;
				try {
					int response = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP);
					// Any non-zero answer leaves setup undone and is passed on as the result code.
					m_SetupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new FunyoursIabResult(response, m_SetupDone ? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new FunyoursIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug(result.toString());
				// ServiceConnection callbacks arrive on the main thread, so the listener runs
				// there.
				listener.onIabSetupFinished(result);
			}
		};
		// startSetup returns before setup completes; the listener is called later, from
		// onServiceConnected.
		m_Context.bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE);
	}

	/** Queries the owned purchases off the UI thread; the listener is called on the UI thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// This starts as a success, and only a FunyoursIabException replaces it, in which
				// case inv stays null.
				FunyoursIabResult result = new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryPurchases();
				} catch (FunyoursIabException e) {
					result = e.getResult();
				}
				final FunyoursIabResult fResult = result;
				final Inventory fInv = inv;
				// Posting moves the listener call onto the main thread, whatever thread ran the
				// query.
				m_UiHandler.post(new Runnable() {
					public void run() { listener.onQueryInventoryFinished(fResult, fInv); }
				});
			}
		}).start();
	}

	/**
	 * Builds the inventory page by page on the calling thread. Each getPurchases call returns one
	 * batch plus a continuation token, and the loop repeats until the token is null or empty. The
	 * first failing page throws, and the purchases gathered from earlier pages are discarded.
	 */
	Inventory queryPurchases() throws FunyoursIabException {
		Inventory inv = new Inventory();
		// A null token asks for the first page.
		String continueToken = null;
		do {
			Bundle owned;
			try {
				owned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			} catch (RemoteException e) {
				throw new FunyoursIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
			}
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new FunyoursIabException(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// A page missing either list aborts the whole query with -1002.
			if (dataList == null || signatureList == null) {
				throw new FunyoursIabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			// The lists are parallel, so index i of the signatures belongs to index i of the data.
			// A purchase that fails verification is dropped, and the query does not fail because
			// of it.
			for (int i = 0; i < dataList.size(); ++i) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
				}
			}
			// For example, page one returns token T, page two is fetched with T and returns no
			// token, and the loop stops.
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return inv;
	}

	/** Starts Google Play's purchase screen for the sku; handleActivityResult takes its answer. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		FunyoursIabResult result;
		try {
			// The empty string is the developer payload, so no payload travels with the purchase.
			Bundle buyIntentBundle = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Both values are stored before the intent is sent, because the answer can only
				// arrive after it. A later launch overwrites an earlier pending one.
				m_RequestCode = requestCode;
				m_PurchaseListener = listener;
				// The request code returns in the activity's onActivityResult, which has to pass
				// it on to handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new FunyoursIabResult(response, "Unable to buy item " + sku + ".");
		} catch (IntentSender.SendIntentException e) {
			result = new FunyoursIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new FunyoursIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Every failure path ends here, calling the listener on the current thread with a null
		// purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	/** Hands the purchase screen's answer to the flow's listener; false for another request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the pending flow's request code is claimed; a false return leaves the result to the
		// activity.
		if (requestCode != m_RequestCode || m_PurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		// The listener is cleared before any outcome is decided, so a repeated result returns
		// false and each flow reports once.
		m_PurchaseListener = null;

		FunyoursIabResult result;
		// A null Intent, or one without RESPONSE_CODE, counts as response 0.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// The checks run in order: a cancel wins over any response code, then a non-OK resultCode
		// or response, then missing data, and last the signature.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new FunyoursIabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A non-zero service code is kept as the result. For example, RESULT_OK with response
			// 1 reports 1, while an unknown resultCode with response 0 reports -1002.
			result = new FunyoursIabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item.");
		} else if (purchaseData == null || signature == null) {
			result = new FunyoursIabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature.");
		} else if (!verifyPurchase(purchaseData, signature)) {
			result = new FunyoursIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			listener.onIabPurchaseFinished(new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
			return true;
		}
		listener.onIabPurchaseFinished(result, null);
		// This returns true even on failure, since the request code belonged to this helper.
		return true;
	}

	/** Consumes the purchases off the UI thread; the listener, if any, is called on the UI thread. */
	public void consumeAsync(final List<String> purchaseTokens, final OnConsumeMultiFinishedListener listener) {
		// A single worker consumes the tokens one after another, which keeps the results in token
		// order. The caller's list is read on that thread, so it should not change meanwhile.
		new Thread(new Runnable() {
			public void run() {
				final List<FunyoursIabResult> results = new ArrayList<FunyoursIabResult>();
				for (String token : purchaseTokens) {
					int response;
					try {
						response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), token);
					} catch (RemoteException e) {
						// A remote failure is recorded for that token as -1001, and the loop goes
						// on to the next token.
						response = IABHELPER_REMOTE_EXCEPTION;
					}
					results.add(new FunyoursIabResult(response, "Consuming token " + token));
					logDebug(results.get(results.size() - 1).toString());
				}
				// With a null listener the tokens are still consumed; only the callback is
				// skipped.
				if (listener != null) {
					m_UiHandler.post(new Runnable() {
						public void run() { listener.onConsumeMultiFinished(purchaseTokens, results); }
					});
				}
			}
		}).start();
	}

	/** Unbinds the billing service. */
	public void dispose() {
		// Unbinds only when startSetup got as far as binding.
		if (m_ServiceConn != null) m_Context.unbindService(m_ServiceConn);
		m_ServiceConn = null;
		m_Service = null;
		m_SetupDone = false;
		// With the listener gone, a purchase result arriving after dispose is not claimed.
		m_PurchaseListener = null;
	}

	/**
	 * Rebuilds the public key from m_VerifyCode, then checks a SHA1withRSA signature over the
	 * JSON's bytes. Bad base64, a malformed key and a mismatching signature all end in false with
	 * a warning, not an exception.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_VerifyCode, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// These bytes must be exactly the ones that were signed; getBytes uses the platform
			// default charset.
			sig.update(signedData.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug(e.toString());
		}
		Log.w(TAG, "Purchase signature verification FAILED.");
		return false;
	}

	void logDebug(String msg) {
		// Messages are dropped unless enableDebugLogging(true) was called.
		if (m_DebugLog) Log.d(TAG, msg);
	}
}
