/*
 * Watches the front camera for a face close to the device and, once it has stayed close for two
 * seconds, starts the stored intent for a result on the owning activity. Fotoapparat feeds each
 * preview frame to FaceFrameProcessor, which turns the NV21 bytes into a bitmap via JPEG, rotates
 * it 270 degrees, and passes it to an ML Kit detector in fast mode. When the widest face spans at
 * least half the image width while enabled is true, the first such frame arms a two-second timer,
 * and later failing frames cancel it. The owner starts and stops the camera with onStart and
 * onStop, forwards permission results, and calls onDestroy to close the detector.
 */
package com.valtavel.trackhr.face;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusPicture;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;

public class MotionDetection {
    /**
     * This is the request code that handlePermissionsResult matches on.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private Activity activity;
    CameraView cameraView;
    private Fotoapparat fotoapparat;
    private FaceDetector faceDetector;
    Intent intent;
    int requestCode;
    /**
     * A non-null timer means a launch is pending; further qualifying frames leave it alone instead
     * of arming a second one.
     */
    public Timer timer = null;
    /**
     * Set by the owner and checked twice: once when a qualifying frame would arm the timer, and
     * again just before the activity starts.
     */
    public boolean enabled;
    /**
     * True between onStart and onStop, so a late permission grant only restarts the camera if it
     * should be running.
     */
    private boolean started;


    public MotionDetection(Activity activity, CameraView cameraView, Intent intent, int requestCode){
        this.activity=activity;
        this.cameraView=cameraView;
        this.intent=intent;
        this.requestCode=requestCode;
        // Only builds the camera here; frames start flowing when the owner calls onStart.
        requestPermissions();
        setupCamera();
        setupFaceDetector();
    }


    public void onStart(){
        started = true;
        startCamera();
    }
    public void onStop(){
        started = false;
        stopCamera();
    }

    public void setupCamera() {
        // Focus uses the first mode the device supports, in the order continuous, auto, fixed, and
        // every preview frame goes to FaceFrameProcessor.
        fotoapparat = Fotoapparat
                .with(activity)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(highestResolution())
                .lensPosition(front())
                .focusMode(firstAvailable(
                        continuousFocusPicture(),
                        autoFocus(),
                        fixed()
                ))
                .frameProcessor(new FaceFrameProcessor())
                .build();
    }
    public void setupFaceDetector(){
        // Contours and classification are off because only bounding-box widths are used.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .build();
        faceDetector = FaceDetection.getClient(options);
    }
    private class FaceFrameProcessor implements FrameProcessor {
        @Override
        public void process(Frame frame) {
            Bitmap bitmap = convertYuvToBitmap(frame.getImage(),
                                               frame.getSize().width,
                                               frame.getSize().height);
            Bitmap rotatedBitmap = rotateBitmap(bitmap, 270);
            // Rotation 0 is passed because the bitmap has already been turned.
            InputImage image = InputImage.fromBitmap(rotatedBitmap,0);
            // Detection is asynchronous, and the Task listener runs on the main thread, so the
            // timer field is read and set there.
            Task<List<Face>> res = faceDetector.process(image);
            res.addOnSuccessListener((faces)->{
                if (faces.size() > 0) {
                    // This is the width of the rotated image, so for a 640x480 frame it is 480 and
                    // a face needs a box at least 240 wide.
                    float imageWidth = image.getWidth();
                    // Initialize a variable to store the largest face and its face width
                    Face largestFace = null;
                    // The strict greater-than keeps the first of equally wide faces; if every box
                    // has width 0, largestFace stays null and nothing is reset.
                    float largestFaceWidth = 0;

                    // Loop through each face to find the one with the biggest width
                    for (Face face : faces) {
                        float faceWidth = face.getBoundingBox().width();
                        if (faceWidth > largestFaceWidth) {
                            largestFaceWidth = faceWidth;
                            largestFace = face;
                        }
                    }

                    // Process the largest face if it's found
                    if (largestFace != null) {
                        float faceWidth = largestFace.getBoundingBox().width();
                        float widthPercentage = (faceWidth / imageWidth);

                        // The face must cover at least half of the image width
                        if (widthPercentage >= 0.5&&enabled) {
                            Log.d("Debug", "Condition met");
                            if (timer != null) {
                                // If the timer is already running, don't schedule a new one
                                return;
                            }
                            // Schedule a task to execute after 2 seconds
                            timer = new Timer();
                            // The task runs on the Timer's thread and hops to the UI thread to
                            // start the activity. Because enabled is checked again there, a pause
                            // during the two seconds blocks the launch.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // This code will run on a background thread, so if you need to interact with UI, you should switch to the UI thread
                                    Log.d("Debug", "start TimerTask");
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Log.d("Debug", " start activity");
                                                if (enabled) {
                                                    activity.startActivityForResult(intent, requestCode);
                                                }

                                            } catch (Exception e) {
                                                // Any exception from starting the activity is shown
                                                // as a toast and logged, and the timer is still
                                                // reset afterwards.
                                                Toast.makeText(activity, "Exception: " + e, Toast.LENGTH_SHORT).show();
                                                Log.e("Debug", "Error ", e);
                                            }
                                            // Ends this timer's thread; the next large face starts a new one
                                            resetTimer();
                                        }
                                    });
                                }
                            }, 2000); // 2000 milliseconds = 2 seconds
                        } else {
                            Log.d("Debug", "failed");
                            // A frame with no faces, a widest face under half the width, or
                            // enabled false cancels the pending launch, so the two-second wait
                            // restarts from the next qualifying frame.
                            resetTimer();

                        }
                    }
                }else {
                    resetTimer();
                }
            });
        }
    }

    private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap with filtering on; the width and height swap for a 270-degree turn.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public void onDestroy() {
        // Cancel the pending timer
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Closing the detector releases ML Kit resources; the Fotoapparat camera is stopped
        // separately through onStop.
        faceDetector.close();
        Log.d("VerificationActivity", "Timer canceled on destroy.");
    }
    /**
     * Safe to call with no timer pending. Nulling the field lets the next qualifying frame arm a
     * new timer.
     */
    public void resetTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    public void requestPermissions() {
        // Permission is requested only when missing, and the answer reaches the activity's
        // onRequestPermissionsResult, which forwards it here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, which a cancelled request produces, is treated as a
            // denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "Camera permission is required", Toast.LENGTH_LONG).show();
            } else if (started) {
                // the camera could not open before the grant
                stopCamera();
                startCamera();
            }
        }
    }

    public void startCamera(){

        fotoapparat.start();
    }
    public void stopCamera(){
        fotoapparat.stop();
    }

    private Bitmap convertYuvToBitmap(byte[] frame, int width, int height) {
        // The frame bytes are read as NV21, compressed as a full-frame JPEG at quality 100, and
        // decoded back, which gives a Bitmap that ML Kit accepts.
        YuvImage yuvImage = new YuvImage(frame, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] byteArray = out.toByteArray();
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
}
