/*
 * Plays a raw video resource and finishes with RESULT_OK once the clip ends or the user first
 * touches the screen. onCreate builds a Handler, then OnViewVideo starts playback and registers a
 * completion listener. Both that listener and onTouchEvent send message 0 to the handler, which
 * calls moveToMainActivity. m_flagChangeActivity lets only the first of those two events send the
 * message. The activity also records step 4 and itself in UE3JavaApp's static fields.
 */
package com.tencent.blade;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

public class MovieActivity extends Activity implements View.OnClickListener {

    private VideoView m_videovw;
    /**
     * Created in onCreate before OnViewVideo runs, because the completion listener and the touch
     * handler both post to it.
     */
    private HandlerExtension m_Handler;

    /** 화면 전환 플래그 */
    private boolean m_flagChangeActivity = false;

    /**	터치 플래그 */
    private boolean m_flagTouched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie);
        m_flagChangeActivity = false;

        // Handler
        m_Handler = new HandlerExtension();

        OnViewVideo();
        UE3JavaApp.m_nActivityStep = 4; // movie activity
        UE3JavaApp.CurrentActivity = this;

    }

    @Override
    protected void onDestroy() {
        System.gc(); 	//memory free
        super.onDestroy();
    }

    public void OnViewVideo() {
        m_videovw = (VideoView) findViewById(R.id.videoview1);
        String filename = "video1";
        // Resolves res/raw/video1 through the android.resource scheme.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + filename);
        Display display = getWindowManager().getDefaultDisplay();
        float fWHRatio, fWidthRatio, fHeightRatio;

        int nScreenWidth = display.getWidth();
        int nScreenHeight = display.getHeight();
        fWidthRatio = display.getWidth() / 1280f;
        // The height ratio uses 760 here rather than 720, and it is only logged.
        fHeightRatio = display.getHeight() / 760f;
        fWHRatio = (1f * nScreenWidth) / nScreenHeight;

        ViewGroup.MarginLayoutParams lp;

        UE3JavaApp.LogOut("MovieActivity nScreenWidth :" + nScreenWidth + " nScreenHeight : " + nScreenHeight);
        // Narrow screens: center the video vertically
        if (fWHRatio < 1.34f)
        {
            lp = (ViewGroup.MarginLayoutParams) m_videovw.getLayoutParams();

            // Centers a 760-high video. On 1024x768 (aspect about 1.33) the top margin is 384 -
            // 380 = 4; on shorter screens the result is zero or negative, and the layout margin is
            // left as it is.
            int nTopMargin = (nScreenHeight / 2) - 380;

            if (nTopMargin > 0)
            {

                lp.topMargin = nTopMargin;
                m_videovw.setLayoutParams(lp);
            }

            UE3JavaApp.LogOut("fHeightRatio :" + fHeightRatio + " lp.topMargin : " + lp.topMargin);
        }

        m_videovw.setVisibility(View.VISIBLE);

        m_videovw.measure(nScreenWidth, nScreenHeight);
        m_videovw.setVideoURI(uri);
        m_videovw.start();
        m_videovw.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                UE3JavaApp.LogOut("movie onCompletion");
                // Stops a completion that follows a touch from posting a second finish message.
                if (!m_flagChangeActivity) {
                    m_flagChangeActivity = true;
                    m_Handler.sendEmptyMessage(0);
                }
            }
        });


    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        boolean bRet = super.onTouchEvent(motionEvent);

        // Only the first touch event counts; later ones just go to the base class.
        if (!m_flagTouched) {
            m_flagTouched = true;
            if (!m_flagChangeActivity) {
                // Pauses playback while the finish message waits in the queue.
                if (m_videovw != null) m_videovw.pause();
                m_Handler.sendEmptyMessage(0);
                m_flagChangeActivity = true;
                UE3JavaApp.LogOut("Touch~ movie Stop");
            }
        }

        return bRet;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The result intent carries no data, so the caller sees only RESULT_OK.
     */
    private void moveToMainActivity() {
        final Intent intent = new Intent(this, UE3JavaApp.class);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private final class HandlerExtension extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is handled; any other message is ignored.
            switch (msg.what) {
                case 0:
                    moveToMainActivity();
            }
        }
    }
}
