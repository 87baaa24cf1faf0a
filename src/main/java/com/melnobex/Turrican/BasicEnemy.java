/*
 * Runs an enemy built from two AnimatedSprites: sprite 0 is the body, drawn at the origin, and
 * sprite 1 orbits it at a varying angle. init must run first, because it stores the sprite array
 * and claims one saved-state slot per sprite. Each tick, reset checks the distance to the player
 * and applies collision damage through updateCollision. It then either explodes the enemy or
 * steers the orbit angle, and computes the orbit offset that draw uses. update gives the claimed
 * slots back.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class BasicEnemy extends GameEntity {
	int                     posX = 0;
	/**
	 * Acts as hit points: each hit counted in updateCollision subtracts 32, and reset explodes the
	 * enemy once this is negative, so 256 survives 8 hits and dies on the 9th (256 - 9*32 = -32).
	 */
	int                     speed = 256;                           // Reduced by hits; below 0 the enemy explodes
	int[]                   easeTable = {18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2};
	int                     posY = 0;
	boolean                 alive = false;
	boolean                 active = true;
	int                     type;
	int                     health;
	int                     animTimer;
	int                     targetId = -1;                         // Target angle of the orbiting sprite, -1 when none
	/**
	 * Cleared by reset when the enemy explodes, so the entity then reports itself inactive.
	 */
	boolean                 facingRight = true;                    // Returned by isActive()
	/**
	 * Number of reset calls between two distance checks against the player.
	 */
	int                     shootTimer = GameState.PLAYER_MAX_HEALTH;
	boolean                 onGround = false;
	boolean                 jumping = false;
	boolean                 falling = false;
	boolean                 attacking = false;
	boolean                 spawning = false;
	boolean                 dying = false;
	boolean                 dead = false;
	boolean                 patrolling = false;
	boolean                 pendingFlag = false;

	int                     lastX = 0;
	int                     enemyType = -1;
	int                     worldX = 0;
	int                     worldY = 0;
	int                     extraParam = 0;
	int                     height = 0;
	int                     width = 0;
	int                     dx = 0;
	int                     dy = 0;
	int                     originX = 0;
	int                     originY = 0;
	int                     drawX = 0;
	int                     drawY = 0;
	int                     targetX = 0;
	int                     targetY = 0;
	int                     angle = 0;
	int                     targetXValue = -1;
	int                     targetYValue = -1;
	boolean                 moveIdle = true;
	int                     actionCode0 = 0;
	int                     actionCode = 0;
	boolean                 actionIdle = true;
	boolean                 visible = false;
	int                     maxSpeed = 256;                        // UNUSED
	int[]                   stateIds;
	/**
	 * Added to a base of 0 or 270 to form the target orbit angle in degrees.
	 */
	int[]                   angleSteps = {20, 40, 60, 80};
	int                     angleIndex = 0;
	int                     multiplier = 1;
	int                     patrolCount = 0;
	int                     patrolDelay = 10;
	int                     lastDx = 0;
	int                     flagId;
	int                     shootCounter = 0;
	int                     shooterIndex;

	public AnimatedSprite[] animSprites;

	int                     hitCount;
	int						auxX = 0;
	int						auxY = 0;
	int						orbitX = 0;				// Orbit offset from polar-cartesian conversion
	int						orbitY = 0;

	public BasicEnemy(int phase) {}

	/**
	 * releaseState switches each sprite to this enemy's slot, resets its frame unless it is
	 * rotating, and frees the slot so acquireState can hand it out again.
	 */
	public void update() {
		for (int n = 0; n < animSprites.length; n++)
		{
			//Reset spritesheet state ids
			animSprites[n].releaseState(stateIds[n]);
		}
	}

	public void init(AnimatedSprite[] sprite, int xpos, int ypos, int itemType, int w, int h, int flag_id)
	{

		this.animSprites = sprite;
		this.worldX = xpos;
		this.worldY = ypos;
		this.extraParam = itemType;
		this.height = h;
		this.width = w;

		originX = worldX;
		originY = worldY;

		stateIds=new int[animSprites.length];

		for (int n = 0; n < animSprites.length; ++n)
		{
			// initStatePool builds a fresh, all-free tracker, so the first acquireState returns
			// slot 0; any slots already saved on that sprite are discarded.
			animSprites[n].initStatePool(32);
			stateIds[n] = animSprites[n].acquireState();
		}

		targetXValue = originX + (GameState.randomInt(100) - 50);
		targetYValue = originY - (GameState.randomInt(96));
		flagId = flag_id;
		facingRight = true;
		speed = 256;
		
	}

	public void updateCollision() {
		// Calculate draw coordinates relative to world and camera origin
		dx = worldX - GameState.cameraX;
		dy = worldY - GameState.cameraY;

		// Restore correct sprite state & position it
		animSprites[0].saveAndRestoreState(stateIds[0]);
		// The slot must be restored first so the damage check sees this enemy's position; height
		// doubles as the transform code.
		animSprites[0].setTransform(height);
		animSprites[0].setPosition(dx, dy);
		// Each hit registered in the sprite pool reduces speed
		hitCount = GameState.spritePool.damageAt(animSprites[0], GameState.cameraX, GameState.cameraY, 2);
		// Each hit costs 32 speed (hitCount << 5); the player entity loses none.
		if(GameState.player != this)
			speed -= hitCount << 5;

	}

	public void reset() {

		shootCounter ++;
		
			// Compares squared distances to avoid a square root, e.g. offsets 30 and 40 give 900 +
			// 1600 = 2500 against SCORE_MAX.
			if(shootCounter > shootTimer) // Timer
			{
				// Check the squared distance to the player
				dx = GameState.player.getX();
				dy = GameState.player.getY();
				dx = Math.abs(worldX-dx);
				dy = Math.abs(worldY-dy);
				dx *= dx;
				dy *= dy;
				if(dx+dy > GameState.SCORE_MAX)	// Too far away from the player: remove the enemy
					speed = -1;
				shootCounter = 0;
			}

		updateCollision();

		if(speed < 0)
		{
			//Produce explosion particles, deactivate and set the level flag
			GameState.spritePool.setupSpriteEntry(32, worldX, worldY - animSprites[0].halfHeight, 0, 0);
			// Two explosion entries, at the centre and half a frame higher; shooterIndex comes
			// from onHit.
			GameState.spritePool.setupSpriteEntry(32, worldX, worldY, 0, 0);

			facingRight = false;
			GameState.entityManager.shooterActive[shooterIndex] = false;
			GameState.setFlag((byte)flagId);
		}
		else
		{

			if(falling)
			{	// Controlled by the player's keys
				// Set through startAction: up turns the angle down and down turns it up; fire sets
				// patrolling, which shrinks the orbit radius and emits particles.
				attacking = GameState.keyUp;
				spawning = GameState.keyDown;
				dying = GameState.keyLeft;
				dead = GameState.keyRight;
				patrolling = GameState.keyFire;
			} else {
				attacking = false;
				spawning = false;
				dying =false;
				dead = false;
				patrolling = false;
				
				// Patrol circle stuff!
			
				dx = originX - GameState.player.getX();
				dy = originY - GameState.player.getY();

				if(targetId < 0)
				{
					if(patrolCount > 3)
					{
						patrolling = true;
						patrolCount = 0;
					}
					patrolDelay = 0;

					if(dx <= 0) { targetId=270; } else { targetId=0; }
					// Pick the nearest angle step from the direction to the player
					angleIndex = (dy == 0) ? angleSteps.length : Math.abs(dx / dy);
					// Example: dx = -60, dy = 20 gives base 270 and ratio 3. If lastDx was 0, the
					// ratio is lowered to 2, the left-side rule makes it 2 - 2 = 0, and the target
					// becomes 290.
					if(dx > lastDx) angleIndex++;
					if(dx < lastDx) angleIndex--;
					lastDx = dx;
					// Exception for left side
					if(targetId == 270) angleIndex = 2 - (angleIndex);
					if(angleIndex > 3) angleIndex = 3;
					if(angleIndex < 0) angleIndex = 0;

					targetId += angleSteps[angleIndex];
				}
				patrolCount++;
				if(targetId > 0)
				{
					// Turn across the 0/360 boundary when needed
					if(targetId > 270 && angle < 90) attacking = true;
					else if (targetId < 90 && angle > 270) spawning = true;
					else
					{
						// Normal case: turn toward the target, and drop it once within 8 degrees
						// so a new one is picked next tick. The branches above instead turn across
						// 0/360.
						if(targetId < angle) attacking = true;
						if(targetId > angle) spawning = true;
						// Target reached
						if(Math.abs(targetId - angle) < 8)
						{
							targetId = -1;
						}
					}
				}
			}

			if(attacking)
			{
				// The angle stays outside 90..270: entering that band snaps to 269, and dropping
				// below 0 adds 359, so -4 becomes 355.
				angle -= 4;
				if(angle <= 270 && angle >= 90)
				{
					angle = 269;
				}
				if(angle < 0)
				{
					angle += 359;
				}
			}
			if(spawning)
			{
				angle += 4;
				if(angle >= 90 && angle <= 270)
				{
					angle = 89;
				}
				if(angle > 359)
				{
					angle -= 359;
				}
			}

			// Now set the new targets for the orbiting sprite

			type = 0;
			// type is 0, so only the health terms remain and the orbit radius is 50 when
			// patrolling, else 60.
			if(patrolling)
			{
				health = 50;
			}
			else
			{
				health = 60;
			}
			animTimer = angle;
			
			// Scales degrees to a table index by 186413/65536; for example, 90 degrees gives index
			// 255.
			orbitX = type * ParticleSystem.sin_64x[(animTimer * 186413) >> 16];
			orbitX = orbitX - (health * ParticleSystem.cos_64x[(animTimer * 186413) >> 16]);
			orbitY = type * ParticleSystem.cos_64x[(animTimer * 186413) >> 16];
			orbitY = orbitY + (health * ParticleSystem.sin_64x[(animTimer * 186413) >> 16]);

			// The particle starts at twice the drawn offset (>> 15 rather than >> 16), and its
			// velocity is the offset >> 18.
			if(patrolling)
				GameState.spritePool.setupSpriteEntry(2, originX + (orbitX >> 15), (originY - 12) + (orbitY >> 15), orbitX >> 18, orbitY >> 18);
		}



	}

	public void draw(Graphics g, int xpos, int ypos)
	{

		// Calculate draw coordinates relative to world and camera origin
		dx = worldX - GameState.cameraX;
		dy = worldY - GameState.cameraY;
		drawX = originX - GameState.cameraX;
		drawY = originY - GameState.cameraY;

		// Draw the orbiting sprite
		animSprites[1].setRotationFrame(animTimer);
		// setRotationFrame maps the angle to a rotation frame; sprite 1 keeps no per-enemy slot
		// here.
		animSprites[1].setPosition(drawX + (orbitX >> 16), (drawY - 12) + (orbitY >> 16));
		animSprites[1].drawSprite(g);

		// Draw entity sprite
		animSprites[0].saveAndRestoreState(stateIds[0]);
		// The second saveAndRestoreState into the same slot stores this frame and animation time
		// back before leaving.
		animSprites[0].setFrame(GameState.spriteCount);
		animSprites[0].setTransform(height);
		animSprites[0].setPosition(drawX, drawY);
		animSprites[0].drawSprite(g);

		// Return state
		animSprites[0].saveAndRestoreState(stateIds[0]);
	}

	public boolean isActive() {
		return facingRight;
	}

	public int getX() {
		return worldX;
	}

	public int getY() {
		return worldY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		// Also used as the sprite transform code in updateCollision and draw.
		return height;
	}

	public void startAction() {
		falling = true;
	}

	public void stopAction() {
		falling = false;
	}

	/**
	 * Stores the target and marks movement busy; always returns true.
	 */
	public boolean moveTo(int x, int y)
	{
		targetXValue = x;
		targetYValue = y;
		moveIdle = false;
		return true;
	}

	public boolean doAction(int actionCode) {
		actionIdle = false;
		// Codes 0 and 1 go to actionCode0 and all others to actionCode; always returns true.
		if(actionCode == 0 || actionCode == 1)
		{
			actionCode0 = actionCode;
		} else {
			this.actionCode = actionCode;
		}
		return true;
	}

	public int getType() {
		return enemyType;
	}

	public boolean isVisible() {
		return visible;
	}

	public void onHit( int param1, int param2, int param3)
	{
		// Only the second argument is kept; reset uses it to clear this shooter's active entry on
		// explosion.
		this.shooterIndex = param2;
	}
}
