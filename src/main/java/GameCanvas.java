/*
 * Runs a full-screen shooter on one canvas: start() loads the saved scores and sound option and
 * the splash images, then starts a thread whose run() loop updates the game once per frame
 * according to gameState, repaints and sleeps 20 ms. paint() draws whatever gameState and the
 * purchase sub-states select, and the key handlers change flags and gameState that the loop reads
 * on its next pass. Almost all state is static, so LevelScreen and the menu code read and write
 * the same fields. Record store "hscr" holds the sound flag in record 1 and the score table in
 * record 2. Store "purview" holds one purchase value. SMS sends are requested from key handlers
 * through smsPending and carried out on the game thread.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Sub-screen of the money SMS dialog, used only while LevelScreen.screenId is 110: 111 prompt,
	 * 112 sending, 113 failed, 114 success, -99 none.
	 */
	public static int smsScreen = -99;
	/**
	 * Purchase dialog kind while gameState is 200: 1 is the choice screen, 2 and 3 are the two
	 * offers (menu choice 1 leads to 2, choice 2 leads to 3), and -1 means none.
	 */
	private short purchaseKind = -1;
	/**
	 * Purchase dialog stage that paint() draws: 1 prompt, 2 success, 3 failure, 4 sending.
	 */
	private short purchaseStage = -1;
	/**
	 * Messages already sent for offer 3. The purchase completes when this reaches smsTotalCount,
	 * so offer 3 takes three confirmed sends.
	 */
	private byte smsSentCount = 0;
	private byte smsTotalCount = 3;
	/**
	 * Result of the last send in run(). It is reset to false after it has been handled.
	 */
	private boolean smsOk;
	/**
	 * Highlighted line on the choice screen. keyPressed clamps it to 1 or 2.
	 */
	private int menuChoice = 1;

	public WF midlet;
	public static LevelScreen scene;
	public static SoundPlayer soundPlayer;
	public static DirectGraphics directGraphics = null;
	public static Graphics gfx = null;
	public static boolean paused;
	/**
	 * 0 while drawLoading shows the logo, 1 once it shows the title image.
	 */
	public int loadPhase;
	public long startTime;
	public long frameTime;
	public static Sprite logoImage = null;
	public static Sprite titleImage = null;
	public static Sprite shipSprite = null;

	public static Sprite backgroundSprite = null;
	public static Sprite shieldLeftSprite = null;
	public static Sprite shieldRightSprite = null;

	/**
	 * Drawn zero-padded to five digits in the HUD and compared against scoreValues when a name is
	 * saved.
	 */
	public static int score;

	/**
	 * Value 2 suppresses the player update in run() and the ship drawing in paint(). Value 3
	 * enables the shield flash in drawExplosion. The repair purchase sets it back to 0.
	 */
	static byte playPhase;
	/**
	 * Frame index for the hit sprite drawn by drawExplosion, decremented every other painted frame
	 * while above zero.
	 */
	static int hitFlashTimer;
	public static boolean explosionActive;
	/**
	 * Counts down once per painted frame while explosionActive is true. The sound plays at 18 and
	 * the explosion ends once the value goes below zero.
	 */
	public static int explosionTimer;

	/**
	 * Shield hit points, starting at 100. The repair purchase turns them into bar offsets with max
	 * - hp * max / 100.
	 */
	public static int leftShieldHp;
	public static int rightShieldHp;

	public static int shipX;
	public static int shipY;
	/**
	 * Starts with fixed values from the static block and is overwritten with 0, 0, width, height
	 * once the ship sprite is loaded.
	 */
	public static final byte[] shipBounds;
	public static boolean bonusActive; 
	public static boolean stageLocked; 
	/**
	 * When true, updatePlayer moves the ship toward LevelScreen.targetIndex at steerState[0]
	 * pixels per frame and ignores the direction keys.
	 */
	static boolean steering; 
	/**
	 * Index into LevelScreen.sprites for the bullet image. Weapons 0 and 1 also honour fireMode.
	 */
	static byte primaryWeapon; 
	static byte secondaryWeapon; // Secondary weapon type (-1 = none).

	/**
	 * In this class only index 5 of this table and of weaponSpeed is read, when a secondary weapon
	 * 7 to 9 copies them into fire delay slot 2.
	 */
	static byte[] weaponDamage;
	static byte[] weaponSpeed;
	static byte fireMode; // Fire mode: 1 = single shot, 2 = double shot, otherwise triple shot.

	// ---- Fire delay counters ----
	public static byte[] fireDelays; // Reload delay for each weapon slot.
	/**
	 * Limits paired with fireDelays. Here only slot 2 is written.
	 */
	public static byte[] fireDelayMax;

	public static Random random; // Shared random number generator.
	public static int frameCounter; // Counts painted frames.
	static int gameState; // Main state machine value (0=boot, 3=menu, etc.).
	static int stateTimer; // Generic delay / timer used during state transitions.
	static int stageClock;
	static int pendingState;

	public static int bgScroll; // Vertical scroll position of the tiled background.
	/**
	 * Read once from the background image. drawBackground takes frame counts modulo this value, so
	 * it must be non-zero.
	 */
	public int bgTileHeight; // Height of the background tile image in pixels.

	public static int leftShieldOffset; // How much the left shield is offset for display.
	public static int leftShieldMax; // Maximum left shield offset (= tile height).
	public static int rightShieldOffset; // How much the right shield is offset for display.
	public static int rightShieldMax; // Maximum right shield offset (= tile height).

	public static boolean hudVisible; // True when the HUD bar is being displayed.
	/**
	 * Set to 24 while the arrays hold 25 entries. Index 24 is a spare star that updateStars hands
	 * to any star leaving the screen.
	 */
	int starCount; // Number of active background stars.
	int[] starX = new int[25]; // Star X positions.
	int[] starY = new int[25]; // Star Y positions in tenths of a pixel.
	int[] starKind = new int[25]; // Star kind: 0 = dim slow star, 1 = bright fast star.
	int[] starSpeed = new int[25]; // Star scroll speed in tenths of a pixel.

	boolean moveUp = false; // True while the up direction is held.
	boolean moveDown = false; // True while the down direction is held.
	boolean moveLeft = false; // True while the left direction is held.
	boolean moveRight = false; // True while the right direction is held.

	public static boolean autoFire; // Firing is on while true; toggled with '#'.
	public static int inputMode; // Set on key press, cleared when the name entry cursor advances.
	/**
	 * Passed with every spawnBullet call as the weapon level.
	 */
	static byte weaponLevel;

	static byte primaryFireTimer; // Primary weapon cooldown counter.
	static byte secondaryFireTimer; // Secondary weapon cooldown counter.
	public static Font smallFont; // Small font used for body text & menus.
	public static Font largeFont; // Large font used for the highlighted menu item.

	int menuMode; // 0 = top-level menu, 1 = sub-page of the selected item.
	int menuIndex; // Currently highlighted menu item.
	/**
	 * Set to 6 by the top-level menu paint. handleMenuKey wraps the selection with % menuSize, so
	 * the menu must have been painted once before a down key arrives.
	 */
	public static int menuSize; // Number of active menu items (changes with state).
	/**
	 * Scratch string reused for score text, name building and the score board rows.
	 */
	String textBuffer = ""; // Temporary string used when building score strings.

	/**
	 * Ship frame: 2 is level flight, and 2 + tiltDirection * tiltLevel gives 0 or 1 banking left
	 * and 3 or 4 banking right.
	 */
	static int bankFrame; // Current ship bank-animation frame (2 = level flight).
	static int tiltTimer; // Frames to wait before advancing the bank animation.
	static int tiltLevel; // How far the ship is banked (0..2).
	static int tiltDirection; // +1 when tilting right, -1 when tilting left.

	public static byte scrollDirection; // Sub-page scrolling: 1 = up, 2 = down, -1 = none.

	/**
	 * Slot 0 serves two uses: steering speed in updatePlayer, decreasing by one per frame, and
	 * step number in drawEndSequence. Slot 1 is the countdown of the current end-sequence step.
	 */
	public static int[] steerState = new int[3];

	public static boolean gameStarted;
	/**
	 * Maps an entry of pathOrderA or pathOrderB to the LevelScreen.sprites index drawn for it in
	 * the end sequence.
	 */
	public int[] enemyTypes = new int[] { 90, 98, 92, 89, 94, 96, 89, 95, 97, 89, 91, 91, 88, 94, 93, 89, 86, 87 };
	/**
	 * Group of the end sequence currently moving: [0] is its first position in enemyOrder and path
	 * pairs, [1] is how many entries it has.
	 */
	public byte[] segmentState = new byte[2];
	/**
	 * Points at currentPath after setEnemyPath. drawEndSequence moves its x,y pairs in place.
	 */
	public static int[] activePath;
	public static byte[] enemyOrder;
	/**
	 * Per-frame dx,dy for each path pair, indexed like the path. For example pairs 0 and 1 move
	 * down by 2 and pairs 2 and 3 move up by 2.
	 */
	public int[] enemyStep = new int[] { 0, 2, 0, 2, 0, -2, 0, -2, -2, 0, -2, 0, 2, 0, 2, 0, -4, 0, 4, 0 };
	/**
	 * Ten x,y target pairs for path set 0. pathTargetsB holds the pairs for set 1.
	 */
	public static int[] pathTargetsA = new int[] { 48, 83, 109, 83, 67, 107, 129, 107, 78, 85, 98, 105, 21, 77, 37,
			106, 58, 69, 91, 125 };
	public static int[] pathTargetsB = new int[] { 61, 83, 118, 83, 69, 108, 132, 108, 95, 85, 101, 107, 17, 76, 37, 107, 47,
			70, 107, 126 };

	/**
	 * Working copy that setEnemyPath refills from pathTargetsA or pathTargetsB, so moving the
	 * pairs leaves the source tables untouched.
	 */
	public static int[] currentPath = new int[pathTargetsA.length * 2];
	/**
	 * Ten entries in groups of 4, 4 and 2, the same groups drawEndSequence brings in one after
	 * another.
	 */
	public static byte[] pathOrderA = new byte[] { 1, 3, 5, 7, 2, 6, 0, 4, 16, 17 };
	public static byte[] pathOrderB = new byte[] { 9, 11, 13, 15, 10, 14, 8, 12, 16, 17 };
	/**
	 * Number of entries that have reached their place and are stored in spawnedEnemies.
	 */
	public static byte enemyCount;
	public byte[] spawnedEnemies = new byte[10];
	/**
	 * Frames since the last name-entry key. In run(), 20 idle frames commit the current letter.
	 */
	int idleTicks;
	/**
	 * Last digit key used in name entry. Pressing a different key starts the next slot.
	 */
	public static int lastKey;
	/**
	 * Position in the current key's letter cycle, advanced by repeated presses of the same key.
	 */
	public static int nameCharIndex;
	public static char[] nameChars;
	public static int nameLength;
	/**
	 * Letters per digit key '2' to '9', in the usual phone keypad layout (26 letters in total).
	 * For key '9', k is 7 and the steps before it sum to 22, so the base is 'a' + 22 = 'w' and its
	 * four presses cycle w, x, y, z.
	 */
	int[] charSteps = new int[] { 3, 3, 3, 3, 3, 4, 3, 4 };
	int scoreSlots = 8;
	String[] scoreNames;
	int[] scoreValues = new int[scoreSlots];
	/**
	 * Cleared after a name is saved, so the score board reloads the table the next time it is
	 * drawn.
	 */
	boolean scoreLoaded;
	/**
	 * Set by key handlers to ask for an SMS send. run() does the send on the game thread, so paint
	 * can show the sending screen meanwhile.
	 */
	boolean smsPending;
	/**
	 * Counts drawLoading calls toward the logo and title switch.
	 */
	int loadTicks;

	static {
		// Placeholder ship bounds, replaced in loadResources once the sprite's real size is known.
		byte[] bounds = new byte[4];
		bounds[0] = 1;
		bounds[1] = 5;
		bounds[2] = 12;
		bounds[3] = 11;
		shipBounds = bounds;

		weaponDamage = new byte[] { 4, 10, 20, 20, 55, 55, 55 };
		weaponSpeed = new byte[] { 5, 5, 5, 5, 3, 3, 3 };
		fireDelays = new byte[] { 0, 0, 0 };
		fireDelayMax = new byte[] { 0, 0, 0 };
		random = new Random();
		inputMode = 0;
		weaponLevel = 0;

		// Eight letters plus one slot, so the slot after the last letter can hold the empty marker
		// or the cursor.
		nameChars = new char[9];

	}

	public GameCanvas() {
		scoreNames = new String[scoreSlots];
		scoreLoaded = false;
		smsPending = false;
		loadTicks = 0;
		// The back reference is stored before the scene object is built, so LevelScreen already
		// has it when it is constructed.
		LevelScreen.canvas = this;
		scene = new LevelScreen();
		soundPlayer = new SoundPlayer();
		menuMode = 0;
		menuIndex = 0;
		menuSize = 0;
		pendingState = 0;
		starCount = 0;
		frameCounter = 0;
		primaryFireTimer = 0;
		secondaryFireTimer = 0;
		stateTimer = 0;
		gameState = 0;
		gameStarted = false;
		initStars();
	}

	// ---- Star initialisation ----

	/** Scatter the initial background stars at random positions and speeds. */
	private void initStars() {
		// Seeding from the clock gives a different star layout on each launch.
		random.setSeed(System.currentTimeMillis());
		// Only 24 of the 25 slots are used. Slot 24 stays as the spare that updateStars copies
		// from.
		starCount = 24;
		for (int s = 0; s < starCount; s++) {
			starKind[s] = randomInt(2);
			if (starKind[s] == 0)
				starSpeed[s] = randomInt(10) + 6;
			else
				starSpeed[s] = randomInt(10) + 30;
			starX[s] = randomInt(176);
			// Y is kept in tenths of a pixel: 0 to 2070 here, which is rows 0 to 207 of the
			// 208-row screen.
			starY[s] = randomInt(208) * 10;
		}
	}

	// ---- Startup sequence ----

	/**
	 * Loads the high scores and saved options, loads the splash images and spawns the
	 * game thread.
	 */
	public final void start() {
		// loadScores fills the table before any menu draws it. persistOptions then creates record
		// 1 on first run, which later lets saveScore's addRecord land at record id 2.
		loadScores();
		persistOptions(true);
		loadImages();
		startThread();
	}

	/** Flush any residual input, then start the main game thread. */
	private void startThread() {
		// keyReleased ignores its argument and clears all movement flags and the scroll direction.
		keyReleased(0);
		new Thread(this).start();
		// Frees the garbage left over from the startup loads.
		System.gc();
	}

	// ---- Image / resource loading ----

	/** Load the splash and title images from the jar resources. */
	private static void loadImages() {
		logoImage = new Sprite("/t7650.png", Sprite.TYPE_IMAGE);
		titleImage = new Sprite("/ltpllg.png", Sprite.TYPE_IMAGE);
	}

	/** Nothing to do when the canvas is hidden. */
	protected final void hideNotify() {
	}

	/** Resume and return to the menu when the canvas is shown and a game is in progress. */
	protected final void showNotify() {
		// Because the first menu item is hidden during a game, returning to the canvas shows the
		// menu with the first visible item (index 1) highlighted.
		paused = false;
		if (gameStarted) {
			gameState = 3;
			menuIndex = 1;
		}
	}

	/** Return the ship's starting Y, which is also the lowest Y reached while steering. */
	public static int maxShipY() {
		// updatePlayer uses the same value as the lower limit for steering moves down.
		return 160;
	}

	/**
	 * Load all Sprite objects, fonts and initial game state. Called once after the splash
	 * screen.
	 */
	private void loadResources() {
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The medium font is requested but not kept.
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		shipSprite = new Sprite("/ship_line.spe", Sprite.TYPE_STREAM);
		shipBounds[0] = 0;
		shipBounds[1] = 0;
		// The ship's real width and height replace the placeholder bounds.
		shipBounds[2] = (byte) shipSprite.width;
		shipBounds[3] = (byte) shipSprite.height;
		backgroundSprite = new Sprite("/bg.png", Sprite.TYPE_IMAGE);
		// Used as the wrap length of the scrolling background.
		bgTileHeight = backgroundSprite.image.getHeight();
		bgScroll = 0;
		shieldLeftSprite = new Sprite("/shbrl.png", Sprite.TYPE_IMAGE);
		shieldRightSprite = new Sprite("/shbrp.png", Sprite.TYPE_IMAGE);
		// resetGame reads the heights of the shield sprites through resetPlayerState, so the
		// sprites must be loaded above.
		resetGame();
		scene.loadAssets();
		LevelScreen.loadHelp();
	}

	/** Reset all volatile game state variables to their starting values. */
	private void resetGame() {
		bankFrame = 2;
		tiltTimer = 0;
		tiltLevel = 0;
		// Every name slot starts out holding the empty marker.
		for (int i = 0; i < 9; i++)
			nameChars[i] = '\uffff';
		bonusActive = false;
		paused = false;
		explosionActive = false;
		loadPhase = 0;
		explosionTimer = 0;
		hitFlashTimer = 0;
		playPhase = 0;
		leftShieldHp = 100;
		rightShieldHp = 100;
		stageLocked = false;
		steering = false;
		primaryWeapon = 0;
		// -1 means no secondary weapon. updatePlayer skips secondary fire for it.
		secondaryWeapon = -1;
		stageClock = 0;
		hudVisible = true;
		scrollDirection = -1;
		score = 0;
		enemyCount = 0;
		nameLength = 0;
		lastKey = -1;
		nameCharIndex = 0;
		idleTicks = 0;
		LevelScreen.reset();
		// Ship placement and weapons are reset after the general state.
		resetPlayerState();
	}

	/** Reset ship position and weapon state ready for a new stage / retry. */
	private static void resetPlayerState() {
		// Subtraction binds tighter than the shift, so this is (170 - width) / 2. A 16-pixel-wide
		// ship starts at x = 77, centred within the 170-pixel play area that updatePlayer clamps
		// to.
		shipX = 170 - shipSprite.width >> 1;
		shipY = maxShipY();
		fireMode = 1;
		primaryWeapon = 0;
		rightShieldOffset = 0;
		// An offset of 0 is a full bar. The repair formula in run() shows that an offset equal to
		// the maximum stands for 0 hit points.
		rightShieldMax = shieldRightSprite.image.getHeight();
		leftShieldOffset = 0;
		leftShieldMax = shieldLeftSprite.image.getHeight();
		// Both weapon indexes, including secondary -1, go to LevelScreen so it sets up their
		// pickups.
		LevelScreen.applyPickup(primaryWeapon);
		LevelScreen.applyPickup(secondaryWeapon);
	}

	// ---- Math / utilities ----

	/** Return a random integer in the range [0, n). Returns 0 when {@code n == 0}. */
	public static int randomInt(int n) {
		// Guards the modulo, which would throw ArithmeticException for n == 0.
		if (n == 0)
			return 0;
		return Math.abs(random.nextInt()) % n;
	}

	// ---- Input handling ----

	/**
	 * Set the movement flags for a key press during play, toggle firing with '#', and
	 * open the menu with the right soft key.
	 *
	 * @param key the raw key code
	 */
	private void handleKeyFlags(int key) {
		// During a bonus each key press raises bonusCount by one, up to 5.
		if (bonusActive && LevelScreen.bonusCount < 5)
			LevelScreen.bonusCount++;
		// Arrow codes -1 to -4 and some digit keys set the movement flags, and one digit can set
		// two flags: '7' sets up and left, '8' up and right, '5' down and left, '6' down and
		// right.
		if (key == -2 || key == 51 || key == 53 || key == 54)
			moveDown = true;
		if (key == -1 || key == 49 || key == 55 || key == 56)
			moveUp = true;
		if (key == -3 || key == 55 || key == 50 || key == 53)
			moveLeft = true;
		if (key == -4 || key == 56 || key == 54 || key == 52)
			moveRight = true;
		// '#' switches firing on or off. keyReleased does not reset it.
		if (key == 35)
			autoFire = !autoFire;
		// The right soft key leaves play for the menu, on the first item shown during a game.
		if (key == -7) {
			gameState = 3;
			menuIndex = 1;
		}
	}

	/**
	 * Route key events while the main menu is active. In list mode (menuMode 0), navigate
	 * items; in detail mode (menuMode 1), scroll the sub-menu.
	 *
	 * @param key the raw key code
	 */
	private void handleMenuKey(int key) {
		// the first item is skipped while a game is in progress
		int minItem = 0;
		// During a game item 0 is hidden, so wrapping and stepping start at item 1.
		if (gameStarted)
			minItem = 1;
		switch (key) {
		// Right soft key: closes a sub-page first. On the top level it resumes a running game, and
		// otherwise does nothing.
		case -7:
			SoundPlayer.requestSfx(7);
			if (menuMode != 0) {
				menuMode = 0;
				return;
			}
			if (gameStarted) {
				gameState = 4;
			}
			return;
		// Select (-5) and the left soft key (-6) activate the highlighted item.
		case -5:
		case -6:
			if (menuMode == 0)
				SoundPlayer.requestSfx(7);
			switch (menuIndex) {
			case 0: // 新游戏
				// A purchase value of 0, meaning no record or an unreadable one, is replaced by
				// "1" the first time a new game is chosen.
				if (loadPurchase() == 0)
					savePurchase("1");
				gameState = 4;
				SoundPlayer.stopPlayback();
				// The stage clock and level data are reset only when no game is in progress.
				if (!gameStarted) {
					stageClock = 0;
					scene.loadLevelData();
				}
				gameStarted = true;
				return;
			case 1: // 帮助
			case 2: // 设置
				System.out.println("2222222");
				// Items 1 and 2 fall through into the sub-page code below. Inside the settings page
				// (menuMode 1, item 2) a press toggles the first sound flag, and a sub-page returns
				// at the menuMode check.
				if (menuMode == 1 && menuIndex == 2)
					WF.soundFlags[0] = !WF.soundFlags[0];
				// This also runs when item 1 is chosen, so opening help stops playback while sound
				// is off.
				if (!WF.soundFlags[0])
					SoundPlayer.stopPlayback();
				else
					SoundPlayer.requestSfx(7);
			case 3: // 积分榜
			case 4: // 关于
				System.out.println("3333333");
				if (menuMode != 0)
					return;
				// Help, settings, scores and about pass 0 to 3 to Menu.setMenu, and the menu
				// switches to its sub-page.
				Menu.setMenu(menuIndex - 1, 15);
				menuMode = 1;
				return;
			case 5: // 退出
				System.out.println("44444444");
				// Exit during a game only ends the game and returns to the top menu. With no game
				// running it sets state 7, and run() then ends the application.
				if (gameStarted) {
					gameStarted = false;
					resetGame();
					menuIndex = 0;
					return;
				}
				gameState = 7;
				return;
			}
			return;
		case -2:
		case 55:
		case 56:
		case 57:
			// Down keys wrap the selection. With menuSize 6, moving down from item 5 gives 0, and
			// during a game minItem pushes that to 1.
			if (menuMode == 0) {
				menuIndex++;
				menuIndex = menuIndex % menuSize;
				if (menuIndex == 0)
					menuIndex += minItem;
				SoundPlayer.requestSfx(8);
				return;
			}
			// Inside a sub-page, down keys scroll instead. drawMenu keeps scrolling each frame
			// until keyReleased clears scrollDirection.
			scrollDirection = 2;
			Menu.scrollMenu(scrollDirection);
			return;
		case -1:
		case 49:
		case 50:
		case 51:
			if (menuMode == 0) {
				menuIndex--;
				// Stepping up past the first allowed item wraps to the last one.
				if (menuIndex < minItem)
					menuIndex = menuSize - 1;
				SoundPlayer.requestSfx(8);
				return;
			}
			scrollDirection = 1;
			Menu.scrollMenu(scrollDirection);
			return;
		default:
			return;
		}
	}

	/**
	 * keyPressed -- all keyboard input enters here.
	 */
	protected final void keyPressed(int key) {
		// The purchase dialog (state 200) takes all keys first. Up is -1 or '2', down is -2 or
		// '8', the right soft key is -7 or -22 and the left soft key is -6 or -21.
		if (gameState == 200) {
			if (key == -1 || key == 50) {
				// Only the choice screen moves the highlight, which stays between 1 and 2.
				switch (this.purchaseKind) {
				case 1:
					this.menuChoice--;
					if (this.menuChoice < 1) {
						this.menuChoice = 1;
					}
					break;
				}
				return;
			} else if (key == -2 || key == 56) {
				switch (this.purchaseKind) {
				case 1:
					this.menuChoice += 1;
					if (this.menuChoice > 2) {
						this.menuChoice = 2;
					}
					break;
				}
				return;
			} else if (key == -7 || key == -22) {
				// Right soft key: at the prompt it turns the offer down and starts the end
				// sequence through beginLevel. At stage 2 it rewrites the purchase record and goes
				// to state 100. At stage 3 (failure) it returns to the prompt.
				switch (this.purchaseKind) {
				case 1:
					switch (this.purchaseStage) {
					case 1:
						beginLevel();
					}
					break;
				case 2:
					switch (this.purchaseStage) {
					case 1:
						beginLevel();
						return;
					case 2:
						clearPurchase();
						savePurchase("3");
						gameState = 100;
						break;
					case 3:
						this.purchaseStage = 1;
						break;
					default:
						return;
					}
					repaint();
					return;
				case 3:
					switch (this.purchaseStage) {
					case 1:
						beginLevel();
						return;
					case 2:
						clearPurchase();
						savePurchase("4");
						gameState = 100;
						break;
					case 3:
						this.purchaseStage = 1;
						break;
					default:
						return;
					}
					repaint();
					break;
				}
				return;
			} else if ((key == -6) || (key == -21)) {
				// The left soft key acts only at the prompt. On the choice screen it opens offer 2
				// or 3. On an offer it moves to the sending stage and sets smsPending for run().
				if (this.purchaseStage == 1) {
					switch (this.purchaseKind) {
					case 1:
						switch (this.purchaseStage) {
						case 1:
							if (this.menuChoice == 1) {
								setPurchaseState((short) 2, (short) 1);
							} else {
								if (this.menuChoice == 2) {
									setPurchaseState((short) 3, (short) 1);
								}
							}
							repaint();
							return;
						default:
							repaint();
							return;
						}
					case 2:
						this.purchaseStage = 4;

						this.smsPending = true;
						repaint();
						break;
					case 3:
						this.purchaseStage = 4;

						this.smsPending = true;
						repaint();
						break;
					}
					repaint();
					return;
				}
			}

		} else if (LevelScreen.screenId == 110) {
			if (smsScreen == 111) {
				if (key == -6) {
					smsScreen = 112;
					this.smsPending = true;
					repaint();
					return;
				}
				if (key == -7) {
					smsScreen = -99;
					LevelScreen.screenId = 11;
					this.smsPending = false;
					repaint();
					return;
				}
			} else if (smsScreen == 113) {
				if (key == -7) {
					smsScreen = 111;
					repaint();
					return;
				}
			} else if (smsScreen == 112)
				return;
		} else if (gameState == 100) {
			if (key == -6) {
				gameState = 101;
				smsPending = true;
				repaint();
				return;
			} else if (key == -7) {
				System.out.println("3333333");
				int x = shipX - (LevelScreen.sprites[14].frameWidths[0] >> 1);
				int y = shipY - (LevelScreen.sprites[14].frameHeights[0] >> 1);
				scene.placeSprite(14, 0, x, y);
				stateTimer = 200;
				stageLocked = false;
				gameState = 9;
				setEnemyPath(0);
				// Setting both offsets to their maximum shows both shield bars as empty during the
				// end sequence.
				rightShieldOffset = rightShieldMax;
				leftShieldOffset = leftShieldMax;
				return;
			}
		} else if (gameState == 102) {
			if (key == -7) {
				gameState = 100;
				repaint();
				return;
			}
		} else if (gameState == 101)
			return;
		 else if (gameState != 1 && !paused) {
			// Marks that a key was pressed, which the idle commit in run() requires before it
			// moves the name cursor.
			inputMode = 1;
			if (gameState == 10) {
				// Multi-tap name entry on '2' to '9'. Pressing '2' twice in the first slot gives
				// 'A', then 'B'. Pressing '3' next commits 'B' and starts slot 1 at 'a' + 3 = 'd'.
				if (key >= 50 && key <= 57 && nameLength < 8) {
					int k = key - 50;
					// A different key commits a filled slot and starts its own letter in the next one.
					if (lastKey != key && nameChars[nameLength] != '\uffff') {
						// A commit that would reach slot 8 is refused, so committing keeps at most
						// eight letters.
						if (nameLength + 1 == 8)
							return;
						nameLength++;
						nameCharIndex = 0;
					}
					// The first letter is upper case and later letters are lower case, counted
					// from 'A' or 'a' by the steps of the lower keys.
					nameChars[nameLength] = 'a';
					if (nameLength == 0)
						nameChars[nameLength] = 'A';
					for (int l = 0; l < k; l++)
						nameChars[nameLength] += charSteps[l];
					nameChars[nameLength] += nameCharIndex;
					// The cycle wraps after the key's letter count, for example after four presses
					// of '7'.
					if (++nameCharIndex >= charSteps[k])
						nameCharIndex = 0;
					idleTicks = 0;
					lastKey = key;
				} else if (key == -7) {
					if (nameLength > 0 && nameChars[nameLength] == '\uffff')
						nameLength--;
					nameChars[nameLength] = '\uffff';
					return;
				} else if (key == -6) {
					// Left soft key confirms: slots 0 to nameLength - 1 form the saved name. The
					// score board sub-page then opens with a fresh reload.
					textBuffer = "";
					for (int i = 0; i < nameLength; i++)
						textBuffer = textBuffer + nameChars[i];

					saveScore(textBuffer);
					resetGame();
					scoreLoaded = false;
					gameState = 3;
					menuIndex = 3;
					menuMode = 1;
					return;
				}
			} else {
				// All other states are dispatched by gameState.
				switch (gameState) {
				case 3:
					handleMenuKey(key);
					break;

				case 1:
					stateTimer = 0;
					break;

				case 4:
					scene.handleKey(key);
					handleKeyFlags(key);
					break;

				case 5:
					LevelScreen.handleShopKey(key);
					break;

				case 6:
					break;

				case 7:
					return;
				case 8:
					break;
				}
			}
		}
	}

	/**
	 * Any key release clears every direction flag and the scroll direction, whichever key was
	 * released.
	 */
	protected final void keyReleased(int key) {
		moveDown = false;
		moveUp = false;
		moveLeft = false;
		moveRight = false;
		scrollDirection = -1;
	}

	// ---- Star field ----

	/**
	 * Advance all active background stars by their individual speeds. A star that has
	 * scrolled off the screen bottom takes over the spare slot's star, and the spare slot
	 * gets a new star at the top.
	 */
	private void updateStars() {
		for (int s = 0; s < starCount; s++) {
			// Stars fall by their own speed in tenths of a pixel per frame.
			starY[s] = starY[s] + starSpeed[s];
			// 2080 tenths is the 208-row screen bottom. The leaving star takes over the spare
			// slot's values, and the spare slot gets a new random star at the top.
			if (starY[s] > 2080) {
				starY[s] = starY[starCount];
				starX[s] = starX[starCount];
				starKind[s] = starKind[starCount];
				starSpeed[s] = starSpeed[starCount];
				starKind[starCount] = randomInt(2);
				if (starKind[starCount] == 0)
					starSpeed[starCount] = randomInt(10) + 6;
				else
					starSpeed[starCount] = randomInt(10) + 30;
				starX[starCount] = randomInt(176);
				starY[starCount] = 0;
			}
		}
	}

	// ---- Player update ----

	/**
	 * Update the player ship position, bank animation and fire timers once per frame.
	 * Only runs while playing (state 4).
	 */
	private void updatePlayer() {
		if (gameState != 4)
			return;
		// Steering: pickTarget chooses a direction, and the ship moves steerState[0] pixels that
		// way. If that move is blocked by an edge or a zero speed, LevelScreen.altTargetIndex is
		// tried once.
		if (steering) {
			LevelScreen.pickTarget();
			int prevX;
			int prevY;
			do {
				prevX = shipX;
				prevY = shipY;
				switch (LevelScreen.targetIndex) {
				case 0: // 左
					if (shipX > 0 && steerState[0] > 0)
						shipX -= steerState[0];
					else
						steering = false;
					break;
				case 1: // 右
					if (shipX < 155 && steerState[0] > 0)
						shipX += steerState[0];
					else
						steering = false;
					break;
				case 2: // 上
					if (shipY > 0 && steerState[0] > 0)
						shipY -= steerState[0];
					else
						steering = false;
					break;
				case 3: // 下
					if (shipY < maxShipY() && steerState[0] > 0)
						shipY += steerState[0];
					else
						steering = false;
					break;
				}
				// The loop ends after a successful move, or when there is no different direction
				// left to try.
				if (prevX != shipX || prevY != shipY)
					break;
				if (LevelScreen.targetIndex == LevelScreen.altTargetIndex)
					break;
				LevelScreen.targetIndex = LevelScreen.altTargetIndex;
				steering = true;
			} while (true);
			// Speed falls by one per frame. Once it reaches 0, every direction case clears
			// steering on the next frame.
			if (steerState[0] > 0)
				steerState[0]--;
		} else {
			if (moveLeft) {
				// Left stops at x = -5. Right stops where the ship's right edge is at 170.
				shipX = shipX - 4 >= -5 ? shipX - 4 : -5;
				tiltDirection = -1;
			}
			if (moveRight) {
				shipX = shipX + shipSprite.width + 4 < 170 ? shipX + 4 : 170 - shipSprite.width;
				tiltDirection = 1;
			}
			if (moveUp) {
				shipY = shipY - 4 >= 0 ? shipY - 4 : 0;
			}
			if (moveDown) {
				// Down keeps the ship bottom below 190. With a 20-pixel-tall ship the lowest y is
				// 169.
				shipY = shipY + shipSprite.height + 4 < 190 ? shipY + 4 : 190 - shipSprite.height - 1;

			}
			// The bank changes by one step per frame, since tiltTimer reaches 1 at once. Holding
			// left shows frames 2, 1, 0, 0 and so on. Releasing returns through 1 to 2.
			if (!moveLeft && !moveRight && tiltLevel != 0) {
				tiltTimer++;
				if (tiltTimer >= 1) {
					tiltLevel--;
					bankFrame = 2 + tiltDirection * tiltLevel;
					tiltTimer = 0;
				}
			} else if (moveLeft || moveRight) {
				tiltTimer++;
				if (tiltTimer >= 1) {
					bankFrame = 2 + tiltDirection * tiltLevel;
					if (tiltLevel < 2)
						tiltLevel++;
					tiltTimer = 0;
				}
			} else {
				tiltTimer = 0;
			}
		}
		shipSprite.setOrigin(shipX, shipY);
		shipSprite.setFrame(bankFrame);
		// Fire cooldowns count down every frame, whether or not firing is on.
		if (primaryFireTimer > 0)
			primaryFireTimer--;
		if (secondaryFireTimer > 0)
			secondaryFireTimer--;
		if (autoFire) {
			short px = shipSprite.originX;
			short py = shipSprite.originY;
			// Weapons other than 0 and 1 fire one centred bullet. Weapons 0 and 1 fire by
			// fireMode: one bullet, two at ±3 px, or three, where the centre shot starts 5 px
			// above the two side shots.
			if (primaryFireTimer == 0) {
				int fx;
				int fy;
				short rise;
				switch (primaryWeapon) {
				default:
					fx = px + (shipSprite.width >> 1) - (LevelScreen.sprites[primaryWeapon].width >> 1);
					fy = py;
					rise = LevelScreen.sprites[primaryWeapon].height;
					break;

				case 0:
				case 1:
					if (fireMode == 1) {
						fx = px + (shipSprite.width >> 1) - (LevelScreen.sprites[primaryWeapon].width >> 1);
						fy = py;
						rise = LevelScreen.sprites[primaryWeapon].height;
					} else if (fireMode == 2) {
						scene.spawnBullet(
								px + (shipSprite.width >> 1) - (LevelScreen.sprites[primaryWeapon].width >> 1) - 3,
								py - LevelScreen.sprites[primaryWeapon].height, primaryWeapon, weaponLevel);
						fx = px + (shipSprite.width >> 1) - (LevelScreen.sprites[primaryWeapon].width >> 1) + 3;
						fy = py;
						rise = LevelScreen.sprites[primaryWeapon].height;
					} else {
						scene.spawnBullet(
								px + (shipSprite.width >> 1) - (LevelScreen.sprites[primaryWeapon].width >> 1) - 3,
								py - LevelScreen.sprites[primaryWeapon].height, primaryWeapon, weaponLevel);
						scene.spawnBullet(
								px + (shipSprite.width >> 1) - (LevelScreen.sprites[primaryWeapon].width >> 1) + 3,
								py - LevelScreen.sprites[primaryWeapon].height, primaryWeapon, weaponLevel);
						fx = px + (shipSprite.width >> 1) - (LevelScreen.sprites[primaryWeapon].width >> 1);
						fy = py - LevelScreen.sprites[primaryWeapon].height;
						rise = 5;
					}
					break;
				}
				scene.spawnBullet(fx, fy - rise, primaryWeapon, weaponLevel);
				// Reloading from fireDelays[0] gives that many frames between primary shots.
				primaryFireTimer = fireDelays[0];
			}
			// Secondary fire: weapons 4 to 6 fire a pair at ±10 px, 22 px lower than the default
			// single shot. Weapons 7 to 9 spawn nothing here and only copy table entry 5 into fire
			// delay slot 2.
			if (secondaryFireTimer == 0 && secondaryWeapon != -1) {
				int fx;
				int fy;
				switch (secondaryWeapon) {
				default:
					fx = px + (shipSprite.width >> 1) - (LevelScreen.sprites[secondaryWeapon].width >> 1);
					fy = py - LevelScreen.sprites[secondaryWeapon].height;
					scene.spawnBullet(fx, fy, secondaryWeapon, weaponLevel);
					break;

				case 4:
				case 5:
				case 6:
					scene.spawnBullet(
							px + (shipSprite.width >> 1) - (LevelScreen.sprites[secondaryWeapon].width >> 1) - 10,
							py - LevelScreen.sprites[secondaryWeapon].height + 22, secondaryWeapon, weaponLevel);
					fx = px + (shipSprite.width >> 1) - (LevelScreen.sprites[secondaryWeapon].width >> 1) + 10;
					fy = py - LevelScreen.sprites[secondaryWeapon].height + 22;
					scene.spawnBullet(fx, fy, secondaryWeapon, weaponLevel);
					break;

				case 7:
				case 8:
				case 9:
					fireDelays[2] = weaponDamage[5];
					fireDelayMax[2] = weaponSpeed[5];
					break;
				}
				// The secondary cooldown reloads from fireDelays[1].
				secondaryFireTimer = fireDelays[1];
			}
		}
	}

	// ---- Per-frame draw methods ----

	/** Draw the loading / boot screen and advance the internal load timer. */
	private void drawLoading() {
		frameTime = System.currentTimeMillis();
		int rw;
		int rh;
		Sprite rs;
		// Phase 1 shows the title and only resets its counter and start time after 10 ticks. Phase
		// 0 shows the logo and moves to phase 1 after more than 20 ticks.
		if (loadPhase == 1) {
			if (loadTicks > 10) {
				loadPhase = 1;
				loadTicks = 0;
				startTime = System.currentTimeMillis();
			}
			rw = titleImage.image.getWidth();
			rh = titleImage.image.getHeight();
			rs = titleImage;
		} else {
			if (loadTicks > 20) {
				loadPhase = 1;
				stateTimer = 0;
				loadTicks = 0;
			}
			rw = logoImage.image.getWidth();
			rh = logoImage.image.getHeight();
			rs = logoImage;
		}
		rs.paint(gfx, 0, 0, 0, 0, rw, rh);
		loadTicks++;
	}

	/** Render all starfield particles. */
	private void drawStars() {
		gfx.setColor(255, 255, 255);
		for (int s = 0; s < starCount; s++) {
			if (starKind[s] == 0)
				gfx.setColor(108, 104, 134);
			else
				gfx.setColor(255, 255, 255);
			// Y is converted from tenths to rows. A line with equal endpoints plots one pixel.
			gfx.drawLine(starX[s], starY[s] / 10, starX[s], starY[s] / 10);
		}
	}

	/** Draw the player ship plus explosion / hit-flash animation if active. */
	private static void drawExplosion() {
		scene.drawPlayer();
		shipSprite.drawPixels();
		// While explosionTimer is above 18 the blast sprite is drawn every frame. From 18 down it
		// is skipped on frames divisible by 5, which makes it flicker, and the explosion ends on
		// such a frame once the timer is below zero.
		if (explosionActive) {
			explosionTimer--;
			if (explosionTimer == 18)
				SoundPlayer.requestSfx(6);
			if (explosionTimer <= 18 && frameCounter % 5 == 0) {
				if (explosionTimer < 0)
					explosionActive = false;
			} else {
				LevelScreen.sprites[82].setOrigin(shipX - 3, shipY - 3);
				LevelScreen.sprites[82].setFrame(hitFlashTimer);
				LevelScreen.sprites[82].drawPixels();
			}
		} else if (rightShieldOffset < rightShieldMax && playPhase == 3 && hitFlashTimer > 0) {
			LevelScreen.sprites[49].setOrigin(shipX - 2, shipY);
			LevelScreen.sprites[49].setFrame(bankFrame);
			LevelScreen.sprites[49].drawPixels();
		}
		if (hitFlashTimer > 0 && frameCounter % 2 == 0)
			hitFlashTimer--;
	}

	/** Draw the 176×208 scrolling background, re-painting the tile vertically. */
	private void drawBackground() {
		// The tile scrolls down one row every 4 frames. With a 100-row tile at frame 40, scroll is
		// 10: tile rows 90 to 99 fill the top 10 rows, a whole tile goes at y 10, and the last
		// paint fills y 110 to 207.
		int scroll = (frameCounter >> 2) % bgTileHeight;
		bgScroll = bgTileHeight - scroll;
		backgroundSprite.paint(gfx, 0, 0, 0, bgScroll, 176, scroll);
		backgroundSprite.paint(gfx, 0, scroll, 0, 0, 176, bgTileHeight);
		int y = scroll + bgTileHeight;
		// A second whole tile is drawn only when it fits above row 208. The remaining rows are
		// then filled with a partial tile.
		if (y + bgTileHeight <= 208) {
			backgroundSprite.paint(gfx, 0, y, 0, 0, 176, bgTileHeight);
			y += bgTileHeight;
		}
		backgroundSprite.paint(gfx, 0, y, 0, 0, 176, 208 - y);
	}

	/** Draw the bottom HUD bar including weapons, shields, and the score text. */
	private void drawHud() {
		boolean hasWeapon = false;
		gfx.setFont(smallFont);
		LevelScreen.sprites[51].setOrigin(159, 25);
		LevelScreen.sprites[51].drawPixels();
		LevelScreen.sprites[50].setOrigin(159, 25 + LevelScreen.sprites[51].height);
		LevelScreen.sprites[50].drawPixels();
		// Each offset moves both the screen y and the source y of the bar, so a larger offset
		// removes rows from the top of the bar.
		shieldRightSprite.paint(gfx, 165, rightShieldOffset + 40, 0, rightShieldOffset, 200, rightShieldMax);
		shieldLeftSprite.paint(gfx, 165, leftShieldOffset + 40 + 67, 0, leftShieldOffset, 200, leftShieldMax);
		gfx.setColor(0, 255, 0);
		int cursorX = 180;
		// Two passes: pass col draws frame col of box sprite 48. Weapon boxes are shifted 30 px in
		// pass 1 and the score box sits at 128 in pass 0 and 168 in pass 1, so each box is frame 0
		// followed by frame 1. Icons, counts and the cursor position are handled only in pass 0.
		for (int col = 0; col < 2; col++) {
			int itemX = col * 30;
			LevelScreen.sprites[48].setFrame(col);
			LevelScreen.sprites[52].setFrame(0);
			// Each ammo type with a count above zero takes the next 40-pixel cell, so the cells
			// close up when a type runs out.
			if (LevelScreen.ammo[0] > 0) {
				hasWeapon = true;
				LevelScreen.sprites[48].setOrigin(itemX, 190);
				LevelScreen.sprites[48].drawPixels();
				if (col == 0) {
					LevelScreen.sprites[7].setFrame(0);
					LevelScreen.sprites[7].setOrigin(itemX + 10, 191);
					LevelScreen.sprites[7].drawPixels();
					gfx.drawString("" + LevelScreen.ammo[0], itemX + 28, 194, Graphics.TOP | Graphics.LEFT);
					if (LevelScreen.selectedWeapon == 0) {
						cursorX = itemX + 15;
					}
				}
				itemX += 40;
			}
			if (LevelScreen.ammo[1] > 0) {
				hasWeapon = true;
				LevelScreen.sprites[48].setOrigin(itemX, 190);
				LevelScreen.sprites[48].drawPixels();
				if (col == 0) {
					LevelScreen.sprites[8].setFrame(0);
					LevelScreen.sprites[8].setOrigin(itemX + 10, 191);
					LevelScreen.sprites[8].drawPixels();
					gfx.drawString("" + LevelScreen.ammo[1], itemX + 28, 194, Graphics.TOP | Graphics.LEFT);
					if (LevelScreen.selectedWeapon == 1) {
						cursorX = itemX + 15;
					}
				}
				itemX += 40;
			}
			if (LevelScreen.ammo[2] > 0) {
				hasWeapon = true;
				LevelScreen.sprites[48].setOrigin(itemX, 190);
				LevelScreen.sprites[48].drawPixels();
				if (col == 0) {
					LevelScreen.sprites[9].setFrame(0);
					LevelScreen.sprites[9].setOrigin(itemX + 10, 191);
					LevelScreen.sprites[9].drawPixels();
					gfx.drawString("" + LevelScreen.ammo[2], itemX + 28, 194, Graphics.TOP | Graphics.LEFT);
					if (LevelScreen.selectedWeapon == 2) {
						cursorX = itemX + 15;
					}
				}
			}
			// While LevelScreen.screenId is 11, the score box and cursor are not drawn.
			if (LevelScreen.screenId != 11) {
				int vx = 176 - (1 - col) * 40 - 8;
				LevelScreen.sprites[48].setOrigin(vx, 190);
				LevelScreen.sprites[48].drawPixels();
				if (col == 0) {
					// The do-while counts at least one digit, so a score of 0 shows as 00000 and
					// 1234 as 01234. Scores with more than five digits get no padding.
					int v = score;
					int digits = 0;
					do {
						v /= 10;
						digits++;
					} while (v > 0);
					textBuffer = "";
					for (int pad = 5 - digits; pad > 0; pad--)
						textBuffer = textBuffer + "0";

					textBuffer = textBuffer + score;
					gfx.drawString(textBuffer, vx + 12, 194, Graphics.TOP | Graphics.LEFT);
				}
				// The cursor goes above the selected ammo cell. cursorX keeps its starting value
				// 180 when no shown cell is selected.
				if (hasWeapon) {
					LevelScreen.sprites[52].setFrame(0);
					LevelScreen.sprites[52].setOrigin(cursorX, 181);
					LevelScreen.sprites[52].drawPixels();
				}
			}
		}
	}

	/** Draw the appropriate menu mode: main list, score board, help text, or about text. */
	private void drawMenu() {
		int itemStart = 45;
		// Mode 0 draws the top-level list. Every other mode draws the sub-page of menuIndex: 3
		// scores, 2 sound, 1 and 4 scrolling text.
		switch (menuMode) {
		default:
			gfx.setColor(0, 255, 0);
			LevelScreen.drawRect(Menu.menuX - 5, Menu.menuY - 5 + 3, Menu.menuWidth + 10, Menu.menuHeight + 10);
			if (menuIndex == 3) {
				if (!scoreLoaded) {
					loadScores();
					scoreLoaded = true;
				}
				// The eight 15-pixel rows are centred vertically inside the menu box.
				int scoreY = Menu.menuY + 5 + (Menu.menuHeight - 15 * scoreNames.length >> 1);
				textBuffer = "";
				for (int i = 0; i < scoreNames.length; i++) {
					int w1 = smallFont.stringWidth(scoreNames[i]);
					textBuffer = "" + scoreValues[i];
					int w2 = smallFont.stringWidth(textBuffer);
					// Dots pad each row to 120 px. With a 30 px name, a 12 px value and 3 px dots
					// the row gets 26 dots. A negative count adds none.
					int dots = (120 - (w1 + w2)) / smallFont.charWidth('.');
					textBuffer = scoreNames[i];
					for (int d = 0; d < dots; d++)
						textBuffer = textBuffer + ".";

					textBuffer = textBuffer + scoreValues[i];
					gfx.drawString(textBuffer, 88, scoreY + 15 * i, Graphics.TOP | Graphics.HCENTER);
				}
			} else if (menuIndex == 2) {
				int soundY = Menu.menuY - 10 + (Menu.menuHeight >> 1);
				int idx = 0;
				// idx 1 selects the on text and idx 0 the off text. The text is rewritten on every
				// frame.
				if (WF.soundFlags[0]) {
					idx = 1;
					LevelScreen.menuTexts[39][1] = "\u58f0\u97f3 \u5f00"; // 声音 开
				} else {
					idx = 0;
					LevelScreen.menuTexts[39][0] = "\u58f0\u97f3 \u5173"; // 声音 关
				}
				gfx.drawString(LevelScreen.menuTexts[39][idx], 88, soundY, Graphics.TOP | Graphics.HCENTER);
				// Green level frameCounter % 63 * 4 (0 to 248) makes the frame around the option
				// pulse.
				int h = (frameCounter % 63) * 4;
				gfx.setColor(0, h, 0);
				LevelScreen.drawCorners(43 - idx * 5, soundY, 90 + idx * 10, 10);
			} else {
				// Keeps scrolling on every frame while a scroll key is held.
				if (scrollDirection != -1)
					Menu.scrollMenu(scrollDirection);
				if (menuIndex == 1)
					Menu.drawMenu(1);
				else if (menuIndex == 4)
					Menu.drawMenu(2);
			}
			gfx.setColor(255, 255, 0);
			// Item index i has its title at menuTexts[32 + i].
			gfx.drawString(LevelScreen.menuTexts[32 + menuIndex][0], 88, 5, Graphics.TOP | Graphics.HCENTER);
			LevelScreen.menuTexts[16][0] = "\u8fd4\u56de"; // 返回
			gfx.drawString(LevelScreen.menuTexts[16][0], 130, 190, Graphics.TOP | Graphics.LEFT);
			break;

		case 0:
			gfx.setColor(0, 122, 0);
			gfx.setFont(smallFont);
			menuSize = 6;
			int idx = 0;
			// During a game item 0 is skipped and the list moves up 10 px.
			if (gameStarted) {
				itemStart -= 10;
				idx = 1;
			}
			LevelScreen.menuTexts[32][0] = "\u65b0\u6e38\u620f"; // 新游戏
			LevelScreen.menuTexts[33][0] = "\u5e2e\u52a9"; // 帮助
			LevelScreen.menuTexts[34][0] = "\u8bbe\u7f6e"; // 设置
			LevelScreen.menuTexts[35][0] = "\u79ef\u5206\u699c"; // 积分榜
			LevelScreen.menuTexts[36][0] = "\u5173\u4e8e"; // 关于
			LevelScreen.menuTexts[37][0] = "\u9000\u51fa"; // 退出
			for (; idx < menuSize; idx++)
				if (idx == menuIndex) {
					gfx.setColor(0, 255, 0);
					LevelScreen.drawCorners(33, idx * 20 + itemStart - 3, 105, 19);
					gfx.setFont(largeFont);
					gfx.drawString(LevelScreen.menuTexts[32 + idx][0], 88, idx * 20 + itemStart,
							Graphics.TOP | Graphics.HCENTER);
					gfx.setColor(0, 122, 0);
					gfx.setFont(smallFont);
				} else {
					gfx.drawString(LevelScreen.menuTexts[32 + idx][0], 88, idx * 20 + itemStart,
							Graphics.TOP | Graphics.HCENTER);
				}
			// The continue label is shown only while a game is in progress.
			if (gameStarted) {
				gfx.setColor(0, 255, 0);
				LevelScreen.menuTexts[15][0] = "\u7ee7\u7eed"; // 继续
				gfx.drawString(LevelScreen.menuTexts[15][0], 130, 190, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
	}

	/** Select one of the two path sets and its order for the end sequence, and play its sound. */
	public static void setEnemyPath(int side) {
		// Step 0 makes drawEndSequence start from the beginning, with nothing arrived yet.
		steerState[0] = 0;
		enemyCount = 0;
		int sfx;
		if (side == 0) {
			// Both branches copy pathTargetsA.length values, which is the ten x,y pairs.
			for (int i = 0; i < pathTargetsA.length; i++)
				currentPath[i] = pathTargetsA[i];
			enemyOrder = pathOrderA;
			sfx = 1;
		} else {
			for (int i = 0; i < pathTargetsA.length; i++)
				currentPath[i] = pathTargetsB[i];
			enemyOrder = pathOrderB;
			sfx = 2;
		}
		SoundPlayer.requestSfx(sfx);
		activePath = currentPath;
	}

	/**
	 * Draw the sprites that have already arrived and move the current group along its
	 * path; steerState[0] is the step and steerState[1] its countdown. Ends in the name
	 * entry state.
	 */
	private void drawEndSequence() {
		// Entries that have arrived are drawn at their path pairs, in arrival order, which matches
		// their order positions.
		for (int i = 0; i < enemyCount; i++) {
			byte kind = spawnedEnemies[i];
			int spriteIndex = enemyTypes[kind];
			int p = i << 1;
			LevelScreen.sprites[spriteIndex].setOrigin(activePath[p], activePath[p + 1]);
			LevelScreen.sprites[spriteIndex].drawPixels();
		}
		switch (steerState[0]) {
		// Step 0 only ends the game flag and moves to step 2.
		case 0:
			steerState[0] = 2;
			gameStarted = false;
			break;
		// Group 0 (entries 0 to 3): pairs 0 and 1 start 100 px above their targets and pairs 2 and
		// 3 start 100 px below. The countdown is 100 >> 1 = 50 frames, and at 2 px per frame
		// (enemyStep) they cover the 100 px.
		case 2: {
			segmentState[0] = 0;
			segmentState[1] = 4;
			steerState[1] = 100;
			int i;
			for (i = segmentState[0]; i < 2; i++)
				activePath[(i << 1) + 1] -= steerState[1];
			int n = 0;
			while (n < 2) {
				activePath[(i << 1) + 1] += steerState[1];
				n++;
				i++;
			}
			steerState[0]++;
			steerState[1] >>= 1;
			break;
		}
		// When the countdown ends, group 0 is added to spawnedEnemies. Group 1 (entries 4 to 7)
		// then starts 100 px right for pairs 4 and 5 and 100 px left for pairs 6 and 7, sliding 2
		// px per frame for 50 frames.
		case 3:
			if (steerState[1] == 0) {
				int end = segmentState[0] + segmentState[1];
				for (int k = segmentState[0]; k < end; k++)
					spawnedEnemies[enemyCount++] = enemyOrder[k];
				segmentState[0] += 4;
				segmentState[1] = 4;
				steerState[0]++;
				steerState[1] = 100;
				int n = 0;
				int k = segmentState[0];
				while (n < 2) {
					activePath[k << 1] += steerState[1];
					n++;
					k++;
				}
				int m = 0;
				while (m < 2) {
					activePath[k << 1] -= steerState[1];
					m++;
					k++;
				}
				steerState[1] >>= 1;
				break;
			}
			steerState[1]--;
			break;
		// When step 4 ends, group 1 is added. The last group (entries 8 and 9) starts 140 px right
		// and 140 px left. Step 5 counts down by 4 per frame, so 35 frames at 4 px per frame cover
		// the 140 px.
		case 4:
			if (steerState[1] == 0) {
				steerState[0]++;
				int end = segmentState[0] + segmentState[1];
				for (int k = segmentState[0]; k < end; k++)
					spawnedEnemies[enemyCount++] = enemyOrder[k];
				segmentState[0] += 4;
				segmentState[1] = 2;
				int p = segmentState[0] << 1;
				steerState[1] = 140;
				activePath[p] += steerState[1];
				activePath[p + 2] -= steerState[1];
				break;
			}
			steerState[1]--;
			break;
		// After the last two entries are added, enemyCount is 10, which fills spawnedEnemies.
		case 5:
			if (steerState[1] <= 0) {
				steerState[0]++;
				int end = segmentState[0] + segmentState[1];
				for (int k = segmentState[0]; k < end; k++)
					spawnedEnemies[enemyCount++] = enemyOrder[k];
				steerState[1] = 20;
				break;
			}
			steerState[1] -= 4;
			break;
		default:
			// After a 20-frame hold the game moves to name entry (state 10).
			if (steerState[1] <= 0) {
				gameState = 10;
				steerState[0] = steerState[0] + 1;
			} else {
				steerState[1] = steerState[1] - 1;
			}
			return;
		}
		// The current group is drawn and then moved by one enemyStep.
		int first = segmentState[0];
		int end = first + segmentState[1];
		for (int i = first; i < end; i++) {
			int spriteIndex = enemyTypes[enemyOrder[i]];
			int p = i << 1;
			LevelScreen.sprites[spriteIndex].setOrigin(activePath[p], activePath[p + 1]);
			LevelScreen.sprites[spriteIndex].drawPixels();
			activePath[p] += enemyStep[p];
			activePath[p + 1] += enemyStep[p + 1];
		}
	}

	/** Draw the high score name entry screen with its blinking cursor. */
	private static void drawNameEntry() {
		gfx.setFont(smallFont);
		// Colours are packed RGB: 65280 is green, 16776960 yellow, 34816 dark green.
		gfx.setColor(65280);
		LevelScreen.menuTexts[42][0] = "\u9ad8 \u5206!";
		LevelScreen.menuTexts[42][1] = "\u8f93\u5165\u4f60\u7684\u540d\u5b57";
		gfx.drawString(LevelScreen.menuTexts[42][0], 88, 60, Graphics.TOP | Graphics.HCENTER);
		gfx.drawString(LevelScreen.menuTexts[42][1], 88, 75, Graphics.TOP | Graphics.HCENTER);
		gfx.setColor(16776960);
		LevelScreen.menuTexts[42][2] = "\u786e\u5b9a";
		LevelScreen.menuTexts[42][3] = "\u6e05\u9664";
		// The left label goes with the left soft key, which confirms in keyPressed. The right
		// label goes with the right soft key, which deletes.
		gfx.drawString(LevelScreen.menuTexts[42][2], 10, 193, Graphics.TOP | Graphics.LEFT);
		gfx.drawString(LevelScreen.menuTexts[42][3], 116, 193, Graphics.TOP | Graphics.LEFT);
		gfx.setColor(0);
		gfx.fillRoundRect(35, 110, 100, 20, 5, 5);
		gfx.setColor(65280);
		gfx.drawRoundRect(35, 110, 100, 20, 5, 5);
		int cx = 40;
		// Slots are drawn up to the cursor slot. An empty cursor slot shows a bar every 8th frame,
		// and a filled cursor slot gets a dark green box under its letter.
		for (int i = 0; i <= nameLength; i++) {
			if (nameChars[i] == '\uffff') {
				if (frameCounter % 8 == 0) {
					gfx.fillRect(cx + 1, 112, 1, 16);
				}
			} else {
				if (i == nameLength) {
					gfx.setColor(34816);
					gfx.fillRect(cx, 112, smallFont.charWidth(nameChars[i]) + 3, 16);
					gfx.setColor(0);
				}
				gfx.drawChar(nameChars[i], cx + 1, 114, Graphics.TOP | Graphics.LEFT);
				cx += smallFont.charWidth(nameChars[i]) + 3;
			}
		}
	}

	/** Draw a three pixel wide yellow frame growing outwards from the given rectangle. */
	private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(16776960);
		// Each pass grows the rectangle by one pixel on every side. Starting from 2, 30, 166, 100
		// it draws (1,29,168,102), (0,28,170,104) and (-1,27,172,106).
		for (int n = 0; n < 3; n++) {
			width += 2;
			height += 2;
			x--;
			y--;
			graphics.drawRect(x, y, width, height);
		}
	}

	public final void paint(Graphics screen) {
		// The purchase and SMS screens draw through the gfx saved by an earlier normal frame and
		// return before it is replaced, so a normal frame must already have been painted.
		if (gameState == 200) {
			gfx.setColor(0);
			// A black box with a frame is drawn over the previous picture, which is not cleared.
			gfx.fillRect(2, 30, 167, 101);
			drawFrame(gfx, 2, 30, 166, 100);
			switch (purchaseStage) {
			case 1:
				switch (purchaseKind) {
				case 1:
					gfx.setColor(16777215);
					gfx.drawString("\u53d1\u77ed\u4fe1\u8d2d\u4e70\u6743\u9650", 20, 40, 0);
					// The chosen line is red (16711680), the other line yellow.
					if (menuChoice == 1)
						gfx.setColor(16711680);
					else
						gfx.setColor(16776960);
					gfx.drawString("\u4e09\u6b21\u65b0\u7684\u6e38\u620f\u673a\u4f1a", 10, 70, 0);
					if (menuChoice == 2)
						gfx.setColor(16711680);
					else
						gfx.setColor(16776960);
					gfx.drawString("\u6c38\u4e45\u62e5\u6709\u6b64\u6e38\u620f", 10, 90, 0);
					gfx.setColor(16776960);
					gfx.drawString("\u786e\u5b9a", 10, 110, 0);
					break;
				case 2:
					gfx.drawString("\u53d1\u77ed\u4fe1\u8d2d\u4e70\u4e09\u6b21\u65b0\u6e38", 10, 40, 0);
					gfx.drawString("\u620f\u673a\u4f1a,\u8d44\u8d39\uff1a1\u5143/\u6761", 10, 70, 0);
					gfx.drawString("\u53d1\u9001", 10, 110, 0);
					break;
				case 3:
					gfx.drawString("\u53d1\u77ed\u4fe1\u8d2d\u4e70\u6c38\u4e45\u6743\u9650", 8, 35, 0);
					gfx.drawString("\u8d44\u8d39:" + smsTotalCount * 1 + "\u5143,\u52063\u6761\u77ed\u4fe1\u53d1\u9001 ",
							8, 55, 0);
					// After at least one successful send, the progress of sent and total messages
					// is shown.
					if (smsSentCount > 0) {
						gfx.drawString("(" + smsSentCount + "\u6761\u6210\u529f/\u5171" + smsTotalCount + "\u6761)",
								15, 75, 0);
					}
					gfx.drawString("\u53d1\u9001", 10, 110, 0);
					break;
				default:
					return;
				}
				gfx.drawString("\u8fd4\u56de", 130, 110, 0);
				return;
			case 2:
				gfx.drawString("\u53d1\u9001\u77ed\u4fe1\u6210\u529f!", 40, 70, 0);
				gfx.drawString("\u8fd4\u56de\u6e38\u620f", 95, 110, 0);
				return;
			case 3:
				gfx.drawString("\u53d1\u9001\u77ed\u4fe1\u5931\u8d25", 40, 70, 0);
				gfx.drawString("\u8fd4\u56de", 110, 110, 0);
				return;
			case 4:
				gfx.drawString("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1", 40, 70, 0);
				return;
			default:
				return;
			}
		}
		// The money SMS screens cover the whole screen while LevelScreen.screenId is 110.
		if (LevelScreen.screenId == 110) {
			if (smsScreen == 111) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u53d1\u77ed\u4fe1\u8d2d\u4e70\u6e38\u620f\u4e2d", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u7684\u91d1\u94b1,1\u5143\u94b1\u53ef\u4ee5", 20, 50, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8d2d\u4e70100\u5757!", 20, 80, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u53d1\u9001", 2, 178, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8fd4\u56de", 134, 178, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (smsScreen == 112) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u6b63\u5728\u53d1\u9001", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8bf7\u7a0d\u540e!", 20, 50, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (smsScreen == 113) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25,", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8bf7\u8fd4\u56de!", 20, 50, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8fd4\u56de", 134, 178, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (smsScreen == 114) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 30, 158, Graphics.TOP | Graphics.LEFT);
				return;
			}
		} else {
			// States 100 to 103 are the repair offer, its sending, failure and success screens.
			if (gameState == 100) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u53d1\u77ed\u4fe1\u4fee\u8865\u98de", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u673a,1\u5143\u94b1\u53ef\u4ee5", 20, 50, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u7ee7\u7eed\u6e38\u620f!", 20, 80, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u53d1\u9001", 2, 178, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8fd4\u56de", 134, 178, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (gameState == 101) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u6b63\u5728\u53d1\u9001", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8bf7\u7a0d\u540e!", 20, 50, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (gameState == 102) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25,", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8bf7\u8fd4\u56de!", 20, 50, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u8fd4\u56de", 134, 178, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (gameState == 103) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(16777215);
				gfx.drawString("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", 20, 20, Graphics.TOP | Graphics.LEFT);
				gfx.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 30, 158, Graphics.TOP | Graphics.LEFT);
				return;
			}
			// Normal frames take the new Graphics and share it with LevelScreen before any
			// drawing.
			gfx = screen;
			directGraphics = DirectUtils.getDirectGraphics(screen);
			LevelScreen.graphics = gfx;
			switch (gameState) {
			case 1:
				drawLoading();
				break;
			case 3:
				drawBackground();
				drawStars();
				drawMenu();
				break;
			case 4:
			case 5:
			case 6:
			case 9:
				drawBackground();
				drawStars();
				scene.drawScene();
				// The ship is drawn only in play state 4, and not while playPhase is 2.
				if (gameState == 4 && playPhase != 2) {
					drawExplosion();
				}
				if (hudVisible) {
					drawHud();
				}
				// In state 9 the end sequence is drawn over the scene.
				if (gameState == 9) {
					drawEndSequence();
				}
				break;
			case 10:
				drawBackground();
				drawNameEntry();
				break;
			default:
				gfx.setColor(0, 0, 0);
				gfx.fillRect(0, 0, 176, 208);
				break;
			}
			// The counter wraps back to 1 after 100000, so the frame-based modulo checks keep
			// small values.
			if (frameCounter > 100000) {
				frameCounter = 1;
			}
			frameCounter++;
		}
	}

	// ---- Purchase record ----

	static void savePurchase(String data) {
		// The purchase store keeps one record, id 1: it is overwritten if present and added
		// otherwise. The values written are "1" on the first new game, "3" after offer 2 and "4"
		// after offer 3.
		try {
			RecordStore rs = RecordStore.openRecordStore("purview", true);
			if (rs != null && rs.getNumRecords() > 0) {
				rs.setRecord(1, data.getBytes(), 0, data.getBytes().length);
			} else {
				rs.addRecord(data.getBytes(), 0, data.getBytes().length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	static void clearPurchase() {
		try {
			// Deleting the whole store means the next savePurchase adds record 1 again.
			RecordStore.deleteRecordStore("purview");
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Returns record 1 parsed as an integer. Returns 0 when there is no record, or when opening,
	 * reading or parsing fails.
	 */
	public static int loadPurchase() {
		try {
			RecordStore rs = RecordStore.openRecordStore("purview", true);
			int num;
			if (rs != null && rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				String text = new String(data, 0, data.length);
				num = Integer.parseInt(text);
			} else {
				num = 0;
			}
			rs.closeRecordStore();
			return num;
		} catch (Exception e) {
			System.out.println(e.toString());
			return 0;
		}
	}

	/**
	 * Centres sprite 14 on the ship, sets stateTimer to 200 ticks, enters state 9 with path set 0
	 * and shows both shield bars as empty.
	 */
	private static void beginLevel() {
		int x = shipX - (LevelScreen.sprites[14].frameWidths[0] >> 1);
		int y = shipY - (LevelScreen.sprites[14].frameHeights[0] >> 1);
		scene.placeSprite(14, 0, x, y);
		stateTimer = 200;
		stageLocked = false;
		gameState = 9;
		setEnemyPath(0);
		rightShieldOffset = rightShieldMax;
		leftShieldOffset = leftShieldMax;
	}

	/**
	 * Callers usually repaint afterwards so the new dialog page appears.
	 */
	public final void setPurchaseState(short kind, short stage) {
		this.purchaseKind = kind;
		this.purchaseStage = stage;
	}

	private static boolean sendSms(String addr, String text) {
		boolean ok = true;
		MessageConnection conn = null;
		try {
			String url = "sms://" + addr;
			conn = (MessageConnection) Connector.open(url);
			TextMessage msg = (TextMessage) conn.newMessage("text");
			msg.setAddress(url);
			msg.setPayloadText(text);
			conn.send(msg);
		} catch (Throwable t) {
			ok = false;
		}
		if (conn != null) {
			try {
				conn.close();
				return ok;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	// ---- Main loop / state machine ----

	/**
	 * Main game thread. Runs continuously after {@code start()}, sleeping 20 ms per
	 * frame. Dispatches to the per-state update methods.
	 */
	public final void run() {
		startTime = System.currentTimeMillis();
		do {
			// A pending SMS is handled before anything else. Each branch continues the loop
			// without updating, sleeping or repainting the frame, so the send holds the game loop
			// until it returns.
			if (smsPending) {
				try {
					if (LevelScreen.screenId == 110) {
						if (sendSms("12345678", "GK 0000 LDI-7 \u73a9\u96f7\u75352008\u8d2d\u4e70\u6e38\u620f\u91d1\u94b1 S60 6")) {
							smsPending = false;
							// A successful money SMS adds 100 to LevelScreen.money and returns to
							// screen 11. A failure shows screen 113.
							LevelScreen.money += 100;
							smsScreen = -99;
							LevelScreen.screenId = 11;
							repaint();
							continue;
						}
						smsScreen = 113;
						smsPending = false;
						repaint();
						continue;
					}
					if (gameState == 200 && purchaseKind == 2 && purchaseStage == 4) {
						// Offer 2 needs one message. On success it records "3" and starts the end
						// sequence. On failure it shows stage 3.
						smsOk = sendSms("12345678", "GK 0000 LDI-7 \u73a9\u96f7\u75352008\u8d2d\u4e70\u4e09\u6b21\u65b0\u7684\u6e38\u620f\u6743\u9650 S60 6");
						if (smsOk) {
							smsPending = false;
							clearPurchase();
							savePurchase("3");
							beginLevel();
							smsOk = false;
						} else {
							purchaseStage = 3;
							smsPending = false;
							repaint();
						}
						repaint();
						continue;
					}
					if (gameState == 200 && purchaseKind == 3 && purchaseStage == 4) {
						// Offer 3 sends one numbered message per confirmation. Success raises
						// smsSentCount, and any outcome short of the total returns to the prompt
						// for the next send. After the third success it records "4" and starts the
						// end sequence.
						smsOk = sendSms("12345678", "GK 0000 LDI-7 \u73a9\u96f7\u75352008\u8d2d\u4e70\u6c38\u4e45\u6743\u9650("
								+ (smsSentCount + 1) + "/" + smsTotalCount + ") S60 6");
						if (smsOk) {
							smsSentCount++;
							smsOk = false;
						}
						if (smsSentCount < smsTotalCount) {
							purchaseStage = 1;
							smsPending = false;
						} else {
							smsPending = false;
							clearPurchase();
							savePurchase("4");
							beginLevel();
						}
						repaint();
						continue;
					}
					if (gameState == 101) {
						if (sendSms("12345678",
								"GK 0000 LDI-7 \u73a9\u96f7\u75352008\u4fee\u8865\u98de\u673a S60 6")) {
							smsPending = false;
							// Repair restores play with left hp 50 and right hp 100. Each offset
							// is computed from the other side's hp: with a bar maximum of 60, the
							// right offset becomes 30 (half bar) and the left offset 0 (full bar).
							leftShieldHp = 50;
							rightShieldHp = 100;
							rightShieldOffset = rightShieldMax - leftShieldHp * rightShieldMax / 100;
							leftShieldOffset = leftShieldMax - rightShieldHp * leftShieldMax / 100;
							playPhase = 0;
							gameState = 4;
							continue;
						}
						gameState = 102;
						smsPending = false;
						repaint();
					}
					continue;
				} catch (Exception sendEx) {
					System.out.println("runn:::" + sendEx);
					continue;
				}
			}
			if (paused) {
				// While paused the thread yields without sleeping and skips all updates.
				Thread.yield();
				continue;
			}
			// Boot runs once: state 1 shows the splash screens, the assets load, the splash images
			// are released, and the menu (state 3) starts with a fresh frame count.
			if (gameState == 0) {
				gameState = 1;
				stateTimer = 10;
				SoundPlayer.requestSfx(0);
				repaint();
				serviceRepaints();
				SoundPlayer.updatePlayback();
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
				repaint();
				serviceRepaints();
				loadResources();
				titleImage = null;
				logoImage = null;
				System.gc();
				gameState = 3;
				stateTimer = 0;
				frameCounter = 0;
			}
			// The cases fall through on purpose. State 4 updates the scene and, unless playPhase
			// is 2 or the stage is locked, the player, then objects and stars. State 9 updates
			// objects and stars. States 3, 5 and 6 update only the stars.
			switch (gameState) {
			case 4:
				scene.updateFrame();
				if (playPhase != 2 && !stageLocked)
					updatePlayer();
			case 9:
				scene.updateObjects();
			case 3:
			case 5:
			case 6:
				updateStars();
				break;

			case 10:
				idleTicks++;
				// After 20 idle frames, a filled cursor slot is committed and the cursor moves on,
				// as long as a key was pressed since the last commit. The cursor stops at slot 8.
				if (idleTicks >= 20 && nameChars[nameLength] != '\uffff' && inputMode != 0) {
					if (nameLength < 8)
						nameLength++;
					nameCharIndex = 0;
					inputMode = 0;
					idleTicks = 0;
				}
				break;
			}
			if (stateTimer > 0)
				stateTimer--;
			// State 7 stops the sound and writes the sound option back before the thread ends.
			if (gameState == 7) {
				SoundPlayer.stopPlayback();
				WF.exitApp();
				persistOptions(false);
				return;
			}
			SoundPlayer.updatePlayback();
			repaint();
			// serviceRepaints waits for paint to finish, so each frame is drawn before the 20 ms
			// sleep.
			serviceRepaints();
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
			}
		} while (true);
	}

	// ---- Persistence ----

	/**
	 * Save or load the sound option to record store "hscr".
	 */
	private void persistOptions(boolean sync) {
		// With sync true, reads the sound flag from record 1, or on first run creates record 1
		// holding 1 (sound on). With sync false, writes the current flag into record 1.
		try {
			RecordStore rs = RecordStore.openRecordStore("hscr", true);
			int count = rs.getNumRecords();
			if (sync) {
				if (count == 0) {
					byte[] flag = new byte[1];
					flag[0] = 1;
					rs.addRecord(flag, 0, 1);
				} else {
					byte[] data = rs.getRecord(1);
					WF.soundFlags[0] = data[0] == 1;
				}
			} else {
				byte[] data = new byte[1];
				data[0] = WF.soundFlags[0] ? (byte) 1 : (byte) 0;
				rs.setRecord(1, data, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("RWOptions Error!!!");
		}
	}

	/**
	 * Persist the new high score, shifting lower entries down as needed.
	 */
	private void saveScore(String name) {
		int slot;
		// Finds the first entry that the new score beats, so ties go below the older entries. With
		// values 500, 300, 300, 0 and a score of 300, the slot is 3. If no entry is beaten, the
		// last slot is overwritten.
		for (slot = 0; slot < scoreSlots && score <= scoreValues[slot]; slot++)
			;
		if (slot == scoreSlots)
			slot--;
		// Lower entries move down one place and the last one drops off the table.
		for (int i = scoreSlots - 1; i > slot; i--) {
			scoreNames[i] = scoreNames[i - 1];
			scoreValues[i] = scoreValues[i - 1];
		}
		scoreNames[slot] = name;
		scoreValues[slot] = score;
		try {
			RecordStore rs = RecordStore.openRecordStore("hscr", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// Every slot is written as a UTF name followed by an int, the same order
				// loadScores reads back.
				for (int i = 0; i < scoreSlots; i++) {
					dos.writeUTF(scoreNames[i]);
					dos.writeInt(scoreValues[i]);
				}
				byte[] data = baos.toByteArray();
				// The table lives in record 2. Adding works when only the options record exists,
				// because the new record then gets id 2.
				if (rs.getNumRecords() < 2) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(2, data, 0, data.length);
				}
				baos.close();
				dos.close();
			} catch (Exception ex) {
			}
			rs.closeRecordStore();
			System.gc();
		} catch (RecordStoreException e) {
			System.out.println("addRecord Error!!!");
		}
	}

	/**
	 * Load the high score table; if empty, fill default placeholder entries.
	 */
	private void loadScores() {
		try {
			RecordStore rs = RecordStore.openRecordStore("hscr", true);
			int num = rs.getNumRecords();
			// With no stored table, all slots are filled in memory with "Empty" and 0. Nothing is
			// written until the first save.
			if (num < 2) {
				rs.closeRecordStore();
				for (int i = 0; i < scoreSlots; i++) {
					scoreValues[i] = 0;
					scoreNames[i] = "Empty";
				}
			} else {
				byte[] data = rs.getRecord(2);
				rs.closeRecordStore();
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < scoreSlots; i++) {
					scoreNames[i] = dis.readUTF();
					scoreValues[i] = dis.readInt();
				}
				bais.close();
				dis.close();
			}
		} catch (Exception e) {
			System.out.println("readHighScore Error!!!");
		}
	}
}
