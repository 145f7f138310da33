/*
 * Tests on the running game that destroy the ship, follow the repair prompt and end sequence into
 * name entry, and check multi-tap name entry and its save to the score table. Each starts from
 * Phone.newGame, so no wave arrives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A destroyed ship, the repair prompt, the end sequence and the name entry. */
public class EndTest extends Phone {
	@Test
	public void destroyedShipReachesTheRepairPromptWhoseSmsFails() throws Exception {
		newGame();
		set("GameCanvas", "leftShieldHp", 0);
		set("GameCanvas", "rightShieldHp", 10);
		// A still enemy shot on the ship hits the 10-hp hull for 10, which destroys it.
		spawn(3, 10, 0, num("GameCanvas", "shipX") + 8, num("GameCanvas", "shipY") + 8, 0);
		until(() -> num("GameCanvas", "playPhase") == 2);
		until(() -> num("GameCanvas", "gameState") == 100);
		// The SMS stand-in sends nothing, so the repair ends on the failure screen.
		key(-6);
		until(() -> num("GameCanvas", "gameState") == 102);
		assertEquals(0, num("GameCanvas", "rightShieldHp"));
		key(-7);
		assertEquals(100, num("GameCanvas", "gameState"));
		// -7 leaves the prompt for the end sequence, state 9, which moves on to name entry, state
		// 10, with the game no longer started.
		key(-7);
		assertEquals(9, num("GameCanvas", "gameState"));
		until(() -> num("GameCanvas", "gameState") == 10);
		assertFalse((Boolean) get("GameCanvas", "gameStarted"));
	}

	@Test
	public void nameEntryIsSavedIntoTheScoreBoard() throws Exception {
		newGame();
		set("GameCanvas", "score", 4321);
		set("GameCanvas", "gameState", 10);
		// '4' holds g, h, i: two presses give h, capital in the first slot.
		key(52);
		key(52);
		assertEquals('H', ((char[]) get("GameCanvas", "nameChars"))[0]);
		// The slot commits after a pause, with no further key.
		until(() -> num("GameCanvas", "nameLength") == 1);
		// Three presses of '4' give lower-case 'i' in the second slot.
		key(52);
		key(52);
		key(52);
		until(() -> num("GameCanvas", "nameLength") == 2);
		// -6 saves the name and opens the score board at menu item 3.
		key(-6);
		assertEquals(3, num("GameCanvas", "gameState"));
		assertEquals(3, num("GameCanvas", "menuIndex"));
		until(() -> (Boolean) get("GameCanvas", "scoreLoaded"));
		assertEquals("Hi", ((String[]) get("GameCanvas", "scoreNames"))[0]);
		assertEquals(4321, ((int[]) get("GameCanvas", "scoreValues"))[0]);
		// Record 2 of the "hscr" store holds the table, a UTF name and then an int score per row.
		DataInputStream table = new DataInputStream(
				new ByteArrayInputStream(RecordStore.openRecordStore("hscr", false).getRecord(2)));
		assertEquals("Hi", table.readUTF());
		assertEquals(4321, table.readInt());
	}

	@Test
	public void aDifferentKeyCommitsTheSlotAndStartsItsOwnFirstLetter() throws Exception {
		newGame();
		set("GameCanvas", "gameState", 10);
		key(52);
		key(52);
		// A different key commits slot 0 at once.
		key(53);
		char[] name = (char[]) get("GameCanvas", "nameChars");
		assertEquals('H', name[0]);
		// '5' holds j, k, l.
		assertEquals('j', name[1]);
		assertEquals(1, num("GameCanvas", "nameLength"));
	}
}
