// Stand-in for the store's billing client (billing is not rebuilt): the answer to an inventory
// query. The stand-in answers unpaid, so it never holds a purchase.
package com.tencent.blade.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	Map<String, SkuDetails> m_SkuMap = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String szSku)
	{
		return m_SkuMap.get(szSku);
	}

	public Purchase getPurchase(String szSku)
	{
		return null;
	}
}
