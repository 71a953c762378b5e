// Stand-in for a Tapjoy placement: content is ready once requested, and showing it is dismissed at once (no ad to watch).
package com.tapjoy;

import android.content.Context;

public class TJPlacement
{
	TJPlacementListener listener;
	boolean ready;

	public TJPlacement(Context context, String name, TJPlacementListener listener)
	{
		this.listener = listener;
	}

	public void requestContent()
	{
		ready = true;
		listener.onRequestSuccess(this);
		listener.onContentReady(this);
	}

	public boolean isContentReady()
	{
		return ready;
	}

	public boolean isContentAvailable()
	{
		return ready;
	}

	public void showContent()
	{
		if (!ready)
			return;
		ready = false;
		listener.onContentShow(this);
		listener.onContentDismiss(this);
	}
}
