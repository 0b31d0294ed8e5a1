/*
 * Drives the launch flow through the Launch helpers: the renderer choice from GL extension
 * strings, step numbers along the splash chain, the touch that skips the movie, the login branches
 * with and without the messenger package installed, result routing in UE3JavaApp, and the
 * soft-keyboard field. Native callbacks are recorded in ShadowUE3JavaApp.Calls, which is cleared
 * before each test.
 */
package com.tencent.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** From the launcher through the splash chain and the login to the engine */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Before
	public void ClearEngine()
	{
		ShadowUE3JavaApp.Calls.clear();
	}

	private static int RendererTypeFor(String szExtensions)
	{
		// The renderer type is read back from the UE3JavaApp intent that the launcher started.
		return Launch.StartLauncher(szExtensions, "GPU").getIntent().getIntExtra("RendererType", 0);
	}

	@Test
	public void RendererTypeFollowsTheExtensionsByPriority()
	{
		// pvrtc gives 1 even with atitc and s3tc present; atitc or AMD ATC without pvrtc gives 2;
		// rgb8 gives 4 with s3tc and 3 on its own.
		assertEquals(1, RendererTypeFor("GL_EXT_texture_compression_s3tc GL_IMG_texture_compression_pvrtc GL_ATI_texture_compression_atitc"));
		assertEquals(2, RendererTypeFor("GL_EXT_texture_compression_s3tc GL_ATI_texture_compression_atitc"));
		assertEquals(2, RendererTypeFor("GL_AMD_compressed_ATC_texture"));
		assertEquals(4, RendererTypeFor("GL_OES_rgb8_rgba8 GL_EXT_texture_compression_s3tc"));
		Activity app = Launch.StartLauncher("GL_OES_rgb8_rgba8", "GPU");
		assertTrue(app instanceof UE3JavaApp);
		assertEquals(3, app.getIntent().getIntExtra("RendererType", 0));
	}

	/** Runs the splash chain from the launcher; returns the app and the login screen */
	private static Activity[] RunToLogin()
	{
		Activity app = Launch.StartLauncher("", "GPU");
		return new Activity[] { app, Launch.RunToLogin(app) };
	}

	@Test
	public void SplashChainRunsToLogin()
	{
		List<String> screens = new ArrayList<String>();
		Activity app = Launch.StartLauncher("", "GPU");
		Activity screen = Launch.StartNext(app);
		// Each splash screen is recorded with the step in force while it shows, until the login
		// screen is reached.
		while (!(screen instanceof LoginActivity))
		{
			screens.add(screen.getClass().getSimpleName() + ":" + UE3JavaApp.m_nActivityStep);
			screen = Launch.RunToEnd(app, screen);
		}
		// The step equals each screen's position, 1 to 4, and is 7 once the login screen shows.
		assertEquals(Arrays.asList("KakaoLogoActivity:1", "k433LogoActivity:2", "ActionLogoActivity:3", "MovieActivity:4"), screens);
		assertEquals(7, UE3JavaApp.m_nActivityStep);
		assertTrue(UE3JavaApp.UE3JavaAppActivity == app);
	}

	@Test
	public void TouchSkipsTheMovie()
	{
		Activity app = Launch.StartLauncher("", "GPU");
		Activity screen = Launch.StartNext(app);
		while (!(screen instanceof MovieActivity))
		{
			screen = Launch.RunToEnd(app, screen);
		}
		// One ACTION_DOWN finishes the movie screen and pauses the video.
		screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		ShadowVideoView video = shadowOf((VideoView)screen.findViewById(R.id.videoview1));
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertTrue(Launch.HandBack(app, screen) instanceof LoginActivity);
	}

	@Test
	public void PlatformLoginWithoutWeChatShowsThePopup()
	{
		Activity[] pair = RunToLogin();
		// The package is not installed, so the platform login reopens the login screen with the
		// popup.
		pair[1].findViewById(R.id.login_activity_btn_login).performClick();
		Activity again = Launch.HandBack(pair[0], pair[1]);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again instanceof LoginActivity);
		assertEquals("true", again.getIntent().getStringExtra("popup"));
		ShadowAlertDialog popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(again.getString(R.string.wechat_not_install), popup.getMessage().toString());
	}

	private static Intent DownloadIntentAfter(int nButton, boolean bWeChat)
	{
		Activity[] pair = RunToLogin();
		if (bWeChat)
		{
			PackageInfo info = new PackageInfo();
			info.packageName = "com.tencent.mm";
			// Registering the package makes UE3JavaApp's installed check succeed.
			shadowOf(pair[0].getPackageManager()).installPackage(info);
		}
		pair[1].findViewById(nButton).performClick();
		// The login screen's own result code and intent are forwarded, exactly as the app would
		// receive them.
		shadowOf(pair[0]).receiveResult(pair[1].getIntent(), shadowOf(pair[1]).getResultCode(), shadowOf(pair[1]).getResultIntent());
		return shadowOf(pair[0]).getNextStartedActivityForResult().intent;
	}

	@Test
	public void EachLoginGoesOnToTheDownloadWithItsSettings()
	{
		Intent wechat = DownloadIntentAfter(R.id.login_activity_btn_login, true);
		assertEquals(DownLoadActivity3.class.getName(), wechat.getComponent().getClassName());
		// The two logins differ in szPlatform, 7 here and 6 below; the other settings come from
		// resources and from renderer type 3.
		assertEquals("7", wechat.getStringExtra("szPlatform"));
		assertEquals("3", wechat.getStringExtra("szType"));
		assertEquals(3, wechat.getIntExtra("servicePlatformType", 0));
		assertEquals("http://127.0.0.1:18080/cdn", wechat.getStringExtra("szCDNDownloadUrl"));
		assertEquals("com.tencent.blade", wechat.getStringExtra("szBundleId"));
		assertEquals("1.0.0", wechat.getStringExtra("szVersion"));
		assertEquals("1", wechat.getStringExtra("szServiceType"));
		assertEquals("20", wechat.getStringExtra("szMarketType"));
		assertFalse(wechat.getBooleanExtra("isShippingMode", true));
		// An empty string, because no optional target is saved.
		assertEquals("", wechat.getStringExtra("sz@_"));

		Intent qq = DownloadIntentAfter(R.id.login_activity_btn_login_qq, false);
		assertEquals(DownLoadActivity3.class.getName(), qq.getComponent().getClassName());
		assertEquals("6", qq.getStringExtra("szPlatform"));
	}

	@Test
	public void ResultsMoveOnByStep()
	{
		UE3JavaApp app = (UE3JavaApp)Launch.StartLauncher("", "GPU");

		// the download screen's step 13 starts the game
		UE3JavaApp.m_nActivityStep = 13;
		// Request code 1 is REQUEST_STEP; step 13 calls StartGame, and the app keeps running.
		shadowOf(app).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("StartGame[]"), ShadowUE3JavaApp.Calls);
		assertFalse(app.isFinishing());

		// a cancelled screen ends the app
		UE3JavaApp.m_nActivityStep = 2;
		// A cancelled result ends the app at any step.
		shadowOf(app).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
	}

	@Test
	public void KeyboardEnterHandsTheTextBackHandsNothing()
	{
		UE3JavaApp app = (UE3JavaApp)Launch.StartLauncher("", "GPU");
		// The test runs on the main thread, so the field exists as soon as the call returns.
		app.ShowKeyBoard("Kim");
		EditTextEx edit = app.m_EditText;
		assertEquals("Kim", edit.getText().toString());
		edit.setText("Lee");
		// Enter sends the edited text, not the initial one, to the engine and removes the field.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("KeyboardFinished[Lee]"), ShadowUE3JavaApp.Calls);
		assertNull(edit.getParent());

		app.ShowKeyBoard("Park");
		edit = app.m_EditText;
		// Back before the input method cancels: no engine call is made, the field is removed and
		// m_EditText is cleared.
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, ShadowUE3JavaApp.Calls.size());
		assertNull(edit.getParent());
		assertNull(app.m_EditText);
	}
}
