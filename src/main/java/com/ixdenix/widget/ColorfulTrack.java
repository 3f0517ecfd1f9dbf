package com.ixdenix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.ixdenix.bracelet.R;

/* 
 * Colorful track view, which shows a level.
 * Level is presented by color and indicator position along the track.
 */
public class ColorfulTrack extends View {

	private static final float WIDTH_RATIO = 0.20f;
	private static final int START_COLOR = Color.argb(255,255,188,0);
	private static final int END_COLOR = Color.argb(255,00,232,255);
	private static final int INDICATOR_COLOR = Color.argb(255,56,21,79);
	
	private float mTrackWidth = 10;
	private int[] mColors = new int[7];
	private Paint mPaint = new Paint();
	private Shader[] mShaders = new Shader[5];
	private RectF mRightOval = new RectF();
	private RectF mLeftOval = new RectF();
	private float mPos = 0.4f;
	private RectF mIndicatorPos = new RectF();
	private Path mTri;
	
	public ColorfulTrack(Context context) {
		super(context);
	}

	public ColorfulTrack(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ColorfulTrack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Track thickness in pixels comes from custom:trackWidth, or 10 if unset.
		// The one-argument constructor skips this and keeps 10.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom,
                0, 0);
		mTrackWidth= array.getDimensionPixelSize(R.styleable.custom_trackWidth, 10);
		array.recycle();
	}
	
	/**
	 * Linear blend: percent 0 gives start and 1 gives end. With start 255, end 0 and percent 0.25
	 * it gives round(191.25) = 191.
	 */
	private int middle( int start, int end, float percent) {
		return  Math.round(start *(1f-percent) + end *percent);
	}
	
	private int calcMidColor( int start, int end, float percent) {
		int r0 = Color.red(start);
		int g0 = Color.green(start);
		int b0 = Color.blue(start);
		int r1 = Color.red(end);
		int g1 = Color.green(end);
		int b1 = Color.blue(end);
		return Color.argb(255,middle(r0,r1,percent),middle(g0,g1,percent),middle(b0,b1,percent));
	}
	
	/**
	 * The track is traced clockwise from top middle: two straight runs of w-h and two half circles
	 * whose diameter h-mTrackWidth follows the stroke centre. With w=300, h=100 and track 10, the
	 * runs are 200, each half circle is 141.4, and the total is 682.7. Each color is the blend at
	 * its distance along this path.
	 */
	private void calcData(int l, int t, int r, int b) {
		// calculate width and height.
		float w= r - l;
		float h= b - t;
		// divide the ellipse to several part, calculate the arc from the parts, then calculate the whole percent size for each part.
		float s_len= w-h;
		float t_diameter= h-mTrackWidth;
		float total= 2.f*s_len + (float)(Math.PI*t_diameter);
		float off=s_len/2;
		// then calculate the start, end color for each part.
		// each part has one gradient.
		// first part, right-top to right-middle
		mColors[0]= START_COLOR;
		mColors[1]= calcMidColor(START_COLOR, END_COLOR,off/total);
		// second part, right-middle to right-bottom
		off+= (float) (Math.PI*t_diameter/4);
		mColors[2]= calcMidColor(START_COLOR, END_COLOR,off/total);
		// third part, right-bottom to bottom-middle
		off+= (float)(Math.PI*t_diameter/4);
		mColors[3]= calcMidColor(START_COLOR, END_COLOR,off/total);
		// forth part, bottom-middle to left-bottom
		off+= s_len;
		mColors[4]= calcMidColor(START_COLOR, END_COLOR,off/total);
		// fifth part, left-bottom to left-top
		off+= (float)(Math.PI*t_diameter/2);
		mColors[5]= calcMidColor(START_COLOR, END_COLOR,off/total);
		// sixth part, left-top to top-middle
		mColors[6]= END_COLOR;
		
		// prepare shaders
		// first part, right-top to right-middle
		mShaders[0]= new LinearGradient( w/2, 0, w - h/2, 0, mColors[0], mColors[1], Shader.TileMode.CLAMP);
		// second part, right-middle to right-bottom
		mShaders[1]= new SweepGradient( w - h/2, h/2, new int[]{mColors[2],mColors[3],mColors[1],mColors[2]}, new float[]{0f,0.25f,0.75f,1f});
		// third part, bottom-middle to left-bottom
		mShaders[2]= new LinearGradient( h/2, 0, w - h/2, 0, mColors[4], mColors[3], Shader.TileMode.CLAMP);
		// forth part, left-bottom to left-top
		mShaders[3]= new SweepGradient( h/2, h/2, new int[]{mColors[3],mColors[4],mColors[5],mColors[2]}, new float[]{0f,0.25f,0.75f,1f});
		// fifth part, left-top to top-middle
		mShaders[4]= new LinearGradient( h/2, 0, w/2, 0, mColors[5], mColors[6], Shader.TileMode.CLAMP);
		
		// Ovals are inset by half the track width so a stroke of mTrackWidth centred on them stays
		// inside the view. The right one fills the h-by-h square at the right end.
		mRightOval.left= w-h+mTrackWidth/2;
		mRightOval.right= w-mTrackWidth/2;
		mRightOval.top= mTrackWidth/2;
		mRightOval.bottom= h-mTrackWidth/2;
		mLeftOval.left= mTrackWidth/2;
		mLeftOval.right= h-mTrackWidth/2;
		mLeftOval.top= mTrackWidth/2;
		mLeftOval.bottom= h-mTrackWidth/2;
		
		// init indicator triangle.
		mTri= new Path();
		// The indicator triangle sits at a fixed spot just right of top middle, pointing
		// clockwise.
		mTri.moveTo(w/2+mTrackWidth/5, mTrackWidth/4);
		mTri.lineTo(w/2+mTrackWidth*3/4, mTrackWidth/2);
		mTri.lineTo(w/2+mTrackWidth/5, mTrackWidth*3/4);
		mTri.close();
	}
	
	private float calcPositionOnLine(float p, float x0, float x1) {
		return x0*(1f-p)+x1*p;
	}
	
	/**
	 * p is a fraction of a full turn from the top, clockwise on screen: p=0.25 gives (cx+radius,
	 * cy).
	 */
	private float calcPositionXOnCircle(float p, float cx, float radius) {
		return (float)Math.sin(2*Math.PI*p)*radius+cx;
	}

	private float calcPositionYOnCircle(float p, float cy, float radius) {
		return cy-(float)Math.cos(2*Math.PI*p)*radius;
	}
	
	/**
	 * Maps mPos, a fraction of the path length from top middle clockwise, to the indicator centre,
	 * using the same lengths as calcData. With the numbers there, mPos 0.4 passes the first run
	 * (0.146) and the right half circle (0.207). That leaves 0.046 of the bottom run's 0.293, so x
	 * = 250 - 200*0.158 ≈ 218 and y = 95.
	 */
	private void calcPosition(float w, float h) {
		// into which line belongs, left top, left bottom, right bottom, right top?
		// calculate angle and position.
		// keep the data calc with calcData match.
		// divide the ellipse to several part, calculate the arc from the parts, then calculate the whole percent size for each part.
		float pos=mPos;
		float s_len= w-h;
		float t_diameter= h-mTrackWidth;
		float total= 2.f*s_len + (float)(Math.PI*t_diameter);
		float off=s_len/2;
		float posx, posy;
		// first part, right-top to right-middle
		if ( pos<off/total){
			posx= calcPositionOnLine(pos/(off/total),w/2,w-h/2);
			posy= mTrackWidth/2;
		} else {// second part, right-middle to right-bottom
			pos-=off/total;
			off=(float)(Math.PI*t_diameter/2);
			if ( pos<off/total){
				// A half circle covers half a turn, so the fraction is halved; it starts at the
				// top of the right circle.
				posx= calcPositionXOnCircle(pos/2/(off/total),w-h/2, t_diameter/2);
				posy= calcPositionYOnCircle(pos/2/(off/total),h/2,t_diameter/2);
			} else {// third part, right-bottom to bottom-middle
				pos-=off/total;
				off= s_len;
				if ( pos<off/total){
					posx= calcPositionOnLine(pos/(off/total),w-h/2,h/2);
					posy= h - mTrackWidth/2;
				}else {// forth part, bottom-middle to left-bottom
					pos-=off/total;
					off=(float)(Math.PI*t_diameter/2);
					if ( pos<off/total){
						// The left half circle starts half a turn in, at its bottom.
						posx= calcPositionXOnCircle(0.5f+pos/2/(off/total),h/2,t_diameter/2);
						posy= calcPositionYOnCircle(0.5f+pos/2/(off/total),h/2,t_diameter/2);
					} else {// fifth part, left-bottom to left-top
						pos-=off/total;
						// This last run is only half a straight run long and ends at top middle.
						posx= calcPositionOnLine(pos/(s_len/2/total),h/2,w/2);
						posy= mTrackWidth/2;
					}
				}
			}
		}
		// calculate position for indicator.
		float delta=mTrackWidth*0.4f;
		mIndicatorPos.left= posx-delta;
		mIndicatorPos.right= posx+delta;
		mIndicatorPos.top= posy-delta;
		mIndicatorPos.bottom= posy+delta;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Geometry depends only on r-l and b-t; onDraw uses the measured size and relies on it
		// matching.
		if ( changed) {
			calcData(l,t,r,b);
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w= this.getMeasuredWidth();
		float h= this.getMeasuredHeight();
		float x1= h/2;
		float x2= w-h/2;
		
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		
		// 1. draw Top-Middle to Right
		mPaint.setShader(mShaders[0]);
		// Rectangles overlap the arcs by one pixel, and the arc stroke is one pixel wider, so no
		// seams show.
		canvas.drawRect( w/2, 0, x2+1, mTrackWidth, mPaint);
		
		// 2. draw Left to Bottom
		mPaint.setShader(mShaders[2]);
		canvas.drawRect( x1-1, h-mTrackWidth, x2+1, h, mPaint);
		
		// 3. draw Top-Middle to Left
		mPaint.setShader(mShaders[4]);
		canvas.drawRect( x1-1, 0, w/2, mTrackWidth, mPaint);
		
		// 4. draw ellipse
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mTrackWidth+1);
		mPaint.setShader(mShaders[1]);
		// Starting at -90 (top) and sweeping 180 clockwise draws the right half; the left arc
		// starts at 90 (bottom). Only these halves of the sweep gradients show, and their stops at
		// 0.25 and 0.75 fall at bottom and top.
		canvas.drawArc( mRightOval, -90, 180, false, mPaint);
		mPaint.setShader(mShaders[3]);
		canvas.drawArc( mLeftOval, 90, 180, false, mPaint);

		// 5. draw indicator
		calcPosition(w,h);
		mPaint.setStrokeWidth(mTrackWidth/4f);
		mPaint.setShader(null);
		mPaint.setColor(INDICATOR_COLOR);
		canvas.drawArc( mIndicatorPos, 0, 360, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mTri, mPaint);
	}
	
	/**
	 * pos is a fraction from 0 to 1 along the track, clockwise from top middle.
	 */
	public void setPosition( float pos) {
		mPos= pos;
		this.invalidate();
	}
	
}
