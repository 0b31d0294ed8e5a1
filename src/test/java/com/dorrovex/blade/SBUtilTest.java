/*
 * Checks SBUtil's public helpers under Robolectric: the marker files that select the service type,
 * the fgid and text-file round trips, HTTP GET and POST against a local server, size formatting,
 * free-space and storage queries, and the storage chooser dialog. Each test builds its own files,
 * server or shadow state.
 */
package com.dorrovex.blade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** SBUtil's public calls */
@RunWith(RobolectricTestRunner.class)
public class SBUtilTest
{
	@Test
	public void ServiceTypeFollowsTheMarkerFiles() throws Exception
	{
		// The markers sit in the Blade folder of external storage; the test adds them one at a
		// time and checks the result after each addition.
		File folder = new File(Environment.getExternalStorageDirectory(), "Blade");
		assertEquals(SBUtil.SERVICE_TYPE_LIVE, SBUtil.getQAVersion());
		folder.mkdirs();
		// Upper and lower case names both count. With several markers present, Dev wins over QA2,
		// and QA2 wins over QA1.
		new File(folder, "QA1.BIN").createNewFile();
		assertEquals(SBUtil.SERVICE_TYPE_QA1, SBUtil.getQAVersion());
		new File(folder, "qa2.bin").createNewFile();
		assertEquals(SBUtil.SERVICE_TYPE_QA2, SBUtil.getQAVersion());
		new File(folder, "Dev.bin").createNewFile();
		assertEquals(SBUtil.SERVICE_TYPE_DEV, SBUtil.getQAVersion());
	}

	@Test
	public void FgidAndTextFilesReadBackWhatWasWritten()
	{
		Context context = RuntimeEnvironment.getApplication();
		// A context that has never saved an fgid reads back 0.
		assertEquals(0, SBUtil.ReadFgid(context));
		SBUtil.SaveFgid(context, 42);
		assertEquals(42, SBUtil.ReadFgid(context));

		File file = new File(context.getFilesDir(), "note.txt");
		// Non-ASCII text survives the write and the read, so both sides use the same encoding.
		SBUtil.WriteTextFile(file, "검 blade");
		assertEquals("검 blade", SBUtil.ReadTextFile(file));
	}

	@Test
	public void HttpGetAndPostReachTheServer() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String szBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The handler echoes the method, the query and the body, so each assertion shows where
			// the parameters were sent.
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + "\n" + szBody).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		String szUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
		try
		{
			assertEquals("GET id=7&lv=3", SBUtil.GetHttpGet(szUrl, "id=7&lv=3"));
			// POST sends no query, which prints as "null", and puts the parameters in the body
			// instead.
			assertEquals("POST nullid=7&lv=3", SBUtil.GetHttpPost(szUrl, "id=7&lv=3"));
		}
		finally
		{
			server.stop(0);
		}
		// After the server stops, both calls return "-1" instead of throwing.
		assertEquals("-1", SBUtil.GetHttpGet(szUrl, "id=7"));
		assertEquals("-1", SBUtil.GetHttpPost(szUrl, "id=7"));
	}

	@Test
	public void SizesSpaceAndStorage()
	{
		// Units step at powers of 1000: 999 stays in bytes with two decimals, 1500 gives 1.50KB,
		// 1500000 gives 1.50MB and 2500000000 gives 2.50GB.
		assertEquals("999.00 bytes", SBUtil.memoryFormatter(999));
		assertEquals("1.50KB", SBUtil.memoryFormatter(1500));
		assertEquals("1.50MB", SBUtil.memoryFormatter(1500000));
		assertEquals("2.50GB", SBUtil.memoryFormatter(2500000000L));

		File storage = RuntimeEnvironment.getApplication().getFilesDir();
		// A path with no registered stats reports 0 free bytes.
		assertEquals(0, SBUtil.getFreeSpaceForStorage(new File(storage, "missing").getPath()));
		ShadowStatFs.registerStats(storage, 2000, 1000, 1000);
		// The result is 1000 available blocks times the shadow block size.
		assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, SBUtil.getFreeSpaceForStorage(storage.getPath()));

		assertFalse(SBUtil.isMounted_SecondaryExternalMemory(SBUtil.STORAGE_NAME_EXT_SDCARD));
	}

	@Test
	public void StorageChoiceShowsTheListAndReturnsTheEarlierChoice()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// selectedIndex is returned at once; the dialog only appears once the main looper runs.
		SBUtil.selectedIndex = 2;
		assertEquals(2, SBUtil.selectPreferStorage(activity, 0));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Storage", shadowOf(dialog).getTitle().toString());
		assertArrayEquals(SBUtil.SelectStorage(activity), shadowOf(dialog).getItems());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 3 GiB, built by shifting 3 left by 30.
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(3L << 30, SBUtil.GetDeviceTotalMemory(activity));
	}
}
