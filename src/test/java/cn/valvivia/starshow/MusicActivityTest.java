package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvivia.starshow.util.MusicHelp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tests MusicActivity against thirty served music records, with native graphics so that the
 * animated drawable can run. Rows are numbered, and tapping one plays its song on MusicHelp's
 * shared player, sets the status, starts the animation and shows the pause icon. The arrow buttons
 * scroll the list in steps. Results reach the handler with a sequence id, and only the current one
 * changes the screen. The last test makes one song fail, then holds a second song in setup while a
 * third is tapped, and expects the third to end up playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicActivityTest {

	@Rule
	public ServedContent content = new ServedContent("music", 30);

	private static String label(ListView list, int row) {
		// Each row is a Map, and its label entry holds the row number.
		return (String) ((Map<?, ?>) list.getItemAtPosition(row)).get("label");
	}

	private static boolean animating(MusicActivity music) {
		// gifView's drawable must implement Animatable for the running check.
		return ((Animatable) ((ImageView) music.findViewById(R.id.gifView)).getDrawable()).isRunning();
	}

	@Test
	public void musicListsPlaysAndPausesTheSongWithTheAnimation() throws Exception {
		MusicActivity music = MenuLayerTest.open(1, MusicActivity.class).get();
		ServedContent.finishDownload(music);
		ListView list = (ListView) music.findViewById(R.id.lvContent);
		assertEquals(30, list.getCount());
		assertEquals("Name 1", ((Map<?, ?>) list.getItemAtPosition(0)).get("name"));

		list.performItemClick(null, 2, 2);
		TextView status = (TextView) music.findViewById(R.id.tvPlayStatus);
		ServedContent.idleUntil(() -> status.getText().length() > 0);
		MediaPlayer player = MusicHelp.getMediaPlayer();
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(ServedContent.uri("music", "103")), shadowOf(player).getDataSource());
		// The status text has a fixed prefix, then the two-digit number and the name, so row 2
		// (record 103) reads 03 Name 3.
		assertEquals("正在播放 03 Name 3", status.getText().toString());
		assertTrue(animating(music));
		assertTrue(shows(music, R.id.ivPlay, R.drawable.pause));

		music.findViewById(R.id.ivPlay).performClick();
		assertFalse(player.isPlaying());
		assertTrue(shows(music, R.id.ivPlay, R.drawable.play));
		assertFalse(animating(music));
		music.findViewById(R.id.ivPlay).performClick();
		assertTrue(player.isPlaying());
		assertTrue(shows(music, R.id.ivPlay, R.drawable.pause));
		assertTrue(animating(music));

		// 61 seconds of fake time passes the 60000 ms duration, so the song ends and the icon and
		// animation go back to their stopped state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(player.isPlaying());
		assertTrue(shows(music, R.id.ivPlay, R.drawable.play));
		assertFalse(animating(music));
	}

	static boolean shows(Activity screen, int view, int drawable) {
		Drawable shown = ((ImageView) screen.findViewById(view)).getDrawable();
		// The match uses the resource id that the shadow recorded when the drawable was created.
		return shown != null && shadowOf(shown).getCreatedFromResId() == drawable;
	}

	private MusicActivity cachedMusic() throws Exception {
		// Writes the records straight into the cache, so the activity starts without downloading.
		ServedContent.write(ServedContent.cache("music"), "music", 30);
		return Robolectric.buildActivity(MusicActivity.class).setup().get();
	}

	@Test
	public void rowsAreNumberedAndTheArrowsMoveTheListAsTheCodeSays() throws Exception {
		MusicActivity music = cachedMusic();
		ListView list = (ListView) music.findViewById(R.id.lvContent);
		// Numbers are padded to two digits with a trailing dot: row 8 is 09. and row 29 is 30.
		assertEquals("01.", label(list, 0));
		assertEquals("09.", label(list, 8));
		assertEquals("10.", label(list, 9));
		assertEquals("30.", label(list, 29));

		// Each arrow moves the first visible row by 4. Going down, it stops at 23 and stays there.
		// The first up from 23 lands on 22 rather than 19, and the next one on 18.
		int[] expected = { 0, 4, 8, 4, 8, 12, 16, 20, 23, 23, 22, 18 };
		String clicks = "UDDUDDDDDDUU";
		for (int i = 0; i < expected.length; i++) {
			music.findViewById(clicks.charAt(i) == 'U' ? R.id.ivArrowUp : R.id.ivArrowDown).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("click " + i, expected[i], list.getFirstVisiblePosition());
		}
	}

	@Test
	public void aResultWithAnOldSequenceIdChangesNothing() throws Exception {
		MusicActivity music = cachedMusic();
		TextView status = (TextView) music.findViewById(R.id.tvPlayStatus);
		int current = music.showWaitDlg();
		// arg1 carries the sequence id, and current - 1 is stale, so the status stays empty and
		// the dialog stays up.
		music.getHandler().sendMessage(Message.obtain(null, MusicActivity.MSG_REFRESH_PLAYSTATUS, current - 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", status.getText().toString());
		assertTrue(music.isShowDlg());

		music.getHandler().sendMessage(Message.obtain(null, MusicActivity.MSG_REFRESH_PLAYSTATUS, current, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在播放 01 Name 1", status.getText().toString());
		assertFalse(music.isShowDlg());
	}

	@Test
	public void aFailedSongClosesItsWaitDialogAndTheLastTappedSongPlays() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource(ServedContent.uri("music", "101")),
				new IOException("unplayable"));
		DataSource second = DataSource.toDataSource(ServedContent.uri("music", "102"));
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Preparing the second song blocks until release opens or 10 seconds pass. Each source
		// reports a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (source.equals(second))
				try {
					held.countDown();
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		MusicActivity music = cachedMusic();
		ListView list = (ListView) music.findViewById(R.id.lvContent);
		list.performItemClick(null, 0, 0);
		assertTrue(music.isShowDlg());
		ServedContent.idleUntil(() -> !music.isShowDlg());
		assertFalse(music.isShowDlg());

		// the second song is still being set up when its dialog is closed and a third is tapped
		list.performItemClick(null, 1, 1);
		assertTrue(held.await(10, TimeUnit.SECONDS));
		// The dialog is closed while the second song is still held in setup.
		music.hideWaitDlg();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		list.performItemClick(null, 2, 2);
		// The first sleep lets the third tap's work start before the second song is released. The
		// second sleep gives any late result from the second song time to arrive, which must not
		// replace the third.
		Thread.sleep(200);
		release.countDown();
		TextView status = (TextView) music.findViewById(R.id.tvPlayStatus);
		ServedContent.idleUntil(() -> status.getText().length() > 0);
		Thread.sleep(200);
		assertEquals("正在播放 03 Name 3", status.getText().toString());
		assertEquals(DataSource.toDataSource(ServedContent.uri("music", "103")),
				shadowOf(MusicHelp.getMediaPlayer()).getDataSource());
		assertTrue(MusicHelp.getMediaPlayer().isPlaying());
	}
}
