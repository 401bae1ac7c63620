/*
 * Base for the Robolectric tests: before each test it resets the static fields the app's classes
 * share, and it offers launch, which starts the main screen and waits for its camera, and settle,
 * which runs the receiver's executor, the main looper and every started or stopped LightService
 * intent on one controller. Small helpers read flash mode, stored state, the notification with id
 * 1943, a view's background colour and its drawable resource.
 */
package cn.dradaria.v5light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs the app's parts as Android joins them: started services, the receiver's worker, the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class TorchTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no service runs; settle creates it on the first started intent and clears it on a
     * recorded stop.
     */
    protected ServiceController<LightService> service;

    @Before
    public void resetStatics() {
        CameraUtil.mCamera = null;
        CameraUtil.mParameter = null;
        CameraUtil.mSp = null;
        CameraUtil.mMusic = 0;
        CustomButton.isChecked = true;
        LightService.iskilled = true;
    }

    /** Launches the main screen from the manifest's launcher intent and waits for its camera thread. */
    protected ActivityController<MainActivity> launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Polls mMusic up to 100 times at 20 ms, about 2 s, as a sign the camera thread has
        // finished; if it stays 0 the launch still returns.
        for (int i = 0; i < 100 && CameraUtil.mMusic == 0; i++) {
            Thread.sleep(20);
        }
        settle();
        return main;
    }

    /**
     * Lets queued work run: the receiver's worker, the main looper (broadcasts, posted flash changes,
     * layout) and LightService for every intent the app started or stopped, in one service instance.
     */
    protected void settle() throws Exception {
        // Three rounds because work in one stage can queue more for another, such as a broadcast
        // starting the service or the service posting to the looper.
        for (int round = 0; round < 3; round++) {
            // Blocks until an empty task has run on the receiver's executor, so work queued there
            // ahead of it goes first.
            LightBroadcustReceiver.exe.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(LightService.class).create();
                }
                // The round number is passed as startId.
                service.withIntent(intent).startCommand(0, round);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // At most one stopped-service record is consumed per round; the controller is
            // destroyed and dropped so the next start creates a fresh one.
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    protected static String flash() {
        // Assumes mCamera is set; fails with NullPointerException after it is cleared.
        return CameraUtil.mCamera.getParameters().getFlashMode();
    }

    protected int storedState() {
        return Utils.getStateFromSettings(app);
    }

    protected Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1943);
    }

    protected static int background(View view) {
        // Assumes the background is a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    protected static int drawableRes(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
