/*
 * Decodes an image from a byte array or a file into a Bitmap. It shrinks by a power-of-two sample
 * size so the longer side is at most maxSide, then applies the EXIF orientation. The source is
 * opened three times, once each for the bounds, the pixels and the EXIF tags, since every pass
 * consumes its stream.
 */
package com.torritra.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class PhotoDecoder {
    private interface Source { InputStream open() throws IOException; }

    static Bitmap fromBytes(byte[] data, int maxSide) throws IOException {
        return decode(() -> new ByteArrayInputStream(data), maxSide);
    }

    static Bitmap fromFile(File file, int maxSide) throws IOException {
        return decode(() -> new FileInputStream(file), maxSide);
    }

    private static Bitmap decode(Source source, int maxSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = source.open()) { BitmapFactory.decodeStream(in, null, bounds); }
        // Zero or negative bounds mean the data wasn't a decodable image, so the method fails
        // before the full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("无法读取图片");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles until the longer side fits. For example, 4000x3000 with maxSide 1024 goes 4000,
        // 2000, then 1000, giving a sample size of 4 and roughly 1000x750 pixels.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = source.open()) { decoded = BitmapFactory.decodeStream(in, null, options); }
        if (decoded == null) throw new IOException("无法读取图片");
        int orientation;
        // Unreadable EXIF data falls back to normal orientation instead of failing the decode.
        try (InputStream in = source.open()) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        Matrix transform = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1, -1);
            // Transpose and transverse are a quarter turn followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> { transform.setRotate(90); transform.postScale(-1, 1); }
            case ExifInterface.ORIENTATION_TRANSVERSE -> { transform.setRotate(270); transform.postScale(-1, 1); }
            default -> { }
        }
        if (transform.isIdentity()) return decoded;
        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), transform, true);
        // createBitmap may hand back the same object, so only a distinct original is recycled.
        if (rotated != decoded) decoded.recycle();
        return rotated;
    }
}
