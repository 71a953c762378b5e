/*
 * Parses one purchase record from its JSON: productId and purchaseToken are required, so a missing
 * one throws JSONException, while a missing developerPayload becomes an empty string through
 * optString. The item type is always reported as inapp.
 */
package com.lorvivel.jetsetscratchoffgold.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mOriginalJson;
	String mSku;
	String mToken;
	String mDeveloperPayload;

	public Purchase(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getItemType()
	{
		return "inapp";
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	@Override public String toString()
	{
		return "Purchase(inapp): " + mOriginalJson;
	}
}
