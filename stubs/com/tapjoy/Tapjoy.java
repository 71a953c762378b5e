// Stand-in for the Tapjoy ad and virtual-currency service: connects at once and keeps the currency balance here.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy
{
	public static int balance;

	static boolean connected;

	/**
	 * Connects at once and calls onConnectSuccess before returning, ignoring the key and flags;
	 * the real SDK connects over the network and answers later.
	 */
	public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener)
	{
		connected = true;
		listener.onConnectSuccess();
		return true;
	}

	public static boolean isConnected()
	{
		return connected;
	}

	/**
	 * Does nothing here, unlike the real SDK, which tracks the activity session.
	 */
	public static void onActivityStart(Activity activity)
	{
	}

	public static void onActivityStop(Activity activity)
	{
	}

	/**
	 * Answers at once from the local balance with the currency name fixed as coins; the real SDK
	 * asks its server and answers later.
	 */
	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener)
	{
		listener.onGetCurrencyBalanceResponse("coins", balance);
	}

	/**
	 * Checks and spends the local balance only, with no server call.
	 */
	public static void spendCurrency(int amount, TJSpendCurrencyListener listener)
	{
		if (amount > balance)
		{
			listener.onSpendCurrencyResponseFailure("Balance too low");
			return;
		}
		balance -= amount;
		listener.onSpendCurrencyResponse("coins", balance);
	}
}
