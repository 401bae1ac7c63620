/*
 * Handles shutdown and close-all broadcasts and home-key open, close and toggle broadcasts.
 * Shutdown and close-all are handled at once: they move the shared switch flag to the off position
 * and stop LightService. The other three are queued on a single-thread executor, so they run one
 * at a time in the order they arrive. There, MyRunnable prepares the camera, its parameters and
 * the sound, openCloseLight decides the new state from settings and stores it, and
 * sendOpenBroadcast commands LightService and broadcasts CHANGE_BG.
 */
package cn.dradaria.v5light;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LightBroadcustReceiver extends BroadcastReceiver{
	
	public static final String ACTION_HOME_KEY_OPEN_CLOSE = "com.ztemt.v5light.home_key_open_close_light";
	public static final String CHANGE_BG = "com.ztemt.v5light.change_bg";
	public static final String HOME_OPEN = "com.ztemt.v5light.home_key_open_light";
	public static final String HOME_CLOSE = "com.ztemt.v5light.home_key_close_light";
	public static final String HOME_CLOSE2 = "com.ztemt.v5light.home_key_close_light2";
	public static final String CLOSE_ALL_LIGHT = "com.ztemt.v5light.close_all_light";
	private SharedPreferences tempSp = null;
	/**
	 * Static and overwritten by each onReceive; it is read only for logging.
	 */
	private static String action = "";
	/**
	 * Bound to the looper of the thread that builds the receiver, so work posted from the executor
	 * thread runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Static and single-threaded, so queued requests from every receiver instance never overlap.
	 */
	public static ExecutorService exe = Executors.newSingleThreadExecutor();
	
	
	class MyRunnable implements Runnable{
		Context c;
		String action;
		
		MyRunnable(Context c,String action){
			this.c = c;
			this.action = action;
		}
		@Override
		public void run() {
			// Prepares the camera before its parameters, because getParameters returns null
			// without an open camera; if any step fails, openCloseLight's check turns the request
			// into a no-op.
			if (CameraUtil.mCamera == null) {
				CameraUtil.getCamera();
			}
			if (CameraUtil.mParameter == null) {
				CameraUtil.getParameters();
			}
			if (CameraUtil.mSp == null && CameraUtil.mMusic == 0) {
				CameraUtil.initSound(c);
			}
			Utils.LOG("runnable action:"+action);
			if (action.equals(ACTION_HOME_KEY_OPEN_CLOSE)) {
				openCloseLight(c);
			} else {
				openCloseLight(c, action);
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		action = intent.getAction();
		Utils.LOG("lightlog"+action);
		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN) || intent.getAction().equals(CLOSE_ALL_LIGHT)) {
			// Puts the switch in the off position so that a CustomButton created later starts at
			// the bottom.
			CustomButton.isChecked = true;
			Intent stopServiceIntent = new Intent();
			stopServiceIntent.setClass(context, LightService.class);
			context.stopService(stopServiceIntent);
		}else if(intent.getAction().equals(ACTION_HOME_KEY_OPEN_CLOSE)){
			exe.submit(new MyRunnable(context, action));
		} else if (action.equals(HOME_OPEN)) {
			Utils.LOG(" receive home_start: action:" + action);
			exe.submit(new MyRunnable(context, action));
		}else if (action.equals(HOME_CLOSE)) {
			Utils.LOG(" receive home_close action:" + action);
			context.sendBroadcast(new Intent("cn.dradaria.v5light"));
			exe.submit(new MyRunnable(context, action));
		}
	}
	
	private void startUI(final Context c) {
		Utils.LOG(" startUI");
		handler.post(new Runnable() {
			@Override
			public void run() {
				Debug.startMethodTracing("ui");
				// NEW_TASK is needed because the context here is not an activity.
				Intent aIntent = new Intent(c, ScreenLock.class);
				aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(aIntent);
			}
		});
	}

	/**
	 * Stores both the numeric state and its label, for example LIGHT_ON with "lightOpen".
	 */
	private void saveState(Context c,String state, int st) {
		Utils.setStateToSettings(c, st);
		Utils.setHomeStateToSettings(c, state);
	}

	private void sendOpenBroadcast(Context c,String serviceState,String lightState) {
		Utils.LOG("sendOpenBroadcast serviceState:"+serviceState);
		// SOS keeps blinking through a plain "close", so it is ended first as the other paths do.
		if (lightState.equals("lightSOSClose")) {
			c.startService(new Intent(c, LightService.class).putExtra("action", "closeSOS"));
		}
		Intent intent2 = new Intent();
		intent2.setClass(c, LightService.class);
		intent2.putExtra("action", serviceState);
		// The "home" extra marks the command as coming from this receiver rather than from the
		// switch.
		intent2.putExtra("home", true);
		c.startService(intent2);
		Intent intent3 = new Intent(CHANGE_BG);
		Bundle bundle = new Bundle() ;
		bundle.putString("lightState", lightState) ;
		intent3.putExtras(bundle) ;
		c.sendBroadcast(intent3);
		if (serviceState.equals("close")) {
			// After a close, the application exit runs on the handler's thread instead of the
			// executor thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					MyApplication.exit();
				}
			});
		}
	}

	private int getState(Context c) {
		return Utils.getStateFromSettings(c);
	}

	/**
	 * HOME_OPEN always shows ScreenLock and opens the light only from LIGHT_OFF. HOME_CLOSE closes
	 * from any lit state and reports "lightSOSClose" when SOS was running. A HOME_CLOSE with the
	 * state already LIGHT_OFF does nothing.
	 */
	private void openCloseLight(Context c, String action) {
		if (CameraUtil.mCamera != null && CameraUtil.mParameter != null && CameraUtil.mSp != null
				&& CameraUtil.mMusic != 0) {
			Utils.LOG("  openCloseLight action:" + action);
			final int state = getState(c);
			if (action.equals(HOME_OPEN)) {
				startUI(c);
				if (state == Utils.State.LIGHT_OFF.ordinal()
						) {

					Utils.LOG( "LIGHT_ON");// open
					saveState(c, "lightOpen", Utils.State.LIGHT_ON.ordinal());
					sendOpenBroadcast(c, "open", "lightOpen");
				}
			} else if (action.equals(HOME_CLOSE)) {
				if (state == Utils.State.LIGHTANDSOS_ON.ordinal()) {
					Utils.LOG( "LIGHT_OFF");// close
					saveState(c, "lightSOSClose", Utils.State.LIGHT_OFF.ordinal());
					sendOpenBroadcast(c, "close", "lightSOSClose");

				} else if (state == Utils.State.SOS_ON.ordinal()) {
					Utils.LOG( "LIGHT_OFF");
					saveState(c, "lightSOSClose", Utils.State.LIGHT_OFF.ordinal());
					sendOpenBroadcast(c, "close", "lightSOSClose");

				} else if (state == Utils.State.LIGHT_ON.ordinal()
						) {
					Utils.LOG("LIGHT_OFF");
					saveState(c, "lightClose", Utils.State.LIGHT_OFF.ordinal());
					sendOpenBroadcast(c, "close", "lightClose");
				}
			}
		}
	}
	
	/**
	 * Toggles the light: any lit state, with or without SOS, goes to LIGHT_OFF, and LIGHT_OFF goes
	 * to LIGHT_ON.
	 */
	private synchronized void openCloseLight(Context c) {
		if (CameraUtil.mCamera != null && CameraUtil.mParameter != null && CameraUtil.mSp != null
				&& CameraUtil.mMusic != 0) {
			Utils.LOG("  openCloseLight action:" + action);
			final int state = getState(c);
			if (state == Utils.State.LIGHTANDSOS_ON.ordinal()) {
				saveState(c, "lightSOSClose", Utils.State.LIGHT_OFF.ordinal());
				sendOpenBroadcast(c, "close", "lightSOSClose");
			} else if (state == Utils.State.SOS_ON.ordinal()) {
				saveState(c, "lightSOSClose", Utils.State.LIGHT_OFF.ordinal());
				sendOpenBroadcast(c, "close", "lightSOSClose");
			} else if (state == Utils.State.LIGHT_ON.ordinal()) {
				saveState(c, "lightClose", Utils.State.LIGHT_OFF.ordinal());
				sendOpenBroadcast(c, "close", "lightClose");
			} else if (state == Utils.State.LIGHT_OFF.ordinal()) {
				saveState(c, "lightOpen", Utils.State.LIGHT_ON.ordinal());
				sendOpenBroadcast(c, "open", "lightOpen");
			}
		}
	}
}
