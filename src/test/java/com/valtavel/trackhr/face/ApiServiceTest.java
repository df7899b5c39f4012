/*
 * Robolectric tests run inside a Kiosk rule whose server counts error logs and pushes. openMain
 * runs before an ApiService is built on the rule's application. The listener queues only
 * single-result answers with request code 5, so a test can wait on them with a timeout. Conditions
 * on the server are polled with Device.waitFor.
 */
package com.valtavel.trackhr.face;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexEncryption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import Services.ApiService;
import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The server error log and the push notification of Services.ApiService, and the QR payload encryption. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();
    private final BlockingQueue<ColumnWiseResultHashMap> plainResults = new LinkedBlockingQueue<>();
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        kiosk.openMain();
        api = new ApiService(kiosk.app, new ApiService.Listener() {
            @Override
            public void OnDBResult(ColumnWiseResultHashMap cwrhm, int RequestCode, SQLQueryResult sqr, String strQueriedName, String additionalData) {
                // Multiple-result answers and other request codes are not queued.
                if (RequestCode == 5)
                    plainResults.add(cwrhm);
            }

            @Override
            public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int RequestCode, SQLQueryResult sqr, String queries, String additionalData) {
            }
        });
    }

    @Test
    public void failedMultipleResultCallIsLoggedOnTheServer() throws Exception {
        api.getApi().execSql("HRFacePlugin_Droid_Proc_No_Such_Proc @AMID='1'", 5, "", "", false, true);
        // The unknown procedure fails, and exactly one error log is expected on the server within
        // Kiosk.WAIT.
        assertTrue(Device.waitFor(() -> kiosk.server.errorLogCount() == 1, Kiosk.WAIT));
    }

    @Test
    public void pushNotificationIsFiredAndTheRemainingTableArrivesAsAPlainResult() throws Exception {
        String sql = SqlString.format("HRFacePlugin_Droid_Proc_Verified_Validation  @AMID='%s',@EmpID='%s'", UserInformation.getAMID(kiosk.app), "101");
        api.getApi().execSql(sql, 5, "", "", false, true);
        // poll gives null after Kiosk.WAIT milliseconds, which fails the next line.
        ColumnWiseResultHashMap result = plainResults.poll(Kiosk.WAIT, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(result.getCommand());
        // Pushes are counted per database, here the server's own.
        assertTrue(Device.waitFor(() -> kiosk.server.pushCount(kiosk.server.getDB()) == 1, Kiosk.WAIT));
    }

    @Test
    public void qrPayloadDecryptsToWhatWasEncrypted() throws Exception {
        // Fixed keys make the round trip repeatable. Only that decrypt undoes encrypt is checked,
        // not the ciphertext itself.
        HexEncryption.setKeys("sampleText", "exampleSalt");
        String payload = "registrar1!@!TrackDemoDB!@!http://127.0.0.1:8080/";
        assertEquals(payload, HexEncryption.decrypt(HexEncryption.encrypt(payload)));
    }
}
