/*
 * Keeps a view-sized window of GameData.tileGrid in three static TileLayers and draws them. render
 * turns the player position into a map cell. When that cell changes, fillLayers copies the window
 * and setZoneTile sorts each value into a layer. Values matching a registered entry queue particle
 * spawn points, which flushClips emits once per delay. Tile animation swaps the images behind
 * negative ids. The file also draws a parallax backdrop and wrapped text, and tests positions
 * against lines.
 */
package com.melnobex.Turrican;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TileMap {

	public int mapCols, mapRows, viewCols, viewRows, tileW, tileH, zoneA, zoneB, zoneC;
	public boolean drawBackdrop = true, drawBack = true, drawMid = true, drawFront = true, pendingText = false;
	public int bgColor;
	public static TileLayer backLayer, midLayer, frontLayer;

	private final int maxEntries = 5;
	/**
	 * Up to five particle triggers, each {tile value, x offset, y offset, particle type, paramA,
	 * paramB}.
	 */
	private int[][] entries = new int[5][6];
	private int entryCount = 0;

	private final int maxClips = 5;
	private int[][] clipRects = new int[5][3];
	private int clipCount = 0;

	private int delayMs = 1000;
	private long lastTick = 0;

	private int camTileX = 555, camY = 555;
	int tileCol,tileRow;
	private int shiftX, shiftY;

	/**
	 * Parallel per-animation arrays: negative tile id, frame period in ms, last frame time, frame
	 * index and frame image ids.
	 */
	private int[] animTile = new int[10];
	private long[] animPeriod = new long[10];
	private long[] animLast = new long[10];
	private int[] animPos = new int[10];
	private int[][] animSeq = new int[10][];
	private int animCount = 0;

	public static Font font = Font.getFont(0, 0, 0);
	static String[] wrappedLines;
	static int[] pixelBuffer;
	static int targetId = 17555;

	/**
	 * mapping[k] holds slope and intercept of a line m*x + b; weights[id] picks the line for id, 0
	 * meaning none in hasCrossed.
	 */
	int[][] mapping = new int[16][2];
	int[] weights = new int[128];
	

	public TileMap(int mapCols, int mapRows, int viewCols, int viewRows, int tileW, int tileH, int zoneA, int zoneB, int zoneC) {
		clearTables();
		this.mapCols = mapCols;
		this.mapRows = mapRows;
		this.viewCols = viewCols;
		this.viewRows = viewRows;
		this.tileW = tileW;
		this.tileH = tileH;
		this.zoneA = zoneA;
		this.zoneB = zoneB;
		this.zoneC = zoneC;
		backLayer = new TileLayer(viewCols, viewRows, tileW, tileH);
		midLayer = new TileLayer(viewCols, viewRows, tileW, tileH);
		frontLayer = new TileLayer(viewCols, viewRows, tileW, tileH);
		allocPixelBuffer();
	}

	public final void setZoneTile(int x, int y, int zone) {
		// Negatives and values in [zoneA, zoneB) go to the back layer, values below zoneA to the
		// middle, and [zoneB, zoneC) to the front; values from zoneC up reach no layer but can
		// still trigger entries.
		if (zone < 0)
			backLayer.setTile(x, y, zone);
		else if (zone < zoneA)
			midLayer.setTile(x, y, zone);
		else if (zone < zoneB)
			backLayer.setTile(x, y, zone);
		else if (zone < zoneC)
			frontLayer.setTile(x, y, zone);
		triggerEntries(camTileX + x, camY + y, zone);
	}

	public final void setDelay(int ms) {
		delayMs = ms;
	}

	 public final void addEntry(int id, int offsetX, int offsetY,int particleType,int paramA,int paramB)
	  {
	    if(entryCount == maxEntries)
	      return;
	    entries[entryCount][0] = id;
	    entries[entryCount][1] = offsetX;
	    entries[entryCount][2] = offsetY;
	    entries[entryCount][3] = particleType;            // index of type of particle to spawn
	    entries[entryCount][4] = paramA;
	    entries[entryCount][5] = paramB;
	    entryCount++;
	  }

	private void triggerEntries(int tileX, int tileY, int id) {
		for (byte e = 0; e < entryCount; e++) {
			// Each entry whose value matches queues one spawn point at the tile's pixel corner
			// plus that entry's offsets.
			if (entries[e][0] == id)
				addClip(tileX * tileW, tileY * tileH, e);
			
		}
	}

	 public final void addClip(int x, int y, int entryIdx)
	  {
	    if(clipCount == maxClips)
	      return;
	    clipRects[clipCount][0] = x + entries[entryIdx][1];
	    clipRects[clipCount][1] = y + entries[entryIdx][2];
	    clipRects[clipCount][2] = entryIdx;

	    
	    clipCount++;
	  }

	public final void clearEntries() {
		entryCount = 0;
	}

	private void clearClips() {
		                                  
		clipCount = 0;
	}

	private void flushClips() {       
		// Runs only once delayMs has passed since the last batch; the same queued points fire
		// again each period until fillLayers clears them.
		if (System.currentTimeMillis() - lastTick <= delayMs)
			return;
		for (byte i = 0; i < clipCount; i++)
			GameData.level.spawnParticleNear(entries[clipRects[i][2]][3],
					clipRects[i][0], clipRects[i][1],
					entries[clipRects[i][2]][4], entries[clipRects[i][2]][5]);
		lastTick = System.currentTimeMillis();
	}

	public final void clearTileAt(int x, int y) {
		midLayer.setTile(x, y, 0);
		backLayer.setTile(x, y, 0);
		frontLayer.setTile(x, y, 0);
	}

	private boolean updateCamera(int x, int y) {
	  // Multiplying by 2731 and shifting by 16 divides by about 24: x 48 gives 2, x 240 gives 10.
	  int newTileX = x * 2731 >> 16;
	  int newTileY = y * 2731 >> 16;
		if ((newTileX != camTileX)|(newTileY != camY)) {
			camTileX = newTileX;
			camY = newTileY;
			return true;
		}
		return false;
	}

	public final void fillLayers() {
		clearClips();
		if ((camTileX < 0)|(camY < 0)|(camTileX >= mapCols)|(camY >= mapRows)) {
			for (int i = 0; i < viewCols; i++) {
				for (int j = 0; j < viewRows; j++)
					clearTileAt(i, j);
			}
			return;
		} else {
			for (int i = 0; i < viewCols; i++) {
				for (int j = 0; j < viewRows; j++) {
					// All three layers are cleared first because a cell's new value may belong to
					// a different layer than its old one.
					clearTileAt(i, j);
					setZoneTile(i, j, GameData.tileGrid[camTileX + i][camY + j]);
				}
			}
			return;
		}
	}

	public final void drawBackground(Graphics g, int scrollX, int scrollY) {
		g.setClip(0, 0, 132, 176 - GameData.hudHeight);
		// The backdrop moves at one eighth of the scroll, repeats every 64 px and is drawn three
		// times; at scrollY 256, tileRow is -32, so the image top sits at y 32 above a black
		// strip.
		tileCol = scrollX >> 3 & 0x3f;
		tileRow = (scrollY >> 3) - 64;
		g.setColor(0, 0, 0);
		if (tileRow < 0)
			g.fillRect(0, 0, 176, -tileRow);
		g.fillRect(0, 128 - tileRow, 176, 208);
		for (int i = 0; i < 3; i++)
			g.drawImage(GameData.iconImage, (i << 6) - tileCol, -tileRow, 20);
	}

	public final void render(Graphics g, int playerX, int playerY, boolean inGame) {
		if (updateCamera(playerX, playerY)) {
			fillLayers();
		}
		// Sub-tile scroll: with tileW 24 and playerX 50 the layers shift 2 px left.
		shiftX = -(Math.abs(playerX) % tileW);
		shiftY = -(Math.abs(playerY) % tileH);
		updateAnimations();
		flushClips();
		if (inGame) {
			if (drawFront) {
				frontLayer.setOrigin(shiftX, shiftY);
				frontLayer.draw(g);
			}
			if (pendingText) {
				drawText(g, 10);
				pendingText = false;
			}
		} else {
			if (drawBackdrop) {
				drawBackground(g, playerX, playerY);
			} else {
				g.setClip(0, 0, 132, 176 - GameData.hudHeight);
				g.setColor(bgColor);
				g.fillRect(0, 0, 132, 176 - GameData.hudHeight);
			}
			// colorMask is a world Y; once it lies above the view's bottom, bgColor fills from it
			// down, or fills the whole view if it is above the top.
			if (GameData.colorMask < playerY + 176 - GameData.hudHeight) {
				g.setClip(0, 0, 132, 176 - GameData.hudHeight);
				g.setColor(bgColor);
				if (GameData.colorMask < playerY)
					g.fillRect(0, 0, 132, 176);
				else
					g.fillRect(0, GameData.colorMask - playerY, 132, 176);
			}
			if (drawBack) {
				backLayer.setOrigin(shiftX, shiftY);
				backLayer.draw(g);
			}
			if (drawMid) {
				midLayer.setOrigin(shiftX, shiftY);
				midLayer.draw(g);
			}
		}
	}

	public final void clearAnimations() {
		animCount = 0;
		backLayer.reset();
	}

	public final boolean addAnimation(int tileId, int[] sprites, long time) {
		if (animCount == 10)
			return false;
		animSeq[animCount] = new int[sprites.length];
		System.arraycopy(sprites, 0, animSeq[animCount], 0, sprites.length);
		animPos[animCount] = 0;
		animPeriod[animCount] = time;
		animTile[animCount] = backLayer.allocId(tileId);
		// Rewrites every matching cell of the 256 by 64 grid to the new negative id, so
		// setZoneTile sends it to the back layer and spriteIds supplies its image; cells already
		// in the layers change at the next fillLayers.
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 64; j++) {
				if (GameData.tileGrid[i][j] == tileId)
					GameData.tileGrid[i][j] = (short)animTile[animCount];
			}
		}
		animCount++;
		return true;
	}

	long now;

	public final void updateAnimations() {
		now = System.currentTimeMillis();
		if (animCount > 0) {
			for (int i = 0; i < animCount; i++) {
				// animLast starts at 0, so the first call shows a frame at once; each call
				// advances at most one frame, however long the gap.
				if (now - animLast[i] < animPeriod[i])
					continue;
				backLayer.setSprite(animTile[i], animSeq[i][animPos[i]]);
				animLast[i] = now;
				if (++animPos[i] == animSeq[i].length)
					animPos[i] = 0;
			}

			return;
		} else {
			return;
		}
	}

	public final void allocPixelBuffer() {
		pixelBuffer = new int[128 * font.getHeight()];
		for (int i = 0; i < pixelBuffer.length; i++)
			pixelBuffer[i] = 0x80221155;
	}

	public final boolean matchesTarget(int id) {
		return id == targetId;
	}

	public final void wrapTextAndSet(String msg, int id) {
		wrapText(msg);
		targetId = id;
	}

	public final void drawText(Graphics g, int offsetY) {
		// Any exception, such as a null wrappedLines before wrapText has run, ends drawing without
		// output.
		try {
			g.setClip(0, 0, 132, 176 - GameData.hudHeight);
			int textX = 2 + 128;
			int textY = offsetY + wrappedLines.length
					* (font.getHeight() + 2) + 1;
			if (wrappedLines != null) {
				for (int i = 0; i < wrappedLines.length; i++) {
					g.setColor(0, 0, 0);
					// Anchor 17 is HCENTER|TOP around x 65; a black copy one pixel lower lies
					// under the white one shifted one pixel right.
					g.drawString(wrappedLines[i], 65, offsetY + 1, 17);
					g.setColor(255, 255, 255);
					g.drawString(wrappedLines[i], 65 + 1, offsetY, 17);
					offsetY += font.getHeight() + 2;
				}
			}
		} catch (Exception ext) {
		}
	}

	public static final void wrapText(String text) {
		try {
			Vector x = new Vector();
			int lastSpace = 0;
			int i = 0;
			int start = 0;
			int end = text.length();
			while(start < end) {
			  int lineW = 0;
				lastSpace = start;
				int pos = start+1;
			    // Keeps the last space seen and stops once the width summed from the line's second
			    // character passes 108 px; '*' forces a break and is dropped, so narrow "AB CD*EF"
			    // gives "AB CD" and "EF".
			    while(true) {
			      if(pos == end){
			        lastSpace = pos;
			        break;
			      }
			      char op = text.charAt(pos);
			      lineW += font.charWidth(op);
			      if(op == ' ')
			        lastSpace = pos;
			      else if(op == '*'){
			        lastSpace = pos;
			        break;
			      } 
			        else if(lineW > 108)
			        break;
			      pos++;
			    }
			    // No space before the limit: cut 16 characters and add a hyphen.
			    if(lastSpace <= start){
			      lastSpace = start + 16;
			      x.addElement(text.substring(start, lastSpace) + "-");
			    } else {
			      x.addElement(text.substring(start, lastSpace));
			    }
			    start = lastSpace +1;
		    }
		    int len = x.size();
		    wrappedLines = new String[len];
		    for(start = 0; start < len; start++)
		      wrappedLines[start] = (String)x.elementAt(start);

		  } 
		
		catch(Exception s) {
		  System.out.println(text);
		}       
	}

	public final void setMapping(int key, int m, int b) {
		mapping[key][0] = m;
		mapping[key][1] = b;
		
	}

	public final void setWeight(int key, int b) {
		weights[key] = b;
	}

	int loopIdx;

	public final void clearWeights() {
		loopIdx = 0;
		while(loopIdx < 128) {
			weights[loopIdx] = 0;
			loopIdx++;
		}
	}

	public final void clearMappings() {
		loopIdx = 0;
		while(loopIdx < 16) {
			mapping[loopIdx][0] = 0;
			mapping[loopIdx][1] = 0;
			loopIdx++;
		}
	}

	public final void clearTables() {
		clearWeights();
		clearMappings();
	}

	public final boolean hasCrossed(int playerX, int playerY, int id) {
				// True when playerY is not above the line's value: with m 1, b 10 and playerX 20
				// the limit is 30, so playerY 25 gives true and 35 false.
				if (weights[id] > 0) {
					if(mapping[weights[id]][0] * playerX + mapping[weights[id]][1] < playerY){
						return false;
					}
				return true;
			} else {
				return false;
			}
	}
	
	public final int computeLimit(int playerX, int unused, int id) {
		return mapping[weights[id]][0] * playerX + mapping[weights[id]][1];
	}
}
