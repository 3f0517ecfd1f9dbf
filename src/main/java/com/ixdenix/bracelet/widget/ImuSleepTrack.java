/*
 * Draws a horizontal pill-shaped track: a solid rounded background, and inside it a gradient
 * progress bar inset by GAP_WIDTH with a rounded end at the mPos position. onLayout fixes the
 * shader and the cap rectangles from the view size. onDraw places only the moving cap, from mPos,
 * on each frame.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 特点：左端和右端是弧线，弧的半径是左端垂直线段的一半
 *      中间区域可分为两部分，左边进度条部分颜色渐变，右边背景部分颜色固定
 */
public class ImuSleepTrack extends View {
    
    /**
     * 状态栏渐变色圆点开始值
     */    
    private static final int START_COLOR = Color.argb(255, 255, 210, 4);
    
    /**
     * 状态栏渐变色圆点结束值
     */ 
    private static final int END_COLOR = Color.argb(255, 210, 255, 2);

    /**
     * 状态栏背景值
     */ 
    private static final int BACK_COLOR = Color.argb(255, 31, 6, 46);
    
    /**
     * 状态栏背景线条与进度线条之间的空隙
     */ 
    private static final int GAP_WIDTH = 3;    
    
    /**
     * Fraction of the track filled, normally from 0 to 1.
     */
    protected float mPos = 0.3f;
    private Paint mPaint = new Paint();
    private RectF ovalLeft = new RectF();
    private RectF ovalRight = new RectF();
    private RectF ovalPosLeft = new RectF();
    private RectF ovalPos = new RectF();
    private LinearGradient mShader;
    
    public ImuSleepTrack(Context context) {
        super(context);
    }

    public ImuSleepTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ImuSleepTrack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        
        // draw background
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(null);
        mPaint.setColor(BACK_COLOR);        
        canvas.drawArc(ovalLeft, 90, 270, true, mPaint);
        canvas.drawRect(height / 2, 0, width - height / 2, height, mPaint);
        canvas.drawArc(ovalRight, -90, 180, true, mPaint);
        
        // draw progress
        mPaint.setShader(mShader);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(ovalPosLeft, 90, 180, true, mPaint);
        // Progress runs from the left cap center to at most the right cap center. Example: a width
        // of 300 and height of 40 with mPos 0.3 give 20 + 260 * 0.3 = 98.
        float pos = height / 2 + (width - height) * mPos;
        canvas.drawRect(height / 2, GAP_WIDTH, pos, height - GAP_WIDTH, mPaint);
        // The moving cap is centered on pos with a radius of half the height minus the gap, so it
        // matches the inset bar height.
        ovalPos.left = pos - (height / 2 - GAP_WIDTH);
        ovalPos.right = height / 2 - GAP_WIDTH + pos;
        canvas.drawArc(ovalPos, -90, 180, true, mPaint);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The shader and fixed rectangles are rebuilt only when the size or position changes.
        // ovalPos.left and ovalPos.right are left to onDraw because they follow mPos.
        if (changed) {
            int w = r - l;
            int h = b - t;
            
            // the status bar pattern, yellow to yellow-green
            mShader = new LinearGradient(0, 0, w, 0, 
                    START_COLOR, END_COLOR, Shader.TileMode.CLAMP); 
        
            // the left halo
            ovalLeft.left = 0;
            ovalLeft.top = 0;
            ovalLeft.right = h;
            ovalLeft.bottom = h;
    
            // the right halo
            ovalRight.left = w - h;
            ovalRight.top = 0;
            ovalRight.right = w;
            ovalRight.bottom = h;
        
            // the position's left arc, so we about 6 less than height
            // and use this as the diameter
            ovalPosLeft.left = GAP_WIDTH;
            ovalPosLeft.top = GAP_WIDTH;
            ovalPosLeft.right = h - GAP_WIDTH;
            ovalPosLeft.bottom = h - GAP_WIDTH;
        
            // the position's right
            ovalPos.top = GAP_WIDTH;
            ovalPos.bottom = h - GAP_WIDTH;
        }        
    }
    
    public void setPosition(float pos) {
        mPos = pos;
        invalidate();
    }
}
