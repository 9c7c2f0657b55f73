/*
 * Posts status-bar notifications that reopen the host app's launcher activity, cancels them by id,
 * and offers two string helpers for trimming titles and dropping message prefixes.
 * showNotification resolves the launcher class through the PackageManager, marks the intent with
 * the message, title, id and an "m2m_entry" flag, signs it, wraps it in a PendingIntent and posts
 * on the "m2m" channel. notificationSoundResId is read at post time, so it must be set before the
 * first notification. The same id is used as the notification id and the PendingIntent request
 * code, so cancelNotification with that id removes it.
 */
package com.nortafen.m2m.internal;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.nortafen.m2m.internal.data.M2MSvcConfig;

public class UiUtil {
	
	/**
	 * Used only to build the sound URI in showNotification; it is 0 until assigned.
	 */
	public static int notificationSoundResId;

	private UiUtil() {
	
	}

	@SuppressLint("InlinedApi")
	public static void showNotification(final Context context, final int id, final String title, final String message) throws ClassNotFoundException {
		final Context myContext = context.getApplicationContext();

		final M2MSvcConfig config = M2MSvcConfig.load(myContext);

		// The small icon comes from the loaded service config rather than the iconResId field in
		// State.
		int smallIconDrawableId = config.getNotificationDrawableId();

		final M2MSvcConfig cfg = M2MSvcConfig.load(context);

		final String        packageName   = myContext.getPackageName();
		final PackageManager pm           = myContext.getPackageManager();
		// Assumes the package has a launcher activity; ClassNotFoundException from Class.forName
		// is passed to the caller.
		final Intent        launchIntent  = pm.getLaunchIntentForPackage(packageName);
		final ComponentName component     = launchIntent.getComponent();
		final String        className     = component.getClassName();
		final Intent        notIntent     = new Intent(myContext, Class.forName(className));
		notIntent.setPackage(packageName);
		notIntent.putExtra("id", id);
		notIntent.putExtra("m2m_entry", true);
		notIntent.putExtra("message", message);
		notIntent.putExtra("title", title);
        M2MServiceUtil.signIntent(context, notIntent);

		// Using id as the request code keeps pending intents for different ids apart. Without
		// FLAG_UPDATE_CURRENT, an existing one for the same id is reused with its earlier extras.
		final PendingIntent pendingIntent = PendingIntent.getActivity(myContext, id, notIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationManager channelMgr = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists does not replace it, so calling this on every
			// notification is harmless.
			channelMgr.createNotificationChannel(new android.app.NotificationChannel("m2m", "Offers", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The builder's channel id must match the "m2m" channel created above for the notice to
		// show on API 26 and later.
		final NotificationCompat.Builder noticeBuilder = new NotificationCompat.Builder(myContext, "m2m")
		.setContentTitle(title)
		.setContentIntent(pendingIntent)
		.setSmallIcon(smallIconDrawableId)
		.setContentText(message);
		
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		noticeBuilder.setStyle(style);
		
		final Notification notice = noticeBuilder.build();
		// Fields set after build override the builder; the URI points at a raw resource in this
		// package by numeric id.
		notice.sound = Uri.parse("android.resource://" + packageName + "/" + notificationSoundResId);
		notice.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
		// Assigning rather than OR-ing replaces any flags the builder set, leaving only
		// auto-cancel.
		notice.flags = Notification.FLAG_AUTO_CANCEL;


		final NotificationManager noticeMgr = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		noticeMgr.notify(id, notice);
	}
		
	public static void cancelNotification(final Context context, final int id) {
		NotificationManager noticeMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		noticeMgr.cancel(id);
	}

	public static String truncateTitle(String title) {
		String ret = "";
		if (title != null) {
			// Titles of 30 characters or fewer are returned unchanged, and null gives "".
			if (title.length() > 30) {
				String terminators = "[,!.]";
				String[] parts = title.split(terminators);
				// With no ',' '!' or '.' early enough, cut at 30 and back to the last space: "This
				// is a very long title without any stops here" gives "This is a very long title".
				if (parts[0].length() > 30) {
					ret = title.substring(0, 30);
					int index = ret.lastIndexOf(" ");
					if (index != -1) {
						ret = ret.substring(0, index);
					}
				} else if (title.length() > parts[0].length()) {
					// Keeps the first clause with its terminator: "Big sale today! Everything in
					// store half off" gives "Big sale today!".
					ret = title.substring(0, parts[0].length() + 1);
				} else {
					ret = title;
				}
			} else {
				ret = title;
			}
		}
		return ret;
	}

	public static String dropLeadingChars(String message, String leading) {
		// Drops as many characters as the prefix has without checking that they match it:
		// ("m2m:hello", "m2m:") gives "hello"; a null or shorter message gives "".
		return ((message != null) && (leading.length() <= message.length()))
				? message.substring(leading.length(), message.length())
				: "";
	}
}
