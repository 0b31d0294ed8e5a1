// Stand-in for the store's billing client (billing is not rebuilt). Every answer reaches its
// listener through the given Handler, as the store's answers come back later on a device. Setup
// succeeds; an inventory query gives the details of each asked product listed in products.txt
// (id, title, description, price, tab-separated) and no purchases. It answers unpaid: a purchase
// flow ends in a failure with no purchase.
package com.tencent.blade.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Handler	m_Handler;
	boolean	m_bDebugLog = false;
	String	m_szDebugTag = "IabHelper";

	public IabHelper(Context ctx, String base64PublicKey, Handler handler)
	{
		m_Handler = handler;
	}

	public void enableDebugLogging(boolean bEnable, String szTag)
	{
		m_bDebugLog = bEnable;
		m_szDebugTag = szTag;
	}

	void logDebug(String szMsg)
	{
		if (m_bDebugLog)
		{
			Log.d(m_szDebugTag, "In-app billing: " + szMsg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				if (querySkuDetails && moreSkus != null)
				{
					try
					{
						BufferedReader br = new BufferedReader(new InputStreamReader(IabHelper.class.getResourceAsStream("products.txt"), "UTF-8"));
						String szLine;
						while ((szLine = br.readLine()) != null)
						{
							String[] fields = szLine.split("\t");
							if (fields.length == 4 && moreSkus.contains(fields[0]))
							{
								inv.m_SkuMap.put(fields[0], new SkuDetails(fields[0], fields[1], fields[2], fields[3]));
							}
						}
						br.close();
					}
					catch (IOException e)
					{
						listener.onQueryInventoryFinished(new IabResult(6, "Error refreshing inventory."), null);
						return;
					}
				}
				logDebug("Inventory query: " + inv.m_SkuMap.keySet());
				listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Purchase flow for " + sku + " payload: " + extraData);
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/** The stand-in starts no purchase screen, so no activity result is its own */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		logDebug("Disposing.");
		m_Handler = null;
	}
}
