/*
 * Shows the flashlight screen, with a custom light button and an SOS button, and drives
 * LightService by sending action strings in start intents. The current mode is held as a
 * Utils.State ordinal that is both cached in a field and persisted through Utils settings. The
 * camera, its parameters and the click sound are loaded into CameraUtil's static fields, on a
 * background thread from onResume or synchronously on an SOS click; onPause waits for that thread
 * and releases the camera only when the light is off. A broadcast receiver, registered in onCreate
 * and removed in onDestroy, lets outside senders switch everything off or change the background.
 * The static instance lets LightService update the SOS button.
 */
package cn.dradaria.v5light;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class MainActivity extends Activity {
	private NotificationUtil notificationUtil;
	private static MainActivity instance;
	private LinearLayout layout;
	private TextView sosbtn;
	private CustomButton lightbtn;
	/**
	 * Cached copy of the persisted mode; getState overwrites it from settings and saveState writes
	 * it back.
	 */
	private int state = Utils.State.LIGHT_OFF.ordinal();
	private int lastState;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Context mContext;
	private int mMusic;
	private final static String TAG = "MyTest";

	private Camera mCamera = null;
	private Thread mCameraOpenThread = null;

	private Handler handler = new Handler();
	private ImageView littleLight;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		sendBroadcast(new Intent("cn.dradaria.v5light"));

		layout = (LinearLayout) findViewById(R.id.layout_root);
		sosbtn = (TextView) findViewById(R.id.sosbtn);
		littleLight = (ImageView) findViewById(R.id.littleLight);
		mContext = getApplicationContext();
		addCustomButton();

		sp = getSharedPreferences("state", Context.MODE_MULTI_PROCESS);
		editor = sp.edit();
		// When the service is not alive, any saved light mode is stale, so it is reset to
		// LIGHT_OFF.
		if (LightService.iskilled) {
			state = Utils.State.LIGHT_OFF.ordinal();
			saveState(state);
		}

		sosbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loads the camera synchronously, but the sound is loaded only by MyRunnable, so a
				// click before the sound pool and sound ID are ready does nothing.
				getCamera();
				if (CameraUtil.mCamera == null || CameraUtil.mParameter == null
						|| CameraUtil.mSp == null
						|| CameraUtil.mMusic == 0)
					return;

				// Transitions: SOS_ON goes to LIGHT_OFF, LIGHTANDSOS_ON goes to LIGHT_ON, LIGHT_ON
				// goes to LIGHTANDSOS_ON, and any other state goes to SOS_ON. For example, tapping
				// while SOS_ON dismisses the notification and whitens the screen.
				state = getState();
				if (state == Utils.State.SOS_ON.ordinal()
						|| state == Utils.State.LIGHTANDSOS_ON.ordinal()) {
					sosbtn.setBackgroundResource(R.drawable.sos_btn);
					// Must precede "open", because the service ignores "open" while its SOS flag
					// is still set.
					startLightService("closeSOS");

					if (state == Utils.State.SOS_ON.ordinal()) {
						notificationUtil.dismissNotification();
						state = Utils.State.LIGHT_OFF.ordinal();
						saveState(state);

						layout.setBackgroundColor(Color.WHITE);
						lightbtn.turnLightOn(false);
					} else {
						startLightService("open");
						state = Utils.State.LIGHT_ON.ordinal();
						saveState(state);
					}
				} else {
					sosbtn.setBackgroundResource(R.drawable.sos_btn_on);

					layout.setBackgroundColor(Color.BLACK);
					startLightService("openSOS");

					if (state == Utils.State.LIGHT_ON.ordinal()) {
						state = Utils.State.LIGHTANDSOS_ON.ordinal();
						saveState(state);
					} else {
						// The notification is created only when SOS starts from a state other than
						// LIGHT_ON.
						notificationUtil.createNotification();
						state = Utils.State.SOS_ON.ordinal();
						saveState(state);
					}
					lightbtn.turnLightOn(true);

				}
			}
		});

		registerReceiver();

		notificationUtil = new NotificationUtil(this);
		// Static reference so LightService can update the SOS button; onDestroy clears it unless a
		// newer instance has replaced it.
		instance = this;
		initComp();
	}

	/**
	 * Maps the saved mode to visuals: every lit mode gets a black background and both SOS modes
	 * light the SOS button, while LIGHT_ON leaves the SOS button's drawable as it was.
	 */
	private void initComp() {
		state = getState();
		if (state == Utils.State.LIGHT_ON.ordinal()) {
			layout.setBackgroundColor(Color.BLACK);
		} else if (state == Utils.State.LIGHTANDSOS_ON.ordinal()) {
			sosbtn.setBackgroundResource(R.drawable.sos_btn_on);
			layout.setBackgroundColor(Color.BLACK);
		} else if (state == Utils.State.SOS_ON.ordinal()) {
			sosbtn.setBackgroundResource(R.drawable.sos_btn_on);
			layout.setBackgroundColor(Color.BLACK);
		} else if (state == Utils.State.LIGHT_OFF.ordinal()) {
			sosbtn.setBackgroundResource(R.drawable.sos_btn);
			layout.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * CLOSE_ALL_LIGHT sets the view to off, dismisses the notification and finishes the activity.
	 * CHANGE_BG reads the "lightState" extra, and a missing, empty or unknown value leaves the
	 * screen unchanged.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals(LightBroadcustReceiver.CLOSE_ALL_LIGHT)) {
				state = Utils.State.LIGHT_OFF.ordinal();
				layout.setBackgroundColor(Color.WHITE);
				sosbtn.setBackgroundResource(R.drawable.sos_btn);
				notificationUtil.dismissNotification();
				finish();

			} else if (action.equals(LightBroadcustReceiver.CHANGE_BG)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String light = extras.getString("lightState");
					if (!TextUtils.isEmpty(light)) {
						if (light.equals("lightOpen")) {
							layout.setBackgroundColor(Color.BLACK);
						} else if (light.equals("lightClose")) {
							layout.setBackgroundColor(Color.WHITE);
						} else if (light.equals("lightSOSClose")) {
							layout.setBackgroundColor(Color.WHITE);
							sosbtn.setBackgroundResource(R.drawable.sos_btn);
						} else if (light.equals("lightOpenSOSClose")) {
							layout.setBackgroundColor(Color.BLACK);
							sosbtn.setBackgroundResource(R.drawable.sos_btn);
						}
					}
				}

			}
		}
	};

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(LightBroadcustReceiver.CLOSE_ALL_LIGHT);
		filter.addAction(LightBroadcustReceiver.CHANGE_BG);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Replaces both cached fields with the persisted value, so any unsaved in-memory change to
	 * state is lost when this is called.
	 */
	private int getState() {
		lastState = Utils.getStateFromSettings(this);
		state = lastState;
		return state;
	}

	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(mContext);

		sp = getSharedPreferences("state", Context.MODE_MULTI_PROCESS);
		// The same stale-state reset as in onCreate; it also resets the visuals before initComp
		// reapplies them.
		if (LightService.iskilled) {
			state = Utils.State.LIGHT_OFF.ordinal();
			saveState(state);
			layout.setBackgroundColor(Color.WHITE);
			sosbtn.setBackgroundResource(R.drawable.sos_btn);
		}
		initComp();
		getCameraResource();
	}

	private void getCameraResource() {
		// Starts a loader only if the camera is not open and no loader is pending; onPause joins
		// and clears the reference so the next resume can start again.
		if (CameraUtil.mCamera==null&&mCameraOpenThread==null) {
			mCameraOpenThread = new Thread(new MyRunnable());
			mCameraOpenThread.start();
		}
	}

	private void getHomeState() {
		String str = Utils.getHomeStateFromSettings(this);
		// Null or "no" means nothing is recorded; "lightOpen" turns the button on and ensures the
		// camera loads, and any other value turns it off.
		if (str != null && !str.equals("no")) {
			if (str.equals("lightOpen")) {
				Utils.LOG("lightopen");
				lightbtn.turnLightOn(true);
				getCameraResource();
			} else {
				lightbtn.turnLightOn(false);
			}
		}
	}

	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		if (KeyCode == KeyEvent.KEYCODE_HOME) {
			killService();
		}

		return super.onKeyDown(KeyCode, event);

	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(mContext);

		// Waits for the loader so the camera fields are settled before deciding whether to release
		// them; if the wait is interrupted, the reference stays set.
		try {
			if (mCameraOpenThread != null) {
				mCameraOpenThread.join();
				mCameraOpenThread = null;
			}
		} catch (InterruptedException e) {
			Log.i("zhl", "InterruptedException");
		}
		
	
		state = getState();
		System.out.println("onPause: state: " + state);
		// The camera is kept while any light mode is on, so the torch and SOS keep working with
		// the activity in the background.
		if (state == Utils.State.LIGHT_OFF.ordinal()) {
			CameraUtil.closeCamera();
		}
		saveState(state);
	}

	private void saveState(int state) {
		Utils.setStateToSettings(this, state);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		saveState(state);
		unregisterReceiver(mReceiver);
		if (instance == this) {
			instance = null;
		}

		killService();
	}

	/**
	 * Stops the service only when the cached state is LIGHT_OFF; the service's onDestroy then
	 * turns off the torch and releases the camera.
	 */
	private void killService() {
		if (state == Utils.State.LIGHT_OFF.ordinal()) {
			Intent intent = new Intent();
			intent.setClass(this, LightService.class);
			stopService(intent);
		}
	}

	/**
	 * The service receives the string as its "action" extra in onStartCommand, and is created
	 * first if it is not running.
	 */
	private void startLightService(String action) {
		Intent intent = new Intent();
		intent.setClass(this, LightService.class);
		intent.putExtra("action", action);
		startService(intent);

	}

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Sizes the button to the pixel size of the lightshade bitmap decoded from resources.
	 */
	private void addCustomButton() {

		lightbtn = new CustomButton(this);
		lightbtn.setBackgroundResource(R.drawable.lightshade);
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.lightshade);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				bmp.getWidth(), bmp.getHeight());
		lightbtn.setLayoutParams(layoutParam);
		layout.addView(lightbtn);
	}

	/**
	 * Acts only on a non-null bitmap that is not yet recycled, then requests garbage collection.
	 */
	private void recycle(Bitmap bmp) {
		if (bmp != null) {
			if (!bmp.isRecycled()) {
				bmp.recycle();
				System.gc();
			}
		}
	}

	/**
	 * Loads each missing resource in turn; the sound is initialised only when both the pool is
	 * null and the sound ID is 0.
	 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {

			if (CameraUtil.mCamera == null) {
				Utils.LOG("CameraUtil.getCamera(): start");
				CameraUtil.getCamera();
				Utils.LOG("CameraUtil.getCamera(): end"+CameraUtil.mCamera);
			}
			if (CameraUtil.mParameter == null) {
				CameraUtil.getParameters();
				Utils.LOG("CameraUtil.getParameters():"
						+ CameraUtil.getParameters());
			}

			if (CameraUtil.mSp == null && CameraUtil.mMusic == 0) {
				CameraUtil.initSound(getApplicationContext());
				Utils.LOG("CameraUtil.getParameters():"
						+ CameraUtil.getParameters());
			}

		}

	}

	public void getCamera() {
		if (CameraUtil.mCamera == null) {
			CameraUtil.getCamera();
			Utils.LOG("CameraUtil.getCamera():" + CameraUtil.getCamera());
		}
		if (CameraUtil.mParameter == null) {
			CameraUtil.getParameters();
			Utils.LOG("CameraUtil.getParameters():"
					+ CameraUtil.getParameters());
		}
	}

	/**
	 * Public so LightService can call it from the runnables it posts to its Handler.
	 */
	public void setSosBtn(boolean isOpenSos) {
		if (isOpenSos) {
			sosbtn.setBackgroundResource(R.drawable.sos_btn_on);
		} else {
			sosbtn.setBackgroundResource(R.drawable.sos_btn);
		}
	}

}
