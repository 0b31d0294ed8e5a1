/*
 * Runs the download screen end to end. SetUp writes the version, service-state, update-code and
 * update-info files and three zips under a temporary root, and DlcServer serves that root on the
 * port of the configured CDN URL. Each test reaches the screen the way the app does, through the
 * launcher, splash chain and login, so the intent carries UE3JavaApp's real settings. It then
 * answers dialogs, runs the main looper and checks files in external storage, saved preferences,
 * DlcServer.Requests and the engine calls recorded in ShadowUE3JavaApp. Downloads run off the main
 * thread, so waits poll with WaitUntil.
 */
package com.tencent.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dorrovex.blade.SBUtil;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The download screen and its downloader, started by UE3JavaApp, against the DLC server stand-in */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * The segments match the bundle id, service type 1, market type 20, version 1.0.0 and fgid 5
	 * that the intent and the version info carry.
	 */
	static final String FGID_PATH = "/cdn/com.tencent.blade/1/20/1.0.0/5/";

	File root;
	File storage;
	Server server;
	Activity app;
	Activity screen;
	/**
	 * Kept as a field because the space and resume tests need its exact length and bytes.
	 */
	byte[] charZip;

	@Before
	public void SetUp() throws Exception
	{
		// Calls is static, so it is cleared to keep engine calls from earlier tests out of the
		// assertions.
		ShadowUE3JavaApp.Calls.clear();
		root = Files.createTempDirectory("dlc").toFile();
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// 50000 free blocks leave room for every download; LowSpaceShowsTheSizeAndEndsTheApp
		// replaces this with 0.
		ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
		SetWifi(true);
		// Consent is given by default, so only the first-start test sees the consent question.
		Consent(true);

		Write("/cdn/com.tencent.blade/1/20/versionInfo.json", VersionInfo("0"));
		Write("/agw/servicestate", VersionInfo("0"));
		// Code "3" lets the update-code path go on; UdwCodeThreeGoesOnCodeOneEndsTheApp rewrites
		// it to "1".
		Write("/udw/updatecode.json", "{\"Code\":\"3\",\"Url\":\"udw-auth:9000\"}");
		Write("/udw/updateinfo.json", "{\"FTT\":{\"@FileSetNo\":\"5\"}}");
		byte[] obbZip = Zip("main.obb", "OBB-DATA");
		charZip = Zip("Char.upk", "CHARACTER-DATA");
		byte[] voiceZip = Zip("Kor/Voice.upk", "VOICE-DATA"); // no folder entry before it
		Write(FGID_PATH + "OBB_main.zip", obbZip);
		Write(FGID_PATH + "DLC_Char.zip", charZip);
		Write(FGID_PATH + "DLC_Voice@_Kor.zip", voiceZip);
		// The tests show the outcome of these entries: the Pvr zip is never requested, the Voice
		// group is fetched only when it is the optional target, and the "@f" command deletes
		// Old.upk.
		Write(FGID_PATH + "updateInfo.json", "{\"data\":{\"fgid\":\"5\",\"dlc\":["
				+ Entry("OBB_main.zip", obbZip.length, "obb", "0") + ","
				+ Entry("DLC_Char.zip", charZip.length, "0", "3") + ","
				+ Entry("DLC_Pvr.zip", 100, "0", "1") + ","
				+ Entry("DLC_Voice@_Kor.zip", voiceZip.length, "0", "0") + "]},"
				+ "\"cmd\":[{\"command\":\"@f\",\"target\":\"Old.upk\",\"fgid\":\"5\"}]}");
		// The port is read from the same resource string the app uses, 18080 per LaunchTest, so
		// the app's URL reaches this server unchanged.
		int nPort = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.cdn_download_url)).getPort();
		server = DlcServer.Start(root, nPort);
	}

	@After
	public void TearDown() throws Exception
	{
		// Cleared so that a gate left by one test cannot hold another test's requests at the
		// server.
		DlcServer.Gate = null;
		// Only a screen that a test left alive is destroyed here.
		if (screen != null && !screen.isDestroyed())
		{
			Launch.Destroy(screen);
		}
		server.stop();
	}

	static String VersionInfo(String szState)
	{
		// Only servicestate varies between tests; the notice is the text shown when the service is
		// closed, and serverinfo is what AUTH_SERVER ends up holding.
		return "{\"json_version\":\"1.0.0\",\"servicestate\":\"" + szState + "\",\"notice\":\"Closed for maintenance\",\"fgid\":\"5\",\"serverinfo\":\"auth:9000\",\"cdnurl\":\"\"}";
	}

	static String Entry(String szName, int nSize, String szOpt, String szType)
	{
		// The url equals the name, and version "5" matches the fgid, which is what gets saved per
		// file after a download.
		return "{\"name\":\"" + szName + "\",\"size\":\"" + nSize + "\",\"version\":\"5\",\"url\":\"" + szName + "\",\"opt\":\"" + szOpt + "\",\"type\":\"" + szType + "\"}";
	}

	static byte[] Zip(String szEntry, String szText) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(szEntry));
		zip.write(szText.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bytes.toByteArray();
	}

	void Write(String szPath, Object data) throws Exception
	{
		File file = new File(root, szPath);
		file.getParentFile().mkdirs();
		// Accepts raw bytes or a String, which it writes as UTF-8.
		Files.write(file.toPath(), data instanceof byte[] ? (byte[])data : ((String)data).getBytes(StandardCharsets.UTF_8));
	}

	static void SetWifi(boolean bConnected)
	{
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	static void Consent(boolean bGiven)
	{
		// This is the consent flag the first-start question reads and writes.
		RuntimeEnvironment.getApplication().getSharedPreferences("BladeDownloadCheck", Context.MODE_PRIVATE).edit().putBoolean("isDownLoadCheck", bGiven).commit();
	}

	static SharedPreferences LocalData()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);
	}

	/** From the launcher through the QQ login to the download intent that UE3JavaApp starts */
	Intent DownloadIntent()
	{
		// Empty extensions make the launcher pass renderer type 3.
		app = Launch.StartLauncher("", "GPU");
		Activity login = Launch.RunToLogin(app);
		login.findViewById(R.id.login_activity_btn_login_qq).performClick();
		// The login's result reaches the app as step -2, so the app starts the download screen.
		shadowOf(app).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
		Launch.Destroy(login);
		// This only reads the intent the app asked to start; OpenWith actually builds the screen
		// from it.
		return shadowOf(app).getNextStartedActivityForResult().intent;
	}

	/** Opens the download screen with another service platform type than the settings' */
	void OpenWithPlatform(int nType)
	{
		Intent intent = DownloadIntent();
		// Only the platform type is overridden; every other setting stays as UE3JavaApp packed it.
		intent.putExtra("servicePlatformType", nType);
		OpenWith(intent);
	}

	void OpenWith(Intent intent)
	{
		screen = Launch.Build(intent);
		// Idling runs the work the screen posted while starting up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void WaitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 2000 rounds of 10 ms, about 20 seconds; each round also runs the main looper, so
		// results posted from download threads are delivered.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for a dialog, checks its message and presses a button */
	static void Answer(String szMessage, int nButton) throws InterruptedException
	{
		// The dialog may appear only after background work, so this waits until one is showing.
		WaitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(szMessage, shadowOf(dialog).getMessage().toString());
		dialog.getButton(nButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the screen to return, hands its result to UE3JavaApp and checks the game starts */
	void ExpectGameStart() throws InterruptedException
	{
		WaitUntil(() -> screen.isFinishing());
		// The screen sets step 13 before finishing, and that step is what makes the app start the
		// game.
		assertEquals(13, UE3JavaApp.m_nActivityStep);
		Launch.HandBack(app, screen);
		assertTrue(ShadowUE3JavaApp.Calls.contains("StartGame[]"));
	}

	void ExpectAppEnd(String szMessage) throws InterruptedException
	{
		// The positive button on the closing message is what lets the app finish.
		Answer(szMessage, DialogInterface.BUTTON_POSITIVE);
		WaitUntil(() -> app.isFinishing());
	}

	String Text(int nId)
	{
		return ((TextView)screen.findViewById(nId)).getText().toString();
	}

	@Test
	public void FirstStartAsksNoEndsOkDownloadsLaterStartsSkip() throws Exception
	{
		Consent(false);
		String szAsk = RuntimeEnvironment.getApplication().getString(R.string.downloadresult);
		OpenWith(DownloadIntent());
		// Declining sets step -100, so handing the result back ends the app even though the code
		// is OK.
		Answer(szAsk, DialogInterface.BUTTON_POSITIVE); // labelled NO
		assertEquals(-100, UE3JavaApp.m_nActivityStep);
		assertTrue(screen.isFinishing());
		Launch.HandBack(app, screen);
		assertTrue(app.isFinishing());

		OpenWith(DownloadIntent());
		// Agreeing saves consent, so the third run below shows no new dialog.
		Answer(szAsk, DialogInterface.BUTTON_NEGATIVE); // labelled OK
		ExpectGameStart();

		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		OpenWith(DownloadIntent());
		ExpectGameStart();
		// The latest dialog is still the same object, so no new question was asked.
		assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void DownloadUnpacksRecordsAndStartsTheGame() throws Exception
	{
		// Created beforehand so the "@f" command in the update info has a file to delete.
		File old = new File(storage, "Blade/DLC/Old.upk");
		old.getParentFile().mkdirs();
		old.createNewFile();
		OpenWith(DownloadIntent());
		WaitUntil(() -> screen.isFinishing());
		assertEquals("OBB-DATA", new String(Files.readAllBytes(new File(storage, "Blade/main.obb").toPath())));
		assertEquals("CHARACTER-DATA", new String(Files.readAllBytes(new File(storage, "Blade/DLC/Char.upk").toPath())));
		assertFalse(old.exists());
		// Without an optional target, the Voice group is neither downloaded nor unpacked.
		assertFalse(new File(storage, "Blade/DLC/Kor/Voice.upk").exists());
		assertFalse(DlcServer.Requests.toString().contains("DLC_Pvr.zip"));
		// Each downloaded zip is recorded under its name with its version. FileSetNo is 5 here but
		// stays 0 when the update info is malformed.
		assertEquals("5", LocalData().getString("OBB_main.zip", ""));
		assertEquals("5", LocalData().getString("DLC_Char.zip", ""));
		assertEquals(5, LocalData().getInt("FileSetNo", 0));
		assertEquals(screen.getString(R.string.dlc_download_done), Text(R.id.downloadtext));
		assertEquals("100%", Text(R.id.downloadpercent));
		// At 100% the progress bar reaches a width of 250.
		assertEquals(250, screen.findViewById(R.id.downloadbar).getLayoutParams().width);
		ExpectGameStart();
		// With the default platform, these values come from the version info's serverinfo and
		// servicestate.
		assertEquals("auth:9000", UE3JavaApp.AUTH_SERVER);
		assertEquals("0", UE3JavaApp.SERVICE_STATE);
	}

	@Test
	public void UdwCodeThreeGoesOnCodeOneEndsTheApp() throws Exception
	{
		// On the UDW platform, code 3 goes on; its Url becomes AUTH_SERVER and the code becomes
		// SERVICE_STATE.
		OpenWithPlatform(SBUtil.SERVICE_PLATFORM_WITH_UDW);
		ExpectGameStart();
		assertEquals("udw-auth:9000", UE3JavaApp.AUTH_SERVER);
		assertEquals("3", UE3JavaApp.SERVICE_STATE);

		// Code 1 stops the app with an empty message.
		Write("/udw/updatecode.json", "{\"Code\":\"1\",\"Url\":\"udw-auth:9000\"}");
		OpenWithPlatform(SBUtil.SERVICE_PLATFORM_WITH_UDW);
		ExpectAppEnd("");
	}

	@Test
	public void AgwQueryCarriesTheSettings() throws Exception
	{
		OpenWithPlatform(SBUtil.SERVICE_PLATFORM_WITH_AGW);
		ExpectGameStart();
		// The service-state query is the first request, with the settings in this order; platform
		// 6 is the QQ login's szPlatform.
		assertEquals("/agw/servicestate?version=1.0.0&servicetype=1&gameid=com.tencent.blade&platform=6&markettype=20&uid=null", DlcServer.Requests.get(0));
	}

	@Test
	public void ClosedServiceShowsTheNoticeAndEndsTheApp() throws Exception
	{
		// Service state "1" shows the notice text and ends the app.
		Write("/cdn/com.tencent.blade/1/20/versionInfo.json", VersionInfo("1"));
		OpenWith(DownloadIntent());
		ExpectAppEnd("Closed for maintenance");
	}

	@Test
	public void UnreachableServerEndsTheApp() throws Exception
	{
		// Stopping the server before the screen opens makes the first lookup fail.
		server.stop();
		OpenWith(DownloadIntent());
		ExpectAppEnd(RuntimeEnvironment.getApplication().getString(R.string.dlc_download_failed_geturl));
	}

	@Test
	public void PartialFileIsResumedWithRange() throws Exception
	{
		// Half of the zip is placed in the Download folder as if an earlier run had stopped
		// midway.
		int nHalf = charZip.length / 2;
		File partial = new File(storage, "Blade/Download/DLC_Char.zip");
		partial.getParentFile().mkdirs();
		Files.write(partial.toPath(), Arrays.copyOf(charZip, nHalf));
		byte[] spoiled = charZip.clone();
		// The server's first half is zeroed, so a correct unpacked file proves the first half came
		// from the local partial file.
		Arrays.fill(spoiled, 0, nHalf, (byte)0); // only the resumed rest may come from the server
		Write(FGID_PATH + "DLC_Char.zip", spoiled);
		OpenWith(DownloadIntent());
		ExpectGameStart();
		// DlcServer logs the Range header, so this shows the request resumed at the partial file's
		// length.
		assertTrue(DlcServer.Requests.contains(FGID_PATH + "DLC_Char.zip bytes=" + nHalf + "-"));
		assertEquals("CHARACTER-DATA", new String(Files.readAllBytes(new File(storage, "Blade/DLC/Char.upk").toPath())));
	}

	@Test
	public void LowSpaceShowsTheSizeAndEndsTheApp() throws Exception
	{
		ShadowStatFs.registerStats(storage, 100000, 0, 0);
		OpenWith(DownloadIntent());
		// this renderer's entries, and the largest once more as room for unpacking
		long lVoice = new File(root, FGID_PATH + "DLC_Voice@_Kor.zip").length();
		// Only the larger of the Char and Voice zips is counted twice, so the OBB zip never is,
		// and the 100-byte Pvr zip is not counted at all.
		long lNeed = new File(root, FGID_PATH + "OBB_main.zip").length() + charZip.length + lVoice + Math.max(charZip.length, lVoice);
		ExpectAppEnd("Not enough free space. " + SBUtil.memoryFormatter(lNeed) + " is needed.");
	}

	@Test
	public void SecondRunDownloadsNothing() throws Exception
	{
		OpenWith(DownloadIntent());
		ExpectGameStart();
		// The request log is cleared so that only the second run's requests are compared.
		DlcServer.Requests.clear();
		// The unpacked file is deleted, yet the second run refetches nothing, so it relies on the
		// recorded versions rather than on the files.
		new File(storage, "Blade/DLC/Char.upk").delete();
		OpenWith(DownloadIntent());
		ExpectGameStart();
		// Only the two JSON files are requested.
		assertEquals(Arrays.asList("/cdn/com.tencent.blade/1/20/versionInfo.json", FGID_PATH + "updateInfo.json"), DlcServer.Requests);
		assertFalse(new File(storage, "Blade/DLC/Char.upk").exists());
	}

	@Test
	public void OptionalGroupDownloadsOnlyItsEntries() throws Exception
	{
		LocalData().edit().putString("OptionalDownloadDLCTarget", "DLC_Voice@_").commit();
		OpenWith(DownloadIntent());
		ExpectGameStart();
		assertEquals("VOICE-DATA", new String(Files.readAllBytes(new File(storage, "Blade/DLC/Kor/Voice.upk").toPath())));
		// With a target set, only the matching group is fetched, and the target is cleared once it
		// succeeds.
		assertFalse(new File(storage, "Blade/DLC/Char.upk").exists());
		assertEquals("", LocalData().getString("OptionalDownloadDLCTarget", "-"));
	}

	@Test
	public void FailedOptionalGroupEndsTheAppAndKeepsItsTarget() throws Exception
	{
		// Removing the zip from the server makes the optional group fail.
		new File(root, FGID_PATH + "DLC_Voice@_Kor.zip").delete();
		LocalData().edit().putString("OptionalDownloadDLCTarget", "DLC_Voice@_").commit();
		OpenWith(DownloadIntent());
		ExpectAppEnd(screen.getString(R.string.dlc_download_failed));
		assertEquals("DLC_Voice@_", LocalData().getString("OptionalDownloadDLCTarget", ""));
	}

	@Test
	public void MalformedUpdateInfoKeepsTheFileSetNumber() throws Exception
	{
		// The second entry has only a name; Char is still recorded, but FileSetNo is not.
		Write(FGID_PATH + "updateInfo.json", "{\"data\":{\"fgid\":\"5\",\"dlc\":[" + Entry("DLC_Char.zip", charZip.length, "0", "3") + ",{\"name\":\"DLC_Bad.zip\"}]}}");
		OpenWith(DownloadIntent());
		ExpectGameStart();
		assertEquals("5", LocalData().getString("DLC_Char.zip", ""));
		assertEquals(0, LocalData().getInt("FileSetNo", 0));
	}

	@Test
	public void NonWifiStopEndsTheApp() throws Exception
	{
		// Without Wi-Fi the screen asks first; the negative answer ends the app before anything is
		// unpacked.
		SetWifi(false);
		OpenWith(DownloadIntent());
		Answer(screen.getString(R.string.wifi_disabled), DialogInterface.BUTTON_NEGATIVE);
		WaitUntil(() -> app.isFinishing());
		assertFalse(new File(storage, "Blade/DLC/Char.upk").exists());
	}

	@Test
	public void BackPausesNoResumesOkEndsTheApp() throws Exception
	{
		String szExit = RuntimeEnvironment.getApplication().getString(R.string.text_Exit);
		// Each request waits at the server for a permit, so the test controls when every file
		// arrives.
		Semaphore gate = new Semaphore(0);
		DlcServer.Gate = gate;
		OpenWith(DownloadIntent());
		gate.release(2); // versionInfo.json and updateInfo.json
		WaitUntil(() -> DlcServer.Requests.size() == 3); // the first zip waits at the server
		// Back during the download pauses it and asks the exit question.
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		WaitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back on the question resumes too
		Semaphore next = new Semaphore(0);
		// The gate is swapped before the held zip is released, so the next zip waits on the new
		// gate.
		DlcServer.Gate = next;
		gate.release();
		WaitUntil(() -> DlcServer.Requests.size() == 4); // the next zip waits
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The gate is opened fully and the test waits 1.5 seconds; nothing gets unpacked, which
		// shows the second Back paused the download.
		DlcServer.Gate = null;
		next.release(10);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(storage, "Blade/DLC/Char.upk").exists()); // paused
		// NO resumes the download, which then runs to the game start.
		Answer(szExit, DialogInterface.BUTTON_NEGATIVE); // NO
		ExpectGameStart();

		OpenWith(DownloadIntent());
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// OK ends the app straight away.
		Answer(szExit, DialogInterface.BUTTON_POSITIVE); // OK
		assertTrue(app.isFinishing());
	}
}
