/*
 * Draws a bar chart with an optional goal line and optional shaded ruler columns, and reports
 * horizontal swipes to a registered BarViewFlip. onLayout builds the bar and ruler gradients and
 * the column width step from the measured width. One of the initData overloads then turns raw
 * values into pixel positions, using step and the measured height, so it gives correct positions
 * only after a layout pass. onDraw reads the shared fields those calls fill: pointDataList, goal,
 * goal_Y, hasRuler, scale and the three gradients. Bar heights are multiplied by scale at draw
 * time, but goal_Y is not.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixdenix.bracelet.R;
import com.ixdenix.util.util;

import java.util.ArrayList;

public class ImuBarView extends View {

    public interface BarViewFlip {
        public void onBarFlip(boolean toleft);
	}

    /**
     * One bar: count is the raw value, while x (left edge) and y (height) are pixel values that
     * initData fills in afterwards.
     */
    public class pointInfo {
        public float y;
        public float x;
        public float count;

        public pointInfo(float count) {
            this.count = count;
        }

        public float getCount() {
            return count;
        }

        public void setCount(float count) {
            this.count = count;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    private int start_x = 0;
    private int start_y = 0;
    private int margin_top = 0;
    /**
     * Column width in pixels, set in onLayout; initData and onDraw use it for bar positions and
     * widths.
     */
    private int step = 0;
    private int total_number = 6;
    private Paint mPaint;
    private Context mContext;
    private LinearGradient lg, lg2, lg3;
    private ArrayList<pointInfo> pointDataList = new ArrayList<pointInfo>();
    /**
     * The value -1 means no goal; onDraw draws the goal marker only when goal holds another value.
     */
    private float goal = -1;
    /**
     * Pixel row of the goal line, computed in initData against the same scale as the bars.
     */
    private int goal_Y = 0 ;
    private boolean hasRuler = false;
    private float scale = 1.0f;
    private String goalTxt = "";
    @SuppressWarnings("deprecation")
    private NinePatchDrawable mGoalBg;

    /**
     * Notified on ACTION_UP when the finger has moved more than 100 px sideways since ACTION_DOWN.
     */
    BarViewFlip callback = null;
    float downX = 0;

	/**
	 * The (Context, AttributeSet) constructor creates the paint, context and goal background
	 * that onDraw and initData use.
	 */
	public ImuBarView(Context context) {
		this(context, null);
	}

    @SuppressWarnings("deprecation")
    public ImuBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // These margins are converted from dp once, so the layout keeps the same physical size
        // across screen densities.
        start_x = util.dip2px(mContext, 60.0f);
        start_y = util.dip2px(mContext, 60.0f);
        margin_top = util.dip2px(mContext, 40.0f);
        goalTxt = mContext.getString(R.string.sport_goal_txt);

        mGoalBg = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.goal_bg);
    }

	public void registerFlipCallback(BarViewFlip callback){
		this.callback = callback;
	}
	
	/**
	 * Sets the number of columns. step uses it only in onLayout, so the bar width changes at the
	 * next layout, not at the redraw requested here.
	 */
	public void setNumbres(int number){
		total_number = number;
		invalidate();
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float widthSize = getMeasuredWidth();
        float heightSize = getMeasuredHeight();

        lg = new LinearGradient(0, heightSize, 0, start_y, // 渐变色
                Color.rgb(232, 253, 254), Color.rgb(117, 244, 248),
                Shader.TileMode.MIRROR); // 一条渐变线
        lg2 = new LinearGradient(0, heightSize, 0, margin_top, // 渐变色
                Color.rgb(67, 29, 90), Color.rgb(37, 9, 54),
                Shader.TileMode.MIRROR); // 一条渐变线

        // Example: a width of 1080 px, start_x of 180 px and total_number 6 give (1080 - 360) / 6
        // = 120 px per column.
        step = (int)((widthSize - start_x * 2) /total_number);

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int screen_width = getMeasuredWidth();
        // The bottom 2 dp are left empty; initData uses the same reduced height, so bar bottoms
        // and goal_Y agree.
        int screen_height = getMeasuredHeight()-util.dip2px(mContext, 2.0f);

        mPaint.setColor(Color.rgb(51, 51, 51));
        if (goal != -1) {
            // The goal background and line are drawn with plain colors, so the shader left on the
            // paint by the previous frame is cleared first.
            mPaint.setShader(null);
            // The goal background is 50 dp tall, centered on the goal line, and spans the 65 dp
            // label area at the left edge.
            mGoalBg.setBounds(0, goal_Y-util.dip2px(mContext, 25.0f), util.dip2px(mContext, 65.0f), goal_Y+util.dip2px(mContext, 25.0f));
            mGoalBg.draw(canvas);
            mPaint.setColor(Color.rgb(254, 186, 1));
            canvas.drawLine(util.dip2px(mContext, 50.0f), goal_Y, screen_width, goal_Y, mPaint);

            // Create a path in the shape of a triangle.
            Path p = new Path();
            p.moveTo(screen_width-util.dip2px(mContext, 5.0f), goal_Y);
            p.lineTo(screen_width, goal_Y-util.dip2px(mContext, 5.0f));
            p.lineTo(screen_width, goal_Y+util.dip2px(mContext, 5.0f));
            p.close();
            canvas.drawPath(p, mPaint);

            String goalValue =String.valueOf((int)goal);
            mPaint.setColor(Color.rgb(51, 51, 51));
            // The goal number goes just above the line and the goal caption just below it; both
            // are sized to fit 40 dp by 15 dp.
            mPaint.setTextSize(util.getTextSize(goalValue, util.dip2px(mContext, 40.0f), util.dip2px(mContext, 15.0f), mPaint));
            canvas.drawText(goalValue, util.dip2px(mContext, 2.0f), goal_Y-util.dip2px(mContext, 5.0f), mPaint);

            mPaint.setTextSize(util.getTextSize(goalTxt, util.dip2px(mContext, 40.0f), util.dip2px(mContext, 15.0f), mPaint));
            Rect bounds = util.getTextBounds(goalTxt, mPaint);
            canvas.drawText(goalTxt, util.dip2px(mContext, 2.0f), goal_Y+util.dip2px(mContext, 5.0f)+bounds.height(), mPaint);

            // lg3 is created in the three-argument initData for the current goal_Y, so this short
            // 2 dp strip under the label area matches the goal row.
            mPaint.setShader(lg3);
            RectF goal_rect = new RectF(0f, goal_Y-util.dip2px(mContext, 1.0f), util.dip2px(mContext, 50.0f), goal_Y+util.dip2px(mContext, 1.0f));
            canvas.drawRect(goal_rect, mPaint);
        }

        if (hasRuler) {
            // Shades every other column, starting with the first, to form a ruler background from
            // margin_top down to the bottom.
            for (int n = 0; n < total_number; n+=2) {
                mPaint.setShader(lg2);
                RectF bg_rect = new RectF( start_x + step*n, margin_top, start_x+step+step*n, screen_height);
                canvas.drawRect(bg_rect, mPaint);
            }
        }

        for (int n = 0; n < pointDataList.size(); n++) {
            mPaint.setShader(lg);
            // Each bar is half a column wide and rises y * scale pixels from the bottom.
            RectF line_rect = new RectF(pointDataList.get(n).getX(), screen_height-pointDataList.get(n).getY()*scale, pointDataList.get(n).getX()+step/2, screen_height);
            canvas.drawRect(line_rect, mPaint);

            // Zero-height bars get no cap. Other bars get an upper half-disc of diameter step / 2
            // centered on their top edge, which rounds them.
            if (pointDataList.get(n).getY() != 0) {
                mPaint.setColor(Color.rgb(117, 244, 248));
                canvas.drawArc(new RectF(pointDataList.get(n).getX(), screen_height-pointDataList.get(n).getY()*scale-step/4+1, pointDataList.get(n).getX()+step/2, screen_height-pointDataList.get(n).getY()*scale+step/4+1), 180,180,true,mPaint);
            }
        }
    }

    /**
     * init bar line and bg line
     * @param data bar line
     */
    public void initData(float[] data, float totalStep , String goal_txt) {

        goalTxt=goal_txt;
        int screen_height = getMeasuredHeight()-util.dip2px(mContext, 2.0f);
        goal = totalStep;
        hasRuler = false;
        float max=data[0];
        pointDataList.clear();

        for (int n = 0; n < data.length; n++) {
            if (max < data[n]) {
                max=data[n];
            }
            pointInfo tempPoint = new pointInfo(data[n]);
            pointDataList.add(tempPoint);
        }

        // Example: with values up to 80 and a goal of 100, max becomes 100, so the goal sits at
        // the top of the plotting range and the tallest bar reaches 80% of it.
        if(goal>max){
        	max=goal;
        }

        for (int n = 0; n < pointDataList.size(); n++) {
            // The bar is offset a quarter column into its slot; with its half-column width, this
            // centers it. Example: start_x 180 and step 120 give 210 for bar 0.
            int point_x = start_x + step*n + step/4;
            int point_y = 0;

            if (max == 0) {
                point_y = 0;
            } else {
                // Height is count over max times the range from start_y to the bottom. Example: a
                // screen_height of 598 and start_y of 180 give 418 px; a count of 50 with max 100
                // gives 209.
                point_y = (int)((pointDataList.get(n).getCount()*(screen_height-start_y))/max);
            }

            pointDataList.get(n).setX(point_x);
            pointDataList.get(n).setY(point_y);
        }

        // goal y cord; with max 0 the line sits at the bottom, where a goal of 0 lies otherwise
        goal_Y = max == 0 ? screen_height : (int)(start_y+(screen_height-start_y)*(max-goal)/max);
        lg3 = new LinearGradient(0, goal_Y, util.dip2px(mContext, 50.0f), goal_Y, // 渐变色
                Color.rgb(248, 181, 5), Color.rgb(109, 65, 94),
                Shader.TileMode.MIRROR); // 一条渐变线
        invalidate();
    }

    /**
     * Init has ruler view
     * @param data
     */
    public void initData(float[] data) {
        int screen_height = getMeasuredHeight()-util.dip2px(mContext, 2.0f);
        goal = -1;
        hasRuler = true;
        float max=data[0];
        pointDataList.clear();

        for (int n = 0; n < data.length; n++) {
            if (max < data[n]) {
                max=data[n];
            }
            pointInfo tempPoint = new pointInfo(data[n]);
            pointDataList.add(tempPoint);
        }

        for (int n = 0; n < pointDataList.size(); n++) {
            int point_x = start_x + step*n + step/4;
            int point_y = 0;

            // When every value is zero, max becomes 1, so all heights come out as zero instead of
            // dividing by zero.
            if (max == 0) {
                max = 1;
                point_y = (int)((pointDataList.get(n).getCount()*(screen_height-start_y))/max);
            } else {
                point_y = (int)((pointDataList.get(n).getCount()*(screen_height-start_y))/max);
            }

            pointDataList.get(n).setX(point_x);
            pointDataList.get(n).setY(point_y);
        }
        invalidate();
    }

    /**
     * Ruler mode with a caller-given max. Values above max give bars taller than the range from
     * start_y to the bottom, and a max of 0 is treated as 1.
     */
    public void initData(float[] data, float max) {
        int screen_height = getMeasuredHeight()-util.dip2px(mContext, 2.0f);
        goal = -1;
        hasRuler = true;
        pointDataList.clear();

        for (int n = 0; n < data.length; n++) {
            pointInfo tempPoint = new pointInfo(data[n]);
            pointDataList.add(tempPoint);
        }

        for (int n = 0; n < pointDataList.size(); n++) {
            int point_x = start_x + step*n + step/4;
            int point_y = 0;

            if (max == 0) {
                max = 1;
                point_y = (int)((pointDataList.get(n).getCount()*(screen_height-start_y))/max);
            } else {
                point_y = (int)((pointDataList.get(n).getCount()*(screen_height-start_y))/max);
            }

            pointDataList.get(n).setX(point_x);
            pointDataList.get(n).setY(point_y);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE return true so the view keeps receiving the gesture through to ACTION_UP.
        boolean handled = true;
        float tempX = event.getX();
        lastX = tempX;
    	switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_DOWN:
			downX = tempX;
			break;

		case MotionEvent.ACTION_UP:
			// A rightward swipe of more than 100 px reports false (not toward the left), and a
			// leftward swipe reports true; the threshold is in raw pixels.
			if(lastX - downX > 100){
				if(callback != null){
					callback.onBarFlip(false);
				}
				break;
			}
			if(lastX - downX < -100){
				if(callback != null){
					callback.onBarFlip(true);
				}
				break;
			}
			// no flip gesture: not handled
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
        return handled;
    }

    /**
     * The x position of the most recent touch event; ACTION_UP compares it with downX.
     */
    float lastX = 0.0f;

	/**
	 * Multiplies bar heights at draw time only; the stored y values and goal_Y are unchanged.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}
}
