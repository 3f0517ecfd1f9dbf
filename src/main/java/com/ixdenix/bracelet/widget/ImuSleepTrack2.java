/*
 * Draws a gray fill up to mPos of the width, twelve white hour labels spaced evenly across it, and
 * 4 px white bars along the top and bottom edges. The label size comes from the custom:textSize
 * attribute.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixdenix.bracelet.R;

public class ImuSleepTrack2 extends View {

    private static final int TEXT_COLOR = Color.argb(255, 255, 255, 255);
    
    private static final int PROGRESS_COLOR = Color.argb(255, 144, 144, 144);
    
    /**
     * Dividing the width into 13 parts leaves a margin on each side of the 12 labels.
     */
    private static final int HOURS = 13;
    
    private static final String[] TEXTS = new String[] {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};

    protected float mPos = 0.3f;
    private Paint mPaint = new Paint();
    
    private float mTextSize = 10.0f;
    
    /**
     * This constructor skips init, so the text size stays at 10.0.
     */
    public ImuSleepTrack2(Context context) {
        super(context);
    }

    public ImuSleepTrack2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    public ImuSleepTrack2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, 
                R.styleable.custom, 0, 0);
        // custom:textSize, with 10 pixels when unset.
        mTextSize = a.getDimensionPixelSize(R.styleable.custom_textSize, 10);
        a.recycle();
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        
        // pure color
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(null);
        mPaint.setColor(PROGRESS_COLOR);
        // The fill stops 4 px short of each edge, where the border bars are drawn later.
        canvas.drawRect(0, 4, width * mPos, height - 4, mPaint);

        // draw the info text
        mPaint.setColor(TEXT_COLOR);
        mPaint.setTextSize(mTextSize);        
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float fh = fm.bottom - fm.top;
        // Centers the text box vertically: its top goes at (height - fh) / 2, and subtracting
        // fm.top, which is negative, moves that to the baseline.
        float fpos = (height - fh) / 2 - fm.top;
        float gap = width / HOURS;
        for (int i = 1; i < HOURS; i++) {
            // Each label starts at i * width / 13 with the default left alignment. Example: a
            // width of 260 puts labels at 20, 40, up to 240.
            canvas.drawText(TEXTS[i - 1], i * gap, fpos, mPaint);
        }
        
        // The border bars use the text color, which is still set on the paint.
        canvas.drawRect(0, 0, width, 4, mPaint);
        canvas.drawRect(0, height - 4, width,  height, mPaint);
    }    
    
    public void setPosition(float pos) {
        mPos = pos;
        invalidate();
    }    
}
