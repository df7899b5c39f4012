/*
 * Checks the decision rules of the registration and verification activities on Robolectric:
 * head-posture matching from Euler angles, the dark-picture test, the depth-score check, the
 * standard deviation and the depth-score helper. Each test builds its activity with get() alone,
 * so no lifecycle method runs. It then sets the fields a rule reads and calls that rule directly.
 * The picture helper gives the luminance test bitmaps with a known number of dark rows.
 */
package com.valtavel.trackhr.face;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static com.valtavel.trackhr.face.FaceRegistrationActivity.Posture.DOWN;
import static com.valtavel.trackhr.face.FaceRegistrationActivity.Posture.FRONT;
import static com.valtavel.trackhr.face.FaceRegistrationActivity.Posture.LEFT;
import static com.valtavel.trackhr.face.FaceRegistrationActivity.Posture.RIGHT;
import static com.valtavel.trackhr.face.FaceRegistrationActivity.Posture.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the camera screens decide with (their screens need the models, which the JVM cannot run). */
@RunWith(RobolectricTestRunner.class)
public class FaceRulesTest {

    /** A 10x10 picture whose first rows are dark (luminance 30) and the rest bright. */
    private static Bitmap picture(int darkRows) {
        // Each row is dark or bright as a whole, so the share of dark pixels moves in steps of one
        // row.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                bitmap.setPixel(x, y, y < darkRows ? Color.rgb(30, 30, 30) : Color.rgb(200, 200, 200));
        return bitmap;
    }

    @Test
    public void registrationPosturesAndLowLight() {
        // Without setup() or create(), onCreate never runs, so only plain fields and methods are
        // used and no camera or model is touched.
        FaceRegistrationActivity registration = Robolectric.buildActivity(FaceRegistrationActivity.class).get();
        registration.eulerX = 0;
        registration.eulerY = 0;
        // With both angles at zero the face counts as FRONT.
        assertTrue(registration.compareFacePosture(FRONT));
        registration.eulerY = 15;
        // A yaw of 15 lies between the bands: it is too far turned for FRONT and not far enough
        // for LEFT.
        assertFalse(registration.compareFacePosture(FRONT));
        assertFalse(registration.compareFacePosture(LEFT));
        registration.eulerY = 20;
        // Positive yaw maps to LEFT and, below, negative yaw to RIGHT.
        assertTrue(registration.compareFacePosture(LEFT));
        registration.eulerY = -20;
        assertTrue(registration.compareFacePosture(RIGHT));
        registration.eulerY = 0;
        registration.eulerX = 20;
        // Positive pitch maps to UP.
        assertTrue(registration.compareFacePosture(UP));
        registration.eulerX = -31;
        // A pitch of -31 fails DOWN, so DOWN has a limit on how far the head may tilt; the
        // verification test shows that -20 passes.
        assertFalse(registration.compareFacePosture(DOWN));

        // The grey value 30 is below this threshold and 200 is above it.
        registration.minLuminance = 50f;
        assertTrue(registration.isImageDark(picture(5)));   // 50 of the 90 pixels read are dark: over 45 %
        // Four dark rows give 40 of the same 90 pixels, about 44 %, which does not pass the 45 %
        // line.
        assertFalse(registration.isImageDark(picture(4)));
    }

    @Test
    public void verificationPosturesDepthAndSteadiness() {
        FaceVerificationActivity verification = Robolectric.buildActivity(FaceVerificationActivity.class).get();
        verification.eulerX = -20;
        // For verification, a pitch of -20 is DOWN and therefore no longer FRONT.
        assertTrue(verification.compareFacePosture(DOWN));
        assertFalse(verification.compareFacePosture(FRONT));
        verification.eulerX = 0;
        verification.eulerY = 31;
        // A yaw of 31 fails LEFT, so LEFT has an upper limit as well as a lower one.
        assertFalse(verification.compareFacePosture(LEFT));

        // These two fields are the settings the isValid checks below read.
        verification.minDepthScore = 0.27f;
        verification.depthScoreMatchCount = 2;
        assertTrue(verification.isValid(new ArrayList<>(Arrays.asList(0.1f, 0.3f, 0.4f))));
        assertFalse(verification.isValid(new ArrayList<>(Arrays.asList(0.3f, 0.27f, 0.4f))));
        assertFalse(verification.isValid(new ArrayList<>(Arrays.asList(0.9f))));

        // The mean is 5 and the squared deviations sum to 32. Dividing by n gives 32 / 8 = 4 and a
        // root of 2. Dividing by n - 1 would give about 2.14, so the helper divides by the count.
        assertEquals(2.0, FaceVerificationActivity.calculateStandardDeviation(new ArrayList<>(Arrays.asList(2f, 4f, 4f, 4f, 5f, 5f, 7f, 9f))), 1e-6);
        // 0.25 is both the mean and the median of these four values, so the check holds whichever
        // of the two the helper takes.
        assertEquals(0.25f, FaceVerificationActivity.get_depth_scores(new float[]{0f, 0.5f, 0.25f, 0.25f}), 1e-6f);
    }
}
