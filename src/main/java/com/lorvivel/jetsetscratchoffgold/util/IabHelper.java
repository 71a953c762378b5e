/*
 * Wraps Google Play's version 3 in-app billing service for one-time (inapp) items. startSetup
 * binds the service and keeps it only once billing support is confirmed, and every later call
 * reaches it through service(), which fails while it is missing. Inventory queries and consumption
 * run on a new thread through Background and deliver their result on the main looper. A purchase
 * is launched on the caller's thread and finished by handleActivityResult, which the activity must
 * feed its activity results. Purchase data is kept only when its signature verifies against the
 * public key given at construction.
 */
package com.lorvivel.jetsetscratchoffgold.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper so Background answers reach listeners on the UI thread, whichever
	 * worker thread posts them.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Binding through the application context keeps the service connection independent of the
		// calling activity's lifetime.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// No installed service answers the bind intent: report code 3 at once and bind nothing, so
		// mService stays null and every later call fails through service().
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(3, "billing service unavailable"));
			return;
		}
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				IabResult result;
				try
				{
					IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
					// The service answers with a response code; only 0 stores the binder, so an
					// unsupported device leaves mService null while the listener still hears the
					// code.
					result = new IabResult(service.isBillingSupported(3, mContext.getPackageName(), "inapp"), "Billing v3 support");
					if (result.isSuccess())
						mService = service;
				}
				catch (Exception e)
				{
					// A RemoteException or other error here becomes -1001 carrying the exception's
					// message.
					result = failure(e);
				}
				listener.onIabSetupFinished(result);
			}
		};
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only if startSetup got as far as creating a connection; a second call does nothing
	 * because both fields are cleared.
	 */
	public void dispose()
	{
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	/**
	 * moreSkus is read only when querySkuDetails is true, and then must be non-null. The listener
	 * gets the inventory even on failure, holding whatever was filled before the failing step.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		logDebug("Querying inventory.");
		final Inventory inventory = new Inventory();
		new Thread(new Background()
		{
			IabResult call() throws Exception
			{
				String packageName = mContext.getPackageName();
				Bundle owned = service().getPurchases(3, packageName, "inapp", null);
				IabResult result = new IabResult(owned.getInt("RESPONSE_CODE"), "Querying owned items");
				if (result.isFailure())
					return result;
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are index-parallel. A purchase whose signature
				// fails is dropped without a report, and two purchases with one product id keep
				// the later.
				for (int i = 0; i < data.size(); i++)
				{
					if (verify(data.get(i), signatures.get(i)))
					{
						Purchase purchase = new Purchase(data.get(i));
						inventory.mPurchaseMap.put(purchase.mSku, purchase);
					}
				}
				if (!querySkuDetails)
					return result;
				Bundle skus = new Bundle();
				skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = service().getSkuDetails(3, packageName, "inapp", skus);
				result = new IabResult(details.getInt("RESPONSE_CODE"), "Querying sku details");
				if (result.isSuccess())
				{
					for (String json : details.getStringArrayList("DETAILS_LIST"))
					{
						SkuDetails skuDetails = new SkuDetails(json);
						inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
					}
				}
				return result;
			}

			void answer(IabResult result)
			{
				listener.onQueryInventoryFinished(result, inventory);
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Launching purchase flow for " + sku);
		// Stored before the service call so handleActivityResult can match the returning request
		// code; a later launch replaces both.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try
		{
			Bundle buy = service().getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			// Any nonzero code fails with a null purchase, and the message names the item, as in
			// "Unable to buy coins_package1 (response: 1)".
			IabResult result = new IabResult(buy.getInt("RESPONSE_CODE"), "Unable to buy " + sku);
			if (result.isFailure())
				listener.onIabPurchaseFinished(result, null);
			else
				act.startIntentSenderForResult(((PendingIntent)buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e)
		{
			listener.onIabPurchaseFinished(failure(e), null);
		}
	}

	/**
	 * Returns false, leaving the result to the caller, when no purchase was launched or the
	 * request code differs.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		// A null intent gives -1002, and an intent without a code counts as 0; a non-OK result
		// with code 0 becomes -1005, e.g. RESULT_CANCELED with no extras. So only an OK result
		// with code 0 reaches the signature check, and null data never reaches getStringExtra.
		int response = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK && response == 0)
			response = -1005;
		IabResult result = new IabResult(response, "Purchase result");
		Purchase purchase = null;
		if (result.isSuccess())
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// A bad signature turns the success into -1003, and no purchase is passed on.
			if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
				result = new IabResult(-1003, "Signature verification failed");
			else
			{
				try
				{
					purchase = new Purchase(purchaseData);
				}
				catch (JSONException e)
				{
					result = failure(e);
				}
			}
		}
		logDebug("Purchase result: " + result);
		// mPurchaseListener is not cleared, so a later result with the same request code reaches
		// it too.
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		logDebug("Consuming " + purchase.mSku);
		new Thread(new Background()
		{
			IabResult call() throws Exception
			{
				// Only the purchase token is sent; the listener gets back the same Purchase object
				// alongside the response code.
				return new IabResult(service().consumePurchase(3, mContext.getPackageName(), purchase.mToken), "Consuming " + purchase.mSku);
			}

			void answer(IabResult result)
			{
				listener.onConsumeFinished(purchase, result);
			}
		}).start();
	}

	IInAppBillingService service() throws RemoteException
	{
		// Throwing rather than returning null lets Background and launchPurchaseFlow turn a
		// missing service into a -1001 result with this message.
		if (mService == null)
			throw new RemoteException("billing service unavailable");
		return mService;
	}

	IabResult failure(Exception e)
	{
		// -1001 marks a local exception; the message is the exception's own and may be null.
		return new IabResult(-1001, e.getMessage());
	}

	boolean verify(String data, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on every call. Any failure, such as a malformed key,
			// an undecodable signature or null data, counts as not verified rather than as an
			// error.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// getBytes uses the platform default charset for the signed bytes.
			sig.update(data.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	abstract class Background implements Runnable
	{
		abstract IabResult call() throws Exception;

		abstract void answer(IabResult result);

		/**
		 * call runs on the worker thread; any exception it throws becomes a -1001 result, so
		 * answer is posted once per run whatever happens.
		 */
		public void run()
		{
			IabResult result;
			try
			{
				result = call();
			}
			catch (Exception e)
			{
				result = failure(e);
			}
			final IabResult answer = result;
			mHandler.post(new Runnable() { public void run() { answer(answer); } });
		}
	}
}
