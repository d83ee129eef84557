/*
 * Draws a square foreground image that is revealed clockwise from the top as a countdown advances,
 * and reports when the set duration has passed. start() drives a handler loop that ticks every 50
 * ms, records the start time on its first tick and derives progress as elapsed time over duration.
 * onDraw erases the wedge of the pre-rendered image that has not been reached yet. Once the
 * duration is exceeded the loop ends, progress returns to zero and the listener is called.
 */
package gv.s2s1;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;

public class TimerWidget extends View {
	private static final int TIMER_ANIMATION_DELAY = 50;
	private static final int MSG_ANIMATE = 1;
	private static final int MSG_STOP_ANIMATION = 2;

	public interface ITimeoutListener {
		void onTimeout(TimerWidget progress);
	}
	
	private Drawable mFgDrawable;
	private Resources mResources;
	private ITimeoutListener mListener;
	private float mProgress;
	private int mDuration = 5000; // in milliseconds
	private RectF mRect;
	private RectF mRectArc;
	private Paint mPaint;
	private Bitmap mFgBitmp;

	public TimerWidget(Context context) {
		this(context, null);
	}

	public TimerWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mResources = context.getResources();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLEAR makes every arc drawn with this paint erase pixels instead of painting them.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	
	
	@Override
	public void setForeground(Drawable d) {
		this.mFgDrawable = d;
		// No real need to call requestLayout(), since we know the size of the
		// drawable will not change.
	}
	
	public void setForegroundResource(int resid) {
		Drawable d = null;
		if (resid != 0) {
			d = mResources.getDrawable(resid);
		}
		setForeground(d);
	}

	@Override
	public Drawable getForeground() {
		return mFgDrawable;
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int wWanted = getMeasuredWidth();
		int hWanted = getMeasuredHeight();
		int w = 0, h = 0;

		if (mFgDrawable != null) {
			w = Math.min(wWanted, mFgDrawable.getMinimumWidth());
			h = Math.min(hWanted, mFgDrawable.getMinimumHeight());
		}

		// Forces a square no larger than either side, so 100×300 allowed with a 200×200 drawable
		// gives 100×100, and a view with no drawable measures 0×0.
		w = h = Math.min(w, h);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mFgDrawable != null && w > 0 && h > 0) {
			// The drawable is rendered once at the view's size, and mRect, mRectArc and the bitmap
			// exist only after a size change while a drawable is set.
			mFgBitmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas bCanvas = new Canvas(mFgBitmp);
			mFgDrawable.setBounds(0, 0, w, h);
			mFgDrawable.draw(bCanvas);
			mRect = new RectF(0, 0, w, h);
			// Twice the view's size around the same center, so the wedge reaches past the corners
			// and erases them too.
			mRectArc = new RectF(w * -0.5f, h * -0.5f, w * 1.5f, h * 1.5f);
		}
	}

	/**
	 * Set a listener that is called upon timeout
	 * 
	 * @param listener
	 */
	public void setTimeoutListener(ITimeoutListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFgBitmp != null) {
			// Drawing into a separate layer makes the CLEAR arc erase only the copied image, not
			// what lies behind the view.
			canvas.saveLayer(mRect, null, Canvas.ALL_SAVE_FLAG);
			canvas.drawBitmap(mFgBitmp, 0, 0, null);
			// Draw the circle arc, last param is true in order to add middle point
			// and create the pac shape
			canvas.rotate(270, mRect.right/2f, mRect.bottom/2f);
			// After the 270-degree turn, angle 0 points up, so at progress 0.25 the top-right
			// quarter stays visible and the rest is cleared.
			canvas.drawArc(mRectArc, 360f * mProgress, 360f * (1-mProgress), true, mPaint);
		}
	}
	
	/**
	 * Start or restart the timeout timer
	 */
	public void start() {
		// The stop message is queued at once and runs before the delayed tick, so the start time
		// is reset before the first tick records a new one.
		stop();
		mTimerHandler.sendEmptyMessageDelayed(MSG_ANIMATE, TIMER_ANIMATION_DELAY);
	}
	
	
	/**
	 * Stop the animation loop
	 * 
	 * @return elapsed time in milliseconds
	 */
	public int stop() {
		mTimerHandler.removeMessages(MSG_ANIMATE);
		mTimerHandler.sendEmptyMessage(MSG_STOP_ANIMATION);
		// Computed before the queued stop message runs, so it still sees the old start time, and
		// it is 0 if no tick has run yet.
		return (int)(mTimerHandler.mStartTs == 0 ? 0 : AnimationUtils.currentAnimationTimeMillis() - mTimerHandler.mStartTs);
	}

	private static class TimerHandler extends Handler {
		/**
		 * A weak reference lets a destroyed view be collected while ticks are still queued.
		 */
		WeakReference<TimerWidget> mTimer;
		long mStartTs = 0;

		TimerHandler(TimerWidget timer) {
			mTimer = new WeakReference<TimerWidget>(timer);
		}

		@Override
		public void handleMessage(Message msg) {
			TimerWidget timer = mTimer.get();
			// a tick that comes after the view is gone has nothing to draw
			if (timer == null)
				return;
			long ts = AnimationUtils.currentAnimationTimeMillis();
			switch (msg.what) {
				case MSG_ANIMATE:
					if (0 == mStartTs) {
						mStartTs = ts;
					} else {
						// The first tick only records the start time; after that, 2500 ms into a
						// 5000 ms duration gives 0.5.
						timer.mProgress = (float)(ts-mStartTs)/timer.mDuration;
					}

					if (ts <= mStartTs + timer.mDuration) {
						sendEmptyMessageDelayed(MSG_ANIMATE, TIMER_ANIMATION_DELAY);
					} else {
						timer.mProgress = 0.0f;
						if (timer.mListener != null) {
							timer.mListener.onTimeout(timer);
						}
					}
					break;

				case MSG_STOP_ANIMATION:
					// Stop animation and reset progress
					mStartTs = 0;
					timer.mProgress = 0.0f;
					break;
			}
			timer.invalidate(); // Always redraw
		}
	};

	/**
	 * Created along with the view on the constructing thread's looper, so every message is handled
	 * on that thread.
	 */
	private TimerHandler mTimerHandler = new TimerHandler(this);
}
