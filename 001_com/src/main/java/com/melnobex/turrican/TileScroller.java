/*
 * Builds a level's tile map from a packed shape list, reshapes placeholder tiles by their
 * neighbours, loads object records, and scrolls a view over the map. loadLevel clears
 * GameState.tileMap and draws each shape through applyShape and the fill helpers, then fixTiles
 * rewrites edge ids. paint converts the pixel position to a tile origin and refreshes the shared
 * TileLayer only when that origin changes. It then draws a parallax background and the layer at
 * the sub-tile offset. Helpers keep loop and edge state in instance fields, so calls must not
 * overlap.
 */
package com.melnobex.turrican;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileScroller
{
	public int 			mapCols;
	public int			mapRows;
	public int	    	viewCols;
	public int			viewRows;
	public int		tileWidth;
	public int		tileHeight;
	/**
	 * Indexed by tile id, so every id refresh meets must be below 25. Ids 1..16 count as solid and
	 * are marked discovered when they scroll into view.
	 */
	public boolean[]	solidTiles = { false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false };
	/**
	 * Static, so constructing another scroller replaces the layer that every instance draws.
	 */
	public static TileLayer tileLayer;

	/**
	 * Starting at 555 makes the first paint whose tile origin differs from (555, 555) run refresh.
	 */
	private int		camTileX = 555, camTileY = 555;
	private int              offsetX;
	private int              offsetY;
	private int              srcX;
	private int              srcY;

	public static int bgTilesX;

	int[][] slots = new int[16][2];

	int[] table = new int[128];

	int clearIndex;

	int scanCol;

	int scanRow;

	/**
	 * Up to ten object rows of six ints: four shorts from the file, then the type and an extra int
	 * for type 13.
	 */
	public static int[][] itemData	= new int[10][6];

	public static int		itemCount	= 0;

	byte 					itemFlag;

	int		dataIndex;

	int		numShapes;

	int		shapeType;

	int             swapU;

	int             swapV;

	int		xFix;

	int		spanYFix;

	int		rowCounter;

	int		scanY;

	int		slopeA;

	int		slopeB;

	int		slopeC;

	int		swapD;

	int		swapE;

	public TileScroller(int mapCols, int mapRows, int viewCols, int viewRows, int tileWidth, int tileHeight, int reserved1, int reserved2, int reserved3)
	{
		reset();

		try
		{
			this.mapCols		=   mapCols; 
			this.mapRows		= mapRows; 
			this.viewCols	        = viewCols; 	
			this.viewRows			= viewRows;
			this.tileWidth		= tileWidth;
			this.tileHeight		= tileHeight; 

			// The passed view size is replaced by one cell per tileSize pixels plus two, which
			// covers partial cells at both edges; a 176-pixel width with 16-pixel tiles gives 13.
			this.viewCols	    = GameState.screenWidth / GameState.tileSize + 2;
			this.viewRows	    = GameState.screenHeight / GameState.tileSize + 2;

			bgTilesX = GameState.screenWidth / GameState.bgTile.getWidth() + 2;

			tileLayer = new TileLayer(this.viewCols, this.viewRows, tileWidth, tileHeight);
		}
		catch (Exception exception)
		{}
	}

	private boolean updateCamera(int px, int py)
	{
		boolean changed;

		// Multiplying by 2048 and shifting right 16 divides by 32, rounding down: px 100 gives
		// tile 3, and px -1 gives -1.
		int tileX = px * 2048 >> 16;
		int tileY = py * 2048 >> 16;

		if (changed = ((tileX != camTileX) | (tileY != camTileY)))
		{
			camTileX = tileX;
			camTileY = tileY;
		}

		return changed;
	}

	public final void refresh()
	{
		// A camera outside the map blanks the whole layer. Near the right or bottom edge, cells
		// that fall past tileMap are blanked.
		if ((camTileX < 0) | (camTileY < 0) | (camTileX >= mapCols) | (camTileY >= mapRows))
		{
			for (int i1 = 0; i1 < viewCols; i1++)
				for (int i2 = 0; i2 < viewRows; i2++)
					tileLayer.setCell(i1, i2, 0);
	
		}
		else
		{
			for (int i1 = 0; i1 < viewCols; i1++)
				for (int i2 = 0; i2 < viewRows; i2++)
				{
					if ((camTileX + i1 >= GameState.tileMap.length) || (camTileY + i2 >= GameState.tileMap[(camTileX + i1)].length))
					{
						tileLayer.setCell(i1, i2, 0);
						continue;
					}

					tileLayer.setCell(i1, i2, GameState.tileMap[(camTileX + i1)][(camTileY + i2)]);
	
					if(solidTiles[GameState.tileMap[(camTileX + i1)][(camTileY + i2)]])
						GameState.discovered[(camTileX + i1)][(camTileY + i2)] = true; 
				}
		}
	}

	public final void paint(Graphics g, int px, int py, boolean clipRequired)
	{
		if (updateCamera(px, py))
			refresh();

		// This is the pixel remainder within a tile, negated so the layer starts that far left or
		// up. Px 70 with 32-pixel tiles gives -6, and so does px -70 because of Math.abs.
		offsetX = -(Math.abs(px) % tileWidth);
		offsetY = -(Math.abs(py) % tileHeight);

		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

		// The background scrolls at one eighth of the position. Its x is wrapped into 0..63 to
		// match the 64-pixel spacing of the copies drawn below: px 1000 gives 125 & 63 = 61.
		srcX = (px >> 3) & 0x3f; 
		// The image top sits at screen y 80 - (py >> 3). With py 0 it is 80 pixels down, and the
		// strip above it is filled with bgColor.
		srcY = (py >> 3) - 80;

		for(int i = 0; i < bgTilesX; i++)
		{
			g.drawImage(GameState.bgImage, (i << 6) - srcX, -srcY, 20);
		}

		if(-srcY + GameState.bgImage.getHeight() < GameState.screenHeight)
		{
			g.setColor(0x00000000);
			g.fillRect(0, -srcY + GameState.bgImage.getHeight(), GameState.screenWidth, GameState.screenHeight - (-srcY + GameState.bgImage.getHeight()));
		}

		if(srcY < 0)
		{
			g.setColor(GameState.bgColor);
			g.fillRect(0, 0, GameState.screenWidth, -srcY);
		}

		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

		// The layer sets a clip per drawn tile, so after paint the clip is that of the last tile
		// drawn, or the full screen if none was drawn.
		tileLayer.setOffset(offsetX, offsetY);
		tileLayer.draw(g);
	}

	public final void setTable(int i, int j)
	{
		table[i] = j;
	}

	public final void setSlot(int i, int j, int k)
	{
		slots[i][0] = j;
		slots[i][1] = k;
	}

	public final void clearTable()
	{

		for (clearIndex = 0; clearIndex < table.length; clearIndex++)
		{
			table[clearIndex] = 0;
		}
	}

	public final void clearSlots()
	{

		for (clearIndex = 0; clearIndex < 16; clearIndex++)
		{
			slots[clearIndex][0] = 0;
			slots[clearIndex][1] = 0;

		}
	}

	/**
	 * Zeroes all 128 table entries and all 16 slot pairs. loadLevel calls this after the shapes
	 * are drawn and then sets its own slot and table values.
	 */
	public final void reset()
	{
		clearTable();
		clearSlots();
	}

	// Replaces placeholder tiles with the edge variant matching their neighbours
	final void fixTiles()
	{
		// Neighbours are read at ±1 without bounds checks, so ids 20, 11 and 5 must not sit on the
		// map's outer rows or columns. The scan runs row by row, left to right, rewriting in
		// place, so the left and upper neighbours already hold their new ids.
		for (scanRow = 0; scanRow < GameState.mapHeight; scanRow++)
		{
			for (scanCol = 0; scanCol < GameState.mapWidth; scanCol++)
			{
				// A run of 20s becomes 19, 20…, 21. The first cell has no 19 or 20 to its left,
				// middle cells keep 20 while another 20 follows, and the last becomes 21. A lone
				// 20 becomes 19.
				if (GameState.tileMap[scanCol][scanRow] == 20)
				{
					if ((GameState.tileMap[scanCol - 1][scanRow] == 20) || (GameState.tileMap[scanCol - 1][scanRow] == 19))
					{
						if (GameState.tileMap[scanCol + 1][scanRow] == 20) 
							continue;
						GameState.tileMap[scanCol][scanRow] = 21;
					}
					else
					{
						GameState.tileMap[scanCol][scanRow] = 19;
					}
				}
				else if (GameState.tileMap[scanCol][scanRow] == 11)
				{
					// An open side here is 0 or above 12, so a 10 already written to the left
					// counts as closed: a run of 11s becomes 10, 11…, 12.
					if ((GameState.tileMap[scanCol - 1][scanRow] == 0) || (GameState.tileMap[scanCol - 1][scanRow] > 12))
					{
						GameState.tileMap[scanCol][scanRow] = 10;
					}
					else if ((GameState.tileMap[scanCol + 1][scanRow] == 0) || (GameState.tileMap[scanCol + 1][scanRow] > 12))
					{
						GameState.tileMap[scanCol][scanRow] = 12;
					}
				}
				else if (GameState.tileMap[scanCol][scanRow] == 5)
				{
					// Chooses from a 3×3 set. Open above picks 1, 2 or 3, open below picks 7, 8 or
					// 9, otherwise 4, 5 or 6 by left and right openness. Open means 0 or above 9,
					// so ids 1..9 already written above or to the left count as filled.
					if ((GameState.tileMap[scanCol][scanRow - 1] == 0) || (GameState.tileMap[scanCol][scanRow - 1] > 9))
					{
						if ((GameState.tileMap[scanCol - 1][scanRow] == 0) || (GameState.tileMap[scanCol - 1][scanRow] > 9))
						{
							GameState.tileMap[scanCol][scanRow] = 1;
						}
						else if ((GameState.tileMap[scanCol + 1][scanRow] == 0) || (GameState.tileMap[scanCol + 1][scanRow] > 9))
						{
							GameState.tileMap[scanCol][scanRow] = 3;
						}
						else
						{
							GameState.tileMap[scanCol][scanRow] = 2;
						}
					}
					else if ((GameState.tileMap[scanCol][scanRow + 1] == 0) || (GameState.tileMap[scanCol][scanRow + 1] > 9))
					{
						if ((GameState.tileMap[scanCol - 1][scanRow] == 0) || (GameState.tileMap[scanCol - 1][scanRow] > 9))
						{
							GameState.tileMap[scanCol][scanRow] = 7;
						}
						else if ((GameState.tileMap[scanCol + 1][scanRow] == 0) || (GameState.tileMap[scanCol + 1][scanRow] > 9))
						{
							GameState.tileMap[scanCol][scanRow] = 9;
						}
						else
						{
							GameState.tileMap[scanCol][scanRow] = 8;
						}
					}
					else if ((GameState.tileMap[scanCol - 1][scanRow] == 0) || (GameState.tileMap[scanCol - 1][scanRow] > 9))
					{
						GameState.tileMap[scanCol][scanRow] = 4;
					}
					else if ((GameState.tileMap[scanCol + 1][scanRow] == 0) || (GameState.tileMap[scanCol + 1][scanRow] > 9))
					{
						GameState.tileMap[scanCol][scanRow] = 6;
					}
				}
			}
		}
	}

	public final boolean loadObjects(String s)
	{
		try
		{
			itemCount = 0;
			InputStream inputstream = getClass().getResourceAsStream(s);
			DataInputStream datainputstream;
			// A count byte n is followed by n - 1 records, so n of 1 or less loads none. More than
			// ten records overrun itemData and end in false. A missing resource also ends in
			// false, because reading from a null stream throws.
			byte byte1 = (datainputstream = new DataInputStream(inputstream)).readByte();

			for (int i = 1; i < byte1; i++)
			{
				itemFlag		= datainputstream.readByte();
				itemData[itemCount][0] 	= datainputstream.readShort();
				itemData[itemCount][1] 	= datainputstream.readShort();
				itemData[itemCount][2]	= datainputstream.readShort();
				itemData[itemCount][3]	= datainputstream.readShort();

				byte objectType;
				// Only type 13 carries a payload. Other types write nothing to columns 4 and 5,
				// which keep whatever that row held before.
				switch (objectType = datainputstream.readByte())
				{
				case 13:
					itemData[itemCount][4] = objectType;
					itemData[itemCount][5] = datainputstream.readInt();
					break;

				}

				itemCount++;
			}

			// Three ints after the records set up sprite 0. The spawn point is its position raised
			// by twice the screen height.
			GameState.sprites[0].init(0, datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), null);

			GameState.spawnX = GameState.sprites[0].x;
			GameState.spawnY = GameState.sprites[0].y - (GameState.screenHeight << 1);

			return true;
		}
		catch (Exception exception)
		{
			return false;
		}
	}

	public final void loadLevel(String s)
	{
		try
		{
			InputStream inputstream = getClass().getResourceAsStream(s);
			DataInputStream datainputstream = new DataInputStream(inputstream);

			dataIndex = -1;

			for(int i = 0; i < GameState.mapWidth; i++)
				for(int j = 0; j < GameState.mapHeight; j++)
					GameState.tileMap[i][j] = 0;

			numShapes = datainputstream.readShort();

			for (dataIndex = 0; dataIndex < numShapes; dataIndex++)
			{
				// Every byte goes through Math.abs, so coordinates and tile ids lie in 0..128. An
				// unknown type reads no payload, so the bytes that follow are taken as the next
				// shapes' types.
				switch (shapeType = datainputstream.readByte())
				{
				case 1:
				case 2:
					applyShape(shapeType, Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), 0, 0, Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), 0, Math.abs(datainputstream.readByte()));
					break;

				case 3:
					applyShape(shapeType, Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), 0, 0, 0, Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()));
					break;

				case 4:
					applyShape(shapeType, Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), 0, Math.abs(datainputstream.readByte()));
					break;

				case 5:
					applyShape(shapeType, Math.abs(datainputstream.readByte()), Math.abs(datainputstream.readByte()), 0, 0, 0, 0, Math.abs(datainputstream.readByte()), 0, 0);
					break;
				}
			}

			// Reached only when every shape was read. A read failure earlier keeps the shapes
			// drawn so far but skips this setup and fixTiles.
			reset();

			setSlot(1, 1, 0);
			setSlot(2, -1, 32);
			setTable(1, 1);
			setTable(3, 2);

			fixTiles();
		}
		catch (Exception exception) { }
	}

	private void setTile(int x, int y, int type)
	{
		// No bounds check; the cast keeps the low 16 bits.
		GameState.tileMap[x][y] = (short)type;
	}

	private void fillBox(int i, int j, int k, int l, int i1, int j1)
	{
		// Corners must be given low to high, or nothing is drawn. Rows j..l and columns i..k are
		// inclusive.
		if ((i <= k) && (j <= l))
		{
			for (int i2 = j; i2 < l + 1; i2++)
				fillSpan(i, k, i2, i1, j1);
		}
	}

	private void setColumn(int i, int j, int k, int l, int i1, int j1)
	{
		if (j > k)
		{
			swapU = j;
			j = k;
			k = swapU;
		}

		// Columns 0 and 256 and above are rejected, as is any row range reaching outside the map
		// after ordering.
		if ((j < 0) || (k >= GameState.mapHeight) || (k < 0) || (j >= GameState.mapHeight) || ((i <= 0) || (i >= 256)))
		{
			return;
		}

		for (int i2 = j; i2 <= k; i2++)
		{
			GameState.tileMap[i][i2] = (short)i1;
		}

		// The ends are written after the fill, the smaller row last, so a one-row column gets j1.
		// Rows 2..5 end up as j1, i1, i1, l.
		GameState.tileMap[i][k] = (short)l;
		GameState.tileMap[i][j] = (short)j1;
	}

	// Fills a horizontal run with two tiles in a checkerboard pattern
	private void fillSpan(int i, int j, int k, int l, int i1)
	{
		if (i > j)
		{
			swapV = i;
			i = j;
			j = swapV;
		}

		// Rows outside the map are skipped and x is clamped to 0..255; the end is inclusive.
		if ((k < 0) || (k >= GameState.mapHeight) || (i >= 256) || (j <= 0))
		{
			return;
		}

		if (i < 0)
		{
			i = 0;
		}

		if (j > 255)
		{
			j = 255;
		}

		for (int j2 = i; j2 <= j; j2++)
		{
			// Parity picks the tile. On even rows, even columns get l and odd columns get i1,
			// swapped on odd rows: row 2, columns 0..2 gives l i1 l, and row 3 gives i1 l i1.
			if ((k & 1) == 0)
			{
				if ((j2 & 1) == 0)
					GameState.tileMap[j2][k] = (short)l;
				else
					GameState.tileMap[j2][k] = (short)i1;
			}
			else
				if ((j2 & 1) == 0)
					GameState.tileMap[j2][k] = (short)i1;
				else
					GameState.tileMap[j2][k] = (short)l;
		}
	}

	private void fillCircle(int i, int j, int k, int l, int i1)
	{
		int j1 = 0;
		int k1 = k;
		// The shift binds looser than the minus, so this is (5 - 4r) >> 2. Radius 3 starts at -2
		// and plots (0,3), (1,3), (2,2), which the span calls fill into a disc.
		int l1 = 5 - (k << 2) >> 2;

		plotOctants(i, j, j1, k1, l, i1);

		while (j1 < k1)
		{
			j1++;
			if (l1 < 0)
			{
				l1 += 2 * j1 + 1;
			}
			else
			{
				k1--;
				l1 += 3 * (j1 - k1) + 1;
			}

			plotOctants(i, j, j1, k1, l, i1);
		}
	}

	final void plotOctants(int i, int j, int k, int l, int i1, int j1)
	{
		// At offset 0 it fills the centre row across the full diameter. Equal offsets fill the
		// rows at ±y. When x is below y it fills four rows, at ±y and ±x. When x is above y it
		// draws nothing.
		if (k == 0)
		{
			fillSpan(i + l, i - l, j, i1, j1);
		}
		else if (k == l)
		{
			fillSpan(i + k, i - k, j + l, i1, j1);
			fillSpan(i + k, i - k, j - l, i1, j1);
		}
		else if (k < l)
		{
			fillSpan(i + k, i - k, j + l, i1, j1);
			fillSpan(i + k, i - k, j - l, i1, j1);
			fillSpan(i + l, i - l, j + k, i1, j1);
			fillSpan(i + l, i - l, j - k, i1, j1);
		}
	}

	// Scanline fill with 16.16 fixed-point edges, vertices sorted by y first
	private void fillTriangle(int i, int j, int k, int l, int i1, int j1,
			int k1, int l1)
	{
		// Compare-and-swap steps, the first two repeated, sort the vertices by y: ys 5, 1, 3
		// become 1, 3, 5 in two swaps.
		if ((j > l) || (l > j1))
		{
			if (j > l)
			{
				swapD = i;
				swapE = j;
				i = k;
				j = l;
				k = swapD;
				l = swapE;
			}
			if (l > j1)
			{
				swapD = i1;
				swapE = j1;
				i1 = k;
				j1 = l;
				k = swapD;
				l = swapE;
			}
			if (j > l)
			{
				swapD = i;
				swapE = j;
				i = k;
				j = l;
				k = swapD;
				l = swapE;
			}
			if (l > j1)
			{
				swapD = i1;
				swapE = j1;
				i1 = k;
				j1 = l;
				k = swapD;
				l = swapE;
			}
		}

		if (l - j > 0)
		{
			// Slopes are 16.16: A runs top to middle, B top to bottom, C middle to bottom. A
			// zero-height edge gets slope 0 instead of a division by zero.
			slopeA = (k - i << 16) / (l - j);
		}
		else
		{
			slopeA = 0;
		}

		if (j1 - j > 0)
		{
			slopeB = (i1 - i << 16) / (j1 - j);
		}
		else
		{
			slopeB = 0;
		}

		if (j1 - l > 0)
		{
			slopeC = (i1 - k << 16) / (j1 - l);
		}
		else
		{
			slopeC = 0;
		}

		// Both accumulators start at the top vertex's x; spanYFix also holds an x. Each row fills
		// between the two, and fillSpan orders the ends.
		spanYFix = i << 16;
		xFix = i << 16;
		scanY = rowCounter = j;

		// Comparing the top slopes decides which accumulator follows which edge. In the lower
		// half, the one that ended at the middle vertex restarts at that vertex's x.
		if (slopeA > slopeB)
		{
			while (rowCounter <= l)
			{
				fillSpan(xFix >> 16, spanYFix >> 16, scanY, k1, l1);
				rowCounter++;
				scanY++;
				xFix += slopeB;
				spanYFix += slopeA;
			}

			spanYFix = k << 16;
			scanY = l;

			while (rowCounter <= j1)
			{
				fillSpan(xFix >> 16, spanYFix >> 16, scanY, k1, l1);
				rowCounter++;
				scanY++;
				xFix += slopeB;
				spanYFix += slopeC;
			}
		}
		else
		{
			while (rowCounter <= l)
			{
				fillSpan(xFix >> 16, spanYFix >> 16, scanY, k1, l1);
				rowCounter++;
				scanY++;
				xFix += slopeA;
				spanYFix += slopeB;
			}

			xFix = k << 16;
			// As in the other branch, scanY goes back to row l while rowCounter keeps counting.
			scanY = l;

			while (rowCounter <= j1)
			{
				fillSpan(xFix >> 16, spanYFix >> 16, scanY, k1, l1);
				rowCounter++;
				scanY++;
				xFix += slopeC;
				spanYFix += slopeB;
			}
		}
	}

	private void applyShape(int shapeType, int x1, int y1, int x2, int y2, int x3, int y3, int primaryTile, int middleTile, int secondaryTile)
	{
		switch (shapeType)
		{
		case 1:
			fillBox(x1, y1, x3, y3, primaryTile, secondaryTile);
			return;

		case 2:
			// The edge point must share the centre's column or row, and its distance is the
			// radius: (10,10) and (10,4) give 6. Any other pair draws nothing.
			if (x1 == x3)
			{
				if (y3 < y1)
				{
					fillCircle(x1, y1, y1 - y3, primaryTile, secondaryTile);
				}
				else
				{
					fillCircle(x1, y1, y3 - y1, primaryTile, secondaryTile);
				}
			}
			else
			{
				if (y1 == y3)
				{
					if (x1 < x3)
					{
						fillCircle(x1, y1, x3 - x1, primaryTile, secondaryTile);
					}
					else
					{
						fillCircle(x1, y1, x1 - x3, primaryTile, secondaryTile);
					}
				}
			}
			return;

		case 3:
			setColumn(x1, y1, y3, primaryTile, middleTile, secondaryTile);
			return;

		case 4:
			fillTriangle(x1, y1, x2, y2, x3, y3, primaryTile, secondaryTile);
			return;

		case 5:
			setTile(x1, y1, primaryTile);
			return;
		}
	}
}
