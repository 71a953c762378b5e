// Stand-in for Fabric, the Crashlytics crash-reporting host: keeps the kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	public static Fabric current;

	public Object[] kits;
	public boolean debuggable;

	public static void with(Fabric fabric)
	{
		current = fabric;
	}

	public static class Builder
	{
		Fabric fabric = new Fabric();

		public Builder(Context context)
		{
		}

		public Builder kits(Object... kits)
		{
			fabric.kits = kits;
			return this;
		}

		public Builder debuggable(boolean debuggable)
		{
			fabric.debuggable = debuggable;
			return this;
		}

		public Fabric build()
		{
			return fabric;
		}
	}
}
