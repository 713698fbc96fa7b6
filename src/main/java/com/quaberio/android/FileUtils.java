package com.quaberio.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Helpers for picking local files and naming them on the server.
 */
public class FileUtils {

    /**
     * Accepts any MIME type but only items the system can open as a stream, so a picked URI can be
     * read and then named by getFileNameByUri.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * A content URI is asked for its display name; any other URI gives its last path segment.
     */
    public static String getFileNameByUri(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = App.getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    // A cursor with no rows falls through to the last path segment, which is null
                    // for a URI without a path.
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Rejects an empty name and any name holding one of \ / : * ? " < > |
     */
    public static boolean isValidFilename(String name) {
        return name != null && !name.isEmpty() && !name.matches(".*[\\\\/:*?\"<>|].*");
    }
}
