/*
 * Runs a fixed pool of 64 short-lived effects, each an int row in params with a 16.16 fixed-point
 * position, velocity, timer and life. The add methods register effect types in table and return an
 * id whose range picks the kind: 0 to 7 images, 8 to 15 animated sprites, 24 to 31 coloured
 * shapes. emit starts an instance of a type, update advances each active one per tick, render
 * draws them shifted by GameState.cameraX and cameraY, and collide tests them against a box. Bits
 * in each type's properties word switch movement, gravity, collision and drawing options.
 */
package com.melnobex.turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectPool
{
	// factory for generating particles and other visual effects
	
	int [][] params = new int[64][19];
	boolean[] active = new boolean[64];
	int capacity=64,i,width,height;
	int effectSize;
	
	final int x=0;
	final int y=1;
	final int type=2;
	final int timer=4;
	final int vX=6;
	final int vY=7;
	final int sizeDX = 14;
	final int sizeDY = 15;
	final int life = 3;
	/**
	 * Columns 16 and 17 hold the position from before the last update, not a camera value.
	 */
	final int cameraX = 16;
	final int cameraY = 17;
	final int ignore = 18;
	/**
	 * One row per type id: column 0 holds the property bits, and the other columns hold start
	 * values and per-tick rates in 16.16.
	 */
	int [][] table = new int[32][20];
	Image[] images = new Image[8];
	AnimatedSprite[] sprites = new AnimatedSprite[8];
	
	/**
	 * Each counter starts one below the first id of its range, so the first image gets 0, the
	 * first sprite 8 and the first shape 24.
	 */
	int imageCount = -1, spriteCount = 7,effectCount = 23;

	public EffectPool()
	{
	}
	
	public final void reset()
	{
		for(i=0;i<capacity;i++) active[i]=false;
	}
	
	public final int addImage(int properties,Image image)
	{
		// When imageCount is already 7 this fails and returns -1, so nothing goes beyond the images
		// array; 8 image slots are the usable limit.
		if(imageCount<7)
		{
			imageCount++;
			images[imageCount]=image;
			table[imageCount][0]=properties;
			return imageCount;
		}
		else return -1;
	}
	
	public final int addSprite(int properties,AnimatedSprite sprite,int sequence,int lifeTime)
	{
		if(spriteCount<15)
		{
			spriteCount++;
			sprites[spriteCount-8] = sprite;
			sprite.setSequence(sequence);

			table[spriteCount][0] = properties;
			// Frames to advance per tick in 16.16; e.g. 4 frames over lifeTime 7 gives (4<<16)/8 =
			// 32768, so at timer 7 the frame is 3. The +1 also keeps lifeTime 0 from dividing by
			// zero.
			table[spriteCount][1] = (sprite.sequences[sequence].length<<16)/(lifeTime+1);
			return spriteCount;
		}
		else return -1;
	}
	
	public final int addSpriteWithOffset(int properties,AnimatedSprite sprite,int sequence,int lifeTime,int hotSpotX,int hotSpotY)
	{
		if(spriteCount<15)
		{
			spriteCount++;
			sprites[spriteCount-8] = sprite;
			sprite.setSequence(sequence);

			table[spriteCount][0]  = properties;
			table[spriteCount][1]  = (sprite.sequences[sequence].length<<16)/(lifeTime+1);
			// Columns 14 and 15 double as the box size that collide uses for types with bit 1024.
			table[spriteCount][14] = hotSpotX;
			table[spriteCount][15] = hotSpotY;
			
			return spriteCount;
		}
		else return -1;
	}
	
	public final int addShape(int properties,int shape,int startSize,int endSize,int startR,int startG,int startB,int endR,int endG,int endB,int lifeTime)
	{
		if(effectCount<31)
		{
			effectCount++;
			table[effectCount][0]=properties;
			// Size and each colour channel are interpolated as start<<16 plus the per-tick delta
			// times timer; e.g. size 2 to 10 over lifeTime 7 gives a delta of 65536, so at timer 4
			// the size is 6.
			table[effectCount][14]=(((endSize-startSize)<<16)/(lifeTime+1));
			table[effectCount][15]=shape;
			table[effectCount][5]=startSize<<16;
			table[effectCount][8]=(((endR-startR)<<16)/(lifeTime+1));
			table[effectCount][9]=(((endG-startG)<<16)/(lifeTime+1));
			table[effectCount][10]=(((endB-startB)<<16)/(lifeTime+1));
			table[effectCount][11]=startR<<16;
			table[effectCount][12]=startG<<16;
			table[effectCount][13]=startB<<16;
			return effectCount;
			
		}
		else return -1;
	}
	
	public final void emit(int effect,int ex,int ey,int vx,int vy,int lifeTime)
	{
		// 93 becomes the instance's ignore value, and collide skips the instance when that value
		// is passed as hostility.
		emitWithLife(effect,ex,ey,vx,vy,lifeTime,93);
	}
	
	public final void emitWithLife(int effect,int ex,int ey,int vx,int vy,int lifeTime,int ignore)
	{
	try
	{
		i=0;
		while(active[i]&&(i<capacity)) i++;
		if(i<capacity)
		{
			active[i]=true;
			// Positions are stored shifted to 16.16 while vx and vy are stored as given, so
			// velocities are already in 16.16 units.
			params[i][x]=ex<<16;
			params[i][y]=ey<<16;
			params[i][cameraX]=ex<<16;
			params[i][cameraY]=ey<<16;		
			params[i][type]=effect;
			params[i][life]=lifeTime;
			params[i][timer]=0;
			params[i][vX]=vx;
			params[i][vY]=vy;
			params[i][this.ignore]=ignore;
		}
	}
	catch(Exception e){}
	}
	
	public final void update()
	{
		for(i=0;i<capacity;i++)
			if(active[i])
			{
				// Keeping the old position before moving gives shape 4 its line from the previous
				// position to the current one.
				params[i][cameraX]=params[i][x];
				params[i][cameraY]=params[i][y];
				params[i][timer]++;
				// An expired instance still moves during this tick, but it is no longer drawn or
				// tested for collisions.
				if(params[i][timer]>params[i][life]) active[i]=false;
				if((table[params[i][type]][0]&1)>0) params[i][x]+=params[i][vX];
				if((table[params[i][type]][0]&2)>0) params[i][y]+=params[i][vY];
				// gravity of half a pixel per frame in 16.16 fixed point
				if((table[params[i][type]][0]&4)>0) params[i][vY]+=32768;
			}
	}
	
	public final void render(Graphics g)
	{
		for(i=0;i<capacity;i++)
			if(active[i])
			{
				// render image
				if(params[i][type]<8)
				{
					g.drawImage(images[params[i][type]], (params[i][x]>>16)-GameState.cameraX, (params[i][y]>>16)-GameState.cameraY, g.HCENTER|g.VCENTER);
				}
				// render sprite
				if((params[i][type]>7)&&(params[i][type]<16))
				{
					// Bit 256 holds the sprite on frame 0; otherwise the frame is the per-tick
					// rate times timer.
					if((table[params[i][type]][0]&256)==0)
						sprites[params[i][type]-8].setFrame((table[params[i][type]][1]*params[i][timer])>>16);
					else
						sprites[params[i][type]-8].setFrame(0);
					
					// Bit 512 flips the sprite while vX is negative; otherwise the shared sprite
					// is reset to unmirrored.
					if((table[params[i][type]][0]&512)!=0)
					{
						if(params[i][vX]<0)
							sprites[params[i][type]-8].setMirrored(true);
						else
							sprites[params[i][type]-8].setMirrored(false);
					}
					else
						sprites[params[i][type]-8].setMirrored(false);
					
					sprites[params[i][type]-8].paint(g,(params[i][x]>>16)-GameState.cameraX,(params[i][y]>>16)-GameState.cameraY);
				}
				// render effect
				if((params[i][type]>23)&&(params[i][type]<32))
				{
					effectSize=(table[params[i][type]][5]+((table[params[i][type]][14]*params[i][timer])))>>16;
					g.setColor(	((table[params[i][type]][11]+((table[params[i][type]][8]*params[i][timer])))>>16),
								((table[params[i][type]][12]+((table[params[i][type]][9]*params[i][timer])))>>16),
								((table[params[i][type]][13]+((table[params[i][type]][10]*params[i][timer])))>>16));
					
					switch(table[params[i][type]][15])
					{
						case 0:
							// Each shape is centred on the position by taking half of effectSize
							// off both axes.
							g.fillArc((params[i][x]>>16)-GameState.cameraX-(effectSize>>1),(params[i][y]>>16)-GameState.cameraY-(effectSize>>1),effectSize,effectSize,0,360);
						break;
						case 1:
							g.fillRect((params[i][x]>>16)-GameState.cameraX-(effectSize>>1),(params[i][y]>>16)-GameState.cameraY-(effectSize>>1),effectSize,effectSize);
						break;
						case 2:
							g.drawArc((params[i][x]>>16)-GameState.cameraX-(effectSize>>1),(params[i][y]>>16)-GameState.cameraY-(effectSize>>1),effectSize,effectSize,0,360);
						break;
						case 3:
							g.drawRect((params[i][x]>>16)-GameState.cameraX-(effectSize>>1),(params[i][y]>>16)-GameState.cameraY-(effectSize>>1),effectSize,effectSize);
						break;
						case 4:
							g.drawLine((params[i][x]>>16)-GameState.cameraX,(params[i][y]>>16)-GameState.cameraY,(params[i][cameraX]>>16)-GameState.cameraX,(params[i][cameraY]>>16)-GameState.cameraY);
						break;
					}
				}
			}
	}
	
	public final void deactivate(int index)
	{
		active[index]=false;
	}
	
	/* COLLISON DETECTION */
	int x1,y1,x3,x4,y3,y4,hitCount;
	
	public final int collide(int centerX, int centerY, int rectWidth, int rectHeight, int hostility)
	{
		// the corner is offset by half the size given in this call
		width=rectWidth;
		height=rectHeight;
		x1=centerX-(width>>1);
		y1=centerY-(height>>1);
		hitCount = 0;
		
		for(i=0;i<capacity;i++)
			if(active[i])
				if((table[params[i][type]][0]&8)>0)
					if(hostility!=params[i][ignore])
					{
						// entries flagged 1024 are tested with their own box size, others as points
						if((table[params[i][type]][0]&1024)>0)
						{
							x3=params[i][x]-(table[params[i][type]][sizeDX]>>1);
							x4=params[i][x]+(table[params[i][type]][sizeDX]>>1);
							y3=params[i][y]-(table[params[i][type]][sizeDY]>>1);
							y4=params[i][y]+(table[params[i][type]][sizeDY]>>1);
							if(GameState.overlaps(x3,x4,y3,y4,x1,x1+width,y1,y1+height))
							{
								// With bit 16 the instance is removed and GameState.explodeSound
								// is emitted at its spot; otherwise it stays and
								// GameState.hitSound is emitted. Either way it counts toward the
								// returned total.
								if((table[params[i][type]][0]&16)>0)
								{
									deactivate(i);
									GameState.effects.emit(GameState.explodeSound,params[i][x]>>16,params[i][y]>>16,0,0,12);
									hitCount ++;
								}
								else
								{
									GameState.effects.emit(GameState.hitSound,params[i][x]>>16,params[i][y]>>16,0,0,16);
									hitCount ++;
								}	
							}
						}
						else
						{
							// The comparisons are strict, so a point lying exactly on the box edge
							// does not count as a hit.
							if((params[i][x]>x1)&&(params[i][x]<x1+width))
							{
								if((params[i][y]>y1)&&(params[i][y]<y1+height))
								{
									if((table[params[i][type]][0]&16)>0)
									{
										deactivate(i);
										GameState.effects.emit(GameState.explodeSound,params[i][x]>>16,params[i][y]>>16,0,0,12);
										hitCount ++;
									}
									else
									{
										GameState.effects.emit(GameState.hitSound,params[i][x]>>16,params[i][y]>>16,0,0,16);
										hitCount ++;
									}
								}
							}
						}
					}
		return hitCount;
	}
}
