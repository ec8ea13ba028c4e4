/*
 * Wraps the system notification manager taken from the application context. getNewBuilder returns
 * a builder bound to that context, and managerNotify and managerCancel post or remove a
 * notification by ID.
 */
package jp.co.sylalio.bepal.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;

@Singleton
public class NotificationHelper {
	private NotificationManager _notificationManager;

	@Inject
	public NotificationHelper() {
		_notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public Notification.Builder getNewBuilder() {
		return new Notification.Builder(MainApplication.getAppContext());
	}
	
	/**
	 * Posting again with the same ID replaces that notification; managerCancel takes the same ID.
	 */
	public void managerNotify(int offsetNotificationId, Notification notification) {
		_notificationManager.notify(offsetNotificationId, notification);
	}
	
	public void managerCancel(int offsetNotificationId) {
		_notificationManager.cancel(offsetNotificationId);
	}
}
