// Stand-in for Google Play's billing service: sells nothing. Billing is supported, every purchase is cancelled by
// the user, and it lists and owns only what a test's own call puts in listed (sku to details JSON) and owned
// (purchase token to purchase data and signature).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub
{
	public final Map<String, String> listed = new HashMap<String, String>();
	public final Map<String, String[]> owned = new HashMap<String, String[]>();

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (listed.containsKey(sku))
				details.add(listed.get(sku));
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		return answer(1);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values())
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	Bundle answer(int response)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}
}
