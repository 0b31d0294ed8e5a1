/*
 * Drives UE3JavaMicroTransaction inside a Robolectric-launched UE3JavaApp. Billing answers are
 * posted to the main looper, and the engine calls those answers queue reach ShadowUE3JavaApp.Calls
 * only after a game-thread tick. Each test therefore idles the looper, then ticks. Every test
 * begins after Init has set up billing and queried the products, with the shared record cleared.
 */
package com.tencent.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tencent.blade.util.IabHelper;
import com.tencent.blade.util.IabResult;
import com.tencent.blade.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The in-app purchases through UE3JavaApp's micro transaction, the billing and the engine stand-ins */
@RunWith(RobolectricTestRunner.class)
public class UE3JavaMicroTransactionTest
{
	UE3JavaApp app;
	UE3JavaMicroTransaction mt;

	@Before
	public void Init()
	{
		app = (UE3JavaApp)Launch.StartLauncher("", "GPU");
		mt = app.m_MicroTransaction;
		mt.Init("KEY", new String[] { "blade_gem_100", "blade_gem_550", "blade_not_listed" }, new String[] { "blade_gem_100" });
		// Runs the posted setup and inventory answers, then delivers them, so that the clear
		// leaves each test only its own calls.
		shadowOf(Looper.getMainLooper()).idle();
		UE3JavaAsyncTask.TickAsyncTasks();
		ShadowUE3JavaApp.Calls.clear();
	}

	/**
	 * Looper first: the store's answers queue the game-thread callbacks that the tick then runs.
	 */
	private void RunStoreAndGameThread()
	{
		shadowOf(Looper.getMainLooper()).idle();
		UE3JavaAsyncTask.TickAsyncTasks();
	}

	@Test
	public void InitReportsEachListedProductThenTheEnd()
	{
		mt.Init("KEY", new String[] { "blade_gem_100", "blade_not_listed", "blade_starter_pack" }, new String[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// MTInit is reported while the looper idles; the product answers still wait for the tick.
		assertEquals(Arrays.asList("IsShippingBuild[]", "MTInit[true]"), ShadowUE3JavaApp.Calls);
		UE3JavaAsyncTask.TickAsyncTasks();
		// blade_not_listed gets no response because the inventory query returned no details for
		// it.
		assertEquals(Arrays.asList("IsShippingBuild[]", "MTInit[true]",
				"MTQueryItemsAsyncResponse[blade_gem_100, 100 Gems, A pouch of 100 gems, $0.99]",
				"MTQueryItemsAsyncResponse[blade_starter_pack, Starter Pack, A sword, a shield and 50 gems, $1.99]",
				"MTQueryItemsFinished[]"), ShadowUE3JavaApp.Calls);
	}

	@Test
	public void UnpaidPurchasesFailAndSaveNothing()
	{
		assertTrue(mt.BeginPurchase(1)); // not consumable
		RunStoreAndGameThread();
		assertTrue(mt.BeginPurchase(0)); // consumable: verified through the inventory
		RunStoreAndGameThread();
		// A failed purchase reports an empty id, false, result 1, index -1.0, and an empty receipt
		// and signature.
		String szFailed = "MTPurchaseComplete[, false, 1, -1.0, , ]";
		assertEquals(Arrays.asList(szFailed, szFailed), ShadowUE3JavaApp.Calls);
		assertTrue(mt.PurchaseIsFinished());
		assertFalse(app.getSharedPreferences("BladePurchaseData", Activity.MODE_PRIVATE).contains("szProductCode"));

		// a result of the store's screen goes to the billing, not to the launch steps
		shadowOf(app).callOnActivityResult(UE3JavaMicroTransaction.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertFalse(app.isFinishing());
	}

	@Test
	public void BadPurchaseRequestsStartNothing()
	{
		// Index 3 is past the three products given to Init.
		assertFalse(mt.BeginPurchase(3));
		assertFalse(mt.BeginPurchase_Ex(0, ""));
		RunStoreAndGameThread();
		assertTrue(ShadowUE3JavaApp.Calls.isEmpty());
		assertTrue(mt.PurchaseIsFinished());
	}

	/** The store answering paid, for this test alone */
	static class PaidStore extends IabHelper
	{
		String szPayload;

		PaidStore()
		{
			// The handler is the main looper's, so the answer runs inside RunStoreAndGameThread.
			super(null, "KEY", new Handler(Looper.getMainLooper()));
		}

		@Override
		public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
		{
			szPayload = extraData;
			try
			{
				// The JSON carries the sku and payload, so the expected receipt can be rebuilt
				// exactly.
				final Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + extraData + "\"}", "SIG");
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "paid"), purchase);
					}
				});
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void PaidConsumableIsConsumedSavedAndReported()
	{
		PaidStore store = new PaidStore();
		// Swapped in after Init, so the setup done in Init still holds.
		mt.mHelper = store;
		mt.SetPurchasingPayload("order-7");
		assertTrue(mt.BeginPurchase_Ex(0, "blade_gem_100"));
		RunStoreAndGameThread();
		// The payload set beforehand reaches launchPurchaseFlow as extraData.
		assertEquals("order-7", store.szPayload);
		String szJson = "{\"productId\":\"blade_gem_100\",\"developerPayload\":\"order-7\"}";
		assertEquals(Arrays.asList("MTPurchaseComplete[blade_gem_100, true, 0, 0.0, " + szJson + ", SIG]"), ShadowUE3JavaApp.Calls);
		assertEquals("blade_gem_100", app.getSharedPreferences("BladePurchaseData", Activity.MODE_PRIVATE).getString("szProductCode", ""));
		// The payload is cleared once the purchase completes.
		assertEquals("", mt.GetPurchasingPayload());
	}
}
