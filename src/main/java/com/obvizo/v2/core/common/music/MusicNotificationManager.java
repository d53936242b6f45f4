/*
 * Builds and keeps up the media notification (id 103) that holds MusicService in the foreground,
 * and turns taps on its buttons into transport-control calls on the service's media session. A
 * MediaControllerCompat bound to the session token feeds the mCb callback: metadata changes
 * rebuild and repost the notification, STOPPED or NONE states release the foreground, and a
 * destroyed session refreshes the token. startNotification registers both the callback and this
 * receiver for the button broadcasts, and stopNotification undoes both. createNotification writes
 * mSectionId, mPlaylistId and mIsLiveStream from the metadata, and addPlayPauseAction and
 * onReceive read them back.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Music notification manager for {@link MusicService}.
 */

public class MusicNotificationManager extends BroadcastReceiver
{
	/**
	 * Fixed to dark grey in the constructor and applied as the notification accent colour through
	 * setColor.
	 */
	private final int mNotificationColor;

	private NotificationManagerCompat mNotificationManager;
	private MediaControllerCompat mController;
	private MediaControllerCompat.TransportControls mTransportControls;

	private final PendingIntent mPauseIntent;
	private final PendingIntent mPlayIntent;
	private final PendingIntent mStopIntent;
	private final PendingIntent mPreviousIntent;
	private final PendingIntent mNextIntent;
	private MediaMetadataCompat mMetadata;
	private PlaybackStateCompat mPlaybackState;

	private MusicService mMusicService;
	//flag to start or not the notification
	private boolean mNotificationDisplayed;
	/**
	 * Set in createNotification from the section's module type; it picks stop over pause for both
	 * the button intent and the receiver filter.
	 */
	private boolean mIsLiveStream;
	/**
	 * Written from the metadata in createNotification, so it holds the playlist of the last
	 * notification built.
	 */
	private String mPlaylistId;
	private String mSectionId;

	private MediaSessionCompat.Token mSessionToken;

	private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			mPlaybackState = state;

			// Only releases the foreground here; the notification itself is not rebuilt on state
			// changes, just on metadata changes.
			if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
					state.getState() == PlaybackStateCompat.STATE_NONE) {
				mMusicService.stopForegroundForMusicService(false);
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			mMetadata = metadata;
			// Null while either metadata or playback state is still unknown, in which case nothing
			// is posted.
			Notification notification = createNotification();
			if (notification != null) {
				mNotificationManager.notify(103, notification);
			}
		}

		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
			try {
				// Rebinds to a replacement session if the service now reports a different token.
				updateSessionToken();
			} catch (RemoteException e) {
			}
		}
	};


	public MusicNotificationManager(MusicService service) throws RemoteException {
		mMusicService = service;
		// Runs first so mController and mTransportControls exist; mNotificationDisplayed is still
		// false, so the callback is not registered yet.
		updateSessionToken();
		mNotificationColor = Color.DKGRAY;
		mNotificationManager = NotificationManagerCompat.from(service);
		String pkg = mMusicService.getPackageName();
		int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
		// All five broadcasts share request code 100 but differ by action, so each is a separate
		// PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
		mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.demoapp.pause").setPackage(pkg), flags);
		mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.demoapp.play").setPackage(pkg), flags);
		mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.demoapp.stop").setPackage(pkg), flags);
		mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.demoapp.prev").setPackage(pkg), flags);
		mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.demoapp.next").setPackage(pkg), flags);
		// Clears every notification this app has posted, including any left from an earlier run.
		mNotificationManager.cancelAll();
	}

	/**
	 * Start and create the notification with the id sectionid
	 *
	 * @param sectionId section of the played item
	 * @param playlistId playlist of the played item
	 */

	public void startNotification(String sectionId, String playlistId) {

		//ensure the notification as not been disabled with settings
		if (sectionId != null &&
				playlistId != null &&
				!Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
			// Read straight from the controller because the callback may not be registered yet and
			// the cached fields may be stale.
			mMetadata = mController.getMetadata();
			mPlaybackState = mController.getPlaybackState();

			// Built as displayed, so that setNotificationPlaybackState also sets the time fields and
			// the ongoing flag of the first notification.
			boolean wasDisplayed = mNotificationDisplayed;
			mNotificationDisplayed = true;
			Notification notification = createNotification();
			// Restoring the flag keeps it meaning "callback and receiver already registered" for
			// the test below.
			mNotificationDisplayed = wasDisplayed;

			// mPlaylistId already holds what createNotification just read from the metadata, so
			// this compares the argument with the current item's playlist.
			if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
				if (notification != null) {
					mController.registerCallback(mCb);
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.obvizo.demoapp.next");
					// Matches the intent that addPlayPauseAction attaches for the same
					// mIsLiveStream value.
					filter.addAction(mIsLiveStream
							? "com.obvizo.demoapp.stop"
							: "com.obvizo.demoapp.pause"
					);
					filter.addAction("com.obvizo.demoapp.play");
					filter.addAction("com.obvizo.demoapp.prev");
					// Not exported, so only broadcasts from within the app reach this receiver;
					// the PendingIntents are scoped to the package as well.
					ContextCompat.registerReceiver(mMusicService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
				}
			}

			if (notification != null) {
				mNotificationDisplayed = true;
				mMusicService.startForegroundForMusicService(103, notification);
			}
		}
	}

	/**
	 * Called on every build on API 26 and later; the system keeps one channel per id, so repeated
	 * calls do not add channels.
	 */
	private String createNotificationChannel(String id, String name) {
		NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(channel);
		return id;
	}


	/**
	 * Only acts while displayed; unregisterReceiver throws IllegalArgumentException when this
	 * receiver was never registered, which is caught.
	 */
	public void stopNotification() {
		if (mNotificationDisplayed) {
			mNotificationDisplayed = false;
			mController.unregisterCallback(mCb);
			mMusicService.stopForegroundForMusicService(true);
			try {
				mNotificationManager.cancel(103);
				mMusicService.unregisterReceiver(this);
			} catch (IllegalArgumentException ignored) {
				// ignore if the receiver is not registered.
			}
		}
	}


	/**
	 * The flag also decides whether updateSessionToken registers the callback and whether
	 * setNotificationPlaybackState fills in time fields.
	 */
	public void setStarted(boolean isStarted) {
		mNotificationDisplayed = isStarted;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
			case "com.obvizo.demoapp.pause":
				mTransportControls.pause();
				break;
			case "com.obvizo.demoapp.play":
				// Plays the current item by its media id rather than resuming; an id that Utils
				// rejects leaves the tap without effect.
				String mediaId = mMetadata.getDescription().getMediaId();
				if (Utils.isStringValid(mediaId)) {
					mTransportControls.playFromMediaId(mediaId, null);
				}
				break;
			case "com.obvizo.demoapp.next":
				mTransportControls.skipToNext();
				break;
			case "com.obvizo.demoapp.prev":
				mTransportControls.skipToPrevious();
				break;
			case "com.obvizo.demoapp.stop":
				// For live streams a section setting chooses the custom "ACTION_RESET" action over
				// a plain stop, keyed by the section of the last built notification.
				if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
					mTransportControls.sendCustomAction("ACTION_RESET", null);
				} else {
					mTransportControls.stop();
				}
				break;
		}
	}


	/**
	 * Replaces the controller only when the token changed, including null to non-null; a token
	 * that becomes null unregisters the callback and leaves no new controller.
	 */
	private void updateSessionToken() throws RemoteException {
		MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
		if ((mSessionToken == null && freshToken != null) ||
				(mSessionToken != null && !mSessionToken.equals(freshToken))) {
			if (mController != null) {
				mController.unregisterCallback(mCb);
			}
			mSessionToken = freshToken;
			if (mSessionToken != null) {
				mController = new MediaControllerCompat(mMusicService, mSessionToken);
				mTransportControls = mController.getTransportControls();

				// Re-registers only while shown, so a replaced session keeps feeding a visible
				// notification.
				if (mNotificationDisplayed) {
					mController.registerCallback(mCb);
				}
			}
		}
	}


	/**
	 * Tapping the notification opens SplashscreenActivity with the deep link as data;
	 * FLAG_UPDATE_CURRENT lets a rebuild refresh an existing matching intent.
	 */
	private PendingIntent createContentIntent(MediaDescriptionCompat description) {
		Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);


		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// An empty link string parses to an empty Uri when either id is missing.
		openUI.setData(Uri.parse(createInternalLink(description)));

		return PendingIntent.getActivity(mMusicService, 100, openUI, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Uses the description's media id as the section; for media id "12" and unformatted id "345"
	 * the result is the scheme followed by "#!section=12&item=345".
	 */
	private String createInternalLink(MediaDescriptionCompat description) {
		String sectionId = description.getMediaId();
		String articleId = mMetadata.getString("__UNFORMATTED_ID__");


		if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(articleId)) {
			return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME +
					"#!section=%s&item=%s", sectionId, articleId);
		}
		return "";
	}


	private Notification createNotification() {
		if (mMetadata == null || mPlaybackState == null) {
			return null;
		}

		mSectionId = mMetadata.getString("__SECTION_ID__");
		mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
		// String.valueOf turns a missing section id into "null", so the settings lookup always
		// gets a non-null key.
		mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;
		String channel;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channel = createNotificationChannel("media_channel", "gb_media_channel");
		} else {
			channel = "media_channel";
		}
		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channel);

		final MediaDescriptionCompat description = mMetadata.getDescription();
		final String artImageUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
		Bitmap art;
		// A URL the cache cannot supply falls back to the audiotrack icon; no URL at all falls
		// back to the app icon.
		if (artImageUrl != null && !artImageUrl.isEmpty()) {
			art = AlbumArtCache.getInstance().getBigImage(artImageUrl);
			if (art == null) {
				art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
			}
		} else {
			art = BitmapFactory.decodeResource(mMusicService.getResources(),
					R.drawable.icon);
		}

		// Start building the MediaStyle notification, whose buttons must be created in order.
		int notificationCompactViewIndex = 0;

		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
			// With a previous button, play/pause is action 1; otherwise it is action 0, so the
			// compact view shows only play/pause.
			notificationCompactViewIndex = 1;
			notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
					mMusicService.getString(R.string.label_previous), mPreviousIntent);
		}

		addPlayPauseAction(notificationBuilder);

		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
			notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
					mMusicService.getString(R.string.label_next), mNextIntent);
		}
		notificationBuilder.setColorized(true);

		// The cancel button sends a media-button stop key event built by createActionIntent.
		MediaStyle style = new MediaStyle()
				.setShowActionsInCompactView(notificationCompactViewIndex)
				.setMediaSession(mSessionToken)
				.setShowCancelButton(true)
				.setCancelButtonIntent(createActionIntent());


		notificationBuilder.setStyle(style)
				.setColor(mNotificationColor)
				.setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(createContentIntent(description))
				.setContentTitle(description.getTitle())
				.setContentText(description.getSubtitle())
				.setLargeIcon(art);

		//when the stream is live the chronometer must not be visible
		if (!mIsLiveStream) {
			notificationBuilder.setUsesChronometer(true);
		}
		// May turn the chronometer off again, and releases the foreground when the notification is
		// not marked displayed.
		setNotificationPlaybackState(notificationBuilder);
		return notificationBuilder.build();
	}

	private PendingIntent createActionIntent() {
		// Package-scoped ACTION_MEDIA_BUTTON broadcast carrying a KEYCODE_MEDIA_STOP key-down
		// event, with request code 0.
		final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

		intent.setPackage(mMusicService.getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));

		return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
	}

	private void addPlayPauseAction(NotificationCompat.Builder builder) {
		final String label;
		final int icon;
		final PendingIntent intent;
		// Playing shows the pause label, plus the stop icon and stop intent for live streams;
		// every other state shows play.
		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			label = mMusicService.getString(R.string.label_pause);
			//if it's a live stream show the stop icon
			if (mIsLiveStream) {
				icon = R.drawable.ic_stop_white_24dp;
			} else {
				icon = R.drawable.ic_pause_white_24dp;
			}
			intent = mIsLiveStream ? mStopIntent : mPauseIntent;
		} else {
			label = mMusicService.getString(R.string.label_play);
			icon = R.drawable.ic_play_arrow_white_24dp;
			intent = mPlayIntent;
		}
		builder.addAction(new NotificationCompat.Action(icon, label, intent));
	}


	private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
		// Returning early leaves out time fields and the ongoing flag, which is why
		// startNotification marks itself displayed while building.
		if (mPlaybackState == null || !mNotificationDisplayed) {
			mMusicService.stopForegroundForMusicService(false);
			return;
		}
		//show the time of playing only when the stream is healthy
		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
				&& mPlaybackState.getPosition() >= 0) {
			// The start time is now minus the position, so the chronometer counts elapsed time: a
			// position of 90000 ms shows 1:30.
			builder
					.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
					.setShowWhen(true);
			//when the stream is live the chronometer must not be visible
			if (!mIsLiveStream) {
				builder.setUsesChronometer(true);
			}
		} else {
			// Paused, buffering or a negative position clears the time display and the
			// chronometer.
			builder
					.setWhen(0)
					.setShowWhen(false)
					.setUsesChronometer(false);
		}

		// Make sure that the notification can be dismissed by the user when we are not playing:
		builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
	}
}
