/*
 * Lays its children out one at a time on a circular arc and lets a horizontal drag swing the
 * current child and its neighbor along that arc like a turning ring. onLayout derives the circle
 * and the spacing between children from the view size and styled ratios. Touch events turn drag
 * distance into an angle, and on release a self-reposting RotateRunnable steps the ring to the
 * snapped angle before committing nextChild as mCurrentChild. While isRotating is set, layout and
 * touch input are ignored. A separate indicator image, hidden during drags, is drawn over the
 * whole view.
 */
package com.ixdenix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdenix.bracelet.R;

public class TabRing extends ViewGroup {
	/**
	 * Angle in radians between adjacent children on the ring; a completed swipe turns the ring by
	 * exactly this much.
	 */
	protected float mArcAngle;
	protected float mArcRatio;
	protected float mArcWidth;
	protected float mRadius;
	/**
	 * Top point of the arc, where the current child sits at angle 0; the circle's centre lies
	 * mRadius below it.
	 */
	protected float mLocateX;
	protected float mLocateY;
	
	protected ImageView mIndicator;
	protected int mCurrentChild = 0;
	
	private float startX = 0;
	private boolean isRotating = false;
	private float thresholdOff;
	private View curView;
	private View neighborView;
	/**
	 * Index the ring settles on when the running animation ends.
	 */
	private int nextChild;
	
	public TabRing(Context context) {
		this(context, null);
	}
	
	public TabRing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		initStyle(context, attrs);
	}
	
	public TabRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		initStyle(context, attrs);
	}
	
	private void init(Context context) {
		// A ViewGroup skips onDraw unless told otherwise, and onDraw draws the indicator.
		setWillNotDraw(false);
	}
	
	private void initStyle(Context context, AttributeSet attrs) {
		TypedArray array = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.custom, 0, 0);
		try {
			mArcRatio = array.getFloat(R.styleable.custom_arcRatio, 0.6f);
			mArcWidth = array.getFloat(R.styleable.custom_arcWidth, 0.5f);
			
			mIndicator = new ImageView(context);
			mIndicator.setImageDrawable(array.getDrawable(R.styleable.custom_indicator));
			mIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
		} finally {
			array.recycle();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childIndex = 0;
		View child = null;

		//Measure all children.
		for (childIndex = 0; childIndex < getChildCount(); ++childIndex) {
			child = getChildAt(childIndex);
			// Children are measured exactly at this view's full size, so locateChildView centres
			// each child using half of these dimensions.
			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
			int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}

		// Call to super setMeasureDimension() to 
		// remember the view's new dimension values for 
		// later retrieval using getMeasuredWidth() or getMeasuredHeight()
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (isRotating) return;
		
		//Calculate mRadius
		float s = (b-t) * (1 - mArcRatio);	//vertical offset of A to B
		float ab = (r-l)/2.f;				//half width
		// Radius of the circle through both ends of a chord of half-width ab with sagitta s; e.g.
		// an 800x400 view with arcRatio 0.6 gives s 160, ab 400 and radius 80 + 500 = 580.
		float radius = s/2 + ab*ab / (2*s);

		mLocateX = (r-l)/2.f;
		mLocateY = (b-t)*mArcWidth*0.6f;
		// Children ride a smaller concentric circle; with the default arcWidth 0.5 the example
		// gives mLocateY 120 and mRadius 460, and mArcAngle becomes 2*asin(400/580), about 1.52
		// radians.
		mRadius = radius - mLocateY;
		
		//Calculate Angle of the arc
		mArcAngle = (float) Math.asin(ab / radius) * 2;
		// Integer division of the width; a release less than 200 px from the press point in an 800
		// px view snaps back instead of changing tab.
		thresholdOff = (r - l) /4;
		
		// The indicator is never added as a child, so it gets its bounds here and is drawn by
		// onDraw.
		mIndicator.layout(l, t, r, b);
		
		locateChildView(getChildAt(mCurrentChild), 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mIndicator.getVisibility() == View.VISIBLE)
			mIndicator.draw(canvas);		
	}
	
	public interface TabListener {
		public void onTabChange(int target);
	}
	protected TabListener mListener;
	public void setTabListener(TabListener listener) {
		mListener = listener;
	}
	
	/**
	 * Takes effect at the next layout, which places that child at the top of the arc.
	 */
	public void setCurrentTab(int index) {
		mCurrentChild = index;
	}
	
	public int getCurrentTab() {
		return mCurrentChild;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || isRotating) 
			return false;
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			curView = getChildAt(mCurrentChild);
			mIndicator.setVisibility(View.INVISIBLE);
			break;
		case MotionEvent.ACTION_MOVE:
			float offx = event.getX() - startX;
			float angle = calcAngle(offx);
			rotateRing(angle);
			break;
		case MotionEvent.ACTION_UP:
			offx = event.getX() - startX;
			angle = calcAngle(offx);
			if (offx < thresholdOff && offx > -thresholdOff) {
				//Fallback to original position
				nextChild = mCurrentChild;
				animateRing(angle, 0);
			} else {
				// angle has the sign of offx, so a right swipe turns the ring by +mArcAngle and
				// brings in the previous child.
				if (angle > 0)
					animateRing(angle, mArcAngle);
				else
					animateRing(angle, -mArcAngle);
				nextChild = getActualIndex(mCurrentChild + (offx > 0 ? -1 : 1));
				// The listener hears the new index on release, before the animation finishes.
				if (mListener != null)
					mListener.onTabChange(nextChild);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// The gesture was taken away: back to the current tab, as for a short drag.
			nextChild = mCurrentChild;
			animateRing(calcAngle(event.getX() - startX), 0);
			break;
		default:
			break;
		}
		return true;
	}

	private float calcAngle(float offx) {
		// Maps drag distance to an angle; a drag equal to mRadius gives pi/4.
		return (float) Math.atan(offx/mRadius);
	}
	
	private float radToDegree(float rad) {
		return (float) (rad / Math.PI * 180);
	}
	
	private void locateChildView(View child, float angle) {
		// Puts the child's centre on the circle of radius mRadius topped at (mLocateX, mLocateY);
		// e.g. angle pi/6 with radius 460 moves it 230 across and about 62 down, tilted 30
		// degrees.
		float ayo = (float) Math.sin(angle) * mRadius;
		float byo = (float) (1 - Math.cos(angle)) * mRadius;
		int halfWidth = child.getMeasuredWidth() / 2;
		int halfHeight = child.getMeasuredHeight() /2;
		int bx = Math.round(mLocateX + ayo);
		int by = Math.round(mLocateY + byo);
		child.setVisibility(View.VISIBLE);
		child.layout(bx - halfWidth, by - halfHeight, bx + halfWidth, by + halfHeight);
		child.setRotation(radToDegree(angle));
	}
	
	private void rotateRing(float angle) {
		locateChildView(curView, angle);
		// A left drag (negative angle) shows the next child trailing by mArcAngle on the right; a
		// right drag shows the previous one on the left. A neighbor left from the other direction
		// is hidden.
		View neighbor = getNeighborView(angle < 0 ? 1 : -1);
		if (neighbor != neighborView) {
			if (neighborView != null)
				neighborView.setVisibility(View.INVISIBLE);
			neighborView = neighbor;
		}
		angle += angle < 0 ? mArcAngle : -mArcAngle;
		locateChildView(neighborView, angle);
	}
	
	/**
	 * Wraps by one lap only, enough for the one-step offsets used here.
	 */
	private int getActualIndex(int index) {
		int children = getChildCount();
		if (index >= children) {
			index -= children;
		} else if (index < 0) {
			index += children;
		}
		return index;
	}
	
	private View getNeighborView(int offset) {
		offset = getActualIndex(mCurrentChild + offset);
		return getChildAt(offset);
	}
	
	private void locateCurrentView() {
		locateChildView(getChildAt(mCurrentChild), 0);
		for (int i=0; i<getChildCount(); ++i) {
			if (i != mCurrentChild) {
				getChildAt(i).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void animateRing(float angle, float target) {
		isRotating = true;
		post(new RotateRunnable(angle, target));
	}
	
	private class RotateRunnable implements Runnable{
		private float angle;
		private float target;
		private float step;
		private boolean backward;
		private static final float STEP = (float) (Math.PI/36);
		
		public RotateRunnable(float angle, float target) {
			this.angle = angle;
			this.target = target;
			// Equal angle and target count as backward, so the first run finishes at once.
			backward = !(target > angle);
			step = backward ? -STEP : STEP;
		}
		
		private boolean isFinished() {
			if (backward)
				return angle <= target;
			else
				return angle >= target;
		}
		
		@Override
		public void run() {
			// Stepping before the check means no frame is drawn at the target; locateCurrentView
			// snaps there instead. From 0.3 toward 0 the frames are about 0.213, 0.125 and 0.038,
			// and the fourth run finishes.
			angle += step;
			if (!isFinished()) {
				rotateRing(angle);
				post(this);
			} else{
				mCurrentChild = nextChild;
				isRotating = false;
				locateCurrentView();
				mIndicator.setVisibility(View.VISIBLE);
			}
				
		}
	}
}
