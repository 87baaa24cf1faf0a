/*
 * Runs one of five boss behaviours chosen by bossType, moving the boss, placing its part sprites,
 * applying hits and painting it. interact must run first: it stores the part sprites, sets the
 * first targets and per-type health, and fills the trail and waypoint tables. On each frame
 * reset() calls updateParts(), which positions the hit-tested part relative to the camera and
 * subtracts 32 health per hit. Types 1 and 4 steer toward moving targets with capped velocity and
 * back off from solid tiles. Type 3 drives a ten-entry ring of 16.16 fixed-point positions through
 * waypoints, type 2 alternates animation phases, and type 5 steers itself through key flags and
 * falls when dying.
 */
package com.melnobex.Turrican;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Boss entity. Provides AI control for a boss built from several part sprites
 */
public class Boss extends Entity
{
	
	/**
	 * Returns true while the boss is alive
	 */
	public final boolean isDead() { return alive; }
	
	/**
	 * Returns true if the player overlaps the boss sprite
	 * @return
	 */
	public final boolean playerOverlaps()
	{
		// Only types 1 and 3 test overlap; type 1 uses parts[0], type 3 uses the head segment
		// parts[1], and every other type returns false.
		switch (bossType)
		{
			case 1:
				if (parts[0].overlapsSprite(Game.player.getSprite())) return true;
				break;
			case 3:
				if (parts[1].overlapsSprite(Game.player.getSprite())) return true;
				break;
		}
		return false;
	}
	
	// variables
	int dropId2;
	/**
	 * One value per part, read from acquireState in interact and handed back by resetParts and
	 * updateParts.
	 */
	int[] partHealth;
	
	public boolean alive = true;
	int seed;
	Random random = new Random();
	int bossType = 0;
	/**
	 * Five slots, but nextTarget cycles indices 0 to 3, so index 4 is never read.
	 */
	int[] targetXs = new int[5];
	int[] targetYs = new int[5];
	AnimatedSprite[] parts;
	/**
	 * Ring of ten [x, y] positions in 16.16 fixed point for type 3. trailHead is the newest entry
	 * and trailTail the slot written next, so the first step writes slot 0 and makes it the head.
	 */
	int[][] trail = new int[10][2];
	int trailHead = 9;
	int trailTail = 0;
	int startX = 0;
	int startY = 0;
	/**
	 * World coordinates shifted left by 16 to match the trail's fixed-point scale; entries 0 to 8
	 * are filled and type 3 cycles 0 to 7.
	 */
	int[][] waypoints = new int[10][2];
	int waypointIndex = 0;
	int facing;

	int posX = 0;
	int posY = 0;
	int velX = 0;
	int velY = 0;
	int targetX = 0;
	int targetY = 0;
	int targetIndex = 0;
	int accelX = 0;
	int accelY = 0;
	/**
	 * Death is tested as health < 0, so a boss at exactly 0 is still alive.
	 */
	int health = 3500;
	int[] offset = new int[2];
	int baseSpeed = 100;
	int[] speedTable = { 19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 0, 0, 0 };
	int counter = 0;
	int phase = 0;
	int hits = 0;
	boolean active = false;
	/**
	 * Type 4's orbit angle in degrees, kept in 0..359 by adding 8 and wrapping.
	 */
	int angle = 90;
	int spawnDelay = 0;
	int dropId = 0;
	int orbitScale = 0;
	int orbitRadius = 130;
	int drawIndex = 0;
	int anchorX;
	int anchorY;
	int speedLevel = 0;
	int partIndex = 0;
	int partIndex2 = 1;
	int fireInterval = 20;
	/**
	 * Type 5 pre-decrements this and fires at zero, so with an interval of 20 it fires on every
	 * 20th frame.
	 */
	int fireTimer = fireInterval;
	
	/**
	 * Ctor
	 * @param _bossType
	 */
	public Boss(int _bossType)
	{
		bossType = _bossType;
	}
	
	/**
	 * Hands each part sprite its stored state
	 */
	public final void resetParts()
	{
		// Needs interact to have run first, so parts and partHealth exist with equal lengths.
		for (int part = 0; part < parts.length; part++)
		{
			parts[part].resetState(partHealth[part]);
		}
	}
	
	/**
	 * Constructs a boss at a particular position with a particular set of animated part sprites
	 * @param _parts
	 * @param _posX
	 * @param _posY
	 * @param _dropId
	 * @param _spawnDelay
	 * @param _facing
	 * @param _dropId2
	 */
	public final void interact(AnimatedSprite[] _parts, int _posX, int _posY, int _dropId, int _spawnDelay, int _facing, int _dropId2)
	{
        System.out.println("Constructing boss!");
		parts = _parts;
		posX = _posX;
		posY = _posY;
		startX = posX;
		startY = posY;
		// Starting targets: index 0 is 200 px right, index 1 the start point, index 2 200 px left;
		// index 3 keeps its old value.
		targetXs[0] = posX + 200;
		targetYs[0] = posY;
		targetXs[1] = posX;
		targetYs[1] = posY;
		targetYs[2] = posY;
		targetXs[2] = posX - 200;
		// targetIndex goes from 0 to 1 here, so the first target is the start point itself.
		nextTarget();
		dropId = _dropId;
		facing = AnimatedSprite.MODE_NONE;
		health = 1500;
		active = false;
		random = new Random(seed << 8); // resets pattern...
		facing = _facing;
		spawnDelay = _spawnDelay;
		// Each part's state is captured once here so updateParts and resetParts can restore it
		// later.
		partHealth = new int[parts.length];
		for (int part = 0; part < parts.length; part++)
		{
			partHealth[part] = parts[part].acquireState();
		}
		dropId2 = _dropId2;
		// Types not listed keep the 1500 set above.
		switch (bossType)
		{
			case 1:
				health = 1500;
				break;
			case 2:
				health = 1500;
				break;
			case 3:
				health = 500;
				break;
			case 4:
				health = 3500;
				break;
			case 5:
				health = 1500;
				// For type 5, playerY serves as the vertical goal, and anchorX holds the start
				// height used as the base for random hover goals.
				playerY = posY;
				anchorX = posY;
				anchorY = posY - 200;
				break;
		}
		// All ten trail entries start on the spawn point, so the segments are drawn stacked until
		// the head moves away.
		for (int i = 0; i < 10; i++)
		{
			trail[i][0] = startX << 16;
			trail[i][1] = startY << 16;
		}
		// Fixed world coordinates for type 3's path; entry 9 stays zero.
		waypoints[0][0] = 1272<<16;
		waypoints[0][1] = 624<<16;
		waypoints[1][0] = 1272<<16;
		waypoints[1][1] = 528<<16;
		waypoints[2][0] = 1393<<16;
		waypoints[2][1] = 672<<16;
		waypoints[3][0] = 1488<<16;
		waypoints[3][1] = 552<<16;
		waypoints[4][0] = 1608<<16;
		waypoints[4][1] = 672<<16;
		waypoints[5][0] = 1680<<16;
		waypoints[5][1] = 648<<16;
		waypoints[6][0] = 1752<<16;
		waypoints[6][1] = 576<<16;
		waypoints[7][0] = 1368<<16;
		waypoints[7][1] = 576<<16;
		waypoints[8][0] = 1680<<16;
		waypoints[8][1] = 648<<16;
	}
	
	int playerX;
	int playerY;
	int tile = 0;
	/**
	 * Hit count returned by Game.level.hitActors in updateParts.
	 */
	int hitResult;
	
	/**
	 * Updates the boss for one frame
	 */
	public final void reset()
	{
		// Despite its name, this is the per-frame update; each case returns early once the boss
		// dies or while it waits for the player.
		switch (bossType)
		{
			case 1:
				playerX = Game.player.getX();
				playerY = Game.player.getY();
				updateParts();
				if (playerOverlaps())
				{
					health += Game.player.getAttribute(1);
				}
				// Death: five explosion particles around the boss, the dropId2 flag set, the input
				// slot disabled and alive cleared.
				if (health < 0)
				{
					Game.level.spawnParticleNear(32, posX, posY, 0, 0);
					Game.level.spawnParticleNear(32, posX + 16, posY - 16, 0, 0);
					Game.level.spawnParticleNear(32, posX + 16, posY - 16, 0, 0);
					Game.level.spawnParticleNear(32, posX - 16, posY + 16, 0, 0);
					Game.level.spawnParticleNear(32, posX - 16, posY + 16, 0, 0);
					Game.setFlag((byte)dropId2);
					alive = false;
					Game.input.enabled[slot] = false;
					return;
				}
				// Dormant until the player is within 200 px on both axes; until then nothing below
				// runs.
				if (!active)
				{
					if (Math.abs(playerX - posX) < 200 && Math.abs(playerY - posY) < 200)
					{
						active = true;
						targetXs[0] = playerX - 200;
						targetYs[0] = playerY - 128;
						targetXs[3] = playerX - 200;
						targetYs[3] = playerY - 128;
						targetXs[1] = playerX;
						targetYs[1] = playerY + 32;
						targetXs[2] = playerX + 200;
						targetYs[2] = playerY - 128;
					}
					else
					{
						return;
					}
				}
				// Targets are re-centred on the player every frame: 0 and 3 up-left, 1 just below,
				// 2 up-right. nextTarget steps 1, 2, 3, 0, so the boss swoops left, under, then
				// right.
				targetXs[3] = playerX - 156;
				targetYs[3] = playerY - 64;
				targetXs[0] = playerX - 156;
				targetYs[0] = playerY - 64;
				targetXs[1] = playerX;
				targetYs[1] = playerY + 32;
				targetXs[2] = playerX + 156;
				targetYs[2] = playerY - 64;
				// Within 64 px on both axes counts as reached.
				if (Math.abs(targetX - posX) < 64 && Math.abs(targetY - posY) < 64)
				{
					nextTarget();
				}
				// Velocity changes by 1 per frame toward the target and is clamped to ±6; on an
				// equal coordinate it keeps its value.
				if (targetX < posX)
				{
					velX--;
					if (velX < -6) velX = -6;
				}
				else if (targetX > posX)
				{
					velX++;
					if (velX > 6) velX = 6;
				}
				if (targetY < posY)
				{
					velY--;
					if (velY < -6) velY = -6;
				}
				else if (targetY > posY)
				{
					velY++;
					if (velY > 6) velY = 6;
				}
				// Each axis is moved and tested separately so only a blocked step is undone;
				// hitting a tile also switches target and shakes the view.
				posX += velX;
				if (isBlocked())
				{
					nextTarget();
					posX -= velX;
					Game.hud.shake(velX, velY);
				}
				posY += velY;
				if (isBlocked())
				{
					nextTarget();
					posY -= velY;
					Game.hud.shake(velX, velY);
				}
				break;
			case 2:
			{
				// Always active; phase flips each time the animating part reports finished.
				active = true;
				updateParts();
				if (health < 0)
				{
					Game.level.spawnParticleNear(32, posX, posY, 0, 0);
					Game.level.spawnParticleNear(32, posX + 16, posY - 16, 0, 0);
					Game.level.spawnParticleNear(32, posX + 16, posY - 16, 0, 0);
					Game.level.spawnParticleNear(32, posX - 16, posY + 16, 0, 0);
					Game.level.spawnParticleNear(32, posX - 16, posY + 16, 0, 0);
					Game.setFlag((byte)dropId2);
					alive = false;
					Game.input.enabled[slot] = false;
					return;
				}
				if (Game.randomBelow(8) > 6)
				{
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
				}
				// Phase 0 ends when parts[0] finishes and restarts parts[1]; phase 1 ends when
				// parts[1] finishes and restarts parts[0] and parts[3]. paint changes draw order
				// by phase.
				if (phase == 0 && parts[0].finished)
				{
					phase = 1;
					parts[1].reset();
					parts[1].finished = false;
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
					Game.level.spawnParticleNear(2, posX-50, posY-40, -3 - Game.randomBelow(6), 3 + Game.randomBelow(6));
				}
				Game.player.getParam(-1);
				if (phase == 1 && parts[1].finished)
				{
					phase = 0;
					parts[0].reset();
					parts[3].reset();
					parts[0].finished = false;
					parts[3].finished = false;
				}
				break;
			}
			case 3:
				active = true;
				updateParts();
				if (playerOverlaps())
				{
					health += Game.player.getAttribute(2);
				}
				if (health < 0)
				{
					Game.level.spawnParticleNear(32, trail[trailHead][0], trail[trailHead][1], 0, 0);

					Game.setFlag((byte)dropId2);
					alive = false;
					Game.input.enabled[slot] = false;
					return;
				}
				// Acceleration changes by 32767 (just under 0.5 px in 16.16) per frame toward the
				// waypoint and is capped at ±393216 (6 px). From 0 it takes 12 frames to reach
				// 393204, and the 13th frame clamps.
				if (trail[trailHead][0] < waypoints[waypointIndex][0])
				{
					accelX += 32767;
					if (accelX > 393216) accelX = 393216;
				}
				else
				{
					accelX -= 32767;
					if (accelX < -393216) accelX = -393216;
				}
				if (trail[trailHead][1] < waypoints[waypointIndex][1])
				{
					accelY += 32767;
					if (accelY > 393216) accelY = 393216;
				}
				else
				{
					accelY -= 32767;
					if (accelY < -393216) accelY = -393216;
				}
				// The new head is written into the tail slot as old head plus acceleration, then
				// the tail advances modulo 10, so the previous nine positions remain as body
				// segments.
				trail[trailTail][0] = trail[trailHead][0] + accelX;
				trail[trailTail][1] = trail[trailHead][1] + accelY;
				trailHead = trailTail;
				trailTail++;
				if (trailTail > 9) trailTail = 0;
				// Within 48 px (48 << 16) on both axes moves to the next waypoint; wrapping after
				// 7 means entry 8 is never visited.
				if (Math.abs(waypoints[waypointIndex][0] - trail[trailHead][0]) < 48 << 16 && Math.abs(waypoints[waypointIndex][1] - trail[trailHead][1]) < 48 << 16)
				{
					waypointIndex++;
					if (waypointIndex > 7) waypointIndex = 0;
				}
				break;
			case 4:
				playerX = Game.player.getX();
				playerY = Game.player.getY();
				updateParts();
				if (playerOverlaps())
				{
					health += Game.player.getAttribute(1);
				}
				if (health < 0)
				{
					Game.level.spawnParticleNear(32, posX, posY, 0, 0);
					Game.level.spawnParticleNear(32, posX + 16, posY - 16, 0, 0);
					Game.level.spawnParticleNear(32, posX + 16, posY - 16, 0, 0);
					Game.level.spawnParticleNear(32, posX - 16, posY + 16, 0, 0);
					Game.level.spawnParticleNear(32, posX - 16, posY + 16, 0, 0);
					// Type 4 records Progress.lastHitDeath instead of setting a drop flag.
					Progress.lastHitDeath = 5;
					alive = false;
					Game.input.enabled[slot] = false;
					return;
				}
				if (!active)
				{
					if (Math.abs(playerX - posX) < 200 && Math.abs(playerY - posY) < 200)
					{
						active = true;
						aim(angle);
					}
					else
					{
						return;
					}
				}
				// The target is a fixed world point plus the orbit offset from aim. Each time it
				// is reached within 16 px the angle advances 8 degrees, so a full circle takes 45
				// steps.
				targetX = 1076 + offset[0];
				targetY = 312 + offset[1];
				if (Math.abs(targetX - posX) < 16 && Math.abs(targetY - posY) < 16)
				{
					angle += 8;
					if (angle >= 360) angle -= 360;
					aim(angle);
				}
				// Slower than type 1: velocity is clamped to ±2.
				if (targetX < posX)
				{
					velX--;
					if (velX < -2) velX = -2;
				}
				else if (targetX > posX)
				{
					velX++;
					if (velX > 2) velX = 2;
				}
				if (targetY < posY)
				{
					velY--;
					if (velY < -2) velY = -2;
				}
				else if (targetY > posY)
				{
					velY++;
					if (velY > 2) velY = 2;
				}
				posX += velX;
				if (isBlocked())
				{
					nextTarget();
					posX -= velX;
					Game.hud.shake(velX, velY);
				}
				posY += velY;
				if (isBlocked())
				{
					nextTarget();
					posY -= velY;
					Game.hud.shake(velX, velY);
				}
				// Emits a particle moving opposite the orbit offset, scaled down by 32.
				if (Game.randomBelow(4) > 1) Game.level.spawnParticleNear(4, posX, posY, -(offset[0] >> 5), -(offset[1] >> 5));
				break;
			case 5:
				updateParts();
				if (playerOverlaps())
				{
					Game.player.getAttribute(1);
				}
				// Once health drops below zero the boss falls (see below). After it leaves the
				// screen, a dropId below 256 removes it; otherwise it respawns at the checkpoint
				// with 256 health. The flag is set in both cases.
				if (health < 0)
				{
					dying = true;
					if (exploded)
					{
						if (dropId < 256)
						{
							alive = false;
							Game.input.enabled[slot] = false;
						}
						else
						{
							posX = checkpointX;
							posY = checkpointY;
							health = 256;
							dying = false;
							exploded = false;
							fallSpeed = 1;
						}
						Game.setFlag((byte)dropId2);
						return;
					}
				}
				// When set, the key flags copy the player's inputs and the break skips the AI,
				// falling and movement code below.
				if (eyesBehindMe)
				{
					keyLeft = Game.moveLeft;
					keyRight = Game.moveRight;
					keyUp = Game.fireHeld;
					keyDown = Game.jumpHeld;
					keyFire = Game.ducking;
					break;
				}
				else
				{
					keyLeft = false;
					keyRight = false;
					keyUp = false;
					keyDown = false;
					keyFire = false;
					// A new vertical goal is picked only when not hovering. The && clauses bind
					// first: if the player is more than 24 px behind the facing side, the goal is
					// a random height up to 200 px above anchorX and is held by setting hovering;
					// otherwise it tracks the player's y.
					if (!hovering)
					{
						if (facing == 0 && Game.player.getX() < posX - 24 || facing == 1 && Game.player.getX() > posX + 24)
						{
							playerY = anchorX - Game.randomBelow(200);
							hovering = true;
						}
						else
						{
							playerY = Game.player.getY();
							hovering = false;
						}
					}

					// Move.
					if (playerY < posY)
					{
						keyUp = true;
						keyDown = false;
					}
					else if (playerY > posY)
					{
						keyUp = false;
						keyDown = true;
					}
					else
					{
						// Reaching the goal clears hovering, so the next frame picks a new goal.
						hovering = false;
					}
					// Fire.
					if (--fireTimer == 0)
					{
						fireTimer = fireInterval;
						if (facing == 0)
						{
							fireAt(180, posX + 40, posY, -10, 0);
							fireAt(135, posX + 44, posY - 16, -10, 0);
							fireAt(225, posX + 44, posY + 16, -10, 0);
						}
						else
						{
							fireAt(0, posX - 40, posY, -10, 0);
							fireAt(45, posX - 40, posY - 16, -10, 0);
							fireAt(315, posX - 40, posY + 16, -10, 0);
						}
					}
				}
                // Fall speed is post-incremented, so steps go 1, 2, ... 6 and the clamp then holds
                // 6. The boss drifts 1 px sideways per frame and explodes once it is more than 176
                // px below cameraY.
                if (dying)
                {
                	posY += fallSpeed++;
                	if (facing == 0)
                	{
                		posX++;
                	}
                	else
                	{
                		posX--;
                	}
                	if (fallSpeed > 6) fallSpeed = 6;
                    // Starting at 1, the first burst comes on the second frame; after reloading to
                    // 3, a burst follows every fourth frame.
                    if (fireCooldown-- <= 0)
                    {
                        fireCooldown = fireRepeat;

                        Game.level.spawnParticleNear(32, posX - 10, posY - 15, 2, 2);
                        Game.level.spawnParticleNear(32, posX + 10, posY + 15, 2, 2);
                        Game.level.spawnParticleNear(32, posX - 10, posY + 15, 2, 2);
                        Game.level.spawnParticleNear(32, posX + 10, posY - 15, 2, 2);
                    }
                	if (posY > Game.cameraY + 176)
                	{
                		exploded = true;
                	}
                }
                else
                {
    				// Move y.
                	if (keyUp) posY--;
                	else if (keyDown) posY++;
					// If any key flag is set and the new spot is blocked, the step is reverted.
					if ((keyLeft | keyRight | keyUp | keyDown) && isBlocked())
					{
						// Undo movement.
						if (keyUp) posY++;
						if (keyDown) posY--;
						if (keyLeft) posX++;
						if (keyRight) posX--;
					}
                }
				break;
		}
	}
	int shotDx = 0;
	int shotDy = 0;
	public final boolean isBlocked()
	{
		// Samples the tile at posX and at the part's lower edge (posY + halfHeight). Example: posX
		// 480 gives 480 * 2731 = 1310880, shifted right 16 = 20.
		try
		{
			// multiplying by 2731 and shifting by 16 divides by 24, the tile size
			tile = Game.tileGrid[(posX * 2731) >> 16][((posY + parts[0].halfHeight) * 2731) >> 16];
			// Only tile values from 1 to limit - 1 block; 0 and values at or above the limit do
			// not.
			if (tile > 0 && tile < Game.weapons.limit) return true;
		}
		catch (Exception e)
		{
			// An out-of-range grid index throws, and that counts as not blocked.
			return false;
		}
		return false;
	}
	/**
	 * Index into Game.input.enabled that is cleared on death; assigned in setPosition.
	 */
	int slot = 0;
	public final void updateParts()
	{
		// Cleared first so an unhandled type deals no damage.
		hitResult = 0;
		switch (bossType)
		{
			case 1:
				relX = posX - Game.cameraX;
				relY = posY - Game.cameraY;
				// The captured part state is restored before the frame is chosen and the sprite is
				// placed.
				parts[0].restoreState(partHealth[0]);
				parts[0].setState(facing);
				parts[0].setRefPixelPosition2(relX, relY);
				hitResult = Game.level.hitActors(parts[0], Game.cameraX, Game.cameraY, 0);
				break;
			case 2:
				// The same offsets paint uses for parts[1], so hits line up with the drawn sprite.
				relX = posX - Game.cameraX - 33;
				relY = posY - Game.cameraY - 38;
				parts[1].setRefPixelPosition2(relX, relY);
				hitResult = Game.level.hitActors(parts[1], Game.cameraX, Game.cameraY, 0);
				break;
			case 3:
                // The head position is converted from 16.16 to pixels before the camera is
                // subtracted.
                relX = (trail[trailHead][0]>>16) - Game.cameraX;
                relY = (trail[trailHead][1]>>16) - Game.cameraY;
				parts[1].setRefPixelPosition2(relX, relY);
				hitResult = Game.level.hitActors(parts[1], Game.cameraX, Game.cameraY, 0);
				break;
			case 4:
				relX = posX - Game.cameraX;
				relY = posY - Game.cameraY;
				parts[0].restoreState(partHealth[0]);
				parts[0].setState(facing);
				parts[0].setRefPixelPosition2(relX, relY);
				hitResult = Game.level.hitActors(parts[0], Game.cameraX, Game.cameraY, 0);
				break;
			case 5:
				relX = posX - Game.cameraX;
				relY = posY - Game.cameraY;
				// Type 5 tests two parts: damage from the one 36 px ahead is applied at once, and
				// the second part's count is applied after the switch.
				parts[partIndex2].setState(facing);
				if (facing == 0) parts[partIndex2].setRefPixelPosition2(relX + 36, relY);
				else parts[partIndex2].setRefPixelPosition2(relX - 36, relY);
				hitResult = Game.level.hitActors(parts[partIndex2], Game.cameraX, Game.cameraY, 2);
				health -= hitResult << 5;
				parts[partIndex].setState(facing);
				parts[partIndex].setRefPixelPosition2(relX, relY);
				hitResult = Game.level.hitActors(parts[partIndex], Game.cameraX, Game.cameraY, 2);
				break;
		}
		health -= hitResult << 5;
	}
	int relX = 0;
	int relY = 0;
	public final void paint(Graphics g, int xOffset, int yOffset)
	{
		relX = posX - Game.cameraX;
		relY = posY - Game.cameraY;
		switch (bossType)
		{
			case 1:
				parts[0].restoreState(seed);
                parts[0].setRefPixelPosition2(relX, relY);
		 		parts[0].setState(facing);
                parts[0].paint2(g);
		 		parts[0].restoreState(seed);
				break;
			case 2:
				// Later draws cover earlier ones: phase 1 draws parts[3] and parts[0] before
				// parts[1], so the layering differs from phase 0.
				if (phase == 1)
				{
					parts[3].setRefPixelPosition2(relX+12, relY-8);
					parts[3].paint2(g);
					parts[0].setRefPixelPosition2(relX-52, relY+8);
					parts[0].paint2(g);
					parts[1].setRefPixelPosition2(relX-33, relY-38);
					parts[1].paint2(g);
					parts[2].setRefPixelPosition2(relX-20, relY+64);
					parts[2].paint2(g);
				}
				else
				{
					parts[1].setRefPixelPosition2(relX-33, relY-38);
					parts[1].paint2(g);
					parts[3].setRefPixelPosition2(relX+12, relY-8);
					parts[3].paint2(g);
					parts[0].setRefPixelPosition2(relX-52, relY+8);
					parts[0].paint2(g);
					parts[2].setRefPixelPosition2(relX-20, relY+64);
					parts[2].paint2(g);
				}
				break;
			case 3:
				// Segments are drawn from oldest to newest, and the head is drawn last so it sits
				// on top.
				drawIndex = trailTail;
				while (drawIndex != trailHead)
				{
	                relX = (trail[drawIndex][0]>>16) - Game.cameraX;
	                relY = (trail[drawIndex][1]>>16) - Game.cameraY;
					parts[1].setRefPixelPosition2(relX, relY);
					parts[1].paint2(g);
					drawIndex++;
					if (drawIndex > 9) drawIndex = 0;
				}
                relX = (trail[trailHead][0]>>16) - Game.cameraX;
                relY = (trail[trailHead][1]>>16) - Game.cameraY;
				parts[1].setRefPixelPosition2(relX, relY);
				parts[1].paint2(g);
				break;
			case 4:
				parts[0].restoreState(seed);
				parts[0].setRefPixelPosition2(relX, relY);
				// Type 4 faces the player's side rather than its facing field.
				if (Game.player.getX() < posX) parts[0].setState(0);
				else parts[0].setState(1);
				parts[0].paint2(g);
				parts[0].restoreState(seed);
				break;
			case 5:
				relX = posX - Game.cameraX;
				relY = posY - Game.cameraY;
				parts[0].setState(facing);
				parts[0].setRefPixelPosition2(relX, relY);
				parts[0].paint2(g);
				parts[1].setState(facing);
				if (facing == 0) parts[partIndex2].setRefPixelPosition2(relX + 36, relY);
				else parts[partIndex2].setRefPixelPosition2(relX - 36, relY);
				parts[1].paint2(g);
				break;
		}
	}
	public final void aim(int _angle)
	{
		// The angle is scaled by 186413 / 65536 (about 1024 / 360) into a table index; 180 degrees
		// gives 33554340 >> 16 = 511. The vector (orbitRadius, orbitScale) is rotated by it, and
		// the shift by 15 brings the product back to pixels.
		offset[0] = ((orbitScale * Game.trig.sinTable[(_angle * 186413) >> 16]) - (orbitRadius * Game.trig.cosTable[(_angle * 186413) >> 16]))>>15;
		offset[1] = ((orbitScale * Game.trig.cosTable[(_angle * 186413) >> 16]) + (orbitRadius * Game.trig.sinTable[(_angle * 186413) >> 16]))>>15;
		Game.level.spawnParticleNear(4, posX, posY, -(offset[0] >> 5), -(offset[1] >> 5));
	}
	private final void nextTarget()
	{
		// The index wraps after 3, so targets cycle through entries 0 to 3 only.
		targetIndex++;
		if (targetIndex > 3) targetIndex = 0;
		targetX = targetXs[targetIndex];
		targetY = targetYs[targetIndex];
	}
	
	/**
	 * Places the boss at a particular position and a particular angle (i.e. left/right)
	 * @param _posX
	 * @param _posY
	 * @param _angle
	 */
	public final void setPosition(int _posX, int _posY, int _angle)
	{
		// Puts the boss back alive with 1500 health and makes this position the new start point.
		posX = _posX;
		posY = _posY;
		facing = _angle;
		alive = true;
		health = 1500;
		startX = _posX;
		startY = _posY;
		bossType = _posX;
		slot = _posY;
	}
	boolean hovering;
	boolean dying = false;
	boolean exploded = false;
	int fallSpeed = 1;
	int fireRepeat = 3;
	int fireCooldown = 1;
	/**
	 * When true, type 5 mirrors the player's inputs.
	 */
	boolean eyesBehindMe = false;
	boolean keyLeft = false;
	boolean keyRight = false;
	boolean keyUp = false;
	boolean keyDown = false;
	boolean keyFire = false;
	/**
	 * Respawn point for type 5 when dropId is 256 or more.
	 */
	int checkpointX = 0;
	int checkpointY = 0;
	public final void fireAt(int targAngle, int posX, int posY, int intensity, int offset)
	{
		// The posX, posY and offset parameters shadow the fields, so shots start at the given
		// point. The velocity is the table values times intensity, shifted right 15.
		shotDx = intensity * Game.trig.sinTable[(targAngle * 186413) >> 16] - offset * Game.trig.cosTable[(targAngle * 186413) >> 16];
		shotDy = intensity * Game.trig.cosTable[(targAngle * 186413) >> 16] + offset * Game.trig.sinTable[(targAngle * 186413) >> 16];
		Game.level.spawnParticleNear(2, posX, posY, shotDx >> 15, shotDy >> 15);
	}
}
