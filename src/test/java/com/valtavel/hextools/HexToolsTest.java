/*
 * Robolectric tests against a local HrApiServer cover five areas: saving a result table into user
 * information, saving it into configuration, SQL string escaping, ApiService error codes with a
 * failed call retried, and the QR scanner activity. Each test gets a fresh server, and Information
 * is pointed at its API path and database before ApiService is built. ApiService answers through
 * the listener, which queues every callback carrying request code CODE, so a test can take them in
 * arrival order with next(). The no-answer test changes the API path on the already built service,
 * and the call follows the new path.
 */
package com.valtavel.hextools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;
import com.valtavel.trackhr.face.Configuration;
import com.valtavel.trackhr.face.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import Services.ApiService;
import host.Device;
import hrserver.HrApiServer;

@RunWith(RobolectricTestRunner.class)
public class HexToolsTest {
    /**
     * This request code is sent with every call. Callbacks carrying any other code are ignored.
     */
    private static final int CODE = 7;
    private Application app;
    private HrApiServer server;
    /**
     * Each entry is {kind, result, SQLQueryResult, extra1, extra2}, where kind is "single" or
     * "multiple".
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

    private ApiService api;
    private final ApiService.Listener listener = new ApiService.Listener() {
        @Override
        public void OnDBResult(ColumnWiseResultHashMap cwrhm, int RequestCode, SQLQueryResult sqr, String extra1, String extra2) {
            if (RequestCode == CODE)
                calls.add(new Object[]{"single", cwrhm, sqr, extra1, extra2});
        }

        @Override
        public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> maps, int RequestCode, SQLQueryResult sqr, String extra1, String extra2) {
            if (RequestCode == CODE)
                calls.add(new Object[]{"multiple", maps, sqr, extra1, extra2});
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started fresh for each test and stopped in tearDown.
        server = HrApiServer.start(0);
        Information.setApiPath(app, server.getApiPath());
        Information.setDB(app, server.getDB());
        api = new ApiService(app, listener);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Arguments alternate column name and value, and a null value leaves that column with no rows.
     * Example: table("Debug", "1", "minLuminance", null) gives Debug = [1] and minLuminance = [].
     */
    private static ColumnWiseResultHashMap table(String... columnValues) {
        LinkedHashMap<String, ArrayList<String>> columns = new LinkedHashMap<>();
        for (int i = 0; i < columnValues.length; i += 2) {
            ArrayList<String> values = new ArrayList<>();
            if (columnValues[i + 1] != null)
                values.add(columnValues[i + 1]);
            columns.put(columnValues[i], values);
        }
        return new ColumnWiseResultHashMap(columns);
    }

    private Object[] next() throws InterruptedException {
        // Waits up to 10 seconds for the oldest queued callback.
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertTrue("no callback", call != null);
        return call;
    }

    @Test
    public void columnsAreFoundIgnoringCaseAndMissingOnesReadMinusOne() {
        // apipath and ORGDB are expected to land as the API path and database. The missing AMID
        // column is expected to read as "-1".
        UserInformation.saveDataFromResult(app, table("apipath", "http://127.0.0.1:9/", "ORGDB", "OtherDB"));

        assertEquals("http://127.0.0.1:9/", Information.getApiPath(app));
        assertEquals("OtherDB", Information.getDB(app));
        assertEquals("-1", UserInformation.getAMID(app));
    }

    @Test
    public void configurationSurvivesGsonAndAnEmptyColumnReadsMinusOne() {
        Configuration.saveConfiguration(app, table("Debug", "1", "minLuminance", null));

        // The value is saved as "Debug" and read back as "debug". The empty minLuminance column
        // reads "-1" instead of its default, while a key never saved returns the default.
        assertEquals("1", Configuration.getConfig(app, "debug", "0"));
        assertEquals("-1", Configuration.getConfig(app, "minluminance", "50"));
        assertEquals("0", Configuration.getConfig(app, "absent", "0"));
    }

    @Test
    public void sqlStringDoublesSingleQuotes() {
        // The apostrophe is doubled, and the number 5 goes through %s as text.
        assertEquals("P @A='O''Brien',@B='5'", SqlString.format("P @A='%s',@B='%s'", "O'Brien", 5));
    }

    @Test
    public void aRefusedCallHasErrorCode1() throws Exception {
        api.getApi().execSql("HRFacePlugin_Droid_Proc_Unknown @AMID='1'", CODE, "a", "b");

        Object[] call = next();
        SQLQueryResult sqr = (SQLQueryResult) call[2];
        // The unknown procedure is expected back through the single-result callback with error
        // code 1 and SQL error 2812. The two extras come back unchanged.
        assertEquals(Arrays.asList("single", 1, 2812, "a", "b"),
                Arrays.asList(call[0], sqr.getErrorCode().get(), sqr.getSqlErrorCode(), call[3], call[4]));
    }

    @Test
    public void noAnswerGivesErrorCode2ToBothCallbacksAndRetryRepeatsTheCall() throws Exception {
        // Binding port 0 and closing it at once yields a local port with nothing listening, so the
        // request gets no answer.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Information.setApiPath(app, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        String sql = SqlString.format("HRFacePlugin_Droid_Proc_Device_Validation @DeviceID='%s',@UserQRCode='%s',@AMVersion='%s',@AMDetails='%s'",
                "dev1", "registrar1!@!" + server.getDB() + "!@!" + server.getApiPath(), "1", "test");
        // With flags false and true, the failure is expected first through the multiple-result
        // callback with error code 2 and an empty map. A single-result callback with zero rows is
        // expected after it.
        api.getApi().execSql(sql, CODE, "a", "b", false, true);

        Object[] first = next();
        Object[] second = next();
        SQLQueryResult failed = (SQLQueryResult) first[2];
        assertEquals(Arrays.asList("multiple", 2, true, "single", 0),
                Arrays.asList(first[0], failed.getErrorCode().get(), ((LinkedHashMap<?, ?>) first[1]).isEmpty(),
                        second[0], ((ColumnWiseResultHashMap) second[1]).getRowCount()));

        Information.setApiPath(app, server.getApiPath());
        // Passing the failed SQLQueryResult back runs the same call again, now against the real
        // server. The expected answer keeps extras "a" and "b" and has a "Table" entry whose
        // command is true.
        api.getApi().execSql(failed);

        Object[] retried = next();
        ColumnWiseResultHashMap result = ((LinkedHashMap<String, ColumnWiseResultHashMap>) retried[1]).get("Table");
        assertEquals(Arrays.asList("multiple", 0, true, "a", "b"),
                Arrays.asList(retried[0], ((SQLQueryResult) retried[2]).getErrorCode().get(), result.getCommand(), retried[3], retried[4]));
    }

    @Test
    public void scannerReturnsTheTextOfAQrCodeShownToTheCamera() throws Exception {
        // Camera access is granted before the activity is built. showQrCode then presents the text
        // to the scanner as a code.
        Device.allowCamera();
        Intent intent = HexQRCodeScanner.getQRCOdeScannerIntent(app, "Scan", 1, "");
        HexQRCodeScanner scanner = Robolectric.buildActivity(HexQRCodeScanner.class, intent).setup().get();
        String text = "registrar1!@!TrackDemoDB!@!http://127.0.0.1:8080/";
        Device.showQrCode(scanner, text);

        // A successful scan is expected to finish the activity with RESULT_OK and the text in the
        // "data" extra.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(scanner).getResultCode());
        assertEquals(text, Shadows.shadowOf(scanner).getResultIntent().getStringExtra("data"));
        assertTrue(scanner.isFinishing());
    }
}
