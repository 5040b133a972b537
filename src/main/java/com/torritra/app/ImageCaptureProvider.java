package com.torritra.app;

import android.content.ContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 为相机拍照提供缓存目录 camera 下的目标文件。
 */
public final class ImageCaptureProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("")) {
            throw new FileNotFoundException();
        }
        File directory = new File(getContext().getCacheDir(), "camera");
        directory.mkdirs();
        int flags = mode.contains("")
                ? ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(new File(directory, name), flags);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArguments, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, android.content.ContentValues values, String selection,
                      String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, android.content.ContentValues values) {
        throw new UnsupportedOperationException();
    }
}
