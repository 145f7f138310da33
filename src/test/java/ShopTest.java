/*
 * Plays the game by key presses and checks its fields by class and field name: the shop after
 * clearStage(5), its SMS money screens, and the purchase dialog that gates the trial. Sends here
 * fail and end after their key press, so until() polls for the screen that follows before the next
 * key is pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The shop after a cleared stage, its SMS money screens, and the trial's purchase dialog. */
public class ShopTest extends Phone {
	@Test
	public void clearedStageOpensTheShopWhereBombsAreBought() throws Exception {
		newGame();
		clearStage(5);
		assertEquals(11, num("LevelScreen", "screenId"));
		set("LevelScreen", "money", 15);
		// Select (-5) buys the first bomb: money 15 drops to 5, so it costs 10.
		key(-5);
		assertArrayEquals(new int[] { 2, 1, 1 }, (int[]) get("LevelScreen", "ammo"));
		assertEquals(5, num("LevelScreen", "money"));
		// Bomb 2 costs 20: not enough money, nothing changes.
		key(-2);
		key(-5);
		assertArrayEquals(new int[] { 2, 1, 1 }, (int[]) get("LevelScreen", "ammo"));
		assertEquals(5, num("LevelScreen", "money"));
		// Money by SMS: the send fails and back leads to the prompt, then to the shop.
		key(-2);
		key(-2);
		key(-5);
		assertEquals(110, num("LevelScreen", "screenId"));
		assertEquals(111, num("GameCanvas", "smsScreen"));
		// The left soft key (-6) sends.
		key(-6);
		until(() -> num("GameCanvas", "smsScreen") == 113);
		key(-7);
		assertEquals(111, num("GameCanvas", "smsScreen"));
		key(-7);
		// Money stays 5: the failed send added nothing.
		assertEquals(11, num("LevelScreen", "screenId"));
		assertEquals(5, num("LevelScreen", "money"));
	}

	@Test
	public void trialEndsAtTheFirstShopWithThePurchaseDialog() throws Exception {
		newGame();
		assertEquals(1, call("GameCanvas", "loadPurchase"));
		clearStage(5);
		// Leaving the shop with the right soft key (-7) opens the dialog, state 200, instead of
		// the next stage.
		key(-7);
		assertEquals(200, num("GameCanvas", "gameState"));
		assertEquals(1, num("GameCanvas", "purchaseKind"));
		// The dialog's cursor stays where an earlier dialog left it: up to the first item.
		key(-1);
		key(-6);
		assertEquals(2, num("GameCanvas", "purchaseKind"));
		key(-6);
		until(() -> num("GameCanvas", "purchaseStage") == 3);
		// Still 1 after the send, so nothing was stored.
		assertEquals(1, call("GameCanvas", "loadPurchase"));
		// Each right soft key steps back: first to purchaseStage 1, then out to state 9.
		key(-7);
		assertEquals(1, num("GameCanvas", "purchaseStage"));
		key(-7);
		assertEquals(9, num("GameCanvas", "gameState"));
		until(() -> !(Boolean) get("GameCanvas", "gameStarted"));
		assertFalse((Boolean) get("GameCanvas", "stageLocked"));
	}

	@Test
	public void declinedPermanentRightsAfterAFailedSendEndTheGame() throws Exception {
		newGame();
		clearStage(5);
		key(-7);
		assertEquals(1, num("GameCanvas", "purchaseKind"));
		key(-2);
		key(-6);
		assertEquals(3, num("GameCanvas", "purchaseKind"));
		key(-6);
		// For kind 3 the failed send returns to purchaseStage 1, not 3.
		until(() -> num("GameCanvas", "purchaseStage") == 1);
		key(-7);
		assertEquals(9, num("GameCanvas", "gameState"));
		until(() -> num("GameCanvas", "gameState") == 10);
	}
}
