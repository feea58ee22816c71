/*
 * Tests how DownloadThread unpacks the list and detail packs that ContentServer builds from a
 * served folder of two story records. A list pack must become list.xml, thumbnails numbered from
 * 1, and the first record's picture and text under 0. A detail pack must become <id>.jpg and
 * <id>.txt. A pack cut short yields ERROR_PARSE_GETINT. Two more tests run a whole download: an
 * empty list through StoryActivity, and a detail request that the server rejects.
 */
package cn.valvivia.starshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public ServedContent content = new ServedContent("story", 2);

	/**
	 * One instance serves the unpacking tests; its detachFile methods are called directly, and it
	 * is never started here.
	 */
	private final DownloadThread thread = new DownloadThread(1, -1, null, DataManager.getInstance(),
			DownloadThread.DOWNANDPARSE_LIST, null);

	/**
	 * Writes the pack to a fresh temporary file and returns its path, because the detach methods
	 * read from a path.
	 */
	private String pack(byte[] bytes) throws Exception {
		Path file = tmp.newFile().toPath();
		Files.write(file, bytes);
		return file.toString();
	}

	@Test
	public void aListPackUnpacksIntoListThumbnailsAndTheFirstRecord() throws Exception {
		Path module = content.folder.resolve("story");
		String dir = tmp.newFolder("out").getPath() + "/";
		String pack = pack(ContentServer.listPack(module, List.of("101", "102")));
		// A result of 1 means success. Each pair names the unpacked file, then its source:
		// thumbnails are renamed by position, so 1_s.jpg is record 101's, and the first record's
		// picture and text land as 0.jpg and 0.txt.
		assertEquals(1, thread.detachFile_xmllist(dir, pack));
		String[][] expected = { { "list.xml", "list.xml" }, { "1_s.jpg", "101_s.jpg" },
				{ "2_s.jpg", "102_s.jpg" }, { "0.jpg", "101.jpg" }, { "0.txt", "101.txt" } };
		for (String[] pair : expected)
			assertArrayEquals(pair[0], Files.readAllBytes(module.resolve(pair[1])),
					Files.readAllBytes(Path.of(dir, pair[0])));
	}

	@Test
	public void aDetailPackUnpacksIntoTheRecordsPictureAndText() throws Exception {
		Path module = content.folder.resolve("story");
		String dir = tmp.newFolder("out").getPath() + "/";
		String pack = pack(ContentServer.detailPack(module, "102"));
		assertEquals(1, thread.detachFile_detail(dir, pack, "102"));
		assertArrayEquals(Files.readAllBytes(module.resolve("102.jpg")), Files.readAllBytes(Path.of(dir, "102.jpg")));
		assertArrayEquals(Files.readAllBytes(module.resolve("102.txt")), Files.readAllBytes(Path.of(dir, "102.txt")));
	}

	@Test
	public void aCutShortPackIsAParseError() throws Exception {
		Path module = content.folder.resolve("story");
		String dir = tmp.newFolder("out").getPath() + "/";
		// Only the first 20 and 30 bytes are kept, which leaves each pack too short to parse, and
		// the failed list must not leave list.xml behind.
		String list = pack(Arrays.copyOf(ContentServer.listPack(module, List.of("101")), 20));
		String detail = pack(Arrays.copyOf(ContentServer.detailPack(module, "101"), 30));
		assertEquals(DownloadThread.ERROR_PARSE_GETINT, thread.detachFile_xmllist(dir, list));
		assertEquals(DownloadThread.ERROR_PARSE_GETINT, thread.detachFile_detail(dir, detail, "101"));
		assertFalse(Files.exists(Path.of(dir, "list.xml")));
	}

	@Test
	public void aListWithNoRecordsStillClosesTheWaitDialog() throws Exception {
		// A list with no records must still close the wait dialog once the download is finished
		// off.
		Files.writeString(content.folder.resolve("story/list.xml"), "<list></list>");
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class).setup().get();
		ServedContent.finishDownload(story);
		assertFalse(story.isShowDlg());
	}

	@Test
	public void aServerErrorIsUnknown() throws Exception {
		// A detail request for id 999 gets an error reply from the server and must map to
		// ERROR_UNKNOWN.
		assertEquals(DownloadThread.ERROR_UNKNOWN, thread.downDetail(ModuleType.STORY, "999"));
	}
}
