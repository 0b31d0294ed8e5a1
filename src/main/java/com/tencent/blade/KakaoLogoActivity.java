/*
 * Shows a logo screen for a fixed time. onCreate sets activity step 1, and after 2000 ms a posted
 * runnable sets RESULT_OK with an intent naming UE3JavaApp and finishes, returning to the activity
 * that started it; touches and clicks get no special handling.
 */
package com.tencent.blade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class KakaoLogoActivity extends Activity implements View.OnClickListener {

	
	private ImageView	m_KakaoLogo;
	
	private static final int DELAY_TIME = 2000;
	
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.kakaologo);
        
        UE3JavaApp.m_nActivityStep = 1;
        UE3JavaApp.CurrentActivity = this;
        
        OnDelayTime(DELAY_TIME);
        
    }
	
	@Override
	protected void onDestroy()
	{
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}
	
	
	
    // return to the main activity after the given delay
    public void OnDelayTime(int nDelayTime)
    {
    	// The Handler is created on the UI thread, so the runnable runs there once the delay,
    	// given in milliseconds, has passed.
    	new Handler().postDelayed(new Runnable() {       
    		public void run() 
    		{                
    			Intent i = new Intent(KakaoLogoActivity.this, UE3JavaApp.class);
    			setResult(Activity.RESULT_OK, i);
    			finish();
    			
    		}
    	}, nDelayTime);		
    	
    }
    
	
 
	public boolean onTouchEvent(MotionEvent event) {
    	return super.onTouchEvent(event);
    }

}
