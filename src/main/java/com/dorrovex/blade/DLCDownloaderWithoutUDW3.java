/*
 * Downloads game content files from a CDN on a background thread, unpacks them into local folders
 * and records what is installed in shared preferences. The work starts in onPreExecute, which
 * reads configuration from the activity's intent. patch then fetches JSON that gives a file-set
 * number (FGID) and service state in one of three platform modes, downloads updateInfo.json for
 * that set, sorts its entries into lists and processes the lists in a fixed order. Whenever the
 * worker needs a user decision, it shows a dialog on the UI thread and blocks on a CountDownLatch
 * until the dialog answers. Results and failures reach the owning activity as messages on the
 * handler passed to the constructor.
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
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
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
 * The String arguments given to execute are ignored. Each progress update is a two-element array
 * of step and percentage. doInBackground always returns 1, so callers must learn the outcome from
 * the handler messages, not from the result.
 */
public class DLCDownloaderWithoutUDW3 extends AsyncTask<String, Integer, Integer> {
	
	final String TAG = "UE3";
	
	private String APP_NAME="";
	/**
	 * Both names are appended to CDN base URLs, so they must match the files the server publishes.
	 */
	private String VERSION_INFO_JSON = "versionInfo.json";
	private String UPDATE_INFO_JSON = "updateInfo.json";
	/**
	 * A downloaded file is unpacked only if its lower-cased path ends with this extension; any
	 * other file is downloaded and then deleted without being extracted.
	 */
	private String DLC_FILE_EXT = ".zip";
	
	/**
	 * Used for the intent, resources, shared preferences, dialogs and runOnUiThread, so it must be
	 * an Activity rather than a plain Context.
	 */
	private Activity 	context;
	/**
	 * Receives every outcome message: done, cancelled, failed and need-more-space. More than one
	 * message can arrive in a single run.
	 */
	Handler m_ParentCallBackHandler;
	
	/**
	 * parseUpdateInfo appends the manifest entries that still need work, and classifyDownloadInfo
	 * sorts this list into the buckets below.
	 */
	public List<FileInfo> fileInfos = new ArrayList<FileInfo>();
	/**
	 * The six buckets are rebuilt by classifyDownloadInfo. In the normal path patch processes
	 * obbFull, obbPartial, full and partial in that order, while the optional pair is used only
	 * for an additional-target run.
	 */
	private List<FileInfo> downloadList_full = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_partial = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_obbFull = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_obbPartial = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_Optional_full = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_Optional_partial = new ArrayList<FileInfo>();
	/**
	 * Delete commands from the manifest whose fgid is newer than the saved file-set number. They
	 * run before any download.
	 */
	private List<DLCCommand> downloadList_cmdList = new ArrayList<DLCCommand>();
	
	/**
	 * onPreExecute overrides this from the intent, and the value picks which branch of patch
	 * obtains the FGID.
	 */
	private int servicePlatformType = SBUtil.SERVICE_PLATFORM_WITH_UDW;
	/**
	 * volatile because pause and wakeUp run on the UI thread, while checkPaused polls this flag on
	 * the worker thread.
	 */
	private volatile boolean bPaused = false;
	private boolean bDestroying = false;
	private int downloadedFiles = 0;
	/**
	 * In shipping mode most logging is suppressed, DLC and obb files go under the app's internal
	 * files directory, and the status lines shown to the user are shorter.
	 */
	private boolean isShippingMode = false;
	private boolean bSkipDLCDownload = false;

	/**
	 * Set by download and unpackZip when they fail. After a list aborts, patch uses it to choose
	 * between the failure alert and a plain cancel message.
	 */
	private boolean bDownloadFailed = false;
	/**
	 * Set when an IOException message contains ENOSPC. It makes downloadEx stop retrying and
	 * selects the need-more-space alert text.
	 */
	private boolean bNeedMoreSpace = false;
	private boolean bWifiEnabled = false;
	/**
	 * Shared between the dialog click handlers on the UI thread and the blocked worker. The latch
	 * countDown that follows each write is what releases the worker to read it.
	 */
	private boolean bContinue = false;
	
	/**
	 * Values for progress[0] that onProgressUpdate switches on.
	 */
	private int STEP_DOWNLOAD = 1;
	private int STEP_UNZIP = 2;
	private int STEP_DOWNLOAD_DONE = 3;
	
	private String PREFER_EXTERNAL_PATH = "";
	private String curDLCName = "";
	
	String dlc_downloading = "";
	String dlc_download_done = "";
	String dlc_unzipping = "";
	String dlc_waitfor_seconds = "";
	String dlc_percentage_info = "";
	String dlc_download_failed = "";
	String dlc_download_failed_need_more_space = "";
	String dlc_download_failed_alert = "";
	String dlc_download_failed_geturl = "";
	
	/**
	 * dlc_cur_index is raised once per list entry, including entries that are skipped, so
	 * "[cur/total]" counts position in the lists rather than files actually fetched.
	 */
	int dlc_cur_index = 0;
	int dlc_total_count = 0;
	/**
	 * _lSavedFileSetNo is the FileSetNo last stored in preferences, and _lNewFileSetNo is the set
	 * being installed. Manifest entries and commands whose version is at or below the saved number
	 * are skipped.
	 */
	int _lSavedFileSetNo = 0;
	int _lNewFileSetNo = 0;	
	/**
	 * Both are whole megabytes for the status line, and download sets each to at least 1.
	 */
	private long lTotalFileSize = 0L;
	private long lCurrentDownloadSize = 0L;
	
	/**
	 * Filled from the version or update-code JSON; SERVICE_STATE decides whether patch may
	 * continue.
	 */
	public String FGID = "";
	public String JSON_VERSION = "";
	public String SERVICE_STATE = "";
	public String AUTH_SERVER = "";
	public String NOTICE = "";
	private String szTextureFormat = "";
	/**
	 * Used only in AGW mode, as the base of a GET request.
	 */
	private String SERVICE_STATE_CHECK_URL = "";
	
	private String DOWNLOAD_CDN_URL = "";	
	private String szBundleId = "";
	private String szVersion = "";
	private String szType = "";
	private String szLang = "";
	private String szFgid = "";	
	private String szServiceType = "";
	private String szPlatform = "";
	private String szMarketType = "";
	private String szUid = "";	
	/**
	 * Used only in UDW mode. When the URL is empty, the UDW branch is skipped and FGID has to come
	 * from the szFgid extra.
	 */
	private String szUrlForUDW = "";	
	private String szUpdateInfoForUDW = "";
	private String szAdditionalDownloadTarget = "";

	/**
	 * Set by patch to the set's folder on the CDN; download prefixes every file path with it.
	 */
	private String DOWNLOAD_URL = "";
	/**
	 * Holds the character code of the first character of szType. Manifest entries are kept only if
	 * their type's first character equals it or is '0', 'n' or 'N'.
	 */
	private int nRendererType = 0;
	private String szInstalledStorageInfo = "";
	
	/**
	 * Written only by SelectStorage, so that the click handler can dismiss the dialog it belongs
	 * to.
	 */
	private AlertDialog dlg = null;
	
	/**
	 * Preferences file that stores the per-DLC installed versions, the FileSetNo key and
	 * OptionalDownloadDLCTarget.
	 */
	private String TAG_SB_LOCAL_DATA = "SoulBladeLocalData";
	private String TAG_INSTALLED_STORAGE_INFO = "SB_InstalledStorage";
	
	/**
	 * Both are milliseconds (15 s) and apply to every JSON fetch and file download.
	 */
	private int TIMEOUT_CONNECTION = 15*1000;
	private int TIMEOUT_READ = 15*1000;
	
	/**
	 * Set by the storage dialog; while it stays -1, SelectStorage returns an empty string.
	 */
	private int selectedIndex = -1;
	
	TextView m_DownLoadDisplay;
	TextView m_DownLoadDisplay1; 
	TextView m_DownLoadPercent;
	ImageView m_DownLoadBar;
	ViewGroup.MarginLayoutParams m_lp;
	/**
	 * The full bar width taken from the layout params when SetDisplayConfig is called; progress
	 * bar widths are scaled from it.
	 */
	int m_nWidth;

	/**
	 * Only stores references. All configuration is read later in onPreExecute, on the UI thread.
	 */
	public DLCDownloaderWithoutUDW3(Activity _context, Handler handler) {
		this.context = _context;
		this.m_ParentCallBackHandler = handler;
	}

	/**
	 * Runs on the UI thread before doInBackground, so every field it sets is ready before patch
	 * starts. If the intent has no extras, getExtras returns null and the first lookup fails.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Intent intent = context.getIntent();
		if(intent != null) {
			APP_NAME = intent.getExtras().getString("app_name");
			servicePlatformType = intent.getExtras().getInt("servicePlatformType", servicePlatformType);
			PREFER_EXTERNAL_PATH = intent.getExtras().getString("preferExternalPath");
			// With no preferred path, the DLC, obb and download folders all fall back to the
			// primary external storage directory.
			if(PREFER_EXTERNAL_PATH == null || PREFER_EXTERNAL_PATH.isEmpty()) {
				PREFER_EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			isShippingMode = intent.getExtras().getBoolean("isShippingMode");
			bSkipDLCDownload = intent.getExtras().getBoolean("dlc_skip_download");
			SERVICE_STATE_CHECK_URL = intent.getExtras().getString("szServiceStateUrl");
			DOWNLOAD_CDN_URL = intent.getExtras().getString("szCDNDownloadUrl");
			szBundleId = intent.getExtras().getString("szBundleId");
			szVersion = intent.getExtras().getString("szVersion");
			szType = intent.getExtras().getString("szType");
			szLang = intent.getExtras().getString("szLang");
			szFgid = intent.getExtras().getString("szFgid");
			szAdditionalDownloadTarget = intent.getExtras().getString("sz@_");
			// szType must hold at least one character, or charAt throws. For example, a szType
			// beginning with 'x' stores the code of 'x' for later renderer matching.
			nRendererType = szType.charAt(0);
					
			szMarketType = intent.getExtras().getString("szMarketType");
			szServiceType = intent.getExtras().getString("szServiceType");

			// Only the extras for the active platform are read. For UDW, missing values become
			// empty strings, so later isEmpty checks do not meet null.
			if(servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_AGW) {
				szPlatform = intent.getExtras().getString("szPlatform");
				szUid = intent.getExtras().getString("szUid");
			} else if(servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_UDW) {
				szUrlForUDW = intent.getExtras().getString("urlForUDW"); 
				if(szUrlForUDW == null) szUrlForUDW = "";
				szUpdateInfoForUDW = intent.getExtras().getString("updateInfoForUDW");
				if(szUpdateInfoForUDW == null) szUpdateInfoForUDW = "";
			}
		}

		// Cached here because onProgressUpdate and the dialogs need these strings later without
		// fetching the resources again.
		Resources res = context.getResources();
		if(res != null) {
			dlc_downloading 					= res.getString(R.string.dlc_downloading);
			dlc_download_done 					= res.getString(R.string.dlc_download_done);
			dlc_unzipping 						= res.getString(R.string.dlc_unzipping);
			dlc_download_failed 				= res.getString(R.string.dlc_download_failed);
			dlc_download_failed_alert			= res.getString(R.string.dlc_download_failed_alert);
			dlc_download_failed_geturl 			= res.getString(R.string.dlc_download_failed_geturl);
			dlc_download_failed_need_more_space	= res.getString(R.string.dlc_download_failed_need_more_space);

			// The array needs at least two entries. The first becomes the wait line and the second
			// is stored for percentage text; with fewer entries both stay empty.
			String[] params = res.getStringArray(R.array.dlc_downloading_percentage_info);
			if(params.length >= 2) {
				dlc_waitfor_seconds = params[0];
				dlc_percentage_info = params[1];
			}
		}
	}

	/**
	 * Resets the failure flags so that a reused instance does not carry them over, then runs the
	 * whole update on the worker thread.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		bDestroying = false;
		bDownloadFailed = false;
		bNeedMoreSpace = false;
		patch();
		return 1;
	}

	/**
	 * Blocks the calling worker thread until the user picks an item in a single-choice dialog on
	 * the UI thread. It returns the text of that item up to the first space. It must not be called
	 * on the UI thread, because the latch would then never be released.
	 */
	private String SelectStorage() {
		final CountDownLatch signal = new CountDownLatch(1);

		final CharSequence[] items = SBUtil.SelectStorage(context);

		context.runOnUiThread(new Runnable() {
			public void run() {
				if (dlg != null) dlg = null;

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle("Select Storage");
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						selectedIndex = item;
						dlg.dismiss();
						signal.countDown();
					}
				});

				dlg = builder.create();
				dlg.show();
			}
		});

		try {
			signal.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}

		// For example, an item shown as "/storage/sdcard1 (12GB)" yields "/storage/sdcard1". With
		// no selection the result is an empty string.
		if (selectedIndex != -1)
			return items[selectedIndex].toString().split(" ")[0];

		return "";
	}

	/**
	 * Runs on the UI thread for each publishProgress. It builds two status lines from the step and
	 * the shared counters, then resizes the progress bar.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		int step = progress[0];
		int percentage = progress[1];

		// Values outside 0 to 100 are shown as full. For example, -5 and 130 both display as 100%.
		if (percentage > 100 || percentage < 0) {
			percentage = 100;
		}

		String szLine1 = "";
		String szLine2 = "";
		
		// These read fields that the worker writes while downloading, so the sizes and indices
		// shown may lag by one update.
		String strDownloadSizeInfo = " [" + lCurrentDownloadSize + "MB/" + lTotalFileSize + "MB]";
		String strCurrentFileInfo = " [" + dlc_cur_index + "/" + dlc_total_count + "]";

		if (step == STEP_DOWNLOAD) {
			szLine2 = dlc_waitfor_seconds + strDownloadSizeInfo;
		} else {
			if (isShippingMode) {
				szLine2 = dlc_waitfor_seconds;
			} else {
				szLine2 = dlc_waitfor_seconds + " (" + curDLCName + ")";
			}
		}
			
		if (step == STEP_DOWNLOAD) {
			String strWifiMode = " [NON-WiFi]";
			if (bWifiEnabled) {
				strWifiMode = " [WiFi]";
			}

			if (isShippingMode) {
				szLine1 = dlc_downloading + strCurrentFileInfo;
			} else {
				szLine1 = dlc_downloading + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]" + strWifiMode;
			}
			SetDownloadStatusText(szLine1, szLine2);
		} else if (step == STEP_UNZIP) {
			if (isShippingMode) {
				szLine1 = dlc_unzipping + strCurrentFileInfo;
			} else  {
				szLine1 = dlc_unzipping + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]";
			}
			SetDownloadStatusText(szLine1, szLine2);
		} else if (step == STEP_DOWNLOAD_DONE) {
			SetDownloadStatusText(dlc_download_done, "");
		}

		// SetDisplayConfig must have been called, or only the text lines update. With m_nWidth 400
		// and 37 percent, the bar width becomes 400*37/100 = 148.
		if (m_DownLoadBar != null && m_lp != null && m_DownLoadPercent != null) {
			m_lp.width = m_nWidth * percentage / 100;
			m_DownLoadBar.setLayoutParams(m_lp);
			String szPercent = percentage + "%";
			m_DownLoadPercent.setText(szPercent);
		}
	}

	// 작업이 끝났을 때 호출된다.
	@Override
	protected void onPostExecute(Integer result) {
		if(isShippingMode==false) {
			Log.i(TAG, "onPostExecute : result=["+result+"]");
		}
		
		// Sent whenever the task is not cancelled, even when patch has already sent a failed or
		// cancelled message, so the handler may receive DONE after an earlier failure.
		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_DONE);
	}

	@Override
	protected void onCancelled() {
		// DLC 다운로드 취소
		if(isShippingMode==false) {
			Log.i(TAG, "onCancelled : context=["+context+"]");
		}
		
		// Runs in place of onPostExecute once cancel has been called, for example from onDestroy.
		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
	}

	/**
	 * Clearing bPaused lets a worker waiting in checkPaused resume within about 500 ms.
	 */
	public void wakeUp() {
		if(isShippingMode==false) {
			Log.w(TAG, " bPaused=["+bPaused+"]");
		}
		bPaused = false;	
	}
	
	public void pause() {
		bPaused = true;
	}
	
	/**
	 * Called from the download and unzip loops whenever the percentage changes. While paused, it
	 * polls every 500 ms and returns false only if the task is cancelled, which makes the caller
	 * stop its loop. It returns true at once when not paused.
	 */
	private boolean checkPaused() {
		// Sleep...
		if(bPaused == true) {
			try {
				while(bPaused == true){
					Log.e(TAG, "waiting for bPaused...");
					Thread.sleep(500);
					
					if(isCancelled() == true){
						Log.e(TAG, "CANCEL detected...");
						return false;
					}				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e(TAG, "unlocked bPaused...");
		}
		return true;
	}
	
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
	 * cancel(true) also interrupts the worker. Loops see isCancelled, and each list in patch ends
	 * with a cancelled message.
	 */
	public void onDestroy() {
		bDestroying = true;
		this.cancel(true);
	}

	public void SetTextViewInfo(TextView tv1, TextView tv2) {
		this.m_DownLoadDisplay = tv1;
		this.m_DownLoadDisplay1 = tv2;
	}
	
	/**
	 * The current width of pLp is taken as the 100% width, and pLp itself is changed on each
	 * progress update, so the caller must set its full width before registering.
	 */
	public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pLp) {
		this.m_DownLoadPercent = pDownLoadPercent;
		this.m_DownLoadBar = pDownLoadBar;
		this.m_lp = pLp;
		this.m_nWidth = this.m_lp.width;
	}
	
	/**
	 * Either view may be null; a missing view is simply not updated.
	 */
	private void SetDownloadStatusText(String szDisplay, String szDisplay1) {
		if(m_DownLoadDisplay != null) {
			m_DownLoadDisplay.setText(szDisplay);
		}
		if(m_DownLoadDisplay1 != null) {
			m_DownLoadDisplay1.setText(szDisplay1);
		}
	}

	/**
	 * Logs every key and value in the preferences file for debugging. A null value would throw
	 * when toString is called on it.
	 */
	private void debugPrint_SharedPreferenceAll() {
		SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);
		Map<String, ?> keys = sp.getAll();

		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			Log.d("SharedPreferences", entry.getKey() + " : " + entry.getValue().toString());
		}
	}

	/**
	 * Checks szInstalledStorageInfo through SBUtil and returns true if it is mounted. Otherwise it
	 * blocks on a dialog that only offers OK, which sets bContinue to false.
	 */
	private boolean checkMounted_ExternalStorage(String storageName) {
		bContinue = true;

		if(!(SBUtil.isMounted_SecondaryExternalMemory(szInstalledStorageInfo))) {
			final CountDownLatch signal = new CountDownLatch(1);
			context.runOnUiThread(new Runnable() {
				public void run() {
					// External sd card could be removed.
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					alert_confirm.setMessage(context.getString(R.string.external_sdcard_not_mounted)).setCancelable(false).setPositiveButton(context.getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									bContinue = false;
									signal.countDown();

								}
							});
					AlertDialog alert = alert_confirm.create();
					alert.show();
				}
			});
			try {
				signal.await();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
		}
		return bContinue;
	}

	/**
	 * Reports true only when the Wi-Fi network type exists and is connected. Other networks such
	 * as mobile data give false.
	 */
	private boolean isEnabledWifiConnection(Context context) {
		boolean bRet = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if(wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}
		return bRet;
	}
	
	/**
	 * With Wi-Fi connected, it returns true at once. Otherwise the worker blocks on a dialog whose
	 * continue button returns true and whose stop button returns false. It also sets bWifiEnabled,
	 * which the status line reads.
	 */
	private boolean CheckWifiStatus()
	{
		final CountDownLatch signal = new CountDownLatch(1);

		bWifiEnabled = isEnabledWifiConnection(context);
		if(bWifiEnabled == false)
		{
			context.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					alert_confirm.setMessage(context.getString(R.string.wifi_disabled)).setCancelable(false).setPositiveButton(context.getString(R.string.dlc_download_continue),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Log.e(TAG, "OK");

									bContinue = true;
									signal.countDown();
								}

							}).setNegativeButton(context.getString(R.string.dlc_download_stop),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Log.e(TAG, "No");

									bContinue = false;
									signal.countDown();
								}

							});
					AlertDialog alert = alert_confirm.create();
					alert.show();
				}
			});

			try
			{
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
	 * Compares the required bytes with the free space of PREFER_EXTERNAL_PATH. When space is
	 * short, it blocks on an alert whose OK button sends NEED_MORE_SPACE, then returns false so
	 * that patch stops.
	 */
	private boolean checkFreeSpace(long totalDownloadSize) {
		final CountDownLatch signal2 = new CountDownLatch(1);
		final long lDownloadFileSize = totalDownloadSize;
		final long lLocalFreeSpace = SBUtil.getFreeSpaceForStorage(PREFER_EXTERNAL_PATH);
			
		if(isShippingMode==false) {
			Log.i(TAG, "lDownloadFileSize:" + lDownloadFileSize + " lLocalFreeSpace:" + lLocalFreeSpace);
		}
		if(lDownloadFileSize > lLocalFreeSpace) {
		// 현재는 FREE SPACE CHECK 만 수행하는 것이니 OK버튼 누르면 어플 종료
			context.runOnUiThread(new Runnable() {
				public void run() {
					String message = "[Warning] LOW_SPACE!!!";
					
					Resources res = context.getResources();
					if(res != null) {
						String[] params = res.getStringArray(R.array.dlc_low_space);
						if(params.length >= 2) {
							// The "{$SIZE$}" placeholder in the second string is replaced with the
							// formatted required size, and the result is appended to the first
							// string.
							message = params[0] + (params[1].replace("{$SIZE$}", SBUtil.memoryFormatter(lDownloadFileSize))) ;
						}
					}

					new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface i, int a) {
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE);
							signal2.countDown();
						}
					}).setCancelable(false).show();
				}
			});

			try
			{
				signal2.await();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Shows a non-cancelable alert and blocks until OK, which sends MSG_ID_DOWNLOAD_FAILED. It
	 * does not stop anything itself; each caller returns right after it.
	 */
	private void AlertAndExit(final String szMessage) {
		final CountDownLatch signal2 = new CountDownLatch(1);
		
		context.runOnUiThread(new Runnable() {
			public void run() {
			    new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(szMessage)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface i, int a) {
						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_FAILED);
			        	signal2.countDown();
			        }
			    }).setCancelable(false)
			    .show();
			}
		});

		try
		{
			signal2.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Same blocking alert as AlertAndExit, but OK sends no message and the caller may carry on.
	 */
	private void AlertAndContinue(final String szMessage) {
		final CountDownLatch signal2 = new CountDownLatch(1);
		
		context.runOnUiThread(new Runnable() {
			public void run() {
			    new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(szMessage)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface i, int a) {
			        	signal2.countDown();
			        }
			    }).setCancelable(false)
			    .show();
			}
		});

		try
		{
			signal2.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * With base C, bundle B, service S and market M, it returns "C/B/S/M", or "C/B/S/M/V" when
	 * version V is non-empty. A null or empty version leaves the version segment out.
	 */
	String getDownloadUrl(String version) {
		String url = DOWNLOAD_CDN_URL + "/" + szBundleId + "/" + szServiceType + "/" + szMarketType;
		if(version != null && version.isEmpty() == false) {
			url += ("/" + version);
		}
		
		if(isShippingMode==false) { 
			Log.i(TAG, "url = " + url);
		}
		return url;
	}

	void setPreferExternalPath(String externalPath){
		PREFER_EXTERNAL_PATH = externalPath;
	}
	
	/**
	 * Downloads always land under the preferred external path, even in shipping mode where the
	 * extracted files go to internal storage.
	 */
	String getDownloadFolder() {
		return PREFER_EXTERNAL_PATH + "/Blade/Download/";
	}
	
	/**
	 * Extraction target for DLC zips and the base folder for delete commands; it switches to
	 * internal storage in shipping mode.
	 */
	String getLocalDlcFolder() {
		String destPath = null;
		if(!isShippingMode) {
			destPath = PREFER_EXTERNAL_PATH + "/Blade/DLC/";
		}
		else {
			destPath = context.getFilesDir().getPath() + "/Blade/DLC/";
		}
		return destPath;
	}
	
	String getLocalDlcFolder(String storageName) {
		String destPath = storageName + "/Blade/DLC/";
		return destPath;
	}

	/**
	 * Obb zips are unpacked here, one level above the DLC folder, so their entry paths decide
	 * where they end up under Blade.
	 */
	String getLocalObbFolder() {
		String destPath = null;
		if(!isShippingMode) {
			destPath = PREFER_EXTERNAL_PATH + "/Blade/";
		}
		else {
			destPath = context.getFilesDir().getPath() + "/Blade/";
		}
		return destPath;
	}

	/**
	 * Creates the folder with any missing parents. A failed mkdirs is only logged, so a later file
	 * open is where the failure shows.
	 */
	void createFolderRecursively(File _dir) {
		if (!_dir.exists()) {
			boolean bOk = _dir.mkdirs();
			
			if(isShippingMode==false) {
				Log.i(TAG, "_dir : " + _dir + "_dir.mkdirs' bOk=[" + bOk + "]");
			}
		} else {
			if(isShippingMode==false) {
				Log.i(TAG, "Folder is exist : " + _dir.getPath());
			}
		}
	}
	
	// The 'patch()' function may take long time if there are many patch files.
	// This function run on a background thread.
	// Do not change UI objects directly on this method!
	void patch()
	{
		// "-2" matches none of the states that CheckServiceState or CheckUpdateCode accept, so a
		// branch that never parses a state cannot pass by accident.
		downloadedFiles = 0;
		SERVICE_STATE = "-2";

		File dlcDir = new File(getLocalDlcFolder());
		createFolderRecursively(dlcDir);
		
		String rootUrl = "";
		// Version-info mode: fetch versionInfo.json from the base URL without a version, parse it,
		// and continue only if the state is "0".
		if(servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_VERSION_INFO_JSON) {
			rootUrl = getDownloadUrl(null);
			String jsonVersionInfo = downloadJsonFromUrl(rootUrl, "/" + VERSION_INFO_JSON);
			
			// Every fetch helper returns the literal "-1" on any exception, and each call site
			// tests for it before parsing.
			if(jsonVersionInfo.compareToIgnoreCase("-1")==0) {
				Log.d(TAG, "downloadJsonFromUrl() failed. szUrlForUDW : " + szUrlForUDW);
				AlertAndExit(dlc_download_failed_geturl);
				return;
			}

			boolean ret = parseVersionInfo(jsonVersionInfo);
			if(ret == false) {
				return;
			}
			
			// Check if the game can start or not
			boolean bContinue = CheckServiceState(SERVICE_STATE, true);
			if(bContinue == false) return;			
		// Get Fgid from UDW
		} else if(servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_UDW) {
			
			if(isShippingMode==false) {
				Log.d(TAG, "WITH_UDW : szUrlForUDW=[" + szUrlForUDW + "]");
			}
			
			// UDW mode makes two fetches. The first gives the update code and may replace the CDN
			// base; the second gives the file-set number under FTT.
			if(szUrlForUDW != null && !szUrlForUDW.isEmpty()) {
				String jsonUDWUpdateInfo = downloadJsonFromUrl(szUrlForUDW, "");
				if(jsonUDWUpdateInfo.compareToIgnoreCase("-1")==0) {
					Log.d(TAG, "downloadJsonFromUrl() failed. szUrlForUDW : " + szUrlForUDW);
					AlertAndExit(dlc_download_failed_geturl);
					return;
				}

				if(isShippingMode==false) {
					Log.d(TAG, "WITH_UDW : jsonServiceInfo =[" + jsonUDWUpdateInfo  + "]");
				}
				
				boolean ret = parseUpdateCode(jsonUDWUpdateInfo);
				if(ret == false) {
					return;
				}
				
				// Check if the game can start or not
				boolean bContinue = CheckUpdateCode(SERVICE_STATE, true);
				// Only code "3" passes. Code "1" has already shown NOTICE and sent the failed
				// message before this return.
				if(bContinue == false) {
					return;
				}

				if(isShippingMode==false) {
					Log.d(TAG, "WITH_UDW : szUpdateInfoForUDW=[" + szUpdateInfoForUDW + "]");
				}

				String jsonUpdateInfo = downloadJsonFromUrl(szUpdateInfoForUDW, "");
				if(jsonUpdateInfo.compareToIgnoreCase("-1")==0) {
					Log.d(TAG, "downloadJsonFromUrl() failed. jsonUpdateInfo : " + jsonUpdateInfo);
					AlertAndExit(dlc_download_failed_geturl);
					return;
				}
				
				if(isShippingMode==false) {
					Log.d(TAG, "WITH_UDW : jsonUpdateInfo=[" + jsonUpdateInfo + "]");
				}
				
				bContinue = getFgidFromUDW(jsonUpdateInfo);
				if(bContinue == false) {
					return;
				}
			}
		// Get Fgid from AGW
		} else if(servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_AGW) {
			// AGW mode sends these values as a query string, without URL-encoding them, to
			// SERVICE_STATE_CHECK_URL, then parses the reply in the same format as
			// versionInfo.json.
			String params = "version=" + szVersion;
			params = params + "&servicetype="   + szServiceType;
			params = params + "&gameid="        + szBundleId;
			params = params + "&platform="      + szPlatform;
			params = params + "&markettype="    + szMarketType;
			params = params + "&uid="           + szUid;

			if(isShippingMode==false) {
				Log.d(TAG, "WITH_AGW : url=[" + SERVICE_STATE_CHECK_URL + "?" + params + "]");
			}
			String jsonVersionInfo = downloadJsonFromUrl_Get(SERVICE_STATE_CHECK_URL, params);
			if(jsonVersionInfo.compareToIgnoreCase("-1")==0) {
				Log.d(TAG, "downloadJsonFromUrl_Get() failed. szUrl : " + SERVICE_STATE_CHECK_URL + "?" + params);
				AlertAndExit(dlc_download_failed_geturl);
				return;
			}

			boolean ret = parseVersionInfo(jsonVersionInfo);
			if(ret == false) {
				return;
			}
			
			// Check if the game can start or not
			boolean needUpdate = CheckServiceState(SERVICE_STATE, true);
			if(needUpdate == false) {
				return;
			}			
		}
		
		// A non-null szFgid from the intent replaces whatever FGID the platform branch produced.
		if(szFgid != null) {
			FGID = szFgid;
		}
		if(isShippingMode == false) {
			Log.i(TAG, "versionInfo : szVersion=[" + szVersion + "] FGID=[" + FGID + "] SERVICE_STATE=[" + SERVICE_STATE + "] AUTH_SERVER=[" + AUTH_SERVER +"]");
		}
		// FGID must be a decimal integer here; it becomes the number stored as FileSetNo after a
		// full successful run.
		_lNewFileSetNo = Integer.valueOf(FGID);

		// With the version segment added, the manifest URL is "C/B/S/M/V/<FGID>/updateInfo.json".
		rootUrl = getDownloadUrl(szVersion);
		String jsonUpdateInfo = downloadJsonFromUrl(rootUrl, "/" + FGID + "/" + UPDATE_INFO_JSON);
		
		if(jsonUpdateInfo.compareToIgnoreCase("-1")==0) {
			Log.d(TAG, "downloadJsonFromUrl() failed. rootUrl : " + rootUrl + "/" +FGID + "/" + UPDATE_INFO_JSON);
			AlertAndExit(dlc_download_failed_geturl);
			return;
		}
	
		// Every file URL in the manifest is relative to this folder; download builds DOWNLOAD_URL
		// + "/" + cdnurl.
		DOWNLOAD_URL = rootUrl + "/" + FGID;
		// A non-empty target list switches the run to optional-group mode, in which only manifest
		// entries whose names start with one of its comma-separated prefixes are considered.
		boolean forAdditionalDLCGroup = (szAdditionalDownloadTarget != null && szAdditionalDownloadTarget.isEmpty()==false);
		long downloadSize = parseUpdateInfo(jsonUpdateInfo, forAdditionalDLCGroup, szAdditionalDownloadTarget);

		final boolean CHECK_FREE_SPACE = true;
		if(CHECK_FREE_SPACE){
			// The check must come before classifyDownloadInfo and before any download, so a
			// shortage stops the run before anything on disk changes.
			boolean bEnoughFreeSpace = checkFreeSpace(downloadSize);
			if (!bEnoughFreeSpace) {
				return;
			}		
		}

		classifyDownloadInfo();
		
		// The optional group is used only if the target list actually matched something; otherwise
		// the run falls back to the normal lists.
		if(forAdditionalDLCGroup && (downloadList_Optional_full.size() > 0 || downloadList_Optional_partial.size() > 0)) {
			dlc_total_count = downloadList_Optional_full.size() + downloadList_Optional_partial.size();
		} else {
			dlc_total_count = downloadList_obbFull.size() + downloadList_obbPartial.size() + downloadList_partial.size() + downloadList_full.size();
		}

		boolean bContinue = true;

		// With nothing to download, neither the Wi-Fi prompt nor any progress appears; the run
		// goes straight to the command and list loops, which find nothing to do.
		if(dlc_total_count > 0) {
			publishProgress(new Integer[]{STEP_DOWNLOAD, 0});
			bContinue = CheckWifiStatus();
		}
		// Declining the Wi-Fi prompt sends a cancel message, after which onPostExecute still sends
		// DONE.
		if(bContinue == false) {
			m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
		} else {
			// download
			if(isShippingMode == false) {
				Log.i(TAG, "downloadList_cmdList.size=[" + downloadList_cmdList.size() + "]");
				Log.i(TAG, "downloadList_obb.size=[" + downloadList_obbFull.size() + "]");
				Log.i(TAG, "downloadList_obbPartial.size=[" + downloadList_obbPartial.size() + "]");
				Log.i(TAG, "downloadList_full.size=[" + downloadList_full.size() +"]");
				Log.i(TAG, "downloadList_partial.size=[" + downloadList_partial.size() +"]");
				Log.i(TAG, "downloadList_Optional_full.size=[" + downloadList_Optional_full.size() +"]");
				Log.i(TAG, "downloadList_Optional_partial.size=[" + downloadList_Optional_partial.size() +"]");
			}

			// The loops below store each entry's version under its dlc name as soon as it
			// succeeds, so an interrupted run skips finished entries next time.
			SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);
			long lCheckTime = System.currentTimeMillis();

			bPaused = false;
			dlc_cur_index = 0;
			boolean bSuccessed = true;
			File downloadFolder = new File(getDownloadFolder());
			createFolderRecursively(downloadFolder);
			// download obb first.

			if(forAdditionalDLCGroup && (downloadList_Optional_full.size() > 0 || downloadList_Optional_partial.size() > 0)) {
				downloadAdditionDLCGroup(szAdditionalDownloadTarget, sp);
			} else {
				// Commands run before any download so that stale files are removed before new
				// content is extracted. Each command's fgid must parse as an integer.
				for(DLCCommand cmd : downloadList_cmdList) {
					int cmdFgid = Integer.valueOf(cmd.fgid);
					if(_lSavedFileSetNo >= cmdFgid) {
						continue;
					}

					processDLCCommand(cmd);

					if(isCancelled() == true) {
						break;
					}	
				}

				// Obb content is processed before DLC content. The first failure or cancel breaks
				// the loop, and the check below stops the run.
				for(FileInfo fi : downloadList_obbFull) {
					dlc_cur_index++;
					// The index is raised before the version test, so skipped entries still
					// advance the shown counter.
					if(_lSavedFileSetNo >= Integer.valueOf(fi.version)) continue;

					bSuccessed = downloadObbFile(fi);

					if(isCancelled() == true || bSuccessed == false) {
						break;
					}

					// commit writes synchronously, so the version is on disk before the next,
					// possibly interrupted, file starts.
					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.version);
					edit.commit();
				}

				// bDownloadFailed picks the failure alert (with need-more-space text if ENOSPC was
				// seen); otherwise the abort came from a cancel and only a cancel message is sent.
				if(bSuccessed == false || isCancelled() == true) {
					if(bDownloadFailed == true) {
						AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
					} else {
						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
					}
					return;
				}

				for(FileInfo fi : downloadList_obbPartial) {
					dlc_cur_index++;
					if(_lSavedFileSetNo >= Integer.valueOf(fi.version)) continue;

					bSuccessed = downloadObbFile(fi);

					if(isCancelled() == true || bSuccessed == false) {
						break;
					}

					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.version);
					edit.commit();
				}

				if(bSuccessed == false || isCancelled() == true) {
					if(bDownloadFailed == true) {
						AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
					} else {
						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
					}
					return;
				}

				for(FileInfo fi : downloadList_full) {
					dlc_cur_index++;
					if(_lSavedFileSetNo >= Integer.valueOf(fi.version)) continue;

					bSuccessed = downloadDLCFile(fi);

					if(isCancelled() == true || bSuccessed == false) {
						break;
					}

					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.version);
					edit.commit();
				}

				if(bSuccessed == false || isCancelled() == true) {
					if(bDownloadFailed == true) {
						AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
					} else {
						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
					}
					return;
				}

				for(FileInfo fi : downloadList_partial) {
					dlc_cur_index++;
					if(_lSavedFileSetNo >= Integer.valueOf(fi.version)) continue;

					bSuccessed = downloadDLCFile(fi);

					if(isCancelled() == true || bSuccessed == false) {
						break;
					}
					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.version);
					edit.commit();
				}

				if(bSuccessed == false || isCancelled() == true) {
					if(bDownloadFailed == true) {
						AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
					} else {
						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
					}
					return;
				}

				// FileSetNo is written only after all four lists succeed, so any abort leaves the
				// old set number and the next run rechecks the same manifest.
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("FileSetNo", _lNewFileSetNo);
				edit.apply();

				// If the whole run took under a second, the "done" text is shown and held for 2 s
				// so the user can see it.
				if(System.currentTimeMillis() - lCheckTime < 1000) {
					publishProgress(new Integer[]{STEP_DOWNLOAD_DONE, 100});
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * POSTs form data encoded as EUC-KR and reads the reply with the same charset. Lines are
	 * joined without separators, which keeps JSON valid. Any exception gives "-1".
	 */
	String downloadJsonFromUrl_Post(String szUrl, String params) {
		StringBuilder html = new StringBuilder();
		String szResult;
		curDLCName = "v_info";

		try {
			URL url = new URL(szUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.setRequestMethod("POST");
			conn.setDoInput(true); // receive comming messages
			conn.setDoOutput(true); 
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // server to read data
			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes("euc-kr"));
			os.flush();
			os.close();
			conn.connect();

			// The content length is used as the reader's buffer size.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "euc-kr"), conn.getContentLength());
			while (true) {
				String line = br.readLine();
				if (line == null){
					break;
				}
				html.append(line);
			}
			br.close();
		} catch (Exception e) {
			szResult = "-1";
			Log.e(TAG, "error : " + e.toString());
			return szResult;
		}
		
		szResult = html.toString();
		szResult.trim();
		return szResult;
	}
	
	/**
	 * Only parses the string. It returns the URL, or null if the string is malformed, and opens no
	 * connection.
	 */
	URL safeConnect(String urlString) {
		URL url = null;
		int tries = 4;
		try {
			url = new URL(urlString);
		}
		catch (Exception e) {
			return null;
		}

	    return url;
	}

	/**
	 * GET request to szUrl + "?" + params, decoded with the platform default charset. An error or
	 * non-success HTTP reply throws inside the try, which gives "-1".
	 */
	String downloadJsonFromUrl_Get(String szUrl, String params) {
		StringBuilder html = new StringBuilder();
		String szResult;
		curDLCName = "v_info";

		try {
			URL url = new URL(szUrl + "?" + params);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while (true) {
				String line = br.readLine();
				if(line == null){
					break;
				}
				html.append(line);
			}
			br.close();
		} catch (Exception e) {
			szResult = "-1";
			Log.e(TAG, "error : " + e.toString());
			return szResult;
		}

		szResult = html.toString();
		szResult.trim();
		return szResult;
	}

	/**
	 * Fetches szRootUrl + jsonFilePath and sets curDLCName to the path so the status line shows
	 * what is being fetched. On any exception it returns "-1".
	 */
	String downloadJsonFromUrl(String szRootUrl, String jsonFilePath) {
		StringBuilder html = new StringBuilder();
		String szUrl, szResult;
		curDLCName = jsonFilePath;

		try {
			szUrl = szRootUrl + jsonFilePath;
			
			URL url = new URL(szUrl);

			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while (true) {
				String line = br.readLine();
				if(line == null) {
					break;
				}
				html.append(line);
			}

			br.close();
		} catch (Exception e) {
			szResult = "-1";
			Log.e(TAG, "error : " + e.toString());
			return szResult;
		}

		szResult = html.toString();
		szResult.trim();
		return szResult;
	}
	
	/**
	 * Returns true only for json_version "1.0.0" with all four required keys present; any other
	 * version or a parse error leaves the fields partly set and returns false.
	 */
	boolean parseVersionInfo(String page) {
		boolean ret = false;
		try {
			JSONObject json = new JSONObject(page);
			JSON_VERSION = json.getString("json_version");

			if(JSON_VERSION.equalsIgnoreCase("1.0.0")) {
				SERVICE_STATE = json.getString("servicestate");
				NOTICE =	json.getString("notice");
				FGID = json.getString("fgid");
				AUTH_SERVER = json.getString("serverinfo");
				if(json.isNull("cdnurl") == false) {
					String url = json.getString("cdnurl");
					if(url != null && url.isEmpty() == false) {
						// The cdnurl value is URL-decoded before use; for example, "a%2Fb" becomes
						// "a/b". An empty value keeps the CDN base from the intent.
						DOWNLOAD_CDN_URL = URLDecoder.decode( url, "UTF-8" );

						if(isShippingMode==false) {
							Log.i(TAG, "cdnurl : before=[" + url + "] after=[" + DOWNLOAD_CDN_URL + "]");			
						}
					}
				}
				ret = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
		}

		return ret;
	}

	/**
	 * Reads Code into SERVICE_STATE and Url into AUTH_SERVER. A missing key throws and returns
	 * false, and a present cdnurl replaces the CDN base without decoding.
	 */
	boolean parseUpdateCode(String page) {
		boolean ret = false;
		try {
			JSONObject json = new JSONObject(page);
			SERVICE_STATE = json.getString("Code");
			AUTH_SERVER = json.getString("Url");
			if(json.isNull("cdnurl") == false) {
				String url = json.getString("cdnurl");
				if(url != null) {
					DOWNLOAD_CDN_URL = url;
				}
			}
			ret = true;
		} catch (Exception ex) {
			Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
		}

		return ret;
	}


	boolean getFgidFromUDW(String page) {
		boolean ret = false;
		try {
			JSONObject json = new JSONObject(page);
			json = json.getJSONObject("FTT");
			FGID = json.getString("@FileSetNo");

			ret = true;
		} catch (Exception ex) {
			Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
		}

		return ret;
	}

	/**
	 * Only "3" lets the update continue. "1" shows NOTICE and sends a failure message when
	 * bShowAlert is set. Any other code returns false silently.
	 */
	boolean CheckUpdateCode(String code, boolean bShowAlert) {
		boolean bContinue = false;

		if(code.equalsIgnoreCase("3")) {
			bContinue = true;
		} else if(code.equalsIgnoreCase("1")) {
			if(bShowAlert == true) {
				AlertAndExit(NOTICE);
			}
		} else if(code.equalsIgnoreCase("2")) {
		}

		return bContinue;
	}

	/**
	 * Only "0" continues. "1" shows NOTICE when alerts are on, and every other state stops without
	 * a message.
	 */
	boolean CheckServiceState(String state, boolean bShowAlert) {
		boolean bContinue = false;

		if(state.equalsIgnoreCase("0")) {
			bContinue = true;
		} else if(state.equalsIgnoreCase("1")){
			if(bShowAlert == true) {
				AlertAndExit(NOTICE);
			}
		} else if(state.equalsIgnoreCase("2")){
		}

		return bContinue;
	}

	/**
	 * Fills fileInfos and downloadList_cmdList from the manifest and returns the bytes needed.
	 * That total is the sum of the matching renderer entries plus the largest of them once more.
	 */
	long parseUpdateInfo(String page, boolean forAdditionalDLCGroup, String szAdditionalDownloadTarget) {
		long totalDownloadSize = 0;
		long maxElementSize = 0;
		
		String additionalTargetList = "";
		if(forAdditionalDLCGroup && szAdditionalDownloadTarget != null) {
			additionalTargetList = szAdditionalDownloadTarget;
		}
		// Outside optional-group mode this splits an empty string, and the resulting list is never
		// read.
		String[] dlcList = additionalTargetList.split(",");
		try {
			JSONObject json = new JSONObject(page);
			JSONObject data = json.getJSONObject("data");

			// The manifest's fgid becomes the new set number even when it differs from FGID.
			_lNewFileSetNo = Integer.valueOf(data.getString("fgid"));

			SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);
			_lSavedFileSetNo = sp.getInt("FileSetNo", 0 );

			// With no dlc array, 0 is returned at once and the cmd section is not read.
			if(data.isNull("dlc")) {
				return totalDownloadSize;
			}
			JSONArray dlclist = data.getJSONArray("dlc");
			if(dlclist != null) {
				// Entries of these types are kept for every renderer, in addition to entries whose
				// type starts with nRendererType.
				final int type_0 = '0';
				final int type_n = 'n';
				final int type_N = 'N';
				
				for(int i = 0; i < dlclist.length(); i++) {
					JSONObject jsonDlc = dlclist.getJSONObject(i);
					if(jsonDlc != null) {
						String fileName = jsonDlc.getString("name");
						String fileSize = jsonDlc.getString("size");
						String fileVersion = jsonDlc.getString("version");
						String targetFilePath = jsonDlc.getString("url");
						String opt = jsonDlc.getString("opt");
						String type = jsonDlc.getString("type");
						int rendererType = type.charAt(0);
													
						// Optional mode ignores the saved set number and keeps every entry whose
						// name starts with a listed prefix.
						if(forAdditionalDLCGroup) {
							for(String dlcName : dlcList) {
								if(fileName.startsWith(dlcName)) {
									fileInfos.add(new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type));

									// get downloadSize
									if(nRendererType == rendererType || rendererType == type_0 || rendererType == type_n || rendererType == type_N) {
										long lFileSize = Long.parseLong(fileSize);
										
										totalDownloadSize += lFileSize;
										// the largest element is added once more as room for unpacking
										if(maxElementSize < lFileSize) {
											maxElementSize = lFileSize;
										}
									}
								}
							}
						} else {
							// Normal mode keeps only entries newer than the saved set. For
							// example, with FileSetNo 12, an entry with version 13 is kept and one
							// with version 12 is dropped.
							if(_lSavedFileSetNo < Integer.valueOf(fileVersion)) {
								fileInfos.add(new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type));

								// get downloadSize
								if(nRendererType == rendererType || rendererType == type_0 || rendererType == type_n || rendererType == type_N) {
									long lFileSize = Long.parseLong(fileSize);
									
									totalDownloadSize += lFileSize;
									// the largest element is added once more as room for unpacking
									if(maxElementSize < lFileSize) {
										maxElementSize = lFileSize;
									}
								}
							}
						}
					}
				}
			}
			// The cmd array sits at the top level of the document, not inside data.
			if(json.isNull("cmd") == false) {
				JSONArray cmdList = json.getJSONArray("cmd");
				if(cmdList != null) {
					for(int i = 0; i < cmdList.length(); i++) {
						JSONObject jsonCmd = cmdList.getJSONObject(i);
						if(jsonCmd != null) {
							String command = jsonCmd.getString("command");
							String target = jsonCmd.getString("target");
							String fgid = jsonCmd.getString("fgid");
							
							if(fgid != null) {
								// SavedFgid < Fgid 이면 Cmd에 있는 Fgid가 더 크고, 이경우 로컬 파일을 삭제한다.
								// (이전에 다운받았지만 최신버전이 있어서 지워야하는 파일)
								int cmdFgid = Integer.valueOf(fgid);
								if(_lSavedFileSetNo < cmdFgid) {
									downloadList_cmdList.add(new DLCCommand(command, target, fgid));
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "parseUpdateInfo : Error - " + ex.toString());
			// an incomplete list must not be recorded as installed
			_lNewFileSetNo = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE).getInt("FileSetNo", 0);
		}
		
		// For example, matching entries of 100, 300 and 50 bytes give 450 + 300 = 750.
		totalDownloadSize += maxElementSize;
		
		return totalDownloadSize;
	}
	
	/**
	 * Clears the six buckets, then sorts fileInfos by name, opt and type. Entries whose stored
	 * version equals their manifest version are left out. It runs after parseUpdateInfo and before
	 * the download loops.
	 */
	void classifyDownloadInfo() {
		try {
			downloadList_obbFull.clear();
			downloadList_obbPartial.clear();
			downloadList_full.clear();
			downloadList_partial.clear();
			downloadList_Optional_full.clear();
			downloadList_Optional_partial.clear();

			SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);
			for(FileInfo fi : fileInfos) {
				String fileVersion = sp.getString(fi.dlcname, "");
				if(fileVersion != "" && fi.version.compareToIgnoreCase(fileVersion) == 0) { // same version already installed
				} else {
					// detect '@_' dlc...
					if(fi.dlcname.contains("@_") == true) {
						// Names containing "@_" go only to the optional lists, and only for a
						// matching renderer: opt "0" is the full list and any other opt is
						// partial.
						int rendererType = fi.type.charAt(0);
						if(nRendererType == rendererType || rendererType == '0' || rendererType == 'n' || rendererType == 'N') {
							if(fi.opt.compareToIgnoreCase("0") == 0) {	
								downloadList_Optional_full.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
							} else {
								downloadList_Optional_partial.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
							}
						}
						continue;
					} else {
						// determine obb dlc
						if(fi.opt.compareToIgnoreCase("obb") == 0) {	// determine obb only
							// Obb entries bypass the renderer test. opt "obb" clears the folders
							// that its entries name before extracting; "obb_1" overwrites without
							// clearing.
							downloadList_obbFull.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
						} else if(fi.opt.compareToIgnoreCase("obb_1") == 0) {	// determine obb only
							downloadList_obbPartial.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
						} else {
							// determine normal dlc or locale dlc only
							int rendererType = fi.type.charAt(0);
							if(nRendererType == rendererType || rendererType == '0' || rendererType == 'n' || rendererType == 'N') {
								if(fi.opt.compareToIgnoreCase("0") == 0) {	
									downloadList_full.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type));	
								} else {
									downloadList_partial.add(new FileInfo(fi.dlcname, fi.version, fi.cdnurl, fi.fileSize, fi.opt, fi.type)); 
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "classifyDownloadInfo : Error - " + ex.toString());
		}
	}

	/**
	 * Processes the optional lists the same way patch handles the normal lists. It does not write
	 * FileSetNo; on success it clears OptionalDownloadDLCTarget.
	 */
	public void downloadAdditionDLCGroup(String dlcList, SharedPreferences sp) {
		boolean bSuccessed = true;
		for(FileInfo fi : downloadList_Optional_full) {
			dlc_cur_index++;
			// Here only entries strictly older than the saved set are skipped, so an entry whose
			// version equals FileSetNo is still downloaded.
			if(_lSavedFileSetNo > Integer.valueOf(fi.version)) continue;

			bSuccessed = downloadDLCFile(fi);

			if(isCancelled() == true || bSuccessed == false) {
				break;
			}

			SharedPreferences.Editor edit = sp.edit();
			edit.putString(fi.dlcname, fi.version);
			edit.commit();
		}

		if(bSuccessed == false || isCancelled() == true) {
			if(bDownloadFailed == true) {
				AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
			} else {
				m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
			}
			return;
		}

		for(FileInfo fi : downloadList_Optional_partial) {
			dlc_cur_index++;
			if(_lSavedFileSetNo > Integer.valueOf(fi.version)) continue;

			bSuccessed = downloadDLCFile(fi);

			if(isCancelled() == true || bSuccessed == false) {
				break;
			}

			SharedPreferences.Editor edit = sp.edit();
			edit.putString(fi.dlcname, fi.version);
			edit.commit();
		}
		if(bSuccessed == false || isCancelled() == true) {
			if(bDownloadFailed == true) {
				AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
			} else {
				m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
			}
			return;
		}
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("OptionalDownloadDLCTarget", "");
		edit.commit();
	}

	public void processDLCCommand(DLCCommand cmd) {
		try {
			String targetFilePath = getLocalDlcFolder() + cmd.target;

			// Targets that resolve outside the DLC folder, for example "../x", are logged and
			// ignored.
			if(!isWithinFolder(getLocalDlcFolder(), new File(targetFilePath))) {
				Log.e(TAG, "processDLCCommand : target outside DLC folder - " + cmd.target);
				return;
			}

			if(cmd.command.startsWith("@f")) {	// DELETE FILE
				File targetFile = new File(targetFilePath);
				if(targetFile.exists()) {
					targetFile.delete();
				}
			} else if(cmd.command.startsWith("@d")) {	// DELETE DIR
				// deleteFiles removes the contents first, because File.delete only removes an
				// empty directory.
				deleteFiles(targetFilePath);
				File file = new File(targetFilePath);
				if(file.isDirectory()) {
					file.delete();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "processDLCCommand : Error - " + ex.toString());
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. For example, with
	 * base /a/DLC, /a/DLC/x passes and /a/DLCx fails because of the separator. An IOException
	 * counts as outside.
	 */
	private boolean isWithinFolder(String folder, File file) {
		try {
			String base = new File(folder).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// patch파일을 다운받아 준다.
	public boolean downloadObbFile(FileInfo fi) {
		// Downloads one obb zip into the download folder, unpacks it into the obb folder, and then
		// removes the zip.
		File destTempFile = new File(getDownloadFolder()+fi.cdnurl);
		if(!isWithinFolder(getDownloadFolder(), destTempFile)) {
			Log.e(TAG, "downloadObbFile : path outside download folder - " + fi.cdnurl);
			return false;
		}
		String srcUrl = fi.cdnurl;
		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");
		
		boolean bDownloadSuccessed = false;
		// A leftover file whose length equals the manifest size counts as complete, and no network
		// call is made.
		if(destTempFile.exists()) {
			long lSize = destTempFile.length();
			if(Long.valueOf(fi.fileSize) == lSize) {
				bDownloadSuccessed = true;	
			}
		}
		
		if(bDownloadSuccessed==false) {
			createFolderRecursively(destTempFile.getParentFile());
			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
		}
		
		if(bDownloadSuccessed==true) {
			String fromPath = destTempFile.getPath().toLowerCase();
			if(bDownloadSuccessed==true) {
				if(fromPath.endsWith(DLC_FILE_EXT)) {
					String toDir = getLocalObbFolder();
					// Clearing applies only to full obb entries.
					boolean bClearFolder = (fi.opt.compareToIgnoreCase("obb") == 0);// cleaning folder if opt == obb.
					boolean isUnzipped = unpackZip(toDir, destTempFile.getPath(), bClearFolder);
					if(isUnzipped == false) {
						bDownloadSuccessed = false;
						Log.e(TAG, "unzip failed : " + fromPath);
					}
				}
			}
			
			// delete downloaded file
			if(isCancelled() == false) {
				// After a cancel, the file is kept so that the next run can resume it with a Range
				// request.
				destTempFile.delete();
			}
			downloadedFiles++;
		}
		return bDownloadSuccessed;
	}
	
	// patch파일을 다운받아 준다.
	public boolean downloadDLCFile(FileInfo fi) {
		// Same flow as downloadObbFile, but extraction goes to the DLC folder, and folders are
		// cleared when opt is "0".
		File destTempFile = new File(getDownloadFolder()+fi.cdnurl);
		if(!isWithinFolder(getDownloadFolder(), destTempFile)) {
			Log.e(TAG, "downloadDLCFile : path outside download folder - " + fi.cdnurl);
			return false;
		}
		String srcUrl = fi.cdnurl;
		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");
		
		boolean bDownloadSuccessed = false;
		if(destTempFile.exists()) {
			long lSize = destTempFile.length();
			if(Long.valueOf(fi.fileSize) == lSize) {
				bDownloadSuccessed = true;	
			}
		}
		
		if(bDownloadSuccessed==false) {
			createFolderRecursively(destTempFile.getParentFile());
			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
		}
		
		if(bDownloadSuccessed==true) {
			String fromPath = destTempFile.getPath().toLowerCase();
			if(bDownloadSuccessed==true) {
				if(fromPath.endsWith(DLC_FILE_EXT)) {
					String toDir = getLocalDlcFolder();
					boolean bClearFolder = (fi.opt.compareToIgnoreCase("0") == 0);// cleaning folder if opt == 0.
					boolean isUnzipped = unpackZip(toDir, destTempFile.getPath(), bClearFolder);
					if(isUnzipped == false) {
						bDownloadSuccessed = false;
						Log.e(TAG, "unzip failed : " + fromPath);
					}
				}
			}
			
			// delete downloaded file
			if(isCancelled() == false) {
				destTempFile.delete();
			}
			downloadedFiles++;
		}
		return bDownloadSuccessed;
	}
	
	/**
	 * Calls download until it succeeds. After each failure it shows a toast and waits 1 s. It
	 * gives up on cancel, on ENOSPC, or after the eleventh failed attempt, because nCount goes
	 * from 10 to below 0.
	 */
	private boolean downloadEx(String urlForFile, File downloadFile) {
		boolean ret = false;
		int nCount = 10;
		
		while(download(urlForFile, downloadFile) == false){
			if(isCancelled() == true || bNeedMoreSpace == true){
				return ret;
			}
			// To execute operation on UI thread, you should use 'runOnUiThread'.
			context.runOnUiThread(new Runnable() {
			     public void run() {
				 	// 재시도 알림
			 		Toast.makeText(context, dlc_download_failed_alert, Toast.LENGTH_SHORT).show();
			     }
			});
			
			// retry after 1 sec.
			SystemClock.sleep(1000); 
			
			nCount--;
			if( nCount < 0 ){
				return ret;
			}
		}
		
		ret = true;
		return ret;
	}
	
	// no check this files are normally Downloaded or not.
	public boolean download(String urlForFile, File downloadFile) {
		
		if(isShippingMode==false) {
			Log.i("downloadEx", "downloadFile: " + downloadFile);
		}
		
		// Appends to whatever is already in downloadFile, asking the server for the rest with a
		// Range header, so repeated calls resume rather than restart.
		String downloadUrl = DOWNLOAD_URL + "/" + urlForFile;
		RandomAccessFile output = null;
		try {
			if (!downloadFile.exists()) {
				downloadFile.createNewFile();
			}
			// The file is opened read-write, and the write position is set to its end so new bytes
			// are appended.
			output = new RandomAccessFile(downloadFile.getAbsolutePath(), "rw");
		 	
			long fileSize = output.length();
			output.seek(fileSize);
			
			publishProgress(new Integer[]{STEP_DOWNLOAD, 0});
			
			URL url = new URL(downloadUrl);
		    URLConnection conn = url.openConnection();
		    conn.setConnectTimeout(TIMEOUT_CONNECTION);
		    conn.setReadTimeout(TIMEOUT_READ);
		    conn.setUseCaches(false);
			// For example, with 2,000,000 bytes on disk the header is "bytes=2000000-".
			conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
	    	conn.connect();
	    	// A 200 reply means the server sent the whole file, so the local copy is truncated to
	    	// avoid writing it twice.
	    	if(fileSize > 0 && ((HttpURLConnection)conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
	    		// the range was ignored and the whole file comes again
	    		fileSize = 0;
	    		output.setLength(0);
	    	}
	    
		    // size of file.
		    int nRemainDataSize = conn.getContentLength();	// 다운받지 않은량
		    // Total length as bytes on disk plus bytes still to come, used as the denominator of
		    // the percentage.
		    double lengthOfFile = (int) fileSize + nRemainDataSize;	// 다운받은량 + 다운받을량
		    
		    if(isShippingMode==false) {
		    	Log.i("downloadEx", "nRemainDataSize:"+ nRemainDataSize + " CurFileSize:" + fileSize + " totalfilesize:" + lengthOfFile);
		    }		    
		 
		    // For example, 1,048,576 bytes on disk plus 5,242,880 remaining gives 6 MB. Values
		    // below 1 MB are shown as 1.
		    lTotalFileSize = (nRemainDataSize + fileSize) / (1024 * 1024);	// 전체 파일크기(MB단위)
		    if(lTotalFileSize < 1) lTotalFileSize = 1;
		    lCurrentDownloadSize = fileSize / (1024 * 1024);	// 현재까지 다운받은 파일크기(MB단위)
		    if(lCurrentDownloadSize < 1) lCurrentDownloadSize = 1;
		    
		    // A reply with no known length (-1) or zero length takes the else branch.
		    if(nRemainDataSize > 0) {
		    	// 다받지 않은 (남은량이) 있다 > 이어받을 데이터가 있음.
			    byte data[] = new byte[1024 * 32];	// 32kb
			    
			    InputStream input = conn.getInputStream();
			    
			    int nCount = 0;
			    double currentDownSize = fileSize;
			    int curProgressbarValue = 0;
			  
			    while(true){
			        int count = input.read(data);
			        if(count == -1) {
			        	break;
			        }
			        
			        currentDownSize += count;
			        // For example, with a 4,000,000-byte total and 1,000,000 received, the
			        // percentage is 25. Progress is published only when this whole number changes.
			        int percentage = (int)((currentDownSize / lengthOfFile) * 100);
			        if(curProgressbarValue != percentage) {
			        	if((currentDownSize / 1048576.0d) < 1) {
			        		lCurrentDownloadSize = 1;
			        	} else {
			        		lCurrentDownloadSize = (long)(currentDownSize / 1048576.0d);
			        	}
			        	curProgressbarValue = percentage;
			        	publishProgress(new Integer[]{STEP_DOWNLOAD, curProgressbarValue});

						// The pause check sits in the percent-change branch, so a pause takes
						// effect at the next whole-percent step.
						boolean bProceed = checkPaused();
						if(bProceed == false) {
							break;
						}
			        }
			        
			        output.write(data, 0, count);
			        nCount++;
					// Cancel is checked after each 32 KB chunk is written, so the file holds only
					// complete chunks when the loop ends.
					if(isCancelled()==true){
						break;
					}
			    }
				
				if(input != null) {input.close();}
				if(output != null) {output.close();}
				
				if(isCancelled()==true){
					 return false;
				} else {
					 // Download...
					 publishProgress(new Integer[]{STEP_DOWNLOAD, 100});
				}
			} else {
			    // 다 받았다. 이어받지 할 필요가 없음
				 output.close();
				 publishProgress(new Integer[]{STEP_DOWNLOAD, 100});
				 // Returning false here makes downloadEx retry. When its attempts run out, patch
				 // shows the failure alert because bDownloadFailed is set.
				 bDownloadFailed = true;
				 return false;
			}
		} catch (Exception e) {
			// Network errors (unknown host, socket) keep the partial file for resuming. An ENOSPC
			// error keeps it and stops retries. Any other IOException deletes it so the next
			// attempt starts from zero.
			Log.e(TAG, e.toString(), e);
			try { if(output != null) output.close(); } catch (IOException ex) {}
			bDownloadFailed = true;
			// 다운포기 에러가 아니면 그냥 삭제한다
			if(e instanceof UnknownHostException || e instanceof SocketException) {
				// network errors keep the partial file for resuming
			} else if(e instanceof IOException){
				if(e.getMessage() != null && e.getMessage().contains("ENOSPC")){
					bNeedMoreSpace = true;
					return false;
				} 
				downloadFile.delete();
			} 
			return false;
		}
		return true;
	}

	/**
	 * Logs each line of a UTF-8 text file with a running line number; read errors are swallowed.
	 */
	public void catDownloadedInfos(String filepath) {
	    try {
	    	int i = 0;
	        FileInputStream fs= new FileInputStream(filepath);
	        BufferedReader br = new BufferedReader(new InputStreamReader(fs, Charset.forName("utf-8")));

	        String line;
	        while((line = br.readLine())!= null){
	        	Log.i(TAG, ++i + " : " + line);
	        }
	        br.close();
	    } catch (Exception fe) {
	    }
	}
	
	/**
	 * Recursively logs the path of every regular file below root. A null element or an IOException
	 * ends the walk early.
	 */
	private void dumpDirFiles(String root) {
		File dir = new File(root);
		File[] fileList = dir.listFiles();
		if(fileList != null) {
			try{
				for(int i = 0; i < fileList.length; i++) {
					File file = fileList[i];
					if(file == null) return;
					if(file.isFile()) {
						Log.i(TAG, "dumpDirfiles : " + file.getPath());
					} else if(file.isDirectory()){
						dumpDirFiles(file.getCanonicalPath());
					}
				}
			}catch(IOException ex) {}	
		}
	}
	
	/**
	 * Deletes everything below root, depth first, but leaves root itself; a missing or unreadable
	 * root does nothing.
	 */
	private void deleteFiles(String root) {
		File dir = new File(root);
		File[] fileList = dir.listFiles();

		if(fileList != null) {
			try {
				for(int i = 0; i < fileList.length; i++) {
					File file = fileList[i];
					// A null element stops the whole walk, not just this entry.
					if(file == null) return;

					if(file.isFile()) {
						if(isShippingMode==false) {
							Log.i(TAG, "deleted file : " + file.getPath());
						}
						file.delete();
					} else if(file.isDirectory()) {
						deleteFiles(file.getCanonicalPath());
						file.delete();
					}
				}
			} catch(IOException ex) {}
		}
	}
	
	/**
	 * Returns the number of entries in the zip, or 0 if it cannot be opened.
	 */
	private int getZipEntryCount(String zipfilepath) {
		int count = 0;
		try {
			ZipFile zipfile = new ZipFile(zipfilepath);
			count = zipfile.size();
			zipfile.close();
		} catch (Exception e) {
		}
		return count;
	}
	
	/**
	 * Sums the declared uncompressed sizes from the zip's central directory; unpackZip uses this
	 * as the denominator of the unzip progress.
	 */
	private long getUncompressedSize(String zipfilepath) {
		long lTotalSize = 0;
		try {
			ZipFile file = new ZipFile(zipfilepath);

			Enumeration<? extends ZipEntry> entries = file.entries();
			while(entries.hasMoreElements()){
			    ZipEntry entry = entries.nextElement();
			    lTotalSize += entry.getSize();
			}
			file.close();
		} catch (Exception e) {
		}
		return lTotalSize;
	}
	
	// Unzip한다.
	private boolean unpackZip(String toDir, String fromPath, boolean bNeedFolderClear) {
		ZipInputStream zis = null;
		BufferedOutputStream bufout = null;
		try {
			// Entry count
			getZipEntryCount(fromPath);
			// lTotalSize
			final double totalUncompressedSize = getUncompressedSize(fromPath);
	    	InputStream is = new FileInputStream(fromPath);
			
			zis = new ZipInputStream(new BufferedInputStream(is));
			
			ZipEntry ze;
			byte[] buffer = new byte[100*1024];	// 100kb
			String path = toDir;
			// The trailing separator makes the prefix test below reject sibling folders that share
			// the name, for example DLC2 next to DLC.
			String canonicalDir = new File(path).getCanonicalPath() + File.separator;
			
			// 시작시 진행률을 0으로 표시해준다
			publishProgress(new Integer[]{STEP_UNZIP, 0});
			
			int progressbarValue = 0;
			double curReadSize = 0;
			while ((ze = zis.getNextEntry()) != null) { 
				if(isCancelled() == true){
					break;
				}
				
				String filename = ze.getName();

				// skip entries that would resolve outside the target folder
				if(!new File(path + filename).getCanonicalPath().startsWith(canonicalDir)) {
					zis.closeEntry();
					continue;
				}

                // With folder clearing on, each directory entry first has the existing contents of
                // that folder removed, so files dropped from the new zip do not remain.
                if(bNeedFolderClear && ze.isDirectory()){
                    String dir = path + filename;
                    deleteFiles(dir);
                }
				
				if(ze.isDirectory()) {
					new File(path + filename).mkdirs();
					continue;
				}

				// Parents are created for each file, because a zip may list a file without listing
				// its directory entry first.
				new File(path + filename).getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(path + filename);
				bufout = new BufferedOutputStream(fout);
				int count = 0;
				while ((count = zis.read(buffer)) != -1) {
					bufout.write(buffer, 0, count);
					curReadSize += count;
					// 진행률 변경
					int percentage = (int)(( (curReadSize / totalUncompressedSize) * 100 ) );
					// For example, 2,500,000 of 10,000,000 uncompressed bytes gives 25. Pauses are
					// checked only at these percent changes.
					if(progressbarValue != percentage){
						progressbarValue = percentage;
						publishProgress(new Integer[]{STEP_UNZIP, percentage});

						boolean bProceed = checkPaused();
						if(bProceed == false) {
							break;
						}
					}
				
					if(isCancelled() == true){
						break;
					}
				}

				// outputstream flush - fs
				// 메모리에 쓰여저 있던 내용을 파일로 쓰여지게 해줌
				bufout.flush();
				bufout.close();
				fout.flush();
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			
			// A cancelled unzip returns false, which keeps the zip on disk, because the callers
			// delete it only when not cancelled.
			if(isCancelled() == true){
				return false;
			} else {
				publishProgress(new Integer[]{STEP_UNZIP, 100});
			}

		} catch(Exception e) {
			e.printStackTrace();
			try { if(bufout != null) bufout.close(); } catch (IOException ex) {}
			try { if(zis != null) zis.close(); } catch (IOException ex) {}
			// Marks the run as failed so that patch shows the failure alert. ENOSPC also selects
			// the need-more-space text.
			bDownloadFailed = true;
			if(e instanceof IOException){
				if(e.getMessage() != null && e.getMessage().contains("ENOSPC")){
					bNeedMoreSpace = true;
				} 
			} 
			return false;
		}

		return true;
	}
	/**
	 * One manifest entry, held as strings. version is parsed as an integer to compare with
	 * FileSetNo, fileSize is parsed as a byte count, and cdnurl is a path relative both to
	 * DOWNLOAD_URL and to the download folder.
	 */
	class FileInfo {
		
		public String dlcname;
		public String version;
		public String cdnurl;
		public String fileSize;
		public String opt;
		public String type;
		
		public FileInfo(String _dlcname,String _version,String _url,String _fileSize,String _opt,String _type) {
			dlcname = _dlcname;
			version = _version;
			cdnurl = _url;
			fileSize = _fileSize;
			opt = _opt;
			type = _type;
		}
	};
	
	/**
	 * One manifest command. command is matched by prefix, target is relative to the DLC folder,
	 * and fgid is parsed as an integer to compare with the saved file-set number.
	 */
	class DLCCommand {
		public String command;
		public String target;
		public String fgid;
		
		public DLCCommand(String _command, String _target, String _fgid) {
			command = _command;
			target = _target;
			fgid = _fgid;
		}
	}
	
	
}
