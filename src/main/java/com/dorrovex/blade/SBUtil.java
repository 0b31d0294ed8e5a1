/*
 * Static helpers for an Android client. They format byte counts, probe storage mounts and free
 * space, and offer a storage-choice dialog. They also read and write small text files, send
 * blocking HTTP GET and POST requests, and report device memory. The storage methods feed each
 * other: SelectStorage and getFreeSpaceForStorage format sizes through memoryFormatter, and the
 * mount checks all scan /proc/mounts through isMounted. The dialog shares the static fields dlg
 * and selectedIndex with its click handler. No call order is required between methods.
 */
package com.dorrovex.blade;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SBUtil 
{
	/**
	 * Log tag used by every logging call in this class.
	 */
	private static String TAG = "UE3";
	
	public static final int MARKET_TYPE_APP_STORE = 11;
	public static final int MARKET_TYPE_GOOGLE_PLAY = 12;
	public static final int MARKET_TYPE_T_STORE = 13;
	public static final int MARKET_TYPE_KAKAO_MARKET = 24;
	public static final int MARKET_TYPE_GARENA_PLUS = 41;
	public static final int MARKET_TYPE_LINE = 31;
	
	// Market type for CHINA
	public static final int MARKET_TYPE_TENCENT_MY_APP = 20;
	public static final int MARKET_TYPE_TENCENT_QQ = 21;
	public static final int MARKET_TYPE_TENCENT_WECHAT = 22;
	
	/**
	 * getQAVersion returns one of these service codes; SERVICE_TYPE_NONE is never returned by it.
	 */
	public static final int SERVICE_TYPE_NONE = 0;
	public static final int SERVICE_TYPE_LIVE = 1;
	public static final int SERVICE_TYPE_QA1 = 2;
	public static final int SERVICE_TYPE_QA2 = 3;
	public static final int SERVICE_TYPE_DEV = 4;
	
	public static final int SERVICE_PLATFORM_WITH_UDW = 1;
	public static final int SERVICE_PLATFORM_WITH_AGW = 2;
	public static final int SERVICE_PLATFORM_WITH_VERSION_INFO_JSON = 3;
	
	public static final int AUTH_PLATFORM_NONE = 0;
	public static final int AUTH_PLATFORM_KAKAO = 1;
	public static final int AUTH_PLATFORM_NAVER = 2;
	public static final int AUTH_PLATFORM_GOOGLE_PLUS = 3;
	public static final int AUTH_PLATFORM_TWITTER = 4;
	public static final int AUTH_PLATFORM_FACEBOOK = 5;
	public static final int AUTH_PLATFORM_QQ = 6;
	public static final int AUTH_PLATFORM_WECHAT = 7;
	public static final int AUTH_PLATFORM_LINE = 8;
	public static final int AUTH_PLATFORM_GARENA_PLUS = 9;
	
	private static final int PREFER_EXTERNAL_STORAGE_SDCARD = 0;
	private static final int PREFER_EXTERNAL_STORAGE_EXT_SDCARD = 1;
	
	public static String STORAGE_NAME_EMULATED_LEGACY = "/mnt/emulated/legacy";
	public static String STORAGE_NAME_SDCARD0 = "/mnt/sdcard0";
	
	public static String STORAGE_NAME_EXTERNAL_SD = "/mnt/external_SD";
	public static String STORAGE_NAME_EXT_SDCARD = "/mnt/extSdCard";
	
	/**
	 * Shared between selectPreferStorage and its click handler: dlg holds the open dialog so a new
	 * call can dismiss it, and selectedIndex keeps the last clicked row index across calls.
	 */
	public static AlertDialog dlg = null;
	public static int selectedIndex = 0;
	
	/**
	 * Connect and read timeouts in milliseconds, applied to both GetHttpGet and GetHttpPost.
	 */
	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_READ = 15000;
	
	// QA version check files
	private static String QA_VERSION_CHECK_FOLDER = "/Blade";
	private static String QA_VERSION_CHECK_FILE_QA1 = "qa1.bin";
	private static String QA_VERSION_CHECK_FILE_QA2 = "qa2.bin";
	private static String QA_VERSION_CHECK_FILE_DEV = "dev.bin";
	
	public static final int MSG_ID_DOWNLOAD_DONE = 0;
	public static final int MSG_ID_DOWNLOAD_CANCELLED = 1;
	public static final int MSG_ID_DOWNLOAD_PAUSE = 2;
	public static final int MSG_ID_DOWNLOAD_FAILED = 3;
	public static final int MSG_ID_DOWNLOAD_NEED_MORE_SPACE = 4;
	
	public static final int PREFER_STORAGE_INTERNAL = 0;
	public static final int PREFER_STORAGE_EXTERNAL = 1;	
	
	public static void init(Context context)
	{
	}
	
	/**
	 * Returns null rather than throwing when the context or its resources are null.
	 */
	public static String getString(Context context, int resID)
	{
		String str = null;

		if(context != null)
		{	
			final Resources resources = context.getResources();				
			if(resources != null)
			{
				str = resources.getString(resID);
			}
		}	
		
		return str;
	}	
	
	/**
	 * Uses decimal units (1000-based), two decimals. Example: 1,500,000 gives MB = 1.5, which
	 * fails the GB test but passes the MB test, so the result is "1.50MB"; 999 falls through to
	 * "999.00 bytes". Negative input also ends in the bytes branch.
	 */
	public static String memoryFormatter( long totalDownloadSize )	{
		String displayMemorySize = null;
		double KB = 1000;
		double MB = 1000000;
		double GB = MB * 1000;
		
		
		double downloadedMemoryinTByte = totalDownloadSize;
		double downloadedMemoryinKByte = downloadedMemoryinTByte/KB;
		double downloadedMemoryinMByte = downloadedMemoryinTByte/MB;
		double downloadedMemoryinGByte = downloadedMemoryinTByte/GB;
		
		if(downloadedMemoryinGByte >= 1 || downloadedMemoryinMByte >= 1000){
			displayMemorySize = String.format("%.2fGB", downloadedMemoryinGByte);
		}else if(downloadedMemoryinMByte >= 1 || downloadedMemoryinKByte >= 1000){
			displayMemorySize = String.format("%.2fMB", downloadedMemoryinMByte);
		}else if(downloadedMemoryinKByte >= 1){
			displayMemorySize = String.format("%.2fKB", downloadedMemoryinKByte);
		}else{
			displayMemorySize = String.format("%.2f bytes", downloadedMemoryinTByte);
		}

		return displayMemorySize;
	}
	
	/**
	 * Returns available bytes, computed as available blocks times block size, for example 1000
	 * blocks of 4096 bytes gives 4,096,000. Returns 0 when the path does not exist or StatFs
	 * throws.
	 */
	public static long getFreeSpaceForStorage(String sPathName)
	{
		long lFreeSize = 0;
		
		try
		{
			File sd = new File(sPathName);
			if( sd.exists() == false ) return 0;

			StatFs statSd = new StatFs(sPathName);
			long nAvailableBlocks = statSd.getAvailableBlocks();
			long nTotalBlocks = statSd.getBlockCount();
			long nUsedBlocks = nTotalBlocks - nAvailableBlocks;
			
			long nTotalSize = nTotalBlocks * statSd.getBlockSize();
			long nUsedSize = nUsedBlocks * statSd.getBlockSize();
			lFreeSize = nAvailableBlocks * statSd.getBlockSize();		
			
			// Logs free over total size; only the free size is returned.
			Log.i(TAG, ">>"+sPathName+" : "+memoryFormatter(lFreeSize)+" / "+memoryFormatter(nTotalSize));
		}
		catch(Exception e)
		{
			lFreeSize = 0;
			e.printStackTrace();
		}
		
		return lFreeSize;
	}
	
	/**
	 * Builds one display string per candidate directory, in the form "path : free / total", for
	 * use as dialog rows.
	 */
	public static CharSequence[] SelectStorage(Context context) {
		

		File mountDir = new File("/mnt");

		// Falls back to /storage when /mnt does not exist.
		if (!mountDir.exists()) {
			// when no mnt folder
			mountDir = new File("/storage");
		}

		// Keeps only writable, non-hidden directories; listFiles may return null, which yields an
		// empty array below.
		File[] listSdcards = mountDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File path) {
				if (path.isDirectory() && path.exists() && path.canWrite()
						&& (!path.isHidden())) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		List<String> sd_path = new ArrayList<String>();
	
		for(int i=0;listSdcards!=null && i<listSdcards.length;i++)
		{
			
			 File path = listSdcards[i];

			 long nTotalSize = 0;
			 long nUsedSize = 0;
			 long nFreeSize = 0;
			 
	         // StatFs is outside any try block here, so a failure on one directory propagates to
	         // the caller instead of skipping that entry.
	         StatFs stat = new StatFs(path.getPath());
	         long nAvailableBlocks = stat.getAvailableBlocks();
	         long nTotalBlocks = stat.getBlockCount();
	         long nUsedBlocks = nTotalBlocks - nAvailableBlocks;
	         
	         nTotalSize = nTotalBlocks * stat.getBlockSize();
	         nUsedSize = nUsedBlocks * stat.getBlockSize();
	         nFreeSize = nAvailableBlocks * stat.getBlockSize();
	         
	         String sStorageInfo = path.getPath()+" : "+memoryFormatter(nFreeSize)+" / "+memoryFormatter(nTotalSize);
	         sd_path.add(sStorageInfo);
		}
		
        final CharSequence[] items = sd_path.toArray(new CharSequence[sd_path.size()]);
        
        return items;
	}
	
	/**
	 * Case-insensitive comparison against the two removable-card names only; the emulated and
	 * sdcard0 paths return false.
	 */
	public static boolean isExternalStorage(String sStorage)
	{
		if(STORAGE_NAME_EXTERNAL_SD.equalsIgnoreCase(sStorage)
		|| STORAGE_NAME_EXT_SDCARD.equalsIgnoreCase(sStorage))
			return true;
		else
			return false;
	}
	
	public static boolean isMountedExternalStorage()
	{
		return (isMounted(STORAGE_NAME_EXTERNAL_SD)
				|| isMounted(STORAGE_NAME_EXT_SDCARD));
	}
	
	/**
	 * External names are checked against both external mounts, so either card being mounted
	 * counts; any other name is checked against the emulated-legacy or sdcard0 mount.
	 */
	public static boolean isMounted_SecondaryExternalMemory(String sStorage)
	{
		if(isExternalStorage(sStorage))
		{
			return SBUtil.isMountedExternalStorage();
		}
		else
		{
			return (isMounted(STORAGE_NAME_EMULATED_LEGACY)
					|| isMounted(STORAGE_NAME_SDCARD0));
		}
	}	

	private static boolean isMounted(String sStorage) { // /mnt/external_SD
		// Lowercases the path and strips a /storage/ or /mnt/ prefix, so "/mnt/extSdCard" becomes
		// "extsdcard" and "/mnt/emulated/legacy" becomes "emulated/legacy".
		String sStorageDir = sStorage.toLowerCase().replace("/storage/", "").replace("/mnt/", "");
		String line;
		boolean mounted = false;
		Scanner scanner;
		try {
			File file = new File("/proc/mounts");
			if (file.exists()) {
				scanner = new Scanner(file);
				while (scanner.hasNext()) {
					line = scanner.nextLine();
					// Substring match on the lowercased line: the name may appear anywhere in a
					// mount entry, as device, mount point or option. The loop stops at the first
					// hit.
					if (line.toLowerCase().contains(sStorageDir)) {
						mounted = true;
						Log.i(TAG, "USB Connected and properly mounted---/dev/fuse " + sStorage);
						break;
					}
				}
				scanner.close();
			}
		} catch (Exception e) {
			mounted = false;
			e.printStackTrace();
		}
		return mounted;
	}	
	
	/**
	 * Builds the storage list on the calling thread and then posts the dialog to the UI thread.
	 * The method returns before the user picks, so the result is whatever selectedIndex held at
	 * that moment, either 0 or a previous pick.
	 */
	public static int selectPreferStorage(final Activity activity, long lNeedSpace)
	{
        final CharSequence[] items = SBUtil.SelectStorage(activity);
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				 // Dismisses an earlier dialog that is still open so that only one is shown.
				 if(dlg != null) dlg.dismiss();
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        
		        builder.setTitle("Select Storage");
		        
		        // Passing -1 means no row is pre-checked; a click stores the row index and closes
		        // the dialog.
		        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int item) {
		                selectedIndex = item;
		                dlg.dismiss();
		                dlg = null;
		            }
		        });
		        
		        dlg = builder.create(); // 알림창 객체 생성
				dlg.show(); // 알림창 객체 출력		            
			}
		});
        
		return selectedIndex;
	}
	
	/**
	 * Matches names case-insensitively by lowercasing them. Priority is dev over qa2 over qa1, so
	 * a folder holding both qa1.bin and dev.bin yields SERVICE_TYPE_DEV. A missing or unreadable
	 * folder yields SERVICE_TYPE_LIVE.
	 */
	public static int getQAVersion() 
	{
		String path =  Environment.getExternalStorageDirectory().getAbsolutePath() + QA_VERSION_CHECK_FOLDER;
		 File folder = new File(path);
		 File[] files = folder.listFiles();
		 if(files!=null)
		 {
			 
			 List<String> fileNameList = new ArrayList<String>();
			 for(File file : files)
			 {
				 fileNameList.add(file.getName().toLowerCase());
			 }
			 if(fileNameList.contains(QA_VERSION_CHECK_FILE_DEV))
			 {
				 return SERVICE_TYPE_DEV;
			 }					 
			 if(fileNameList.contains(QA_VERSION_CHECK_FILE_QA2))
			 {
				 return SERVICE_TYPE_QA2;
			 }
			 if(fileNameList.contains(QA_VERSION_CHECK_FILE_QA1))
			 {
				 return SERVICE_TYPE_QA1;
			 }
		 }		 
		return SERVICE_TYPE_LIVE;
	}
	
	/**
	 * Overwrites the target with UTF-8 text and returns false on any IOException; the writer is
	 * closed even when the write fails.
	 */
	public static boolean WriteTextFile(File targetFile, String strBuf) {  
	    try {  
	        FileOutputStream fos = new FileOutputStream(targetFile); 	//경로 및 파일명    
	        Writer out = new OutputStreamWriter(fos, "UTF-8"); 			//문자셋 설정  
	        try {
	        	out.write(strBuf);  
	        } finally {
	        	out.close();  
	        }
	        
	        return true;
	    } catch (IOException e) {  
	    	Log.e(TAG,e.toString());  
	    }  
	    return false;
	}
	
	/**
	 * Sizes the buffer from available(), an estimate of the remaining bytes. The buffer holds
	 * chars while available() counts bytes, so multi-byte text fills fewer chars than the buffer
	 * holds. Decoding uses the platform default charset. Returns an empty string on IOException.
	 */
	public static String ReadTextFile(File targetFile) {  
	    try {  
	        FileInputStream fis = new FileInputStream(targetFile);	//경로 및 파일명
	        Reader in = new InputStreamReader(fis);
	        int size = fis.available();  
	        
	        char[] buf = new char[size];  
	        int nLength = 0, nRead;
	        // Repeats reads until the buffer is full or the stream reports no more data, because a
	        // single read may return fewer chars than requested.
	        while (nLength < size && (nRead = in.read(buf, nLength, size - nLength)) > 0) {
	        	nLength += nRead;
	        }
	        in.close();  
	        
	        return new String(buf, 0, nLength);
	        
	    } catch (IOException e) {  
	    	Log.e(TAG,e.toString());  
	    } 
	    return "";
	}	
	
	/**
	 * Stores the integer as decimal text in fgid.txt under the app's private files directory,
	 * replacing any previous value; ReadFgid reads it back.
	 */
	public static boolean SaveFgid(Context context, int nFgid) {  
	    try {  
	    	String targetFilePath = context.getFilesDir().getPath() + "/fgid.txt";
			File file = new File(targetFilePath);
	    	
	        FileOutputStream fos = new FileOutputStream(file); 	//경로 및 파일명    
	        
	        Writer out = new OutputStreamWriter(fos, "UTF-8"); 			//문자셋 설정  
	        out.write(String.valueOf(nFgid));  
	        out.close();  
	        
	        return true;
	    } catch (IOException e) {  
	    	Log.e(TAG,e.toString());  
	    }  
	    return false;
	}
	
	/**
	 * Example: after SaveFgid(context, 42) the file holds "42" and this returns 42. A missing file
	 * throws FileNotFoundException, which is caught, so 0 is returned. Non-numeric content throws
	 * NumberFormatException, which is not caught here.
	 */
	public static int ReadFgid(Context context) {  
	    try {    	
	    	String targetFilePath = context.getFilesDir().getPath() + "/fgid.txt";
			File file = new File(targetFilePath);
	    	
	        FileInputStream fis = new FileInputStream(file);	//경로 및 파일명
	        Reader in = new InputStreamReader(fis);
	        int size = fis.available();  
	        
	        char[] buf = new char[size];  
	        in.read(buf);  
	        in.close();  
	        
	        return Integer.valueOf(new String(buf));
	        
	    } catch (IOException e) {  
	    	Log.e(TAG,e.toString());  
	    } 
	    return 0;
	}	
	
	/**
	 * Appends "?" and the parameter string verbatim, so the caller must supply an already encoded
	 * query such as "a=1&b=2".
	 */
	public static String GetHttpGet(String strUrl, String strPara) {
		
		String strResult = null;
		String strUrlCgi = strUrl + "?" ;

		strUrlCgi += strPara;

		try {
			URL url = new URL(strUrlCgi);
			HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
			
			urlCon.setConnectTimeout( TIMEOUT_CONNECTION );
			urlCon.setReadTimeout( TIMEOUT_READ );

			urlCon.connect();
			
			StringBuilder sbResult = new StringBuilder();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
			
			try {
				while (true) {
				    String strLine = bReader.readLine();
				    if (strLine == null) {
				        break;
				    }
				    // Lines are joined without separators and the result is trimmed; the response
				    // is decoded with the platform default charset.
				    sbResult.append(strLine);
				}
			} finally {
				bReader.close();
				urlCon.disconnect();
			}
			
			strResult = sbResult.toString();
			strResult = strResult.trim();
		}
		catch(Exception e)
		{
			// Any failure, including timeouts and non-2xx responses that make getInputStream
			// throw, returns the string "-1".
			strResult = "-1";
			Log.e(TAG, "error : " + e.toString());
		}
		
		return strResult;
	}
	
	/**
	 * Sends the parameters as a UTF-8 form-encoded body and decodes the response as EUC-KR. Lines
	 * are joined without separators and trimmed. Any exception, including null parameters, returns
	 * "-1".
	 */
	public static String GetHttpPost( String getURL, String parameters ) {
		String strResult = null;

		try {
			
			URL url = new URL( getURL );
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setConnectTimeout( TIMEOUT_CONNECTION );
			urlConnection.setReadTimeout( TIMEOUT_READ );

			urlConnection.setRequestMethod( "POST" );
			urlConnection.setDoInput( true );
			urlConnection.setDoOutput( true );

			urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			// Opening the output stream starts the connection, so the later connect() call has no
			// further effect.
			OutputStream outputStream = urlConnection.getOutputStream();
			
			outputStream.write( parameters.getBytes( "utf-8" ) );
			outputStream.flush();
			outputStream.close();

			urlConnection.connect();

			StringBuilder sbResult = new StringBuilder();
			InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream(), "euc-kr");
			BufferedReader reader = new BufferedReader(streamReader);

			try {
				while (true) {
					String strLine = reader.readLine();
					if ( strLine == null )
						break;
					
					sbResult.append( strLine );
				}
			} finally {
				reader.close();
				urlConnection.disconnect();
			}
			
			strResult = sbResult.toString();
			strResult = strResult.trim();
			
		} catch ( Exception e ) {
			strResult = "-1";
			Log.e( TAG, "error : " + e.toString() );
		} 

		return strResult;
	}	
	
	/**
	 * Returns total device RAM in bytes as reported by ActivityManager; available memory is only
	 * logged.
	 */
	public static long GetDeviceTotalMemory(Context context)
	{
		ActivityManager mActivityManager = null;
		ActivityManager.MemoryInfo memInfo = null;
		
		memInfo = new ActivityManager.MemoryInfo();
		mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		mActivityManager.getMemoryInfo(memInfo);
		
		long nTotalMem = memInfo.totalMem;
		long nAvailableMem = memInfo.availMem;
		
		Log.d(TAG, "totalMem : " + nTotalMem);
		Log.d(TAG, "availMem : " + nAvailableMem);	

		return nTotalMem;
	}
}
