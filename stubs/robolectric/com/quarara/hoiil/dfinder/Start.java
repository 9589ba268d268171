// The start (not a test): runs DungeonFinder under Robolectric with the store stand-in bound, printing its log.
package com.quarara.hoiil.dfinder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayStore;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		PlayStore.bind();
		ActivityController<DungeonFinder> game = Robolectric.buildActivity(DungeonFinder.class).create().start().resume();
		idleUntil(() -> logged("inventory"));
		game.pause().stop().destroy();
	}

	/** Idles the main looper, where billing answers arrive, until done holds. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	static boolean logged(String text)
	{
		return ShadowLog.getLogsForTag("HoiIL").stream().anyMatch(log -> log.msg.contains(text));
	}
}
