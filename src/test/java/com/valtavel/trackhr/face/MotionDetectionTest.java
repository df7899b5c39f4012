/*
 * Exercises the main screen's automatic face detection with real camera frames. Native graphics
 * and ShadowYuvImage let the frames be converted and JPEG-compressed. setUp switches on the
 * automaticFaceDetection setting on the server and opens the main screen twice. Each test then
 * pushes a synthetic NV21 frame straight into the camera's preview callback. It checks whether
 * FaceVerificationActivity is started, and when.
 */
package com.valtavel.trackhr.face;

import android.content.Intent;
import android.hardware.Camera;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import host.Device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class MotionDetectionTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Initialises the ML Kit context for the test application before any detector is created.
        MlKitContext.initializeIfNeeded(kiosk.app);
        Device.allowCamera();
        kiosk.server.setConfig("automaticFaceDetection", "1");
        kiosk.openMain(); // the first start stores the configuration that the next one reads
        main = kiosk.openMain();
    }

    /** A grey camera frame with a dark face-sized square of the given side in its middle. */
    private void showFace(int side) throws Exception {
        // Gets the android.hardware.Camera held in the fotoapparat object inside motionDetection,
        // so frames can be fed to its preview callback.
        Camera camera = (Camera) Device.field(Device.field(main.motionDetection, "fotoapparat"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width × height luma bytes followed by half as many interleaved chroma
        // bytes; for a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A chroma value of 128 carries no colour, so the frame stays grey; the next line then
        // makes the whole luma plane bright.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 200);
        // The square spans rows (height - side) / 2 up to (height + side) / 2. With a 480-high
        // preview and a side of 300, that is rows 90 through 389, each filled from column (width -
        // side) / 2.
        for (int y = (size.height - side) / 2; y < (size.height + side) / 2; y++)
            Arrays.fill(nv21, y * size.width + (size.width - side) / 2, y * size.width + (size.width + side) / 2, (byte) 40);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private boolean verificationOpens(long millis) throws Exception {
        // Peeks at the next started activity without taking it off the queue, so Kiosk.next can
        // still read it afterwards.
        return Device.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, millis);
    }

    @Test
    public void faceOverHalfTheFrameOpensVerificationAfterTwoSeconds() throws Exception {
        showFace(300);
        // Detection waits before acting, so nothing starts within the first 1.5 seconds even
        // though the face is already there.
        assertFalse(verificationOpens(1500));
        assertTrue(verificationOpens(Kiosk.WAIT));
        Kiosk.next(main, FaceVerificationActivity.class);
    }

    @Test
    public void detectionComesBackWhenTheKioskReturnsButRestsAfterAVerificationLeftWithoutResult() throws Exception {
        // A stop and restart of the main screen must leave detection running.
        kiosk.mainScreen.pause().stop().restart().resume();
        showFace(300);
        assertTrue(verificationOpens(Kiosk.WAIT));
        Intent verification = Kiosk.next(main, FaceVerificationActivity.class);
        kiosk.mainScreen.pause().stop().restart();
        // The verification screen returns result code 0 and no data while the main screen is
        // stopped; on resume, detection must stay quiet.
        shadowOf(main).receiveResult(verification, 0, null);
        kiosk.mainScreen.resume();
        showFace(300);
        assertFalse(verificationOpens(3500));
    }

    @Test
    public void smallFaceOpensNothing() throws Exception {
        // A 100-pixel square is too small to trigger verification.
        showFace(100);
        assertFalse(verificationOpens(3500));
    }
}
