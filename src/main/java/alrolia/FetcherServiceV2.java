/*
 * Downloads employee photos from a server in the background, one query per response, and stops
 * when nothing is left to fetch. onStartCommand creates an ApiService bound to this listener and
 * calls firePhotoQuery, which sends every numeric employee id with its stored revision number in
 * one stored-procedure call. OnDBResult then either saves the returned photo and fires another
 * query, or, when the result has a "Synced" column, stores the organisation photo version and
 * stops unless the id count changed meanwhile. Failed results are retried until five failures are
 * counted. The static context set in onCreate is what the background threads pass to
 * PhotoInformation.
 */
package alrolia;

import Services.ApiService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexLog;

import java.util.LinkedHashMap;

public class FetcherServiceV2 extends Service implements ApiService.Listener{
    /**
     * Tag given to each query so OnDBResult can ignore results that belong to other requests.
     */
    private static final int REQUEST_PHOTOS = -99;
    String TAG = "PhotoFetcher";
    static boolean started;
    public static boolean refresh = true;


    static WifiManager wifiManager;
    static ConnectivityManager connManager;
    static Context context;
    /**
     * Set by the "Stop" action; while true, firePhotoQuery calls stopSelf instead of sending a
     * query.
     */
    boolean stop = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        HexLog.e("Notif Service Task", "Removed");
    }

    @Override
    public boolean stopService(Intent name) {
        started = false;
        HexLog.e(TAG, "Stop");
        return super.stopService(name);

    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        HexLog.e(TAG, "Created");
        super.onCreate();
    }

    /**
     * The first query goes out at once; each later one waits one second on its own thread, which
     * paces the one-photo-per-response loop.
     */
    boolean firstFire = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        if (intent != null) {
            // The action is compared case-insensitively; any other action, or none, starts a fetch
            // with a fresh ApiService.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("Stop")) {
                HexLog.e(TAG, "Fetcher Service Stopped");
                stop = true;
                stopSelf();
            } else {
                HexLog.e(TAG, "started");
                stop = false;
                sqlService = new ApiService(this, this);
                firePhotoQuery();

            }
        } else {
            // With START_STICKY, a restart by the system delivers a null intent, and that ends the
            // service instead of resuming the fetch.
            stopSelf();
        }

        return Service.START_STICKY;
    }

    /**
     * Ids and revisions are appended in the same iteration, so position i in both lists belongs to
     * the same employee: ids 12 (rev -1) and 40 (rev 3) give "12,40;-1,3". Ids that are not
     * numeric, including empty ones, are skipped.
     */
    public String getEmpIDRevNoString() {
        String empIds = "";
        String revNos = "";

        for (PhotoInformation.EmpInfo empInfo : PhotoInformation.getEmpInfos(getApplicationContext()).getHashMap().values()) {
            try {
                // Parsed only to check the id; the value is discarded.
                Integer.parseInt(empInfo.getEmpID());
            } catch (Exception e) {
                continue;
            }
            if (empInfo.getEmpID().length() <= 0) {
                continue;
            }
            if (empIds.length() != 0) {
                empIds += "," + empInfo.getEmpID();
                revNos += "," + empInfo.getRevNo();
            } else {
                empIds += empInfo.getEmpID();
                revNos += empInfo.getRevNo();
            }
        }
        return empIds + ";" + revNos;
    }

    ApiService sqlService;

    public void firePhotoQuery() {
        if (!stop)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!firstFire) {
                            Thread.sleep(1000);
                        }
                        firstFire = false;
                        PhotoInformation.getEmpInfos(context);
                        String empIDRevNo = getEmpIDRevNoString();
                        if (empIDRevNo.length() > 0) {
                            // With no valid ids the string is ";", which split(";") turns into an
                            // empty array, so this index throws and the catch below stops the
                            // service.
                            String EmployeeIds = empIDRevNo.split(";")[0];
                            String RevNos = empIDRevNo.split(";")[1];
                            // Sent as execSql's count argument; OnDBResult parses its own count
                            // argument and passes it to checkForNewEmpID.
                            int count = EmployeeIds.split(",").length;
                            String query = SqlString.format("HRApp_Droid_Proc_User_GetPhotoV2 @EmpIDs='%s',@Vers='%s'", EmployeeIds, RevNos);
                            sqlService.getApi().execSql(query, REQUEST_PHOTOS, count + "", "SPG");
                        } else {stopSelf();}
                    }catch (Exception e){stopSelf();}
                }
            }).start();
        else {stopSelf();
        }
    }

    int errorCount = 0;

    /**
     * Recounts the ids now stored and compares them with the number sent: five sent but six stored
     * means an id was added during the sync, so true.
     */
    public boolean checkForNewEmpID(int countAfterSync) {
        int countCurrent = getEmpIDRevNoString().split(";")[0].split(",").length;
        if (countAfterSync != countCurrent) {
            HexLog.w(TAG, "New Empids found after sync");
            return true;
        } else {
            HexLog.w(TAG, "No New Empids found after sync");
            return false;
        }
    }

    @Override
    public void OnDBResult(final ColumnWiseResultHashMap resultSet, int RequestID, SQLQueryResult sqr, String count, String additionalData) {
        if (RequestID != REQUEST_PHOTOS) return;
        if (sqr.getErrorCode().get() == 0) {
            // Without a "Synced" column, row 0 carries one employee's EmpID, Photo and
            // PhotoVersion.
            if (resultSet.getColumn("Synced") == null) {
                //If not Synced
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PhotoInformation.setEmpPhoto(context, resultSet.getColumnValue("EmpID", 0), resultSet.getColumnValue("Photo", 0), resultSet.getColumnValue("PhotoVersion", 0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }).start();
                // The save and the next query run on separate threads; the next query's thread
                // sleeps one second first.
                firePhotoQuery();
            } else {
                //If Synced
                PhotoInformation.setOrgPhotoUpdateID(context, resultSet.getColumnValue("OrgPhotoVersion", 0));
                if (checkForNewEmpID(Integer.parseInt(count))) {
                    firePhotoQuery();
                } else {
                    stopSelf();
                }
            }
        } else {
            // errorCount is reset only here, so failures 1 to 4 retry and the fifth resets the
            // counter and stops the service.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    errorCount++;
                    if (errorCount != 5)
                        firePhotoQuery();
                    else {
                        errorCount = 0;
                        stopSelf();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int RequestID, SQLQueryResult sqr, String queries, String additionalData) {
    }
}
