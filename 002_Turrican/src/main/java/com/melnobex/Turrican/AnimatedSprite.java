/*
 * Draws one cell of a sprite sheet with an anchor point, optional frame sequences and horizontal
 * flipping. load reads the image and resets playback. setSequence, setFrame and nextFrame pick the
 * current cell and store the negated pixel position of that cell in the sheet. paint clips to a
 * single cell's rectangle, draws the whole sheet shifted by that offset, then restores the
 * caller's clip. The public frames table is filled in by callers after construction; while it is
 * null, a frame index is used directly as the sheet cell.
 */
package com.melnobex.Turrican;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
    //---------------------------------------------------

    private Image image;

    private int rows, columns;
    private int frameWidth, frameHeight;

    private boolean flipped;

    /**
     * The outer index is the sequence and the inner entries are sheet cell numbers. setFrame reads
     * entry 0 of the current sequence as its fallback.
     */
    public int [][] frames;

    private int sequence;
    /**
     * frame is the position within the current sequence, frameValue is the sheet cell it maps to,
     * and drawOffsetX/Y hold the negated pixel position of that cell.
     */
    private int frame, frameValue, drawOffsetX, drawOffsetY;

    //---------------------------------------------------
    private int anchorX = 0, anchorY = 0;
    //---------------------------------------------------

    public AnimatedSprite( String sReference, int numColumns, int numRows, int frameWidth, int frameHeight, int anchorX, int anchorY )
    {
        load( sReference, numColumns, numRows, frameWidth, frameHeight );
        setAnchor( anchorX, anchorY );
    }


    public final void load( String sReference, int numColumns, int numRows, int frameWidth, int frameHeight )
    {
        try
        {
            image = Image.createImage( sReference );
        }
        catch ( final Exception ex )
        {
            // image stays null when it cannot be loaded
        }

        rows = numRows;
        columns = numColumns;

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // Loading resets playback to sequence 0, position 0, unflipped; the draw offsets are not
        // recomputed here.
        sequence = 0;
        frame = 0;
        frameValue = 0;

        flipped = false;
    }//load()


    public final void setAnchor( int anchorX, int anchorY )
    {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    } // setAnchor()


    public final void setFlipped( boolean flipState )
    {
        flipped = flipState;
    } // setFlipped()


    public final void setSequence( int sequenceIndex )
    {
        // Reselecting the current sequence returns early, so calling this every tick does not
        // restart the running animation.
        if ( sequenceIndex == sequence )
        {
            return;
        }
        else
        {
            sequence = sequenceIndex;
            frame = 0;
            setFrame( 0 );
        } // set sequence number and begin from 0
    } // setSequence()


    public final void setFrame( int sequenceIndex )
    {
        try
        {
            if ( frames == null )
            {
                frame = frameValue = sequenceIndex;
            } // without frame sequences the index is the image frame itself
            else
            {
                frameValue = frames[ sequence ][ sequenceIndex ];
                frame = sequenceIndex;
            }

            if ( rows > 1 )
            {
                // Example: with 4 columns of 16x16 cells, cell 6 sits in column 2, row 1, which
                // gives offsets -32 and -16.
                drawOffsetX = -( ( frameValue % columns ) * frameWidth );
                drawOffsetY = -( ( frameValue / columns ) * frameHeight );
            } // sprite sheet with several rows
            else
            {
                // A single-row sheet only needs the cell number times the cell width.
                drawOffsetX = -( frameValue * frameWidth );
                drawOffsetY = 0;
            }

        }
        catch ( Exception anyException )
        {
            // An out-of-range index throws an array bounds exception and ends up here, falling
            // back to position 0.
            if ( frames == null )
            {
                frameValue = frame = 0;
            }
            else
            {
                frame = 0;
                frameValue = frames[ sequence ][ 0 ];
            }
        }
    } // setFrame()


    public final void nextFrame()
    {
        if ( frames == null )
        {
            return;
        }

        // Example: in a 12-entry sequence, the step after position 11 raises frame to 12, which
        // wraps back to 0.
        if ( ++frame >= frames[ sequence ].length )
        {
            setFrame( 0 );  // restart the sequence
        }
        else
        {
            setFrame( frame );
        }
    } // nextFrame()

    int savedClipX;
    int savedClipY;
    int savedClipWidth;
    int savedClipHeight;

    int drawX;
    int drawY;
    int drawWidth, drawHeight;



    public final void paint( Graphics g, int x, int y )
    {
        // Skips drawing when the anchored cell lies wholly left of or above 0, or starts beyond
        // 128 on either axis.
        if ( ( ( x - anchorX ) > 128 ) || ( ( y - anchorY ) > 128 ) || ( ( x - anchorX + frameWidth ) < 0 )
		|| ( ( y - anchorY + frameHeight) < 0) )
        {
            return;
        } // skip drawing outside the visible area

        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();

        drawX = x - anchorX;
        drawY = y - anchorY;

        drawHeight = frameHeight;

        // Example: a left edge at 120 with a 24-pixel cell gives a drawWidth of 8.
        if ( ( ( x - anchorX ) + frameWidth ) > 128 )
        {
            drawWidth = 128 - ( x - anchorX );
        } // cut at the right screen border
        else
        {
            drawWidth = frameWidth;
        }

        // The vertical cut uses the caller's saved clip height, not 128.
        if ( drawY > ( savedClipHeight ) )
        {
            return;
        } // below the bottom border

        if ( ( drawY + drawHeight ) > savedClipHeight )
        {
            drawHeight = savedClipHeight - drawY;
        }

        // clipRect intersects with the current clip, so only the selected cell of the full sheet
        // drawn below shows through.
        g.clipRect( drawX, drawY, // x, y,
                drawWidth, drawHeight ); // width, height

        // Mirroring flips the whole sheet, so cell c moves to sheetWidth - (c+1)*frameWidth. The x
        // here puts that mirrored cell back at x - anchorX. Drawing goes through the shared
        // GameState.graphics rather than g, so that object must be set before a flipped sprite is
        // painted.
        if ( flipped )
        {
            GameState.graphics.drawImage( image, ( ( x - drawOffsetX ) + frameWidth - anchorX ) - image.getWidth(),
                    ( ( y + drawOffsetY ) - anchorY ), Graphics.TOP | Graphics.LEFT,
                    DirectGraphics.FLIP_HORIZONTAL );
        }
        else
        {
            g.drawImage( image, // Image src,
                    ( x + drawOffsetX ) - anchorX, ( y + drawOffsetY ) - anchorY, // int x_dest, int y_dest,
                    Graphics.TOP | Graphics.LEFT); // int anchor
        }

        // Restoring the clip keeps later drawing from being limited to this cell.
        g.setClip( savedClipX, savedClipY,
                savedClipWidth, savedClipHeight );
    } // paint()


}
