/*
 * Tests the wait dialog that StoryActivity shows while it downloads. One test points the HTTP
 * proxy at a local socket that never answers, so the list download hangs. It then presses back on
 * the dialog and expects the download thread to stop and the screen to stay usable. The other test
 * writes a cached list.xml so no download starts, then checks the sequence ids that showWaitDlg
 * hands out and which id may hide the dialog.
 */
package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Before
	public void registerMedia() {
		ServedContent.registerMedia();
	}

	@Test
	public void closingTheWaitDialogStopsTheDownloadAndLeavesTheScreenUsable() throws Exception {
		ServedContent.delete(ServedContent.cache("story"));
		CountDownLatch asked = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, and the socket is bound to the loopback
		// address only.
		try (ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// holds the first request unanswered; any retry is closed at once
			Thread server = new Thread(() -> {
				try {
					Socket first = stalled.accept();
					// Reading one byte proves the request arrived before the latch opens, so the
					// test knows the download is waiting on a reply that will never come.
					first.getInputStream().read();
					asked.countDown();
					while (true)
						stalled.accept().close();
				} catch (IOException e) {
					// the test is over
				}
			});
			server.start();
			// HttpURLConnection follows these system properties, so the activity's requests go to
			// the stalled socket instead of the network.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
			StoryActivity story = Robolectric.buildActivity(StoryActivity.class).setup().get();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			assertTrue(story.isShowDlg());
			DownloadThread download = story.downThread;

			// Back cancels the latest dialog, and idling the main looper runs what that posts
			// before the thread is joined for up to 10 seconds.
			ShadowDialog.getLatestDialog().onBackPressed();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			download.join(10000);
			assertTrue(download.isThreadForceQuit());
			assertFalse(download.isAlive());
			// Once the stopped download is wound up, no dialog may be shown and the close button
			// must still finish the activity.
			ServedContent.finishDownload(story);
			assertFalse(story.isShowDlg());
			story.findViewById(R.id.story_close).performClick();
			assertTrue(story.isFinishing());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void onlyTheLatestWaitDialogIdClosesIt() throws Exception {
		ServedContent.delete(ServedContent.cache("story"));
		Files.createDirectories(ServedContent.cache("story"));
		Files.writeString(ServedContent.cache("story").resolve("list.xml"),
				"<list><rec><id>1</id><name>One</name><uri>u</uri></rec></list>");
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class).setup().get();
		assertFalse(story.isShowDlg());

		int id = story.showWaitDlg();
		// A second showWaitDlg while a dialog is up returns 0 and leaves the current id unchanged.
		assertEquals(0, story.showWaitDlg());
		assertEquals(id, story.getCurrentSeqid());
		// An older id such as id - 1 must leave the dialog open.
		story.hideWaitDlg(id - 1);
		assertTrue(story.isShowDlg());
		story.hideWaitDlg(id);
		assertFalse(story.isShowDlg());
	}
}
