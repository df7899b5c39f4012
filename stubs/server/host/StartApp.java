// Starts the app as a kiosk would, with Robolectric as its host: the HR API server stand-in runs on
// loopback (port from -Dport, any free one by default), the launcher activity opens, the device shows
// the camera the QR code that the stand-in issued (-Duser, default registrar1), and every screen
// reached is printed. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package host;

import android.app.Activity;
import android.content.Intent;

import com.valtavel.trackhr.face.MainActivity;
import com.valtavel.trackhr.face.R;
import com.valtavel.trackhr.face.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hrserver.HrApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HrApiServer server = HrApiServer.start(Integer.getInteger("port", 0));
        System.out.println("HR API server stand-in at " + server.getApiPath());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print(splash);
            if (shadowOf(splash).peekNextStartedActivityForResult() != null)
                Device.scan(splash, server.qrCode(System.getProperty("user", "registrar1")));
            Device.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null || splash.isFinishing(), 10000);
            print(splash);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next == null) return;
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Device.waitFor(() -> main.findViewById(R.id.btn_verify).isEnabled(), 10000);
            print(main);
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + Device.screenText(activity));
    }
}
