/*
 * A compound widget that inflates an EditText and an ImageButton into this LinearLayout, sets the
 * text, hint, color and size from custom XML attributes, and passes text, input type, image and
 * listener settings through to the two children.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixdenix.bracelet.R;
import com.ixdenix.util.util;

public class ImuEditText extends LinearLayout {

    private EditText number_et;
    private ImageButton check_btn;

	public ImuEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as the root adds the children to this layout directly, and init's
		// findViewById calls depend on that having happened first.
		inflater.inflate(R.layout.imu_edittext, this);

		TypedArray arrays = context.obtainStyledAttributes(attrs, R.styleable.imu_edittext);
        init(arrays);

	}

	/**
	 * Made in code: inflated as from XML with no attributes, so the defaults apply.
	 */
	public ImuEditText(Context context) {
		this(context, null);
	}

    // get the edittext handler
    public EditText getEditHandler() {
        return number_et;
    }

    /**
     * Must run after inflation: it looks up the children, applies the attributes, and recycles the
     * TypedArray, which cannot be read after that.
     */
    private void init( TypedArray arrays) {
        number_et = (EditText) findViewById(R.id.number_et);
        check_btn = (ImageButton) findViewById(R.id.check_btn);

        // Defaults are black and 18sp; the size is read in pixels.
        String text = arrays.getString(R.styleable.imu_edittext_text);
        int textcolor = arrays.getColor(R.styleable.imu_edittext_textcolor, Color.BLACK);
        float textsize = arrays.getDimension(R.styleable.imu_edittext_textsize,
            util.sp2px(getContext(), 18));
        String hindtext = arrays.getString(R.styleable.imu_edittext_hinttext);
        
        number_et.setText(text);
        number_et.setHint(hindtext);
        number_et.setTextColor(textcolor);
        // The dimension is already in pixels, so passing COMPLEX_UNIT_PX keeps it from being
        // scaled a second time.
        number_et.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);

        arrays.recycle();
    }

    public void setHintText(int id) {
        number_et.setHint(id);
    }

    public void setText(String text) {
        number_et.setText(text);
    }


    public String getText() {
		return number_et.getText().toString();
	}

    public void setInputType(int inputType){
        number_et.setInputType(inputType);
    }

    public int getInputType() {
        return number_et.getInputType();
    }

    public void setImage(int res_id){
        check_btn.setImageResource(res_id);
    }

    public void setBackImg(int res_id){
        check_btn.setBackgroundResource(res_id);
    }

    public void setEditOnTouchListener(OnTouchListener listener) {
        number_et.setOnTouchListener(listener);
    }

    public void setEditOnClickListener(OnClickListener listener) {
        number_et.setOnClickListener(listener);
    }

    public void setCheckOnClickListener(OnClickListener listener) {
        check_btn.setOnClickListener(listener);
    }

    public void setEditFocusChangeListener(OnFocusChangeListener listener) {
        number_et.setOnFocusChangeListener(listener);
    }

    public void setEditEnable(boolean value){
        number_et.setEnabled(value);
    }
}
