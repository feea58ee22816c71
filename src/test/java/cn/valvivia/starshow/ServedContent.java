package cn.valvivia.starshow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * A module's content that a test makes, served by the content server's stand-in through the JVM's
 * proxy settings, with the app's cache folder of the module emptied first and media registered.
 */
class ServedContent extends ExternalResource {

	static final int THUMB_HEIGHT = 30;

	private final String module;
	private final int records;
	Path folder;
	private ContentServer server;

	ServedContent(String module, int records) {
		this.module = module;
		this.records = records;
	}

	@Override
	protected void before() throws IOException {
		folder = Files.createTempDirectory("content");
		write(folder.resolve(module), module, records);
		delete(cache(module));
		server = ContentServer.start(0, folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		registerMedia();
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		delete(folder);
	}

	/**
	 * Writes records 101, 102, ... named "Name 1", "Name 2", ..., each with its uri, a thumbnail,
	 * a picture 200 + i pixels wide and a text of more than 20 characters.
	 */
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

	static void delete(Path tree) {
		if (Files.exists(tree))
			try (Stream<Path> files = Files.walk(tree)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
	}

	private static void jpeg(Path file, int width, int height) throws IOException {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file.toFile());
	}

	/** Robolectric's media player stands in for the device: every source plays for a minute, as at Launch. */
	static void registerMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Waits for the screen's download thread, then lets the main looper deliver its result. */
	static void finishDownload(BaseActivity screen) throws InterruptedException {
		screen.downThread.join(10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Lets a screen's worker thread and the main looper run until the condition holds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
