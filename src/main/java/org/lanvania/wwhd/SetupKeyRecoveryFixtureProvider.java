/*
 * Serves three fixed test documents through openFile, chosen by document id, and can be made to
 * fail the way a real provider does when access is withdrawn or the file is gone. The two flags
 * live in the "key-recovery-fixture" preferences and are checked on every open, so a test can
 * switch the behaviour between opens. The other provider methods return null or 0.
 */
package org.lanvania.wwhd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fixture-only documents for SetupKeyRecoverySmokeActivity. The fixture's preferences flag them
 * "revoked" (SecurityException) or "moved" (FileNotFoundException).
 */
public final class SetupKeyRecoveryFixtureProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        SharedPreferences flags = getContext().getSharedPreferences("key-recovery-fixture", Context.MODE_PRIVATE);
        // revoked is checked first, so with both flags set the open throws SecurityException.
        if (flags.getBoolean("revoked", false)) throw new SecurityException("Fixture document revoked");
        if (flags.getBoolean("moved", false)) throw new FileNotFoundException("Fixture document moved");
        // Both key documents are 16 bytes of one repeated value, a different value for each, so
        // their contents differ.
        byte[] data = new byte[16];
        switch (DocumentsContract.getDocumentId(uri)) {
            case "dump": data = "fixture disc image".getBytes(StandardCharsets.US_ASCII); break;
            case "key": Arrays.fill(data, (byte) 42); break;
            case "replacementkey": Arrays.fill(data, (byte) 43); break;
            default: throw new FileNotFoundException(uri.toString());
        }
        try {
            // The few bytes fit the pipe's buffer, so they are written before the reader starts.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                output.write(data);
            }
            // Only the read end is returned. The try closes the write end, so the reader sees end
            // of stream after the data.
            return pipe[0];
        } catch (IOException failure) {
            throw new FileNotFoundException(failure.toString());
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
