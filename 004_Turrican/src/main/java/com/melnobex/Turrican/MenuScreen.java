/*
 * Runs the game's menu and text screens on a 128 by 128 display as a state machine keyed by
 * menuState, and also saves progress and settings. The key handlers keyUp, keyDown, keyFire and
 * back change selectedIndex, scrollOffset and menuState. activateSelected and back move between
 * states and set GameCanvas.screenState to leave the menu, while paint draws the current state
 * once per frame. List screens show Game.decodedStrings, which activateSelected, wrapText,
 * showRoundIntro and finishRound fill before turning listMode on. saveRecord and loadRecord share
 * one 256-byte buffer to serialize the GameScreen grids and the Game flags into two record stores.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {
	
    /**
     * Main text font; its height sets the row spacing of menu items and list lines and the size of
     * the list area.
     */
    public static Font font;
    /**
     * Font for the softkey labels; its height reserves the bottom strip that bottomY keeps clear.
     */
    public static Font smallFont;
    /**
     * Current screen; values from 100 up, plus 3, show Game.decodedStrings as a list, and the rest
     * index menuItems.
     */
    public int menuState;
    /**
     * In menus, the item index into menuItems[menuState], where 0 is the header, so it stays
     * within 1..length-1; in lists, the first line to draw or the first visible line.
     */
    public int selectedIndex;
    /**
     * pendingKind, savedSelection and returnState are set together when main item 7 opens state
     * 200; activateSelected and back read them in that state.
     */
    private int pendingKind = -1;
    private int savedSelection = -1;
    private int returnState = -1;
    /**
     * Where back() goes when it leaves settings state 2: main item 4, or pause item 2.
     */
    int backState;
    int backSelection;
    /**
     * Indexed [state][item][line]; item 0 is the header drawn above the selected item, and each
     * item may span several lines.
     */
    public static String[][][] menuItems;
    public static String[] skillNames;
    /**
     * worldItems1 to worldItems6 are the lists that state 5 items 1 to 6 put into
     * Game.decodedStrings.
     */
    public static String[] worldItems1;
    public static String[] worldItems2;
    public static String[] worldItems3;
    public static String[] worldItems4;
    public static String[] worldItems5;
    public static String[] worldItems6;
    public static String[] helpItems;
    public static String[] pauseItems;
    public static String[] endItems;
    public static String storyText;
    /**
     * Indexes into softkeyLabels for the two softkey captions; paint resets both to -1, meaning no
     * caption, at the start of every frame.
     */
    public static int leftHint;
    public static int rightHint;
    public static String[] softkeyLabels;

    static {
        Font.getFont(0, 1, 16);
        // In MIDP constants these are the system face, bold style and medium size; the small font
        // is proportional, plain and small.
        font = Font.getFont(0, 1, 0);
        smallFont = Font.getFont(64, 0, 8);
        leftHint = -1;
        rightHint = -1;
    }

    public MenuScreen() {
    	int[][] offsetsA = new int[][] {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {-1, 0}, {1, 0}};
        int[][] offsetsB = new int[][] {{-1, -1}, {1, 1}};
        wrapDone = false;
        // Holds start/end index pairs from wrapText plus -5 and -1 markers; a line uses two or
        // three slots, so 200 slots hold at least 66 lines.
        lineBounds = new int[200];
        // Starts locked; keyFire and the menu branches of keyUp and keyDown clear it.
        inputLocked = true;
        menuState = 0;
        selectedIndex = 1;
        // Field initializers have already run with topY 14 and bottomY 114, so trackCenterY and
        // trackSpan keep those values while the list area is resized here to the real fonts.
        topY = font.getHeight() + 2;
        // Leaves the softkey row free at the bottom of the 128-pixel screen.
        bottomY = 128 - smallFont.getHeight() - 2;
        // Full text rows between topY and bottomY, minus one; for example, font height 14 and
        // small height 10 give (116 - 16) / 14 - 1 = 6.
        visibleRows = (bottomY - topY) / font.getHeight() - 1;
    }

    /**
     * Must run after the GameScreen grids exist, since record 0 is read straight into them; each
     * loadRecord also calls Game.updateLights.
     */
    public final void loadSettings() {
        loadRecord(0);
        loadRecord(1);
    }

    /**
     * Serializes record id into recordBuffer, then writes it to the store "TurricanRMS" + id and
     * creates the store if needed. Any exception ends the save with no notice to the caller.
     */
    private void saveRecord(int id) {
        try {
            writeOffset = 0;
            switch(id) {
            case 0:
                // Row-major layout, 12 bytes per cell: progress, cell value and extra value as
                // little-endian ints. Every row uses the column count of row 0. The 256-byte
                // buffer holds 21 cells, so a 2 by 5 grid takes 120 bytes.
                for(int row = 0; row < GameScreen.progressGrid.length; ++row) {
                    for(int col = 0; col < GameScreen.progressGrid[0].length; ++col) {
                        putInt(GameScreen.progressGrid[row][col], writeOffset);
                        writeOffset += 4;
                        putInt(GameScreen.cellValues[row][col], writeOffset);
                        writeOffset += 4;
                        putInt(GameScreen.extraGrid[row][col], writeOffset);
                        writeOffset += 4;
                    }
                }
                break;
            // Five bytes: the sound, lights and vibration flags as 0 or 1, then difficulty and
            // GameCanvas.selectedIndex cast to byte, which keeps only their low 8 bits.
            case 1:
                if(Game.soundOn) {
                    recordBuffer[writeOffset++] = (byte)1;
                } else {
                    recordBuffer[writeOffset++] = (byte)0;
                }

                if(Game.lightsOn) {
                    recordBuffer[writeOffset++] = (byte)1;
                } else {
                    recordBuffer[writeOffset++] = (byte)0;
                }

                if(Game.vibrationOn) {
                    recordBuffer[writeOffset++] = (byte)1;
                } else {
                    recordBuffer[writeOffset++] = (byte)0;
                }

                recordBuffer[writeOffset++] = (byte)GameScreen.difficulty;
                recordBuffer[writeOffset++] = (byte)GameCanvas.selectedIndex;
                break;
            default:
                break;
            }

            // The record store name is the game name plus "RMS" plus the record id, so ids 0 and 1
            // use separate stores.
            recordStore = RecordStore.openRecordStore("Turrican".concat("RMS") + id, true);
            // RMS record ids start at 1, so the first save adds record 1 and later saves overwrite
            // that same record.
            if(recordStore.getNumRecords() == 0) {
                recordStore.addRecord(recordBuffer, 0, writeOffset);
            } else {
                recordStore.setRecord(1, recordBuffer, 0, writeOffset);
            }

            recordStore.closeRecordStore();
        } catch (Exception ex) {
        	
        }
    }

    /**
     * Opens the store without creating it, so a missing store throws and takes the catch path.
     * Returns false on any exception and true otherwise. Lights are updated on both paths, so the
     * loaded or current lightsOn takes effect either way.
     */
    private boolean loadRecord(int id) {
        try {
            recordStore = RecordStore.openRecordStore("Turrican".concat("RMS") + id, false);
            // An empty store leaves recordBuffer as it is, so the parse below reads whatever the
            // shared buffer last held.
            if(recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
            } else {
                // Copies record 1 into the buffer from offset 0; a record longer than 256 bytes
                // throws and ends the load through the catch.
                recordStore.getRecord(1, recordBuffer, 0);
                recordStore.closeRecordStore();
            }

            readOffset = 0;
            switch(id) {
            case 0:
                for(int row = 0; row < GameScreen.progressGrid.length; ++row) {
                    for(int col = 0; col < GameScreen.progressGrid[0].length; ++col) {
                        GameScreen.progressGrid[row][col] = getInt(readOffset);
                        readOffset += 4;
                        GameScreen.cellValues[row][col] = getInt(readOffset);
                        readOffset += 4;
                        GameScreen.extraGrid[row][col] = getInt(readOffset);
                        readOffset += 4;
                    }
                }
                break;
            case 1:
                // Any stored byte other than 1 reads as false.
                Game.soundOn = recordBuffer[readOffset++] == 1;
                Game.lightsOn = recordBuffer[readOffset++] == 1;
                Game.vibrationOn = recordBuffer[readOffset++] == 1;
                // Read back as a signed byte, which matches what saveRecord wrote for values 0 to
                // 127.
                GameScreen.difficulty = recordBuffer[readOffset++];
                GameCanvas.selectedIndex = recordBuffer[readOffset++];
            }
        } catch (Exception ex) {
            // a missing settings store is recreated with the current values
            if(id != 0) {
                saveRecord(id);
            }

            Game.updateLights();
            return false;
        }

        Game.updateLights();
        return true;
    }

    // stores value little-endian at offset
    private void putInt(int value, int offset) {
        // Each byte is masked after the shift, so the sign of value does not leak in; for example,
        // 0x01020304 is stored as 04 03 02 01.
        byteTemp = (byte)(value & 255);
        recordBuffer[offset] = byteTemp;
        byteTemp = (byte)(value >> 8 & 255);
        recordBuffer[offset + 1] = byteTemp;
        byteTemp = (byte)(value >> 16 & 255);
        recordBuffer[offset + 2] = byteTemp;
        byteTemp = (byte)(value >> 24 & 255);
        recordBuffer[offset + 3] = byteTemp;
    }

    /**
     * Reads back the four bytes putInt wrote, least significant first. Returns 0 if offset + 3
     * falls outside the buffer.
     */
    private int getInt(int offset) {
        try {
            byte0 = recordBuffer[offset];
            byte1 = recordBuffer[offset + 1];
            byte2 = recordBuffer[offset + 2];
            byte3 = recordBuffer[offset + 3];
            // Java bytes are signed, so each negative one is lifted into 0..255 before it is
            // shifted into place.
            if(byte0 < 0) {
                byte0 += 256;
            }

            if(byte1 < 0) {
                byte1 += 256;
            }

            if(byte2 < 0) {
                byte2 += 256;
            }

            if(byte3 < 0) {
                byte3 += 256;
            }

            // For example, bytes FF FF FF FF become 255 each, and the sum wraps to -1, restoring a
            // stored -1.
            return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
        } catch (Exception ex) {
            return 0;
        }
    }
    
    private RecordStore recordStore = null;
    private int readOffset;
    private int writeOffset;
    /**
     * One buffer shared by saveRecord and loadRecord, so a load after an empty store parses the
     * last saved or loaded bytes.
     */
    private byte[] recordBuffer = new byte[256];
    private byte byteTemp;
    private int byte0;
    private int byte1;
    private int byte2;
    private int byte3;
    /**
     * The count the scrollbar is sized from: scroll positions in list mode, or selectable items in
     * menus.
     */
    private int itemTotal;
    /**
     * Scrollbar height in pixels, recomputed in paint before each use, except that the list branch
     * can skip the recompute.
     */
    private int trackLength = 64;
    private int topY = 14;
    private int bottomY = 114;
    private int stepSize;
    private int trackCenterY;
    /**
     * Set to 100 from the initial topY and bottomY, because the constructor body changes them only
     * later.
     */
    private final int trackSpan = this.bottomY - this.topY;

    {
        // This runs before the constructor body, so the scrollbar center stays at (114 - 14) / 2 +
        // 14 = 64 whatever the fonts are.
        this.trackCenterY = (this.bottomY - this.topY >> 1) + this.topY;
    }

    /**
     * Running y of the next list line during paint; key handlers and paint compare scrollOffset,
     * not this, against the list bounds.
     */
    int scrollY;
    private int visibleRows;
    int[] arrowOffsets;

    {
        // Twelve-frame bounce of 0 to 3 pixels for the scroll arrows; arrowPhase steps once per
        // frame in which a scrollbar is drawn.
        this.arrowOffsets = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1 };

    }

    int arrowPhase = 0;
    public static int trackBorderColor = 2892288; // scrollbar border
    public static int trackColor = 8019712; // scrollbar track
    public static int thumbColor = 16767062; // scrollbar thumb
    public static int itemColor = 14540287; // menu item text
    public static int headerColor = 13421772; // menu header text



    /**
     * Loop state for drawMenuItem, kept in fields rather than locals.
     */
    private int lineIndex;
    private int lineY;

    /**
     * Draws one frame. It sets the softkey hints for the state, draws the background and title,
     * then one of three bodies: auto-scrolling text, a manually scrolled list, or the menu header
     * with the selected item. It then draws the settings indicator, the scrollbar with bouncing
     * arrows, and the softkey captions.
     */
    public final void paint(Graphics graphics) {
        // Resets the clip, because the list bodies below narrow it to the area between topY and
        // bottomY.
        graphics.setClip(0, 0, 128, 128);
        leftHint = -1;
        rightHint = -1;
        switch(this.menuState) {
        case 0:
            rightHint = 0;
            break;
        case 2:
            leftHint = 1;
            rightHint = 5;
            break;
        case 3:
        case 201:
            leftHint = 1;
            rightHint = 6;
            break;
        case 5:
            leftHint = 1;
            // In state 5 the right caption shows only for items below 6.
            if(this.selectedIndex < 6) {
                rightHint = 0;
            }
            break;
        case 100:
            leftHint = 1;
            break;
        case 101:
        case 102:
        case 204:
            rightHint = 2;
            break;
        case 200:
            leftHint = 4;
            rightHint = 3;
            break;
        case 202:
            leftHint = 1;
            rightHint = 2;
            break;
        default:
            leftHint = 1;
            rightHint = 0;
        }

        // State 204 advances and draws the game state behind its text each frame; every other
        // state clears to black.
        if(this.menuState == 204) {
            Game.gameState.update();
            Game.gameState.draw(graphics);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }

        graphics.setColor(255, 255, 255);
        // Anchor 17 is HCENTER | TOP, so the title is centered at x 64.
        graphics.drawString("T U R R I C A N", 64, 2, 17);
        graphics.setFont(font);
        switch(this.menuState) {
        case 3:
        case 201:
        case 202:
        case 203:
        case 204:
            // auto-scrolling text
            this.scrollable = true;

            try {
                // Lines are clipped to the list area, so a partly scrolled line is cut at the top
                // and bottom edges.
                graphics.setClip(0, this.topY, 128, this.bottomY - this.topY);
                // Two pre-decrements and one post-decrement move the text up 3 pixels per frame;
                // from offset 116, scrollY becomes 114 and scrollOffset 113.
                --this.scrollOffset;
                --this.scrollOffset;
                this.scrollY = this.scrollOffset--;
                graphics.setColor(255, 255, 255);

                // Drawing starts at line selectedIndex, which is 0 when these states are entered,
                // with rows font height plus 4 apart.
                for(int line = this.selectedIndex; line < Game.decodedStrings.length; ++line) {
                    if(this.scrollY > this.topY - 20 && this.scrollY < this.bottomY) {
                        // Anchor 20 is LEFT | TOP; x 13 keeps the text clear of the scrollbar
                        // drawn at x 2 to 10.
                        this.drawListText(graphics, Game.decodedStrings[line], 13, this.scrollY, 20, 0, 16777215);
                    }

                    this.scrollY += font.getHeight() + 4;
                    // The last line is reached only when the whole text sits above bottomY; once
                    // it has also passed 20 pixels above topY, the scroll restarts from the bottom
                    // edge.
                    if(line == Game.decodedStrings.length - 1 && this.scrollY < this.topY - 20) {
                        this.scrollOffset = this.bottomY;
                    }

                    if(this.scrollY > this.bottomY) {
                        break;
                    }
                }
            } catch (Exception ex) {
            	
            }

            graphics.setClip(0, 0, 128, 128);
            break;
        case 100:
        case 101:
        case 102:
        case 200:
            this.scrollable = true;

            try {
                graphics.setClip(0, this.topY, 128, this.bottomY - this.topY);
                // Manual lists start 4 pixels below scrollOffset with rows font height plus 2
                // apart; keyUp and keyDown move scrollOffset in steps of 7.
                this.scrollY = this.scrollOffset + 4;
                // selectedIndex is rebuilt each frame as the first line drawn in the visible band,
                // so in these states it follows the scroll position and feeds the scrollbar and
                // the arrow checks.
                this.selectedIndex = -1;
                graphics.setColor(255, 255, 255);

                for(int line = 0; line < Game.decodedStrings.length; ++line) {
                    if(this.scrollY > this.topY - 20 && this.scrollY < this.bottomY) {
                        this.drawListText(graphics, Game.decodedStrings[line], 13, this.scrollY, 20, 0, 16777215);
                        if(this.selectedIndex == -1) {
                            this.selectedIndex = line;
                        }
                    }

                    this.scrollY += font.getHeight() + 2;
                    if(this.scrollY > this.bottomY) {
                        break;
                    }
                }
            } catch (Exception ex) {
             
            }

            graphics.setClip(0, 0, 128, 128);
            break;
        default:
            // Only the header (item 0), 40 pixels above center, and the selected item, at center,
            // are drawn; the other items appear when the selection moves to them.
            this.drawMenuItem(graphics, this.menuState, 0, this.trackCenterY - 40);
            this.drawMenuItem(graphics, this.menuState, this.selectedIndex, this.trackCenterY);
        }

        if(this.menuState == 2) {
            // In settings, item 3 shows the difficulty name; items 1 and 2 show a green box when
            // sound or lights are on, and every other case shows a red box.
            if(this.selectedIndex == 3) {
                this.drawText(graphics, skillNames[GameScreen.difficulty], 64, 104, 33, 0, 16777215);
            } else if(this.selectedIndex == 1 && Game.soundOn || this.selectedIndex == 2 && Game.lightsOn) {
                graphics.setColor(120, 120, 120);
                graphics.fillRect(59, 96, 10, 10);
                graphics.setColor(0, 255, 0);
                graphics.fillRect(61, 98, 6, 6);
            } else {
                graphics.setColor(120, 120, 120);
                graphics.fillRect(59, 96, 10, 10);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(61, 98, 6, 6);
            }
        }

        if(this.listMode) {
            // Auto-scrolling states get no scrollbar; the manual list states get one only when
            // there are more lines than visibleRows.
            if(this.menuState != 3 && this.menuState != 201 && this.menuState != 202 && this.menuState != 203 && this.menuState != 204) {
                try {
                    this.itemTotal = Game.decodedStrings.length;
                } catch (Exception ex) {
                    this.itemTotal = -1;
                }

                if(this.itemTotal > this.visibleRows) {
                    if(this.itemTotal >= this.visibleRows) {
                        // This turns the line count into the number of scroll positions: for
                        // example, 20 lines with 6 visible rows give 20 - 5 = 15.
                        this.itemTotal -= this.visibleRows - 1;
                    }

                    graphics.setColor(trackBorderColor);
                    graphics.fillRect(2, this.trackCenterY - (this.trackLength >> 1) - 1, 8, this.trackLength + 2);
                    graphics.setColor(trackColor);
                    graphics.fillRect(3, this.trackCenterY - (this.trackLength >> 1), 6, this.trackLength);
                    graphics.setColor(thumbColor);
                    // Past 100 positions the thumb is 2 pixels tall and moves at half speed
                    // divided by the positions-per-pixel ratio. Otherwise each position gets
                    // trackSpan / itemTotal pixels, so 15 positions give 6-pixel steps on a
                    // 90-pixel track.
                    if(this.itemTotal > this.trackSpan) {
                        this.stepSize = 2;
                        this.trackLength = (this.itemTotal >> 1) / (this.itemTotal / this.trackSpan) + 2;
                        graphics.fillRect(3, this.trackCenterY - (this.trackLength >> 1) + (this.selectedIndex >> 1) / (this.itemTotal / this.trackSpan), 6, this.stepSize);
                    } else {
                        this.stepSize = this.trackSpan / this.itemTotal;
                        this.trackLength = this.stepSize * this.itemTotal;
                        graphics.fillRect(3, this.trackCenterY - (this.trackLength >> 1) + this.selectedIndex * this.stepSize, 6, this.stepSize);
                    }

                    if(this.selectedIndex != 0 || this.selectedIndex == 0 && this.scrollOffset < this.topY) {
                        graphics.setColor(255, 255, 255);
                        // Each arrow is a chevron of two lines whose distance from the track end
                        // bounces with arrowOffsets.
                        graphics.drawLine(3, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase], 6, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase] - 3);
                        graphics.drawLine(6, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase] - 3, 9, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase]);
                    }

                    // The down arrow shows while the first visible line comes before the start of
                    // the last full page.
                    if(this.selectedIndex < Game.decodedStrings.length - this.visibleRows) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(3, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase], 6, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase] + 3);
                        graphics.drawLine(6, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase] + 3, 9, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase]);
                    }

                    ++this.arrowPhase;
                    if(this.arrowPhase >= this.arrowOffsets.length) {
                        this.arrowPhase = 0;
                    }
                }
            }
        } else if(!this.inSubmenu || this.menuState != 2) {
            try {
            	
                // The header is excluded, so a header with six items gives 6.
                this.itemTotal = menuItems[this.menuState].length - 1;
            } catch (Exception ex) {
                this.itemTotal = -1;
            }

            // Track height is a multiple of the step; for example, 6 items give 64 / 6 = 10-pixel
            // steps and a 60-pixel track.
            this.stepSize = 64 / this.itemTotal;
            this.trackLength = this.stepSize * this.itemTotal;
            graphics.setColor(trackBorderColor);
            graphics.fillRect(2, this.trackCenterY - (this.trackLength >> 1) - 1, 8, this.trackLength + 2);
            graphics.setColor(trackColor);
            graphics.fillRect(3, this.trackCenterY - (this.trackLength >> 1), 6, this.trackLength);
            graphics.setColor(thumbColor);
            // Items start at 1, so item 1 puts the thumb at the top of the track.
            graphics.fillRect(3, this.trackCenterY - (this.trackLength >> 1) + (this.selectedIndex - 1) * this.stepSize, 6, this.stepSize);
            
            // The up arrow hides on the first item and the down arrow on the last.
            if(this.selectedIndex > 1) {
                graphics.setColor(255, 255, 255);
                graphics.drawLine(3, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase], 6, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase] - 3);
                graphics.drawLine(6, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase] - 3, 9, this.trackCenterY - (this.trackLength >> 1) - this.arrowOffsets[this.arrowPhase]);
            }

            if(this.selectedIndex != menuItems[this.menuState].length - 1) {
                graphics.setColor(255, 255, 255);
                graphics.drawLine(3, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase], 6, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase] + 3);
                graphics.drawLine(6, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase] + 3, 9, this.trackCenterY + (this.trackLength >> 1) + this.arrowOffsets[this.arrowPhase]);
            }

            ++this.arrowPhase;
            if(this.arrowPhase >= this.arrowOffsets.length) {
                this.arrowPhase = 0;
            }
        }

        graphics.setFont(smallFont);
        // Anchor 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM; while Game.paused is set, the two
        // captions swap corners.
        if(leftHint != -1) {
            if(Game.paused) {
                this.drawText(graphics, softkeyLabels[leftHint], 126, 126, 40, 0, 16777215);
            } else {
                this.drawText(graphics, softkeyLabels[leftHint], 2, 126, 36, 0, 16777215);
            }
        }

        if(rightHint != -1) {
            if(Game.paused) {
                this.drawText(graphics, softkeyLabels[rightHint], 2, 126, 36, 0, 16777215);
            } else {
                this.drawText(graphics, softkeyLabels[rightHint], 126, 126, 40, 0, 16777215);
            }
        }

        // Called every frame, including after the settings toggle in activateSelected.
        Game.playMusic(0);
    }

    /**
     * Centers the lines of one menu item horizontally at x 66 and vertically on centerY. For
     * example, 2 lines with font height 14 span 32 pixels, so they start at centerY - 16. The
     * header, item 0, uses headerColor and the others use itemColor.
     */
    private void drawMenuItem(Graphics graphics, int state, int item, int centerY) {
        this.lineY = centerY - (menuItems[state][item].length * (font.getHeight() + 2) >> 1);

        for(this.lineIndex = 0; this.lineIndex < menuItems[state][item].length; ++this.lineIndex) {
            if(item == 0) {
                graphics.setColor(headerColor);
            } else {
                graphics.setColor(itemColor);
            }

            graphics.drawString(menuItems[state][item][this.lineIndex], 66, this.lineY, 17);
            this.lineY += font.getHeight() + 2;
        }
    }

    /**
     * The reserved parameter is not used; only the color, position and anchor reach the Graphics
     * call.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchor, int reserved, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private void drawListText(Graphics graphics, String text, int x, int y, int anchor, int reserved, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Moves the selection first. In menus it then clears the input lock and the held-up flag. In
     * scrollable lists it moves the text down 7 pixels, clamped so the first line never starts
     * below topY.
     */
    public final void keyUp() {
        selectPrevious();
        if(!this.listMode) {
            this.inputLocked = false;
            Game.scrollUpHeld = false;
        } else if(this.scrollable && this.scrollOffset < this.topY) {
            this.scrollOffset += 7;
            if(this.scrollOffset > this.topY) {
                this.scrollOffset = this.topY;
            }
        }

    }

    /**
     * In scrollable lists the text moves up 7 pixels, and the move is undone when no more
     * scrolling applies. That happens when a long list already shows its last page, or when a
     * short manual list already fits.
     */
    public final void keyDown() {
        selectNext();
        if(!this.listMode) {
            this.inputLocked = false;
            Game.scrollDownHeld = false;
        } else if(this.scrollable && this.selectedIndex < Game.decodedStrings.length) {
            this.scrollOffset -= 7;
            if(Game.decodedStrings.length > this.visibleRows) {
                // selectedIndex here is the first visible line that paint worked out on the last
                // frame, so this limit lags input by one frame.
                if(this.selectedIndex >= Game.decodedStrings.length - this.visibleRows) {
                    this.scrollOffset += 7;
                }
            } else if(Game.decodedStrings.length <= this.visibleRows) {
                // Short auto-scrolling texts keep the step, which nudges the running scroll along
                // with the automatic movement.
                if(this.menuState != 3 && this.menuState != 201 && this.menuState != 202 && this.menuState != 203 && this.menuState != 204) {
                    this.scrollOffset += 7;
                }
            } else if(this.selectedIndex >= Game.decodedStrings.length - 1) {
                this.scrollOffset += 7;
            }
        }

    }

    /**
     * The lock is cleared after the action, so any lockInput call made during it is undone.
     */
    public final void keyFire() {
        activateSelected();
        this.inputLocked = false;
    }

    public final void lockInput() {
        this.inputLocked = true;
    }

    /**
     * Performs the action of the current selection for the current state: it opens sub-screens,
     * toggles settings, picks game modes or starts loads. States 3, 201 and 202 form a chain of
     * text pages that each advance on fire and end back at main item 6.
     */
    public final void activateSelected() {
        switch(this.menuState) {
        case 0:
            switch(this.selectedIndex) {
            case 1:
                GameScreen.gameMode = 0;
                // Mode 0 picks a random level, and playRankMusic loads and switches screens
                // according to that level.
                GameScreen.level = Game.nextRandom(5);
                GameScreen.episode = 0;
                playRankMusic();
                break;
            case 2:
                GameScreen.gameMode = 1;
                Game.gameState.loadLevel(3);
                GameCanvas.screenState = 6;
                break;
            case 3:
                this.menuState = 6;
                this.selectedIndex = 1;
                // The two-round counters are cleared before a new two-round mode is chosen in
                // state 6; finishRound fills them.
                GameScreen.countE = GameScreen.countF = GameScreen.countG = 0;
                break;
            case 4:
                this.backState = 0;
                // Records the return point so that back() from settings comes back to this main
                // item.
                this.backSelection = 4;
                this.menuState = 2;
                this.selectedIndex = 1;
                break;
            case 5:
                Game.decodedStrings = worldItems1;
                this.menuState = 100;
                this.selectedIndex = 0;
                this.listMode = true;
                // Manual lists start at topY and auto-scrolling ones at bottomY, so auto-scrolling
                // text enters from the bottom edge.
                this.scrollOffset = this.topY;
                break;
            case 6:
                Game.decodedStrings = helpItems;
                this.menuState = 3;
                this.selectedIndex = 0;
                this.listMode = true;
                this.scrollOffset = this.bottomY;
                break;
            case 7:
                this.pendingKind = 0;
                this.savedSelection = this.selectedIndex;
                this.returnState = 0;
                // Wraps the story into Game.decodedStrings at 114 pixels and remembers the origin,
                // so that both fire and back in state 200 can act on it.
                this.wrapText(storyText, 114, font);
                this.listMode = true;
                this.menuState = 200;
                this.selectedIndex = 0;
                this.scrollOffset = this.topY + 5;
            }
            break;
        case 2:
            switch(this.selectedIndex) {
            case 1:
                Game.soundOn = !Game.soundOn;
                Game.playMusic(0);
                break;
            case 2:
                Game.lightsOn = !Game.lightsOn;
                Game.updateLights();
                break;
            case 3:
                // The pre-increment sits behind the inSubmenu test, so difficulty cycles 0, 1, 2,
                // 0 only from the main menu and stays fixed while paused.
                if(!this.inSubmenu && ++GameScreen.difficulty > 2) {
                    GameScreen.difficulty = 0;
                }
            }
            break;
        case 3:
            this.menuState = 201;
            Game.decodedStrings = pauseItems;
            this.selectedIndex = 0;
            this.scrollOffset = this.bottomY;
            this.listMode = true;
            break;
        case 4:
            switch(this.selectedIndex) {
            case 1:
                Game.scoreFlag = false;
                GameScreen.paused = false;
                // Resumes the screen that openPauseMenu saved.
                GameCanvas.screenState = this.savedState;
                this.inSubmenu = false;
                break;
            case 2:
                this.backState = 4;
                this.backSelection = 2;
                this.menuState = 2;
                this.selectedIndex = 1;
                break;
            case 3:
                this.menuState = 0;
                this.selectedIndex = 1;
                this.inSubmenu = false;
            }
            break;
        case 5:
            switch(this.selectedIndex) {
            // Only swaps the list contents; menuState stays 5.
            case 1:
                Game.decodedStrings = worldItems1;
                break;
            case 2:
                Game.decodedStrings = worldItems2;
                break;
            case 3:
                Game.decodedStrings = worldItems3;
                break;
            case 4:
                Game.decodedStrings = worldItems4;
                break;
            case 5:
                Game.decodedStrings = worldItems5;
                break;
            case 6:
                Game.decodedStrings = worldItems6;
            }
            break;
        case 6:
            switch(this.selectedIndex) {
            case 1:
                GameScreen.gameMode = 2;
                GameScreen.episode = 0;
                GameScreen.level = 1;
                break;
            case 2:
                GameScreen.gameMode = 3;
                GameScreen.episode = Game.nextRandom(2);
                GameScreen.level = 1 + Game.nextRandom(3);
                break;
            case 3:
                GameScreen.gameMode = 4;
                GameScreen.episode = Game.nextRandom(2);
                if(Game.nextRandom(10) < 5) {
                    GameScreen.level = 0;
                } else {
                    GameScreen.level = 4;
                }
            }

            // Runs after gameMode, episode and level are set, since the intro text depends on
            // gameMode.
            this.showRoundIntro();
            break;
        case 101:
            // Starts the first or second round of a two-round mode; modes 2 and 3 load level 0 and
            // mode 4 loads level 1.
            switch(GameScreen.gameMode) {
            case 2:
                Game.gameState.loadLevel(0);
                GameCanvas.screenState = 6;
                break;
            case 3:
                Game.gameState.loadLevel(0);
                GameCanvas.screenState = 6;
                break;
            case 4:
                Game.gameState.loadLevel(1);
                GameCanvas.screenState = 6;
            }
            break;
        case 102:
            switch(GameScreen.gameMode) {
            case 2:
            case 3:
            case 4:
                this.menuState = 0;
                this.selectedIndex = 3;
                this.listMode = false;
            }
            break;
        case 200:
            // Only the story opened from main item 7 has an action: it saves both records and
            // switches the canvas to screen 10.
            switch(this.pendingKind) {
            case 0:
                switch(this.savedSelection) {
                case 7:
                    this.saveRecord(0);
                    this.saveRecord(1);
                    GameCanvas.screenState = 10;
                }
            }
            break;
        case 201:
            this.menuState = 202;
            Game.decodedStrings = endItems;
            this.selectedIndex = 0;
            this.listMode = true;
            this.scrollOffset = this.bottomY;
            break;
        case 202:
            this.menuState = 0;
            this.selectedIndex = 6;
            this.listMode = false;
            this.scrollOffset = this.bottomY;
            break;
        case 204:
            this.menuState = 0;
            this.selectedIndex = 2;
            this.listMode = false;
            break;
        default:
            // States with no action, such as 1 and 203, only release input.
            this.inputLocked = false;
        }
    }

    /**
     * Goes up one level from the current state. Leaving settings also saves the settings record.
     * Leaving state 200 restores the state and item it came from, with item 1 as the fallback.
     */
    public final void back() {
        switch(this.menuState) {
        case 1:
            this.menuState = 0;
            this.selectedIndex = 1;
            break;
        case 2:
            this.menuState = this.backState;
            this.selectedIndex = this.backSelection;
            this.saveRecord(1);
            break;
        case 3:
        case 201:
        case 202:
        case 203:
            this.menuState = 0;
            this.selectedIndex = 6;
            this.listMode = false;
            break;
        case 4:
            GameCanvas.screenState = this.savedState;
            this.inSubmenu = false;
            break;
        case 5:
            this.menuState = 0;
            this.selectedIndex = 5;
            break;
        case 6:
            this.menuState = 0;
            this.selectedIndex = 3;
            break;
        case 100:
            this.menuState = 0;
            this.selectedIndex = 5;
            this.listMode = false;
            break;
        case 200:
            this.menuState = this.returnState;
            this.selectedIndex = 1;
            this.listMode = false;
            switch(this.pendingKind) {
            case 0:
                switch(this.savedSelection) {
                case 2:
                    this.selectedIndex = 2;
                    break;
                case 7:
                    this.selectedIndex = 7;
                }
            default:
                break;
            }
        }

    }

    private void selectPrevious() {
        // Scrollable lists do not use selection steps here; their position comes from
        // scrollOffset.
        if(this.listMode && !this.scrollable) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
        } else if(!this.listMode) {
            --this.selectedIndex;
            // Item 0 is the header, so menus stop at 1.
            if(this.selectedIndex < 1) {
                this.selectedIndex = 1;
            }
        }

    }

    private void selectNext() {
        if(this.listMode && !this.scrollable) {
            ++this.selectedIndex;
            if(this.selectedIndex > Game.decodedStrings.length - 1) {
                this.selectedIndex = Game.decodedStrings.length - 1;
            }
        } else if(!this.listMode) {
            // In settings opened from pause, only item 1 can be reached.
            if(this.inSubmenu && this.menuState == 2) {
                ++this.selectedIndex;
                if(this.selectedIndex > 1) {
                    this.selectedIndex = 1;
                }
            } else {
                ++this.selectedIndex;
                if(this.selectedIndex > menuItems[this.menuState].length - 1) {
                    this.selectedIndex = menuItems[this.menuState].length - 1;
                }
            }
        }

    }

    /**
     * Remembers which canvas screen to resume and opens the pause menu at item 1. inSubmenu limits
     * the settings screen and the difficulty change until resume or quit clears it.
     */
    public final void openPauseMenu(int returnScreen) {
        this.savedState = returnScreen;
        this.menuState = 4;
        this.selectedIndex = 1;
        this.listMode = false;
        GameScreen.paused = false;
        this.inSubmenu = true;
    }

    /**
     * Cleared by the key handlers; lockInput sets it again.
     */
    public boolean inputLocked;
    private int savedState;
    boolean inSubmenu;
    private int wrapIndex;
    private int lastSpace;
    private int lineStart;
    private boolean wrapDone;
    private boolean lineBreak;
    private boolean forcedBreak;
    /**
     * True while the body shows Game.decodedStrings instead of a menu item.
     */
    private boolean listMode;
    private int[] lineBounds;
    private int boundIndex;
    private int lineCount;
    /**
     * Y of the first list line in manual lists, or the running scroll position in auto-scrolling
     * text.
     */
    private int scrollOffset;
    /**
     * Set by paint when it draws a list body; it decides whether keys scroll the text or step the
     * selection.
     */
    private boolean scrollable;
    private String scoreText;

    // Splits text into lines no wider than maxWidth; "^" forces a line break.
    // lineBounds holds start/end pairs, -5 marks a hyphenated break and -1 the end.
    public final void wrapText(String text, int maxWidth, Font wrapFont) {
        try {
            this.wrapIndex = 0;
            this.lastSpace = 0;
            this.lineStart = 0;
            this.wrapDone = false;
            this.lineCount = 0;
            this.boundIndex = 0;

            // First pass: scans characters and records line bounds. Each line's width is measured
            // from lineStart up to but not including the current character, so a line grows while
            // it stays under maxWidth.
            while(!this.wrapDone) {
                if(text.substring(this.wrapIndex, this.wrapIndex + 1).equals(" ")) {
                    // A space only records the last break point; it is never measured on its own.
                    this.lastSpace = this.wrapIndex++;
                } else if(!text.substring(this.wrapIndex, this.wrapIndex + 1).equals("^")) {
                    if(wrapFont.stringWidth(text.substring(this.lineStart, this.wrapIndex)) < maxWidth) {
                        if(this.wrapIndex + 1 < text.length()) {
                            ++this.wrapIndex;
                        } else {
                            // The last character ends the scan; its end bound is wrapIndex + 1, so
                            // that character is kept.
                            this.lineBreak = true;
                            this.wrapDone = true;
                        }
                    } else {
                        this.lineBreak = true;
                    }
                } else {
                    // A caret ends the line at its own index, and the caret is skipped by moving
                    // wrapIndex one place on.
                    this.lastSpace = this.wrapIndex;
                    this.forcedBreak = true;
                }

                if(this.lineBreak || this.forcedBreak) {
                    this.lineBounds[this.boundIndex++] = this.lineStart;
                    ++this.lineCount;
                    if(this.forcedBreak) {
                        // For "AB^^CD" the bounds are (0,2), then (3,3) for the empty middle line,
                        // then (4,6), followed by -1. This gives "AB", "", "CD".
                        this.lineBounds[this.boundIndex++] = this.wrapIndex;
                        if(this.wrapIndex + 1 < text.length()) {
                            ++this.wrapIndex;
                        }

                        this.forcedBreak = false;
                        this.lineStart = this.wrapIndex;
                    } else if(this.wrapDone) {
                        this.lineBounds[this.boundIndex++] = this.wrapIndex + 1;
                        this.lineBounds[this.boundIndex++] = -1;
                    } else if(this.lastSpace <= this.lineStart) {
                        // With no space since the line start, the word is cut at the current
                        // character, and -5 adds a hyphen to the line. The next line starts at
                        // that character.
                        this.lineBounds[this.boundIndex++] = this.wrapIndex;
                        this.lineBounds[this.boundIndex++] = -5;
                        this.lineStart = this.wrapIndex;
                    } else {
                        // Otherwise the line breaks at the last space, and wrapIndex is not moved
                        // on, so the current character is measured again on the new line.
                        this.lineBounds[this.boundIndex++] = this.lastSpace;
                        this.lineStart = this.lastSpace;
                    }

                    this.lineBreak = false;
                }
            }

            // Second pass: allocates exactly lineCount strings and rebuilds them from the bounds
            // until the -1 marker.
            Game.decodedStrings = new String[this.lineCount];
            this.lineCount = 0;
            this.boundIndex = 0;
            this.wrapDone = false;

            while(this.lineBounds[this.boundIndex] != -1) {
                // A -5 follows the pair of the line it belongs to, so the hyphen is added to the
                // line just written.
                if(this.lineBounds[this.boundIndex] == -5) {
                    StringBuffer buffer = new StringBuffer();
                    String[] lines = Game.decodedStrings;
                    int last = this.lineCount - 1;
                    lines[last] = buffer.append(lines[last]).append("-").toString();
                    ++this.boundIndex;
                } else {
                    // Trim removes the space a soft break leaves at the start of the next line.
                    Game.decodedStrings[this.lineCount++] = text.substring(this.lineBounds[this.boundIndex], this.lineBounds[this.boundIndex + 1]).trim();
                    this.boundIndex += 2;
                }
            }
        } catch (Exception ex) {
         
        }

    }

    /**
     * Builds the round intro: labelE before the first round (countG 0) or labelF before the
     * second, a blank line from "^^", then the label for the mode. It wraps the text to 114 pixels
     * and opens it as list state 101 scrolled to the top. For a mode other than 2 to 4 the
     * previous Game.decodedStrings stays in place.
     */
    public final void showRoundIntro() {
        switch(GameScreen.gameMode) {
        case 2:
            if(GameScreen.countG == 0) {
                this.wrapText(new StringBuffer().append(GameScreen.labelE).append("^^").append(GameScreen.labelG).toString(), 114, font);
            } else {
                this.wrapText(new StringBuffer().append(GameScreen.labelF).append("^^").append(GameScreen.labelG).toString(), 114, font);
            }
            break;
        case 3:
            if(GameScreen.countG == 0) {
                this.wrapText(new StringBuffer().append(GameScreen.labelE).append("^^").append(GameScreen.labelH).toString(), 114, font);
            } else {
                this.wrapText(new StringBuffer().append(GameScreen.labelF).append("^^").append(GameScreen.labelH).toString(), 114, font);
            }
            break;
        case 4:
            if(GameScreen.countG == 0) {
                this.wrapText(new StringBuffer().append(GameScreen.labelE).append("^^").append(GameScreen.labelI).toString(), 114, font);
            } else {
                this.wrapText(new StringBuffer().append(GameScreen.labelF).append("^^").append(GameScreen.labelI).toString(), 114, font);
            }
        }

        this.menuState = 101;
        this.selectedIndex = 0;
        this.listMode = true;
        this.scrollOffset = this.topY;
    }

    /**
     * Loads a level chosen by GameScreen.level: 0 loads 1, 1 to 3 load 0, and 4 loads 2. Any other
     * level loads nothing, but screenState still becomes 6.
     */
    public final void playRankMusic() {
        switch(GameScreen.level) {
        case 0:
            Game.gameState.loadLevel(1);
            break;
        case 1:
        case 2:
        case 3:
            Game.gameState.loadLevel(0);
            break;
        case 4:
            Game.gameState.loadLevel(2);
        }

        GameCanvas.screenState = 6;
        System.currentTimeMillis();
    }

    /**
     * Handles the end of a round according to gameMode: it compares two rounds in modes 2 and up,
     * returns to the main menu in mode 0, and records progress in mode 1.
     */
    public final void finishRound() {
        if(GameScreen.gameMode >= 2) {
            GameCanvas.screenState = 2;
            if(GameScreen.gameMode == 3) {
                if(GameScreen.score != -1) {
                    // In mode 3 the score is the time used, so 180 seconds left gives 120. An
                    // aborted round, marked -1, becomes 1000.
                    GameScreen.score = 300 - GameScreen.timeLeft;
                } else {
                    GameScreen.score = 1000;
                }
            }

            // After the first round the score is stored and the second round's intro is shown;
            // after the second round the two results are compared.
            if(GameScreen.countG == 0) {
                GameScreen.countE = GameScreen.score;
                ++GameScreen.countG;
                this.showRoundIntro();
            } else {
                GameScreen.countF = GameScreen.score;
                // Higher wins, except in mode 3 where lower wins. labelJ means the first score is
                // better, labelK the second, and labelL a tie.
                if((GameScreen.countE <= GameScreen.countF || GameScreen.gameMode == 3) && (GameScreen.countE >= GameScreen.countF || GameScreen.gameMode != 3)) {
                    if((GameScreen.countF <= GameScreen.countE || GameScreen.gameMode == 3) && (GameScreen.countF >= GameScreen.countE || GameScreen.gameMode != 3)) {
                        this.scoreText = GameScreen.labelL;
                    } else {
                        this.scoreText = GameScreen.labelK;
                    }
                } else {
                    this.scoreText = GameScreen.labelJ;
                }

                this.scoreText = new StringBuffer().append(this.scoreText).append("^^").append(GameScreen.labelE).toString();
                // A score of -1, or 1000 in mode 3, marks an aborted round and prints labelM in
                // place of the number.
                if(GameScreen.countE != -1 && (GameScreen.countE != 1000 || GameScreen.gameMode != 3)) {
                    this.scoreText = new StringBuffer().append(this.scoreText).append("^").append(GameScreen.countE).toString();
                } else {
                    this.scoreText = new StringBuffer().append(this.scoreText).append("^").append(GameScreen.labelM).toString();
                }

                this.scoreText = new StringBuffer().append(this.scoreText).append("^").append(GameScreen.labelF).toString();
                if(GameScreen.countF != -1 && (GameScreen.countF != 1000 || GameScreen.gameMode != 3)) {
                    this.scoreText = new StringBuffer().append(this.scoreText).append("^").append(GameScreen.countF).toString();
                } else {
                    this.scoreText = new StringBuffer().append(this.scoreText).append("^").append(GameScreen.labelM).toString();
                }

                this.wrapText(this.scoreText, 114, font);
                this.menuState = 102;
                this.selectedIndex = 0;
                this.listMode = true;
                // The result list is state 102, whose fire returns to main item 3.
                this.scrollOffset = this.topY + 2;
            }
        } else if(GameScreen.gameMode == 0) {
            this.menuState = 0;
            this.selectedIndex = 1;
            Game.loadStep = 0;
            GameCanvas.screenState = 5;
        } else if(GameScreen.gameMode == 1) {
            // Keeps the best score and bonus per episode and level, and marks the cell that got a
            // new best score.
            if(GameScreen.score > GameScreen.cellValues[GameScreen.episode][GameScreen.level]) {
                GameScreen.cellValues[GameScreen.episode][GameScreen.level] = GameScreen.score;
                GameScreen.highlightRow = GameScreen.episode;
                GameScreen.highlightCol = GameScreen.level;
            }

            if(GameScreen.bonusCount > GameScreen.extraGrid[GameScreen.episode][GameScreen.level]) {
                GameScreen.extraGrid[GameScreen.episode][GameScreen.level] = GameScreen.bonusCount;
            }

            // Progress stores 2 + difficulty, so difficulty 0 to 2 records 2 to 4 and keeps the
            // highest; a value of 1 is set below for the cell that comes next.
            if(2 + GameScreen.difficulty > GameScreen.progressGrid[GameScreen.episode][GameScreen.level]) {
                GameScreen.progressGrid[GameScreen.episode][GameScreen.level] = 2 + GameScreen.difficulty;
            }

            // Below the last level, the next level becomes current and is raised from 0 to 1. On
            // the last level, the next episode's first level is raised instead.
            if(GameScreen.level < 4) {
                ++GameScreen.level;
                if(GameScreen.progressGrid[GameScreen.episode][GameScreen.level] == 0) {
                    GameScreen.progressGrid[GameScreen.episode][GameScreen.level] = 1;
                }
            } else {
                if(GameScreen.episode < GameScreen.progressGrid.length - 1 && GameScreen.progressGrid[GameScreen.episode + 1][0] == 0) {
                    GameScreen.progressGrid[GameScreen.episode + 1][0] = 1;
                }

                // Finishing the last level of episode 1 loads level 4 and shows labelArray as
                // scrolling state 204 over the running game, starting just below the list area.
                if(GameScreen.episode == 1) {
                    Game.gameState.loadLevel(4);
                    Game.decodedStrings = GameScreen.labelArray;
                    this.menuState = 204;
                    this.selectedIndex = 0;
                    this.listMode = true;
                    this.scrollOffset = this.bottomY + 2;
                    GameCanvas.screenState = 2;
                    return;
                }
            }

            Game.loadStep = 0;
            GameCanvas.screenState = 5;
        }

    }

    /**
     * Modes above 2 mark the round as aborted with score -1 and score it through finishRound; mode
     * 2 keeps its score. Modes 0 and 1 return to the main menu at item 1.
     */
    public final void abortRound() {
        if(GameScreen.gameMode >= 2) {
            if(GameScreen.gameMode > 2) {
                GameScreen.score = -1;
            }

            this.finishRound();
        } else {
            this.menuState = 0;
            this.selectedIndex = 1;
            this.listMode = false;
            Game.loadStep = 0;
            GameCanvas.screenState = 5;
        }

    }
}
