/*
 * Stand-in for the Play Store's in-app billing service, which these machines lack: it answers as
 * Google Play would for an account that has paid for nothing. Only a test's own addPurchase gives
 * it an owned purchase; its purchase screen isn't here, so nothing is bought unless a test answers
 * for that screen. Creating it registers it with Robolectric as an installed Play Store would be.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FakePlayStore extends IInAppBillingService.Stub {
	private final Application m_App;
	private final ArrayList<String> m_Data = new ArrayList<String>();
	private final ArrayList<String> m_Signatures = new ArrayList<String>();

	public FakePlayStore(Application app) {
		m_App = app;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), this);
	}

	/** A purchase the account owns: JSON with productId and purchaseToken, and its signature. */
	public synchronized void addPurchase(String json, String signature) {
		m_Data.add(json);
		m_Signatures.add(signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(m_Data));
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(m_Signatures));
		return owned;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (indexOf("productId", sku) >= 0) {
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		answer.putInt("RESPONSE_CODE", 0);
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_App, 0, purchaseScreen, 0));
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int i = indexOf("purchaseToken", purchaseToken);
		if (i < 0) return 8;
		m_Data.remove(i);
		m_Signatures.remove(i);
		return 0;
	}

	private int indexOf(String key, String value) {
		for (int i = 0; i < m_Data.size(); i++) {
			try {
				if (value.equals(new JSONObject(m_Data.get(i)).optString(key))) return i;
			} catch (JSONException e) {
				// Not a purchase's JSON: it matches nothing.
			}
		}
		return -1;
	}
}
