/*
 * Shows a logo screen that blinks its timeblink image a few times, then finishes with RESULT_OK.
 * onCreate scales the image from a 1280x720 layout to the screen and arms a 300 ms timer. Each
 * OnDelayTime tick increments m_nCount, alternately hides (odd) or shows (even) the image and
 * re-arms itself. After the sixth tick, MoveMainActivity ends the activity. Ticks fire at 300,
 * 600, 1000, 1300, 1700 and 2000 ms.
 */
package com.tencent.blade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class k433LogoActivity extends Activity implements View.OnClickListener {
	private static final int EVENT_TIME = 300;    

	private ImageView m_pBlinkView;	    
    private int m_nVersion;
    private float m_fBlankX;
    private float m_fBlankY;
	private int m_nCount;

    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.k433logo);      
         
        // These shared statics tell the rest of the app which activity is current.
        UE3JavaApp.m_nActivityStep = 2;   
		UE3JavaApp.CurrentActivity = this;
		
    	m_nCount = 0;

    	m_nVersion = Build.VERSION.SDK_INT;
    	UE3JavaApp.LogOut("k433LogoActivity onstart~ m_nVersion:" + m_nVersion);  

    	m_pBlinkView = (ImageView)findViewById(R.id.timeblink);  
    	if(m_pBlinkView!=null){
    		Display display = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
             int ScreenWidth = display.getWidth();
             int ScreenHeight = display.getHeight();
             // scale the layout from the 1280x720 reference resolution to the screen
             ViewGroup.MarginLayoutParams  lp=(ViewGroup.MarginLayoutParams) m_pBlinkView.getLayoutParams();
             // Multiplying before dividing keeps precision in integer math: a margin of 100 on a
             // 1920-wide screen becomes 100*1920/1280 = 150.
             lp.leftMargin = lp.leftMargin * ScreenWidth / 1280;
             lp.topMargin = lp.topMargin * ScreenHeight / 720;
             lp.width  = lp.width * ScreenWidth / 1280;
             lp.height = lp.height * ScreenHeight / 720;
             m_pBlinkView.setLayoutParams(lp);
    		// Below API 14 blinking toggles visibility; otherwise the original translation is
    		// saved here so OnBlinkView can restore it.
    		if(m_nVersion < 14){
    			m_pBlinkView.setVisibility(View.VISIBLE);
    		}else{
    			m_fBlankX = m_pBlinkView.getTranslationX();
    			m_fBlankY = m_pBlinkView.getTranslationY();
    		}
    	}
		    	
		OnDelayTime(EVENT_TIME);    
    	
    }
    

    
   
   @Override
   protected void onDestroy()
   {
   	System.gc();    
	super.onDestroy();
   }   
   
	public void OnBlinkView(boolean flagView){
		
		if(m_pBlinkView!=null){
			if(m_nVersion < 14){
				if(flagView)
        			m_pBlinkView.setVisibility(View.VISIBLE);
				else
	        		m_pBlinkView.setVisibility(View.GONE);

			}else{
				// hide by moving the view off screen
				if(flagView){
    				m_pBlinkView.setTranslationX(m_fBlankX);
    				m_pBlinkView.setTranslationY(m_fBlankY);
    				
				}else{
		    		// 4000 px pushes the image past any expected screen, hiding it while it keeps
		    		// its layout space.
		    		m_pBlinkView.setTranslationX(4000f);
		    		m_pBlinkView.setTranslationY(4000f);
				}
			}
		}
				
	}
   
	
	public void OnDelayTime(int nDelayTime){
		
	    // Created on the calling thread, which is the UI thread here, so the runnable runs on the
	    // UI thread and may touch views.
	    Handler pHandler = new Handler();    
	    pHandler.postDelayed(new Runnable()
	    {
	      public void run()
	      {
	    	  k433LogoActivity.this.m_nCount +=1;	    	
	    	  // The count reaches 6 on the sixth tick, ending the chain of timers.
	    	  if( 5 < k433LogoActivity.this.m_nCount ){
	    		  k433LogoActivity.this.MoveMainActivity(); 	    		  
	    	  }else{	    	  
		    	  int nDelayTime = 0;
		    	  // Odd ticks hide and wait 300 ms; even ticks show and wait 400 ms.
		    	  if( k433LogoActivity.this.m_nCount % 2 == 1){
		    		  nDelayTime = 300;
		    		  k433LogoActivity.this.OnBlinkView(false);
		    		  
		    	  }else{
		    		  nDelayTime = 400;
		    		  k433LogoActivity.this.OnBlinkView(true);
		    	  }
		    	  k433LogoActivity.this.OnDelayTime(nDelayTime);
	    	  }
	      }
	    }, nDelayTime);
	}
	
	
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	return super.onTouchEvent(event);
	}


    @Override
   	public void onClick(View v){
    }
    
    private void MoveMainActivity(){
		// Makes sure the image is visible on pre-14 devices after the last hide tick.
		if(m_nVersion < 14){
			ImageView imgView = (ImageView)findViewById(R.id.timeblink);  
			imgView.setVisibility(View.VISIBLE);			
		}
	
    	// The intent is returned through setResult to whichever activity started this one.
    	Intent i = new Intent(this, UE3JavaApp.class );
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(RESULT_OK, i);
    	finish();    	    	    		
    }
    
}
