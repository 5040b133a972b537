/*
 * Serves downloaded update packages read-only to the system installer through content URIs under
 * the app's ".updates" authority. uri() builds such a URI from a file name, and file() maps it
 * back. file() accepts only that authority, exactly the path "apk/<name>" and a name of 64
 * lowercase hex characters plus ".apk", resolved inside AppUpdater.directory. Queries report a
 * fixed display name and the file size, and writes are refused.
 */
package com.torritra.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdatePackageProvider extends ContentProvider {
@Override public boolean onCreate() { return true; }
/**
 * Only the file name is kept, so a file is reachable only if it sits directly in the updates
 * directory and its name matches the pattern file() enforces.
 */
static Uri uri(Context context, File file) { return Uri.parse("content://" + context.getPackageName() + ".updates/apk/" + file.getName()); }
private File file(Uri uri) throws FileNotFoundException {
 String name = uri.getLastPathSegment();
 // The name pattern allows no slashes or extra dots, so the resolved path cannot leave the updates
 // directory.
 if (!"content".equals(uri.getScheme()) || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority()) ||
  uri.getPathSegments().size() != 2 || !"apk".equals(uri.getPathSegments().get(0)) || name == null || !name.matches("[a-f0-9]{64}\\.apk")) throw new FileNotFoundException();
 File file = new File(AppUpdater.directory(getContext()), name);
 if (!file.isFile()) throw new FileNotFoundException(); return file;
}
@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
 // Any mode other than exactly "r", such as "rw", is rejected.
 if (!"r".equals(mode)) throw new FileNotFoundException("安装包只读"); return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
}
@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
 // A null projection falls back to the two OpenableColumns the installer needs.
 try { File file = file(uri); if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
  MatrixCursor cursor = new MatrixCursor(projection, 1); Object[] row = new Object[projection.length];
  // A fixed display name replaces the hash-based file name; unknown columns get null.
  for (int i = 0; i < projection.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "点界更新.apk" : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
  // Invalid or missing packages yield a null cursor instead of an exception.
  cursor.addRow(row); return cursor; } catch (FileNotFoundException e) { return null; }
}
/**
 * The provider is read-only, so every mutation throws.
 */
@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
@Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
