// Stand-in for Google Play's billing service (not rebuilt). It answers unpaid: details for any SKU, nothing
// owned, buying "user cancelled". Only a test's own takePayment() makes it sell, signing with its own key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class PlayStore extends IInAppBillingService.Stub
{
	private final KeyPair mKeys;
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>(); // token -> purchase JSON
	private final Map<String, String> mSignatures = new LinkedHashMap<String, String>();
	private boolean mPaying;

	public static PlayStore bind() throws Exception
	{
		PlayStore store = new PlayStore(KeyPairGenerator.getInstance("RSA").generateKeyPair());
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName("com.android.vending", "PlayStore"), store);
		return store;
	}

	private PlayStore(KeyPair keys)
	{
		mKeys = keys;
	}

	public void takePayment()
	{
		mPaying = true;
	}

	public String publicKey()
	{
		return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		// Any SKU gets details here, with only productId and type; the real service lists only the
		// app's set-up SKUs, with price and title.
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) details.add(json("productId", sku, "type", type));
		Bundle bundle = answer(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// The real store returns a buy intent and reports cancelling after its screen; this stub
		// refuses before any screen.
		if(!mPaying) return answer(1); // user cancelled
		String token = UUID.randomUUID().toString();
		String purchase = json("productId", sku, "purchaseToken", token, "developerPayload", developerPayload);
		mOwned.put(token, purchase);
		mSignatures.put(token, sign(purchase));
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", mSignatures.get(token));
		Bundle bundle = answer(0);
		// The started intent is itself the signed result, whereas the real store's intent opens
		// Play's purchase screen, which returns these extras.
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, result,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle bundle = answer(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures.values()));
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		mSignatures.remove(purchaseToken);
		return mOwned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}

	private static Bundle answer(int response)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", response);
		return bundle;
	}

	private static String json(String... keysAndValues)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
		return new JSONObject(map).toString();
	}

	private String sign(String data)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(mKeys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
