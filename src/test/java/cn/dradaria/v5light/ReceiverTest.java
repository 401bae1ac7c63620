/*
 * Sends the app's broadcasts (home open, home close, home key toggle, screen off, shutdown)
 * through the application context and checks their effect on the torch, the stored state, the
 * LightService run by settle and the ScreenLock activity. Each broadcast is followed by settle, so
 * the receiver's worker, the main looper and any started service have run before assertions.
 */
package cn.dradaria.v5light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera.Parameters;
import android.view.KeyEvent;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReceiverTest extends TorchTestBase {

    private void send(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        settle();
    }

    /**
     * HOME_OPEN must start ScreenLock; Robolectric only records that start, so the recorded intent
     * is used to build and set up the activity.
     */
    private ActivityController<ScreenLock> homeOpen() throws Exception {
        send(LightBroadcustReceiver.HOME_OPEN);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLock.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ScreenLock.class, started).setup();
    }

    /**
     * Closed means flash off, LIGHT_OFF stored and the service stopped by itself; it reads the
     * controller settle holds.
     */
    private void assertClosedByHome() {
        assertEquals(Parameters.FLASH_MODE_OFF, flash());
        assertEquals(Utils.State.LIGHT_OFF.ordinal(), storedState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void homeOpenShowsLockScreenAndTurnsTorchOn() throws Exception {
        ActivityController<ScreenLock> lock = homeOpen();
        assertEquals(Parameters.FLASH_MODE_TORCH, flash());
        assertEquals(Utils.State.LIGHT_ON.ordinal(), storedState());
        // Picks the first CHANGE_BG broadcast recorded and expects it to carry lightState
        // "lightOpen".
        Intent changeBg = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> LightBroadcustReceiver.CHANGE_BG.equals(i.getAction())).findFirst().get();
        assertEquals("lightOpen", changeBg.getStringExtra("lightState"));

        lock.pause().stop().destroy();
        // Reads MyApplication's private static saveActivity list by reflection to check the
        // destroyed ScreenLock was removed from it.
        Field registered = MyApplication.class.getDeclaredField("saveActivity");
        registered.setAccessible(true);
        assertFalse(((List<?>) registered.get(null)).contains(lock.get()));
    }

    @Test
    public void lockScreenSwallowsKeysAndScreenOffClosesTorchAndLockScreen() throws Exception {
        ScreenLock lock = homeOpen().get();
        // The lock screen shows over the keyguard and consumes the back key without finishing.
        assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(lock.isFinishing());

        send(Intent.ACTION_SCREEN_OFF);
        assertClosedByHome();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void homeCloseEndsSos() throws Exception {
        MainActivity main = launch().get();
        main.findViewById(R.id.sosbtn).performClick();
        settle();
        send(LightBroadcustReceiver.HOME_CLOSE);
        // Waits 1.2 s of real time so the SOS stop can complete before settling and checking.
        Thread.sleep(1200);
        settle();
        assertClosedByHome();
        assertEquals(Color.WHITE, background(main.findViewById(R.id.layout_root)));
        assertEquals(R.drawable.sos_btn, drawableRes(main.findViewById(R.id.sosbtn)));
    }

    @Test
    public void homeKeyToggleTurnsTorchOnThenOff() throws Exception {
        // The same action toggles: first send turns the torch on, second closes it.
        send(LightBroadcustReceiver.ACTION_HOME_KEY_OPEN_CLOSE);
        assertEquals(Parameters.FLASH_MODE_TORCH, flash());
        assertEquals(Utils.State.LIGHT_ON.ordinal(), storedState());

        send(LightBroadcustReceiver.ACTION_HOME_KEY_OPEN_CLOSE);
        assertClosedByHome();
    }

    @Test
    public void shutdownStopsServiceAndResetsSwitch() throws Exception {
        send(LightBroadcustReceiver.ACTION_HOME_KEY_OPEN_CLOSE);
        assertNotNull(service);
        // Set to false so that shutdown putting it back to true can be observed.
        CustomButton.isChecked = false;
        // After shutdown settle finds the stop and clears the controller, so service is null.
        send(Intent.ACTION_SHUTDOWN);
        assertTrue(CustomButton.isChecked);
        assertNull(service);
        assertNull(CameraUtil.mCamera);
        assertEquals(Utils.State.LIGHT_OFF.ordinal(), storedState());
    }
}
