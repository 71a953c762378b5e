/*
 * Parses one store listing's JSON into its product id and display price; either field missing
 * throws JSONException.
 */
package com.lorvivel.jetsetscratchoffgold.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String mSku;
	String mPrice;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getPrice()
	{
		return mPrice;
	}
}
