// Stand-in for the Crashlytics kit that reports native crashes; it sends nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk
{
}
