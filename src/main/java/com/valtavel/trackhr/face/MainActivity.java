/*
 * Runs the start screen. It loads the registered face data from the server, opens face
 * verification when the button is pressed, and starts registration from a scanned QR code. When
 * the stored automaticFaceDetection setting is "1", it also opens verification whenever
 * MotionDetection sees a large enough face. Server calls go through ApiService with request IDs,
 * and results come back in onMultipleDBResult or OnDBResult, where those IDs pick the branch.
 * MotionDetection's enabled flag is state shared between the two classes: lifecycle methods and
 * verification results switch it off and on to pause automatic launching.
 */
package com.valtavel.trackhr.face;

import Services.ApiService;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexEncryption;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;

import io.fotoapparat.view.CameraView;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements ApiService.Listener {


    Button btn_debug;
    ImageButton btn_register;
    CardView btn_verify;
    ApiService hexApiService;

    LottieAnimationView verifyAnim;
    ImageView img_logo;
    CameraView cameraView;
    MotionDetection motionDetection;

    /**
     * These IDs are passed with each ApiService call or startActivityForResult, and the callbacks
     * compare them against requestID or requestCode to tell which request a result belongs to.
     */
    int REQUEST_REGISTEREMP_GETLIST=Information.getUniqueID();
    int REQUEST_DEBUG_TOGGLE=Information.getUniqueID();
    int REQUEST_REGISTER_QRCODE=Information.getUniqueID();


    /**
     * clickCount and timer together detect five taps on the logo within TIMER_DELAY.
     */
    private int clickCount = 0;
    private Timer timer = null;
    private final long TIMER_DELAY = 1000; // Time delay to reset click count

    /**
     * verifyActivityRestart holds the pending reopen of verification after result 1.
     * afterBackverifyActivityRestart holds the 10-second pause after result 0, and stays non-null
     * while that pause runs, which is what onResume checks.
     */
    Timer verifyActivityRestart=null;
    Timer afterBackverifyActivityRestart=null;
    int FACE_VERIFICATION_REQUEST =    Information.getUniqueID();
    boolean automaticFaceDetection = false;




    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        btn_register = findViewById(R.id.btn_register);
        btn_verify = findViewById(R.id.btn_verify);
        hexApiService = new ApiService( this, this);
        verifyAnim= findViewById(R.id.verify_anim);
        img_logo=findViewById(R.id.imageView2);
        cameraView = findViewById(R.id.camera_view);
        Intent intent = new Intent(this, FaceVerificationActivity.class);
        // The intent targets FaceVerificationActivity with FACE_VERIFICATION_REQUEST, so automatic
        // launches land in onActivityResult under the same code as openActivity. The constructor
        // also requests camera permission if it is missing.
        motionDetection = new MotionDetection(this, cameraView, intent, FACE_VERIFICATION_REQUEST);
        // Must run after motionDetection exists because it sets that object's enabled flag.
        // automaticFaceDetection is read only here, so a Config saved later by getRegisteredFaces
        // takes effect the next time the activity is created.
        loadConfiguration();

        // Open the QR code scanner for registration
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result comes back in onActivityResult under REQUEST_REGISTER_QRCODE.
                Intent intent = HexQRCodeScanner.getQRCOdeScannerIntent(MainActivity.this,
                        "Scan your TrackHR QRcode", 1,
                        "");
                startActivityForResult(intent,
                        REQUEST_REGISTER_QRCODE);

            }
        });

        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openActivity();


            }
        });
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap arms a one-second timer that sets the count back to 0. For
                // example, taps at 0, 200, 400, 600 and 800 ms reach 5 and call performTask, while
                // four taps followed by a pause start over.
                clickCount++; // Increment click count
                if (clickCount == 1) {
                    // Start a timer to reset click count after TIMER_DELAY milliseconds
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Reset click count
                            clickCount = 0;
                        }
                    }, TIMER_DELAY);
                } else if (clickCount == 5) {
                    // The icon was clicked five times within the time limit
                    performTask();
                }
            }
        });
        // The verify button stays disabled until this request's result arrives without error.
        getRegisteredFaces();

    }


    public void loadConfiguration(){

        String faceDetect = Configuration.getConfig(getApplicationContext(), "automaticFaceDetection", "0");
        // Only "1", compared case-insensitively, turns automatic detection on; the default "0" or
        // any other value leaves it off.
        automaticFaceDetection=faceDetect.equalsIgnoreCase("1");
        if(automaticFaceDetection){
            motionDetection.enabled=true;


        }else {
            motionDetection.enabled=false;

        }
    }

    protected void onStart() {
        super.onStart();
        // The camera is started only in automatic mode, so with detection off no preview frames
        // are processed.
        if(automaticFaceDetection){
            motionDetection.onStart();
        }

    }

    protected void onStop() {
        super.onStop();
        if(automaticFaceDetection){
            motionDetection.onStop();
        }
    }

    protected void onPause() {
        super.onPause();
        if(automaticFaceDetection) {
            // Stops launches while another screen is in front; MotionDetection checks this flag
            // both before arming its timer and again before starting the activity.
            motionDetection.enabled=false;

        }
    }



    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_REGISTER_QRCODE && resultCode == RESULT_OK) {
            // QR Code scanned successfully
            String qrCodeText = data.getStringExtra("data");
            String decrypt ="-1";
            try {
              HexEncryption.setKeys("sampleText", "exampleSalt");
              decrypt = HexEncryption.decrypt(qrCodeText);
            } catch (Exception e) {
              // decrypt stays "-1" and the code is reported as invalid
            }
            // A valid code decrypts to at least three fields joined by "!@!", such as "a!@!b!@!c".
            // A failed decrypt leaves "-1", which the equals check rejects.
            String[] qrArray = decrypt.split("!@!");
            if (decrypt.equals("-1") ||  qrArray.length<3){
              new HexAlertDialog()
                .getBuilder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .setMessage("Invalid QRCode!")
                .show();
            } else {
              // Start a new activity
              Intent newIntent = new Intent(this, UsersListActivity.class);
              // The whole decrypted string is passed on, not the split fields.
              newIntent.putExtra("QRCode", decrypt);
              startActivity(newIntent);
            }
        }

        // Verification results change detection only in automatic mode. Android delivers them
        // before onResume, so whatever is set here is what onResume sees.
        if (automaticFaceDetection) {
            if (requestCode == FACE_VERIFICATION_REQUEST && resultCode == 1) {
                // Cancelling any earlier pending reopen ensures that only one reopen fires 500 ms
                // after result 1.
                if (verifyActivityRestart != null) {
                    verifyActivityRestart.cancel();
                }
                verifyActivityRestart = new Timer();
                verifyActivityRestart.schedule(new TimerTask() {
                    @Override
                    public void run() {
                       openActivity();
                    }
                }, 500);
            } else if (requestCode == FACE_VERIFICATION_REQUEST && resultCode == 0) {
                // disabling the face detection
                motionDetection.enabled = false;
                // While this timer is pending, the field stays non-null, so onResume does not
                // re-enable detection until the 10 seconds have passed.
                afterBackverifyActivityRestart = new Timer();
                afterBackverifyActivityRestart.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        motionDetection.enabled = true;
                        afterBackverifyActivityRestart = null;
                    }
                }, 10000);
            }else if(requestCode == FACE_VERIFICATION_REQUEST && resultCode == 3){
                // re-enable motion detection
                motionDetection.enabled = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Uses the same request code as automatic launches, so manual and automatic results follow the
     * same branches in onActivityResult.
     */
    public void openActivity(){
        Intent intent = new Intent(this,FaceVerificationActivity.class);
        startActivityForResult(intent, FACE_VERIFICATION_REQUEST);
    }
    /**
     * Cancelling the reset timer and zeroing the count makes the next tap start a new five-tap
     * cycle.
     */
    private void performTask() {
        // Runs after five clicks on the logo before the click count is reset.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        clickCount = 0;
        Toast.makeText(MainActivity.this,"Done",Toast.LENGTH_SHORT).show();

        toggleDebug();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so MotionDetection can restart its camera once permission is granted.
        motionDetection.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling these timers keeps their tasks from running after the activity is gone;
        // MotionDetection.onDestroy then drops its own timer and closes the detector.
        if (timer != null) {
            timer.cancel();
        }
        if (verifyActivityRestart != null) {
            verifyActivityRestart.cancel();
        }
        motionDetection.onDestroy();
    }
    private void toggleDebug(){
        // The result arrives in OnDBResult under REQUEST_DEBUG_TOGGLE, which reloads the
        // registered faces.
        String query =SqlString.format("HRFacePlugin_Droid_Proc_Debug_Toggle  @AMID='%s'" , UserInformation.getAMID(
                this.getApplicationContext()));
        hexApiService.getApi().execSql(query, REQUEST_DEBUG_TOGGLE, "", "");
    }

    protected void onResume() {
        super.onResume();
        // onPause turned detection off; a rest after a verification closed without a result ends by its timer
        if (automaticFaceDetection && afterBackverifyActivityRestart == null) {
            motionDetection.enabled = true;
        }
        getRegisteredFaces();
    }

    private void getRegisteredFaces(){
        // Runs from onCreate, onResume, the debug toggle and the Retry button, and each call
        // disables the button again until its own result succeeds.
        btn_verify.setEnabled(false);
        String query =SqlString.format("HRFacePlugin_Droid_Proc_User_FR_GetList  @AMID='%s'" , UserInformation.getAMID(
                this.getApplicationContext()));
        hexApiService.getApi().execSql(query,REQUEST_REGISTEREMP_GETLIST,"","",false,true);
    }


    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int requestID, SQLQueryResult queryResult, String queries, String additionalData) {
        if(requestID== REQUEST_REGISTEREMP_GETLIST){
            // Error code 0 is success. The FaceData result set goes to local storage and Config is
            // saved for the next loadConfiguration. The button is re-enabled through
            // runOnUiThread, so it works whichever thread delivers the callback.
            if(queryResult.getErrorCode().get()==0){
                HexFaceLandmarks.setFaceDataToStorage(getApplicationContext(),
                        resultHashMap.get("FaceData"));
                Configuration.saveConfiguration(getApplicationContext(),resultHashMap.get("Config"));
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        btn_verify.setEnabled(true);
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog alertDialog = new HexAlertDialog()
                                .getBuilder(MainActivity.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Code for Retry button
                                        getRegisteredFaces();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                        // Code 1 shows the server message and any other non-zero code shows the
                        // internet message. The dialog cannot be dismissed, so the user must
                        // either retry or close the activity.
                        if (queryResult.getErrorCode().get() == 1) {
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
    public void OnDBResult(ColumnWiseResultHashMap cwrhm, int requestID, SQLQueryResult queryResult, String strQueriedName, String additionalData) {

        // Only the debug-toggle result is handled here; it reloads the face list so the new debug
        // state is applied.
        if (requestID == REQUEST_DEBUG_TOGGLE) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getRegisteredFaces();
                }
            });
        }


    }


}
