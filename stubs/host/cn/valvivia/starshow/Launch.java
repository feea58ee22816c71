/*
 * The start: stands in for Android's launcher on this machine, where Robolectric is the host.
 * It launches MenuLayer from the launcher intent as Android would, lets Robolectric's media player
 * stand in for the media device, and brings up the GL surface through GLStandIn.
 * Run: mvn test -Dtest=Launch
 */
package cn.valvivia.starshow;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class Launch {

	/** Launches MenuLayer from the launcher intent and brings up its surface. */
	public static MenuLayer start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.valvivia.starshow");
		MenuLayer menu = Robolectric.buildActivity(MenuLayer.class, launcher).setup().get();
		GLStandIn.bringUp(menu);
		return menu;
	}

	@Test
	public void launch() {
		MenuLayer menu = start();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < menu.render.itemCount; i++)
			shown.append(menu.render.isShowItem(i) ? " " + i : "");
		System.out.println("Started " + menu.getLocalClassName() + " on a "
				+ menu.render.screen_width + "x" + menu.render.screen_height
				+ " surface; menu items shown:" + shown);
	}
}
