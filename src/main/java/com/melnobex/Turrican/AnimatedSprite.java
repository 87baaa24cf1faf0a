package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps one or more spritesheets as a single animation. When there are several sheets, a global
 * frame number is split into a sheet index and a frame within that sheet. It also keeps a pool of
 * saved state slots, so several entities can share one sprite.
 */
public class AnimatedSprite
{
	public int						SCREEN_WIDTH = 132;						// Viewport width used to clip the sprite at the right edge.
	public int						screenHeight = 137;
	public boolean					isMultiSheet;							// Is this "sprite" made up of multiple spritesheets?
	public int						sheetCount;								// How many spritesheets are in this "sprite"?
	public int						framesPerSheet;							// For multisheet sprites, the number of frames on each spritesheet.
	public int						currentFrame;							// For multisheet sprites, the frame that is currently displayed.
	private String					resourceName;
	/**
	 * Example: with 36 frames, angle 90 gives (90 * 36 * 182) >> 16 = 8.
	 */
	int								frameScaleTotal;						// totalFrames * 182, maps degrees to a rotation frame (182 ~ 65536 / 360).
	boolean							isRotating = false;						// Set once a rotation frame is shown; disables transforms and frame advancing.
	public Sprite					sprites[];								// One Sprite per spritesheet.
	public int						sheetIndex;								// Current sheet index (same as value in sprites array of bitmaps).
	int								frameInSheet;							// For multisheet sprites, the currently visible frame in the currently visible sheet.
	public int						clipOffX;								// Sprite collision clip rect. Should be approx equal to one frame of the spritesheet.
	public int						clipOffY;
	public int						clipWidth;
	public int						clipHeight;
	public static byte				TRANSFORM_NONE = 0;						// Transform sprite in its natural state
	public static byte				TRANSFORM_MIRROR = 1;					// Left <---> Right
	public static byte				TRANSFORM_FLIP =2;						// Rendered rotated by 180 degrees.
	public static byte				TRANSFORM_ROT90 = 3;					// Rendered mirrored top <---> bottom.
	private int						transform = TRANSFORM_NONE;				// Currently applied transforms.
	private int						animDelay;								// Delay in milliseconds between frame switching.
	private long					lastAnimTime;
	public static byte				ANIM_FORWARD=2;
	public static byte				ANIM_BACKWARD=3;
	private int						animDirection=ANIM_FORWARD;
	public static byte				MODE_LOOP=4;
	public static byte				MODE_REVERSE=5;
	public static byte				MODE_ONCE=6;
	public static byte				MODE_FROZEN=7;
	public boolean					animComplete=false;
	private int						playMode=MODE_LOOP;
	public int						frameWidth;								// Width of a single frame
	public int						frameHeight;							// Height of a single frame
	public int						halfWidth;								// Half above.
	public int						halfHeight;
	public int						totalFrames;							// Total frames in complete animation.
	public Image					image;									// The spritesheet.
	private boolean					flipped=false;
	private boolean					hidden = false;
	/**
	 * Each row is indexed by slot number. Column 5 holds the animation timestamp and is written
	 * only by drawSprite.
	 */
	private long					stateBuffer[][];						// Per slot: x, y, transform, rotating, frame, anim time, complete, play mode, sheet, current frame.
	private int						stateIndex;
	
	/**
	 * A slot is marked used by acquireState and cleared by releaseState.
	 */
	private boolean					stateSlotUsed[];
	
	int								savedClipX, savedClipY, savedClipW, savedClipH, drawWidth;	// Used for storing drawing state

	/* Constructor for multisheet sprites. */
	public AnimatedSprite(String[] resource, int frames)
	{
		resourceName = resource[0];
		isMultiSheet = true;
		sheetCount = resource.length;
		framesPerSheet= frames;
		currentFrame=0;
		totalFrames= 0;
		// One Sprite per spritesheet
		sprites = new Sprite[resource.length];
		
		// The frame size and the image field end up describing the last sheet loaded, so every
		// sheet should share one frame size.
		for(byte i=0;i<resource.length;i++)
		{
			try
			{
				// This is added before the image loads, so a sheet that fails to load still counts
				// its frames.
				totalFrames= totalFrames+ frames;
				image = Image.createImage(resource[i]);
				// Frame dimensions
				frameWidth = image.getWidth() / frames;
				halfWidth = frameWidth >> 1;
				frameHeight = image.getHeight();
				halfHeight = frameHeight >> 1;
				// Load spritesheet into the array
				sheetIndex=i;
				sprites[sheetIndex] = new Sprite(image, frameWidth, frameHeight);
				 // Reference pixel needed for sprite positioning and rotation... we define it as the exact center of the bitmap.
				sprites[sheetIndex].defineReferencePixel(halfWidth, halfHeight);
				// Need to create an animation frame sequence (in this case, 0 to n)
				int frame_sequence[] = new int[totalFrames];
				for (int j = 0; j < frames; ++j)
				{
					frame_sequence[j] = j;
				}
				sprites[sheetIndex].setFrameSequence(frame_sequence);
				// Set collision rectangle to the default of the image bounds
				setCollisionBounds(0, 0, frameWidth, frameHeight);
			}
			catch (Exception e)
			{
				// A failed sheet leaves a null entry in sprites, and any later call that selects
				// that sheet will fail.
				System.out.println("Failed to load " + resource[i]);
				e.printStackTrace();
			}
		}

		// This selects sheet 0, so sheetIndex no longer points at the last sheet loaded.
		setFrame(0); // Display the first frame
		// This must come after the loop, once totalFrames holds every sheet's frames.
		frameScaleTotal = totalFrames * 182;
	}

	/* Constructor for single spritesheet sprites. */
	public AnimatedSprite(String resource, int frames)
	{
		resourceName = resource;
		isMultiSheet = false;
		try
		{
			// Frame definitions
			totalFrames = frames;
			image = Image.createImage(resource);
			// Frame dimensions
			frameWidth = image.getWidth() / frames;
			halfWidth = frameWidth >> 1;
			frameHeight = image.getHeight();
			halfHeight = frameHeight >> 1;
			// The catch below leaves sprites null if the image fails to load, so every other
			// method would then throw.
			frameScaleTotal = totalFrames * 182;
			sheetIndex=0;
			sprites = new Sprite[1];
			sprites[sheetIndex] = new Sprite(image, frameWidth, frameHeight);
			// Reference pixel needed for sprite positioning and rotation... we define it as the exact center of the bitmap.
			sprites[sheetIndex].defineReferencePixel(halfWidth, halfHeight);
			// This runs before the frame sequence is set, so frame 0 indexes the default sequence.
			setFrame(0);	// Display the first frame
			// Need to create an animation frame sequence (in this case, 0 to n)
			int frame_sequence[] = new int[totalFrames];
			for (int i = 0; i < totalFrames; ++i)
			{
				frame_sequence[i] = i;
			}
			sprites[sheetIndex].setFrameSequence(frame_sequence);
			// Set collision rectangle to the default of the image bounds
			setCollisionBounds(0, 0, frameWidth, frameHeight);
		}
		catch (Exception e)
		{
			System.out.println("Failed to load " + resource);
			e.printStackTrace();
		}
	}

	// frameNumber is an angle in degrees, scaled to a frame of the rotation sheet.
	public void setRotationFrame(int frameNumber)
	{
		try
		{	// Frame to display
			// The angle is scaled to a frame by (deg * totalFrames * 182) >> 16. The value 182 is
			// about 65536 / 360, so 360 degrees maps to roughly totalFrames.
			setFrame((frameNumber * frameScaleTotal) >> 16);
			// The transform is cleared before isRotating is set, because setTransform ignores
			// transforms only once rotation is active.
			setTransform(TRANSFORM_NONE);
			isRotating = true;
		}
		catch(Exception e){
			// This logs the scale factor together with the requested frame. The fallback shows
			// frame 0.
			System.out.println("setRotationFrame(" + frameNumber + ") failed: divided by " + frameScaleTotal);
			// Reset to frame 0
			setFrame(0);
		}
	}

	// For multisheet sprites, the frame number is split into a spritesheet and a frame within that sheet.
	public void setFrame(int animFrame)
	{
		// If we're dealing in complex, multi-sheet enemies
		if(isMultiSheet)
		{
			// Example: with 4 frames per sheet, frame 7 maps to sheet 1, frame 3. A frame at or
			// beyond totalFrames indexes past the sprites array.
			frameInSheet = animFrame % framesPerSheet;

			// Determine the sprite sheet index. Assumes every spritesheet has the same number of frames.
			// The sheet shown next takes the place and transform of the one shown before.
			sprites[animFrame / framesPerSheet].setRefPixelPosition(sprites[sheetIndex].getRefPixelX(), sprites[sheetIndex].getRefPixelY());
			sheetIndex= animFrame / framesPerSheet;
			setTransform(transform);

			// Set the frame index within the currently visible spritesheet
			sprites[sheetIndex].setFrame(frameInSheet);
			currentFrame=animFrame;
		}
		else
		{
			// Single sheets only
			sprites[sheetIndex].setFrame(animFrame);
		}
	}

	public void setFrameSequence(int[] animFrames)
	{
		sprites[sheetIndex].setFrameSequence(animFrames);
	}

	public void resetAnimation()
	{
		setFrame(0);
		animComplete=false;
	}

	// Set the next frame in the animation sequence.
	private void advanceFrame()
	{
		// Rotation frames are chosen directly by setRotationFrame, so timed advancing is skipped.
		if(!isRotating)
		{
			if(isMultiSheet)
			{
				++currentFrame;
				// Multisheet animations wrap after their last frame, totalFrames - 1.
				if(currentFrame >= totalFrames)
				{
					currentFrame=0;
					if(playMode == MODE_ONCE)	// Play-once animations stop on the last frame.
					{
						animComplete=true;
						currentFrame=totalFrames-1;
					}
				}
				setFrame(currentFrame);
			}
			else
			{
				if(playMode == MODE_ONCE)	// Play-once animations stop on the last frame.
				{
					// This compares the frame's position in the sequence, not the image frame
					// index.
					if(sprites[sheetIndex].getFrame() >= sprites[sheetIndex].getFrameSequenceLength()-1)
					{
						animComplete=true;
					}
					else
					{
						sprites[sheetIndex].nextFrame();
					}
				}
				else
				{
					sprites[sheetIndex].nextFrame();
				}
			}
		}
	}

	private void prevFrame()
	{
		sprites[sheetIndex].prevFrame();
	}

	// Collision stuff

	/* Sets the collision rectangle that will be used to determine if this sprite collides with another sprite., x and y are offsets of collision rect. */
	public void setCollisionBounds(int x, int y, int width, int height)
	{
		clipOffX = x;
		clipOffY = y;
		clipWidth = width;
		clipHeight = height;
	}
	
	 /* Checks whether this sprite collides with a specified region. */
    public boolean collidesWith(int x, int y, int width, int height) 
    {
        // The region is converted to edges before the test: left, top, right, bottom.
        return intersects(x,     y,
                          x + width,  y + height);
    }

    public boolean intersects(int tleft, int ttop, int tright, int tbottom)
    {
        boolean xIn = true;
        boolean yIn = true;
       
        // Each axis counts as overlapping when both edge tests agree
        if (sprites[sheetIndex].getX() + clipOffX + clipWidth > tleft) xIn = !xIn;
        if (sprites[sheetIndex].getX() + clipOffX < tright) xIn = !xIn;
       
        if (sprites[sheetIndex].getY() + clipOffY + clipHeight > ttop) yIn = !yIn;
        if (sprites[sheetIndex].getY() + clipOffY < tbottom) yIn = !yIn;
       
        return (xIn && yIn);
    }

    public boolean containsPoint(int x, int y, boolean inclusive)
    {
    	boolean retval=false;
    	
    	// The bounds include the far edges and ignore the collision offsets. The inclusive
    	// argument is not consulted.
    	if(x >= sprites[sheetIndex].getX() && x <= sprites[sheetIndex].getX()+frameWidth && y >= sprites[sheetIndex].getY() && y <= sprites[sheetIndex].getY()+frameHeight)
    		retval=true;
    	
    	return retval;
    }
    
    public boolean collidesWithSprite(AnimatedSprite sprite)
    {
        // The other sprite's collision rect is offset from its current sheet's position.
        return collidesWith(    sprite.clipOffX + sprite.sprites[sprite.sheetIndex].getX(),
                                sprite.clipOffY + sprite.sprites[sprite.sheetIndex].getY(),
                                sprite.clipWidth,
                                sprite.clipHeight);
    }
	// **** End collision stuff.

	/* Sets the transformation to be applied to the bitmap when animation is updated. */
	public void setTransform(int transform)
	{
		this.transform = transform;

		// While a rotation frame is shown, every requested transform is replaced by none.
		if (this.transform!=TRANSFORM_NONE && isRotating == false)
		{
			if(this.transform==TRANSFORM_MIRROR)
			{
				sprites[sheetIndex].setTransform(Sprite.TRANS_MIRROR);
			}
			else if(this.transform==TRANSFORM_FLIP)
			{
				sprites[sheetIndex].setTransform(Sprite.TRANS_ROT180);
			}
			else if(this.transform==TRANSFORM_ROT90)
			{
				sprites[sheetIndex].setTransform(Sprite.TRANS_MIRROR_ROT180);
			}
		}
		else
		{
			sprites[sheetIndex].setTransform(Sprite.TRANS_NONE);
		}
	}

	/* Sets delay between animation frame rendering. */
	public void setAnimDelay(int delay)
	{
		animDelay=delay;
	}

	/* Sets animation play mode. */
	public void setPlayMode(byte val)
	{
		playMode=val;
	}

	/* Sets the position of the intended sprite. */
	public void setPosition(int x, int y)
	{
		sprites[sheetIndex].setRefPixelPosition(x, y);
	}

	/* Initialise slots for saved state elements. Note: Animation timer is automatically included. */
	public void initStatePool(int states)	// Each slot holds a fixed 10 values.
	{
		// Slots start at zero, so restoring an unsaved slot puts the sprite at (0,0) with frame 0.
		// The active slot starts at 0.
		stateBuffer = new long[states][10];
		stateIndex=0;
		// Initialise pool array
		for(int i=0; i<states; i++)
		{
			for(int j=0; j<10; j++)
			{
				stateBuffer[i][j]=0;
			}
		}
		
		// Initialise slot tracker
		stateSlotUsed = new boolean[states];
	}

	// Saves the current state into the active slot, then restores the given slot and makes it active.
	public void saveAndRestoreState(int slot)
	{
		try
		{
			// The live state is written into the slot that is active now, before switching slots.
			// If the order were reversed, the new slot's values would be overwritten.
			stateBuffer[stateIndex][0] = sprites[sheetIndex].getX();		
			stateBuffer[stateIndex][1] = sprites[sheetIndex].getY();
			stateBuffer[stateIndex][2] = transform;
			if(isRotating)
				stateBuffer[stateIndex][3] = 1;
			else
				stateBuffer[stateIndex][3] = 0;
			stateBuffer[stateIndex][4] = sprites[sheetIndex].getFrame();
			if(animComplete)
				stateBuffer[stateIndex][6] = 1;
			else
				stateBuffer[stateIndex][6] = 0;
			stateBuffer[stateIndex][7] = playMode;
			stateBuffer[stateIndex][8] = sheetIndex;
			stateBuffer[stateIndex][9] = currentFrame;	// For multisheet sprite persistence

			// Restore state of frame
			if (slot < stateBuffer.length)
			{// Set up persistent state
				sprites[sheetIndex].setPosition((int)stateBuffer[slot][0], (int)stateBuffer[slot][1]);
				transform=(int)stateBuffer[slot][2];
				// Restoring a rotating state forces the transform to none, matching
				// setRotationFrame.
				if((int)stateBuffer[slot][3]==1) {isRotating=true; setTransform(TRANSFORM_NONE);} else isRotating=false;
				if((int)stateBuffer[slot][6]==1) { animComplete=true; } else { animComplete=false;}
				playMode= (int)stateBuffer[slot][7];
				sheetIndex= (int)stateBuffer[slot][8];
				currentFrame = (int)stateBuffer[slot][9];
				// Multisheet sprites restore from the global frame number. Single-sheet sprites
				// restore from the sequence position.
				if(isMultiSheet) {setFrame(currentFrame);} else {setFrame((int)stateBuffer[slot][4]);}
				if(!isRotating) { setTransform(transform); }

				// Slot switching done, update current slot state tracker
				stateIndex=slot;
			}
		}
		catch(Exception e){
			System.out.println("setMIMPFocus() failure! > " + resourceName);
		}
	}
	
	public void releaseState(int slot)
	{
		try
		{
			// Switch to the slot being released so its values are current.
			saveAndRestoreState(slot);
			
			// Unless of course the thing is rotating, then the default is the current frame value.
			if(!isRotating)
			{
				// Reset animation frame count
				setFrame(0);
				animComplete=false;
			}
			
			// Update slot tracker
			stateSlotUsed[slot]=false;
		}
		catch(Exception e){
			System.out.println("releaseMIMP() failure!");
		}
	}

	/**
	 * This returns the first free slot, or -1 when the pool is full or initStatePool has not run.
	 */
	public int acquireState()
	{
		if(stateSlotUsed != null)
		{
			for(int i=0; i<stateSlotUsed.length; i++ )
			{
				if(!stateSlotUsed[i])
				{
					stateSlotUsed[i] = true;
					return i;
				}
			}
			return -1;
		}
		
		return -1;
	}

	// Draws the current frame, clipped to the screen, then advances the animation if its delay has passed.
	public void drawSprite(Graphics g)
	{
		// The caller's clip is saved so it can be restored after painting.
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipW = g.getClipWidth();
		savedClipH = g.getClipHeight();
		
		// Only the right and bottom edges are tested. A sprite off the left or top still paints
		// and animates, with the Graphics clip bounding it.
		if ((sprites[sheetIndex].getX() <= SCREEN_WIDTH) && (sprites[sheetIndex].getY() <= screenHeight))	// If in view (as determined by active sheetIndex)
		{
			// Clip the frame at the right edge of the screen
			if (sprites[sheetIndex].getX() + frameWidth > SCREEN_WIDTH)
			{
				// Example: with x = 120 and frameWidth = 24, drawWidth = 132 - 120 = 12.
				drawWidth = SCREEN_WIDTH - sprites[sheetIndex].getX();
			}
			else
			{
				drawWidth = frameWidth;
			}

			// Clip the frame at the bottom edge of the screen
			if (sprites[sheetIndex].getY() + frameHeight > screenHeight)
			{
				g.setClip(sprites[sheetIndex].getX(), sprites[sheetIndex].getY(), drawWidth, (screenHeight - sprites[sheetIndex].getY()));
			}
			else
			{

				g.setClip(sprites[sheetIndex].getX(), sprites[sheetIndex].getY(), drawWidth, frameHeight);
			}
			
			// Draw it
			sprites[sheetIndex].paint(g);
			
			// Revert clipping
			g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			
			// Unless frozen, step the sprite frame forward or backward in sequence
			if(stateBuffer != null) { lastAnimTime = stateBuffer[stateIndex][5]; }
			// Animation advances only while the sprite is within the screen test above.
			if(playMode!=MODE_FROZEN  &&  System.currentTimeMillis() - lastAnimTime > animDelay && !animComplete)
			{
				// Animate the frames of our sprite once every animDelay milliseconds
				if(animDirection==ANIM_FORWARD)
					advanceFrame();
				else
					prevFrame();

				lastAnimTime = System.currentTimeMillis();
				if(stateBuffer != null) { stateBuffer[stateIndex][5] = lastAnimTime; }
			}
		}
	}

}
