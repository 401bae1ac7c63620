/*
 * Keeps the light state as an int and a home state as a string in Settings.System under the keys
 * "lightstate" and "lighthome", and writes info logs under the "v5light" tag.
 */
package cn.dradaria.v5light;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class Utils {
    public  static void  setStateToSettings(Context c , int state){
        
        Settings.System.putInt(c.getContentResolver(), "lightstate", state);
       
    }
    public  static int  getStateFromSettings(Context c){
        // When no value is stored this returns LIGHT_OFF.ordinal(), which is 1; stored values are
        // enum ordinals, so reordering State changes how saved values are read.
        return Settings.System.getInt(c.getContentResolver(), "lightstate", State.LIGHT_OFF.ordinal());
    }
    
    public  static void  setHomeStateToSettings(Context c , String state){
        
        Settings.System.putString(c.getContentResolver(), "lighthome", state);
       
    }
    public  static String  getHomeStateFromSettings(Context c){
        // Settings.System.getString returns null when the key has never been written.
        return Settings.System.getString(c.getContentResolver(), "lighthome");
    }
    enum State {
        LIGHT_ON,
        LIGHT_OFF,
        SOS_ON,
        LIGHTANDSOS_ON
    }
    
    
    
    private static final boolean DEBUG = true;
    public static void LOG(String log) {
        // DEBUG is a compile-time constant, so setting it to false turns every LOG call into a
        // no-op.
        if(DEBUG) {
          Log.i("v5light", log);
        }
    }
}
