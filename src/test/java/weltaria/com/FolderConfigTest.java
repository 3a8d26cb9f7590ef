/*
 * Drives the FolderConfig screen through WeltaRia, opened either by the title's add button or by a
 * row's config button, and covers adding, editing, removing, deleting, picking an icon, attaching
 * a directory, choosing a path and adding images. Screens started for a result are built with
 * open() and their results are replayed with returnResult(), so each test checks both the result
 * code and how WeltaRia's list changes after it. Dialog buttons are pressed by their AlertDialog
 * constants, whose labels the inline comments give.
 */
package weltaria.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FolderConfigTest extends AppTestBase {

	/**
	 * The title's add button starts FolderConfig for a result; open() checks that class and builds
	 * it from that intent.
	 */
	private FolderConfig openNew(WeltaRia main) {
		main.findViewById(R.id.title_add).performClick();
		return open(main, FolderConfig.class);
	}

	private FolderConfig openEdit(WeltaRia main, String name) {
		// The config button of the named row starts FolderConfig on that folder.
		clickRow(main, name, R.id.folder_config);
		return open(main, FolderConfig.class);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private static File writeImage(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A real PNG is written, because BitmapFactory cannot decode the plain text that writeFile
		// writes.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/* Since API 19 the platform refuses an app's media-mounted broadcast with a SecurityException. */
	private static void assertNoMediaMountedBroadcast() {
		// Every broadcast sent during the test is checked, not just the last one.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertNotEquals(Intent.ACTION_MEDIA_MOUNTED, sent.getAction());
		}
	}

	@Test
	public void addButtonAddsFolderUnderMediaRootAndRefusesAnExistingName() {
		WeltaRia main = launch();
		// The Camera entry's path is the media root and ends with a slash, so root + "Gen" is a
		// child folder, e.g. ".../DCIM/Camera/" + "Gen".
		String root = folder(main, "Camera").Path;
		FolderConfig config = openNew(main);
		type(config, R.id.config_name, "Gen");
		// The path field follows the name as it is typed.
		assertEquals(root + "Gen", text(config, R.id.config_path));
		click(config, R.id.title_save);
		returnResult(main, config);
		assertEquals(root + "Gen", folder(main, "Gen").Path);

		config = openNew(main);
		// Differs from the existing "General" only in case, so the name check ignores case.
		type(config, R.id.config_name, "gENERAL");
		click(config, R.id.title_save);
		assertTrue(dialog().isShowing());
		assertEquals("Folder name gENERAL already exists, please choose another name.", shadowOf(dialog()).getMessage().toString());
		assertFalse(config.isFinishing());
		// The list holds the six defaults plus Gen, so the refused save added nothing.
		assertEquals(7, names(main).size());
	}

	@Test
	public void editRenamesAndOnAChangedPathDropsTheEmptyOldFolderOrAsksToMoveMedia() throws Exception {
		WeltaRia main = launch();
		File old = new File(folder(main, "Work").Path);
		// The old folder is made on disk so its removal can be seen.
		old.mkdirs();
		FolderConfig config = openEdit(main, "Work");
		type(config, R.id.config_name, "Jobs");
		File jobs = external("Jobs");
		type(config, R.id.config_path, jobs.getAbsolutePath());
		click(config, R.id.title_save);
		// An edit that is saved finishes with result code 2.
		assertEquals(2, shadowOf(config).getResultCode());
		returnResult(main, config);
		assertEquals(jobs.getAbsolutePath(), folder(main, "Jobs").Path);
		// The old folder was empty, so the changed path drops it without asking.
		assertFalse(old.exists());

		File kept = writeFile(new File(jobs, "k.jpg"), "k");
		config = openEdit(main, "Jobs");
		File jobs2 = external("Jobs2");
		type(config, R.id.config_path, jobs2.getAbsolutePath());
		click(config, R.id.title_save);
		// Declining leaves k.jpg in Jobs, while the record still moves to Jobs2.
		press(AlertDialog.BUTTON_POSITIVE); // No
		returnResult(main, config);
		assertTrue(kept.exists());
		assertEquals(jobs2.getAbsolutePath(), folder(main, "Jobs").Path);

		File moved = writeFile(new File(jobs2, "m.jpg"), "m");
		config = openEdit(main, "Jobs");
		type(config, R.id.config_path, jobs.getAbsolutePath());
		click(config, R.id.title_save);
		// Accepting moves m.jpg at once, before any result is returned.
		press(AlertDialog.BUTTON_NEGATIVE); // Yes
		assertTrue(new File(jobs, "m.jpg").exists());
		assertFalse(moved.exists());
		assertNoMediaMountedBroadcast();
	}

	@Test
	public void removeDropsTheRecordAndDeleteAlsoTheFolderAfterASecondConfirmation() throws Exception {
		WeltaRia main = launch();
		File family = writeFile(new File(folder(main, "Family").Path, "f.jpg"), "f").getParentFile();
		FolderConfig config = openEdit(main, "Family");
		click(config, R.id.title_delete);
		// Remove finishes with code 3 and drops only the record; the folder and f.jpg stay.
		press(AlertDialog.BUTTON_NEUTRAL); // Remove
		assertEquals(3, shadowOf(config).getResultCode());
		returnResult(main, config);
		assertFalse(names(main).contains("Family"));
		assertTrue(family.exists());

		File work = writeFile(new File(folder(main, "Work").Path, "w.jpg"), "w").getParentFile();
		config = openEdit(main, "Work");
		click(config, R.id.title_delete);
		// The first Delete only opens a second dialog, so the screen stays open until the delete
		// is confirmed.
		press(AlertDialog.BUTTON_NEGATIVE); // Delete
		assertFalse(config.isFinishing());
		press(AlertDialog.BUTTON_NEGATIVE); // Delete, confirmed
		// A confirmed delete finishes with code 4 and removes the folder with its file.
		assertEquals(4, shadowOf(config).getResultCode());
		returnResult(main, config);
		assertFalse(names(main).contains("Work"));
		assertFalse(work.exists());
	}

	@Test
	public void pickedIconIsScaledSavedInTheFolderAndShownOnItsRow() throws Exception {
		WeltaRia main = launch();
		String work = folder(main, "Work").Path;
		// A 1200 by 800 image that has to be scaled down.
		File picked = writeImage(external("Pictures/big.png"), 1200, 800);
		FolderConfig config = openEdit(main, "Work");
		click(config, R.id.config_icon);
		ShadowActivity.IntentForResult pick = shadowOf(config).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The pick returns a file URI for the image.
		shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		File icon = new File(work, "folder_icon.png");
		// Scaled from a width of 1200 to 300 and saved as folder_icon.png inside the folder.
		assertEquals(300, BitmapFactory.decodeFile(icon.getPath()).getWidth());

		click(config, R.id.title_save);
		returnResult(main, config);
		assertEquals(icon.getPath(), folder(main, "Work").Icon);
		ListView list = list(main);
		ImageView row = (ImageView) list.getAdapter().getView(names(main).indexOf("Work"), null, list).findViewById(R.id.folder_icon);
		// The row shows the saved 300-wide icon, not the picked original.
		assertEquals(300, row.getDrawable().getIntrinsicWidth());
	}

	/* Taps the named entry of the directory chooser's list. */
	private static void choose(DirectoryChooser chooser, String name) {
		ListView dirs = (ListView) chooser.findViewById(R.id.dir_list);
		// Each matching entry is clicked, and a click enters that directory, so two calls in a row
		// descend two levels.
		for (int i = 0; i < dirs.getCount(); i++) {
			if (dirs.getItemAtPosition(i).equals(name)) {
				dirs.performItemClick(null, i, i);
			}
		}
	}

	private void attach(WeltaRia main, String parent, String name) {
		FolderConfig config = openNew(main);
		click(config, R.id.config_attach);
		DirectoryChooser chooser = open(config, DirectoryChooser.class);
		choose(chooser, parent);
		choose(chooser, name);
		click(chooser, R.id.btnConfirm);
		returnResult(config, chooser);
		// An accepted attach finishes FolderConfig by itself and its result then goes to WeltaRia;
		// a refused name leaves a dialog and the screen open.
		if (config.isFinishing()) {
			returnResult(main, config);
		}
	}

	@Test
	public void attachTakesTheChosenDirectoryAsPathAndNameUnlessTheNameExists() {
		WeltaRia main = launch();
		File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File trips = new File(download, "Trips");
		trips.mkdirs();
		// A Work directory under Download clashes with the default Work entry.
		new File(download, "Work").mkdirs();
		attach(main, "Download", "Trips");
		assertEquals(trips.getAbsolutePath(), folder(main, "Trips").Path);

		attach(main, "Download", "Work");
		assertTrue(dialog().isShowing());
		// The six defaults plus Trips; the clashing Work was not added.
		assertEquals(7, names(main).size());
	}

	@Test
	public void directoryChooserMakesAFolderSetsThePathAndStopsAtTheRoot() {
		WeltaRia main = launch();
		File parent = new File(folder(main, "Work").Path).getParentFile();
		FolderConfig config = openEdit(main, "Work");
		click(config, R.id.config_path_btn);
		DirectoryChooser chooser = open(config, DirectoryChooser.class);
		// The chooser starts at the parent of the folder's current path.
		assertEquals(parent.getAbsolutePath(), text(chooser, R.id.txtvSelectedFolder));

		click(chooser, R.id.btnNewFolder);
		((EditText) shadowOf(dialog()).getView()).setText("Trips");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(parent, "Trips").isDirectory());
		choose(chooser, "Trips");
		click(chooser, R.id.btnConfirm);
		returnResult(config, chooser);
		assertEquals(new File(parent, "Trips").getAbsolutePath(), text(config, R.id.config_path));

		click(config, R.id.config_path_btn);
		chooser = open(config, DirectoryChooser.class);
		// Thirty steps up is more than the depth of the external-storage path, so the chooser must
		// stop at "/".
		for (int i = 0; i < 30; i++) {
			click(chooser, R.id.btnNavUp);
		}
		assertEquals("/", text(chooser, R.id.txtvSelectedFolder));
	}

	@Test
	public void addImagesMovesTheCheckedImagesIntoTheFolder() throws Exception {
		WeltaRia main = launch();
		String work = folder(main, "Work").Path;
		File[] shots = new File[3];
		for (int i = 0; i < 3; i++) {
			shots[i] = writeImage(external("DCIM/Camera/IMG_" + i + ".jpg"), 320, 240);
			// Taken at 1000, 1001 and 1002, so newest first gives IMG_2 at position 0, IMG_1 at 1
			// and IMG_0 at 2.
			addMedia(shots[i], "images", 1000 + i);
		}
		FolderConfig config = openEdit(main, "Work");
		click(config, R.id.config_addimages);
		GallerySelect gallery = open(config, GallerySelect.class);
		click(gallery, R.id.title_save);
		// Saving with nothing checked cancels, and that result is not replayed.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());

		click(config, R.id.config_addimages);
		gallery = open(config, GallerySelect.class);
		GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
		assertEquals(3, grid.getCount());
		// Position 2 is toggled twice and ends unchecked, which leaves IMG_2 and IMG_1 checked;
		// each click passes an inflated row, because the listener sets that view's check box.
		for (int position : new int[] {0, 1, 2, 2}) {
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		}
		click(gallery, R.id.title_save);
		returnResult(config, gallery);
		assertTrue(new File(work, "IMG_2.jpg").exists());
		assertTrue(new File(work, "IMG_1.jpg").exists());
		assertFalse(shots[2].exists());
		assertFalse(shots[1].exists());
		assertTrue(shots[0].exists());
		// The toast counts the moved images: 2.
		assertEquals("2 images moved to Work", ShadowToast.getTextOfLatestToast());
		assertNoMediaMountedBroadcast();
	}
}
