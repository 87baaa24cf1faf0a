/*
 * Renders a window of tiles cut from one sprite sheet. Callers fill the [col][row] grid with
 * setCell, set a pixel offset with setOffset, then call draw. For each nonzero cell, draw clips
 * the Graphics to that cell and places GameState.tileSheet so that the wanted sheet cell lands
 * inside the clip. Loop state lives in instance fields, so one layer must not be drawn from two
 * places at once.
 */
package com.melnobex.turrican;

import javax.microedition.lcdui.Graphics;

public final class TileLayer
{
	private int 	tilesX;
	private int		tilesY;
	private int		tileW;
	private int		tileH;
	private int		clipWidthAdj;
	private int		clipHeightAdj;
	private int		clipLeft;
	private int		clipTop;
	/**
	 * Negative grid values index this table by their absolute value, so they must lie in -17..-1.
	 */
	private int[]	animTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Indexed [column][row] and sized tilesX by tilesY; a 0 cell is skipped.
	 */
	int[][] grid;
	int offX = 0, offY = 0, col, row;

	int drawX;

	int drawY;

	int tile;

	int sheetCol;

	int sheetRow;

	public TileLayer(int tilesX, int tilesY, int tileW, int tileH)
	{
		this.tilesX		= tilesX;
		this.tilesY		= tilesY;
		this.tileW		= tileW;
		this.tileH		= tileH;
		this.grid		= new int[this.tilesX][this.tilesY];
	}

	public final void setCell(int col, int row, int type)
	{
		grid[col][row] = type;
	}

	public final void draw (Graphics g) 
	{
		drawTiles(g, offX, offY);
	}

	public final void setOffset(int offX, int offY)
	{
		this.offX = offX;
		this.offY = offY;
	}

	public final void drawTiles(Graphics g, int x, int y)
	{
		for (drawY = y, row = 0; row < (tilesY); row++)
		{
			for (drawX = x, col = 0; col < (tilesX); col++)
			{
				if ((tile = this.grid[(col)][row]) > 0)
				{
					// The sheet is eight tiles wide and ids start at 1. Id 11 gives row 1, column
					// 2. Id 8 gives row 1, column -1, which the check below turns into row 0,
					// column 7.
					sheetCol = (sheetRow = tile >> 3);
					sheetCol = tile - (sheetCol << 3) - 1;

					if (sheetCol < 0)
					{
						sheetCol = 7;
						sheetRow--;
					}

					clipWidthAdj = (clipHeightAdj = clipLeft = clipTop = 0);

					// Past the right edge the clip width shrinks by the overrun. Left of zero the
					// clip starts at 0 and loses -drawX pixels: drawX -5 with 16-pixel tiles clips
					// x 0..10.
					if (drawX > GameState.worldWidth)
					{
						clipWidthAdj = GameState.worldWidth - drawX;
					}
					else if (drawX < 0)
					{
						clipWidthAdj = drawX;
						clipLeft = Math.abs(drawX);
					}

					if (drawY > GameState.worldHeight)
					{
						clipHeightAdj = GameState.worldHeight - drawY;
					}
					else if (drawY < 0)
					{
						clipHeightAdj = drawY;
						clipTop = Math.abs(drawY);
					}

					g.setClip(drawX + clipLeft, drawY + clipTop, this.tileW + clipWidthAdj, this.tileH + clipHeightAdj);

					// Anchor 20 is TOP|LEFT. Shifting the sheet left and up by the cell's pixel
					// position puts that cell under the clip.
					g.drawImage(GameState.tileSheet, drawX - this.tileW * sheetCol, drawY - this.tileH * sheetRow, 20);
				}
				else if (tile < 0)
				{
					// The looked-up id then goes through the same sheet and clip arithmetic as a
					// plain tile.
					tile = animTable[Math.abs(this.grid[(col)][row])];
					sheetCol = (sheetRow = tile >> 3);
					sheetCol = tile - (sheetCol << 3) - 1;

					if (sheetCol < 0)
					{
						sheetCol = 7;
						sheetRow--;
					}

					clipWidthAdj = (clipHeightAdj = clipLeft = clipTop = 0);

					if (drawX > GameState.worldWidth)
					{
						clipWidthAdj = GameState.worldWidth - drawX;
					}
					else if (drawX < 0)
					{
						clipWidthAdj = drawX;
						clipLeft = Math.abs(drawX);
					}
					if (drawY > GameState.worldHeight)
					{
						clipHeightAdj = GameState.worldHeight - drawY;
					}
					else if (drawY < 0)
					{
						clipHeightAdj = drawY;
						clipTop = Math.abs(drawY);
					}

					g.setClip(drawX + clipLeft, drawY + clipTop, this.tileW + clipWidthAdj, this.tileH + clipHeightAdj);

					g.drawImage(GameState.tileSheet, drawX - this.tileW * sheetCol, drawY - this.tileH * sheetRow, 20);
				}

				drawX += this.tileW;
			}

			drawY += this.tileH;
		}
	}
}
