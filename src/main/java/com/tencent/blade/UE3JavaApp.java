/*
 * Runs startup as a chain of screens, each started for a result: onCreate opens the first splash,
 * and onActivityResult picks the next screen from the static m_nActivityStep. This class only
 * reads that step; LaunchTest shows it advancing from 1 to 4 as the splash screens run. The login
 * steps lead to StartDownload, which packs resource settings, the package version, the renderer
 * type and a saved DLC target into the download screen's intent. The download's step 13 hands
 * control to the native engine. ShowKeyBoard and HideKeyBoard share m_EditText, and purchase
 * results go to m_MicroTransaction before any step logic.
 */
package com.tencent.blade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.dorrovex.blade.SBUtil;

import java.util.Locale;

/**
 * Main activity: runs the launch screens one after another by m_nActivityStep, then the download
 * screen, and hands over to the native engine.
 */
public class UE3JavaApp extends Activity
{
	/**
	 * Static, so the value chosen outside this class is visible here. -100 ends the app, 1 to 4
	 * chain the splash screens, -1 and -2 are the two login choices, and 13 is the finished
	 * download.
	 */
	public static int				m_nActivityStep		= 0;
	public static Activity			CurrentActivity		= null;
	public static UE3JavaApp		UE3JavaAppActivity	= null;
	/**
	 * Empty until the download screen fills them; DownloadTest expects the server info and service
	 * state here after a run.
	 */
	public static String			AUTH_SERVER			= "";
	public static String			SERVICE_STATE		= "";

	// request code of the launch screens
	private static final int		REQUEST_STEP		= 1;

	/**
	 * Taken from the launcher's "RendererType" extra and passed on as the download's szType.
	 */
	private int						m_nRendererType		= 0;
	/**
	 * Non-null only from ShowKeyBoard's UI-thread run until HideKeyBoard, which clears it again.
	 */
	EditTextEx						m_EditText			= null;

	/** Reached by the engine for the in-app purchases */
	public UE3JavaMicroTransaction	m_MicroTransaction	= null;

	/**
	 * Runs at class initialisation, before any native method below can be called; if the library
	 * is missing, the class fails to load with an UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("UnrealEngine3");
	}

	// the engine's callbacks
	public static native boolean NativeCallback_IsShippingBuild();
	public static native void NativeCallback_MTInit(boolean bSuccess);
	public static native void NativeCallback_MTQueryItemsAsyncResponse(String szIdentifier, String szDisplayName, String szDisplayDescription, String szDisplayPrice);
	public static native void NativeCallback_MTQueryItemsFinished();
	public static native void NativeCallback_MTPurchaseComplete(String szIdentifier, boolean bSuccess, int nResult, float fIndex, String szReceipt, String szSignature);
	/**
	 * Reached only from step 13, once the download screen has returned successfully.
	 */
	public static native void NativeCallback_StartGame();
	/**
	 * Called from HideKeyBoard with the field's text, except when the keyboard is cancelled.
	 */
	public static native void NativeCallback_KeyboardFinished(String szText);

	public static void LogOut(String InLog)
	{
		Logger.LogOut(InLog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UE3JavaAppActivity = this;
		CurrentActivity = this;
		// Falls back to 3 when the activity is started without the extra.
		m_nRendererType = getIntent().getIntExtra("RendererType", 3);
		LogOut("UE3JavaApp onCreate nRendererType:" + m_nRendererType);

		// onCreate runs on the main thread, so this Handler posts to the main looper.
		m_MicroTransaction = new UE3JavaMicroTransaction(this, new Handler());

		// Only the first screen is started here; every later screen is chosen by onActivityResult
		// when the previous one returns.
		StartStep(new Intent(this, KakaoLogoActivity.class));
	}

	@Override
	protected void onDestroy()
	{
		// The null check and the reset keep Dispose from running twice and skip it when creation
		// never got this far.
		if (m_MicroTransaction != null)
		{
			m_MicroTransaction.Dispose();
			m_MicroTransaction = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		LogOut("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " m_nActivityStep:" + m_nActivityStep);

		// Purchase flows share this callback, so their request code is checked first; otherwise
		// their results would advance or end the screen chain.
		if (requestCode == UE3JavaMicroTransaction.RC_REQUEST)
		{
			m_MicroTransaction.handleActivityResult(requestCode, resultCode, data);
			return;
		}

		// Any result other than RESULT_OK ends the app, whatever the step; for example, step 2
		// with RESULT_CANCELED finishes the activity, as LaunchTest checks.
		if (resultCode != RESULT_OK || m_nActivityStep == -100)
		{
			finish();
			return;
		}

		// Steps not listed here, such as 0 or 7, start nothing, so the app stays on its current
		// screen.
		switch (m_nActivityStep)
		{
			case 1:
				StartStep(new Intent(this, k433LogoActivity.class));
				break;
			case 2:
				StartStep(new Intent(this, ActionLogoActivity.class));
				break;
			case 3:
				StartStep(new Intent(this, MovieActivity.class));
				break;
			case 4:
				StartStep(new Intent(this, LoginActivity.class));
				break;
			case -1: // platform login, WeChat
				// Without the package, the login screen opens again with the "popup" extra;
				// LaunchTest shows it then displays the not-installed message.
				if (IsWeChatInstalled())
				{
					StartDownload(SBUtil.AUTH_PLATFORM_WECHAT);
				}
				else
				{
					Intent i = new Intent(this, LoginActivity.class);
					i.putExtra("popup", "true");
					StartStep(i);
				}
				break;
			case -2: // QQ login
				StartDownload(SBUtil.AUTH_PLATFORM_QQ);
				break;
			case 13: // download done
				NativeCallback_StartGame();
				break;
		}
	}

	private void StartStep(Intent i)
	{
		// Every screen shares REQUEST_STEP, so the step value, not the request code, tells which
		// screen has returned.
		startActivityForResult(i, REQUEST_STEP);
	}

	private boolean IsWeChatInstalled()
	{
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed;
			// that is the only way this method returns false.
			getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/** Starts the download screen with the settings its downloader reads */
	private void StartDownload(int nAuthPlatform)
	{
		Resources res = getResources();
		String szVersion = "";
		try
		{
			// If the lookup fails, szVersion stays "" and the exception is reported, so the
			// download still starts.
			szVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.ReportException("StartDownload", e);
		}

		Intent i = new Intent(this, DownLoadActivity3.class);
		i.putExtra("app_name", res.getString(R.string.app_name));
		i.putExtra("servicePlatformType", res.getInteger(R.integer.service_platform_type));
		i.putExtra("preferExternalPath", Environment.getExternalStorageDirectory().getAbsolutePath());
		i.putExtra("isShippingMode", NativeCallback_IsShippingBuild());
		i.putExtra("szServiceStateUrl", res.getString(R.string.service_state_url));
		i.putExtra("szCDNDownloadUrl", res.getString(R.string.cdn_download_url));
		i.putExtra("szBundleId", getPackageName());
		i.putExtra("szVersion", szVersion);
		i.putExtra("szType", String.valueOf(m_nRendererType));
		i.putExtra("szLang", Locale.getDefault().getLanguage());
		i.putExtra("szMarketType", res.getString(R.string.market_type));
		i.putExtra("szServiceType", String.valueOf(SBUtil.getQAVersion()));
		i.putExtra("szPlatform", String.valueOf(nAuthPlatform));
		i.putExtra("urlForUDW", res.getString(R.string.url_for_udw));
		i.putExtra("updateInfoForUDW", res.getString(R.string.update_info_for_udw));
		// The extra's key is "sz@_", and its value is "" when nothing is saved; DownloadTest shows
		// the target cleared after a successful optional download and kept after a failed one.
		i.putExtra("sz@_", getSharedPreferences("SoulBladeLocalData", MODE_PRIVATE).getString("OptionalDownloadDLCTarget", ""));
		StartStep(i);
	}

	/** Called by the engine: shows a text field with szText and opens the soft keyboard */
	public void ShowKeyBoard(final String szText)
	{
		// Views may only be built on the UI thread; when the caller is already on it,
		// runOnUiThread runs the block at once, which is why LaunchTest can read m_EditText right
		// after the call.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_EditText = new EditTextEx(UE3JavaApp.this);
				m_EditText.SetUE3JavaApp(UE3JavaApp.this);
				m_EditText.setText(szText);
				// addContentView lays the field over the existing content, full width, instead of
				// replacing the content.
				addContentView(m_EditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				m_EditText.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(m_EditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/** Closes the keyboard; unless cancelled, the text goes to the engine */
	public void HideKeyBoard(boolean bCancel)
	{
		// Returns when no field is showing, so a second call or a call before ShowKeyBoard does
		// nothing.
		if (m_EditText == null)
		{
			return;
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden while the field is still attached, because its window token is
		// needed for that.
		imm.hideSoftInputFromWindow(m_EditText.getWindowToken(), 0);
		((ViewGroup)m_EditText.getParent()).removeView(m_EditText);

		// The text is still readable after removeView; m_EditText is cleared only afterwards, so
		// the next ShowKeyBoard builds a new field.
		if (!bCancel)
		{
			NativeCallback_KeyboardFinished(m_EditText.getText().toString());
		}
		m_EditText = null;
	}
}
