/*
 * Keeps one shared camera, its parameters and a sound pool holding a click sound in static fields,
 * creating each lazily on first request and reusing it afterwards. getParameters returns null
 * until getCamera has opened a camera, so callers use them in that order. closeCamera releases the
 * camera and nulls the field so that the next getCamera opens it again.
 */
package cn.dradaria.v5light;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;

public class CameraUtil{
	public static Camera mCamera;
	public static Camera.Parameters mParameter;
	public static SoundPool mSp;
	public static int mMusic;
	
	public static Camera getCamera() {
        if (mCamera == null) {
            try {
                // A failed open leaves mCamera null, so this call returns null and the next call
                // tries again.
                mCamera = Camera.open();
            } catch (Exception e) { 
                e.printStackTrace();
            }
        }
        return mCamera;
    }
	
    public static Camera.Parameters getParameters(){
        if(mParameter == null && mCamera != null){
            try{
                mParameter = mCamera.getParameters();
            }catch (Exception e){
                e.printStackTrace();
            } 
        }
        return mParameter;
    }
    
    public static void initSound(Context context){
    	if (mSp == null) {
			mSp = new SoundPool(100, AudioManager.STREAM_SYSTEM, 5);
		}
		if (mMusic == 0&& mSp != null) {
			mMusic = mSp.load(context, R.raw.key_click, 1);
		}
	}
    
    public static void closeCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
