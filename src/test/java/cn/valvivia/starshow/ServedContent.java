package cn.valvivia.starshow;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Content that a test makes, served by the content server's stand-in through the JVM's proxy
 * settings, with the app's cache folder of the module emptied first.
 */
class ServedContent implements AutoCloseable {

	static final int THUMB_HEIGHT = 30;

	final Path folder;
	private final ContentServer server;

	ServedContent(Path folder) throws IOException {
		this.folder = folder;
		server = ContentServer.start(0, folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/**
	 * Records 101, 102, ... named "Name 1", "Name 2", ... with uri http://media.sample.example/<module>/<id>.mp3: each with
	 * a thumbnail, a picture 200 + i pixels wide and a text of more than 20 characters.
	 */
	ServedContent module(String module, int records) throws IOException {
		write(folder.resolve(module), module, records);
		clearCache(module);
		return this;
	}

	/** Writes a module's content folder, as module() describes. */
	static Path write(Path dir, String module, int records) throws IOException {
		Files.createDirectories(dir);
		StringBuilder list = new StringBuilder("<list>");
		for (int i = 1; i <= records; i++) {
			String id = String.valueOf(100 + i);
			list.append("<rec><id>").append(id).append("</id><name>Name ").append(i)
					.append("</name><uri>").append(uri(module, id)).append("</uri></rec>");
			jpeg(dir.resolve(id + "_s.jpg"), 40, THUMB_HEIGHT);
			jpeg(dir.resolve(id + ".jpg"), 200 + i, 150);
			Files.write(dir.resolve(id + ".txt"), text(id).getBytes(StandardCharsets.UTF_8));
		}
		Files.write(dir.resolve("list.xml"), list.append("</list>").toString().getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	static String uri(String module, String id) {
		return "http://media.sample.example/" + module + "/" + id + ".mp3";
	}

	static String text(String id) {
		return "Text of record " + id + ", which is longer than its subject.";
	}

	static Path cache(String module) {
		return new File("/sdcard/Starshow/" + module).toPath();
	}

	static void clearCache(String module) throws IOException {
		if (Files.exists(cache(module)))
			try (Stream<Path> files = Files.walk(cache(module))) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}

	private static void jpeg(Path file, int width, int height) throws IOException {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file.toFile());
	}

	/** Robolectric's media player stands in for the device: every source plays for a minute. */
	static void registerMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Waits for the screen's download thread, then lets the main looper deliver its result. */
	static void finishDownload(BaseActivity screen) throws InterruptedException {
		screen.downThread.join(10000);
		ShadowLooper shadow = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
		shadow.idleFor(Duration.ofMillis(200));
	}

	@Override
	public void close() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
