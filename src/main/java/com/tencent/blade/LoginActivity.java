/*
 * Shows a login screen with two buttons, rescales their layout for the current display, and
 * reports which button was chosen back to the caller. onCreate records step 7 and itself as the
 * current activity in UE3JavaApp's static fields. It then scales button sizes and margins against
 * a 1280x720 design, using one of three display cases. Any launch intent that carries extras makes
 * onCreate queue a modal alert. onClick writes step -1 or -2 into the same shared field before
 * finishing with RESULT_OK, so the step field, not the result intent, tells which button was
 * pressed.
 */
package com.tencent.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class LoginActivity extends Activity implements View.OnClickListener {

    boolean m_flagTouched;

    /**
     * Holds the "popup" extra; it stays empty when the launch intent has no extras.
     */
    String m_sPopup="";

    /**
     * Set whenever the launch intent has extras, and that alone is enough for onCreate to show the
     * alert.
     */
    boolean m_bset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        setContentView(R.layout.login_activity);
        // Shared step marker that onClick later overwrites with -1 or -2.
        UE3JavaApp.m_nActivityStep = 7; // LoginActivity step
        UE3JavaApp.CurrentActivity = this;
        Display display = getWindowManager().getDefaultDisplay();
        Button btnLogin = (Button) findViewById(R.id.login_activity_btn_login);
        Button btnLogin_QQ = (Button) findViewById(R.id.login_activity_btn_login_qq);
        TextView txtChoice = (TextView) findViewById(R.id.platform_choice_txt);
        float fWHRatio, fWidthRatio, fHeightRatio;

        int nScreenWidth = display.getWidth();
        int nScreenHeight = display.getHeight();
        // On a 1024x600 display fWidthRatio = 0.8, fHeightRatio is about 0.833 and fWHRatio is
        // about 1.707, so the first branch below is taken.
        fWidthRatio = display.getWidth() / 1280f;
        fHeightRatio = display.getHeight() / 720f;
        fWHRatio = (1f * nScreenWidth) / nScreenHeight;

        ViewGroup.MarginLayoutParams lp;

        UE3JavaApp.LogOut("KakaoLogoActivity nScreenWidth :" + nScreenWidth + " nScreenHeight : " + nScreenHeight);
        // Screen smaller than the 1280x720 design
        if (fHeightRatio < 1f && fWidthRatio < 1f) {
            UE3JavaApp.LogOut("KakaoLogoActivity nScreenWidth2222 :" + nScreenWidth + " nScreenHeight : " + nScreenHeight);
            // Button Size
            if (btnLogin != null) {
                // Only width and height shrink here, and margins keep their design values. For
                // 1024x600, a 300x100 button becomes 240x83 once the int casts truncate.
                lp = (ViewGroup.MarginLayoutParams) btnLogin.getLayoutParams();
                lp.width = (int) (lp.width * fWidthRatio);
                lp.height = (int) (lp.height * fHeightRatio);
                btnLogin.setLayoutParams(lp);
            }
            if (btnLogin_QQ != null) {
                lp = (ViewGroup.MarginLayoutParams) btnLogin_QQ.getLayoutParams();
                lp.width = (int) (lp.width * fWidthRatio);
                lp.height = (int) (lp.height * fHeightRatio);
                btnLogin_QQ.setLayoutParams(lp);
            }

        }
        else if (fWHRatio > 1f && fWHRatio < 1.34f) {
            // Reached only when the screen is not smaller than the design in both axes and its
            // aspect lies between 1 and 1.34. Scaling happens only when height exceeds 720: for
            // example, 1600x1200 gives a width ratio of 1.25 and a height ratio of about 1.667, so
            // each axis stretches differently.
            if (nScreenHeight > 720) // 디자인보다 크면
            {
                // Button Size
                if (btnLogin != null) {
                    lp = (ViewGroup.MarginLayoutParams) btnLogin.getLayoutParams();
                    lp.bottomMargin = (int) (lp.bottomMargin * fHeightRatio);
                    // Each button scales only the margin on its own side: the left one here, and
                    // the right one for the second button.
                    lp.leftMargin = (int) (lp.leftMargin * fWidthRatio);
                    lp.width = (int) (lp.width * fWidthRatio);
                    lp.height = (int) (lp.height * fHeightRatio);
                    btnLogin.setLayoutParams(lp);
                }

                if (btnLogin_QQ != null) {
                    lp = (ViewGroup.MarginLayoutParams) btnLogin_QQ.getLayoutParams();
                    lp.bottomMargin = (int) (lp.bottomMargin * fHeightRatio);
                    lp.rightMargin = (int) (lp.rightMargin * fWidthRatio);
                    lp.width = (int) (lp.width * fWidthRatio);
                    lp.height = (int) (lp.height * fHeightRatio);
                    btnLogin_QQ.setLayoutParams(lp);
                }
            }
        } else { // 2560x1600

            // Every other screen keeps the design size, except exactly 2560x1600. That screen
            // scales everything by fHeightRatio alone (1600/720, about 2.22), which keeps
            // proportions; the width ratio would give 2.0.
            if (nScreenWidth == 2560 && nScreenHeight == 1600) {
                UE3JavaApp.LogOut("nScreenHeight==" + nScreenHeight + " ,,,,nScreenWidth==" + nScreenWidth);

                // Button Size
                if (btnLogin != null) {
                    lp = (ViewGroup.MarginLayoutParams) btnLogin.getLayoutParams();
                    lp.bottomMargin = (int) (lp.bottomMargin * fHeightRatio);
                    lp.leftMargin = (int) (lp.leftMargin * fHeightRatio);
                    lp.width = (int) (lp.width * fHeightRatio);
                    lp.height = (int) (lp.height * fHeightRatio);
                    btnLogin.setLayoutParams(lp);
                }

                if (btnLogin_QQ != null) {
                    lp = (ViewGroup.MarginLayoutParams) btnLogin_QQ.getLayoutParams();
                    lp.bottomMargin = (int) (lp.bottomMargin * fHeightRatio);
                    lp.rightMargin = (int) (lp.rightMargin * fHeightRatio);
                    lp.width = (int) (lp.width * fHeightRatio);
                    lp.height = (int) (lp.height * fHeightRatio);
                    btnLogin_QQ.setLayoutParams(lp);
                }

                // The choice text is resized only in this branch.
                if (txtChoice != null) {
                    lp = (ViewGroup.MarginLayoutParams) txtChoice.getLayoutParams();
                    lp.bottomMargin = (int) (lp.bottomMargin * fHeightRatio);
                    lp.rightMargin = (int) (lp.rightMargin * fHeightRatio);
                    lp.width = (int) (lp.width * fHeightRatio);
                    lp.height = (int) (lp.height * fHeightRatio);
                    txtChoice.setLayoutParams(lp);
                }
            }
        }


        // Both clicks go to onClick, which tells the buttons apart by view id.
        btnLogin.setOnClickListener(this);
        btnLogin_QQ.setOnClickListener(this);

        Intent intent = getIntent();

        // getExtras returns null for an intent without extras, so both checks guard the getString
        // call.
        if (intent!=null && intent.getExtras() != null) {
            UE3JavaApp.LogOut("m_sPopup m_sPopup :");
            // Bundle.getString returns null when the key is missing, so m_sPopup then becomes null
            // rather than empty.
            m_sPopup = intent.getExtras().getString("popup");
            m_bset = true;
        }

        UE3JavaApp.LogOut("onKeyDown m_sPopup !!!!!!!!!:" + m_sPopup);
        if ( m_sPopup == "true" || m_bset) { // show the popup when extras were passed
            UE3JavaApp.LogOut("onKeyDown m_sPopup 22222222222222" + m_sPopup);
            // The alert text comes from a string resource; the popup extra's value is only logged.
            String wechatNotInstall = this.getApplicationContext().getResources().getString(R.string.wechat_not_install);
            OnPopUpMessage("BLADE", wechatNotInstall);
        }

    }

    @Override
    protected void onDestroy() {
        // Requests a garbage collection before the base teardown; the VM may treat this only as a
        // hint.
        System.gc(); 	//memory free
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int nID = view.getId();
        if (nID == R.id.login_activity_btn_login) {
            // The step value is the only thing that distinguishes this choice, since the result
            // intent carries no extras.
            UE3JavaApp.m_nActivityStep = -1; // login step
            Intent intent = new Intent(this, UE3JavaApp.class);
            // The intent is only handed back through setResult and is never started here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.setResult(Activity.RESULT_OK, intent);
            finish();

        } else if (nID == R.id.login_activity_btn_login_qq) {
            // -2 marks the second button; otherwise the result matches the first button's.
            UE3JavaApp.m_nActivityStep = -2; // QQ login step
            Intent intent = new Intent(this, UE3JavaApp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Posts the dialog to a Handler bound to the calling thread's looper, so when called from
     * onCreate the dialog is built after onCreate returns. setCancelable(false) leaves OK as the
     * only way to dismiss it.
     */
    private void OnPopUpMessage(final String szTitle, final String szMessage) {

        Handler ExitHandler = new Handler();
        UE3JavaApp.LogOut("OnPopUpMessage OnPopUpMessage !!!!!!!!!:" + szMessage);
        final Activity activity = this;
        ExitHandler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity).setTitle(szTitle).setMessage(szMessage)
                        .setPositiveButton("OK", null).setCancelable(false).show();
            }
        });

    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        return super.onTouchEvent(motionEvent);
    }



}
