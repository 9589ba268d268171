package com.quarara.hoiil.dfinder;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.quarara.hoiil.dfinder.Start.idleUntil;
import static com.quarara.hoiil.dfinder.Start.logged;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStore;
import com.quarara.hoiil.dfinder.util.IabHelper;
import com.quarara.hoiil.dfinder.util.Purchase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Start-up and buying through DungeonFinder with the Play Store stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private static final String SKU = "com.quarara.dungeonfinder.iapmoney";
	private final List<String> calls = ShadowDungeonFinder.calls;
	private PlayStore store;
	private DungeonFinder game;

	@Before
	public void startTheGame() throws Exception
	{
		// calls is static and shared by all tests, so it is emptied before each one.
		calls.clear();
		// The store must be bound before the game is built, so that the game's setup binds to it.
		store = PlayStore.bind();
		game = Robolectric.buildActivity(DungeonFinder.class).setup().get();
		idleUntil(() -> calls.contains("cppCheckingItemListGet"));
	}

	/** The test's own call: the store sells, and the game's helper checks with the store's key. */
	private void useTheStoreKey() throws Exception
	{
		store.takePayment();
		game.mHelper = new IabHelper(game, store.publicKey());
		game.mHelper.startSetup(result -> {});
		// Setup answers on the main looper; idling it once lets setup finish before buying.
		idleUntil(() -> true);
	}

	/** Buys item n through the game; returns the store's screen started for its result, if any. */
	private IntentForResult buy(int n) throws Exception
	{
		// Picks purchaseItem1 to purchaseItem5 by number through reflection.
		DungeonFinder.class.getMethod("purchaseItem" + n).invoke(game);
		idleUntil(() -> true);
		return shadowOf(game).getNextStartedActivityForResult();
	}

	@Test
	public void startUpListsTheFiveItems()
	{
		assertTrue(logged("query inventory success, sku count:5"));
		assertTrue(logged("query inventory success, pch count:0"));
		assertEquals(asList("cppCheckingItemListGet"), calls);
	}

	@Test
	public void buyingEachItemGivesIt() throws Exception
	{
		useTheStoreKey();
		for(int n = 1; n <= 5; n++)
		{
			IntentForResult bought = buy(n);
			assertEquals(10001, bought.requestCode);
			assertTrue(bought.intent.getStringExtra("INAPP_PURCHASE_DATA").contains(SKU + n));
			// Request code 1 does not match the pending 10001, so the helper declines it and
			// leaves the flow for the game's own onActivityResult.
			assertFalse(game.mHelper.handleActivityResult(1, RESULT_OK, bought.intent));
			game.onActivityResult(10001, RESULT_OK, bought.intent);
			String item = "cppProcessForItem" + n;
			idleUntil(() -> calls.contains(item));
		}
	}

	@Test
	public void failedPurchasesAreNotGiven() throws Exception
	{
		calls.clear();
		// Before takePayment the store answers "user cancelled", so no screen starts.
		assertNull(buy(1));
		store.takePayment();
		game.onActivityResult(10001, RESULT_OK, buy(2).intent);
		assertTrue(logged("Error purchasing: IabResult: Signature verification failed."));
		useTheStoreKey();
		game.onActivityResult(10001, RESULT_CANCELED, buy(3).intent);
		game.mHelper.dispose();
		assertNull(buy(4));
		String failed = "cppSetPendingtoFalse";
		// Unpaid, wrongly signed, cancelled and disposed purchases each end in
		// cppSetPendingtoFalse and never in cppProcessForItem.
		assertEquals(asList(failed, failed, failed, failed), calls);
	}

	@Test
	public void anOwnedItemFoundAtStartIsGivenOnceOnly() throws Exception
	{
		useTheStoreKey();
		Purchase[] owned = new Purchase[1];
		game.mHelper.launchPurchaseFlow(game, SKU + 2, 10001, (result, purchase) -> owned[0] = purchase, "");
		// Handled straight by the helper, so the purchase stays owned in the store for the next
		// query to find.
		game.mHelper.handleActivityResult(10001, RESULT_OK, shadowOf(game).getNextStartedActivity());
		game.mHelper.queryInventoryAsync(true, asList(SKU + 1), game.mQueryFinishedListener);
		idleUntil(() -> calls.contains("cppProcessForItem2"));
		// Two SKUs: the owned item 2 plus item 1 asked for.
		assertTrue(logged("sku count:2"));
		game.mHelper.consumeAsync(owned[0], game.mConsumeFinishedListener);
		// Only consumePurchase removes a token from the store, so this second consume of the same
		// token gets code 8 and the item is not given twice.
		idleUntil(() -> logged("error on consume finished"));
		assertEquals(asList("cppCheckingItemListGet", "cppCheckingItemListGet", "cppProcessForItem2"), calls);
	}
}
