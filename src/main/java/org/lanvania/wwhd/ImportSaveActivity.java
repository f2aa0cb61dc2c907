/*
 * Lets the user replace the game's save folder from a ZIP document. onCreate opens the document
 * picker at once. onActivityResult feeds the chosen document to SaveFiles.read and shows one of
 * three outcomes in a dialog that finishes the activity.
 */
package org.lanvania.wwhd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/** Replaces the game's save folder with the one in a ZIP document that the user picks. */
public class ImportSaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        M3dwGame.installDesign();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip"), 0);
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
            // When read returns false, the ZIP held no file under save/ or had an unsafe entry
            // name, and the existing save is left as it was.
            text = getString(SaveFiles.read(this, getContentResolver().openInputStream(data.getData()))
                    ? R.string.save_imported : R.string.save_not_a_save);
        } catch (IOException e) {
            text = getString(R.string.save_import_failed, e.getMessage());
        }
        SaveFiles.tell(this, text);
    }
}
