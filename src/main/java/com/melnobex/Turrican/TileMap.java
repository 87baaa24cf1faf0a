/*
 * Holds a columns-by-rows grid of tile codes and draws each non-zero cell. It clips to the cell
 * and draws the shared sheet GameState.bgImage1 offset so the wanted tile lands inside the clip.
 * Positive codes select a sheet tile directly. Negative codes look up tileOffsets by absolute
 * value, so one setTileOffset call changes every cell that uses that code. allocId hands out the
 * negative codes, and setRotationFrame restarts them at -1.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class TileMap {
	
	int columns;
	int rows;
	int tileWidth;
	int tileHeight;
	int tileSourceX;
	int tileSourceY;
	int drawOffX;
	int drawOffY;
	
	int activeTile;
	/**
	 * Negative codes -1..-17 index this table by absolute value, and each entry holds a positive
	 * tile code.
	 */
	int[] tileOffsets;
	int[][] tileGrid;
	
	int scrollX;
	int scrollY;
	
	public void setRotationFrame() {
        this.activeTile = -1;
    }
	
	public TileMap(int columns, int rows, int tileWidth, int tileHeight) {
		this.activeTile = -1;
        this.tileOffsets = new int[18];
        this.scrollX = 0;
        this.scrollY = 0;
		
		this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileGrid = new int[this.columns][this.rows];
	}
	
	public void setTile(int col, int row, int value) {
        this.tileGrid[col][row] = value;
    }
	
	public void drawTileMap(Graphics g) {
        this.drawTileMapAt(g, this.scrollX, this.scrollY);
    }
	
	public void setScroll(int scrollX, int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
	
	public void setTileOffset(int index, int value) {
        this.tileOffsets[Math.abs(index)] = value;
    }
	
	public int allocId(int n) {
        // Returns the current id, then decrements it, so successive calls give -1, -2, and so on.
        return this.activeTile--;
    }

    /**
     * n and n2 are the screen position of cell (0, 0). Each row is drawn cell by cell, stepping by
     * the tile size.
     */
    public void drawTileMapAt(Graphics g, final int n, final int n2) {
        int n8 = 0;
        int n9 = n2;

		for (int i = 0; i < this.rows; ++i) {
			int n5 = n;
			for (int j = 0; j < this.columns; ++j) {
				int n6 = 0;
				int n7 = 0;
				n8 = this.tileGrid[j][i];
				if (n8 > 0) {
					// Code v selects tile v-1 of an 8-wide sheet. v 9 gives row 1, column 0; v 8
					// first gives column -1, which is corrected below to column 7 of row 0.
					n8 = n8 >> 3;
					n6 = this.tileGrid[j][i];
					n6 -= (n8 << 3);
					n6--;
					if (n6 < 0) {
						n6 = 7;
						--n8;
					}
					this.tileSourceX = 0;
					this.tileSourceY = 0;
					this.drawOffX = 0;
					this.drawOffY = 0;
					// The clip is trimmed at the edges. n5 120 gives tileSourceX -12, narrowing
					// the clip by 12; n5 -5 starts the clip 5 further right and narrows it by 5.
					if (n5 > 108) {
						this.tileSourceX = 108 - n5;
					} else if (n5 < 0) {
						this.tileSourceX = n5;
						this.drawOffX = Math.abs(n5);
					}
					if (n9 > 112) {
						this.tileSourceY = 112 - n9;
					} else if (n9 < 0) {
						this.tileSourceY = n9;
						this.drawOffY = Math.abs(n9);
					}
					g.setClip(n5 + this.drawOffX, n9 + this.drawOffY, this.tileWidth + this.tileSourceX,
							this.tileHeight + this.tileSourceY);
					// The sheet is placed so the chosen tile lies under the clip. Anchor 20 is
					// Graphics.TOP | Graphics.LEFT.
					g.drawImage(GameState.bgImage1, n5 - this.tileWidth * n6, n9 - this.tileHeight * n8, 20);
				} else if (this.tileGrid[j][i] < 0) {
					// Negative entries refer to an animated tile via tileOffsets
					n7 = this.tileOffsets[Math.abs(this.tileGrid[j][i])];
					n6 = n7 >> 3;
					n7 -= (n6 << 3);
					n7--;
					if (n7 < 0) {
						n7 = 7;
						--n6;
					}
					this.tileSourceX = 0;
					this.tileSourceY = 0;
					this.drawOffX = 0;
					this.drawOffY = 0;
					if (n5 > 108) {
						this.tileSourceX = 108 - n5;
					} else if (n5 < 0) {
						this.tileSourceX = n5;
						this.drawOffX = Math.abs(n5);
					}
					if (n9 > 112) {
						this.tileSourceY = 112 - n9;
					} else if (n9 < 0) {
						this.tileSourceY = n9;
						this.drawOffY = Math.abs(n9);
					}
					g.setClip(n5 + this.drawOffX, n9 + this.drawOffY, this.tileWidth + this.tileSourceX,
							this.tileHeight + this.tileSourceY);
					g.drawImage(GameState.bgImage1, n5 - this.tileWidth * n7, n9 - this.tileHeight * n6, 20);
				}
				n5 += this.tileWidth;
			}
			n9 += this.tileHeight;
		}
    }
}
