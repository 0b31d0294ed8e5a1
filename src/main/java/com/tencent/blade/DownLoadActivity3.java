/*
 * Runs a content download screen. onCreate keeps the screen on with a dim wake lock, marks
 * activity step 11 and scales the views to the display. It then reads "isDownLoadCheck" and either
 * starts the download at once or first asks the user in a dialog whose OK button stores the flag
 * and starts it. The downloader task lives in a static field, gets this activity's lifecycle
 * calls, and reports back by posting messages to HttpHandlerExtension. A done message saves the
 * finished flag, sets step 13 and returns RESULT_OK to the caller; cancel, failure or lack of
 * space finish the main app activity instead, and Back pauses the download and asks whether to
 * quit.
 */
package com.tencent.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrovex.blade.DLCDownloaderWithoutUDW3;
import com.dorrovex.blade.SBUtil;

public class DownLoadActivity3 extends Activity {

	// local
	private String	TAG = "UE3";
	/**
	 * Backed by the "BladeDownloadCheck" file and set in onCreate; SaveCheckDownload uses it, so
	 * that method must not run before onCreate.
	 */
	private SharedPreferences _pref; 
	
	//flag
	public boolean m_flagFullDownLoad = false;
	public int m_nPlayCount = 0;
	public int m_nRendererType;
	public int m_nVersion;
	public int m_nFileSetNo;
	
	/**
	 * Held from onCreate until onDestroy so the screen stays on, dimmed, for as long as the
	 * download screen exists.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private String APP_NAME = "";
	
	public int m_nPercent = 0;
	
	/**
	 * Never changed in this class, so the downloader always gets "false" as its third argument.
	 */
	private boolean m_isShippingMode = false;
	
	/**
	 * Created in onCreate on the main thread, so its no-argument Handler constructor binds it to
	 * the main looper and handleMessage runs on the UI thread.
	 */
	HttpHandlerExtension m_HttpHandlerExtension;

	/**
	 * Static, so it outlives a single instance of the activity; dlc_download3 creates it only
	 * while it is null and onDestroy clears it, which lets the next instance start a fresh task.
	 */
	private static DLCDownloaderWithoutUDW3 downloader = null;
	
    /** pause. */
    public boolean m_flagPause = false;
    
    
    // GUI
    private TextView m_DownLoadDisplay;
    private TextView m_DownLoadDisplay1;
    private TextView m_DownLoadPercent;
    private ImageView m_DownLoadBG;
    private ImageView m_DownLoadBar;
    /**
     * Kept as a field, unlike the other views' parameters, because dlc_download3 hands this same
     * object to the downloader along with the bar.
     */
    private ViewGroup.MarginLayoutParams m_lp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity3);
        
        APP_NAME = getApplicationContext().getResources().getString(R.string.app_name);
        
        // keep the screen on while downloading
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ScreenUp"); 
        wakeLock.acquire(); 	
		
		UE3JavaApp.m_nActivityStep = 11;
		UE3JavaApp.CurrentActivity = this;
		
		// Must run before any call to dlc_download3, because the view fields it fills are what the
		// downloader is handed; before this call they are still null.
		OnResizeViewContent();
		
		m_HttpHandlerExtension = new HttpHandlerExtension();
		
		_pref 				= getSharedPreferences("BladeDownloadCheck", MODE_PRIVATE);
		
		// False on the first launch; once the user accepts the prompt, SaveCheckDownload stores
		// true and later launches go straight to the download.
		isDownLoadCheck = _pref.getBoolean("isDownLoadCheck", false);
		
		 if( isDownLoadCheck == false)
		 {
			// ask the user before starting the download
			Resources res = getResources();
			if ( res != null )
			{
				String szMessage = res.getString( R.string.downloadresult );
				String szTitle = res.getString(R.string.app_name);
				// The three-argument overload with flagForceExit true shows a dialog that cannot
				// be cancelled; the download starts only from its OK-labelled button, and the
				// other button finishes this activity.
				OnExitMessage(szTitle, szMessage, true);
			}
		 }else{
		 	dlc_download3();
		 }
		
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// Each lifecycle callback is forwarded only while a download task exists; none exists
		// until the user has accepted the prompt.
		if( downloader!= null)
		{
			downloader.onPause();
		}
	}

    @Override
	protected void onStop() {
		super.onStop();
		if( downloader!= null)
		{
			downloader.onStop();
		}
	}


	@Override
	protected void onDestroy() {
		Log.w(TAG, "DownLoadActivity3::onDestroy");
		
		// The task is stopped and the static reference cleared before the wake lock is released,
		// so a later instance starts with a null downloader.
		if( downloader!= null)
		{
			downloader.onDestroy();
			downloader = null;
		}
		
		if ( wakeLock != null )
		{
			wakeLock.release();
			wakeLock = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UE3JavaApp.LogOut("onResume__Downloadactivity3"+downloader);
		if( downloader!= null)
		{
			UE3JavaApp.LogOut("onResume__Downloadactivity3"+downloader);
			downloader.onResume();
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		switch ( keyCode ) 
		{
			// Back opens the cancelable quit dialog, which pauses the download before it appears.
			case KeyEvent.KEYCODE_BACK:
				String szMessage = getApplicationContext().getResources().getString(R.string.text_Exit);
				OnExitMessage(szMessage, false);
				// Returning true keeps Activity's default Back handling, which would finish this
				// activity, from running.
				ret = true;
				break;	
				
		}	
 
		if(ret == false) {
			ret = super.onKeyUp(keyCode, event);
		}
			
		return ret;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
    	return super.onTouchEvent(event);
    }
	
    /*
     * Stores whether the full download has finished.
     */
    public void OnSaveData()
    {
    	// Preference
     	SharedPreferences pref = getSharedPreferences("SoulBladeLocalData", MODE_PRIVATE);
		if ( pref != null )
		{
			SharedPreferences.Editor edit = pref.edit();
				
			// Stored under "download" in "SoulBladeLocalData", a separate file from the prompt
			// flag in _pref; m_flagFullDownLoad is set true only by the done message, so a save on
			// cancel stores false.
			edit.putBoolean("download", m_flagFullDownLoad);

			// commit
			edit.commit();
    	}
    	
    }
    
    /*
     * Free bytes on external storage.
     */
    public long GetStorageFreeSpaceBytes()
    {
    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()); 
    	stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath()); 
    	// Both factors are widened to long before multiplying so large volumes do not overflow
    	// int: 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000, above the int
    	// limit of 2,147,483,647.
    	return (long)stat.getBlockSize() * (long)stat.getFreeBlocks();   
    }
    
    
    /**
     * Pauses the downloader first. OK finishes the main activity; NO, Back or a tap outside wakes it again.
     * With flagForceExit true, the dialog cannot be cancelled and offers only OK.
     */
    private void OnExitMessage(String szMessage, boolean flagForceExit)
    {
    	final String message = szMessage;
    	// Created on the calling thread, the UI thread when called from onKeyUp, so the dialog is
    	// built on a later pass of the message loop rather than inside the key callback.
    	Handler handler = new Handler();
    	
    	if (downloader!=null)
    	{
    		// The pause happens before the dialog appears; only NO or a cancel call wakeUp, so
    		// after OK the task stays paused while the main activity finishes.
    		downloader.pause();
    	}
    	
    	if (flagForceExit==true)
    	{
    		final Activity activity = this;
    		
            handler.post(new Runnable() {
            public void run() {
					new AlertDialog.Builder(activity)
					.setTitle(APP_NAME)
	                .setMessage(message)
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	UE3JavaApp.UE3JavaAppActivity.finish();
	                    }
	                })
					.setCancelable(false)
					.show();
				}
			});
    	}
    	else {
    		final Activity activity = this;
    		
            // message
            handler.post(new Runnable() {
            public void run() {
					new AlertDialog.Builder(activity)
					.setTitle(APP_NAME)
	                .setMessage(message)
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
	                    	UE3JavaApp.UE3JavaAppActivity.finish();
	                    }
	                })
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	// resume the paused download
					    	if( downloader!= null)
							{
								downloader.wakeUp();
							}
	                    }
	                })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					    public void onCancel(DialogInterface dialog) 
					    {
					    	// Back or a tap outside resumes as NO does
					    	if( downloader!= null)
							{
								downloader.wakeUp();
							}
	                    }
	                })
					.show();
			}
			});
    	}
    	
    }
  
    private void moveToMainActivity() {
		Log.i(TAG, "java>> moveToMainActivity() UE3JavaApp.m_nActivityStep=["
				+ UE3JavaApp.m_nActivityStep + "] => STEP_DOWNLOAD_DONE]");
		// Step 13 marks the download as finished for UE3JavaApp; RESULT_OK and the intent naming
		// UE3JavaApp go back to whichever activity started this one for a result.
		UE3JavaApp.m_nActivityStep = 13;
		Intent i1 = new Intent(DownLoadActivity3.this, UE3JavaApp.class);
		DownLoadActivity3.this.setResult(Activity.RESULT_OK, i1);
		finish();
    }
    
    private final class HttpHandlerExtension extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		if ( downloader != null )
    		{
    			// Before every message, whatever its type, the downloader's server fields are
    			// copied into UE3JavaApp's static fields, so they remain available after this
    			// activity is gone.
    			Log.i(TAG,"Not Error >>>>> AUTH_SERVER=["+downloader.AUTH_SERVER+"] SERVICE_STATE=["+downloader.SERVICE_STATE+"]");
    			UE3JavaApp.AUTH_SERVER = downloader.AUTH_SERVER;
    			UE3JavaApp.SERVICE_STATE = downloader.SERVICE_STATE;
    		}
    		
    		switch ( msg.what ) {
    		case SBUtil.MSG_ID_DOWNLOAD_DONE:
    			{
		    		// Setting the flag before OnSaveData is what makes the saved value true;
		    		// moveToMainActivity then finishes only this activity.
		    		m_flagFullDownLoad = true;
		    		OnSaveData();
		    		
		    		moveToMainActivity();
		    		    			
    				break;
    			}
    		case SBUtil.MSG_ID_DOWNLOAD_CANCELLED:
				// Saves the current flag, still false unless a done message came first, then
				// closes the main app activity; the null check covers the case where that activity
				// was never set.
				OnSaveData();
				
				if (UE3JavaApp.UE3JavaAppActivity!=null)
				{
					UE3JavaApp.UE3JavaAppActivity.finish();
				}
    			break;
    		case SBUtil.MSG_ID_DOWNLOAD_FAILED:
				// Failure and lack of space skip OnSaveData and only close the main app activity.
				if (UE3JavaApp.UE3JavaAppActivity!=null)
				{
					UE3JavaApp.UE3JavaAppActivity.finish();
				}
    			break;
    		case SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE:
				if (UE3JavaApp.UE3JavaAppActivity!=null)
				{
					UE3JavaApp.UE3JavaAppActivity.finish();
				}
    			break;
    		}
    	}
    }

    
    protected void SaveCheckDownload(boolean bSet)
    {
        // Relies on _pref from onCreate; commit writes synchronously, and the field is updated too
        // so the in-memory copy matches the stored value.
        SharedPreferences.Editor editor	= _pref.edit();
        editor.putBoolean("isDownLoadCheck", bSet);
        editor.commit();
        isDownLoadCheck = bSet;
    }
   
    private void dlc_download3()
    {
		// If a task from an earlier instance still exists, no second one is started; an AsyncTask
		// instance can be executed only once.
		if ( downloader == null ) 
		{
			downloader = new DLCDownloaderWithoutUDW3(this, m_HttpHandlerExtension);
			downloader.SetTextViewInfo(m_DownLoadDisplay, m_DownLoadDisplay1);
			downloader.SetDisplayConfig(m_DownLoadPercent, m_DownLoadBar, m_lp);
			
			// From Honeycomb on, plain execute queues tasks on one shared serial executor, so the
			// thread pool executor keeps this task from waiting behind other AsyncTasks; the first
			// two arguments are literal strings.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			    //For versions bigger than HONEYCOMB
			    downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"textureFormat", "downloadUrl", Boolean.toString(m_isShippingMode)});
			} 
			else {
			    //For versions older than HONEYCOMB, defaults to the original execute command
			    downloader.execute(new String[] {"textureFormat", "downloadUrl", Boolean.toString(m_isShippingMode)});
			}
	    
		}
	}
    
    
    /**
     * In-memory copy of the stored prompt flag; onCreate loads it and SaveCheckDownload updates
     * it.
     */
    boolean isDownLoadCheck = false;
    
    /**
     * Reads its button labels from resources on every call and, unlike the two-argument overload,
     * does not pause the downloader.
     */
    private void OnExitMessage( String szTitle, String szMessage, boolean flagForceExit )  
	{
		final String message 			= szMessage;
		final String title 				= szTitle;   			
		Resources res 					= getResources();
		final String szOK               = res.getString(R.string.btn_ok);
		final String szNO               = res.getString(R.string.btn_no);
   			
		final Handler ExitHandler 		= new Handler();         
		if( flagForceExit )
		{
			// 확인창
			final Activity activity = this;
			ExitHandler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The positive slot carries the NO label and quits by setting step -100 and
				// finishing this activity; the negative slot carries the OK label, stores the
				// prompt flag and starts the download.
				builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(szNO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Logger.LogOut("app exit");
					UE3JavaApp.m_nActivityStep = -100;
					finish();
				}
					})
					.setNegativeButton(szOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						Logger.LogOut("SaveCheckDownload");
						SaveCheckDownload(true);
						dlc_download3();
					}
					})
				.setCancelable(false);
						
				AlertDialog alert = builder.create();
				// The message view is looked up only after show, because the dialog creates its
				// content views when it is shown.
				alert.show();  
				((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
				}
				});
		}else {	
			// message
			final Activity activity = this;
			ExitHandler.post(new Runnable() {
			public void run() {
				// In this variant the NO-labelled button has no listener and only dismisses the
				// dialog, while the OK-labelled one quits with step -100.
				new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(szNO, null)
				.setNegativeButton(szOK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					Logger.LogOut("app exit");
					UE3JavaApp.m_nActivityStep = -100;
					finish();
				}
						
					})
					.show();
				}
			});
		}
	}
    
    public void OnResizeViewContent()
	{
		// Scale factors are relative to 1280x760: on a 1920x1080 display the width rate is 1.5 and
		// the height rate about 1.42, so a view 400 px wide with a 100 px left margin becomes 600
		// wide with a 150 px margin.
		Display display = getWindowManager().getDefaultDisplay();
		int widthDisplay = display.getWidth();
		int heightDisplay = display.getHeight();	
		
		// scale relative to the 1280x760 layout
	   	float fWidthRate 	= display.getWidth() 	/ 1280.0F;
	   	float fHeightRate 	= display.getHeight() 	/ 760.0F;	   		
	   	
		// BackGround
		m_DownLoadBG = (ImageView)findViewById(R.id.downloadbg);
		if ( m_DownLoadBG != null )
		{
			// The cast requires the parent to supply MarginLayoutParams; the sizes and margins
			// from the layout file are scaled in place and then reapplied.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)m_DownLoadBG.getLayoutParams();
			lp.width = (int)(lp.width*fWidthRate);
			lp.height = (int)(lp.height*fHeightRate);
			
			lp.leftMargin = (int)(lp.leftMargin*fWidthRate);
			lp.topMargin = (int)(lp.topMargin*fHeightRate);
			
			m_DownLoadBG.setLayoutParams(lp);
		}
		
		// TEXT
		m_DownLoadDisplay = (TextView)findViewById(R.id.downloadtext);
		if ( m_DownLoadDisplay != null )
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)m_DownLoadDisplay.getLayoutParams();
			lp.width = (int)(lp.width*fWidthRate);
			lp.height = (int)(lp.height*fHeightRate);
			
			lp.leftMargin = (int)(lp.leftMargin*fWidthRate);
			lp.topMargin = (int)(lp.topMargin*fHeightRate);
			
			m_DownLoadDisplay.setLayoutParams(lp);
		}
		
		m_DownLoadDisplay1 = (TextView)findViewById(R.id.downloadtext1);
		if ( m_DownLoadDisplay1 != null )
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)m_DownLoadDisplay1.getLayoutParams();
			lp.width = (int)(lp.width*fWidthRate);
			lp.height = (int)(lp.height*fHeightRate);
			
			lp.leftMargin = (int)(lp.leftMargin*fWidthRate);
			lp.topMargin = (int)(lp.topMargin*fHeightRate);
			
			m_DownLoadDisplay1.setLayoutParams(lp);
		}
		
		// progress bar
		m_DownLoadBar = (ImageView)findViewById(R.id.downloadbar);
		if ( m_DownLoadBar != null )
		{
			// The bar and the percent text scale their bottom margin rather than the top one,
			// unlike the other views.
			m_lp = (ViewGroup.MarginLayoutParams)m_DownLoadBar.getLayoutParams();
					
			m_lp.width = (int)(m_lp.width*fWidthRate);
			m_lp.height = (int)(m_lp.height*fHeightRate);
					
			m_lp.leftMargin = (int)(m_lp.leftMargin*fWidthRate);
			m_lp.bottomMargin = (int)(m_lp.bottomMargin*fHeightRate);
					
			m_DownLoadBar.setLayoutParams(m_lp);
		}
				
		// 몇%
		m_DownLoadPercent = (TextView)findViewById(R.id.downloadpercent);
		if ( m_DownLoadPercent != null )
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)m_DownLoadPercent.getLayoutParams();
			lp.width = (int)(lp.width*fWidthRate);
			lp.height = (int)(lp.height*fHeightRate);
					
			lp.leftMargin = (int)(lp.leftMargin*fWidthRate);
			lp.bottomMargin = (int)(lp.bottomMargin*fHeightRate);
					
			m_DownLoadPercent.setLayoutParams(lp);
		}	
	}

}
