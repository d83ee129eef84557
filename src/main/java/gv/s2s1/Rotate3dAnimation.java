package gv.s2s1;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about its vertical (Y) axis from fromDegrees to toDegrees around the point
 * (centerX, centerY), seen in perspective. The view is pushed back by depthZ: at the end of the
 * animation when reverse is set, otherwise at its start.
 */
public class Rotate3dAnimation extends Animation {
	/** How far in front of the screen the viewer is, in pixels (8 inches at 72 per inch). */
	private static final float VIEWER_DISTANCE = 576f;

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		double radians = Math.toRadians(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
		float depth = mDepthZ * (mReverse ? interpolatedTime : 1.0f - interpolatedTime);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);

		// A point x beside the axis turns to x*cos across and x*sin + depth away from the
		// viewer, who sees both coordinates shrink by the distance added.
		Matrix matrix = t.getMatrix();
		matrix.setValues(new float[] {
				cos, 0, 0,
				0, 1, 0,
				sin / VIEWER_DISTANCE, 0, 1 + depth / VIEWER_DISTANCE });

		// turn about the centre instead of the top left corner
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
