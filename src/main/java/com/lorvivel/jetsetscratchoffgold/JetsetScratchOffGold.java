/*
 * Adds Google Play in-app billing through IabHelper and Tapjoy ad placements to the native
 * activity host, reporting results to the native library loaded in the static block. purchaseItem
 * either starts a purchase flow or, when given "REFRESH", queries prices and owned items for the
 * fixed SKU list. Billing results arrive in listener fields that report SKUs to ItemPurchased and
 * consume "inapp" items the native side marks as entitled. Tapjoy connects in onCreate; its
 * success creates video and offerwall placements and then notifies native code through
 * SessionCreated. After ad content is dismissed, the currency balance is fetched, spent in full
 * and granted through RewardPlayer.
 */
package com.lorvivel.jetsetscratchoffgold;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorvivel.jetsetscratchoffgold.util.IabHelper;
import com.lorvivel.jetsetscratchoffgold.util.IabResult;
import com.lorvivel.jetsetscratchoffgold.util.Inventory;
import com.lorvivel.jetsetscratchoffgold.util.Purchase;
import com.lorvivel.jetsetscratchoffgold.util.SkuDetails;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.Hashtable;

public class JetsetScratchOffGold extends FrameworkActivity implements TJPlacementListener, TJGetCurrencyBalanceListener, TJSpendCurrencyListener, TJConnectListener
{
	static { System.loadLibrary("JetsetScratchOffGold"); }
	
	// IAB VARIABLES
	static final String TAG = "JSSOG";
	/**
	 * Set to null in onDestroy; each billing listener checks for null first, so callbacks that
	 * arrive after disposal do nothing.
	 */
	IabHelper mHelper;
	/**
	 * Written by purchaseItem and read later inside the runnable it posts to the UI thread.
	 */
	String currentSku;
	/**
	 * The only SKUs whose prices and purchases are queried; a SKU missing here never gets its
	 * price sent or its owned purchase restored.
	 */
	ArrayList<String> hardSkus;
	/**
	 * Request code passed to launchPurchaseFlow; the purchase result comes back through
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	
	//TAPJOY VARIABLES
	TJPlacement tjVideoPlacement;
	TJPlacement tjOfferPlacement;
	/**
	 * Holds the amount being spent between spendCurrency and its response, which grants it.
	 */
	int coinsToAdd = 0;
	static final String appID = "YOUR_APP_ID";
	
	String lastAdDisplayed;
	
	// Function prototypes from C++ Library
	public static native void			SessionCreated(Context appContext);
	/**
	 * The returned flag is treated as "already entitled": when true, an "inapp" purchase is
	 * consumed.
	 */
	public static native boolean		ItemPurchased(String sku, boolean fromInventory);
	public static native void			UpdateAudio(int state);
	public static native void			UpdatePrice(String sku, String price);
    public static native void			RewardPlayer(int amount, int type);
    
	@Override public void onCreate(Bundle savedInstanceState)
	{
		//	Remove the title bar?
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		// The theme must be set before super.onCreate, because the parent calls setContentView
		// there.
		super.onCreate(savedInstanceState);
		
		// Call IAB Call On Create
		String base64EncodedPublicKey =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnOaRCYbTFdcQ47RfVvMj/T1DNn9bQwgItIlzVqn2sAbags2sFtyMUZp+GvCsgc/7sLLp0+DjUqQrz/b94fYl1xV6a/Nqjcs2M4Q3WXD9OQeBa/jb8enCGSOLK/BfdCktUAWqzpRw+IzXCPL/ioP72wK7xe4tzXs8fx0igKgiTMqQCx32D9OtacX+xZy/dMliOMyiBo8kMhzFAz2/fSPAkyScyXb4tXHHwhB7N6rPBrK4WNz0cKfzQl5knhCkmS9RveLhXc+Q3/zi0uQJWnEUp3JIUQKKoKRqOPwBxZJbKfVhtyDlO6tp6p/1xQ1vwxRxpfEPPpKeKnC5G7/8Ay1MzQIDAQAB";
		
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		mHelper.enableDebugLogging(true);
		
		hardSkus = new ArrayList<String>();
		hardSkus.add("coins_package1");
		hardSkus.add("coins_package2");
		hardSkus.add("coins_package3");
		hardSkus.add("coins_package4");
		hardSkus.add("coins_package5");
		hardSkus.add("vip_black");
		hardSkus.add("vip_silver");
		hardSkus.add("vip_gold");
		hardSkus.add("vip_platinum");
		hardSkus.add("vip_diamond");
		hardSkus.add("vip_legend");
		hardSkus.add("boost_pack1");
		hardSkus.add("boost_pack2");
		hardSkus.add("boost_pack3");
		hardSkus.add("boost_pack4");

		
		Log.d(TAG, "Starting setup.");
		// A successful setup does nothing more here; prices and owned items load only when
		// purchaseItem receives "REFRESH".
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess())
				{
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

			}
		});
		
		// TAPJOY INIT CODE //

		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");

		Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags,
				new TJConnectListener()
				{
					// Creates the placements first, then tells native code the session exists.
					@Override
					public void onConnectSuccess()
					{
						JetsetScratchOffGold.this.onConnectSuccess();
						SessionCreated(JetsetScratchOffGold.this);
					}

					@Override
					public void onConnectFailure()
					{
						JetsetScratchOffGold.this.onConnectFailure();
					}
				});
	}
	
	@Override public void onDestroy()
	{
		super.onDestroy();
		
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
		{
			mHelper.dispose();
			// Setting the field to null is what the listeners' null checks detect.
			mHelper = null;
		}
		

	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// When mHelper is null, the result is dropped without reaching super.onActivityResult.
		if(mHelper != null)
		{
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			{
				// not handled, do the default behavior - delegate to super class
				super.onActivityResult(requestCode, resultCode, data);
			}
			else
			{
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}
	
	public void purchaseItem(String sku)
	{
		Log.d(TAG, "Attempting purchase: " + sku);
		currentSku = sku;
		if(mHelper != null)
		{
			// "REFRESH" is a command, not a SKU: it runs an inventory query with details for
			// hardSkus instead of a purchase. Both branches post to the UI thread, so purchaseItem
			// may be called from another thread.
			if(sku.equals("REFRESH"))
			{
				Log.d(TAG, "Attempting inventory refresh");
				runOnUiThread(new Runnable() {
					public void run()
					{
						mHelper.queryInventoryAsync(true, hardSkus, mGotInventoryListener);
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						String payload = "";
						// Reads currentSku when the runnable runs rather than the sku argument, so
						// if purchaseItem is called twice before this runs, the later SKU is the
						// one launched.
						mHelper.launchPurchaseFlow(JetsetScratchOffGold.this, currentSku, RC_REQUEST, mPurchaseFinishedListener, payload);
					}
				});
			}
		}
	}
	
	public void ConsumePurchase(String sku)
	{
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure())
			{
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// For each SKU, its price is forwarded when details exist. An owned purchase is
			// reported with fromInventory true. Example: an owned "inapp" coins_package1 for which
			// ItemPurchased returns true is consumed so it can be bought again, while a
			// subscription is never consumed.
			for(String sku : hardSkus)
			{
				if(inventory.hasDetails(sku))
				{
					Log.d(TAG, "Recieved pricing details for: " + sku);
					SkuDetails skuDetails = inventory.getSkuDetails(sku);
					UpdatePrice(sku, skuDetails.getPrice());
				}
				
				if(inventory.hasPurchase(sku))
				{
					Purchase purchase = inventory.getPurchase(sku);
					if (verifyDeveloperPayload(purchase))
					{
						boolean alreadyEntitled = ItemPurchased(purchase.getSku(), true);
						if (alreadyEntitled)
						{
							if(purchase.getItemType().equals("inapp"))
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
					}
				}
			}

			
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isFailure())
			{
				complain("Error purchasing: " + result);
				return;
			}
			
			if (!verifyDeveloperPayload(purchase))
			{
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");
			
			// fromInventory is false here, which separates a fresh purchase from one restored by
			// the inventory query.
			boolean alreadyEntitled = ItemPurchased(purchase.getSku(), false);

			if (alreadyEntitled)
			{
				if(purchase.getItemType().equals("inapp"))
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	
	boolean verifyDeveloperPayload(Purchase purchase)
	{
		purchase.getDeveloperPayload();

		// The developer payload is not checked; every purchase is accepted.

		return true;
	}
	
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;
			
			// A failure is only logged; the method still reaches the final log line.
			if (!result.isSuccess())
			{
				complain("Error while consuming: " + result);
			}
			
			Log.d(TAG, "End consumption flow.");
			
		}
	};
	
	public void fetchAdWithPlacement(String placement)
	{

	}
	
	public void displayAdWithPlacement(String placement)
	{
		// The placement string selects the content: "video", "offerwall", or anything else, which
		// ShowTapjoy treats like "video".
		ShowTapjoy(placement);
	}
	
	// MISC

	void complain(String message)
	{
		Log.e(TAG, "**** JSSOG Error: " + message);
	}
	
	
	// TAPJOY //
	
	@Override
	public void onConnectFailure()
	{
		Log.d(TAG, "TJ Connection Failed");
		
	}
	
	@Override
	public void onConnectSuccess()
	{
		Log.d(TAG, "TJ Connection Succesful");
		
		// This activity is the listener for both placements, so both report to the same callbacks.
		tjVideoPlacement = new TJPlacement(this, "VideoAndroid", this);
		tjVideoPlacement.requestContent();
		

		tjOfferPlacement = new TJPlacement(this, "Offerwall", this);
		tjOfferPlacement.requestContent();
	}
	
	@Override
	public void onContentDismiss(TJPlacement placement)
	{
		UpdateAudio(1);
		// Only the video placement is requested again after dismissal, so the next video is
		// preloaded. The balance check afterwards collects any currency earned from either
		// placement.
		if(placement == tjVideoPlacement)
			tjVideoPlacement.requestContent();
		
		
		Tapjoy.getCurrencyBalance(this);
	}
	
	@Override
	public void onContentReady(TJPlacement placement)
	{
	}
	
	@Override
	public void onContentShow(TJPlacement placement)
	{
		// UpdateAudio gets 0 when content shows and 1 when it is dismissed.
		UpdateAudio(0);
	}
	
	@Override
	public void onSpendCurrencyResponseFailure(String error)
	{
	}
	
	@Override
	public void onGetCurrencyBalanceResponseFailure(String error)
	{
	}
	
	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
	{
	}
	
	@Override
	public void onRequestFailure(TJPlacement placement, TJError error)
	{
	}
	
	@Override
	public void onRequestSuccess(TJPlacement placement)
	{
	}
	
	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance)
	{
	
	
		// Example: a balance of 50 sets coinsToAdd to 50 and spends 50; the spend response then
		// calls RewardPlayer(50, 0) and resets it to 0. A balance of zero or less does nothing.
		if(balance > 0)
		{
			coinsToAdd = balance;
			Tapjoy.spendCurrency(balance, this);
		}
	}
	
	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
	{
	}
	
	@Override
	public void onSpendCurrencyResponse(String currencyName, int balance)
	{
		
			// Grants the stored amount rather than the balance argument, which is the balance left
			// after spending.
			RewardPlayer(coinsToAdd, 0);
			coinsToAdd = 0;

	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		Tapjoy.onActivityStart(this);
		
		if (!Tapjoy.isConnected())
		{
			Tapjoy.getCurrencyBalance(this);
		}
		
	}
	
	@Override
	public void onStop()
	{
		// Tapjoy is told before super.onStop, which queues the native OnStop.
		Tapjoy.onActivityStop(this);
		super.onStop();
	}
	
	void ShowTapjoy(String type)
	{
		
		// The placements are created only in onConnectSuccess, so this check comes before any
		// placement is used.
		if(!Tapjoy.isConnected())
		{
			Log.d(TAG, "Tapjoy not connected.");
		}
		else
		{
			// A ready video is shown; otherwise the offerwall is shown instead, and it is
			// requested first if it has no content available.
			if(type.equals("video"))
			{
				if(tjVideoPlacement.isContentReady())
				{
					Log.d(TAG, "TJ Videoplacement ready - showing.");
					tjVideoPlacement.showContent();
				}
				else
				{
					Log.d(TAG, "No TJ video available, showing offerwall");
					if(!tjOfferPlacement.isContentAvailable())
						tjOfferPlacement.requestContent();
					
					tjOfferPlacement.showContent();
				}
			}
			else if(type.equals("offerwall"))
			{
				if(!tjOfferPlacement.isContentAvailable())
					tjOfferPlacement.requestContent();
				
				tjOfferPlacement.showContent();
			}
			else
			{
				// Any unrecognised type follows the same video-then-offerwall fallback as "video".
				if(tjVideoPlacement.isContentReady())
				{
					Log.d(TAG, "TJ Videoplacement ready - showing.");
					tjVideoPlacement.showContent();
				}
				else
				{
					Log.d(TAG, "No TJ video available, showing offerwall");
					if(!tjOfferPlacement.isContentAvailable())
						tjOfferPlacement.requestContent();
					
					tjOfferPlacement.showContent();
				}
			}
		}
	}
}
