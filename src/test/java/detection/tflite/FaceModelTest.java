/*
 * Tests the parts of TFLiteObjectDetectionAPIModel that run without TensorFlow Lite. nearest picks
 * the registered embedding closest to a query by Euclidean distance. create must fail with
 * IOException when the model asset cannot be opened. face wraps one embedding as a Recognition
 * whose extra is a 1xN array, the form nearest reads.
 */
package detection.tflite;

import static org.junit.Assert.assertEquals;

import detection.tflite.SimilarityClassifier.Recognition;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceModelTest {

    private static Recognition face(float... embedding) {
        Recognition r = new Recognition("0", "", 0f, null);
        r.setExtra(new float[][]{embedding});
        return r;
    }

    @Test
    public void nearestRegisteredFaceWinsWithItsEuclideanDistance() {
        Map<String, Recognition> faces = new HashMap<>();
        faces.put("F:1:Ann", face(1, 0, 0));
        faces.put("F:2:Bob", face(0, 1, 0));
        // The query (0.9, 0.1, 0) is √(0.01 + 0.01) ≈ 0.141 from (1, 0, 0) and about 1.27 from (0,
        // 1, 0), so the first key wins.
        Recognition r = TFLiteObjectDetectionAPIModel.nearest(faces, new float[]{0.9f, 0.1f, 0});
        assertEquals("F:1:Ann", r.getTitle());
        assertEquals("0", r.getId());
        // The returned distance is the Euclidean one, √0.02, not its square.
        assertEquals((float) Math.sqrt(0.02), r.getDistance(), 1e-4f);
    }

    @Test
    public void noRegisteredFaceIsInfinitelyFar() {
        Recognition r = TFLiteObjectDetectionAPIModel.nearest(new HashMap<>(), new float[]{1, 0, 0});
        // With nothing registered, the distance is Float.MAX_VALUE.
        assertEquals(Float.MAX_VALUE, r.getDistance(), 0f);
    }

    @Test(expected = IOException.class)
    public void missingModelFailsWithIOExceptionBeforeTheNatives() throws IOException {
        // The call must throw IOException here, while the model file is being opened, before any
        // native interpreter is created.
        TFLiteObjectDetectionAPIModel.create(RuntimeEnvironment.getApplication().getAssets(),
                "mobile_face_net.tflite", "file:///android_asset/labelmap.txt", 112, false);
    }
}
