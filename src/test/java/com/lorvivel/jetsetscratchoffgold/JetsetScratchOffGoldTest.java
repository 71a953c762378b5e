/*
 * Drives the game activity under Robolectric and checks, through the lines logged under the Game
 * and JSSOG tags, that lifecycle, back button, ads, crash-report identity and Play billing reach
 * the game as expected. Billing tests bind the fake service from installBilling, whose buy always
 * answers 1; without it, setup finds no service. Background billing answers arrive on the main
 * looper, so await idles that looper while polling the log.
 */
package com.lorvivel.jetsetscratchoffgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.FrameLayout;

import com.android.vending.billing.PlayBillingService;
import com.crashlytics.android.Crashlytics;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class JetsetScratchOffGoldTest
{
	/**
	 * A purchase record that no test signs validly, so verify always rejects it.
	 */
	static final String PURCHASE = "{\"productId\":\"vip_black\",\"purchaseToken\":\"token\"}";

	JetsetScratchOffGold start()
	{
		// setup runs the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(JetsetScratchOffGold.class).setup().get();
	}

	/**
	 * Joins every message logged under the tag, each followed by a newline, so tests can match
	 * exact sequences with endsWith.
	 */
	static String log(String tag)
	{
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			text.append(item.msg).append('\n');
		return text.toString();
	}

	/**
	 * The GL thread runs queued events in order, so once this marker runs, every event queued
	 * before it has run too; a 5 second timeout fails the test.
	 */
	static void gl(FrameworkActivity activity) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		activity.mView.queueEvent(new Runnable() { public void run() { done.countDown(); } });
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so answers
	 * posted by billing worker threads get delivered.
	 */
	static void await(String text) throws InterruptedException
	{
		for (int i = 0; i < 500 && !log("JSSOG").contains(text); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(log("JSSOG").contains(text));
	}

	/**
	 * The resolve info makes queryIntentServices non-empty for the bind intent, and the shadow
	 * hands this fake service to bindService.
	 */
	static PlayBillingService installBilling()
	{
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService service = new PlayBillingService();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), service);
		return service;
	}

	@Test public void launchStartsTheGame()
	{
		JetsetScratchOffGold activity = start();
		assertSame(activity.mView, ((FrameLayout)activity.findViewById(R.id.openGL)).getChildAt(0));
		assertEquals("1.0.0", FrameworkActivity.m_version);
		assertTrue(Tapjoy.isConnected());
		assertEquals("SessionCreated\nOnStart\n", log("Game"));
	}

	@Test public void backButtonAsksTheGameThenCloses()
	{
		JetsetScratchOffGold activity = start();
		activity.onBackPressed();
		assertTrue(log("Game").endsWith("BackButtonPressed\n"));
		assertTrue(activity.isFinishing());
	}

	@Test public void lifecycleAndOrientationReachTheGame() throws InterruptedException
	{
		ActivityController<JetsetScratchOffGold> controller = Robolectric.buildActivity(JetsetScratchOffGold.class).setup();
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		controller.get().onLowMemory();
		controller.pause().stop();
		gl(controller.get());
		// The GL flush above lets the lifecycle events queued for the GL thread land before the
		// log is read.
		assertTrue(log("Game").endsWith("OnStart\nOrientationChange 4\nOrientationChange 1\nOnLowMemory\nOnStop\n"));
		final String[] atExit = new String[1];
		// Catches the System.exit that destroy leads to, records the log at that moment and throws
		// so the test JVM keeps running; checkPermission is emptied so installing and removing the
		// manager is allowed.
		System.setSecurityManager(new SecurityManager()
		{
			@Override public void checkPermission(java.security.Permission permission) {}
			@Override public void checkExit(int status) { atExit[0] = log("Game"); throw new SecurityException(); }
		});
		// Keeps the GL thread busy for 0.3 s while destroy runs.
		controller.get().mView.queueEvent(new Runnable() { public void run() { LockSupport.parkNanos(300000000); } });
		// The SecurityException from checkExit surfaces here; the manager is removed whatever
		// happens.
		try { controller.destroy(); } catch (RuntimeException e) {}
		finally { System.setSecurityManager(null); }
		assertTrue(atExit[0].endsWith("OnStop\nOnDestroy\n"));
	}

	@Test public void adsPauseAudioAndPayTheBalance()
	{
		JetsetScratchOffGold activity = start();
		// With a balance of 25, the video should pause audio, resume it, then pay 25; the
		// offerwall pays first and then pauses and resumes audio.
		Tapjoy.balance = 25;
		activity.displayAdWithPlacement("video");
		assertTrue(log("Game").endsWith("UpdateAudio 0\nUpdateAudio 1\nRewardPlayer 25 0\n"));
		assertTrue(activity.tjVideoPlacement.isContentReady());
		activity.displayAdWithPlacement("offerwall");
		assertTrue(log("Game").endsWith("RewardPlayer 25 0\nUpdateAudio 0\nUpdateAudio 1\n"));
		assertFalse(activity.tjOfferPlacement.isContentReady());
	}

	@Test public void crashReportsCarryTheGoogleAccount()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		start();
		assertEquals("player@example.com", Crashlytics.userEmail);
	}

	@Test public void refreshPricesTheStoreAndRefusesForgedPurchases() throws InterruptedException
	{
		PlayBillingService service = installBilling();
		service.listed.put("coins_package1", "{\"productId\":\"coins_package1\",\"price\":\"$0.99\"}");
		service.listed.put("vip_gold", "{\"productId\":\"vip_gold\",\"price\":\"$9.99\"}");
		// The owned purchase carries signature AAAA, which fails verification, so the refresh must
		// not report it as bought.
		service.owned.put("token", new String[] { PURCHASE, "AAAA" });
		start().purchaseItem("REFRESH");
		await("Query inventory was successful.");
		String game = log("Game");
		assertTrue(game.contains("UpdatePrice coins_package1 $0.99\n") && game.contains("UpdatePrice vip_gold $9.99\n"));
		assertFalse(game.contains("ItemPurchased"));
	}

	@Test public void buyingIsUnpaidAndForgedResultsAreRefused()
	{
		installBilling();
		JetsetScratchOffGold activity = start();
		activity.purchaseItem("coins_package1");
		// The fake service answers every buy with code 1.
		assertTrue(log("JSSOG").contains("Error purchasing: Unable to buy coins_package1 (response: 1)"));
		// This reaches the helper only if 10001 equals the request code launchPurchaseFlow stored;
		// the forged signature must then be refused.
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "AAAA"));
		assertTrue(log("JSSOG").contains("Error purchasing: Signature verification failed"));
		assertFalse(log("Game").contains("ItemPurchased"));
	}

	@Test public void withoutBillingServicePurchasesFail() throws InterruptedException
	{
		// No billing service is installed, so setup fails with code 3 and every purchase or
		// refresh reports the missing service.
		JetsetScratchOffGold activity = start();
		activity.purchaseItem("coins_package1");
		activity.purchaseItem("REFRESH");
		await("Failed to query inventory: billing service unavailable");
		String log = log("JSSOG");
		assertTrue(log.contains("Problem setting up in-app billing: billing service unavailable") && log.contains("Error purchasing: billing service unavailable"));
	}
}
