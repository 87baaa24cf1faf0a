package com.melnobex.Turrican;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * class to display all backgrounds , foreground and notifications
 *
 */
public class HudDisplay {

  /** draw the backdrop image behind the background layers? */
  public boolean showScore = true;
  /** draw background layer 1? */
  public boolean showLives = true;
  /** draw background layer 2? */
  public boolean showHealth = true;
  /** draw the foreground layer? */
  public boolean showGems = true;
  /** draw the boss text once on the next foreground pass? */
  public boolean showBossBar = false;
  /** fill colour used where no backdrop is drawn */
  public int bossHealth;

  public static TileMap bgLayer1;
  public static TileMap bgLayer2;
  public static TileMap bgLayer3;
  private final int maxEffects = 5;
  private int[][] effectTable = new int[maxEffects][6];
  private int effectCount = 0;
  private final int maxTexts = 5;
  private int[][] textTable = new int[maxTexts][3];
  private int textCount = 0;
  private int textDuration = 1000;
  private long textTimer = 0;
  private int prevTileX = 555;
  private int prevTileY = 555;
  public int score;
  public int lives;
  public int health;
  public int gems;
  int displayX;
  int displayY;
  /** tile width */
  public int extra1;
  /** tile height */
  public int extra2;
  /** tile indices below this go to layer 1 */
  public int extra3;
  /** tile indices below this go to layer 2 */
  public int extra4;
  /** tile indices below this go to layer 3 */
  public int extra5;
  private int scrollX;
  private int scrollY;
  private int[] notifIcons = new int[10];
  private long[] notifTimes = new long[10];
  private long[] notifDurations = new long[10];
  private int[] notifTypes = new int[10];
  private int[][] notifData = new int[10][];
  private int notifCount = 0;
  public static Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  static String[] bossLines;
  static int bossLineWidth = 124;
  static int bossBarHeight = 128;
  static int[] bossBarPixels;
  static int activeSpriteId = 0x4493;
  int[][] mapTable;
  int[] mapIndex;
  int initIndex;
  long hudTimer;

  public HudDisplay(int scoreVal, int livesVal, int healthVal, int gemsVal, int tileWidth,
                    int tileHeight, int layer2Lim, int layer1Lim, int layer3Lim) {
    mapTable = new int[16][2];
    mapIndex = new int[128];
    clearMaps();
    score = scoreVal;
    lives = livesVal;
    health = healthVal;
    gems = gemsVal;
    extra1 = tileWidth;
    extra2 = tileHeight;
    extra4 = layer2Lim;
    extra3 = layer1Lim;
    extra5 = layer3Lim;
    // All three layers share the same grid size, healthVal columns by gemsVal rows, and use the
    // same tile width and height.
    bgLayer1 = new TileMap(healthVal, gemsVal, tileWidth, tileHeight);
    bgLayer2 = new TileMap(healthVal, gemsVal, tileWidth, tileHeight);
    bgLayer3 = new TileMap(healthVal, gemsVal, tileWidth, tileHeight);
    initBossBar();
  }

  /**
   * Routes a tile to a layer by index range: negative indices go to layer 1, then below extra4 to
   * layer 2, below extra3 to layer 1, below extra5 to layer 3. Indices at or above extra5 are
   * dropped from every layer but still checked for effects.
   */
  public void placeTile(int tilePosX, int value, int tileIndex) {
    if (tileIndex < 0) {
      bgLayer1.setTile(tilePosX, value, tileIndex);
    } else if (tileIndex < extra4) {
      bgLayer2.setTile(tilePosX, value, tileIndex);
    } else if (tileIndex < extra3) {
      bgLayer1.setTile(tilePosX, value, tileIndex);
    } else if (tileIndex < extra5) {
      bgLayer3.setTile(tilePosX, value, tileIndex);
    }
    // Converts the window-relative cell to an absolute map cell by adding the window origin kept
    // by tileChanged.
    triggerEffects(tilePosX + prevTileX, value + prevTileY, tileIndex);
  }

  public void setTextDuration(int duration) {
    textDuration = duration;
  }

  /**
   * Registers a tile effect; once maxEffects (5) are stored, further calls are silently ignored.
   */
  public void setScroll(int tileId, int offsetX, int offsetY, int spriteId, int param4, int param5) {
    if (effectCount == maxEffects) {
      return;
    }
    effectTable[effectCount][0] = tileId;
    effectTable[effectCount][1] = offsetX;
    effectTable[effectCount][2] = offsetY;
    effectTable[effectCount][3] = spriteId;
    effectTable[effectCount][4] = param4;
    effectTable[effectCount][5] = param5;
    effectCount++;
  }

  private void triggerEffects(int startX, int startY, int id) {
    for (byte i = 0; i < effectCount; i++) {
      if (effectTable[i][0] == id) {
        // Cell coordinates are scaled by tile width and height, so the queued position is in map
        // pixels.
        resetAnimation(startX * extra1, startY * extra2, i);
      }
    }
  }

  /**
   * Queues one spawn at the given pixel position plus the effect's x/y offset; extra requests
   * beyond maxTexts (5) are dropped.
   */
  public void resetAnimation(int posX, int posY, int effectIdx) {
    if (textCount == maxTexts) {
      return;
    }
    textTable[textCount][0] = posX + effectTable[effectIdx][1];
    textTable[textCount][1] = posY + effectTable[effectIdx][2];
    textTable[textCount][2] = effectIdx;
    textCount++;
  }

  public void clearEffects() {
    effectCount = 0;
  }

  private void clearTexts() {
    textCount = 0;
  }

  private void flushTexts() {
    // Queued spawns fire at most once per textDuration milliseconds. The queue is not cleared
    // here, so the same entries fire again every interval until redrawTiles clears them.
    if (System.currentTimeMillis() - textTimer <= textDuration) {
      return;
    }
    for (byte i = 0; i < textCount; i++) {
      GameState.spritePool
          .setupSpriteEntry(effectTable[textTable[i][2]][3], textTable[i][0], textTable[i][1],
              effectTable[textTable[i][2]][4], effectTable[textTable[i][2]][5]);
    }
    textTimer = System.currentTimeMillis();
  }

  public void clearTile(int tileX, int tileY) {
    bgLayer2.setTile(tileX, tileY, 0);
    bgLayer1.setTile(tileX, tileY, 0);
    bgLayer3.setTile(tileX, tileY, 0);
  }

  private boolean tileChanged(int posX, int posY) {
    // divide by 24 in fixed point
    int tileX = posX * 2731 >> 16;
    int tileY = posY * 2731 >> 16;
    // The starting value 555 makes the first call report a change, so the tiles are filled on the
    // first draw.
    if (tileX != prevTileX | tileY != prevTileY) {
      prevTileX = tileX;
      prevTileY = tileY;
      return true;
    }
    return false;
  }

  public void redrawTiles() {
    clearTexts();
    // current position is outside of the map?
    if (prevTileX < 0 | prevTileY < 0 | prevTileX >= score | prevTileY >= lives) {
      for (int x = 0; x < health; x++) {
        for (int y = 0; y < gems; y++) {
          clearTile(x, y);
        }
      }
      return;
    }
    for (int x = 0; x < health; x++) {
      for (int y = 0; y < gems; y++) {
        clearTile(x, y);
        // Reads the map window starting at the current top-left cell. This needs prevTileX +
        // health and prevTileY + gems to stay inside tileData.
        placeTile(x, y, GameState.tileData[prevTileX + x][prevTileY + y]);
      }
    }
  }

  public void drawBackdrop(Graphics g, int cameraPosX, int cameraPosY) {
    g.setClip(0, 0, 132, 137);
    // The backdrop scrolls at 1/8 camera speed and repeats every 64 pixels. For example, camera x
    // 1000 gives 125 & 63 = 61.
    displayX = cameraPosX >> 3 & 0x3F;
    displayY = (cameraPosY >> 3) - 64;
    g.setColor(0);
    if (displayY < 0) {
      // Fills the strip above the backdrop in black when the camera is high enough to show it.
      g.fillRect(0, 0, 176, -displayY);
    }
    // The backdrop is 128 pixels high; everything below it is filled black.
    g.fillRect(0, 128 - displayY, 176, 208);
    for (int i = 0; i < 3; i++) {
      // Three 64-pixel copies cover the 132-pixel-wide clip for any offset from 0 to 63. Anchor 20
      // is TOP | LEFT.
      g.drawImage(GameState.spriteSheetImage1, (i << 6) - displayX, -displayY, 20);
    }
  }

  /**
   * Draw the tile layers
   *
   * @param output      graphics to draw on
   * @param cameraPosX  x position of camera
   * @param cameraPosY  y position of camera
   * @param foreground  draw the foreground layer and boss text instead of the background layers
   */
  public void draw(Graphics output, int cameraPosX, int cameraPosY, boolean foreground) {
    // The tile windows are refilled only when the camera crosses into a new 24-pixel cell.
    if (tileChanged(cameraPosX, cameraPosY)) {
      redrawTiles();
    }
    // The sub-tile remainder gives a negative layer shift. Math.abs makes negative camera
    // positions shift the same way as positive ones.
    scrollX = -(Math.abs(cameraPosX) % extra1);
    scrollY = -(Math.abs(cameraPosY) % extra2);
    // advance animated tiles
    updateNotifications();
    // spawn the queued tile effects
    flushTexts();
    if (foreground) {
      if (showGems) {
        bgLayer3.setScroll(scrollX, scrollY);
        bgLayer3.drawTileMap(output);
      }
      if (showBossBar) {
        drawBossBar(output, 10);
        // The boss text is shown for one foreground pass only; the caller must set the flag again
        // every frame to keep it on screen.
        showBossBar = false;
      }
    } else {
      if (showScore) {
        drawBackdrop(output, cameraPosX, cameraPosY);
      } else {
        output.setClip(0, 0, 132, 137);
        output.setColor(bossHealth);
        output.fillRect(0, 0, 132, 137);
      }
      // Once the FLAG_ALL row comes within the visible area (176 minus 39 pixels), everything
      // below it is painted with the fill colour.
      if (GameState.FLAG_ALL < cameraPosY + 176 - 39) {
        output.setClip(0, 0, 132, 137);
        output.setColor(bossHealth);
        if (GameState.FLAG_ALL < cameraPosY) {
          output.fillRect(0, 0, 132, 176);
        } else {
          output.fillRect(0, GameState.FLAG_ALL - cameraPosY, 132, 176);
        }
      }
      if (showLives) {
        bgLayer1.setScroll(scrollX, scrollY);
        bgLayer1.drawTileMap(output);
      }
      if (showHealth) {
        bgLayer2.setScroll(scrollX, scrollY);
        bgLayer2.drawTileMap(output);
      }
    }
  }

  public void resetNotifications() {
    notifCount = 0;
    bgLayer1.setRotationFrame();
  }

  /**
   * Registers an animated tile: each matching entry in tileData is replaced with the slot returned
   * by allocId, whose offset then cycles through the given values every interval ms. The values
   * array is copied, so later changes by the caller have no effect. At most 10 animations can be
   * registered.
   */
  public boolean addNotification(int tileId, int[] noficationValues, long interval) {
    if (notifCount == 10) {
      return false;
    }
    notifData[notifCount] = new int[noficationValues.length];
    // copy values into the new noficationValues
    System.arraycopy(noficationValues, 0, notifData[notifCount], 0, noficationValues.length);
    notifTypes[notifCount] = 0;
    notifTimes[notifCount] = interval;
    notifIcons[notifCount] = bgLayer1.allocId(tileId);
    // Assumes tileData is at least 256 by 64.
    for (int row = 0; row < 256; row++) {
      for (int col = 0; col < 64; col++) {
        if (GameState.tileData[row][col] == tileId) {
          GameState.tileData[row][col] = (short) notifIcons[notifCount];
        }
      }
    }
    notifCount++;
    return true;
  }

  public void updateNotifications() {
    hudTimer = System.currentTimeMillis();
    if (notifCount > 0) {
      for (int i = 0; i < notifCount; i++) {
        // notifDurations starts at 0, so every animation steps on its first update.
        if (hudTimer - notifDurations[i] >= notifTimes[i]) {
          bgLayer1.setTileOffset(notifIcons[i], notifData[i][notifTypes[i]]);
          notifDurations[i] = hudTimer;
          // Wraps the frame index. An empty values array would make the index above go out of
          // bounds.
          if (++notifTypes[i] == notifData[i].length) {
            notifTypes[i] = 0;
          }
        }
      }
    }
  }

  public void initBossBar() {
    // Buffer of bossBarHeight by font-height pixels, filled with a semi-transparent colour. Its
    // alpha is 0x80.
    bossBarPixels = new int[bossBarHeight * hudFont.getHeight()];
    for (int i = 0; i < bossBarPixels.length; i++) {
      bossBarPixels[i] = 0x80221155;
    }
  }

  public boolean isSpriteActive(int spriteId) {
    return spriteId == activeSpriteId;
  }

  public void activateSprite(String bossText, int spriteId) {
    HudDisplay.splitBossText(bossText);
    activeSpriteId = spriteId;
  }

  public void drawBossBar(Graphics gx, int posY) {
    try {
      gx.setClip(0, 0, 132, 137);
      // margin and lineWidth are computed but not used for drawing.
      int margin = 66 - (bossBarHeight >> 1);
      int lineWidth = margin + bossBarHeight;
      // This runs before the null check, so a null bossLines throws here and the empty catch skips
      // the whole draw.
      int textBottom = posY + (bossLines.length * (hudFont.getHeight() + 2)) + 1;
      if (bossLines != null) {
        for (int i = 0; i < bossLines.length; i++) {
          gx.setColor(0, 0, 0);
          // A black copy is drawn first, offset one pixel left and down, as a shadow behind the
          // white text.
          gx.drawString(bossLines[i], 65, posY + 1, Graphics.TOP | Graphics.HCENTER);
          gx.setColor(255, 255, 255);
          gx.drawString(bossLines[i], 66, posY, Graphics.TOP | Graphics.HCENTER);
          posY += hudFont.getHeight() + 2;
        }
      }
    } catch (Exception e) {}
  }

  /**
   * Stores the result in the static bossLines, so the last split is shared by every instance.
   */
  public static void splitBossText(String str) {
    try {
      Vector listOfLines = new Vector();
      int wordEndIndex = 0;
      boolean keepCount = false;
      // length of the text
      int strLength = str.length();
      // break the text into lines that fit the bar; '*' forces a line break
      for (int offset = 0; offset < strLength; offset = wordEndIndex + 1) {
        int lineWidth = 0;
        int scanIndex = offset + 1;
        while (true) {
          if (scanIndex == strLength) {
            wordEndIndex = scanIndex;
            break;
          }
          char c = str.charAt(scanIndex);
          // width of font of single character.
          lineWidth += hudFont.charWidth(c);
          if (c == ' ') {
            wordEndIndex = scanIndex;
          } else {
            if (c == '*') {
              wordEndIndex = scanIndex;
              break;
            }
            // The line limit is bossLineWidth minus 16 pixels: 124 - 16 = 108.
            if (lineWidth > bossLineWidth - 16) {
              break;
            }
          }
          scanIndex++;
        }
        if (wordEndIndex <= offset) {
          // A word with no break before the limit is cut at 16 characters and given a hyphen. If
          // fewer than 16 characters remain, substring throws and bossLines keeps its old value.
          wordEndIndex = offset + 16;
          listOfLines.addElement(new StringBuffer(String.valueOf(str.substring(offset, wordEndIndex))).append("-")
              .toString());
        } else {
          listOfLines.addElement(str.substring(offset, wordEndIndex));
        }
      }
      int numLines = listOfLines.size();
      bossLines = new String[numLines];
      for (int i = 0; i < numLines; i++) {
        bossLines[i] = (String) listOfLines.elementAt(i);
      }
    } catch (Exception e) {
      System.out.println(str);
    }
  }

  public void setMapEntry(int entryIndex, int slope, int offset) {
    mapTable[entryIndex][0] = slope;
    mapTable[entryIndex][1] = offset;
  }

  public void setMapIndex(int tileIndex, int mapTableIndex) {
    mapIndex[tileIndex] = mapTableIndex;
  }

  public void clearMapIndex() {
    initIndex = 0;
    while (initIndex < 128) {
      mapIndex[initIndex] = 0;
      initIndex++;
    }
  }

  public void clearMapTable() {
    initIndex = 0;
    while (initIndex < 16) {
      mapTable[initIndex][0] = 0;
      mapTable[initIndex][1] = 0;
      initIndex++;
    }
  }

  public void clearMaps() {
    clearMapIndex();
    clearMapTable();
  }

  /**
   * Check a point against the line assigned to a tile index
   *
   * @param x x value the line is evaluated at
   * @param y y value compared against the line
   * @param index tile index
   * @return true if the tile index has a line and its value at x is at least y
   */
  public boolean isMapAbove(int x, int y, int index) {
    // Slot 0 of mapTable means "no line", so indices mapped to 0 always return false.
    return mapIndex[index] > 0 ? mapTable[mapIndex[index]][0] * x + mapTable[mapIndex[index]][1] >= y
        : false;
  }

  /**
   * Get the value of the line assigned to a tile index
   *
   * @param x x value the line is evaluated at
   * @param y not used
   * @param index tile index
   * @return value of the line at x
   */
  public int getMapValue(int x, int y, int index) {
    // Unlike isMapAbove, this does not test for slot 0. An unmapped index evaluates the line in
    // slot 0.
    return mapTable[mapIndex[index]][0] * x + mapTable[mapIndex[index]][1];
  }
}
