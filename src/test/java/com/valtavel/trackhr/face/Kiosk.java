package com.valtavel.trackhr.face;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.valtavel.hextools.Helper.HexEncryption;
import com.valtavel.hextools.Information.Information;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import alrolia.PhotoInformation;
import host.Device;
import hrserver.HrApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A kiosk for the job tests: the HR server stand-in, and the app's screens opened as the app opens them. */
class Kiosk extends ExternalResource {
    static final int WAIT = 10000;
    final Application app = RuntimeEnvironment.getApplication();
    HrApiServer server;
    ActivityController<MainActivity> mainScreen;
    ActivityController<UsersListActivity> usersList;

    @Override
    protected void before() throws Exception {
        server = HrApiServer.start(0);
        PhotoInformation.locEmpHashmap = null;
    }

    @Override
    protected void after() {
        server.stop();
    }

    static String decrypt(String qrCode) throws Exception {
        HexEncryption.setKeys("sampleText", "exampleSalt");
        return HexEncryption.decrypt(qrCode);
    }

    /** A later start of a kiosk whose QR code was scanned before: the splash screen validates at once. */
    MainActivity openMain() throws Exception {
        Information.setDB(app, server.getDB());
        Information.setApiPath(app, server.getApiPath());
        UserInformation.setRegistrationQRCode(app, decrypt(server.qrCode("registrar1")));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        mainScreen = Robolectric.buildActivity(MainActivity.class, next(splash, MainActivity.class)).setup();
        MainActivity main = mainScreen.get();
        assertTrue(Device.waitFor(() -> main.findViewById(R.id.btn_verify).isEnabled(), WAIT));
        return main;
    }

    /** The registrar's way in: the register button, the QR code, the users list with its rows laid out. */
    UsersListActivity openUsersList(String user) throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.btn_register).performClick();
        Device.scan(main, server.qrCode(user));
        usersList = Robolectric.buildActivity(UsersListActivity.class, next(main, UsersListActivity.class)).setup();
        return usersList.get();
    }

    /** Waits for the activity to start the given one and returns its intent. */
    static Intent next(Activity from, Class<?> started) throws Exception {
        assertTrue(Device.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, WAIT));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
