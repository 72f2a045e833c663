/*
 * Stand-in: the device's documents provider (external storage's, which Robolectric lacks) for the
 * app under Robolectric. A DocumentsProvider over this machine's folders, as one more storage
 * volume ("host", its root this machine's /), with document ids "host:<path under />" as Android's
 * external storage provider gives them, so DocumentsContract.getTreeDocumentId maps a tree to the
 * volume. It answers just the calls DocumentFile makes for the app's chosen recording folder:
 * a document and its children queried, createDocument, deleteDocument, openDocument. Its Query
 * shadow routes ContentResolver's query to DocumentsProvider's Bundle query, as Android does
 * (Robolectric's ContentResolver calls the old five-argument query, which DocumentsProvider refuses).
 */
package com.github.sysaza.androidipcamera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

public class StandInDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** The volume's uuid, the first part of each document id. */
    public static final String VOLUME = "host";
    /** The volume's root folder. */
    public static final File ROOT = new File("/");

    /** Registers the provider for its authority and its volume with the StorageManager. */
    public static void install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StandInDocumentsProvider.class).create(info);
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "public:" + VOLUME, ROOT, "This machine", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setFsUuid(VOLUME).setIsRemovable(true).build());
    }

    /** The tree Uri of a folder, as the picker hands it over. */
    public static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId(folder));
    }

    private static String documentId(File file) {
        return VOLUME + ":" + ROOT.toPath().relativize(file.getAbsoluteFile().toPath());
    }

    private static File file(String documentId) throws FileNotFoundException {
        File file = new File(ROOT, documentId.substring(documentId.indexOf(':') + 1));
        if (!file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The app lists no roots (the picker hands it its folder).
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        addRow(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] children = file(parentDocumentId).listFiles();
        for (File child : children == null ? new File[0] : children) addRow(cursor, child);
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        Object[] row = new Object[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            switch (cursor.getColumnName(i)) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = documentId(file); break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                case Document.COLUMN_MIME_TYPE: row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR
                        : file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream"; break;
                case Document.COLUMN_SIZE: row[i] = file.length(); break;
                case Document.COLUMN_LAST_MODIFIED: row[i] = file.lastModified(); break;
                case Document.COLUMN_FLAGS: row[i] = Document.FLAG_SUPPORTS_DELETE
                        | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE); break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new IllegalStateException("cannot create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return documentId(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        long length = file.length();
        if (!file.delete()) throw new IllegalStateException("cannot delete " + file);
        // The space comes back in StatFs when its stats are set (the runner sets this machine's).
        StatFs stat = new StatFs(ROOT.getPath());
        if (stat.getBlockCountLong() > 0) {
            int freed = (int) ((length + stat.getBlockSizeLong() - 1) / stat.getBlockSizeLong());
            ShadowStatFs.registerStats(ROOT, (int) stat.getBlockCountLong(),
                    (int) stat.getFreeBlocksLong() + freed, (int) stat.getAvailableBlocksLong() + freed);
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** ContentResolver's query reaches the provider's Bundle query, as on Android. */
    @Implements(DocumentsProvider.class)
    public static class Query {
        @RealObject private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
        }
    }
}
