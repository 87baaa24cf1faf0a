/*
 * Builds and draws a tile map for a scrolling level. loadLevel reads drawing commands from a
 * resource and turns them into GameState.tiles as boxes, discs, columns, triangles and single
 * tiles; fixupTiles then swaps generic tiles for edge forms based on their neighbours. loadObjects
 * fills the static objects table and spawns the first entity. Each frame, paint converts the
 * scroll position to a tile camera, recopies the visible window into the static TileLayer only
 * when that camera moves, and draws a parallax background under the tile layer. The drawing
 * helpers keep their working values in instance fields rather than locals.
 */
package com.melnobex.Turrican;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class  TileView {  

  /**
   * Indexed by tile number: 0 and 17 to 24 are passable and 1 to 16 are solid. refreshTiles reads
   * it to flag solid tiles as visited.
   */
  public boolean solid[] = {
	false,
    true,	true,	true,	true,	true,
    true,	true,	true,	true,	true,
    true,	true,	true,	true,	true,
	true,   false,  false,  false,  false,
	false,  false,  false,	false
  };
  /**
   * Static, so every TileView shares it, and each constructor call replaces it.
   */
  public static TileLayer renderer;
  public int mapWidth;
  public int mapHeight;
  public int viewCols;
  public int viewRows;
  /**
   * Starting at 555 makes the first moveCamera report a change, unless the scroll maps to exactly
   * tile 555, so the first paint fills the layer.
   */
  private int camX = 555;
  private int camY = 555;
  private int offX;
  private int offY;

  public int tileW;
  public int tileH;
  
  private int bgX;						// X-offset of the background image
  private int bgY;						// Y-offset of the background image
 
  /**
   * The row is the slot index; column 0 holds the sprite value and column 1 the bblock value
   * stored by setSlot.
   */
  int[][] slots = new int[16][2];
  int[] attrs = new int[128];
  int idx;

  int col;
  int row;

  /**
   * Holds up to ten loaded objects. Columns 0 to 3 come from four shorts per record, column 4
   * holds the tag when it is 13, and column 5 holds that tag's extra int.
   */
  public static int objects[][] = new int[10][6];
  public static int objCount = 0;
  byte kind;
  int objIndex;
  int objTotal;
  int objType;
  int tmp;
  int tmpX;
  int accX;
  int yPos;
  int xAcc;
  int yLine;
  int slopeL;
  int slopeR;
  int slopeB;
  int tmpC;
  int tmpD;

  public TileView(int width,int height,int cols,int rows,int tile_x,int tile_y, int sprites, int paksize, int bptp) {
    // The tables are cleared first. An exception while creating the TileLayer is caught and leaves
    // renderer as it was.
    reset();
    try {
        mapWidth = width;
        mapHeight = height;
        viewCols = cols;
        viewRows = rows;
        tileW = tile_x;
        tileH = tile_y;
        renderer = new TileLayer(viewCols, viewRows, tile_x,tile_y);
    }
    catch (Exception e) {
    }
  }

  private boolean moveCamera(int newX,int newY) {
      // Multiplying by 2048 and shifting right by 16 divides by 32 with flooring, e.g. scroll 100
      // gives 204800>>16 = 3. The return value tells paint whether the visible window changed.
      newX = (newX*2048)>>16;
      newY = (newY*2048)>>16;
      if (newX != camX | newY != camY) {
          camX = newX;
          camY = newY;
          return true;
      }
      else
          return false;
  }

  /**
   * Copies the viewCols by viewRows window starting at tile (camX, camY) into the renderer. A
   * camera outside the map blanks every cell to tile 0, and cells past the edge of the tiles array
   * also get 0.
   */
  public final void refreshTiles() {
      // Refresh all the tiles
      if (camX<0 | camY<0 |  camX>=mapWidth | camY>=mapHeight) {
          for (int x=0;x<viewCols;x++)
              for (int y=0;y<viewRows;y++)
                  renderer.setTile(x,y,0);
      }
      else {
          for (int x=0;x<viewCols;x++)
              for (int y=0;y<viewRows;y++) {
                  if (camX+x>=GameState.tiles.length || camY+y>=GameState.tiles[camX+x].length) {
                      renderer.setTile(x,y,0);
                      continue;
                  }
                  renderer.setTile(x,y,GameState.tiles[camX+x][camY+y]);
				  // Solid tiles that come into view are recorded in GameState.visited, one flag
				  // per map cell.
				  if (solid[GameState.tiles[camX+x][camY+y]])
			          GameState.visited[camX+x][camY+y] = true;
			  }
      }
  }
  public final void paint(Graphics g, int scrollX, int scrollY, boolean skyEnabled)
  {
	  // The layer is rebuilt only when the tile camera changes. Between changes only the sub-tile
	  // offset moves, e.g. scrollX 100 with tileW 16 gives offX -4.
	  if (moveCamera(scrollX,scrollY) ) 
		  refreshTiles();
    // Scroll viewport
    offX = -(Math.abs(scrollX)%tileW);
    offY = -(Math.abs(scrollY)%tileH);

	g.setClip(0, 0, 176, 208);	
	
	// draw background image
	bgX = ((scrollX >> 3) & 63);	
	// The background scrolls at one eighth of map speed. bgX wraps every 64 pixels and bgY is
	// shifted by 80, so scrollY 320 gives bgY -40 and the image top lands at y 40.
	bgY = (scrollY >> 3) - 80;

	// Four copies 64 pixels apart, shifted left by up to 63, always span the 176-pixel width.
	// Anchor 20 is Graphics.TOP|LEFT.
	for (int i = 0; i < 4; ++i) {		// repaint for each 64 pixels
		g.drawImage(GameState.backgroundImage, (i << 6) - bgX, -bgY, 20);
	}
		
	// fill remaining space below background image
	if (-bgY + GameState.backgroundImage.getHeight() < 208) {		
		g.setColor(0x000000);	// black
		// Blacks out the strip between the image bottom and the 208-pixel screen bottom.
		g.fillRect(0, -bgY + GameState.backgroundImage.getHeight(), 176, 208-(-bgY + GameState.backgroundImage.getHeight()));
	}

	if (bgY < 0) {	// paint sky/horizon bg color in top part when background
		g.setColor(GameState.bgColor);
		g.fillRect(0, 0, 176, -bgY);
	}

	// define clip region for the tile layer
	g.setClip(0, 0, 176, 208);

    // The tile layer is drawn last, over the background.
    renderer.setOrigin(offX,offY);	
	renderer.paint(g);	
  }


   //
   //  The following are the slot and attribute
   //  tables used by the level loader
   //

	public final void setSlot( int index, int sprite, int bblock ) {        
		slots[index][0] = sprite;
		slots[index][1] = bblock;
	}


	public final void setAttr(int index,int attr) {
	  attrs[index] = attr;
	}

	public final void clearAttrs() {
		// idx is a shared field used here as the loop counter.
		for (idx=0;idx<128;idx++)
			attrs[idx] = 0;
	}

	public final void clearSlots() {
			for (idx=0;idx<16;idx++) {
				slots[idx][0] = 0;
				slots[idx][1] = 0;
			}
	}

  public final void reset() {
    clearAttrs();
    clearSlots();
  }

  
  /**
   * Scans row by row, left to right. Each replacement stays in its neighbour class: 20 becomes 19
   * or 21, 11 becomes 10 or 12, and 5 becomes a value from 1 to 9. Cells later in the scan
   * therefore still see it as the same kind.
   */
  final void fixupTiles()
  {
	for (row=0;row<GameState.levelHeight;row++)
	  for (col=0;col<GameState.levelWidth;col++)
	  {
		// For 11, a neighbour that is 0 or above 12 counts as open. An open left side gives 10;
		// otherwise an open right side gives 12.
		if (GameState.tiles[col][row] == 20)
		{
			// A run of 20s gets 19 at its left end and 21 at its right end. A lone 20 becomes 19
			// because the left test runs first.
			if (GameState.tiles[col-1][row] != 20 && GameState.tiles[col-1][row] != 19)
				GameState.tiles[col][row] = 19;
			else if (GameState.tiles[col+1][row] != 20)
				GameState.tiles[col][row] = 21;
		}
		else if (GameState.tiles[col][row] == 11)
			if (GameState.tiles[col-1][row] == 0 || GameState.tiles[col-1][row] > 12)
				GameState.tiles[col][row] = 10;
			else if (GameState.tiles[col+1][row] == 0 || GameState.tiles[col+1][row] > 12)
				GameState.tiles[col][row] = 12;
			else
				;
		else if (GameState.tiles[col][row] == 5)
		{
			// For 5, a neighbour counts as filled when it is 1 to 9. With above and below filled,
			// the result is 4 if the left is open, 6 if only the right is open, otherwise it stays
			// 5. With only above filled, it is 7 (left open), 9 (only right open) or 8 (neither
			// open). With above open, it is 1, 3 or 2 under the same tests.
			if (GameState.tiles[col][row-1] != 0 && GameState.tiles[col][row-1] <= 9)
			{
				if (GameState.tiles[col][row+1] != 0 && GameState.tiles[col][row+1] <= 9)
				{
					if (GameState.tiles[col-1][row] != 0 && GameState.tiles[col-1][row] <= 9)
					{
						if (GameState.tiles[col+1][row] == 0 || GameState.tiles[col+1][row] > 9)
							GameState.tiles[col][row] = 6;
					}
					else
						GameState.tiles[col][row] = 4;
				}
				else if (GameState.tiles[col-1][row] != 0 && GameState.tiles[col-1][row] <= 9)
				{
					if (GameState.tiles[col+1][row] != 0 && GameState.tiles[col+1][row] <= 9)
						GameState.tiles[col][row] = 8;
					else
						GameState.tiles[col][row] = 9;
				}
				else
					GameState.tiles[col][row] = 7;
			}
			else if (GameState.tiles[col-1][row] != 0 && GameState.tiles[col-1][row] <= 9)
			{
				if (GameState.tiles[col+1][row] != 0 && GameState.tiles[col+1][row] <= 9)
					GameState.tiles[col][row] = 2;
				else
					GameState.tiles[col][row] = 3;
			}
			else
				GameState.tiles[col][row] = 1;
		}
		// END else-if
	  }
  }

    
  /**
   * Reads a count byte, then count minus one records, then three ints for the first entity. An
   * eleventh record or a short or absent stream raises an exception, which returns false with
   * objCount holding the records stored so far.
   */
  public final boolean loadObjects(String file) {
	try {
		objCount = 0;
		
	    DataInputStream dis = 
			new DataInputStream(getClass().getResourceAsStream(file));
			
		int count = dis.readByte();
		
		for(int i = 1; i < count; i++) {
		
			kind = dis.readByte();
			objects[objCount][0] = dis.readShort();
			objects[objCount][1] = dis.readShort();
			objects[objCount][2] = dis.readShort();
			objects[objCount][3] = dis.readShort();
			byte tag = dis.readByte();
			// only tag 13 carries an extra value
			switch (tag) {
			case 13:
				// Other tags leave columns 4 and 5 with whatever the row held before.
				objects[objCount][4] = tag;
				objects[objCount][5] = dis.readInt(); 
				break;
			}
            
            objCount++;
	    }
        
        GameState.enemies[0].spawn(0, dis.readInt(), dis.readInt(), dis.readInt(), null);	
		GameState.spawnX = GameState.enemies[0].posX;
		// The spawn point sits 416 (52*8) above the first entity's y.
		GameState.spawnY = GameState.enemies[0].posY - 52*8;				

	    return true;
	}
	catch (Exception e) {
	    return false;
	}
   }
   
   /**
    * Clears the map, then reads a short command count. Each command is a type byte plus its
    * parameter bytes: six for types 1 to 3, eight for type 4, three for type 5, and none for any
    * other type, which still counts. Any exception ends the load silently, keeping whatever was
    * already drawn.
    */
   public final void loadLevel(String file) {
    try {
		
        DataInputStream dis = 
			new DataInputStream(getClass().getResourceAsStream(file));
		
		objIndex = -1;
        for (int i=0;i<GameState.levelWidth;i++)
            for (int j=0;j<GameState.levelHeight;j++)
                GameState.tiles[i][j] = 0;
		objTotal = dis.readShort();
		
		objIndex = 0;
		
		while (objIndex<objTotal) {
			objType = dis.readByte();

			switch(objType) {
			case 1:
			case 2: {
					// Arguments are evaluated left to right, so bytes are consumed in parameter
					// order. Math.abs of the promoted byte gives 0 to 128, so -5 reads as 5.
					applyCommand( objType, 
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()), 
							0, 
							0, 
							(int) Math.abs(dis.readByte()), 
							(int) Math.abs(dis.readByte()), 
							(int) Math.abs(dis.readByte()),
							0, 
							(int) Math.abs(dis.readByte()) );
						};break;

			case 3: {
					applyCommand( objType, 
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()), 
							0, 
							0,
							0, 
							(int) Math.abs(dis.readByte()), 
							(int) Math.abs(dis.readByte()), 
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()));
						};break;
			case 4: {
					applyCommand( objType, 
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()), 
							(int) Math.abs(dis.readByte()), 
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()), 
							0, 
							(int) Math.abs(dis.readByte())  );
						};break;
			case 5: {
					applyCommand( objType, 
							(int) Math.abs(dis.readByte()),
							(int) Math.abs(dis.readByte()), 
							0, 
							0,
							0, 
							0, 
							(int) Math.abs(dis.readByte()), 
							0, 
							0  );
						};break;
			}	
			
			objIndex++;
		}

        // The slot and attribute tables get fixed values after drawing. fixupTiles runs last so it
        // sees the whole map.
        reset();

        setSlot(1,1,0);
        setSlot(2,-1,32);

        setAttr(1,1);
        setAttr(3,2);
        fixupTiles();
		
        return;
    }
    catch (Exception e) {
 	   return;
    }
  }


  //  Set an individual tile

  private void setTile(int x,int y,int tile){
    // There is no bounds check, so an out-of-range coordinate throws and ends the command loop in
    // loadLevel.
    GameState.tiles[x][y] = (short) tile;
  }

  //  Fill an area with the pattern
  private void fillBox(int x1,int y1,int x2,int y2,int insidePattern,int borderPattern)  {
    // Ignore boxes with inverted corners
    if (x1>x2 || y1>y2)
      return;

    int line;
    // Each row from y1 to y2 inclusive gets a checkered span, e.g. corners (2,3) and (5,4) fill
    // eight cells.
    for (line=y1;line<y2+1;line++)
      fillSpan(x1,x2,line,insidePattern,borderPattern);
  }

  //  Draw a vertical column of tiles
  private void setColumnTiles(int col,int y1,int y2,int bottomPattern,int middlePattern,int topPattern) {

    // Perform corner arrangement
    if (y1>y2) {
      tmp = y1;
      y1 = y2;
      y2 = tmp;
    }
    // Column 0, columns from 256 up, and any row range leaving the map are rejected whole rather
    // than clipped.
    if (y1<0 | y2>=GameState.levelHeight | y2<0 | y1>=GameState.levelHeight | col<=0 | col>=256)
      return;
    // Draw line
    for (int i=y1;i<=y2;i++)
        GameState.tiles[col][i] = (short) middlePattern;
    // Draw top and bottom
    GameState.tiles[col][y2] = (short) bottomPattern;
    // The top is written after the bottom, so a one-cell column gets topPattern.
    GameState.tiles[col][y1] = (short) topPattern;
  }

  //  Fill the span
  private void fillSpan(int x1,int x2,int id,int insidePattern,int borderPattern) {
      // Perform corner arrangement
      if (x1>x2) {
          tmpX = x1;
          x1 = x2;
          x2 = tmpX;
      }
      // Spans clip to columns 0..255 inclusive.
      if (id<0 | id>=GameState.levelHeight | x1>=256 | x2<=0) return;
      // An x2 of 0 also drops the span, so a span ending at column 0 draws nothing; -3..300 draws
      // 0..255.
      if (x1<0) x1 = 0;
      if (x2>255) x2 = 255;
      // Fill span
      for (int i=x1;i<=x2;i++) {
          // borderPattern goes where column plus row is odd and insidePattern where it is even,
          // giving a checkerboard. With both patterns equal, the span is solid.
          boolean evenY = id%2==0;
          boolean evenX = i%2==0;
          if (!evenY) {
              if (evenX) {
                  GameState.tiles[i][id] = (short) borderPattern;
              }
              else {
                  GameState.tiles[i][id] = (short) insidePattern;
              }
          }
          else {
              if (!evenX) {
                  GameState.tiles[i][id] = (short) borderPattern;
              }
              else {
                  GameState.tiles[i][id] = (short) insidePattern;
              }
          }
      }
  }


  //  Draw a circle
  private void drawCircle(int cx,int cy,int r,int insidePattern,int outsidePattern) {

    int x = 0;
    int y = r;
    // d starts near 5/4 minus r in integer form. For r = 3 it is -7>>2 = -2. Then x=1 gives d=1
    // and offsets (1,3), and x=2 moves y to 2; the loop stops after (2,2).
    int d =(int)((5 - (r<<2))>>2);
    drawOctants(cx,cy,x,y,insidePattern,outsidePattern);

    while (x<y) {
       x++;
       if (d<0)
         d+=2*x+1;
       else {
         y--;
         d+=3*(x-y)+1;
       }
       drawOctants(cx,cy,x,y,insidePattern,outsidePattern);
    }
  }

  //  Draw the octants
   final void drawOctants(int x,int y,int dx,int dy,int insidePattern,int outsidePattern) {
    // Fills the disc with horizontal spans mirrored about the centre. When dx exceeds dy, nothing
    // is drawn.
    if (dx==0)
      fillSpan(x+dy,x-dy,y,insidePattern,outsidePattern);
    else if (dx==dy) {
      fillSpan(x+dx,x-dx,y+dy,insidePattern,outsidePattern);
      fillSpan(x+dx,x-dx,y-dy,insidePattern,outsidePattern);
    }
    else if (dx<dy) {
      fillSpan(x+dx,x-dx,y+dy,insidePattern,outsidePattern);
      fillSpan(x+dx,x-dx,y-dy,insidePattern,outsidePattern);
      fillSpan(x+dy,x-dy,y+dx,insidePattern,outsidePattern);
      fillSpan(x+dy,x-dy,y-dx,insidePattern,outsidePattern);
    }
  }


  //  Fill the triangle
  private void fillTriangle(int x1,int y1,int x2,int y2,int x3,int y3,int insidePattern,int outsidePattern) {
    // Y-sort the points
    if (y1>y2 || y2>y3) {
      // Two compare-and-swap passes over the pairs leave y1 <= y2 <= y3 for any input order.
      if (y1>y2) {
        tmpC = x1;
        tmpD = y1;
        x1 = x2;
        y1 = y2;
        x2 = tmpC;
        y2 = tmpD;
      }
      if (y2>y3) {
        tmpC = x3;
        tmpD = y3;
        x3 = x2;
        y3 = y2;
        x2 = tmpC;
        y2 = tmpD;
      }
      if (y1>y2) {
        tmpC = x1;
        tmpD = y1;
        x1 = x2;
        y1 = y2;
        x2 = tmpC;
        y2 = tmpD;
      }
      if (y2>y3) {
        tmpC = x3;
        tmpD = y3;
        x3 = x2;
        y3 = y2;
        x2 = tmpC;
        y2 = tmpD;
      }
    }
    // Calculate slopes (16-bit fixed-point)
    if (y2-y1>0)
      slopeL = ((x2-x1)<<16)/(y2-y1);
    else
      slopeL = 0;
    if (y3-y1>0)
      slopeR = ((x3-x1)<<16)/(y3-y1);
    else
      slopeR = 0;
    if (y3-y2>0)
      slopeB = ((x3-x2)<<16)/(y3-y2);
    else
      slopeB = 0;

    // accX and xAcc are the two edge x positions in 16.16 fixed point. For an edge from (0,0) to
    // (4,4), the slope is 65536, one column per row; a flat edge gets slope 0.
    xAcc = x1<<16;
    yLine = y1;
    accX = x1<<16;
    yPos = y1;


    // Fill from top half
    if (slopeL>slopeR) {
      // slopeL above slopeR means the middle vertex lies right of the long edge. In that case accX
      // follows the long edge and xAcc the short ones, though fillSpan accepts either order.
      for (;yPos<=y2;yPos++,yLine++) {
        fillSpan(accX>>16,xAcc>>16,yLine,insidePattern,outsidePattern);
        accX+=slopeR;
        xAcc+=slopeL;
      }
      // Bottom half
      xAcc=x2<<16;
      yLine = y2;
      for (;yPos<=y3;yPos++,yLine++) {
        fillSpan(accX>>16,xAcc>>16,yLine,insidePattern,outsidePattern);
        accX+=slopeR;
        xAcc+=slopeB;
      }
    }
    else {
      for (;yPos<=y2;yPos++,yLine++) {
        fillSpan(accX>>16,xAcc>>16,yLine,insidePattern,outsidePattern);
        accX+=slopeL;
        xAcc+=slopeR;
      }
      // Bottom half
      accX=x2<<16;
      // In this branch accX restarts at the middle vertex on slopeB, and xAcc keeps following the
      // long edge.
      yPos = y2;
      yLine = y2;
      while (yPos<=y3) {
        fillSpan(accX>>16,xAcc>>16,yLine,insidePattern,outsidePattern);
        yPos++;
        yLine++;
        accX+=slopeB;
        xAcc+=slopeR;
      }
    }
  }

  private void applyCommand(int cmd,int x1,int y1,int x2,int y2,int x3,int y3,int pattern1,int pattern2,int pattern3) {
    // Command 1 is a box, 2 a disc, 3 a column, 4 a triangle and 5 a single tile; other values do
    // nothing.
    switch(cmd) {
      case 1:
        fillBox(x1,y1,x3,y3,pattern1,pattern3);
        break;
      case 2: {
          // Circle if either vertical or horizontal
          if (x1==x3) {
            // A disc is drawn only when the second point shares the centre's column or row, with
            // the distance between them as the radius. Other point pairs draw nothing.
            if (y3<y1)
              drawCircle(x1,y1,y1-y3,pattern1,pattern3);
            else
              drawCircle(x1,y1,y3-y1,pattern1,pattern3);
          }
          else if (y1==y3) {
            if (x1<x3)
              drawCircle(x1,y1,x3-x1,pattern1,pattern3);
            else
              drawCircle(x1,y1,x1-x3,pattern1,pattern3);
          }
        } break;
     case 3:
        setColumnTiles(x1,y1,y3,pattern1,pattern2,pattern3);
        break;
     case 4:
        // The triangle uses pattern1 inside and pattern3 as the border, like boxes and discs.
        fillTriangle(x1,y1,x2,y2,x3,y3,pattern1,pattern3);
        break;
     case 5:
        setTile(x1,y1,pattern1);
        break;
     }
   }	
}
