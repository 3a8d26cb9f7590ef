package weltaria.com;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The start example: `mvn test -Dtest=Start` plays the host's part under Robolectric. It registers
 * the media-store stand-in, launches the app through its launcher intent and prints the folder
 * rows that the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<WeltaRia> main = (Class<WeltaRia>) Class.forName(launch.getComponent().getClassName());
		WeltaRia activity = Robolectric.buildActivity(main, launch).setup().get();
		ListView rows = (ListView) activity.findViewById(android.R.id.list);
		System.out.println("WeltaRia folder list:");
		for (int i = 0; i < rows.getCount(); i++) {
			FolderRecord folder = (FolderRecord) rows.getItemAtPosition(i);
			System.out.println("  " + folder.Name + "  " + folder.Path);
		}
	}
}
