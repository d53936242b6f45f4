/*
 * Robolectric tests of MusicService's media notification, driven the way the app drives it. Items
 * are queued and played through a MediaControllerCompat, and notification buttons are pressed by
 * sending their PendingIntents. Every step that posts work idles the main looper before the
 * notification is read. The tests rely on the settings asset for sections 1 to 4, and on
 * MediaSessionServiceStandIn to join the controller to the session.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest
{
	private ServiceController<MusicService> mServiceController;
	private MusicService mService;
	private MediaControllerCompat mPlayer;

	@Before
	public void setUp() {
		// create() runs only onCreate, so the session and notification manager exist but nothing
		// is queued or in the foreground.
		mServiceController = Robolectric.buildService(MusicService.class).create();
		mService = mServiceController.get();
		// Built on the service's own session token, so ControllerShadow can join it to that
		// session.
		mPlayer = new MediaControllerCompat(mService, mService.getSessionToken());
	}

	/**
	 * The media id is the section id, not the item id, so items of one section share a media id;
	 * the item id travels only in the extras, and the playlist id is always 7.
	 */
	private void queue(String sectionId, String itemId, String thumbnail) {
		Bundle extras = new Bundle();
		extras.putString("__SECTION_ID__", sectionId);
		extras.putString("__PLAYLIST_ID__", "7");
		extras.putString("__UNFORMATTED_ID__", itemId);
		extras.putString("__LARGE_THUMBNAIL__", thumbnail);
		mPlayer.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(sectionId)
				.setTitle("Title " + itemId).setSubtitle("Subtitle " + itemId).setExtras(extras).build());
	}

	private void play(String sectionId) {
		mPlayer.getTransportControls().playFromMediaId(sectionId, null);
		// Session callbacks and posted work run on the main looper, so it is idled before any
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		// Null when no notification with this id is posted, which the disabled-section and destroy
		// tests rely on.
		return shadowOf(mService.getSystemService(android.app.NotificationManager.class)).getNotification(103);
	}

	private String title() {
		return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private List<String> buttons() {
		List<String> labels = new ArrayList<>();
		for (Notification.Action action : notification().actions) {
			labels.add(action.title.toString());
		}
		return labels;
	}

	private void press(String button) throws Exception {
		// A title that is not shown gives index -1 and an ArrayIndexOutOfBoundsException.
		notification().actions[buttons().indexOf(button)].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean isForeground() {
		return !shadowOf(mService).isForegroundStopped();
	}

	private boolean isOngoing() {
		return (notification().flags & Notification.FLAG_ONGOING_EVENT) != 0;
	}

	private boolean hasChronometer() {
		return notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
	}

	private int largeIconWidth() {
		return notification().getLargeIcon().getBitmap().getWidth();
	}

	@Test
	public void playingShowsTheItemInTheForeground() {
		queue("1", "345", null);
		queue("1", "346", null);
		// Nothing has played yet, so the first item with media id 1 plays, index 0, which offers
		// Next but not Previous.
		play("1");

		assertEquals(notification(), shadowOf(mService).getLastForegroundNotification());
		assertEquals("Title 345", title());
		assertEquals("Subtitle 345", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Arrays.asList("Pause", "Next"), buttons());
		assertEquals(R.drawable.ic_audiotrack_white_24dp, notification().getSmallIcon().getResId());
		assertTrue(isOngoing());
		assertTrue(hasChronometer());
		Intent open = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
		// The link is the scheme prefix followed by the section and item ids of the playing item.
		assertEquals("obvizo://#!section=1&item=345", open.getDataString());
	}

	@Test
	public void buttonsDriveThePlayback() throws Exception {
		queue("1", "345", null);
		queue("1", "346", null);
		play("1");

		// Next moves to index 1 (Previous, Pause), Pause keeps it (Previous, Play), Play replays
		// index 1, and Previous returns to index 0 (Pause, Next).
		press("Next");
		assertEquals("Title 346", title());
		assertEquals(Arrays.asList("Previous", "Pause"), buttons());
		press("Pause");
		assertEquals(Arrays.asList("Previous", "Play"), buttons());
		assertFalse(isOngoing());
		assertFalse(hasChronometer());
		press("Play");
		assertEquals("Title 346", title());
		assertTrue(isOngoing());
		press("Previous");
		assertEquals("Title 345", title());
		assertEquals(Arrays.asList("Pause", "Next"), buttons());
	}

	@Test
	public void stopOfALiveSectionLeavesTheForeground() throws Exception {
		queue("2", "1", null);
		queue("3", "2", null);
		play("2");
		// For this section the first button carries the stop icon, yet the test presses it by its
		// Pause title.
		assertEquals(R.drawable.ic_stop_white_24dp, notification().actions[0].getIcon().getResId());
		assertFalse(hasChronometer());

		press("Pause");
		// STATE_NONE is set only by MusicService's ACTION_RESET custom action, so section 2's
		// button must reach that path; section 3's reaches onStop instead.
		assertEquals(PlaybackStateCompat.STATE_NONE, mPlayer.getPlaybackState().getState());
		assertFalse(isForeground());
		assertFalse(isOngoing());

		// The current item's media id is 2, so playing 3 searches the queue and plays index 1.
		play("3");
		assertTrue(isForeground());
		press("Pause");
		assertEquals(PlaybackStateCompat.STATE_STOPPED, mPlayer.getPlaybackState().getState());
		assertFalse(isForeground());
		assertFalse(isOngoing());
	}

	@Test
	public void disabledSectionShowsNoNotification() {
		queue("4", "1", null);
		play("4");

		// Playback still runs; only the notification is left out for section 4.
		assertEquals(PlaybackStateCompat.STATE_PLAYING, mPlayer.getPlaybackState().getState());
		assertNull(notification());
		assertNull(shadowOf(mService).getLastForegroundNotification());
	}

	@Test
	public void artComesFromTheCacheElseAPlaceholder() throws Exception {
		File image = File.createTempFile("art", ".png");
		// a named pipe, so that the art arrives only once the notification is shown
		assertTrue(image.delete() && Runtime.getRuntime().exec(new String[]{"mkfifo", image.getPath()}).waitFor() == 0);
		// Three items in section 1: art that arrives late, art that cannot be read, and no art.
		queue("1", "1", image.toURI().toString());
		queue("1", "2", image.toURI() + ".missing");
		queue("1", "3", null);
		play("1");
		// The fetch thread is blocked opening the pipe, so the first notification shows the
		// placeholder, 24 pixels wide.
		assertEquals(24, largeIconWidth());
		try (OutputStream out = new FileOutputStream(image)) {
			// Writing unblocks the fetch thread, which decodes this 5 by 5 image into the cache.
			ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", out);
		}
		// Polls up to 100 times, 50 ms apart, for about 5 seconds in all, until the cache holds
		// the image.
		for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(image.toURI().toString()) == null; i++) {
			Thread.sleep(50);
		}
		// Runs the posted callback, which republishes the same metadata so that the notification
		// picks up the 5-pixel art.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, largeIconWidth());

		press("Next");
		// The .missing URL fails to open, nothing is cached, and the 24-pixel placeholder stays.
		assertEquals(24, largeIconWidth());
		press("Next");
		// With no thumbnail URL at all the test expects a 48-pixel icon.
		assertEquals(48, largeIconWidth());
	}

	@Test
	public void destroyingTheServiceStopsTheNotification() {
		queue("1", "345", null);
		play("1");

		// Destroying the service runs onDestroy, which stops the notification; the pause broadcast
		// receiver must be gone as well.
		mServiceController.destroy();
		assertNull(notification());
		assertFalse(isForeground());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.obvizo.demoapp.pause")));
	}

	@Test
	public void deepLinkNeedsTheItemId() {
		// A null item id gives an empty link rather than one holding item=null.
		queue("1", null, null);
		play("1");

		assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void unknownSectionHasNoSettings() {
		// Section 99 is absent, so getSection returns an empty object and the getters give false,
		// false and null.
		assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
		assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
		assertNull(Settings.getGbsettingsSectionsType("99"));
	}
}
