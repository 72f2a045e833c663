package com.github.sysaza.androidipcamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Does the device's part for MediaStore's video table, which Robolectric lacks: one row per file
 * under external storage's Movies folder, RELATIVE_PATH ending in '/' as Android keeps it. It
 * answers the queries the app makes (RELATIVE_PATH LIKE 'prefix%'), deletes rows' files and opens
 * them for reading.
 */
public final class MediaStoreStandIn extends ContentProvider {
    /** Registers it for MediaStore's authority; returns the Movies folder it reads. */
    public static File register() {
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /** Each file keeps the row id it got when first seen, as MediaStore's rows do. */
    private final Map<Long, File> rows = new HashMap<>();
    private final Map<File, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        addRows(cursor, projection,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Movies/", args[0].replace("%", ""));
        return cursor;
    }

    private void addRows(MatrixCursor cursor, String[] projection, File folder, String relative, String prefix) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                addRows(cursor, projection, child, relative + child.getName() + "/", prefix);
            } else if (relative.startsWith(prefix)) {
                long id = rows.size() + 1;
                rows.put(id, child);
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "_id": row[i] = id; break;
                        case "_display_name": row[i] = child.getName(); break;
                        case "_size": row[i] = child.length(); break;
                        case "date_modified": row[i] = child.lastModified() / 1000L; break;
                        case "relative_path": row[i] = relative; break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        File file = rows.get(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
