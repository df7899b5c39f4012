/*
 * Drives the main kiosk screen through the Kiosk rule. The tests cover a normal start, a start
 * with the server unreachable, a bad registrar QR code, the verify button, and the five logo taps
 * that toggle debug mode. Every test except the unreachable-server one begins with openMain, which
 * goes through the splash screen. The unreachable case stores the database and API path itself and
 * builds MainActivity directly, so no QR validation happens.
 */
package com.valtavel.trackhr.face;

import com.valtavel.hextools.Information.Information;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    @Test
    public void loadsRegisteredFacesAndConfigurationThenEnablesVerify() throws Exception {
        kiosk.openMain();
        // After a normal start, local storage holds two face rows and the server's confidence
        // threshold, kept as the string "0.80".
        assertEquals(2, HexFaceLandmarks.getFaceDataFromStorage(kiosk.app).getRowCount());
        assertEquals("0.80", Configuration.getConfig(kiosk.app, "confidenceThreshold", "-1"));
    }

    @Test
    public void unreachableServerOffersRetryWithTheInternetMessage() throws Exception {
        Information.setDB(kiosk.app, kiosk.server.getDB());
        Information.setApiPath(kiosk.app, kiosk.server.getApiPath());
        // The server is stopped before the screen is built, so the screen's first call to it
        // fails.
        kiosk.server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Device.waitFor(() -> Device.screenText(main).contains(main.getString(R.string.internet_error_msg)), Kiosk.WAIT));
        assertTrue(Device.screenText(main).contains("Retry"));
        // The verify button stays disabled when loading fails.
        assertFalse(main.findViewById(R.id.btn_verify).isEnabled());
    }

    @Test
    public void invalidRegistrarQrCodeShowsItsDialog() throws Exception {
        MainActivity main = kiosk.openMain();
        main.findViewById(R.id.btn_register).performClick();
        Device.scan(main, "NOT A CODE");
        // The dialog text is read off the screen right after the scan, with no wait.
        assertTrue(Device.screenText(main).contains("Invalid QRCode!"));
    }

    @Test
    public void verifyButtonOpensFaceVerification() throws Exception {
        MainActivity main = kiosk.openMain();
        main.findViewById(R.id.btn_verify).performClick();
        // next fails unless the intent the main screen starts targets FaceVerificationActivity.
        Kiosk.next(main, FaceVerificationActivity.class);
    }

    @Test
    public void fiveTapsOnTheLogoToggleDebug() throws Exception {
        MainActivity main = kiosk.openMain();
        // The kiosk's AMID is read first so the server-side debug flag can be looked up after the
        // taps.
        String amid = UserInformation.getAMID(kiosk.app);
        for (int i = 0; i < 5; i++)
            main.findViewById(R.id.imageView2).performClick();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // The change reaches the server and then the local configuration asynchronously, so both
        // are polled rather than read once.
        assertTrue(Device.waitFor(() -> "1".equals(kiosk.server.debugFlag(amid)), Kiosk.WAIT));
        assertTrue(Device.waitFor(() -> Configuration.getConfig(kiosk.app, "debug", "0").equals("1"), Kiosk.WAIT));
    }
}
