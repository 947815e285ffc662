/*
 * Creates shareable files under cache/documents/<random UUID>/<cleaned name> and serves them to
 * other apps through content URIs whose two path segments are that directory and file name.
 * newDocument picks the location, uri turns the file into the address handed out, and openFile,
 * getType and query map incoming URIs back to the same cache location through resolve. remove
 * deletes the file before its directory, because the directory can only go once it is empty.
 * Insert, update and delete are refused, so clients can only read metadata and open files.
 */
package it.gallerel.trypnote;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Shares documents kept in the cache directory through URIs containing a random directory name.
 */
public final class DocumentProvider extends ContentProvider {

    /** Creates a randomly namespaced shareable file. */
    static File newDocument(Context context, String displayName) throws IOException {
        // Replaces slashes, backslashes and control characters with underscores, then trims, so
        // "a/b\n" becomes "a_b_" and no character can add a path level.
        String name = displayName.replaceAll("[/\\\\\\p{Cntrl}]", "_").trim();
        if (name.equals(".") || name.equals("..") || name.isEmpty()) name = "TrypNote";
        // Keeps the first 60 and last 20 characters so the extension survives; a 100-character
        // name is cut to 80.
        if (name.length() > 80) {
            name = name.substring(0, 60) + name.substring(name.length() - 20);
        }

        // mkdirs returns false if the directory already exists or cannot be made, so every
        // document gets a fresh directory that resolve's 36-character check accepts.
        File directory = new File(new File(context.getCacheDir(), "documents"), UUID.randomUUID().toString());
        if (!directory.mkdirs()) throw new IOException("Unable to create a temporary document.");
        return new File(directory, name);
    }

    /** Builds the content URI under which the file is published. */
    static Uri uri(Context context, File file) {
        // appendPath encodes each segment, and getPathSegments decodes it again in resolve.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".documents")
                .appendPath(file.getParentFile().getName())
                .appendPath(file.getName())
                .build();
    }

    /** Removes a document and its directory. */
    static void remove(File file) {
        // Null is ignored; deleting the directory only succeeds once the file is gone, so the
        // order matters.
        if (file == null) return;
        file.delete();
        file.getParentFile().delete();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // Accepts one generated UUID directory and one safe file name.
    private File resolve(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only a directory segment of 36 lowercase hex digits and hyphens, the shape UUID.toString
        // produces, is accepted.
        if (path.size() != 2 || !path.get(0).matches("[a-f0-9-]{36}")) {
            throw new IllegalArgumentException("Invalid document.");
        }
        String name = path.get(1);
        // Rejects "." and ".." so the path cannot climb out of the UUID directory.
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid file name.");
        }
        return new File(new File(new File(getContext().getCacheDir(), "documents"), path.get(0)), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Invalid URIs fail with IllegalArgumentException from resolve, while a missing file fails
        // in ParcelFileDescriptor.open.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Percent-encodes everything but dots so the name parses as a URL path, then looks up the
        // text after the last dot; "notes.pdf" yields "application/pdf", and an unknown extension
        // yields null.
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(
                        Uri.encode(resolve(uri).getName(), ".")));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        File file = resolve(uri);
        // A null projection returns the display name and size.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Builds one row in the requested column order, with null for any column other than name
        // and size.
        for (String column : projection) {
            switch (column) {
                case OpenableColumns.DISPLAY_NAME -> row.add(file.getName());
                case OpenableColumns.SIZE -> row.add(file.length());
                default -> row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
