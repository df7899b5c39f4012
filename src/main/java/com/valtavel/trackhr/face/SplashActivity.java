/*
 * Gates app start on device registration. When no organisation DB is stored, it launches the QR
 * scanner, decrypts the scanned payload, stores the DB, the API path and the full decrypted text,
 * and then validates the device. Validation sends a stored-procedure call through ApiService, and
 * OnDBResult receives the answer, matched by request code. On acceptance it saves the returned
 * settings through UserInformation, starts FetcherServiceV2 when the organisation photo version
 * has changed, and opens MainActivity. On rejection or transport error it shows a dialog that
 * either closes the screen or retries.
 */
package com.valtavel.trackhr.face;

import Services.ApiService;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexEncryption;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;

import java.util.LinkedHashMap;

import alrolia.FetcherServiceV2;
import alrolia.PhotoInformation;

public class SplashActivity extends AppCompatActivity implements ApiService.Listener {
    ApiService hexApiService;
    /**
     * Request codes come from Information.getUniqueID. One tags the scanner's activity result and
     * the other tags the validation query, so each callback can be told apart.
     */
    int REQUEST_QRCODE_SCANNER = Information.getUniqueID();
    int REQUEST_DEVICE_VALIDATION = Information.getUniqueID();
    ProgressBar progressBar;
    HexProgressDialog hexProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.idPBLoading);
        hexApiService = new ApiService(this, this);
        progressBar.setVisibility(View.GONE);
        String DB = Information.getDB(this);
        // A stored DB of "-1" marks the device as not yet registered, so scanning comes first.
        // Otherwise the saved registration QR code is revalidated straight away.
        if (DB.equalsIgnoreCase("-1")) {
            startActivityForResult(HexQRCodeScanner.getQRCOdeScannerIntent(this, "Scan your TrackHR QRcode", 1, ""), REQUEST_QRCODE_SCANNER);
        } else {
            checkValidation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_QRCODE_SCANNER && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("data");
            // Stays "-1" if decryption throws, which sends control to the Invalid QRCode branch
            // below.
            String decryptText = "-1";
            try {
                String key = "sampleText";
                String salt = "exampleSalt";
                // Keys are set on HexEncryption before decrypt is called, so the decryption uses
                // this pair.
                HexEncryption.setKeys(key, salt);
                decryptText = HexEncryption.decrypt(barcode);
            } catch (Exception e) {
            }
            // Decrypted payload is "!@!"-separated: [1] = organisation DB, [2] = API path
            String[] QRCode = decryptText.split("!@!");
            // At least three parts are needed for indices 1 and 2 to exist. For example,
            // "a!@!b!@!c" splits into three parts and passes, while the "-1" fallback splits into
            // one and fails.
            if (!decryptText.equals("-1") && QRCode.length >= 3) {
                String OrgDB = QRCode[1];
                String ApiPath = QRCode[2];
                Information.setDB(this, OrgDB);
                Information.setApiPath(this, ApiPath);
                // The whole decrypted text, not just its parts, is kept and later sent as
                // @UserQRCode by checkValidation.
                UserInformation.setRegistrationQRCode(getApplicationContext(), decryptText);
                checkValidation();
            } else {
                new HexAlertDialog()
                        .getBuilder(this)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setMessage("Invalid QRCode!").show();
            }
        } else if (requestCode == REQUEST_QRCODE_SCANNER && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Shows the spinner and sends the validation procedure with the Android ID, the stored
     * registration QR code, the version string resource and the device info. The reply arrives in
     * OnDBResult under REQUEST_DEVICE_VALIDATION. The Retry button also calls this method.
     */
    private void checkValidation() {
        progressBar.setVisibility(View.VISIBLE);
        String Sql = SqlString.format("HRFacePlugin_Droid_Proc_Device_Validation  @DeviceID='%s',@UserQRCode='%s',@AMVersion='%s',@AMDetails='%s'",
                Information.getAndroidID(getApplicationContext()), UserInformation.getRegistrationQRCode(getApplicationContext()), getString(R.string.version), Information.getDeviceInfo());
        hexApiService.getApi().execSql(Sql, REQUEST_DEVICE_VALIDATION, "", "");
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int calledKey, SQLQueryResult sqr, String strQueriedName, String additionalData) {
        if (calledKey == REQUEST_DEVICE_VALIDATION) {
            // An error code of 0 means the call itself succeeded. getCommand then separates
            // acceptance from a rejection that carries a message.
            if (sqr.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (columnWiseResultHashMap.getCommand()) {
                            // The photo fetcher starts only when three things hold: the result has
                            // an OrgPhotoVersion column, its first-row value differs from the
                            // stored update ID, and the service is not already running.
                            if (columnWiseResultHashMap.getColumn("OrgPhotoVersion") != null && columnWiseResultHashMap.getColumnValue("OrgPhotoVersion", 0).equalsIgnoreCase(PhotoInformation.getOrgPhotoUpdateID(SplashActivity.this)) == false) {
                                boolean running = PhotoInformation.isMyServiceRunning(SplashActivity.this, FetcherServiceV2.class);
                                if (!running) {
                                    Intent i = new Intent(SplashActivity.this, FetcherServiceV2.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    SplashActivity.this.startService(i);
                                }
                            }
                            // Settings are saved before MainActivity starts, and finish removes
                            // the splash screen so it is not left behind the main screen.
                            UserInformation.saveDataFromResult(getApplicationContext(), columnWiseResultHashMap);
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            new HexAlertDialog()
                                    .getBuilder(SplashActivity.this)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("asd"))).show();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only this error path hides the spinner before its dialog.
                        progressBar.setVisibility(View.GONE);
                        AlertDialog alertDialog = new HexAlertDialog()
                                .getBuilder(SplashActivity.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkValidation();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                        alertDialog.setMessage("An error occured,Kindly retry!");
                        // The dialog cannot be cancelled, so the user must choose Retry, which
                        // resends the same query, or Cancel, which closes the screen.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int requestCode, SQLQueryResult sqr, String queries, String additionalData) {
    }
}
