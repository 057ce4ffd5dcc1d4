/*
 * Stand-in for the MyCard billing SDK's in-game billing screen, which no registry serves:
 * it reads the four extras that THSNativeActivity.MyCardInAppBilling sends, logs them,
 * answers unpaid (RESULT_CANCELED) and finishes.
 */
package piwi.tw.inappbilling.ingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PiwiBillingMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Log.i("MyCard", "MyCard billing unavailable for " + intent.getStringExtra("product") + " of " + intent.getStringExtra("userid")
				+ " (" + intent.getStringExtra("facextra") + ", " + intent.getStringExtra("acctsrc") + ")");
		setResult(RESULT_CANCELED);
		finish();
	}
}
