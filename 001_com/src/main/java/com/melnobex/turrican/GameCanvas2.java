/*
 * Runs four play screens from shared static and instance state: a tile-map platform level (state
 * 0), a side-scrolling shooter (states 1 and 2), the level selection grid (state 3) and a particle
 * backdrop (state 4). setMode must be called when a screen is entered. For the platform level it
 * rebuilds the GameState actors, map, difficulty tuning and countdown; for the shooter it seeds
 * the stars, lane enemies, ship position and health. update then reads the GameState key flags,
 * clears those it consumed and advances the frame, and paint draws the screen. In the shooter,
 * paint also moves flyer waves, lane enemies, stars, orbs and the power-up and applies their hits,
 * so game logic runs in both methods. The shooter ship uses 16.16 fixed point, while lane enemies
 * and the power-up use whole pixels.
 */
package com.melnobex.turrican;

import com.melnobex.turrican.utils.SpriteTables;
import javax.microedition.lcdui.Graphics;

/**
 * Static fields carry data shared between screens and with other classes: unlock and score tables,
 * the chosen level and stage, difficulty and the texts drawn here. Instance fields further down
 * hold the shooter and map-overview state that only update and paint use.
 */
public final class GameCanvas2 {
	/**
	 * chapter 2 or above selects the survival map in setMode, removes platform lives and leaves
	 * the shooter one life; state picks the branch taken in setMode, update and paint.
	 */
	public static int chapter, state;
	/**
	 * setMode zeroes score and energy on every call. timeLeft starts at 300 for a platform level
	 * and drops by one each elapsed second in update, stopping at 0.
	 */
	public static int timeLeft, score, energy;
	/**
	 * Cursor cell last drawn on the selection screen. The value -1 never equals a cursor position,
	 * so it forces the next paint to redraw the grid.
	 */
	public static int lastCol = -1, lastRow = -1;
	/**
	 * Cell that the selection paint marks with a blinking promptText instead of goalText. setMode
	 * clears it to -1 for every state except 3, so it only survives when the selection screen
	 * itself is entered.
	 */
	public static int selCol = -1, selRow = -1;
	/**
	 * Set by trigger items in a platform level. When true, paint raises the HUD panel one pixel
	 * per frame up to 19; when false, it lowers the panel back to 0.
	 */
	public static boolean facingRight;
	/**
	 * Trailing copy of the health bar width, kept by paint so a loss shows as a darker strip that
	 * shrinks one pixel per frame.
	 */
	public static int healthShown;
	public static int enemyCapacity;
	public static int enemyLimit;
	public static int level, stage; // Currently playing level & stage
	public static boolean menuDirty;
	public static int difficulty = 1; // 0-easy, 1-normal, 2-hard
	/**
	 * Rows are levels (cursor row) and columns are stages (cursor column). 0 locks a cell; any
	 * other value makes it selectable, and 2, 3 and 4 also draw a colored square behind it. Only
	 * the first cell of the first row starts open.
	 */
	public static int[][] progressTable = { { 1, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
	/**
	 * Per-cell number drawn under the goal or prompt text for the highlighted cell.
	 */
	public static int[][] scoreTable = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
	/**
	 * Per-cell count drawn as "n/3" for the middle columns 1 to 3 only.
	 */
	public static int[][] timeTable = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
	/**
	 * Per-cell value 0 to 2, used as the difficulty icon frame and to pick tipText, resultText or
	 * creditText. Its row count and row length also bound the selection cursor in update.
	 */
	public static int[][] spawnTable = { { 1, 0, 0, 0, 2 },
		{ 1, 0, 0, 0, 2 }, { 1, 0, 0, 0, 2 } };
	
	/**
	 * Of these texts, paint draws infoText and timeText on the platform HUD and promptText,
	 * goalText, winText, statusText, hintTwo, tipText, resultText and creditText on the selection
	 * screen.
	 */
	public static String[] menuLabels, labels;
	public static String hintTwo, helpText, warningText, hintText, titleText, timeText, infoText, messageText, scoreText;
	public static String promptText, noticeText, goalText, winText, failText, statusText, caption, subtitleText, tipText;
	public static String creditText, resultText;
	public static int lifeCount, coinCount, spareCount;
	/**
	 * Time of the last countdown step. setMode resets it at level start so time spent before the
	 * level is not charged to timeLeft.
	 */
	public static long lastTickMillis;
	
	/**
	 * Enters screen st and resets the state it needs. Fire is released first, so the press that
	 * chose this screen does not also act in it. Score and energy are cleared for every state.
	 */
	public final void setMode(int st) {
		int m;
		
		GameState.keyFire = false;
		state = st;
		score = energy = 0;
		
		// Keeping selRow and selCol only when entering state 3 lets the selection screen keep
		// marking the stored cell; every other screen forgets it.
		if (state != 3) selRow = selCol = -1;
		
		switch (state) {
		case 3: // Level selection screen
			// Forces the first paint of the grid, which otherwise skips redrawing while the cursor
			// has not moved since the last draw.
			lastCol = lastRow = -1;
			break;
			
		case 4:
			GameState.cameraX = GameState.cameraY = 10;
			break;
			
		case 0:
			m = 0;
			// Number of frames during which infoText and timeText blink over the HUD at level
			// start.
			messageTimer = 100;
			
			// Reset the visited map cells
			for (int i = 0; i < GameState.visitedTiles.length; ++i) {
				// The inner bound uses the length of row 0, so every row of visitedTiles is taken
				// to be that long.
				for (int o = 0; o < GameState.visitedTiles[0].length; ++o) {
					GameState.visitedTiles[i][o] = false;
				}
			}

			facingRight = false;
			// Higher difficulty raises difficultyFactor and enemyLimit, lowers difficultyPercent,
			// enemyCapacity and attackDelay, and makes jumpVelocity less negative (-19, -18, -17).
			// A difficulty outside 0 to 2 matches no case and keeps whatever values were set
			// before.
			switch (difficulty) {
			case 0:
				GameState.difficultyFactor = 4; GameState.difficultyPercent = 100; enemyCapacity = 25; enemyLimit = 10;
				Sprite2.attackDelay = 80; Sprite2.jumpVelocity = -19;
				break;

			case 1:
				GameState.difficultyFactor = 5; GameState.difficultyPercent = 80; enemyCapacity = 15; enemyLimit = 15;
				Sprite2.attackDelay = 60; Sprite2.jumpVelocity = -18;
				break;

			case 2:
				GameState.difficultyFactor = 6; GameState.difficultyPercent = 40; enemyCapacity = 10; enemyLimit = 25;
				Sprite2.attackDelay = 40; Sprite2.jumpVelocity = -17;
				break;
			}

			// Actor slots are created on first use and reused afterwards. Every slot is reset, so
			// nothing from a previous level survives. This must come before the spawns below,
			// because those write into the same slots.
			while (m < GameState.actors.length) {
				if (GameState.actors[m] == null) GameState.actors[m] = new Sprite2();
				
				GameState.actors[m++].reset();
			}

			m = 0;
			while (m < GameState.effectActors.length) {
				if (GameState.effectActors[m] == null) GameState.effectActors[m] = new Sprite2();
				
				GameState.effectActors[m++].reset();
			}


			// Slot 0 is the player. update resets any other slot whose update throws, but leaves
			// this one as it is.
			GameState.player = GameState.actors[0];

			if (chapter == 2) { // Survival mode
				GameState.background = GameState.background0;
				GameState.tiles = GameState.tiles0;
				Sprite2.levelTheme = 13;
				GameState.tileMap.loadLayout("/survival.ptr_optb");
				GameState.tileMap.loadExtras("/survival.ptr_optbx");

				// Survival places two actors of type 3 and two of type 1. Coordinates written as
				// n<<4 equal n times 16, e.g. 109<<4 = 1744 and 132<<4 = 2112.
				GameState.actors[14].spawn(3, 109<<4, 350, 0, null);
				GameState.actors[15].spawn(3, 132<<4, 350, 0, null);
				GameState.actors[1].spawn(1, 1632, 127<<1, 0, null);
				GameState.actors[2].spawn(1, 2240, 127<<1, 0, null);
			} else {
				// Story levels choose background, tile set and theme per level, then the map file
				// and fixed spawns per stage. Only stages 1 to 3 have a case. For level 0, any
				// other stage still loads its files but spawns nothing extra; for levels 1 and 2,
				// it loads no layout here.
				switch (level) {
				case 0:
					GameState.background = GameState.background0;
					GameState.tiles = GameState.tiles0;
					Sprite2.levelTheme = 13;
					// Builds the file name from level and stage, e.g. level 0 stage 2 gives
					// /e0l2.ptr_optb and /e0l2.ptr_optbx.
					GameState.tileMap.loadLayout("/e"+level+"l"+stage+".ptr_optb");
					GameState.tileMap.loadExtras("/e"+level+"l"+stage+".ptr_optbx");
					switch (stage) {
					case 1:
						// Across the stages, slots 14 to 17 take type 8, slots 18 to 20 take type
						// 9, and slot 9 takes type 10 where used. Positions are mostly n<<4, e.g.
						// 35<<4 = 560 and 44<<4 = 704.
						GameState.actors[14].spawn(8, 35<<4, 44<<4, 0, null);
						GameState.actors[15].spawn(8, 52<<4, 12<<4, 0, null);
						GameState.actors[18].spawn(9, 40<<4, 84<<4, 0, null);
						GameState.actors[19].spawn(9, 113<<4, 82<<4, 0, null);
						GameState.actors[20].spawn(9, 69<<4, 12<<4, 0, null);
						break;

					case 2:
						GameState.actors[14].spawn(8, 20<<4, 82<<4, 0, null);
						GameState.actors[15].spawn(8, 8<<4, 26<<4, 0, null);
						GameState.actors[16].spawn(8, 182<<4, 92<<4, 0, null);
						GameState.actors[18].spawn(9, 44<<4, 76<<4, 0, null);
						GameState.actors[19].spawn(9, 199<<4, 66<<4, 0, null);
						GameState.actors[20].spawn(9, 51<<4, 6<<4, 0, null);
						break;

					case 3:
						GameState.actors[14].spawn(8, 124<<4, 44<<4, 0, null);
						GameState.actors[15].spawn(8, 228<<4, 18<<4, 0, null);
						GameState.actors[16].spawn(8, 196<<4, 24<<4, 0, null);
						GameState.actors[18].spawn(9, 212<<4, 22<<4, 0, null);
						GameState.actors[19].spawn(9, 144<<4, 54<<4, 0, null);
						GameState.actors[20].spawn(9, 188<<4, 76<<4, 0, null);
						GameState.actors[9].spawn(10, 3350, 1430, 0, null);
						break;
					}
					break;

				case 1:
					GameState.background = GameState.background1;
					GameState.tiles = GameState.tiles1;
					Sprite2.levelTheme = 11;

					switch (stage) {
					case 1:
						GameState.tileMap.loadLayout("/e1l1.ptr_optb");
						GameState.tileMap.loadExtras("/e1l1.ptr_optbx");

						GameState.actors[14].spawn(8, 198<<4, 14<<4, 0, null);
						GameState.actors[15].spawn(8, 191<<4, 24<<4, 0, null);
						GameState.actors[16].spawn(8, 218<<4, 60<<4, 0, null);
						GameState.actors[17].spawn(8, 96<<4, 68<<4, 0, null);
						GameState.actors[18].spawn(9, 213<<4, 30<<4, 0, null);
						GameState.actors[19].spawn(9, 228<<4, 64<<4, 0, null);
						GameState.actors[20].spawn(9, 100<<4, 76<<4, 0, null);
						break;

					case 2:
						GameState.tileMap.loadLayout("/e1l2.ptr_optb");
						GameState.tileMap.loadExtras("/e1l2.ptr_optbx");

						GameState.actors[14].spawn(8, 232<<4, 10<<4, 0, null);
						GameState.actors[15].spawn(8, 130<<4, 66<<4, 0, null);
						GameState.actors[16].spawn(8, 136<<4, 26<<4, 0, null);
						GameState.actors[18].spawn(9, 228<<4, 48<<4, 0, null);
						GameState.actors[19].spawn(9, 164<<4, 74<<4, 0, null);
						GameState.actors[20].spawn(9, 88<<4, 30<<4, 0, null);
						break;

					case 3:
						GameState.tileMap.loadLayout("/e1l3.ptr_optb");
						GameState.tileMap.loadExtras("/e1l3.ptr_optbx");

						GameState.actors[14].spawn(8, 40<<4, 26<<4, 0, null);
						GameState.actors[15].spawn(8, 92<<4, 18<<4, 0, null);
						GameState.actors[16].spawn(8, 106<<4, 62<<4, 0, null);
						GameState.actors[17].spawn(8, 106<<4, 30<<4, 0, null);
						GameState.actors[18].spawn(9, 40<<4, 12<<4, 0, null);
						GameState.actors[19].spawn(9, 106<<4, 32<<4, 0, null);
						GameState.actors[20].spawn(9, 80<<4, 64<<4, 0, null);
						GameState.actors[9].spawn(10, 2085, 500, 0, null);
						break;
					}
					break;

				case 2:
					GameState.background = GameState.background2;
					GameState.tiles = GameState.tiles2;
					Sprite2.levelTheme = 7;
					// Applied after the difficulty switch, so level 2 adds four more units of
					// upward jump to the table value: normal gives -18 - 4 = -22, hard gives -17 -
					// 4 = -21.
					Sprite2.jumpVelocity -= 4;

					switch (stage) {
					case 1:
						GameState.tileMap.loadLayout("/e2l1.ptr_optb");
						GameState.tileMap.loadExtras("/e2l1.ptr_optbx");

						GameState.actors[14].spawn(8, 16<<4, 24<<4, 0, null);
						GameState.actors[15].spawn(8, 112<<4, 36<<4, 0, null);
						GameState.actors[16].spawn(8, 145<<4, 60<<4, 0, null);
						GameState.actors[18].spawn(9, 30<<4, 30<<4, 0, null);
						GameState.actors[19].spawn(9, 108<<4, 36<<4, 0, null);
						GameState.actors[20].spawn(9, 154<<4, 64<<4, 0, null);
						GameState.actors[9].spawn(10, 3485, 46<<4, 0, null);
						break;

					case 2:
						GameState.tileMap.loadLayout("/e2l2.ptr_optb");
						GameState.tileMap.loadExtras("/e2l2.ptr_optbx");

						GameState.actors[14].spawn(8, 190<<4, 56<<4, 0, null);
						GameState.actors[15].spawn(8, 184<<4, 48<<4, 0, null);
						GameState.actors[16].spawn(8, 188<<4, 38<<4, 0, null);
						GameState.actors[17].spawn(8, 60<<4, 54<<4, 0, null);
						GameState.actors[18].spawn(9, 182<<4, 60<<4, 0, null);
						GameState.actors[19].spawn(9, 178<<4, 50<<4, 0, null);
						GameState.actors[20].spawn(9, 24<<4, 46<<4, 0, null);
						GameState.actors[9].spawn(10, 102<<4, 44<<4, 0, null);
						break;

					case 3:
						GameState.tileMap.loadLayout("/e2l3.ptr_optb");
						GameState.tileMap.loadExtras("/e2l3.ptr_optbx");

						GameState.actors[14].spawn(8, 87<<4, 34<<4, 0, null);
						GameState.actors[15].spawn(8, 152<<4, 30<<4, 0, null);
						GameState.actors[16].spawn(8, 138<<4, 30<<4, 0, null);
						GameState.actors[17].spawn(8, 212<<4, 92<<4, 0, null);
						GameState.actors[18].spawn(9, 126<<4, 74<<4, 0, null);
						GameState.actors[19].spawn(9, 154<<4, 46<<4, 0, null);
						GameState.actors[20].spawn(9, 204<<4, 68<<4, 0, null);
						GameState.actors[9].spawn(10, 68<<4, 351, 0, null);
						break;
					}
					break;

				default:
					break;
				} // End of switch
			} // End of if not survival mode

			// Read after the resets and spawns so the trailing health bar starts equal to the
			// player's real health instead of animating down at level start.
			healthShown = GameState.player.health; // Used for the shrinking health bar
			// Platform lives: three for story chapters, none from chapter 2 on.
			Sprite2.lives = chapter >= 2 ? 0 : 3;
			
			// level is used directly as an index here, including in survival mode, so it must be a
			// valid index into levelResources.
			GameState.levelResource = GameState.levelResources[level];
			
			// Restarts the one-second countdown clock, so update first removes a second one second
			// after this point.
			lastTickMillis = System.currentTimeMillis();
			
			timeLeft = 300;
			
			break;
			
		// Shooter setup. The backdrop follows cursorRow, the row last highlighted on the selection
		// screen, rather than level.
		case 1:
		case 2:
			// Select map type
			switch (cursorRow) {
			case 0:
				GameState.background = GameState.background0;
				GameState.tiles = GameState.tiles0;
				break;
				
			case 1:
				GameState.background = GameState.background1;
				GameState.tiles = GameState.tiles1;
				break;
				
			case 2:
				GameState.background = GameState.background2;
				GameState.tiles = GameState.tiles2;
				break;
			}
			
			// Create stars array ([1]=x, [2]=y, [0]=speed)
			starIndex = 0; while (starIndex < 16) {
				// Speed is 2 plus random(4). The start x reaches up to twice the screen width, so
				// the stars enter at staggered times instead of all at once.
				bugs[starIndex][0] = GameState.random(4) + 2;
				bugs[starIndex][1] = GameState.random(GameState.screenWidth + GameState.random(GameState.screenWidth));
				bugs[starIndex][2] = GameState.random(GameState.screenHeight);
				
				++starIndex;
			}
			
			// In 16.16, screenHeight<<15 is half the height, e.g. 208<<15 = 104<<16, which is 104
			// pixels.
			playerYFixed = GameState.screenHeight<<15; // Start centered vertically
			playerXFixed = GameState.screenWidth<<15; // And horizontally
			velX = 0; velY = 0;
			
			// All eight lane enemies get a start x beyond the right edge (screenWidth plus
			// random(128)) and a random type, but they are marked dead. None moves until a phase
			// with wantResetEnemies revives them in paint.
			enemyX[0] = GameState.screenWidth + GameState.random(128);
			enemyX[1] = GameState.screenWidth + GameState.random(128);
			enemyX[2] = GameState.screenWidth + GameState.random(128);
			enemyX[3] = GameState.screenWidth + GameState.random(128);
			enemyX[4] = GameState.screenWidth + GameState.random(128);
			enemyX[5] = GameState.screenWidth + GameState.random(128);
			enemyX[6] = GameState.screenWidth + GameState.random(128);
			enemyX[7] = GameState.screenWidth + GameState.random(128);
			enemyType[0] = GameState.random(3);
			enemyType[1] = GameState.random(3);
			enemyType[2] = GameState.random(3);
			enemyType[3] = GameState.random(3);
			enemyType[4] = GameState.random(3);
			enemyType[5] = GameState.random(3);
			enemyType[6] = GameState.random(3);
			enemyType[7] = GameState.random(3);
			enemyDead[0] = true;
			enemyDead[1] = true;
			enemyDead[2] = true;
			enemyDead[3] = true;
			enemyDead[4] = true;
			enemyDead[5] = true;
			enemyDead[6] = true;
			enemyDead[7] = true;
			killCountLevel = 0;
			// stageIndex is the weapon level, 0 to 5. orbitOpposite 512 is half of the 1024-step
			// angle cycle used for the orbs.
			stageIndex = 0; bannerX = bannerY = orbitX = orbitY = 0; orbitSpeed = 1<<4; orbitAngle = 0; orbitOpposite = 512;
			// lastPhase starts at 0, so phase 0 never shows a power-up. The first can appear when
			// the phase clock reaches 1.
			lastPhase = lastPhaseTick = 0;
			levelDone = false;
			
			GameState.particles.reset();
			GameState.cameraX = GameState.cameraY = 0;
			// The shot particle type is registered only once, because shotSprite is static; later
			// shooter starts reuse the same type id.
			if (shotSprite == -1)
				shotSprite = GameState.particles.addType(27, GameState.shotImage);
			stripeOffset = 0;
			wantResetEnemies = wantFlyerA = wantFlyerB = wantFlyerC = wantShot = wantBackground = wantStars = false;
			// Four lives for story chapters, cut to one below for chapter 2 and above.
			livesLeft = 4;
			// Starting health is 100, 50 or 25 by difficulty. paint shifts it left by the
			// difficulty when drawing, so the full bar comes out the same width at every setting.
			if (difficulty == 0) maxHealth = 100;
			if (difficulty == 1) maxHealth = 50;
			if (difficulty == 2) maxHealth = 25;
			healthPoints = maxHealth; // Depending on difficulty
			flyerActiveA = flyerActiveB = flyerActiveC = false;
			score = 0;
			bossMode = false;
			levelDone = false;
			
			// startMillis anchors the phase clock: update derives the phase from the milliseconds
			// elapsed since this moment.
			startMillis = System.currentTimeMillis();
			System.currentTimeMillis();
			frameDelta = 0;
			lastFrameMillis = startMillis;
			
			if (chapter >= 2) livesLeft = 1;
			
			break;
		}
	}
	
	/**
	 * Advances one frame of the current screen. Menu and selection keys are cleared once handled,
	 * so a held key acts only once. Shooter movement and fire keys are read without clearing, so
	 * holding them keeps acting.
	 */
	public final void update() {
		switch (state) {
		case 0: // Platform level
			// Pause or the right soft key opens the menu with the current GameScreen.state, then
			// switches GameScreen.state to 2. The left soft key toggles the map overview and sets
			// lastMenuScale to -1, so paint redraws the overview at once.
			if (GameState.keyPause || GameState.keyRightSoft) {
				menuOpen = false;
				GameState.keyPause = GameState.keyRightSoft = false;
				GameState.screen.openMenu(GameScreen.state);
				GameScreen.state = 2;
			} else if (GameState.keyLeftSoft) { menuOpen = !menuOpen; GameState.keyLeftSoft = false; lastMenuScale = -1; }
			
			// While the overview is open, the level is frozen and only Up and Down change the
			// zoom. The countdown clock is not advanced either, so the first check after closing
			// sees the whole gap but removes only one second.
			if (menuOpen) {
				// Zoom the map overview
				if (GameState.keyUp) {
					// menuScale is the pixel size of one map cell, limited to 1 to 24. mapCell is
					// how many cells fit across the square, e.g. mapSize 112 gives 56 cells at
					// scale 2 and 4 at scale 24.
					menuScale++; if (menuScale > 24) menuScale = 24;
					mapCell = mapSize / menuScale;
				} else if (GameState.keyDown) {
					menuScale--; if (menuScale < 1) menuScale = 1;
					mapCell = mapSize / menuScale;
				}
				
				return;
			}
			
			// Counts down once for each elapsed second. A frame that arrives much later still
			// removes only one second, because the clock restarts from now.
			if (System.currentTimeMillis() - lastTickMillis > 1000) {
				if (--timeLeft < 0) timeLeft = 0;
				lastTickMillis = System.currentTimeMillis();
			}
			
			GameState.frameCounter = 0;
			GameState.frameEvents = 0;
			GameState.particles.update();
			// actors[1] gets a separate preUpdate call before the main pass runs over all slots.
			GameState.actors[1].preUpdate();
			// If an actor throws during update, it is reset so one failing actor does not stop the
			// frame. The player in slot 0 is left as is. Exceptions from effect actors are
			// ignored.
			for (int r = 0; r < GameState.actors.length; ++r) {
				try {
					GameState.actors[r].update();
				} catch (Exception e) {
					if (r != 0)
						GameState.actors[r].reset();
				}
			}
			for (int r = 0; r < GameState.effectActors.length; ++r) {
				try {
					GameState.effectActors[r].update();
				} catch (Exception e) {}
			}

			// Each item row is a box tested with strict bounds against the player: [0] left, [1]
			// top, [2] right, [3] bottom. [4] holds the kind and [5] its parameter. For kind 13,
			// parameter 0 or 1 sets facingRight and 55 finishes the level. The test fires on every
			// frame the player stays inside the box.
			for (int r = 0; r < TileScroller.itemCount; ++r) {
				if (GameState.player.x > TileScroller.itemData[r][0] && GameState.player.x < TileScroller.itemData[r][2] && GameState.player.y > TileScroller.itemData[r][1] && GameState.player.y < TileScroller.itemData[r][3]) {
					switch (TileScroller.itemData[r][4]) {
					case 13: // Trigger
						switch (TileScroller.itemData[r][5]) {
						case 0:
							facingRight = false;
							break;
							
						case 1:
							facingRight = true;
							break;
							
						case 55:
							// Exit level
							GameState.screen.finishLevel();
							break;
						}
						break;
					}
				}
			}

			// The view and global state are updated after all movement and triggers, so they see
			// this frame's positions.
			GameState.updateView();
			GameState.updateState();
			break;
			
		case 1:
		case 2:
			if (GameState.keyPause || GameState.keyRightSoft) {
				GameState.keyPause = GameState.keyRightSoft = false;
				GameState.screen.openMenu(GameScreen.state);
				GameScreen.state = 2;
			} else if (GameState.keyLeftSoft) GameState.keyLeftSoft = false;
			// frameDelta is the time since the previous update. A gap over one second, such as
			// time spent in the pause menu, is added to startMillis so the phase timeline does not
			// jump ahead.
			frameDelta = System.currentTimeMillis() - lastFrameMillis;
			if (frameDelta > 1000) startMillis += frameDelta;
			lastFrameMillis = System.currentTimeMillis();
			// One phase lasts 2^14 = 16384 ms, e.g. 40000 ms after the start gives phase 2.
			phase = (int)((lastFrameMillis - startMillis) >> 14);
			// On each new phase, a power-up starts 32 pixels past the right edge at a height of 32
			// plus random(screenHeight - 64). From weapon level 2 on, this needs a score more than
			// 1500 above lastPhaseTick. Otherwise lastPhase is not updated and the check repeats
			// every frame of that phase.
			if (phase != lastPhase) if ((stageIndex < 2) || (score-lastPhaseTick) > 1500) { bannerActive = true; lastPhase = phase; bannerX = GameState.screenWidth + 32; bannerY = GameState.random(GameState.screenHeight - 64) + 32; }
			
			// Wave requests are rebuilt from scratch every frame from the level and phase tables
			// below; paint reads them to start waves and pick the backdrop.
			wantResetEnemies = wantFlyerA = wantFlyerB = wantFlyerC = wantShot = wantBackground = wantStars = false;
			
			// What happens depends on the phase, the level and the mode
			if (state == 1) {
				switch (level) {
				case 0:
				switch (phase) {
				case 0: wantFlyerC = wantStars = true; break;
				case 1: wantFlyerA = wantShot = wantStars = true; break;
				case 2: wantResetEnemies = wantFlyerB = wantStars = true; break;
				case 3: wantFlyerB = wantFlyerC = wantStars = true; break;
				case 4: bossMode = wantStars = true; break;
				} break;
				
				case 1:
				switch (phase) {
				case 0: wantFlyerA = wantStars = true; break;
				case 1: wantFlyerC = wantShot = wantStars = true; break;
				case 2: wantResetEnemies = wantFlyerA = wantStars = true; break;
				case 3: wantFlyerA = wantFlyerB = wantStars = true; break;
				case 4: wantResetEnemies = wantFlyerB = wantFlyerC = wantStars = true; break;
				case 5: wantShot = wantStars = true; break;
				case 6: bossMode = wantStars = true; break;
				} break;
				
				case 2:
				switch (phase) {
				case 0: wantFlyerA = wantFlyerB = wantStars = true; break;
				case 1: wantShot = wantStars = true; break;
				case 2: wantResetEnemies = wantFlyerA = wantStars = true; break;
				case 3: wantFlyerA = wantFlyerB = wantStars = true; break;
				case 4: wantResetEnemies = wantFlyerB = wantFlyerC = wantStars = true; break;
				case 5: wantResetEnemies = wantStars = true; break;
				case 6: wantFlyerA = wantFlyerB = wantStars = true; break;
				case 7: wantResetEnemies = wantFlyerC = wantStars = true; break;
				case 8: bossMode = wantStars = true; break;
				} break;
				}
			} else {
				switch (level) {
				case 0:
				switch (phase) {
				case 0: wantResetEnemies = wantBackground = true; break;
				case 1: wantFlyerC = wantBackground = true; break;
				case 2: wantResetEnemies = wantShot = wantBackground = true; break;
				case 3: wantFlyerB = wantFlyerC = wantBackground = true; break;
				case 4: wantFlyerA = wantFlyerB = wantBackground = true; break;
				case 5: bossMode = wantBackground = true; break;
				} break;
				
				case 1:
				switch (phase) {
				case 0: wantResetEnemies = wantBackground = true; break;
				case 1: wantFlyerC = wantBackground = true; break;
				case 2: wantResetEnemies = wantBackground = true; break;
				case 3: wantFlyerA = wantFlyerB = wantBackground = true; break;
				case 4: wantFlyerA = wantFlyerB = wantFlyerC = wantBackground = true; break;
				case 5: wantFlyerA = wantFlyerC = wantBackground = true; break;
				case 6: wantFlyerA = wantFlyerC = wantBackground = true; break;
				case 7: wantFlyerB = wantBackground = true; break;
				case 8: bossMode = wantBackground = true; break;
				} break;
				
				case 2:
				switch (phase) {
				case 0: wantResetEnemies = wantBackground = true; break;
				case 1: wantFlyerC = wantBackground = true; break;
				case 2: wantResetEnemies = wantBackground = true; break;
				case 3: wantFlyerA = wantFlyerB = wantBackground = true; break;
				case 4: wantFlyerA = wantFlyerB = wantFlyerC = wantBackground = true; break;
				case 5: wantFlyerA = wantFlyerC = wantBackground = true; break;
				case 6: wantFlyerA = wantBackground = true; break;
				case 7: bossMode = wantStars = true; break;
				} break;
				}
			}

			// While alive, only one direction key is applied per frame, checked in the order left,
			// right, down, up. Pressing against the current motion first zeroes that speed, then
			// adds 10000 (horizontal) or 12000 (vertical). Left is ignored in boss mode.
			if (healthPoints > 0) {
				if (GameState.keyLeft && !bossMode) { if (velX > 0) velX = 0; velX -= 10000; } else
				if (GameState.keyRight) { if (velX < 0) velX = 0; velX += 10000; } else
				if (GameState.keyDown) { if (velY < 0) velY = 0; velY += 12000; GameState.shipSprite.setAnimation(2); } else
				if (GameState.keyUp) { if (velY > 0) velY = 0; velY -= 12000; GameState.shipSprite.setAnimation(1); }
				// Without a horizontal key, speed decays by 10000 per frame and snaps to 0 once
				// its size drops under 15000. For example, 30000 becomes 20000, then 10000, which
				// is under 15000 and so becomes 0. A speed of 0 takes the else branch and ends at
				// 0 again.
				if (!GameState.keyLeft && !GameState.keyRight) { if (velX > 0) { velX -= 10000; if (velX < 15000) velX = 0; } else { velX += 10000; if (velX > -15000) velX = 0; } }
				// Vertical speed decays the same way when neither up nor down is held.
				if (!GameState.keyUp && !GameState.keyDown) { if (velY > 0) { velY -= 10000; if (velY < 15000) velY = 0; } else { velY += 10000; if (velY > -15000) velY = 0; } }
				// Fire spawns the shots for the current weapon level and sets fireCooldown to
				// fireCooldownMax. The decrement below runs in the same frame, so with the maximum
				// of 6, one main volley leaves every 6 frames while fire is held.
				if (GameState.keyFire && fireCooldown == 0) {
					// Weapon depends on the collected power-ups
					switch (stageIndex) {
					case 0:
						// Shots start 12 pixels ahead of the ship's whole-pixel position with
						// forward speed 1<<20. Rear side shots use half that speed backwards.
						GameState.particles.spawn(GameState.shotSmall, (playerXFixed>>16) + 12, playerYFixed>>16, 1<<20, 0, 24);
						break;
					case 1:
						GameState.particles.spawn(GameState.shotSmall, (playerXFixed>>16) + 12, playerYFixed>>16, 1<<20, 0, 24);
						GameState.particles.spawn(GameState.shotSide, playerXFixed>>16, playerYFixed>>16, -(1<<19), 0, 20);
						break;
					case 2:
						GameState.particles.spawn(GameState.shotSmall, (playerXFixed>>16) + 12, playerYFixed>>16, 1<<20, 0, 24);
						GameState.particles.spawn(GameState.shotSide, playerXFixed>>16, playerYFixed>>16, -(1<<19), 0, 20);
						break;
					case 3:
						GameState.particles.spawn(GameState.shotMedium, (playerXFixed>>16) + 12, playerYFixed>>16, 1<<20, 0, 24);
						GameState.particles.spawn(GameState.shotSide, playerXFixed>>16, playerYFixed>>16, -(1<<19), 0, 20);
						break;
					case 4:
						GameState.particles.spawn(GameState.shotMedium, (playerXFixed>>16) + 12, playerYFixed>>16, 1<<20, 0, 24);
						// From weapon level 4, the two rear shots also spread up and down with
						// vertical speeds of plus and minus 1<<17.
						GameState.particles.spawn(GameState.shotSide, playerXFixed>>16, playerYFixed>>16, -(1<<19), 1<<17, 20);
						GameState.particles.spawn(GameState.shotSide, playerXFixed>>16, playerYFixed>>16, -(1<<19), -1<<17, 20);
						break;
					case 5:
						GameState.particles.spawn(GameState.shotLarge, (playerXFixed>>16) + 12, playerYFixed>>16, 1<<20, 0, 24);
						GameState.particles.spawn(GameState.shotSide, playerXFixed>>16, playerYFixed>>16, -(1<<19), 1<<17, 20);
						GameState.particles.spawn(GameState.shotSide, playerXFixed>>16, playerYFixed>>16, -(1<<19), -1<<17, 20);
						break;
					}
					fireCooldown = fireCooldownMax;
				}
				if (fireCooldown > 0) fireCooldown--;
				// Ship animation: 2 while moving down, 1 while moving up, back to 0 when neither
				// key is held.
				if (!GameState.keyUp && !GameState.keyDown) GameState.shipSprite.setAnimation(0);
			} else {
				// Dead: the ship falls, speeding up by 1<<14 each frame, while explosions of three
				// sizes appear at random offsets of up to 10 pixels around it. Other results of
				// random(4) spawn nothing that frame.
				velY += 1<<14;
				switch (GameState.random(4)) {
				case 1:
					GameState.particles.spawn(GameState.explosionLarge, (playerXFixed>>16) + (10-GameState.random(20)), (playerYFixed>>16) + (10-GameState.random(20)), 0, 0, 24);
					break;
				case 2:
					GameState.particles.spawn(GameState.explosionMedium, (playerXFixed>>16) + (10-GameState.random(20)), (playerYFixed>>16) + (10-GameState.random(20)), 0, 0, 16);
					break;
				case 3:
					GameState.particles.spawn(GameState.explosionSmall, (playerXFixed>>16) + (10-GameState.random(20)), (playerYFixed>>16) + (10-GameState.random(20)), 0, 0, 12);
					break;
				}
				// A life is spent once the ship's y passes twice the screen width in pixels. With
				// lives left, the ship returns at x 40 and y half the screen width, at rest with
				// full health and 64 frames of flashTimer; otherwise the level is cancelled.
				if ((playerYFixed>>16) > GameState.screenWidth<<1) {
					livesLeft--;
					if (livesLeft > 0) {
						// Continuing
						playerXFixed = 40<<16;
						playerYFixed = GameState.screenWidth<<15;
						velX = 0;
						velY = 0;
						healthPoints = maxHealth;
						flashTimer = 64;
					} else {
						levelDone = true;
						GameState.screen.cancelLevel();
					}
				}
			}
			
			// Outside boss mode, x is clamped between 16 pixels (1<<20 in 16.16) and screenWidth -
			// 16, and the speed is zeroed at either wall.
			playerXFixed += velX; playerYFixed += velY;
			if (!bossMode) {
				if (playerXFixed < 1<<20) { playerXFixed = 1<<20; velX = 0; }
				if (playerXFixed > (GameState.screenWidth-16)<<16) { playerXFixed = (GameState.screenWidth-16)<<16; velX = 0; }
			} else {
				velX += 1<<15;
				if ((playerXFixed>>16) > GameState.screenWidth + 100) {
					levelDone = true;
					GameState.screen.finishLevel();
				}
			}
			// Vertical limits of 20 to screenHeight - 16 apply only while alive, so a dead ship
			// can fall below the screen and reach the life check above.
			if (healthPoints > 0) {
				if (playerYFixed > (GameState.screenHeight-16)<<16) { playerYFixed = (GameState.screenHeight-16)<<16; velY = 0; }
				if (playerYFixed < 20<<16) { playerYFixed = 20<<16; velY = 0; }
			}
			// When shots are wanted, a random draw over 95 launches an upward shot particle from
			// 10 pixels below the screen at a random x.
			if (wantShot && GameState.random(100) > 95) GameState.particles.spawnTimed(shotSprite, GameState.random(GameState.screenWidth), (GameState.screenHeight+10), 0, -(6<<16), 40, 42);
			GameState.particles.update();
			
			break;
			
		case 3: // Level selection screen
			// With cheatsEnabled, the counter is incremented before the test, so the tenth skip
			// press sets skipRequested and switches GameScreen.state to 2.
			if (GameState.keySkip) {
				GameState.keySkip = false;
				if (GameState.cheatsEnabled && ++selectHoldCount > 9) { GameState.skipRequested = true; selectHoldCount = 0; GameScreen.state = 2; return; }
			}
			// With cheatsEnabled, the tenth unlock press changes every 0 in progressTable to 1 and
			// keeps the values 2 to 4.
			if (GameState.keyUnlock) {
				GameState.keyUnlock = false;
				if (GameState.cheatsEnabled && ++confirmHoldCount > 9) {
					// Unlock every level
					int m, o;
					m = 0; while (m < spawnTable.length) {
						o = 0; while (o < spawnTable[level].length) {
							if (progressTable[m][o] == 0) progressTable[m][o] = 1;
							o++;
						}
						m++;
					}
					confirmHoldCount = 0;
					// Clearing lastRow forces paint to redraw the grid with the new locks.
					lastRow = -1;
					return;
				}
			}
			
			// The cursor moves one cell per press and is clamped to the table bounds, not wrapped.
			// The key flag is cleared, so holding a key does not repeat the move.
			if (GameState.keyLeft) {
				// Go left
				if (--cursorCol < 0) cursorCol = 0;
				GameState.keyLeft = false;
			} else if (GameState.keyRight) {
				// Go right
				if (++cursorCol >= spawnTable[cursorRow].length) cursorCol = spawnTable[cursorRow].length-1;
				GameState.keyRight = false;
			}
			if (GameState.keyUp) {
				// Go up
				if (--cursorRow < 0) cursorRow = 0;
				GameState.keyUp = false;
			} else if (GameState.keyDown) {
				// Go down
				if (++cursorRow >= spawnTable.length) cursorRow = spawnTable.length-1;
				GameState.keyDown = false;
			}
			
			// softKeysSwapped exchanges the roles of the two soft keys. Fire acts like the right
			// soft key in both layouts: it leaves the screen when swapped and selects when not.
			if (GameState.softKeysSwapped) {
				if (GameState.keyLeftSoft) {
					// Select current level
					GameState.keyLeftSoft = false;
					// A locked cell (0) ignores selection. Selecting stores the row as level and
					// the column as stage and calls startMusic; the state itself is not changed
					// here.
					if (progressTable[cursorRow][cursorCol] != 0) {
						level = cursorRow; stage = cursorCol;
						GameState.screen.startMusic();
					}
				} else if (GameState.keyRightSoft || GameState.keyFire) {
					// Leave the selection screen
					GameState.keyRightSoft = GameState.keyFire = false;
					// Leaving resets the menu selection and sets menuState and GameScreen.state to
					// 2.
					GameState.screen.selection = 0;
					GameState.screen.menuState = 2;
					GameScreen.state = 2;
				}
				
			} else {
				if (GameState.keyLeftSoft) {
					// Leave the selection screen
					GameState.keyLeftSoft = false;
					GameState.screen.selection = 0;
					GameState.screen.menuState = 2;
					GameScreen.state = 2;
				} else if (GameState.keyRightSoft || GameState.keyFire) {
					// Select current level
					GameState.keyRightSoft = GameState.keyFire = false;
					if (progressTable[cursorRow][cursorCol] != 0) {
						level = cursorRow; stage = cursorCol;
						GameState.screen.startMusic();
					}
				}
				
			}
			break;
			
		case 4:
			// Every frame adds two sparks at random points drifting in random directions, plus one
			// that starts 32 pixels below the screen and moves upward.
			GameState.particles.spawn(GameState.sparkType, GameState.random(GameState.screenWidth), GameState.random(GameState.screenHeight), (GameState.random(8)-4)<<16, (GameState.random(8)-4)<<16, 16);
			GameState.particles.spawn(GameState.sparkType, GameState.random(GameState.screenWidth), GameState.random(GameState.screenHeight), (GameState.random(8)-4)<<16, (GameState.random(8)-4)<<16, 16);
			GameState.particles.spawn(GameState.sparkType, GameState.random(GameState.screenWidth), (GameState.screenHeight+32), (GameState.random(4)-2)<<16, (-16+GameState.random(8))<<16, 32);
			GameState.particles.update();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Selection cursor. cursorRow also chooses the shooter backdrop in setMode.
	 */
	int cursorCol = 0;
	int cursorRow = 0;
	/**
	 * Counts 0 to 10 on each redraw of the selection grid; values under 5 show the prompt for the
	 * stored cell.
	 */
	private int blinkTimer;
	/**
	 * HUD panel raise in pixels, 0 to 19, stepped by one per platform paint.
	 */
	int bobOffset;
	/**
	 * HUD geometry read from SpriteTables at construction. The screen height must be known before
	 * this object is created, because these initializers use it.
	 */
	private int barX = SpriteTables.frameBytes[2][0];
	private int barY = GameState.screenHeight - SpriteTables.frameBytes[2][1];
	private int barHeight = 7;
	private int textY = GameState.screenHeight - 48;
	private int iconHeight = 7;
	private int colorFull = 0xFF0000;
	private int colorEmpty = 0xAA2222;
	private int barColor = 0x3322BB;
	// Positions are 16.16 fixed point
	int playerXFixed;
	int playerYFixed;
	/**
	 * Shooter lives. In paint, 4 shows all three icons, and each lower value blacks one out from
	 * the left.
	 */
	int livesLeft = 4;
	int maxHealth = 100;
	/**
	 * Shooter health. It can go below zero, and update treats any value of 0 or less as dead.
	 */
	int healthPoints;
	long startMillis;
	/**
	 * Frames of invulnerability after a respawn. paint refills health while it runs and skips the
	 * ship on odd counts.
	 */
	int flashTimer = 0;
	int stripeOffset = 0;
	boolean bossMode = false;
	boolean levelDone;
	long lastFrameMillis, frameDelta;
	int killCountLevel;
	int phase;
	/**
	 * Weapon level 0 to 5, raised by collecting the power-up. It also enables one orb above 1 and
	 * a second orb above 4.
	 */
	int stageIndex = 0;
	/**
	 * Horizontal scroll of the background image, wrapped at the image width.
	 */
	int scrollOffset;
	/**
	 * Power-up position in whole pixels.
	 */
	int bannerX = 0, bannerY = 0;
	int orbitX = 0, orbitY = 0;
	/**
	 * Orb angle in steps of a 1024-step cycle, advanced by orbitSpeed each painted frame.
	 */
	int orbitSpeed = 16, orbitAngle = 0;
	int orbitOpposite = 512;
	/**
	 * Last phase that started a power-up, and the score base compared against it.
	 */
	int lastPhase = 0, lastPhaseTick = 0;
	/**
	 * Press counters for the two cheat keys on the selection screen.
	 */
	int selectHoldCount, confirmHoldCount;
	int laneY[]; // Spawn height per enemy
	int enemyX[]; // X-coordinate per enemy
	int[] enemyType; // Enemy type
	/**
	 * rowHeight is one ninth of the screen height; fireCooldown counts down to the next main
	 * volley, and fireCooldownMax is the value it restarts from.
	 */
	int rowHeight, fireCooldown, fireCooldownMax;
	static int shotSprite = -1;
	boolean enemyDead[]; // Current deadness state per enemy
	int deadCount;
	/**
	 * Star field with 16 entries of [speed, x, y]. setMode seeds all 16; paint moves and draws the
	 * first 8.
	 */
	int[][] bugs;
	int starIndex;
	int itemIndex;
	/**
	 * One table per flyer wave, with a row per flyer: [0] vertical offset from the lane, [1] x,
	 * both 16.16; [2] speed subtracted from x; [3] vertical speed; [4] nonzero while alive.
	 */
	int[][] flyerStateA, flyerStateB, flyerStateC;
	/**
	 * Random top y of each wave, also added to wave A and B start x.
	 */
	int flyerLaneA, flyerLaneB, flyerLaneC; // Lane A, B, C
	/**
	 * True while a wave has at least one live member. A new wave of that kind can start only after
	 * this falls to false.
	 */
	boolean flyerActiveA = false, flyerActiveB = false, flyerActiveC = false;
	/**
	 * Per-frame requests from update's phase tables; paint uses them to start waves, revive
	 * enemies and pick the backdrop.
	 */
	boolean wantResetEnemies = false, wantFlyerA = false, wantFlyerB = false, wantFlyerC = false, wantShot = false, wantBackground = true, wantStars = false;
	boolean bannerActive = false;
	int velX, velY; // X- and Y-velocity
	/**
	 * Frames left for the start-of-level blinking message.
	 */
	public int messageTimer;
	public int blinkCounter;
	
	public boolean blinkOn;
	boolean menuOpen;
	
	/**
	 * Overview geometry: menuScale is pixels per cell, mapSize is the side of the square, mapX and
	 * mapY are its top left corner, and mapCell is the number of cells across.
	 */
	int menuScale, mapSize, mapX, mapY, mapCell;
	/**
	 * Scale used for the last overview draw; -1 forces the next draw.
	 */
	static int lastMenuScale = -1;
	int mapCx /*X in tile coordinates*/, mapCy /*Y in tile coordinates*/;
	
	/**
	 * Builds the overview square of side screenWidth - 64, centered horizontally with 32 pixels
	 * kept free below it. For example, a 176x208 screen gives side 112 at x 32 and y ((208 - 112)
	 * - 32) / 2 = 32.
	 */
	public GameCanvas2() {
		menuScale = 2;
		mapSize = GameState.screenWidth - 64;
		mapX = (GameState.screenWidth-mapSize)>>1;
		mapY = ((GameState.screenHeight-mapSize)-32)>>1;
		mapCell = mapSize / menuScale;
		
		// The eight enemy lanes sit at 1/9 to 8/9 of the height, e.g. 208 / 9 = 23 gives 23, 46
		// and so on up to 184.
		rowHeight = GameState.screenHeight/9;
		
		laneY = new int[8];
		laneY[0] = rowHeight*1;
		laneY[1] = rowHeight*2;
		laneY[2] = rowHeight*3;
		laneY[3] = rowHeight*4;
		laneY[4] = rowHeight*5;
		laneY[5] = rowHeight*6;
		laneY[6] = rowHeight*7;
		laneY[7] = rowHeight*8;
		
		enemyX = new int[8];
		enemyType = new int[8];
		velY = velX = 0;
		enemyDead = new boolean[8];
		fireCooldown = 0;
		// With a maximum of 6, one main volley is fired every 6 frames while fire is held.
		fireCooldownMax = 6;
		
		flyerStateA = new int[8][8];
		flyerStateB = new int[8][8];
		flyerStateC = new int[8][8];
		
		bugs = new int[16][3];
	}
	
	/**
	 * Draws the current screen. In the shooter it also moves the backdrop, orbs, flyer waves, lane
	 * enemies and power-up, and applies their damage and score.
	 */
	public final void paint(Graphics g) {
		// Life icon layout from SpriteTables row 3: [0] x, [3] width, [2] height, [1] distance up
		// from the bottom.
		byte lifeX = SpriteTables.frameBytes[3][0];
		byte lifeWidth = SpriteTables.frameBytes[3][3];
		byte lifeHeight = SpriteTables.frameBytes[3][2];
		
		switch (state) {
		case 0: // Platform level
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			
			// Render map overview
			if (menuOpen && !menuDirty) {
				if (lastMenuScale != menuScale) {
					g.setColor(50, 50, 50);
					// Zoom slider: a box 30 pixels tall with a 4-pixel knob placed 24 - menuScale
					// below its top, so the largest zoom puts the knob at the top.
					g.fillRect(mapX-16, mapY, 8, 30);
					g.setColor(150, 150, 150);
					g.fillRect(mapX-16, mapY, 8, 30);
					g.setColor(200, 200, 200);
					g.fillRect(mapX-15, mapY+1+(24-menuScale), 6, 4);
					// Converts the player position to map cells: multiplying by 2048 and shifting
					// right by 16 divides by 32, e.g. x 640 gives cell 20.
					mapCx = (GameState.actors[0].x * (64<<5)) >> 16;
					mapCy = (GameState.actors[0].y * (64<<5)) >> 16;
					g.setClip(mapX, mapY, mapSize+1, mapSize+1);
					g.setColor(0, 0, 0);
					g.fillRect(mapX, mapY, mapSize, mapSize);
					int rx = 0, ry = 0;
					// Walks a window from the player's cell minus mapCell/2 to plus mapCell/2 + 1
					// on each axis; rx and ry count the drawn columns and rows. Cells at index 0
					// or below, or at 128 across or 64 down and beyond, are skipped but still
					// advance rx so the grid stays aligned.
					for (int r = mapCy-(mapCell>>1); r < mapCy+(mapCell>>1)+2; ++r) {
						for (int k = mapCx-(mapCell>>1); k < mapCx+(mapCell>>1)+2; ++k) {
							if (k <= 0 || r <= 0 || k >= 128 || r >= 64) { rx++; continue; }
							
							// The player cell is red with a yellow inner outline and visited cells
							// are bright green. On easy and normal, unvisited solid tiles are dark
							// green; on hard they stay black.
							if (k == mapCx && r == mapCy) {
								g.setColor(255, 0, 0);
								g.fillRect(mapX+rx*menuScale, mapY+ry*menuScale, menuScale, menuScale);
								g.setColor(255, 255, 0);
								g.drawRect(mapX+rx*menuScale+2, mapY+ry*menuScale+2, menuScale-4, menuScale-4);
							} else if (GameState.visitedTiles[k][r]) {
								g.setColor(0, 255, 0);
								g.fillRect(mapX+rx*menuScale, mapY+ry*menuScale, menuScale, menuScale);
							} else if (difficulty != 2 && GameState.tileMap.solidTiles[GameState.levelTiles[k][r]]) {
								g.setColor(40, 90, 0);
								g.fillRect(mapX+rx*menuScale, mapY+ry*menuScale, menuScale, menuScale);
							}
							
							rx += 1;
						}
						rx = 0;
						ry += 1;
					}
					g.setColor(100, 100, 255);
					g.drawRect(mapX, mapY, mapSize, mapSize);
					
					lastMenuScale = menuScale;
				}
				
				break;
			}
			
			if (menuDirty) menuDirty = false;
			
			// First, paint the map
			GameState.tileMap.paint(g, GameState.cameraX, GameState.cameraY, false);

			// The clip is restored to the full screen before each actor and each later layer, so a
			// clip left by one drawer does not cut off the next.
			for (int r = 0; r < GameState.actors.length; ++r) {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				GameState.actors[r].paint(g);
			}
			
			for (int r = 0; r < GameState.effectActors.length; ++r) {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				GameState.effectActors[r].paint(g);
			}

			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			// Particle effects
			GameState.particles.paint(g);
			
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			// The HUD panel is anchored top-right at the HUD image's width and raised by
			// bobOffset. With facingRight, bobOffset climbs one pixel per frame toward 19;
			// otherwise it falls toward 0.
			int width = GameState.hudImage.getWidth();
			
			// Slide the panel in or out
			if (facingRight) {
				if (++bobOffset > 19) bobOffset--;
				g.drawImage(GameState.hudPanelImage, width, GameState.screenHeight-GameState.hudImage.getHeight()-bobOffset, 24);
			} else {
				if (--bobOffset < 0) bobOffset++;
				g.drawImage(GameState.hudPanelImage, width, GameState.screenHeight-GameState.hudImage.getHeight()-bobOffset, 24);
			}
			
			g.setColor(barColor);
			// The power bar grows leftward from 30 pixels left of the HUD image's width and is
			// Sprite2.powerBar pixels wide.
			g.fillRect(width-30-Sprite2.powerBar, textY+15-bobOffset, Sprite2.powerBar, iconHeight);

			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

			// Render interface
			g.drawImage(GameState.hudImage, 0, GameState.screenHeight, 36); // Anchor 'bottom left'
			
			// Time uses 3 digits and score 7; their positions come from SpriteTables rows 0 and 1,
			// with y measured up from the bottom.
			GameState.drawNumber(g, SpriteTables.frameBytes[0][0], GameState.screenHeight - SpriteTables.frameBytes[0][1], 3, SpriteTables.frameBytes[0][2], timeLeft);
			// Render score
			GameState.drawNumber(g, SpriteTables.frameBytes[1][0], GameState.screenHeight - SpriteTables.frameBytes[1][1], 7, SpriteTables.frameBytes[1][2], score);

			// Render player health
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(colorFull);
			// The red part is health minus frameBytes[2][2], floored at 0. healthShown trails it:
			// after a loss, a darker strip from fill to healthShown shrinks one pixel per frame,
			// while a gain jumps at once. For example, fill 40 and healthShown 50 draw 9 darker
			// pixels next frame, then 8.
			int fill = GameState.player.health-SpriteTables.frameBytes[2][2]; if (fill < 0) fill = 0;
			g.fillRect(barX, barY, fill, barHeight);

			if (healthShown > fill) {
				if (--healthShown < 0) healthShown = 0;

				g.setColor(colorEmpty);
				g.fillRect(barX+fill, barY, healthShown-fill, barHeight);
			} else if (healthShown < fill) healthShown = fill;
			
			// Lifestocks
			if (Sprite2.lives < 3) { g.setColor(0, 0, 0); g.fillRect(lifeX + lifeWidth*2 + 2, GameState.screenHeight - SpriteTables.frameBytes[3][1], lifeWidth, lifeHeight); }
			// Life icons sit at lifeX plus i times (lifeWidth + 1), and missing lives are covered
			// in black from the third icon down, so one life covers icons two and three.
			if (Sprite2.lives < 2) { g.setColor(0, 0, 0); g.fillRect(lifeX + lifeWidth + 1, GameState.screenHeight - SpriteTables.frameBytes[3][1], lifeWidth, lifeHeight); }
			if (Sprite2.lives < 1) { g.setColor(0, 0, 0); g.fillRect(lifeX, GameState.screenHeight - SpriteTables.frameBytes[3][1], lifeWidth, lifeHeight); }

			// A black box covers the unearned part of a 21-pixel energy gauge at x 78, e.g. energy
			// 1 covers 14 pixels starting at 85.
			g.setColor(0, 0, 0); g.fillRect(78+energy*7, GameState.screenHeight-7, 21-energy*7, 7);
			
			// The texts blink while messageTimer runs down: blinkOn flips every 11 frames.
			if (messageTimer > 0) {
				messageTimer--;
				if (++blinkCounter > 10) {
					blinkCounter = 0;
					blinkOn = !blinkOn;
				}
				if (blinkOn) {
					GameState.screen.drawShadowedText(g, infoText, 2, GameState.screenHeight-2, 36, 0, 0xFFFFFF);
					GameState.screen.drawShadowedText(g, timeText, GameState.screenWidth-2, GameState.screenHeight-2, 40, 0, 0xFFFFFF);
				}
			}
			break;
			
		case 3: // Level selection screen
			// Redraws only when the cursor moved; lastCol and lastRow hold the last drawn cell.
			if (lastCol == cursorCol && lastRow == cursorRow) break;
			
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(0); g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			
			// Levelmap
			switch (cursorRow) {
			case 0:
				g.drawImage(GameState.background0, 0, 0, 20);
				g.drawImage(GameState.background0, 64, 0, 20);
				g.drawImage(GameState.background0, 128, 0, 20);
				g.drawImage(GameState.background0, 192, 0, 20);
				break;
				
			case 1:
				g.drawImage(GameState.background1, 0, 0, 20);
				g.drawImage(GameState.background1, 64, 0, 20);
				g.drawImage(GameState.background1, 128, 0, 20);
				g.drawImage(GameState.background1, 192, 0, 20);
				break;
				
			case 2:
				g.drawImage(GameState.background2, 0, 0, 20);
				g.drawImage(GameState.background2, 64, 0, 20);
				g.drawImage(GameState.background2, 128, 0, 20);
				g.drawImage(GameState.background2, 192, 0, 20);
				break;
			}
			
			// Centers five columns of width frameInts[1][0]; e.g. a 176-pixel screen with 30-pixel
			// cells gives left = (176 - 150) / 2 = 13.
			int left = (GameState.screenWidth - SpriteTables.frameInts[1][0]*5) / 2;
			for (int r = 0; r < spawnTable.length; ++r) {
				for (int k = 0; k < spawnTable[level].length; ++k) {
					// 0 draws a lock icon and 2 to 4 fill a square in their own color; 1 draws no
					// square.
					switch (progressTable[r][k]) {
					case 0:
						GameState.lockIcon.setFrame(2);
						GameState.lockIcon.draw(g, k * SpriteTables.frameInts[1][0] + left + SpriteTables.frameInts[3][0], GameState.screenHeight - SpriteTables.frameInts[0][1] + SpriteTables.frameInts[1][1] * r + SpriteTables.frameInts[3][1]);
						break;
						
					case 2:
						g.setColor(0xCB7D43); g.fillRect(k * SpriteTables.frameInts[1][0] + left, GameState.screenHeight - SpriteTables.frameInts[0][1] + SpriteTables.frameInts[1][1] * r - 1, SpriteTables.frameInts[2][1], SpriteTables.frameInts[2][1]);
						break;
						
					case 3:
						g.setColor(0xDEEDF0); g.fillRect(k * SpriteTables.frameInts[1][0] + left, GameState.screenHeight - SpriteTables.frameInts[0][1] + SpriteTables.frameInts[1][1] * r - 1, SpriteTables.frameInts[2][1], SpriteTables.frameInts[2][1]);
						break;
						
					case 4:
						g.setColor(0xF6E800); g.fillRect(k * SpriteTables.frameInts[1][0] + left, GameState.screenHeight - SpriteTables.frameInts[0][1] + SpriteTables.frameInts[1][1] * r - 1, SpriteTables.frameInts[2][1], SpriteTables.frameInts[2][1]);
						break;
					}

					// Currently selected scene marked
					if (r == cursorRow && k == cursorCol) { g.setColor(0xFFFFFF); g.drawRect(k * SpriteTables.frameInts[1][0] + left, GameState.screenHeight - SpriteTables.frameInts[0][1] + SpriteTables.frameInts[1][1] * r - 1, SpriteTables.frameInts[2][2], SpriteTables.frameInts[2][2]); g.drawRect(k * SpriteTables.frameInts[1][0] + left - 1, GameState.screenHeight - SpriteTables.frameInts[0][1] + SpriteTables.frameInts[1][1] * r - 2, SpriteTables.frameInts[2][3], SpriteTables.frameInts[2][3]); }
					
					// Unlocked cells also show the difficulty icon, using spawnTable as its frame.
					if (progressTable[r][k] != 0) {
						GameState.difficultyIcons.setFrame(spawnTable[r][k]);
						GameState.difficultyIcons.draw(g, (k * SpriteTables.frameInts[1][0] + left + 1), (GameState.screenHeight - SpriteTables.frameInts[0][1] + SpriteTables.frameInts[1][1] * r));
					}
				} // End of rectangle draw loop
			}
			g.setFont(TextResources.menuFont);
			// Soft key labels appear only for a selectable cell, and their sides follow
			// softKeysSwapped in the same way as the key handling in update.
			if (progressTable[cursorRow][cursorCol] != 0) {
				if (GameState.softKeysSwapped) {
					GameState.screen.drawShadowedText(g, TextResources.softKeyLabels[1], GameState.screenWidth-2, GameState.screenHeight-2, 40, 0, 0xFFFFFF);
					GameState.screen.drawShadowedText(g, TextResources.softKeyLabels[0], 2, GameState.screenHeight-2, 36, 0, 0xFFFFFF);
				} else {
					GameState.screen.drawShadowedText(g, TextResources.softKeyLabels[1], 2, GameState.screenHeight-2, 36, 0, 0xFFFFFF);
					GameState.screen.drawShadowedText(g, TextResources.softKeyLabels[0], GameState.screenWidth-2, GameState.screenHeight-2, 40, 0, 0xFFFFFF);
				}
			}
			
			// The cell held in selRow and selCol blinks promptText with its score, while other
			// cells show goalText. The blink advances only when this screen redraws, because the
			// early exit above skips frames with an unchanged cursor.
			if (cursorRow == selRow && cursorCol == selCol) {
				if (++blinkTimer > 10) blinkTimer = 0;
				
				if (blinkTimer < 5) {
					GameState.screen.drawShadowedText(g, promptText, 2, 2, 20, 0, 0x44FF00);
					GameState.screen.drawShadowedText(g, "" + scoreTable[cursorRow][cursorCol], 2, 18, 20, 0, 0x44FF00);
				}
			} else { GameState.screen.drawShadowedText(g, goalText, 2, 2, 20, 0, 0x44FF00); GameState.screen.drawShadowedText(g, "" + scoreTable[cursorRow][cursorCol], 2, 18, 20, 0, 0x44FF00); }
			
			// The middle columns 1 to 3 also show the timeTable count out of 3 with an icon.
			if (cursorCol != 0 && cursorCol != 4) {
				GameState.counterIcon.draw(g, GameState.screenWidth-2-8, 19);
				GameState.screen.drawShadowedText(g, timeTable[cursorRow][cursorCol] + "/3", GameState.screenWidth-2, 18, 24, 0, 0x44FF00);
			}
			
			int statusY = SpriteTables.frameInts[0][1]-40;
			int titleY = SpriteTables.frameInts[0][2];
			// Current level characteristic
			switch (cursorRow) {
			case 0: GameState.screen.drawShadowedText(g, winText, GameState.screenWidth>>1, titleY, 17, 0, 0x44FF00); break;
			case 1: GameState.screen.drawShadowedText(g, statusText, GameState.screenWidth>>1, titleY, 17, 0, 0x44FF00); break;
			case 2: GameState.screen.drawShadowedText(g, hintTwo, GameState.screenWidth>>1, titleY, 17, 0, 0x44FF00); break;
			}
			// Level status
			switch (spawnTable[cursorRow][cursorCol]) {
			case 0: GameState.screen.drawShadowedText(g, tipText, GameState.screenWidth>>1, statusY, 17, 0, 0x44FF00); break;
			case 1: GameState.screen.drawShadowedText(g, resultText, GameState.screenWidth>>1, statusY, 17, 0, 0x44FF00); break;
			case 2: GameState.screen.drawShadowedText(g, creditText, GameState.screenWidth>>1, statusY, 17, 0, 0x44FF00); break;
			}
			
			// Records the drawn cell so the next frames skip redrawing until the cursor moves.
			lastCol = cursorCol; lastRow = cursorRow;
			
			break;
			
		case 4:
			g.setColor(0); g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			
			// Fixed backdrop for state 4, with the particles from update painted on top.
			g.drawImage(GameState.background0, 0, 0, 20);
			g.drawImage(GameState.background0, 64, 0, 20);
			g.drawImage(GameState.background0, 128, 0, 20);
			g.drawImage(GameState.background0, 192, 0, 20);
			
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			GameState.particles.paint(g);
			break;
			
		case 1: case 2: // Shooter stage
			// The background image is repeated every 64 pixels across bgTilesX columns and
			// scrolled one pixel left per frame, wrapping at the image width.
			if (wantBackground) {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight); g.setColor(0); g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				for (int k = 0; k < TileScroller.bgTilesX; ++k) g.drawImage(GameState.background, (k<<6)-scrollOffset, 0, 20);
				if (++scrollOffset >= GameState.background.getWidth()) scrollOffset = 0;
			}
			
			// Star backdrop: each of the first 8 stars moves left by its speed. One that passes x
			// -8 is reseeded with a new speed at 20 plus random(50) pixels past the right edge, at
			// a random height.
			if (wantStars) {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(0); g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				if (--stripeOffset <= -64) stripeOffset = 0;
				
				GameState.starSprite.setFrame(5);
				starIndex = 0; while (starIndex < 8) {
					bugs[starIndex][1] -= bugs[starIndex][0];
					GameState.starSprite.draw(g, bugs[starIndex][1], bugs[starIndex][2]);
					if (bugs[starIndex][1] < -8) {
						bugs[starIndex][0] = GameState.random(4) + 2;
						bugs[starIndex][1] = GameState.screenWidth + GameState.random(50) + 20;
						bugs[starIndex][2] = GameState.random(GameState.screenHeight);
					}
					starIndex += 1;
				}
			}
			
			// Invulnerable and blinking after losing a life
			if (flashTimer > 0) {
				flashTimer--;
				healthPoints = maxHealth;
			}
			
			if ((flashTimer & 1) == 0) {
				GameState.shipSprite.animate();
				GameState.shipSprite.draw(g, playerXFixed>>16, playerYFixed>>16);
			}
			
			// From weapon level 2, an orb circles the ship at offsets (sin - cos, cos + sin) of
			// the angle, shifted left by 5 into 16.16 units. The angle advances orbitSpeed per
			// frame and wraps at 1024.
			if (stageIndex > 1) {
				// Orb circling the player
				orbitX = (GameState.sinTable[orbitAngle]-GameState.cosTable[orbitAngle])<<5;
				orbitY = (GameState.cosTable[orbitAngle]+GameState.sinTable[orbitAngle])<<5;
				orbitAngle += orbitSpeed; if (orbitAngle > 1023) orbitAngle -= 1024;
				
				g.drawImage(GameState.orbImage, (playerXFixed+orbitX)>>16, (playerYFixed+orbitY)>>16, 3);
				
				// The orbs fire two diagonal shots whenever paint sees fire held with fireCooldown
				// at 0. update has already run this frame, so this happens on a different frame
				// from the main volley.
				if (GameState.keyFire && fireCooldown == 0) {
					GameState.particles.spawn(GameState.shotSide, (playerXFixed+orbitX)>>16, (playerYFixed+orbitY)>>16, 10<<16, 1<<17, 24);
					GameState.particles.spawn(GameState.shotSide, (playerXFixed+orbitX)>>16, (playerYFixed+orbitY)>>16, 10<<16, -(1<<17), 24);
				}
			}
			
			if (stageIndex > 4) {
				// Second orb on the opposite side
				orbitOpposite = orbitAngle + 512; if (orbitOpposite > 1023) orbitOpposite -= 1024;
				orbitX = (GameState.sinTable[orbitOpposite]-GameState.cosTable[orbitOpposite])<<5;
				orbitY = (GameState.cosTable[orbitOpposite]+GameState.sinTable[orbitOpposite])<<5;
				
				g.drawImage(GameState.orbImage, (playerXFixed+orbitX)>>16, (playerYFixed+orbitY)>>16, 3);
				
				if (GameState.keyFire && fireCooldown == 0) {
					GameState.particles.spawn(GameState.shotSide, (playerXFixed+orbitX)>>16, (playerYFixed+orbitY)>>16, 10<<16, 1<<17, 24);
					GameState.particles.spawn(GameState.shotSide, (playerXFixed+orbitX)>>16, (playerYFixed+orbitY)>>16, 10<<16, -(1<<17), 24);
				}
			}
			
			// Wave A starts only when no member is alive and wantFlyerA is set. Six flyers line up
			// 32 pixels apart beyond the right edge, with flyerLaneA added to their start x, and
			// 16 pixels apart in vertical offset.
			if (!flyerActiveA) {
				if (wantFlyerA) { // Set first position
					flyerLaneA = GameState.random(GameState.screenHeight - 30);
					itemIndex = 0; while (itemIndex < 6) {
						flyerStateA[itemIndex][0] = itemIndex << 20;
						flyerStateA[itemIndex][1] = (GameState.screenWidth+flyerLaneA+(itemIndex<<5))<<16;
						flyerStateA[itemIndex][2] = 1<<17; // Horizontal speed
						flyerStateA[itemIndex][3] = 1<<17; // Vertical speed
						flyerStateA[itemIndex][4] = 255; // Alive or not
						flyerActiveA = true;
						++itemIndex;
					}
				}
			} else {
				// flyerActiveA is cleared, then set again if any member is still alive, so the
				// wave ends once all six are gone.
				flyerActiveA = false;
				itemIndex = 0; while (itemIndex < 6) {
					flyerStateA[itemIndex][1] -= flyerStateA[itemIndex][2];
					flyerStateA[itemIndex][0] += flyerStateA[itemIndex][3];
					// Vertical speed is pulled back toward the lane by 1<<14 per frame, so each
					// flyer swings up and down around its lane line.
					if (flyerStateA[itemIndex][0] < 0) flyerStateA[itemIndex][3] += (1<<14); else flyerStateA[itemIndex][3] -= 1<<14;
					// Passing 32 pixels beyond the left edge removes a flyer without score.
					if (flyerStateA[itemIndex][1] < -(32<<16)) flyerStateA[itemIndex][4] = 0;
					if (!flyerActiveA && flyerStateA[itemIndex][4] > 0) flyerActiveA = true;
					
					if (flyerStateA[itemIndex][4] > 0) {
						// Touching the ship within 16 pixels on each axis costs 1 health and
						// removes the flyer. A player-shot hit found by hitTest removes it for 127
						// points.
						if ((playerXFixed>>16) > (flyerStateA[itemIndex][1]>>16)-16 && (playerXFixed>>16) < (flyerStateA[itemIndex][1]>>16)+16 && (playerYFixed>>16) < (flyerStateA[itemIndex][0]>>16)+flyerLaneA+16 && (playerYFixed>>16) > (flyerStateA[itemIndex][0]>>16)+flyerLaneA-16) {
							GameState.particles.spawn(GameState.explosionSmall, flyerStateA[itemIndex][1]>>16, (flyerStateA[itemIndex][0]>>16)+flyerLaneA, 0, 0, 12);
							healthPoints--;
							flyerStateA[itemIndex][4] = 0;
						}
						if (GameState.particles.hitTest(flyerStateA[itemIndex][1], flyerStateA[itemIndex][0]+(flyerLaneA<<16), 24<<16, 16<<16, 42) != 0) {
							GameState.particles.spawn(GameState.explosionMedium, flyerStateA[itemIndex][1]>>16, (flyerStateA[itemIndex][0]>>16)+flyerLaneA, 0, 0, 16);
							flyerStateA[itemIndex][4] = 0;
							score+= 127;
						}
						
						GameState.flyerSpriteA.draw(g, flyerStateA[itemIndex][1]>>16, (flyerStateA[itemIndex][0]>>16)+flyerLaneA);
					}
					itemIndex++;
				}
			}
			// Wave B follows the same rules as wave A, with its own lane, table and sprite.
			if (!flyerActiveB) {
				if (wantFlyerB) { // Set first position
					flyerLaneB = GameState.random(GameState.screenHeight - 30);
					itemIndex = 0; while (itemIndex < 6) {
						flyerStateB[itemIndex][0] = itemIndex << 20;
						flyerStateB[itemIndex][1] = (GameState.screenWidth+flyerLaneB+(itemIndex<<5))<<16;
						flyerStateB[itemIndex][2] = 1<<17; // Horizontal speed
						flyerStateB[itemIndex][3] = 1<<17; // Vertical speed
						flyerStateB[itemIndex][4] = 255; // Alive or not
						flyerActiveB = true;
						++itemIndex;
					}
				}
			} else {
				flyerActiveB = false;
				itemIndex = 0; while (itemIndex < 6) {
					flyerStateB[itemIndex][1] -= flyerStateB[itemIndex][2];
					flyerStateB[itemIndex][0] += flyerStateB[itemIndex][3];
					if (flyerStateB[itemIndex][0] < 0) flyerStateB[itemIndex][3] += (1<<14); else flyerStateB[itemIndex][3] -= 1<<14;
					if (flyerStateB[itemIndex][1] < -(32<<16)) flyerStateB[itemIndex][4] = 0;
					if (!flyerActiveB && flyerStateB[itemIndex][4] > 0) flyerActiveB = true;
					
					if (flyerStateB[itemIndex][4] > 0) {
						if ((playerXFixed>>16) > (flyerStateB[itemIndex][1]>>16)-16 && (playerXFixed>>16) < (flyerStateB[itemIndex][1]>>16)+16 && (playerYFixed>>16) < (flyerStateB[itemIndex][0]>>16)+flyerLaneB+16 && (playerYFixed>>16) > (flyerStateB[itemIndex][0]>>16)+flyerLaneB-16) {
							GameState.particles.spawn(GameState.explosionSmall, flyerStateB[itemIndex][1]>>16, (flyerStateB[itemIndex][0]>>16)+flyerLaneB, 0, 0, 12);
							healthPoints--;
							flyerStateB[itemIndex][4] = 0;
						}
						if (GameState.particles.hitTest(flyerStateB[itemIndex][1], flyerStateB[itemIndex][0]+(flyerLaneB<<16), 24<<16, 16<<16, 42) != 0) {
							GameState.particles.spawn(GameState.explosionMedium, flyerStateB[itemIndex][1]>>16, (flyerStateB[itemIndex][0]>>16)+flyerLaneB, 0, 0, 16);
							flyerStateB[itemIndex][4] = 0;
							score+= 127;
						}
						
						GameState.flyerSpriteB.draw(g, flyerStateB[itemIndex][1]>>16, (flyerStateB[itemIndex][0]>>16)+flyerLaneB);
					}
					itemIndex++;
				}
			}
			
			// Third wave comes in from the left
			if (!flyerActiveC) {
				// Wave C starts left of the screen at -(lane/2) - 32i and moves right, because its
				// speed is negative and gets subtracted. It is removed past screenWidth + 32 and
				// scores 217 per shot kill.
				if (wantFlyerC) { // Set first position
					flyerLaneC = GameState.random(GameState.screenHeight - 30);
					itemIndex = 0; while (itemIndex < 6) {
						flyerStateC[itemIndex][0] = itemIndex << 20;
						flyerStateC[itemIndex][1] = (-(flyerLaneC>>1)-(itemIndex<<5))<<16;
						flyerStateC[itemIndex][2] = -(1<<17); // Horizontal speed
						flyerStateC[itemIndex][3] = 1<<17; // Vertical speed
						flyerStateC[itemIndex][4] = 255; // Alive or not
						flyerActiveC = true;
						++itemIndex;
					}
				}
			} else {
				flyerActiveC = false;
				itemIndex = 0; while (itemIndex < 6) {
					flyerStateC[itemIndex][1] -= flyerStateC[itemIndex][2];
					flyerStateC[itemIndex][0] += flyerStateC[itemIndex][3];
					if (flyerStateC[itemIndex][0] < 0) flyerStateC[itemIndex][3] += (1<<14); else flyerStateC[itemIndex][3] -= 1<<14;
					if (flyerStateC[itemIndex][1] > (GameState.screenWidth+32)<<16) flyerStateC[itemIndex][4] = 0;
					if (!flyerActiveC && flyerStateC[itemIndex][4] > 0) flyerActiveC = true;
					
					if (flyerStateC[itemIndex][4] > 0) {
						if ((playerXFixed>>16) > (flyerStateC[itemIndex][1]>>16)-16 && (playerXFixed>>16) < (flyerStateC[itemIndex][1]>>16)+16 && (playerYFixed>>16) < (flyerStateC[itemIndex][0]>>16)+flyerLaneC+16 && (playerYFixed>>16) > (flyerStateC[itemIndex][0]>>16)+flyerLaneC-16) {
							GameState.particles.spawn(GameState.explosionSmall, flyerStateC[itemIndex][1]>>16, (flyerStateC[itemIndex][0]>>16)+flyerLaneC, 0, 0, 12);
							healthPoints--;
							flyerStateC[itemIndex][4] = 0;
						}
						if (GameState.particles.hitTest(flyerStateC[itemIndex][1], flyerStateC[itemIndex][0]+(flyerLaneC<<16), 24<<16, 16<<16, 42) != 0) {
							GameState.particles.spawn(GameState.explosionMedium, flyerStateC[itemIndex][1]>>16, (flyerStateC[itemIndex][0]>>16)+flyerLaneC, 0, 0, 16);
							flyerStateC[itemIndex][4] = 0;
							score+= 217;
						}
						
						GameState.flyerSpriteC.draw(g, flyerStateC[itemIndex][1]>>16, (flyerStateC[itemIndex][0]>>16)+flyerLaneC);
					}
					itemIndex++;
				}
			}
			
			// Enemies in fixed lanes
			deadCount = 0;
			itemIndex = 0; while (itemIndex < 8) {
				// A live enemy hit by a player shot scores 53. It either dies or, while resets are
				// wanted, respawns at once right of the screen with a new random type.
				if (enemyDead[itemIndex] == false) {
					if (GameState.particles.hitTest(enemyX[itemIndex]<<16, laneY[itemIndex]<<16, 16<<16, 16<<16, 42) != 0) {
						GameState.particles.spawn(GameState.explosionMedium, enemyX[itemIndex], laneY[itemIndex], 0, 0, 16);
						if (wantResetEnemies == false) {
							enemyDead[itemIndex] = true;
							score+= 53;
						} else {
							enemyX[itemIndex] = GameState.screenWidth + GameState.random(128);
							enemyDead[itemIndex] = false;
							enemyType[itemIndex] = GameState.random(3);
							score+= 53;
						}
					}
				} else if (wantResetEnemies == true) {
					enemyX[itemIndex] = GameState.screenWidth + GameState.random(128);
					enemyDead[itemIndex] = false;
					enemyType[itemIndex] = GameState.random(3);
				}
				
				// Ramming within 16 pixels on both axes costs 5 health and counts a kill unless
				// levelDone is set. With resets the enemy respawns; otherwise it stays dead.
				if (Math.abs((playerYFixed>>16)-laneY[itemIndex]) < 16 && enemyDead[itemIndex] == false && Math.abs((playerXFixed>>16)-enemyX[itemIndex]) < 16) {
					enemyDead[itemIndex] = true;
					healthPoints -= 5;
					if (!levelDone) killCountLevel++;
					switch (enemyType[itemIndex]) {
					case 0: GameState.particles.spawn(GameState.explosionLarge, enemyX[itemIndex], laneY[itemIndex]+8, 0, 0, 24); break;
					case 1: GameState.particles.spawn(GameState.explosionLarge, enemyX[itemIndex], laneY[itemIndex]+8, 0, 0, 24); break;
					case 2: GameState.particles.spawn(GameState.explosionLarge, enemyX[itemIndex], laneY[itemIndex]+8, 0, 0, 24); break;
					}
					if (wantResetEnemies) {
						enemyX[itemIndex] = GameState.screenWidth + GameState.random(128);
						enemyDead[itemIndex] = false;
						enemyType[itemIndex] = GameState.random(3);
					} else {
						deadCount += 1;
					}
				}
				
				// Enemies that pass x -32 respawn or die by the same rule.
				if (enemyX[itemIndex] < -32) {
					if (wantResetEnemies) {
						enemyX[itemIndex] = GameState.screenWidth + GameState.random(128);
						enemyDead[itemIndex] = false;
						enemyType[itemIndex] = GameState.random(3);
					} else {
						enemyDead[itemIndex] = true; deadCount++;
					}
				}
				
				// Live enemies of types 0 and 1 move 2 pixels per frame and type 2 moves 3. All
				// share one sprite, which is animated once per enemy drawn.
				if (enemyDead[itemIndex] == false) {
					switch (enemyType[itemIndex]) {
					case 0:
					case 1:
						enemyX[itemIndex] -= 2;
						GameState.enemySprite.animate();
						GameState.enemySprite.draw(g, enemyX[itemIndex], laneY[itemIndex]);
						break;
					case 2:
						enemyX[itemIndex] -= 3;
						GameState.enemySprite.animate();
						GameState.enemySprite.draw(g, enemyX[itemIndex], laneY[itemIndex]);
						break;
					}
				}
				++itemIndex;
			}
			
			// Enemy shots hitting the player
			healthPoints -= GameState.particles.hitTest(playerXFixed - (16<<16), playerYFixed - (8<<16), 32<<16, 16<<16, 93);
			// Particles are painted after every hit test of this frame, so shots removed by a hit
			// are not drawn.
			GameState.particles.paint(g);
			
			// Power-up
			if (bannerActive == true) {
				if (stageIndex == 5) GameState.powerUpSprite.setFrame(4); else GameState.powerUpSprite.setFrame(3);
				GameState.powerUpSprite.draw(g, bannerX, bannerY);
				
				--bannerX;
				
				if (playerXFixed>>16 > bannerX-8 && playerXFixed>>16 < bannerX+8 && playerYFixed>>16 > bannerY-8 && playerYFixed>>16 < bannerY+8) {
					bannerActive = false; stageIndex += 1;
					if (stageIndex > 5) { stageIndex = 5; healthPoints = maxHealth; }
				}
				
				if (bannerX < -32) bannerActive = false;
			}
			
			// Bottom buttons
			g.drawImage(GameState.hudImage, 0, GameState.screenHeight - 12, 20);

			// Lifestocks
			g.setColor(0, 0, 0);
			// Three life icons at screenHeight - 9. With 4 lives all are shown, and each lost life
			// blacks one out from the left.
			if (livesLeft < 4) g.fillRect(lifeX, GameState.screenHeight-9, lifeWidth, lifeHeight);
			if (livesLeft < 3) g.fillRect(lifeX+lifeWidth+1, GameState.screenHeight-9, lifeWidth, lifeHeight);
			if (livesLeft < 2) g.fillRect(lifeX+lifeWidth*2+2, GameState.screenHeight-9, lifeWidth, lifeHeight);

			// Score
			g.fillRect(0, 0, 48, 14);
			GameState.drawNumber(g, -7, 1, 6, 8, score);
			
			// Health bar
			g.setColor(255, 0, 0);
			// Width is health shifted left by the difficulty, minus frameBytes[2][2]. Full health
			// is 100<<0, 50<<1 or 25<<2, which is 100 in each case, so the full bar has the same
			// length on every difficulty.
			g.fillRect(barX, GameState.screenHeight-8, (healthPoints<<difficulty)-SpriteTables.frameBytes[2][2], 6);
			break;
		}
	}
}
