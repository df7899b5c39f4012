/*
 * Runs a camera-based face check. Each preview frame is rotated upright and ML Kit finds faces in
 * it. The widest face is scaled to 112×112 and matched by a TensorFlow Lite similarity model
 * against faces loaded from local storage, while a separate thread runs a three-stage PyTorch face
 * detector and a depth model on the same portrait bitmap to score liveness. Frame callbacks update
 * shared fields (head-angle histories, depth scores, match labels, face-size state), and a polling
 * thread reads them every 500 ms in analyzeFeed to choose a displayed and sometimes spoken prompt.
 * When a stable match, a matching posture, enough head movement and passing depth scores all hold,
 * validateUser sends a server query and OnDBResult drives the confirm and submit screens. A
 * 20-second countdown finishes the activity with result 3 if verification never succeeds.
 */
package com.valtavel.trackhr.face;

import Services.ApiService;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.gusakov.library.PulseCountDown;
import com.gusakov.library.java.interfaces.OnCountdownCompleted;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jalsanex.Box;
import jalsanex.FaceUtils;
import jalsanex.Offset;
import jalsanex.Point;

import org.apache.commons.lang3.ArrayUtils;
import org.pytorch.IValue;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

import alrolia.PhotoInformation;

/**
 * Overrides the camera base hooks onPreviewSizeChosen and processImage, and also listens for
 * database replies as an ApiService.Listener.
 */
public class FaceVerificationActivity extends CameraActivity implements ImageReader.OnImageAvailableListener, ApiService.Listener{

    /**
     * Set from the debug setting in loadConfiguration. When true, analyzeFeed shows raw readings
     * and checkFaceInsideFrame draws the oval and face rectangles.
     */
    boolean debug=false;
    /**
     * Uses fast mode with contours and classification off; processImage reads only each face's
     * bounding box and head Euler angles.
     */
    FaceDetectorOptions highAccuracyOpts =
            new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)

                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .build();


    private static final Logger LOGGER = new Logger();

    /**
     * Side of the square faceBmp that onFacesDetected scales each face into before recognition; a
     * 224-pixel-wide face box gets a horizontal scale of 112/224 = 0.5.
     */
    private static final int TF_OD_API_INPUT_SIZE = 112;
    private static final boolean TF_OD_API_IS_QUANTIZED = false;
    /**
     * Model and label assets handed to TFLiteObjectDetectionAPIModel.create in
     * onPreviewSizeChosen.
     */
    private static final String TF_OD_API_MODEL_FILE = "mobile_face_net.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelmap.txt";

    private static final Configuration.DetectorMode MODE = Configuration.DetectorMode.TF_OD_API;

    // Minimum detection confidence to track a detection.
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;

    private static final boolean MAINTAIN_ASPECT = false;

    /**
     * Requested preview size. If this 640×480 size is chosen and the relative rotation is 90 or
     * 270, onPreviewSizeChosen builds a 480×640 portrait bitmap and a 240×320 detection crop.
     */
    private static final Size DESIRED_PREVIEW_SIZE = new Size(640, 480);

    private static final boolean SAVE_PREVIEW_BITMAP = false;
    /**
     * Converted to pixels with the display density in onPreviewSizeChosen to size the bordered
     * text.
     */
    private static final float TEXT_SIZE_DIP = 10;
    TextView message;
    ImageView empImg;
    TextView faceReadings;
    TextView euler_angles;
    /**
     * Its width and height normalize the oval and face rectangles in checkFaceInsideFrame, and it
     * draws them in debug mode.
     */
    RectanglesView rectanglesView;
    /**
     * Supplies the oval boundaries that checkFaceInsideFrame compares the face width against.
     */
    FaceOverlay ovalFaceOverlay;
    OverlayView trackingOverlay;
    /**
     * Camera rotation minus screen rotation in degrees, set in onPreviewSizeChosen; a value of 90
     * or 270 swaps the portrait bitmaps' width and height.
     */
    private Integer sensorOrientation;

    /**
     * Holds the registered face embeddings. It is created in onPreviewSizeChosen, queried from
     * background frame work, and closed in onDestroy.
     */
    private SimilarityClassifier detector;

    /**
     * Frame counter incremented by processImage and passed with each result to the tracker.
     */
    private long timestamp = 0;

    /**
     * Maps the full preview frame into the half-size crop that ML Kit analyses;
     * cropToFrameTransform is its inverse.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;

    private MultiBoxTracker tracker;

    private BorderedText borderedText;

    private FaceDetector faceDetector;

    /**
     * Clears previousSound 4 s after a new prompt is spoken; it is replaced each time a new prompt
     * plays.
     */
    Timer speechTimer;
    TextToSpeech textToSpeech;


    /**
     * Allowed range of face width as a fraction of the oval width, read by checkFaceInsideFrame.
     */
    Float minFaceWidthSize,maxFaceWidthSize;

    /**
     * Full preview frame in sensor orientation, refilled from the camera bytes on each accepted
     * frame.
     */
    private Bitmap rgbFrameBitmap = null;
    /**
     * Half-size, rotated copy of the frame that ML Kit receives; its coordinates are what face
     * bounding boxes come back in.
     */
    private Bitmap croppedBitmap = null;
    private Bitmap cropCopyBitmap = null;

    /**
     * True from the moment processImage accepts a frame until updateResults or the ML Kit failure
     * listener clears it; frames that arrive meanwhile are released and skipped.
     */
    private boolean computingDetection = false;
    /**
     * Passed as the add flag to onFacesDetected and recognizeImage; when true, a crop of the face
     * is attached to the recognition.
     */
    private boolean addPending = false;

    /**
     * Reads every tunable threshold by key, each call passing a string default such as "0.80" for
     * confidenceThreshold. It runs in onCreate before the analysis and liveness threads start,
     * because both read these fields on every pass.
     */
    public void loadConfiguration()
    {
        minDaviationX = Configuration.getConfigFloat(getApplicationContext(),"minDaviationX","2");
        minDaviationY = Configuration.getConfigFloat(getApplicationContext(),"minDaviationY","2");
        minDepthScore = Configuration.getConfigFloat(getApplicationContext(),"minDepthScore","0.27");
        confidenceThreshold = Configuration.getConfigFloat(getApplicationContext(),"confidenceThreshold","0.80");
        depthScoreMatchCount= Configuration.getConfigInt(getApplicationContext(),"depthScoreMatchCount","2");
        minLuminance =  Configuration.getConfigFloat(getApplicationContext(),"minLuminance","50");
        minStableConfidenceDelayMillis=  Configuration.getConfigInt(getApplicationContext(),"minStableConfidenceDelayMillis","1000");
        verificationPostures=  Configuration.getConfig(getApplicationContext(),"verificationPostures","F,U,D,L,R"); //F or F,U,D,L,R etc
        maxEulerZ= Configuration.getConfigInt(getApplicationContext(),"maxEulerZ","25");
        minFaceWidthSize=Configuration.getConfigFloat(getApplicationContext(),"minFaceWidthSize","0.7");
        maxFaceWidthSize=Configuration.getConfigFloat(getApplicationContext(),"maxFaceWidthSize","1.2");
        debug=Configuration.getConfig(getApplicationContext(),"debug","0").equalsIgnoreCase("1");

        minEulerX=Configuration.getConfigFloat(getApplicationContext(),"registration_minEulerX","10");
        maxEulerX=Configuration.getConfigFloat(getApplicationContext(),"registration_maxEulerX","30");
        minEulerY=Configuration.getConfigFloat(getApplicationContext(),"registration_minEulerY","15");
        maxEulerY=Configuration.getConfigFloat(getApplicationContext(),"registration_maxEulerY","30");
        frontMaxEulerX=Configuration.getConfigFloat(getApplicationContext(),"registration_frontMaxEulerX","10");
        frontMaxEulerY=Configuration.getConfigFloat(getApplicationContext(),"registration_frontMaxEulerY","15");
        // When set to "1", analyzeFeed skips matching and validates a fixed label straight away.
        demoBypass=Configuration.getConfig(getApplicationContext(),"demoBypass","0").equalsIgnoreCase("1");


        // Joins the settings in this fixed order for the second line of the debug readings in
        // analyzeFeed.
        configurationTxt=minDaviationX+","+minDaviationY+","+minDepthScore+","+confidenceThreshold+","+minLuminance+","+depthScoreMatchCount+","+minStableConfidenceDelayMillis+","+maxEulerZ+","+verificationPostures+","+minEulerX+","+maxEulerX+","+minEulerY+","+maxEulerY+","+frontMaxEulerX+","+frontMaxEulerY;

    }
    /**
     * Minimum standard deviation of the head X and Y angle histories. analyzeFeed needs either one
     * above its limit before it accepts a match, so a face held perfectly still is asked to move.
     */
    Float minDaviationX, minDaviationY;
    /**
     * Each of the last depthScoreMatchCount depth samples must be strictly above this value in
     * isValid. It also sets the green or red colour of the debug depth text.
     */
    Float minDepthScore;
    /**
     * Highest embedding distance that onFacesDetected counts as a good match; a lower distance
     * means a closer face.
     */
    Float confidenceThreshold;
    /**
     * Per-pixel luma below which isImageDark counts a pixel as dark.
     */
    Float minLuminance;
    /**
     * Allowed head roll in degrees on either side of zero; beyond it analyzeFeed asks the user to
     * keep the face straight.
     */
    int  maxEulerZ;
    /**
     * How long, in ms, good matches to the same employee must keep coming before validFace is set.
     */
    int minStableConfidenceDelayMillis;
    /**
     * Number of most recent depth scores that isValid checks.
     */
    int depthScoreMatchCount;
    String verificationPostures;
    String configurationTxt="";


     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Fullscreen flags hide the status bar so the camera view and oval fill the screen.
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        message=findViewById(R.id.msg);
        empImg=findViewById(R.id.empImg);
        faceReadings=findViewById(R.id.face_readings);
        euler_angles=findViewById(R.id.euler_angles);
        rectanglesView=findViewById(R.id.rectanglesView);
        ovalFaceOverlay=findViewById(R.id.ovalFaceOverlay);
        camera=findViewById(R.id.container);
        alert=findViewById(R.id.alert);
        alert_msg=findViewById(R.id.alert_msg);
        pulseCountDown=findViewById(R.id.pulseCountDown);
        yes=findViewById(R.id.btn_yes);
        no=findViewById(R.id.btn_no);
        ok=findViewById(R.id.btn_ok);

        verify_pulseCountDown=findViewById(R.id.countdown_text);
        alert.setVisibility(View.GONE);
        // Settings must be loaded before the threads below read thresholds such as minDepthScore.
        loadConfiguration();
        // The activity is both the context and the listener, so query replies arrive in
        // OnDBResult.
        hexApiService=new ApiService(FaceVerificationActivity.this,FaceVerificationActivity.this);

        ovalFaceOverlay.hide=true;
        ovalFaceOverlay.invalidate();
        // The language is set to UK English only when the engine initialised without error;
        // textToSpeechAudio and OnDBResult speak through this engine.
        textToSpeech=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if(i!=TextToSpeech.ERROR)
                {
                    textToSpeech.setLanguage(Locale.UK);
                }
            }
        });


        // Shows 20 at once; startCountdown is posted 100 ms later through the view, so the
        // CountDownTimer is created on the UI thread.
        verify_pulseCountDown.setText("20");
        verify_pulseCountDown.postDelayed(this::startCountdown, 100);
        try {
            // Module.load takes a file path, so each asset is first resolved to a path on the
            // device.
            p_net =  org.pytorch.Module.load(FaceUtils.assetFilePath(this, "p_net.pt"));
            r_net =  org.pytorch.Module.load(FaceUtils.assetFilePath(this, "r_net.pt"));
            o_net =  org.pytorch.Module.load(FaceUtils.assetFilePath(this, "o_net.pt"));
            module_live =  org.pytorch.Module.load(FaceUtils.assetFilePath(this, "p1_mobile.ptl"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The client is built from highAccuracyOpts despite the fast performance mode set there.
        faceDetector = FaceDetection.getClient(highAccuracyOpts);
        // Periodically evaluates the latest readings and drives the verification flow
        Thread analysisThread=new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps 2 s, then 500 ms per loop, so the first analysis runs about 2.5 s after
                // creation.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Stops when the activity is finishing or after analyzeFeed has set faceVerified.
                while (!isFinishing()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }


                    analyzeFeed();

                    // Checked after analyzeFeed so that the call which verified the face has
                    // already posted its UI update before the loop ends.
                    if (faceVerified) {

                        break;
                    }
                }
            }
        });
        analysisThread.start();


        // Periodically checks the light level and runs the liveness (depth) model
        Thread livenessThread=new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs every 500 ms until the activity finishes. Until onPreviewSizeChosen creates
                // portraitBmp the calls below throw; the catch absorbs that and the loop tries
                // again.
                while (!isFinishing()) {
                        try{
                            Thread.sleep(500);
                            // Reads portraitBmp while frame processing may be redrawing it in
                            // onFacesDetected; the result feeds the low-light message in
                            // analyzeFeed.
                            isImageDark=isImageDark(portraitBmp);
                            // onDestroy releases the networks under the same lock
                            synchronized (FaceVerificationActivity.this) {
                                // livelinessRunning skips a pass while detect is still marked
                                // running, and isDestroyed is checked under the lock before the
                                // networks are used.
                                if(!livelinessRunning && !isDestroyed()) {

                                    List<Box> boxes = detect(portraitBmp);

                                    // With no face boxes, detect never calls is_live, so -2 marks
                                    // the score as missing. The value is below the default
                                    // minDepthScore of 0.27, so isValid rejects any window that
                                    // contains it.
                                    if (boxes.size() == 0) {
                                        depth_score = -2;
                                    }


                                    // Debug text only: green above minDepthScore and red
                                    // otherwise, displayed by analyzeFeed.
                                    if (depth_score > minDepthScore) {
                                        depthScoreTxt = "<font color=\"#00FF00\">" + depth_score + "</font>";
                                    } else {
                                        depthScoreTxt = "<font color=\"#FF0000\">" + depth_score + "</font>";
                                    }
                                }
                            }
                        }catch (Exception e){
                            // Clears the flag that detect sets, so one failed pass does not block
                            // later passes.
                            livelinessRunning=false;
                        }

                }


            }
        });
        livenessThread.start();


    }

    /**
     * Counts down 21 s in 1 s ticks. The first tick can report 21 seconds left, which the check
     * below shows as 20.
     */
    private void startCountdown() {
        countDownTimer = new CountDownTimer(21000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                // Handle the verification


                 if(faceVerified){
                     // Once verification succeeds the timer is cancelled and its label hidden, so
                     // onFinish does not set result 3.
                     countDownTimer.cancel();
                     verify_pulseCountDown.setVisibility(View.GONE);
                 }

                    if(seconds > 20){
                        verify_pulseCountDown.setText("20");
                    }else{
                        verify_pulseCountDown.setText(String.valueOf(seconds));
                    }
            }

            @Override
            public void onFinish() {
                // Returned to the caller when the countdown runs out; validateUser sets result 1
                // instead.
                setResult(3);
                finish();
            }

        }.start();
    }


    private CountDownTimer countDownTimer;
    TextView verify_pulseCountDown;

    /**
     * portraitBmp is an upright copy of the latest frame, drawn in onFacesDetected and read by the
     * liveness thread. faceBmp is the 112×112 face input to the recognizer.
     */
    private Bitmap portraitBmp=null,faceBmp=null;
    /**
     * Set by analyzeFeed when every check passes, or by the demo bypass. It ends the analysis loop
     * and stops the countdown.
     */
    boolean faceVerified;
    /**
     * Latest low-light result, written by the liveness thread and read by analyzeFeed.
     */
    boolean isImageDark;
    float avgLuminance;
    /**
     * Computes each pixel's luma with the standard 0.299/0.587/0.114 weights and reports dark when
     * the count of dark pixels reaches 45% of the bitmap's area. For example, pixel (200,100,50)
     * gives 59.8 + 58.7 + 5.7 = 124.2, which is not dark at the default minLuminance of 50. A
     * 480×640 frame needs 138,240 dark pixels. The mean luma is kept in avgLuminance for the debug
     * readout.
     */
    public boolean isImageDark(Bitmap bitmap) {
        float threshold = bitmap.getWidth() * bitmap.getHeight() * 0.45f;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width];

        float totalLuminance = 0;
        int pixelCount = 0;
        int darkPixelCount = 0;

        for (int y = 0; y < height - 1; y++) {
            // Reads one row at a time into a buffer the width of the image, instead of copying the
            // whole bitmap at once.
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = pixels[x];
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                float luminance = red * 0.299f + green * 0.587f + blue * 0.114f;
                totalLuminance += luminance;
                pixelCount++;
                if(luminance<minLuminance){
                    darkPixelCount++;
                }
            }
        }
        avgLuminance=totalLuminance / pixelCount;
        return darkPixelCount >=threshold ;
    }

    /**
     * Returns true only when the list holds at least depthScoreMatchCount entries and each of the
     * last that many is strictly above minDepthScore. With a count of 2 and a threshold of 0.27,
     * [0.1, 0.3, 0.35] passes on its last two values, while [0.3, 0.25] fails.
     */
    public boolean isValid(ArrayList<Float> list) {
        int size = list.size();
        if (size < depthScoreMatchCount) {
            return false; // Array size is smaller than depthScoreMatchCount
        }
        for (int i = size - depthScoreMatchCount; i < size; i++) {
            if (list.get(i) <= minDepthScore) {
                return false; // Condition failed
            }
        }
        return true; // Condition passed
    }

    boolean demoBypass;
    /**
     * Called every 500 ms from the analysis thread. It refreshes the posture from the latest
     * angles, then picks one message through a priority chain: multiple faces, low light, no face,
     * distance from the oval, head roll, match state. Only a face that is in range, upright,
     * stably matched, has moved enough, faces the stored posture and has passing recent depth
     * scores sets faceVerified and triggers validateUser. The message and debug readings are
     * posted to the UI thread at the end.
     */
    public void analyzeFeed(){
        findFacePosture();
        // playAudio starts true and is cleared on every branch except "Come closer", "Move away ",
        // "Look straight" and "Move your face slightly", so only those four prompts are spoken.
        boolean playAudio = true;
        String currentMessage = "";



        // The bypass validates a fixed label whose second colon-separated field becomes the
        // employee id, then continues through the normal checks below.
        if(demoBypass){
            this.validFaceLabel="abc:20";
            validateUser();
            faceVerified=true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    message.setText("");
                }
            });

        }

        // Conditions are tested in priority order, so with two faces in a dark room only the
        // multiple-faces message appears.
        if(faceCount>1){
            playAudio = false;
            currentMessage = currentMessage + "Multiple faces in Frame!";
        } else if(isImageDark){
            playAudio = false;
            currentMessage =  currentMessage + "Low light detected!";
        }  else if(faceCount==0){
            currentMessage =  currentMessage + "No faces detected!";
            playAudio=false;
        }else{

            // faceInsideFrame comes from checkFaceInsideFrame: 0 when the face is narrower than
            // minFaceWidthSize of the oval, -1 when it is wider than maxFaceWidthSize.
            if(faceInsideFrame==0){
                currentMessage =  currentMessage + "Come closer";
            }else if(faceInsideFrame==-1){
                currentMessage =  currentMessage + "Move away ";

            }else{

                // Only the newest roll angle is checked. With maxEulerZ 25, a roll of 30 or -30
                // degrees asks to keep the face straight, while exactly 25 passes.
                if(z.size()!=0 && z.get(z.size()-1)>maxEulerZ) {
                    playAudio = false;
                    currentMessage = "Keep face stright";
                }else if(z.size()!=0 && z.get(z.size()-1)<(0-maxEulerZ)){
                    playAudio = false;
                    currentMessage = "Keep face stright";
                }else if(validFace){
                    // At least one angle history must vary enough. For example, X angles [0, 2, 4]
                    // have a deviation of about 1.63, below a limit of 2, so the Y history would
                    // have to supply the movement.
                    if(standardDevX > minDaviationX || standardDevY>minDaviationY) {
                        // validFaceLabel has the form "posture:EmpID:EmpName". Its first field
                        // must equal the first letter of the current posture (with the default
                        // keys, "L" while looking Left), unless the face is looking Front.
                        if(validFaceLabel.split(":")[0].equalsIgnoreCase(String.valueOf(posture.charAt(0))) || posture.equalsIgnoreCase("Front")) {
                            // Checks the newest depth scores, which processImage appends on every
                            // frame that has a face.
                            if(isValid(depthScore)){
                                faceVerified = true;
                                validateUser();
                            }else {
                                currentMessage = "Hold still!";
                            }
                            playAudio = false;
                        }else{
                            currentMessage = "Look straight";
                        }

                    }else {
                        currentMessage = "Move your face slightly";
                    }
                }else{
                    playAudio = false;
                    currentMessage = currentMessage + "Finding match...";
                }
            }
        }

        // Copied into final locals because the UI-thread runnable captures them.
        final boolean finalPlayAudio = playAudio;
        final String finalMsg = currentMessage;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The debug view joins the deviations, coloured depth text, invalid and timer
                // counters, darkness flag, mean luma, frame state and settings string;
                // Html.fromHtml renders the colour tags.
                if(debug) {
                    faceReadings.setText(Html.fromHtml(daviationTxt+":"+depthScoreTxt+":"+String.valueOf(faceInvalidCount)+":"+timerStartCount+":"+timerCancelCount+":"+String.valueOf(isImageDark)+":"+String.valueOf(avgLuminance)+":"+String.valueOf(faceInsideFrame)+"<br>"+configurationTxt));
                    // Guarded because the angle lists stay empty until the first face is detected;
                    // x, y and z always grow together.
                    if(x.size()>0) {
                        euler_angles.setText(Html.fromHtml(String.valueOf(x.get(x.size() - 1)) + "<br>" + String.valueOf(y.get(y.size() - 1)) + "<br>" + String.valueOf(z.get(z.size() - 1)) + "<br>Valid face " + String.valueOf(validFace) + "<br>Looking " + posture));
                    }
                }else{
                    faceReadings.setText("");
                    euler_angles.setText("");
                }
                // textToSpeechAudio skips a prompt identical to the last one, so repeating the
                // same message every 500 ms does not restart the speech.
                if(finalPlayAudio)
                    textToSpeechAudio(finalMsg);
                message.setText(finalMsg);
            }
        });







    }

    /**
     * Pitch, yaw and roll of the widest face in the latest frame, set in processImage and compared
     * by compareFacePosture.
     */
    float eulerX,eulerY,eulerZ;
    /**
     * Angle limits in degrees; loadConfiguration overwrites them, so these initial values apply
     * only until it runs.
     */
    Float minEulerX= 10f;
    Float maxEulerX= 30f;
    Float minEulerY= 15f;
    Float maxEulerY= 30f;
    Float frontMaxEulerX= 10f;
    Float frontMaxEulerY= 15f;
    /**
     * Checks the latest angles against one posture using strict bounds. FRONT keeps X within
     * ±frontMaxEulerX and Y within ±frontMaxEulerY. LEFT and RIGHT need Y between minEulerY and
     * maxEulerY (positive for LEFT, negative for RIGHT) with X near zero. UP and DOWN need X in
     * that band with Y near zero. With the defaults, X=5, Y=20 matches LEFT, while Y of exactly 15
     * matches nothing because no bound is inclusive.
     */
    public boolean compareFacePosture(FaceRegistrationActivity.Posture currentPos) {
        boolean match = false;
        if (currentPos == FaceRegistrationActivity.Posture.FRONT) {
            match = eulerX < frontMaxEulerX  && eulerX > (0-frontMaxEulerX) && eulerY<frontMaxEulerY && eulerY>(0-frontMaxEulerY);
        } else if (currentPos == FaceRegistrationActivity.Posture.RIGHT) {
            match = eulerX < frontMaxEulerX  && eulerX > (0-frontMaxEulerX) && eulerY < (0-minEulerY) && eulerY > (0-maxEulerY);
        } else if (currentPos == FaceRegistrationActivity.Posture.LEFT) {
            match = eulerX < frontMaxEulerX  && eulerX > (0-frontMaxEulerX) && eulerY > (minEulerY) && eulerY < maxEulerY;
        } else if (currentPos == FaceRegistrationActivity.Posture.UP) {
            match = eulerY < frontMaxEulerY  && eulerY > (0-frontMaxEulerY) && eulerX > minEulerX && eulerX<maxEulerX;
        } else if (currentPos == FaceRegistrationActivity.Posture.DOWN) {
            match = eulerY < frontMaxEulerY  && eulerY > (0-frontMaxEulerY) && eulerX < (0-minEulerX) && eulerX > (0-maxEulerX);
        }
        return match;
    }


    String posture;
    /**
     * Tests postures in a fixed order and keeps the first match; with the default limits the
     * ranges do not overlap. No match gives "NA", whose first letter matches none of the default
     * posture keys in analyzeFeed.
     */
    public  void findFacePosture(){
        if(compareFacePosture(FaceRegistrationActivity.Posture.FRONT))
            posture="Front";
        else if(compareFacePosture(FaceRegistrationActivity.Posture.LEFT))
            posture="Left";
        else if(compareFacePosture(FaceRegistrationActivity.Posture.RIGHT))
            posture="Right";
        else if(compareFacePosture(FaceRegistrationActivity.Posture.UP))
            posture="Up";
        else if(compareFacePosture(FaceRegistrationActivity.Posture.DOWN))
            posture="Down";
        else posture="NA";
    }


    /**
     * Last spoken text; "-1" means nothing has been spoken in the last 4 s, so any prompt may
     * play.
     */
    String previousSound="-1";
    /**
     * Speaks a message only when it differs, ignoring case, from the last one, flushing any speech
     * in progress. Each new message restarts the 4-second timer that clears previousSound, so an
     * unchanged prompt is spoken about every 4 s rather than every 500 ms.
     */
    private void textToSpeechAudio(String msg){

        if(!previousSound.equalsIgnoreCase(msg)){
            textToSpeech.speak(msg,TextToSpeech.QUEUE_FLUSH, null, null);
            previousSound=msg;
            if(speechTimer!=null)
                speechTimer.cancel();
            speechTimer=new Timer();
            // Allows the same message to be spoken again after a pause
            speechTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    previousSound="-1";
                }
            },4000);
        }

    }
    /**
     * Request codes that OnDBResult compares to tell a validation reply from a submission reply.
     */
    int REQUEST_VALIDATE_USER= Information.getUniqueID();
    int REQUEST_SUBMIT_USER= Information.getUniqueID();

    /**
     * Created on the UI thread by validateUser and submitData and dismissed in OnDBResult; the
     * Retry buttons show it again.
     */
    HexProgressDialog hexProgressDialog;
    /**
     * Sets result 1 before the request is made. It takes the employee id from the second colon
     * field of validFaceLabel ("F:E7:Name" gives "E7") and runs the validation procedure for the
     * current AMID. The reply arrives in OnDBResult under REQUEST_VALIDATE_USER.
     */
    private void validateUser(){
        setResult(1);
        String empId= validFaceLabel.split(":")[1];
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hexProgressDialog= new HexProgressDialog(FaceVerificationActivity.this);
                hexProgressDialog.setMessage("Validating face...");
                hexProgressDialog.show();
            }
        });
        String query= SqlString.format("HRFacePlugin_Droid_Proc_Verified_Validation  @AMID='%s',@EmpID='%s'",UserInformation.getAMID(getApplicationContext()),empId);
        // The employee id goes with the request code; OnDBResult's empId parameter is the value it
        // uses for the photo holder and for submitData.
        hexApiService.getApi().execSql(query,REQUEST_VALIDATE_USER,empId,"",false,true);

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int requestCode, SQLQueryResult sqr, String queries, String additionalData) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Population standard deviation, dividing by n rather than n-1. For [1, 2, 3] the mean is 2,
     * the squared differences sum to 2, and sqrt(2/3) ≈ 0.816. processImage calls it with all
     * values collected since the activity started.
     */
    public static double calculateStandardDeviation(ArrayList<Float> array)
    {
        // get the sum of array
        float sum = 0.0f;
        for (float i : array) {
            sum += i;
        }

        // get the mean of array
        int length = array.size();
        float mean = sum / length;

        // calculate the standard deviation
        float standardDeviation = 0.0f;
        for (float num: array) {
            standardDeviation += Math.pow(num - mean, 2);
        }

        return Math.sqrt(standardDeviation/length);
    }

    /**
     * Deletes a file, or a directory after deleting its children recursively. It stops and returns
     * false at the first child that cannot be deleted, and returns false for null or for a path
     * that is neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list(); for (int i = 0; i < children.length; i++)
            { boolean success = deleteDir(new File(dir, children[i])); if (!success)
            { return false; } } return dir.delete(); } else if(dir!= null && dir.isFile())
        { return dir.delete(); } else { return false; }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        synchronized (this) {
            p_net.destroy();
            r_net.destroy();
            o_net.destroy();
            module_live.destroy();
        }
        if (detector != null)
            detector.close();
        if (trackingOverlay != null)
            trackingOverlay.destroyDrawingCache();
        // Releases the speech engine created in onCreate.
        textToSpeech.shutdown();

    }


    @Override
    public void onPreviewSizeChosen(final Size size, final int rotation) {
        final float textSizePx =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
        borderedText.setTypeface(Typeface.MONOSPACE);

        tracker = new MultiBoxTracker(this);
        tracker.debug=debug;

        try {
            detector =
                    TFLiteObjectDetectionAPIModel.create(
                            getAssets(),
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED);
            // Registers the stored faces for the configured postures
            ColumnWiseResultHashMap faces= HexFaceLandmarks.getFaceDataFromStorage(getApplicationContext());
            // Lowercased posture keys: "F,U,D,L,R" becomes ["f","u","d","l","r"], and a stored key
            // is registered only if it appears in this list.
            String[] postures=verificationPostures.toLowerCase().split(",");
            if(faces!=null && faces.getRowCount()!=0) {
                for (int row = 0; row < faces.getRowCount(); row++) {
                    try {
                        HexFaceLandmarks hexFaceLandmarks = HexFaceLandmarks.convertJsonToFaceLandmark(faces.getColumnValue("JsonData", row));
                        Set<String> keys = hexFaceLandmarks.map.keySet();
                        for (String key : keys) {
                            // Each selected entry is registered as "key:EmpID:EmpName", the label
                            // format that analyzeFeed, validateUser and onFaceConfidenceCalculated
                            // split on ":".
                            if (ArrayUtils.contains(postures, key.toLowerCase()))
                                detector.register(key + ":" + faces.getColumnValue("EmpID", row) + ":" + faces.getColumnValue("EmpName", row), hexFaceLandmarks.map.get(key));
                        }
                    } catch (Exception e) {
                        // A row that fails to parse or register is logged and skipped, so the
                        // remaining employees still load.
                        e.printStackTrace();
                    }
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
            LOGGER.e(e, "Exception initializing classifier!");
            // Without a classifier no face can be matched, so the user is told and the activity is
            // finished.
            Toast toast =
                    Toast.makeText(
                            getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }


        previewWidth = size.getWidth();
        previewHeight = size.getHeight();

        // Relative rotation between sensor and screen; for example, a rotation of 90 with screen
        // orientation 0 gives 90.
        sensorOrientation = rotation - getScreenOrientation();
        LOGGER.i("Camera orientation relative to screen canvas: %d", sensorOrientation);

        LOGGER.i("Initializing at size %dx%d", previewWidth, previewHeight);
        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

        int targetW, targetH;
        // At 90 or 270 the portrait target swaps axes, so a 640×480 preview yields a 480×640
        // target.
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            targetH = previewWidth;
            targetW = previewHeight;
        }
        else {
            targetW = previewWidth;
            targetH = previewHeight;
        }
        // The ML Kit crop is half the target on each side, for example 240×320.
        int cW = (int) (targetW / 2.0);
        int cH = (int) (targetH / 2.0);

        croppedBitmap = Bitmap.createBitmap(cW, cH, Bitmap.Config.ARGB_8888);

        portraitBmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        // Reused for every face; onFacesDetected draws over it before each recognition.
        faceBmp = Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);

        // Maps the full preview into the half-size crop, passing the sensor rotation; processImage
        // then gives ML Kit a rotation of 0 for this crop.
        frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                        previewWidth, previewHeight,
                        cW, cH,
                        sensorOrientation, MAINTAIN_ASPECT);

        // Inverse used in onFacesDetected to map ML Kit boxes from crop coordinates back to
        // preview coordinates.
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);

        trackingOverlay = findViewById(R.id.tracking_overlay);
        trackingOverlay.addCallback(
                new OverlayView.DrawCallback() {
                    @Override
                    public void drawCallback(final Canvas canvas) {
                        // The tracker paints the latest recognitions on every overlay redraw, with
                        // extra debug drawing when the base class reports debug mode.
                        tracker.draw(canvas);
                        if (isDebug()) {
                            tracker.drawDebug(canvas);
                        }
                    }
                });

        // Gives the tracker the preview size and rotation so it can map frame coordinates onto the
        // overlay canvas, which checkFaceInsideFrame also uses.
        tracker.setFrameConfiguration(previewWidth, previewHeight, sensorOrientation);
    }



    @Override
    protected void processImage() {
        ++timestamp;
        trackingOverlay.postInvalidate();


        final long currTimestamp = timestamp;
        if (computingDetection) {
            // Releasing the buffer lets the camera deliver new frames even though this one is
            // skipped.
            readyForNextImage();
            return;
        }
        computingDetection = true;
        LOGGER.i("Preparing image " + currTimestamp + " for detection in bg thread.");
        rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);

        // Called only after the bytes are copied into rgbFrameBitmap, because the buffer may be
        // refilled with the next frame afterwards.
        readyForNextImage();

        final Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

        InputImage image = InputImage.fromBitmap(croppedBitmap, 0);
        faceDetector
                .process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(List<Face> faces) {
                        // faceCount drives the multiple-faces and no-face messages in analyzeFeed.
                        faceCount = faces.size();
                        if (faces.size() == 0) {
                            // An empty result still goes through updateResults, so
                            // computingDetection is cleared and the tracker receives an empty
                            // list.
                            updateResults(currTimestamp, new LinkedList<>());
                            return;
                        }

                        int largestBoundingBox = 0;
                        Face largestFace = null;

                        // only the widest face is processed further
                        for (int i = 0; i < faces.size(); i++) {
                            Face face = faces.get(i);
                            int width = face.getBoundingBox().width();
                            if (width > largestBoundingBox) {
                                largestFace = face;
                                largestBoundingBox = width;
                            }
                        }

                        List<Face> facesList = new ArrayList<>();
                        if (largestFace != null)
                            facesList.add(largestFace);
                        // The angle and depth histories are appended together on each frame with a
                        // face, so x, y, z and depthScore keep equal lengths; depth_score is
                        // whatever the liveness thread produced last.
                        x.add(largestFace.getHeadEulerAngleX());
                        y.add(largestFace.getHeadEulerAngleY());
                        z.add(largestFace.getHeadEulerAngleZ());
                        depthScore.add(depth_score);


                        // Deviations cover every angle recorded since the activity started, as
                        // these lists are only ever appended to.
                        standardDevX= (float) calculateStandardDeviation(x);
                        standardDevY= (float) calculateStandardDeviation(y);
                        standardDevZ= (float) calculateStandardDeviation(z);
                        daviationTxt=standardDevX+","+standardDevY+","+standardDevZ;

                        depthstandardDevZ= (float) calculateStandardDeviation(depthScore);


                        // The current posture uses this frame's angles, while the deviations above
                        // use the whole history.
                        eulerX=largestFace.getHeadEulerAngleX();
                        eulerY=largestFace.getHeadEulerAngleY();
                        eulerZ=largestFace.getHeadEulerAngleZ();


                        // Recognition runs on the base class's background handler with a list
                        // holding only the widest face.
                        runInBackground(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        onFacesDetected(currTimestamp, facesList, addPending);
                                    }
                                });
                    }
                })
                .addOnFailureListener(e -> computingDetection = false);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.tfe_od_camera_connection_fragment_tracking;
    }

    @Override
    protected Size getDesiredPreviewFrameSize() {
        return DESIRED_PREVIEW_SIZE;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void setUseNNAPI(final boolean isChecked) {
        runInBackground(() -> detector.setUseNNAPI(isChecked));
    }

    @Override
    protected void setNumThreads(final int numThreads) {
        runInBackground(() -> detector.setNumThreads(numThreads));
    }



    /**
     * Rotates a source-sized frame about its centre and re-centres it in the destination. For
     * 640×480 rotated 90 into 480×640, the top-left (0,0) moves to (-320,-240), rotates to
     * (240,-320) and shifts to (480,0). No scaling is applied, and with a rotation of 0 the matrix
     * stays the identity.
     */
    private Matrix createTransform(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation) {

        final Matrix matrix = new Matrix();

        if (applyRotation != 0) {
            // A rotation that is not a multiple of 90 is only logged; the matrix still rotates by
            // that angle.
            if (applyRotation % 90 != 0) {
                LOGGER.w("Rotation of %d % 90 != 0", applyRotation);
            }

            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }

        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return matrix;
    }

    /**
     * Hands recognitions to the tracker, redraws the overlay and clears computingDetection, which
     * lets processImage accept the next frame. If the first recognition carries extra data, it is
     * registered with the classifier under a fixed title.
     */
    private void updateResults(long currTimestamp, final List<SimilarityClassifier.Recognition> mappedRecognitions) {

        tracker.trackResults(mappedRecognitions, currTimestamp);
        trackingOverlay.postInvalidate();
        computingDetection = false;

        if (mappedRecognitions.size() > 0) {
            LOGGER.i("Adding results");
            SimilarityClassifier.Recognition rec = mappedRecognitions.get(0);
            if (rec.getExtra() != null) {
                detector.register("bbbbbbb", rec);
            }
        }

    }

    /**
     * Draws the current frame upright into portraitBmp. For each face it maps the ML Kit box from
     * crop to preview to portrait coordinates, scales that region into faceBmp and asks the
     * classifier for the closest registered face. The distance decides the box colour and whether
     * onFaceConfidenceCalculated gets a good match. The box is mirrored for a front camera,
     * wrapped in a Recognition, checked against the oval and passed to updateResults.
     */
    private void onFacesDetected(long currTimestamp, List<Face> faces, boolean add) {

        cropCopyBitmap = Bitmap.createBitmap(croppedBitmap);
        final Canvas canvas = new Canvas(cropCopyBitmap);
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

        final List<SimilarityClassifier.Recognition> mappedRecognitions =
                new LinkedList<SimilarityClassifier.Recognition>();


        int sourceW = rgbFrameBitmap.getWidth();
        int sourceH = rgbFrameBitmap.getHeight();
        int targetW = portraitBmp.getWidth();
        int targetH = portraitBmp.getHeight();
        Matrix transform = createTransform(
                sourceW, sourceH,
                targetW, targetH,
                sensorOrientation);
        // portraitBmp is shared with the liveness thread, which reads it between frames.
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
            // Translating first puts the face's top-left at the origin, so the scale fits exactly
            // that box; a 224×280 box gets scales 0.5 and 0.4.
            matrix.postTranslate(-faceBB.left, -faceBB.top);
            matrix.postScale(sx, sy);

            // faceBmp is overwritten for each face, so each recognition sees only the face just
            // drawn.
            cvFace.drawBitmap(portraitBmp, matrix, null);

            Integer color = Color.BLUE;
            float distance = -1f;

            float confidence = -1f;
            float[][] extra = null;
            Bitmap crop = null;
            // The portrait crop is cut only when add is set; otherwise the recognition carries no
            // crop.
            if (add) {
                crop = Bitmap.createBitmap(portraitBmp,
                        (int) faceBB.left,
                        (int) faceBB.top,
                        (int) faceBB.width(),
                        (int) faceBB.height());
            }

            final long startTime = SystemClock.uptimeMillis();
            // Returns the closest registered faces for faceBmp; only the first result is read
            // below.
            final List<SimilarityClassifier.Recognition> resultsAux = detector.recognizeImage(faceBmp, add);

            Log.e("facebmp", faceBmp + "");
            if (resultsAux.size() > 0) {

                SimilarityClassifier.Recognition result = resultsAux.get(0);

                extra = result.getExtra();
                distance = result.getDistance();

                // confidence starts as the distance and is reset to -1 when the match is not close
                // enough.
                confidence = distance;
                // label keeps the previous title when the classifier returns nothing.
                // onFaceConfidenceCalculated reads it later on the UI thread.
                label = result.getTitle();
                // With a threshold of 0.80: distance 0.5 with id "0" gives green and a good match;
                // 0.5 with another id gives grey; 0.9 gives yellow and 1.3 red. Every case but the
                // first reports a bad match.
                if (distance < confidenceThreshold) {
                    if (result.getId().equals("0")) {

                        color = Color.GREEN;
                        onFaceConfidenceCalculated(true);
                    } else {

                        color = Color.GRAY;

                        onFaceConfidenceCalculated(false);
                    }
                } else {
                    if (distance > 1.0f) {

                        color = Color.RED;
                    } else {

                        color = Color.YELLOW;
                    }
                    onFaceConfidenceCalculated(false);
                    confidence = -1f;
                }
            }

            if (getCameraFacing() == CameraCharacteristics.LENS_FACING_FRONT) {

                // camera is frontal so the image is flipped horizontally
                // flips horizontally
                Matrix flip = new Matrix();
                // The box is still in preview coordinates, where the screen's horizontal axis is
                // the preview's vertical one at 90 or 270, so the flip is vertical there and
                // horizontal otherwise.
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    flip.postScale(1, -1, previewWidth / 2.0f, previewHeight / 2.0f);
                } else {
                    flip.postScale(-1, 1, previewWidth / 2.0f, previewHeight / 2.0f);
                }
                flip.mapRect(boundingBox);

            }

            // Each displayed recognition gets id "0" with the matched title, and the confidence
            // set above.
            final SimilarityClassifier.Recognition result = new SimilarityClassifier.Recognition(
                    "0", label, confidence, boundingBox);

            result.setColor(color);
            result.setLocation(boundingBox);
            result.setExtra(extra);
            result.setCrop(crop);
            mappedRecognitions.add(result);

            // Measured on every face, so faceInsideFrame reflects the last face in the list;
            // processImage passes only the widest.
            checkFaceInsideFrame(result);
        }

        updateResults(currTimestamp, mappedRecognitions);

    }

    /**
     * Maps the face box onto the canvas through the tracker's frame-to-canvas matrix and compares
     * its width with the oval width from the overlay. The ratio sets faceInsideFrame: 0 below
     * minFaceWidthSize, -1 above maxFaceWidthSize, 1 otherwise. For example, a 300-pixel face in a
     * 400-pixel oval gives 0.75, inside the default 0.7 to 1.2. Rectangles normalized by the view
     * size are drawn only in debug mode.
     */
    public void checkFaceInsideFrame(SimilarityClassifier.Recognition bb){
        float leftBoundary = ovalFaceOverlay.ovalMinX;
        float rightBoundary = ovalFaceOverlay.ovalMaxX;
        float topBoundary = ovalFaceOverlay.ovalMaxY;
        float bottomBoundary = ovalFaceOverlay.ovalMinY;
        float width = rightBoundary-leftBoundary;
        float height = topBoundary-bottomBoundary;

        // Oval in fractions of the view size, built only for the debug drawing.
        Rectangle oval=new Rectangle(leftBoundary/rectanglesView.getWidth(),bottomBoundary/rectanglesView.getHeight(),width/rectanglesView.getWidth(),height/rectanglesView.getHeight());
        RectF location=new RectF(bb.getLocation());


        Matrix frameToCanvas=new Matrix(tracker.getFrameToCanvasMatrix());

        RectF canvasLocation=new RectF();
        frameToCanvas.mapRect(canvasLocation,location);

        //input face
        float OrigXLeftBound = rectanglesView.getWidth()-canvasLocation.left-canvasLocation.width();
        float OrigXRightBound = OrigXLeftBound+canvasLocation.width();
        float OrigYTopBound = canvasLocation.top;
        float faceWidth = canvasLocation.width();
        float faceHeight = canvasLocation.height();


        Rectangle face=new Rectangle((OrigXLeftBound)/rectanglesView.getWidth(),(OrigYTopBound)/rectanglesView.getHeight(),faceWidth/rectanglesView.getWidth(),faceHeight/rectanglesView.getHeight());

        // face width relative to the oval width
        float widthPercent=(OrigXRightBound-OrigXLeftBound)/width;
        if(widthPercent<minFaceWidthSize) //0.7
            faceInsideFrame=0;
        else if(widthPercent>maxFaceWidthSize) //1.2
            faceInsideFrame=-1;
        else
            faceInsideFrame=1;

        // Posted to the UI thread because this method runs on the background frame thread.
        if(debug) {
            List<Rectangle> rectangles = new ArrayList<>();
            rectangles.add(oval);
            rectangles.add(face);
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            rectanglesView.setRectangles(rectangles);
                        }
                    });
        }
    }

    /**
     * Fires once after minStableConfidenceDelayMillis to mark the face valid. It is replaced when
     * restarted and cancelled when the match breaks.
     */
    Timer confidenceTimer= new Timer();

    /**
     * Title of the latest recognition, in the form "posture:EmpID:EmpName" for registered faces.
     */
    String label=  "";
    /**
     * Runs on the UI thread and tracks whether the same employee keeps matching. A good result
     * whose employee id equals prevLabel's starts the stability timer once. Any other result
     * clears validFace, stores the current label in prevLabel and cancels a running timer. Because
     * prevLabel changes only on that path, the first good match for an employee merely records it,
     * and the timer starts on the next good match with the same id.
     */
    public void onFaceConfidenceCalculated(boolean isConfidenceGood) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // the face counts as valid once the same employee is matched for the configured delay
                        if(isConfidenceGood && !prevLabel.equalsIgnoreCase("") && prevLabel.split(":")[1].equalsIgnoreCase(label.split(":")[1])){
                            // The timer starts once per stable run and further good matches leave
                            // it running. A match in another posture of the same employee still
                            // counts, since only the id field is compared.
                            if(!timerStarted) {
                                timerStarted=true;
                                 // A new Timer is made for each run because a cancelled
                                 // java.util.Timer cannot schedule further tasks.
                                 confidenceTimer= new Timer();
                                Log.e("XYZTimer", "Timer Start");
                                timerStartCount++;
                                confidenceTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Log.e("XYZTimer", "Timer Complete");
                                        // Set from the timer's thread; analyzeFeed reads validFace
                                        // and validFaceLabel on the analysis thread.
                                        validFace = true;
                                        // Takes the label current when the timer fires, which is
                                        // the latest recognition, not necessarily the one that
                                        // started the timer.
                                        validFaceLabel=label;
                                    }
                                }, minStableConfidenceDelayMillis );
                            }
                        }else{
                            validFace=false;
                            prevLabel=label;
                            faceInvalidCount++;
                            if(timerStarted){
                                timerCancelCount++;
                                Log.e("XYZTimer", "Timer Cancel 1");
                                confidenceTimer.cancel();
                                confidenceTimer.purge();
                                confidenceTimer=null;
                                timerStarted=false;
                            }

                        }

                    }
                });

    }


    public boolean validFace=false;
    String prevLabel="";
    public String validFaceLabel="";
     /**
      * Number of faces ML Kit found in the last processed frame.
      */
     public int faceCount=0;
    public float standardDevX=0,standardDevY=0,standardDevZ=0,depthstandardDevZ=0;
    String daviationTxt="",depthScoreTxt="";
    /**
     * Counters shown only in the debug readout.
     */
    int faceInvalidCount=0,timerStartCount=0,timerCancelCount=0;
    /**
     * 1 means the face width is within range, 0 too small, -1 too large; starting at 1 avoids a
     * distance prompt before the first measurement.
     */
    int faceInsideFrame=1;
    boolean timerStarted=false;
    /**
     * Per-frame histories written by the ML Kit callback and read by analyzeFeed on the analysis
     * thread.
     */
    ArrayList<Float> x= new ArrayList<>();
    ArrayList<Float> y= new ArrayList<>();
    ArrayList<Float> z= new ArrayList<>();
    ArrayList<Float> depthScore= new ArrayList<>();
    /**
     * True while detect is running; checked by the liveness thread before it starts a pass.
     */
    boolean livelinessRunning=false;
    TextView no,yes,alert_msg,ok;
    ConstraintLayout alert;
    PulseCountDown pulseCountDown;
    FrameLayout camera;

    // JALSANEX face detection networks
    org.pytorch.Module p_net, r_net, o_net;
    /**
     * (v - 0.5) / 0.5 maps channel values from 0..1 to -1..1 for the three detection networks.
     */
    float[] face_mean = new float[]{0.5f, 0.5f, 0.5f};
    float[] face_std = new float[]{0.5f, 0.5f, 0.5f};

    /**
     * 0 when detect found no face, 1 when the last face's depth score beats is_live's cutoff, 2
     * otherwise.
     */
    int is_live_face = 0;
    /**
     * Mean depth-map value of the last face checked, or -2 when no face box was found;
     * processImage samples it into depthScore.
     */
    float depth_score = 0;

    // liveness (depth map) network
    org.pytorch.Module module_live;
    /**
     * Per-channel mean and standard deviation applied to the depth model's input in is_live.
     */
    float[] face_live_mean = new float[]{0.485f, 0.456f, 0.406f};
    float[] face_live_std = new float[]{0.229f, 0.224f, 0.225f};

    /**
     * Finds faces with three cascaded networks. P-Net proposes boxes over a shrinking image
     * pyramid, R-Net rechecks 24-pixel crops, and O-Net rechecks 48-pixel crops and reads landmark
     * points, with non-maximum suppression after each stage. Each final box is cropped, resized to
     * 224×224 and scored by is_live, which updates depth_score. Returns the final boxes; with none
     * found, depth_score is left unchanged here.
     */
    public List<Box> detect(Bitmap bitmap) {
        livelinessRunning=true;
        // Working copy: crops are taken from it and result boxes are drawn on it, so the shared
        // portraitBmp is not altered.
        Bitmap newBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Each pyramid step multiplies both sides by 0.709, roughly halving the area (0.709² ≈
        // 0.503).
        float scale_factor = 0.709f;
        int minlength = FaceUtils.minmum(bitmap.getHeight(), bitmap.getWidth());

        List<Box> total_box_p = new ArrayList<>();
        List<Box> total_box_r = new ArrayList<>();
        List<Integer> pick = new ArrayList<>();
        List<Float> score = new ArrayList<>();
        List<Offset> offset = new ArrayList<>();

        Bitmap temp = bitmap;
        float scale = 1;
        // Before any network runs, the image is shrunk nine times: scale goes 0.709, 0.503 …
        // 0.064, 0.045 and stops once it is at or below 0.06. A 480-pixel short side ends near 21
        // pixels.
        while (scale > 0.06f) {
            scale = scale * scale_factor;
            int w = temp.getWidth();
            int h = temp.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale_factor, scale_factor);
            temp = Bitmap.createBitmap(temp, 0, 0, w, h, matrix, true);
            minlength = FaceUtils.minmum(temp.getHeight(), temp.getWidth());
        }
        // P-Net over the image pyramid
        while (minlength > 12) {
            System.out.println(minlength);
            // Runs while the short side exceeds 12 pixels; from about 21 pixels that gives about
            // two levels before the side drops below 12.
            Tensor tensor = TensorImageUtils.bitmapToFloat32Tensor(temp,
                    face_mean, face_std);
            IValue[] outputs = p_net.forward(IValue.from(tensor)).toTuple();
            Tensor outputTensor = outputs[0].toTensor();

            // the output width is read from the shape in the tensor's string form
            String[] temp_ = outputTensor.toString().split(", ");

            int width = Integer.parseInt(temp_[3].split("]")[0]);
            float[] scores = outputTensor.getDataAsFloatArray();

            float[] stores = outputs[1].toTensor().getDataAsFloatArray();

            // Cells scoring above 0.6 become candidates, and their scores and regression offsets
            // go with the current scale to transebox to form boxes.
            List<Integer> index = FaceUtils.nonzero(scores, 0.6f);
            pick.addAll(index);
            List<Float> score_temp1 = FaceUtils.getCls(pick, scores);
            score.addAll(score_temp1);
            List<Offset> offset_temp1 = FaceUtils.getOffset(pick, scores.length, stores);
            offset.addAll(offset_temp1);
            List<Box> pnetbox = FaceUtils.transebox(width, pick, score, offset, scale, 2, 12);
            total_box_p.addAll(pnetbox);
            scale = scale * scale_factor;
            int w = temp.getWidth();
            int h = temp.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale_factor, scale_factor);
            temp = Bitmap.createBitmap(temp, 0, 0, w, h, matrix, true);
            minlength = FaceUtils.minmum(temp.getHeight(), temp.getWidth());
            // Cleared so that candidates from one level are not reused at the next.
            pick.clear();
            score.clear();
            offset.clear();
        }

        // Suppression runs once over the boxes from every pyramid level together.
        List<Box> total_box_p_pick = FaceUtils.nms(total_box_p, 0.6f, false);
        total_box_r.addAll(total_box_p_pick);
        List<Box> total_box_r_= new ArrayList<>();
        int pic_w = newBmp.getWidth();
        int pic_h = newBmp.getHeight();

        // Boxes are squared, with the image size passed in, before 24×24 crops are cut for R-Net.
        total_box_r_.addAll(FaceUtils.convert_to_square(total_box_r,pic_w,pic_h));
        // R-Net refinement
       List<Box> total_box_r_p =new ArrayList<>();
        for (int i = 0 ; i < total_box_r_.size() ; i++) {
            Bitmap data1 = FaceUtils.crop_and_resize(newBmp, total_box_r_.get(i), 24);
            Tensor tensor1 = TensorImageUtils.bitmapToFloat32Tensor(data1,
                    face_mean, face_std);
            IValue[] outputs = r_net.forward(IValue.from(tensor1)).toTuple();
            float[] scores = outputs[0].toTensor().getDataAsFloatArray();
            float[] stores = outputs[1].toTensor().getDataAsFloatArray();
            List<Integer> index = FaceUtils.nonzero(scores,0.7f);

            // A box is kept when R-Net scores it above 0.7. Its score and offset are appended in
            // the same order, so the kept boxes, scores and offsets line up for zhenghernetbox.
            if (index.size()>0) {
                total_box_r_p.add(total_box_r_.get(i));
            }
            score.addAll(FaceUtils.getCls(index, scores));
            offset.addAll(FaceUtils.getOffset(index, 1, stores));

            index.clear();

        }
        List<Box> total_box_r_p_keep=new ArrayList<>();
        List<Box> total_box_r_p_zhen=new ArrayList<>();
        total_box_r_p_zhen.addAll(FaceUtils.zhenghernetbox(total_box_r_p,score,offset));
        total_box_r_p_keep.addAll(FaceUtils.nms(total_box_r_p_zhen,0.7f,false));
        // Cleared so that the O-Net stage can reuse these lists.
        score.clear();
        offset.clear();
        //o net
        List<Point> point = new ArrayList<>();
        List<Box> onet_box=new ArrayList<>();
        onet_box.addAll(FaceUtils.convert_to_square(total_box_r_p_keep , pic_w , pic_h));
        List<Box> total_box_o_p = new ArrayList<>();
        for (int i = 0 ; i < onet_box.size() ; i++) {
            Bitmap data = FaceUtils.crop_and_resize(newBmp, onet_box.get(i), 48);
            Tensor tensor2 = TensorImageUtils.bitmapToFloat32Tensor(data,
                    face_mean, face_std);
            IValue[] outputs = o_net.forward(IValue.from(tensor2)).toTuple();
            float[] scores = outputs[0].toTensor().getDataAsFloatArray();
            float[] stores = outputs[1].toTensor().getDataAsFloatArray();
            float[] stores_pointer = outputs[2].toTensor().getDataAsFloatArray();
            // O-Net uses the strictest threshold, 0.95, and also collects landmark points for each
            // kept box.
            List<Integer> in = FaceUtils.nonzero(scores,0.95f);
          if (in.size()>0){
              total_box_o_p.add(onet_box.get(i));
          }
            score.addAll(FaceUtils.getCls(in,scores));
            point.addAll(FaceUtils.getPoint(in, stores_pointer));
            offset.addAll(FaceUtils.getOffset(in, 1, stores));
            in.clear();

        }
        List<Box> total_box_o_p_zhen=new ArrayList<>();
        List<Box> total_box_o_p_nms=new ArrayList<>();
        total_box_o_p_zhen.addAll(FaceUtils.zhengheonetbox(total_box_o_p,score,offset,point));
        total_box_o_p_nms.addAll(FaceUtils.nms(total_box_o_p_zhen,0.95f,true));


            // With no final box, is_live is never called, so depth_score keeps its previous value
            // until the liveness thread sets -2.
            if (total_box_o_p_nms.size() == 0) {
                is_live_face = 0;
            } else {
                for (int i = 0; i < total_box_o_p_nms.size(); i++) {
                    // Clamps the crop to the bitmap: for x1 = -10 and x2 = 100 in a 480-wide
                    // image, the crop starts at 0 with width min(110, 480) = 110.
                    Bitmap mCrop = Bitmap.createBitmap(
                            newBmp,
                            Math.max(total_box_o_p_nms.get(i).getX1(), 0),
                            Math.max(total_box_o_p_nms.get(i).getY1(), 0),
                            Math.min(total_box_o_p_nms.get(i).getX2() - total_box_o_p_nms.get(i).getX1(), newBmp.getWidth() - Math.max(total_box_o_p_nms.get(i).getX1(), 0)),
                            Math.min(total_box_o_p_nms.get(i).getY2() - total_box_o_p_nms.get(i).getY1(), newBmp.getHeight() - Math.max(total_box_o_p_nms.get(i).getY1(), 0))
                    );
                    // The depth model takes a 224×224 input, whatever the size of the face.
                    mCrop = Bitmap.createScaledBitmap(mCrop, 224, 224, true);
                    is_live_face = is_live(mCrop);

                    Canvas canvas = new Canvas(newBmp);
                    Paint paint = new Paint();
                    paint.setTextSize(50);
                    int x1 = total_box_o_p_nms.get(i).getX1();
                    int y1 = total_box_o_p_nms.get(i).getY1();
                    int x2 = total_box_o_p_nms.get(i).getX2();
                    int y2 = total_box_o_p_nms.get(i).getY2();
                    if (is_live_face == 1) {
                        paint.setColor(Color.GREEN);
                    } else {
                        paint.setColor(Color.RED);
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(10);
                    paint.setTextSize(100);

                    String text = String.format("%.2f", depth_score);

                    canvas.drawRect(x1, y1, x2, y2, paint);
                    canvas.drawText(text, x1, y1 - 10, paint);
                }
            }

        // Cleared only on normal completion; when an exception escapes, the liveness thread's
        // catch clears it instead.
        livelinessRunning=false;
        return total_box_o_p_nms;
    }


    /**
     * Normalizes the 224×224 face, runs the depth model and stores the mean of its output map in
     * depth_score. Returns 1 when that mean exceeds 0.2783 and 2 otherwise. analyzeFeed gates on
     * minDepthScore through isValid, not on this return value.
     */
    public int is_live(Bitmap bitmap) {
        Tensor tensor1 = TensorImageUtils.bitmapToFloat32Tensor(bitmap,
                face_live_mean, face_live_std);
        Tensor outputTensor1 = module_live.forward(IValue.from(tensor1)).toTensor();
        float[] data1 = outputTensor1.getDataAsFloatArray();
        depth_score = get_depth_scores(data1);

        if (depth_score > 0.2783f) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Arithmetic mean of every value in the depth map; [0.1, 0.3, 0.5, 0.3] gives 0.3.
     */
    public static float get_depth_scores(float[] depth_map) {
        float score = 0;
        for (int i = 0; i < depth_map.length; i++) {
            score += depth_map[i];
        }
        score /= depth_map.length;
        return score;
    }


    @Override
    public void OnDBResult(ColumnWiseResultHashMap receivedData, int requestCode, SQLQueryResult sqlQueryResult, String empId, String additionalData) {
        if(requestCode==REQUEST_VALIDATE_USER) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hexProgressDialog.dismiss();
                }
            });

            // Error code 0 is treated as success; every other code leads to the retry dialog.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textToSpeech.speak("Face verified successfully", TextToSpeech.QUEUE_FLUSH, null);
                        PhotoInformation.setEmpPhotoToHolder(FaceVerificationActivity.this,empId,empImg,-1);

                        // The reply's command flag chooses between the yes/no prompt and a plain
                        // OK message.
                        if (receivedData.getCommand()){
                            camera.setVisibility(View.GONE);
                            ok.setVisibility(View.GONE);
                            alert.setVisibility(View.VISIBLE);
                            yes.setVisibility(View.VISIBLE);
                            no.setVisibility(View.VISIBLE);
                            alert_msg.setVisibility(View.VISIBLE);
                            alert_msg.setText(Html.fromHtml(receivedData.getMsg("asd")));
                            pulseCountDown.setVisibility(View.VISIBLE);
                            // The countdown finishes the activity when it completes, so an
                            // unanswered prompt closes by itself.
                            pulseCountDown.start(new OnCountdownCompleted() {
                                @Override
                                public void completed() {
                                    finish();
                                }
                            });
                            yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    submitData(empId);
                                }
                            });
                            no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                        }else{
                            camera.setVisibility(View.GONE);
                            alert.setVisibility(View.VISIBLE);
                            pulseCountDown.start(new OnCountdownCompleted() {
                                @Override
                                public void completed() {
                                    finish();
                                }
                            });
                            yes.setVisibility(View.GONE);
                            no.setVisibility(View.GONE);
                            alert_msg.setVisibility(View.VISIBLE);
                            alert_msg.setText(Html.fromHtml(receivedData.getMsg("asd")));
                            ok.setVisibility(View.VISIBLE);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                        }
                    }


                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog=new HexAlertDialog().getBuilder(FaceVerificationActivity.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                hexProgressDialog.show();
                                // Re-executes the stored query result object, so Retry repeats
                                // exactly the request that failed.
                                hexApiService.getApi().execSql(sqlQueryResult);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();


                        // Error code 1 selects the server-error text; any other nonzero code
                        // selects the internet-error text.
                        if(sqlQueryResult.getErrorCode().get()==1){
                            alertDialog.setMessage(getString(R.string.server_error_msg));
                        }else {
                            alertDialog.setMessage(getString(R.string.internet_error_msg));
                        }

                        // Not cancelable, so the user must pick Retry or Cancel.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }

        }
        // Reply to submitData, told apart from validation by its request code.
        if(requestCode==REQUEST_SUBMIT_USER) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hexProgressDialog.dismiss();
                }
            });

            if (sqlQueryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {



                        // Both branches hide yes and no and show the returned message, an OK
                        // button and the pulse countdown, each of which finishes the activity.
                        if (receivedData.getCommand()){
                           pulseCountDown.setVisibility(View.VISIBLE);
                            pulseCountDown.start(new OnCountdownCompleted() {
                                @Override
                                public void completed() {
                                    finish();
                                }
                            });
                            alert_msg.setVisibility(View.VISIBLE);
                            alert_msg.setText(Html.fromHtml(receivedData.getMsg("asd")));
                            yes.setVisibility(View.GONE);
                            no.setVisibility(View.GONE);
                            ok.setVisibility(View.VISIBLE);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                        }else{

                            yes.setVisibility(View.GONE);
                            no.setVisibility(View.GONE);

                            pulseCountDown.setVisibility(View.VISIBLE);
                            pulseCountDown.start(new OnCountdownCompleted() {
                                @Override
                                public void completed() {
                                    finish();
                                }
                            });
                            alert_msg.setVisibility(View.VISIBLE);
                            alert_msg.setText(Html.fromHtml(receivedData.getMsg("asd")));
                            ok.setVisibility(View.VISIBLE);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                        }
                    }


                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog=new HexAlertDialog().getBuilder(FaceVerificationActivity.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                hexProgressDialog.show();
                                hexApiService.getApi().execSql(sqlQueryResult);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();


                        if(sqlQueryResult.getErrorCode().get()==1){
                            alertDialog.setMessage(getString(R.string.server_error_msg));
                        }else {
                            alertDialog.setMessage(getString(R.string.internet_error_msg));
                        }

                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }

        }
    }


    /**
     * Created in onCreate with this activity as listener; validateUser, submitData and both Retry
     * buttons send through it.
     */
    ApiService hexApiService;
    /**
     * Shows a progress dialog and runs the submission procedure for the current AMID and the given
     * employee id; the reply returns to OnDBResult under REQUEST_SUBMIT_USER. The yes button calls
     * it after a successful validation.
     */
    private void submitData(String EmpID){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hexProgressDialog=new HexProgressDialog(FaceVerificationActivity.this);
                hexProgressDialog.setMessage("Submitting data...");
                hexProgressDialog.show();
            }
        });
        String query=SqlString.format("HRFacePlugin_Droid_Proc_Verified_Submit  @AMID='%s',@EmpID='%s'",UserInformation.getAMID(getApplicationContext()),EmpID);
        hexApiService.getApi().execSql(query,REQUEST_SUBMIT_USER,"","");


    }

}
