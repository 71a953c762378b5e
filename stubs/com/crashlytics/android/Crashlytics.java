// Stand-in for the Crashlytics crash-reporting kit: keeps the user email and sends nothing.
package com.crashlytics.android;

public class Crashlytics
{
	public static String userEmail;

	public static void setUserEmail(String email)
	{
		userEmail = email;
	}
}
