/*
 * Holds a cols by rows grid of tile numbers and draws it from GameData.tileImage, eight tiles per
 * image row. Positive numbers are 1-based tile indexes, negative numbers are looked up in the
 * lookup palette by their absolute value, and 0 draws nothing. Each cell is drawn by clipping to
 * the cell and drawing the whole tile image shifted so the chosen tile lands in the clip. nextId
 * hands out decreasing negative numbers starting at -1 until resetIndex restarts them.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class TileMap 
{
	int cols;
	int rows;
	int tileWidth;
	int tileHeight;
	int clipDx;
	int clipDy;
	int srcOffX;
	int srcOffY;
	
	
	int nextIndex = -1;
	
	public void resetIndex()
	{
		nextIndex = -1;
	}
	
	/**
	 * Palette for negative tile numbers, indexed by absolute value, so -1 through -17 are usable.
	 */
	int[] lookup = new int[]
	               {
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
	               };
	
	int[][] tiles;
	int offsetX = 0;
	int offsetY = 0;

	public TileMap(int localCols, int localRows, int localTileWidth, int localTileHeight) {
        cols = localCols;
        rows= localRows;
        tileWidth = localTileWidth;
        tileHeight = localTileHeight;
        // tiles is indexed [column][row].
        tiles = new int[cols][rows];
	}

	public void setTile(int localX, int localY, int i) {
	        tiles[localX][localY] = i;
	}

	public void draw(Graphics g) {
	        drawAt(g, offsetX, offsetY);
	}

	public void setOffset(int localOffsetX, int localOffsetY) {
	        offsetX = localOffsetX;
	        offsetY = localOffsetY;
	}

	public void setPalette(int localIndex, int localColour)
	{
		// The sign of localIndex is ignored, so 3 and -3 set the same entry.
		lookup[Math.abs(localIndex)] = localColour;
	}

	public int nextId(int localMimp)
	{
		// Returns the current value, then decrements it.
		return nextIndex--;
	}
	
	/**
	 * Draws row by row from localXO and localYO, advancing one tile size per cell.
	 */
	public void drawAt(Graphics g, int localXO, int localYO)
	{
		int x;
		int y;
		int tileId;
		int tileRow;
		int tileCol;
		int lookupValue;
		
		y = localYO;
		

        for(int j=0;j<rows;j++)
        {
        	x = localXO;
            for(int i=0;i<cols;i++)
            {
            	tileId = tiles[i][j];
            	if (tileId > 0)
            	{
            		// Splits the 1-based number into image row and column: 9 gives row 1, column
            		// 0, while 8 gives row 1, column -1, which is corrected to row 0, column 7.
            		tileRow = tileId >> 3;
            		tileCol = tileId - (tileRow << 3) - 1;
            		if (tileCol < 0)
            		{
            			tileCol = 7;
            			tileRow--;
            		}
            		clipDx = 0;
            		clipDy = 0;
            		srcOffX = 0;
            		srcOffY = 0;
            		// A cell starting past 108 on x or past 112 on y has its clip cut to end
            		// there; a cell starting left of or above 0 has its clip start at 0 and shrink
            		// by the same amount. Example: tileWidth 24 at x -5 clips 19 px starting from
            		// x 0.
            		if (x > 108)
            		{
            			clipDx = 108 - x;
            		}
            		else if (x < 0)
            		{
            			clipDx = x;
            			srcOffX = Math.abs(x);
            		}
            		if (y > 112)
            		{
            			clipDy = 112 - y;
            		}
            		else if (y < 0)
            		{
            			clipDy = y;
            			srcOffY = Math.abs(y);
            		}
            		
            		g.setClip(x+srcOffX, y+srcOffY, tileWidth + clipDx, tileHeight+clipDy);
            		// Drawing the image at x minus the tile's column offset and y minus its row
            		// offset puts that tile's top-left at the cell.
            		g.drawImage(GameData.tileImage, x-(tileWidth*tileCol), y-(tileHeight*tileRow), Graphics.TOP | Graphics.LEFT);
            	}
            	else if (tileId < 0)
            	{
            		// Follows the same path as above, using the palette entry as the tile number.
            		lookupValue = lookup[Math.abs(tileId)];
            		tileRow = lookupValue >> 3;
            		tileCol = lookupValue - (tileRow << 3) - 1;
            		if (tileCol < 0)
            		{
            			tileCol = 7;
            			tileRow--;
            		}
            		clipDx = 0;
            		clipDy = 0;
            		srcOffX = 0;
            		srcOffY = 0;
            		if (x > 108)
            		{
            			clipDx = 108 - x;
            		}
            		else if (x < 0)
            		{
            			clipDx = x;
            			srcOffX = Math.abs(x);
            		}
            		if (y > 112)
            		{
            			clipDy = 112 - y;
            		}
            		else if (y < 0)
            		{
            			clipDy = y;
            			srcOffY = Math.abs(y);
            		}
            		
            		g.setClip(x+srcOffX, y+srcOffY, tileWidth + clipDx, tileHeight+clipDy);

            		g.drawImage(GameData.tileImage, x-(tileWidth*tileCol), y-(tileHeight*tileRow), Graphics.TOP | Graphics.LEFT);
            	}
            	x += tileWidth;
            }
            y += tileHeight;
        }
	}

	
}
