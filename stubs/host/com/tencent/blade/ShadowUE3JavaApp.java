// Stand-in for the native game engine (a host, not rebuilt): a Robolectric shadow of UE3JavaApp's
// native callbacks. It records each call in order (name and arguments), logs it, and answers
// NativeCallback_IsShippingBuild with false. The record is shared by the whole run.
package com.tencent.blade;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(UE3JavaApp.class)
public class ShadowUE3JavaApp extends ShadowActivity
{
	public static final List<String> Calls = new ArrayList<String>();

	private static void Record(String szName, Object... args)
	{
		String szCall = szName + Arrays.toString(args);
		Calls.add(szCall);
		Logger.LogOut("Engine: " + szCall);
	}

	@Implementation
	protected static boolean NativeCallback_IsShippingBuild()
	{
		Record("IsShippingBuild");
		return false;
	}

	@Implementation
	protected static void NativeCallback_MTInit(boolean bSuccess)
	{
		Record("MTInit", bSuccess);
	}

	@Implementation
	protected static void NativeCallback_MTQueryItemsAsyncResponse(String szIdentifier, String szDisplayName, String szDisplayDescription, String szDisplayPrice)
	{
		Record("MTQueryItemsAsyncResponse", szIdentifier, szDisplayName, szDisplayDescription, szDisplayPrice);
	}

	@Implementation
	protected static void NativeCallback_MTQueryItemsFinished()
	{
		Record("MTQueryItemsFinished");
	}

	@Implementation
	protected static void NativeCallback_MTPurchaseComplete(String szIdentifier, boolean bSuccess, int nResult, float fIndex, String szReceipt, String szSignature)
	{
		Record("MTPurchaseComplete", szIdentifier, bSuccess, nResult, fIndex, szReceipt, szSignature);
	}

	@Implementation
	protected static void NativeCallback_StartGame()
	{
		Record("StartGame");
	}

	@Implementation
	protected static void NativeCallback_KeyboardFinished(String szText)
	{
		Record("KeyboardFinished", szText);
	}
}
