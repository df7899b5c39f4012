/*
 * Replaces YuvImage.compressToJpeg under Robolectric with a luma-only encoder. Only the Y plane
 * inside rect is read, and each byte becomes an opaque grey pixel; chroma is ignored, so colour is
 * lost. The resulting bitmap is JPEG-encoded into the stream at the requested quality.
 */
package com.valtavel.trackhr.face;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** The device's JPEG encoder for camera frames, which Robolectric lacks: encodes the frame's luma as a grey JPEG. */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++)
            for (int x = 0; x < rect.width(); x++) {
                // The Y plane is read row-major with a stride of exactly the image width. The &
                // 0xff turns Java's signed byte into 0..255, so luma 200 stays 200 instead of
                // becoming -56.
                int luma = yuv[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff;
                // The same value goes into red, green and blue under full alpha; luma 200 becomes
                // 0xffc8c8c8.
                argb[y * rect.width() + x] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        // The result is whatever Bitmap.compress reports.
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
