/*
 * Wraps one or more MIDP Sprite strips into a single positioned, animated object with a hit box
 * and timed frame stepping. A one-path instance keeps one strip whose frames are the image's
 * columns. A multi-path instance keeps one Sprite per sheet and maps a global frame number to a
 * sheet and a column, moving the newly active sheet to where the old one was. paint2 draws the
 * active Sprite clipped to the view, then steps the frame once frameDelay has passed. After
 * initStates, several users can share one instance: each takes a slot from allocateState, switches
 * to it with setMIMPFocus2 before moving or drawing, and hands it back with releaseMIMP2.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class AnimSprite
{
	/**
	 * View size that paint2 uses to skip and clip drawing; the height leaves room for
	 * GameData.hudHeight.
	 */
	public int viewWidth = 132;
	public int viewHeight = 176 - GameData.hudHeight;
	
   public boolean tiled;
   /**
    * Used only when tiled: sheetCount sheets of tilesPerRow columns each. currentTile is the
    * global frame number, sheet * tilesPerRow + column.
    */
   public int sheetCount,tilesPerRow,currentTile;
   private String sourcePath;
   /**
    * Both constructors set this to frameTotal * 182; setRotationFrame2 multiplies an angle by it
    * and shifts right by 16.
    */
   int rotationPeriod;
   /**
    * While true, advanceFrame does nothing and setTransform2 applies no transform.
    */
   boolean frozen = false;

   /**
    * Holds one Sprite per sheet when tiled and a single Sprite otherwise. frameIndex selects the
    * active one, which every drawing, moving and collision call uses.
    */
   public Sprite[] frames;
   public int frameIndex,sheetColumn;
   /**
    * Hit box relative to the active Sprite's top-left corner; both constructors set it to the full
    * frame.
    */
   public int hitX,hitY,hitWidth,hitHeight;

   /**
    * Values for setTransform2, which maps each one to a MIDP Sprite transform.
    */
   public static byte FLIP_NONE = 0;
   public static byte FLIP_H = 1;
   public static byte FLIP_V = 2;
   public static byte ROTATE_90 = 3;
   private int transformMode = FLIP_NONE;

   private int frameDelay;
   private long lastAdvanceTime;

   /**
    * playMode chooses forward stepping (advanceFrame) or backward stepping (prevFrame2) in paint2.
    */
   public static byte LOOP_CYCLE = 2;
   public static byte LOOP_PING = 3;
   private int playMode = LOOP_CYCLE;

   /**
    * loopMode values: LOOP_STOP halts on the last frame and sets finished, and LOOP_NONE stops
    * paint2 from stepping at all. Any other value lets the frames wrap.
    */
   public static byte LOOP_ONCE = 4;
   public static byte LOOP_HOLD = 5;
   public static byte LOOP_STOP = 6;

   public static byte LOOP_NONE = 7;
   public boolean finished = false;

   private int loopMode = LOOP_ONCE;

   /**
    * Frame size and reference pixel, which sits at the frame centre. When tiled, these fields and
    * image come from the last sheet loaded, so the code uses one frame size for every sheet.
    */
   public int frameWidth,frameHeight,refX,refY, frameTotal;
   public Image image;
   
   private boolean stopAtEnd = false, mirrored = false;

   /**
    * Each state slot is a row of 10 saved values: 0 x, 1 y, 2 transformMode, 3 frozen, 4 Sprite
    * frame, 5 time of last step, 6 finished, 7 loopMode, 8 frameIndex, 9 currentTile.
    */
   private long[][] stateTable;
   private int currentState;
   private boolean[] stateInUse;


   /**
    * Loads each path as a sheet of equal-width frames, one column per frame, and gives each sheet
    * its own Sprite with the reference pixel at the frame centre. If a sheet fails to load, the
    * error is printed, its slot in frames stays null and later sheets still load. frameTotal still
    * counts that sheet's columns, because the addition comes before the load.
    */
   public AnimSprite(String[] paths,int columns)
   {
      super();
      this.sourcePath = paths[0];
      this.tiled = true;
      this.sheetCount = paths.length;
      this.tilesPerRow = columns;
      this.currentTile = 0;
      this.frameTotal = 0;

      this.frames = new Sprite[paths.length];

      for ( byte sheet = 0; sheet < paths.length; ++sheet )
      {
         try
         {
            this.frameTotal += columns;
            this.image = Image.createImage(paths[sheet]);
            this.frameWidth = this.image.getWidth() / columns;
            this.refX = this.frameWidth >> 1;
            this.frameHeight = this.image.getHeight();
            this.refY = this.frameHeight >> 1;
            this.frameIndex = sheet;
            this.frames[this.frameIndex] = new Sprite(this.image,this.frameWidth,this.frameHeight);
            this.frames[this.frameIndex].defineReferencePixel(this.refX,this.refY);


            int[] sequence = new int[this.frameTotal];

            for ( int i = 0; i < columns; ++i )
            {
               sequence[i] = i;
            }

            this.setFrameSequence2(sequence);
            this.setBounds(0,0,this.frameWidth,this.frameHeight);
         }
         catch (Exception e)
         {
            System.out.println("Failed to load " + paths[sheet]);
            e.printStackTrace();
         }
      }

      // frameIndex still points at the last sheet here, so setFrame2(0) moves sheet 0 to that
      // sheet's position and makes sheet 0 active.
      this.setFrame2(0);
      this.rotationPeriod = this.frameTotal * 182;
   }


   /**
    * Loads a single strip of frameCount equal-width columns. If the image fails to load, or
    * frameCount is 0, the exception is caught and printed before frames is created, so later calls
    * that touch frames throw NullPointerException.
    */
   public AnimSprite(String path,int frameCount)
   {
      super();
      this.sourcePath = path;
      this.tiled = false;

      try
      {

         this.frameTotal = frameCount;
         this.image = Image.createImage(path);
         this.frameWidth = this.image.getWidth() / this.frameTotal;
         this.refX = this.frameWidth >> 1;
         this.frameHeight = this.image.getHeight();
         this.refY = this.frameHeight >> 1;
         this.rotationPeriod = this.frameTotal * 182;
         this.frameIndex = 0;
         this.frames = new Sprite[1];
         this.frames[this.frameIndex] = new Sprite(this.image,this.frameWidth,this.frameHeight);
         this.frames[this.frameIndex].defineReferencePixel(this.refX,this.refY);
         // setFrameSequence below returns the Sprite to the first entry of the new sequence
         // anyway.
         this.setFrame2(0);
         int[] sequence = new int[this.frameTotal];

         for ( int i = 0; i < this.frameTotal; ++i )
         {
            sequence[i] = i;
         }

         this.setFrameSequence2(sequence);
         this.setBounds(0,0,this.frameWidth,this.frameHeight);
      }
      catch (Exception e)
      {
         System.out.println("Failed to load " + path);
         e.printStackTrace();
      }

   }

   /**
    * Picks the frame as angle * rotationPeriod >> 16, shows it untransformed and freezes
    * animation. For example, with frameTotal 8 the period is 1456, so angle 180 gives 262080 >> 16
    * = 3. If the frame is out of range, the Sprite throws; the catch shows frame 0 and leaves
    * frozen unchanged.
    */
   public void setRotationFrame2(int angle)
   {
      try
      {
         this.setFrame2(angle * this.rotationPeriod >> 16);
         this.setTransform2(FLIP_NONE);
         this.frozen = true;
      }
      catch ( Exception e )
      {
         System.out.println("setRotationFrame(" + angle + ") failed: divided by " + this.rotationPeriod);
         this.setFrame2(0);
      }
   }

   /**
    * When tiled, frame is a global number split into sheet frame / tilesPerRow and column frame %
    * tilesPerRow. With 4 per row, frame 6 selects sheet 1, column 2, and the current transform is
    * reapplied to that sheet. Otherwise frame is an index into the single Sprite's frame sequence.
    */
   public void setFrame2(int frame)
   {
      if (this.tiled)
      {
         this.sheetColumn = frame % this.tilesPerRow;
         // The sheet shown next takes the place and transform of the one shown before.
         this.frames[frame / this.tilesPerRow].setRefPixelPosition(this.frames[this.frameIndex].getRefPixelX(),this.frames[this.frameIndex].getRefPixelY());
         // frameIndex must change before setTransform2 runs, because setTransform2 acts on
         // frames[frameIndex].
         this.frameIndex = frame / this.tilesPerRow;
         this.setTransform2(this.transformMode);
         this.frames[this.frameIndex].setFrame(this.sheetColumn);
         this.currentTile = frame;
      }
      else
      {
         this.frames[this.frameIndex].setFrame(frame);
      }

   }

   public void setFrameSequence2(int[] sequence)
   {
      this.frames[this.frameIndex].setFrameSequence(sequence);
   }

   /**
    * Returns to the first frame and clears finished, so a LOOP_STOP animation can play again.
    */
   public void reset()
   {
      this.setFrame2(0);
      this.finished = false;
   }

   /**
    * Steps one frame. Only paint2 calls it, once the delay has passed.
    */
   private void advanceFrame()
   {
      if (this.frozen) return;

      if (this.tiled)
      {
         ++this.currentTile;
         // Wraps after the last tile, frameTotal-1; the LOOP_STOP branch parks there instead and
         // sets finished.
         if (this.currentTile >= this.frameTotal)
         {
            this.currentTile = 0;
            if (this.loopMode == LOOP_STOP)
            {
               finished = true;
               this.currentTile = this.frameTotal-1;
            }
         }
        
         this.setFrame2(this.currentTile);
      }
      else
      {
         // For LOOP_STOP, compares the sequence index with the last index and sets finished there
         // instead of calling nextFrame, which would wrap to 0.
         if (this.loopMode == LOOP_STOP)
         {
            if (this.frames[frameIndex].getFrame() >= this.frames[frameIndex].getFrameSequenceLength()-1)
            {
               finished = true;
            }
            else
            {
               this.frames[frameIndex].nextFrame();
            }
         }
         else
         {
            this.frames[this.frameIndex].nextFrame();
         }
      }

   }

   private void prevFrame2()
   {
      this.frames[this.frameIndex].prevFrame();
   }

   public void setBounds(int x,int y,int width,int height)
   {
      this.hitX = x;
      this.hitY = y;
      this.hitWidth = width;
      this.hitHeight = height;
   }

   /**
    * Turns width and height into right and bottom edges for overlapsRect, in the same coordinates
    * as the Sprite's position.
    */
   public boolean collidesRect(int x,int y,int width,int height)
   {
      return this.overlapsRect(x,y,x + width,y + height);
   }

   /**
    * Each flag starts true and is toggled once per satisfied edge test, so it ends true only when
    * both or neither test hold. Extents use hitWidth/hitHeight, not frameWidth/frameHeight.
    */
   public boolean overlapsRect(int left,int top,int right,int bottom)
   {
      boolean overlapX = true;
      boolean overlapY = true;
      if (((Layer)this.frames[this.frameIndex]).getX() + this.hitX + this.hitWidth > left)
      {
         overlapX = !overlapX;
      }

      if (((Layer)this.frames[this.frameIndex]).getX() + this.hitX < right)
      {
         overlapX = !overlapX;
      }

      if (((Layer)this.frames[this.frameIndex]).getY() + this.hitY + this.hitHeight > top)
      {
         overlapY = !overlapY;
      }

      if (((Layer)this.frames[this.frameIndex]).getY() + this.hitY < bottom)
      {
         overlapY = !overlapY;
      }

      return overlapX && overlapY;
   }

   /**
    * Tests the point against the full frame rectangle, edges included, rather than the hit box.
    */
   public boolean containsPoint(int px,int py,boolean unused)
   {
      boolean inside = false;
      if (px >= ((Layer)this.frames[this.frameIndex]).getX() && px <= ((Layer)this.frames[this.frameIndex]).getX() + this.frameWidth && py >= ((Layer)this.frames[this.frameIndex]).getY() && py <= ((Layer)this.frames[this.frameIndex]).getY() + this.frameHeight)
      {
         inside = true;
      }

      return inside;
   }

   /**
    * Places other's hit box at its active Sprite's position and tests it against this sprite's hit
    * box, so both sprites must be positioned in the same coordinate space.
    */
   public boolean collidesWith(AnimSprite other)
   {
      return this.collidesRect(other.hitX + ((Layer)other.frames[other.frameIndex]).getX(),other.hitY + ((Layer)other.frames[other.frameIndex]).getY(),other.hitWidth,other.hitHeight);
   }

   /**
    * Stores mode and applies the MIDP transform: FLIP_H gives TRANS_MIRROR (2), FLIP_V gives
    * TRANS_ROT180 (3) and ROTATE_90 gives TRANS_MIRROR_ROT180 (1). FLIP_NONE, or a frozen sprite,
    * gets TRANS_NONE. Any other value is stored but leaves the Sprite's transform as it was. MIDP
    * applies transforms about the reference pixel, so the frame centre stays put.
    */
   public void setTransform2(int mode)
   {
      this.transformMode = mode;
      if (this.transformMode != FLIP_NONE && !this.frozen)
      {
         if (this.transformMode == FLIP_H)
         {
            this.frames[this.frameIndex].setTransform(2);
         }
         else if (this.transformMode == FLIP_V)
         {
            this.frames[this.frameIndex].setTransform(3);
         }
         else if (this.transformMode == ROTATE_90)
         {
            this.frames[this.frameIndex].setTransform(1);
         }
      }
      else
      {
         this.frames[this.frameIndex].setTransform(0);
      }

   }

   /**
    * Minimum number of milliseconds between frame steps in paint2.
    */
   public void setDelay(int delay)
   {
      this.frameDelay = delay;
   }

   public void setLoopMode(byte mode)
   {
      this.loopMode = mode;
   }

   public void setRefPosition(int x,int y)
   {
      this.frames[this.frameIndex].setRefPixelPosition(x,y);
   }

   /**
    * Creates count zeroed slots, all free, and makes slot 0 current. Slot 0 is not marked in use,
    * so allocateState can hand it out, and the fields live before the first switch are saved into
    * it.
    */
   public void initStates(int count)
   {
      this.stateTable = new long[count][10];
      this.currentState = 0;

      for ( int i = 0; i < count; ++i )
      {
         for ( int j = 0; j < 10; ++j )
         {
            this.stateTable[i][j] = 0L;
         }
      }

      this.stateInUse = new boolean[count];
   }

   /**
    * Saves the live fields into the current slot. Then, if state is below the slot count, it loads
    * that slot and makes it current. Saving first is what preserves the outgoing user's position,
    * frame and flags. Without initStates, or with a negative state such as -1 from allocateState,
    * an exception is caught and the message printed; for a negative state the save has already
    * happened and nothing is loaded.
    */
   public void setMIMPFocus2(int state)
   {

      try
      {
         this.stateTable[this.currentState][0] = ((Layer)this.frames[this.frameIndex]).getX();
         this.stateTable[this.currentState][1] = ((Layer)this.frames[this.frameIndex]).getY();
         this.stateTable[this.currentState][2] = transformMode;
         if (this.frozen)
         {
            this.stateTable[this.currentState][3] = 1L;
         }
         else
         {
            this.stateTable[this.currentState][3] = 0L;
         }
         this.stateTable[this.currentState][4] = this.frames[this.frameIndex].getFrame();

         if (this.finished)
         {
            this.stateTable[this.currentState][6] = 1L;
         }
         else
         {
            this.stateTable[this.currentState][6] = 0L;
         }
         this.stateTable[this.currentState][7] = this.loopMode;
         this.stateTable[this.currentState][8] = this.frameIndex;
         this.stateTable[this.currentState][9] = this.currentTile;
         if (state < this.stateTable.length)
         {
            ((Layer)this.frames[this.frameIndex]).setPosition((int)this.stateTable[state][0],(int)this.stateTable[state][1]);
            this.transformMode = (int)this.stateTable[state][2];
            // A frozen slot is shown untransformed, and the setTransform2 call here also
            // overwrites transformMode with FLIP_NONE.
            if ((int)this.stateTable[state][3] == 1)
            {
               this.frozen = true;
               setTransform2(FLIP_NONE);
            }
            else
            {
            this.frozen = false;
            }
            if ((int)this.stateTable[state][6] == 1)
            {
               this.finished = true;
            }
            else
            {
               this.finished = false;
            }
            this.loopMode = (int)this.stateTable[state][7];
            this.frameIndex = (int)this.stateTable[state][8];
            this.currentTile = (int)this.stateTable[state][9];
            // Tiled slots are restored through the global tile number, which also picks the sheet;
            // other slots restore the saved sequence index.
            if (this.tiled)
            {
               this.setFrame2(this.currentTile);
            }
            else
            {
               this.setFrame2((int)this.stateTable[state][4]);
            }
            // A slot that is not frozen gets its saved transform reapplied to the Sprite that is
            // now active.
            if (!this.frozen)
            {
               this.setTransform2(this.transformMode);
            }
            this.currentState = state;
         }
      }
      catch ( Exception e )
      {
         System.out.println("setMIMPFocus() failure! > " + this.sourcePath);
      }

   }

   /**
    * Switches to the slot, rewinds it to frame 0 with finished cleared (unless it is frozen) and
    * marks it free. The rewound values reach the slot at the next setMIMPFocus2, which saves
    * before it switches.
    */
   public void releaseMIMP2(int state)
   {
      try
      {
         this.setMIMPFocus2(state);
         if (!frozen)
         {
            this.setFrame2(0);
            this.finished = false;
         }
         this.stateInUse[state] = false;
      }
      catch ( Exception e )
      {
         System.out.println("releaseMIMP() failure!");
      }

   }

   /**
    * Returns the lowest free slot and marks it in use, or returns -1 when every slot is taken or
    * initStates was never called.
    */
   public int allocateState()
   {
      if (this.stateInUse != null)
      {
         for ( int i = 0; i < this.stateInUse.length; ++i )
         {
            if (!this.stateInUse[i])
            {
               this.stateInUse[i] = true;
               return i;
            }
         }

         return -1;
      }
      else
      {
         return -1;
      }
   }
   
   int savedClipX,savedClipY,savedClipW,savedClipH;
   int drawWidth;

   /**
    * If the Sprite's top-left lies beyond viewWidth or viewHeight, the method returns before
    * drawing and before the timer step, so an off-view instance does not animate. Otherwise the
    * clip is narrowed to the part of the frame inside the view, the Sprite is painted and the
    * caller's clip is restored.
    */
   public void paint2(Graphics g)
   {
	   
	   savedClipX = g.getClipX();
       savedClipY = g.getClipY();
       savedClipW = g.getClipWidth();
       savedClipH = g.getClipHeight();
       if (((Layer)this.frames[this.frameIndex]).getX() > viewWidth)
   		{
   			return;
   		}
   		if (((Layer)this.frames[this.frameIndex]).getY() > viewHeight)
   		{
   			return;
   		}
   		// Example: x 120 with frameWidth 24 and viewWidth 132 draws only 12 columns.
   		if (((Layer)this.frames[this.frameIndex]).getX() + this.frameWidth > viewWidth)
   		{
   			drawWidth = viewWidth - ((Layer)this.frames[this.frameIndex]).getX();
   		}
   		else
   		{
   			drawWidth = this.frameWidth;
   		}
   		if (((Layer)this.frames[this.frameIndex]).getY() + this.frameHeight > viewHeight)
   		{
   			g.setClip(((Layer)this.frames[this.frameIndex]).getX(),((Layer)this.frames[this.frameIndex]).getY(),drawWidth ,viewHeight -((Layer)this.frames[this.frameIndex]).getY());
   		}
   		else
   		{
   			g.setClip(((Layer)this.frames[this.frameIndex]).getX(),((Layer)this.frames[this.frameIndex]).getY(),drawWidth ,this.frameHeight);
   		}
   		this.frames[this.frameIndex].paint(g);
   		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
      // With state slots, the time of the last step lives in slot 5, so each user of a shared
      // instance keeps its own animation clock.
      if (this.stateTable != null)
      {
         this.lastAdvanceTime = this.stateTable[this.currentState][5];
      }

      // Steps when more than frameDelay ms have passed since the last step, unless loopMode is
      // LOOP_NONE or finished is set.
      if (this.loopMode != LOOP_NONE && System.currentTimeMillis() - this.lastAdvanceTime > this.frameDelay && !finished)
      {
         if (this.playMode == LOOP_CYCLE)
         {
            this.advanceFrame();
         }
         else
         {
            this.prevFrame2();
         }

         this.lastAdvanceTime = System.currentTimeMillis();
         if (this.stateTable != null)
         {
            this.stateTable[this.currentState][5] = this.lastAdvanceTime;
         }
      }

   }
}
