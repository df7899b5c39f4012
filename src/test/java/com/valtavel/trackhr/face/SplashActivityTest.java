package com.valtavel.trackhr.face;

import android.content.Intent;

import com.valtavel.hextools.Widgets.HexQRCodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartOpensTheQrScanner() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent scanner = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(HexQRCodeScanner.class.getName(), scanner.getComponent().getClassName());
    }
}
