/*
 * Tests StoryActivity against the ServedContent rule's three served records, 101 to 103. The first
 * open shows a progress dialog while downloading, fills the cache and shows the gallery, picture
 * and subject. A gallery click loads another record, and clicks on the subject open and close the
 * full text. Pausing ends the background music. A second activity then reads the cache without a
 * download thread. The players list, filled by the create listener, is how the test finds the
 * music player.
 */
package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class StoryActivityTest {

	/**
	 * The rule empties the story cache once, before the test, so the second activity below still
	 * finds what the first one cached.
	 */
	@Rule
	public ServedContent content = new ServedContent("story", 3);
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void listenForPlayers() {
		// Players are kept in creation order, so the last entry is the newest player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private static int picWidth(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Assumes the story's background music is the most recently created player; the assertion on
	 * its raw resource fails the test if another player came later.
	 */
	private MediaPlayer storyMusic() {
		MediaPlayer last = players.get(players.size() - 1);
		assertEquals(R.raw.story_music_bg, shadowOf(last).getSourceResId());
		return last;
	}

	@Test
	public void storyDownloadsItsContentShowsItAndReadsTheCacheNextTime() throws Exception {
		ActivityController<StoryActivity> controller = MenuLayerTest.open(0, StoryActivity.class);
		StoryActivity story = controller.get();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		ServedContent.finishDownload(story);
		assertTrue(shadowOf(wait).hasBeenDismissed());
		assertFalse(story.isShowDlg());

		// Thumbnails are expected in the cache under their list positions 1 to 3, while the
		// picture and text keep the record id 101.
		for (String file : new String[] { "list.xml", "1_s.jpg", "2_s.jpg", "3_s.jpg", "101.jpg", "101.txt" })
			assertTrue(file, Files.exists(ServedContent.cache("story").resolve(file)));
		GalleryFlow gallery = (GalleryFlow) story.findViewById(R.id.story_gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			ImageView thumb = (ImageView) gallery.getAdapter().getView(i, null, gallery);
			Bitmap reflected = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
			assertEquals(40, reflected.getWidth());
			// The reflected thumbnail is expected to be one and a half times the served height
			// plus 4: 30 * 3 / 2 + 4 = 49.
			assertEquals(ServedContent.THUMB_HEIGHT * 3 / 2 + 4, reflected.getHeight());
		}
		ImageView pic = (ImageView) story.findViewById(R.id.story_pic);
		TextView subject = (TextView) story.findViewById(R.id.story_subject);
		// Record 101 is served 200 + 1 = 201 pixels wide.
		assertEquals(201, picWidth(pic));
		// The subject line is the first 20 characters of the record's text.
		assertEquals(ServedContent.text("101").substring(0, 20), subject.getText().toString());

		// Position 2 is the third record, 103, whose picture is 203 pixels wide; picking it starts
		// a new download behind a new dialog.
		gallery.performItemClick(null, 2, 2);
		assertTrue(ShadowDialog.getLatestDialog() != wait);
		ServedContent.finishDownload(story);
		assertFalse(story.isShowDlg());
		assertEquals(203, picWidth(pic));
		assertEquals(ServedContent.text("103").substring(0, 20), subject.getText().toString());

		View scroll = story.findViewById(R.id.story_scrollView);
		TextView text = (TextView) story.findViewById(R.id.story_content);
		subject.performClick();
		assertEquals(View.VISIBLE, scroll.getVisibility());
		assertEquals(ServedContent.text("103"), text.getText().toString());
		subject.performClick();
		assertEquals(View.INVISIBLE, scroll.getVisibility());

		MediaPlayer music = storyMusic();
		assertTrue(music.isPlaying());
		controller.pause();
		// Pausing the activity is expected to release the player, which leaves it in the END
		// state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

		// A fresh activity with no download thread and no dialog shows the cache was read instead
		// of the server.
		StoryActivity again = Robolectric.buildActivity(StoryActivity.class).setup().get();
		assertFalse(again.isShowDlg());
		assertNull(again.downThread);
		assertEquals(201, picWidth((ImageView) again.findViewById(R.id.story_pic)));
	}
}
