/*
 * Runs the camera torch in a started service, driven by the "action" extra of each start intent.
 * "openSOS" and "closeSOS" start and stop a background thread that blinks the torch in a repeating
 * pattern, while "open" and "close" switch it steadily and persist the new state through Utils.
 * Every torch change goes through openLight or closeLight, which post work to a Handler, so calls
 * from the SOS thread also run on the Handler's thread. The camera, parameters and click sound
 * live in CameraUtil's static fields, and the static iskilled flag tells MainActivity whether the
 * service is alive.
 */
package cn.dradaria.v5light;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class LightService extends Service {

	private boolean isOpen = false;
	/**
	 * While true, "open" and "close" actions are ignored, so a steady-light request cannot
	 * interfere with the blinking.
	 */
	private boolean isSOSOpen = false;
	/**
	 * Holds the single blinking thread, or null when none runs; the null check stops a second
	 * "openSOS" from starting another thread.
	 */
	private SOSThread mSOSTread = null;
	private NotificationUtil mNotificationUtil;
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * service (the main thread for services).
	 */
	private Handler mHandler = new Handler();

	private SharedPreferences sp;

	private SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returned unchanged when the system restarts the service with a null intent.
		int ret = 0;

		if (intent != null) {
			String action = intent.getStringExtra("action");
			// Read before any change, so "open" plays the click only on a real switch: with
			// LIGHT_ON already saved, the torch is reapplied silently.
			int lastState = Utils.getStateFromSettings(getApplicationContext());

			System.out.println("action: " + action + " laststate: " + lastState + " isSOSOpen: " + isSOSOpen);

			if (action.equals("openSOS")) {
				isSOSOpen = true;
				if (mSOSTread == null) {
					mSOSTread = new SOSThread();
					mSOSTread.start();
				}
			} else if (action.equals("closeSOS")) {
				// The interrupt ends the thread's loop, and the following closeLight leaves the
				// torch off even if the interrupt came mid-flash.
				isSOSOpen = false;
				if (mSOSTread != null) {
					mSOSTread.interrupt();
					setSosBtn(false);
					mSOSTread = null;
				}
				closeLight();
			}

			// If detect SOS button is not pressed
			if (!isSOSOpen) {
				if (action.equals("open")) {

					if (lastState != Utils.State.LIGHT_ON.ordinal()) {
						play();
					}
					openLight();
					isOpen = true;
					saveState(Utils.State.LIGHT_ON.ordinal());

				} else if (action.equals("close")) {
					play();
					closeLight();
					isOpen = false;
					saveState(Utils.State.LIGHT_OFF.ordinal());
					// A true "home" extra stops the service, which runs onDestroy and releases the
					// camera.
					boolean isHome = intent.getBooleanExtra("home", false);
					if (isHome) {
						this.stopSelf();
					}
				}
			}
			ret = super.onStartCommand(intent, flags, startId);
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mSOSTread != null) {
			mSOSTread.interrupt();
			mSOSTread = null;
		}
		closeLight();

		CameraUtil.closeCamera();

		saveState(Utils.State.LIGHT_OFF.ordinal());
		mNotificationUtil.dismissNotification();
		// Static and per process; MainActivity reads it on create and resume to reset a stale
		// saved state to LIGHT_OFF.
		iskilled = true;
		System.out.println("onDestory");
	}

	private void saveState(int state) {
		Utils.setStateToSettings(getApplicationContext(), state);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationUtil = new NotificationUtil(getApplicationContext());

		iskilled = false;
	}

	/**
	 * SoundPool play of the preloaded click at full volume on both channels, priority 0, no loop,
	 * normal rate; it needs CameraUtil.initSound to have run first.
	 */
	private void play() {
		CameraUtil.mSp.play(CameraUtil.mMusic, 1, 1, 0, 0, 1);
	}

	/**
	 * Does nothing when no activity instance is registered.
	 */
	private void setSosBtn(final boolean isOpenSos) {
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().setSosBtn(isOpenSos);
		}
	}

	/**
	 * Posting makes the torch change run on the Handler's thread whichever thread calls it; the
	 * null check skips the change while the camera is not open or has been released.
	 */
	private void openLight() {
		try {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (CameraUtil.mCamera != null
							&& CameraUtil.mParameter != null) {
						CameraUtil.mParameter.setFlashMode(Parameters.FLASH_MODE_TORCH);
						CameraUtil.mCamera.setParameters(CameraUtil.mParameter);

						// While SOS runs, each flash on or off also toggles the activity's SOS
						// button, so the button blinks with the light.
						if (mSOSTread != null && mSOSTread.isRunning()) {
							setSosBtn(true);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().finish();
			}
			this.stopSelf();
		}
	}

	private void closeLight() {
		System.out.println("---------");
		try {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (CameraUtil.mCamera != null
							&& CameraUtil.mParameter != null) {
						CameraUtil.mParameter.setFlashMode(Parameters.FLASH_MODE_OFF);
						CameraUtil.mCamera.setParameters(CameraUtil.mParameter);

						if (mSOSTread != null && mSOSTread.isRunning()) {
							setSosBtn(false);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().finish();
			}
			this.stopSelf();
		}
	}

	public static boolean iskilled = true;

	/**
	 * One cycle gives three 700 ms flashes, three 2000 ms flashes and three 700 ms flashes, the
	 * Morse pattern for SOS. Each of the first eight flashes is followed by a 300 ms gap and the
	 * last by a 3000 ms pause: 10200 + 2400 + 3000 = 15600 ms per cycle.
	 */
	private class SOSThread extends Thread {

		boolean mRunning = false;

		public boolean isRunning() {
			return mRunning;
		}

		public void run() {
			mRunning = true;
			// An interrupt that arrives between sleeps leaves the flag set, so the next sleep
			// throws at once.
			while (mRunning && !Thread.interrupted()) {
				try {
					openLight();
					sleep(700);
					closeLight();
					sleep(300);

					openLight();
					sleep(700);
					closeLight();
					sleep(300);

					openLight();
					sleep(700);
					closeLight();
					sleep(300);

					openLight();
					sleep(2000);
					closeLight();
					sleep(300);

					openLight();
					sleep(2000);
					closeLight();
					sleep(300);

					openLight();
					sleep(2000);
					closeLight();
					sleep(300);

					openLight();
					sleep(700);
					closeLight();
					sleep(300);

					openLight();
					sleep(700);
					closeLight();
					sleep(300);

					openLight();
					sleep(700);
					closeLight();

					sleep(3000);

				} catch (InterruptedException e) {
					// The loop ends with the torch in its last posted state; closeSOS and
					// onDestroy call closeLight afterward to turn it off.
					mRunning = false;
					Log.i("zhaoxin", "zhangliang SOSthread");
					e.printStackTrace();
				}
			}
		}
	}
}
