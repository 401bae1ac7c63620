/*
 * Launches MainActivity from the launcher intent and drives it with touches on the slide switch,
 * clicks on the SOS button, the notification's views and lifecycle changes. After each step it
 * checks flash mode, stored state, notification and background colour. Every touch and click ends
 * in settle, so service starts and posted flash changes have run before any assertion. The switch
 * is found as the last child of layout_root, not by id, and its knob as that switch's second
 * child.
 */
package cn.dradaria.v5light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera.Parameters;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends TorchTestBase {

    private MainActivity main;

    /**
     * Relies on the switch being the last child of layout_root.
     */
    private CustomButton slideSwitch() {
        LinearLayout root = main.findViewById(R.id.layout_root);
        return (CustomButton) root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Child index 1 is the knob; the tests expect its top at 0 when on and 200 when off.
     */
    private View knob() {
        return slideSwitch().getChildAt(1);
    }

    /**
     * Sends one event at x 60 and the given y, with down and event time both now, then settles so
     * the switch's reaction reaches the camera and service.
     */
    private void touch(int action, int y) throws Exception {
        long now = SystemClock.uptimeMillis();
        slideSwitch().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 60, y, 0));
        settle();
    }

    private void tap(int y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, y);
        touch(MotionEvent.ACTION_UP, y);
    }

    /** Draws frames as the screen would, so the switch's Scroller moves the knob. */
    private void playKnobAnimation() {
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms advance the looper by 640 ms, drawing each frame; the final idle runs
        // whatever is still queued.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickSos() throws Exception {
        main.findViewById(R.id.sosbtn).performClick();
        settle();
    }

    /**
     * On means torch mode, LIGHT_ON stored, notification shown and a black root; assertOff is the
     * exact mirror with a white root.
     */
    private void assertOn() {
        assertEquals(Parameters.FLASH_MODE_TORCH, flash());
        assertEquals(Utils.State.LIGHT_ON.ordinal(), storedState());
        assertNotNull(notification());
        assertEquals(Color.BLACK, background(main.findViewById(R.id.layout_root)));
    }

    private void assertOff() {
        assertEquals(Parameters.FLASH_MODE_OFF, flash());
        assertEquals(Utils.State.LIGHT_OFF.ordinal(), storedState());
        assertNull(notification());
        assertEquals(Color.WHITE, background(main.findViewById(R.id.layout_root)));
    }

    @Test
    public void mainScreenOpens() throws Exception {
        main = launch().get();
        TextView sos = main.findViewById(R.id.sosbtn);
        assertEquals(main.getString(R.string.sos), sos.getText().toString());
        assertEquals(R.drawable.sos_btn, drawableRes(sos));
        assertNotNull(((ImageView) main.findViewById(R.id.littleLight)).getDrawable());
        assertTrue(slideSwitch().getHeight() > 0);
        assertEquals(Color.WHITE, background(main.findViewById(R.id.layout_root)));
        assertNotNull(CameraUtil.mCamera);
        assertNotNull(CameraUtil.mParameter);
        assertNotEquals(0, CameraUtil.mMusic);
    }

    @Test
    public void tapOnUpperAreaTurnsOnAndLowerAreaTurnsOff() throws Exception {
        main = launch().get();
        // A tap high on the switch (y 20) turns the light on and leaves the knob at the top.
        tap(20);
        assertOn();
        assertEquals(0, knob().getTop());
        assertEquals(R.drawable.button_open, shadowOf(((ImageView) knob()).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(CameraUtil.mSp).wasResourcePlayed(R.raw.key_click));

        // A tap low on the switch (y 280) turns it off and sends the knob to top 200.
        tap(280);
        assertOff();
        assertEquals(200, knob().getTop());
    }

    @Test
    public void dragPastTheMiddleTurnsOnAndDragDownTurnsOff() throws Exception {
        main = launch().get();
        // Down at 250, move to 100, up: the knob is dragged upward past the middle, so after the
        // animation it settles at the top and the light is on.
        touch(MotionEvent.ACTION_DOWN, 250);
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_UP, 100);
        playKnobAnimation();
        assertOn();
        assertEquals(0, knob().getTop());

        // The reverse drag from 50 to 200 goes past the middle downward and ends off at top 200.
        touch(MotionEvent.ACTION_DOWN, 50);
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_UP, 200);
        playKnobAnimation();
        assertOff();
        assertEquals(200, knob().getTop());
    }

    @Test
    public void sosBlinksFromOffAndStopsOnSecondClick() throws Exception {
        main = launch().get();
        clickSos();
        assertEquals(R.drawable.sos_btn_on, drawableRes(main.findViewById(R.id.sosbtn)));
        assertEquals(Color.BLACK, background(main.findViewById(R.id.layout_root)));
        assertNotNull(notification());
        assertEquals(Utils.State.SOS_ON.ordinal(), storedState());
        List<String> seen = new ArrayList<>();
        // Samples for 1.25 s of wall-clock time, sleeping 50 ms between passes and settling on
        // each; only changes of flash mode are appended, so repeated equal samples collapse and
        // the expected run is torch, off, torch.
        for (long start = System.nanoTime(); System.nanoTime() - start < 1_250_000_000L; Thread.sleep(50)) {
            settle();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(flash())) {
                seen.add(flash());
            }
        }
        assertEquals(Arrays.asList("torch", "off", "torch"), seen);

        clickSos();
        // Waits 1.2 s of real time before settling, then expects the light fully off and the
        // button back to its normal drawable.
        Thread.sleep(1200);
        settle();
        assertOff();
        assertEquals(R.drawable.sos_btn, drawableRes(main.findViewById(R.id.sosbtn)));
    }

    @Test
    public void sosFromLightOnReturnsToSteadyLight() throws Exception {
        main = launch().get();
        tap(20);
        clickSos();
        // SOS started while the light is on stores LIGHTANDSOS_ON, and stopping it returns to
        // steady light instead of off.
        assertEquals(Utils.State.LIGHTANDSOS_ON.ordinal(), storedState());
        clickSos();
        Thread.sleep(1200);
        settle();
        assertOn();
        assertEquals(R.drawable.sos_btn, drawableRes(main.findViewById(R.id.sosbtn)));
    }

    @Test
    public void notificationShowsLightAndItsCloseButtonClosesAll() throws Exception {
        main = launch().get();
        tap(20);
        Notification n = notification();
        // Inflates the notification's RemoteViews into a throwaway LinearLayout parent so its
        // title and close button can be read and clicked.
        LinearLayout shown = new LinearLayout(app);
        View content = n.contentView.apply(app, shown);
        assertEquals(app.getString(R.string.light),
                ((TextView) content.findViewById(R.id.notificationtitle)).getText().toString());

        // The close button resets the switch flag to true, releases the camera, stores LIGHT_OFF,
        // removes the notification and finishes the activity.
        content.findViewById(R.id.notificationbtn).performClick();
        settle();
        assertTrue(CustomButton.isChecked);
        assertNull(CameraUtil.mCamera);
        assertEquals(Utils.State.LIGHT_OFF.ordinal(), storedState());
        assertNull(notification());
        assertTrue(main.isFinishing());

        // The notification's content intent must start MainActivity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeWithoutServiceResetsStateAndPauseReleasesCameraOnlyWhenOff() throws Exception {
        ActivityController<MainActivity> controller = launch();
        main = controller.get();
        // Stores SOS_ON and shows the SOS button as on with no service running; the resume must
        // then reset to LIGHT_OFF, a white root and the normal button.
        Utils.setStateToSettings(app, Utils.State.SOS_ON.ordinal());
        main.setSosBtn(true);
        controller.pause().resume();
        assertEquals(Utils.State.LIGHT_OFF.ordinal(), storedState());
        assertEquals(Color.WHITE, background(main.findViewById(R.id.layout_root)));
        assertEquals(R.drawable.sos_btn, drawableRes(main.findViewById(R.id.sosbtn)));

        // Pausing with the light on keeps the camera; after turning it off, the next pause
        // releases it.
        tap(20);
        controller.pause();
        assertNotNull(CameraUtil.mCamera);
        controller.resume();
        tap(280);
        controller.pause();
        assertNull(CameraUtil.mCamera);
    }
}
