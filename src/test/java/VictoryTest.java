/*
 * Checks how a saved purchase record lets play pass the dialog at the first shop. Each test stores
 * the record with savePurchase after start() and before newGame(), clears a stage, leaves the
 * shop, and expects state 4 instead of the dialog's 200. Record 4 is still 4 at the end of the
 * game, while record 3 drops to 2 after one pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The purchase gate with a bought record, and the last stage's victory. */
public class VictoryTest extends Phone {
	@Test
	public void fullRightsPassTheGateAndTheLastStageEndsInVictory() throws Exception {
		start();
		call("GameCanvas", "savePurchase", "4");
		newGame();
		clearStage(5);
		key(-7);
		assertEquals(4, num("GameCanvas", "gameState"));
		assertEquals(1, num("LevelScreen", "stage"));
		clearStage(5);
		key(-7);
		clearStage(9);
		// The final stage, cleared with clearStage(9), uses pathOrderB itself as enemyOrder.
		assertSame(get("GameCanvas", "pathOrderB"), get("GameCanvas", "enemyOrder"));
		until(() -> num("GameCanvas", "gameState") == 10);
		assertEquals(4, call("GameCanvas", "loadPurchase"));
	}

	@Test
	public void boughtChancesPassTheGateOneAtATime() throws Exception {
		start();
		call("GameCanvas", "savePurchase", "3");
		newGame();
		clearStage(5);
		key(-7);
		assertEquals(4, num("GameCanvas", "gameState"));
		assertEquals(2, call("GameCanvas", "loadPurchase"));
	}
}
