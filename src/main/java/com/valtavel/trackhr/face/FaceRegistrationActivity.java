/*
 * Registers a new employee's face by capturing five head postures from the camera and submitting
 * them together as one JSON record. Each camera frame enters processImage, is shrunk into a
 * half-size crop and passed to ML Kit face detection. The widest face's Euler angles are stored in
 * shared volatile fields, and a background pass in onFacesDetected computes a TFLite similarity
 * result that it publishes as liveFaceResult. A capture thread started from onCreate asks for
 * FRONT, LEFT, RIGHT, UP and DOWN in that order, polling the shared fields until each posture is
 * held with enough light, the face inside the oval and no stable match to another employee's
 * stored face. The five results are then sent through ApiService, and OnDBResult either closes the
 * activity or offers a retry.
 */
package com.valtavel.trackhr.face;

import Services.ApiService;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import detection.CameraActivity;
import detection.customview.OverlayView;
import detection.env.BorderedText;
import detection.env.ImageUtils;
import detection.env.Logger;
import detection.tflite.SimilarityClassifier;
import detection.tflite.TFLiteObjectDetectionAPIModel;
import detection.tracking.MultiBoxTracker;

import io.fotoapparat.facedetector.Rectangle;
import io.fotoapparat.facedetector.view.RectanglesView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Two roles meet here: the CameraActivity hooks (onPreviewSizeChosen, processImage) feed the frame
 * pipeline, and the ApiService.Listener callbacks receive the reply to the registration SQL sent
 * by registerUser.
 */
public class FaceRegistrationActivity extends CameraActivity implements ImageReader.OnImageAvailableListener, ApiService.Listener {

    /**
     * The five head poses to capture. Each one has an Euler-angle window in compareFacePosture and
     * its own slot in the HexFaceLandmarks built by startPoseCaptureThread.
     */
    public enum Posture {FRONT, LEFT, RIGHT, UP, DOWN}

    private static final Logger LOGGER = new Logger();

    private static final boolean SAVE_PREVIEW_BITMAP = false;
    private static final float TEXT_SIZE_DIP = 10;

    // FaceNet
    private static final int TF_OD_API_INPUT_SIZE = 112;
    private static final boolean TF_OD_API_IS_QUANTIZED = false;
    private static final String TF_OD_API_MODEL_FILE = "mobile_face_net.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelmap.txt";

    /**
     * The only mode handled by the switch in onFacesDetected, so the minimum confidence there
     * stays at MINIMUM_CONFIDENCE_TF_OD_API.
     */
    private static final Configuration.DetectorMode MODE = Configuration.DetectorMode.TF_OD_API;
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;
    private static final boolean MAINTAIN_ASPECT = false;
    /**
     * Returned from getDesiredPreviewFrameSize as the requested preview size. The size actually
     * chosen arrives in onPreviewSizeChosen.
     */
    private static final Size DESIRED_PREVIEW_SIZE = new Size(640, 480);
    /**
     * A one-shot timer created by onFaceConfidenceCalculated while a match to a stored face
     * persists. It is cancelled there or in onDestroy.
     */
    Timer timer;
    /**
     * A recognition distance below this value counts as a match to a face that is already
     * registered. The default is 0.80.
     */
    Float confidenceThreshold;
    /**
     * How long matches must continue without a break before faceAlreadyExists becomes true.
     */
    int minStableConfidenceDelayMillis;
    HexProgressDialog hexProgressDialog;
    TextView message;
    RectanglesView rectanglesView;
    FaceOverlay ovalFaceOverlay;
    TextView faceReadings;
    TextView euler_angles;
    private Integer sensorOrientation;
    private SimilarityClassifier detector;
    private long lastProcessingTimeMs;
    private Bitmap rgbFrameBitmap = null;
    private Bitmap croppedBitmap = null;
    private Bitmap cropCopyBitmap = null;

    /**
     * True from the moment a frame is taken for detection until updateResults runs or ML Kit
     * reports failure. Frames arriving in the meantime are released without processing.
     */
    private boolean computingDetection = false;
    /**
     * Set by the capture thread just before it waits for a posture. processImage passes it through
     * as the add flag of recognizeImage, and updateResults clears it once a result carrying extra
     * data arrives.
     */
    private boolean addPending = false;
    /**
     * A frame counter that tags each detection pass so the tracker can order its results.
     */
    private long timestamp = 0;

    /**
     * Maps the full preview frame into the half-size croppedBitmap, including the sensor rotation.
     * Its inverse, cropToFrameTransform, maps ML Kit boxes back into preview coordinates.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;

    private MultiBoxTracker tracker;

    private BorderedText borderedText;
    private FaceDetector faceDetector;
    /**
     * The full frame rotated upright. It is the source for face crops, and the luminance thread
     * also samples it for darkness.
     */
    private Bitmap portraitBmp = null;
    private Bitmap faceBmp = null;
    /**
     * Written by the background detection pass and polled by the capture thread. It is volatile so
     * that each thread sees the other's latest write.
     */
    private volatile SimilarityClassifier.Recognition liveFaceResult;
    ApiService hexApiService;
    TextToSpeech textToSpeech;
    /**
     * Tags the registration submit so OnDBResult can recognise its reply.
     */
    int REQUEST_ADD_SUBMIT = Information.getUniqueID();
    /**
     * The employee row passed in the "data" extra. Row 0 supplies the EmpID, both for excluding
     * this employee's own stored faces and for the submit.
     */
    ColumnWiseResultHashMap data;

    /**
     * Becomes true only after matches to another employee's stored face have lasted
     * minStableConfidenceDelayMillis. When it is set, a capture attempt that times out stops
     * registration.
     */
    volatile boolean faceAlreadyExists = false;
    private Handler mainHandler = new Handler();
    OverlayView trackingOverlay;
    /**
     * Recomputed for every recognised face by checkFaceInsideFrame and read by the capture thread.
     */
    volatile boolean faceInsideFrame = false;
    String label;
    /**
     * Comma-joined configuration values, shown in the debug panel.
     */
    String configurationTxt = "";

    Float minDaviationX;
    Float minDaviationY;
    Float minDepthScore;
    int depthScoreMatchCount;
    Float minLuminance;
    /**
     * Starts as true, so capture reports low light until the luminance thread has measured a real
     * frame.
     */
    volatile boolean isImageDark = true;
    boolean demoBypass = false;

    /**
     * A comma-separated list of posture keys. It is lowercased and checked against the keys of
     * stored landmark maps to decide which stored embeddings take part in matching.
     */
    String verificationPostures;

    /**
     * Head angles of the widest face from the latest detection. They are written on the ML Kit
     * callback thread and read by the capture and UI threads.
     */
    volatile float eulerX, eulerY, eulerZ;
    int maxEulerZ;
    //Angle of x axis for up or down
    Float minEulerX = 10f;
    /**
     * Together with minEulerX this forms the open interval used for UP, (10, 30) with the
     * defaults. Its negative, (-30, -10), is used for DOWN.
     */
    Float maxEulerX = 30f;
    //Angle of Y axis for left or right
    Float minEulerY = 15f;
    /**
     * Together with minEulerY this gives LEFT the window (15, 30) and RIGHT the window (-30, -15)
     * with the defaults.
     */
    Float maxEulerY = 30f;
    //Max angles of X and Y axes for front
    Float frontMaxEulerX = 10f;
    /**
     * FRONT requires X strictly between -10 and 10 and Y strictly between -15 and 15. The sideways
     * and vertical postures reuse these limits for the axis that is not being turned.
     */
    Float frontMaxEulerY = 15f;

    boolean debug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        message = findViewById(R.id.msg);
        rectanglesView = findViewById(R.id.rectanglesView1);

        ovalFaceOverlay = findViewById(R.id.ovalFaceOverlay1);
        faceReadings = findViewById(R.id.face_readings1);
        euler_angles = findViewById(R.id.euler_angles1);

        // Configuration is loaded before startPoseCapturing, whose thread reads the posture
        // thresholds and demoBypass.
        loadConfiguration();

        hexApiService = new ApiService(this, this);
        // Must be present. Both onPreviewSizeChosen and registerUser call getColumnValue on it.
        data = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        // The language is set only when the engine reports an init status other than ERROR.
        textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.UK);
            }
        });

        // Fast mode with contours and classification turned off. The code below reads only the
        // bounding box and the head Euler angles of each face.
        FaceDetectorOptions highAccuracyOpts =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .build();

        faceDetector = FaceDetection.getClient(highAccuracyOpts);

        // Re-measures darkness every 500 ms until the activity finishes. Any exception, such as
        // portraitBmp still being null before the preview size is chosen, is ignored, and the
        // previous value is kept.
        new Thread(() -> {
            while (!isFinishing()) {
                try {
                    Thread.sleep(500);
                    isImageDark = isImageDark(portraitBmp);
                } catch (Exception e) {
                }
            }
        }).start();

        startPoseCapturing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine, the ML Kit detector and any pending stability timer.
        textToSpeech.shutdown();
        faceDetector.close();
        if (timer != null) {
            timer.cancel();
        }
    }

    public void updateEulerAngles() {
        // The UI is updated only in debug mode. The posture label is the first window in FRONT,
        // LEFT, RIGHT, UP, DOWN order that the current angles fall in, or NA if none fits.
        runOnUiThread(() -> {
            if (debug) {
                String deg = "NA";
                if (compareFacePosture(Posture.FRONT))
                    deg = "Front";
                else if (compareFacePosture(Posture.LEFT))
                    deg = "Left";
                else if (compareFacePosture(Posture.RIGHT))
                    deg = "Right";
                else if (compareFacePosture(Posture.UP))
                    deg = "Up";
                else if (compareFacePosture(Posture.DOWN))
                    deg = "Down";

                faceReadings.setText(Html.fromHtml(configurationTxt));
                euler_angles.setText(Html.fromHtml("X:" + eulerX + "<br>Y:" + eulerY + "<br>Z:" + eulerZ + "<br>Looking " + deg + "<br>Face Match : " + faceAlreadyExists + "<br>Low Light : " + isImageDark));
            }
        });
    }

    public void loadConfiguration() {
        // Each value is read by key, with a string default used when the key is absent. The
        // defaults are the numbers quoted in the field comments.
        minDaviationX = Configuration.getConfigFloat(getApplicationContext(), "minDaviationX", "2");
        minDaviationY = Configuration.getConfigFloat(getApplicationContext(), "minDaviationY", "2");
        minDepthScore = Configuration.getConfigFloat(getApplicationContext(), "minDepthScore", "0.27");
        confidenceThreshold = Configuration.getConfigFloat(getApplicationContext(), "confidenceThreshold", "0.80");
        depthScoreMatchCount = Configuration.getConfigInt(getApplicationContext(), "depthScoreMatchCount", "2");
        minStableConfidenceDelayMillis = Configuration.getConfigInt(getApplicationContext(), "minStableConfidenceDelayMillis", "1000");
        minLuminance = Configuration.getConfigFloat(getApplicationContext(), "minLuminance", "50");
        verificationPostures = Configuration.getConfig(getApplicationContext(), "verificationPostures", "F,U,D,L,R");
        maxEulerZ = Configuration.getConfigInt(getApplicationContext(), "maxEulerZ", "25");
        // Debug mode is on only when the stored value equals "1", ignoring case.
        debug = Configuration.getConfig(getApplicationContext(), "debug", "0").equalsIgnoreCase("1");

        minEulerX = Configuration.getConfigFloat(getApplicationContext(), "registration_minEulerX", "10");
        maxEulerX = Configuration.getConfigFloat(getApplicationContext(), "registration_maxEulerX", "30");
        minEulerY = Configuration.getConfigFloat(getApplicationContext(), "registration_minEulerY", "15");
        maxEulerY = Configuration.getConfigFloat(getApplicationContext(), "registration_maxEulerY", "30");
        frontMaxEulerX = Configuration.getConfigFloat(getApplicationContext(), "registration_frontMaxEulerX", "10");
        frontMaxEulerY = Configuration.getConfigFloat(getApplicationContext(), "registration_frontMaxEulerY", "15");

        // When "1", the capture thread skips every posture and only announces a demo registration.
        demoBypass = Configuration.getConfig(getApplicationContext(), "demoBypass", "0").equalsIgnoreCase("1");

        // Produces a single comma-separated line in the same order as the reads above, for display
        // in the debug panel.
        configurationTxt = minDaviationX + "," + minDaviationY + "," + minDepthScore + "," + confidenceThreshold + "," + minLuminance + "," + depthScoreMatchCount + "," + minStableConfidenceDelayMillis
                + "," + maxEulerZ + "," + verificationPostures + "," + minEulerX + "," + maxEulerX + "," + minEulerY + "," + maxEulerY + "," + frontMaxEulerX + "," + frontMaxEulerY;
    }


    /**
     * Receives the mean luminance from the last isImageDark call. The method's local variable of
     * the same name is a pixel counter that shadows this field, so the store goes through this.
     */
    float avgLuminance = 0;

    /**
     * Computes each pixel's luma with the 0.299, 0.587 and 0.114 weights for red, green and blue.
     * The image counts as dark when at least 45% of pixels fall below minLuminance. For a 480 by
     * 640 portrait that is 307200 pixels, so 138240 dark pixels are enough.
     */
    public boolean isImageDark(Bitmap image) {
        float percentageThreshold = 0.45f;    //Image is considered dark if at least 45% of it is dark
        float luminanceThreshold = minLuminance;
        float luminance = 0.0f;
        float avgLuminance = 0.0f;

        float darkPixels = 0;                           //The number of dark pixels
        float totalPixels = image.getWidth() * image.getHeight();    //The total number of pixels in the image

        float darkThreshold = totalPixels * percentageThreshold;    //If at least this many pixels are dark, consider the image dark
        // One row buffer is reused for every row, so each getPixels call copies only width pixels.
        int rowPixels[] = new int[image.getWidth()];        //define the row pixels array
        for (int r = 0; r < image.getHeight() - 1; r++) {    //for every row in the image
            image.getPixels(rowPixels, 0, image.getWidth(), 0, r, image.getWidth(), 1);            //Fill the pixels with the next row of pixels from the image
            for (int p : rowPixels) {                                                            //for each pixel in the row
                // Example: a pixel with red 40, green 50 and blue 60 gives 11.96 + 29.35 + 6.84 =
                // 48.15. That is below the default threshold of 50, so it counts as dark.
                float pixelLuminance = Color.red(p) * 0.299f +
                        Color.green(p) * 0.587f +
                        Color.blue(p) * 0.114f;                  //calculate the pixel combined luminance
                luminance += pixelLuminance;
                avgLuminance++;
                if (pixelLuminance < luminanceThreshold) {
                    darkPixels++;
                }
            }
        }
        this.avgLuminance = luminance / avgLuminance;
        return darkPixels >= darkThreshold;
    }


    public void startPoseCapturing() {
        startPoseCaptureThread();
    }


    /**
     * Every bound is strict, so an angle exactly on a limit matches no posture. Example with the
     * defaults: X = 5 and Y = -20 satisfies RIGHT, because X lies in (-10, 10) and Y in (-30,
     * -15). Positive Y means LEFT and positive X means UP.
     */
    public boolean compareFacePosture(Posture posture) {
        boolean result = false;

        if (posture == Posture.FRONT) {
            if ((eulerX < frontMaxEulerX && eulerX > 0 - frontMaxEulerX) &&
                    (eulerY < frontMaxEulerY && eulerY > 0 - frontMaxEulerY))
                result = true;
        } else if (posture == Posture.RIGHT) {
            if ((eulerX < frontMaxEulerX && eulerX > 0 - frontMaxEulerX) &&
                    (eulerY < 0 - minEulerY && eulerY > 0 - maxEulerY))
                result = true;
        } else if (posture == Posture.LEFT) {
            if ((eulerX < frontMaxEulerX && eulerX > 0 - frontMaxEulerX) &&
                    (eulerY > minEulerY && eulerY < maxEulerY))
                result = true;
        } else if (posture == Posture.UP) {
            if ((eulerY < frontMaxEulerY && eulerY > 0 - frontMaxEulerY) &&
                    (eulerX > minEulerX && eulerX < maxEulerX))
                result = true;
        } else if (posture == Posture.DOWN) {
            if ((eulerY < frontMaxEulerY && eulerY > 0 - frontMaxEulerY) &&
                    (eulerX < 0 - minEulerX && eulerX > 0 - maxEulerX))
                result = true;
        }

        return result;
    }


    /**
     * Blocks the calling thread with sleeps and polling, so it runs only on the capture thread.
     * Every failed attempt retries by calling itself, so there is no retry limit. It returns null
     * when the activity is finishing or a duplicate face is found; otherwise it returns the
     * recognition captured for this posture.
     */
    public SimilarityClassifier.Recognition getFacePostureRecognition(Posture posture) {

        if (isFinishing())
            return null;

        String text = "";
        if (posture == Posture.FRONT)
            text = "Look front";
        else if (posture == Posture.LEFT)
            text = "Look slightly Left";
        else if (posture == Posture.RIGHT)
            text = "Look slightly Right";
        else if (posture == Posture.UP)
            text = "Look Up";
        else if (posture == Posture.DOWN)
            text = "Look Down";

        // The light check comes first. After a 4 s pause the whole attempt starts again, including
        // this check.
        if (isImageDark) {
            String lightError = "Low light detected!";
            textToSpeech.speak(lightError, TextToSpeech.QUEUE_FLUSH, null);
            showInstruction("Low light detected");
            waitForSeconds(4);
            return getFacePostureRecognition(posture);
        }

        // The oval check works the same way: speak, show the message, wait 4 s and start over.
        if (!faceInsideFrame) {
            String ovalError = "Adjust face inside oval";
            textToSpeech.speak(ovalError, TextToSpeech.QUEUE_FLUSH, null);
            showInstruction(ovalError);
            waitForSeconds(4);
            return getFacePostureRecognition(posture);
        }

        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        showInstruction(text);

        waitForSeconds(3);   //delay between command and capturing the image

        boolean failedForStabilityDeviation = true;
        // Requests embeddings for the frames that follow. Clearing liveFaceResult means only a
        // result produced after the prompt can satisfy the loop.
        addPending = true;
        liveFaceResult = null;

        // Polls continuously, with no sleep, for up to 4000 ms.
        long startTime = System.currentTimeMillis();
        long DURATION_MILLIS = 4 * 1000;
        do {
            //wait for a recognized face in the requested posture
            if (liveFaceResult != null) {
                // All four conditions are re-read from volatile fields at the moment of the check,
                // so they must hold together on a single pass.
                if (compareFacePosture(posture) && faceInsideFrame && !faceAlreadyExists && !(isImageDark)) {
                    failedForStabilityDeviation = false;
                    break;
                }
            }

        } while (System.currentTimeMillis() - startTime <= DURATION_MILLIS);

        // On timeout, a stable duplicate match speaks a message, finishes the activity and returns
        // null. Otherwise the same posture is requested again from the spoken prompt onward.
        if(failedForStabilityDeviation) {
            if (faceAlreadyExists) {
                textToSpeech.speak("This face is already registered!", TextToSpeech.QUEUE_FLUSH, null);
                FaceRegistrationActivity.this.finish();
                return null;
            } else {
                return getFacePostureRecognition(posture);
            }
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Confirms the capture with a 500 ms vibration on API 26 and later, and a 300 ms one on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(300);
        }

        return liveFaceResult;
    }

    private void startPoseCaptureThread() {
        // Waits 2 s before the first prompt. After a duplicate face aborts one posture, the
        // remaining calls return null at once because the activity is finishing.
        new Thread() {
            @Override
            public void run() {
                waitForSeconds(2);

                if (demoBypass) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textToSpeech.speak("Demo face registered successfully", TextToSpeech.QUEUE_FLUSH, null);
                            finish();
                        }
                    });
                    return;
                }

                // The postures are collected one after another in this fixed order. Each call
                // blocks until its posture succeeds or the activity finishes.
                HexFaceLandmarks faceLandmark = new HexFaceLandmarks();
                faceLandmark.setFront(getFacePostureRecognition(Posture.FRONT));
                faceLandmark.setFaceleft(getFacePostureRecognition(Posture.LEFT));
                faceLandmark.setRight(getFacePostureRecognition(Posture.RIGHT));
                faceLandmark.setUp(getFacePostureRecognition(Posture.UP));
                faceLandmark.setDown(getFacePostureRecognition(Posture.DOWN));

                // True after a duplicate abort or any other finish, so no partial record is
                // submitted.
                if (isFinishing())
                    return;

                registerUser(faceLandmark);
            }
        }.start();
    }

    private void registerUser(HexFaceLandmarks faceLandmark) {
        // The progress dialog is shown on the UI thread and dismissed in OnDBResult when the reply
        // arrives.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hexProgressDialog = new HexProgressDialog(FaceRegistrationActivity.this);
                hexProgressDialog.setMessage("Registering data...");
                hexProgressDialog.show();
            }
        });

        // The arguments are the AMID from UserInformation, empid from row 0 of data, the JSON of
        // all five landmarks, the landmark format version and the "UserQRCode" intent extra.
        String sqlString = SqlString.format("HRFacePlugin_Droid_Proc_RegisterUser_Submit @AMID ='%s',@EmpID='%s',@JsonData ='%s',@JsonVersion='%s',@UserQRCode='%s'",
                UserInformation.getAMID(getApplicationContext()),
                data.getColumnValue("empid", 0),
                faceLandmark.convertFaceLandmarkToJson(),
                HexFaceLandmarks.VERSION,
                getIntent().getStringExtra("UserQRCode"));
        // The reply arrives in OnDBResult carrying REQUEST_ADD_SUBMIT.
        hexApiService.getApi().execSql(sqlString, REQUEST_ADD_SUBMIT, "", "", false, true);
    }

    private void showInstruction(String text) {
        // Posted through the main-thread handler because the callers run on the capture thread.
        mainHandler.post(() -> message.setText(text));
    }

    private void waitForSeconds(int seconds) {
        // An interrupt is logged and ends the wait early; it is not passed on.
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewSizeChosen(final Size size, final int rotation) {
        // Runs once the preview size is known. It builds the TFLite model, registers other
        // employees' stored faces in it, allocates the frame, crop, portrait and face bitmaps, and
        // sets up the transforms they rely on.
        final float textSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
        borderedText.setTypeface(Typeface.MONOSPACE);

        tracker = new MultiBoxTracker(this);
        tracker.debug = debug;

        try {
            detector =
                    TFLiteObjectDetectionAPIModel.create(
                            getAssets(),
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED);
            // Stored rows for the employee being registered are skipped, so only other employees
            // can produce a match. Each stored posture key that appears in verificationPostures is
            // registered under the title key_EmpID followed by a space and EmpName.
            ColumnWiseResultHashMap faceData = HexFaceLandmarks.getFaceDataFromStorage(getApplicationContext());
            String[] postures = verificationPostures.toLowerCase().split(",");
            if (faceData != null && faceData.getRowCount() != 0) {
                for (int a = 0; a < faceData.getRowCount(); a++) {
                    if (!faceData.getColumnValue("EmpID", a).equalsIgnoreCase(data.getColumnValue("EmpID", 0))) {
                        try {
                            HexFaceLandmarks faceLandmark = HexFaceLandmarks.convertJsonToFaceLandmark(faceData.getColumnValue("JsonData", a));
                            for (String key : faceLandmark.map.keySet()) {
                                if (!(ArrayUtils.contains(postures, key.toLowerCase()))){
                                    continue;
                                }

                                detector.register(key + "_" + faceData.getColumnValue("EmpID", a) + " " + faceData.getColumnValue("EmpName", a), faceLandmark.map.get(key));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (final IOException e) {
            // If the model cannot be created, a toast is shown and the activity finishes.
            e.printStackTrace();
            LOGGER.e(e, "Exception initializing classifier!");
            Toast toast =
                    Toast.makeText(
                            getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }

        previewWidth = size.getWidth();
        previewHeight = size.getHeight();

        // The sensor rotation relative to the current screen orientation. It decides both the crop
        // rotation and the width and height swap below.
        sensorOrientation = rotation - getScreenOrientation();
        LOGGER.i("Camera orientation relative to screen canvas: %d", sensorOrientation);

        LOGGER.i("Initializing at size %dx%d", previewWidth, previewHeight);
        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        int targetW, targetH;
        // At 90 or 270 degrees the portrait swaps the preview dimensions. Example: a 640 by 480
        // preview at 90 gives a 480 by 640 portrait and a 240 by 320 crop.
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            targetH = previewWidth;
            targetW = previewHeight;
        }
        else {
            targetW = previewWidth;
            targetH = previewHeight;
        }
        // Face detection runs on a half-size frame, and the box is scaled back up through
        // cropToFrameTransform.
        int cropW = (int) (targetW / 2.0);
        int cropH = (int) (targetH / 2.0);

        croppedBitmap = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888);

        portraitBmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        faceBmp = Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);

        frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                        previewWidth, previewHeight,
                        cropW, cropH,
                        sensorOrientation, MAINTAIN_ASPECT);

        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);

        Matrix frameToPortraitTransform =
                ImageUtils.getTransformationMatrix(
                        previewWidth, previewHeight,
                        targetW, targetH,
                        sensorOrientation, MAINTAIN_ASPECT);


        trackingOverlay = findViewById(R.id.tracking_overlay);
        // Each overlay redraw paints the tracked boxes, plus debug output when the base class
        // reports debug mode.
        trackingOverlay.addCallback(
                new OverlayView.DrawCallback() {
                    @Override
                    public void drawCallback(final Canvas canvas) {
                        tracker.draw(canvas);
                        if (isDebug()) {
                            tracker.drawDebug(canvas);
                        }
                    }
                });

        tracker.setFrameConfiguration(previewWidth, previewHeight, sensorOrientation);
    }

    @Override
    protected void processImage() {
        // Every incoming frame advances the counter, including frames that are then skipped.
        ++timestamp;
        final long currTimestamp = timestamp;
        trackingOverlay.postInvalidate();

        // While a frame is still in detection or recognition, the new one is released and dropped.
        if (computingDetection) {
            readyForNextImage();
            return;
        }
        computingDetection = true;
        LOGGER.i("Preparing image " + currTimestamp + " for detection in bg thread.");

        // The RGB pixels are copied out before readyForNextImage is called, so later steps work
        // only from rgbFrameBitmap.
        rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);

        readyForNextImage();

        final Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

        // Rotation 0 is passed because frameToCropTransform has already rotated the crop.
        InputImage image = InputImage.fromBitmap(croppedBitmap, 0);
        faceDetector
                .process(image)
                .addOnSuccessListener(faces -> {

                    // With no face, the stability timer is reset and updateResults runs with an
                    // empty list. That clears liveFaceResult and computingDetection.
                    if (faces.isEmpty()) {
                        onFaceConfidenceCalculated(false);
                        Log.e("facesSize", faces.size() + "");
                        updateResults(currTimestamp, new LinkedList<>());
                        return;
                    }

                    // keep only the widest face
                    int width = 0;
                    Face face = null;
                    for (int a = 0; a < faces.size(); a++) {
                        Face tempFace = faces.get(a);
                        int w = tempFace.getBoundingBox().width();
                        if (w > width) {
                            face = tempFace;
                            width = w;
                        }
                    }

                    List<Face> facesList = new ArrayList<>();
                    if (face != null)
                        facesList.add(face);

                    // The widest face's angles are stored before recognition, so the capture
                    // thread's posture check always uses the latest detected frame.
                    eulerX = face.getHeadEulerAngleX();
                    eulerY = face.getHeadEulerAngleY();
                    eulerZ = face.getHeadEulerAngleZ();
                    updateEulerAngles();

                    // Recognition runs off the callback thread. addPending is read at this point
                    // and passed along.
                    runInBackground(
                            () -> {
                                onFacesDetected(currTimestamp, facesList, addPending);
                            });
                })
                .addOnFailureListener(e -> computingDetection = false);
    }

    @Override
    protected Size getDesiredPreviewFrameSize() {
        return DESIRED_PREVIEW_SIZE;
    }

    @Override
    protected void setUseNNAPI(final boolean isChecked) {
        // Detector settings are applied on the background thread that also runs recognition.
        runInBackground(() -> detector.setUseNNAPI(isChecked));
    }

    @Override
    protected void setNumThreads(final int numThreads) {
        runInBackground(() -> detector.setNumThreads(numThreads));
    }


    @Override
    protected int getLayoutId() {
        return R.layout.tfe_od_camera_connection_fragment_tracking;

    }

    /**
     * Rotates around the image centre without scaling, so the destination must have the rotated
     * source's dimensions. Example at 90 degrees, 640 by 480 into 480 by 640: corner (0, 0) moves
     * to (-320, -240), rotates to (240, -320) and lands at (480, 0). With rotation 0 it returns
     * the identity matrix.
     */
    private Matrix createTransform(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation) {

        Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            if (applyRotation % 90 != 0) {
                LOGGER.w("Rotation of %d % 90 != 0", applyRotation);
            }

            // Translate so center of image is at origin.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);

            // Rotate around origin.
            matrix.postRotate(applyRotation);
        }

        if (applyRotation != 0) {

            // Translate back from origin centered reference to destination frame.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return matrix;

    }

    private void updateResults(long currTimestamp, List<SimilarityClassifier.Recognition> mappedRecognitions) {

        // liveFaceResult survives only when exactly one face was recognised. None, or several,
        // clears it so the capture thread cannot accept the frame.
        if (mappedRecognitions.size() != 1) {
            liveFaceResult = null;
        }

        tracker.trackResults(mappedRecognitions, currTimestamp);
        trackingOverlay.postInvalidate();
        // This ends the frame pipeline, so the next camera frame may be processed.
        computingDetection = false;

        if (mappedRecognitions.size() > 0) {

            LOGGER.i("Adding results");
            SimilarityClassifier.Recognition rec = mappedRecognitions.get(0);
            // Only a result with extra data, the embedding, is published. Publishing it also ends
            // the embedding request.
            if (rec.getExtra() != null) {
                liveFaceResult = rec;
                addPending = false;
            }
        }
    }

    /**
     * For each face, the box is mapped from crop to frame to portrait, the face is scaled into the
     * 112-pixel faceBmp and recognised, and the distance to registered faces is classified. The
     * box is then mirrored for the front camera, and the result is checked against the oval.
     */
    private void onFacesDetected(long currTimestamp, List<Face> faces, boolean add) {

        // Keeps a copy of the crop for this pass.
        cropCopyBitmap = Bitmap.createBitmap(croppedBitmap);
        final Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);

        float minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;
        switch (MODE) {
            case TF_OD_API:
                minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;
                break;
        }

        final List<SimilarityClassifier.Recognition> mappedRecognitions = new LinkedList<>();

        // Note this can be done only once
        int sourceW = rgbFrameBitmap.getWidth();
        int sourceH = rgbFrameBitmap.getHeight();
        int targetW = portraitBmp.getWidth();
        int targetH = portraitBmp.getHeight();
        Matrix transform = createTransform(
                sourceW,
                sourceH,
                targetW,
                targetH,
                sensorOrientation);
        final Canvas cv = new Canvas(portraitBmp);

        // draws the original image in portrait mode.
        cv.drawBitmap(rgbFrameBitmap, transform, null);

        final Canvas cvFace = new Canvas(faceBmp);

        for (Face face : faces) {

            LOGGER.i("FACE" + face.toString());
            LOGGER.i("Running detection on face " + currTimestamp);

            final RectF boundingBox = new RectF(face.getBoundingBox());

            // maps crop coordinates to original
            cropToFrameTransform.mapRect(boundingBox);

            // maps original coordinates to portrait coordinates
            RectF faceBB = new RectF(boundingBox);
            transform.mapRect(faceBB);

            // translates portrait to origin and scales to fit input inference size
            float sx = ((float) TF_OD_API_INPUT_SIZE) / faceBB.width();
            float sy = ((float) TF_OD_API_INPUT_SIZE) / faceBB.height();
            Matrix matrix = new Matrix();
            matrix.postTranslate(-faceBB.left, -faceBB.top);
            matrix.postScale(sx, sy);


            cvFace.drawBitmap(portraitBmp, matrix, null);

            label = "";
            Float confidence = -1f;
            Integer color = Color.BLUE;
            float[][] extra = null;
            Bitmap crop = null;

            if (add) {
                try {
                    int top, left, width, height;

                    // Keeps the crop inside portraitBmp. Left and top are floored at 0, and width
                    // and height are trimmed at the right and bottom edges. Example: left 400 with
                    // width 120 on a 480-wide portrait gives width 80.
                    left = Math.max(0, (int) faceBB.left);
                    top = Math.max(0, (int) faceBB.top);
                    width = (int) faceBB.width();
                    height = (int) faceBB.height();

                    if (left + width > portraitBmp.getWidth()) {
                        width = portraitBmp.getWidth() - left;
                    }

                    if (top + height > portraitBmp.getHeight()) {
                        height = portraitBmp.getHeight() - top;
                    }

                    crop = Bitmap.createBitmap(portraitBmp,
                            left,
                            top,
                            width,
                            height
                    );
                } catch (Exception e) {
                    Log.e("error", e.toString());
                    // Any failure is rethrown as a RuntimeException on the background thread.
                    throw new RuntimeException(e);
                }
            }

            final long startTime = SystemClock.uptimeMillis();
            // The add flag is passed through. The first result supplies the embedding, the
            // distance and the title used below.
            final List<SimilarityClassifier.Recognition> resultsAux = detector.recognizeImage(faceBmp, add);
            lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;

            if (resultsAux.size() > 0) {
                SimilarityClassifier.Recognition result = resultsAux.get(0);

                extra = result.getExtra();

                float conf = result.getDistance();
                label = result.getTitle();
                // With the default threshold of 0.80, a distance of 0.6 counts as a match: the
                // stability timer starts and the box is green for id "0", gray otherwise. A
                // distance of 0.9 is yellow and 1.2 is red, and both reset the timer. If there are
                // no results, the box stays blue with confidence -1.
                if (conf < confidenceThreshold) {
                    onFaceConfidenceCalculated(true);
                    confidence = conf;
                    if (result.getId().equals("0")) {
                        color = Color.GREEN;
                    } else {
                        color = Color.GRAY;
                    }
                }else{
                    onFaceConfidenceCalculated(false);
                    confidence = -1f;
                    if (conf > 1f) {
                        color = Color.RED;
                    } else {
                        color = Color.YELLOW;
                    }
                }
            }

            // The box is still in unrotated preview coordinates. The mirror axis is therefore
            // vertical for 90 and 270 degrees and horizontal otherwise, about the preview centre.
            if (getCameraFacing() == CameraCharacteristics.LENS_FACING_FRONT) {
                Matrix flip = new Matrix();
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    flip.postScale(1, -1, previewWidth / 2.0f, previewHeight / 2.0f);
                } else {
                    flip.postScale(-1, 1, previewWidth / 2.0f, previewHeight / 2.0f);
                }
                flip.mapRect(boundingBox);

            }

            // Confidence stays at -1 unless the face matched a registered face.
            SimilarityClassifier.Recognition result = new SimilarityClassifier.Recognition(
                    "0", label, confidence, boundingBox);

            result.setColor(color);
            result.setLocation(boundingBox);
            result.setExtra(extra);
            result.setCrop(crop);
            mappedRecognitions.add(result);
            // Runs once per face, so the last face in the list sets faceInsideFrame.
            checkFaceInsideFrame(result);
        }

        updateResults(currTimestamp, mappedRecognitions);
    }

    /**
     * Accessed only inside onFaceConfidenceCalculated's UI-thread block, which serialises starts
     * and cancels of the timer.
     */
    boolean timerStarted = false;

    /**
     * A match starts a single one-shot timer that sets faceAlreadyExists after
     * minStableConfidenceDelayMillis, 1000 ms by default. Any non-match resets the flag and
     * cancels the timer. Repeated matches while the timer is pending do not restart it, and once
     * it fires the flag stays true until a non-match.
     */
    public void onFaceConfidenceCalculated(boolean result) {
        runOnUiThread(() -> {
            if (result) {
                if (!timerStarted) {
                    timerStarted = true;
                    timer = new Timer();
                    Log.e("XYZTimer", "Timer Start");
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.e("XYZTimer", "Timer Complete");
                            faceAlreadyExists = true;
                        }
                    }, minStableConfidenceDelayMillis);
                }
            } else {
                faceAlreadyExists = false;

                if (timerStarted) {
                    Log.e("XYZTimer", "Timer Cancel 1");
                    timer.cancel();
                    timer.purge();
                    timer = null;
                    timerStarted = false;
                }
            }
        });
    }

    public void checkFaceInsideFrame(SimilarityClassifier.Recognition result) {
        // Widens the oval's horizontal bounds. Example: ovalMinX 100 and ovalMaxX 500 give left
        // 60, right 540 and width 480.
        float left = ovalFaceOverlay.ovalMinX * 0.6f;
        float right = ovalFaceOverlay.ovalMaxX + (ovalFaceOverlay.ovalMinX * 0.4f);
        float width = right - left;

        float top = ovalFaceOverlay.ovalMinY;
        float bottom = ovalFaceOverlay.ovalMaxY;


        float vWidth = rectanglesView.getWidth();
        float vHeight = rectanglesView.getHeight();

        float oLeft = left / vWidth;
        float oTop = top / vHeight;
        float oWidth = (right - left) / vWidth;
        float oHeight = (bottom - top) / vHeight;

        Rectangle ovalRect = new Rectangle(oLeft, oTop, oWidth, oHeight);

        RectF location = new RectF(result.getLocation());
        // Maps the face box from frame coordinates to overlay canvas coordinates using the
        // tracker's current matrix.
        Matrix frameToCanvas = new Matrix(tracker.getFrameToCanvasMatrix());

        RectF canvasLocation = new RectF();
        frameToCanvas.mapRect(canvasLocation, location);

        float L, T, W, H;

        // W briefly holds the view width so the box can be mirrored. It is then reused for the
        // face width.
        W = rectanglesView.getWidth();

        // mirror horizontally within the view
        L = W - canvasLocation.left - canvasLocation.width();

        T = canvasLocation.top;
        W = canvasLocation.width();
        H = canvasLocation.height();

        RectF adjustedFace = new RectF(L, T, L + W, T + H);


        // Normalised to the view size only to build the debug rectangle; the containment test uses
        // pixel values.
        L = adjustedFace.left / vWidth;
        T = adjustedFace.top / vHeight;
        W = canvasLocation.width() / vWidth;
        H = canvasLocation.height() / vHeight;

        Rectangle faceRect = new Rectangle(L, T, W, H);

        float min_left = left;
        float min_top = top;
        float max_right = right;
        float max_bottom = bottom;

        // The face must lie strictly inside the widened oval and be wider than 40% of its width.
        // In the example above that means wider than 192 pixels.
        if (adjustedFace.left > min_left
                && adjustedFace.top > min_top
                && adjustedFace.right < max_right
                && adjustedFace.bottom < max_bottom
                && ((adjustedFace.right - adjustedFace.left) / width) > 0.4f) {
            faceInsideFrame = true;
        } else {
            faceInsideFrame = false;
        }

        // In debug mode the oval and face rectangles are drawn on the UI thread.
        if (debug) {
            List<Rectangle> rectangles = new ArrayList<>();
            rectangles.add(ovalRect);
            rectangles.add(faceRect);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rectanglesView.setRectangles(rectangles);
                }
            });
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int requestCode, SQLQueryResult sqr, String queries, String additionalData) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap column_data, int requestCode, SQLQueryResult sqr, String strQueriedName, String additionalData) {
        // Replies with any other request code are ignored.
        if (requestCode == REQUEST_ADD_SUBMIT) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hexProgressDialog.dismiss();
                }
            });

            // Error code 0 means the call completed. The returned command flag then decides
            // between success, which speaks and finishes, and a server message shown in an alert
            // that finishes when acknowledged.
            if (sqr.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (column_data.getCommand()) {
                            textToSpeech.speak("Face registered successfully", TextToSpeech.QUEUE_FLUSH, null);
                            FaceRegistrationActivity.this.finish();
                        } else {
                            new HexAlertDialog().getBuilder(FaceRegistrationActivity.this)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).setMessage(Html.fromHtml(column_data.getMsg("asd"))).show();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Retry shows the progress dialog again and resends the same query. Cancel
                        // finishes the activity. The dialog cannot be dismissed any other way.
                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(FaceRegistrationActivity.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hexProgressDialog.show();
                                        hexApiService.getApi().execSql(sqr);
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                        // Error code 1 shows the server error text; any other non-zero code shows
                        // the internet error text.
                        if (sqr.getErrorCode().get() == 1) {
                            alertDialog.setMessage(getString(R.string.server_error_msg));
                        } else {
                            alertDialog.setMessage(getString(R.string.internet_error_msg));
                        }
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
    }
}
