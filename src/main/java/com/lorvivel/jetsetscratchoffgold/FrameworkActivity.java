/*
 * Hosts a native engine inside an Android activity. onCreate caches package, locale and storage
 * details in static fields and places the rendering view in the layout. Lifecycle, low-memory,
 * orientation and back-button events are then forwarded to native methods. Most of those calls are
 * posted with the view's queueEvent, so they run on the view's thread rather than the UI thread.
 * onDestroy blocks until native teardown has run and then ends the process.
 */
package com.lorvivel.jetsetscratchoffgold;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class FrameworkActivity extends Activity
{
	protected static AssetManager		m_assetManager;

	/**
	 * Filled once in onCreate; m_fileExt falls back to m_file when there is no external files
	 * directory.
	 */
	protected static String				m_lang;
	protected static String				m_country;
	protected static String				m_cache;
	protected static String				m_file;
	protected static String				m_fileExt;
	protected static String				m_version;

	protected FrameworkView				mView;
	protected static RelativeLayout		mainLayout;

	public static Context				activityContext;

	private static boolean				bBackButton;

	/**
	 * Created with one permit in onResume and set to null in onPause, so onBackButtonPressed must
	 * only run while the activity is resumed.
	 */
	private static Semaphore			readyEvent;

	@Override public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		activityContext = this;

		m_assetManager = getAssets();

		try
		{
			final PackageManager pm = getPackageManager();
			// Flags 0 asks for basic package info only; if the package lookup fails, m_version
			// becomes "1.0".
			final PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			m_version = pi.versionName;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			m_version = "1.0";
		}
		
		//Initialize Crashlytics
		final Fabric fabric = new Fabric.Builder(this)
    					.kits(new Crashlytics(), new CrashlyticsNdk())
    					.debuggable(true)
    					.build();
    	Fabric.with(fabric);
		AccountManager manager = AccountManager.get(this); 
        // When a device has several Google accounts, the first one returned is the one attached to
        // crash reports.
        Account[] accounts = manager.getAccountsByType("com.google"); 

        if(accounts.length > 0)
        {
        	Crashlytics.setUserEmail(accounts[0].name);
        }


		m_lang = Locale.getDefault().getLanguage();
		m_country = Locale.getDefault().getCountry();
		m_cache = getCacheDir().getAbsolutePath();

		File f = getFilesDir();
		m_file = f.getPath();

		// getExternalFilesDir returns null when shared storage is unavailable, which is why the
		// internal files path is used instead.
		f = getExternalFilesDir(null);
		if (f != null)
			m_fileExt = f.getPath();
		else
			m_fileExt = m_file;

		mView = new FrameworkView(getApplication());
		setContentView(R.layout.main);

		mainLayout = findViewById(R.id.mainLayout);

		((FrameLayout)findViewById(R.id.openGL)).addView(mView);


	}

	@Override public void onStart()
	{
		super.onStart();

		OnStart();
	}

	@Override public void onResume()
	{
		super.onResume();

		mView.onResume();

		readyEvent = new Semaphore(1);
	}

	@Override public void onPause()
	{
		// The view is hidden before it pauses; onWindowFocusChanged makes it visible again when
		// focus returns.
		mView.setVisibility(View.GONE);

		mView.onPause();
		super.onPause();

		readyEvent = null;
	}

	@Override public void onStop()
	{
		super.onStop();

		mView.queueEvent(new Runnable() { public void run() { OnStop(); } });
	}

	@Override public void onDestroy()
	{
		super.onDestroy();

		// The semaphore starts with zero permits, so the acquire blocks the UI thread until the
		// queued runnable has finished OnDestroy. Only then do finish and System.exit run.
		final Semaphore destroyed = new Semaphore(0);
		mView.queueEvent(new Runnable() { public void run() { OnDestroy(); destroyed.release(); } });
		destroyed.acquireUninterruptibly();

		finish();

		System.exit(0);
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mView.queueEvent(new Runnable() { public void run() { OnLowMemory(); } });
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);

		// Show the view again if it was hidden by a pause.
		if (hasFocus && mView.getVisibility() == View.GONE) mView.setVisibility(View.VISIBLE);

		mView.onWindowFocusChanged(hasFocus);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Portrait sends 1 and landscape sends 4; any other orientation value sends nothing to
		// native code.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mView.queueEvent(new Runnable() { public void run() { OrientationChange(1); } });
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mView.queueEvent(new Runnable() { public void run() { OrientationChange(4); } });
		}
	}

	@Override public boolean onKeyDown(int iKeyCode, KeyEvent event)
	{
		// Before API level 5 (Eclair) there is no onBackPressed, so the key is caught here
		// instead. A repeat count of 0 ignores auto-repeat while the key is held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
		{
			if ((iKeyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
				if(onBackButtonPressed())
					return true;
		}

		return super.onKeyDown(iKeyCode, event);
	}

	@Override public void onBackPressed()
	{
		if(!onBackButtonPressed())
			super.onBackPressed();
	}

	private boolean onBackButtonPressed()
	{
		// Ask the native side on the GL thread whether it handles the back button, and wait for the answer.

		readyEvent.acquireUninterruptibly();

		mView.queueEvent(new Runnable() { public void run()
		{
			bBackButton = BackButtonPressed();
			readyEvent.release();
		} });

		readyEvent.acquireUninterruptibly();
		readyEvent.release();

		return bBackButton;
	}

	// Functions implemented by the native backend

	public static native void	OnStart();
	public static native void	OnStop();
	public static native void	OnDestroy();
	public static native void	OnLowMemory();
	public static native boolean	BackButtonPressed();
	public static native void	OrientationChange(int orientation);

}
