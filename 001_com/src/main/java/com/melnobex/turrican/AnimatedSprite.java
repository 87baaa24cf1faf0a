/*
 * Draws one frame of a sprite sheet. It places the whole sheet image so that the wanted frame
 * falls inside a clip rectangle one frame in size. setSequence and nextFrame step through an
 * optional table of frame numbers. setFrame turns a frame number into negative pixel offsets, and
 * paint culls against the screen, clips, draws and then restores the caller's clip.
 */
package com.melnobex.turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {

	private Sprite sprite;
	private int frameLayout;
	private int columns;
	int frameWidth;
	private int frameHeight;
	private boolean mirrored;
	/**
	 * Each row lists the frame numbers of one animation; while this is null, setFrame takes raw
	 * frame numbers and nextFrame does nothing.
	 */
	public int[][] sequences;
	private int currentSeq;
	private int frameIndex;
	private int frameNo;
	private int offsetX;
	private int offsetY;
	private int anchorX=0;
	private int anchorY=0;
	
	public AnimatedSprite(String file,int frames,int format,int frameW,int frameH,int refX,int refY)
	{
		load(file,frames,format,frameW,frameH);
		setAnchor(refX,refY);
	}

	public AnimatedSprite(String file,int frames,int format,int frameW,int frameH)
	{
		load(file,frames,format,frameW,frameH);
	}

	public final void load(String file,int frames,int format,int frameW,int frameH)
	{
		try
		{
			sprite = new Sprite(Image.createImage(file));
		} catch (Exception e) {}
		frameLayout = format;
		columns = frames;
		frameWidth = frameW;
		frameHeight = frameH;
		currentSeq = 0;
		frameIndex = 0;
		frameNo = 0;
		mirrored = false;
	}

	public final void setAnchor(int x,int y)
	{
		anchorX = x;
		anchorY = y;
	}

	public final void setMirrored(boolean m)
	{
		mirrored = m;
		if(mirrored) sprite.setTransform(sprite.TRANS_MIRROR);
		else sprite.setTransform(sprite.TRANS_NONE);
	}

	public final void setSequence(int seqNumber)
	{
		// Returning early lets callers set the same sequence every tick without restarting it.
		if(seqNumber==currentSeq) return;
		currentSeq = seqNumber;
		frameIndex = 0;
		setFrame(0);
	}

	public final void setFrame(int frame)
	{
		try
		{
			if(sequences==null)
			{
				frameNo = frame;
				frameIndex = frame;
			}
			else
			{
				frameNo = sequences[currentSeq][frame];
				frameIndex = frame;
			}
			// Layouts above 1 are a grid of columns frames per row, otherwise a single horizontal
			// strip; e.g. columns 4, 16x16 frames and frameNo 6 give offsetX -32 and offsetY -16.
			if(frameLayout>1)
			{
				offsetX = -((frameNo%columns)*frameWidth);
				offsetY = -((frameNo/columns)*frameHeight);
			} else
			{
				offsetX = -(frameNo*frameWidth);
				offsetY = 0;
			}
		} catch (Exception e) {
			// An index past the end of the sequence throws above and falls back to the sequence's
			// first entry.
			if(sequences==null) {frameIndex = 0; frameNo = 0;}
			else
			{
				frameIndex = 0;
				frameNo = sequences[currentSeq][0];
			}
		}
	}

	public final void nextFrame()
	{
		if(sequences==null) return;
		if(++frameIndex>=sequences[currentSeq].length) setFrame(0);
		else setFrame(frameIndex);
	}
	
	int clipX,clipY,clipWidth,clipHeight,drawX,drawY,visibleWidth,visibleHeight;

	public final void paint(Graphics g,int x,int y)
	{
		if((x-anchorX>GameState.screenWidth)||(y-anchorY>GameState.screenHeight)) return;
		if((x-anchorX+frameWidth<0)||(y-anchorY+frameHeight<0)) return;
		
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		
		drawX=x-anchorX;
		drawY=y-anchorY;
		visibleHeight=frameHeight;
		
		if(x-anchorX+frameWidth>GameState.screenWidth)
			visibleWidth=GameState.screenWidth-(x-anchorX);else
			visibleWidth=frameWidth;
			
		// Nothing is drawn below the current clip height, and a frame crossing it is cut to the
		// rows that remain.
		if(drawY<=clipHeight)
		{
			if(drawY+visibleHeight>clipHeight)
				visibleHeight=clipHeight-drawY;
			g.setClip(drawX,drawY,visibleWidth,visibleHeight);
			
			// Mirroring flips the sheet, so the offset is negated and shifted by frameWidth-1 to
			// put the flipped frame in the same clip box.
			if(mirrored) sprite.setRefPixelPosition(x-offsetX+(frameWidth-1)-anchorX,y+offsetY-anchorY);
			else sprite.setRefPixelPosition(x+offsetX-anchorX,y+offsetY-anchorY);
			sprite.paint(g);
			
			// Restoring the saved clip keeps later drawing by the caller unaffected.
			g.setClip(clipX,clipY,clipWidth,clipHeight);
		}
	}
}
