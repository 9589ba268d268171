/*
 * Bridges a Cocos2d-x native game to Android in-app billing, interstitial ads and analytics. At
 * creation the activity starts billing setup; the setup callback queries five consumable SKUs.
 * Owned purchases are consumed, and each successful consume calls the matching native
 * cppProcessForItem method to grant the item. Native code asks for a purchase through
 * purchaseItem1 to purchaseItem5, which post the item number to a UI-thread handler; handleWrapper
 * then launches the purchase flow, whose result comes back through onActivityResult and IabHelper
 * to the purchase listener, which consumes the bought SKU. The static fields me, handler and
 * intersAd let static methods reach the running activity.
 */
package com.quarara.hoiil.dfinder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quarara.hoiil.dfinder.util.IabHelper;
import com.quarara.hoiil.dfinder.util.IabResult;
import com.quarara.hoiil.dfinder.util.Inventory;
import com.quarara.hoiil.dfinder.util.Purchase;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class DungeonFinder extends Cocos2dxActivity
{
	/**
	 * Billing helper, created in onCreate and disposed and nulled in onDestroy; onActivityResult
	 * and all three listeners dereference it.
	 */
	IabHelper mHelper;
    /**
     * Built in onCreate on the UI thread; the purchaseItem methods use it to move purchase
     * launches onto that thread, so they need onCreate to have run first.
     */
    private static Handler handler;
    /**
     * Activity set in onCreate, used by showIntersAd to reach the UI thread and to construct
     * replacement ads.
     */
    static Activity me;
    /**
     * Current interstitial; showIntersAd replaces it with a freshly loading one each time it is
     * shown.
     */
    private static InterstitialAd intersAd;
    final static String NoAdVerURL = "market://details?id=rainfall.monterhunter.com";
    static final String ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";

	//connect to native
    private static native void cppCheckingItemListGet();
    /**
     * One native callback per SKU, called only after that SKU's consume succeeds.
     */
    private static native void cppProcessForItem1();
    private static native void cppProcessForItem2();
    private static native void cppProcessForItem3();
    private static native void cppProcessForItem4();
    private static native void cppProcessForItem5();
    /**
     * Called when a purchase flow reports failure, in place of any consume.
     */
    private static native void cppSetPendingtoFalse();
 	
    static 
    {
        // Runs when the class is first loaded, so the native library is present before any native
        // method above is called.
        System.loadLibrary("cocos2dcpp");
    }
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		me = this;
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup finishes asynchronously; the inventory query is issued from this callback whatever
		// the result, and a failure is only logged.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if(!result.isSuccess())
				{
					Log.d("HoiIL", "Problem setting up In-app Billing:" + result);
				}
				// These SKU strings must match the ones checked in handleWrapper and in the three
				// listeners below.
				ArrayList<String> additionalSkuList = new ArrayList<String>();
				additionalSkuList.add("com.quarara.dungeonfinder.iapmoney1");
				additionalSkuList.add("com.quarara.dungeonfinder.iapmoney2");
		        additionalSkuList.add("com.quarara.dungeonfinder.iapmoney3");
		        additionalSkuList.add("com.quarara.dungeonfinder.iapmoney4");
		        additionalSkuList.add("com.quarara.dungeonfinder.iapmoney5");
		        mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
			}
		});
		// Each message's arg1 carries the item number set by a purchaseItem method.
		handler = new Handler()
		{ 
			@Override 
			public void handleMessage(Message msg)
			{ 
				super.handleMessage(msg); 
				Log.d("HoiIL", "start call wrapper");
				handleWrapper(msg.arg1);
			}
		};
		// Preloads the first interstitial so the first showIntersAd call has an ad to show.
		intersAd = new InterstitialAd(this);
		intersAd.setAdUnitId(ADMOB_ID);
		AdRequest req = new AdRequest.Builder().build();
		intersAd.loadAd(req);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics start here is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Maps an item number to its SKU and launches the purchase flow with request code 10001, which
	 * onActivityResult later passes to IabHelper. For example, 3 launches iapmoney3; values
	 * outside 1 to 5 do nothing.
	 */
	public void handleWrapper(int msg)
	{
		Activity act = ((Activity)this.getContext());
		Log.d("HoiIL", "start handler wrapper");
		if(msg == 1)
		{
			mHelper.launchPurchaseFlow(act, "com.quarara.dungeonfinder.iapmoney1", 10001,
					mPurchaseFinishedListener, "dflahsdlfal;jsdfkadslkgha;sjldfaioewflk");
		}
		else if(msg == 2)
		{
			mHelper.launchPurchaseFlow(act, "com.quarara.dungeonfinder.iapmoney2", 10001,
					mPurchaseFinishedListener, "dflahsdlfal;jsdfkadslkgha;sjldfaioewflk");
		}
		else if(msg == 3)
		{
			mHelper.launchPurchaseFlow(act, "com.quarara.dungeonfinder.iapmoney3", 10001,
					mPurchaseFinishedListener, "dflahsdlfal;jsdfkadslkgha;sjldfaioewflk");
		}
		else if(msg == 4)
		{
			mHelper.launchPurchaseFlow(act, "com.quarara.dungeonfinder.iapmoney4", 10001,
					mPurchaseFinishedListener, "dflahsdlfal;jsdfkadslkgha;sjldfaioewflk");
		}
		else if(msg == 5)
		{
			mHelper.launchPurchaseFlow(act, "com.quarara.dungeonfinder.iapmoney5", 10001,
					mPurchaseFinishedListener, "dflahsdlfal;jsdfkadslkgha;sjldfaioewflk");
		}
	}
	
	/**
	 * On success it calls cppCheckingItemListGet before any consume, then starts a consumeAsync
	 * for each owned SKU. Granting waits for the consume callback, so an item that was bought but
	 * never consumed is granted at this startup. For example, an inventory holding iapmoney2 and
	 * iapmoney5 produces two consumeAsync calls. A failed query is only logged.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if(result.isFailure())
			{
				Log.d("HoiIL", "failed to query inventory:" + result);
			}
			else
			{
				Log.d("HoiIL", "query inventory success, sku count:" + inventory.skuCount());
				Log.d("HoiIL", "query inventory success, pch count:" + inventory.purchaseCount());
				
				cppCheckingItemListGet();
				
				// With no owned purchases, the five SKU checks are skipped.
				if(inventory.purchaseCount() != 0)
				{
					if(inventory.hasPurchase("com.quarara.dungeonfinder.iapmoney1"))
					{
						mHelper.consumeAsync(inventory.getPurchase("com.quarara.dungeonfinder.iapmoney1"), 
								mConsumeFinishedListener);
					}
					if(inventory.hasPurchase("com.quarara.dungeonfinder.iapmoney2"))
					{
						mHelper.consumeAsync(inventory.getPurchase("com.quarara.dungeonfinder.iapmoney2"), 
								mConsumeFinishedListener);
					}
					if(inventory.hasPurchase("com.quarara.dungeonfinder.iapmoney3"))
					{
						mHelper.consumeAsync(inventory.getPurchase("com.quarara.dungeonfinder.iapmoney3"), 
								mConsumeFinishedListener);
					}
					if(inventory.hasPurchase("com.quarara.dungeonfinder.iapmoney4"))
					{
						mHelper.consumeAsync(inventory.getPurchase("com.quarara.dungeonfinder.iapmoney4"), 
								mConsumeFinishedListener);
					}
					if(inventory.hasPurchase("com.quarara.dungeonfinder.iapmoney5"))
					{
						mHelper.consumeAsync(inventory.getPurchase("com.quarara.dungeonfinder.iapmoney5"), 
								mConsumeFinishedListener);
					}
				}
			}
		}
	};
	
	/**
	 * Grants an item only after consumption succeeds, so each consumed purchase leads to one
	 * native grant call. A failed consume grants nothing and is only logged, and a SKU outside the
	 * five is ignored.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
    	public void onConsumeFinished(Purchase purchase, IabResult result)
    	{
    		if(result.isSuccess())
    		{
    			Log.d("HoiIL", "consume success, give item:" + purchase.getSku());
    			if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney1"))
    			{
    				cppProcessForItem1();
    			}
    			else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney2"))
    			{
    				cppProcessForItem2();
    			}
    			else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney3"))
    			{
    				cppProcessForItem3();
    			}
    			else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney4"))
    			{
    				cppProcessForItem4();
    			}
    			else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney5"))
    			{
    				cppProcessForItem5();
    			}
    		}
    		else
    		{
    			Log.d("HoiIL", "error on consume finished");
    		}
    	}
    };
    
    /**
     * Failure reports to native code without reading purchase. Success consumes the bought SKU,
     * and the grant then happens in mConsumeFinishedListener. A successful purchase of any other
     * SKU is neither consumed nor reported.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
    		if(result.isFailure())
    		{
    			Log.d("HoiIL", "Error purchasing: " + result);
    			cppSetPendingtoFalse();
    		}
    		else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney1"))
    		{
    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		}
    		else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney2"))
    		{
    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		}
    		else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney3"))
    		{
    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		}
    		else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney4"))
    		{
    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		}
    		else if(purchase.getSku().equals("com.quarara.dungeonfinder.iapmoney5"))
    		{
    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		}
        }
    };
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// The helper is nulled after dispose so that it is not disposed twice.
    	if(mHelper != null) mHelper.dispose();
    	mHelper = null;
    }
    
    /**
     * Posts item 1 to the handler, so the purchase flow starts on the UI thread whichever thread
     * calls this. The next four methods do the same with items 2 to 5.
     */
    public void purchaseItem1()
    {
		Message msg = handler.obtainMessage();
		msg.arg1 = 1;
		handler.sendMessage(msg);
    }
    
    public void purchaseItem2()
    {
		Message msg = handler.obtainMessage();
		msg.arg1 = 2;
		handler.sendMessage(msg);
    }
    
    public void purchaseItem3()
    {
		Message msg = handler.obtainMessage();
		msg.arg1 = 3;
		handler.sendMessage(msg);
    }
    
    public void purchaseItem4()
    {
		Message msg = handler.obtainMessage();
		msg.arg1 = 4;
		handler.sendMessage(msg);
    }
    
    public void purchaseItem5()
    {
		Message msg = handler.obtainMessage();
		msg.arg1 = 5;
		handler.sendMessage(msg);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.d("HoiIL", "onActivityResult start");
    	// IabHelper returns true when the result belongs to its purchase flow (request code
    	// 10001); any other result goes to the superclass.
    	if(!mHelper.handleActivityResult(requestCode, resultCode, data))
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    	else
    	{
    		Log.d("HoiIL", "OnActivityResult handled by IABUtil.");
    	}
    }
    
    /**
     * Static so that it can be called without an activity reference. On the UI thread it shows the
     * current ad, then creates and loads the next one, so each call shows the ad loaded by the
     * previous call or by onCreate.
     */
    public static void showIntersAd()
    {
        me.runOnUiThread(new Runnable()
        { 
    	   public void run()
    	   {
    		   intersAd.show();
    		   intersAd = new InterstitialAd(DungeonFinder.me);
    		   intersAd.setAdUnitId(ADMOB_ID);
    		   AdRequest req = new AdRequest.Builder().build();
    		   intersAd.loadAd(req);
    	   } 
        });
     } 
    
    public Cocos2dxGLSurfaceView onCreateView()
    { 
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// Requests RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	return glSurfaceView;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// Every key release returns true and so is consumed here; only Back also finishes the
    	// activity.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    		finish();
		return true; 
    } 
    
    /**
     * Opens NoAdVerURL with ACTION_VIEW through the static Cocos2dxActivity context, so it works
     * without an activity reference.
     */
    public static void execURLNoAdVer()
    {
	   	Uri uri = Uri.parse(NoAdVerURL);
	   	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		getContext().startActivity(intent);
    }
}
