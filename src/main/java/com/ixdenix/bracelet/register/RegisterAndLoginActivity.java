/*
 * Drives one screen that switches among a registration panel, a login panel and a
 * password-retrieval panel, and sends what the user types to ImuServiceClient. Each confirm button
 * checks its fields, sets mStatus and shows a progress dialog before it sends a request. The
 * shared mJsonHandler reads mStatus to pick the next step: a successful register logs in with the
 * same mEmail and mPassword, a successful login stores the token, id and person and opens
 * ConnectionActivity, and a successful retrieval animates back to login. Panel changes are chains
 * of fade and slide animations linked by AnimListener, whose end hook places the view and then
 * runs an ICallback that starts the next step, while logoMoveMargin tracks the logo's offset
 * across changes.
 */
package com.ixdenix.bracelet.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterAndLoginActivity extends Activity implements OnClickListener{

    
    /**
     * Values for mStatus. Each one is set just before its request so the single shared handler
     * knows which request is answering.
     */
    private static final int STATUS_REGISTER = 1,
                             STATUS_LOGIN = 2,
                             STATUS_RETRIEVE = 3;
    private int mStatus;
    /**
     * Created on the first showProgress and kept afterwards; endProgress only dismisses it, so
     * later calls show the same dialog again.
     */
    private ProgressDialog mWaitDlg;
    /**
     * Credentials from the last confirm click. The register branch of the handler reuses them to
     * log in.
     */
    private String mEmail,mPassword;

    private void showMsg(int resId){
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }
    private void showProgress(){
        // The final false makes the dialog non-cancelable, so only endProgress closes it.
        if (mWaitDlg == null)
            mWaitDlg = ProgressDialog.show(this, "", "", false, false);
        else
            mWaitDlg.show();
    }
    private void endProgress(){
        if (mWaitDlg != null){
            mWaitDlg.dismiss();
        }
    }
    /**
     * One handler serves register, login and retrieve. onSuccess branches on mStatus, and
     * onFailure treats every request the same way.
     */
    private JsonHttpResponseHandler mJsonHandler = new JsonHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, JSONObject json) {
            super.onSuccess(statusCode, json);
            Log.v("yuhang", "receive: "+ statusCode);
            // The HTTP call succeeded but the body reports an error, so the dialog is closed and
            // the message id is taken from the json.
            if (!ImuServiceClient.analyzeResult(json)){
                endProgress();
                showMsg(ImuServiceClient.getErrorStringId(json));
            }else{
                switch(mStatus){
                case STATUS_REGISTER:
                    // registration succeeded, log in with the same credentials
                    mStatus = STATUS_LOGIN;
                    // Passes this handler itself, so the login reply comes back into onSuccess
                    // with mStatus already at STATUS_LOGIN, and the progress dialog stays open
                    // across both requests.
                    ImuServiceClient.login(mEmail, mPassword, this);
                    break;
                case STATUS_LOGIN:
                    String authToken = ImuServiceClient.getAuthToken(json);
                    String id = ImuServiceClient.getUserId(json);
                    Person p =ImuServiceClient.getPersonalInfo(json);
                    // The person goes through saveToPreference and the token and id through
                    // Config, and then they are also set on ImuServiceClient.
                    p.saveToPreference(RegisterAndLoginActivity.this);
                    Config mConfig = new Config(RegisterAndLoginActivity.this);
                    mConfig.saveTokenAndId(authToken, id);
                    
                    ImuServiceClient.setAuthToken(authToken);
                    ImuServiceClient.setUserId(id);
                    endProgress();
                    startActivity(new Intent(RegisterAndLoginActivity.this,ConnectionActivity.class));
                    // Finishing removes this screen from the back stack, so Back from
                    // ConnectionActivity does not return here.
                    finish();
                    break;
                case STATUS_RETRIEVE:
                    endProgress();
                    // After a retrieval request succeeds, the screen goes back to the login panel.
                    Anim_forgot_login();
                    break;
                }
            }
        }
        @Override
        public void onFailure(int statusCode, Throwable throwable,
                JSONObject errorResponse) {
            super.onFailure(statusCode, throwable, errorResponse);
            Log.v("yuhang", "receive:"+ statusCode + ", json:"+ errorResponse);
            // Any network failure closes the dialog and shows the generic network message
            // whichever request failed; mStatus is left as it was.
            throwable.printStackTrace();
            endProgress();
            showMsg(R.string.err_network);
        }
        
    };
    
    private ImageButton forget_btn;
    private ImageButton confirm_btn_password,confirm_btn_forgotpw,confirm_btn_login;
    private LinearLayout register_ly,login_ly;
    private View panel_anim,panelPassword,panelLogin,panelForgotpw,logo_anim;
    private TextView bottom_left_en,bottom_left_ch;
    private EditText email_et,password_one_et,password_two_et,password_login_et,email_forget_et,email_login_et;


    /**
     * The logo's top margin in pixels. It is read from the layout in onCreate and then changed by
     * every Anim_logo call.
     */
    private int logoMoveMargin;
    /**
     * Durations are in milliseconds. move_down is used both as pixels per step of distance and as
     * milliseconds per step in AnimDown.
     */
    private int animTime,animAlphaTime,animHeightTime,move_down;
    
    private Pattern pattern = Pattern.compile(".+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_login);
        init();
        animAlphaTime=250;
        animHeightTime=250;
        animTime=500;
        move_down=150;
        // Needs the logo's parent to be a RelativeLayout. This is the starting value that
        // Anim_logo adds to.
        RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)logo_anim.getLayoutParams();
        logoMoveMargin = lp.topMargin;
    }
    /**
     * Binds every view used later and routes the six clickable views to onClick.
     */
    private void init() {
        logo_anim=findViewById(R.id.logo);
        panel_anim=findViewById(R.id.panel_animation);
        panelPassword=findViewById(R.id.panel_password);
        panelLogin=findViewById(R.id.panel_login);
        panelForgotpw=findViewById(R.id.panel_forgetpw);
        bottom_left_en=(TextView)findViewById(R.id.bottom_left_en);
        bottom_left_ch=(TextView)findViewById(R.id.bottom_left_ch);
        register_ly=(LinearLayout)findViewById(R.id.register_ly);
        login_ly=(LinearLayout)findViewById(R.id.login_ly);
        confirm_btn_forgotpw=(ImageButton)findViewById(R.id.confirm_btn_forgotpw);
        confirm_btn_login=(ImageButton)findViewById(R.id.confirm_btn_login);
        forget_btn=(ImageButton)findViewById(R.id.forget_btn);
        confirm_btn_password=(ImageButton)findViewById(R.id.confirm_btn_password);
        email_et=(EditText)findViewById(R.id.email_et);
        password_one_et=(EditText)findViewById(R.id.password_one_et);
        password_two_et=(EditText)findViewById(R.id.password_two_et);
        email_login_et=(EditText)findViewById(R.id.email_login_et);
        password_login_et=(EditText)findViewById(R.id.password_login_et);
        email_forget_et=(EditText)findViewById(R.id.email_forget_et);
        register_ly.setOnClickListener(this);
        login_ly.setOnClickListener(this);
        confirm_btn_forgotpw.setOnClickListener(this);
        confirm_btn_login.setOnClickListener(this);
        forget_btn.setOnClickListener(this);
        confirm_btn_password.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.register_ly:
            register_click();
            break;
        case R.id.login_ly:
            login_click();
            break;
        case R.id.confirm_btn_forgotpw:
            confirm_btn_forgotpw_click();
            break;
        case R.id.confirm_btn_login:
            confirm_btn_login_click();
            break;
        case R.id.forget_btn:
            forget_btn_click();
            break;
        case R.id.confirm_btn_password:
            confirm_btn_password_click();
            break;
        default:
            break;
        }
    }
    /**
     * From the login or forgot panel this animates to the registration panel. If the registration
     * panel is already showing, nothing happens.
     */
    private void register_click(){
        if (panelLogin.getVisibility() == View.VISIBLE) {
            Anim_login_password();
        } else if (panelForgotpw.getVisibility() == View.VISIBLE) {
            Anim_forgot_password();
        }
    }
    private void login_click(){
        if (panelPassword.getVisibility() == View.VISIBLE) {
            // Sets the bottom-left labels back to the register text before leaving the
            // registration panel.
            bottom_left_en.setText(R.string.register_en);
            bottom_left_ch.setText(R.string.register_ch);
            Anim_password_login();
        } else if (panelForgotpw.getVisibility() == View.VISIBLE) {
            Anim_forgot_login();
        } else {
            Anim_number_login();
        }
    }
    /**
     * Checks run in order: empty fields, then the two passwords match, then the email fits the
     * pattern. Only the first failure is shown. isEmpty lets through fields that hold only spaces.
     */
    private void confirm_btn_password_click() {
        mPassword= password_one_et.getText().toString();
        mEmail= email_et.getText().toString();
        String confirm = password_two_et.getText().toString();
        if (confirm.isEmpty() || mPassword.isEmpty() || mEmail.isEmpty()){
            showMsg(R.string.err_empty_field);
        }else if (!confirm.equals(mPassword)){
            showMsg(R.string.err_identify_password );
        }else if (!pattern.matcher(mEmail).matches()){
            showMsg(R.string.err_email_addr);
        }else{
            showProgress();
            // Status and dialog are set before the request, so the handler sees STATUS_REGISTER
            // when the reply arrives.
            mStatus=STATUS_REGISTER;

            ImuServiceClient.register(mEmail, mPassword, mJsonHandler);
            }
        }
    private void confirm_btn_login_click() {
        mEmail = email_login_et.getText().toString();
        mPassword = password_login_et.getText().toString();
        if (mEmail.isEmpty() || mPassword.isEmpty()){
            showMsg(R.string.err_empty_field);
        }else if (!pattern.matcher(mEmail).find()){
            showMsg(R.string.err_email_addr);
        }else{
            mStatus = STATUS_LOGIN;
            showProgress();
            ImuServiceClient.login(mEmail, mPassword, mJsonHandler);
        }
    }
    private void forget_btn_click() {
        Anim_login_forgot();
    }
    private void confirm_btn_forgotpw_click() {
        mEmail= email_forget_et.getText().toString();
        // An address that does not fit sends no request and shows no message.
        if(pattern.matcher(mEmail).matches())
            {
            mStatus=STATUS_RETRIEVE;
            showProgress();
            ImuServiceClient.retrievePassword(mEmail, mJsonHandler);
            }
        }

    /**
     * Three steps: fade the registration panel out, slide panel_anim up by the height difference,
     * then mark the panel GONE and fade the login panel in.
     */
    private void Anim_password_login(){
        
        AnimListener listener1=new AnimListener();
        listener1.setView(panelPassword, new ICallback() {
            @Override
            public void excute() {
                // INVISIBLE keeps the panel's layout space while panel_anim slides. It becomes
                // GONE only after the slide ends.
                panelPassword.setVisibility(View.INVISIBLE);
                AnimListener listener2=new AnimListener();
                listener2.setView(panel_anim, new ICallback() {
                    @Override
                    public void excute() {
                        panelPassword.setVisibility(View.GONE);
                        Anim_login(true);
                    }
                });
                AnimPanelHeightChange(R.dimen.purple13_height,R.dimen.green14_height, panel_anim, listener2, true);
            }
        });
        AnimaAlpha_Gone(panelPassword, listener1);
    }
    /**
     * The background turns green at once, then the login panel fades out and the forgot panel
     * fades in. No height change happens here.
     */
    private void Anim_login_forgot(){
        AnimListener listener=new AnimListener();
        listener.setView(panelLogin, new ICallback() {
            @Override
            public void excute() {
                panelLogin.setVisibility(View.GONE);
                Anim_forgot(true);
            }
        });
        panel_anim.setBackgroundResource(R.color.green);
        AnimaAlpha_Gone(panelLogin, listener);
    }
    private void Anim_number_login(){}
    /**
     * The background turns yellow for the fade-out; Anim_login turns it purple when its own
     * fade-in ends.
     */
    private void Anim_forgot_login(){
        AnimListener listener=new AnimListener();
        listener.setView(panelForgotpw, new ICallback() {
            @Override
            public void excute() {
                panelForgotpw.setVisibility(View.GONE);
                Anim_login(true);
            }
        });
        panel_anim.setBackgroundResource(R.color.yellow);
        AnimaAlpha_Gone(panelForgotpw, listener);
    }
    /**
     * Runs the slide of Anim_password_login in reverse, then shows the registration panel with
     * Anim_password(false), whose fade has zero duration.
     */
    private void Anim_login_password() {
        AnimListener listener=new AnimListener();
        listener.setView(panelLogin, new ICallback() {
            @Override
            public void excute() {
                panelLogin.setVisibility(View.GONE);
                panelPassword.setVisibility(View.INVISIBLE);
                AnimListener listener2=new AnimListener();
                listener2.setView(panel_anim, new ICallback() {
                    @Override
                    public void excute() {
                        Anim_password(false);
                    }
                });
                // The dimensions come in the opposite order from Anim_password_login and toUp is
                // false, so the slide starts where the upward slide ended and returns to zero
                // offset.
                AnimPanelHeightChange(R.dimen.green14_height,R.dimen.purple13_height, panel_anim, listener2, false);
            }
        });
        AnimaAlpha_Gone(panelLogin, listener);
    }
    private void Anim_forgot_password() {
        AnimListener listener = new AnimListener();
        listener.setView(panelForgotpw, new ICallback() {
            @Override
            public void excute() {
                panelForgotpw.setVisibility(View.GONE);
                panelPassword.setVisibility(View.INVISIBLE);
                AnimListener listener2 = new AnimListener();
                listener2.setView(panel_anim, new ICallback() {
                    @Override
                    public void excute() {
                        Anim_password(false);
                    }
                });
                AnimPanelHeightChange(R.dimen.green14_height,
                        R.dimen.purple13_height, panel_anim, listener2, false);
                }
            });
        AnimaAlpha_Gone(panelForgotpw, listener);
    }

    /**
     * The panel is made visible with its rows hidden and faded in. When the fade ends, the rows
     * appear and each drops in from above. With change false the fade lasts zero ms, so the rows
     * start right away.
     */
    private void Anim_password(boolean change){
        final View view1=findViewById(R.id.password_panel_one);
        final View view2=findViewById(R.id.password_panel_two);
        final View view3=findViewById(R.id.password_panel_three);
        final View view4=findViewById(R.id.password_panel_four);
        final View view5=findViewById(R.id.password_panel_five);
        panelPassword.setVisibility(View.VISIBLE);
        view1.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.INVISIBLE);
        view3.setVisibility(View.INVISIBLE);
        view4.setVisibility(View.INVISIBLE);
        view5.setVisibility(View.INVISIBLE);
        AnimListener listener1=new AnimListener();
        listener1.setView(panelPassword, new ICallback() {
            @Override
            public void excute() {
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.VISIBLE);
                view3.setVisibility(View.VISIBLE);
                view4.setVisibility(View.VISIBLE);
                view5.setVisibility(View.VISIBLE);
                // A higher num starts farther up and lasts longer. For example, num 5 starts 750
                // px above and takes 750 ms, and num 2 starts 300 px above and takes 300 ms.
                AnimDown(view1, 5);
                AnimDown(view2, 4);
                AnimDown(view3, 3);
                AnimDown(view4, 2);
                AnimDown(view5, 2);
            }
        });
        AnimaAlpha_Visible(panelPassword, listener1, change);
    }

    /**
     * Works like Anim_password but with four rows. The background turns purple only when the
     * panel's fade-in ends.
     */
    private void Anim_login(boolean change){
        final View view1=findViewById(R.id.panel_login_one);
        final View view2=findViewById(R.id.panel_login_two);
        final View view3=findViewById(R.id.panel_login_three);
        final View view4=findViewById(R.id.panel_login_four);
        panelLogin.setVisibility(View.VISIBLE);
        view1.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.INVISIBLE);
        view3.setVisibility(View.INVISIBLE);
        view4.setVisibility(View.INVISIBLE);
        AnimListener listener=new AnimListener();
        listener.setView(panelLogin, new ICallback() {
            @Override
            public void excute() {
                panel_anim.setBackgroundResource(R.color.purple);
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.VISIBLE);
                view3.setVisibility(View.VISIBLE);
                view4.setVisibility(View.VISIBLE);
                AnimDown(view1, 4);
                AnimDown(view2, 3);
                AnimDown(view3, 2);
                AnimDown(view4, 2);
            }
        });
        AnimaAlpha_Visible(panelLogin, listener, change);
    }

    /**
     * Works like Anim_login but with three rows.
     */
    private void Anim_forgot(boolean change){
        final View view1=findViewById(R.id.panel_forgot_one);
        final View view2=findViewById(R.id.panel_forgot_two);
        final View view3=findViewById(R.id.panel_forgot_three);
        panelForgotpw.setVisibility(View.VISIBLE);
        view1.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.INVISIBLE);
        view3.setVisibility(View.INVISIBLE);
        AnimListener listener=new AnimListener();
        listener.setView(panelForgotpw, new ICallback() {
            @Override
            public void excute() {
                panel_anim.setBackgroundResource(R.color.purple);
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.VISIBLE);
                view3.setVisibility(View.VISIBLE);
                AnimDown(view1, 4);
                AnimDown(view2, 3);
                AnimDown(view3, 2);
            }
        });
        AnimaAlpha_Visible(panelForgotpw, listener, change);
    }
    /**
     * Fades from opaque to clear. The listener's callback does the actual visibility switch when
     * the fade ends.
     */
    private void AnimaAlpha_Gone(View panel,AnimationListener listener){
        Animation anim_panel_alpha=new AlphaAnimation(1.0f,0.0f);
        anim_panel_alpha.setAnimationListener(listener);
        anim_panel_alpha.setDuration(animAlphaTime);
        panel.startAnimation(anim_panel_alpha);
    }

    private void AnimaAlpha_Visible(View panel, AnimationListener listener,
            boolean change) {
        Animation anim_panel_alpha = new AlphaAnimation(0.0f, 1.0f);
        anim_panel_alpha.setAnimationListener(listener);
        // With change false the duration is zero, so the fade is skipped in effect but the
        // listener still fires.
        anim_panel_alpha.setDuration(change ? animAlphaTime : 0);
        panel.startAnimation(anim_panel_alpha);
    }
    /**
     * Both dimensions are turned into pixels and move = dimen2 - dimen1. If green14 is 300 and
     * purple13 is 400, registration→login gives move -100, slides 0→-100, and moves the logo by
     * -50. Login→registration gives move 100, slides -100→0, and moves the logo by +50, which
     * restores the margin.
     */
    private void AnimPanelHeightChange(int id1,int id2,View panel,AnimationListener listener,boolean toUp){
        int dimen1=(int)getResources().getDimension(id1);
        int dimen2=(int)getResources().getDimension(id2);
        int move=dimen2-dimen1;
        TranslateAnimation anim;
        if (toUp)
            anim = new TranslateAnimation(0.0f, 0.0f, 0, move);
        else
            anim = new TranslateAnimation(0.0f, 0.0f, -move, 0);
        anim.setAnimationListener(listener);
        anim.setDuration(animHeightTime);
        panel.startAnimation(anim);
        // The logo moves by half the panel offset and runs at the same time as the slide.
        Anim_logo(move / 2);
    }
    /**
     * This has no listener and no fill-after, so the view simply ends at its layout position.
     */
    private void AnimDown(final View view, int num){
        TranslateAnimation anim=new TranslateAnimation(0, 0, -move_down*num, 0);
        anim.setDuration(move_down*num);
        view.startAnimation(anim);
    }
    private void Anim_logo(final int move_y){
        // The margin is added to before the animation, so the end callback writes the total offset
        // from every earlier move.
        logoMoveMargin+=move_y;
        AnimListener logoListener=new AnimListener();
        logoListener.setView(logo_anim, new ICallback() {
            @Override
            public void excute() {
                RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)logo_anim.getLayoutParams();
                lp.setMargins(0,logoMoveMargin,0,0);
            }
        });
        // The argument order is fromx, tox, fromy, toy, which differs from TranslateAnimation.
        // Only the vertical end, move_y, is non-zero.
        logoListener.setXY(0, 0, 0, move_y);
        TranslateAnimation logoAnim=new TranslateAnimation(0, 0, 0, move_y);
        // Fill-after holds the logo at its moved spot until the end hook lays it out there and
        // clears the animation.
        logoAnim.setFillAfter(true);
        logoAnim.setDuration(animTime);
        logoAnim.setAnimationListener(logoListener);
        logo_anim.startAnimation(logoAnim);
    }

    /**
     * Before the callback runs, it moves the view by the delta given in setXY. If setXY is never
     * called, the delta is zero and the view is laid out again in place.
     */
    class AnimListener implements AnimationListener {
        private View view;
        private int fromx,fromy,tox,toy;
        private ICallback callback;
        public void setView(View view,ICallback callback){
            this.view=view;
            this.callback=callback;
        }
        public void setXY(int fromx,int tox,int fromy, int toy){
            this.fromx=fromx;
            this.tox=tox;
            this.fromy=fromy;
            this.toy=toy;
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // move the view to where the animation ended so it stays there
            if (view != null) {
                int left = view.getLeft() + (tox - fromx);
                int top = view.getTop() + (toy - fromy);
                int width = view.getWidth();
                int height = view.getHeight();
                // The animation is cleared before layout so that a fill-after translation is not
                // added on top of the new position.
                view.clearAnimation();
                view.layout(left, top, left + width, top + height);
            }
            // The callback runs only after the view is placed. In most chains it starts the next
            // animation.
            if (callback != null)
                callback.excute();
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) { }
    }

    /**
     * A single action with no arguments, run by AnimListener when an animation ends.
     */
    public interface ICallback {
        public void excute();
    }
}
