/*
 * Backs MediaStore's video table in Robolectric tests with a ContentProvider over the real files
 * under external storage's Movies folder. The two maps and the pending set are shared by all
 * calls, and every public entry point that touches them is synchronized. query walks the folder
 * tree and hands out row ids, which delete, openFile and update then look up in rows; insert
 * creates a file and adds its row directly. A file inserted with IS_PENDING 1 is skipped by query
 * until update sets IS_PENDING 0, and delete adds a deleted file's blocks back to the StatFs stats
 * when stats are registered.
 */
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
 * answers the queries the app makes (RELATIVE_PATH LIKE 'prefix%'), deletes rows' files (their space
 * comes back in StatFs when its stats are set) and opens them; the recorder inserts a row
 * (IS_PENDING 1, hidden from queries) and writes its file, then sets IS_PENDING 0.
 */
public final class MediaStoreStandIn extends ContentProvider {
    /** Registers it for MediaStore's authority; returns the Movies folder it reads. */
    public static File register() {
        // Builds and creates the provider under MediaStore.AUTHORITY so the app's resolver calls
        // on MediaStore URIs reach it.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /** Each file keeps the row id it got when first seen, as MediaStore's rows do. */
    private final Map<Long, File> rows = new HashMap<>();
    private final Map<File, Long> ids = new HashMap<>();
    /**
     * Files inserted with IS_PENDING 1; query leaves them out until update or delete removes them
     * from this set.
     */
    private final java.util.Set<File> pending = new java.util.HashSet<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The cursor has exactly the requested columns, and addRows fills each row in projection
        // order.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Only args[0] is read, so callers must pass at least one argument, and the selection
        // string is ignored; stripping '%' turns LIKE 'prefix%' into the startsWith test in
        // addRows, so 'Movies/IPCam/%' becomes 'Movies/IPCam/'.
        addRows(cursor, projection,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Movies/", args[0].replace("%", ""));
        return cursor;
    }

    private void addRows(MatrixCursor cursor, String[] projection, File folder, String relative, String prefix) {
        File[] children = folder.listFiles();
        // listFiles gives null when the folder is missing or unreadable, and that branch then adds
        // no rows.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                // The child's relative path gets its name and a trailing '/', so a file in
                // Movies/a/b has RELATIVE_PATH 'Movies/a/b/' and matches the prefix 'Movies/a/'
                // too.
                addRows(cursor, projection, child, relative + child.getName() + "/", prefix);
            } else if (relative.startsWith(prefix) && !pending.contains(child)) {
                // Ids follow on from the current map size, so a file listed by two queries gets
                // two ids, and both stay mapped for delete and openFile.
                long id = rows.size() + 1;
                rows.put(id, child);
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: row[i] = id; break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = child.getName(); break;
                        case MediaStore.MediaColumns.SIZE: row[i] = child.length(); break;
                        // lastModified is in milliseconds while DATE_MODIFIED is in seconds, so
                        // 1,500,000 ms becomes 1500.
                        case MediaStore.MediaColumns.DATE_MODIFIED: row[i] = child.lastModified() / 1000L; break;
                        case MediaStore.MediaColumns.RELATIVE_PATH: row[i] = relative; break;
                        // Columns other than these five come back null.
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // parseId reads the trailing id segment; an id not in rows finds no file, and the call
        // returns 0.
        File file = rows.get(ContentUris.parseId(uri));
        // The length is read before deleting, since a deleted file reports 0.
        long length = file == null ? 0 : file.length();
        if (file == null || !file.delete()) return 0;
        pending.remove(file);
        File root = Environment.getExternalStorageDirectory();
        android.os.StatFs stat = new android.os.StatFs(root.getPath());
        // A block count of 0 means no stats were set for the root, so nothing is updated then.
        if (stat.getBlockCountLong() > 0) {
            // Ceiling division counts a partly used block as freed: 5000 bytes with 4096-byte
            // blocks frees (5000 + 4095) / 4096 = 2 blocks.
            int freed = (int) ((length + stat.getBlockSizeLong() - 1) / stat.getBlockSizeLong());
            // Re-registering keeps the total block count and adds the freed blocks to both the
            // free and the available counts.
            org.robolectric.shadows.ShadowStatFs.registerStats(root, (int) stat.getBlockCountLong(),
                    (int) stat.getFreeBlocksLong() + freed, (int) stat.getAvailableBlocksLong() + freed);
        }
        return 1;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        // parseMode turns the resolver's mode string, such as "r" or "w", into open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every row is reported as MP4 video.
        return "video/mp4";
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // RELATIVE_PATH starts at the storage root, e.g. 'Movies/IPCam/', so it is resolved
        // against the Movies folder's parent.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile();
        File dir = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            // && binds before ||, so the insert fails when the folder is absent and cannot be
            // made, or when the file already exists or cannot be created; no row is added then.
            if (!dir.isDirectory() && !dir.mkdirs() || !file.createNewFile()) return null;
        } catch (java.io.IOException e) {
            return null;
        }
        // Same id scheme as query, so inserted and queried rows never share an id.
        long id = rows.size() + 1;
        rows.put(id, file);
        // Only an explicit IS_PENDING of 1 hides the file; a missing value leaves it visible to
        // queries.
        if (Integer.valueOf(1).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) pending.add(file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) return 0;
        // Only IS_PENDING 0 changes anything; any other value is ignored, yet the known row still
        // counts as updated.
        if (Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) pending.remove(file);
        return 1;
    }
}
