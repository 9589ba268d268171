/*
 * Checks the parts of DungeonFinder that need no billing store: its game view, interstitial ads,
 * the store link, keys, analytics and shutdown, mostly through the stub classes' log lines. No
 * PlayStore is bound here, so billing setup fails, and the tests check that the game logs this and
 * carries on.
 */
package com.quarara.hoiil.dfinder;

import static com.quarara.hoiil.dfinder.Start.logged;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The jobs that need no billing store; with none bound, billing setup fails without a crash. */
@RunWith(RobolectricTestRunner.class)
public class DungeonFinderTest
{
	private final ActivityController<DungeonFinder> controller = Robolectric.buildActivity(DungeonFinder.class);
	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly set-up game.
	 */
	private final DungeonFinder game = controller.setup().get();

	private static List<String> messages(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void opensTheGameScreen() throws Exception
	{
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// The failed inventory query is logged only after the main looper runs, so the test waits
		// for it before checking the setup error.
		Start.idleUntil(() -> logged("failed to query inventory"));
		assertTrue(logged("Problem setting up In-app Billing"));
	}

	@Test
	public void showIntersAdShowsTheLoadedAdThenLoadsANewOne()
	{
		DungeonFinder.showIntersAd();
		shadowOf(game.getMainLooper()).idle();
		String ad = ": " + DungeonFinder.ADMOB_ID;
		// The shown ad is replaced by a newly loaded one, so the load, show, load sequence is
		// expected.
		assertEquals(asList("interstitial loaded" + ad, "interstitial shown" + ad, "interstitial loaded" + ad), messages("Ads"));
	}

	@Test
	public void execURLNoAdVerOpensTheStore()
	{
		DungeonFinder.execURLNoAdVer();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=rainfall.monterhunter.com", intent.getDataString());
	}

	@Test
	public void backKeyQuitsAndOtherKeysDoNot()
	{
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertFalse(game.isFinishing());
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.isFinishing());
	}

	@Test
	public void analyticsFollowTheScreen()
	{
		controller.pause().stop();
		String start = "activityStart DungeonFinder", stop = "activityStop DungeonFinder";
		assertEquals(asList(start, stop), messages("EasyTracker"));
	}

	@Test
	public void closeDownDisposesBillingAndPassesOtherResultsOn()
	{
		// Request code 1 matches no pending purchase flow, so the helper declines it and the game
		// does not log it as handled.
		game.onActivityResult(1, 0, null);
		assertFalse(logged("handled by IABUtil"));
		controller.pause().stop().destroy();
		assertNull(game.mHelper);
		// Destroying the game disposes its helper, whose one bound connection is unbound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
