/*
 * Finds a name to show for a URI, asking the content resolver only when the URI is a content URI.
 */
package com.ralnoto.simplevpn.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class Utils {
    /**
     * The document's display name from the content resolver, else the URI's last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            // try-with-resources closes the cursor even if reading it throws.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        // Also reached when the cursor is null or has no rows. For a file URI ending in home.ovpn
        // this gives home.ovpn.
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name;
    }
}
