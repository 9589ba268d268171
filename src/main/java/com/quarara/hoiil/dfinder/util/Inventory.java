package com.quarara.hoiil.dfinder.util;

import java.util.HashMap;
import java.util.Map;

/** What a query found: SKU details and owned purchases, each by SKU. */
public class Inventory
{
	final Map<String, String> mSkuDetails = new HashMap<String, String>();
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public int skuCount()
	{
		return mSkuDetails.size();
	}

	public int purchaseCount()
	{
		return mPurchases.size();
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}
}
