/*
 * Drives MusicService through a compat controller and prints the notification after each step
 * instead of asserting on it. Each printed line gives the title, the text, the button titles and
 * whether the service is in the foreground.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * An example run: the host creates MusicService, the player screen queues two items and plays the first, then
 * the notification's Next and Pause are pressed. Run with: mvn -q test -Dtest=MusicServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample
{
	@Test
	public void run() throws Exception {
		// setupService runs onStartCommand after onCreate, unlike the create() used by the tests.
		MusicService service = Robolectric.setupService(MusicService.class);
		MediaControllerCompat player = new MediaControllerCompat(service, service.getSessionToken());
		// Both items share media id 1, so playFromMediaId plays the first one.
		for (String item : new String[]{"345", "346"}) {
			Bundle extras = new Bundle();
			extras.putString("__SECTION_ID__", "1");
			extras.putString("__PLAYLIST_ID__", "7");
			extras.putString("__UNFORMATTED_ID__", item);
			player.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId("1").setTitle("Episode " + item)
					.setSubtitle("Weekly talk").setExtras(extras).build());
		}
		player.getTransportControls().playFromMediaId("1", null);
		// The final null presses nothing and only prints the state that Pause left.
		for (String press : new String[]{"Next", "Pause", null}) {
			// Idled first so the command sent in the previous round has taken effect before the
			// notification is read.
			shadowOf(Looper.getMainLooper()).idle();
			Notification notification = shadowOf(service).getLastForegroundNotification();
			StringBuilder shown = new StringBuilder().append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(", buttons:");
			PendingIntent pressed = null;
			for (Notification.Action action : notification.actions) {
				shown.append(' ').append(action.title);
				// Keeps the intent of the button whose title matches this round's press; with no
				// match it stays null.
				pressed = action.title.toString().equals(press) ? action.actionIntent : pressed;
			}
			// The first line printed reads: Episode 345 / Weekly talk, buttons: Pause Next, in the
			// foreground.
			System.out.println(shown + (shadowOf(service).isForegroundStopped() ? ", not in the foreground" : ", in the foreground"));
			if (pressed != null) {
				System.out.println("press " + press);
				pressed.send();
			}
		}
	}
}
