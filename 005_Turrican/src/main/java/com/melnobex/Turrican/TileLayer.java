/*
 * Holds a fixed grid of tile values and draws each one by clipping a cell out of
 * GameData.spriteSheet, which is read as rows of eight tiles numbered from 1. Positive values name
 * a sheet tile directly. Negative values are looked up in spriteIds, so their image can change
 * without touching the grid. Zero draws nothing.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class TileLayer
{

 int cols; //The width, in tiles, of the TileLayer.
 int rows;	//The height, in tiles, of the TileLayer.
 int tileW;	//The width, in pixels, of the tile images.
 int tileH;	//The height, in pixels, of the tile images.
 int clipX;
 int clipY;
 int offX;
 int offY;
 int nextId = -1;
 
 /**
  * Indexed by the absolute value of a negative tile, so its 18 entries cover tiles -1 to -17.
  */
 int[] spriteIds = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				
 int[][] tiles;
 int originX = 0;
 int originY = 0;
 public final void reset()
 {
   nextId = -1;
 }

 public TileLayer(int cols, int rows, int tileW, int tileH)
 {
   this.cols = cols;
   this.rows = rows;
   this.tileW = tileW;
   this.tileH = tileH;
   tiles = new int[this.cols][this.rows];
 }

 public final void setTile(int col, int row , int tile)
 {
   tiles[col][row] = tile;
 }

 public final void draw(Graphics g)
 {
   drawTiles(g, originX, originY);	
 }

public final void setOrigin(int x, int y)
{
  originX = x;
  originY = y;
}

public final void setSprite(int key, int id)
{
  spriteIds[Math.abs(key)] = id;
}

public final int allocId(int i)
{
  return nextId--;
}

public final void drawTiles(Graphics g, int destX, int destY)
{
	int ds = destY;
  for(int rc = 0; rc < rows; rc++)
  {
	  int db = destX;
    for(int cc = 0; cc < cols; cc++)
    {
      int tileIdx = tiles[cc][rc];
        if(tileIdx > 0)
        {
          // Decodes the 1-based tile number: tile 11 gives row 1, column 2; tile 8 gives row 1,
          // column -1, which the next step turns into row 0, column 7.
          int row = tileIdx >> 3;
          int col = tileIdx - (row << 3) -1;
          if(col < 0)
          {
            col = 7;
            row--;
          }
          clipX = 0;
          clipY = 0;
          offX = 0;
          offY = 0;
          // A cell at x -3 gets a clip starting at 0 and tileW - 3 wide; past 108 the width
          // shrinks so the clip's right edge stays at 108 + tileW; Y does the same with 112.
          if(db > 108)
            clipX = 108 - db;
          else
        	if(db < 0)
          {
            clipX = db;
            offX = Math.abs(db);
          }
          if(ds > 112)
            clipY = 112 - ds;
          else
          if(ds < 0)
          {
            clipY = ds;
            offY = Math.abs(ds);
          }
          g.setClip(db + offX, ds + offY, tileW + clipX, tileH + clipY);
          // Shifts the whole sheet so the wanted cell lands at (db, ds), with anchor 20 as
          // TOP|LEFT; the clip hides the rest.
          g.drawImage(GameData.spriteSheet, db - tileW * col, ds - tileH * row, 20);
        } else
        if(tileIdx < 0)
        {
          int j = spriteIds[Math.abs(tileIdx)];
          int row = j >> 3;
          int col = j - (row << 3) -1;
          if(col < 0)
          {
            col = 7;
            row--;
          }
          clipX = 0;
          clipY = 0;
          offX = 0;
          offY = 0;
          if(db > 108)
            clipX = 108 - db;
          else
        	if(db < 0)
          {
            clipX = db;
            offX = Math.abs(db);
          }
          if(ds > 112)
            clipY = 112 - ds;
          else
          if(ds < 0)
          {
            clipY = ds;
            offY = Math.abs(ds);
          }
          g.setClip(db + offX, ds + offY, tileW + clipX, tileH + clipY);
          g.drawImage(GameData.spriteSheet, db - tileW * col, ds - tileH * row, 20);
        }
      db += tileW;
    }
    ds += tileH;
  }

}  
}
