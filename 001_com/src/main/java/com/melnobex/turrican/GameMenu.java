/*
 * Runs the game's front-end menus as a state machine driven by the integer `state`. `paint` draws
 * the current menu or text page each frame, and `upPressed`, `downPressed`, `firePressed` and
 * `back` move `selection` or switch `state`. Text pages read `GameState.currentItems`, which
 * `wrapText` or a page array must fill before `listMode` is set, because `paint` and `moveDown`
 * index it directly. `loadRecords` and `saveRecord` move the progress tables and settings between
 * `recordBuffer` and two RMS stores. `finishLevel` and `cancelLevel` turn a played level's outcome
 * into table updates or a result page.
 */
package com.melnobex.turrican;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameMenu {

	public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Its height plus 2 is the row pitch for every menu and text page, including pages drawn with
	 * `smallFont`, and it also sets `visibleItems`.
	 */
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font infoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Menu codes used here: 0 main, 2 options, 3/201/202/203 help pages, 4 pause, 5 section
	 * select, 6 chapters, 7 exit menu, 100-102 level text pages, 200 info page, 204 end screen.
	 * The non-list codes also index `menuLabels`.
	 */
	public int state;
	/**
	 * In menu mode this is a 1-based option index, because 0 is the heading. On text pages it is
	 * the 0-based index of the first visible line, and `paint` recomputes it.
	 */
	public int selection;

	/**
	 * Tells `back()` in the exit menu (state 7) where to go: the main menu when true, the pause
	 * menu when false.
	 */
	private boolean returnToStart = true;
	/**
	 * Together with `pendingIndex` and `returnState`, this records what opened the info page
	 * (state 200). `activate` uses it to pick the action and `back` uses it to restore the menu
	 * and option.
	 */
	private int pendingAction = -1;
	private int pendingIndex = -1;
	private int returnState = -1;

	/**
	 * `back()` from options restores `savedState` and `savedSelection`; they are set to 0/4 from
	 * the main menu or 4/2 from the pause menu.
	 */
	int savedState;
	int savedSelection;
	/**
	 * The section-select option that opened page 100, restored as `selection` when that page is
	 * left.
	 */
	int levelGroup;

	/**
	 * Indexed as `[state][option][row]`: option 0 is the heading, and each option may span several
	 * rows. `length - 1` is therefore the count of selectable options.
	 */
	public static String[][][] menuLabels;
	public static String[] difficultyNames;
	public static String[] levelPageOne;
	public static String[] levelPageTwo;
	public static String[] levelPageThree;
	public static String[] levelPageFour;
	public static String[] levelPageFive;
	public static String[] levelPageSix;
	public static String[] helpPages;
	public static String[] scorePages;
	public static String[] highscorePages;
	public static String introText;

	/**
	 * Indices into `softKeyLabels`, where -1 means no label; both are recomputed at the start of
	 * every `paint`.
	 */
	private int leftKeyLabel = -1;
	private int rightKeyLabel = -1;

	public static String[] softKeyLabels;

	private RecordStore recordStore = null;

	/**
	 * Byte cursors into `recordBuffer` for load and save; `writeInt` and `readInt` do not advance
	 * them, so callers add 4.
	 */
	private int readPos;
	private int writePos;

	/**
	 * Shared by load and save. Mode 0 needs 12 bytes per table cell, so 256 bytes hold at most 21
	 * cells.
	 */
	private byte[] recordBuffer = new byte[256];
	private byte byteTemp;
	/**
	 * Each `recordBuffer` byte, widened to int by `readInt` before reassembly.
	 */
	private int byte0;
	private int byte1;
	private int byte2;
	private int byte3;

	private int itemCount;
	private int barLength = 64;
	private int segmentLength;

	/**
	 * The text window lies between `listTop` and `listBottom`. For example, with a 320 px screen,
	 * `listBottom` is 296 and `listCenter` is (242 >> 1) + 54 = 175, because `-` binds tighter
	 * than `>>`.
	 */
	private int listTop = 54;
	private int listBottom = GameState.screenHeight - 24;
	private int listCenter = (listBottom - listTop >> 1) + listTop;
	private final int listHeight = listBottom - listTop;

	/**
	 * Running y of the line being drawn while `paint` walks a text page.
	 */
	int scrollY;


	/**
	 * Lines that fit in the window, minus one. For example, 242 px / 16 px = 15, so 14 lines.
	 */
	private int visibleItems;

	/**
	 * Counts menu ticks in the main and pause menus; past 9 the exit menu is shown.
	 */
	int frameCounter;

	/**
	 * Always reset to 0 before the option scroller is positioned around y 160.
	 */
	int yOffset;

	/**
	 * A 12-step cycle of pixel offsets that makes the scroll arrows bob; `paint` advances it once
	 * per frame while a scroller is shown.
	 */
	int[] bobOffsets = {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
	int bobIndex = 0;

	public static int barBorderColor = 0x2c2200;
	public static int barFillColor = 0x7a5f00;
	public static int barThumbColor = 0xffd856;
	public static int shadowColor = 0x222233;
	public static int highlightShadowColor = 0x333355;
	public static int textColor = 0xddddff;
	public static int highlightTextColor = 0xcccccc;

	private int rowIndex;
	private int offsetIndex;
	private int rowY;

	/**
	 * One-pixel offsets where the shadow copies of a string are drawn before the text itself,
	 * giving an outline. The small variant uses only the two diagonal offsets.
	 */
	private int[][] shadowOffsets = {
		{-1, -1},
		{1, -1},
		{-1, 1},
		{1, 1},
		{-1, 0},
		{1, 0}
	};

	private int[][] smallShadowOffsets = {
		{-1, -1},
		{1, 1}
	};

	/**
	 * Set to true by the constructor, `invalidate` and `openMenu`; cleared by the key handlers
	 * once a press is handled.
	 */
	public boolean needsRedraw;

	/**
	 * The `GameScreen.state` saved by `openMenu`, written back when the pause menu resumes play.
	 */
	private int menuId;

	/**
	 * True while the menu was opened from gameplay. In the options menu this limits navigation to
	 * option 1, blocks difficulty changes and hides the option scroller.
	 */
	boolean isSubMenu;

	/**
	 * Scanner state for the first pass of `wrapText`; it is reset on every call.
	 */
	private int scanPos;
	private int lastSpace;
	private int lineStart;
	private boolean lineDone = false;
	private boolean lineBreak;
	private boolean forcedBreak;

	/**
	 * False means option navigation over `menuLabels`; true means a text page over
	 * `GameState.currentItems`.
	 */
	private boolean listMode;


	/**
	 * Filled by `wrapText` as start/end offset pairs, with -5 after a pair that needs a hyphen and
	 * -1 as terminator.
	 */
	private int[] lineBreaks = new int[202];
	private int breakIndex;
	private int lineCount;
	/**
	 * Y of the first drawn line. Auto-scrolling pages decrement it each frame; manual pages move
	 * it 5 px per key press.
	 */
	private int scrollOffset;
	/**
	 * Only `paint` assigns it, always to true, on any text page. From then on, up/down in list
	 * mode adjust `scrollOffset` rather than `selection`.
	 */
	private boolean scrollable;

	/**
	 * Starts on the main menu with the first option selected. `visibleItems` uses the window
	 * fields, which are initialised before the constructor body runs.
	 */
	public GameMenu() {
		needsRedraw = true;
		state = 0;
		selection = 1;
		visibleItems = (listBottom - listTop) / menuFont.getHeight() - 1;
	}

	/**
	 * Loads progress (mode 0) and then settings (mode 1); the success flags returned by
	 * `loadRecord` are ignored.
	 */
	public final void loadRecords() {
		loadRecord(0);
		loadRecord(1);
	}

	/**
	 * Serialises one record into `recordBuffer` and stores it. Mode 0 writes progress, score and
	 * time for each cell in row-major order as little-endian ints; mode 1 writes five bytes:
	 * sound, music and vibration flags as 1/0, then difficulty and language. Any exception is
	 * swallowed, so a failed save leaves no trace.
	 */
	private void saveRecord(int mode) {
		try {
			writePos = 0;
			switch (mode) {
				case 0:

					for (int row = 0; row < GameCanvas2.progressTable.length; row++) {

						for (int col = 0; col < GameCanvas2.progressTable[0].length; col++) {

							writeInt(GameCanvas2.progressTable[row][col], writePos);
							writePos = writePos + 4;

							writeInt(GameCanvas2.scoreTable[row][col], writePos);
							writePos = writePos + 4;

							writeInt(GameCanvas2.timeTable[row][col], writePos);
							writePos = writePos + 4;

						}

					}

					break;
				case 1:

					if (GameState.soundEnabled) {
						recordBuffer[writePos++] = 1;
					} else {
						recordBuffer[writePos++] = 0;
					}

					if (GameState.musicEnabled) {
						recordBuffer[writePos++] = 1;
					} else {
						recordBuffer[writePos++] = 0;
					}

					if (GameState.vibrationEnabled) {
						recordBuffer[writePos++] = 1;
					} else {
						recordBuffer[writePos++] = 0;
					}

					recordBuffer[writePos++] = (byte) (GameCanvas2.difficulty);

					recordBuffer[writePos++] = (byte) (GameScreen.selectedLanguage);
					break;
			}

			// The store name is the prefix plus the mode, for example "TurricanRMS0", and the
			// store is created if missing.
			recordStore = RecordStore.openRecordStore(new StringBuffer().append("TurricanRMS").append(mode).toString(), true);

			// The first save adds the record, which gets ID 1 in a new store; later saves
			// overwrite ID 1 in place.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(recordBuffer, 0, writePos);
			} else {
				recordStore.setRecord(1, recordBuffer, 0, writePos);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens without creating, so a missing store throws into the catch. There, for settings only,
	 * the current values are saved as defaults and false is returned. Parsing reads the same
	 * layout `saveRecord` writes.
	 */
	private boolean loadRecord(int mode) {
		try {

			recordStore = RecordStore.openRecordStore(new StringBuffer().append("TurricanRMS").append(mode).toString(), false);

			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
			} else {
				recordStore.getRecord(1, recordBuffer, 0);
				recordStore.closeRecordStore();
			}

			readPos = 0;
			switch (mode) {
				case 0:

					for (int x = 0; x < GameCanvas2.progressTable.length; x++) {

						for (int u = 0; u < GameCanvas2.progressTable[0].length; u++) {

							GameCanvas2.progressTable[x][u] = readInt(readPos);
							readPos = readPos + 4;

							GameCanvas2.scoreTable[x][u] = readInt(readPos);
							readPos = readPos + 4;

							GameCanvas2.timeTable[x][u] = readInt(readPos);
							readPos = readPos + 4;

						}

					}

					break;
				case 1:

					// A flag counts as on only when its byte is exactly 1.
					GameState.soundEnabled = recordBuffer[readPos++] == 1;

					GameState.musicEnabled = recordBuffer[readPos++] == 1;

					GameState.vibrationEnabled = recordBuffer[readPos++] == 1;

					GameCanvas2.difficulty = recordBuffer[readPos++];

					GameScreen.selectedLanguage = recordBuffer[readPos++];

					break;
			}

			return true;
		} catch (Exception e) {
			if (mode != 0) {
				saveRecord(mode);

			}

			return false;
		}

	}

	/**
	 * Stores `value` little-endian at `position`. For example, 0x01020304 becomes bytes 04 03 02
	 * 01.
	 */
	private void writeInt(int value, int position) {
		byteTemp = (byte) (value & 0xff);
		recordBuffer[position] = byteTemp;

		byteTemp = (byte) ((value >> 8) & 0xff);
		recordBuffer[position + 1] = byteTemp;

		byteTemp = (byte) ((value >> 16) & 0xff);
		recordBuffer[position + 2] = byteTemp;

		byteTemp = (byte) ((value >> 24) & 0xff);
		recordBuffer[position + 3] = byteTemp;

	}

	/**
	 * Inverse of `writeInt`. Bytes read from a byte array are signed, so 0xF0 arrives as -16 and
	 * the +256 correction restores 240 before the bytes are shifted into place. A position past
	 * the buffer yields 0.
	 */
	private int readInt(int position) {
		try {
			byte0 = recordBuffer[position];
			byte1 = recordBuffer[position + 1];
			byte2 = recordBuffer[position + 2];
			byte3 = recordBuffer[position + 3];

			if (byte0 < 0) {
				byte0 = byte0 + 256;
			}
			if (byte1 < 0) {
				byte1 = byte1 + 256;
			}
			if (byte2 < 0) {
				byte2 = byte2 + 256;
			}
			if (byte3 < 0) {
				byte3 = byte3 + 256;
			}

			return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Draws one whole frame: idle handling, soft-key labels, background, title, the state's
	 * content, a scroller, section icons and the soft keys, in that order.
	 */
	public final void paint(Graphics g) {
		// Each `menuTick` seen in the main or pause menu counts once. On the tenth, the exit menu
		// opens, and `returnToStart` records whether back should return to main or pause.
		if ((state == 0 || state == 4) && GameState.menuTick) {
			GameState.menuTick = false;
			frameCounter = frameCounter + 1;
			if (frameCounter > 9) {
				frameCounter = 0;
				if (state == 0) {
					returnToStart = true;
					state = 7;
					selection = 1;
				} else {
					returnToStart = false;
					state = 7;
					selection = 1;
				}
			}
		}

		leftKeyLabel = -1;
		rightKeyLabel = -1;
		switch (state) {
			case 0:
				rightKeyLabel = 0;
				break;
			case 2:
				leftKeyLabel = 2;
				rightKeyLabel = 5;
				break;
			case 3:
			case 201:
				leftKeyLabel = 1;
				rightKeyLabel = 6;
				break;
			case 5:
				leftKeyLabel = 1;
				// Only options 1-6 of section select open a page, so the right label is shown only
				// for them.
				if (selection < 7) {
					rightKeyLabel = 0;
				}
				break;
			case 100:
			case 101:
			case 102:
			case 204:
				rightKeyLabel = 2;
				break;
			case 200:
				leftKeyLabel = 4;
				rightKeyLabel = 3;
				break;
			case 202:
				leftKeyLabel = 1;
				rightKeyLabel = 2;
				break;
			default:
				leftKeyLabel = 1;
				rightKeyLabel = 0;
				break;
		}

		// The end screen animates the backdrop. Every other state clears to black and tiles
		// `bgImage` four times at 64 px steps, using anchor 20 (TOP|LEFT).
		if (state == 204) {
			GameState.backdrop.update();
			GameState.backdrop.paint(g);
		} else {

			g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

			// TILED BACKGROUND
			g.drawImage(GameState.bgImage, 0 * 64, 0, 20);
			g.drawImage(GameState.bgImage, 1 * 64, 0, 20);
			g.drawImage(GameState.bgImage, 2 * 64, 0, 20);
			g.drawImage(GameState.bgImage, 3 * 64, 0, 20);

		}

		// TITLE: MENU
		drawShadowedText(g, "T U R R I C A N", GameState.screenWidth >> 1, 32, 17, 0x000000, 0xffffff);

		g.setFont(menuFont);

		// The help states switch to the small font and fall through into the end-screen case,
		// sharing its auto-scroll.
		switch (state) {
			case 3:
			case 201:
			case 202:
			case 203:
				g.setFont(smallFont);
			case 204: // END SCREEN
				scrollable = true;
				try {
					g.setClip(0, listTop, GameState.screenWidth, listBottom - listTop);
					// The post-decrement moves the page up one pixel per frame.
					scrollY = scrollOffset--;
					for (int index2 = selection; index2 < GameState.currentItems.length; index2++) {
						// Only lines near the window are drawn, with a 20 px margin above so
						// partly clipped lines still show.
						if ((scrollY > listTop - 20) && (scrollY < listBottom)) {
							drawSmallShadowedText(g, GameState.currentItems[index2], 13, scrollY, 20, 0x000000, 0xffffff);
						}

						scrollY += menuFont.getHeight() + 2;
						// Once the last line has passed above the window, scrolling restarts from
						// the bottom. For example, a page of 10 lines at 18 px pitch loops after
						// about 180 + 262 frames.
						if (index2 == GameState.currentItems.length - 1 && scrollY < listTop - 20) {
							scrollOffset = listBottom;
						}
						if (scrollY > listBottom) {
							break;
						}
					}
				} catch (Exception e) {
				}

				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				break;
			// Manual pages: `scrollOffset` is set only by the keys, and `selection` becomes the
			// first line drawn inside the window, which the text scroller and `downPressed` rely
			// on.
			case 100:
			case 101:
			case 102:
			case 200:
				scrollable = true;
				try {
					g.setClip(0, listTop, GameState.screenWidth, listBottom - listTop);
					scrollY = scrollOffset;
					selection = -1;
					for (int index = 0; index < GameState.currentItems.length; index++) {
						if ((scrollY > listTop - 20) && (scrollY < listBottom)) {
							drawSmallShadowedText(g, GameState.currentItems[index], 13, scrollY, 20, 0x000000, 0xffffff);
							if (selection == -1) {
								selection = index;
							}
						}

						scrollY += menuFont.getHeight() + 2;
						if (scrollY > listBottom) {
							break;
						}
					}
				} catch (Exception e) {
				}
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				break;
			// Menus show only the heading, centred at y 76, and the current option, centred at y
			// 180.
			default:
				drawOptionList(g, state, 0, 76);
				drawOptionList(g, state, selection, 180);
				break;
		}

		// Option 2 shows the difficulty name at the bottom (anchor 33, BOTTOM|HCENTER). Otherwise
		// the cursor sprite shows frame 0 only when option 1 is selected and sound is on.
		if (state == 2) // OPTIONS
		{
			if (selection == 2) {
				drawShadowedText(g, difficultyNames[GameCanvas2.difficulty], GameState.screenWidth >> 1, GameState.screenHeight - 16, 33, 0x000000, 0xffffff);
			} else {

				if (selection == 1 && GameState.soundEnabled) {
					GameState.cursorSprite.setFrame(0);
				} else {
					GameState.cursorSprite.setFrame(1);
				}

				GameState.cursorSprite.paint(g, (GameState.screenWidth >> 1) - 8, GameState.screenHeight - 32);
			}

		}

		// Option scroller: a 64 px bar centred on y 160 split into one segment per option. For
		// example, 8 options give 8 px segments, and option 3's thumb sits 16 px below the bar
		// top.
		if (listMode == false) // DRAW OPTION SCROLLER
		{
			if (isSubMenu == false || state != 2) // IF 'GAME MENU': DON'T SHOW SCROLLER
			{
				yOffset = 0;
				try {
					itemCount = menuLabels[state].length - 1;
				} catch (Exception e) {
					itemCount = -1;
				}
				segmentLength = 64 / itemCount;
				barLength = segmentLength * itemCount;
				g.setColor(barBorderColor);
				g.fillRect(2, 160 + yOffset - (barLength >> 1) - 1, 8, barLength + 2);
				g.setColor(barFillColor);
				g.fillRect(3, 160 + yOffset - (barLength >> 1), 6, barLength);
				g.setColor(barThumbColor);
				g.fillRect(3, 160 + yOffset - (barLength >> 1) + (selection - 1) * segmentLength, 6, segmentLength);
				// The up arrow appears past the first option and the down arrow before the last.
				if (selection > 1) {
					GameState.arrowSprite.setFrame(0);
					GameState.arrowSprite.paint(g, 2, 160 + yOffset - (barLength >> 1) - 10 - bobOffsets[bobIndex]);
				}
				if (selection != menuLabels[state].length - 1) {
					GameState.arrowSprite.setFrame(1);
					GameState.arrowSprite.paint(g, 2, 160 + yOffset + (barLength >> 1) + 2 + bobOffsets[bobIndex]);
				}
				bobIndex = bobIndex + 1;
				if (bobIndex >= bobOffsets.length) {
					bobIndex = 0;
				}
			}
		} else if (state == 3 || state == 201 || state == 202 || state == 203 || state == 204) // AUTO-SCROLLING PAGES
		{
		// NOTHING TO SHOW
		} else // DRAW TEXT SCROLLER
		{
			// Text scroller, shown only when the page holds more lines than `visibleItems`.
			try {
				itemCount = GameState.currentItems.length;
			} catch (Exception e) {
				itemCount = -1;
			}

			if (itemCount > visibleItems) {
				if (itemCount >= visibleItems) {
					// Counts scroll positions. For example, 30 lines with 14 visible give 30 - 13
					// = 17 positions, so 242 / 17 = 14 px segments and a 238 px bar.
					itemCount = itemCount - (visibleItems - 1);
				}

				segmentLength = listHeight / itemCount;
				barLength = segmentLength * itemCount;

				g.setColor(barBorderColor);
				g.fillRect(2, listCenter - (barLength >> 1) - 1, 8, barLength + 2);
				g.setColor(barFillColor);
				g.fillRect(3, listCenter - (barLength >> 1), 6, barLength);
				g.setColor(barThumbColor);
				g.fillRect(3, listCenter - (barLength >> 1) + selection * segmentLength, 6, segmentLength);
				// The up arrow shows unless the first line is at the top and not scrolled above
				// `listTop`.
				if ((selection != 0) || (selection == 0 && scrollOffset < listTop)) {
					GameState.arrowSprite.setFrame(0);
					GameState.arrowSprite.paint(g, 2, listCenter - (barLength >> 1) - 10 - bobOffsets[bobIndex]);
				}
				// The down arrow shows while `selection` is below `length - visibleItems`, the
				// point where `downPressed` stops scrolling.
				if (selection < GameState.currentItems.length - visibleItems) {
					GameState.arrowSprite.setFrame(1);
					GameState.arrowSprite.paint(g, 2, listCenter + (barLength >> 1) + 2 + bobOffsets[bobIndex]);
				}
				bobIndex = bobIndex + 1;
				if (bobIndex >= bobOffsets.length) {
					bobIndex = 0;
				}
			}
		}

		// Section options 7-13 preview an icon instead of opening a page: sound, music, or level
		// icon frames 0-4.
		if (state == 5 /* select a Section */) {
			switch (selection) {
				case 7:
					GameState.soundIcon.paint(g, GameState.screenWidth >> 1, GameState.screenHeight - 32);
					break;
				case 8:
					GameState.musicIcon.paint(g, GameState.screenWidth >> 1, GameState.screenHeight - 32);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					GameState.levelIcons.setFrame(selection - 9);
					GameState.levelIcons.paint(g, GameState.screenWidth >> 1, GameState.screenHeight - 32);
					break;
				default:
					break;
			}
		}

		g.setFont(infoFont);

		// When `mirrorSoftKeys` is set, the two labels swap corners. Anchor 36 is BOTTOM|LEFT and
		// 40 is BOTTOM|RIGHT.
		if (GameState.mirrorSoftKeys) {
			if (leftKeyLabel != -1) {
				drawShadowedText(g, softKeyLabels[leftKeyLabel], GameState.screenWidth - 2, GameState.screenHeight - 2, 40, 0x000000, 0xffffff);
			}

			if (rightKeyLabel != -1) {
				drawShadowedText(g, softKeyLabels[rightKeyLabel], 2, GameState.screenHeight - 2, 36, 0x000000, 0xffffff);
			}

		} else {
			if (leftKeyLabel != -1) {
				drawShadowedText(g, softKeyLabels[leftKeyLabel], 2, GameState.screenHeight - 2, 36, 0x000000, 0xffffff);
			}

			if (rightKeyLabel != -1) {
				drawShadowedText(g, softKeyLabels[rightKeyLabel], GameState.screenWidth - 2, GameState.screenHeight - 2, 40, 0x000000, 0xffffff);
			}
		}

		GameState.applySettings(0);
	}

	/**
	 * Centres every row of one option vertically on `y`. For example, 2 rows at a 16 px font give
	 * 2 × 18 / 2 = 18, so drawing starts at y - 18. The heading (option 0) uses the lighter shadow
	 * and its own text colour.
	 */
	private void drawOptionList(Graphics g, int groupIndex, int optionIndex, int y) {
		rowY = y - ((menuLabels[groupIndex][optionIndex].length * (menuFont.getHeight() + 2)) >> 1);

		for (rowIndex = 0; rowIndex < menuLabels[groupIndex][optionIndex].length; rowIndex++) {
			if (optionIndex == 0) // HEADING? USE LIGHTER SHADOW
			{
				g.setColor(highlightShadowColor);
			} else {
				g.setColor(shadowColor);
			}

			for (offsetIndex = 0; offsetIndex < shadowOffsets.length; offsetIndex++) {
				g.drawString(menuLabels[groupIndex][optionIndex][rowIndex], (GameState.screenWidth >> 1) + shadowOffsets[offsetIndex][0], rowY + shadowOffsets[offsetIndex][1], 17);
			}

			if (optionIndex == 0) // HEADING? USE ITS OWN TEXT COLOR
			{
				g.setColor(highlightTextColor);
			} else {
				g.setColor(textColor);
			}

			g.drawString(menuLabels[groupIndex][optionIndex][rowIndex], GameState.screenWidth >> 1, rowY, 17);

			rowY += menuFont.getHeight() + 2;
		}
	}

	/**
	 * Draws `str` at the six outline offsets in `colorReg1`, then on top in `colorReg2`; `startY2`
	 * is the anchor passed to `drawString`.
	 */
	public final void drawShadowedText(Graphics g, String str, int startX, int startY, int startY2, int colorReg1, int colorReg2) {
		int x1;
		int x2;

		g.setColor(colorReg1);
		for (int ix = 0; ix < shadowOffsets.length; ix++) {
			x1 = shadowOffsets[ix][0];
			x2 = shadowOffsets[ix][1];
			g.drawString(str, startX + x1, startY + x2, startY2);
		}

		g.setColor(colorReg2);
		g.drawString(str, startX, startY, startY2);
	}

	/**
	 * Same as `drawShadowedText` but with only the two diagonal shadow copies, used for the denser
	 * text pages.
	 */
	private void drawSmallShadowedText(Graphics g, String str, int startX, int startY, int startY2, int colorReg1, int colorReg2) {
		int x1;
		int x2;

		g.setColor(colorReg1);

		for (int ix = 0; ix < smallShadowOffsets.length; ix++) {
			x1 = smallShadowOffsets[ix][0];
			x2 = smallShadowOffsets[ix][1];
			g.drawString(str, startX + x1, startY + x2, startY2);
		}

		g.setColor(colorReg2);
		g.drawString(str, startX, startY, startY2);
	}

	/**
	 * In menus, one press moves one option, and clearing `upKeyHeld` stops a held key from
	 * repeating. On text pages the text moves down 5 px, undone if that would push the first line
	 * below `listTop`; for example, 52 would become 57 and return to 52.
	 */
	public final void upPressed() {
		moveUp();
		if (listMode == false) {
			needsRedraw = false;
			GameState.upKeyHeld = false;
		} else if (scrollable) {
			scrollOffset += 5;
			if (scrollOffset > listTop) {
				scrollOffset -= 5;
			}
		}
	}

	/**
	 * On text pages the text moves up 5 px until `selection` reaches `length - visibleItems`. A
	 * page that fits entirely (`length <= visibleItems`) never moves.
	 */
	public final void downPressed() {
		moveDown();
		if (listMode == false) {
			needsRedraw = false;
			GameState.downKeyHeld = false;
		} else if (scrollable && selection < GameState.currentItems.length) {
			scrollOffset -= 5;
			if (GameState.currentItems.length > visibleItems) {
				if (selection >= GameState.currentItems.length - visibleItems) {
					scrollOffset += 5;
				}

			} else if (GameState.currentItems.length <= visibleItems) {
				scrollOffset += 5;
			} else if (selection >= GameState.currentItems.length - 1) {
				scrollOffset += 5;
			}
		}
	}

	public final void firePressed() {
		activate();
		needsRedraw = false;

	}

	public final void invalidate() {
		needsRedraw = true;

	}

	/**
	 * Acts on the current option: changes `state` and `selection` within the menu, or sets
	 * `GameCanvas2` level fields and switches `GameScreen.state` to start play or exit.
	 */
	public final void activate() {
		switch (state) {
			case 0: // MAIN:
				switch (selection) {
					// Quick play: chapter 0 with a random stage and level, started through
					// `startMusic`.
					case 1:
						GameCanvas2.chapter = 0;
						GameCanvas2.stage = GameState.randomInt(5);
						GameCanvas2.level = GameState.randomInt(2);
						startMusic();
						break;
					case 2:
						GameCanvas2.chapter = 1;
						GameState.backdrop.playTrack(3);
						GameScreen.state = 6;
						break;
					// New game: opens the chapter menu and clears the two scores and attempt count
					// that `finishLevel` compares.
					case 3:  // NEW GAME:
						state = 6; // GOTO CHAPTERS			 
						selection = 1; // FIRST CHAPTER PRESELECTED...
						GameCanvas2.lifeCount = 0;
						GameCanvas2.coinCount = 0;
						GameCanvas2.attempts = 0;
						break;
					case 4: // OPTIONS:
						savedState = 0;
						savedSelection = 4;
						state = 2;
						selection = 1;
						break;
					case 5: // SELECT LEVEL:
						state = 5;
						selection = 1;
						break;
					// Help auto-scrolls from the bottom, then moves through 201 and 202 on each
					// fire.
					case 6: // HELP:			
						GameState.currentItems = helpPages;
						state = 3;
						selection = 0;
						listMode = true;
						scrollOffset = listBottom;
						break;
					// About: wraps `introText` to the screen width minus 24 and remembers the main
					// menu and this option for `back`. The page starts 5 px below the window top.
					case 7: // ABOUT:
						pendingAction = 0;
						pendingIndex = selection;
						returnState = 0;
						wrapText(introText, GameState.screenWidth - 24, menuFont);
						listMode = true;
						state = 200; // INFOPAGE:
						selection = 0;
						scrollOffset = listTop + 5;
						break;
					case 8: // EXIT GAME:
						returnToStart = true;
						state = 7;
						selection = 1;
						break;
					default:
						break;
				}
				break;

			case 1:
				switch (selection) {
					case 1:
						GameState.backdrop.playTrack(3);
						GameScreen.state = 6;
						break;
					case 2:
						GameCanvas2.level = 0;
						GameCanvas2.stage = 2;
						startMusic();
						break;
					case 3:
						GameState.backdrop.playTrack(1);
						GameScreen.state = 6;
						break;
					case 4:
						GameState.backdrop.playTrack(2);
						GameScreen.state = 6;
						break;
					default:
						break;
				}
				break;

			case 2: // OPTIONS				 
				switch (selection) {
					case 1: // SOUND ON/OFF			
						GameState.soundEnabled = !GameState.soundEnabled;
						GameState.applySettings(0);
						break;
					case 2: // DIFFICULTY LEVEL:							 
						if (!isSubMenu) {
							GameCanvas2.difficulty = GameCanvas2.difficulty + 1;
							// Difficulty cycles 0, 1, 2, 0; it is locked while the menu was opened
							// from play.
							if (GameCanvas2.difficulty > 2) {
								GameCanvas2.difficulty = 0;
							}
						}
						break;
					default:
						break;
				}
				break;

			case 3: //  HELP:
				state = 201;
				GameState.currentItems = scorePages;
				selection = 0;
				scrollOffset = listBottom;
				listMode = true;
				break;

			case 4: // PAUSE:
				switch (selection) {
					case 1: // CONTINUE
						// Continue hands control back to the screen state saved by `openMenu`.
						GameScreen.state = menuId;
						isSubMenu = false;
						break;
					case 2: // OPTIONS:
						savedState = 4;
						savedSelection = 2;
						state = 2;
						selection = 1;
						break;
					case 3: // EXIT TO MAIN MENU:
						state = 0;
						selection = 1;
						isSubMenu = false;
						break;
					case 4: // EXIT TO SYSTEM:
						state = 7;
						returnToStart = false;
						selection = 1;
						break;
					default:
						break;
				}
				break;

			case 5: // STORY-MODE
				// The labelled break picks the page for options 1-6. Options 7 and above open
				// nothing; they only preview icons in `paint`.
				level_menu_switch:{
					switch (selection) {
						case 1:
							GameState.currentItems = levelPageOne;
							break level_menu_switch;
						case 2:
							GameState.currentItems = levelPageTwo;
							break level_menu_switch;
						case 3:
							GameState.currentItems = levelPageThree;
							break level_menu_switch;
						case 4:
							GameState.currentItems = levelPageFour;
							break level_menu_switch;
						case 5:
							GameState.currentItems = levelPageFive;
							break level_menu_switch;
						case 6:
							GameState.currentItems = levelPageSix;
							break level_menu_switch;
						default:
							break;
					}
				}
				if (selection < 7) {
					// Remembered so that fire on page 100 returns to this same option.
					levelGroup = selection;
					state = 100;
					selection = 0;
					listMode = true;
					scrollOffset = listTop;
				}
				break;

			case 6: // CHAPTERS:
				// Each chapter fixes its own level/stage rules, then `showResultText` shows the
				// briefing page 101, whose fire starts play.
				switch (selection) {
					case 1:
						GameCanvas2.chapter = 2;
						GameCanvas2.level = 0;
						GameCanvas2.stage = 1;

						break;
					case 2:
						GameCanvas2.chapter = 3;

						GameCanvas2.level = GameState.randomInt(3);
						GameCanvas2.stage = 1 + GameState.randomInt(3);

						break;
					case 3:
						GameCanvas2.chapter = 4;

						GameCanvas2.level = GameState.randomInt(3);
						if (GameState.randomInt(10) < 5) {
							GameCanvas2.stage = 0;
						} else {
							GameCanvas2.stage = 4;
						}

						break;
					default:
						break;
				}
				showResultText();
				break;

			case 7: // EXIT
				switch (selection) {
					case 1: // RESTART GAME:

						GameCanvas2.level = 0;
						GameCanvas2.stage = 1;

						startMusic();
						break;
					case 2:

						GameCanvas2.level = 0;
						GameCanvas2.stage = 2;

						startMusic();
						break;
					default:
						break;
				}
				break;

			case 100: // SECTION OF STORY-MODE:
				state = 5;
				selection = levelGroup;
				listMode = false;
				break;
			case 101:
				// Briefing page: the track depends on the chapter (track 1 for chapter 4, track 0
				// otherwise), and `GameScreen.state` 6 starts play.
				switch (GameCanvas2.chapter) {
					case 2:
						GameState.backdrop.playTrack(0);
						GameScreen.state = 6;
						break;
					case 3:

						GameState.backdrop.playTrack(0);

						GameScreen.state = 6;
						break;

					case 4:
						GameState.backdrop.playTrack(1);
						GameScreen.state = 6;
						break;
					default:
						break;
				}
				break;

			case 102:
				// Result page of chapters 2-4 returns to main with option 3 (new game)
				// preselected.
				switch (GameCanvas2.chapter) {
					case 2:
					case 3:
					case 4:
						state = 0;
						selection = 3;
						listMode = false;

						break;
					default:
						break;
				}
				break;

			case 200: // SHOW INFO
				// Only the info page opened by main option 7 acts on fire: it saves progress and
				// settings, then sets `GameScreen.state` 10.
				switch (pendingAction) {
					case 0: // EXIT THE GAME
						switch (pendingIndex) {
							case 7:

								saveRecord(0);
								saveRecord(1);

								// FINISH ALL GAME CHANGES
								// AND BACK TO MIDLET...
								GameScreen.state = 10;
								break;
							default:

								break;
						}
						break;
					default:

						break;
				}
				break;
			case 201:
				state = 202;
				GameState.currentItems = highscorePages;
				selection = 0;
				listMode = true;
				scrollOffset = listBottom;
				break;
			case 202: // NICE HASSLE FOR THE HIGH-SCORE PAGES... GO BACK
				state = 0;
				selection = 6;
				listMode = false;
				scrollOffset = listBottom;
				break;
			case 204: // END SCREEN: BACK TO MAIN MENU
				state = 0;
				selection = 2;
				listMode = false;
				break;
			default:
				needsRedraw = false;
				break;
		}
	}

	public final void back() {
		switch (state) {
			case 1: // RESET MENU
				state = 0;
				selection = 1;
				break;

			case 2: // OPTIONS 
				state = savedState;
				selection = savedSelection;
				// Leaving options is the point where settings are saved.
				saveRecord(1); // SETTINGS ARE VALID FOR ALL GAME CHANGES...	
				break;

			case 3:
			case 201:
			case 202:
			case 203: // BACK TO 'HELP'
				state = 0;
				selection = 6;
				listMode = false;
				break;

			case 4: // RETURN TO GAME
				GameScreen.state = menuId;
				isSubMenu = false;
				break;

			case 5: // BACK TO MAIN
				state = 0;
				selection = 5;
				break;

			case 6: // BACK TO MAIN
				state = 0;
				selection = 3;
				break;
			case 7: // BACK TO THE START-MENU
				// `returnToStart` is cleared after use, so a later exit menu opened from pause
				// returns there.
				if (returnToStart) {
					returnToStart = false;
					state = 0;
					selection = 1;
				} else {
					state = 4;
					selection = 1;
				}
				break;
			case 200: // BACKTRACK FROM MESSAGE:
				// Restores the menu that opened the info page, reselecting option 7 or 2 when that
				// was the one recorded.
				state = returnState;
				selection = 1;
				listMode = false;

				switch (pendingAction) {
					case 0: // EXIT THE GAME
						switch (pendingIndex) {
							case 7:
								selection = 7;

								break;
							case 2:
								selection = 2;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}

				break;

			default:
				break;
		}
	}

	private void moveUp() {
		if (listMode == true && !scrollable) {
			selection = selection - 1;
			if (selection < 0) {
				selection = 0;
			}
		} else if (listMode == false) {
			selection = selection - 1;
			if (selection < 1) {
				selection = 1;
			}
		}
	}

	private void moveDown() {
		if (listMode == true && !scrollable) {
			selection = selection + 1;
			if (selection > GameState.currentItems.length - 1) {
				selection = GameState.currentItems.length - 1;
			}
		} else if (listMode == false) {
			// Inside a pause-opened options menu, only option 1 (sound) can be reached.
			if (isSubMenu == true && state == 2) {
				selection = selection + 1;
				if (selection > 1) {
					selection = 1;
				}
			} else {
				selection = selection + 1;
				if (selection > menuLabels[state].length - 1) {
					selection = menuLabels[state].length - 1;
				}
			}
		}
	}

	/**
	 * Shows the pause menu over gameplay, saving the caller's screen state for resume, and clears
	 * held left/right so movement does not continue after play resumes.
	 */
	public final void openMenu(int gameState) {
		menuId = gameState;

		state = 4;
		selection = 1;
		listMode = false;
		isSubMenu = true;

		needsRedraw = true;

		GameState.holdLeft = false;
		GameState.holdRight = false;
	}

	/**
	 * Splits `str` into lines no wider than `maxWidth` and stores them, trimmed, in
	 * `GameState.currentItems`. Pass one records offsets in `lineBreaks`; pass two cuts the
	 * substrings. For example, "AB^CD" records 0,2 then 3,5,-1 and yields "AB" and "CD". "^^"
	 * yields an empty line, because the second '^' opens and closes a zero-length line. Any
	 * exception, such as on an empty string, leaves `currentItems` as it was.
	 */
	public final void wrapText(String str, int maxWidth, Font font) {
		try {

			scanPos = 0;
			lastSpace = 0;
			lineStart = 0;
			lineDone = false;
			lineCount = 0;
			breakIndex = 0;
			while (!lineDone) {
				// SCAN THE STRING, RECORDING START/END OFFSETS OF EACH LINE;
				// '^' FORCES A BREAK, A TOO WIDE LINE BREAKS AT THE LAST SPACE.

				if (str.substring(scanPos, (scanPos + 1)).equals(" ")) {
					lastSpace = scanPos;
					scanPos++;
				} else if (str.substring(scanPos, (scanPos + 1)).equals("^")) {
					lastSpace = scanPos;
					forcedBreak = true;
				} else if (font.stringWidth(str.substring(lineStart, scanPos)) < maxWidth) {
					if (scanPos + 1 < str.length()) {
						scanPos++;
					} else {
						lineBreak = true;
						lineDone = true;
					}
				} else {
					lineBreak = true;
				}

				if (lineBreak == true || forcedBreak == true) {
					// FINALIZE THE CURRENT LINE: 
					lineBreaks[breakIndex++] = lineStart; // FIRST CHAR OF THE LINE
					lineCount++; // ONE MORE LINE...

					if (forcedBreak == true) {
						lineBreaks[breakIndex++] = scanPos; // HARDBREAK AT SCAN-POSITION...
						// SKIP THE BREAK-CHAR:								
						if (scanPos + 1 < str.length()) {
							scanPos++;
						}

						forcedBreak = false;
						lineStart = scanPos;
					} else if (lineDone == true) {
						lineBreaks[breakIndex++] = scanPos + 1; // END VIEWED STRING HERE...
						lineBreaks[breakIndex++] = -1;
					} else if (lastSpace <= lineStart) {
						lineBreaks[breakIndex++] = scanPos; // HARDBREAK AT SCAN-POSITION...

						lineBreaks[breakIndex++] = -5; //  flag: DO THE HYPHENATION...

						lineStart = scanPos;
					} else {
						// Normal wrap: the line ends at the last space and the next line starts at
						// that space, which `trim` removes.
						lineBreaks[breakIndex++] = lastSpace; // NEW LINE STARTS HERE...
						lineStart = lastSpace;
					}
					lineBreak = false;
				}

			}

			GameState.currentItems = new String[lineCount];
			lineCount = 0;

			breakIndex = 0;
			lineDone = false;
			while (lineBreaks[breakIndex] != -1) {
				if (lineBreaks[breakIndex] == -5) {
					// A -5 always follows a recorded pair, so `lineCount - 1` is a valid line.
					// Lines containing '@' get no hyphen.
					if (GameState.currentItems[lineCount - 1].indexOf('@') == -1) {
						GameState.currentItems[lineCount - 1] = new StringBuffer().append(GameState.currentItems[lineCount - 1]).append("-").toString();
					}
					// NO HYPHEN FOR LINES CONTAINING '@'
					breakIndex++;
				} else {
					GameState.currentItems[lineCount++] = str.substring(lineBreaks[breakIndex], lineBreaks[breakIndex + 1]).trim();
					breakIndex = breakIndex + 2;
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Builds the briefing page for chapters 2-4. The first attempt shows `hintText`, later
	 * attempts `helpText`, then a blank line and that chapter's text. Any chapter still switches
	 * to page 101 at the window top.
	 */
	public final void showResultText() {
		switch (GameCanvas2.chapter) {
			case 2:
				if (GameCanvas2.attempts == 0) {
					wrapText(new StringBuffer().append(GameCanvas2.hintText).append("^^").append(GameCanvas2.infoText).toString(), GameState.screenWidth - 24, menuFont);
				} else {
					wrapText(new StringBuffer().append(GameCanvas2.helpText).append("^^").append(GameCanvas2.infoText).toString(), GameState.screenWidth - 24, menuFont);
				}
				break;
			case 3:
				if (GameCanvas2.attempts == 0) {
					wrapText(new StringBuffer().append(GameCanvas2.hintText).append("^^").append(GameCanvas2.messageText).toString(), GameState.screenWidth - 24, menuFont);
				} else {
					wrapText(new StringBuffer().append(GameCanvas2.helpText).append("^^").append(GameCanvas2.messageText).toString(), GameState.screenWidth - 24, menuFont);
				}
				break;
			case 4:
				if (GameCanvas2.attempts == 0) {
					wrapText(new StringBuffer().append(GameCanvas2.hintText).append("^^").append(GameCanvas2.warningText).toString(), GameState.screenWidth - 24, menuFont);
				} else {
					wrapText(new StringBuffer().append(GameCanvas2.helpText).append("^^").append(GameCanvas2.warningText).toString(), GameState.screenWidth - 24, menuFont);
				}
				break;
			default:
				break;
		}

		state = 101;
		selection = 0;
		listMode = true;
		scrollOffset = listTop;
	}

	/**
	 * Track by stage: 0 plays track 1, 1-3 track 0, 4 track 2, and others keep the current track.
	 * It then enters play and records the start time.
	 */
	public final void startMusic() {
		switch (GameCanvas2.stage) {
			case 0:
				GameState.backdrop.playTrack(1);
				break;
			case 1:
			case 2:
			case 3:
				GameState.backdrop.playTrack(0);
				break;
			case 4:
				GameState.backdrop.playTrack(2);
				break;
			default:
				break;
		}

		GameScreen.state = 6;
		GameState.startTime = System.currentTimeMillis();
	}
	private String scoreText;

	/**
	 * Chapters 2 and up play twice and compare the two scores. Chapter 0 returns to main. Chapter
	 * 1 updates the saved tables and unlocks the next stage or level.
	 */
	public final void finishLevel() {
		if (GameCanvas2.chapter >= 2) {
			GameScreen.state = 2;

			if (GameCanvas2.chapter == 3) {
				// A cancelled run arrives with score -1 and becomes 1000. Otherwise the score is
				// 300 minus `timeLeft`; for example, 120 left gives 180.
				if (GameCanvas2.score != -1) {
					GameCanvas2.score = 300 - GameCanvas2.timeLeft;
				} else {
					GameCanvas2.score = 1000;
				}	//	UNFINISHED: SHOW BAD SCORE
			}

			if (GameCanvas2.attempts == 0) {
				// The first run's score is kept in `lifeCount`, and the briefing is shown again
				// for the second run.
				GameCanvas2.lifeCount = GameCanvas2.score;
				GameCanvas2.attempts++;
				showResultText();
			} else {

				GameCanvas2.coinCount = GameCanvas2.score;

				// Higher wins, except in chapter 3 where lower wins. For example, chapter 3 with
				// 180 then 200 picks `promptText`, the first-run verdict; equal scores pick
				// `caption`.
				if (GameCanvas2.lifeCount > GameCanvas2.coinCount && GameCanvas2.chapter != 3 || GameCanvas2.lifeCount < GameCanvas2.coinCount && GameCanvas2.chapter == 3) {
					scoreText = GameCanvas2.promptText;
				} else if (GameCanvas2.coinCount > GameCanvas2.lifeCount && GameCanvas2.chapter != 3 || GameCanvas2.coinCount < GameCanvas2.lifeCount && GameCanvas2.chapter == 3) {
					scoreText = GameCanvas2.noticeText;
				} else {
					scoreText = GameCanvas2.caption;
				}

				scoreText = new StringBuffer().append(scoreText).append("^^").append(GameCanvas2.hintText).toString();
				// A score of -1, or 1000 in chapter 3, marks a cancelled run and shows
				// `subtitleText` instead of the number.
				if (GameCanvas2.lifeCount != -1 && (GameCanvas2.lifeCount != 1000 || GameCanvas2.chapter != 3)) {
					scoreText = new StringBuffer().append(scoreText).append("^").append(GameCanvas2.lifeCount).toString();
				} else {
					scoreText = new StringBuffer().append(scoreText).append("^").append(GameCanvas2.subtitleText).toString();
				}
				scoreText = new StringBuffer().append(scoreText).append("^").append(GameCanvas2.helpText).toString();

				if (GameCanvas2.coinCount != -1 && (GameCanvas2.coinCount != 1000 || GameCanvas2.chapter != 3)) {
					scoreText = new StringBuffer().append(scoreText).append("^").append(GameCanvas2.coinCount).toString();
				} else {
					scoreText = new StringBuffer().append(scoreText).append("^").append(GameCanvas2.subtitleText).toString();
				}

				wrapText(scoreText, GameState.screenWidth - 24, menuFont);
				state = 102;
				selection = 0;
				listMode = true;
				scrollOffset = listTop;
			}
			return;
		} else {
			if (GameCanvas2.chapter == 0) {
				state = 0;
				selection = 1;

				GameState.resultCode = 0;
				GameScreen.state = 5;
				return;
			} else
			if (GameCanvas2.chapter == 1) {
				// Score and time tables keep the best value per level and stage; `selRow`/`selCol`
				// mark the cell of a new best score.
				if (GameCanvas2.score > GameCanvas2.scoreTable[GameCanvas2.level][GameCanvas2.stage]) {
					GameCanvas2.scoreTable[GameCanvas2.level][GameCanvas2.stage] = GameCanvas2.score;
					GameCanvas2.selRow = GameCanvas2.level;
					GameCanvas2.selCol = GameCanvas2.stage;
				}


				// RECORD THE BEST-TIME:
				if (GameCanvas2.energy > GameCanvas2.timeTable[GameCanvas2.level][GameCanvas2.stage]) {
					GameCanvas2.timeTable[GameCanvas2.level][GameCanvas2.stage] = GameCanvas2.energy;
				}

				// PROGRESS-TABLE:
				if (2 + GameCanvas2.difficulty > GameCanvas2.progressTable[GameCanvas2.level][GameCanvas2.stage]) {
					GameCanvas2.progressTable[GameCanvas2.level][GameCanvas2.stage] = (2 + GameCanvas2.difficulty);
				}

				// Stages 0-3 unlock the next stage. Stage 4 unlocks stage 0 of the next level, and
				// finishing stage 4 of level 2 shows the end screen instead of returning.
				if (GameCanvas2.stage < 4) // STILL NOT THE LAST STAGE
				{
					// PRESELECT THE NEXT LEVEL:
					GameCanvas2.stage++;
					if (GameCanvas2.progressTable[GameCanvas2.level][GameCanvas2.stage] == 0) {
						// MAKE IT SELECTABLE IF NOT COMPLETED BEFORE...					
						GameCanvas2.progressTable[GameCanvas2.level][GameCanvas2.stage] = 1;
					}

				} else {
					// UNLOCK THE FIRST STAGE OF THE NEXT LEVEL:
					if (GameCanvas2.level < GameCanvas2.progressTable.length - 1) {
						if (GameCanvas2.progressTable[GameCanvas2.level + 1][0] == 0) {
							GameCanvas2.progressTable[GameCanvas2.level + 1][0] = 1;
						}
					}

					if (GameCanvas2.level == 2) {
						// FINISHED ALL LEVELS:
						showEndScreen();
						return;
					}
				}

				GameState.resultCode = 0;
				GameScreen.state = 5;
			}
		}
	}

	/**
	 * Chapters 3 and 4 mark the run as cancelled with score -1 before the normal comparison;
	 * chapter 2 keeps its score. Chapters 0 and 1 simply return to the main menu.
	 */
	public final void cancelLevel() {
		if (GameCanvas2.chapter >= 2) {
			if (GameCanvas2.chapter > 2) {
				GameCanvas2.score = -1;
			}
			finishLevel();
		} else {
			state = 0;
			selection = 1;
			listMode = false;

			GameState.resultCode = 0;
			GameScreen.state = 5;
		}
	}

	/**
	 * Plays track 4 and auto-scrolls `GameCanvas2.menuLabels`, starting 2 px below the window;
	 * fire or back then returns to the main menu.
	 */
	public final void showEndScreen() {
		GameState.backdrop.playTrack(4);
		GameState.currentItems = GameCanvas2.menuLabels;
		state = 204;
		selection = 0;
		listMode = true;
		scrollOffset = listBottom + 2;
		GameScreen.state = 2;
	}
}
