/*
 * Tests that a tap on a folder row starts the still-image camera for request 999, that media added
 * to the store after the tap is moved or copied into the tapped folder, and that the moved
 * originals are deleted when the camera returns or at the next launch. Each test launches
 * WeltaRia, then uses addMedia to play the camera: it writes a file under DCIM/Camera, inserts its
 * media-store row and idles the loopers so the app's observers run before the asserts. The last
 * test covers the row's gallery button.
 */
package weltaria.com;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraTest extends AppTestBase {

	/**
	 * The camera's output folder on external storage; each file here gets a row from addMedia,
	 * which is what the app observes.
	 */
	private final File camera = external("DCIM/Camera");

	/* A tap on a row, as the list view hands it on; returns the camera's intent. */
	private Intent tapRow(WeltaRia main, String name) {
		int position = names(main).indexOf(name);
		// The view is null and the id equals the position, which is all WeltaRia's item-click
		// handler receives here.
		list(main).performItemClick(null, position, position);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started.intent.getAction());
		// The returned intent is later handed to cameraReturns, so the result is matched to this
		// same request.
		assertEquals(999, started.requestCode);
		return started.intent;
	}

	private void cameraReturns(WeltaRia main, Intent cameraIntent) {
		SystemClock.sleep(100);
		// The still-image camera returns no data intent, so only RESULT_OK is replayed.
		shadowOf(main).receiveResult(cameraIntent, Activity.RESULT_OK, null);
		idle();
	}

	@Test
	public void newPhotoAfterTheTapIsMovedIntoTheTappedFolder() throws Exception {
		WeltaRia main = launch();
		FolderRecord work = folder(main, "Work");
		Intent cameraIntent = tapRow(main, "Work");

		// Taken 60000 ms before now, so before the tap; the app must not file it.
		addMedia(new File(camera, "OLD.jpg"), "images", System.currentTimeMillis() - 60000);
		assertFalse(new File(work.Path, "OLD.jpg").exists());

		File shot = writeFile(new File(camera, "IMG_1.jpg"), "photo bytes");
		// Taken 1000 ms after now, so after the tap; it is copied into Work at once, while the
		// original stays in DCIM/Camera.
		addMedia(shot, "images", System.currentTimeMillis() + 1000);
		File filed = new File(work.Path, "IMG_1.jpg");
		assertEquals("photo bytes", new String(Files.readAllBytes(filed.toPath())));
		assertEquals("Media moved to Work", ShadowToast.getTextOfLatestToast());

		// The same file reported again is not filed again.
		filed.delete();
		// A second change notice with no new row; since the deleted copy is not made again, the
		// app remembers which paths it has already filed.
		main.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		idle();
		assertFalse(filed.exists());

		assertTrue(shot.exists());
		// The original is deleted only once the camera's result arrives.
		cameraReturns(main, cameraIntent);
		assertFalse(shot.exists());
	}

	@Test
	public void newVideoIsMovedTheSameWay() throws Exception {
		WeltaRia main = launch();
		FolderRecord family = folder(main, "Family");
		Intent cameraIntent = tapRow(main, "Family");
		File video = external("DCIM/Camera/VID_1.mp4");
		// The "video" kind inserts into the video table with an mp4 type, and the filing path is
		// the same as for images.
		addMedia(video, "video", System.currentTimeMillis() + 1000);
		assertTrue(new File(family.Path, "VID_1.mp4").exists());
		cameraReturns(main, cameraIntent);
		assertFalse(video.exists());
	}

	@Test
	public void withoutACameraAppTheTapSaysSo() throws Exception {
		WeltaRia main = launch();
		// With activity checks on, starting an intent that no activity handles throws, as on a
		// device with no camera app.
		shadowOf(main.getApplication()).checkActivities(true);
		int general = names(main).indexOf("General");
		list(main).performItemClick(null, general, general);
		assertEquals("Can't start camera, looks like you don't have one...", ShadowToast.getTextOfLatestToast());

		// Nothing is filed once the camera failed to start.
		File shot = new File(camera, "IMG_4.jpg");
		// No camera started, so nothing was being watched: the shot stays where the camera put it.
		addMedia(shot, "images", System.currentTimeMillis() + 1000);
		assertTrue(shot.exists());
		assertFalse(new File(folder(main, "General").Path, "IMG_4.jpg").exists());
	}

	@Test
	public void copyAndAddDateSetInPreferences() throws Exception {
		WeltaRia main = launch();
		// Settings changed on this screen are saved to the default preferences and read by
		// WeltaRia when it files media.
		Preferences preferences = openPreferences(main);
		((CheckBoxPreference) preferences.findPreference("prefCopyMedia")).setChecked(true);
		((CheckBoxPreference) preferences.findPreference("prefAddDate")).setChecked(true);

		FolderRecord general = folder(main, "General");
		Intent cameraIntent = tapRow(main, "General");
		File shot = new File(camera, "IMG_2.jpg");
		addMedia(shot, "images", System.currentTimeMillis() + 1000);
		String[] filed = new File(general.Path).list();
		assertEquals(1, filed.length);
		// With add-date on, the filed name is the original base name, then an underscore, the date
		// taken as yyyy-MM-dd_HH-mm-ss, and the original extension.
		assertTrue(filed[0], filed[0].matches("IMG_2_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		cameraReturns(main, cameraIntent);
		// Copy mode keeps the original even after the camera returns.
		assertTrue(shot.exists());
	}

	@Test
	public void movedOriginalsLeftByAKilledCameraGoAtTheNextLaunch() throws Exception {
		WeltaRia main = launch();
		tapRow(main, "Work");
		File shot = new File(camera, "IMG_3.jpg");
		// The camera's result never comes, so the original is left in DCIM/Camera.
		addMedia(shot, "images", System.currentTimeMillis() + 1000);
		assertTrue(shot.exists());

		// A fresh launch deletes the originals listed in movedList.txt and leaves that list empty,
		// which available() returning 0 shows.
		launch();
		assertFalse(shot.exists());
		assertEquals(0, main.openFileInput("movedList.txt").available());
	}

	@Test
	public void galleryButtonOpensFirstJpgOrVideosOrSaysNoMedia() throws Exception {
		WeltaRia main = launch();
		File jpg = writeFile(new File(folder(main, "Work").Path, "a.jpg"), "jpg");
		clickRow(main, "Work", R.id.folder_gallery);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Only the prefix is checked, because the row id at the end is assigned by the media-store
		// provider.
		assertTrue(view.getData().toString().startsWith("content://media/external/images/media/"));

		writeFile(new File(folder(main, "Family").Path, "v.mp4"), "mp4");
		clickRow(main, "Family", R.id.folder_gallery);
		assertEquals("video/*", shadowOf(main).getNextStartedActivity().getType());

		clickRow(main, "Invoices", R.id.folder_gallery);
		// Invoices has no media, so no activity starts and a toast names the folder.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("No media in Invoices", ShadowToast.getTextOfLatestToast());
		// The gallery button only opens media; it never moves or deletes the file it finds.
		assertTrue(jpg.exists());
	}
}
