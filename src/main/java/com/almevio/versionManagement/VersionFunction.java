/*
 * Wraps Android API-level checks so callers can post a notification and read the display size
 * without branching themselves. getVersion returns the running SDK level, and createNotification,
 * getNotification and getSize each compare it against a fixed level to choose a newer or a legacy
 * platform call. createNotification builds a tap-to-dismiss notification with a custom marquee
 * layout. On level 14 and above it hands the builder to getNotification for the final object. No
 * state is kept between calls.
 */
package com.almevio.versionManagement;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.widget.RemoteViews;

import com.almevio.sva201.R;

public class VersionFunction {
	
	/**
	 * Every version branch in this class reads the level through this method, so all checks
	 * compare against the same running SDK value.
	 */
	public int getVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Posting under noticeId means a later call with the same id replaces the earlier notification
	 * instead of adding a second one.
	 */
	@SuppressLint("NewApi")
	public void createNotification(Context context, String title, String text, PendingIntent intent, int noticeId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// API 14 and above get a builder with a custom marquee layout; older levels fall back to
		// the plain Notification constructor, given the same layout and tap intent by hand.
		if(getVersion() >= 14)
		{
			Notification.Builder notification = new Notification.Builder(context);
			notification.setSmallIcon(R.drawable.viewer_icon_size_1);
			notification.setContentIntent(intent);
			notification.setAutoCancel(true);
			
			RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_marquee);
			notificationView.setImageViewResource(R.id.icon, R.drawable.viewer_icon_size_1);
			notificationView.setTextViewText(R.id.title, title);
			notificationView.setTextViewText(R.id.content, text);
			
			notification.setContent(notificationView);
			
			Uri soundUri;
			// The resource must be exactly the text "true" to select the bundled raw sound; any
			// other value, including "TRUE", falls back to the system default notification tone.
			if(context.getString(R.string.notificationSound).equals("true"))
				soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
			else
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			notification.setSound(soundUri);
			
			// A null tag makes this equivalent to notify(noticeId, ...), so both branches key the
			// notification on the id alone.
			nm.notify(null, noticeId, getNotification(notification));
		}
		else
		{
			// Here the text doubles as the ticker shown when the notification arrives. Sound comes
			// from DEFAULT_SOUND rather than the resource-selected sound used on newer levels.
			Notification notification = new Notification(R.drawable.viewer_icon_size_1, text, System.currentTimeMillis());
			notification.contentIntent = intent;
			notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_marquee);
			notification.contentView.setTextViewText(R.id.title, title);
			notification.contentView.setTextViewText(R.id.content, text);
			notification.defaults = Notification.DEFAULT_SOUND;
			// Flags are OR-ed in so any bits already set on the notification are kept.
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
			nm.notify(noticeId, notification);
		}
	}
	
	/**
	 * build() is used from level 16 and getNotification() below it; both turn the builder's
	 * current settings into the Notification object.
	 */
	@SuppressWarnings("deprecation")
	private Notification getNotification(Notification.Builder notification)
	{
		Notification notice;
		
		if(getVersion() >= 16)
			notice = notification.build();
		else
			notice = notification.getNotification();
			
		return notice;
	}
	
	/**
	 * From level 14 the whole size is filled in one call. Older levels read width and height
	 * separately into the same Point.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")	
	public Point getSize(Display display)
	{
		Point size = new Point();

		if(getVersion() >= 14)
			display.getSize(size);
		else
		{
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		
		return size;
	}
	
	
}
