/*
 * Drives one LightService through an "open" command and then destroy, checking that opening sets
 * the torch on, stores LIGHT_ON and plays the key click, and that destroying releases the camera,
 * clears CameraUtil's static camera, stores LIGHT_OFF, removes the notification and sets iskilled.
 */
package cn.dradaria.v5light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Looper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LightServiceTest extends TorchTestBase {

    @Test
    public void openThenDestroyReleasesEverything() throws Exception {
        // No activity is launched here, so the camera, its parameters and the sound are set up by
        // hand after resetStatics cleared them; the camera is kept to check its release later.
        Camera camera = CameraUtil.getCamera();
        CameraUtil.getParameters();
        CameraUtil.initSound(app);
        ServiceController<LightService> controller = Robolectric.buildService(LightService.class).create();
        controller.withIntent(new Intent().putExtra("action", "open")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Parameters.FLASH_MODE_TORCH, flash());
        assertEquals(Utils.State.LIGHT_ON.ordinal(), storedState());
        assertTrue(shadowOf(CameraUtil.mSp).wasResourcePlayed(R.raw.key_click));
        // Posts the notification directly so destroy has one to remove.
        new NotificationUtil(app).createNotification();

        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraUtil.mCamera);
        assertEquals(Utils.State.LIGHT_OFF.ordinal(), storedState());
        assertNull(notification());
        assertTrue(LightService.iskilled);
    }
}
