/*
 * Plays the home screen's part for the app's widget and then the main activity's part for a tapped
 * row, under Robolectric. widgetList creates the widget through the shadow AppWidgetManager, feeds
 * its ListView from WidgetService's factory through a hand-made adapter, and measures and lays it
 * out so that row views exist. The first test follows a tap on row B through to the camera and the
 * filing of a new picture. The second checks the warning when a tapped name is not a listed
 * folder.
 */
package weltaria.com;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {

	/* The home screen's part: the provider's widget, its rows from WidgetService, laid out. */
	private static ListView widgetList() {
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		ListView list = (ListView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_list);
		final RemoteViewsService.RemoteViewsFactory rows =
				Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
		// The factory's onCreate runs before any getCount or getViewAt, as a host would call it.
		rows.onCreate();
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return rows.getCount();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return rows.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = rows.getViewAt(position);
				// Each row is applied as a collection child, as a host applies the rows of a
				// widget list.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(parent.getContext(), parent);
			}
		});
		// A ListView creates child views only on layout, so without this getChildCount stays 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
		return list;
	}

	@Test
	public void widgetListsTheFolderNamesAndATapStartsTheCameraForThatFolder() throws Exception {
		File root = external("Folders");
		root.mkdirs();
		// Three rows of name, path and icon path, named A, B and C in that order.
		saveList("A," + root + "/A,icon_path\nB," + root + "/B,icon_path\nC," + root + "/C,icon_path\n");

		ListView list = widgetList();
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals("ABC".substring(i, i + 1), ((TextView) list.getChildAt(i)).getText().toString());
		}
		// Position 1 is row B, so the started intent should carry B's folder.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WeltaRia.class.getName(), tap.getComponent().getClassName());

		WeltaRia main = Robolectric.buildActivity(WeltaRia.class, tap).setup().get();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(main).getNextStartedActivity().getAction());
		// The new picture is dated a second ahead and should be moved into B, the folder the tap
		// chose.
		addMedia(external("DCIM/Camera/IMG_9.jpg"), "images", System.currentTimeMillis() + 1000);
		assertTrue(new File(root, "B/IMG_9.jpg").exists());
	}

	@Test
	public void aNameNoLongerInTheListWarnsAndStartsNoCamera() {
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), WeltaRia.class).putExtra(WidgetProvider.EXTRA_WORD, "Gone");
		WeltaRia main = Robolectric.buildActivity(WeltaRia.class, tap).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		// The text is matched exactly, including the space before the comma.
		assertEquals("Can't find folder Gone , please refresh the widget.", ShadowToast.getTextOfLatestToast());
	}
}
