/*
 * Exits from the idle main menu and checks that the sound setting, here off, is written as byte 0
 * of record 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the idle menu. It ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest extends Phone {
	@Test
	public void exitEndsTheMidletAndSavesTheSoundByte() throws Exception {
		start();
		Object game = MIDletBridge.getMIDletContext().getMIDlet();
		((boolean[]) get("WF", "soundFlags"))[0] = false;
		// Up from item 0 wraps to the last item, 5.
		key(-1);
		assertEquals(5, num("GameCanvas", "menuIndex"));
		key(-5);
		// Waits until the emulator no longer holds the same MIDlet instance.
		until(() -> MIDletBridge.getMIDletContext().getMIDlet() != game);
		assertEquals(7, num("GameCanvas", "gameState"));
		until(() -> RecordStore.openRecordStore("hscr", false).getRecord(1)[0] == 0);
	}
}
