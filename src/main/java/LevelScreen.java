/*
 * Holds the whole play state in static fields shared with GameCanvas and the menu. loadAssets and
 * loadLevelData fill sprites and waves once, and reset starts a game. updateFrame runs a play
 * frame: it spawns waves, lets enemies fire and tests hits on the ship. updateObjects moves the
 * pool and lets player shots hit enemies, and drawScene paints it. Every enemy, shot, effect and
 * pickup lives in one pool of 40 parallel-array slots, where kind 0 marks a free slot. A stage
 * ends once its last wave is sent and no enemy is left; endStage then opens the shop, or runs the
 * end sequence after the last stage.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game scene: the sprites, the stages read from /lvl, one pool of enemies, shots, effects and
 * pickups, the shop between stages and the menu texts.
 */
public final class LevelScreen {
	/**
	 * Here used by the shop's purchase gate, which calls setPurchaseState on it.
	 */
	public static GameCanvas canvas;
	/**
	 * 0-6 player shots, 7-9 bomb icons, 10 enemy shot, 11 small explosion, 12 pickup (a frame a
	 * kind), 13 bonus marker, 14 big explosion, 48-52 HUD, 49 shield glow, 82 hull-hit flash, 86-98
	 * enemies. The other slots hold 1x1 blank sprites.
	 */
	public static Sprite[] sprites = new Sprite[99];
	/**
	 * Set by loadHelp to Menu.menuPages, so both name the same array of page line arrays.
	 */
	public static String[][] menuTexts;
	/** 0 in play, 11 the shop between stages, 110 the SMS money screens. */
	public static int screenId;
	/**
	 * Raised by one for each destroyed enemy and spent in the shop at (i + 1) * 10 for a bomb of
	 * kind i.
	 */
	public static int money;
	public static int[] ammo = new int[3]; // Bomb counts.
	public static int selectedWeapon; // The bomb in use, 0..2.
	public static int bonusCount; // Raised by key presses while the bonus runs.
	public static int targetIndex; // Knock-back direction: 0 left, 1 right.
	public static int altTargetIndex; // Knock-back direction: 2 up, 3 down.
	/**
	 * Must be set before drawScene, drawPlayer, drawRect or drawCorners run, as they all draw
	 * through it.
	 */
	public static Graphics graphics;

	/** Per stage seven values a wave: time, sprite, x, dx, dy, hp, fire delay. */
	private static int[][] waves;
	/**
	 * Index into waves; in this class it is raised only when the shop is left.
	 */
	private static int stage;
	private static int waveIndex; // Next wave of the stage to spawn.
	/**
	 * Frames left of the bonus; set to 150 by a bonus pickup and counted down in updateFrame.
	 */
	private static int bonusTimer;
	private static int shopIndex; // Shop item: bombs 0..2, 3 money by SMS, 4 continue.
	private static int knockX; // Centre of the enemy that rammed the ship.
	private static int knockY;

	// ---- Object pool ----

	private static final int OBJECTS = 40;
	/**
	 * Kind codes stored in objKind; 0 is never a kind, since it marks a free slot.
	 */
	private static final int ENEMY = 1;
	private static final int SHOT = 2;
	private static final int ENEMY_SHOT = 3;
	private static final int EFFECT = 4;
	private static final int PICKUP = 5;
	private static int[] objKind = new int[OBJECTS]; // 0 = free slot.
	private static int[] objSprite = new int[OBJECTS];
	private static int[] objFrame = new int[OBJECTS]; // Effect frame, pickup kind, an enemy's wave.
	private static int[] objX = new int[OBJECTS];
	private static int[] objY = new int[OBJECTS];
	private static int[] objDx = new int[OBJECTS];
	private static int[] objDy = new int[OBJECTS];
	private static int[] objHp = new int[OBJECTS]; // Enemy hit points, a player shot's damage.
	private static int[] objTimer = new int[OBJECTS]; // Enemy fire countdown, effect ticks.

	// ---- Loading ----

	/** Reads the sprite pack: a count byte, then that many sprites back to back. */
	public void loadAssets() {
		try {
			InputStream is = getClass().getResourceAsStream("/spr.all");
			// read() gives the count as 0..255, or -1 at end of stream, in which case no sprite is
			// read.
			int count = is.read();
			for (int i = 0; i < count; i++)
				sprites[i] = new Sprite(is);
			is.close();
		} catch (Exception e) {
			// A failing read keeps the sprites read so far and leaves the other slots as they
			// were.
			System.out.println("Failed to load sprites " + e);
		}
	}

	/** Lays out the menu and shares its wrapped /hlp pages. */
	public static void loadHelp() {
		// initLayout runs first because it fills Menu.menuPages, which the next line shares.
		Menu.initLayout();
		menuTexts = Menu.menuPages;
	}

	/**
	 * Reads /lvl: a stage count byte; per stage a wave count byte; per wave short time, byte
	 * sprite, short x, byte dx, byte dy, byte hp, byte fire delay.
	 */
	public void loadLevelData() {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lvl"));
			// Counts are read as signed bytes. Each stage becomes one flat int array, with wave k
			// at offsets k * 7 to k * 7 + 6.
			waves = new int[dis.readByte()][];
			for (int s = 0; s < waves.length; s++) {
				int[] w = waves[s] = new int[dis.readByte() * 7];
				for (int i = 0; i < w.length; i += 7) {
					w[i] = dis.readShort();
					w[i + 1] = dis.readByte();
					w[i + 2] = dis.readShort();
					// dx and dy are signed bytes, so a wave may drift left or rise.
					w[i + 3] = dis.readByte();
					w[i + 4] = dis.readByte();
					w[i + 5] = dis.readByte();
					w[i + 6] = dis.readByte();
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("Failed to load level data " + e);
		}
	}

	/** Resets the scene for a new game. */
	public static void reset() {
		// Frees every leftover object; the pool arrays keep stale values, but a free slot's kind 0
		// hides them.
		clearObjects();
		stage = 0;
		waveIndex = 0;
		money = 0;
		// Each bomb kind starts with one charge.
		ammo[0] = 1;
		ammo[1] = 1;
		ammo[2] = 1;
		selectedWeapon = 0;
		screenId = 0;
		bonusCount = 0;
		bonusTimer = 0;
	}

	// ---- Objects ----

	private static void clearObjects() {
		// Only the kind is cleared; spawn overwrites every other array before it marks a slot as
		// used.
		for (int i = 0; i < OBJECTS; i++)
			objKind[i] = 0;
	}

	/** Puts an object into the first free slot. With the pool full it is left out. */
	private static void spawn(int kind, int sprite, int frame, int x, int y, int dx, int dy, int hp, int timer) {
		// Scans from slot 0, so low slots refill first. With all 40 taken the object is dropped,
		// and an enemy's wave still counts as sent.
		for (int i = 0; i < OBJECTS; i++)
			if (objKind[i] == 0) {
				objSprite[i] = sprite;
				objFrame[i] = frame;
				objX[i] = x;
				objY[i] = y;
				objDx[i] = dx;
				objDy[i] = dy;
				objHp[i] = hp;
				objTimer[i] = timer;
				objKind[i] = kind;
				return;
			}
	}

	/** A player shot of sprite type, flying up and hitting for weaponDamage[type] + level. */
	public void spawnBullet(int x, int y, int type, int level) {
		// Speed is doubled and negated so the shot rises: a weaponSpeed of 3 moves it 6 px up a
		// frame. The damage rides in objHp, which is what a hit passes to damageEnemy.
		spawn(SHOT, type, 0, x, y, 0, -GameCanvas.weaponSpeed[type] * 2, GameCanvas.weaponDamage[type] + level, 0);
	}

	/** An effect that plays from frame to the sprite's last frame, then vanishes. */
	public void placeSprite(int sprite, int frame, int x, int y) {
		// No movement and no timer; updateObjects advances the frame every second tick.
		spawn(EFFECT, sprite, frame, x, y, 0, 0, 0, 0);
	}

	/** True when object i overlaps the box. */
	private static boolean hits(int i, int x, int y, int w, int h) {
		Sprite s = sprites[objSprite[i]];
		// Strict comparisons, so boxes that only touch at an edge do not hit; the sprite's full
		// width and height form the box.
		return objX[i] < x + w && x < objX[i] + s.width && objY[i] < y + h && y < objY[i] + s.height;
	}

	/**
	 * Takes damage from enemy i. A destroyed one pays its starting hp * 10 and one money, leaves a
	 * small explosion and one time in six a pickup.
	 */
	private static void damageEnemy(int i, int damage) {
		// Shots, bombs and rams all land here; a ram passes the enemy's own hp, so the enemy
		// always dies.
		objHp[i] -= damage;
		if (objHp[i] > 0)
			return;
		// The slot is freed before the pickup spawn below, so the pickup may reuse it.
		objKind[i] = 0;
		Sprite s = sprites[objSprite[i]];
		int cx = objX[i] + (s.width >> 1);
		int cy = objY[i] + (s.height >> 1);
		// Pays from the wave record, not from what hp remains: objFrame holds the wave index, so a
		// wave with hp 8 gives 80 points however much overkill landed.
		GameCanvas.score += waves[stage][objFrame[i] * 7 + 5] * 10;
		money++;
		SoundPlayer.requestSfx(4);
		// Centres explosion 11 on the enemy's centre by taking off half of the explosion's own
		// size.
		spawn(EFFECT, 11, 0, cx - (sprites[11].width >> 1), cy - (sprites[11].height >> 1), 0, 0, 0, 0);
		// One chance in six; the pickup kind, 0..8, goes into objFrame, and the pickup falls 1 px
		// a frame.
		if (GameCanvas.randomInt(6) == 0)
			spawn(PICKUP, 12, GameCanvas.randomInt(9), cx, cy, 0, 1, 0, 0);
	}

	/** Moves every object one step, animates effects and hits enemies with player shots. */
	public void updateObjects() {
		for (int i = 0; i < OBJECTS; i++) {
			if (objKind[i] == 0)
				continue;
			Sprite s = sprites[objSprite[i]];
			// Moves first, then bounces, animates, culls and collides at the new position.
			objX[i] += objDx[i];
			objY[i] += objDy[i];
			// Enemies turn at the sides of the 170-px play area.
			if (objKind[i] == ENEMY && (objX[i] < 0 && objDx[i] < 0 || objX[i] + s.width > 170 && objDx[i] > 0))
				objDx[i] = -objDx[i];
			// One frame per two ticks.
			if (objKind[i] == EFFECT && ++objTimer[i] % 2 == 0) {
				if (objFrame[i] + 1 >= s.frameCount)
					objKind[i] = 0;
				else
					objFrame[i]++;
			}
			// An enemy spawned at y = -height has its bottom at 0, which is not below 0, so it
			// survives while it enters from above.
			if (objY[i] > 208 || objY[i] + s.height < 0)
				objKind[i] = 0;
			// Only a shot still alive after the cull tests enemies, and it stops at the first
			// enemy it overlaps, in slot order.
			if (objKind[i] == SHOT)
				for (int j = 0; j < OBJECTS; j++)
					if (objKind[j] == ENEMY && hits(i, objX[j], objY[j], sprites[objSprite[j]].width,
							sprites[objSprite[j]].height)) {
						objKind[i] = 0;
						// A shot's objHp is its damage, as set by spawnBullet.
						damageEnemy(j, objHp[i]);
						break;
					}
		}
	}

	// ---- Play ----

	/**
	 * One play frame: counts stageClock, spawns the waves that are due, lets enemies fire and tests
	 * enemies, enemy shots and pickups against the ship. Also runs the bonus, the stage clear and
	 * the destroyed ship's countdown.
	 */
	public void updateFrame() {
		// hitShip sets playPhase 2 when the hull reaches 0; nothing else runs until stateTimer is
		// 0.
		if (GameCanvas.playPhase == 2) {
			// The ship is destroyed: the repair prompt follows its explosion.
			if (GameCanvas.stateTimer == 0)
				GameCanvas.gameState = 100;
			return;
		}
		// After a stage clear, the frame only waits for stateTimer to reach 0.
		if (GameCanvas.stageLocked) {
			if (GameCanvas.stateTimer == 0)
				endStage();
			return;
		}
		int[] w = waves[stage];
		// The loop below stops at the first wave not yet due, so a stage's waves must be stored in
		// time order. Times 80, 80, 200 with the clock at 80 spawn the first two and stop.
		GameCanvas.stageClock++;
		// Waves appear just above the screen.
		for (; waveIndex * 7 < w.length && w[waveIndex * 7] <= GameCanvas.stageClock; waveIndex++) {
			int p = waveIndex * 7;
			// The enemy keeps its wave index in objFrame and starts just above the top, with the
			// record's hp and fire delay as its first countdown.
			spawn(ENEMY, w[p + 1], waveIndex, w[p + 2], -sprites[w[p + 1]].height, w[p + 3], w[p + 4], w[p + 5],
					w[p + 6]);
		}
		// Counts down only while the bonus is active; at its end each counted key press pays 100,
		// so 2 presses give 200.
		if (GameCanvas.bonusActive && --bonusTimer <= 0) {
			GameCanvas.score += bonusCount * 100;
			GameCanvas.bonusActive = false;
		}
		// The ship's hit box is shipBounds[0..1] offset from the ship, with size shipBounds[2] by
		// shipBounds[3].
		int bx = GameCanvas.shipX + GameCanvas.shipBounds[0];
		int by = GameCanvas.shipY + GameCanvas.shipBounds[1];
		boolean enemiesLeft = false;
		for (int i = 0; i < OBJECTS; i++) {
			Sprite s = sprites[objSprite[i]];
			if (objKind[i] == ENEMY) {
				enemiesLeft = true;
				// A fire delay of 0 in the wave record means the enemy never fires.
				int delay = w[objFrame[i] * 7 + 6];
				// A countdown already at 0, as with a freshly spawned test enemy, drops to -1 and
				// fires on that frame.
				if (delay > 0 && --objTimer[i] <= 0) {
					objTimer[i] = delay;
					// The shot is centred under the enemy: a 24 px enemy and a 4 px shot give x +
					// 10. It drifts 1 px a frame toward the ship's side and falls 4.
					spawn(ENEMY_SHOT, 10, 0, objX[i] + (s.width - sprites[10].width >> 1), objY[i] + s.height,
							GameCanvas.shipX < objX[i] ? -1 : 1, 4, 0, 0);
				}
			}
			// Only enemies, enemy shots and pickups can touch the ship, so one frame may deal
			// several hits.
			if (objKind[i] == 0 || objKind[i] == SHOT || objKind[i] == EFFECT
					|| !hits(i, bx, by, GameCanvas.shipBounds[2], GameCanvas.shipBounds[3]))
				continue;
			// The slot is freed before takePickup, so the pickup is collected once.
			if (objKind[i] == PICKUP) {
				objKind[i] = 0;
				takePickup(objFrame[i]);
			} else if (objKind[i] == ENEMY_SHOT) {
				objKind[i] = 0;
				hitShip(10);
			} else {
				// A body hit destroys the enemy and knocks the ship away from it.
				knockX = objX[i] + (s.width >> 1);
				knockY = objY[i] + (s.height >> 1);
				// knockX and knockY above are what pickTarget reads to pick the push direction.
				GameCanvas.steering = true;
				GameCanvas.steerState[0] = 6;
				// Passing the whole hp always destroys the enemy, so a ram still pays score and
				// money.
				damageEnemy(i, objHp[i]);
				hitShip(20);
			}
		}
		// The clear needs every wave sent and no live enemy; enemy shots and pickups still in
		// flight do not hold it back.
		if (!enemiesLeft && waveIndex * 7 == w.length) {
			GameCanvas.stageLocked = true;
			GameCanvas.stateTimer = 40;
			SoundPlayer.requestSfx(10);
		}
	}

	/** Takes damage from the shield while it lasts, else from the hull. */
	private void hitShip(int damage) {
		SoundPlayer.requestSfx(3);
		if (GameCanvas.leftShieldHp > 0) {
			// Damage does not spill over: a shield of 5 hit for 20 ends at 0, and the hull is
			// untouched.
			GameCanvas.leftShieldHp = Math.max(0, GameCanvas.leftShieldHp - damage);
			GameCanvas.playPhase = 3;
			GameCanvas.hitFlashTimer = 8;
		} else {
			GameCanvas.rightShieldHp = Math.max(0, GameCanvas.rightShieldHp - damage);
			GameCanvas.explosionActive = true;
			GameCanvas.explosionTimer = 24;
			GameCanvas.hitFlashTimer = 4;
		}
		// Recomputed after every hit: with rightShieldMax 60 and leftShieldHp 90,
		// rightShieldOffset is 60 - 54 = 6.
		GameCanvas.rightShieldOffset = GameCanvas.rightShieldMax - GameCanvas.leftShieldHp * GameCanvas.rightShieldMax / 100;
		GameCanvas.leftShieldOffset = GameCanvas.leftShieldMax - GameCanvas.rightShieldHp * GameCanvas.leftShieldMax / 100;
		// Hull 0 ends play: big explosion 14 is centred on the ship, and stateTimer 60 is the
		// countdown updateFrame waits out before state 100.
		if (GameCanvas.rightShieldHp == 0) {
			GameCanvas.playPhase = 2;
			placeSprite(14, 0, GameCanvas.shipX + (GameCanvas.shipSprite.width - sprites[14].width >> 1),
					GameCanvas.shipY + (GameCanvas.shipSprite.height - sprites[14].height >> 1));
			GameCanvas.stateTimer = 60;
		}
	}

	/** Knock-back: targetIndex is the side away from the rammed enemy, altTargetIndex the vertical way. */
	public static void pickTarget() {
		// Compares centres. A ship centred left of the rammed enemy gets 0, otherwise 1; a ship
		// centred above it gets 2, otherwise 3. Ties give 1 and 3.
		targetIndex = GameCanvas.shipX + (GameCanvas.shipSprite.width >> 1) < knockX ? 0 : 1;
		altTargetIndex = GameCanvas.shipY + (GameCanvas.shipSprite.height >> 1) < knockY ? 2 : 3;
	}

	/** Pickup kinds: 0-6 weapons, 7 power, 8 bonus. */
	private static void takePickup(int kind) {
		SoundPlayer.requestSfx(5);
		if (kind <= 6) {
			applyPickup((byte) kind);
		} else if (kind == 7) {
			// Power raises fireMode up to 3 first, then weaponLevel up to 3; once both are at 3 it
			// does nothing.
			if (GameCanvas.fireMode < 3)
				GameCanvas.fireMode++;
			else if (GameCanvas.weaponLevel < 3)
				GameCanvas.weaponLevel++;
		} else {
			// Kind 8, and anything above it, starts a 150-frame bonus with the counter back at 0.
			GameCanvas.bonusActive = true;
			bonusCount = 0;
			bonusTimer = 150;
		}
	}

	/** -1 nothing, 0-3 the primary weapon, 4-9 the secondary weapon. */
	public static void applyPickup(byte type) {
		if (type < 0)
			return;
		if (type <= 3) {
			GameCanvas.primaryWeapon = type;
			// Setting a weapon also sets its fireDelays entry: 4 for the primary, 15 for the
			// secondary.
			GameCanvas.fireDelays[0] = 4;
		} else {
			GameCanvas.secondaryWeapon = type;
			GameCanvas.fireDelays[1] = 15;
		}
	}

	/** '9' selects the next bomb kind that has ammo, '0' drops the selected bomb. */
	public void handleKey(int key) {
		// 57 and 48 are the key codes of '9' and '0'.
		if (key == 57) {
			// Tries the next kind, then the one after, then the current one; if none has ammo the
			// choice stays. Selected 1 with ammo {1, 0, 1} moves to 2.
			for (int i = 1; i <= 3; i++)
				if (ammo[(selectedWeapon + i) % 3] > 0) {
					selectedWeapon = (selectedWeapon + i) % 3;
					return;
				}
		} else if (key == 48 && ammo[selectedWeapon] > 0) {
			// Every enemy on screen is hit and every enemy shot goes.
			ammo[selectedWeapon]--;
			SoundPlayer.requestSfx(9);
			// Each enemy takes weaponDamage[4] times 1..3, by bomb kind. Enemies whose bottom is
			// at 0 or above are spared, while enemy shots go wherever they are.
			for (int i = 0; i < OBJECTS; i++)
				if (objKind[i] == ENEMY_SHOT)
					objKind[i] = 0;
				else if (objKind[i] == ENEMY && objY[i] + sprites[objSprite[i]].height > 0)
					damageEnemy(i, GameCanvas.weaponDamage[4] * (selectedWeapon + 1));
		}
	}

	/** After the last stage the victory end sequence, else the shop. */
	private static void endStage() {
		// Leftover shots, effects and pickups are cleared too, so none carry into the shop or the
		// end sequence.
		clearObjects();
		GameCanvas.stageLocked = false;
		if (stage == waves.length - 1) {
			// The steps of GameCanvas.beginLevel(), with path set 1 and no explosion.
			GameCanvas.stateTimer = 200;
			GameCanvas.gameState = 9;
			GameCanvas.setEnemyPath(1);
			GameCanvas.rightShieldOffset = GameCanvas.rightShieldMax;
			GameCanvas.leftShieldOffset = GameCanvas.leftShieldMax;
		} else {
			// The shop opens with the cursor on the first bomb.
			GameCanvas.gameState = 5;
			screenId = 11;
			shopIndex = 0;
		}
	}

	// ---- Shop ----

	/**
	 * Shop keys: up and down move over the items, select takes one, -7 continues. Bomb i costs
	 * (i + 1) * 10.
	 */
	public static void handleShopKey(int key) {
		if (key == -1 || key == 50) {
			// Adding 4 mod 5 steps back with wrap, so 0 goes to 4.
			shopIndex = (shopIndex + 4) % 5;
		} else if (key == -2 || key == 56) {
			shopIndex = (shopIndex + 1) % 5;
		} else if ((key == -5 || key == -6) && shopIndex < 3) {
			// Without enough money nothing happens, and since this branch matched, the key goes no
			// further.
			if (money >= (shopIndex + 1) * 10) {
				money -= (shopIndex + 1) * 10;
				ammo[shopIndex]++;
			}
		} else if ((key == -5 || key == -6) && shopIndex == 3) {
			screenId = 110;
			GameCanvas.smsScreen = 111;
		} else if (key == -5 || key == -6 || key == -7) {
			screenId = 0;
			// Leaving the first stage's shop passes the purchase gate: "4" passes, "3" and "2" pass
			// and use up one chance, anything else opens the purchase dialog.
			if (stage == 0) {
				int purchase = GameCanvas.loadPurchase();
				if (purchase == 3 || purchase == 2) {
					GameCanvas.savePurchase(String.valueOf(purchase - 1));
				} else if (purchase != 4) {
					GameCanvas.gameState = 200;
					canvas.setPurchaseState((short) 1, (short) 1);
					// Returns before stage++, so the stage does not advance while the purchase
					// dialog is up.
					return;
				}
			}
			// The next stage starts from its first wave with the clock at 0.
			stage++;
			waveIndex = 0;
			GameCanvas.stageClock = 0;
			GameCanvas.gameState = 4;
		}
	}

	// ---- Drawing ----

	/** Draws every object and, in the shop, the items, their prices and the money. */
	public void drawScene() {
		for (int i = 0; i < OBJECTS; i++)
			if (objKind[i] != 0) {
				Sprite s = sprites[objSprite[i]];
				// Enemies keep their wave index in objFrame, so they always draw frame 0.
				s.setFrame(objKind[i] == ENEMY ? 0 : objFrame[i]);
				s.setOrigin(objX[i], objY[i]);
				s.drawPixels();
			}
		if (screenId != 11)
			return;
		graphics.setFont(GameCanvas.smallFont);
		graphics.setColor(255, 255, 0);
		graphics.drawString("\u5546\u5e97", 88, 30, Graphics.TOP | Graphics.HCENTER); // 商店
		graphics.drawString("\u91d1\u94b1: " + money, 88, 50, Graphics.TOP | Graphics.HCENTER); // 金钱
		graphics.setColor(0, 255, 0);
		for (int i = 0; i < 3; i++)
			graphics.drawString("\u70b8\u5f39" + (i + 1) + "  " + (i + 1) * 10, 88, 75 + i * 20,
					Graphics.TOP | Graphics.HCENTER); // 炸弹
		graphics.drawString("\u8d2d\u4e70\u91d1\u94b1", 88, 135, Graphics.TOP | Graphics.HCENTER); // 购买金钱
		graphics.drawString("\u7ee7\u7eed", 88, 155, Graphics.TOP | Graphics.HCENTER); // 继续
		// y = 72 + 20 * index puts the brackets 3 px above each line at 75, 95, 115, 135 or 155,
		// and x 33 with width 110 centres them on 88.
		drawCorners(33, 72 + shopIndex * 20, 110, 19);
	}

	/** The bonus marker around the ship while the bonus runs, one frame per bonusCount step. */
	public void drawPlayer() {
		if (GameCanvas.bonusActive) {
			// The marker sits 2 px up and left of the ship and shows frame bonusCount.
			sprites[13].setFrame(bonusCount);
			sprites[13].setOrigin(GameCanvas.shipX - 2, GameCanvas.shipY - 2);
			sprites[13].drawPixels();
		}
	}

	public static void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	/** Draws the four 4-px corner brackets of the box. */
	public static void drawCorners(int x, int y, int w, int h) {
		// Each corner gets two 4 px arms pointing inward; box (33, 72, 110, 19) has top-left arms
		// from (33, 72) to (37, 72) and to (33, 76).
		graphics.drawLine(x, y, x + 4, y);
		graphics.drawLine(x, y, x, y + 4);
		graphics.drawLine(x + w, y, x + w - 4, y);
		graphics.drawLine(x + w, y, x + w, y + 4);
		graphics.drawLine(x, y + h, x + 4, y + h);
		graphics.drawLine(x, y + h, x, y + h - 4);
		graphics.drawLine(x + w, y + h, x + w - 4, y + h);
		graphics.drawLine(x + w, y + h, x + w, y + h - 4);
	}
}
