package com.melnobex.Turrican;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileLayer {


    public int mapColumns;
    public int mapRows;
    public int viewColumns;
    public int viewRows;
    public int tileWidth;
    public int tileHeight;
    public boolean[] solidTiles = { false,
            true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true,false,false,false
            ,false,false,false,false,false };
    /**
     * Start outside any real tile position so the first render always sees a change and copies
     * tiles.
     */
    private int scrollX = 555;
    private int scrollY = 555;
    private int offsetX;
    private int offsetY;
    int curX, curY;
    public static int[][] spriteTable = new int[10][6];
    public static int spriteCount = 0;
    byte spriteType;
    int entryIndex, entryCount, entryType,swapTemp,copyColumns,
            copyRows,
            copyTileWidth,
            copyTileHeight,
            clipDx, clipDy, clipX, clipY;
    int[][] tileGrid;
    int column, row, screenX, screenY, tileValue, frameIndex;

    /**
     * Creates a new layer with the given map size, view size and tile size.
     */
    public TileLayer(int mapWidth, int mapHeight, int visibleColumns, int visibleRows, int tileWidth, int tileHeight,int tileImageWidth, int columnCount, int tileCount) {
        try {

            mapColumns = mapWidth;
            mapRows = mapHeight;
            viewColumns = visibleColumns;
            viewRows = visibleRows;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;

            copyColumns = viewColumns;
            copyRows = viewRows;
            copyTileWidth = this.tileWidth;
            copyTileHeight = this.tileHeight;
            tileGrid = new int[copyColumns][copyRows];

        } catch (Exception e) {
        }
    }

    /**
     * Sets the scrolling of the layer.
     *
     * @return whether the scrolled tile position changed
     */
    private boolean updateScroll(int x, int y) {
        // Multiplying by 2731 and shifting right 16 divides by 24 (2731/65536 is about 1/24), so
        // 48 gives 2 and 47 gives 1; negative positions round toward minus infinity.
        int tempX = (x * 2731) >> 16;
        int tempY = (y * 2731) >> 16;

        // Non-short-circuit OR evaluates both sides; the result is the same as with ||.
        if ((tempX != scrollX) | (tempY != scrollY)) {
            scrollX = tempX;
            scrollY = tempY;
            return true;
        }

        return false;
    }

    /**
     * Copies the visible tiles after scrolling a layer.
     *
     * @see #updateScroll
     */
    public final void copyVisibleTiles() {


        // A view starting outside the map is blanked. Near the right or bottom edge, cells that
        // fall past the map are blanked.
        if ((scrollX < 0) | (scrollY < 0) | (scrollX >= mapColumns)
                | (scrollY >= mapRows)) {
            // Part of the view is outsize of the layer, so just fill it with
            // transparent tiles

            for (int ix = 0; ix < viewColumns; ++ix) {
                for (int iy = 0; iy < viewRows; ++iy) {
                    tileGrid[ix][iy] = 0;
                }
            }

            return;
        }


        for (int ix = 0; ix < viewColumns; ++ix) {
            for (int iy = 0; iy < viewRows; ++iy) {
                if (scrollX + ix >= Game.tiles.length || scrollY + iy >= Game.tiles[scrollX + ix].length) {
                    tileGrid[ix][iy] = 0;
                    continue;
                }

                tileGrid[ix][iy] = Game.tiles[scrollX + ix][scrollY + iy];
                // Tile values index solidTiles, so any tile above 24 would throw; solid tiles set
                // their map flag, which is never cleared here.
                if (solidTiles[ Game.tiles[scrollX + ix][scrollY + iy]]) {
                    Game.tileFlags[scrollX + ix][scrollY + iy]=true;
                }
            }
        }
    }

    /**
     * Renders the layer into a given graphics canvas at the given scroll position.
     *
     * @param g graphics context to use for rendering
     */
    public final void renderView(Graphics g, int x, int y, boolean isScrolling) {
        boolean changed = updateScroll(x, y);
        if (changed) {
            copyVisibleTiles();
        }
        // Uses the absolute value, so for negative positions the sub-tile offset is mirrored
        // rather than continuing the scroll direction.
        offsetX = -(Math.abs(x) % tileWidth);
        offsetY = -(Math.abs(y) % tileHeight);
        // Clears a fixed 128 by 128 area regardless of view size.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x0);
        g.fillRect(0, 0, 128, 128);

        drawTiles(g, offsetX, offsetY);
    }

    /**
     * Replaces tiles 5 and 8 with shaped variants depending on their neighbours.
     */
    final void classifyTiles() {

        // The first and last rows and columns are not examined, so every neighbour read stays
        // inside the map.
        curY = 1;
        while( curY < Game.mapHeight - 1 ) {
            curX = 1;
            while( curX < Game.mapWidth - 1 ) {
                
                if (curX == 5 && curY == 15) {
                    System.out.println(" >>  " + Game.tiles[curX-1][curY-1]+ " " + Game.tiles[curX][curY-1] + " " + Game.tiles[curX+1][curY-1]  + "  <<");
                    System.out.println(" >>  " + Game.tiles[curX-1][curY]+ " " + Game.tiles[curX][curY] + " " + Game.tiles[curX+1][curY]  + "  <<");
                    System.out.println(" >>  " + Game.tiles[curX-1][curY+1]+ " " + Game.tiles[curX][curY+1] + " " + Game.tiles[curX+1][curY+1]  + "  <<");

                }

                // Tile 8 becomes 7 when its left neighbour is empty or above 12, else 9 when the
                // right one is.
                if (Game.tiles[curX][curY] == 8) {
                    if (Game.tiles[curX - 1][curY] != 0 && Game.tiles[curX - 1][curY] <= 12) {
                        if (Game.tiles[curX + 1][curY] != 0 && Game.tiles[curX + 1][curY] <= 12) {

                        } else {
                            Game.tiles[curX][curY] = 9;
                        }
                    } else {
                        Game.tiles[curX][curY] = 7;
                    }
                }

                // Tile 5 is reshaped from which of its four neighbours hold values 1 to 9; a tile
                // changed here is not revisited, but later cells see the new value.
                if (Game.tiles[curX][curY] == 5) {

                    if (Game.tiles[curX][curY - 1] != 0 && Game.tiles[curX][curY - 1] <= 9) {
                        if (Game.tiles[curX][curY + 1] != 0 && Game.tiles[curX][curY + 1] <= 9) {

                            if (Game.tiles[curX - 1][curY] != 0 && Game.tiles[curX - 1][curY] <= 9) {
                                if (Game.tiles[curX + 1][curY] != 0 && Game.tiles[curX + 1][curY] <= 9) {

                                } else {
                                    Game.tiles[curX][curY] = 6;
                                }
                            } else {
                                Game.tiles[curX][curY] = 4;
                            }

                        } else {
                                if (Game.tiles[curX - 1][curY] != 0 && Game.tiles[curX - 1][curY] <= 9) {

                                    if (Game.tiles[curX + 1][curY] != 0 && Game.tiles[curX + 1][curY] <= 9) {

                                        Game.tiles[curX][curY] = 8;
                                    } else {

                                        Game.tiles[curX][curY] = 9;

                                    }
                                } else {
                                    Game.tiles[curX][curY] = 7;
                                }
                            }
                    } else {
                        if (Game.tiles[curX - 1][curY] != 0 && Game.tiles[curX - 1][curY] <= 9) {

                            if (Game.tiles[curX + 1][curY] != 0 && Game.tiles[curX + 1][curY] <= 9) {

                                Game.tiles[curX][curY] = 2;
                            } else {

                                Game.tiles[curX][curY] = 3;
                            }
                        } else {
                                Game.tiles[curX][curY] = 1;
                        }
                    }
                }
                curX++;
            }
            curY++;
        }
    }

    /**
     * Load sprite table from file
     * @param file
     * @return success
     */
    public final boolean loadSpriteTable(String file) {
        try {
            spriteCount = 0;
            InputStream is = getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(is);

            // The first byte is the entry count, but the loop starts at 1, so it reads one fewer
            // record than that count; more than 10 records overflow spriteTable.
            int spriteTableEntries = dis.readByte();


            for (int i = 1; i < spriteTableEntries; i++) {
                spriteType = dis.readByte();
                spriteTable[spriteCount][0] = dis.readShort();
                spriteTable[spriteCount][1] = dis.readShort();
                spriteTable[spriteCount][2] = dis.readShort();
                spriteTable[spriteCount][3] = dis.readShort();
                byte mySubType = dis.readByte();
                // Only subtype 13 carries an extra int; other subtypes leave columns 4 and 5
                // holding the previous load's values.
                switch (mySubType) {
                    case 13:
                        spriteTable[spriteCount][4] = mySubType;
                        spriteTable[spriteCount][5] = dis.readInt();
                        break;
                    default:
                }
                spriteCount++;
            }

            // After the records come three ints that spawn shot 0, and the camera starts 256 units
            // above it.
            Game.shots[0].spawn(0, dis.readInt(), dis.readInt(), dis.readInt(), null);
            Game.cameraX = Game.shots[0].x;
            Game.cameraY = Game.shots[0].y-256;

            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Load level
     * @param file
     */
    public final void loadLevel(String file) {
        try {
            InputStream is = null;
            is = getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(is);
            // Set before reading so that a failure before the count is read leaves -1.
            entryIndex = -1;
            // clear map
            for (int i = 0; i < Game.mapWidth; i++) {
                for (int j = 0; j < Game.mapHeight; j++) {
                    // The map is cleared before any entry, so a failed read leaves a partly built
                    // map and classification is skipped.
                    Game.tiles[i][j] = 0;
                }
            }

            entryCount = dis.readShort();
            entryIndex = 0;
            while (entryIndex < entryCount) {

                entryType = dis.readByte();
                switch (entryType) {
                    case 1:
                    case 2:
                        // Every byte is read even for types that applyEntry ignores, so the stream
                        // stays aligned with the next entry.
                        applyEntry(entryType, Math.abs(dis.readByte()),
                                Math.abs(dis.readByte()), 0, 0, Math.abs(dis.readByte()),
                                Math.abs(dis.readByte()), Math.abs(dis.readByte()), 0, Math.abs(dis.readByte()));
                        break;
                    case 3:
                        applyEntry(entryType, Math.abs(dis.readByte()), Math.abs(dis.readByte()), 0, 0,
                                0, Math.abs(dis.readByte()), Math.abs(dis.readByte()),
                                Math.abs(dis.readByte()), Math.abs(dis.readByte()));
                        break;
                    case 4:
                        applyEntry(entryType, Math.abs(dis.readByte()), Math.abs(dis.readByte()),
                                Math.abs(dis.readByte()), Math.abs(dis.readByte()), Math.abs(dis.readByte()),
                                Math.abs(dis.readByte()), Math.abs(dis.readByte()), 0, Math.abs(dis.readByte()));
                        break;
                    case 5:
                        applyEntry(entryType, Math.abs(dis.readByte()),
                                Math.abs(dis.readByte()), 0, 0, 0, 0,
                                Math.abs(dis.readByte()), 0, 0);
                        break;
                    default:
                        break;
                }
                entryIndex++;
            }



            // next, classify tiles ...
            classifyTiles();

        } catch (Exception ex) {
        }
    }

    /**
     * Sets a single map tile.
     * @param x
     * @param y
     * @param tile
     */
    private void setTile(int x, int y, int tile) {
        // Narrowed to short, so values above 32767 wrap.
        Game.tiles[x][y] = (short) (tile);
    }

    /**
     * Fills alternating tiles on the rows from startY to endY, each from startX to endX
     * @param startX first column to fill
     * @param startY first row to fill
     * @param endX last column to fill
     * @param endY last row to fill
     * @param type tile placed on the first position of the pattern
     * @param type_vertical tile alternating with type
     */
    private void fillTileRows(int startX, int startY, int endX, int endY, int type, int type_vertical) {

        // Reversed ranges draw nothing here, though fillAlternating itself would swap them.
        if (startX > endX || startY > endY) {
            return;
        }
        for (int i = startY; i < endY + 1; i++) {
            fillAlternating(startX, endX, i, type, type_vertical);
        }


    }

    /**
     * Fills alternating tiles on one row from startX to endX
     * @param startX first column to fill
     * @param endX last column to fill
     * @param y Row to fill
     * @param type tile placed on the first position of the pattern
     * @param vertical tile alternating with type
     */
    private void fillAlternating(int startX, int endX, int y, int type, int vertical) {

        if (startX > endX) {
            swapTemp = startX;
            startX = endX;
            endX = swapTemp;
        }
        // clip
        if (y < 0 || y >= Game.mapHeight) {
            return;
        }
        // The column limit is hardcoded at 256 rather than mapWidth, and endX can equal 256, so a
        // map narrower than 257 columns throws.
        if (startX >= 256 || endX <= 0) {
            return;
        }
        if (startX < 0) {
            startX = 0;
        }
        if (endX > 256) {
            endX = 256;
        }
        for (int i = startX; i <= endX; i++) {
            // x
            if ((y & 1) == 0) {
                if ((i & 1) == 0) {
                    Game.tiles[i][y] = (short) type;
                } else {
                    Game.tiles[i][y] = (short) vertical;
                }
            } else {
                if ((i & 1) == 0) {
                    Game.tiles[i][y] = (short) vertical;
                } else {
                    Game.tiles[i][y] = (short) type;
                }
            }
        }
    }

    /**
     * Apply map entry; only types 1 and 5 change the map
     */
    private void applyEntry(int type, int x1, int y1, int x2, int y2, int x3, int y3, int tileType, int ignore, int tileType2) {
        switch (type) {
            case 1:
                fillTileRows(x1, y1, x3, y3, tileType, tileType2);
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:

                break;
            case 5:
                // Falls through into default, which only breaks.
                setTile(x1, y1, tileType);
            default:
                break;
        }
    }

    /**
     * Draws the tiles.
     */
    public final void drawTiles(Graphics g, int x, int y) {
        screenY = y;
        row = 0;

        while (row < copyRows) {
            screenX = x;
            column = 0;

            while (column < copyColumns) {
                tileValue = tileGrid[column][row];

                // Zero means an empty tile and is skipped; positive values select frame value-1.
                if (tileValue > 0) {
                    frameIndex = tileValue - 1;
                    clipDx = 0;
                    clipDy = 0;
                    clipX = 0;
                    clipY = 0;

                    // Tiles are clipped against a 104-pixel limit; for screenX 110 and width 24
                    // the clip width is 24 + (104 - 110) = 18.
                    if (screenX > 104) {
                        clipDx = 104 - screenX;
                    } else if (screenX < 0) {
                        // Negative screenX shrinks the width by the overhang and starts the clip
                        // at 0, so only the visible part is drawn.
                        clipDx = screenX;
                        clipX = Math.abs(screenX);
                    }
                    if (screenY > 104) {
                        clipDy = 104 - screenY;
                    } else if (screenY < 0) {
                        clipDy = screenY;
                        clipY = Math.abs(screenY);
                    }

                    // Make a clipping
                    g.setClip(screenX + clipX, screenY + clipY, copyTileWidth + clipDx, copyTileHeight
                            + clipDy);
                    // The tile image is a horizontal strip; shifting it left by width times frame
                    // puts frame n under the clip.
                    g.drawImage(Game.tileImage, screenX - copyTileWidth *
                            frameIndex, screenY, Graphics.LEFT | Graphics.TOP);
                }

                screenX += copyTileWidth;
                column++;
            }

            screenY += copyTileHeight;
            row++;
        }
    }
}
