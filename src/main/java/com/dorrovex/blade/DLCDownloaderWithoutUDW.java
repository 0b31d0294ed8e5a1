/*
 * Runs a background content update in four stages. onPreExecute reads the display strings and the
 * launch extras. patch then fetches a version JSON and the update JSON for the announced file set,
 * and sorts the entries newer than the saved set into five lists. It processes them in a fixed
 * order: command files, full and partial obb archives, then full and partial DLC archives. Each
 * archive is downloaded with resume into a download folder, unpacked, and its version is committed
 * to SharedPreferences at once. The worker thread blocks on CountDownLatch while UI-thread dialogs
 * wait for a button. pause and wakeUp toggle a flag that the copy loops poll, and results reach
 * the caller as messages on the constructor's handler.
 */
package com.dorrovex.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
 * The String params are not read, each progress update is a pair [step, percentage], and the
 * Integer result is always 1.
 */
public class DLCDownloaderWithoutUDW extends AsyncTask<String, Integer, Integer>
{
	final String TAG = "UE3";
	private String APP_NAME = "";
	private String VERSION_INFO_JSON = "versionInfo.json";
	private String UPDATE_INFO_JSON = "UpdateInfo.json";
	private String DLC_FILE_EXT = ".zip";

	/**
	 * Holds every update entry whose fileversion is above the saved file set number;
	 * parseUpdateInfo appends to it and checkDownloadInfo sorts it.
	 */
	public List<FileInfo> fileInfos = new ArrayList<FileInfo>();

	/**
	 * checkDownloadInfo fills these five lists from fileInfos by their opt value, and patch walks
	 * them in the order cmd, obbFull, obbPartial, full, partial.
	 */
	private List<FileInfo> downloadList_full = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_partial = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_obbFull = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_obbPartial = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_cmdFiles = new ArrayList<FileInfo>();

	private Activity context;
	
	/**
	 * Written from the UI thread by pause and wakeUp, and polled on the worker thread by
	 * checkPaused.
	 */
	private boolean bPaused = false;
	private boolean bDestroying = false;
	private int downloadedFiles = 0;
	
	private boolean isShippingMode = false;
	
	//개발/테스트에서 DLC 다운로드를 생략하기 위한 용도입니다.
	//리소스의 dlc_skip_download(bool) 값이 있으면 그 값을 사용한다.
	private boolean bSkipDLCDownload = false;
	/**
	 * Only downloadEx sets this, on an exception or a missing content length; patch uses it to
	 * choose between the failure alert and a plain cancelled message.
	 */
	private boolean bDownloadFailed = false;
	/**
	 * Set by each CheckWifiStatus call and shown in the download line as [WiFi] or [NON-WiFi].
	 */
	private boolean bWifiEnabled = false;
	/**
	 * Written by the dialog buttons on the UI thread and read by the worker thread after the latch
	 * opens.
	 */
	private boolean bContinue = false;
	
	/**
	 * These step codes are the first value passed to publishProgress, and onProgressUpdate picks
	 * its text by them.
	 */
	private int STEP_DOWNLOAD = 1;
	private int STEP_UNZIP = 2;
	private int STEP_DOWNLOAD_DONE = 3;

	/**
	 * Shown in the second status line outside the download step when not in shipping mode. It
	 * holds the JSON path while fetching, or the file name with ".zip" and "DLC_" removed, e.g.
	 * "DLC_Map01.zip" becomes "Map01".
	 */
	private String curDLCName = "";
	String dlc_downloading="";
	String dlc_download_done="";
	String dlc_unzipping="";
	String dlc_waitfor_seconds="";
	String dlc_percentage_info="";
	String dlc_download_failed="";

	/**
	 * Counts entries across all five lists, including ones skipped by the version check, so the
	 * display reads e.g. [3/7] against dlc_total_count.
	 */
	int dlc_cur_index=0;
	int dlc_total_count=0;
	
	/**
	 * The saved number comes from the "FileSetNo" preference (default 0) and the new number comes
	 * from the server. Entries whose version number is above the saved one are downloaded.
	 */
	int _lSavedFileSetNo=0;
	int _lNewFileSetNo=0;
	/**
	 * Both sizes are whole megabytes for display only, set by downloadEx and clamped to at least
	 * 1.
	 */
	private long lTotalFileSize = 0;
	private long lCurrentDownloadSize = 0;

	/**
	 * Filled by parseVersionInfo from versionInfo.json; VERSION and FGID choose where the update
	 * JSON and the files are fetched.
	 */
	private String FGID = "";
	private String VERSION = "";
	private String SERVICE_STATE = "";
	private String szTextureFormat = "";
	
	/**
	 * These values come from the launching Intent's extras and build every request URL.
	 */
	private String DOWNLOAD_BASE_URL = "";
	private String szBundleId = "";
	private String szVersion = "";
	private String szMarket = "";
	private String szType = "";
	private String szLang = "";
	/**
	 * Set in patch to the update folder, base/bundle/market/VERSION/FGID; downloadEx prefixes it
	 * to each entry's url.
	 */
	private String DOWNLOAD_URL = "";
	/**
	 * The char code of the first character of szType; checkDownloadInfo compares it with the first
	 * character of each entry's filetype.
	 */
	private int nRendererType = 0;
	
	Handler m_ParentCallBackHandler;
	
	TextView m_DownLoadDisplay;
	TextView m_DownLoadDisplay1;
	TextView m_DownLoadPercent;
	ImageView m_DownLoadBar;
	/**
	 * The bar's full width, taken in SetDisplayConfig; a percentage scales it, e.g. width 400 at
	 * 25% becomes 100.
	 */
	int m_nWidth;
	ViewGroup.MarginLayoutParams m_lp;
	
	/**
	 * The handler receives the SBUtil message ids for done, cancelled, failed and more-space
	 * outcomes.
	 */
	public DLCDownloaderWithoutUDW(Activity _context, Handler handler){
		this.context = _context;
		
		this.m_ParentCallBackHandler = handler;
	}
    
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the strings are loaded before any
        // progress is published.
        Resources res = context.getResources();
        if (res != null)
        {
        	dlc_downloading = res.getString(R.string.dlc_downloading);
        	dlc_download_done = res.getString(R.string.dlc_download_done);
        	dlc_unzipping = res.getString(R.string.dlc_unzipping);

        	dlc_download_failed = res.getString(R.string.dlc_download_failed);

        	String[] params = res.getStringArray(R.array.dlc_downloading_percentage_info);
        	// The array needs at least two items; otherwise both waiting texts stay empty strings.
        	if (params.length >= 2)
        	{
        		dlc_waitfor_seconds = params[0];
        		dlc_percentage_info = params[1];
        	}
       		int nResId = 0;
    		// getIdentifier returns 0 when no such bool resource exists, so the skip flag keeps
    		// its default false.
    		nResId = res.getIdentifier("dlc_skip_download", "bool", context.getPackageName());
    		if(nResId != 0)
    			bSkipDLCDownload = res.getBoolean(nResId);
        }	
        
        //Intent로 전달받은 매개변수를 설정한다.
        Intent intent = context.getIntent();	    
        if(intent != null)
        {
        	// szType must hold at least one character, since charAt(0) on it gives the renderer
        	// code.
        	isShippingMode = intent.getExtras().getBoolean("isShippingMode");
        
        	DOWNLOAD_BASE_URL = intent.getExtras().getString("szBaseUrl");
        	szBundleId = intent.getExtras().getString("szBundleId");
         	szVersion = intent.getExtras().getString("szVersion");
        	szMarket = intent.getExtras().getString("szMarket");
        	szType = intent.getExtras().getString("szType");
        	szLang = intent.getExtras().getString("szLang");
        	nRendererType = szType.charAt(0);
        }
	}
    
	@Override
	protected Integer doInBackground(String... params)
	{
		bDestroying = false;
		bDownloadFailed = false;
		patch();
		
		return 1;
	}
	   	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		String strDownloadSizeInfo = "";
		String strCurrentFileInfo = "";
		
		int step = progress[0];
		int percentage = progress[1];
			
		// Produces text such as " [12MB/80MB]" from the sizes last set by downloadEx.
		strDownloadSizeInfo = " [" + lCurrentDownloadSize + "MB" + "/" + lTotalFileSize + "MB]";
		strCurrentFileInfo = " [" + dlc_cur_index + "/" + dlc_total_count + "]";

		String szDisplay1 = "";
		if(step == STEP_DOWNLOAD){
			szDisplay1 = dlc_waitfor_seconds + strDownloadSizeInfo;
		}
		else{		
			if(isShippingMode)
				szDisplay1 = dlc_waitfor_seconds;
			else
				szDisplay1 = dlc_waitfor_seconds + " (" + curDLCName + ")";
		}

		String szDisplay = "";
		if(step == STEP_DOWNLOAD){
			String strWifiMode = "";
			
			if (bWifiEnabled == true){
				strWifiMode = " [WiFi]";
			}
			else{
				strWifiMode = " [NON-WiFi]";
			}
			
			if(isShippingMode)
				szDisplay = dlc_downloading + strCurrentFileInfo + strWifiMode;
			else
				szDisplay = dlc_downloading + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]" + "->" + "[" + _lNewFileSetNo + "]" + strWifiMode;
			SetDownloadStatusText(szDisplay, szDisplay1);
		}
		else if(step == STEP_UNZIP){
			if(isShippingMode)
				szDisplay = dlc_unzipping + strCurrentFileInfo;
			else
				szDisplay = dlc_unzipping + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]" + "->" + "[" + _lNewFileSetNo + "]";
			SetDownloadStatusText(szDisplay, szDisplay1);
		}
		else if(step == STEP_DOWNLOAD_DONE){
			szDisplay = dlc_download_done;
			SetDownloadStatusText(szDisplay, "");
		}
		
		// The bar and percent text change only after SetDisplayConfig has supplied the bar, its
		// layout params and the percent view.
		if(m_DownLoadBar != null && m_lp != null)
		{
			if(m_DownLoadPercent != null)
			{
				m_lp.width = (m_nWidth * percentage) / 100;
				m_DownLoadBar.setLayoutParams(m_lp);
				
				String szPercent = percentage + "%";
				m_DownLoadPercent.setText(szPercent);					
			}			
		}
	}
    
    @Override
    protected void onPostExecute(Integer result)
    {
    	// Runs whenever the task is not cancelled, including after patch returned early having
    	// already sent a cancelled, failed or more-space message, so the handler may see two
    	// messages.
    	Log.i(TAG, "onPostExecute : result=[" + result + "]");
   		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_DONE);
    }
    
	@Override
	protected void onCancelled()
	{
		Log.i(TAG, "onCancelled : context=[" + context + "]");
		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);	
	}
	
	public void wakeUp()
	{
		Log.w(TAG, " bPaused=[" + bPaused + "]");

		bPaused = false;
	}

	public void pause()
	{
		bPaused = true;
	}
    
	/**
	 * Blocks the worker thread in 500 ms sleeps while paused. It returns false only if
	 * cancellation is seen during the wait. If the sleep is interrupted, the exception is logged
	 * and true is returned, so callers also check isCancelled themselves.
	 */
	private boolean checkPaused()
	{
		if(bPaused == true)
		{
			try
			{
				while(bPaused == true)
				{
					Log.e(TAG, "waiting for bPaused...");
	
					Thread.sleep(500);
	
					if(isCancelled() == true)
					{
						Log.e(TAG, "CANCEL detected...");
	
						return false;
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			Log.e(TAG, "unlocked bPaused...");
		}

		return true;
	}

	public void onResume()
	{
		wakeUp();
	}

	public void onPause()
	{
		pause();
	}

	public void onStop()
	{
		pause();
	}

	/**
	 * cancel(true) interrupts the worker thread, which ends any latch wait or sleep early.
	 */
	public void onDestroy()
	{
		bDestroying = true;

		this.cancel(true);
	}

	public void SetTextViewInfo(TextView pDownLoadDisplay, TextView pDownLoadDisplay1)
	{
		m_DownLoadDisplay = pDownLoadDisplay; 
		m_DownLoadDisplay1 = pDownLoadDisplay1;
	}

	/**
	 * pLp must not be null, since its current width is kept as the full bar width before any
	 * progress scales it.
	 */
	public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pLp)
	{
		m_DownLoadPercent = pDownLoadPercent;
		m_DownLoadBar = pDownLoadBar;
		m_lp = pLp;
		m_nWidth = m_lp.width;
	}

	/**
	 * Either view may be unset; a null view is skipped.
	 */
	private void SetDownloadStatusText(String szDisplay, String szDisplay1)
	{
		if(m_DownLoadDisplay != null)
		{
			m_DownLoadDisplay.setText(szDisplay);
		}

		if(m_DownLoadDisplay1 != null)
		{
			m_DownLoadDisplay1.setText(szDisplay1);
		}
	}
    
	/**
	 * Logs every key and value in the preference file that holds the per-file versions and
	 * FileSetNo.
	 */
	private void debugPrint_SharedPreferenceAll() {
        SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);

	    Map<String,?> keys = sp.getAll();
	    for(Map.Entry<String,?> entry : keys.entrySet()) {
	        Log.d("SharedPreferences", entry.getKey() + " : " + entry.getValue().toString());
	    }
	}
	
	/**
    * WIFI 사용 가능한지 여부 확인
    * @param context 안드로이드 시스템 컨택스트
    * @return WIFI 사용 가능한 경우는 true 아닌경우는 false
    */
    private boolean isEnabledWifiConnection(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiNetwork != null && wifiNetwork.isConnected()){
            return true;
        }
        return false;
    }

    //WiFi가 꺼져 있으면 계속 진행할지 사용자에게 묻는다.
    private boolean CheckWifiStatus()
    {
    	// Must run on the worker thread: it posts the dialog to the UI thread and waits on the
    	// latch until a button is pressed. With Wi-Fi connected it returns true at once without a
    	// dialog.
    	final CountDownLatch signal = new CountDownLatch(1);

    	bWifiEnabled = isEnabledWifiConnection(context);
    	if(bWifiEnabled == false){
    		context.runOnUiThread(new Runnable() {
    	        public void run() {
    				//Alert창을 띄운다.
    				 AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
    				//확인 클릭시
    				 alert_confirm.setMessage(context.getString(R.string.wifi_disabled)).setCancelable( false ).setPositiveButton(context.getString(R.string.dlc_download_continue),
    						 new DialogInterface.OnClickListener() {
    						 public void onClick(DialogInterface dialog, int which) {
    							Log.e("UE3", "OK" );
  							    bContinue = true;
    							signal.countDown();
    						 }
    				 });

    				 //취소 클릭시
    				 alert_confirm.setNegativeButton(context.getString(R.string.dlc_download_stop),
    						 new DialogInterface.OnClickListener() {
    						 public void onClick(DialogInterface dialog, int which) {
    							Log.e("UE3", "No" );	    							 
    							 bContinue = false;
    							signal.countDown();
    						 }
    				 });	    				 
    				 AlertDialog alert = alert_confirm.create();
    				 alert.show();
    	        }
			});
    		
			try {
				// If the wait is interrupted, bContinue keeps the value it had before the dialog.
				signal.await();
			} catch (InterruptedException e) {
				 Log.e("UE3", e.toString());
			}
    	}else{
    		bContinue = true;
    	}
    	
    	return bContinue;

    }
    
    public long GetStorageFreeSpaceBytes(){    
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());	
		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());	
		// Free bytes are the block size times the free block count, e.g. 4096 × 250000 =
		// 1,024,000,000.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getFreeBlocks();
		Log.i(TAG, " - bytesAvailable: " + bytesAvailable);
        return bytesAvailable;
	}
    
    /**
     * Uses binary units, e.g. 1,572,864 becomes "1.50 MB". Sizes below 1 MB are printed as bytes
     * with two decimals.
     */
    private String memoryFormatter(long totalDownloadSize) {	
    	long MB = 1024 * 1024;	
	    long GB = 1024 * 1024 * 1024;	
	    double bytes = 1.0 * totalDownloadSize;	
	    double megabytes = bytes / MB;	
	    double gigabytes = bytes / GB;	

	    String out;	
	    if (gigabytes >= 1) {	
	        out = String.format("%.2f GB", gigabytes);	
	    } else if (megabytes >= 1) {	
	        out = String.format("%.2f MB", megabytes);	
	    } else {	
	        out = String.format("%.2f bytes", bytes);	
	    }	
	    return out;	
	}	

    //저장 공간이 부족하면 알림창을 띄우고 false를 반환한다.
    private boolean checkFreeSpace(long totalDownloadSize)
	{
		boolean result = true;
		final CountDownLatch signal2 = new CountDownLatch(1);

		long lDownloadFileSize = totalDownloadSize;
		long lLocalFreeSpace = GetStorageFreeSpaceBytes();
	
		Log.i(TAG, "lDownloadFileSize:" + lDownloadFileSize + " lLocalFreeSpace:" + lLocalFreeSpace);
		if(lDownloadFileSize > lLocalFreeSpace)
		{
			context.runOnUiThread(new Runnable() {
		        public void run() {
					String szTemplate = "{%SIZE%}  이상의 내장 메모리 \n공간을 확보해주세요.";
		        	String szMessage = "설치 공간이 부족합니다...\n" + szTemplate.replace("{%SIZE%}", memoryFormatter(totalDownloadSize));
		        	new AlertDialog.Builder(context).setTitle("블레이드").setMessage(szMessage).setPositiveButton("OK", new DialogInterface.OnClickListener()
		        	{
		               public void onClick(DialogInterface dialog, int which)
		               {
		            	   m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE);
		            	   signal2.countDown();
		               }
		             }).setCancelable( false ).show();
		        } 
			});
			
			try {
				signal2.await();
			} catch (InterruptedException e) {
				 Log.e("UE3", e.toString());
			}
			
			result = false;
		}
		
		return result;

	}
    
    /**
     * Shows szMessage and blocks the worker thread until OK sends MSG_ID_DOWNLOAD_FAILED.
     */
    private void AlertAndExit(final String szMessage){
    	final CountDownLatch signal2 = new CountDownLatch(1);

        //다른 스레드이므로 UI쓰레드를 열어서 출력
		context.runOnUiThread(new Runnable() {
	        public void run() {
	        	new AlertDialog.Builder(context).setTitle("블레이드").setMessage(szMessage).setPositiveButton("OK", new DialogInterface.OnClickListener()
	        	{
	               public void onClick(DialogInterface dialog, int which)
	               {
	            	   m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_FAILED);	            	   
	            	   signal2.countDown();
	               }
	             }).setCancelable( false ).show();
	        } 
		});
		
		try {
			signal2.await();
		} catch (InterruptedException e) {
			 Log.e("UE3", e.toString());
		}
    }
    
    String getDownloadUrl(String version){
    	String url = "";
    	
    	// Builds e.g. base/bundle/market/1.2 from the launch extras and the given version.
    	url = DOWNLOAD_BASE_URL + "/" + szBundleId + "/" + szMarket + "/" + version;
    	Log.i(TAG, "url = " + url);
    	
    	return url;
    }

	/**
	 * In shipping mode the content goes under the app's internal files dir, otherwise under
	 * external storage. The download folder always stays on external storage.
	 */
	String getLocalFolder()
	{
		if(isShippingMode == false)
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/";
		else
			return context.getFilesDir().getPath() + "/Blade/";
	}

	String getDownloadFolder()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/Download/";
	}

	String getLocalDlcFolder()
	{
		if(isShippingMode == false)
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/DLC/";
		else
			return context.getFilesDir().getPath() + "/Blade/DLC/";
	}
	
	String getLocalObbFolder()
	{
		if(isShippingMode == false)
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/";
		else
			return context.getFilesDir().getPath() + "/Blade/";
	}

	/**
	 * Creates all missing parents; an existing path is only logged.
	 */
	void createFolderRecursively(File _dir) {
		if(!_dir.exists()) { //fully qualified path
            _dir.mkdirs();
        }
        else {
            Log.i(TAG, "Folder is exist : " + _dir.getPath());
        }
	}
	
	/**
	 * The order is fixed: version JSON, update JSON, space check, list sorting, Wi-Fi prompt, then
	 * the five download loops, and finally the FileSetNo save or the failure report.
	 */
	void patch() {
		downloadedFiles = 0;
       
        //DLC 폴더 없으면 알아서 생성
        File dlcDir = new File(getLocalDlcFolder());
        createFolderRecursively(dlcDir);
        
        boolean bSuccessed = true;
        
        String rootUrl = getDownloadUrl(szVersion);
        
		String jsonVersionInfo = downloadJsonFromUrl(rootUrl, "/" + VERSION_INFO_JSON);
		
		// downloadJsonFromUrl returns "-1" on any error; patch then returns without a message, and
		// onPostExecute still sends the done message.
		if(jsonVersionInfo.compareToIgnoreCase("-1") == 0)
		{        	
            Log.d(TAG, "downloadJsonFromUrl() failed. rootUrl : " + rootUrl + "/" + VERSION_INFO_JSON);
            return;
		}
		
		boolean bVersionInfoRet = parseVersionInfo(jsonVersionInfo);
		if(bVersionInfoRet == true)
		{
			Log.i(TAG, "VERSION=[" + VERSION + "] FGID=[" + FGID + "] SERVICE_STATE=[" + SERVICE_STATE + "]");
			// fgid must be a decimal integer, since Integer.valueOf throws otherwise.
			_lNewFileSetNo = Integer.valueOf(FGID);
			
			// 새로운 FGID의 Json을 받는다.
			rootUrl = getDownloadUrl(VERSION);
			// The update JSON is read under the new VERSION path, e.g.
			// base/bundle/market/VERSION/FGID/UpdateInfo.json.
			String jsonUpdateInfo = downloadJsonFromUrl(rootUrl, "/" + FGID + "/" + UPDATE_INFO_JSON);
	
			if(jsonUpdateInfo.compareToIgnoreCase("-1") == 0)
			{        	
	            Log.d(TAG, "downloadJsonFromUrl() failed. rootUrl : " + rootUrl + "/" + FGID + "/" + UPDATE_INFO_JSON);
	            return;
			}
			
			// DLC용 URL디렉토리.. 
			DOWNLOAD_URL = rootUrl + "/" + FGID;
		
			// The total counts every entry newer than the saved set before checkDownloadInfo drops
			// entries already installed, so it can exceed what is actually fetched.
			long totalDownloadSize = parseUpdateInfo(jsonUpdateInfo);
			
	        if(checkFreeSpace(totalDownloadSize) == false){        
	        	return;
	        }
			
			// 파일 리스트 체크
			checkDownloadInfo();
			
			bSuccessed = true;
			
			dlc_total_count=downloadList_cmdFiles.size() + downloadList_obbFull.size() + downloadList_obbPartial.size() + downloadList_partial.size() + downloadList_full.size();
			
			// The Wi-Fi prompt appears only when at least one entry is queued; with nothing queued
			// the loops run no iterations.
			if(dlc_total_count > 0){
				publishProgress(STEP_DOWNLOAD, 0);
				bSuccessed = CheckWifiStatus();				
			}
			
			if(bSuccessed == false)
			{
				m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
				return;
			}
	        
			Log.i(TAG, "downloadList_cmdFiles.size=[" + downloadList_cmdFiles.size() + "]");
			Log.i(TAG, "downloadList_obb.size=[" + downloadList_obbFull.size() + "]");
			Log.i(TAG, "downloadList_obbPartial.size=[" + downloadList_obbPartial.size() + "]");
			Log.i(TAG, "downloadList_full.size=[" + downloadList_full.size() + "]");
			Log.i(TAG, "downloadList_partial.size=[" + downloadList_partial.size() + "]");

			// The same preference file keys each file's installed version by its file name and
			// holds the overall "FileSetNo".
			SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit;
	
			long lCheckTime = System.currentTimeMillis();

			bPaused = false;

			dlc_cur_index = 0;

			// The do-while(false) block lets each break jump straight to the result handling below
			// it.
			do {
				if (bSkipDLCDownload == false) {

					File downloadFolder = new File(getDownloadFolder());
					createFolderRecursively(downloadFolder);
					
					//cmd파일들은 가장 앞에 다운로드 받고 처리한다.
					for (FileInfo fi : downloadList_cmdFiles) {
						dlc_cur_index++;
						
						// fi.version must parse as an integer.
						if (_lSavedFileSetNo < Integer.valueOf(fi.version)) {
							bSuccessed = downloadAndProcessCmdFile(fi);
							if (isCancelled() == true || bSuccessed == false) {
								break;
							}

							// Committing right after each file lets a later run skip it, since
							// checkDownloadInfo drops entries whose stored version matches.
							edit = sp.edit(); // 바로 적용시킨다.
							edit.putString(fi.dlcname, fi.version);
							edit.commit();
						}
						
						// Wi-Fi is checked again after every entry, so losing Wi-Fi mid-run
						// prompts again; choosing stop returns without saving FileSetNo.
						if(CheckWifiStatus() == false){
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}

					if (bSuccessed == false || isCancelled()) {
						break;
					}

					//OBB파일은 모두 다운로드 받고, 처리한다.
					for (FileInfo fi : downloadList_obbFull) {
						dlc_cur_index++;
						
						if (_lSavedFileSetNo < Integer.valueOf(fi.version)) {
							bSuccessed = downloadObbFile(fi);
							if (isCancelled() == true || bSuccessed == false) {
								break;
							}

							edit = sp.edit(); // 바로 적용시킨다.
							edit.putString(fi.dlcname, fi.version);
							edit.commit();
						}
						
						if(CheckWifiStatus() == false){
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}

					if (bSuccessed == false || isCancelled()) {
						break;
					}

					for (FileInfo fi : downloadList_obbPartial) {
						dlc_cur_index++;
						
						if (_lSavedFileSetNo < Integer.valueOf(fi.version)) {
							bSuccessed = downloadObbFile(fi);
							if (isCancelled() == true || bSuccessed == false) {
								break;
							}

							edit = sp.edit(); // 바로 적용시킨다.
							edit.putString(fi.dlcname, fi.version);
							edit.commit();
						}
						
						if(CheckWifiStatus() == false){
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}

					if (bSuccessed == false || isCancelled()) {
						break;
					}

					// 전체 DLC 다운로드
					for (FileInfo fi : downloadList_full) {
						dlc_cur_index++;
						
						if (_lSavedFileSetNo < Integer.valueOf(fi.version)) {
							bSuccessed = downloadDLCFile(fi);

							if (isCancelled() == true || bSuccessed == false) {
								break;
							}

							edit = sp.edit(); // 바로 적용시킨다.
							edit.putString(fi.dlcname, fi.version);
							edit.commit();
						}
						
						if(CheckWifiStatus() == false){
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}					
					
					if (bSuccessed == false || isCancelled()) {
						break;
					}

					// 부분 DLC 다운로드
					for (FileInfo fi : downloadList_partial) {
						dlc_cur_index++;

						if (_lSavedFileSetNo < Integer.valueOf(fi.version)) {
							bSuccessed = downloadDLCFile(fi);
							if (isCancelled() == true || bSuccessed == false) {
								break;
							}

							edit = sp.edit(); // 바로 적용시킨다.
							edit.putString(fi.dlcname, fi.version);
							edit.commit();
						}

						if(CheckWifiStatus() == false){
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}					
					
					if (bSuccessed == false || isCancelled()) {
						break;
					}
				}

			} while (false);
	        
			// 다운로드를 생략한 경우에는 취소 여부와 관계없이 저장한다.
			if(bSuccessed == true && (bSkipDLCDownload == true || isCancelled() == false))
			{
				edit = sp.edit();
				edit.putInt("FileSetNo", _lNewFileSetNo);
				edit.commit();
				
				// When the whole run took under a second, e.g. nothing needed downloading, 100% is
				// shown and the thread waits so the user can see it.
				if (System.currentTimeMillis() - lCheckTime < 1000) {
					publishProgress(STEP_DOWNLOAD_DONE, 100);

					// sleep 2 seconds, so that you can see the 100%
					 try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
			else
			{
				// Only downloadEx failures raise the alert; unzip failures, command-file read
				// errors and cancellation report as cancelled.
				if(bDownloadFailed == true)
				{
					AlertAndExit(dlc_download_failed);
				}
				else{
					m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
				}
			}
		}
	}

	
	
	/**
	 * Joins the root and the path, uses 2-second connect and read timeouts, and concatenates the
	 * lines without line breaks. Any exception returns "-1".
	 */
	String downloadJsonFromUrl(String szRootUrl, String jsonFilePath)
	{
		URL urlObj = null;
		URLConnection conn = null;
		BufferedReader br=null;
		StringBuilder html = new StringBuilder();
		String szResult = "-1";

		curDLCName = jsonFilePath;

		try
		{
			String szUrl = szRootUrl + jsonFilePath;
			
			urlObj = new URL(szUrl);
			
			conn = urlObj.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			conn.connect();
			
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			while (true) {
				String line = br.readLine();

				if (line == null)
					break;

				html.append(line);
			}

			br.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "error : " + e.toString());
			return szResult;
		}
		finally
		{
			try { if (br != null) br.close(); } catch (IOException ex) {}
		}

		szResult = html.toString();
		szResult.trim();

		return szResult;
	}

	/**
	 * Needs the string keys servicestate, version and fgid; a missing key or bad JSON returns
	 * false, and keys read before the failure keep their new values.
	 */
	boolean parseVersionInfo(String page)
	{
		boolean result = false;
		try
		{
			JSONObject json = new JSONObject(page);
			
			SERVICE_STATE = json.getString("servicestate");
			VERSION = json.getString("version");
			FGID = json.getString("fgid");

			result = true;
		}
		catch (Exception ex) {
	        Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
	    }

		return result;
	}

	/**
	 * Reads Blade.FGID and the Blade.Update array, where each entry needs six string keys. It
	 * keeps entries whose fileversion is above the saved set and sums their filesize. Example:
	 * saved set 3 and versions 2, 4 and 5 keep the last two entries.
	 */
	long parseUpdateInfo(String page) {
		long totalDownloadSize = 0;
		try {
			JSONObject json = new JSONObject(page);
			JSONObject ftt = json.getJSONObject("Blade");

			_lNewFileSetNo = Integer.valueOf(ftt.getString("FGID"));
			
			SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);
			_lSavedFileSetNo = sp.getInt("FileSetNo", 0); // 기본값은 0이다.
			JSONArray dlclist= ftt.getJSONArray("Update");

	        if (dlclist!=null)
	        {
				int length = dlclist.length();
				for (int i=0; i < dlclist.length(); i++) {
					JSONObject dlc = dlclist.getJSONObject(i);

					if (dlc!=null) {
						String fileName = dlc.getString("filename");
						String fileSize = dlc.getString("filesize");
						String fileVersion = dlc.getString("fileversion");
						String targetFilePath = dlc.getString("url");
						String opt = dlc.getString("opt");
						String type = dlc.getString("filetype");

						if(_lSavedFileSetNo < Integer.valueOf(fileVersion)) {
							fileInfos.add(new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type));
							totalDownloadSize += Long.parseLong(fileSize);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Entries and sizes added before the error stay in fileInfos and in the returned
			// total.
			Log.e(TAG, "parseUpdateInfo : Error - " + ex.toString());
			// an incomplete list must not be recorded as installed
			_lNewFileSetNo = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).getInt("FileSetNo", 0);
		}

		return totalDownloadSize;
	}
    
	/**
	 * Entries whose stored version equals their own are skipped. The opt values "obb", "obb_1" and
	 * "cmd" pick a list, ignoring case. Any other entry is kept only when its filetype's first
	 * character matches the renderer code, going to the full list for opt "0" and to the partial
	 * list otherwise.
	 */
	void checkDownloadInfo() {
		try {
			downloadList_obbFull.clear();
			downloadList_obbPartial.clear();
			downloadList_full.clear();
			downloadList_partial.clear();
            
			SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);
            
			String fileVersion = "";
			int rendererType;

			for (FileInfo fi : fileInfos) {
				fileVersion = sp.getString(fi.dlcname, "");
				
				// 기존에 같은 파일버전이 설치되어 있다면 다시 받지 않아도 된다.
				//들어온 version을 비교
				if (fileVersion != "" && fi.version.compareToIgnoreCase(fileVersion) == 0) {
					// 이미 설치된 파일은 건너뛴다.
				} else if(fi.opt.compareToIgnoreCase("obb")==0){
					downloadList_obbFull.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
				} else if(fi.opt.compareToIgnoreCase("obb_1")==0) {
					downloadList_obbPartial.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
				} else if(fi.opt.compareToIgnoreCase("cmd")==0) {
					downloadList_cmdFiles.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
				} else{					
					rendererType = fi.type.charAt(0);
					if(nRendererType == rendererType) {
						if(fi.opt.compareToIgnoreCase("0")==0) {
							downloadList_full.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
						} else {
							downloadList_partial.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));						
						}
					}
				}
			}
		} catch (Exception e) {
			// the entries left unsorted must not be recorded as installed
			_lNewFileSetNo = _lSavedFileSetNo;
		}
	}
    
	public boolean downloadAndProcessCmdFile(FileInfo fi)
	{
		File destTempFile = new File(getDownloadFolder() + fi.dlcname);
		String srcUrl = fi.cdnurl;

		if(destTempFile.exists()){
			destTempFile.delete();
		}
		
		//폴더가 생성되어 있는지 체크하고, 없으면 만든다.
		createFolderRecursively(destTempFile.getParentFile());
		
		
		boolean bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
		Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");

		if(bDownloadSuccessed == true)
		{
			try
			{
				FileReader fr = new FileReader(destTempFile);
				BufferedReader br = new BufferedReader(fr);
				while(true)
				{
					String line = br.readLine();
					if(line == null)
					{
						break;
					}

					Log.d(TAG, "line : " + line);
					if(line.startsWith(";") == true)
					{
						continue;
					}

					if(line.startsWith("#") == true)
					{
						continue;
					}

					if(line.isEmpty() == true)
					{
						continue;
					}

					// Tokens are split on single spaces, so a path cannot contain a space and any
					// tokens after the second are ignored.
					String[] params = line.split(" ");
					if(params.length >= 2)
					{
						if(params[0].startsWith("@d") == true)
						{
							// E.g. "@d Textures/Old" targets getLocalFolder() + "Textures/Old".
							String dir = getLocalFolder() + params[1];

							deleteFiles(dir);

							File file = new File(dir);
							if(file.isDirectory() == true)
							{
								file.delete();
							}

							continue;
						}
						else if(params[0].startsWith("@f") == true)
						{
							String path = getLocalFolder() + params[1];

							File file = new File(path);
							file.delete();

							continue;
						}
						else{
							Log.d(TAG, "cmd : " + line);
						}
					}
				}
				br.close();
			}
			catch(IOException e)
			{
				bDownloadSuccessed = false;			
			}
			finally{
				destTempFile.delete();

			}			
			downloadedFiles++;
		}
		
		return bDownloadSuccessed;
	}

	/**
	 * A leftover file whose length equals filesize is reused without a request; any other leftover
	 * is resumed by downloadEx. Only ".zip" paths are unpacked, into the obb folder, and opt "obb"
	 * clears each directory before unpacking into it. The temp file stays if cancelled, so a later
	 * run can resume it.
	 */
	public boolean downloadObbFile(FileInfo fi)
	{
		File destTempFile = new File(getDownloadFolder() + fi.dlcname);
		String srcUrl = fi.cdnurl;

		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

        boolean bDownloadSuccessed = false;

		if(destTempFile.exists() == true)
		{
			long lSize = destTempFile.length();
			// filesize must parse as a long for this comparison.
			if(Long.valueOf(fi.fileSize) == lSize)
			{	
				bDownloadSuccessed = true;			
			}
		}

		if(bDownloadSuccessed == false)
		{
			//폴더가 생성되어 있는지 체크하고, 없으면 만든다.
			createFolderRecursively(destTempFile.getParentFile());

			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
		}
        
		Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");
		if (bDownloadSuccessed == true)
		{
              String fromPath = destTempFile.getPath().toLowerCase();

              if (bDownloadSuccessed == true && fromPath.endsWith(DLC_FILE_EXT))
              {
                  String toDir = getLocalObbFolder();
                  String fileName = destTempFile.getName();
				  	if (unpackZip(toDir, destTempFile.getPath(), (fi.opt.compareToIgnoreCase("obb") == 0)) == false)
				  	{
                      bDownloadSuccessed = false;
                      Log.e(TAG, "unzip failed : " + fromPath);
                  }
				}

			if (isCancelled() == false)
			{
            	destTempFile.delete();
			}

              downloadedFiles++;
          }
        
        return bDownloadSuccessed;
	}

	/**
	 * Works like downloadObbFile but unpacks into the DLC folder and clears directories when opt
	 * is "0". It relies on patch having created the download folder.
	 */
	public boolean downloadDLCFile(FileInfo fi)
	{
		File destTempFile = new File(getDownloadFolder() + fi.dlcname);
		String srcUrl = fi.cdnurl;

		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

        boolean bDownloadSuccessed = false;

		if(destTempFile.exists() == true)
		{
			long lSize = destTempFile.length();
			if(Long.valueOf(fi.fileSize) == lSize)
			{	
				bDownloadSuccessed = true;			
			}
		}

		if(bDownloadSuccessed == false)
		{
			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
		}
        
		Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");
		if (bDownloadSuccessed == true)
		{
              String fromPath = destTempFile.getPath().toLowerCase();

              if (bDownloadSuccessed == true && fromPath.endsWith(DLC_FILE_EXT))
              {
                  String toDir = getLocalDlcFolder();
                  String fileName = destTempFile.getName();
				  	if (unpackZip(toDir, destTempFile.getPath(), (fi.opt.compareToIgnoreCase("0") == 0)) == false)
				  	{
                      bDownloadSuccessed = false;
                      Log.e(TAG, "unzip failed : " + fromPath);
                  }
				}

			if (isCancelled() == false)
			{
            	destTempFile.delete();
			}

              downloadedFiles++;
          }
        
        return bDownloadSuccessed;
	}
    
	/**
	 * Resumes by seeking to the file's current length and sending a Range header from that offset.
	 * A 200 reply with bytes already on disk means the range was ignored, so the file is
	 * truncated. Example: with 3 MB on disk and 5 MB remaining, the total is 8 MB and progress
	 * starts near 37%.
	 */
	public boolean downloadEx(String urlForFile, File downloadFile)
	{
		InputStream input = null;
		RandomAccessFile output = null;
		
		Log.i("downloadEx", "downloadFile: " + downloadFile);

		String downloadUrl = DOWNLOAD_URL + "/" + urlForFile;
		
		try{
		if (!downloadFile.exists())
			downloadFile.createNewFile();

		output = new RandomAccessFile(downloadFile.getAbsolutePath(),"rw");
		
		long fileSize = output.length();
		output.seek(fileSize);
        
		publishProgress(STEP_DOWNLOAD, 0);

		// 이미 받은 부분 이후부터 이어받는다.
		URLConnection conn = new URL(downloadUrl).openConnection();
		conn.setUseCaches(false);
		conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
		
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(2000);
		conn.connect();
		if(fileSize > 0 && ((HttpURLConnection)conn).getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			// the range was ignored and the whole file comes again
			fileSize = 0;
			output.setLength(0);
		}

		int nRemainDataSize = conn.getContentLength();
		double fTotalDownloadSize = (int) fileSize + nRemainDataSize;
		Log.i("downloadEx", "nRemainDataSize:" + nRemainDataSize + " CurFileSize:" + fileSize +  
				" totalfilesize:" + fTotalDownloadSize);
		
		// Integer division gives whole megabytes, clamped to 1 so the display never shows 0MB.
		lTotalFileSize = (nRemainDataSize + fileSize)/(1024*1024);
		if(lTotalFileSize < 1)
		{
			lTotalFileSize = 1;
		}
		lCurrentDownloadSize = fileSize/(1024*1024);
		if(lCurrentDownloadSize < 1)
		{
			lCurrentDownloadSize = 1;
		}

		if (nRemainDataSize > 0) {
			byte data[] = new byte[32 * 1024]; // 32kb
			int count = 0;
			int nCount = 0;
			double currentDownSize = fileSize;
			int progressValue = 0;

			input = conn.getInputStream();
			// Progress is published, and a pause checked, only when the whole percentage changes,
			// not on every 32 KB chunk.
			while (((count = input.read(data)) != -1) && (isCancelled() == false)) {
				currentDownSize += count;
				int curValue = (int) ((currentDownSize / fTotalDownloadSize) * 100);
				if(progressValue != curValue)
				{
					lCurrentDownloadSize = (long) (currentDownSize / (1024*1024));		
					if(lCurrentDownloadSize < 1)
					{
						lCurrentDownloadSize = 1;
					}

					progressValue = curValue;
					publishProgress(STEP_DOWNLOAD, progressValue);

					Log.i(TAG, "downloading... percentage=[" + curValue + "]");

					// checkPaused returns false only after cancellation, so the unwritten chunk is
					// dropped and the isCancelled check below returns false.
					if(checkPaused() == false)
					{
						break;
					}				
				}				
				
				output.write(data, 0, count);
				nCount++;
			}
			
			if (input != null)
			{
				input.close();
				input = null;
			}

			if (output != null)
			{
				output.close();
				output = null;
			}

			// A cancelled download leaves bDownloadFailed unset, so patch reports it as cancelled
			// rather than failed.
			if(isCancelled() == true)
			{
				return false;
			}
			
			publishProgress(STEP_DOWNLOAD, 100);
			return true;
		}
		else {
			// A content length of zero or unknown (-1) counts as a failed download.
			publishProgress(STEP_DOWNLOAD, 100);
			// 상위 스레드에서 실패를 인식하도록 플래그를 설정한다.
			bDownloadFailed = true;
			
			return false;
			
		}
		}
        catch (Exception e) {
			Log.e("UE3", e.toString(), e);
			
			// 상위 스레드에서 실패를 인식하도록 플래그를 설정한다.
			bDownloadFailed = true;
			return false;
		}
		finally
		{
			try { if (input != null) input.close(); } catch (IOException ex) {}
			try { if (output != null) output.close(); } catch (IOException ex) {}
		}
	} 

	/**
	 * Logs each line with a number starting at 1; any error is silently ignored.
	 */
	public void catDownloadedInfos(String filepath)
	{
		try
		{
			FileInputStream fs;
			fs = new FileInputStream(filepath);
			BufferedReader br = new BufferedReader(new InputStreamReader(fs, Charset.forName("utf-8")));

			int i = 0;
			while(true)
			{
				String line = br.readLine();
				if(line == null)
				{
					break;
				}

				Log.i(TAG, ++i + " : " + line);
			}

			br.close();
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Walks the tree depth first, logging files and recursing into subdirectories.
	 */
	private void dumpDirFiles(String root){
	    File dir = new File(root);
	    File[] fileList = dir.listFiles();
	    //dir.listFiles()는 null을 반환할 수 있다.
	    if(fileList != null)
	    {
	    	try {
	    		for(int i=0;i<fileList.length;i++){

	    			File file = fileList[i];
	    			if(file == null) break;
	    			if(file.isFile()){ 
	    				Log.i(TAG, "dumpDirfiles : " + file.getPath());
	    			}else if(file.isDirectory()){
	    				dumpDirFiles(file.getCanonicalPath());
	    			}
	    		}
	    	}catch(IOException e) {	   
	    	}
	    }
	}

	/**
	 * Deletes the contents of root depth first but never root itself; callers remove root when
	 * they need to.
	 */
	private void deleteFiles(String root){
		File dir = new File(root);
	    File[] fileList = dir.listFiles();
	    //dir.listFiles()는 null을 반환할 수 있다.
	    if(fileList != null)
	    {
	    	try {
	    		for(int i=0;i<fileList.length;i++){

	    			File file = fileList[i];
	    			if(file == null) break;
	    			if(file.isFile()){ 
	    				Log.i(TAG, "deleted file : " + file.getPath());	    
	    				
	    				file.delete();
	    			}else if(file.isDirectory()){
	    				deleteFiles(file.getCanonicalPath());
	    				
	    				file.delete();
	    			}
	    		}
	    	}catch(IOException e) {	   
	    	}	    	
		}
	}

	/**
	 * Returns 0 if the archive cannot be opened.
	 */
	private int getZipEntryCount(String zipfilepath) {
    	int count = 0;
    	try {
    	   	ZipFile zipfile = new ZipFile(zipfilepath);
    	   	count = zipfile.size();
    	   	zipfile.close();
    	}
    	catch(Exception ex) {
    	}
		return count;
    }
    
	/**
	 * Sums the declared uncompressed sizes to serve as unpackZip's progress denominator; an error
	 * returns the total summed so far.
	 */
	private long getUncompressedSize(String zipfilepath) {
    	long lTotalSize = 0;
    	try {
    		ZipFile file = new ZipFile(zipfilepath);
    	    Enumeration<? extends ZipEntry> entries = file.entries(); 
    	    while (entries.hasMoreElements()){
    	 	  ZipEntry entry = (ZipEntry)entries.nextElement();
    	 	    
    	 	  lTotalSize += entry.getSize();
			}
    	    file.close();
    	}
    	catch(Exception ex) {
    	}
    	
		return lTotalSize;
    }

	/**
	 * toDir must end with a separator because the entry name is appended directly. The canonical
	 * target must be toDir itself or lie beneath it, e.g. "../x" under ".../Blade/DLC/" resolves
	 * outside and throws, which makes unpackZip return false.
	 */
	private File resolveEntryFile(String toDir, String entryName) throws IOException
	{
		File base = new File(toDir).getCanonicalFile();
		File target = new File(toDir + entryName).getCanonicalFile();
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator))
		{
			throw new IOException("Zip entry outside target folder: " + entryName);
		}
		return target;
	}

	/**
	 * Streams entries in archive order, and percent is bytes written over total uncompressed size.
	 * With bNeedFolderClear, each directory entry's existing contents are deleted before it is
	 * recreated. Cancellation between entries stops the loop, and cancellation within an entry
	 * ends that copy. Returns false on IOException or cancellation.
	 */
	private boolean unpackZip(String toDir, String fromPath, boolean bNeedFolderClear)
	{
		double lCurReadSize =0;
		double lTotalUncompressedSize =0;

		String path = toDir;
		int count;
		InputStream is = null;
		ZipInputStream zis = null;
		BufferedOutputStream bufout = null;

		try
		{
			getZipEntryCount(fromPath);
			lTotalUncompressedSize = getUncompressedSize(fromPath);

			is = new FileInputStream(fromPath);
						
			zis = new ZipInputStream(new BufferedInputStream(is));

			byte[] buffer = new byte[100 * 1024]; // 100kb

			int progressbarValue = 0;
			publishProgress(STEP_UNZIP, 0);
			while(true) {
				ZipEntry ze = (ZipEntry) zis.getNextEntry();
								
				if (ze == null || isCancelled() == true) {
					break;
				}
								
				String filename = ze.getName();
				File entryFile = resolveEntryFile(path, filename);
					
				if(bNeedFolderClear == true)
				{
					if(ze.isDirectory() == true)
					{
						String dir = entryFile.getPath();

						deleteFiles(dir);				
					}
				}

				if(ze.isDirectory() == true)
				{
					entryFile.mkdirs();
					continue;
				}

				entryFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(entryFile);
				bufout = new BufferedOutputStream(fout);		

				// reading and writing
				while((count = zis.read(buffer)) != -1)
				{
					bufout.write(buffer, 0, count);
					lCurReadSize = lCurReadSize + count;
					int percentage = (int)((lCurReadSize / lTotalUncompressedSize) * 100);
					if(progressbarValue != percentage){
						progressbarValue = percentage;
						publishProgress(STEP_UNZIP, percentage);
						Log.i(TAG, "filename=[" + filename + "] unzip[" + percentage + "]");							
						
						if(checkPaused() == false){
							break;
						}				
					}				
					
					if(isCancelled() == true)
					{
						break;
					}
				}
					
				bufout.flush();
				bufout.close();		

				fout.flush();
				fout.close();		

				zis.closeEntry();							
			}
						
			zis.close();
			
			if(isCancelled() == true){
				return false;
			}

			publishProgress(STEP_UNZIP, 100);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try { if (bufout != null) bufout.close(); } catch (IOException ex) {}
			try { if (zis != null) zis.close(); } catch (IOException ex) {}
			return false;
		}

		return true;
	}

	/**
	 * All fields are raw JSON strings. version and fileSize are parsed as numbers where they are
	 * used, and cdnurl is relative to DOWNLOAD_URL.
	 */
	class FileInfo
	{
		public String dlcname;
		public String version;
		public String cdnurl;
		public String fileSize;
		public String opt;
		public String type;

		public FileInfo(String _dlcname, String _version, String _url, String _fileSize, String _opt, String _type)
		{
			dlcname = _dlcname;
			version = _version;
			cdnurl = _url;
			fileSize = _fileSize;
			opt = _opt;
			type = _type;
		}
	}
}
