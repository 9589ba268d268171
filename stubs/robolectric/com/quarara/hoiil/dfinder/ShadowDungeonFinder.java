// Stand-in for libcocos2dcpp, the game's C++ side (a host, not rebuilt): a shadow of DungeonFinder's
// library load (nothing to load) and native methods, which record and print each call.
package com.quarara.hoiil.dfinder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DungeonFinder.class)
public class ShadowDungeonFinder extends ShadowActivity
{
	public static final List<String> calls = new ArrayList<String>();

	private static void told(String call)
	{
		calls.add(call);
		System.out.println("libcocos2dcpp: " + call);
	}

	@Implementation protected static void __staticInitializer__() {}
	@Implementation protected static void cppCheckingItemListGet() { told("cppCheckingItemListGet"); }
	@Implementation protected static void cppProcessForItem1() { told("cppProcessForItem1"); }
	@Implementation protected static void cppProcessForItem2() { told("cppProcessForItem2"); }
	@Implementation protected static void cppProcessForItem3() { told("cppProcessForItem3"); }
	@Implementation protected static void cppProcessForItem4() { told("cppProcessForItem4"); }
	@Implementation protected static void cppProcessForItem5() { told("cppProcessForItem5"); }
	@Implementation protected static void cppSetPendingtoFalse() { told("cppSetPendingtoFalse"); }
}
