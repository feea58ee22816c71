/*
 * Tests how loadXml reads the music module's cached list.xml. A missing file gives an empty list,
 * a record without a tag gets an empty string for it, and only the first MAX_XML_RECORD records
 * are kept. Each test starts from an emptied and recreated cache folder.
 */
package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.valvivia.starshow.domain.StoryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	private final DataManager dm = DataManager.getInstance();

	@Before
	public void emptyCache() throws Exception {
		ServedContent.delete(ServedContent.cache("music"));
		Files.createDirectories(ServedContent.cache("music"));
	}

	/**
	 * Wraps the given records in a list element and writes them as the music cache's list.xml,
	 * replacing any earlier one.
	 */
	private void listXml(String records) throws Exception {
		Files.writeString(ServedContent.cache("music").resolve("list.xml"), "<list>" + records + "</list>");
	}

	@Test
	public void aMissingListIsEmpty() {
		assertTrue(dm.loadXml(ModuleType.MUSIC).isEmpty());
	}

	@Test
	public void aMissingTagReadsAsEmpty() throws Exception {
		listXml("<rec><id>7</id><uri>http://a/b.mp3</uri></rec>");
		StoryInfo info = (StoryInfo) dm.loadXml(ModuleType.MUSIC).get(0);
		assertEquals("7", info.getId());
		assertEquals("", info.getName());
		assertEquals("http://a/b.mp3", info.getUrl());
	}

	@Test
	public void atMostFiftyRecordsAreRead() throws Exception {
		StringBuilder records = new StringBuilder();
		for (int i = 0; i < 60; i++)
			records.append("<rec><id>").append(i).append("</id><name>n</name><uri>u</uri></rec>");
		listXml(records.toString());
		List<?> list = dm.loadXml(ModuleType.MUSIC);
		assertEquals(DataManager.MAX_XML_RECORD, list.size());
		assertEquals("49", ((StoryInfo) list.get(49)).getId());
	}
}
