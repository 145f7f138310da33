/*
 * Tests the main menu of the running game through key codes and reflection: booting into it,
 * cursor wrap, the help, about and score pages, the sound toggle and its record, the sprite reader
 * and the sound pack. The game starts once for all tests, and each test begins in the top menu
 * mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main menu and its pages, the sound setting and the sound pack. */
public class MenuTest extends Phone {
	@Before
	public void topOfTheMenu() throws Exception {
		start();
		set("GameCanvas", "menuMode", 0);
	}

	@Test
	public void bootsThroughTheSplashIntoTheMainMenu() throws Exception {
		assertEquals(3, num("GameCanvas", "gameState"));
		// The splash images are dropped once the resources are loaded.
		assertNull(get("GameCanvas", "logoImage"));
		for (Object sprite : (Object[]) get("LevelScreen", "sprites"))
			assertNotNull(sprite);
		// 43 pages, the same array as Menu.menuPages.
		assertEquals(43, ((Object[]) get("LevelScreen", "menuTexts")).length);
		// shipBounds[2] is the width of the ship's hit box.
		assertEquals(20, ((byte[]) get("GameCanvas", "shipBounds"))[2]);
	}

	@Test
	public void cursorWrapsAndSkipsNewGameWhileAGameRuns() throws Exception {
		set("GameCanvas", "menuIndex", 0);
		// From item 0, up wraps to 5 and down wraps back to 0.
		key(-1);
		assertEquals(5, num("GameCanvas", "menuIndex"));
		key(-2);
		assertEquals(0, num("GameCanvas", "menuIndex"));
		set("GameCanvas", "gameStarted", true);
		key(-1);
		assertEquals(5, num("GameCanvas", "menuIndex"));
		// With a game running, down from 5 skips item 0 and lands on 1, and up from 1 goes back to
		// 5.
		key(56);
		assertEquals(1, num("GameCanvas", "menuIndex"));
		key(-1);
		assertEquals(5, num("GameCanvas", "menuIndex"));
		set("GameCanvas", "gameStarted", false);
	}

	@Test
	public void helpAndAboutPagesShowNineLines() throws Exception {
		set("GameCanvas", "menuIndex", 1);
		key(-5);
		assertEquals(1, num("GameCanvas", "menuMode"));
		assertEquals(9, ((String[]) get("Menu", "menuItems")).length);
		key(-7);
		assertEquals(0, num("GameCanvas", "menuMode"));
		set("GameCanvas", "menuIndex", 4);
		key(-5);
		// The page's lines change after the key press, hence the wait; its third line carries the
		// version.
		until(() -> "\u7248\u672c\u53f7: V1.0.0".equals(((String[]) get("Menu", "menuItems"))[2]));
		assertEquals(9, ((String[]) get("Menu", "menuItems")).length);
		key(-7);
	}

	@Test
	public void aHelpPageLongerThanTheFrameScrollsToItsLastLine() throws Exception {
		String[][] pages = (String[][]) get("Menu", "menuPages");
		// Page 38 is the help page opened from item 1; a twelve-line page is swapped in to force
		// scrolling.
		String[] help = pages[38];
		String[] longer = new String[12];
		java.util.Arrays.fill(longer, "");
		longer[11] = "end";
		pages[38] = longer;
		set("GameCanvas", "menuIndex", 1);
		key(-5);
		// Presses down on each check until the line index reaches 11, the last line.
		until(() -> {
			key(-2);
			return num("Menu", "menuIndex") == 11;
		});
		Thread.sleep(300);
		// Put back before asserting, so a failing check does not leave the swapped page for later
		// tests.
		pages[38] = help;
		assertEquals("\u65b9\u5411\u5de6/2:\u5de6\u79fb\u52a8", longer[0]);
		assertEquals("end", longer[11]);
		key(-7);
	}

	@Test
	public void spritesReadWholeFromAStreamThatGivesAByteAtATime() throws Exception {
		Constructor<?> sprite = loader.loadClass("Sprite").getConstructor(InputStream.class);
		Object whole = sprite.newInstance(getClass().getResourceAsStream("/ship_line.spe"));
		// read returns at most one byte a call, so the reader must keep reading until each array
		// is full to match the whole-stream read.
		Object trickled = sprite.newInstance(new FilterInputStream(getClass().getResourceAsStream("/ship_line.spe")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		for (String name : new String[] { "frameWidths", "frameHeights", "frameXs", "frameYs" })
			assertArrayEquals((byte[]) field("Sprite", name).get(whole), (byte[]) field("Sprite", name).get(trickled));
		assertArrayEquals((short[]) field("Sprite", "pixels").get(whole), (short[]) field("Sprite", "pixels").get(trickled));
	}

	@Test
	public void soundTogglesOnItsPageAndLoadsFromRecordOne() throws Exception {
		boolean[] flags = (boolean[]) get("WF", "soundFlags");
		boolean before = flags[0];
		set("GameCanvas", "menuIndex", 2);
		// The first select opens the sound page without changing the flag; each further select
		// toggles it.
		key(-5);
		assertEquals(1, num("GameCanvas", "menuMode"));
		assertEquals(before, flags[0]);
		key(-5);
		assertEquals(!before, flags[0]);
		key(-5);
		assertEquals(before, flags[0]);
		key(-7);
		RecordStore store = RecordStore.openRecordStore("hscr", false);
		// Byte 0 in record 1 reads back as sound off through persistOptions(true).
		store.setRecord(1, new byte[] { 0 }, 0, 1);
		call("GameCanvas", "persistOptions", true);
		assertFalse(flags[0]);
		// Restores the flag for the later tests that share this JVM.
		flags[0] = before;
	}

	@Test
	public void scoreBoardShowsEmptyRowsWithoutATable() throws Exception {
		set("GameCanvas", "scoreLoaded", false);
		set("GameCanvas", "menuIndex", 3);
		key(-5);
		until(() -> (Boolean) get("GameCanvas", "scoreLoaded"));
		// With no table, each of the 8 rows is "Empty" with score 0.
		String[] empty = new String[8];
		java.util.Arrays.fill(empty, "Empty");
		assertArrayEquals(empty, (String[]) get("GameCanvas", "scoreNames"));
		assertArrayEquals(new int[8], (int[]) get("GameCanvas", "scoreValues"));
		key(-7);
	}

	@Test
	public void soundPackIsReadWhole() throws Exception {
		assertEquals(11, num("SoundPlayer", "sfxCount"));
		Object[] players = (Object[]) get("SoundPlayer", "players");
		assertEquals(11, players.length);
		// The MIDI players need no audio device; the WAV ones do, and these machines have none.
		for (int i = 0; i < 3; i++)
			assertNotNull(players[i]);
	}
}
