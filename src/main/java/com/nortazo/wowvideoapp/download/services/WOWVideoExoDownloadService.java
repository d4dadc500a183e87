package com.nortazo.wowvideoapp.download.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.activities.SplashActivity;
import com.nortazo.wowvideoapp.storage.DownloadTracker;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.util.NotificationUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/*
	Service for downloading video through ExoPlayer's download service. Posts notifications for
	completed and failed downloads.
 */
public class WOWVideoExoDownloadService extends DownloadService
{
	private static final String channel = "download_channel";

	/**
	 * A process-wide counter gives each completed or failed download its own notification id, so a
	 * new one does not replace the last. The first id handed out is 1.
	 */
	private static class NotificationIdGenerator
	{
		private static final AtomicInteger idCounter = new AtomicInteger(0);

		public static int nextId()
		{
			return idCounter.incrementAndGet();
		}
	}

	public WOWVideoExoDownloadService()
	{
		super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, channel,
			  R.string.exo_download_notification_channel_name, 0);
	}

	@Override
	protected DownloadManager getDownloadManager()
	{
		return DownloadTracker
			.getInstance(getApplicationContext())
			.getDownloadManager();
	}

	@Override
	protected PlatformScheduler getScheduler()
	{
		int id = 1;

		return new PlatformScheduler(this, id);
	}

	/*
	 	Builds the progress notification for the current downloads.
	 */
	@Override
	protected Notification getForegroundNotification(List<Download> downloads)
	{
		int iconResourceId = R.drawable.notification_icon;

		PendingIntent contentIntent = null;
		String contentText = null;

		return new DownloadNotificationHelper(this, channel).buildProgressNotification(this, iconResourceId,
			contentIntent, contentText, downloads);
	}

	@Override
	protected void onDownloadChanged(Download download)
	{
		Notification notification = null;

		// State 5: removing
		if (download.state == Download.STATE_REMOVING) return ;

		String[] keyAndDesc = DownloadTracker
			.getInstance(getApplicationContext())
			.splitKey(download.request.data);

		// When the key has no second part, the notification text is empty.
		String desc = (keyAndDesc.length > 1 ? keyAndDesc[1] : "");

		// State 3: completed
		if (download.state == Download.STATE_COMPLETED)
		{
			notification = new DownloadNotificationHelper(this, channel).buildDownloadCompletedNotification(this,
				R.drawable.notification_icon,
				buildSplashIntent(""), desc);

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		// State 4: failed
		else if (download.state == Download.STATE_FAILED)
		{
			notification = new DownloadNotificationHelper(this, channel).buildDownloadFailedNotification(this,
				R.drawable.notification_icon,
				null, desc);

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// The failure is reported only when the split gave at least one part, because
			// keyAndDesc[0] would throw on an empty array.
			if (keyAndDesc.length > 0)
			{
				DownloadTracker
					.getInstance(getApplicationContext())
					.notifyDownloadFailed(keyAndDesc[0], download.failureReason);
			}
		}

		// Adding 2 keeps these ids above 1, the value used in the constructor and in getScheduler(). The
		// first call posts id 1 + 2 = 3.
		NotificationUtil.setNotification(this, NotificationIdGenerator.nextId() + 2, notification);
	}

	/*
		Intent that opens the splash screen from a download notification.
	 */
	private PendingIntent buildSplashIntent(String videoUUID)
	{
		Intent intent = new Intent(this, SplashActivity.class);

		// CLEAR_TOP together with SINGLE_TOP reuses a SplashActivity already in the task and drops
		// the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("ExoDownloadNotification", videoUUID);

		// With request code 0, every completed-download notification uses this same request,
		// which stays valid after a tap.
		return PendingIntent.getActivity(this,
			0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
