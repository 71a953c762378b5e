/*
 * Pairs a billing response code with a message; only code 0 counts as success, and toString gives
 * e.g. "Querying owned items (response: 6)".
 */
package com.lorvivel.jetsetscratchoffgold.util;

public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override public String toString()
	{
		return mMessage + " (response: " + mResponse + ")";
	}
}
