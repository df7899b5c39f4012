// Frame geometry and YUV to ARGB conversion for the camera frames.
package detection.env;

import android.graphics.Matrix;

public class ImageUtils {
    private static final int MAX_CHANNEL = 262143; // 2^18 - 1: channels carry 10 fraction bits

    // BT.601 limited range YUV to opaque ARGB, integer arithmetic
    private static int yuvToRgb(int y, int u, int v) {
        // Luma is offset by 16 and multiplied by 1192, about 1.164 scaled by 1024. The chroma
        // coefficients are scaled the same way, and the clamps keep each channel within 18 bits.
        y = Math.max(y - 16, 0) * 1192;
        u -= 128;
        v -= 128;
        int r = Math.min(Math.max(y + 1634 * v, 0), MAX_CHANNEL);
        int g = Math.min(Math.max(y - 833 * v - 400 * u, 0), MAX_CHANNEL);
        int b = Math.min(Math.max(y + 2066 * u, 0), MAX_CHANNEL);
        // The shifts and masks keep each channel's top 8 bits, bits 10 to 17. Red moves up 6 into
        // bits 16 to 23, green down 2 into bits 8 to 15, and blue down 10 into bits 0 to 7.
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    public static void convertYUV420ToARGB8888(byte[] yData, byte[] uData, byte[] vData, int width, int height,
                                               int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
        int p = 0;
        for (int j = 0; j < height; j++) {
            int yRow = yRowStride * j;
            // Chroma is sampled once per 2x2 block, so the row and column are halved, and
            // uvPixelStride steps over interleaved samples. Example: pixel (5, 3) with uvRowStride
            // 320 and uvPixelStride 2 reads uv = 320 + 2*2 = 324. out must hold width*height
            // values.
            int uvRow = uvRowStride * (j >> 1);
            for (int i = 0; i < width; i++) {
                int uv = uvRow + (i >> 1) * uvPixelStride;
                out[p++] = yuvToRgb(0xff & yData[yRow + i], 0xff & uData[uv], 0xff & vData[uv]);
            }
        }
    }

    // maps a srcWidth x srcHeight frame, rotated by applyRotation degrees, onto dstWidth x dstHeight
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int applyRotation, boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            // The rotation turns about the frame's centre. Without a rotation the frame stays
            // anchored at the origin and is only scaled.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }
        // A 90 or 270 degree turn swaps the frame's sides, so dstWidth is compared with srcHeight.
        // Example: 640x480 turned 90 onto 480x640 needs no scale and is then moved by (240, 320).
        boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;
        if (inWidth != dstWidth || inHeight != dstHeight) {
            float scaleX = dstWidth / (float) inWidth;
            float scaleY = dstHeight / (float) inHeight;
            if (maintainAspectRatio) {
                // The larger factor fills the whole destination, so one axis overflows it and is
                // cut off.
                float scale = Math.max(scaleX, scaleY);
                matrix.postScale(scale, scale);
            } else {
                matrix.postScale(scaleX, scaleY);
            }
        }
        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }
}
