/*
 * Drives one sprite-based actor that scrolls with the camera, takes damage from sprite collisions
 * and hazard tiles, and fires through GameState.spritePool. init stores the sprites and the start
 * point, and acquires one state handle per sprite. reset is the per-tick step: it moves the actor
 * from the GameState key flags after startAction, or toward alternating waypoints otherwise, and
 * handles death, the respawn countdown and firing. draw renders the actor and up to two orbiters,
 * which also fire, and update hands the sprite handles back. Position lives in deathTimer and
 * animState, read back through getX and getY.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class PlayerCharacter extends GameEntity
{

	final int STATE_IDLE = 0;
	/**
	 * posX selects the playerSprites entry used for drawing, collision and the hazard probe, and
	 * reset sets it to 0 each live tick. posY is the fire cooldown, counted down once per tick in
	 * reset.
	 */
	int posX, posY;
	int health = 100;
	boolean alive = true;
	int maxHealth = GameState.PLAYER_MAX_HEALTH;
	/**
	 * Vertical pixel step added to animState each tick, indexed by arcIndex. Index 9 gives 0 and
	 * the ends give -4 and +4, so holding a direction builds speed over nine ticks.
	 */
	int[] arcTable =
	{
		-4, -3, -2, -2, -1, -1, -1, -1, -1, 0, 1, 1, 1, 1, 2, 2, 3, 4
	};
	final int arcCenter = 9;
	int arcIndex = arcCenter;
	/**
	 * Only the length, 16, is read: it sets the frame velY settles on, 16/8 = 2 at rest and 16/4 =
	 * 4 while moving down.
	 */
	int[] easeTable =
	{
		18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2
	};
	/**
	 * velY is the sprite frame passed to setFrame in draw; reset keeps it within 0..4.
	 */
	int velX = 0, velY;
	boolean onGround = false;
	boolean facingRight = true;
	/**
	 * While true the actor is in its respawn countdown: it is not scrolled, it flickers in draw,
	 * and it returns to startX/startY when jumpVelY runs out.
	 */
	boolean jumping = false;
	int jumpVelY = 0;
	boolean shooting = false;
	/**
	 * Picks control in reset: true reads the GameState key flags, false steers toward the
	 * respawnX/respawnY waypoint.
	 */
	boolean running = false;
	/**
	 * Per-tick direction flags set in reset: rolling moves left, crouching moves right, invincible
	 * moves up, dying moves down and dead fires.
	 */
	boolean rolling = false;
	boolean crouching = false;
	boolean invincible = false;
	boolean dying = false;
	boolean dead = false;
	boolean falling = false;
	int shootCooldown = 0;
	int invincibleTimer = -1;
	/**
	 * deathTimer holds the actor's world X coordinate and animState its world Y, as getX and getY
	 * return them.
	 */
	int deathTimer = 0;
	int animState = STATE_IDLE;
	int weaponType = 0;
	int weaponPower = 0;
	int shieldCount = 0;
	int screenX, screenY;
	/**
	 * One state handle per sprite, taken from acquireState in init and passed to
	 * saveAndRestoreState and releaseState.
	 */
	int[] spawnPos;
	/**
	 * Current AI waypoint; -1 on an axis marks that axis as reached.
	 */
	int respawnX = -1;
	int respawnY = -1;
	/**
	 * While true the AI ignores the horizontal waypoint. reset clears it after the first AI tick,
	 * and moveTo clears it at once.
	 */
	boolean hasCheckpoint = true;
	int checkpointX = 0, checkpointY = 0;
	boolean superMode = true;
	/**
	 * superTimer/superRespawnY and altRespawnX/altRespawnY form two waypoints, both set to the
	 * spawn point by init, which reset loads in turn as respawnSlot flips.
	 */
	int superTimer = -1;
	int superRespawnY = -1;
	int altRespawnX = -1;
	int altRespawnY = -1;
	int respawnSlot = 1;
	/**
	 * Point the actor returns to when its countdown ends, set by init and setWeapon.
	 */
	int startX = 0, startY = 0;
	/**
	 * Ticks since the last distance check against GameState.player.
	 */
	int stuckCounter = 0;
	int flagId;
	/**
	 * Orbiter angle in degrees, advanced by 4 each live tick and kept within 0..359.
	 */
	int orbitAngle = 0;
	/**
	 * Upgrade level from 0 to 4. It picks the projectile type and cooldown, and how many orbiters
	 * draw shows.
	 */
	int powerLevel = 0;

	int spriteHits;
	public AnimatedSprite[] playerSprites;
	int tileValue = 0, orbitOffsetX = 0, orbitOffsetY = 0;


	public PlayerCharacter()
	{
	}

	/**
	 * Hands back each sprite handle taken in init. spawnPos must already be filled, so init has to
	 * run first.
	 */
	public void update()
	{

		for ( int i = 0; i < playerSprites.length; i++ )
		{
			playerSprites[i].releaseState( spawnPos[i] );
		}

	}

	/**
	 * x and y become the current position, the return point and both waypoints. weaponT decides in
	 * reset whether death removes the actor (below 256) or starts a countdown, and fid is the flag
	 * set on each death.
	 */
	public void init( AnimatedSprite[] sprite, int x, int y, int weaponT,
	                  int shieldC, int weaponP, int fid )
	{

		playerSprites = sprite;
		deathTimer = x;
		animState = y;
		startX = x;
		startY = y;
		weaponType = weaponT;
		weaponPower = weaponP;
		// Puts the camera's left edge 66 px left of the actor, half of the 132 px span that reset
		// clamps the actor within.
		GameState.cameraX = deathTimer - 66;
		GameState.leftHeld = true;
		shieldCount = shieldC;

		spawnPos = new int[playerSprites.length];
		for ( int i = 0; i < playerSprites.length; i++ )
		{
			spawnPos[i] = playerSprites[i].acquireState();
		}
		flagId = fid;

		superTimer = x;
		superRespawnY = y;
		altRespawnX = x;
		altRespawnY = y;
	}

	/**
	 * Places the current sprite at its screen position and asks damageAt how many hits land on it.
	 * Each hit costs 32 health, so four hits from 100 leave -28, which triggers death in reset.
	 */
	public void applySpriteHits()
	{

		screenX = deathTimer - GameState.cameraX;
		screenY = animState - GameState.cameraY;

		playerSprites[posX].saveAndRestoreState( spawnPos[posX] );
		playerSprites[posX].setTransform( weaponPower );
		playerSprites[posX].setPosition( screenX, screenY );

		spriteHits = GameState.spritePool.damageAt(
                playerSprites[posX], GameState.cameraX, GameState.cameraY, 1 );
		health -= ( spriteHits << 5 );
		if ( spriteHits > 0 )
		{
			GameScreen.vibrate( 250 );
		}

	}

	/**
	 * The order of steps matters: scrolling, the distance check and sprite damage all change
	 * health before the death test reads it. Movement and firing run only while the actor is alive
	 * and not counting down.
	 */
	public void reset()
	{

		if ( GameState.bossActive )
		{
			health = 100;
			powerLevel = 0;
			GameState.bossActive = false;
		}

		// Outside the countdown the actor scrolls right 2 px with the camera and is then clamped
		// to cameraX+16..cameraX+116. Touching a hazard here costs health, but the move is kept.
		if ( !jumping )
		{
			GameState.cameraX += 2;
			deathTimer += 2;
			if ( isTouchingHazard() )
			{
				health -= 4;
			}

			if ( deathTimer < GameState.cameraX + 16 )
			{
				deathTimer = GameState.cameraX + 16;
			}
			if ( deathTimer > GameState.cameraX + ( 132 ) - 16 )
			{
				deathTimer = GameState.cameraX + ( 132 ) - 16;
			}
		}

		// Every maxHealth+1 ticks, compares the squared distance to GameState.player with
		// GameState.SCORE_MAX. If the actor is farther, health becomes -1, so the death branch
		// below runs on this same tick.
		stuckCounter++;
		if ( stuckCounter > maxHealth )
		{
			screenX = GameState.player.getX();
			screenY = GameState.player.getY();

			screenX = Math.abs( deathTimer - screenX );
			screenY = Math.abs( animState - screenY );

			screenX *= screenX;
			screenY *= screenY;

			if ( screenX + screenY > GameState.SCORE_MAX )
			{
				health = -1;
			}

			stuckCounter = 0;
		}

		applySpriteHits();

		if ( jumping )
		{
			// The test uses a post-decrement. From jumpVelY = 10 it is false for the values 10
			// down to 0 and true on the twelfth tick, when the actor is restored with full health.
			if ( jumpVelY-- < 0 )
			{
				deathTimer = startX;
				animState = startY;
				GameState.cameraX = startX - 66;

				health = 100;

				if ( GameScreen.gameManager.levelType != 3 )
				{
					GameState.weaponLevel--;
				}
				jumping = false;
				GameState.bossDefeated = false;
			}
		}
		else
		{
			// Spawns five type-32 entries, at the position and at its four diagonals 5 px away.
			// The actor is then deactivated or put into the countdown, and flagId is set either
			// way.
			if ( health < 0 && !jumping )
			{
				GameState.spritePool.setupSpriteEntry( 32, deathTimer,
                                                       animState, 0,
                                                       0 );
				GameState.spritePool.setupSpriteEntry( 32,
                                                       deathTimer - 5,
                                                       animState - 5, 0,
                                                       0 );
				GameState.spritePool.setupSpriteEntry( 32,
                                                       deathTimer - 5,
                                                       animState + 5, 0,
                                                       0 );
				GameState.spritePool.setupSpriteEntry( 32,
                                                       deathTimer + 5,
                                                       animState - 5, 0,
                                                       0 );
				GameState.spritePool.setupSpriteEntry( 32,
                                                       deathTimer + 5,
                                                       animState + 5, 0,
                                                       0 );
				if ( weaponType < 256 )
				{
					alive = false;
				}
				else
				{
					jumping = true;
					GameState.bossDefeated = true;
					jumpVelY = 10;
				}

				GameState.setFlag( (byte) flagId );

			}
			else
			{
				if ( running )
				{
					rolling = GameState.keyUp;
					crouching = GameState.keyDown;
					invincible = GameState.keyLeft;
					dying = GameState.keyRight;
					dead = GameState.keyFire;
				}
				else
				{
					rolling = false;
					crouching = false;
					invincible = false;
					dying = false;
					dead = false;

					if ( !hasCheckpoint && respawnX >= 0 )
					{
						if ( Math.abs( respawnX - deathTimer ) < ( 16 ) )
						{
							respawnX = -1;
						}
						else
						{

							if ( respawnX <= deathTimer )
							{
								rolling = true;
							}
							else
							{
								if ( respawnX >= deathTimer )
								{
									crouching = true;
								}
							}

						}

					}

					if ( respawnY >= 0 )
					{
						if ( Math.abs( respawnY - animState ) < ( 16 ) )
						{
							respawnY = -1;
						}
						else
						{

							if ( respawnY < animState )
							{
								invincible = true;
							}
							else
							{

								if ( respawnY > animState )
								{
									dying = true;
								}
							}

						}

					}

					deathTimer += GameState.randomInt( 2 ) - 1;
					animState += GameState.randomInt( 2 ) - 1;
					hasCheckpoint = false;
				}

				// Once both axes are reached, slot 1 loads the alt pair and slot 2 the super pair.
				// With init's values both equal the spawn point, so after a moveTo target is
				// reached the actor heads back there.
				if ( respawnY < 0 && respawnX < 0 )
				{
					if ( respawnSlot == 1 )
					{
						respawnX = altRespawnX;
						respawnY = altRespawnY;
						respawnSlot = 2;
					}
					else
					{
						respawnX = superTimer;
						respawnY = superRespawnY;
						respawnSlot = 1;
					}
				}

				posX = 0;

				// A 2 px horizontal move that lands on a hazard tile is undone and costs 4 health.
				if ( rolling )
				{
					deathTimer -= 2;
					if ( isTouchingHazard() )
					{
						health -= 4;
						deathTimer += 2;
					}
				}

				if ( crouching )
				{
					deathTimer += 2;
					if ( isTouchingHazard() )
					{
						health -= 4;
						deathTimer -= 2;
					}
				}

				// With no vertical input, the frame eases toward 2 and arcIndex eases back toward
				// arcCenter, one step per tick. Up and down ramp arcIndex toward 0 or 17 instead:
				// five ticks of down from the centre reach arcTable[14], which is 2 px per tick.
				if ( !invincible && !dying )
				{
					if ( velY < ( easeTable.length / 8 ) )
					{
						velY++;
					}
					else if ( velY > ( easeTable.length / 8 ) )
					{
						velY--;
					}

					if ( arcIndex > arcCenter )
					{
						arcIndex--;
					}
					else if ( arcIndex < arcCenter )
					{
						arcIndex++;
					}
				}
				if ( invincible )
				{
					if ( velY > 0 )
					{
						velY--;
					}
					if ( arcIndex > 0 )
					{
						arcIndex--;
					}
				}
				if ( dying )
				{
					if ( velY < ( easeTable.length / 4 ) )
					{
						velY++;
					}
					if ( arcIndex < ( arcTable.length ) - 1 )
					{
						arcIndex++;
					}
				}

				animState += arcTable[arcIndex];
				if ( isTouchingHazard() )
				{
					animState -= arcTable[arcIndex];
					health -= 4;
				}

				// Fires only at a cooldown of 0. Levels 0–2 set the cooldown to 8 and levels 3–4
				// set it to 5; since it is decremented on the same tick, shots come every 8 or 5
				// ticks.
				if ( dead && posY == 0 )
				{
					switch ( powerLevel )
					{
						case 0:
							GameState.spritePool.setupSpriteEntry( 15,
									deathTimer + 14,
									animState, 12, 0 );
							posY = 8;
							break;

						case 1:
							GameState.spritePool.setupSpriteEntry( 15,
									deathTimer + 14,
									animState, 12, 0 );
							posY = 8;
							break;

						case 2:
							GameState.spritePool.setupSpriteEntry( 17,
									deathTimer + 14,
									animState, 12, 0 );
							posY = 8;
							break;

						case 3:
							GameState.spritePool.setupSpriteEntry( 19,
                                                                   deathTimer + 14,
                                                                   animState, 12, 0 );
							posY = 5;
							break;

						case 4:
							GameState.spritePool.setupSpriteEntry( 21,
                                                                   deathTimer + 14,
                                                                   animState, 12, 0 );
							posY = 5;
							break;

						default:
							break;
					}
				}
				if ( posY > 0 )
				{
					posY--;
				}

				GameState.PLAYER_START_HEALTH = health;

				// Wraps by subtracting 359, so 356 + 4 = 360 becomes 1.
				orbitAngle += 4;
				if ( orbitAngle > 359 )
				{
					orbitAngle -= 359;
				}
			}
		}
	}

	/**
	 * Samples one tile at the actor's X and at its Y offset by the current sprite's halfHeight. A
	 * tile value above 0 and below GameState.hud.extra4 counts as a hazard. Off-map coordinates,
	 * negative ones included, throw an index exception, which is caught and read as no hazard.
	 */
	public boolean isTouchingHazard()
	{
		// For example, X = 48 gives 48 * 2731 >> 16 = 2, and X = 47 gives 1.
		try
		{
			// pixel * 2731 >> 16 is roughly pixel / 24, the tile index
			tileValue =
					GameState.tileData[( deathTimer * 2731 ) >> 16][( animState +
							playerSprites[posX].halfHeight ) * 2731 >> 16];

			if ( tileValue > 0 && tileValue < GameState.hud.extra4 )
			{
				return true;
			}

			return false;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Sets the transform, the frame (velY) and the screen position before drawing. During the
	 * countdown the sprite is drawn only on even jumpVelY, so it flickers. One orbiter shows from
	 * powerLevel 1, and a second one 180 degrees opposite from level 2.
	 */
	public void draw( Graphics g, int offsetX, int offsetY )
	{
		screenX = deathTimer - GameState.cameraX;
		screenY = animState - GameState.cameraY;

		playerSprites[posX].saveAndRestoreState( spawnPos[posX] );
		playerSprites[posX].setTransform( weaponPower );
		playerSprites[posX].setFrame( velY );
		playerSprites[posX].setPosition( screenX, screenY );

		if ( jumping )
		{
			if ( ( jumpVelY & ( 1 ) ) == 0 )
			{
				playerSprites[posX].drawSprite( g );
			}
		}
		else
		{
			playerSprites[posX].drawSprite( g );
		}

		if ( powerLevel > 0 )
		{
			drawOrbiter( g, orbitAngle,
			             45,
			             0 );
		}

		if ( powerLevel > 1 )
		{
			drawOrbiter( g, orbitAngle + 180,
                         45,
                         0 );
		}

	}

	public boolean isActive()
	{
		return alive;
	}

	public int getX()
	{
		return deathTimer;
	}

	public int getY()
	{
		return animState;
	}

	/**
	 * Width and height report shieldCount and weaponPower as passed to init; weaponPower is also
	 * the transform set on the sprite.
	 */
	public int getWidth()
	{
		return shieldCount;
	}

	public int getHeight()
	{
		return weaponPower;
	}

	/**
	 * Switches reset to key-driven control; stopAction returns it to waypoint steering.
	 */
	public void startAction()
	{
		running = true;
	}

	public void stopAction()
	{
		running = false;
	}

	/**
	 * Sets a new waypoint and clears hasCheckpoint, so both axes are chased on the next AI tick.
	 */
	public boolean moveTo( int x, int y )
	{
		respawnX = x;
		respawnY = y;
		hasCheckpoint = false;
		superMode = false;
		return true;
	}

	public boolean doAction( int x )
	{
		superMode = false;
		if ( x == 0 || x == 1 )
		{
			checkpointX = x;
		}
		else
		{
			checkpointY = x;
		}
		return true;
	}

	public int getType()
	{
		return invincibleTimer;
	}

	/**
	 * Moves the point the countdown restores the actor to.
	 */
	public boolean setWeapon( int x, int y )
	{
		startX = x;
		startY = y;
		return true;
	}

	public AnimatedSprite getSprite()
	{
		screenX = deathTimer - GameState.cameraX;
		screenY = animState - GameState.cameraY;

		playerSprites[posX].saveAndRestoreState( spawnPos[posX] );
		playerSprites[posX].setTransform( weaponPower );
		playerSprites[posX].setPosition( screenX, screenY );

		return playerSprites[posX];
	}

	/**
	 * Applies x * 4 damage, so x = 3 costs 12 health, and vibrates when x is positive. A negative
	 * x raises health instead.
	 */
	public int getParam( int x )
	{
		health -= ( x << 2 );
		if ( x > 0 )
		{
			GameScreen.vibrate( 250 );
		}

		return 0;
	}

	public void onHit( int x, int y, int z )
	{

	}

	/**
	 * A single add or subtract of 359 brings inputs from -359 to 718 into 0..359. The index
	 * formula below then runs from 0 at 0 degrees to 1021 at 359. The fixed-point products are
	 * shifted right 16 bits to give pixel offsets, X from the sine table and Y from the cosine
	 * table; with shiftY 0, as draw passes, each is maxLength times the table value.
	 */
	public void drawOrbiter( Graphics g, int orbitAngle, int maxLength,
	                         int shiftY )
	{

		if ( orbitAngle > 359 )
		{
			orbitAngle -= 359;
		}
		if ( orbitAngle < 0 )
		{
			orbitAngle += 359;
		}

		// angle * 186413 >> 16 maps degrees onto the trig table index
		orbitOffsetX =
				maxLength * ParticleSystem.sin_64x[( ( orbitAngle * 186413 ) >> 16 )] -
						( shiftY *
								ParticleSystem.cos_64x[( ( orbitAngle * 186413 ) >> 16 )] );
		orbitOffsetY =
				maxLength * ParticleSystem.cos_64x[( ( orbitAngle * 186413 ) >> 16 )] +
						( shiftY *
								ParticleSystem.sin_64x[( ( orbitAngle * 186413 ) >> 16 )] );

		screenX = deathTimer - GameState.cameraX + ( orbitOffsetX >> 16 );
		screenY = animState - GameState.cameraY + ( orbitOffsetY >> 16 );

		GameState.spriteEffect6.setPosition( screenX, screenY );
		GameState.spriteEffect6.drawSprite( g );

		// Orbiters fire while drawing, when reset's cooldown stands at 4, so their shots fall
		// between the main shots. Power 4 spawns three type-1 entries whose last arguments are -1,
		// 0 and 1.
		if ( dead && posY == 4 )
		{
			switch ( powerLevel )
			{
				case 0:
					GameState.spritePool.setupSpriteEntry( 15,
                                                           deathTimer +
                                                                   ( orbitOffsetX >> 16 ) +
                                                                   14,
                                                           animState +
                                                                   ( orbitOffsetY >> 16 ),
                                                           12, 0 );
					break;

				case 1:
					GameState.spritePool.setupSpriteEntry( 15,
                                                           deathTimer +
                                                                   ( orbitOffsetX >> 16 ) +
                                                                   14,
                                                           animState +
                                                                   ( orbitOffsetY >> 16 ),
                                                           12, 0 );
					break;

				case 2:
					GameState.spritePool.setupSpriteEntry( 15,
                                                           deathTimer +
                                                                   ( orbitOffsetX >> 16 ) +
                                                                   14,
                                                           animState +
                                                                   ( orbitOffsetY >> 16 ),
                                                           12, 0 );
					break;

				case 3:
					GameState.spritePool.setupSpriteEntry( 17,
                                                           deathTimer +
                                                                   ( orbitOffsetX >> 16 ) +
                                                                   14,
                                                           animState +
                                                                   ( orbitOffsetY >> 16 ),
                                                           12, 0 );
					break;

				case 4:
					GameState.spritePool.setupSpriteEntry( 1,
                                                           deathTimer +
                                                                   ( orbitOffsetX >> 16 ),
                                                           animState +
                                                                   ( orbitOffsetY >> 16 ),
                                                           9, -1 );
					GameState.spritePool.setupSpriteEntry( 1,
                                                           deathTimer +
                                                                   ( orbitOffsetX >> 16 ),
                                                           animState +
                                                                   ( orbitOffsetY >> 16 ),
                                                           12, 0 );
					GameState.spritePool.setupSpriteEntry( 1,
                                                           deathTimer +
                                                                   ( orbitOffsetX >> 16 ),
                                                           animState +
                                                                   ( orbitOffsetY >> 16 ),
                                                           9, 1 );
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Ignores x and raises powerLevel by one.
	 */
	public boolean setAction( int x )
	{
		addPowerLevel( 1 );
		return true;
	}

	/**
	 * Clamps only at 4. A level below 0 selects no projectile and shows no orbiter.
	 */
	public boolean addPowerLevel( int x )
	{
		powerLevel += x;
		if ( powerLevel > 4 )
		{
			powerLevel = 4;
		}
		return true;
	}
}
