/*
 * Sets the click action of each home-screen widget instance when the system asks for an update.
 * For every widget id it builds an immutable PendingIntent that opens GameWidgetMenu with that id
 * as an extra, attaches it to the layout's root view, and pushes the views to the manager.
 */
package org.lanvania.wwhd;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Home screen widget: a tap opens GameWidgetMenu for that widget. */
public class GameWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            Intent menu = new Intent(context, GameWidgetMenu.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The widget id as request code keeps one PendingIntent per widget.
            PendingIntent tap = PendingIntent.getActivity(context, id, menu,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.game_widget);
            views.setOnClickPendingIntent(R.id.game_widget_root, tap);
            manager.updateAppWidget(id, views);
        }
    }
}
