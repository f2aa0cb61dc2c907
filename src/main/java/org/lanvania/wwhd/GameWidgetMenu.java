/*
 * Shows a list dialog of three actions for a home screen widget and launches the chosen activity
 * in a new task. The widget id from the launching intent is echoed back as an OK result before the
 * dialog appears. The activity finishes once the dialog is dismissed, which also happens after an
 * item is picked.
 */
package org.lanvania.wwhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

// Menu opened from the home screen widget: save export, save import or game setup.
// The widget id is returned as an OK result; dismissing the dialog finishes the activity.
public class GameWidgetMenu extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The result is set before anything else, so it holds however the activity ends; a missing
        // id is returned as INVALID_APPWIDGET_ID.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

        final String[] names = new String[] {
                getString(R.string.save_export),
                getString(R.string.save_import),
                getString(R.string.game_setup),
        };

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.app_name)
                .setItems(names, (dialog, which) -> {
                    Intent intent;
                    // The index follows the order of names above: 0 is export, 1 is import, and
                    // any other index is game setup.
                    if (which == 0) {
                        intent = new Intent(this, ExportSaveActivity.class);
                    } else if (which == 1) {
                        intent = new Intent(this, ImportSaveActivity.class);
                    } else {
                        intent = new Intent(Intent.ACTION_MAIN)
                                .setClass(this, GameSetupActivity.class)
                                .putExtra("org.lanvania.wwhd.SHOW_SETUP", true);
                    }
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                })
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
