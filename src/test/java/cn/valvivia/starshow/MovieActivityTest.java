package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

/**
 * Tests MovieActivity, opened from menu item 3, against three served movie records. Playing the
 * second record must hide the picture, show the pause icon, hold a wake lock and drive the shared
 * seek bar. A tap on the video surface pauses playback. Pausing and resuming the activity release
 * and retake the lock, and the lock is released when playback ends. When the first record cannot
 * be played, its picture is shown instead, the dialog closes and the status stays empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class MovieActivityTest {

	@Rule
	public ServedContent content = new ServedContent("movie", 3);

	private static boolean wakeLockHeld() {
		// getLatestWakeLock is null until a lock is created, so that case counts as not held.
		return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@Test
	public void moviePlaysOnTheSurfaceWithSeekBarAndWakeLock() throws Exception {
		ActivityController<MovieActivity> controller = MenuLayerTest.open(3, MovieActivity.class);
		MovieActivity movie = controller.get();
		ServedContent.finishDownload(movie);
		GalleryFlow gallery = (GalleryFlow) movie.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());

		gallery.performItemClick(null, 1, 1);
		TextView status = (TextView) movie.findViewById(R.id.tvPlayStatus);
		ServedContent.idleUntil(() -> status.getText().length() > 0);
		MediaPlayer player = ReflectionHelpers.getField(movie, "mMediaPlayer01");
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(ServedContent.uri("movie", "102")), shadowOf(player).getDataSource());
		assertEquals("Name 2", status.getText().toString());
		// The picture is hidden while the video plays on the surface.
		assertEquals(View.INVISIBLE, movie.findViewById(R.id.ivPic).getVisibility());
		assertTrue(MusicActivityTest.shows(movie, R.id.ivPlay, R.drawable.pause_movie));
		assertTrue(wakeLockHeld());
		assertFalse(movie.isShowDlg());

		FriendActivityTest.seekBarTicksAndSeeks(movie, player);

		movie.findViewById(R.id.svVideo).performClick();
		assertFalse(player.isPlaying());
		assertTrue(MusicActivityTest.shows(movie, R.id.ivPlay, R.drawable.play_movie));
		movie.findViewById(R.id.ivPlay).performClick();
		assertTrue(player.isPlaying());

		// controller.pause and controller.resume run the activity's lifecycle callbacks, which
		// must release and then retake the lock.
		controller.pause();
		assertFalse(wakeLockHeld());
		controller.resume();
		assertTrue(wakeLockHeld());
		// 61 seconds of fake time runs past the 60000 ms duration, so playback completes and the
		// lock must be released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(player.isPlaying());
		assertFalse(wakeLockHeld());
	}

	@Test
	public void aFailedPlayShowsTheRecordsPicture() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource(ServedContent.uri("movie", "101")),
				new IOException("unplayable"));
		MovieActivity movie = Robolectric.buildActivity(MovieActivity.class).setup().get();
		ServedContent.finishDownload(movie);
		ImageView pic = (ImageView) movie.findViewById(R.id.ivPic);

		((GalleryFlow) movie.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		// The picture is hidden as soon as the tap happens and must reappear once the play fails.
		assertEquals(View.INVISIBLE, pic.getVisibility());
		ServedContent.idleUntil(() -> pic.getVisibility() == View.VISIBLE);
		// The drawable shown must be a bitmap 201 pixels wide, the width the test expects for the
		// record's picture.
		assertEquals(201, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		ServedContent.idleUntil(() -> !movie.isShowDlg());
		assertFalse(movie.isShowDlg());
		assertEquals("", ((TextView) movie.findViewById(R.id.tvPlayStatus)).getText().toString());
	}
}
