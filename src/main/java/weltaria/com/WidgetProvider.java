/*
 * Home-screen widget: a list of the folder names (rows made by WidgetService); a tap on a name
 * starts WeltaRia with EXTRA_WORD set to that name, which starts the camera for that folder.
 */
package weltaria.com;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

	public static final String EXTRA_WORD = "weltaria.com.WORD";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
			widget.setRemoteAdapter(R.id.widget_list, new Intent(context, WidgetService.class));
			// Each row fills in its own EXTRA_WORD (WidgetService), so the template must stay mutable.
			Intent startIntent = new Intent(context, WeltaRia.class);
			widget.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0, startIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
		}
		// The rows are read again from the saved folder list at every update.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
