/*
 * Checks FileInterface's copy and move on real files under external storage: copying a file into
 * its own folder returns an empty string and leaves the bytes alone, and a move that empties the
 * source folder also removes that folder.
 */
package weltaria.com;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FileInterfaceTest extends AppTestBase {

	@Test
	public void copyRefusesTheSameFolderAndMoveRemovesTheEmptiedSourceFolder() throws Exception {
		// FileInterface is built on a plain Activity, so no WeltaRia state is involved.
		FileInterface files = new FileInterface(Robolectric.buildActivity(Activity.class).setup().get());
		File source = writeFile(external("a/IMG.jpg"), "bytes");
		assertEquals("", files.copyFile(source.getPath(), source.getParent(), false));
		assertEquals("bytes", new String(Files.readAllBytes(source.toPath())));

		String moved = files.moveFile(source.getPath(), external("b").getPath(), true, false);
		assertEquals("bytes", new String(Files.readAllBytes(new File(moved).toPath())));
		// Folder "a" held only IMG.jpg, so it is empty after the move and is gone.
		assertFalse(source.getParentFile().exists());
	}
}
