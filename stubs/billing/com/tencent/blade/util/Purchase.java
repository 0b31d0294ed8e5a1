// Stand-in for the store's billing client (billing is not rebuilt): a bought product, from the
// store's purchase JSON and its signature.
package com.tencent.blade.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String m_szOriginalJson;
	String m_szSignature;
	String m_szSku;
	String m_szDeveloperPayload;

	public Purchase(String szJsonPurchaseInfo, String szSignature) throws JSONException
	{
		JSONObject json = new JSONObject(szJsonPurchaseInfo);
		m_szOriginalJson = szJsonPurchaseInfo;
		m_szSignature = szSignature;
		m_szSku = json.getString("productId");
		m_szDeveloperPayload = json.optString("developerPayload");
	}

	public String getSku() { return m_szSku; }
	public String getOriginalJson() { return m_szOriginalJson; }
	public String getSignature() { return m_szSignature; }
	public String getDeveloperPayload() { return m_szDeveloperPayload; }

	public String toString()
	{
		return "PurchaseInfo:" + m_szOriginalJson;
	}
}
