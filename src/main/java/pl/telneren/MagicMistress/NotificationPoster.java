/*
 * Runnable that posts one status notification with the given ticker text, title and intent. It
 * then stores true under the given preference key so that key records the notice was shown.
 */
package pl.telneren.MagicMistress;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

final class NotificationPoster implements Runnable {

	final Wallpaper wallpaper;
	private final String tickerText;
	private final String contentTitle;
	private final PendingIntent contentIntent;
	/**
	 * With a fixed id, posting again replaces the earlier notification instead of adding a second
	 * one.
	 */
	private final int notificationId = 123;
	private final String prefKey;

	NotificationPoster(Wallpaper parent, String message, String title, PendingIntent intent, String preferenceId) {
		wallpaper = parent;
		tickerText = message;
		contentTitle = title;
		contentIntent = intent;
		prefKey = preferenceId;
	}

	@Override
	public final void run() {
		// In mode 0 nothing is shown and the preference key is left unset.
		if (Wallpaper.mode != 0) {
			Notification notification = new Notification(R.drawable.ic_launcher, tickerText, System.currentTimeMillis());
			notification.setLatestEventInfo(wallpaper.getApplicationContext(), contentTitle, tickerText, contentIntent);
			NotificationManager manager = (NotificationManager)wallpaper.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(notificationId, notification);
			SharedPreferences.Editor editor = Wallpaper.preferences.edit();
			editor.putBoolean(prefKey, true);
			// commit writes the change synchronously before run returns.
			editor.commit();
		}
	}
}
