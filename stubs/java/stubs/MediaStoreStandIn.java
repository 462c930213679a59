/*
 * Stand-in for Android's MediaStore provider, which Robolectric lacks: a content provider for the
 * "media" authority that keeps each inserted item's columns in memory and its bytes in a file.
 * Registered by the tests and the start.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, ContentValues> items = new LinkedHashMap<>();
    private long next = 1;

    @Override
    public boolean onCreate() { return true; }

    private File file(Uri uri) {
        // Bytes are kept in the app's own files folder, not in shared storage.
        File folder = new File(getContext().getFilesDir(), "media");
        folder.mkdirs();
        return new File(folder, String.valueOf(ContentUris.parseId(uri)));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        // Keeps only the given columns; MediaStore also fills some columns itself, such as the
        // date added.
        items.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) return 0;
        item.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        file(uri).delete();
        return items.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection
                : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = MediaStore.MediaColumns._ID.equals(columns[i]) ? ContentUris.parseId(uri) : item.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        return item == null ? null : item.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized (this) {
            if (!items.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
