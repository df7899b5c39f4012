// The maker's library (written for this app): runs SQL on the API server (execsql.php) and calls back.
package com.valtavel.hextools.Api;

import android.content.Context;

import com.google.gson.Gson;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Information.Information;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class HexApiService {
    public interface Listener {
        void DBCheck(boolean success);

        void OnDBResult(ColumnWiseResultHashMap cwrhm, int RequestCode, SQLQueryResult sqr, String strQueriedName, String additionalData);

        void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int RequestCode, SQLQueryResult sqr, String queries, String additionalData);
    }

    private static class Answer {
        int errorCode;
        int sqlErrorCode;
        String errMsg;
        LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> tables;
    }

    private final Context context;
    private final Listener listener;

    public HexApiService(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void execSql(String sql, int requestCode, String extra1, String extra2) {
        execSql(sql, requestCode, extra1, extra2, false, false);
    }

    public void execSql(String sql, int requestCode, String extra1, String extra2, boolean unused, boolean multiple) {
        run(new SQLQueryResult(sql, requestCode, extra1, extra2, multiple));
    }

    public void execSql(SQLQueryResult call) {
        execSql(call.query, call.requestCode, call.extra1, call.extra2, false, call.multiple);
    }

    private void run(final SQLQueryResult result) {
        final String url = Information.getApiPath(context) + "execsql.php";
        final String db = Information.getDB(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedHashMap<String, ColumnWiseResultHashMap> tables = new LinkedHashMap<>();
                try {
                    Answer answer = post(url, db, result);
                    result.setAnswer(answer.errorCode, answer.sqlErrorCode, answer.errMsg);
                    if (answer.tables != null) {
                        for (Map.Entry<String, LinkedHashMap<String, ArrayList<String>>> e : answer.tables.entrySet())
                            tables.put(e.getKey(), new ColumnWiseResultHashMap(e.getValue()));
                    }
                } catch (Exception e) {
                    HexLog.e("HexApiService", String.valueOf(e));
                    result.setAnswer(2, 0, String.valueOf(e));
                }
                boolean failed = result.getErrorCode().get() != 0;
                if (result.multiple)
                    listener.onMultipleDBResult(tables, result.requestCode, result, result.extra1, result.extra2);
                if (!result.multiple || failed) {
                    ColumnWiseResultHashMap first = failed || tables.isEmpty() ? new ColumnWiseResultHashMap() : tables.values().iterator().next();
                    listener.OnDBResult(first, result.requestCode, result, result.extra1, result.extra2);
                }
            }
        }).start();
    }

    private Answer post(String url, String db, SQLQueryResult result) throws Exception {
        String body = "dbname=" + URLEncoder.encode(db, "UTF-8")
                + "&query=" + URLEncoder.encode(result.query, "UTF-8")
                + "&multiple=" + (result.multiple ? "1" : "0");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                Answer answer = new Gson().fromJson(reader, Answer.class);
                if (answer == null)
                    throw new IllegalStateException("empty answer");
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }
}
