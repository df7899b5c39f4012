/*
 * Checks geometry and pixel helpers behind face detection. It covers the frame transformation
 * matrix for rotation and aspect, YUV 4:2:0 to ARGB conversion where pairs of pixels share chroma,
 * and the placement of FaceOverlay's oval after layout. map applies a matrix to one point, and
 * assertPoint compares the result within 0.01.
 */
package detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.valtavel.trackhr.face.FaceOverlay;

import detection.env.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    private static float[] map(Matrix m, float x, float y) {
        float[] p = {x, y};
        m.mapPoints(p);
        return p;
    }

    private static void assertPoint(float x, float y, float[] p) {
        assertEquals(x, p[0], 0.01f);
        assertEquals(y, p[1], 0.01f);
    }

    @Test
    public void rotatedFrameTurnsClockwiseIntoTheSwappedSize() {
        // The 640x480 frame fills the swapped 480x640 shape at a scale of 0.5. Turned 90°
        // clockwise, the top-left corner lands at the top-right (240, 0) and the far corner at (0,
        // 320).
        Matrix m = ImageUtils.getTransformationMatrix(640, 480, 240, 320, 90, false);
        assertPoint(240, 0, map(m, 0, 0));
        assertPoint(0, 320, map(m, 640, 480));
    }

    @Test
    public void maintainedAspectScalesBothAxesByTheLargerFactor() {
        // The factors are 300 / 640 ≈ 0.47 and 300 / 480 = 0.625. The larger one is applied to
        // both axes, so 640x480 becomes 400x300, with no centring offset on the far corner.
        Matrix m = ImageUtils.getTransformationMatrix(640, 480, 300, 300, 0, true);
        assertPoint(400, 300, map(m, 640, 480));
    }

    @Test
    public void yuvBecomesArgbSharingChromaPerTwoPixels() {
        // 4x2 frame, interleaved chroma (pixel stride 2): left half red, right half blue
        byte[] y = {81, 81, 41, 41, 81, 81, 41, 41};
        // With a pixel stride of 2, only entries 0 and 2 are read. Entry 0 serves pixels 0-1 of
        // both rows and entry 2 serves pixels 2-3; the zero bytes between them are skipped.
        byte[] u = {(byte) 90, 0, (byte) 240, 0};
        byte[] v = {(byte) 240, 0, (byte) 110, 0};
        int[] out = new int[8];
        ImageUtils.convertYUV420ToARGB8888(y, u, v, 4, 2, 4, 4, 2, out);
        for (int i = 0; i < 8; i++) {
            boolean red = i % 4 < 2;
            int c = out[i];
            // Alpha must be fully opaque; each colour channel may be off by 2 for rounding.
            assertEquals(0xff, c >>> 24);
            assertEquals(red ? 255 : 0, (c >> 16) & 0xff, 2);
            assertEquals(0, (c >> 8) & 0xff, 2);
            assertEquals(red ? 0 : 255, c & 0xff, 2);
        }
    }

    @Test
    public void ovalBoundsAreCentredInsideTheViewOnceLaidOut() {
        // A null AttributeSet builds the overlay with its default settings.
        FaceOverlay overlay = new FaceOverlay(RuntimeEnvironment.getApplication(), null);
        // Laying out at 1080x1920 gives the overlay the size its oval bounds are computed from.
        overlay.layout(0, 0, 1080, 1920);
        assertEquals(540, (overlay.ovalMinX + overlay.ovalMaxX) / 2, 0.5f);
        assertEquals(960, (overlay.ovalMinY + overlay.ovalMaxY) / 2, 0.5f);
        // The oval is centred at (540, 960) and strictly inside the view on both axes.
        assertTrue(0 < overlay.ovalMinX && overlay.ovalMinX < overlay.ovalMaxX && overlay.ovalMaxX < 1080);
        assertTrue(0 < overlay.ovalMinY && overlay.ovalMinY < overlay.ovalMaxY && overlay.ovalMaxY < 1920);
    }
}
