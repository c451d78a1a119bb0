/*
 * Singleton that posts notifications on one channel through the application context. Its field
 * initializers build a pending intent that opens MainActivity in a new task. The constructor then
 * creates the channel on API 26 and later. Each sendNotification call builds a notification with
 * expandable text and posts it under one fixed ID.
 */
package com.jalvolix.app.app_system;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalvolix.app.MainActivity;
import com.jalvolix.app.R;

public class JalvolixNotification
{
	private static final JalvolixNotification ourInstance = new JalvolixNotification();
	/**
	 * Notifications and the channel must use the same ID, or on API 26+ the notifications are
	 * posted to a channel that does not exist.
	 */
	private final String CHANNEL_ID = "CHANNEL_ID";

	public static JalvolixNotification getInstance()
	{
		return ourInstance;
	}

	private JalvolixNotification()
	{
		createNotificationChannel();
	}

	public void sendNotification(String title, String text)
	{
		// BigTextStyle lets long text expand instead of being cut to one line.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(JalvolixApplication.getContext(), CHANNEL_ID)
				.setSmallIcon(R.mipmap.img_jalvolix_logo)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(JalvolixApplication.getContext());
		// The ID is always 100, so each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(notificationID, builder.build());
	}

	/**
	 * Field initializers run before the constructor body, so these use the context before the
	 * channel exists. Tapping a notification opens the main screen.
	 */
	private Intent intent = new Intent(JalvolixApplication.getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	/**
	 * Request code 0 and no flags.
	 */
	private PendingIntent pendingIntent = PendingIntent.getActivity(JalvolixApplication.getContext(), 0,
			intent, 0);

	private int notificationID = 100;

	private void createNotificationChannel()
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String description = "description";
			// IMPORTANCE_DEFAULT matches PRIORITY_DEFAULT, which is used on builds before API 26.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Test", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);

			NotificationManager notificationManager = JalvolixApplication.getContext().getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
