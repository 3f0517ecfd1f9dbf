/*
 * Pages through eight help images with horizontal flings. A 500 ms animation slides the current
 * image out and the next one in, using two ImageViews that swap roles when the animation ends.
 * Flinging past the last image, or pressing back when the "from" extra is 1, hands off to the next
 * screen chosen from the stored login and device data.
 */
package com.ixdenix.bracelet.settings;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixdenix.bracelet.MainActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.bracelet.register.ConnectionActivity;
import com.ixdenix.bracelet.register.RegisterAndLoginActivity;
import com.ixdenix.util.Config;

public class HelpActivity extends Activity implements Animator.AnimatorListener{
    
	private GestureDetector mDetector;
	private ImageView mIv;
	private ImageView mIvNext;
	/**
	 * Index into imgIds of the image shown in mIv.
	 */
	private int mCurIdx = 0;
	private int[] imgIds = {R.drawable.help8_1, R.drawable.help8_2, R.drawable.help8_3, R.drawable.help8_4,
			R.drawable.help8_5, R.drawable.help8_6, R.drawable.help8_7, R.drawable.help8_8};
	/**
	 * Taken from the "from" extra; any non-zero value enables the hand-off in startNextActivity,
	 * and only 1 also captures the back key.
	 */
	private int mAct = 0;
	/**
	 * True while a slide runs; flings are ignored meanwhile so the two views are not swapped
	 * mid-animation.
	 */
	private boolean mIsAnim = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_help);
        mDetector = new GestureDetector(this, new MyGestureListener());
        mIv = (ImageView)findViewById(R.id.help_img);
        mIvNext = (ImageView)findViewById(R.id.help_img_2);
        mAct = getIntent().getIntExtra("from", 0);
	}    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return mDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = true;
    	if(keyCode == KeyEvent.KEYCODE_BACK && mAct == 1){
    		startNextActivity();
    	}
    	else{
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
    
    /*
     * 跳转到下一个Activity：未登录时跳转到注册登录页面，手环未绑定时跳转到连接页面，否则跳转到主页面
     */
    private void startNextActivity()
    {
    	// With mAct 0 this returns without navigating, so a fling past the last page then does
    	// nothing.
    	if (mAct != 0)
    	{
    		Config mConfig = new Config(this);
    		Intent mIntent = new Intent();
    		String token = mConfig.getToken();
    		String uid = mConfig.getUserId();
    		// An empty token sends the user to register and log in; otherwise the token and user
    		// id go to the service client, and the stored device details choose between the
    		// connection page and the main page.
    		if (token.equals("")){
    			mIntent.setClass(getApplication(), RegisterAndLoginActivity.class);
    		}
    		else
    		{
    			ImuServiceClient.setAuthToken(token);
    			ImuServiceClient.setUserId(uid);
    			String strDev = mConfig.getDeviceDetail();
    			if (strDev.equals("")){
    				//手环未绑定
    				mIntent.setClass(getApplication(), ConnectionActivity.class);
    			}
    			else{
    				mIntent.setClass(getApplication(), MainActivity.class);
    			}
    		}
    		startActivity(mIntent);
    		// Finishing means back does not return to the help pages.
    		finish();
    	}    	
    }
    
    private void flipPage(int nextIdx){
    	if(nextIdx>(imgIds.length-1)){
    		startNextActivity();
    		return;
    	}
    	
    	mIvNext.setImageResource(imgIds[nextIdx]);
    	// The measured width is the slide distance: the outgoing view moves one width off screen
    	// while the incoming one moves from the opposite edge to 0.
    	int imgWid = mIv.getMeasuredWidth();
    	AnimatorSet animatorSet = new AnimatorSet();
    	if(mCurIdx>nextIdx){
    		//向左滑动，		
	    	animatorSet.play(ObjectAnimator.ofFloat(mIv, "X", 0, imgWid))
			  .with(ObjectAnimator.ofFloat(mIvNext, "X", -imgWid, 0));
	    }
    	else{
    		//向右滑动，
    		animatorSet.play(ObjectAnimator.ofFloat(mIv, "X", 0, -imgWid))
    		  .with(ObjectAnimator.ofFloat(mIvNext, "X", imgWid, 0));
    	}
    	
    	animatorSet.setDuration(500);
    	animatorSet.addListener(this);
    	animatorSet.start();
    	// The index advances as soon as the slide starts, not when it ends.
    	mCurIdx = nextIdx;
    }
    
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
			if(!mIsAnim){
				// Mostly vertical flings are ignored; positive X velocity goes back a page unless
				// already at 0, and negative goes forward, where reaching index 8 triggers the
				// hand-off.
				if(Math.abs(velocityX) < Math.abs(velocityY)){
					//fling方向错误
				}
				else{
					if(velocityX>0 && mCurIdx>0){
						//go left
						flipPage(mCurIdx-1);
					}
					else if(velocityX<0){
						//go right
						flipPage(mCurIdx+1);
					}
				}
			}			
		    return true;
		}    	
    }

	@Override
	public void onAnimationCancel(Animator animation) {
		
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Hides the old view and swaps the references, so mIv is again the visible page for the
		// next flip.
		mIv.setVisibility(View.GONE);
		mIvNext.setVisibility(View.VISIBLE);
		ImageView iv = mIv;
		mIv = mIvNext;
		mIvNext = iv;
		mIsAnim = false;
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		
	}

	@Override
	public void onAnimationStart(Animator animation) {
		mIvNext.setVisibility(View.VISIBLE);
		mIsAnim = true;
	}
}
