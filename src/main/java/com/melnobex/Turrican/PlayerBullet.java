/*
 * Moves an entity drawn as a head sprite with a trail of five sprites between its start point and
 * its current position. init sets the position and acquires one state per sprite, and update
 * releases those states. Each reset call first places the head and lowers speedFP by the damage it
 * overlaps. While speedFP is non-negative, the entity moves 4 pixels per axis per call, steered by
 * the GameState keys after startAction or by random targets otherwise. Once speedFP is negative,
 * it spawns five entries along its path and then stops moving, and onHit restores speedFP and
 * moving.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class PlayerBullet extends GameEntity {
	// Sprite animations: bullet at 0, trail at 1
	public AnimatedSprite	animSprites[];

	int						type				= -1;
	int						spawnX				= 0;
	int						spawnY				= 0;
	int						posX				= 0;
	int						posY				= 0;

	boolean					active				= false;
	boolean					moving				= true;
	boolean					bouncing			= false;
	boolean					explosive = false;
	boolean					dead = false;
	boolean					hitWall	= false;
	
	int width = 0;
	// target coordinates
	int targetX = -1;
	/**
	 * A negative target turns off movement on that axis, and reset sets a target to -1 once it is
	 * within 8 pixels.
	 */
	int targetY = -1;
	
	boolean					explosiveRight	= false;
	boolean					explosiveUp	= false;
	boolean					explosiveDown	= false;
	boolean					explosiveLeft	= false;
	int						trailSpritesX1;
	int						trailSpritesY1;
	int						step11;
	int						step22;


	int						hit;
	
	boolean				visible				= false;

	int				transform			= 0;
	int						screenX;
	int						screenY;

	int						stepX;
	int						stepY;

	int						startX;
	int						startY;

	int explodeX;
		
	int explodeY;
	/**
	 * Lowered by 32 for each unit of damage reported in moveHead, and reset switches to the
	 * dissolve sequence once it drops below 0. Example: one unit per call from 256 reaches -32 on
	 * the ninth call.
	 */
	int speedFP = 256;
	boolean facingRight = true;
	
	int[] easingTable = {18,17,16,13,9,7,6,5,4,3,3,2,2,2,2,2};

	boolean onGround = false;
	int xVel = 0;
	int lifetime = 0;
	int stepCount;

	/**
	 * Set once both targets are cleared; a new random target is chosen only when actionReady is
	 * also true.
	 */
	boolean needsTarget = true;
	int projectilesLeft = 0;
	int actionFlag = 0;
	int actionCode = 0;
	boolean actionReady = true;
	int speedScale = 256;
	
	int platformIndex = 0;

	int trailStep = 0;
	
	public void update()
	{
		// Releases the per-sprite states acquired in init, pairing each sprite with the state at
		// the same index.
		for (int i = 0; i < animSprites.length; i++)
			animSprites[i].releaseState(savedStates[i]);

	
	}


	int	savedStates[];


	public void init(AnimatedSprite[] sprites, int x, int y, int lifetime, int width, int transform,
			int platformIndex)
	{

		this.animSprites = sprites;

		this.posX = x;
		this.posY = y;
		this.lifetime = lifetime;
		this.transform = transform;
		this.width = width;
		
		startX = x;
		startY = y;
	
		savedStates = new int[animSprites.length];
		for(int i = 0; i < animSprites.length; i++)
			savedStates[i] = animSprites[i].acquireState();

		// Random target around the start point; a value below 0 leaves that axis without a target
		// in reset.
		targetX = startX + GameState.randomInt(100)-50;
		targetY = startY - GameState.randomInt(96);

		
		stepCount = 0;
	}

	public void moveHead()
	{
		screenX = posX - GameState.cameraX;
		screenY = posY - GameState.cameraY;

		animSprites[0].saveAndRestoreState(savedStates[0]);

		animSprites[0].setTransform(transform);
		animSprites[0].setPosition(screenX, screenY);
		// The player entity itself loses no speedFP from the damage reported here.
		hit = GameState.spritePool.damageAt(animSprites[0], GameState.cameraX, GameState.cameraY, 0);

		if (GameState.player != this)
			speedFP -= (hit << 5);
			
	}

	public void reset()
	{
		moveHead();
	
		if (speedFP < 0)
		{
			// On the first call of the sequence, the path from the start point to the current
			// world position is set up in 16.16 fixed point; screenX and screenY hold world
			// coordinates here.
			if (stepCount == 0)
			{
				screenX = posX;
				screenY = posY;
				
				explodeX = startX;
				explodeY = startY;

				// a sixth of the distance per step, 16.16 fixed point
				stepX = (screenX - explodeX) * 10922;

				stepY = (screenY - explodeY) * 10922;
				explodeX <<= 16;
				explodeY <<= 16;
			}
			// Example: start x 0 and position 60 give stepX 655320, spawning at x 0, 9, 19, 29 and
			// 39 over the five calls.
			GameState.spritePool.setupSpriteEntry(32, explodeX >> 16, explodeY >> 16, 0, 0);
			explodeX += stepX;
			explodeY += stepY;

			stepCount++;

			GameState.worldIndex+=371;

			// After the fifth call, the platform slot recorded by onHit is freed and isActive
			// turns false.
			if (stepCount >= 5)
			{
				GameState.entityManager.platformActive[platformIndex] = false;
				moving = false;
			}
		}
		else
		{
			if(explosive)
			{
				// After startAction, the movement flags and the spawn flag are copied from the
				// GameState keys on every call.
				explosiveUp = GameState.keyUp;
				explosiveDown = GameState.keyDown;
				explosiveLeft = GameState.keyLeft;
				explosiveRight = GameState.keyRight;
				dead = GameState.keyFire;
			}
			else
			{
				explosiveUp	= false;
				explosiveDown	= false;
				explosiveLeft	= false;
				explosiveRight	= false;
		
				dead = false;
				
				
				if(targetX >= 0)
				{
					// The flags set here move along x (explosiveUp and explosiveDown), and those
					// set below move along y (explosiveLeft and explosiveRight).
					if(Math.abs(targetX - posX) < 8)
						targetX = -1;
					else if(targetX <= posX)
						explosiveUp = true;
					else if(targetX >=posX)
						explosiveDown = true;	
				}
				
				if(targetY >= 0)
				{
					if(Math.abs(targetY - posY) < 8)
						targetY = -1;
					else if(targetY < posY)
						explosiveLeft = true;
					else if(targetY > posY)
						explosiveRight = true;	
				}	
				
				if(targetX < 0 && targetY < 0)
					needsTarget = true;
				
				// Action code 5 allows a new target to be chosen again after doAction cleared
				// actionReady.
				if( actionCode == 5)
				{
					actionReady = true;
					speedScale = -1;
				}
				
				if(actionReady && needsTarget)
				{
					targetX = startX + GameState.randomInt(100)-50;
					targetY = startY - GameState.randomInt(96);
					needsTarget = false;
					
					if(GameState.player.getHeight() == 0)
						transform = 1;
					else
						transform = 0;
					
				}
				
				if(GameState.randomInt(10) == 1)
					dead = true;
				
				
				
			}
			
			if (explosiveUp)
				posX -= (4);

			if (explosiveDown)
				posX += (4);

			if (explosiveLeft)
				posY -= (4);

			if (explosiveRight)
				posY += (4);

			if (dead)
			{
				// Both spawns use the same position; transform 0 passes +12 and any other value
				// passes -12.
				if(transform == 0)
					GameState.spritePool.setupSpriteEntry(2, posX,posY, 12,  6);
				else
				GameState.spritePool.setupSpriteEntry(2, posX,posY, -12,  6);
			}

		}
	}
	
	int last = 0;
	int div = 0;
	
	public void draw(Graphics g, int layerClipX, int layerClipY)
	{
		screenX = posX - GameState.cameraX;
		screenY = posY - GameState.cameraY;
		
		trailSpritesX1 = startX - GameState.cameraX;
		trailSpritesY1 = startY - GameState.cameraY;
		
		// a sixth of the distance per trail sprite, 16.16 fixed point
		step11 = (((screenX - trailSpritesX1) * 10922));
		
		step22 = (((screenY - trailSpritesY1) * 10922));
		
		trailSpritesX1 <<= 16;
		trailSpritesY1 <<= 16;
		
		// Trail sprites are placed from 0/6 to 4/6 of the way from the start point to the head, so
		// the last one stops short of the head.
		for (trailStep = 0; trailStep < 5; trailStep++)
		{
			animSprites[1].setPosition((trailSpritesX1 >> 16),(trailSpritesY1 >> 16));
	
			animSprites[1].drawSprite(g);
			
			trailSpritesX1 += step11;
			trailSpritesY1 += step22;


		}

		// The head is drawn after the trail so it appears on top.
		animSprites[0].saveAndRestoreState(savedStates[0]);

		animSprites[0].setTransform(transform);
		animSprites[0].setPosition(screenX, screenY);
		animSprites[0].drawSprite(g);
	 
		animSprites[0].saveAndRestoreState( savedStates[0]);
	}



	public boolean isActive() 
	{
		return moving;
	}

	public int getX()
	{
		return posX;
	}

	public int getY()
	{

		return posY;
	}

	public int getWidth() 	{
		return width;
	}

	public int getHeight()
	{
		return transform;
	}

	public void startAction()
	{
		explosive = true;
	}

	public void stopAction()
	{
		explosive = false;
		
	}

	public boolean moveTo(int toX, int toY)
	{
		
		// A negative coordinate leaves that axis without a target.
		targetX = toX;
		targetY = toY;
		needsTarget = false;
		return true;
	}

	public boolean doAction(int type2)
	{
			
		// Values 0 and 1 set actionFlag and any other value sets actionCode; every call blocks new
		// random targets until actionCode 5 is seen.
		actionReady = false;
		
		if(type2 == 0 || type2 == 1)
			actionFlag = type2;
		else
			actionCode = type2;
		
		return true;
	}

	public int getType() {
		return type;
	}

	public boolean isVisible() 
	{
		return visible;
	}
	
	public void onHit(int targetType, int index, int direction)
	{
		
	
		// Records the platform slot freed at the end of the dissolve and restarts movement with
		// full speedFP.
		platformIndex = index;
		moving = true;
		speedFP = 256;
	}
}
