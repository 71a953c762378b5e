// Stand-in for Tapjoy's connect callbacks.
package com.tapjoy;

public interface TJConnectListener
{
	void onConnectSuccess();
	void onConnectFailure();
}
