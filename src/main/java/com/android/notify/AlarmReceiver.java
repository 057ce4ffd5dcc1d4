/*
 * Turns an alarm broadcast into a status-bar notification. Its title and text come from the
 * intent's NotificationTitle and NotificationContext extras. Tapping the notification opens
 * THSNativeActivity and removes the notification.
 */
package com.android.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fy.cosmos.ths.R;
import com.torretix.tombheromobile.THSNativeActivity;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) { 
		Bundle bundle = intent.getExtras();
		
		NotificationManager mNM = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE); 
		Notification notification = new Notification(R.drawable.app_icon, bundle.getString("NotificationTitle"), System.currentTimeMillis()); 
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,new Intent(context, THSNativeActivity.class), 0); 
		
		String title = bundle.getString("NotificationTitle");
		String desc  = bundle.getString("NotificationContext"); 
		notification.setLatestEventInfo(context, title,desc, contentIntent);
		
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Vibration and lights use the system defaults, and no sound is set.
		notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;		
		
		// The fixed id 0 means each new alarm replaces any notification already shown instead of
		// adding another.
		mNM.notify(0, notification);   
	}
}
