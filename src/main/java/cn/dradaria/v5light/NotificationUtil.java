/*
 * Posts and cancels a single ongoing notification under a fixed ID, so dismissNotification removes
 * whatever createNotification showed and repeated creates replace it rather than stack. The class
 * extends Notification but posts a separately built object, keeping only the context and the
 * NotificationManager.
 */
package cn.dradaria.v5light;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class NotificationUtil extends Notification {
	private Context context;
	private NotificationManager nm;

	public NotificationUtil(Context context) {
		super();
		this.context = context;
		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void createNotification() {

		CharSequence tickerText = context.getResources()
				.getString(R.string.light);
		long when = System.currentTimeMillis();

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.custom_notification);
		contentView.setImageViewResource(R.id.notificationimage,
				R.drawable.notification);
		contentView
				.setTextViewText(R.id.notificationtitle, context.getResources()
						.getString(R.string.light));

		// The custom view's button broadcasts CLOSE_ALL_LIGHT, which MainActivity's receiver
		// handles; tapping the notification body opens MainActivity.
		Intent btnIntent = new Intent();
		btnIntent.setAction(LightBroadcustReceiver.CLOSE_ALL_LIGHT);
		PendingIntent btnPendingIntent = PendingIntent.getBroadcast(context, 0,
				btnIntent, 0);
		contentView.setOnClickPendingIntent(R.id.notificationbtn,
				btnPendingIntent);

		Notification n = new Notification(R.drawable.notification, tickerText,
				when);

		// Together these flags stop the notification from being cleared by the user, so it stays
		// until it is cancelled by ID.
		n.flags |= Notification.FLAG_NO_CLEAR;
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		n.contentView = contentView;

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		n.contentIntent = contentIntent;

		nm.notify(1943, n);
	}

	public void dismissNotification() {
		nm.cancel(1943);
	}
}
