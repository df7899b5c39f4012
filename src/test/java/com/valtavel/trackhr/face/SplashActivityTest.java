/*
 * Tests the splash screen's first start, when no QR code is stored yet. setUp creates the splash
 * before every test, which immediately asks the QR scanner for a result. The tests then feed a
 * code and check the outcome: main screen plus photo sync, the invalid-code dialog, the server's
 * refusal text, or the retry message when the call fails.
 */
package com.valtavel.trackhr.face;

import android.app.Activity;
import android.content.Intent;

import com.valtavel.hextools.Helper.HexEncryption;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import alrolia.FetcherServiceV2;
import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstStartOpensTheQrScanner() {
        // peek leaves the scanner request in place; invalidQrCodeShowsItsDialog takes it with get
        // to answer it.
        Intent scanner = shadowOf(splash).peekNextStartedActivityForResult().intent;
        assertEquals(HexQRCodeScanner.class.getName(), scanner.getComponent().getClassName());
    }

    @Test
    public void firstStartWithTheOrgQrCodeValidatesAndOpensMainAndThePhotoSync() throws Exception {
        Device.scan(splash, kiosk.server.qrCode("registrar1"));
        Kiosk.next(splash, MainActivity.class);
        // Validation stores the database named by the code.
        assertEquals(kiosk.server.getDB(), Information.getDB(kiosk.app));
        // The server holds a debug flag of "0" for this kiosk's AMID once validation is done.
        assertEquals("0", kiosk.server.debugFlag(UserInformation.getAMID(kiosk.app)));
        // The photo sync service is started alongside the main screen.
        assertEquals(FetcherServiceV2.class.getName(), shadowOf(kiosk.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void invalidQrCodeShowsItsDialog() {
        // The scanner's answer is delivered by hand: RESULT_OK with the scanned text in the "data"
        // extra.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", "not a TrackHR code"));
        assertTrue(Device.screenText(splash).contains("Invalid QRCode!"));
    }

    @Test
    public void refusedQrCodeShowsTheServersMessage() throws Exception {
        HexEncryption.setKeys("sampleText", "exampleSalt");
        // Builds a code in the same format, with fields joined by "!@!" and encrypted with the
        // keys Kiosk.decrypt uses. Its first field names a user the server refuses, and the
        // server's reply contains that name.
        String stranger = HexEncryption.encrypt("stranger!@!" + kiosk.server.getDB() + "!@!" + kiosk.server.getApiPath());
        Device.scan(splash, stranger);
        assertTrue(Device.waitFor(() -> Device.screenText(splash).contains("stranger"), Kiosk.WAIT));
        // After a refusal, no activity is started.
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
    }

    @Test
    public void failedCallOffersRetry() throws Exception {
        String qr = kiosk.server.qrCode("registrar1");
        // The code is fetched before the server stops, so the code is well-formed but the
        // validation call fails.
        kiosk.server.stop();
        Device.scan(splash, qr);
        assertTrue(Device.waitFor(() -> Device.screenText(splash).contains("An error occured,Kindly retry!"), Kiosk.WAIT));
    }
}
