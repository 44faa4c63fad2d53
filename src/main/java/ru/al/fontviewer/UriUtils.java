/*
 * Only the file and content schemes are handled, each matched ignoring case. Any other scheme
 * falls through to the null at the end.
 */
package ru.al.fontviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Finds the file behind a URI that another app hands over.
 */
public class UriUtils
{
    /**
     * Returns the path of a file: URI, or the _data column of a content: URI's provider; null
     * where there is none.
     */
    public static String getPath(Context context, Uri uri)
    {
        if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
        {
            // The path part is returned as is, without checking that the file exists.
            return uri.getPath();
        }
        if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
        {
            String[] projection = new String[] {"_data"};
            // try-with-resources closes the cursor. Only the first row is read, and a null cursor
            // or an empty result falls through to null.
            try(Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null))
            {
                if(cursor != null && cursor.moveToFirst())
                {
                    return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
            }
            catch(IllegalArgumentException ex)
            {
                // A provider without a _data column makes getColumnIndexOrThrow throw. That is
                // logged and null is returned.
                ex.printStackTrace();
            }
        }
        return null;
    }
}
