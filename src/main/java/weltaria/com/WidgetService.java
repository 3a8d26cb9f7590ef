/*
 * Rows of the widget's list: one folder name each, read from the folderList.txt that
 * FolderInterface.saveFolderList writes (a line's first field); each row fills in its name as
 * WidgetProvider.EXTRA_WORD.
 */
package weltaria.com;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new FolderNamesFactory(getApplicationContext());
	}

	static class FolderNamesFactory implements RemoteViewsFactory {

		private final Context context;
		private final ArrayList<String> names = new ArrayList<String>();

		FolderNamesFactory(Context context) {
			this.context = context;
		}

		public void onCreate() {
			onDataSetChanged();
		}

		public void onDataSetChanged() {
			names.clear();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("folderList.txt")));
				String line;
				while ((line = reader.readLine()) != null) {
					names.add(line.split(",")[0]);
				}
				reader.close();
			} catch (IOException e) {
				// No saved list yet: the widget stays empty until WeltaRia has run once.
			}
		}

		public RemoteViews getViewAt(int position) {
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
			row.setTextViewText(R.id.widget_name, names.get(position));
			row.setOnClickFillInIntent(R.id.widget_name, new Intent().putExtra(WidgetProvider.EXTRA_WORD, names.get(position)));
			return row;
		}

		public int getCount() {
			return names.size();
		}

		public void onDestroy() {
		}

		public RemoteViews getLoadingView() {
			return null;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}
	}
}
