/*
 * Runs the game's front-end menus on a 176x208 canvas: paint draws the current screen, and keyUp,
 * keyDown, keyFire, select and back move between screens by changing the screen and selection
 * fields. Plain menus take their lines from menuText[screen], where entry 0 is the heading and
 * entries from 1 up are the options. Scrolling text screens (the transition flag) show
 * GameState.menuItems, which wrapText fills from a string with '^' line breaks. The game calls
 * onLevelEnd, onLevelFailed, startLevel and openPauseMenu to hand control back to the menus.
 * loadSlot and saveSlot keep level progress (slot 0) and settings (slot 1) in RMS record stores
 * through a shared 256-byte buffer.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {
	public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, 
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, 
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, 
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font smallProportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, 
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Current menu page; values 0-7 are plain menus, 100-102 and 200-204 are text pages, and
	 * select and back switch on it.
	 */
	public int screen;
	/**
	 * On plain menus, the option index starting at 1. On text pages, the index of the first
	 * visible line, or the first line to draw on credit pages.
	 */
	public int selection;
	
	/**
	 * Tells screen 7 whether back goes to the main menu (true) or to the pause menu, screen 4.
	 */
	private boolean returnToMain = true;
	
	/**
	 * pendingAction, pendingMode and pendingScreen record which menu choice opened confirmation
	 * screen 200, so select can act on it and back can return to it.
	 */
	private int pendingAction = -1;
	private int pendingMode = -1;
	private int pendingScreen = -1;
	
	/**
	 * Where the options screen (2) returns on back, because it can be opened from both the main
	 * menu and the pause menu.
	 */
	int returnScreen;
	int returnSelection;
	/**
	 * Remembers which level-select entry opened list screen 100, so back can restore the selection
	 * on screen 5.
	 */
	int worldIndex;
	
	public static String[][][] menuText;
	public static String[] difficultyNames;
	public static String[] levelTextA;
	public static String[] levelTextB;
	public static String[] levelTextC;
	public static String[] levelTextD;
	public static String[] levelTextE;
	public static String[] levelTextF;
	public static String[] pageTextsA;
	public static String[] pageTextsB;
	public static String[] pageTextsC;
	public static String loadingText;
	
	/**
	 * Indices into softKeyLabels for the two soft keys, chosen per screen at the start of every
	 * paint; -1 draws no label.
	 */
	private int leftLabel = -1;
	private int rightLabel = -1;
	
	public static String[] softKeyLabels;
	
	/**
	 * readPos, writePos, buffer, tmpByte and byteA-byteD are scratch state shared by the save and
	 * load helpers. Every record is built in and parsed from the single 256-byte buffer.
	 */
	private RecordStore recordStore;
	private int readPos;
	private int writePos;
	private byte[] buffer;
	private byte tmpByte;
	private int byteA;
	private int byteB;
	private int byteC;
	private int byteD;
	private int itemCount;
	
	private int barHeight;
	private int segmentH;
	
	/**
	 * Vertical clip band for scrolling text. scrollY is the y of the first drawn line inside this
	 * band.
	 */
	private int listTop;
	private int listBottom;
	private int listCenter;
	private final int listSpan;
	
	
	int itemY;
	private int visibleLines;
	
	int flashCounter;
	int yOffset;
	/**
	 * Per-frame bob offsets for the scroll arrows. arrowPhase steps through them once per paint,
	 * so a full up-and-down cycle takes 12 frames.
	 */
	int[] arrowBob;
	int arrowPhase;
	
	public static int barBorderColor = 0x2C2200;
	public static int barFillColor = 0x7A5F00;
	public static int barThumbColor = 0xFFD856;
	public static int shadowNormal = 0x222233;
	public static int shadowSelected = 0x333355;
	public static int textNormal = 0xDDDDFF;
	public static int textSelected = 0xCCCCCC;

	private int lineIndex;
	private int shadowIndex;
	private int lineY;
	
	/**
	 * Six offsets drawn in the shadow colour around a string to make an outline. The short set
	 * draws only two diagonal copies, a lighter shadow for scrolling text.
	 */
	private int[][] shadowOffsets;
	private int[][] shadowOffsetsShort;
	
	public boolean active;
	private int returnGameView;
	private boolean subMenuMode;
	private int charIndex;
	private int lastSpace;
	private int lineStart;
	private boolean lineDone;
	private boolean needBreak;
	private boolean forcedBreak;
	private boolean transition;
	/**
	 * Holds wrapText's output as start/end index pairs plus markers. Each line uses two or three
	 * slots, so about 100 to 150 lines fit.
	 */
	private int[] breakPositions;
	private int breakCount;
	private int lineCount;
	private int scrollY;
	/**
	 * Set by paint when a scrolling page is drawn. It lets keyUp and keyDown move scrollY instead
	 * of the selection.
	 */
	private boolean listMode;
	boolean skipRender;
	/**
	 * Text for the two-round results page, built in onLevelEnd and then passed to wrapText.
	 */
	private String scoreText;
	
	public MenuScreen() {
		
		returnToMain = true;
		pendingAction = -1;
		pendingMode = -1;
		pendingScreen = -1;
		leftLabel = -1;
		rightLabel = -1;
		
		listTop = 60;
		listBottom = 184;
		// Midpoint of the list band: (184-60)/2 + 60 = 122. The text-page scrollbar is centred on
		// it.
		listCenter = (listBottom - listTop >> 1) + listTop;
		listSpan = listBottom - listTop;
		arrowBob = new int[]{ 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1 };
		arrowPhase = 0;
		barHeight = 64;
		
		shadowOffsets = new int[][] { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { -1, 0 }, { 1, 0 } };
		shadowOffsetsShort = new int[][] { { -1, -1 }, { 1, 1 } };
		
		lineDone = false;
		active = true;
		screen = 0;
		selection = 1;
		breakPositions = new int[300];
		// Whole bold lines that fit in the 124-pixel band, minus one. For example, a 16-pixel font
		// gives 124/16 - 1 = 6.
		visibleLines = (listBottom - listTop) / boldFont.getHeight() - 1;
		
		recordStore = null;
		buffer = new byte[256];
		skipRender = false;
	}
	
	/**
	 * Slot 0 holds level progress and slot 1 holds settings. A missing settings store is written
	 * out with the current values.
	 */
	public final void loadAll() {
		loadSlot(0);
		loadSlot(1);
	}
	
	/**
	 * Serialises one slot into buffer, then writes it as record 1 of store "TurricanRMS"+slot. The
	 * first save adds the record and later saves overwrite it. Any exception, such as a full store
	 * or a buffer overrun, is swallowed, so the save is simply lost.
	 */
	private void saveSlot(int slot) {
		int idx;
		try {
			writePos = 0;
			switch (slot) {
				case 0:
					// Each grid cell takes 12 bytes (unlocked, score, stars). The 256-byte buffer
					// therefore holds at most 21 cells. The row length is taken from row 0, so all
					// rows must be that long.
					for (int i = 0; i < GameScene.levelUnlocked.length; i++) {
						for (int j = 0; j < GameScene.levelUnlocked[0].length; j++) {
							writeInt(GameScene.levelUnlocked[i][j], writePos);
							writePos += 4;
							writeInt(GameScene.levelScores[i][j], writePos);
							writePos += 4;
							writeInt(GameScene.levelStars[i][j], writePos);
							writePos += 4;
						}
					}
					break;
				case 1:
					// Settings record is five bytes: sound, music and vibration as 1/0, then
					// difficulty and GameView.menuIndex as single bytes. Those two values must fit
					// in a signed byte.
					if (GameState.soundEnabled) {
						idx = writePos;
						writePos++;
						buffer[idx] = (byte) 1;
					} else {
						idx = writePos;
						writePos++;
						buffer[idx] = (byte) 0;
					}
					if (GameState.musicEnabled) {
						idx = writePos;
						writePos++;
						buffer[idx] = (byte) 1;
					} else {
						idx = writePos;
						writePos++;
						buffer[idx] = (byte) 0;
					}
					if (GameState.vibrationEnabled) {
						idx = writePos;
						writePos++;
						buffer[idx] = (byte) 1;
					} else {
						idx = writePos;
						writePos++;
						buffer[idx] = (byte) 0;
					}
					idx = writePos;
					writePos++;
					buffer[idx] = (byte) GameScene.difficulty;
					idx = writePos;
					writePos++;
					buffer[idx] = (byte) GameView.menuIndex;
					break;
			}
			recordStore = RecordStore.openRecordStore("TurricanRMS" + slot, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(buffer, 0, writePos);
			} else {
				recordStore.setRecord(1, buffer, 0, writePos);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Reads a slot back in the same field order saveSlot writes, so the two must change together.
	 * Opening without create throws when the store does not exist. The catch then returns false,
	 * and only the settings slot is created on that path.
	 */
	private boolean loadSlot(int slot) {
		try {
			recordStore = RecordStore.openRecordStore("TurricanRMS" + slot, false);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
			} else {
				recordStore.getRecord(1, buffer, 0);
				recordStore.closeRecordStore();
			}
			readPos = 0;
			switch (slot) {
				case 0:
					for (int i = 0; i < GameScene.levelUnlocked.length; i++) {
						for (int j = 0; j < GameScene.levelUnlocked[0].length; j++) {
							GameScene.levelUnlocked[i][j] = readInt(readPos);
							readPos += 4;
							GameScene.levelScores[i][j] = readInt(readPos);
							readPos += 4;
							GameScene.levelStars[i][j] = readInt(readPos);
							readPos += 4;
						}
					}
					break;
				case 1:
					GameState.soundEnabled = buffer[readPos++] == 1;
					GameState.musicEnabled = buffer[readPos++] == 1;
					GameState.vibrationEnabled = buffer[readPos++] == 1;
					GameScene.difficulty = buffer[readPos++];
					GameView.menuIndex = buffer[readPos++];
					break;
			}
			return true;
		} catch (Exception ex) {
			// a missing settings store gets created with the current values
			if (slot != 0) {
				saveSlot(slot);
			}
		}
		return false;
	}
	
	// stores the value little-endian
	private void writeInt(int value, int pos)
	{
		tmpByte = (byte) (value & 0xFF);
		buffer[pos] = tmpByte;
		tmpByte = (byte) (value >> 8 & 0xFF);
		buffer[pos + 1] = tmpByte;
		tmpByte = (byte) (value >> 16 & 0xFF);
		buffer[pos + 2] = tmpByte;
		tmpByte = (byte) (value >> 24 & 0xFF);
		buffer[pos + 3] = tmpByte;
	}
	
	/**
	 * Rebuilds an int from four little-endian bytes. Adding 256 to negative bytes undoes Java's
	 * sign extension: bytes 0x2C, 0x01, 0, 0 give 44 + 1*256 = 300, and a byte of -1 counts as
	 * 255. Reading past the buffer returns 0.
	 */
	private int readInt(int pos)
	{
		int result = 0;
		try
		{
			byteA = buffer[pos];
			byteB = buffer[pos + 1];
			byteC = buffer[pos + 2];
			byteD = buffer[pos + 3];
			if (byteA < 0) {
				byteA += 256;
			}
			if (byteB < 0) {
				byteB += 256;
			}
			if (byteC < 0) {
				byteC += 256;
			}
			if (byteD < 0) {
				byteD += 256;
			}
			result = (byteD << 24) + (byteC << 16) + (byteB << 8) + byteA;
		}
		catch (Exception ex) {}
		return result;
	}
	
	/**
	 * Draws one frame of the current screen: soft-key labels, background, the page body, the
	 * scrollbar with bobbing arrows, per-screen extras, then the labels. Besides drawing, it
	 * advances idle timers and auto-scroll, and rewrites selection on static text pages. It must
	 * therefore run every frame for the menus to behave.
	 */
	public final void paint(Graphics graphics) {
		GameView.frameDelay = 24;
		GameState.audioCommand(0);
		// On the main menu (0) and pause menu (4), each consumed tick advances flashCounter. On
		// the tenth tick the menu switches to screen 7 by itself, and returnToMain records which
		// menu to go back to.
		if ((screen == 0 || screen == 4) && GameState.tickPending) {
			GameState.tickPending = false;
			flashCounter++;
			if (flashCounter > 9) {
				flashCounter = 0;
				if (screen == 0) {
					returnToMain = true;
					screen = 7;
					selection = 1;
				} else {
					returnToMain = false;
					screen = 7;
					selection = 1;
				}
			}
		}
		leftLabel = -1;
		rightLabel = -1;
		switch (screen) {
		case 0:
			rightLabel = 0;
			break;
		case 2:
			leftLabel = 2;
			rightLabel = 5;
			break;
		case 3:
		// Credit pages and the ending share labels 1 and 6.
		case 201:
			leftLabel = 1;
			rightLabel = 6;
			break;
		case 5:
			leftLabel = 1;
			// Level select shows the right label only for options 1-6, the same range for which
			// select opens a list.
			if (selection < 7) {
				rightLabel = 0;
			}
			break;
		case 100:
		case 101:
		case 102:
		case 204:
			rightLabel = 2;
			break;
		case 200:
			leftLabel = 4;
			rightLabel = 3;
			break;
		case 202:
			leftLabel = 1;
			rightLabel = 2;
			break;
		default:
			leftLabel = 1;
			rightLabel = 0;
		}
		// The ending page draws the live scene behind the credits. Every other screen clears to
		// black and centres the background image (anchor HCENTER|VCENTER).
		if (screen == 204) {
			GameState.sceneManager.reset();
			GameState.sceneManager.render(graphics);
		} else {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 176, 208);
			if (GameState.backgroundImage != null) {
				graphics.drawImage(GameState.backgroundImage, 88, 104, 3);
			}
		}
		if (GameState.logoImage != null) {
			// Logo is centred horizontally at the top (anchor TOP|LEFT with a computed x).
			graphics.drawImage(GameState.logoImage, 176 - GameState.logoImage.getWidth() >> 1, 0, 20);
		}
		graphics.setFont(boldFont);
		switch (screen) {
		case 3:
		case 201:
		case 202:
		case 203:
			// Credit pages use the small font and then fall through into the ending's code. Line
			// spacing still uses the bold font's height, so the small text keeps the same pitch.
			graphics.setFont(smallFont);
		case 204:
			listMode = true;
			try {
				graphics.setClip(0, listTop, 176, listBottom - listTop);
				// Post-decrement scrolls the credits up one pixel per frame, starting from line
				// selection. Lines more than 20 pixels above the band, or below it, are skipped.
				itemY = scrollY--;
				int line = selection;
				while (line < GameState.menuItems.length){
					if (itemY > (listTop - 20) && itemY < listBottom) {
						drawShadowedString(graphics, GameState.menuItems[line], 13, itemY, 20, 0, 16777215);
					}
					itemY += boldFont.getHeight() + 2;
					// Once the last line has moved above the band, scrollY jumps to listBottom so
					// the text scrolls in again from the bottom.
					if (line == GameState.menuItems.length - 1 && itemY < listTop - 20) {
						scrollY = listBottom;
					}
					if (itemY > listBottom) {
						break;
					}
					++line;
				}
			} catch (Exception ex) {
			}
			graphics.setClip(0, 0, 176, 208);
			break;
		case 100:
		case 101:
		case 102:
		case 200: {
			listMode = true;
			try {
				graphics.setClip(0, listTop, 176, listBottom - listTop);
				itemY = scrollY;
				// On static text pages, selection is recomputed here as the index of the first
				// line inside the band. The scrollbar and keyDown read that value.
				selection = -1;
				for (int line = 0; line < GameState.menuItems.length; ++line) {
					if (itemY > listTop - 20 && itemY < listBottom) {
						drawShadowedString(graphics, GameState.menuItems[line], 13, itemY, 20, 0, 16777215);
						if (selection == -1) {
							selection = line;
						}
					}
					itemY += boldFont.getHeight() + 2;
					if (itemY > listBottom) {
						break;
					}
				}
			} catch (Exception ex) {
			}
			graphics.setClip(0, 0, 176, 208);
			break;
		}
		default:
			// Plain menus draw the heading centred on y=76 and only the current option centred on
			// y=116.
			drawMenuText(graphics, screen, 0, 76);
			drawMenuText(graphics, screen, selection, 116);
			break;
		}
		if (screen == 2) {
			if (selection == 2) {
				// Options screen: option 2 shows the difficulty name (anchor HCENTER|BOTTOM), and
				// option 1 shows the arrow sprite in frame 0 only while sound is on.
				drawOutlinedString(graphics, difficultyNames[GameScene.difficulty], 88, 192, 33, 0, 16777215);
			} else {
				if (selection == 1 && GameState.soundEnabled) {
					GameState.arrowSprite.setFrame(0);
				} else {
					GameState.arrowSprite.setFrame(1);
				}
				GameState.arrowSprite.draw(graphics, 80, 176);
			}
		}
		if (!transition) {
			// The plain-menu scrollbar is hidden on the options screen while it is reached from
			// the pause menu, where only one option is offered.
			if (!subMenuMode || screen != 2) {
				yOffset = 0;
				try {
					itemCount = menuText[screen].length - 1;
				} catch (Exception ex) {
					itemCount = -1;
				}
				// Options count excludes the heading. With 8 options, segments are 64/8 = 8 pixels
				// and the bar is 64. With 6 options, segments are 10 pixels and the bar is 60. The
				// thumb sits at (selection-1) segments because options start at 1.
				segmentH = 64 / itemCount;
				barHeight = segmentH * itemCount;
				graphics.setColor(barBorderColor);
				graphics.fillRect(2, 116 + yOffset - (barHeight >> 1) - 1, 8, barHeight + 2);
				graphics.setColor(barFillColor);
				graphics.fillRect(3, 116 + yOffset - (barHeight >> 1), 6, barHeight);
				graphics.setColor(barThumbColor);
				graphics.fillRect(3, 116 + yOffset - (barHeight >> 1) + (selection - 1) * segmentH, 6, segmentH);
				// Up arrow only when an earlier option exists, down arrow only when selection is
				// not the last option.
				if (selection > 1) {
					GameState.arrowSprite2.setFrame(0);
					GameState.arrowSprite2.draw(graphics, 2, 116 + yOffset - (barHeight >> 1) - 10 - arrowBob[arrowPhase]);
				}
				if (selection != menuText[screen].length - 1) {
					GameState.arrowSprite2.setFrame(1);
					GameState.arrowSprite2.draw(graphics, 2, 116 + yOffset + (barHeight >> 1) + 2 + arrowBob[arrowPhase]);
				}
				if (++arrowPhase >= arrowBob.length) {
					arrowPhase = 0;
				}
			}
		} else if (screen != 3 && screen != 201 && screen != 202 && screen != 203 && screen != 204) {
			try {
				itemCount = GameState.menuItems.length;
			} catch (Exception ex) {
				itemCount = -1;
			}
			// Text pages show a bar only when the lines do not all fit. itemCount becomes the
			// number of scroll positions, length - visibleLines + 1. For example, 10 lines with 6
			// visible give 5 positions, 124/5 = 24-pixel segments and a 120-pixel bar.
			if (itemCount > visibleLines) {
				if (itemCount >= visibleLines) {
					itemCount -= visibleLines - 1;
				}
				segmentH = listSpan / itemCount;
				barHeight = segmentH * itemCount;
				graphics.setColor(barBorderColor);
				graphics.fillRect(2, listCenter - (barHeight >> 1) - 1, 8, barHeight + 2);
				graphics.setColor(barFillColor);
				graphics.fillRect(3, listCenter - (barHeight >> 1), 6, barHeight);
				graphics.setColor(barThumbColor);
				graphics.fillRect(3, listCenter - (barHeight >> 1) + selection * segmentH, 6, segmentH);
				if (selection != 0 || (selection == 0 && scrollY < listTop)) {
					GameState.arrowSprite2.setFrame(0);
					GameState.arrowSprite2.draw(graphics, 2, listCenter - (barHeight >> 1) - 10 - arrowBob[arrowPhase]);
				}
				if (selection < GameState.menuItems.length - visibleLines) {
					GameState.arrowSprite2.setFrame(1);
					GameState.arrowSprite2.draw(graphics, 2, listCenter + (barHeight >> 1) + 2 + arrowBob[arrowPhase]);
				}
				if (++arrowPhase >= arrowBob.length) {
					arrowPhase = 0;
				}
			}
		}
		if (screen == 5) {
			// Level select shows a preview icon for options 7-13. Options 9-13 map to frames 0-4
			// of one animated sprite.
			switch (selection) {
			case 7:
				GameState.iconSprite.draw(graphics, 88, 176);
				break;
			case 8:
				GameState.iconSpriteB.draw(graphics, 88, 176);
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				GameState.iconAnim.setFrame(selection - 9);
				GameState.iconAnim.draw(graphics, 88, 176);
				break;
			}
		}
		graphics.setFont(smallProportionalFont);
		// GameState.softKeyRight swaps the sides, so each label sits over its physical key.
		// Anchors BOTTOM|RIGHT (40) and BOTTOM|LEFT (36) pin labels to the bottom corners.
		if (GameState.softKeyRight) {
			if (leftLabel != -1) {
				drawOutlinedString(graphics, softKeyLabels[leftLabel], 174, 206, 40, 0, 16777215);
			}
			if (rightLabel != -1) {
				drawOutlinedString(graphics, softKeyLabels[rightLabel], 2, 206, 36, 0, 16777215);
			}
		} else {
			if (leftLabel != -1) {
				drawOutlinedString(graphics, softKeyLabels[leftLabel], 2, 206, 36, 0, 16777215);
			}
			if (rightLabel != -1) {
				drawOutlinedString(graphics, softKeyLabels[rightLabel], 174, 206, 40, 0, 16777215);
			}
		}
	}
	
	/**
	 * Draws a multi-line menu entry with an outline, vertically centred on centerY. The block
	 * starts half its total height above: for 2 lines with a 16-pixel font, 76 - (2*18)/2 = 58.
	 * Entry 0, the heading, uses the selected colour pair.
	 */
	private void drawMenuText(Graphics graphics, int screenId, int sel, int centerY) {
		lineY = centerY - (menuText[screenId][sel].length * (boldFont.getHeight() + 2) >> 1);
		for (lineIndex = 0; lineIndex < menuText[screenId][sel].length; ++lineIndex) {
			if (sel == 0) {
				graphics.setColor(shadowSelected);
			} else {
				graphics.setColor(shadowNormal);
			}
			for (shadowIndex = 0; shadowIndex < shadowOffsets.length; ++shadowIndex) {
				graphics.drawString(menuText[screenId][sel][lineIndex], 88 + shadowOffsets[shadowIndex][0], 
						lineY + shadowOffsets[shadowIndex][1], 17);
			}
			if (sel == 0) {
				graphics.setColor(textSelected);
			} else {
				graphics.setColor(textNormal);
			}
			graphics.drawString(menuText[screenId][sel][lineIndex], 88, lineY, 17);
			lineY += boldFont.getHeight() + 2;
		}
	}
	
	/**
	 * Outlines text by drawing it at the six offsets in colorA, then once on top in colorB. It
	 * shares the shadowIndex field with the other draw helpers, which do not call one another.
	 */
	public final void drawOutlinedString(Graphics graphics, String text, int x1, int y1, int anchor, int colorA, int colorB) {
		graphics.setColor(colorA);
		for (shadowIndex = 0; shadowIndex < shadowOffsets.length; ++shadowIndex) {
			graphics.drawString(text, x1 + shadowOffsets[shadowIndex][0], 
					y1 + shadowOffsets[shadowIndex][1], anchor);
		}
		graphics.setColor(colorB);
		graphics.drawString(text, x1, y1, anchor);
	}
	
	private void drawShadowedString(Graphics graphics, String text, int x1, int y1, int anchor, int colorA, int colorB) {
		graphics.setColor(colorA);
		for (shadowIndex = 0; shadowIndex < shadowOffsetsShort.length; ++shadowIndex) {
			graphics.drawString(text, x1 + shadowOffsetsShort[shadowIndex][0], 
					y1 + shadowOffsetsShort[shadowIndex][1], anchor);
		}
		graphics.setColor(colorB);
		graphics.drawString(text, x1, y1, anchor);
	}
	
	/**
	 * Moves the selection, then on plain menus clears active and GameState.updateA. On text pages
	 * it scrolls the text down 2 pixels, and the step is undone if scrollY would pass listTop, so
	 * the first line never drops below the band top.
	 */
	public final void keyUp() {
		moveSelectionUp();
		if (!transition) {
			active = false;
			GameState.updateA = false;
		} else if (listMode) {
			scrollY += 2;
			if (scrollY > listTop) {
				scrollY -= 2;
			}
		}
	}
	
	/**
	 * The text-page branch scrolls the text up 2 pixels. The step is undone once the last page is
	 * reached (selection at length - visibleLines) or when the whole text fits, so the text stops
	 * with its last line in view.
	 */
	public final void keyDown() {
		moveSelectionDown();
		if (!transition) {
			active = false;
			GameState.updateB = false;
		} else if (listMode && selection < GameState.menuItems.length) {
			scrollY -= 2;
			if (GameState.menuItems.length > visibleLines) {
				if (selection >= GameState.menuItems.length - visibleLines) {
					scrollY += 2;
				}
			} else if (GameState.menuItems.length <= visibleLines) {
				scrollY += 2;
			} else if (selection >= GameState.menuItems.length - 1) {
				scrollY += 2;
			}
		}
	}
	
	public final void keyFire() {
		select();
		active = false;
	}
	
	public final void activate() {
		active = true;
	}
	
	/**
	 * Acts on the current selection of the current screen, usually by switching screen and
	 * selection or by starting a game mode. Text pages set transition and a starting scrollY, and
	 * plain menus clear transition again.
	 */
	public final void select() {
		switch (screen) {
		case 0:
			switch (selection) {
			case 1:
				GameScene.gameMode = 0;
				// Main menu option 1: mode 0 plays a random level of a random world.
				GameScene.selectedLevel = GameState.randomInt(5);
				GameScene.selectedWorld = GameState.randomInt(2);
				startLevel();
				break;
			case 2:
				GameScene.gameMode = 1;
				GameState.sceneManager.setScene(3);
				GameView.gameState = 6;
				break;
			case 3:
				screen = 6;
				selection = 1;
				// soundIdA, soundIdB and soundIdC hold the two round results and the round counter
				// for modes 2-4. They are cleared before a new contest is chosen.
				GameScene.soundIdA = GameScene.soundIdB = GameScene.soundIdC = 0;
				break;
			case 4:
				returnScreen = 0;
				returnSelection = 4;
				screen = 2;
				selection = 1;
				break;
			case 5:
				screen = 5;
				selection = 1;
				break;
			case 6:
				// Credits chain: pageTextsC on screen 3, then pageTextsB on 201, then pageTextsA
				// on 202, then back to the main menu at option 6.
				GameState.menuItems = MenuScreen.pageTextsC;
				screen = 3;
				selection = 0;
				transition = true;
				scrollY = listBottom;
				break;
			case 7:
				// Option 7 goes through confirmation screen 200. Firing there saves both slots and
				// sets gameState 10. Backing out returns here with selection 7.
				pendingAction = 0;
				pendingMode = selection;
				pendingScreen = 0;
				wrapText(MenuScreen.loadingText, 162, boldFont);
				transition = true;
				screen = 200;
				selection = 0;
				scrollY = listTop + 5;
				break;
			case 8:
				returnToMain = true;
				screen = 7;
				selection = 1;
				break;
			}
			break;
		case 1:
			switch (selection) {
			case 1:
				GameState.sceneManager.setScene(3);
				GameView.gameState = 6;
				break;
			case 2:
				GameScene.selectedWorld = 0;
				GameScene.selectedLevel = 2;
				startLevel();
				break;
			case 3:
				GameState.sceneManager.setScene(1);
				GameView.gameState = 6;
				break;
			case 4:
				GameState.sceneManager.setScene(2);
				GameView.gameState = 6;
				break;
			}
			break;
		case 2:
			switch (selection) {
			case 1:
				// Sound toggles only when GameState.cooldown is 0. Turning sound off sends command
				// -1 and waits 20, while turning it on sends 0 and waits 10, which keeps a held
				// key from flipping it repeatedly.
				if (GameState.cooldown == 0) {
					GameState.soundEnabled = !GameState.soundEnabled;
					if (!GameState.soundEnabled) {
						GameState.audioCommand(-1);
						GameState.cooldown = 20;
					} else {
						GameState.audioCommand(0);
						GameState.cooldown = 10;
					}
				}
				break;
			case 2:
				// Difficulty cycles 0, 1, 2, 0 and cannot be changed while the options screen is
				// reached from the pause menu.
				if (!subMenuMode) {
					++GameScene.difficulty;
					if (GameScene.difficulty > 2) {
						GameScene.difficulty = 0;
					}
				}
				break;
			}
			break;
		case 3:
			screen = 201;
			GameState.menuItems = MenuScreen.pageTextsB;
			selection = 0;
			scrollY = listBottom;
			transition = true;
			break;
		case 4:
			switch (selection) {
			case 1:
				// Resume restores the game view saved by openPauseMenu.
				GameView.gameState = returnGameView;
				subMenuMode = false;
				break;
			case 2:
				returnScreen = 4;
				returnSelection = 2;
				screen = 2;
				selection = 1;
				break;
			case 3:
				screen = 0;
				selection = 1;
				subMenuMode = false;
				break;
			case 4:
				screen = 7;
				returnToMain = false;
				selection = 1;
				break;
			}
			break;
		case 5:
			switch (selection) {
			case 1:
				GameState.menuItems = levelTextA;
				break;
			case 2:
				GameState.menuItems = levelTextB;
				break;
			case 3:
				GameState.menuItems = levelTextC;
				break;
			case 4:
				GameState.menuItems = levelTextD;
				break;
			case 5:
				GameState.menuItems = levelTextE;
				break;
			case 6:
				GameState.menuItems = levelTextF;
				break;
			}
			// Options 1-6 open the matching level text on scroll page 100. Options 7 and up only
			// show icons in paint.
			if (selection < 7) {
				worldIndex = selection;
				screen = 100;
				selection = 0;
				transition = true;
				scrollY = listTop;
			}
			break;
		case 6:
			switch (selection) {
			case 1:
				GameScene.gameMode = 2;
				GameScene.selectedWorld = 0;
				GameScene.selectedLevel = 1;
				break;
			case 2:
				GameScene.gameMode = 3;
				GameScene.selectedWorld = GameState.randomInt(3);
				GameScene.selectedLevel = 1 + GameState.randomInt(3);
				break;
			case 3:
				GameScene.gameMode = 4;
				GameScene.selectedWorld = GameState.randomInt(3);
				if (GameState.randomInt(10) < 5) {
					GameScene.selectedLevel = 0;
				} else {
					GameScene.selectedLevel = 4;
				}
				break;
			}
			// Every contest choice goes to the intro page (101). Firing there starts scene 0 for
			// modes 2 and 3, or scene 1 for mode 4.
			showModeIntro();
			break;
		case 7:
			switch (selection) {
			case 1:
				GameScene.selectedWorld = 0;
				GameScene.selectedLevel = 1;
				startLevel();
				break;
			case 2:
				GameScene.selectedWorld = 0;
				GameScene.selectedLevel = 2;
				startLevel();
				break;
			}
			break;
		case 100:
			back();
			break;
		case 101:
			switch (GameScene.gameMode) {
			case 2:				
			case 3:
				GameState.sceneManager.setScene(0);
				GameView.gameState = 6;
				break;
			case 4:
				GameState.sceneManager.setScene(1);
				GameView.gameState = 6;
				break;
			}
			break;
		case 102:
			switch (GameScene.gameMode) {
			case 2:			
			case 3:				
			case 4:
				screen = 0;
				selection = 3;
				transition = false;
				break;
			}
			break;
		case 200:
			// Only the combination recorded by main-menu option 7 does anything here.
			switch (pendingAction) {
			case 0:
				switch (pendingMode) {
				case 7:
					saveSlot(0);
					saveSlot(1);
					GameView.gameState = 10;
					break;
				}
				break;
			}
			break;
		case 201:
			screen = 202;
			GameState.menuItems = MenuScreen.pageTextsA;
			selection = 0;
			transition = true;
			scrollY = listBottom;
			break;
		case 202:
			screen = 0;
			selection = 6;
			transition = false;
			scrollY = listBottom;
			break;
		case 204:
			screen = 0;
			selection = 2;
			transition = false;
			break;
		default:
			active = false;
			break;
		}
	}
	
	/**
	 * Handles the back key. Each screen returns to the menu and option that led to it. Leaving the
	 * options screen also saves settings, so settings persist only through this path.
	 */
	public final void back() {
		switch (screen) {
		case 1:
			screen = 0;
			selection = 1;
			break;
		case 2:
			screen = returnScreen;
			selection = returnSelection;
			saveSlot(1);
			break;
		case 3:
		case 201:
		case 202:
		case 203:
			screen = 0;
			selection = 6;
			transition = false;
			break;
		case 4:
			GameView.gameState = returnGameView;
			subMenuMode = false;
			break;
		case 5:
			screen = 0;
			selection = 5;
			break;
		case 6:
			screen = 0;
			selection = 3;
			break;
		case 7:
			// returnToMain is consumed on the way to the main menu, so a later visit to screen 7
			// returns to the pause menu unless something sets it again.
			if (returnToMain) {
				returnToMain = false;
				screen = 0;
				selection = 1;
			} else {
				screen = 4;
				selection = 1;
			}
			break;
		case 100:
			screen = 5;
			selection = worldIndex;
			transition = false;
			break;
		case 200:
			screen = pendingScreen;
			selection = 1;
			transition = false;
			switch (pendingAction) {
			case 0:
				switch (pendingMode) {
				case 7:
					selection = 7;
					break;
				case 2:
					selection = 2;
					break;
				}
				break;
			}
			break;
		}
	}
	
	private void moveSelectionUp() {
		if (transition && !listMode) {
			--selection;
			if (selection < 0) {
				selection = 0;
			}
		} else if (!transition) {
			--selection;
			if (selection < 1) {
				selection = 1;
			}
		}
	}
	
	private void moveSelectionDown() {
		if (transition && !listMode) {
			++selection;
			if (selection > GameState.menuItems.length - 1) {
				selection = GameState.menuItems.length - 1;
			}
		} else if (!transition) {
			// The options screen reached from pause is capped at option 1, so only the sound
			// toggle is reachable there.
			if (subMenuMode && screen == 2) {
				++selection;
				if (selection > 1) {
					selection = 1;
				}
			} else {
				++selection;
				if (selection > menuText[screen].length - 1) {
					selection = menuText[screen].length - 1;
				}
			}
		}
	}
	
	/**
	 * Opens the pause menu and stores mode so resuming can put GameView.gameState back.
	 * subMenuMode restricts the options screen while it is set.
	 */
	public final void openPauseMenu(int mode) {
		returnGameView = mode;
		screen = 4;
		selection = 1;
		transition = false;
		subMenuMode = true;
	}
	
	// Splits text into GameState.menuItems; '^' forces a line break. The break list
	// holds start/end pairs, -5 marks a word split with a hyphen and -1 ends it.
	public final void wrapText(String text, int maxWidth, Font font) {
		// Pass one walks the characters. Spaces mark break candidates without being measured.
		// Other characters extend the line while the width from lineStart up to the current
		// character stays under maxWidth. For "AB" that fits, the walk reaches the last character,
		// records the pair 0..2 and ends the list with -1.
		try {
			charIndex = 0;
			lastSpace = 0;
			lineStart = 0;
			lineDone = false;
			lineCount = 0;
			breakCount = 0;
			while (!lineDone) {
				if (text.substring(charIndex, charIndex + 1).equals(" ")) {
					lastSpace = charIndex;
					++charIndex;
				} else if (text.substring(charIndex, charIndex + 1).equals("^")) {
					lastSpace = charIndex;
					forcedBreak = true;
				} else if (font.stringWidth(text.substring(lineStart, charIndex)) < maxWidth) {
					if (charIndex + 1 < text.length()) {
						++charIndex;
					} else {
						needBreak = true;
						lineDone = true;
					}
				} else {
					needBreak = true;
				}
				if (!needBreak && !forcedBreak) {
					continue;
				}
				breakPositions[breakCount++] = lineStart;
				++lineCount;
				// A '^' ends the line at its own index, and the next line starts at the following
				// character. So "^^" gives an empty line between paragraphs.
				if (forcedBreak) {
					breakPositions[breakCount++] = charIndex;
					if (charIndex + 1 < text.length()) {
						++charIndex;
					}
					forcedBreak = false;
					lineStart = charIndex;
				} else if (lineDone) {
					breakPositions[breakCount++] = charIndex + 1;
					breakPositions[breakCount++] = -1;
				} else if (lastSpace <= lineStart) {
					breakPositions[breakCount++] = charIndex;
					breakPositions[breakCount++] = -5;
					lineStart = charIndex;
				} else {
					// Breaking at the last space leaves that space at the start of the next line,
					// and the trim in pass two removes it.
					breakPositions[breakCount++] = lastSpace;
					lineStart = lastSpace;
				}
				needBreak = false;
			}
			GameState.menuItems = new String[lineCount];
			lineCount = 0;
			breakCount = 0;
			lineDone = false;
			// Pass two turns each start/end pair into a trimmed line and stops at the -1
			// terminator. Any exception in either pass is swallowed, so GameState.menuItems may
			// keep its earlier contents.
			while (breakPositions[breakCount] != -1) {
				if (breakPositions[breakCount] == -5) {
					final StringBuffer sb = new StringBuffer();
					final String[] menuItems = GameState.menuItems;
					final int last = lineCount - 1;
					menuItems[last] = sb.append(menuItems[last]).append("-").toString();
					++breakCount;
				} else {
					GameState.menuItems[lineCount++] = text.substring(breakPositions[breakCount], breakPositions[breakCount + 1]).trim();
					breakCount += 2;
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Builds the intro page for a contest round. The first round (soundIdC 0) starts with
	 * secondaryTileset, the second with helpTextA. A blank line and the mode's own text follow,
	 * wrapped to 162 pixels so the text fits right of the 13-pixel margin.
	 */
	public final void showModeIntro() {
		switch (GameScene.gameMode) {
		case 2:
			if (GameScene.soundIdC == 0) {
				wrapText(new StringBuffer().append(GameScene.secondaryTileset).
						append("^^").append(GameScene.helpTextB).toString(), 162, boldFont);
			} else {
				wrapText(new StringBuffer().append(GameScene.helpTextA).
						append("^^").append(GameScene.helpTextB).toString(), 162, boldFont);
			}
			break;
		case 3:
			if (GameScene.soundIdC == 0) {
				wrapText(new StringBuffer().append(GameScene.secondaryTileset).
						append("^^").append(GameScene.activeTileset).toString(), 162, boldFont);
			} else {
				wrapText(new StringBuffer().append(GameScene.helpTextA).
						append("^^").append(GameScene.activeTileset).toString(), 162, boldFont);
			}
			break;
		case 4:
			if (GameScene.soundIdC == 0) {
				wrapText(new StringBuffer().append(GameScene.secondaryTileset).append(
						"^^").append(GameScene.tilesetA).toString(), 162, boldFont);
			} else {
				wrapText(new StringBuffer().append(GameScene.helpTextA)
						.append("^^").append(GameScene.tilesetA).toString(), 162, boldFont);
			}
			break;
		}
		screen = 101;
		selection = 0;
		transition = true;
		scrollY = listTop + 2;
	}
	
	/**
	 * Starts the chosen level: level 0 uses scene 1, levels 1-3 scene 0, and level 4 scene 2. For
	 * scene 0 the menu is drawn once more into offscreenB and the scene into offscreenA before
	 * gameState 9. lastTime is reset so timing starts from now.
	 */
	public final void startLevel() {
		switch (GameScene.selectedLevel) {
		case 0:
				GameState.sceneManager.setScene(1);
				GameView.gameState = 6;
			break;
		case 1:
		case 2:
		case 3:
				GameState.sceneManager.setScene(0);
				if (!skipRender) {
					paint(GameState.offscreenB.getGraphics());
				}
				GameState.sceneManager.render(GameState.offscreenA.getGraphics());
				GameView.gameState = 9;
				break;
		case 4:
				GameState.sceneManager.setScene(2);
				GameView.gameState = 6;
				break;
		}
		// skipRender is set by onLevelEnd in mode 1 and lasts for one start only.
		skipRender = false;
		GameState.lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Called when a level ends and routes by game mode. Modes 2-4 are two-round contests that end
	 * on results page 102. Mode 0 returns to the main menu. Mode 1 records the best score and
	 * stars, raises the unlock level and opens the next level or world.
	 */
	public final void onLevelEnd() {
		if (GameScene.gameMode >= 2) {
			GameView.gameState = 2;
			if (GameScene.gameMode == 3) {
				if (GameScene.scoreValue != -1) {
					// Mode 3 scores time taken: with timeLeft 120 the score is 300 - 120 = 180. A
					// failed round (-1) scores 1000, which loses because mode 3 ranks lower as
					// better.
					GameScene.scoreValue = 300 - GameScene.timeLeft;
				} else {
					GameScene.scoreValue = 1000;
				}
			}
			// After round one the result is stored and the round-two intro is shown. After round
			// two both results are compared, and the heading is tilesetB if round one won,
			// tilesetC if round two won, and currentMapName on a tie.
			if (GameScene.soundIdC == 0) {
				GameScene.soundIdA = GameScene.scoreValue;
				++GameScene.soundIdC;
				showModeIntro();
			} else {
				GameScene.soundIdB = GameScene.scoreValue;
				if (GameScene.soundIdA > GameScene.soundIdB && GameScene.gameMode != 3 
						|| GameScene.soundIdA < GameScene.soundIdB && GameScene.gameMode == 3) {
					scoreText = GameScene.tilesetB;
				} else if (GameScene.soundIdB > GameScene.soundIdA && GameScene.gameMode != 3 
						|| GameScene.soundIdB < GameScene.soundIdA && GameScene.gameMode == 3) {
					scoreText = GameScene.tilesetC;
				} else {
					scoreText = GameScene.currentMapName;
				}
				scoreText = new StringBuffer().append(scoreText).append("^^").append(GameScene.secondaryTileset).toString();
				// A failed round (-1, or 1000 in mode 3) is shown as the mapNames text instead of
				// a number.
				if (GameScene.soundIdA == -1
						|| GameScene.soundIdA == 1000 && GameScene.gameMode == 3) {
					scoreText = new StringBuffer().append(scoreText).append("^")
							.append(GameScene.mapNames).toString();
				} else {
					scoreText = new StringBuffer().append(scoreText).append("^").
							append(GameScene.soundIdA).toString();
				}
				scoreText = new StringBuffer().append(scoreText).append("^").append(GameScene.helpTextA).toString();
				if (GameScene.soundIdB == -1
						|| GameScene.soundIdB == 1000 && GameScene.gameMode == 3) {
					scoreText = new StringBuffer().append(scoreText).append("^").
							append(GameScene.mapNames).toString();
				} else {
					scoreText = new StringBuffer().append(scoreText).append("^").
							append(GameScene.soundIdB).toString();
				}
				wrapText(scoreText, 162, boldFont);
				screen = 102;
				selection = 0;
				transition = true;
				scrollY = listTop + 2;
			}
		} else if (GameScene.gameMode == 0) {
			screen = 0;
			selection = 1;
			GameState.resultIndex = 0;
			GameView.gameState = 5;
		} else if (GameScene.gameMode == 1) {
			
			// lastSoundA and lastSoundB record the world and level of the newest best score.
			if (GameScene.scoreValue > GameScene.levelScores[GameScene.selectedWorld][GameScene.selectedLevel]) {
				GameScene.levelScores[GameScene.selectedWorld][GameScene.selectedLevel] = GameScene.scoreValue;
				GameScene.lastSoundA = GameScene.selectedWorld;
				GameScene.lastSoundB = GameScene.selectedLevel;
			}
			if (GameScene.scoreOffset > GameScene.levelStars[GameScene.selectedWorld][GameScene.selectedLevel]) {
				GameScene.levelStars[GameScene.selectedWorld][GameScene.selectedLevel] = GameScene.scoreOffset;
			}
			skipRender = true;
			// Unlock values only rise. A cleared level stores 2 + difficulty, so clearing on
			// difficulty 2 stores 4, and a later clear on 0 keeps 4.
			if (2 + GameScene.difficulty > GameScene.levelUnlocked[GameScene.selectedWorld][GameScene.selectedLevel]) {
				GameScene.levelUnlocked[GameScene.selectedWorld][GameScene.selectedLevel] = 2 + GameScene.difficulty;
			}	
			
			// Levels 0-4 make up a world. Clearing levels 0-3 opens the next level at value 1, and
			// clearing level 4 opens the next world's level 0. Clearing level 4 of world 2 shows
			// the ending instead of the result screen.
			if (GameScene.selectedLevel < 4) {
				GameScene.selectedLevel++;
				if (GameScene.levelUnlocked[GameScene.selectedWorld][GameScene.selectedLevel] == 0) {
					GameScene.levelUnlocked[GameScene.selectedWorld][GameScene.selectedLevel] = 1;
				}
			} else {
				if (GameScene.selectedWorld < GameScene.levelUnlocked.length - 1) {
					if (GameScene.levelUnlocked[GameScene.selectedWorld + 1][0] == 0) {
						GameScene.levelUnlocked[GameScene.selectedWorld + 1][0] = 1;
					}
				}
				if (GameScene.selectedWorld == 2) {
					showEnding();
					return;
				}
		    }
			GameState.resultIndex = 0;
			GameView.gameState = 5;
		}
	}
	
	/**
	 * In modes 3 and 4 a failure is recorded as score -1 before the normal end-of-round handling.
	 * Mode 2 keeps scoreValue, and modes 0 and 1 go straight back to the main menu.
	 */
	public final void onLevelFailed() {
		if (GameScene.gameMode >= 2) {
			if (GameScene.gameMode > 2) {
				GameScene.scoreValue = -1;
			}
			onLevelEnd();
		} else {
			screen = 0;
			selection = 1;
			transition = false;
			GameState.resultIndex = 0;
			GameView.gameState = 5;
		}
	}
	
	/**
	 * Shows the ending: scene 4 runs behind the GameScene.menuOptions text, which scrolls in from
	 * just below the band on screen 204. Firing there returns to the main menu at option 2.
	 */
	public final void showEnding() {
		GameState.sceneManager.setScene(4);
		GameState.menuItems = GameScene.menuOptions;
		screen = 204;
		selection = 0;
		transition = true;
		scrollY = listBottom + 2;
		GameView.gameState = 2;
	}
	
}
