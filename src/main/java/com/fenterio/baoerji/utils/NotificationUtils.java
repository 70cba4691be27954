/*
 * Posts one app notification that opens a given activity when tapped, and runs a short vibration.
 * showNotify rebuilds the builder on each call and always posts under id 100, so each new
 * notification replaces the one before it.
 */
package com.fenterio.baoerji.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.fenterio.baoerji.R;

public class  NotificationUtils {
	private Context context;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private int notifyId = 100;
	private Vibrator vibrator;
	public NotificationUtils(Context context) {
		this.context = context;	
	}
	public void showNotify(String title, String content, String ticker, Class<?> cls) {
		mBuilder = new NotificationCompat.Builder(context);
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder.setContentTitle(title)
				.setContentText(content)
				.setTicker(ticker)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true);

		Intent resultIntent = new Intent(context, cls);
		// With SINGLE_TOP, an activity already on top receives the intent in onNewIntent instead
		// of being started again.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}
	public void showVibrator() {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 100, 400, 100, 400 };
		// Pattern: off 100 ms, on 400 ms, off 100 ms, on 400 ms. Repeat index 2 keeps looping the
		// last pause and pulse until the delayed cancel at 1000 ms.
		vibrator.vibrate(pattern, 2);
		 //await 1 second
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				  vibrator.cancel();
				
			}
		}, 1000);
		
	}

	
	
}
