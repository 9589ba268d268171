/*
 * Binds Google Play's billing service, checks that it supports API 3 in-app items, and then uses
 * it to list owned purchases and item details, start a purchase screen and consume purchases.
 * Until setup succeeds, mService is null and each store call answers with a not-set-up result.
 * Inventory queries and consumes run on a new thread and post their result to the main looper
 * through mHandler. launchPurchaseFlow runs on the caller's thread and hands off to
 * handleActivityResult through mRequestCode and mPurchaseListener. Purchase JSON is checked by
 * verify against the Base64 public key before it becomes a Purchase.
 */
package com.quarara.hoiil.dfinder.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google Play's in-app billing service (API 3, "inapp"). Async calls run off the UI thread and answer
 * on it. Failures reach the listener as a failed IabResult; a purchase that fails the key check never succeeds.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_NOT_SET_UP = -1011;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper, so results of the async calls reach listeners on the UI thread,
	 * whichever thread posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mServiceConn;
	/**
	 * Written by the service connection and read by worker threads, hence volatile; the async work
	 * copies it once into a local, so a dispose during a call cannot null it between the check and
	 * the use.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * Together with mPurchaseListener, this records the purchase flow under way; both are set only
	 * once the store's screen has started.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context keeps the binding off the caller's Activity; bindService and
		// unbindService both go through it.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				// A lost connection only drops the service, so later calls answer "not set up"; no
				// listener hears of it.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try
				{
					// A null interface counts as code 3, billing unavailable; otherwise the
					// store's own code decides.
					int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup done." : "No billing v3.");
				}
				catch(RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
				}
				// The service is kept only on success, so after a failed setup each store call
				// answers -1011.
				if(result.isSuccess()) mService = service;
				Log.d("IabHelper", "Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails, the listener is answered at once on the caller's thread, before
		// startSetup returns, and clearing the connection keeps dispose from unbinding.
		if(!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		if(mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		// The inventory is filled on the worker thread but reaches the listener only on success; a
		// query that fails midway passes null.
		Inventory inv = new Inventory();
		async(() -> queryInventory(inv, querySkuDetails, moreSkus),
				result -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null));
	}

	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus)
	{
		IInAppBillingService service = mService;
		if(service == null) return notSetUp("queryInventory");
		try
		{
			String packageName = mContext.getPackageName();
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			int response = response(owned);
			if(response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error querying owned items.");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by index; one bad signature fails the whole query,
			// and a SKU owned twice keeps its last purchase.
			for(int i = 0; i < data.size(); i++)
			{
				if(!verify(data.get(i), signatures.get(i)))
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				Purchase purchase = new Purchase(data.get(i));
				inv.mPurchases.put(purchase.getSku(), purchase);
			}
			if(querySkuDetails)
			{
				// Owned SKUs come first, then each asked-for SKU not yet listed: owned {A} and
				// moreSkus [B, A] give [A, B]. moreSkus must not be null here.
				ArrayList<String> skus = new ArrayList<String>(inv.mPurchases.keySet());
				for(String sku : moreSkus) if(!skus.contains(sku)) skus.add(sku);
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				response = response(details);
				if(response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error querying item details.");
				for(String json : details.getStringArrayList("DETAILS_LIST"))
					inv.mSkuDetails.put(new JSONObject(json).getString("productId"), json);
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory queried.");
		}
		catch(RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception querying inventory.");
		}
		catch(JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON in inventory.");
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
	{
		IabResult result;
		// Runs on the caller's thread; the handled failures answer the listener synchronously with
		// a null purchase.
		if(mService == null) result = notSetUp("launchPurchaseFlow");
		else try
		{
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = response(buy);
			if(response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// The flow is recorded only after the screen starts, so a failed send leaves none
				// pending; a new launch replaces any earlier pending listener.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		}
		catch(SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch(RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception asking to buy " + sku);
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/** Takes the result of the purchase flow under way only. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each flow is answered once, and a repeated or
		// unknown request code returns false for the caller to handle.
		if(listener == null || requestCode != mRequestCode) return false;
		mPurchaseListener = null;
		Bundle extras = data == null ? null : data.getExtras();
		// Null data or extras, or extras with no code, read as 0.
		int response = response(extras);
		IabResult result;
		Purchase purchase = null;
		// Cancel is checked first. Otherwise a non-OK outcome keeps the store's error code, or
		// else becomes -1002. For example, RESULT_OK with RESPONSE_CODE 7 gives 7, and RESULT_OK
		// with no extras gives -1002.
		if(resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else if(resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || extras == null)
			result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
					"Problem purchasing item.");
		else
		{
			String json = extras.getString("INAPP_PURCHASE_DATA");
			String signature = extras.getString("INAPP_DATA_SIGNATURE");
			try
			{
				// A missing data or signature string makes verify throw inside and so fail, giving
				// -1003.
				if(verify(json, signature))
				{
					purchase = new Purchase(json);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				else result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
			catch(JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		async(() -> consume(purchase), result -> listener.onConsumeFinished(purchase, result));
	}

	private IabResult consume(Purchase purchase)
	{
		IInAppBillingService service = mService;
		if(service == null) return notSetUp("consume");
		try
		{
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
					? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
		}
		catch(RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception consuming " + purchase.getSku());
		}
	}

	private void async(Supplier<IabResult> work, Consumer<IabResult> answer)
	{
		// Each call gets its own thread with no queue, so two async calls may run at once.
		new Thread(() ->
		{
			IabResult result = work.get();
			mHandler.post(() -> answer.accept(result));
		}).start();
	}

	/** SHA1withRSA under the app's X.509 key; key and signature in Base64. */
	private boolean verify(String json, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch(Exception e)
		{
			// Any error, from a bad key or bad Base64 to null purchase data, counts as a failed
			// check.
			return false;
		}
	}

	private static int response(Bundle bundle)
	{
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// A null bundle or an absent code reads as 0 (OK); Integer and Long codes are read alike.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private static IabResult notSetUp(String operation)
	{
		return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up: " + operation);
	}
}
