/*
 * Base for the tests: boots WF once per JVM in the headless emulator, waits for its main menu,
 * then gives tests key presses, polling waits and reflective get, set and call by class and member
 * name. Classes load through the game's own class loader, so reads and writes reach the statics
 * the running game uses, and instance members resolve to the current displayable. newGame puts the
 * game into play with the stage clock far back, so only objects a test spawns appear.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet WF in the headless emulator, one per test JVM, through the emulator's own class
 * loader, presses its keys and reaches into the game's classes by reflection.
 */
class Phone {
	/**
	 * Null until start runs; every reflective helper needs it.
	 */
	static ClassLoader loader;

	/** Starts the MIDlet the first time and waits until the main menu is drawn (that sets menuSize). */
	static void start() throws Exception {
		if (loader == null) {
			Headless.main(new String[] { "WF" });
			loader = MIDletBridge.getMIDletContext().getMIDlet().getClass().getClassLoader();
			// menuSize 6 shows that the main menu has been laid out.
			until(() -> num("GameCanvas", "gameState") == 3 && num("GameCanvas", "menuSize") == 6);
		}
	}

	static Field field(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The object an instance member belongs to: the canvas, the only one the tests reach. */
	static Object owner(int modifiers) {
		// Static members take a null receiver; instance members take the current displayable,
		// which must be the object that declares them.
		return Modifier.isStatic(modifiers) ? null : display().getCurrent();
	}

	static Object get(String cls, String name) throws Exception {
		Field f = field(cls, name);
		return f.get(owner(f.getModifiers()));
	}

	static int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		Field f = field(cls, name);
		f.set(owner(f.getModifiers()), value);
	}

	static Object call(String cls, String name, Object... args) throws Exception {
		for (Method m : loader.loadClass(cls).getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(owner(m.getModifiers()), args);
			}
		throw new NoSuchMethodException(name);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a phone key, then lets the game run a few frames. */
	static void key(int code) throws Exception {
		// Press and release with no hold, then 80 ms for the game to react.
		hold(code, 0);
		Thread.sleep(80);
	}

	static void hold(int code, int ms) throws Exception {
		display().keyPressed(code);
		Thread.sleep(ms);
		display().keyReleased(code);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 15 s for the check to hold, and fails if it never does. */
	static void until(Check check) throws Exception {
		// 600 tries 25 ms apart make the 15 s. The check runs on every try, so a check with side
		// effects, such as a key press, repeats until it holds.
		for (int i = 0; i < 600 && !check.holds(); i++)
			Thread.sleep(25);
		assertTrue(check.holds());
	}

	/**
	 * A new game from the menu's first item, after the game's own reset. The stage clock is set
	 * back so far that no wave comes: the tests place what they need.
	 */
	static void newGame() throws Exception {
		start();
		set("GameCanvas", "gameStarted", false);
		call("GameCanvas", "resetGame");
		set("GameCanvas", "menuMode", 0);
		set("GameCanvas", "menuIndex", 0);
		set("GameCanvas", "gameState", 3);
		key(-5);
		until(() -> num("GameCanvas", "gameState") == 4);
		// -100000 is below any wave time a signed short can hold, so no wave falls due.
		clock(-100000);
	}

	/** Sets the stage clock, again if the game thread's own count overwrote it. */
	static void clock(int frames) throws Exception {
		until(() -> {
			set("GameCanvas", "stageClock", frames);
			Thread.sleep(50);
			// The game keeps counting between the set and the read, so a gap under 20 frames
			// counts as set.
			return Math.abs(num("GameCanvas", "stageClock") - frames) < 20;
		});
	}

	/** Puts an object into the scene's pool: kind 1 enemy (frame = its wave), 3 enemy shot, 5 pickup. */
	static void spawn(int kind, int sprite, int frame, int x, int y, int hp) throws Exception {
		// dx, dy and timer are 0: the object stands still, and an enemy with a fire delay fires on
		// its first frame.
		call("LevelScreen", "spawn", kind, sprite, frame, x, y, 0, 0, hp, 0);
	}

	/** Lets every wave of the current stage count as sent, so the stage clears. */
	static void clearStage(int nextState) throws Exception {
		int[][] waves = (int[][]) get("LevelScreen", "waves");
		set("LevelScreen", "waveIndex", waves[num("LevelScreen", "stage")].length / 7);
		until(() -> num("GameCanvas", "gameState") == nextState);
	}
}
