/*
 * Checks that FileHelp.copyFile creates the missing folders a/b under the temporary root, copies
 * the bytes unchanged and leaves the copy without write permission for others.
 */
package cn.valvivia.starshow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;

@RunWith(RobolectricTestRunner.class)
public class FileHelpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyFileMakesTheFoldersAndACopyOthersCannotWrite() throws Exception {
		Path from = tmp.newFile().toPath();
		Files.writeString(from, "bytes");
		Path to = tmp.getRoot().toPath().resolve("a/b/copy.txt");
		assertTrue(new FileHelp(RuntimeEnvironment.getApplication()).copyFile(from.toString(), to.toString()));
		assertEquals("bytes", Files.readString(to));
		// Reading POSIX permissions needs a POSIX file system; on others this call throws
		// UnsupportedOperationException.
		assertFalse(Files.getPosixFilePermissions(to).contains(PosixFilePermission.OTHERS_WRITE));
	}
}
