/*
 * A vertical slide switch that turns the flashlight on and off. It is drawn as a shade image and a
 * knob image clipped to a rounded frame, and onLayout places them at two tracked tops. A
 * touch-down records where the finger landed and whether it hit the knob, moves drag both images
 * within limits, and a release either jumps straight to the other end (a tap beside the knob) or
 * snaps there through a Scroller that beginScroll starts and computeScroll drives. After the
 * switch changes, openCloseLight reads the stored state, starts LightService with a command,
 * updates the notification and broadcasts CHANGE_BG.
 */
package cn.dradaria.v5light;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import cn.dradaria.v5light.Utils.State;

public class CustomButton extends FrameLayout {
	/**
	 * Static, so every instance and the receiver share it; true means the knob rests at the bottom
	 * and the light counts as off, false means the knob is at the top and the light is on.
	 */
	public static boolean isChecked = true;
	/**
	 * Set by a drag move and cleared when beginScroll picks an end; beginScroll uses it to tell a
	 * tap from a drag.
	 */
	private boolean isMove = false;

	private ImageView shade_Button;
	private ImageView circle_Button;
	private Bitmap light_frame;
	private Bitmap light_shade;
	private Bitmap light_circle;
	private RectF rectf;
	private Paint mPaint;
	private int mBgWidth;
	private int mBgHeight;
	private int mSwitchWidth;
	private int mSwitchHeight;
	private int mShadeWidth;
	private int mShadeHeight;
	/**
	 * Knob top, kept between 0 (on) and mMoveDistance (off).
	 */
	private int mCircleViewTop;
	/**
	 * Shade top, kept equal to mCircleViewTop - mMoveDistance so the shade slides with the knob,
	 * ranging from -mMoveDistance to 0.
	 */
	private int mShadeViewTop;

	private int mMoveDistance;
	/**
	 * Tolerance for a tap: the finger may drift up to 8 px the wrong way between down and up and
	 * still count.
	 */
	private static final int mDistanceY = -8;

	private Scroller mScroller;
	private int currentToY = 0;

	private int mDownY;
	private int mDownX;
	private int mUpX;
	private int mUpY;

	/**
	 * Release areas for a tap beside the knob: the band above the knob's bottom position turns on,
	 * the band below its top position turns off.
	 */
	private Rect mTurnOnHitRect;
	private Rect mTurnOffHitRect;
	/**
	 * Whether the last touch-down landed on the knob; a release after such a touch always snaps
	 * rather than jumping.
	 */
	private boolean mTouchSwitch;
	private int lastState;
	private NotificationUtil notificationUtil;
	/**
	 * Ordinal of Utils.State; getState refreshes it from settings before each decision.
	 */
	private int state = State.LIGHT_OFF.ordinal();
	/**
	 * Y of the previous event, so each move adds only the change since the last one.
	 */
	private int lastY;
	/**
	 * Values sent as the "lightState" extra of the CHANGE_BG broadcast.
	 */
	private String lightOpen = "lightOpen";
	private String lightClose = "lightClose";
	private String lightSOSClose = "lightSOSClose";
	private String lightOpenSOSClose = "lightOpenSOSClose";

	public CustomButton(Context context) {
		this(context, null);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		System.out.println("isChecked: " + isChecked);

		light_frame = BitmapFactory.decodeResource(getResources(), R.drawable.lightshade);
		light_circle = BitmapFactory.decodeResource(getResources(), R.drawable.button);
		light_shade = BitmapFactory.decodeResource(getResources(), R.drawable.btn_shade);

		mBgWidth = light_frame.getWidth();
		mBgHeight = light_frame.getHeight();

		mSwitchWidth = light_circle.getWidth();
		mSwitchHeight = light_circle.getHeight();

		mShadeWidth = light_shade.getWidth();
		mShadeHeight = light_shade.getHeight();
		// Shade

		shade_Button = new ImageView(context);
		shade_Button.setImageBitmap(light_shade);
		shade_Button.setLayoutParams(new LayoutParams(light_shade.getWidth(), light_shade.getHeight()));
		shade_Button.setTag("shade");

		mScroller = new Scroller(context);

		circle_Button = new ImageView(context);
		circle_Button.setImageBitmap(light_circle);
		circle_Button.setLayoutParams(new LayoutParams(light_circle.getWidth(), light_circle.getHeight()));
		circle_Button.setTag("circle");

		// Knob travel: with a 300 px frame and a 100 px knob it is 200, so the knob top runs from
		// 0 to 200.
		mMoveDistance = mBgHeight - mSwitchHeight;

		// The starting position follows the static isChecked, so a newly created view shows the
		// last known switch position.
		if (isChecked) {
			mShadeViewTop = 0;
			this.addView(shade_Button);

			mCircleViewTop = light_frame.getHeight() - light_circle.getHeight();
			this.addView(circle_Button);
			isMove = false;
		} else {
			mShadeViewTop = light_circle.getHeight() - light_frame.getHeight();
			this.addView(shade_Button);

			mCircleViewTop = 0;
			circle_Button.setImageResource(R.drawable.button_open);
			this.addView(circle_Button);
			isMove = false;
		}

		notificationUtil = new NotificationUtil(context);
		mTurnOnHitRect = new Rect(0, 0, light_frame.getWidth(),
				light_frame.getHeight() - light_circle.getHeight());
		mTurnOffHitRect = new Rect(0, light_circle.getHeight(), light_frame.getWidth(),
				light_frame.getHeight());

		invalidate();
		requestLayout();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// Clips all children to a rounded rectangle whose corner radius is half the frame width,
		// so a 120 px wide frame gets 60 px radii and semicircular ends; REPLACE discards any clip
		// inherited from the parent.
		rectf = new RectF(0, 0, light_frame.getWidth(), light_frame.getHeight());
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		Path path = new Path();
		path.reset();
		path.addRoundRect(rectf, light_frame.getWidth() / 2, light_frame.getWidth() / 2,
				Path.Direction.CW);
		canvas.clipPath(path, Region.Op.REPLACE);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	/**
	 * Picks the end to snap to from isChecked, whether the knob was dragged, and whether the
	 * knob's laid-out centre is past the frame centre. A tap always flips the switch. Each branch
	 * animates the knob top over 500 ms to either 0 (on) or mMoveDistance (off), and it sets
	 * isChecked to the new value as the animation starts. For example, with a 300 px frame and a
	 * 100 px knob, a switch that is off and dragged to top 120 has its centre at 170, which is
	 * past 150, so it returns to the bottom and stays off.
	 */
	public void beginScroll() {
		int center_frame = mBgHeight / 2;
		int center_circle = mSwitchHeight / 2;
		int top_circle = circle_Button.getTop();
		System.out.println("isMove: " + isMove);
		if (isChecked) {
			if (isMove && (top_circle + center_circle) > center_frame) {
				mScroller.abortAnimation();
				mScroller.startScroll(0, mCircleViewTop, 0, (mMoveDistance - mCircleViewTop), 500);
				isChecked = true;
				isMove = false;
			} else if (!isMove) {
				mScroller.abortAnimation();
				mScroller.startScroll(0, mCircleViewTop, 0, (-mCircleViewTop), 500);
				isChecked = false;
				isMove = false;
			} else if (isMove && (top_circle + center_circle) <= center_frame) {
				mScroller.abortAnimation();
				mScroller.startScroll(0, mCircleViewTop, 0, (-mCircleViewTop), 500);
				isChecked = false;
				isMove = false;
			}
		} else {
			if (isMove && (top_circle + center_circle) < center_frame) {
				mScroller.abortAnimation();
				mScroller.startScroll(0, mCircleViewTop, 0, (-mCircleViewTop), 500);
				isChecked = false;
				isMove = false;
			} else if (!isMove) {
				mScroller.abortAnimation();
				mScroller
						.startScroll(0, mCircleViewTop, 0, (mMoveDistance - mCircleViewTop), 500);
				isChecked = true;
				isMove = false;
			} else if (isMove && (top_circle + center_circle) >= center_frame) {
				mScroller.abortAnimation();
				mScroller
						.startScroll(0, mCircleViewTop, 0, (mMoveDistance - mCircleViewTop), 500);
				isChecked = true;
				isMove = false;
			}
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame copies the scroller's Y into the knob top and derives the shade top from it,
		// then asks for layout and drawing again until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			currentToY = mScroller.getCurrY();
			Log.e("qrt", "-------------->currentToY: " + currentToY);
			mCircleViewTop = currentToY;
			mShadeViewTop = -mMoveDistance + currentToY;
			requestLayout();
			postInvalidate();
		}
		super.computeScroll();
	}

	// 重新布局
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Replaces FrameLayout's placement of the two tagged children with the tracked tops; their
		// sizes come from the bitmaps.
		super.onLayout(changed, left, top, right, bottom);
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			View childview = getChildAt(i);
			String tag = (String) childview.getTag();
			if (tag.equals("circle")) {
				childview.layout(0, mCircleViewTop, mSwitchWidth, mCircleViewTop + mSwitchHeight);
			} else if (tag.equals("shade")) {
				childview.layout(0, mShadeViewTop, mShadeWidth, mShadeViewTop + mShadeHeight);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MainActivity.getInstance().getCamera();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Every gesture starts here, so lastY and the down point are fresh for the move and
			// release handling.
			lastY = (int) event.getY();
			mDownX = (int) event.getX();
			mDownY = (int) event.getY();
			Rect rect = new Rect();
			circle_Button.getHitRect(rect);
			if (rect.contains(mDownX, mDownY)) {
				mTouchSwitch = true;
			} else {
				mTouchSwitch = false;
			}

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Dragging and releasing do nothing until the camera, its parameters and the click
			// sound are all ready.
			if (CameraUtil.mCamera != null && CameraUtil.mParameter != null && CameraUtil.mSp != null
					&& CameraUtil.mMusic != 0) {
				isMove = true;
				int distanceY = (int) event.getY() - lastY;
				mCircleViewTop +=  distanceY;
				mShadeViewTop += distanceY;
				lastY = (int) event.getY();
				// Past the top, the knob is pinned at 0 and the shade at -mMoveDistance, which
				// keeps their fixed offset.
				if (mCircleViewTop < 0) {
					mCircleViewTop = 0;
					mShadeViewTop = mSwitchHeight - mBgHeight;
				}
				// A shade top above 0 means the knob went past the bottom, so both are pinned at
				// the off position.
				if (mShadeViewTop > 0) {
					mCircleViewTop = mBgHeight - mSwitchHeight;
					mShadeViewTop = 0;
				}
				requestLayout();
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			if (CameraUtil.mCamera != null && CameraUtil.mParameter != null && CameraUtil.mSp != null
					&& CameraUtil.mMusic != 0) {
				mUpX = (int) event.getX();
				mUpY = (int) event.getY();
				// The movement since the last move event; startActionEndScroll adds it before
				// snapping.
				int distanceY = (int) event.getY() - lastY;
				// A tap beside the knob that is released in the opposite end's area, without
				// drifting more than the tolerance and with no animation running, jumps directly;
				// any other release snaps.
				if (!mTouchSwitch) {
					if (isChecked) {
						if (mTurnOnHitRect.contains(mUpX, mUpY) && mDownY - mUpY >= mDistanceY
								&& mScroller.isFinished()) {
							turnLight(true);
						} else {
							startActionEndScroll(distanceY);
						}
					} else {
						if (mTurnOffHitRect.contains(mUpX, mUpY) && mUpY - mDownY >= mDistanceY
								&& mScroller.isFinished()) {
							turnLight(false);
						} else {
							startActionEndScroll(distanceY);
						}
					}
				} else {
					startActionEndScroll(distanceY);
				}
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Jumps without animation: true puts the knob at the top and clears isChecked (on), false puts
	 * it at the bottom and sets isChecked (off). openCloseLight then acts on the new flag.
	 */
	private void turnLight(boolean b) {
		if (b) {
			mCircleViewTop = 0;
			mShadeViewTop = light_circle.getHeight() - light_frame.getHeight();
			isChecked = false;
		} else {
			mCircleViewTop = light_frame.getHeight() - light_circle.getHeight();
			mShadeViewTop = 0;
			isChecked = true;
		}
		requestLayout();
		openCloseLight();
	}

	/**
	 * Sets the same positions as turnLight and swaps the knob image, but starts no service and
	 * sends no broadcast, so it only brings the view in line with a state that has already been
	 * applied.
	 */
	public void turnLightOn(boolean b) {
		if (b) {
			mCircleViewTop = 0;
			mShadeViewTop = light_circle.getHeight() - light_frame.getHeight();
			isChecked = false;
			circle_Button.setImageResource(R.drawable.button_open);
		} else {
			mCircleViewTop = light_frame.getHeight() - light_circle.getHeight();
			mShadeViewTop = 0;
			isChecked = true;
			circle_Button.setImageResource(R.drawable.button);
		}
		requestLayout();
	}

	/**
	 * Applies the final movement, lets beginScroll choose the end and flip isChecked, then acts on
	 * the flipped value; this order matters because openCloseLight reads isChecked.
	 */
	private void startActionEndScroll(int distanceY) {
		mCircleViewTop += distanceY;
		mShadeViewTop += distanceY;
		requestLayout();
		beginScroll();
		openCloseLight();
	}

	/**
	 * In the off position, either SOS state is ended and then closed, and a plain LIGHT_ON is
	 * closed; LIGHT_OFF only changes the image. In the on position, SOS_ON is ended and the light
	 * opened without a notification, and LIGHT_OFF is opened with one; the other states only
	 * change the image.
	 */
	private void openCloseLight() {
		getState();
		if (CameraUtil.mCamera != null && CameraUtil.mParameter != null && CameraUtil.mSp != null
				&& CameraUtil.mMusic != 0) {
			// switch moved to the off position
			if (isChecked) {
				if (state == State.LIGHTANDSOS_ON.ordinal() || state == State.SOS_ON.ordinal()) {
					startLightService("closeSOS");
					closeLight();
					notificationUtil.dismissNotification();
					sendBroadCast(getContext(), lightSOSClose);
				} else if (state == State.LIGHT_ON.ordinal()) {
					closeLight();
					notificationUtil.dismissNotification();
					sendBroadCast(getContext(), lightClose);
				}
				circle_Button.setImageResource(R.drawable.button);
			}else {
				System.out.println("state: "+state);
				if (state == State.SOS_ON.ordinal()) {
					startLightService("closeSOS");
					openLight();
					sendBroadCast(getContext(), lightOpenSOSClose);
				}else if (state == State.LIGHT_OFF.ordinal() ) {
					openLight();
					notificationUtil.createNotification();
					sendBroadCast(getContext(), lightOpen);
				}
				circle_Button.setImageResource(R.drawable.button_open);
			}
		}
	}
	/**
	 * Announces the change as a CHANGE_BG broadcast whose "lightState" extra is one of the four
	 * labels.
	 */
	private void sendBroadCast(Context context, String lightState) {
		Intent intent = new Intent(LightBroadcustReceiver.CHANGE_BG);
		Bundle bundle = new Bundle();
		bundle.putString("lightState", lightState);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * Changes only the field; getState overwrites it from settings the next time openCloseLight
	 * runs.
	 */
	private void openLight() {
		startLightService("open");
		state = State.LIGHT_ON.ordinal();
	}

	private void closeLight() {
		startLightService("close");
		state = State.LIGHT_OFF.ordinal();
	}

	/**
	 * Sends LightService the command in its "action" extra, for example "open", "close" or
	 * "closeSOS".
	 */
	private void startLightService(String action) {
		Intent intent = new Intent();
		intent.setClass(this.getContext(), LightService.class);
		intent.putExtra("action", action);
		this.getContext().startService(intent);
	}

	

	/**
	 * Maps the stored value to one of the four states; any value that is not LIGHT_ON, SOS_ON or
	 * LIGHTANDSOS_ON is treated as LIGHT_OFF.
	 */
	private void getState() {
		lastState = Utils.getStateFromSettings(getContext());
		if (lastState == State.LIGHT_ON.ordinal()) {
			state = State.LIGHT_ON.ordinal();
		} else if (lastState == State.SOS_ON.ordinal()) {
			state = State.SOS_ON.ordinal();
		} else if (lastState == State.LIGHTANDSOS_ON.ordinal()) {
			state = State.LIGHTANDSOS_ON.ordinal();
		} else {
			state = State.LIGHT_OFF.ordinal();
		}
	}
	
}
