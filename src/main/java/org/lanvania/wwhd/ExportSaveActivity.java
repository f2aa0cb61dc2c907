/*
 * Lets the user save the game's save folder as a ZIP document. onCreate stops early with a message
 * when there is nothing to export, and otherwise asks the system document picker for a new file
 * with a timestamped name. onActivityResult writes the ZIP through SaveFiles.write into the chosen
 * URI and reports the outcome in a dialog whose dismissal finishes the activity.
 */
package org.lanvania.wwhd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes the game's save folder into a ZIP document that the user picks. */
public class ExportSaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        M3dwGame.installDesign();
        // Without a save the picker is never opened, so the dialog from tell is what finishes the
        // activity.
        if (!SaveFiles.hasSave(this)) {
            SaveFiles.tell(this, getString(R.string.save_none));
            return;
        }
        // Locale.US keeps the timestamp digits ASCII whatever the device language.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "sm3dw-save-"
                        + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".zip"), 0);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick ends the activity without a message.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        String text;
        try {
            SaveFiles.write(this, getContentResolver().openOutputStream(data.getData()));
            text = getString(R.string.save_exported);
        } catch (IOException e) {
            text = getString(R.string.save_export_failed, e.getMessage());
        }
        SaveFiles.tell(this, text);
    }
}
