// Stand-in for the store's billing client (billing is not rebuilt): a product the store lists.
package com.tencent.blade.util;

public class SkuDetails
{
	String m_szSku;
	String m_szTitle;
	String m_szDescription;
	String m_szPrice;

	SkuDetails(String szSku, String szTitle, String szDescription, String szPrice)
	{
		m_szSku = szSku;
		m_szTitle = szTitle;
		m_szDescription = szDescription;
		m_szPrice = szPrice;
	}

	public String getSku() { return m_szSku; }
	public String getTitle() { return m_szTitle; }
	public String getDescription() { return m_szDescription; }
	public String getPrice() { return m_szPrice; }
}
