/*
 * Draws a scrolling tile world on a screen 132 pixels wide whose height is 176 minus
 * `GameData.hudHeight`. The visible window of the shared `GameData.tiles` grid is copied into
 * three TileMap layers (back, front, top), chosen by tile value. `render` recopies the window only
 * when the tile offset derived from the camera changes, then shifts each layer by the sub-tile
 * scroll. It also keeps particle emitters tied to tile values, palette-cycling tile animations, a
 * word-wrapped message drawn with a shadow, and a slot table for visibility checks. Callers draw
 * with `render(false)` for backdrop and lower layers, then `render(true)` for the top layer and
 * message.
 */
package com.melnobex.Turrican;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SceneRenderer
{
	/**
	 * `queueCell` tests `nearLayerLimit`, then `midLayerLimit`, then `topLayerLimit`, so each
	 * limit only applies to values the earlier ones didn't catch.
	 */
	public int viewWidth, viewHeight, gridCols, gridRows, tileWidth, tileHeight, midLayerLimit, nearLayerLimit, topLayerLimit;
	public boolean drawBackdrop = true;
	public boolean drawBackLayer = true;
	public boolean drawFrontLayer = true;
	public boolean drawTopLayer = true;
	/**
	 * Set by CutScenePlayer while a message is locked; `render(true)` draws the message once and
	 * clears the flag.
	 */
	public boolean flashPending=false;
	public int fillColor;
	public static TileMap backLayer, frontLayer, topLayer;
	private final int maxArrayLimit = 5;
	/**
	 * Emitter rules: tile value, pixel offsets dx and dy, particle behavior and two parameters; at
	 * most five rules.
	 */
	private int[][] entries = new int[maxArrayLimit][6];
	private int entryCount = 0;
	private final int entryCapacity = 5;
	/**
	 * Emitters found in the current window: pixel x, pixel y and the index of their rule. Capped
	 * at five; further matches are dropped.
	 */
	private int[][] drawnEntries = new int[5][3];
	private int drawnCount = 0;
	private int updateInterval = 1000;
	private long lastUpdateTime = 0;
	/**
	 * `refreshView` runs only when the offset computed from the camera differs from the stored
	 * value.
	 */
	private int offsetX = 555;
	private int offsetY = 555;
	private int shiftX, shiftY;
	private int[] animIds = new int[10];
	private long[] animDelays = new long[10];
	private long[] animLastTimes = new long[10];
	private int[] animFrames = new int[10];
	private int[][] animFrameData = new int[10][];
	private int animCount = 0;
	long currentTime;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	static String[] messageLines;
	static int wrapWidth = 124;
	static int bufferWidth = 128;

	static int[] buffer;

	static int messageTag = 17555;
	int[][] slotOffsets = new int[16][2];
	int[] slotMap = new int[128];
	int loopIndex, cameraTileX, cameraTileY;

public SceneRenderer(int viewWidth, int viewHeight, int gridCols, int gridRows, int tileWidth, int tileHeight, int nearLayerLimit, int midLayerLimit, int topLayerLimit)
{
this.init();
this.viewWidth = viewWidth;
this.viewHeight = viewHeight;
this.gridCols = gridCols;
this.gridRows = gridRows;
this.tileWidth = tileWidth;
this.tileHeight = tileHeight;
this.nearLayerLimit = nearLayerLimit;
this.midLayerLimit = midLayerLimit;
this.topLayerLimit = topLayerLimit;
backLayer = new TileMap(gridCols, gridRows, tileWidth, tileHeight);
frontLayer = new TileMap(gridCols, gridRows, tileWidth, tileHeight);
topLayer = new TileMap(gridCols, gridRows, tileWidth, tileHeight);
initBuffer();
	}
	/**
	 * Negative tiles also go to the back layer. Example with limits 10, 20, 30: tile 5 goes front,
	 * 15 back, 25 top, and 35 to no layer. Emitter matching runs in every case, using world cell
	 * coordinates.
	 */
	public void queueCell(int cellX, int cellY, int tile)
	{
		if (tile < 0)
		{
			backLayer.setTile(cellX, cellY, tile);
		}
		else
		{
			if (tile < nearLayerLimit)
			{
				frontLayer.setTile(cellX, cellY, tile);
			}
			else if (tile < midLayerLimit)
			{
				backLayer.setTile(cellX, cellY, tile);
			}

			else if (tile < topLayerLimit)
			{
				topLayer.setTile(cellX, cellY, tile);
			}
		}
		queueMatching(offsetX + cellX, offsetY + cellY, tile);
	}

	public void setUpdateInterval(int interval)
	{
		this.updateInterval = interval;
	}

	public void addEntry(int tile, int dx, int dy, int behavior, int param1, int param2)
	{
		// Once five rules exist, further calls are ignored silently.
		if (entryCount == maxArrayLimit)
			return;
		entries[entryCount][0] = tile;
		entries[entryCount][1] = dx;
		entries[entryCount][2] = dy;
		entries[entryCount][3] = behavior;
		entries[entryCount][4] = param1;
		entries[entryCount][5] = param2;
		entryCount++;
	}

	private void queueMatching(int cellX, int cellY, int tile)
	{
		for (byte i = 0; i < entryCount; i++)
		{
			if (entries[i][0] == tile)
			{
				// Cell coordinates become pixels via tile size; the rule's dx and dy are added in
				// `addDrawn`.
				addDrawn(cellX * tileWidth, cellY * tileHeight, i);
			}
		}
	}

	public void addDrawn(int x, int y, int entryIndex)
	{
		if (drawnCount == entryCapacity)
			return;
		drawnEntries[drawnCount][0] = x + entries[entryIndex][1];
		drawnEntries[drawnCount][1] = y + entries[entryIndex][2];
		drawnEntries[drawnCount][2] = entryIndex;
		drawnCount++;
	}

	public void clearEntries()
	{
		entryCount = 0;
	}

	private void resetDrawn()
	{
		drawnCount = 0;
	}

	private void flushDrawn()
	{
		// Every emitter in the window fires together, at most once per `updateInterval`
		// milliseconds (1000 by default).
		if (System.currentTimeMillis() - lastUpdateTime > updateInterval)
		{
			for (byte k = 0; k < drawnCount; k++)
			{
				GameData.particles.spawnBehavior(entries[(drawnEntries[k][2])][3], drawnEntries[k][0], drawnEntries[k][1], entries[(drawnEntries[k][2])][4], entries[(drawnEntries[k][2])][5]);
			}
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	public void updateCell(int x, int y)
	{
		frontLayer.setTile(x, y, 0);
		backLayer.setTile(x, y, 0);
		topLayer.setTile(x, y, 0);
	}

	/**
	 * Converts the camera pixel position to a tile offset; for example x=480 gives 480*2731>>16 =
	 * 20. Returns true only when either axis changed.
	 */
	private boolean updateOffset(int x, int y)
	{
		int tmp;
		int tmp1;
		// fixed-point multiply by 2731/65536, roughly a division by 24
		tmp = (x * 2731 >> 16);
		tmp1 = (y * 2731 >> 16);
		if (tmp != this.offsetX | tmp1 != this.offsetY)
		{
			this.offsetX = tmp;
			this.offsetY = tmp1;
			return true;
		}
		return false;
	}

	public void refreshView()
	{

		int i, k;
		resetDrawn();
		// An offset outside 0..viewWidth-1 or 0..viewHeight-1 blanks every cell instead of reading
		// `GameData.tiles`. Otherwise each cell is cleared first, because `queueCell` sets at most
		// one layer and stale tiles in the others would remain.
		if ((offsetX < 0) | (offsetY < 0) | (offsetX >= viewWidth) | (offsetY >= viewHeight))
		{
			for (i = 0; i < gridCols; i++)
			{
				for (k = 0; k < gridRows; k++)
				{
					updateCell(i, k);
				}

			}

		}
		else
		{
			for (i = 0; i < gridCols; i++)
			{
				for (k = 0; k < gridRows; k++)
				{
					updateCell(i, k);
					queueCell(i, k, GameData.tiles[offsetX + i][offsetY + k]);
				}
			}
		}
	}

	public void drawBackground(Graphics g, int x, int y)
	{
		g.setClip(0, 0, 132, 176 - GameData.hudHeight);
		// The backdrop scrolls at one eighth of camera speed horizontally, wrapping every 64
		// pixels; three copies are placed 64 pixels apart.
		cameraTileX = (x >> 3) & 63;
		// Example: camera y=512 gives (512>>3) - 64 = 0, putting the backdrop top at screen row 0.
		// A smaller y leaves a band above it, which the next fill paints black.
		cameraTileY = (y >> 3) - 64;
		g.setColor(0, 0, 0);
		if (cameraTileY < 0)
		{
			g.fillRect(0, 0, 176, -cameraTileY);
		}

		g.fillRect(0, 128 - cameraTileY, 176, 208);
		for (int i1 = 0; i1 < 3; i1++)
		{

			g.drawImage(GameData.backdrop, (i1 << 6) - cameraTileX, 0 - cameraTileY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void render(Graphics g, int x, int y, boolean topLayer)
	{

		if (updateOffset(x, y))
		{
			refreshView();
		}
		// Sub-tile scroll, negated for `setOffset`. Example: x=37 with 8-pixel tiles gives -5. For
		// negative x the magnitude's remainder is used, so x=-3 also gives -3.
		shiftX = -(x < 0 ? -x % tileWidth : x % tileWidth);
		shiftY = -(y < 0 ? -y % tileHeight : y % tileHeight);
		// Animations and emitters advance on both the top and the lower pass.
		updateAnimations();
		flushDrawn();
		if (topLayer)
		{
			if (drawTopLayer)
			{
				this.topLayer.setOffset(shiftX, shiftY);
				this.topLayer.draw(g);
			}
			if (flashPending)
			{
				drawMessage(g,10);
				flashPending=false;
			}
		
		}
		else
		{
			if (drawBackdrop)
			{
				drawBackground(g,x,y);

			}
			else
			{
				g.setClip(0, 0, 132, 176 - GameData.hudHeight);
				g.setColor(fillColor);
				g.fillRect(0, 0, 132, 176 - GameData.hudHeight);
			}
			// Rows below `GameData.floorY`, converted to screen rows by subtracting y, are covered
			// with `fillColor`. When the floor is above the view top, the whole screen is filled.
			if (GameData.floorY<y+(176-GameData.hudHeight))
			{
			g.setClip(0, 0, 132, 176 - GameData.hudHeight);
			g.setColor(fillColor);
				if (GameData.floorY<y)
				{
				g.fillRect(0, 0, 132, 176);
				}	else
					{
				g.fillRect(0, GameData.floorY-y, 132, 176);
					}
			}
			if (drawBackLayer)
			{
				this.backLayer.setOffset(shiftX, shiftY);
				this.backLayer.draw(g);
			}

			if (drawFrontLayer)
			{
				this.frontLayer.setOffset(shiftX, shiftY);
				this.frontLayer.draw(g);
			}
		}
	}

	public void reset()
	{
		animCount = 0;
		backLayer.resetIndex();
	}

	/**
	 * Returns false once ten animations exist. Otherwise it copies `frames` and gets a fresh id
	 * from the back layer. It then rewrites every matching cell in the 256 by 64 region of
	 * `GameData.tiles` to that id, so those cells draw through the cycled palette entry.
	 */
	public boolean addAnimation(int tile, int[] frames, long delay)
	{
		if (animCount == 10)
			return false;
		animFrameData[animCount] = new int[frames.length];
		System.arraycopy(frames, 0, animFrameData[animCount], 0, frames.length);
		animFrames[animCount] = 0;
		animDelays[animCount] = delay;
		animIds[animCount] = backLayer.nextId(tile);
		for (int i = 0; i < 256; i++)
			for (int k = 0; k < 64; k++)
			{
				if (GameData.tiles[i][k] == tile)
					GameData.tiles[i][k] = (short) animIds[animCount];
			}
		animCount++;
		return true;
	}

	public void updateAnimations()
	{
		currentTime = System.currentTimeMillis();
		if (animCount > 0)
		{
			for (int i = 0; i < animCount; i++)
				if (currentTime - animLastTimes[i] >= animDelays[i])
				{
					backLayer.setPalette(animIds[i], animFrameData[i][animFrames[i]]);
					animLastTimes[i] = currentTime;
					animFrames[i]++;
					if (animFrames[i] == animFrameData[i].length)
						animFrames[i] = 0;
				}
		}
	}

public void initBuffer()
	{

		// One strip 128 pixels wide and one font line high, filled with a single constant value.
		buffer = new int[(bufferWidth) * font.getHeight()];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0x80221155;
	}

public boolean matchesMessageTag(int tag)
{
return tag==messageTag;
}


	public void setMessage(String text, int tag)
	{
		wrapMessage(text);
		messageTag = tag;

	}



	public void drawMessage(Graphics g, int y)
	{
		try
		{

			g.setClip(0, 0, 132, 176-GameData.hudHeight);
			int x_offset = (66) - (bufferWidth >> 1) + bufferWidth;
			int endY = y + ((messageLines.length) * (font.getHeight() + 2)) + 1;
			if (messageLines != null)
			{
				for (int i = 0; i < messageLines.length; i++)
				{
					// black drop shadow first, then the white text on top
					g.setColor(0,0,0);
					// Drop shadow sits one pixel left of and one below the white text centered at
					// x 66; lines are spaced font height plus 2.
					g.drawString(messageLines[i], 65, y + 1, Graphics.HCENTER | Graphics.TOP);
					g.setColor(255,255,255);
					g.drawString(messageLines[i], 66, y, Graphics.HCENTER | Graphics.TOP);
					y += font.getHeight() + 2;
				}

			}

		}
		catch (Exception e)
		{

		}
	}
/**
 * Splits text into the static `messageLines`. Each line scans from the character after i, summing
 * character widths; a space remembers a break point and '*' forces a break there. Once the width
 * passes `wrapWidth`-16 (108 pixels), the scan stops at the last remembered break. The next line
 * starts after that break, so the space or '*' is dropped.
 */
public static void wrapMessage(String inText)
	{
		try
		{

			Vector messageLinesVector = new Vector();
			char separator = '*';
			int spaceIndex = 0;
			int startIndex = 0;
			int textLength = inText.length();
			int msgWidth = 1;
			for (int i = 0; i < textLength; i = (spaceIndex + 1))
			{
				msgWidth = 0;
				spaceIndex = i;
				for (int k = i + 1; ; k++)
				{
					if (k == textLength)
					{
						spaceIndex = k;
						break;
					}
					char letter = inText.charAt(k);
					int width =  font.charWidth(letter);
					msgWidth = (msgWidth + width);
					if (letter == ' ')
					{
						spaceIndex = k;
					}
					else
					{
						if (letter == separator)
						{
							spaceIndex = k;
							break;
						}
						if (msgWidth > (wrapWidth - 16))
						{
							break;
						}
					}
				}
				// No break point was found, so 16 characters are cut and a hyphen added. If fewer
				// than 16 remain, `substring` throws and the catch only prints the text, leaving
				// the previous `messageLines` in place.
				if (spaceIndex <= i)
				{
					spaceIndex = i + 16;
					messageLinesVector.addElement(inText.substring(i, spaceIndex) + "-");
				}
				else
				{
					messageLinesVector.addElement(inText.substring(i, spaceIndex));
				}
			}
			int size = messageLinesVector.size();
			messageLines = new String[size];
			for (int i = 0; i < size; i++)
			{
				messageLines[i] = (String) messageLinesVector.elementAt(i);
			}
		}
		catch (Exception ex)
		{
			System.out.println(inText);
		}
	}
/**
 * Parameters of the slot formula pos*top + star, used by `isSlotVisible` and `slotValue`.
 */
public void setSlotOffset(int slot, int pos, int star)
{
slotOffsets[slot][0]=pos;
slotOffsets[slot][1]=star;
}
public void setSlotMap(int start, int slot)
{
slotMap[start]=slot;
}
public void clearSlotMap()
{
for (loopIndex=0;loopIndex < 128;loopIndex++)
{
slotMap[loopIndex]=0;
}
}
public void clearSlotOffsets()
{
for (loopIndex=0;loopIndex < 16;loopIndex++)
{
slotOffsets[loopIndex][0]=0;
slotOffsets[loopIndex][1]=0;
}
}
public void init()

{
clearSlotMap();
clearSlotOffsets();
}


/**
 * Visible when `slotMap` gives a nonzero row and id is at most pos*top + star. Example: pos 2,
 * star 3, top 4 gives 11, so id 11 is visible and id 12 isn't. Row 0 means no mapping, so its
 * offsets are never used here.
 */
public boolean isSlotVisible(int top, int id, int slot)

{
if (slotMap[slot]>0)
{
if (((slotOffsets[slotMap[slot]][0])*top)+slotOffsets[slotMap[slot]][1] < id)
return false;
else return true;
}
return false;
}
/**
 * Same formula without the mapping check, so an unmapped slot reads offset row 0.
 */
public int slotValue(int top, int id, int slot)
{
return (((slotOffsets[slotMap[slot]][0])*top)+slotOffsets[slotMap[slot]][1]);
}
}
