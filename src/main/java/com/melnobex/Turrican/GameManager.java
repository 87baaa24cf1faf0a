/*
 * Runs the game's menus, the campaign map, the text screens and saved progress, and hands control
 * to gameplay when a level is chosen. The input handlers (moveUp, moveDown, onLeftPressed,
 * onRightPressed, select, goBack) change menuState and menuSelection, and render draws whatever
 * screen menuState names on each frame. Per-level progress lives in levelRecords, with open levels
 * in levelUnlocked; loadProgress and saveProgress move the records to and from a packed byte
 * record, and updateUnlocks works out which levels open. Settings use a separate four-byte record,
 * which the constructor loads. Starting a level resets shared GameState in loadSelectedLevel, then
 * sets menuState to STATE_PLAYING and GameScreen.gameState to 2.
 */
package com.melnobex.Turrican;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.sd.utils.sounds.SafeMidiPlayer;

public class GameManager {
	/**
	 * Cycled through 0, 1, 2 on the options screen and stored as settings byte 3. It is copied
	 * into GameState.lives and indexes GameState.textListA and GameState.weaponPowerTable.
	 */
	public byte gamePhase = 1;
	public final byte PHASE_LOADING = 0;
	public final byte PHASE_PLAYING = 1;
	public final byte PHASE_GAMEOVER = 2;
	/**
	 * Static so their values persist across instances. musicOn and vibrationOn are saved as
	 * settings bytes 0 and 2 and drive toggleMusic and setBacklight; sfxOn is saved as byte 1 and
	 * only stored and loaded here.
	 */
	public static boolean musicOn = true;
	public static boolean sfxOn = false;
	public static boolean vibrationOn = true;
	// holds the code of the selected level (world * 10 + level)
	public int screenWidth;
	/**
	 * Selected world and level, used as row and column into levelRecords and levelUnlocked and
	 * combined as world * 10 + level by loadSelectedLevel; the bonus levels use world 8, which has
	 * no row in those tables.
	 */
	public short currentWorld = 0;
	public short currentLevelNum = 0;
	/**
	 * Despite the names, these hold a world index and a level index: the first unplayed level
	 * found by loadProgress, or the level last entered from the map, and they become the map
	 * cursor when the campaign is resumed.
	 */
	public short completedLevelNum = 0;
	public short completedLevelIdx = 0;
	/**
	 * Sum of slot [1] over every level, rebuilt by recalcTotalScore.
	 */
	public long totalWorldScore;
	public final short listRowHeight = 24;
	/**
	 * Rows hold 5, 6, 6, 6 and 1 levels, 24 in all, each {[0], [1], [2]}. Slot [0] is saved as 16
	 * bits, and 0 marks a level as unplayed; isActive keeps the smallest nonzero value. Slot [1]
	 * is 32 bits and keeps the largest value. Slot [2] is 16 bits, starts at -1 and is used as the
	 * map marker frame. 24 levels times 8 bytes gives the 192-byte recordBuffer.
	 */
	public int[][][] levelRecords = new int[][][] { { { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 } },
			{ { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 } },
			{ { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 } },
			{ { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 }, { 0, 0, -1 } }, { { 0, 0, -1 } } };
	/**
	 * {world, level} pairs drawn at random by select on the random-level screen: menu item 1 uses
	 * this pool, items 2 and 3 use randomPool2 and randomPool3.
	 */
	public byte[][] randomPool1 = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 2 }, { 1, 3 }, { 2, 0 }, { 2, 1 }, { 2, 2 }, { 2, 4 }, { 3, 0 },
			{ 3, 1 }, { 3, 2 } };
	public byte[][] randomPool2 = { { 0, 2 }, { 1, 1 }, { 3, 3 } };
	public byte[][] randomPool3 = { { 0, 3 }, { 1, 4 }, { 2, 3 }, { 3, 4 } };
	/**
	 * Has the same shape as levelRecords. At first only levels 0–3 of world 0 are open;
	 * updateUnlocks and setAllLevelsComplete change the flags.
	 */
	public boolean[][] levelUnlocked = { { true, true, true, true, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false },
			{ false, false, false, false, false, false }, { false } };
	boolean screenDirty = true;
	final int startX = 20, startY = 32, columnStep = 20, rowStep = 24;
	/**
	 * cursorX and cursorY take the position of the selected marker during the map draw.
	 * blinkCounter flips blinkOn every 11 draws: it counts 1 to 11, toggles, then resets to 0.
	 */
	int cursorX, cursorY, blinkCounter;
	/**
	 * isDrawingCampaign keeps drawCampaignMap from running again before a draw ends.
	 */
	boolean blinkOn, isDrawingCampaign;
	/**
	 * 24 levels times 8 bytes; the pack and unpack loops in saveProgress and loadProgress fill it
	 * exactly.
	 */
	private byte[] recordBuffer = new byte[192];
	public int levelType;
	/**
	 * Chosen by select before a level loads. The value decides how loadSelectedLevel loads the
	 * level and which follow-up screen buildLevelText, updateIntro and the level-info state lead
	 * to.
	 */
	public final int LEVEL_TYPE_CAMPAIGN = 0, LEVEL_TYPE_RANDOM = 1, LEVEL_TYPE_MULTI = 2, LEVEL_TYPE_BONUS = 3;
	public int challengeMode;
	/**
	 * CHALLENGE_WORLD sends each player through the campaign map; the other two load one of the
	 * multi maps directly in loadSelectedLevel.
	 */
	public final int CHALLENGE_WORLD = 0, CHALLENGE_SCORE = 1, CHALLENGE_LEVEL = 2;
	/**
	 * Set to menuSelection + 1 on the player-count screen; goBack reverses this mapping, and
	 * startChallenge sizes scores from it.
	 */
	public int playerCount;
	/**
	 * Set true when the challenge path is entered from the main menu. goBack on the map then
	 * returns to the challenge start screen (state 6) rather than the campaign menu (state 3).
	 */
	public boolean secondaryMode;
	int displayWidth, displayHeight, halfWidth;
	Font font = Font.getFont(0, 0, 0);
	Image debriefImage, campaignImage, vodafoneImage;
	public long splashStartTime;
	AnimatedSprite optionSprite;
	/**
	 * Static images that render uses without null checks in the menu branch, so they must be
	 * assigned before any menu state is drawn.
	 */
	public static Image scrollBackground, scrollTile, menuBackground;
	private final int menuPadding = 16;
	/**
	 * menuState holds one of the STATE_ values, and most of the code compares it with the bare
	 * numbers, so the constant list below is the key to reading those numbers.
	 */
	public byte menuState = 0, lastMenuState = -5;
	public byte menuSelection = 1, lastMenuSelection = -5;
	/**
	 * Values from 100 up still fit in a byte (up to 127). Besides STATE_PLAYING, the code casts
	 * only STATE_CAMPAIGN_MAP, STATE_PAUSE and STATE_LEVEL_CLEAR from these names.
	 */
	public final byte STATE_MAIN = 0, STATE_MODE_SELECT = 1, STATE_RANDOM_POOL = 2, STATE_CAMPAIGN_SELECT = 3, STATE_PLAYER_COUNT = 4,
			STATE_CHALLENGE_LEVEL = 5, STATE_CHALLENGE_START = 6, STATE_EXTRAS = 7, STATE_OPTIONS = 8, STATE_OPTION_VIBRATION = 9, STATE_OPTION_MUSIC = 10,
			STATE_OPTION_PHASE = 11, STATE_BRIEFING = 12, STATE_SPLASH = 13, STATE_CAMPAIGN_RESET = 14, STATE_CONFIRM = 15, STATE_PAUSE = 16,
			STATE_LEVEL_CLEAR = 17, STATE_RESULTS = 18, STATE_LEVEL_INFO = 19, STATE_LEVEL_END = 20, STATE_BONUS_1 = 21, STATE_BONUS_2 = 22, STATE_BONUS_3 = 23,
			STATE_BONUS_SELECT = 24, STATE_BONUS_4 = 25, STATE_BONUS_5 = 26, STATE_PLAYING = 100, STATE_INTRO = 101, STATE_PAUSED = 102, STATE_CAMPAIGN_MAP = 103,
			STATE_GAME_OVER = 104, STATE_ERROR = 105, STATE_SPLASH_VODAFONE = 106;
	/**
	 * Indexes into GameState.textListB for the two soft-key captions chosen by
	 * updateSoftKeyLabels.
	 */
	private final int LABEL_0 = 0, LABEL_1 = 1, LABEL_2 = 2, LABEL_3 = 3, LABEL_4 = 4, LABEL_5 = 5, LABEL_6 = 6, LABEL_7 = 7, LABEL_8 = 8;
	private int leftLabel = LABEL_0, rightLabel = LABEL_1;
	private final byte OPTION_NONE = 0, OPTION_ONE = 1, OPTION_TWO = 2;
	private final byte ITEM_NONE = 0, ITEM_ONE = 1, ITEM_TWO = 2;
	public boolean needsRepaint = true;
	/**
	 * The cast stores -56. select overwrites it with the state it leaves.
	 */
	private byte previousState = (byte) 200;
	/**
	 * returnState is where goBack on the options screen returns to (0 from the main menu).
	 * resumeState is the state that the pause screen resumes into.
	 */
	public byte returnState;
	public byte resumeState;
	/**
	 * Y of the menu title; item i is drawn at listStartY + i * menuPadding, plus 2 in
	 * drawMenuItem, so item 2 sits at 45 + 32 + 2 = 79.
	 */
	private final int listStartY = 45;
	private final int[] pulseColors = { 0x800000, 0x800000, 0x800000, 0x800000, 0x800000, 0x800000, 0x800000, 0x800000, 0x800000, 0x900000, 0xA00000, 0xB00000,
			0xC00000, 0xD00000, 0xE00000, 0xF00000, 0xF00000, 0xF00000, 0xF00000, 0xE00000, 0xD00000, 0xC00000, 0xB00000, 0xA00000, 0x900000 };
	private int pulseIndex = 0;
	private int frameCountA = 0, frameCountB = 0;
	/**
	 * Falls by one pixel per background step and wraps by the tile width, so it stays between
	 * -(tileWidth - 1) and 0.
	 */
	int scrollOffset;
	public long lastInputTime;
	final long idleTimeout = 10000L;
	public byte inputMode;
	/**
	 * The scrolling strip is redrawn and moved at most once every scrollInterval milliseconds
	 * (80).
	 */
	long lastScrollTime, scrollInterval = 80L;
	int counterA = 0;
	int textYOffset;
	/**
	 * Four diagonal one-pixel offsets; the text is drawn at each in the shadow colour before the
	 * main copy, which gives it an outline.
	 */
	int[][] shadowOffsets = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } };
	private final int colorZero = 0, colorDim = 0xAAAAFF, colorSelectedShadow = 0x220000, colorSelected = 0xFFFF44, colorBase = 0x44, colorWhite = 0xFFFFFF;
	Random random = new Random();
	/**
	 * Shared by progress and settings I/O; each method opens the store, uses it and closes it
	 * again.
	 */
	private RecordStore recordStore = null;
	/**
	 * Bytes are music, sfx, vibration and gamePhase, in that order; they start as zeros until
	 * loadSettings or saveSettings fills them.
	 */
	private byte[] settingsBuffer = new byte[4];
	/**
	 * Top-left of the next intro tile; each grows in steps of 33 across the 132 by 176 area.
	 */
	int introOffsetX = 0, introOffsetY = 0;
	boolean introFlip = false, introSkip = false, introBusy;
	String levelText;
	/**
	 * Scrolling text window: listTopIndex is the first row shown, and listEndIndex is the
	 * exclusive end, capped at rowCount.
	 */
	int listTopIndex, listEndIndex;
	int visibleRows, rowCount, rowHeight;
	int rowGap = 2, listTop, listBottom;
	boolean wrapWave;
	/**
	 * 20 horizontal shifts, one per row, for wavy text; the pattern rises to 7 and falls to -7.
	 */
	int[] waveOffsets = { 0, 2, 4, 5, 6, 7, 6, 5, 4, 2, 0, -2, -4, -5, -6, -7, -6, -5, -4, -2 };
	int waveIndexA, waveIndexB;
	boolean canScrollUp, canScrollDown;
	int rowDrawY;
	/**
	 * One result per player, filled by buildScoreText at the index in scoreIndex.
	 */
	int[] scores;
	int scoreIndex, scoreTally;
	/**
	 * Flipped after each finished challenge, so the next one uses the other of the two multi maps.
	 */
	private boolean multiVariant;
	/**
	 * Tracks whether this class started the music, so toggleMusic acts only when musicOn differs
	 * from it.
	 */
	public boolean musicPlaying;

	/**
	 * With true, every level gets the record {1000, 1, 0} and opens. With false, the initial {0,
	 * 0, -1} records come back, and the unlock flags return to their starting layout.
	 * updateUnlocks then reapplies the derived unlocks, and the total is recomputed; nothing is
	 * saved here.
	 */
	public void setAllLevelsComplete(boolean complete) {
		for (short world = 0; world < levelRecords.length; world++) {
			for (short level = 0; level < levelRecords[world].length; level++) {
				if (complete) {
					levelRecords[world][level][0] = 1000;
					levelRecords[world][level][1] = 1;
					levelRecords[world][level][2] = 0;
					levelUnlocked[world][level] = true;
				} else {
					levelRecords[world][level][0] = 0;
					levelRecords[world][level][1] = 0;
					levelRecords[world][level][2] = -1;
					// World 0 has 5 levels, so levels 0–3 reopen and its last level stays shut,
					// matching the initial levelUnlocked.
					if (world == 0 && level < levelUnlocked[0].length - 1) {
						levelUnlocked[world][level] = true;
					} else {
						levelUnlocked[world][level] = false;
					}
				}
			}
		}
		updateUnlocks();
		recalcTotalScore();
	}

	/**
	 * Actions: 0 moves up a world, 1 moves down a world, 2 moves left a level and 3 moves right a
	 * level. The world is clamped to 0..4 and the level to the last index of its row.
	 */
	private void navigateCampaign(int action) {
		try {
			switch (action) {
			case 0:
				if (--currentWorld < 0)
					currentWorld = 0;
				// Moving up into world 3 always lands on its level 5, the last column, for example
				// from world 4 level 0.
				if (currentWorld == 3) {
					currentLevelNum = 5;
				} else {
					// Clamps to the new row's length; world 1 level 5 moving up to world 0 becomes
					// level 4.
					if (currentLevelNum > levelUnlocked[currentWorld].length - 1) {
						currentLevelNum = (short) (levelUnlocked[currentWorld].length - 1);
					}
				}
				break;
			case 1:
				if (++currentWorld > levelUnlocked.length - 1)
					currentWorld = (short) (levelUnlocked.length - 1);
				// Entering world 4, which has a single level, forces level 0.
				if (currentLevelNum > levelUnlocked[currentWorld].length - 1) {
					currentLevelNum = (short) (levelUnlocked[currentWorld].length - 1);
				}
				// World 0 level 4 sits in the last-level column at x 120, so moving down keeps the
				// cursor in that column: world 1 level 4 becomes level 5.
				if (currentWorld == 1 && currentLevelNum == 4) {
					currentLevelNum = 5;
				}
				break;
			case 2:
				if (--currentLevelNum < 0)
					currentLevelNum = 0;
				break;
			case 3:
				if (++currentLevelNum > levelUnlocked[currentWorld].length - 1) {
					currentLevelNum = (short) (levelUnlocked[currentWorld].length - 1);
				}
				break;
			}
		} catch (Exception e) {
			System.out.println("campaignScreenControlInput() FAILURE");
		}
		screenDirty = true;
		GameScreen.fadingIn = true;
	}

	/**
	 * Repaints the whole map on every call: black fill, background image, title, details of the
	 * selected level, a grid of markers with one row per world, the blinking cursor and the
	 * soft-key captions.
	 */
	private void drawCampaignMap(Graphics g) {
		if (!isDrawingCampaign) {
			isDrawingCampaign = true;
			byte lastColumnX = 120;
			int rowY = 32;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, displayWidth, displayHeight);
			g.drawImage(campaignImage, 0, 0, 0);
			g.setColor(200, 200, 255);
			g.drawString(GameState.textO, 66, 2, 17);
			// An open level shows its name and its [0] and [1] values. A locked level shows only
			// GameState.textR.
			if (levelUnlocked[currentWorld][currentLevelNum]) {
				// The last level of a world is labelled with levelSuffix instead of its one-based
				// number.
				if (currentLevelNum == levelUnlocked[currentWorld].length - 1) {
					g.drawString(new StringBuffer(String.valueOf(GameState.worldNames[currentWorld])).append(" ").append(GameState.levelSuffix).toString(), 4, 116,
							20);
				} else {
					g.drawString(new StringBuffer(String.valueOf(GameState.worldNames[currentWorld])).append(" ").append(currentLevelNum + 1).toString(), 4, 116,
							20);
				}
				g.drawString(new StringBuffer(String.valueOf(GameState.textP)).append(levelRecords[currentWorld][currentLevelNum][0]).toString(), 4, 131,
						20);
				g.drawString(new StringBuffer(String.valueOf(GameState.textQ)).append(levelRecords[currentWorld][currentLevelNum][1]).toString(), 4, 146,
						20);
			} else {
				g.drawString(GameState.textR, 4, 116, 20);
			}
			for (int world = 0; world < levelRecords.length; ++world) {
				int columnX = 20;
				for (int level = 0; level < levelRecords[world].length; ++level) {
					if (levelUnlocked[world][level]) {
						// Marker frame: a locked level uses frame 4, an open level with [2] at -1
						// uses frame 3, and any other [2] is used directly as the frame index.
						if (levelRecords[world][level][2] == -1) {
							GameState.fontSprite.setFrame(3);
						} else {
							GameState.fontSprite.setFrame(levelRecords[world][level][2]);
						}
					} else {
						GameState.fontSprite.setFrame(4);
					}
					// the last level of each world sits in its own column
					if (level == levelRecords[world].length - 1) {
						// Regular levels run 20, 40, 60… so world 1's levels 0–4 end at 100 and
						// its last level sits at 120; world 0's last level also jumps to 120,
						// leaving 100 empty.
						columnX = lastColumnX;
					}
					GameState.fontSprite.setPosition(columnX, rowY);
					GameState.fontSprite.drawSprite(g);
					// Remembers where the selected marker was drawn so the cursor sprite can be
					// drawn over it after the grid.
					if (world == currentWorld && level == currentLevelNum) {
						cursorX = columnX;
						cursorY = rowY;
					}
					columnX += 20;
				}
				// Rows start at y 32 and step 24, so world 3 is drawn at y 104 and world 4 at y
				// 128.
				rowY += 24;
			}
			screenDirty = false;
			GameState.fontSprite.setPosition(cursorX, cursorY);
			if (++blinkCounter > 10) {
				blinkOn = !blinkOn;
				blinkCounter = 0;
			}
			if (blinkOn) {
				GameState.fontSprite.setFrame(5);
			} else {
				GameState.fontSprite.setFrame(6);
			}
			GameState.fontSprite.drawSprite(g);
			g.setColor(255, 255, 255);
			g.drawString(GameState.textListB[8], 2, displayHeight - 16, 20);
			// The confirm caption only appears when select would accept the level, which it does
			// only for an open one.
			if (levelUnlocked[currentWorld][currentLevelNum]) {
				g.drawString(GameState.textListB[6], displayWidth - 2, displayHeight - 16, 24);
			}
			isDrawingCampaign = false;
		}
	}

	/**
	 * Only ever sets flags to true. A level counts as played when its [0] is above 0. While
	 * scanning worlds 0–3, the count from the previous world opens the current world's regular
	 * levels once it reaches 3. A world's last level opens once its count reaches its length minus
	 * one. World 4 opens once the last level of each of worlds 0–3 has been played. For example, 3
	 * played levels in world 0 open world 1 levels 0–4, and a fourth opens world 0's last level.
	 */
	private void updateUnlocks() {
		int playedInWorld = 0;
		int finalesPlayed = 0;
		for (int world = 0; world < levelRecords.length - 1; ++world) {
			// three played levels in the previous world open this world's regular levels
			if (playedInWorld >= 3) {
				// Excludes the last level, which only the per-world count below can open.
				for (int level = 0; level < levelRecords[world].length - 1; ++level) {
					levelUnlocked[world][level] = true;
				}
			}
			// Reset after use, so the count for world w reaches only world w + 1; world 3's count
			// is never applied to any world.
			playedInWorld = 0;
			for (int level = 0; level < levelRecords[world].length; ++level) {
				if (levelRecords[world][level][0] > 0) {
					++playedInWorld;
					if (level == levelRecords[world].length - 1) {
						++finalesPlayed;
					}
				}
			}
			if (playedInWorld >= levelRecords[world].length - 1) {
				levelUnlocked[world][levelRecords[world].length - 1] = true;
			}
		}
		if (finalesPlayed >= levelRecords.length - 1) {
			levelUnlocked[levelRecords.length - 1][0] = true;
		}
	}

	/**
	 * Uses a long so that 24 int values cannot overflow the sum.
	 */
	private void recalcTotalScore() {
		totalWorldScore = 0L;
		for (short world = 0; world < levelRecords.length; ++world) {
			for (short level = 0; level < levelRecords[world].length; ++level) {
				totalWorldScore += levelRecords[world][level][1];
			}
		}
	}

	/**
	 * Packs every record big-endian into recordBuffer, then writes it as record 1, adding it if
	 * the store is empty. Slots [0] and [2] keep only their low 16 bits. On failure the error is
	 * printed and nothing is retried.
	 */
	void saveProgress() {
		try {
			int pos = 0;
			// 8 bytes per level: 2 for [0], 4 for [1], 2 for [2]
			for (short world = 0; world < levelRecords.length; ++world) {
				for (short level = 0; level < levelRecords[world].length; ++level) {
					recordBuffer[pos++] = (byte) (levelRecords[world][level][0] >> 8 & 0xFF);
					recordBuffer[pos++] = (byte) (levelRecords[world][level][0] & 0xFF);
					recordBuffer[pos++] = (byte) (levelRecords[world][level][1] >> 24 & 0xFF);
					recordBuffer[pos++] = (byte) (levelRecords[world][level][1] >> 16 & 0xFF);
					recordBuffer[pos++] = (byte) (levelRecords[world][level][1] >> 8 & 0xFF);
					recordBuffer[pos++] = (byte) (levelRecords[world][level][1] & 0xFF);
					recordBuffer[pos++] = (byte) (levelRecords[world][level][2] >> 8 & 0xFF);
					recordBuffer[pos++] = (byte) (levelRecords[world][level][2] & 0xFF);
				}
			}
			recordStore = RecordStore.openRecordStore("TurricanGameData", true);
			// In a new store the first added record gets id 1, which is the id setRecord and
			// getRecord use later.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
			} else {
				recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("problem saving game data");
			e.printStackTrace();
		}
	}

	/**
	 * If the store is empty, writes the current in-memory records as the first save. Otherwise it
	 * decodes record 1 back into levelRecords. In every case it reapplies unlocks and recomputes
	 * the total, so call it before reading unlocks or the total.
	 */
	public void loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore("TurricanGameData", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				saveProgress();
				updateUnlocks();
			} else {
				recordStore.getRecord(1, recordBuffer, 0);
				recordStore.closeRecordStore();
				int pos = 0;
				boolean foundUnplayed = false;
				for (short world = 0; world < levelRecords.length; ++world) {
					for (short level = 0; level < levelRecords[world].length; ++level) {
						// The high byte is read first, because Java evaluates operands left to
						// right, and the short cast restores the sign, so -1 saved as two 0xFF
						// bytes reads back as -1.
						levelRecords[world][level][0] = (short) (recordBuffer[pos++] << 8 | recordBuffer[pos++] & 0xFF);
						int b0 = recordBuffer[pos++];
						int b1 = recordBuffer[pos++];
						int b2 = recordBuffer[pos++];
						int b3 = recordBuffer[pos++];
						// Stored bytes are signed; adding 256 turns, for example, -1 into 255, so
						// each byte joins the 32-bit value as 0..255 and the shifted parts never
						// overlap.
						if (b0 < 0) {
							b0 += 256;
						}
						if (b1 < 0) {
							b1 += 256;
						}
						if (b2 < 0) {
							b2 += 256;
						}
						if (b3 < 0) {
							b3 += 256;
						}
						levelRecords[world][level][1] = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
						levelRecords[world][level][2] = (short) (recordBuffer[pos++] << 8 | recordBuffer[pos++] & 0xFF);
						// The first level in world-then-level order whose [0] is 0 becomes the
						// campaign resume point; if every level was played, the previous values
						// stay.
						if (!foundUnplayed && levelRecords[world][level][0] == 0) {
							completedLevelNum = world;
							completedLevelIdx = level;
							foundUnplayed = true;
						}
					}
				}
				updateUnlocks();
			}
		} catch (Exception e) {
			// On any failure the store is closed if it is open, and the in-memory records are
			// written back as they stand, so the next load finds a readable record.
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
			saveProgress();
			updateUnlocks();
			e.printStackTrace();
		}
		recalcTotalScore();
	}

	/**
	 * Keeps the larger value in slot [1] and returns true only for a new best; for example, [1] at
	 * 0 and a value of 1200 stores 1200 and returns true.
	 */
	public boolean updateWorldIndex(int value, short world, short level) {
		if (levelRecords[world][level][1] < value) {
			levelRecords[world][level][1] = value;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the smallest nonzero value in slot [0], with 0 meaning unset. From 0, 90 is stored;
	 * after that 120 is refused and 80 replaces it.
	 */
	public boolean isActive(short value, short world, short level) {
		if (levelRecords[world][level][0] > value || levelRecords[world][level][0] == 0) {
			levelRecords[world][level][0] = value;
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Keeps the larger value in slot [2]; since it starts at -1, the first value of 0 or more is
	 * always stored.
	 */
	public boolean updateLives(short value, short world, short level) {
		if (levelRecords[world][level][2] < value) {
			levelRecords[world][level][2] = value;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Settings are loaded first, which also applies the backlight and music. Every step sits in
	 * one try, so an image or sprite that fails to load leaves the later fields unset. Progress is
	 * not loaded here; loadProgress has to be called separately.
	 */
	public GameManager(int width, int height) {
		try {
			loadSettings();
			displayWidth = width;
			displayHeight = height;
			halfWidth = displayWidth >> 1;
			campaignImage = Image.createImage("/campaignSelection.png");
			debriefImage = Image.createImage("/debriefingBlock.png");
			optionSprite = new AnimatedSprite("/options.png", 4);
			optionSprite.setPlayMode(AnimatedSprite.MODE_FROZEN);
			// Sets the options sprite's screenHeight to 176.
			optionSprite.screenHeight = 176;
			lastInputTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On the map this moves down a world. While playing or paused nothing happens. On
	 * scrolling-text screens it scrolls one row. Otherwise the selection cycles over 1..length-1
	 * of the state's text row, never onto the title at index 0: with 4 entries, 3 wraps to 1.
	 * Errors such as a state without a text row are swallowed.
	 */
	public void moveDown() {
		try {
			needsRepaint = true;
			lastInputTime = System.currentTimeMillis();
			if (menuState == 103) {
				// These early returns skip the fade flag at the end, but navigateCampaign and the
				// scroll methods set it themselves.
				navigateCampaign(1);
				return;
			}
			if (!isInteractive()) {
				return;
			}
			if (menuState == 104 || menuState == 12 || menuState == 25 || menuState == 21 || menuState == 22 || menuState == 23 || menuState == 17
					|| menuState == 19 || menuState == 26) {
				scrollListDown();
				return;
			}
			++menuSelection;
			if (menuSelection == GameState.textTable[menuState].length)
				menuSelection = 1;
		} catch (Exception e) {
		}
		GameScreen.fadingIn = true;
	}

	/**
	 * Mirror of moveDown: on the map it moves up a world; otherwise selection 1 wraps to the last
	 * item, for example 3 when the row holds 4 entries.
	 */
	public void moveUp() {
		try {
			needsRepaint = true;
			lastInputTime = System.currentTimeMillis();
			if (menuState == 103) {
				navigateCampaign(0);
				return;
			}
			if (!isInteractive()) {
				return;
			}
			if (menuState == 104 || menuState == 12 || menuState == 25 || menuState == 21 || menuState == 22 || menuState == 23 || menuState == 17
					|| menuState == 19 || menuState == 26) {
				scrollListUp();
				return;
			}
			--menuSelection;
			if (menuSelection == 0)
				menuSelection = (byte) (GameState.textTable[menuState].length - 1);
		} catch (Exception e) {
		}
		GameScreen.fadingIn = true;
	}

	/**
	 * The left key moves left on the map; everywhere else it acts as back.
	 */
	public void onLeftPressed() {
		if (menuState == 103) {
			navigateCampaign(2);
		} else {
			goBack();
		}
	}

	/**
	 * Nothing happens on the main menu or during play. Otherwise each state goes to its parent
	 * with the item that led to it highlighted. States without a case keep their state and only
	 * refresh the repaint, input-time and fade flags.
	 */
	public void goBack() {
		needsRepaint = true;
		lastInputTime = System.currentTimeMillis();
		// The non-short-circuit | evaluates both tests; the result matches ||, since isInteractive
		// has no side effects.
		if (!isInteractive() | menuState == 0)
			return;
		switch (menuState) {
		case 1:
			menuState = 0;
			menuSelection = 1;
			break;
		case 2:
			menuState = 1;
			menuSelection = 1;
			break;
		case 3:
			menuState = 1;
			menuSelection = 2;
			break;
		case 4:
			menuState = 0;
			menuSelection = 2;
			break;
		case 5:
			menuState = 4;
			// Inverse of select, which sets playerCount = menuSelection + 1.
			menuSelection = (byte) (playerCount - 1);
			break;
		case 6:
			menuState = 5;
			// Inverse of select, which sets challengeMode = menuSelection - 1.
			menuSelection = (byte) (challengeMode + 1);
			break;
		case 7:
			menuState = 0;
			menuSelection = 4;
			break;
		case 8:
			// Leaving options saves them and pushes the chosen phase into GameState.lives. The
			// main menu lists options as item 3 and the pause menu as item 2.
			saveSettings();
			menuState = returnState;
			GameState.lives = gamePhase;
			if (returnState == 0) {
				menuSelection = 3;
			} else {
				menuSelection = 2;
			}
			break;
		case 9:
			menuState = 8;
			menuSelection = 1;
			break;
		case 10:
			menuState = 8;
			menuSelection = 2;
			break;
		case 11:
			menuState = 8;
			menuSelection = 3;
			break;
		case 12:
			canScrollUp = false;
			canScrollDown = false;
			menuState = 0;
			menuSelection = 5;
			break;
		case 13:
			menuState = 0;
			menuSelection = 6;
			break;
		case 14:
			menuSelection = 1;
			menuState = 3;
			break;
		// Back on the pause screen resumes play, like its first item, with the fire key cleared.
		case 16:
			GameState.musicEnabled = true;
			GameState.keyFire = false;
			menuState = resumeState;
			menuSelection = 1;
			onLevelComplete();
			GameScreen.gameState = 2;
			break;
		// No break: state 17 clears the scroll arrows and continues into the state 19 handling.
		case 17:
			canScrollUp = false;
			canScrollDown = false;
		case 19:
			// Only challenge play goes back to the player-count screen; for other level types back
			// leaves the state as it is.
			if (levelType == 2) {
				menuState = 4;
				menuSelection = (byte) (playerCount - 1);
			}
			break;
		case 23:
			canScrollUp = false;
			canScrollDown = false;
			menuState = 7;
			menuSelection = 3;
			break;
		case 24:
			menuState = 7;
			menuSelection = 1;
			break;
		case 25:
			menuState = 7;
			menuSelection = 2;
			break;
		case 103:
			// The map belongs to the challenge path when secondaryMode is set and to the campaign
			// menu otherwise.
			if (secondaryMode) {
				menuState = 6;
				menuSelection = 1;
			} else {
				menuState = 3;
				menuSelection = 1;
			}
			break;
		case 104:
			// Back on the state 104 screen returns straight to play, like select does.
			menuState = (byte) STATE_PLAYING;
			GameState.musicEnabled = true;
			GameState.levelComplete = false;
			onLevelComplete();
			GameScreen.gameState = 2;
			break;
		}
		GameScreen.fadingIn = true;
	}

	/**
	 * The right key moves right on the map; everywhere else it confirms.
	 */
	public void onRightPressed() {
		if (menuState == 103) {
			navigateCampaign(3);
		} else {
			select();
		}
	}

	/**
	 * Confirms the highlighted item of the current state and does nothing during play. Several
	 * branches start a level with the same steps: loadSelectedLevel, STATE_PLAYING,
	 * onLevelComplete, then GameScreen.gameState = 2. Others load text into the scrolling window
	 * through loadLevel before changing state.
	 */
	public void select() {
		needsRepaint = true;
		lastInputTime = System.currentTimeMillis();
		if (isInteractive()) {
			previousState = menuState;
			if (menuState == 104) {
				menuState = (byte) STATE_PLAYING;
				GameScreen.fadingIn = true;
				GameState.musicEnabled = true;
				GameState.levelComplete = false;
				onLevelComplete();
				GameScreen.gameState = 2;
			} else if (menuState == 0) {
				// Main menu: 1 goes to the mode screen, 2 starts the player-count path, 3 opens
				// options, 4 extras, 5 a text page, and 6 saves settings and shows the splash.
				if (menuSelection == 1) {
					secondaryMode = false;
					menuState = 1;
					menuSelection = 1;
				} else if (menuSelection == 2) {
					secondaryMode = true;
					menuState = 4;
					menuSelection = 1;
				} else if (menuSelection == 3) {
					menuState = 8;
					menuSelection = 1;
					returnState = 0;
				} else if (menuSelection == 4) {
					menuState = 7;
					menuSelection = 1;
				} else if (menuSelection == 5) {
					menuState = 12;
					menuSelection = 1;
					loadLevel(GameState.textI, 60, 160, false);
				} else if (menuSelection == 6) {
					saveSettings();
					menuState = 13;
					menuSelection = 1;
				} else if (menuSelection == 6) {
					GameScreen.gameState = 5;
				}
			} else if (menuState == 13) {
				// If the splash image fails to load, vodafoneImage stays null and render draws
				// just the red fill.
				try {
					splashStartTime = System.currentTimeMillis();
					vodafoneImage = Image.createImage("/vodafone.png");
				} catch (Exception e) {
				}
				menuState = 106;
			} else if (menuState == 1) {
				if (menuSelection == 1) {
					menuState = 2;
				} else if (menuSelection == 2) {
					menuState = 3;
				}
				menuSelection = 1;
			} else if (menuState == 2) {
				menuState = (byte) STATE_PLAYING;
				resumeState = STATE_PLAYING;
				returnState = STATE_PAUSE;
				levelType = LEVEL_TYPE_RANDOM;
				int pick;
				if (menuSelection == 1) {
					pick = GameState.randomInt(randomPool1.length);
					currentWorld = (short) randomPool1[pick][0];
					currentLevelNum = (short) randomPool1[pick][1];
				} else if (menuSelection == 2) {
					pick = GameState.randomInt(randomPool2.length);
					currentWorld = (short) randomPool2[pick][0];
					currentLevelNum = (short) randomPool2[pick][1];
				} else if (menuSelection == 3) {
					pick = GameState.randomInt(randomPool3.length);
					currentWorld = (short) randomPool3[pick][0];
					currentLevelNum = (short) randomPool3[pick][1];
				}
				loadSelectedLevel();
				menuSelection = 1;
				menuState = (byte) STATE_PLAYING;
				onLevelComplete();
				GameScreen.gameState = 2;
			} else if (menuState == 3) {
				// Item 1 resumes the campaign at the stored resume point, item 2 asks to confirm a
				// reset (state 14), and item 3 marks every level complete in memory.
				if (menuSelection == 1) {
					currentWorld = completedLevelNum;
					currentLevelNum = completedLevelIdx;
					screenDirty = true;
					menuState = (byte) STATE_CAMPAIGN_MAP;
					levelType = LEVEL_TYPE_CAMPAIGN;
					resumeState = STATE_PLAYING;
					returnState = STATE_PAUSE;
				} else if (menuSelection == 2) {
					menuState = 14;
					menuSelection = 1;
				} else if (menuSelection == 3) {
					setAllLevelsComplete(true);
					saveSettings();
					menuSelection = 1;
					menuState = 3;
				}
			} else if (menuState == 14) {
				setAllLevelsComplete(false);
				completedLevelNum = 0;
				completedLevelIdx = 0;
				saveProgress();
				menuSelection = 1;
				menuState = 3;
			} else if (menuState == 103) {
				// Only open levels start. The resume point follows the chosen level. Challenge
				// play starts at once, while other types first show the briefing text (state 17).
				if (levelUnlocked[currentWorld][currentLevelNum]) {
					completedLevelNum = currentWorld;
					completedLevelIdx = currentLevelNum;
					loadSelectedLevel();
					if (levelType == LEVEL_TYPE_MULTI) {
						menuState = (byte) STATE_PLAYING;
						onLevelComplete();
						GameScreen.gameState = 2;
					} else {
						buildCompletedLevelText();
						menuState = (byte) STATE_LEVEL_CLEAR;
					}
				}
			} else if (menuState == 4) {
				playerCount = menuSelection + 1;
				menuState = 5;
				menuSelection = 1;
			} else if (menuState == 5) {
				challengeMode = menuSelection - 1;
				menuState = 6;
				menuSelection = 1;
			} else if (menuState == 6) {
				if (menuSelection == 1) {
					resumeState = STATE_PLAYING;
					returnState = STATE_PAUSE;
					levelType = LEVEL_TYPE_MULTI;
					startChallenge(challengeMode, playerCount);
				}
			} else if (menuState == 8) {
				if (menuSelection == 1) {
					vibrationOn = !vibrationOn;
					setBacklight(vibrationOn);
				} else if (menuSelection == 2) {
					musicOn = !musicOn;
					toggleMusic();
				} else if (menuSelection == 3 && ++gamePhase > 2) {
					gamePhase = 0;
				}
				saveSettings();
			} else if (menuState == 7) {
				if (menuSelection == 1) {
					menuState = 24;
					menuSelection = 1;
				} else if (menuSelection == 2) {
					menuState = 25;
					menuSelection = 1;
					loadLevel(GameState.textN, 60, 160, false);
				} else if (menuSelection == 3) {
					menuState = 21;
					menuSelection = 1;
					loadBonusText();
				}
			} else if (menuState == 24) {
				resumeState = STATE_PLAYING;
				returnState = STATE_PAUSE;
				if (menuSelection == 1) {
					currentWorld = 8;
					currentLevelNum = 0;
					levelType = LEVEL_TYPE_BONUS;
					loadSelectedLevel();
					menuState = (byte) STATE_PLAYING;
					onLevelComplete();
					GameScreen.gameState = 2;
				} else if (menuSelection == 2) {
					currentWorld = 8;
					currentLevelNum = 1;
					levelType = LEVEL_TYPE_BONUS;
					loadSelectedLevel();
					menuState = (byte) STATE_PLAYING;
					onLevelComplete();
					GameScreen.gameState = 2;
				} else if (menuSelection == 3) {
					currentWorld = 8;
					currentLevelNum = 2;
					levelType = LEVEL_TYPE_BONUS;
					loadSelectedLevel();
					menuState = (byte) STATE_PLAYING;
					onLevelComplete();
					GameScreen.gameState = 2;
				}
			} else if (menuState == 12 || menuState == 25 || menuState == 23) {
				canScrollUp = false;
				canScrollDown = false;
				goBack();
			} else if (menuState == 21) {
				menuState = 22;
				menuSelection = 1;
				loadLevel(GameState.textL, 60, 160, false);
			} else if (menuState == 22) {
				menuState = 23;
				menuSelection = 1;
				loadLevel(GameState.textM, 60, 160, false);
			} else if (menuState == 18) {
				if (menuSelection == 1) {
					currentWorld = completedLevelNum;
					currentLevelNum = completedLevelIdx;
					screenDirty = true;
					menuState = (byte) STATE_CAMPAIGN_MAP;
					levelType = LEVEL_TYPE_CAMPAIGN;
					resumeState = STATE_PLAYING;
					returnState = STATE_PAUSE;
				} else if (menuSelection == 2) {
					menuState = 0;
				}
			} else if (menuState == 20) {
				if (menuSelection == 1) {
					menuState = 0;
					menuSelection = 1;
				}
			} else if (menuState == 16) {
				if (menuSelection == 1) {
					GameState.musicEnabled = true;
					menuState = resumeState;
					menuSelection = 1;
					onLevelComplete();
					GameScreen.gameState = 2;
					GameState.keyFire = false;
				} else if (menuSelection == 2) {
					menuState = 8;
					menuSelection = 1;
				} else if (menuSelection == 3) {
					menuState = 0;
					menuSelection = 1;
				}
			} else if (menuState == 19) {
				canScrollUp = false;
				canScrollDown = false;
				if (levelType == LEVEL_TYPE_CAMPAIGN) {
					// In the campaign, a GameState.currentLevel of 666 returns straight to the
					// map; any other value shows the results menu after the unlocks are refreshed.
					if (GameState.currentLevel == 666) {
						menuState = 103;
					} else {
						menuState = 18;
						menuSelection = 1;
						refreshUnlocks();
					}
				} else if (levelType == LEVEL_TYPE_RANDOM) {
					menuState = 0;
					menuSelection = 1;
				} else if (levelType == LEVEL_TYPE_MULTI) {
					// Challenge play moves to the next player, or to the player-count screen after
					// the last.
					advanceScoreChallenge();
				}
				introSkip = false;
			} else if (menuState == 17) {
				canScrollUp = false;
				canScrollDown = false;
				menuState = (byte) STATE_PLAYING;
				onLevelComplete();
				GameScreen.gameState = 2;
			}
			GameScreen.fadingIn = true;
		}
	}

	/**
	 * False only in states 100 and 102, which block menu input and the menu drawing in render.
	 */
	private boolean isInteractive() {
		if (menuState != 100 && menuState != 102) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the textListB indices for the two soft-key captions from menuState; states without a
	 * case use LABEL_1 and LABEL_2.
	 */
	private void updateSoftKeyLabels() {
		switch (menuState) {
		case 8:
			leftLabel = LABEL_3;
			rightLabel = LABEL_4;
			break;
		case 12:
		case 23:
		case 25:
		case 26:
			leftLabel = LABEL_0;
			rightLabel = LABEL_3;
			break;
		case 17:
			leftLabel = LABEL_1;
			rightLabel = LABEL_5;
			break;
		case 19:
		case 104:
			leftLabel = LABEL_0;
			rightLabel = LABEL_3;
			break;
		case 21:
		case 22:
			leftLabel = LABEL_0;
			rightLabel = LABEL_7;
			break;
		default:
			leftLabel = LABEL_1;
			rightLabel = LABEL_2;
			break;
		}
	}

	/**
	 * Draws nothing while the midlet is paused. State 106 shows the splash, state 105 an error
	 * text, and 103 and 101 have their own drawers. All other states except 100 and 102 get the
	 * scrolling header, the menu or text list, the scroll arrows and the soft-key captions.
	 */
	public void render(Graphics g) {
		if (!TurricanMidlet.isPaused) {
			if (menuState == 106) {
				g.setColor(255, 0, 0);
				g.fillRect(0, 0, displayWidth, displayHeight);
				if (vodafoneImage != null) {
					g.drawImage(vodafoneImage, 6, 8, 20);
				}
				// Once 20 seconds have passed since the splash began, GameState.fireHeld is set to
				// true on each frame.
				if (System.currentTimeMillis() - splashStartTime > 20000L) {
					GameState.fireHeld = true;
				}
			} else if (menuState == 105) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, displayWidth, displayHeight);
				g.setColor(200, 228, 255);
				g.drawString(GameState.textA, displayWidth >> 1, 40, 17);
				g.drawString(GameState.textB, displayWidth >> 1, 80, 17);
			} else if (isInteractive()) {
				if (menuState == 103) {
					drawCampaignMap(g);
				} else if (menuState == 101) {
					updateIntro(g);
				} else {
					if (System.currentTimeMillis() - lastScrollTime > scrollInterval) {
						lastScrollTime = System.currentTimeMillis();
						g.setClip(0, 0, displayWidth, displayHeight);
						try {
							// Subtraction binds tighter than the shift, so this centres the strip:
							// (displayWidth - width) / 2, which is 0 when both are 132.
							g.setClip(displayWidth - scrollBackground.getWidth() >> 1, 0, scrollBackground.getWidth(), scrollBackground.getHeight());
							// Two tile copies side by side keep the strip covered while
							// scrollOffset slides left; when the offset reaches minus one tile
							// width, it jumps back by that width.
							g.drawImage(scrollTile, (displayWidth - scrollBackground.getWidth() >> 1) + scrollOffset, 0, 20);
							g.drawImage(scrollTile, (displayWidth - scrollBackground.getWidth() >> 1) + scrollOffset + scrollTile.getWidth(), 0, 20);
							g.drawImage(scrollBackground, displayWidth >> 1, 0, 17);
							--scrollOffset;
							if (scrollOffset <= -scrollTile.getWidth()) {
								scrollOffset += scrollTile.getWidth();
							}
							g.setClip(0, 0, displayWidth, displayHeight);
						} catch (Exception e) { e.printStackTrace(); }
					}
					if (menuState != 16) {
						// Runs on every menu frame except pause; toggleMusic returns at once
						// unless musicOn and musicPlaying differ.
						toggleMusic();
					}
					g.setColor(0, 0, 0);
					g.fillRect(0, scrollBackground.getHeight(), displayWidth, displayHeight);
					g.drawImage(menuBackground, 0, 57, 20);
					g.setFont(font);
					if (menuState != 104) {
						// Entry 0 is the title, drawn with a shadow; the selected entry is drawn
						// yellow on a dark red shadow and the rest pale blue without visible
						// shadow.
						for (byte item = 0; item < GameState.textTable[menuState].length; ++item) {
							if (item == 0) {
								drawTextWithShadow(g, GameState.textTable[menuState][item], listStartY, colorBase, colorWhite, 0xAAAADD);
							} else if (item == menuSelection) {
								drawMenuItem(g, GameState.textTable[menuState][item], listStartY + (item * menuPadding), colorSelectedShadow, colorSelected,
										0xFF2233);
								if (pulseIndex == pulseColors.length) {
									pulseIndex = 0;
								}
							} else {
								drawMenuItem(g, GameState.textTable[menuState][item], listStartY + (item * menuPadding), colorZero, colorDim, 0x555555);
							}
						}
					}
					// Scrolling-text states draw the loaded lines instead of option widgets; only
					// the options screen (8) draws extra sprites and the phase caption.
					if (menuState != 104 && menuState != 12 && menuState != 25 && menuState != 21 && menuState != 22 && menuState != 23 && menuState != 17
							&& menuState != 19 && menuState != 26) {
						if (menuState == 8) {
							// Frame 0 or 1 shows on or off at both ends of the vibration row (y
							// 67) and the music row (y 83).
							if (vibrationOn) {
								optionSprite.setFrame(0);
							} else {
								optionSprite.setFrame(1);
							}
							optionSprite.setPosition(8, 67);
							optionSprite.drawSprite(g);
							optionSprite.setPosition(124, 67);
							optionSprite.drawSprite(g);
							if (musicOn) {
								optionSprite.setFrame(0);
							} else {
								optionSprite.setFrame(1);
							}
							optionSprite.setPosition(8, 83);
							optionSprite.drawSprite(g);
							optionSprite.setPosition(124, 83);
							optionSprite.drawSprite(g);
							g.drawImage(GameState.titleImage, 66, 79, 17);
							g.setColor(255, 255, 255);
							drawTextWithShadow(g, GameState.textListA[gamePhase], 113, colorBase, colorWhite, colorZero);
						}
					} else {
						drawListText(g);
					}
					g.setClip(0, 0, displayWidth, displayHeight);
					// These flags come from drawListText and are cleared on exit from the text
					// states, so the arrows only show for scrollable text.
					if (canScrollUp) {
						optionSprite.setFrame(2);
						optionSprite.setPosition((displayWidth >> 1) - 9, displayHeight - 8);
						optionSprite.drawSprite(g);
					}
					if (canScrollDown) {
						optionSprite.setFrame(3);
						optionSprite.setPosition((displayWidth >> 1) + 9, displayHeight - 8);
						optionSprite.drawSprite(g);
					}
					g.setColor(255, 255, 255);
					updateSoftKeyLabels();
					g.drawString(GameState.textListB[rightLabel], displayWidth - 2, displayHeight - 16, 24);
					g.drawString(GameState.textListB[leftLabel], 2, displayHeight - 16, 20);
					lastMenuState = menuState;
					lastMenuSelection = menuSelection;
					needsRepaint = false;
				}
			}
		}
	}

	/**
	 * The empty check compares references, so only an empty string that is the same object as the
	 * literal is skipped; drawn text sits 2 pixels below y.
	 */
	private void drawMenuItem(Graphics g, String text, int y, int shadowColor, int color, int accentColor) {
		if (text != "") {
			try {
				drawTextWithShadow(g, text, y + 2, shadowColor, color, accentColor);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * The text is centred on halfWidth with anchor 17 (HCENTER | TOP), and every copy is shifted
	 * down by textYOffset.
	 */
	private void drawTextWithShadow(Graphics g, String text, int y, int shadowColor, int color, int accentColor) {
		for (byte i = 0; i < shadowOffsets.length; ++i) {
			g.setColor(shadowColor);
			g.drawString(text, shadowOffsets[i][0] + halfWidth, shadowOffsets[i][1] + y + textYOffset, 17);
		}
		g.setColor(color);
		g.drawString(text, halfWidth, y + textYOffset, 17);
	}

	/**
	 * Writes the four setting bytes as record 1, adding it if the store is empty; a failure is
	 * printed and the values stay only in memory.
	 */
	private void saveSettings() {
		try {
			if (musicOn) {
				settingsBuffer[0] = 1;
			} else {
				settingsBuffer[0] = 0;
			}
			if (sfxOn) {
				settingsBuffer[1] = 1;
			} else {
				settingsBuffer[1] = 0;
			}
			if (vibrationOn) {
				settingsBuffer[2] = 1;
			} else {
				settingsBuffer[2] = 0;
			}
			settingsBuffer[3] = gamePhase;
			recordStore = RecordStore.openRecordStore("TurricanSettings", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(settingsBuffer, 0, settingsBuffer.length);
			} else {
				recordStore.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("problem saving settings");
			e.printStackTrace();
		}
	}

	private void loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore("TurricanSettings", true);
			// With an empty store the defaults are written first, so they are what is read below.
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				saveSettings();
			} else {
				recordStore.getRecord(1, settingsBuffer, 0);
				recordStore.closeRecordStore();
			}
			// Any byte other than 1 reads as off.
			musicOn = settingsBuffer[0] == 1;
			sfxOn = settingsBuffer[1] == 1;
			vibrationOn = settingsBuffer[2] == 1;
			gamePhase = settingsBuffer[3];
			GameState.lives = gamePhase;
			// Applies the loaded flags at once, so the backlight and music match the settings
			// before any menu is drawn.
			setBacklight(vibrationOn);
			toggleMusic();
		} catch (Exception e) {
			e.printStackTrace();
			// If reading fails, the current values are written, so the next start finds a valid
			// record.
			saveSettings();
		}
	}

	/**
	 * Each call draws one 33-pixel step of debriefImage and sleeps 25 ms. A pass runs 25 calls: 6
	 * rows of 4 steps, then one step below the visible area. After the second pass the intro ends:
	 * some campaign level values start play at once, bonus play returns to the bonus menu, and
	 * everything else builds the level summary and shows state 19.
	 */
	public void updateIntro(Graphics g) {
		if (!introBusy) {
			introBusy = true;
			if (introSkip) {
				introBusy = false;
			} else {
				g.setClip(0, 0, 132, 176);
				g.setColor(0);
				g.drawImage(debriefImage, introOffsetX, introOffsetY, 20);
				try {
					Thread.sleep(25L);
				} catch (Exception e) {
				}
				introOffsetX += 33;
				if (introOffsetX >= 132) {
					introOffsetY += 33;
					introOffsetX = 0;
				}
				// Trace: after the row at y 165, y becomes 198 with x 0, so this waits one more
				// call, which draws at (0, 198) and leaves x at 33, before resetting.
				if (introOffsetY > 176 && introOffsetX > 0) {
					introOffsetX = 0;
					introOffsetY = 0;
					if (!introFlip) {
						introFlip = true;
					} else {
						introFlip = false;
						// Two collections and a half-second pause run before the next level loads.
						System.gc();
						System.gc();
						try {
							Thread.sleep(500L);
						} catch (Exception e) {
						}
						if (levelType == LEVEL_TYPE_CAMPAIGN) {
							// These four GameState.currentLevel values load codes 0, 80, 81 and 82
							// and start play without the summary screen.
							if (GameState.currentLevel == 606) {
								currentWorld = 0;
								currentLevelNum = 0;
								loadSelectedLevel();
								menuState = (byte) STATE_PLAYING;
								onLevelComplete();
								GameScreen.gameState = 2;
								introBusy = false;
								return;
							}
							if (GameState.currentLevel == 707) {
								currentWorld = 8;
								currentLevelNum = 0;
								loadSelectedLevel();
								menuState = (byte) STATE_PLAYING;
								onLevelComplete();
								GameScreen.gameState = 2;
								introBusy = false;
								return;
							}
							if (GameState.currentLevel == 808) {
								currentWorld = 8;
								currentLevelNum = 1;
								loadSelectedLevel();
								menuState = (byte) STATE_PLAYING;
								onLevelComplete();
								GameScreen.gameState = 2;
								introBusy = false;
								return;
							}
							if (GameState.currentLevel == 909) {
								currentWorld = 8;
								currentLevelNum = 2;
								loadSelectedLevel();
								menuState = (byte) STATE_PLAYING;
								onLevelComplete();
								GameScreen.gameState = 2;
								introBusy = false;
								return;
							}
						}
						if (levelType == LEVEL_TYPE_BONUS) {
							menuState = 24;
						} else {
							buildLevelText();
							menuState = 19;
						}
					}
				}
				introBusy = false;
			}
		}
	}

	/**
	 * Builds levelText for the summary screen. Campaign and random play list the results unless
	 * currentLevel is 666, which shows textC alone; challenge play delegates to buildScoreText. In
	 * the campaign the results are merged into the records, with a line added for each new best.
	 * Progress is then saved, and the total is shown before loading the text.
	 */
	public void buildLevelText() {
		if (levelType == 0 || levelType == 1) {
			if (GameState.currentLevel == 666) {
				levelText = GameState.textC;
			} else {
				levelText = new StringBuffer(String.valueOf(GameState.textD)).append("* *").toString();
				levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textE).append("*").append(GameState.worldIndex).append("* *")
						.toString();
				levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textF).append("*").append(GameState.gemCount + GameState.totalScore)
						.append("* *").toString();
				levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textG).append("*").append(GameState.textListA[GameState.lives])
						.append("* *").toString();
			}
		} else if (levelType == 2) {
			buildScoreText();
		}
		// The values are narrowed to short before comparison, so isActive and updateLives see only
		// the low 16 bits of totalScore and lives.
		if (levelType == 0 && GameState.currentLevel != 666) {
			if (updateWorldIndex(GameState.worldIndex, currentWorld, currentLevelNum)) {
				levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textListD[0]).append("* *").toString();
			}
			if (isActive((short) GameState.totalScore, currentWorld, currentLevelNum)) {
				levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textListD[1]).append("* *").toString();
			}
			if (updateLives((short) GameState.lives, currentWorld, currentLevelNum)) {
				levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textListD[2]).append("* *").toString();
			}
			saveProgress();
			recalcTotalScore();
			levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textH).append(totalWorldScore).toString();
		}
		loadLevel(levelText, 60, 160, false);
	}

	public void refreshUnlocks() {
		updateUnlocks();
	}

	/**
	 * A null text is shown as "??". The text is split into HudDisplay.bossLines, and the window
	 * restarts at row 0. The visible row count is the height over the row pitch plus 2; with a
	 * 12-pixel font, (160 - 60) / 14 + 2 = 9 rows. The empty-literal check compares references,
	 * and skipping it leaves the previous lines in place.
	 */
	public void loadLevel(String text, int top, int bottom, boolean wave) {
		if (text == null) {
			text = "??";
		}
		if (text != null && text != "") {
			HudDisplay.splitBossText(text);
		}
		rowCount = HudDisplay.bossLines.length;
		rowHeight = font.getHeight();
		listTop = top;
		listBottom = bottom;
		wrapWave = wave;
		waveIndexA = 0;
		waveIndexB = 0;
		visibleRows = (listBottom - listTop) / (rowHeight + rowGap) + 2;
		setListTop(0);
	}

	/**
	 * An index outside 0..rowCount-1 is ignored, so scrolling past either end keeps the same top
	 * row, but the end index is still recomputed.
	 */
	private void setListTop(int index) {
		if (index > -1 && index < rowCount) {
			listTopIndex = index;
		}
		setListEnd(listTopIndex + visibleRows);
	}

	/**
	 * Caps the end at rowCount: with 5 rows, top 0 and 9 visible rows, the end is 5.
	 */
	private void setListEnd(int index) {
		if (index < rowCount) {
			listEndIndex = index;
		} else {
			listEndIndex = rowCount;
		}
	}

	private void scrollListDown() {
		setListTop(listTopIndex + 1);
		GameScreen.fadingIn = true;
	}

	private void scrollListUp() {
		setListTop(listTopIndex - 1);
		GameScreen.fadingIn = true;
	}

	/**
	 * The down arrow shows until the last row is at the top, and the up arrow whenever the top is
	 * past row 0. Each line is drawn black one pixel up and left, then white, clipped to the
	 * 132-pixel-wide band. Without wrapWave every row uses offset 0; with it, each row takes the
	 * next offset and the start index moves once per frame.
	 */
	private void drawListText(Graphics g) {
		canScrollUp = false;
		canScrollDown = false;
		if (listTopIndex != 0) {
			canScrollUp = true;
		}
		if (listTopIndex < rowCount - 1) {
			canScrollDown = true;
		}
		rowDrawY = listTop;
		waveIndexA = waveIndexB;
		g.setClip(0, listTop, 132, listBottom - listTop);
		for (int row = listTopIndex; row < listEndIndex; ++row) {
			g.setColor(0, 0, 0);
			g.drawString(HudDisplay.bossLines[row], 66 + waveOffsets[waveIndexA] - 1, rowDrawY - 1, 17);
			g.setColor(16777215);
			g.drawString(HudDisplay.bossLines[row], 66 + waveOffsets[waveIndexA], rowDrawY, 17);
			rowDrawY += rowHeight + rowGap;
			if (wrapWave && ++waveIndexA >= waveOffsets.length) {
				waveIndexA = 0;
			}
		}
		if (wrapWave && ++waveIndexB >= waveOffsets.length) {
			waveIndexB = 0;
		}
	}

	/**
	 * Briefing text: the world name and one-based level number, one of three textListC lines
	 * chosen by GameState.jumpHeld, then GameState.leftHeld, then neither, and the level's entry
	 * in textTable2.
	 */
	private void buildCompletedLevelText() {
		String text = new StringBuffer(String.valueOf(GameState.worldNames[completedLevelNum])).append(" ").append(completedLevelIdx + 1).append("* *")
				.toString();
		if (GameState.jumpHeld) {
			text = new StringBuffer(String.valueOf(text)).append(GameState.textListC[1]).toString();
		} else if (GameState.leftHeld) {
			text = new StringBuffer(String.valueOf(text)).append(GameState.textListC[2]).toString();
		} else {
			text = new StringBuffer(String.valueOf(text)).append(GameState.textListC[0]).toString();
		}
		text = new StringBuffer(String.valueOf(text)).append("* *").append(GameState.textTable2[completedLevelNum][completedLevelIdx]).toString();
		loadLevel(text, 60, 160, false);
	}

	private void advanceScoreChallenge() {
		// After the last player, play returns to the player-count screen; otherwise the same level
		// setup runs again for the next player.
		if (++scoreIndex >= scores.length) {
			menuState = 4;
			menuSelection = 1;
		} else {
			loadSelectedLevel();
			menuState = (byte) STATE_PLAYING;
			onLevelComplete();
			GameScreen.gameState = 2;
		}
	}

	/**
	 * Stores the current player's result by mode: worldIndex in mode 0; worldIndex * totalScore in
	 * mode 1, plus 2500000 when currentLevel is 1; currentLevel in mode 2, with 666 counted as 0.
	 * After the last player, the best is picked with a strict greater-than, so ties go to the
	 * earlier player, and all players are listed; {300, 500, 500} names player 2. Otherwise the
	 * text shows this result and names the next player.
	 */
	private void buildScoreText() {
		switch (challengeMode) {
		case 0:
			scores[scoreIndex] = GameState.worldIndex;
			break;
		case 1:
			scores[scoreIndex] = GameState.worldIndex * GameState.totalScore;
			if (GameState.currentLevel == 1) {
				scores[scoreIndex] += 2500000;
			}
			break;
		case 2:
			scores[scoreIndex] = GameState.currentLevel;
			if (scores[scoreIndex] == 666) {
				scores[scoreIndex] = 0;
			}
			break;
		}
		if (scoreIndex + 1 >= scores.length) {
			int bestIndex = 0;
			int bestScore = 0;
			for (int i = 0; i < scores.length; ++i) {
				if (scores[i] > bestScore) {
					bestScore = scores[i];
					bestIndex = i;
				}
			}
			switch (challengeMode) {
			case 0:
				levelText = GameState.textU;
				break;
			case 1:
				levelText = GameState.textS;
				break;
			case 2:
				levelText = GameState.textT;
				break;
			}
			levelText = new StringBuffer(String.valueOf(levelText)).append("* *").append(GameState.textV).append(" ").append(bestIndex + 1).append(" ")
					.append(GameState.textW).append("* *").toString();
			levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textX).append("* *").toString();
			for (int i = 0; i < scores.length; ++i) {
				levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textV).append(" ").append(i + 1).append("*").toString();
				levelText = new StringBuffer(String.valueOf(levelText)).append(scores[i]).append("*").toString();
			}
			// Each finished challenge switches the map used by the next one.
			multiVariant = !multiVariant;
		} else {
			levelText = new StringBuffer(String.valueOf(GameState.textV)).append(" ").append(scoreIndex + 1).append("* *").toString();
			levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textY).append("*").append(scores[scoreIndex]).append("* *").toString();
			levelText = new StringBuffer(String.valueOf(levelText)).append(GameState.textV).append(" ").append(scoreIndex + 2).append(" ").append(GameState.textZ).toString();
		}
	}

	/**
	 * Branches on the challengeMode field, which select sets just before. Mode 0 opens the map so
	 * each player picks a level; the other modes load a multi map at once.
	 */
	private void startChallenge(int mode, int players) {
		scores = new int[players];
		scoreIndex = 0;
		scoreTally = 0;
		if (challengeMode == 0) {
			menuState = 103;
		} else {
			loadSelectedLevel();
			menuState = (byte) STATE_PLAYING;
			onLevelComplete();
			GameScreen.gameState = 2;
		}
	}

	/**
	 * Resets shared GameState to a fresh-level baseline, then loads level data. Challenge modes 1
	 * and 2 load a multi map chosen by multiVariant, set up the camera and player, and return.
	 * Every other case uses the world * 10 + level code in screenWidth; a code without a case,
	 * such as 83, loads nothing. Any exception is swallowed.
	 */
	private void loadSelectedLevel() {
		try {
			GameState.FLAG_ALL = 65535;
			GameState.bossActive = true;
			GameState.bossDefeated = false;
			GameState.currentLevel = -1;
			GameState.worldIndex = 0;
			GameState.initialVelY = -1;
			GameState.totalScore = 0;
			GameState.gemCount = 0;
			GameState.triggerRegistry.resetTriggers();
			GameState.entityManager.clearEntities();
			GameState.cutScene.stopCutScene();
			GameState.focusOn();
			GameState.spritePool.clearAll();
			GameState.jumpHeld = false;
			GameState.leftHeld = false;
			GameState.upHeld = false;
			GameState.PLAYER_MAX_SHIELD = 200;
			GameState.musicEnabled = true;
			if (levelType == LEVEL_TYPE_MULTI) {
				GameState.weaponLevel = 0;
				// Challenge mode 0 skips this block and loads the map-chosen level through the
				// code switch below, with weaponLevel kept at 0.
				if (challengeMode != 0) {
					switch (challengeMode) {
					case 1:
						if (multiVariant) {
							// Mode 1 places four entities at fixed coordinates; the two maps use
							// different positions for the same ids.
							GameScreen.levelData.loadLevel("/multi1.ptr_optb", 0);
							GameState.entityManager.updateEntity(256, 672, 1224, 828758, 0, 0);
							GameState.entityManager.updateEntity(258, 1032, 1224, 273001, 1, 0);
							GameState.entityManager.updateEntity(258, 1200, 888, 273002, 1, 0);
							GameState.entityManager.updateEntity(257, 768, 912, 273004, 0, 0);
						} else {
							GameScreen.levelData.loadLevel("/multi2.ptr_optb", 1);
							GameState.entityManager.updateEntity(256, 432, 816, 828758, 0, 0);
							GameState.entityManager.updateEntity(258, 336, 744, 273001, 0, 0);
							GameState.entityManager.updateEntity(258, 168, 744, 273002, 1, 0);
							GameState.entityManager.updateEntity(257, 792, 672, 273004, 1, 0);
						}
						GameState.jumpHeld = false;
						GameState.rightHeld = false;
						GameState.leftHeld = false;
						break;
					case 2:
						if (multiVariant) {
							GameScreen.levelData.loadLevel("/multi2.ptr_optb", 1);
							GameScreen.levelData.loadExtended("/multi2.ptr_optx");
						} else {
							GameScreen.levelData.loadLevel("/multi1.ptr_optb", 0);
							GameScreen.levelData.loadExtended("/multi1.ptr_optx");
						}
						GameState.jumpHeld = true;
						GameState.rightHeld = false;
						GameState.leftHeld = false;
						break;
					}
					GameState.camera.setPanTarget(1, 1, 3200, 2000);
					GameState.camera.focusOnEntity(828758);
					GameState.player.startAction();
					return;
				}
			} else {
				// The weapon level depends on the phase setting, which must stay a valid index
				// into weaponPowerTable.
				GameState.weaponLevel = GameState.weaponPowerTable[gamePhase];
			}
			screenWidth = currentWorld * 10 + currentLevelNum;
			switch (screenWidth) {
			case 0:
				GameScreen.levelData.loadLevel("/academy1.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/academy1.ptr_optx");
				break;
			case 1:
				GameScreen.levelData.loadLevel("/academy2.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/academy2.ptr_optx");
				break;
			case 2:
				GameScreen.levelData.loadLevel("/academy3.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/academy3.ptr_optx");
				break;
			case 3:
				GameScreen.levelData.loadLevel("/academy4.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/academy4.ptr_optx");
				break;
			case 4:
				GameScreen.levelData.loadLevel("/academy5.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/academy5.ptr_optx");
				// A few levels replace the default FLAG_ALL of 65535 set at the top of this
				// method.
				GameState.FLAG_ALL = 1368;
				break;
			case 10:
				GameScreen.levelData.loadLevel("/desert1.ptr_optb", 1);
				GameScreen.levelData.loadExtended("/desert1.ptrx");
				break;
			case 11:
				GameScreen.levelData.loadLevel("/desert2.ptr_optb", 1);
				GameScreen.levelData.loadExtended("/desert2.ptrx");
				break;
			case 12:
				GameScreen.levelData.loadLevel("/desert3.ptr_optb", 1);
				GameScreen.levelData.loadExtended("/desert3.ptrx");
				break;
			case 13:
				GameScreen.levelData.loadLevel("/desert4.ptr_optb", 1);
				GameScreen.levelData.loadExtended("/desert4.ptrx");
				break;
			case 14:
				GameScreen.levelData.loadLevel("/desert5.ptr_optb", 1);
				GameScreen.levelData.loadExtended("/desert5.ptrx");
				break;
			case 15:
				GameScreen.levelData.loadLevel("/desert6.ptr_optb", 1);
				GameScreen.levelData.loadExtended("/desert6.ptrx");
				break;
			case 20:
				GameScreen.levelData.loadLevel("/industrial1.ptr_optb", 2);
				GameScreen.levelData.loadExtended("/industrial1.ptrx");
				break;
			case 21:
				GameScreen.levelData.loadLevel("/industrial2.ptr_optb", 2);
				GameScreen.levelData.loadExtended("/industrial2.ptrx");
				break;
			case 22:
				GameScreen.levelData.loadLevel("/industrial3.ptr_optb", 2);
				GameScreen.levelData.loadExtended("/industrial3.ptrx");
				break;
			case 23:
				GameScreen.levelData.loadLevel("/industrial4.ptr_optb", 2);
				GameScreen.levelData.loadExtended("/industrial4.ptrx");
				break;
			case 24:
				GameScreen.levelData.loadLevel("/industrial5.ptr_optb", 2);
				GameScreen.levelData.loadExtended("/industrial5.ptrx");
				break;
			case 25:
				GameScreen.levelData.loadLevel("/industrial6.ptr_optb", 2);
				GameScreen.levelData.loadExtended("/industrial6.ptrx");
				break;
			case 30:
				GameScreen.levelData.loadLevel("/water1.ptr_optb", 3);
				GameScreen.levelData.loadExtended("/water1.ptrx");
				GameState.FLAG_ALL = 936;
				break;
			case 31:
				GameScreen.levelData.loadLevel("/water2.ptr_optb", 3);
				GameScreen.levelData.loadExtended("/water2.ptrx");
				GameState.FLAG_ALL = 696;
				break;
			case 32:
				GameScreen.levelData.loadLevel("/water3.ptr_optb", 3);
				GameScreen.levelData.loadExtended("/water3.ptr_optx");
				GameState.FLAG_ALL = 864;
				break;
			case 33:
				GameScreen.levelData.loadLevel("/water4.ptr_optb", 3);
				GameScreen.levelData.loadExtended("/water4.ptr_optx");
				GameState.FLAG_ALL = 792;
				break;
			case 34:
				GameScreen.levelData.loadLevel("/water5.ptr_optb", 3);
				GameScreen.levelData.loadExtended("/water5.ptr_optx");
				GameState.FLAG_ALL = 864;
				break;
			case 35:
				GameScreen.levelData.loadLevel("/water6.ptr_optb", 3);
				GameScreen.levelData.loadExtended("/water6.ptr_optx");
				GameState.FLAG_ALL = 624;
				break;
			case 40:
				GameScreen.levelData.loadLevel("/finale1.ptr_optb", 1);
				GameScreen.levelData.loadExtended("/finale1.ptr_optx");
				break;
			case 80:
				GameScreen.levelData.loadLevel("/tutorialSTANDARD.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/tutorialSTANDARD.ptr_optx");
				break;
			case 81:
				GameScreen.levelData.loadLevel("/tutorialJETPACK.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/tutorialJETPACK.ptr_optx");
				break;
			case 82:
				GameScreen.levelData.loadLevel("/tutorialSPACESHIP.ptr_optb", 0);
				GameScreen.levelData.loadExtended("/tutorialSPACESHIP.ptr_optx");
				break;
			}
		} catch (Exception e) {
		}
	}

	public void loadBonusText() {
		// Sets spriteEffect10's screenHeight to 137 before loading the first extras text page.
		GameState.spriteEffect10.screenHeight = 137;
		loadLevel(GameState.textK, 60, 160, false);
	}

	public void loadLevelPrefixText() {
		loadLevel(GameState.levelPrefix, 60, 160, false);
	}

	/**
	 * Every hand-off to play calls this method; its body is empty.
	 */
	public void onLevelComplete() {
	}

	public void toggleMusic() {
		// Only acts when the wanted state (musicOn) differs from the current one (musicPlaying),
		// so calling it on every frame costs nothing.
		if (musicPlaying && musicOn || !musicPlaying && !musicOn) {
			return;
		}
		if (musicOn) {
			// SafeMidiPlayer opens /theme.mid and throws nothing; play(true) loops the track.
			if (GameState.musicPlayer == null) {
				GameState.musicPlayer = new SafeMidiPlayer("theme");
			}
			GameState.musicPlayer.play(true);
			musicPlaying = true;
		} else {
			// Reached only when musicPlaying is true, which this method sets only after a player
			// exists.
			GameState.musicPlayer.stop();
			musicPlaying = false;
		}
	}

	public void setBacklight(boolean on) {
		// Display.flashBacklight takes a duration in milliseconds: Integer.MAX_VALUE keeps the
		// light on as long as possible and 0 turns it off; the vibrationOn flag decides which.
		TurricanMidlet.display.flashBacklight(on ? Integer.MAX_VALUE : 0);
	}
}
