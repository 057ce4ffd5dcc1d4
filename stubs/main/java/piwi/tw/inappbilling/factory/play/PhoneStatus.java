/*
 * Stand-in for the MyCard billing SDK's phone status check, which no registry serves:
 * a Thread that logs that MyCard billing is unavailable for the product.
 */
package piwi.tw.inappbilling.factory.play;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class PhoneStatus extends Thread {
	private final String m_Product;

	public PhoneStatus(Context context, String product, Handler handler) {
		m_Product = product;
	}

	@Override
	public void run() {
		Log.i("MyCard", "MyCard billing unavailable for " + m_Product);
	}
}
