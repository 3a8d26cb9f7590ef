/*
 * Tests how WeltaRia builds its folder list on the first launch from the media store and the media
 * root, reloads the saved list on later launches, adds newly found media folders from the menu,
 * takes the root from preferences, and reorders, removes and sorts rows through the context menu.
 * Each change is checked against both the list view and the saved folderList.txt.
 */
package weltaria.com;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FolderListTest extends AppTestBase {

	private static String savedList(Context context) throws Exception {
		// The app-private list file, read raw so that its exact line format can be compared.
		return new String(Files.readAllBytes(new File(context.getFilesDir(), "folderList.txt").toPath()));
	}

	@Test
	public void firstLaunchBuildsListFromMediaRootItsMediaFoldersAndDefaults() throws Exception {
		for (String name : new String[] {"IMG_a.jpg", "IMG_b.jpg", "IMG_c.jpg"}) {
			// Three of the four store rows are in DCIM/Camera, which ends up as the root.
			addMedia(external("DCIM/Camera/" + name), "images", 1000);
		}
		addMedia(external("Pictures/Screens/s.jpg"), "images", 1000);
		writeFile(external("DCIM/Camera/Trips/a.jpg"), "jpg");
		writeFile(external("DCIM/Camera/Notes/readme.txt"), "txt");
		// Only Trips is listed as a folder: Notes holds a .txt file, and Scans holds only an
		// upper-case .JPG, which does not count as media.
		writeFile(external("DCIM/Camera/Scans/A.JPG"), "upper case is no media");

		WeltaRia main = launch();
		assertEquals(Arrays.asList("Camera", "Trips", "General", "Family", "Work", "Documents", "Invoices"), names(main));
		String root = external("DCIM/Camera").getAbsolutePath() + "/";
		// The root's path ends with a slash, while child folders' paths do not.
		assertEquals(root, folder(main, "Camera").Path);
		assertEquals(root + "Work", folder(main, "Work").Path);
		// The same list is also written to WeltaRia/folderlist.txt on external storage.
		assertEquals(savedList(main), new String(Files.readAllBytes(external("WeltaRia/folderlist.txt").toPath())));
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void laterLaunchReloadsSavedListUnlessALineIsBad() throws Exception {
		// Both lines have name, path and icon fields, so they load in order and no defaults are
		// added.
		saveList("Trips,/x/Trips,icon_path\nHome,/x/Home,/x/Home/folder_icon.png\n");
		assertEquals(Arrays.asList("Trips", "Home"), names(launch()));

		saveList("Trips,/x/Trips,icon_path\nbad line\n");
		// One bad line throws out the whole saved list, Trips included, and rebuilds the defaults.
		assertEquals(Arrays.asList("Camera", "General", "Family", "Work", "Documents", "Invoices"), names(launch()));
	}

	@Test
	public void detectFoldersAddsOnlyNewMediaFolders() throws Exception {
		WeltaRia main = launch();
		String root = folder(main, "Camera").Path;
		writeFile(new File(root, "Trips/v.mp4"), "mp4");
		writeFile(new File(root, "Scans/S.JPG"), "upper case is no media");
		// Menu item 3 detects folders: Trips is added, which makes 7, and Scans is not.
		shadowOf(main).clickMenuItem(3);
		assertEquals(7, names(main).size());
		assertEquals(root + "Trips", folder(main, "Trips").Path);
		shadowOf(main).clickMenuItem(3);
		// A second detection finds Trips again and adds nothing.
		assertEquals(7, names(main).size());
	}

	@Test
	public void mediaPathTypedInPreferencesIsTheNextLaunchesRoot() throws Exception {
		WeltaRia main = launch();
		Preferences preferences = openPreferences(main);
		File media = external("Media");
		((EditTextPreference) preferences.findPreference("prefMediaPath")).setText(media.getAbsolutePath());
		writeFile(new File(media, "Holiday/h.jpg"), "jpg");

		// Only a new launch reads the changed media path.
		WeltaRia next = launch();
		shadowOf(next).clickMenuItem(3);
		// Detection adds a second Camera entry for the new root, so the last one is taken.
		int added = names(next).lastIndexOf("Camera");
		assertEquals(media.getAbsolutePath() + "/", ((FolderRecord) list(next).getItemAtPosition(added)).Path);
		assertEquals(new File(media, "Holiday").getAbsolutePath(), folder(next, "Holiday").Path);
		shadowOf(next).clickMenuItem(2);
		Intent add = shadowOf(next).getNextStartedActivity();
		assertEquals(FolderConfig.class.getName(), add.getComponent().getClassName());
		// Menu item 2 starts FolderConfig with the current root, slash included, as PATH.
		assertEquals(media.getAbsolutePath() + "/", add.getStringExtra("PATH"));
	}

	/* A row's context menu item, as the list view hands it on after a long press. */
	private static void contextMenu(WeltaRia main, int itemId, final int position) {
		// WeltaRia reads the row from the menu info's position, so only the item id and the
		// position matter here.
		main.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void contextMenuMovesRemovesAndSorts() throws Exception {
		saveList("b,/x/b,i\nC,/x/C,i\nA,/x/A,i\nd,/x/d,i\n");
		WeltaRia main = launch();
		// From b,C,A,d: item 11 moves A, at position 2, to the top.
		contextMenu(main, 11, 2);
		assertEquals(Arrays.asList("A", "b", "C", "d"), names(main));
		// Item 12 moves the first row, A, to the bottom.
		contextMenu(main, 12, 0);
		assertEquals(Arrays.asList("b", "C", "d", "A"), names(main));
		// Item 14 sorts case-sensitively, so the upper-case A and C come before b and d.
		contextMenu(main, 14, 0);
		assertEquals(Arrays.asList("A", "C", "b", "d"), names(main));
		// Item 13 removes position 1, which is C.
		contextMenu(main, 13, 1);
		assertEquals(Arrays.asList("A", "b", "d"), names(main));
		// The saved file follows every change, one "name,path,icon" line per row with a closing
		// newline.
		assertEquals("A,/x/A,i\nb,/x/b,i\nd,/x/d,i\n", savedList(main));
	}

	@Test
	public void exitFinishes() {
		WeltaRia main = launch();
		// Menu item 1 is exit.
		shadowOf(main).clickMenuItem(1);
		assertTrue(main.isFinishing());
	}
}
