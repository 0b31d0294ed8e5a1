/*
 * Shows a logo screen and, two seconds later, closes itself with an OK result. onCreate records
 * this activity in UE3JavaApp's shared step and current-activity fields, derives a scale factor
 * from the display size, applies it to the logo's margins and size, then calls OnDelayTime, whose
 * delayed callback finishes the activity.
 */
package com.tencent.blade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ActionLogoActivity extends Activity implements View.OnClickListener{
	private ImageView m_ActionLogo;
	private static final int DELAY_TIME = 2000;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.action_activity);
		UE3JavaApp.m_nActivityStep = 3;
		UE3JavaApp.CurrentActivity = this;
		Display display = getWindowManager().getDefaultDisplay();
		int nScreenWidth = display.getWidth();
		int nScreenHeight = display.getHeight();
		if(nScreenWidth < 1280)
			nScreenWidth = 1280;
		int tempRate = 1; 
		// Both operands are ints, so division truncates before widening to float: a 1080-pixel
		// height gives hRate 1.0, not 1.5.
		float hRate = nScreenHeight/720;
		float wRate = nScreenWidth/1280;
		UE3JavaApp.LogOut("nScreenHeight=="+nScreenHeight+" ,,,,nScreenWidth=="+nScreenWidth );
		if(wRate > hRate)
			tempRate = (int)hRate; 
		else
			tempRate = (int)wRate;
		// These clamps leave tempRate at 1 for any display; 2560x1440 gives 2, which the second
		// check resets.
		if(tempRate <= 0)
			tempRate = 1;
		if(tempRate >= 2)
			tempRate = 1;
		m_ActionLogo = (ImageView)findViewById(R.id.actionlogo);
		UE3JavaApp.LogOut("ActionLogoActivity nScreenWidth :"+nScreenWidth+" nScreenHeight : "+nScreenHeight);
		if(m_ActionLogo != null)
		{
			ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)m_ActionLogo.getLayoutParams();
			lp.bottomMargin*=tempRate;
			lp.leftMargin *= tempRate;
			lp.width  *= tempRate;
			lp.height *= tempRate;	
			m_ActionLogo.setLayoutParams(lp);			
		}
		OnDelayTime(DELAY_TIME);

	}

	@Override
	protected void onDestroy() {
	    System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) 
	{
	}	
	public void OnDelayTime(final int nDelayTime)
	{
		// The Handler binds to the calling thread's looper, so the runnable runs on that thread
		// after nDelayTime milliseconds.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				Intent i = new Intent(ActionLogoActivity.this,UE3JavaApp.class);
				ActionLogoActivity.this.setResult(RESULT_OK,i);
				ActionLogoActivity.this.finish();
			
			}
		},nDelayTime);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}
	
}
