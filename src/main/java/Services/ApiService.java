/*
 * Sits between callers and HexApiService: it registers itself as that service's listener and
 * passes each query result on to its own Listener. Multi-query results get extra handling first: a
 * "PushNotification" entry triggers an HTTP call and is removed, and a single leftover result is
 * also sent as a plain result. Failed queries are reported back to the database on a background
 * thread through an error-log procedure call, except when the failure is that report itself.
 */
package Services;

import android.content.Context;
import android.util.Log;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.HexApiService;
import com.valtavel.hextools.Api.HexHttpService;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ApiService implements HexApiService.Listener {
    public interface Listener {
        public void OnDBResult(ColumnWiseResultHashMap cwrhm, int RequestCode, SQLQueryResult sqr, String strQueriedName, String additionalData);

        public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int RequestCode, SQLQueryResult sqr, String queries, String additionalData);
    }

    Listener listener;
    /**
     * Id for error-log submissions, drawn once per instance so onMultipleDBResult can recognise
     * replies to LogError's own requests.
     */
    int REQUEST_SUBMIT_ERROR = Information.getUniqueID();
    HexApiService api;
    HexHttpService httpService;

    Context context;
    public ApiService(Context context, Listener listener) {
        this.listener = listener;
        this.context = context;
        // Passing this makes the query results of this service arrive in the callbacks below.
        this.api = new HexApiService(context, this);
    }

    public HexApiService getApi() {
        return this.api;
    }

    @Override
    public void DBCheck(boolean success) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap cwrhm, int RequestCode, SQLQueryResult sqr, String strQueriedName, String additionalData) {
        if (listener != null) listener.OnDBResult(cwrhm, RequestCode, sqr, strQueriedName, additionalData);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int RequestCode, SQLQueryResult sqr, String queries, String additionalData) {
        // An error code of 0 takes the success path, and any other value goes to error logging.
        if (sqr.getErrorCode().get() == 0) {
            if (resultHashMap.get("PushNotification") != null) {
                fireUrl();
                resultHashMap.remove("PushNotification");
                // a single remaining result is also delivered as a plain result
                if (resultHashMap.size() == 1) {
                    if (listener != null) {
                        ArrayList<String> keys = new ArrayList<>(resultHashMap.keySet());
                        listener.OnDBResult(resultHashMap.get(keys.get(0)), RequestCode, sqr, queries, additionalData);
                    }
                }
            }
        } else {
            // Skipping the log when the failed request is itself an error-log submission stops one
            // failed log from setting off another.
            if (RequestCode != REQUEST_SUBMIT_ERROR)
                LogError(sqr);
        }
        // This runs on both paths, so a non-null listener gets the multi-result callback every
        // time, after OnDBResult when exactly one entry remained.
        if (listener != null)
            listener.onMultipleDBResult(resultHashMap, RequestCode, sqr, queries, additionalData);
    }

    public void fireUrl() {
        // The HTTP service is created on first use and then reused.
        if (httpService == null) {
            httpService = new HexHttpService(context);
        }
        Log.e("PushNotification", "Firing Push Notification");

        // The push URL starts with the configured API path and carries the database name as the
        // dbname query parameter.
        String url = SqlString.format("%spushnotifyv3.php?dbname=%s", Information.getApiPath(context), Information.getDB(context));
        httpService.fireUrl(url, 4 * 60 * 1000);
    }

    public void LogError(final SQLQueryResult sqlQueryResult){
        // The submission runs on a new thread so the caller is not blocked, and its reply is
        // tagged with REQUEST_SUBMIT_ERROR.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query= sqlQueryResult.getQuery();
                String errorMsg=sqlQueryResult.getErrMsg();

                String queryString = SqlString.format("HRapp_Droid_Proc_User_ErrorLogs_Submit @UserID='%s',@DeviceID='%s',@SqlErrorCode='%s',@Query='%s',@ErrorMsg='%s',@Errorcode='%s'",
                        -1000,
                        Information.getAndroidID(context),""+ sqlQueryResult.getSqlErrorCode(),
                        query,errorMsg,""+ sqlQueryResult.getErrorCode().get());
                getApi().execSql(queryString, REQUEST_SUBMIT_ERROR, "", "", false, false);
            }
        }).start();
    }
}
