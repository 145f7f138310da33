/*
 * Plays the running game through key codes and spawned objects: ship movement and auto fire, waves
 * on the stage clock and enemy fire, bombs, pickups, shield and hull hits with knock-back, the
 * in-game menu and pause. Each test starts from Phone.newGame, so only what it spawns or schedules
 * takes part.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Play: moving and firing, bombs, pickups, hits, the in-game menu and pause. */
public class PlayTest extends Phone {
	@Test
	public void shipMovesBanksAndShootsDownAnEnemy() throws Exception {
		newGame();
		int x = num("GameCanvas", "shipX");
		// -3 moves left; it is held until bankFrame is 0, and bankFrame returns to 2 after
		// release.
		display().keyPressed(-3);
		until(() -> num("GameCanvas", "bankFrame") == 0);
		display().keyReleased(-3);
		assertTrue(num("GameCanvas", "shipX") < x);
		until(() -> num("GameCanvas", "bankFrame") == 2);
		set("GameCanvas", "autoFire", false);
		// 35 is the '#' key, which toggles autoFire.
		key(35);
		assertTrue((Boolean) get("GameCanvas", "autoFire"));
		// Wave 0 of stage 0 has 8 hp: 80 points and 1 money.
		spawn(1, 86, 0, num("GameCanvas", "shipX"), 40, 8);
		until(() -> num("GameCanvas", "score") == 80);
		assertEquals(1, num("LevelScreen", "money"));
		key(35);
		assertFalse((Boolean) get("GameCanvas", "autoFire"));
	}

	@Test
	public void wavesArriveOnTheStageClockAndEnemiesFire() throws Exception {
		newGame();
		set("GameCanvas", "autoFire", false);
		// Waves 0 and 1 of stage 0 are due at frame 80.
		clock(70);
		until(() -> num("LevelScreen", "waveIndex") == 2);
		assertEquals(2, count(1));
		// Wave 2 fires every 90 frames, the first time on its first frame here.
		spawn(1, 88, 2, 0, 40, 12);
		until(() -> count(3) > 0);
	}

	private static int count(int kind) throws Exception {
		int n = 0;
		for (int k : (int[]) get("LevelScreen", "objKind"))
			if (k == kind)
				n++;
		return n;
	}

	@Test
	public void bombsAreSelectedAndUsed() throws Exception {
		newGame();
		set("GameCanvas", "autoFire", false);
		// From bomb 0, '9' selects 1, as all three kinds start with one charge.
		key(57);
		assertEquals(1, num("LevelScreen", "selectedWeapon"));
		spawn(1, 86, 0, 0, 40, 8);
		spawn(3, 10, 0, 0, 80, 0);
		// '0' uses bomb 1: the enemy at y 40 is on screen and dies, and the enemy shot is removed.
		key(48);
		assertArrayEquals(new int[] { 1, 0, 1 }, (int[]) get("LevelScreen", "ammo"));
		until(() -> num("GameCanvas", "score") == 80);
		for (int kind : (int[]) get("LevelScreen", "objKind"))
			assertTrue(kind != 1 && kind != 3);
		// With none of that kind left, '0' does nothing and '9' moves on to a kind that has some.
		key(48);
		assertArrayEquals(new int[] { 1, 0, 1 }, (int[]) get("LevelScreen", "ammo"));
		key(57);
		assertEquals(2, num("LevelScreen", "selectedWeapon"));
	}

	@Test
	public void pickupsChangeWeaponPowerAndStartTheBonus() throws Exception {
		newGame();
		int x = num("GameCanvas", "shipX");
		int y = num("GameCanvas", "shipY");
		// A pickup placed on the ship is collected on the next play frame.
		spawn(5, 12, 3, x, y, 0);
		until(() -> num("GameCanvas", "primaryWeapon") == 3);
		spawn(5, 12, 5, x, y, 0);
		until(() -> num("GameCanvas", "secondaryWeapon") == 5);
		spawn(5, 12, 7, x, y, 0);
		// One power pickup raises fireMode by one, here to 2.
		until(() -> num("GameCanvas", "fireMode") == 2);
		spawn(5, 12, 8, x, y, 0);
		until(() -> (Boolean) get("GameCanvas", "bonusActive"));
		assertEquals(0, num("LevelScreen", "bonusCount"));
		// Each key press during the bonus raises the counter; its end pays 100 a step.
		key(-1);
		key(-1);
		assertEquals(2, num("LevelScreen", "bonusCount"));
		until(() -> !(Boolean) get("GameCanvas", "bonusActive"));
		// The 200 is the bonus alone: 2 presses at 100 each.
		assertEquals(200, num("GameCanvas", "score"));
	}

	@Test
	public void hitsDrainShieldThenHullAndRammingKnocksTheShipBack() throws Exception {
		newGame();
		int x = num("GameCanvas", "shipX");
		int y = num("GameCanvas", "shipY");
		// The 10 damage goes to the shield, and the hull stays full.
		spawn(3, 10, 0, x + 8, y + 8, 0);
		until(() -> num("GameCanvas", "leftShieldHp") == 90);
		assertEquals(100, num("GameCanvas", "rightShieldHp"));
		assertEquals(3, num("GameCanvas", "playPhase"));
		// rightShieldOffset follows the shield hp: 90 gives 60 - 54 = 6 with a maximum of 60.
		assertEquals(60 - 90 * 60 / 100, num("GameCanvas", "rightShieldOffset"));
		set("GameCanvas", "leftShieldHp", 0);
		spawn(3, 10, 0, x + 8, y + 8, 0);
		// With the shield at 0, the same hit drains the hull.
		until(() -> num("GameCanvas", "rightShieldHp") == 90);
		assertTrue((Boolean) get("GameCanvas", "explosionActive"));
		// An enemy to the left and below the ship's centre pushes it right and up.
		spawn(1, 86, 0, x - 8, y + 10, 8);
		// The ram costs 20 hull, from 90 to 70, and destroying the 8-hp enemy pays 80.
		until(() -> num("GameCanvas", "rightShieldHp") == 70);
		until(() -> num("GameCanvas", "shipX") > x);
		assertEquals(1, num("LevelScreen", "targetIndex"));
		assertEquals(2, num("LevelScreen", "altTargetIndex"));
		assertEquals(80, num("GameCanvas", "score"));
	}

	@Test
	public void menuOpensInAGameContinuesAndExitEndsTheGame() throws Exception {
		newGame();
		// -7 in play opens the menu with the cursor on item 1.
		key(-7);
		assertEquals(3, num("GameCanvas", "gameState"));
		assertEquals(1, num("GameCanvas", "menuIndex"));
		key(-7);
		assertEquals(4, num("GameCanvas", "gameState"));
		set("GameCanvas", "score", 50);
		key(-7);
		// Four presses of down from item 1 reach item 5, which ends the game.
		for (int i = 0; i < 4; i++)
			key(-2);
		key(-5);
		assertFalse((Boolean) get("GameCanvas", "gameStarted"));
		assertEquals(3, num("GameCanvas", "gameState"));
		assertEquals(0, num("GameCanvas", "menuIndex"));
		assertEquals(0, num("GameCanvas", "score"));
	}

	@Test
	public void pauseAndShowLandInTheMenuWithTheGameKept() throws Exception {
		newGame();
		set("GameCanvas", "score", 123);
		// Pausing sets paused; showNotify clears it and shows the menu on item 1 with the game
		// kept.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) get("GameCanvas", "paused"));
		call("GameCanvas", "showNotify");
		assertFalse((Boolean) get("GameCanvas", "paused"));
		assertEquals(3, num("GameCanvas", "gameState"));
		assertEquals(1, num("GameCanvas", "menuIndex"));
		key(-7);
		assertEquals(4, num("GameCanvas", "gameState"));
		assertEquals(123, num("GameCanvas", "score"));
	}
}
