// The kiosk device's part under Robolectric (the app's host here): shows a QR code to the camera,
// reads what a screen shows, and waits for the app's worker threads. Used by StartApp and the tests.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

public class Device {

    /** The kiosk's user allows the app to use the camera. */
    public static void allowCamera() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Shows the QR code to the scanner that the activity opened, and hands the scanner's result back to it. */
    public static Activity scan(Activity from, String qrCode) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(from).getNextStartedActivity(); // the scanner, also listed among the plain starts
        allowCamera();
        Activity scanner = Robolectric.buildActivity(HexQRCodeScanner.class, intent).setup().get();
        String shown = screenText(scanner);
        showQrCode(scanner, qrCode);
        Shadows.shadowOf(from).receiveResult(intent, Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
        System.out.println("[HexQRCodeScanner] " + shown);
        return scanner;
    }

    /**
     * Shows the camera that the object keeps in its field "camera" the text as a QR code, in NV21 preview
     * frames; until the camera is released the code is turned a quarter for the next frame, as a person
     * turns a code that is not read (zxing misses a few codes in one position).
     */
    public static void showQrCode(Object cameraOwner, String text) throws Exception {
        Camera camera = (Camera) field(cameraOwner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int turn = 0; turn < 4 && field(cameraOwner, "camera") != null; turn++) {
            byte[] nv21 = new byte[w * h * 3 / 2];
            java.util.Arrays.fill(nv21, (byte) 255);
            java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++)
                    if (qr.get(x, y)) nv21[y * w + x] = 0;
            Shadows.shadowOf(camera).invokePreviewCallback(nv21);
            qr.rotate90();
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Idles the main looper until the condition holds (the app's calls answer on worker threads). */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** The texts a screen shows: its views' texts, then the text of a dialog over it. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }
}
