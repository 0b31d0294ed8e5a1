/*
 * Runs a background update pass that downloads a JSON manifest, picks the entries newer than the
 * locally saved file-set number, and then downloads and applies them in a fixed order: command
 * files, full OBB archives, partial OBB archives, full DLC archives, then partial DLC archives.
 * Downloads resume through HTTP Range requests, and zip archives are unpacked into local folders.
 * Progress reaches the UI through publishProgress pairs of step and percentage, which resize a bar
 * and rewrite two text views. Outcomes go to the parent Handler as message IDs. The worker thread
 * blocks on CountDownLatch objects while UI-thread dialogs wait for the user. Per-file versions
 * and the overall FileSetNo are kept in SharedPreferences, so finished items are skipped on the
 * next run.
 */
package com.dorrovex.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes three String parameters (texture format, manifest URL, shipping flag) and publishes
 * Integer progress pairs of step and percentage. Its Integer result is always 1; the real outcome
 * goes to the handler.
 */
public class DLCDownloaderWithUDW extends AsyncTask<String, Integer, Integer> {
	
	final String                   TAG								= "SB";
	
	private String                 APP_NAME                         = "";
	/**
	 * Used only as the display name while the manifest itself is being fetched.
	 */
	private String                 FILES_JSON                       = "UpdateInfo";
	/**
	 * A downloaded file is unpacked only when its lower-cased path ends with this extension, and
	 * the extension is also stripped from the display name.
	 */
	private String                 DLC_FILE_EXT                     = ".zip";
	private String                 DOWNLOAD_BASE_URL                = "";
	private String                 textureFormat                    = "etc";
	
	/**
	 * Filled by parseUpdateInfo with every manifest entry newer than the saved set;
	 * checkDownloadInfo then splits it into the five lists below.
	 */
	public List<FileInfo>          fileInfos                        = new ArrayList<FileInfo>();
	private List<FileInfo>         downloadList_full                = new ArrayList<FileInfo>();  // 풀 다운로드 해야 하는 URL
	private List<FileInfo>         downloadList_partial             = new ArrayList<FileInfo>();  // 부분 다운로드 해야 하는 URL
	private List<FileInfo>         downloadList_obbFull             = new ArrayList<FileInfo>();  // 풀 다운로드 해야 하는 OBB
	private List<FileInfo>         downloadList_obbPartial          = new ArrayList<FileInfo>();  // 부분 다운로드 해야 하는 OBB
	/**
	 * Holds entries whose opt is "cmd". Unlike the other four lists, checkDownloadInfo does not
	 * clear this one before refilling it.
	 */
	private List<FileInfo>         downloadList_cmdFiles            = new ArrayList<FileInfo>();
	
	/**
	 * Receives SBUtil MSG_ID_* codes for done, cancelled, failed and need-more-space.
	 */
	Handler                        m_ParentCallBackHandler;

	/**
	 * Set from the UI thread by pause/wakeUp and polled on the worker thread by checkPaused every
	 * 500 ms.
	 */
	private boolean                bPaused                          = false;
	private boolean                bDestroying                      = false;
	private int                    downloadedFiles                  = 0;        // 다운로드 완료된 파일 수.
	private boolean                isShippingMode                   = false;
	private boolean				   bSkipDLCDownload					= false;
	/**
	 * Set only by downloadEx on a network error or an empty response. patch uses it to choose
	 * between the failure dialog and a plain cancellation message.
	 */
	private boolean				   bDownloadFailed					= false;

	private Activity			   context;
	/**
	 * Refreshed by each CheckWifiStatus call and shown as [WiFi] or [NON-WiFi] on the first status
	 * line.
	 */
	private boolean				   bWifiEnabled						= false;
	/**
	 * Written by the dialog buttons on the UI thread and read by the worker after the latch
	 * releases.
	 */
	private boolean 			   bContinue						= false;

	/**
	 * These step codes are the first value of each publishProgress pair and choose the status text
	 * in onProgressUpdate.
	 */
	private int                    STEP_DOWNLOAD					= 1;		
	private int                    STEP_UNZIP						= 2;
	private int  	               STEP_DOWNLOAD_DONE				= 3;
	/**
	 * Shown on the second status line outside shipping mode; it is the file name without ".zip"
	 * and "DLC_", e.g. DLC_000123.zip gives 000123.
	 */
	private String		  	       curDLCName						= "";

	/**
	 * Localized strings loaded in onPreExecute; they stay empty if resources are unavailable.
	 */
	String						   dlc_downloading					= "";
	String						   dlc_download_done				= "";
	String						   dlc_unzipping					= "";
	String						   dlc_waitfor_seconds				= "";
	String						   dlc_percentage_info				= "";
	String						   dlc_download_failed				= "";

	/**
	 * Rendered as "[index/total]". The index counts every list entry visited, including skipped
	 * ones.
	 */
	int							   dlc_cur_index					= 0;
	int							   dlc_total_count					= 0;

	/**
	 * The saved number comes from the preference key FileSetNo (0 if absent), and the new number
	 * comes from the manifest. An entry is downloaded only when its numeric version exceeds the
	 * saved number.
	 */
	int						       _lSavedFileSetNo					= 0;
	int							   _lNewFileSetNo					= 0;
	/**
	 * Whole megabytes for the "[cur MB/total MB]" text. downloadEx sets them and clamps each to at
	 * least 1.
	 */
	private long                   lTotalFileSize					= 0;
	private long                   lCurrentDownloadSize				= 0;
	ImageView                      m_DownLoadBar;
	TextView                       m_DownLoadDisplay;
	TextView                       m_DownLoadPercent;
	TextView                       m_DownLoadDisplay1;
	/**
	 * m_nWidth is the bar width captured in SetDisplayConfig and treated as 100%; m_lp.width is
	 * rewritten on each progress update.
	 */
	ViewGroup.MarginLayoutParams   m_lp;
	int							   m_nWidth;
	

	/**
	 * The handler is used without null checks in callbacks and in patch, so it must be non-null.
	 */
	public DLCDownloaderWithUDW(Activity _context, Handler handler) {
		this.context = _context;		
		this.m_ParentCallBackHandler = handler;
	}

	/**
	 * Runs on the UI thread before doInBackground, so the strings are ready for the first progress
	 * update.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Resources res = context.getResources();
		if (res != null) {

			dlc_downloading = res.getString(R.string.dlc_downloading);
			dlc_download_done = res.getString(R.string.dlc_download_done);
			dlc_unzipping = res.getString(R.string.dlc_unzipping);
			dlc_download_failed = res.getString(R.string.dlc_download_failed);
			// Needs at least two elements; otherwise both the wait text and the percentage text
			// stay empty.
			String params[] = res.getStringArray(R.array.dlc_downloading_percentage_info);
			if(params.length>=2){
				dlc_waitfor_seconds = params[0];
				dlc_percentage_info = params[1];
			}

            // Looking the resource up by name means an app without dlc_skip_download gets
            // identifier 0, and the flag stays false.
            int checkExistence = res.getIdentifier("dlc_skip_download", "bool", context.getPackageName());
            if(checkExistence != 0)
                bSkipDLCDownload = res.getBoolean(checkExistence);
		}
	}

	/**
	 * Expects at least three parameters; fewer throws ArrayIndexOutOfBoundsException on the worker
	 * thread. The shipping flag is true only for the text "true", ignoring case.
	 */
	@Override
	protected Integer doInBackground(String... params) {		
		textureFormat      = params[0];
		DOWNLOAD_BASE_URL  = params[1];
		isShippingMode     = Boolean.parseBoolean(params[2]);
		bDestroying        = false;
		bDownloadFailed    = false;
		
		// Runs the whole check, download and unpack flow synchronously on this worker thread.
		patch();

		return 1;
	}

	// 백그라운드에서 처리되는 동안 publishProgress 메소드 호출에 대해 UI 스레드가 사후 처리 하게 됩니다
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is a STEP_* code and progress[1] is a percentage from 0 to 100.
		int step        = progress[0];
		int percentage  = progress[1];
		// Produces text such as " [12MB/40MB]" from the values downloadEx keeps updated.
		String strDownloadSizeInfo = " [" + lCurrentDownloadSize + "MB/" + lTotalFileSize + "MB]";
		String strCurrentFileInfo = " [" + dlc_cur_index + "/" + dlc_total_count + "]";
	
		String line2 = "";
		// During downloads the second line shows sizes; otherwise it shows the wait text, with the
		// current file name outside shipping mode.
		if ( step == STEP_DOWNLOAD) {
			line2 = dlc_waitfor_seconds + strDownloadSizeInfo;
		} else 	if (isShippingMode == true) {
			line2 = dlc_waitfor_seconds;
		} else {
			line2 = dlc_waitfor_seconds + " (" + curDLCName + ")";
		}
		
		String line1 = "";
		if (step == STEP_DOWNLOAD) {
			String strWifiMode = "";
			if (bWifiEnabled == true)
				strWifiMode = " [WiFi]";
			else 
				strWifiMode = " [NON-WiFi]";
				
			if (isShippingMode == true) {
				line1 = dlc_downloading + strCurrentFileInfo + strWifiMode;
			} else {
				// Outside shipping mode the saved and new set numbers are appended, e.g. "[3/7]
				// [1200]->[1300] [WiFi]".
				line1 = dlc_downloading + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]" + strWifiMode;
			}														

			SetDownloadStatusText(line1, line2);
		} else if (step == STEP_UNZIP) {
  			if (isShippingMode == true) {
  				line1 = dlc_unzipping + strCurrentFileInfo;					  			
  			} else {
  				line1 = dlc_unzipping + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]";				
  			}											
  			SetDownloadStatusText(line1, line2);
		} else if (step == STEP_DOWNLOAD_DONE)  {
			SetDownloadStatusText(dlc_download_done, "");
		}

		// The bar scales linearly: with m_nWidth 400 and 25 percent, the width becomes 400*25/100
		// = 100.
		if (m_DownLoadBar != null && m_lp != null && m_DownLoadPercent != null) {
			m_lp.width = (m_nWidth * percentage) / 100;
			m_DownLoadBar.setLayoutParams(m_lp);
			m_DownLoadPercent.setText("" + percentage + "%");
		}		
	}

	// 백그라운드 작업이 완료된 후, UI 작업을 위해 호출되게 된다.
	// 매개 변수는 AsyncTask 의 실행결과 리턴 값이다.
	@Override
	protected void onPostExecute(Integer result) {
		// Runs whenever doInBackground returns without cancellation, so DONE arrives after any
		// CANCELLED, FAILED or NEED_MORE_SPACE message that patch has already sent.
		Log.i(TAG, "onPostExecute : result=[" + result + "]");
		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_DONE);
	}

	// Task가 취소될 때 (cancel() 메소드) 호출된다.
	// onPostExecute()가 호출되지 않고 onCancelled()가 호출된다.
	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute after cancel(), for example from onDestroy.
		Log.i(TAG, "onCancelled : context=[" + context + "]");
		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
	}
	
    public void wakeUp() {
    	Log.w(TAG, " bPaused=[" + bPaused + "]");
    	bPaused = false;
    }

    public void pause() {
    	bPaused = true;
    }

    /**
     * Blocks the worker while paused, polling every 500 ms. It returns false only if the task is
     * cancelled during the wait. An interrupt from cancel(true) is caught, ends the wait and
     * returns true, so callers must still check isCancelled.
     */
    private boolean checkPaused() {
		if (bPaused == true) {
			try {
				while (bPaused == true) {
					Log.e(TAG, "waiting for bPaused...");
					Thread.sleep(500);
					if (isCancelled() == true) {
						Log.e(TAG, "CANCEL detected...");
						return false;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Log.e(TAG, "unlocked bPaused...");
		}		    	
		return true;
    }

	/**
	 * The lifecycle hooks are meant to be forwarded from the hosting Activity: pause on onPause
	 * and onStop, resume on onResume.
	 */
	public void onResume() {
		wakeUp();
	}

	public void onPause() {				
		pause();			
	}

	public void onStop() {
		pause();
	}

	/**
	 * cancel(true) interrupts the worker, which ends sleeps and latch waits; the loops then notice
	 * isCancelled.
	 */
	public void onDestroy()
	{
		bDestroying = true;
		this.cancel(true);
	}	
	
	public void SetTextViewInfo(TextView display, TextView display1) {
		m_DownLoadDisplay  = display;
		m_DownLoadDisplay1 = display1;
	}

	/**
	 * pLp must be non-null; its width at this moment becomes the 100% width of the bar.
	 */
	public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pLp)	{
		m_DownLoadPercent = pDownLoadPercent;
		m_DownLoadBar = pDownLoadBar;
		m_lp = pLp;
		m_nWidth = m_lp.width;
	}

	/**
	 * Either view may be null and is then skipped, so the task can run with no status text.
	 */
	private void SetDownloadStatusText(String szDisplay, String szDisplay1) {
		if (m_DownLoadDisplay != null) {
			m_DownLoadDisplay.setText(szDisplay);
		}  
		
		if (m_DownLoadDisplay1 != null) {
			m_DownLoadDisplay1.setText(szDisplay1);
		}
	}	
	
	private void debugPrint_SharedPreferenceAll() {
		SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData",Context.MODE_PRIVATE);
		Map<String, ?> keys = sp.getAll();
		for(Map.Entry<String, ?> entry : keys.entrySet()) {
			Log.d("SharedPreferences", entry.getKey() + " : " + entry.getValue().toString());
		}
	}
	
	/**
	 * Uses the per-type NetworkInfo query and returns true only when a WiFi network exists and is
	 * connected.
	 */
	private boolean isEnabledWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Must run on the worker thread. Without WiFi it shows a non-cancelable dialog on the UI
     * thread and blocks on the latch until a button is pressed. Called on the UI thread it would
     * block the thread that has to handle the click.
     */
    private boolean CheckWifiStatus()
    {
    	final CountDownLatch signal = new CountDownLatch(1);
		bWifiEnabled = isEnabledWifiConnection(context);
		if (bWifiEnabled == false)
		{
			context.runOnUiThread(new Runnable(){
				       public void run() {

					       AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					       alert_confirm.setMessage(context.getString(R.string.wifi_disabled)).setCancelable(false).setPositiveButton(context.getString(R.string.dlc_download_continue),
						       new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int which) {
								       // 'YES'
								       Log.e("SB", "OK");
								       bContinue = true;
								       signal.countDown();
							       }
					       }).setNegativeButton(context.getString(R.string.dlc_download_stop),
						       new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int which) {
								       // 'No'
								       Log.e("SB", "No");
								       bContinue = false;
								       signal.countDown();
							       }
					       });
					       AlertDialog alert = alert_confirm.create();
					       alert.show();
				       }
				   });

		    try {
				// If interrupted, bContinue keeps whatever value it had before, and that value is
				// returned.
				signal.await();
		    } catch (InterruptedException e) {
		    	Log.e(TAG, e.toString());
		    }
		}
		else
		{
			bContinue = true;
		}

		return bContinue;
    }
    
    /**
     * Measures the external storage root even in shipping mode, where files are unpacked under the
     * app's internal files folder.
     */
    @SuppressWarnings("deprecation")
	public long GetStorageFreeSpaceBytes() {
        //get use available space
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        stat.restat(path.getAbsolutePath());
        // The values are cast to long before multiplying: 4096-byte blocks times one million
        // blocks would exceed the int range.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getFreeBlocks();
        Log.i(TAG, " - bytesAvailable: " + bytesAvailable);
        return bytesAvailable;
    }    
    
    /**
     * Chooses the largest unit that is at least 1, e.g. 1610612736 gives "1.50 GB", 3145728 gives
     * "3.00 MB", and 512 gives "512.00 bytes".
     */
    private String memoryFormatter(long totalDownloadSize) {
    	long MB = 1048576L;
		long GB = 1048576L*1024L;
		double bytes = 1.0D * totalDownloadSize;   
		double megabytes = bytes / MB; 
		double gigabytes = bytes / GB;
		
		String formatted = "";
		if (gigabytes >= 1.0D)
			formatted = String.format("%.2f GB", gigabytes);
		else if (megabytes >= 1.0D)
			formatted = String.format("%.2f MB", megabytes);
		else
			formatted = String.format("%.2f bytes", bytes);
		
		return formatted;
	}
    
    private boolean checkFreeSpace(final long totalDownloadSize) {
		boolean bResult = true;
		final  CountDownLatch signal2 = new CountDownLatch(1);	
			 
		long lLocalFreeSpace = GetStorageFreeSpaceBytes();
		Log.i(TAG, "lDownloadFileSize:" + totalDownloadSize+ " lLocalFreeSpace:" + lLocalFreeSpace);
				
		if (totalDownloadSize > lLocalFreeSpace) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					String szTemp = "{%SIZE%}  이상의 내장 메모리 \n공간을 확보해주세요.";
					String szMessage = "설치 공간이 부족합니다...\n" + szTemp.replace("{%SIZE%}", memoryFormatter(totalDownloadSize));
										
					new AlertDialog.Builder(context)
					.setTitle("블레이드")
					.setMessage(szMessage)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE);
							signal2.countDown();
						}
					})
					.setCancelable(false).show();
				}
			});			
	
			try {
				signal2.await();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
				
			bResult = false;
		}
		
	    return bResult;
	}
    
	// 메세지 출력 후 종료한다.
	private void AlertAndExit(final String szMessage) {
		final CountDownLatch signal2 = new CountDownLatch(1);	
		
		context.runOnUiThread(new Runnable(){
			public void run() {
				new AlertDialog.Builder(context)
					.setTitle("블레이드")
					.setMessage(szMessage)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {						   
					   public void onClick(DialogInterface dialog, int which) {						   
						   m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_FAILED);
						   signal2.countDown();
					   }						   
					})
					.setCancelable(false).show();							
				}
			});			
	
		try {
				signal2.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
	}	
	
    // 다운로드 URL
    String getDownloadUrl() {
    	return DOWNLOAD_BASE_URL;
    }
    
	// PC Version의 RootPath 에 해당하는 경로지정
	String getLocalFolder() {	
		return isShippingMode == false ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/" : context.getFilesDir().getPath() + "/Blade/";
	}
	
	/**
	 * Temporary archives always go to external storage, whatever the mode.
	 */
	String getDownloadFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/Download/";
	}	
	
	// PC Version의 DLC 에 해당하는 경로지정
	String getLocalDlcFolder() {
		return isShippingMode == false ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/DLC/" : context.getFilesDir().getPath() + "/Blade/DLC/";
	}

	// PC Version의 OBB 에 해당하는 경로지정
	String getLocalObbFolder() {	
		return isShippingMode == false ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/" : context.getFilesDir().getPath() + "/Blade/";
	}
	
	// 폴더생성 : 계층형
	void createFolderRecursively(File _dir) {
		if (_dir.exists() == false) {
			_dir.mkdirs();   // _mkdirs() : 계증형으로 폴더 생성.
		}		
		else {
			Log.i(TAG, "Folder is exist : " + _dir.getPath());
		}
	}
		
	// UpdateInfo 분석 후 리스트에 따라 파일들을 다운로드 한다.
	void patch() {

		//-----------------------------------------------------------
		// 초기화
		//-----------------------------------------------------------
		downloadedFiles = 0;  // 다운로드된 파일들 초기화
		File dlcDir = new File(getLocalDlcFolder());
		createFolderRecursively(dlcDir);
		
		//-----------------------------------------------------------
		// UpdateInfo 를 분석한다.
		//-----------------------------------------------------------
		String url = getDownloadUrl();
		String jsonData = downloadJsonFromUrl(url);
		// downloadJsonFromUrl signals failure with the string "-1"; in that case nothing is
		// downloaded and no handler message is sent from here.
		if(jsonData.compareToIgnoreCase("-1") == 0){
			Log.e(TAG, "downloadJsonFromUrl() failed. url : " + url);
		} else {
			long totalDownloadSize = parseUpdateInfo(jsonData);
			if(checkFreeSpace(totalDownloadSize) == false){
				return;   // OS 설치 공간이 부족한 경우에는 // 메세지 출력후 DLC Download 를 수행하지 않고 종료한다.
			}
			else {
				//-----------------------------------------------------------
				// 풀 다운로드 해야 하는 항목 / 부분 다운로드 해야 하는 항목에 대해 검증
				//-----------------------------------------------------------
				checkDownloadInfo();
				
				// The total counts every entry in all five lists, including any the version check
				// later skips.
				dlc_total_count = downloadList_cmdFiles.size() + downloadList_obbFull.size() + downloadList_obbPartial.size() + downloadList_partial.size() + downloadList_full.size();				
				boolean bContinue = true;
				// The WiFi prompt appears up front only if there is something to fetch; with an
				// empty plan it goes straight to saving FileSetNo.
				if(dlc_total_count > 0) {
					publishProgress(STEP_DOWNLOAD, 0);				
					bContinue = CheckWifiStatus();
				}
				
				// This local bContinue shadows the field of the same name.
				if(bContinue == false) {
					m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);				
					return;
				}
				else {			
					Log.i(TAG, "downloadList_cmdFiles.size=[" + downloadList_cmdFiles.size()  + "]");
					Log.i(TAG, "downloadList_obb.size=[" + downloadList_obbFull.size()  + "]");
					Log.i(TAG, "downloadList_obbPartial.size=[" + downloadList_obbPartial.size()  + "]");
					Log.i(TAG, "downloadList_full.size=[" + downloadList_full.size()  + "]");
					Log.i(TAG, "downloadList_partial.size=[" + downloadList_partial.size()  + "]");
					
					SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData",Context.MODE_PRIVATE);
					// Start time used at the end to decide whether to hold the "done" screen
					// briefly.
					long lCheckTime = System.currentTimeMillis();
					
					bPaused     = false;
					dlc_cur_index = 0;
					
					// 0. bSkipDLCDownload == true 이면 우선 다운로드를 처리 하지 않는다.
					boolean bSuccessed = true;
					// When the resource flag skips downloads, all phases are bypassed but
					// FileSetNo is still saved, so these entries are not listed again.
					if (bSkipDLCDownload == false) {		
						//-----------------------------------------------------------
						// 0.1. 응용프로그램 삭제 명령
						//-----------------------------------------------------------
						for (FileInfo fi : downloadList_cmdFiles) {
							dlc_cur_index++;
							// This repeats parseUpdateInfo's filter against the same saved number,
							// so any entry that reached the list passes; the version is known to
							// be numeric because parsing it there succeeded.
							if(_lSavedFileSetNo < Integer.valueOf(fi.version)) {
								bSuccessed = downloadAndProcessCmdFile(fi);
								if(isCancelled() == true || bSuccessed == false) {
									break;
								}
								else {
									//------------------------------------------------------
									// 다운로드 완료 후, DLC 파일명과 버전 값을 Preference 에 저장한다.
									//------------------------------------------------------
									SharedPreferences.Editor edit = sp.edit();
									// Stores the version under the file name; on later runs
									// checkDownloadInfo leaves out entries whose stored version
									// matches, even if the FileSetNo save never happened.
									edit.putString(fi.dlcname, fi.version);
									edit.commit();
								}
							}
							// WiFi is checked again after every entry, so losing WiFi mid-run
							// brings the dialog back; choosing stop ends the run without saving
							// FileSetNo.
							if(CheckWifiStatus() == false) {
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
								return;
							}
						}											
						
						// bDownloadFailed is set only by downloadEx, so an unzip or command-file
						// failure, like a user cancel, ends with MSG_ID_DOWNLOAD_CANCELLED rather
						// than the failure dialog.
						if (bSuccessed == false || isCancelled() == true) {
							if(bDownloadFailed)
								AlertAndExit(dlc_download_failed);
							else
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							
							return;
						}
						
						//-----------------------------------------------------------
						// 0.2. OBB FULL 유형 다운로드
						//-----------------------------------------------------------					
						for (FileInfo fi : downloadList_obbFull) {
							dlc_cur_index++;
							if(_lSavedFileSetNo < Integer.valueOf(fi.version)) {
								bSuccessed = downloadObbFile(fi);
								if(isCancelled() == true || bSuccessed == false) {
									break;
								}
								else {
									//------------------------------------------------------
									// 다운로드 완료 후, DLC 파일명과 버전 값을 Preference 에 저장한다.
									//------------------------------------------------------
									SharedPreferences.Editor edit = sp.edit();
									edit.putString(fi.dlcname, fi.version);
									edit.commit();
								}
							}
							if(CheckWifiStatus() == false) {
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
								return;
							}
						}						
						
						if (bSuccessed == false || isCancelled() == true) {
							if(bDownloadFailed)
								AlertAndExit(dlc_download_failed);
							else
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							
							return;
						}

						//-----------------------------------------------------------
						// 0.3. OBB 점진 유형 다운로드
						//-----------------------------------------------------------						
						{
							// Entries with opt "obb_1" go to the same OBB folder, but existing
							// folders are kept and files are overwritten one by one.
							for (FileInfo fi : downloadList_obbPartial) {
								dlc_cur_index++;
								if(_lSavedFileSetNo < Integer.valueOf(fi.version)) {
									bSuccessed = downloadObbFile(fi);
									if(isCancelled() == true || bSuccessed == false) {
										break;
									}
									else {
										//------------------------------------------------------
										// 다운로드 완료 후, DLC 파일명과 버전 값을 Preference 에 저장한다.
										//------------------------------------------------------
										SharedPreferences.Editor edit = sp.edit();
										edit.putString(fi.dlcname, fi.version);
										edit.commit();
									}
								}
								if(CheckWifiStatus() == false) {
									m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
									return;
								}
							}				

							if (bSuccessed == false || isCancelled() == true) {
								if(bDownloadFailed)
									AlertAndExit(dlc_download_failed);
								else
									m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);

								return;
							}				
						}		

						//-----------------------------------------------------------
						// 0.4. DLC FULL 유형 다운로드
						//-----------------------------------------------------------							
						for (FileInfo fi : downloadList_full) {
							dlc_cur_index++;
							if(_lSavedFileSetNo < Integer.valueOf(fi.version)) {						
								bSuccessed = downloadDLCFile(fi);
								if(isCancelled() == true || bSuccessed == false) {
									break;
								}
								else {
									//------------------------------------------------------
									// 다운로드 완료 후, DLC 파일명과 버전 값을 Preference 에 저장한다.
									//------------------------------------------------------
									SharedPreferences.Editor edit = sp.edit();
									edit.putString(fi.dlcname, fi.version);
									edit.commit();
								}
							}
							if(CheckWifiStatus() == false) {
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
								return;
							}
						}				

						if (bSuccessed == false || isCancelled() == true) {
							if(bDownloadFailed)
								AlertAndExit(dlc_download_failed);
							else
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);

							return;
						}				
											
						//-----------------------------------------------------------
						// 0.5. DLC 점진 유형 다운로드
						//-----------------------------------------------------------						
						for (FileInfo fi : downloadList_partial) {
							dlc_cur_index++;
							if(_lSavedFileSetNo < Integer.valueOf(fi.version)) {
								bSuccessed = downloadDLCFile(fi);
								if(isCancelled() == true || bSuccessed == false) {
									break;
								}
								else {
									//------------------------------------------------------
									// 다운로드 완료 후, DLC 파일명과 버전 값을 Preference 에 저장한다.
									//------------------------------------------------------
									SharedPreferences.Editor edit = sp.edit();								
									edit.putString(fi.dlcname, fi.version);
									edit.commit();
								}
							}
							if(CheckWifiStatus() == false) {
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
								return;
							}
						}				

						if (bSuccessed == false || isCancelled() == true) {
							if(bDownloadFailed)
								AlertAndExit(dlc_download_failed);
							else						
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							
							return;
						}
					}
					
					
					// Reached only if every phase succeeded or was skipped. The new set number is
					// saved, so the next manifest lists only entries above it.
					SharedPreferences.Editor edit = sp.edit();				
					edit.putInt("FileSetNo", _lNewFileSetNo);
					edit.commit();
			
					// A run under one second means nothing was downloaded, so the done text is
					// shown for two seconds before the task finishes.
					if((System.currentTimeMillis() - lCheckTime)<1000) {
						publishProgress(STEP_DOWNLOAD_DONE, 100);  // 다운로드 완료 취지
						try {
							Thread.sleep(2000);
						} catch(InterruptedException ex) {
						}
					}
				}
			}
		}		
	}
	
	// 네트워크 URL로부터 Json을 다운로드 한다.
	// 실패 시, "-1" 을 리턴하도록 한다.
	String downloadJsonFromUrl(String szUrl) {
		StringBuilder html = new StringBuilder();
		curDLCName = FILES_JSON;
		try {
			URL url = new URL(szUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			conn.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try {
				while (true) {
					String line = br.readLine();
					if (line == null)
						break;
					html.append(line);
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "error : " + e.toString());
			return "-1";
		}

		String szResult = html.toString();
		szResult.trim();

		return szResult;  // json data
	}
	
    long parseUpdateInfo(String page) {
		long totalDownloadSize = 0; 
		try {
			JSONObject json = new JSONObject(page);			
			JSONObject ftt  = json.getJSONObject("FTT");
			_lNewFileSetNo  = Integer.valueOf(ftt.getString("@FileSetNo"));
			
			SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData",Context.MODE_PRIVATE);
			_lSavedFileSetNo = sp.getInt("FileSetNo", 0);
			
            JSONArray dlclist = ftt.getJSONArray("Update"); // [json 배열] 업데이트 파일정보

			if (dlclist != null) {
				for (int i = 0; i < dlclist.length(); i++) {
					JSONObject dlc = dlclist.getJSONObject(i);                               // [json 객체]
					if (dlc != null) {
						String fileName       = dlc.getString("@FileName");                  // 다운로드 파일명
						String fileSize       = dlc.getString("@FileSize");                  // 다운로드 파일 바이트크기
						String fileVersion    = dlc.getString("@FileVersion");               // 바이너리 버전, 다운로드 구분 코드 (ex: 904010)
						String targetFilePath = dlc.getString("@TargetFilePath");            // 다운로드 경로
						String opt            = dlc.getString("@Opt");						 // 다운로드 유형		
						
						// With a saved set of 100, entries with versions 90 and 120 give only the
						// 120 entry, and only its @FileSize counts toward the total.
						if (_lSavedFileSetNo < Integer.valueOf(fileVersion)) {
							fileInfos.add(new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt));
							totalDownloadSize += (long)Long.parseLong(fileSize);
						}
					}
				}									
			}
		} catch(Exception ex) {
			// A missing key or a non-numeric number stops the loop. Entries added before the error
			// stay in fileInfos, and the returned total covers just them.
			Log.e(TAG, "parseUpdateInfo : Error - " + ex.toString());
			// an incomplete list must not be recorded as installed
			_lNewFileSetNo = context.getSharedPreferences("SoulBladeLocalData",Context.MODE_PRIVATE).getInt("FileSetNo", 0);
		}
		
		return totalDownloadSize;
	}
	
	// SharedPreferences 로 부터 버전 정보를 읽어와서
	// parseUpdateInfo에 의해 저장된 다운로드 해야할 리스트를 재검증한다.
	void checkDownloadInfo() {
		try {
			downloadList_obbFull.clear();
			downloadList_obbPartial.clear();
			downloadList_full.clear();
			downloadList_partial.clear();
			
			SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData",Context.MODE_PRIVATE);
			for(FileInfo fi : fileInfos) {
				String fileVersion = sp.getString(fi.dlcname, "");				
				if (fileVersion != "" && fi.version.compareToIgnoreCase(fileVersion) == 0) 
				{
					// 파일이 이미 저장되어 있고 버전이 매칭되는 경우에는 download 리스트에 추가하지 않음
				}
				else {					
					if(fi.opt.compareToIgnoreCase("obb") == 0) {
						downloadList_obbFull.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt));
					} else if(fi.opt.compareToIgnoreCase("obb_1") == 0){
						downloadList_obbPartial.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt));
					} else if(fi.opt.compareToIgnoreCase("cmd") == 0) {											
							downloadList_cmdFiles.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt));
					} else {
						if(fi.opt.compareToIgnoreCase("0") == 0) {  // 0 : "모두 동의 후 다운로드"
							downloadList_full.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt));
						} else {
							downloadList_partial.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt));
						} 
					}
				}
			}
		}  catch(Exception ex) {
		}
	}
			
	public boolean downloadAndProcessCmdFile(FileInfo fi) {
		File destTempFile = new File(getDownloadFolder() + fi.dlcname);
		String srcUrl = fi.cdnurl;

		boolean bDownloadSuccessed = true;
		if(destTempFile.exists())
			destTempFile.delete();
		
		createFolderRecursively(destTempFile.getParentFile());
		
		bDownloadSuccessed = downloadEx(srcUrl, destTempFile);		

		Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");
		if (bDownloadSuccessed == true) {
			//-----------------------------------------------------------------------------------------------------
			// 다운로드가 완료됬으면, 파일에 기록된 명령을 수행한다.
			//-----------------------------------------------------------------------------------------------------
			try {
				BufferedReader br = new BufferedReader(new FileReader(destTempFile));
                for ( ; ; ) 
				{
					String line = br.readLine();
					if (line == null)
						break;
					Log.d(TAG, "line : " + line);
					if(line.startsWith(";") || line.startsWith("#") || line.isEmpty()) continue;
					// Splitting on single spaces means only the first two tokens count, so a path
					// containing a space is cut at the space.
					String params[] = line.split(" ");
					if(params.length >= 2)
					{
						// A prefix match, so any first token beginning with "@d" counts as a
						// folder delete.
						if(params[0].startsWith("@d"))
						{
							// Delete folder.
							String dir = resolveInsideFolder(getLocalFolder(), params[1]).getPath();
							
							deleteFiles(dir);
							
							File file = new File(dir);
							// Removing the directory succeeds only because deleteFiles has just
							// emptied it.
							if(file.isDirectory())
								file.delete();
						}
						else if(params[0].startsWith("@f"))
						{
							// Delete file.
							String path = resolveInsideFolder(getLocalFolder(), params[1]).getPath();
							File file = new File(path);
							file.delete();
						}
						else
						{
							Log.d(TAG, "cmd : " + line);
						}
					}
				}
				br.close();
				
				downloadedFiles += 1;
			} catch(IOException ex) {
				bDownloadSuccessed = false;				
			} finally {
				// 사용 완료된 파일을 삭제함으로써 Cmd로 설정된 파일들은 항상 재-다운로드받게 됨.
				destTempFile.delete();	
			}			
		}

		return bDownloadSuccessed;
	}
	
	/**
	 * A temporary file whose length equals the manifest size is reused without a network call. A
	 * shorter one is passed to downloadEx, which resumes from its current length.
	 */
	public boolean downloadObbFile(FileInfo fi) {
		File destTempFile = new File(getDownloadFolder() + fi.dlcname);
		String srcUrl = fi.cdnurl;
		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

		//-----------------------------------------------------------------------------------------------------
		// 다운로드 (다운로드된 파일은 destTempFile 에 저장된다.)
		//-----------------------------------------------------------------------------------------------------
		boolean bDownloadSuccessed = false;
		if(destTempFile.exists()) {
			long lSize = destTempFile.length();

			if(Long.valueOf(fi.fileSize) == lSize) {
				bDownloadSuccessed = true;
			}
		}

		if(bDownloadSuccessed == false) {			
			createFolderRecursively(destTempFile.getParentFile());
			
			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
		}

		Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");

		if (bDownloadSuccessed == true) {
			String fromPath = destTempFile.getPath().toLowerCase();
			
			if (bDownloadSuccessed == true && fromPath.endsWith(DLC_FILE_EXT)) {
				//------------------------------------------------------------------------------------------------
				// 다운로드된 파일의 압축을 해제한다.
				//    1. *.Zip 파일에 대해서 여기서 압축을 해제한다.
				//------------------------------------------------------------------------------------------------
				String toDir        = getLocalObbFolder();

				// Folders are cleared only for opt "obb", so "obb_1" archives overlay the existing
				// files.
				if (unpackZip(toDir, destTempFile.getPath(), fi.opt.compareToIgnoreCase("obb") == 0) == false) {
					//------------------------------------------------------------------------------------
					// 압축 해제 실패 => 에러처리 종료
					//------------------------------------------------------------------------------------
					bDownloadSuccessed = false;
					Log.e(TAG, "unzip failed : " + fromPath);
				}
			}
			// After a cancel the temporary file is kept, so the next run can resume or reuse it.
			if (isCancelled() == false) {
				destTempFile.delete();
			}

			// Counts the entry as handled even when unpacking failed.
			downloadedFiles += 1;
		}		
		return bDownloadSuccessed; 
	}
	
	/**
	 * Same flow as downloadObbFile, but it unpacks into the DLC folder and clears folders only for
	 * opt "0".
	 */
	public boolean downloadDLCFile(FileInfo fi) {
		File destTempFile = new File(getDownloadFolder() + fi.dlcname);
		String srcUrl = fi.cdnurl;
		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

		//-----------------------------------------------------------------------------------------------------
		// 다운로드 (다운로드된 파일은 destTempFile 에 저장된다.)
		//-----------------------------------------------------------------------------------------------------
		boolean bDownloadSuccessed = false;		
		if(destTempFile.exists()) {
			long lSize = destTempFile.length();
			
			if(Long.valueOf(fi.fileSize) == lSize) {
				bDownloadSuccessed = true;
			}
		}		
		createFolderRecursively(destTempFile.getParentFile());
		if(bDownloadSuccessed == false)
			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);

		Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");

		if (bDownloadSuccessed == true) {
			String fromPath = destTempFile.getPath().toLowerCase();
			
			if (bDownloadSuccessed == true && fromPath.endsWith(DLC_FILE_EXT)) {
				//------------------------------------------------------------------------------------------------
				// 다운로드된 파일의 압축을 해제한다.
				//    1. *.Zip 파일에 대해서 여기서 압축을 해제한다.
				//------------------------------------------------------------------------------------------------
				String toDir        = getLocalDlcFolder();

				if (unpackZip(toDir, destTempFile.getPath(), fi.opt.compareToIgnoreCase("0") == 0) == false) {
					//------------------------------------------------------------------------------------
					// 압축 해제 실패 => 에러처리 종료
					//------------------------------------------------------------------------------------
					bDownloadSuccessed = false;
					Log.e(TAG, "unzip failed : " + fromPath);
				}
			}
			if (isCancelled() == false) {
				destTempFile.delete();
			}
			
			downloadedFiles += 1;
		}		
		return bDownloadSuccessed; 
	}
	
	/**
	 * Appends to downloadFile, resuming from its current length with a "Range: bytes=N-" header.
	 * It returns true only when the response body has been read to the end without cancellation;
	 * network errors and empty bodies also set bDownloadFailed.
	 */
	public boolean downloadEx(String downloadUrl, File downloadFile) {
	    Log.i("downloadEx", "downloadFile: " + downloadFile);
		InputStream input = null;
		RandomAccessFile output = null;

		try {
			if(downloadFile.exists() == false)
	        	downloadFile.createNewFile();

	        output = new RandomAccessFile(downloadFile.getAbsolutePath(), "rw");
	        long fileSize = output.length();
        	// Positioning at the end means new bytes continue the partial file instead of
        	// overwriting it.
        	output.seek(fileSize);  /* Seek to the end of file */
    		
			publishProgress(STEP_DOWNLOAD, 0);

			URL url = new URL(downloadUrl);
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");  //Resume position
			conn.setConnectTimeout(2000);
		   conn.setReadTimeout(2000);
			conn.connect();
			// The cast to HttpURLConnection is evaluated only when resuming. A 200 instead of 206
			// means the server sent the whole file, so the local copy is truncated and restarted
			// from zero.
			if(fileSize > 0 && ((HttpURLConnection)conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
				// the range was ignored and the whole file comes again
				fileSize = 0;
				output.setLength(0);
			}
			
			// A length of -1 (unknown) or 0 takes the failure branch below. Otherwise, for
			// example, 10 MB already on disk and 30 MB remaining give a 40 MB total.
			int nRemainDataSize = conn.getContentLength();  	//filesize - Resume position
			double lengthOfFile = (int)fileSize + nRemainDataSize; //Total filesize
			Log.i("downloadEx", "nRemainDataSize:" + nRemainDataSize + " CurFileSize:" + fileSize + " totalfilesize:" + lengthOfFile);
			
		    // Integer division rounds down to whole megabytes, e.g. 500 KB gives 0, which is then
		    // shown as 1.
		    lTotalFileSize = (long)(nRemainDataSize + fileSize) / (1024 * 1024);
		    if(lTotalFileSize < 1) lTotalFileSize = 1;
		    lCurrentDownloadSize = (long)fileSize / (1024 * 1024);
		    if(lCurrentDownloadSize < 1) lCurrentDownloadSize = 1;
		    
			if(nRemainDataSize > 0)
			{
				byte data[] = new byte[1024 * 32];
				input = conn.getInputStream();
				int curValue = 0;
				int count = 0;
				double currentDownSize = fileSize;
				int nCount = 0;
				while((count = input.read(data)) != -1) 
				{				    
					currentDownSize += count;
					// With 10 MB of 40 MB received the value is 25. Progress is published and
					// pause is checked only when the whole percentage changes, so there are about
					// 100 updates per file.
					int percentage = (int)((currentDownSize / lengthOfFile) * 100);
					
					if(curValue != percentage) {
						lCurrentDownloadSize = (long)(currentDownSize / (1024.*1024.));
					    if(lCurrentDownloadSize < 1) lCurrentDownloadSize = 1;
					    
						curValue = percentage;					
						publishProgress(STEP_DOWNLOAD, curValue);
						Log.i(TAG, "downloading... percentage=[" + curValue + "]");
						// Breaking here skips writing the current chunk; the cancellation check
						// after the loop then returns false.
						if(checkPaused() == false)
							break;
					}
					output.write(data, 0, count);
					nCount++;
					if(isCancelled() == true) {
						break;
					}
				}
				
				if (input  != null) input.close();
				if (output != null) output.close();	
				data = null;
				// A cancel returns false without setting bDownloadFailed, so patch reports a
				// cancellation, and the partial bytes stay on disk for a later resume.
				if(isCancelled() == true) {
					return false;
				}

				publishProgress(STEP_DOWNLOAD, 100);
				return true;  // download successed.
			}
			else
			{
				publishProgress(STEP_DOWNLOAD, 100);
				bDownloadFailed = true;
				return false;
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			bDownloadFailed = true;
		} 
		finally {
			try { if (input != null) input.close(); } catch (IOException ex) {}
			try { if (output != null) output.close(); } catch (IOException ex) {}
		}
		return false;
	}
	
	// 파일 내용을 한 줄씩 로그로 출력한다.
	public void catDownloadedInfos(String filepath) {
        try{
        	FileInputStream  fs = new FileInputStream(filepath);
        	BufferedReader   br = new BufferedReader(new InputStreamReader(fs ,Charset.forName("utf-8")));

			int i=0;			
			for( ; ; ) 
			{
				String line = br.readLine();
				if (line == null)
					break;
				
				Log.i(TAG, "" + (++i) + " : " + line);        				    	
			}
			br.close();		
		}
		catch(Exception ex) {
		}
	}
	
	// 디버그 용도로만 사용할것.
	@SuppressWarnings("unused")
	private void dumpDirFiles(String root) {
		File dir = new File(root);
		File[] fileList = dir.listFiles();
		if (fileList == null) {
			return;
		} else {
			try {
				for (int i = 0; i < fileList.length; i++) {
					File file = fileList[i];
					if(file == null)
						break;
					if (file.isFile()) {
						Log.i(TAG, "dumpDirfiles : " + file.getPath());
					} else if (file.isDirectory()) {
						dumpDirFiles(file.getCanonicalPath()); // 재귀처리
					}
				}
			} catch (IOException e) {
			}
		}
	}

	
	/**
	 * Recursively deletes everything under root but not root itself. Subfolders are removed after
	 * they are emptied. A missing path or non-directory yields a null listing, and nothing
	 * happens.
	 */
	private void deleteFiles(String root) {
		File dir = new File(root);
		File[] fileList = dir.listFiles();
		if (fileList == null) {
			return;
		} else {
			try {
				for (int i = 0; i < fileList.length; i++) {
					File file = fileList[i];
					if(file == null)
						break;
					if (file.isFile()) {
						Log.i(TAG, "deleted file : " + file.getPath());
						file.delete();
					} else if (file.isDirectory()) {
						deleteFiles(file.getCanonicalPath()); // 재귀처리
						file.delete();
					}
				}
			} catch (IOException e) {
			}
		}
	}
		
	/**
	 * Returns the number of archive entries, or 0 if the zip cannot be opened.
	 */
	private int getZipEntryCount(String zipfilepath){
		int count = 0;
		ZipFile file;
		try {			
			file = new ZipFile(zipfilepath);
			count = file.size();		
			file.close();
		}
		catch(Exception e) {
		}
		return count;
	}
		
	/**
	 * Adds up the uncompressed sizes from the archive's entries; unpackZip uses the result as the
	 * 100% mark. Any error returns the sum reached so far.
	 */
	private long getUncompressedSize(String zipfilepath) {
		long lTotalSize = 0;
		try {
			ZipFile             file = new ZipFile(zipfilepath);
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) file.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				lTotalSize += entry.getSize();
			}
			file.close();
		} catch (Exception e) {
		}
		return lTotalSize;
	}
	
	/**
	 * Resolves both paths canonically and rejects a target outside base. With base /a/Blade,
	 * "DLC/../Paks" is allowed as /a/Blade/Paks, while "../x" (/a/x) and a sibling such as
	 * /a/BladeX are rejected because the prefix test includes the separator.
	 */
	private File resolveInsideFolder(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Path is outside of the target folder: " + name);
		}
		return target;
	}

	/**
	 * Streams entries into toDir, checking each name with resolveInsideFolder; an escaping name
	 * aborts with an IOException and returns false. Progress is measured on uncompressed bytes
	 * written. It returns false on cancellation or any IOException.
	 */
	private boolean unpackZip(String toDir, String fromPath, boolean bNeedFolderClear) {
		InputStream is;
	    ZipInputStream zis = null;
	    BufferedOutputStream bufout = null;
	    try 
	    {	    	
	        String path = toDir;	
	        String filename;

	        is = new FileInputStream(fromPath);
	        zis = new ZipInputStream(new BufferedInputStream(is));
	        ZipEntry ze = null;
	        
	        byte[] buffer = new byte[1024*100];

	        double totalUncompressedSize = getUncompressedSize(fromPath);
	        double curReadSize = 0;
	        int percentage = 0;
	        int progressbarValue = 0;

			publishProgress(STEP_UNZIP, 0);
			while ((ze = zis.getNextEntry()) != null) {
				if (isCancelled() == true)
					break;
				filename = ze.getName();
				File entryFile = resolveInsideFolder(path, filename);
				// Clearing happens when the directory entry is read, so it removes only files that
				// were there before, provided the archive lists folders before their contents.
				if (bNeedFolderClear == true && ze.isDirectory()) {
					String dir = entryFile.getPath();
					//-----------------------------------------------------------------------------------------
					// "xxxx/Paks/", "xxxx/" 같은 full-package용 폴더를 포함한 경우에는 기존 폴더가 삭제되도록 한다.
					//-----------------------------------------------------------------------------------------					
					deleteFiles(dir);
				}

				if (ze.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}

				// Parent folders are created for file entries whose directory entries are absent
				// from the archive.
				entryFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(entryFile);
				bufout = new BufferedOutputStream(fout);
				int count;
				
				while ((count = zis.read(buffer)) != -1) { 
					bufout.write(buffer, 0, count);
					curReadSize += count;
					percentage = (int)((curReadSize / totalUncompressedSize) * 100);
					if(progressbarValue != percentage) {
						progressbarValue = percentage;
						publishProgress(STEP_UNZIP, percentage);
						Log.i(TAG, "filename=[" + filename + "] unzip[" + percentage + "]");
						// A cancel during a pause only ends this entry's copy; the outer loop then
						// stops at its next isCancelled check.
						if(checkPaused() == false)
							break;
					}
					if (isCancelled() == true)
						break;
				}
				
				bufout.flush();
				bufout.close();

				fout.flush();
				fout.close();

				zis.closeEntry();
			}
			
			zis.close();
			// On cancel the stream is closed first and false is returned, leaving any files
			// already written in place.
			if (isCancelled() == true)
				return false;

			publishProgress(STEP_UNZIP, 100);
		}
		catch (IOException e) {
			e.printStackTrace();
			try { if (bufout != null) bufout.close(); } catch (IOException ex) {}
			try { if (zis != null) zis.close(); } catch (IOException ex) {}
			return false;
		}	    
	    
		return true;
	}
		  
	/**
	 * A plain holder for one manifest entry. Size and version stay strings and are parsed where
	 * they are compared.
	 */
	class FileInfo {
		
		public FileInfo(String _dlcname, String _version, String _url, String _fileSize, String _opt) {
			dlcname  = _dlcname;
			version  = _version;
			cdnurl   = _url;
			fileSize = _fileSize;
			opt      = _opt;
		}

		/**
		 * Also used as the temporary file name under the download folder and as the preference key
		 * for the stored version.
		 */
		public String dlcname;          // 다운로드 할 dlc파일 이름(예: DLC_000000.zip) -> 압축해제 시, 000000 디렉토리가 생성된다.
		public String version;          // 파일 버전 (FileVersion)
		public String cdnurl;           // 다운로드 url
		public String fileSize;         // 다운로드할 파일 사이즈(byte)
		public String opt;
	}
}
