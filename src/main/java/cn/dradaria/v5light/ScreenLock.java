/*
 * Shows the lock layout above the keyguard, consumes every key event and, while alive, sends the
 * LightBroadcustReceiver.HOME_CLOSE broadcast whenever the screen turns off. onCreate registers
 * the activity with MyApplication and registers the screen receiver, and onDestroy undoes both.
 * createFloatView builds a full-screen overlay window through WindowManager: tapping the image
 * calls MyApplication.exit, and tapping elsewhere finishes the activity. onDestroy removes that
 * overlay whenever relativeLayout has been set.
 */
package cn.dradaria.v5light;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ScreenLock extends Activity {
    private Button btn_floatView;
    ImageView mImage;
    RelativeLayout relativeLayout;
    /**
     * Static, so shared by every instance; both are assigned only in createFloatView, together
     * with relativeLayout, so a non-null relativeLayout means wm is set.
     */
    private static WindowManager wm;
    private static LayoutParams params;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.LOG("lock onCreate");
        View  view = getLayoutInflater().inflate(R.layout.lock,  null);
        // FLAG_SHOW_WHEN_LOCKED lets this window appear above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(view);
        Debug.stopMethodTracing();
        MyApplication.add(this);
        
     // register SCREEN_OFF and SCREEN_ON
        IntentFilter ifiter = new IntentFilter();
        ifiter.addAction(Intent.ACTION_SCREEN_OFF);
        ifiter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts are delivered only to receivers registered at runtime, and
        // this registration must be matched by the unregisterReceiver call in onDestroy.
        registerReceiver(mReceiver , ifiter);
    }
    
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            Utils.LOG(" finish ");
            
            // SCREEN_ON also reaches this receiver but only produces the log line.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                context.sendBroadcast(new Intent(LightBroadcustReceiver.HOME_CLOSE));
            }
       }
    };
    @Override
    public void onBackPressed() {
        Utils.LOG("onBackPressed");
        super.onBackPressed();
    }
    private void onKeyDown() {
        Utils.LOG("onKeyDown");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Utils.LOG("lock onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    // Swallows every key event
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
            // Returning true without calling super marks each key as handled, so Back and volume
            // presses do not reach onBackPressed or other key handlers through this path.
            return true;
    }
    
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void createFloatView() {
        mImage = new ImageView(getApplicationContext());
        LinearLayout ll = new LinearLayout(getApplicationContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(mImage);
        relativeLayout = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Centres the row holding the image inside the full-screen layout.
        relativeLayout.addView(ll, lp1);
        mImage.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View view){
                Utils.LOG("mImage");
                MyApplication.exit();
            }
        });
        mImage.setBackgroundResource(R.drawable.lock_flashlight);
        mImage.setScaleType(ScaleType.FIT_XY);
        wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        params = new LayoutParams();
        // TYPE_SYSTEM_ERROR puts the overlay above ordinary application windows and the keyguard;
        // adding this window type needs the system alert window permission.
        params.type = LayoutParams.TYPE_SYSTEM_ERROR;
        params.gravity = Gravity.TOP|Gravity.LEFT;
        params.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN
        	| LayoutParams.FLAG_FULLSCREEN;
        // Filling both dimensions makes any tap outside the image land on relativeLayout, whose
        // listener finishes the activity.
        params.width = LayoutParams.FILL_PARENT;
        params.height = LayoutParams.FILL_PARENT;
        wm.addView(relativeLayout, params);
        relativeLayout.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View arg0) {
                Utils.LOG("layout");
                finish();
            }
        });
        
    }
    @Override
    protected void onDestroy() {
        Utils.LOG(" onDestroy");
        unregisterReceiver(mReceiver);
        MyApplication.remove(this);
        // relativeLayout is assigned only in createFloatView, just before it is added to wm, so it
        // is non-null only when there is an overlay to remove.
        if(relativeLayout != null) {
            Utils.LOG(" relativeLayout!=null ");
            wm.removeView(relativeLayout);
        }
        else {
            Utils.LOG(" relativeLayout==null ");
        }
        super.onDestroy();
    }
}
