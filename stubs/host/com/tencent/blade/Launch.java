// The program's start under its host, Robolectric, which stands in for the device. It does the
// host's part and no more: builds the launcher RenderCheck, plays the device's GL with DeviceGL,
// then plays the activity manager and the media player: it builds each activity the app starts,
// lets the main looper's clock run, hands each finished activity's result back to the activity
// that started it, and prints each screen and the app's log, until the login screen waits.
// Run: mvn -q test-compile exec:java -Dblade.extensions="EXTENSIONS" [-Dblade.renderer=NAME]
package com.tencent.blade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Launch
{
	private static final Map<Activity, ActivityController<? extends Activity>> Controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Launch.class);
		for (int i = 0; i < result.getFailures().size(); i++)
		{
			System.out.println(result.getFailures().get(i).getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void Run()
	{
		ShadowLog.stream = System.out;
		Activity app = StartLauncher(System.getProperty("blade.extensions", ""), System.getProperty("blade.renderer", "DeviceGL"));
		RunToLogin(app);
	}

	/** Runs the screens that app starts until the login screen, which it returns */
	public static Activity RunToLogin(Activity app)
	{
		Activity screen = StartNext(app);
		while (!(screen instanceof LoginActivity))
		{
			screen = RunToEnd(app, screen);
		}
		return screen;
	}

	/** Builds RenderCheck, plays the GL surface and returns the UE3JavaApp it starts */
	public static Activity StartLauncher(String szExtensions, String szRenderer)
	{
		RenderCheck launcher = (RenderCheck)Build(new Intent(RuntimeEnvironment.getApplication(), RenderCheck.class));
		launcher.m_Renderer.onSurfaceCreated(DeviceGL.Create(szExtensions, szRenderer), null);
		Activity app = Build(shadowOf(launcher).getNextStartedActivity());
		Destroy(launcher);
		return app;
	}

	/** Builds the activity that parent started last, or returns null */
	public static Activity StartNext(Activity parent)
	{
		ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		return next == null ? null : Build(next.intent);
	}

	/** Lets the clock run until screen finishes (a movie plays to its end), hands its result back and builds the next one */
	public static Activity RunToEnd(Activity parent, Activity screen)
	{
		for (int i = 0; i < 100 && !screen.isFinishing(); i++)
		{
			if (screen instanceof MovieActivity && i == 10)
			{
				shadowOf((VideoView)screen.findViewById(R.id.videoview1)).getOnCompletionListener().onCompletion(null);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return HandBack(parent, screen);
	}

	/** Hands screen's result back to parent, destroys screen and builds the next activity parent starts */
	public static Activity HandBack(Activity parent, Activity screen)
	{
		shadowOf(parent).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Destroy(screen);
		shadowOf(Looper.getMainLooper()).idle();
		return StartNext(parent);
	}

	public static Activity Build(Intent intent)
	{
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(ClassOf(intent), intent).setup();
		Controllers.put(controller.get(), controller);
		Print(controller.get());
		return controller.get();
	}

	public static void Destroy(Activity activity)
	{
		Controllers.remove(activity).pause().stop().destroy();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> ClassOf(Intent intent)
	{
		try
		{
			return (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void Print(Activity activity)
	{
		System.out.println("== screen " + activity.getClass().getSimpleName() + " m_nActivityStep=" + UE3JavaApp.m_nActivityStep);
	}
}
