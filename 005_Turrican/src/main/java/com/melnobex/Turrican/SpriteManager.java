/*
 * Keeps a fixed pool of 64 sprite slots whose positions and velocities are 16.16 fixed point, and
 * a table of up to 32 registered visual types in four id ranges: images, AnimatedSprite animators,
 * 3D shapes drawn through GameScene.renderer, and colored primitives. Types are registered first
 * with the add methods, and the id each one returns is passed to the spawn methods. Each tick,
 * updateAll moves and ages the slots, drawAll renders them offset by GameState.cameraX/Y, and
 * collideAll can test them against a rectangle. Flag bits in typeParams[id][0] switch movement,
 * gravity, collision, animation and mirroring, and the slot loops share the field index as their
 * cursor.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager
{
    /**
     * Sizes the slot arrays below when the object is built, so changing it afterwards does not
     * resize them.
     */
    int maxSprites = 64;

    // [x, y, type, lifetime, age, -, vx, vy, rotSpeedX, rotSpeedY, rotSpeedZ, angleX, angleY, angleZ, -, -, prevX, prevY, owner]
    int[][] spriteStates = new int[maxSprites][19];

    // whether each sprite slot is in use
    boolean[] active = new boolean[maxSprites];
    
    /**
     * Shared loop cursor for the slot loops. After a successful spawn it holds the slot that was
     * just filled.
     */
    int index;
    
    // per-type settings: types 0-7 are images, 8-15 animators, 16-23 shapes, 24-31 primitives
    int[][] typeParams = new int[32][20];
    
    Image[] images = new Image[8];
    /**
     * Holds the last image id handed out; starting at -1 makes the first addImage return 0.
     */
    int imageCount = -1;
    
    AnimatedSprite[] animators = new AnimatedSprite[8];
    /**
     * Starts at 7 so the first animator gets id 8 and is stored at animators[0]; ids map to the
     * array by subtracting 8.
     */
    int animatorCount = 7;
    
    short[][][] shapeVerticesA = new short[8][][];
    short[][][] shapeVerticesB = new short[8][][];
    int[][] shapeColors = new int[8][];
    /**
     * Starts at 15 so the first shape gets id 16, stored at index 0 of the three shape arrays.
     */
    int shapeCount = 15;
    
    /**
     * Starts at 23 so the first primitive gets id 24; primitives keep all their data in
     * typeParams.
     */
    int primitiveCount = 23;
    /**
     * Scratch value that drawAll sets for each primitive before choosing the draw call.
     */
    int primitiveSize;
    
    /**
     * Frees every slot but keeps registered types; stale slot data stays until a spawn overwrites
     * it.
     */
    public final void clearAll()
    {
        for (index = 0; index < maxSprites; index++)
        {
            active[index] = false;
        }
    }
    
    /**
     * Registers an animator and returns its type id, or -1 once ids 8 to 15 are all taken.
     */
    public final int addAnimator(int flags, AnimatedSprite newAnimatedSprite, int defaultAnimation, int frameDelay)
    {
    	if (animatorCount < 15)
    	{
    		animatorCount++;
    		
    		animators[animatorCount - 8] = newAnimatedSprite;
    		newAnimatedSprite.setSequence(defaultAnimation);
    		
    		typeParams[animatorCount][0] = flags;
    		// Frames per tick in 16.16, so drawAll plays the default sequence once over
    		// frameDelay+1 ticks of age. Example: a 4-frame sequence with frameDelay 7 gives
    		// 262144/8 = 32768, and at age 5 the frame is (32768*5)>>16 = 2.
    		typeParams[animatorCount][1] = (newAnimatedSprite.sequences[defaultAnimation].length << 16) / (frameDelay + 1);
    		
    		return animatorCount;
    	}
    	
    	return -1;
    }
    
    /**
     * Same as addAnimator, but also stores values at indices 14 and 15, which collideAll reads as
     * box width and height when flag 1024 is set.
     */
    public final int addAnimatorOffset(int flags, AnimatedSprite newAnimatedSprite, int defaultAnimation, int frameDelay, int xOffset, int yOffset)
    {
    	if (animatorCount < 15)
    	{
    		animatorCount++;
    		
    		animators[animatorCount - 8] = newAnimatedSprite;
    		newAnimatedSprite.setSequence(defaultAnimation);
    		
    		typeParams[animatorCount][0] = flags;
    		typeParams[animatorCount][1] = (newAnimatedSprite.sequences[defaultAnimation].length << 16) / (frameDelay + 1);
    		
    		typeParams[animatorCount][14] = xOffset;
    		typeParams[animatorCount][15] = yOffset;    		
    		
    		return animatorCount;
    	}
    	
    	return -1;
    }
    
    /**
     * Registers an image for drawAll to draw centered; returns ids 0 to 7, or -1 when full.
     */
    public final int addImage(int flags, Image newImage)
    {
    	if (imageCount < 7)
    	{
    		imageCount++;
    		
    		images[imageCount] = newImage;
    		
    		typeParams[imageCount][0] = flags;
    		
    		return imageCount;
    	}
    	
    	return -1;
    }    
    
    /**
     * Like addImage, plus the box size at indices 14 and 15 used by collideAll with flag 1024.
     */
    public final int addImageOffset(int flags, Image newImage, int xOffset, int yOffset)
    {
    	if (imageCount < 7)
    	{
    		imageCount++;
    		
    		images[imageCount] = newImage;
    		
    		typeParams[imageCount][0] = flags;
    		typeParams[imageCount][14] = xOffset;
    		typeParams[imageCount][15] = yOffset;
    		
    		return imageCount;
    	}
    	
    	return -1;
    }
    
    /**
     * Stores the array references for the renderer and returns ids 16 to 23, or -1 when full.
     */
    public final int addShape(int flags, short[][] vertices1, short[][] vertices2, int[] color)
    {
    	if (shapeCount < 23)
    	{
    		shapeCount++;
    		
    		shapeVerticesA[shapeCount - 16] = vertices1;
    		shapeVerticesB[shapeCount - 16] = vertices2;
    		shapeColors[shapeCount - 16] = color;
    		
    		typeParams[shapeCount][0] = flags;
    		
    		return shapeCount;
    	}
    	
    	return -1;
    }
    
    /**
     * Precomputes a linear ramp of size and color over age. Each value is stored as a 16.16 start
     * plus a 16.16 step per tick, so drawAll needs only one multiply per value. gdfType picks the
     * draw call in drawAll.
     */
    public final int addPrimitive(int flags, int gdfType, int startSize, int endSize, int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int duration)
    {
    	if (primitiveCount < 31)
    	{
    		primitiveCount++;
    		
    		typeParams[primitiveCount][0] = flags;
    		
    		// Example: size 2 to 10 with duration 7 gives (8<<16)/8 = 65536, so the size is 6 at
    		// age 4 and 10 at age 8. The end value is reached at age duration+1, and larger ages
    		// keep going on the same slope.
    		typeParams[primitiveCount][14] = ((endSize - startSize) << 16) / (duration + 1);
    		typeParams[primitiveCount][15] = gdfType;
    		typeParams[primitiveCount][5] = startSize << 16;
    		
    		// Example: red 255 to 0 with duration 15 gives (-255<<16)/16 = -1044480 per tick, so
    		// at age 8 red is (16711680-8355840)>>16 = 127.
    		typeParams[primitiveCount][8] = ((endRed - startRed) << 16) / (duration + 1);
    		typeParams[primitiveCount][9] = ((endGreen - startGreen) << 16) / (duration + 1);
    		typeParams[primitiveCount][10] = ((endBlue - startBlue) << 16) / (duration + 1);
    		
    		typeParams[primitiveCount][11] = startRed << 16;
    		typeParams[primitiveCount][12] = startGreen << 16;
    		typeParams[primitiveCount][13] = startBlue << 16;
    		
    		return primitiveCount;
    	}
    	
    	return -1;
    }
    
    /**
     * Spawns with the fixed owner tag 93, which is also the tag on every particle that collideAll
     * and explode create.
     */
    public final void spawnSimple(int ppt, int xx, int yy, int vxx, int vyy, int l)
    {
    	spawnSprite(ppt, xx, yy, vxx, vyy, l, 93);
    }
    
    /**
     * Takes the position in whole pixels and shifts it to 16.16. The velocities are stored as
     * given, so they must already be 16.16. l is the lifetime in ticks, and ppo is the owner tag
     * that collideAll compares with. When no slot is free, the spawn is dropped without any error.
     */
    public final void spawnSprite(int ppt, int xx, int yy, int vxx, int vyy, int l, int ppo)
    {
        try {
        // find a free slot; when all slots are taken the search ends in the caught exception
        for (index = 0; active[index] && index < maxSprites; index++)
        {

        }

        if (index < maxSprites)
        {
            active[index] = true;

            spriteStates[index][0] = xx << 16;
            spriteStates[index][1] = yy << 16;
            
            // Setting the previous position to the spawn point makes a line primitive zero length
            // until the first update.
            spriteStates[index][16] = xx << 16;
            spriteStates[index][17] = yy << 16;
            
            spriteStates[index][2] = ppt;
            spriteStates[index][3] = l;
            spriteStates[index][4] = 0;
            spriteStates[index][6] = vxx;
            spriteStates[index][7] = vyy;
            
            spriteStates[index][18] = ppo;
        }
        }
        catch (Exception e) {}
    }

    /**
     * Like spawnSprite, but also sets rotation speeds and start angles in the 0 to 1023 units that
     * drawAll uses for shapes. It leaves the previous-position fields as they were.
     */
    public final void spawnFull(int ppt, int xx, int yy, int vxx, int vyy, int l, int rvx, int rvy, int rvz, int rotax, int rotay, int rotaz, int ppo)
    {
        try {
        // find a free slot; when all slots are taken the search ends in the caught exception
        for (index = 0; active[index] && index < maxSprites; index++)
        {

        }

        if (index < maxSprites)
        {
            active[index] = true;

            spriteStates[index][0] = xx << 16;
            spriteStates[index][1] = yy << 16;
            spriteStates[index][2] = ppt;
            spriteStates[index][3] = l;
            spriteStates[index][4] = 0;
            spriteStates[index][6] = vxx;
            spriteStates[index][7] = vyy;

            spriteStates[index][8] = rvx;
            spriteStates[index][9] = rvy;
            spriteStates[index][10] = rvz;

            spriteStates[index][11] = rotax;
            spriteStates[index][12] = rotay;
            spriteStates[index][13] = rotaz;
            
            spriteStates[index][18] = ppo;
        }
        }
        catch (Exception e) {}
    }

    /**
     * Advances every active slot by one tick. The flags of the slot's type decide which axes move
     * and whether gravity applies.
     */
    public final void updateAll()
    {
        for (index = 0; index < maxSprites; index++)
        {
            if (active[index])
            {
            	// Saves the position before moving, so case 4 in drawAll can draw a line from the
            	// old position to the new one.
            	spriteStates[index][16] = spriteStates[index][0];
            	spriteStates[index][17] = spriteStates[index][1]; 
            	
                spriteStates[index][4]++;

                // A slot is freed once age passes lifetime. Example: lifetime 12 stays active
                // through age 12 and is freed on the update that makes age 13. Movement is still
                // applied on that last update.
                if (spriteStates[index][4] > spriteStates[index][3])
                {
                    active[index] = false;
                }

                if ((typeParams[spriteStates[index][2]][0] & 1) > 0)
                {
                    spriteStates[index][0] += spriteStates[index][6];
                }

                if ((typeParams[spriteStates[index][2]][0] & 2) > 0)
                {
                    spriteStates[index][1] += spriteStates[index][7];
                }

                // gravity: 0.5 in 16.16 fixed point
                if ((typeParams[spriteStates[index][2]][0] & 4) > 0)
                {
                    // Added after the y move, so the new speed takes effect on the next tick.
                    spriteStates[index][7] += 32768;
                }
            }
        }
    }

    /**
     * Chooses the drawing path from the type id range and converts 16.16 positions to pixels
     * relative to the camera. Shapes also advance their rotation here, so they spin once per draw
     * call rather than once per update.
     */
    public final void drawAll(Graphics g)
    {
        for (index = 0; index < maxSprites; index++)
        {
            if (active[index])
            {
                if (spriteStates[index][2] < 8)
                {
                    // Anchor 3 is HCENTER|VCENTER in MIDP Graphics, so the image is centered on
                    // the sprite position.
                    g.drawImage(
                    images [ spriteStates [index][2] ],
                    ( spriteStates [index][0] >> 16 ) - GameState.cameraX,
                    ( spriteStates [index][1] >> 16 ) - GameState.cameraY,
                    3);
                }

                if (spriteStates[index][2] > 7 && spriteStates[index][2] < 16)
                {
                	// Flag 256 holds the animator on frame 0; otherwise the frame comes from the
                	// per-tick rate times age.
                	if ( (typeParams [ spriteStates [index][2] ][0] & 256) == 0  )
                	{
                    	animators [ spriteStates [index][2] - 8 ].setFrame( (typeParams [ spriteStates [index][2] ][1] * spriteStates [index][4]) >> 16);	
                	}
                	else
                	{
                		animators [ spriteStates [index][2] - 8 ].setFrame(0);
                	}
                	
                	// With flag 512, the sprite faces by the sign of its x velocity; otherwise
                	// mirroring is cleared. This matters because the same animator object is
                	// shared by every slot of that type.
                	if ( ( typeParams [ spriteStates [index][2] ][0] & 512 ) != 0 )
                	{
                		if (spriteStates[index][6] < 0) animators [ spriteStates [index][2] - 8 ].setMirrored(true);
                		else animators [ spriteStates [index][2] - 8 ].setMirrored(false);
                	}
                	else
                	{
                		animators [ spriteStates [index][2] - 8 ].setMirrored(false);
                	}
                	
                    animators [ spriteStates [index][2] - 8 ].draw(
                    						g,
                            				( spriteStates [index][0] >> 16 ) - GameState.cameraX,
                            				( spriteStates [index][1] >> 16 ) - GameState.cameraY);
                }

                if (spriteStates[index][2] > 15 && spriteStates[index][2] < 24)
                {
                	// The renderer is global, so its offset, scale and mode are set again for each
                	// shape before it draws.
                	GameScene.renderer.offsetX = ( spriteStates [index][0] >> 16 ) - GameState.cameraX;
                	GameScene.renderer.offsetY = ( spriteStates [index][1] >> 16 ) - GameState.cameraY;
                			
                	GameScene.renderer.scale = 3000;
                	Renderer3D.affineMode = true;
                	
                	GameScene.renderer.setIdentity();
                	
                	// Angles live in the slot and wrap in a 1024-step circle.
                	spriteStates [index][11] += spriteStates [index][8];
                	spriteStates [index][12] += spriteStates [index][9];
                	spriteStates [index][13] += spriteStates [index][10];
                	
					// Example: angle 1020 with speed 10 becomes 1030 and wraps to 6. A single
					// correction covers speeds whose size is below 1024.
					if (spriteStates [index][11] > 1023) spriteStates [index][11] -= 1024;
					if (spriteStates [index][12] > 1023) spriteStates [index][12] -= 1024;
					if (spriteStates [index][13] > 1023) spriteStates [index][13] -= 1024;

					if (spriteStates [index][11] < 0) spriteStates [index][11] += 1024;
					if (spriteStates [index][12] < 0) spriteStates [index][12] += 1024;
					if (spriteStates [index][13] < 0) spriteStates [index][13] += 1024;		
                	
                	GameScene.renderer.advanceAngleA ( (short)spriteStates [index][11]);
                	GameScene.renderer.advanceAngleB ( (short)spriteStates [index][12]);
                	GameScene.renderer.advanceAngleB ( (short)spriteStates [index][13]);
                	
                	GameScene.renderer.buildRotation();
                	
                	GameScene.renderer.draw(shapeVerticesA[spriteStates[index][2] - 16], shapeVerticesB[spriteStates[index][2] - 16], shapeColors[spriteStates[index][2] - 16], g);
                }
                
                if (spriteStates[index][2] > 23 && spriteStates[index][2] < 32)
                {
                	// Value at the current age is start plus step times age, taken back from 16.16
                	// to an integer, as set up in addPrimitive.
                	primitiveSize = (typeParams[spriteStates[index][2]][5] + (typeParams[spriteStates[index][2]][14] * spriteStates[index][4])) >> 16;                	
                	
                	g.setColor(
                		(typeParams[spriteStates[index][2]][11] + (typeParams[spriteStates[index][2]][8] * spriteStates[index][4])) >> 16,
                		(typeParams[spriteStates[index][2]][12] + (typeParams[spriteStates[index][2]][9] * spriteStates[index][4])) >> 16,
                		(typeParams[spriteStates[index][2]][13] + (typeParams[spriteStates[index][2]][10] * spriteStates[index][4])) >> 16
                	);
                	
                	switch (typeParams [ spriteStates [index][2] ][15])
                	{
                		case 0:
                			// Shapes 0 to 3 are centered by subtracting half the size from the
                			// pixel position.
                			g.fillArc(
                				(spriteStates[index][0] >> 16) - GameState.cameraX - (primitiveSize >> 1),
                				(spriteStates[index][1] >> 16) - GameState.cameraY - (primitiveSize >> 1),
                				primitiveSize,
                				primitiveSize,
                				0,
                				360);
                			
                			break;
                			
                		case 1:
                			g.fillRect(
                				(spriteStates[index][0] >> 16) - GameState.cameraX - (primitiveSize >> 1),
                				(spriteStates[index][1] >> 16) - GameState.cameraY - (primitiveSize >> 1),
                				primitiveSize,
                				primitiveSize);
                			
                			break;
                			
                		case 2:
                			g.drawArc(
                				(spriteStates[index][0] >> 16) - GameState.cameraX - (primitiveSize >> 1),
                				(spriteStates[index][1] >> 16) - GameState.cameraY - (primitiveSize >> 1),
                				primitiveSize,
                				primitiveSize,
                				0,
                				360);
                			
                			break;
                			
                		case 3:
                			g.drawRect(
                				(spriteStates[index][0] >> 16) - GameState.cameraX - (primitiveSize >> 1),
                				(spriteStates[index][1] >> 16) - GameState.cameraY - (primitiveSize >> 1),
                				primitiveSize,
                				primitiveSize);
                			
                			break;
                			
                		case 4:
                			// Draws a trail from the current position to the one saved by
                			// updateAll.
                			g.drawLine(
                					(spriteStates[index][0] >> 16) - GameState.cameraX,
                					(spriteStates[index][1] >> 16) - GameState.cameraY,
                					(spriteStates[index][16] >> 16) - GameState.cameraX,
                					(spriteStates[index][17] >> 16) - GameState.cameraY);
                			
                			break;
                			
                		default:
                			break;
                	}
                }
            }
        }
    }

    public final void deactivate(int i){
        active[i] = false;
    }
    
    int boxLeft, boxRight, boxTop, boxBottom, hitCount, oldCamX, oldCamY, viewWidth, viewHeight;

    /**
     * Counts active collidable sprites (flag 8) not owned by ppo that touch a rectangle centered
     * on cx,cy. For each hit it spawns a particle. Sprite positions are compared unscaled, so cx,
     * cy, vw and vh are read in the same 16.16 units.
     */
    public final int collideAll(int cx, int cy, int vw, int vh, int ppo)
    {
    	viewWidth = vw;
    	viewHeight = vh;
    	
    	// Turns the center and size into the rectangle's top-left corner.
    	oldCamX = cx - (viewWidth >> 1);
    	oldCamY = cy - (viewHeight >> 1);
    		
    	hitCount = 0;
    	
        for (index = 0; index < maxSprites; index++)
        {
            if (active[index] && (typeParams [ spriteStates [index][2] ][0] & 8) > 0 )
            {
                // Skips sprites with the caller's own owner tag, so a shooter does not hit its own
                // shots.
                if (ppo != spriteStates [index][18])
                {
                	if ( (typeParams [ spriteStates [index][2] ][0] & 1024) > 0 )
                	{
                		// Box half-extents come from indices 14 and 15, added unscaled to the
                		// 16.16 position.
                		boxLeft = spriteStates[index][0] - (typeParams [ spriteStates [index][2] ][14] >> 1);
                		boxRight = spriteStates[index][0] + (typeParams [ spriteStates [index][2] ][14] >> 1);
                		boxTop = spriteStates[index][1] - (typeParams [ spriteStates [index][2] ][15] >> 1);
                		boxBottom = spriteStates[index][1] + (typeParams [ spriteStates [index][2] ][15] >> 1);
                		
                		if (GameState.rectsOverlap(boxLeft, boxRight, boxTop, boxBottom, oldCamX, oldCamX + viewWidth, oldCamY, oldCamY + viewHeight))
                		{
                			// Flag 16 removes the sprite and leaves an impact particle (lifetime
                			// 12). Without it, the sprite stays and a spark (lifetime 16) is
                			// spawned. Both cases count as a hit.
                			if ((typeParams [ spriteStates [index][2] ][0] & 16) > 0)
                			{
                				deactivate(index);

                				GameState.particles.spawnSimple(
                        			GameState.impactType,
                        			(spriteStates [ index ][ 0 ]) >> 16,
                        			(spriteStates [ index ][ 1 ]) >> 16,
                        			0, 0,
                        			12);
                				
                				hitCount++;
                			}
                			else
                			{
                				GameState.particles.spawnSimple(
                        			GameState.sparkType,
                        			(spriteStates [ index ][ 0 ]) >> 16,
                        			(spriteStates [ index ][ 1 ]) >> 16,
                        			0, 0,
                        			16);
                				
                				hitCount++;
                			}
                		}                   		
                	}
                	else
                	{
                		// Without flag 1024 only the sprite's center point is tested, with strict
                		// bounds, so a point on an edge is not a hit.
                		if (
                    (spriteStates [ index ][ 0 ]) > oldCamX &&
                    (spriteStates [ index ][ 0 ] ) < oldCamX + viewWidth &&
                    (spriteStates [ index ][ 1 ]) > oldCamY &&
                    (spriteStates [ index ][ 1 ]) < oldCamY + viewHeight )
                		{
                			if ((typeParams [ spriteStates [index][2] ][0] & 16) > 0)
                			{
                				deactivate(index);

                				GameState.particles.spawnSimple(
                        			GameState.impactType,
                        			(spriteStates [ index ][ 0 ]) >> 16,
                        			(spriteStates [ index ][ 1 ]) >> 16,
                        			0, 0,
                        			12);
                				
                				hitCount++;
                			}
                			else
                			{
                				GameState.particles.spawnSimple(
                        			GameState.sparkType,
                        			(spriteStates [ index ][ 0 ]) >> 16,
                        			(spriteStates [ index ][ 1 ]) >> 16,
                        			0, 0,
                        			16);
                				
                				hitCount++;
                			}
                		}
                	}
                }
            }
        }
        
        // The number of hits found in this call; it is 0 when nothing touched.
        return hitCount;
    }
    
    /**
     * Bursts at a pixel position: one spark drifting left at 3 pixels per tick and eight debris
     * pieces. All of them use owner tag 93 through spawnSimple.
     */
    public final void explode(int px, int py)
    {
        GameState.particles.spawnSimple(
    		GameState.sparkType, px, py, (-3) << 16 , 0, 16);
        
        // Each debris piece gets its own draws from GameState.random for x speed (3 minus the
        // draw), upward y speed and lifetime (8 plus the draw). The whole-pixel speeds are shifted
        // to 16.16 as spawnSprite expects.
        GameState.particles.spawnSimple(
            		GameState.debrisType, px, py,
            		(3 - GameState.random(12)) << 16,
            		-GameState.random(6) << 16,
            		8 + GameState.random(8));
        
        GameState.particles.spawnSimple(
        	GameState.debrisType, px, py,
        	(3 - GameState.random(12)) << 16,
        	-GameState.random(6) << 16,
        	8 + GameState.random(8));
        
        GameState.particles.spawnSimple(
        	GameState.debrisType, px, py,
        	(3 - GameState.random(12)) << 16,
        	-GameState.random(6) << 16,
        	8 + GameState.random(8));
        
        GameState.particles.spawnSimple(
        	GameState.debrisType, px, py,
        	(3 - GameState.random(12)) << 16,
        	-GameState.random(6) << 16,
        	8 + GameState.random(8));
        
        GameState.particles.spawnSimple(
        	GameState.debrisType, px, py,
        	(3 - GameState.random(12)) << 16,
        	-GameState.random(6) << 16,
        	8 + GameState.random(8));
        
        GameState.particles.spawnSimple(
        	GameState.debrisType, px, py,
        	(3 - GameState.random(12)) << 16,
        	-GameState.random(6) << 16,
        	8 + GameState.random(8));
        
        GameState.particles.spawnSimple(
        	GameState.debrisType, px, py,
        	(3 - GameState.random(12)) << 16,
        	-GameState.random(6) << 16,
        	8 + GameState.random(8));
        
        GameState.particles.spawnSimple(
        	GameState.debrisType, px, py,
        	(3 - GameState.random(12)) << 16,
        	-GameState.random(6) << 16,
        	8 + GameState.random(8));
        
    }
}
