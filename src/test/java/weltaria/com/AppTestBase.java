package weltaria.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.android.internal.os.BackgroundThread;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/* Plays the host's part for the tests: the media store, the screens' intents and results. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The intent that started each screen that a test opened with open(), to return its result. */
	private final Map<Activity, Intent> startedWith = new HashMap<Activity, Intent>();

	@Before
	public void registerMediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	static File external(String relative) {
		return new File(Environment.getExternalStorageDirectory(), relative);
	}

	static File writeFile(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes());
		out.close();
		return file;
	}

	/* The folder list as WeltaRia saves it: one "name,path,icon" line a folder. */
	static void saveList(String lines) throws IOException {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("folderList.txt", Context.MODE_PRIVATE);
		out.write(lines.getBytes());
		out.close();
	}

	/* What the camera does: a new file, then its row in the media store. */
	static void addMedia(File file, String kind, long taken) throws IOException {
		if (!file.exists()) {
			writeFile(file, "shot " + file.getName());
		}
		ContentValues row = new ContentValues();
		row.put("_data", file.getAbsolutePath());
		row.put("bucket_display_name", file.getParentFile().getName());
		row.put("datetaken", taken);
		row.put("mime_type", kind.equals("images") ? "image/jpeg" : "video/mp4");
		RuntimeEnvironment.getApplication().getContentResolver().insert(
				Uri.parse("content://media/external/" + kind + "/media"), row);
		idle();
	}

	static void idle() {
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WeltaRia launch() {
		return Robolectric.buildActivity(WeltaRia.class).setup().get();
	}

	static Preferences openPreferences(WeltaRia main) {
		shadowOf(main).clickMenuItem(0);
		return Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static ListView list(WeltaRia main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	static List<String> names(WeltaRia main) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(main).getCount(); i++) {
			names.add(((FolderRecord) list(main).getItemAtPosition(i)).Name);
		}
		return names;
	}

	static FolderRecord folder(WeltaRia main, String name) {
		return (FolderRecord) list(main).getItemAtPosition(names(main).indexOf(name));
	}

	/* A click on a view of the named folder's row. */
	static void clickRow(WeltaRia main, String name, int viewId) {
		ListView list = list(main);
		list.getAdapter().getView(names(main).indexOf(name), null, list).findViewById(viewId).performClick();
		idle();
	}

	/* Opens the screen that the activity just started for a result. */
	<T extends Activity> T open(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, started.intent).setup().get();
		startedWith.put(screen, started.intent);
		return screen;
	}

	/* Hands a finished screen's result back to the activity that opened it. */
	void returnResult(Activity from, Activity finished) {
		shadowOf(from).receiveResult(startedWith.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}
}
