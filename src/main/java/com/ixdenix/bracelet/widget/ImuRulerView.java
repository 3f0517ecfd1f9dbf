/*
 * Draws a row of up to seven tick marks with labels along the bottom edge, numbered from
 * start_num, or taken from rulerTxt when that is set. onLayout sets the tick spacing and a
 * starting x that depends on type. flipTmpView chooses the next or previous page of seven and sets
 * that type, and setScale shifts the whole row sideways by a fraction of the width.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ixdenix.util.util;

public class ImuRulerView extends View {


    private static final int TOTAL_NUMBER = 7;
    private int start_num = 0;
    private int start_x = 0;
    private int max_number = 0;
    private int min_number = 0;
    private int step = 0;
    /**
     * 0 places the first tick near the left edge, 1 moves it in by about a column, and 2 moves it
     * left of the usual start; it is read only in onLayout.
     */
    private int type = 0;
    private Paint mPaint;
    private Context mContext;
    private LinearGradient lg;
    /**
     * A horizontal offset as a fraction of the view width, added to start_x when drawing.
     */
    private float scale = 0;
    private String[] rulerTxt = null;


	public ImuRulerView(Context context) {
		this(context, null);
	}

	public ImuRulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setTextSize(util.sp2px(context, 15));
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float widthSize = getMeasuredWidth();
        float heightSize = getMeasuredHeight();

        lg = new LinearGradient(0, heightSize, 0, heightSize - util.dip2px(mContext, 10), // 渐变色
                Color.rgb(151, 125, 169), Color.rgb(31, 6, 47),
                Shader.TileMode.MIRROR); // 一条渐变线
        // update start x
        start_x = util.dip2px(mContext, 10.0f);
        // Seven ticks span six gaps. Example: a width of 1080 px with a 30 px margin gives (1080 -
        // 60) / 6 = 170 px.
        step = (int)((widthSize - start_x * 2)/6.0f);

        // With the numbers above, type 1 gives start_x = 170 - 30 = 140, and type 2 gives 1080 -
        // 1190 + 30 = -80, which starts the row off the left edge.
        if (1 == type) {
            start_x = step - util.dip2px(mContext, 10.0f);
        } else if (2 == type) {
            start_x = (int)(widthSize - step * TOTAL_NUMBER + util.dip2px(mContext, 10));
        }
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float widthSize = getMeasuredWidth();
		float heightSize = getMeasuredHeight();

        // Counts the labels from start_num through max_number, capped at seven. Example: start 7
        // and max 10 give four ticks.
        int tmp = max_number - start_num + 1;
        tmp = tmp > TOTAL_NUMBER ? TOTAL_NUMBER : tmp;
        int tmpx = (int)(start_x+scale*widthSize);
        for (int n = 0; n < tmp; n++) {
            // Ticks below min_number are skipped but keep their slot, so the remaining ticks do
            // not shift left.
            if (start_num+n >= min_number) {
                mPaint.setShader(lg);

                mPaint.setStrokeWidth(6);


                canvas.drawLine(n*step+tmpx, heightSize, n*step+tmpx, heightSize-util.dip2px(mContext, 10), mPaint);

                mPaint.setShader(null);
                mPaint.setColor(Color.rgb(32, 7, 48));

                String bottom_txt=null;
                if(rulerTxt==null){
                	bottom_txt =String.valueOf(start_num+n);
                }else{
                	// rulerTxt is indexed by absolute value, not slot, so it must have an entry
                	// for every label up to start_num + tmp - 1.
                	bottom_txt =rulerTxt[start_num+n];
                }

                Rect bounds = util.getTextBounds(bottom_txt, mPaint);
                // The label is centered under its tick and drawn 15 dp above the bottom, which
                // puts it above the 10 dp tick.
                canvas.drawText(bottom_txt, n*step+tmpx-(bounds.width()/2)-util.dip2px(mContext, 1), heightSize-util.dip2px(mContext, 15), mPaint);
            }
        }


	}

	public void flipView(boolean toleft) {
		invalidate();
	}
	
	public void setMaxNumber(int max) {
		max_number = max;
	}

    public int getMaxNumber() {
        return max_number;
    }
	
	public void setMinNumber(int min) {
		min_number = min;
	}
	
	public void setStartNumber(int start) {
		start_num = start;
	}

    public void setRulerTxt(String[] text){
        rulerTxt = text;
    }

    public String[] getRulerTxt(){
        return rulerTxt;
    }
	
	public int getStartNumber(){
		return start_num;
	}

	/**
	 * Pages by seven values and records the direction in type. The new start_x takes effect only
	 * at the next onLayout, not at the redraw requested here.
	 */
	public void flipTmpView(boolean toleft, int start, int stop,String[] text) {
        max_number = stop;
        rulerTxt = text;
        if (toleft) {
            start_num = start + TOTAL_NUMBER;
            type = 1;
        } else {
            type = 2;
            start_num = start -TOTAL_NUMBER;
        }
		invalidate();
	}

	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}
}
