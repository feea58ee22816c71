package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests MenuLayer, the menu that Launch.start returns, by tapping its items as a finger would on a
 * 320x480 screen. Items 0 to 4 must open the Story, Music, Friend, Movie and More screens. Item 5
 * turns the menu music off and swaps itself for item 6, which turns it back on, and the choice
 * persists in shared preferences across launches. Back must finish the menu and kill the process.
 * The other screen tests use open and tapItem to reach a screen the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class MenuLayerTest {

	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void registerMedia() {
		ServedContent.registerMedia();
		// Every MediaPlayer created is recorded, so tests can find the menu's player or see
		// whether any player is playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	static MenuLayer launch() {
		return Launch.start();
	}

	/** Opens a screen as a tap on its menu item does. */
	static <T extends Activity> ActivityController<T> open(int item, Class<T> screen) {
		MenuLayer menu = launch();
		tapItem(menu, item);
		// The screen is built from the intent the menu actually started, so whatever that intent
		// carries reaches the activity.
		return Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup();
	}

	/** A finger down and up on item's centre, as the screen shows it. */
	static void tapItem(MenuLayer menu, int item) {
		int[] origin = new int[2];
		menu.glView.getLocationInWindow(origin);
		// Item centres in GLMenuImage.mPos count y upward, so after the render's per-item offset
		// is added, y is flipped with screen_height and both coordinates are shifted by the view's
		// window origin. For example, on a 480-high screen an item at y 100 with no offset is
		// touched 380 pixels below the view's top.
		float x = origin[0] + GLMenuImage.mPos[item][0] + menu.render.offset[item][0];
		float y = origin[1] + menu.render.screen_height - GLMenuImage.mPos[item][1]
				- menu.render.offset[item][1];
		long now = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static boolean playing(List<MediaPlayer> players) {
		for (MediaPlayer player : players)
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
				return true;
		return false;
	}

	private static boolean musicOnSetting() {
		// Reads menumusicon from the menu's preferences, defaulting to true when it has never been
		// written.
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(MenuLayer.PREFS_NAME, 0).getBoolean("menumusicon", true);
	}

	@Test
	public void launchShowsTheMenuAndPlaysItsMusic() {
		MenuLayer menu = launch();
		for (int i = 0; i <= 5; i++)
			assertTrue("item " + i, menu.render.isShowItem(i));
		// While music is on, items 0 to 5 are shown and item 6 stays hidden.
		assertFalse(menu.render.isShowItem(6));
		assertEquals(480, menu.render.screen_height);
		MediaPlayer last = players.get(players.size() - 1);
		// The newest player is the menu's, and it must be playing R.raw.menu_music_bg.
		assertEquals(R.raw.menu_music_bg, shadowOf(last).getSourceResId());
		assertTrue(last.isPlaying());
	}

	@Test
	public void eachItemOpensItsScreen() {
		Class<?>[] screens = { StoryActivity.class, MusicActivity.class, FriendActivity.class,
				MovieActivity.class, MoreActivity.class };
		MenuLayer menu = launch();
		for (int i = 0; i < screens.length; i++) {
			tapItem(menu, i);
			// getNextStartedActivity takes one intent off the queue per tap, so each round checks
			// only the screen just opened.
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals("item " + i, screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void volumeItemsTurnTheMusicOffAndOnAndTheChoiceHolds() {
		MenuLayer menu = launch();
		tapItem(menu, 5);
		assertFalse(playing(players));
		assertFalse(musicOnSetting());
		assertTrue(menu.render.isShowItem(6));
		assertFalse(menu.render.isShowItem(5));

		// After clearing the list, a new launch must create no player while the saved choice is
		// off.
		players.clear();
		MenuLayer next = launch();
		assertTrue(players.isEmpty());
		assertTrue(next.render.isShowItem(6));
		assertFalse(next.render.isShowItem(5));

		tapItem(next, 6);
		assertTrue(playing(players));
		assertTrue(musicOnSetting());
		assertTrue(next.render.isShowItem(5));
	}

	@Test
	public void backOnTheMenuEndsTheApp() {
		MenuLayer menu = launch();
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
		// Back must kill the process as well as finish the menu.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backOrCloseReturnsFromAScreen() {
		ActivityController<MoreActivity> byBack = Robolectric.buildActivity(MoreActivity.class).setup();
		byBack.get().onBackPressed();
		assertTrue(byBack.get().isFinishing());

		MoreActivity byClose = Robolectric.buildActivity(MoreActivity.class).setup().get();
		byClose.findViewById(R.id.btnClose).performClick();
		assertTrue(byClose.isFinishing());
	}

	@Test
	public void moreShowsItsText() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		ViewGroup page = (ViewGroup) more.findViewById(R.id.btnClose).getParent();
		// The text is expected as the second child of the close button's parent.
		TextView text = (TextView) page.getChildAt(1);
		assertEquals(more.getString(R.string.more_content), text.getText().toString());
	}
}
