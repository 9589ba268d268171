/*
 * Parses a purchase JSON into its productId and purchaseToken; absent keys give empty strings, and
 * only unparseable JSON throws.
 */
package com.quarara.hoiil.dfinder.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, from the store's purchase JSON. */
public class Purchase
{
	private final String mSku;
	final String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}
}
