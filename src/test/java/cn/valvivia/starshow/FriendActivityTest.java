/*
 * Tests FriendActivity, opened from menu item 2, against three served friend records on a 320x480
 * screen. The main test downloads the list, taps the second thumbnail, and waits for its detail to
 * download and its media to start. It then checks the status name, the pause icon, the seek bar
 * and the play and pause taps. The second test makes the first record's media fail and presses
 * back on the second record's dialog, and expects each dialog to close and record 102 to become
 * the player's source. MovieActivityTest also uses seekBarTicksAndSeeks.
 */
package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class FriendActivityTest {

	@Rule
	public ServedContent content = new ServedContent("friend", 3);

	/** The bar's maximum is the duration, it moves each second, and a drag to its middle seeks there. */
	static void seekBarTicksAndSeeks(Activity screen, MediaPlayer player) {
		SeekBar bar = (SeekBar) screen.findViewById(R.id.sbVideo);
		// The bar's maximum must equal the 60000 ms duration that the player reports.
		assertEquals(60000, bar.getMax());
		int start = bar.getProgress();
		// Two seconds of fake time must move the bar by exactly 2000, so it is updated from the
		// player's position as the looper ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(start + 2000, bar.getProgress());
		long now = SystemClock.uptimeMillis();
		// A tap at the bar's middle is a down and an up 50 ms apart at one point. With a maximum
		// of 60000, the new progress must pass 20000 and the player must be at exactly that
		// position.
		float x = bar.getWidth() / 2f;
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bar.getProgress() > 20000);
		assertEquals(bar.getProgress(), player.getCurrentPosition());
	}

	@Test
	public void friendDownloadsTheDetailThenPlaysWithTheSeekBar() throws Exception {
		FriendActivity friend = MenuLayerTest.open(2, FriendActivity.class).get();
		ServedContent.finishDownload(friend);
		GalleryFlow gallery = (GalleryFlow) friend.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		TextView status = (TextView) friend.findViewById(R.id.tvPlayStatus);
		assertEquals("Name 1", status.getText().toString());

		// Position 1 picks the second record, id 102, whose detail is then downloaded into the
		// friend cache.
		gallery.performItemClick(null, 1, 1);
		ServedContent.finishDownload(friend);
		assertTrue(Files.exists(ServedContent.cache("friend").resolve("102.jpg")));
		// Playback is set up off the main thread, so the test idles until the status text appears.
		ServedContent.idleUntil(() -> status.getText().length() > 0);
		assertTrue(MusicActivityTest.shows(friend, R.id.ivPlay, R.drawable.pause_movie));
		MediaPlayer player = ReflectionHelpers.getField(friend, "mMediaPlayer01");
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(ServedContent.uri("friend", "102")), shadowOf(player).getDataSource());
		assertEquals("Name 2", status.getText().toString());
		assertFalse(friend.isShowDlg());

		seekBarTicksAndSeeks(friend, player);

		// ivPlay toggles between pause and play, while a tap on ivPic only pauses.
		friend.findViewById(R.id.ivPlay).performClick();
		assertFalse(player.isPlaying());
		assertTrue(MusicActivityTest.shows(friend, R.id.ivPlay, R.drawable.play_movie));
		friend.findViewById(R.id.ivPlay).performClick();
		assertTrue(player.isPlaying());
		friend.findViewById(R.id.ivPic).performClick();
		assertFalse(player.isPlaying());
	}

	@Test
	public void aFailedOrCancelledPlayClosesItsWaitDialog() throws Exception {
		// addException makes record 101's media throw when it is set as the data source, so the
		// first tap fails, yet its dialog must still close.
		ShadowMediaPlayer.addException(DataSource.toDataSource(ServedContent.uri("friend", "101")),
				new IOException("unplayable"));
		FriendActivity friend = Robolectric.buildActivity(FriendActivity.class).setup().get();
		ServedContent.finishDownload(friend);
		GalleryFlow gallery = (GalleryFlow) friend.findViewById(R.id.gallery);
		gallery.performItemClick(null, 0, 0);
		assertTrue(friend.isShowDlg());
		ServedContent.idleUntil(() -> !friend.isShowDlg());
		assertFalse(friend.isShowDlg());

		// back closes the wait dialog once the detail is in, before its result is handled
		gallery.performItemClick(null, 1, 1);
		// Joining the download thread ensures the detail is in before back is pressed, so the
		// cancel lands on the handling of the result.
		friend.downThread.join(10000);
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// 20 ms after back the screen still reports a dialog. It must close only once the pending
		// result is handled, and the player must end on record 102.
		assertTrue(friend.isShowDlg());
		ServedContent.idleUntil(() -> !friend.isShowDlg());
		assertFalse(friend.isShowDlg());
		MediaPlayer player = ReflectionHelpers.getField(friend, "mMediaPlayer01");
		assertEquals(DataSource.toDataSource(ServedContent.uri("friend", "102")), shadowOf(player).getDataSource());
	}
}
