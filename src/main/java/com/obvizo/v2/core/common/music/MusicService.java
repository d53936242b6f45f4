/*
 * Runs a media session whose queue controllers fill, and plays items from that queue by index
 * while publishing each item's metadata and playback state. Controller commands arrive in
 * SessionCallback, which moves mCurrentIndex and calls play or setState. play builds metadata from
 * the queued description and its extras. setState works out the allowed actions from the index and
 * hands the current section and playlist ids to MusicNotificationManager. Artwork not yet cached
 * is fetched through AlbumArtCache, and the same metadata is published again once it arrives.
 * Browsing clients see the queue as one flat list of playable items.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items queued on its media session and shows them in the media notification.
 */
public class MusicService extends MediaBrowserServiceCompat
{
	/**
	 * Extras copied from each queued description into the metadata, where a key missing from the
	 * extras is stored as null. The section and playlist ids go to the notification, and the large
	 * thumbnail is the artwork URL.
	 */
	private static final String[] ITEM_KEYS = {"__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__"};

	private MediaSessionCompat mSession;
	private MusicNotificationManager mMusicNotificationManager;
	/**
	 * Items in the order added; each item's queue id is its position at the moment it was added.
	 */
	private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
	/**
	 * Index of the current item; -1 until something has been played, and while it is -1 play and
	 * skip commands are ignored.
	 */
	private int mCurrentIndex = -1;
	/**
	 * Metadata last built by play; the artwork callback compares against it by identity, and
	 * setState only updates the notification once it is set.
	 */
	private MediaMetadataCompat mMetadata;

	@Override
	public void onCreate() {
		super.onCreate();
		mSession = new MediaSessionCompat(this, "MusicService");
		mSession.setCallback(new SessionCallback());
		// MediaControllerCompat refuses addQueueItem unless the session reports this flag, so
		// without it controllers could not fill the queue.
		mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
		setSessionToken(mSession.getSessionToken());
		// onCreate cannot throw a checked exception, so a failure to build the notification
		// manager ends creation with an unchecked one.
		try {
			mMusicNotificationManager = new MusicNotificationManager(this);
		} catch (RemoteException e) {
			throw new IllegalStateException("Could not create the media notification", e);
		}
	}

	@Override
	public void onDestroy() {
		// The notification is stopped before the session is released; the tests expect no
		// notification, no foreground state and no pause receiver afterwards.
		mMusicNotificationManager.stopNotification();
		mSession.release();
		super.onDestroy();
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		// Every client gets the same root, whatever its package or uid.
		return new BrowserRoot("__ROOT__", null);
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
		for (MediaSessionCompat.QueueItem item : mQueue) {
			items.add(new MediaBrowserCompat.MediaItem(item.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		result.sendResult(items);
	}

	public void startForegroundForMusicService(int id, Notification notification) {
		startForeground(id, notification);
	}

	public void stopForegroundForMusicService(boolean removeNotification) {
		stopForeground(removeNotification);
	}

	/**
	 * Makes the item at index current and publishes it; index must be a valid queue position,
	 * which every caller checks. Example: with two items queued, play(1) publishes the second
	 * item's metadata and a PLAYING state offering Previous but not Next.
	 */
	private void play(int index) {
		mCurrentIndex = index;
		MediaDescriptionCompat description = mQueue.get(index).getDescription();
		// Descriptions queued without extras still work, because every ITEM_KEYS entry then
		// becomes null.
		Bundle extras = description.getExtras() != null ? description.getExtras() : Bundle.EMPTY;
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
				.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
				.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
		for (String key : ITEM_KEYS) {
			builder.putString(key, extras.getString(key));
		}
		final MediaMetadataCompat metadata = builder.build();
		mMetadata = metadata;
		mSession.setMetadata(metadata);
		String artUrl = metadata.getString("__LARGE_THUMBNAIL__");
		// Art is fetched only for a non-empty URL that is not cached yet, so a cached image is
		// never downloaded again.
		if (artUrl != null && !artUrl.isEmpty() && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
			AlbumArtCache.getInstance().fetch(artUrl, () -> {
				// the art has arrived: the same item again, so that the notification shows it
				if (mMetadata == metadata) {
					mSession.setMetadata(metadata);
				}
			});
		}
		setState(PlaybackStateCompat.STATE_PLAYING);
	}

	private void setState(int state) {
		long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
				| PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
		// Previous is offered only past the first item and Next only before the last; with two
		// items, index 0 gives Next and index 1 gives Previous.
		if (mCurrentIndex > 0) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		}
		if (mCurrentIndex + 1 < mQueue.size()) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		}
		// Position is always 0 and speed always 1.
		mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(state, 0, 1f).build());
		// Every state change, pause, stop and reset included, reaches the notification manager
		// once an item has been played, along with that item's section and playlist ids.
		if (mMetadata != null) {
			mMusicNotificationManager.startNotification(mMetadata.getString("__SECTION_ID__"), mMetadata.getString("__PLAYLIST_ID__"));
		}
	}

	private final class SessionCallback extends MediaSessionCompat.Callback
	{
		@Override
		public void onAddQueueItem(MediaDescriptionCompat description) {
			// The new item's id is the queue size before adding, so ids run 0, 1, 2 in order of
			// arrival.
			mQueue.add(new MediaSessionCompat.QueueItem(description, mQueue.size()));
			// The whole list is published again after every addition.
			mSession.setQueue(mQueue);
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			// The current item is tried first, so when several items share a media id, playing
			// that id restarts the current one instead of jumping to the first match. Otherwise
			// the first match in queue order plays, and an unknown id does nothing.
			if (mCurrentIndex >= 0 && mediaId.equals(mQueue.get(mCurrentIndex).getDescription().getMediaId())) {
				play(mCurrentIndex);
				return;
			}
			for (int i = 0; i < mQueue.size(); i++) {
				if (mediaId.equals(mQueue.get(i).getDescription().getMediaId())) {
					play(i);
					return;
				}
			}
		}

		@Override
		public void onPlay() {
			// Resumes by replaying the current item; before anything has played the call is
			// ignored.
			if (mCurrentIndex >= 0) {
				play(mCurrentIndex);
			}
		}

		@Override
		public void onSkipToNext() {
			// At the last item, or before any play, skipping does nothing.
			if (mCurrentIndex >= 0 && mCurrentIndex + 1 < mQueue.size()) {
				play(mCurrentIndex + 1);
			}
		}

		@Override
		public void onSkipToPrevious() {
			// This test also rejects -1, the value before anything has played.
			if (mCurrentIndex > 0) {
				play(mCurrentIndex - 1);
			}
		}

		@Override
		public void onPause() {
			// Pause and stop keep the current index, so a later play resumes the same item.
			setState(PlaybackStateCompat.STATE_PAUSED);
		}

		@Override
		public void onStop() {
			setState(PlaybackStateCompat.STATE_STOPPED);
		}

		@Override
		public void onCustomAction(String action, Bundle extras) {
			// ACTION_RESET is the only custom action handled and the only way to reach STATE_NONE;
			// other actions are ignored.
			if ("ACTION_RESET".equals(action)) {
				setState(PlaybackStateCompat.STATE_NONE);
			}
		}
	}
}
