/*
 * Runs one character's per-tick behaviour: each tick() gathers input, applies one movement mode,
 * fires bullets through GameData.bullets, probes the tile map and then applies tile effects. Input
 * comes from GameData key flags while paused is set (onHit sets it, onDestroy clears it).
 * Otherwise it comes from commands, a walk target and an automatic mode that follows
 * GameData.activePlayer. The modes are tried in order: rolling, flying, water (climbing) and
 * normal ground, chosen by shared GameData flags and waterLevel. Health below zero starts a death
 * sequence that counts down, costs a life and respawns at the spawn point. execute() must run
 * before any other method, because it supplies frames and frameSeeds, and every sprite call first
 * selects this player's state with setMIMPFocus2.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class Player extends Entity {

	/**
	 * Index into frames, and always one of the seven pose constants below (0 to 6).
	 */
	int pose = 0;
	final int standPose;
	final int walkPose;
	final int jumpPose;
	final int fallPose;
	final int shootPose;
	final int hurtPose;
	final int dyingPose;
	final int startShotLevel;
	int shotLevel;
	/**
	 * Number of ticks between distance checks against the active player in tick().
	 */
	int repathDelay;
	int muzzleOffset;
	int muzzleYOffset;
	int maxHits;
	/**
	 * Bounce step used while rolling: 0 to 3 index jumpSteps, and 4 means no bounce is pending.
	 */
	int jumpStep;
	int[] jumpSteps;
	int shotCooldown;
	int pressTicks;
	int health;
	/**
	 * Upward pixels per tick for a ground jump; tick() clamps jumpIndex to 15 before reading it.
	 */
	int[] jumpUpTable;
	/**
	 * Upward pixels per tick for a jump in water, read at jumpIndex 0 to 31.
	 */
	int[] jumpDownTable;
	int jumpIndex;
	boolean jumping;
	boolean onGround;
	boolean alive;
	boolean climbing;
	boolean dead;
	boolean resetFlag;
	boolean paused;
	boolean dying;
	int deathTimer;
	boolean moveLeft;
	boolean moveRight;
	boolean fireButton;
	boolean attacking;
	boolean shooting;
	boolean aiming;
	int fireCount;
	int aimAngle;
	/**
	 * Velocities and the two Fixed fields are 16.16 fixed point and are used only while flying, so
	 * 65536 is one pixel per tick and 196608 is three.
	 */
	int velX;
	int velY;
	int posXFixed;
	int posYFixed;
	int posX;
	int posY;
	int screenIndex;
	int facing;
	/**
	 * Set from execute's patrolDist; tick() compares it with one specific value to decide whether
	 * rolling is allowed.
	 */
	int checksum;
	int screenX;
	int screenY;
	int spawnX;
	int spawnY;
	/**
	 * Walk target; a negative value means none. isInside() sets it, and tick() clears targetX
	 * within 32 px.
	 */
	int targetX;
	int targetY;
	boolean wandering;
	/**
	 * commandA holds commands 0 or 1 and commandB holds every other command, as stored by
	 * acquireEntityC().
	 */
	int commandA;
	int commandB;
	boolean autoMode;
	boolean firing;
	int idleTimer;
	int updateCounter;
	int spawnIndex;
	/**
	 * One sprite state handle per entry of frames, at the same index, allocated in execute().
	 */
	int[] frameSeeds;
	int weaponType;
	int weaponLevel;
	/**
	 * Countdown between aimed shots; each aimed shot sets it to 1, so aimed fire repeats every
	 * third tick.
	 */
	int aimTimer;
	public AnimSprite[] frames;
	int hitResult;
	final int bodyWidth;
	final int bodyHeight;
	final int stepHeight;
	int tileType;
	int tileX;
	int tileY;
	int knockY;
	int knockX;

	/**
	 * Sets defaults only; frames and frameSeeds stay null until execute() runs.
	 */
	public Player() {
		standPose = 0;
		walkPose = 1;
		jumpPose = 2;
		fallPose = 3;
		shootPose = 4;
		hurtPose = 5;
		dyingPose = 6;
		startShotLevel = 1;
		shotLevel = 1;
		repathDelay = GameData.distanceCheckDelay;
		muzzleOffset = 8;
		muzzleYOffset = -1;
		maxHits = 10;
		jumpStep = 4;
		jumpSteps = new int[] { 14, 7, 3, 0 };

		shotCooldown = 0;
		pressTicks = 0;
		health = 100;
		jumpUpTable = new int[] { 18, 17, 16, 13, 9, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 2, 2 };
		jumpDownTable = new int[] { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1 };
		jumpIndex = 0;
		jumping = false;
		onGround = true;
		alive = true;
		climbing = false;
		dead = false;
		resetFlag = false;
		paused = false;
		dying = false;
		deathTimer = 0;
		moveLeft = false;
		moveRight = false;
		fireButton = false;
		attacking = false;
		shooting = false;
		aiming = false;
		fireCount = 0;
		aimAngle = -1;
		velX = 0;
		velY = 0;
		posXFixed = 0;
		posYFixed = 0;
		posX = 0;
		posY = 0;
		screenIndex = 0;
		facing = 0;
		checksum = 0;
		screenX = 0;
		screenY = 0;
		spawnX = 0;
		spawnY = 0;
		targetX = -1;
		targetY = -1;
		wandering = true;
		commandA = 0;
		commandB = 0;
		autoMode = true;
		firing = false;
		idleTimer = 256;
		updateCounter = 0;
		weaponType = 0;
		weaponLevel = 0;
		aimTimer = 0;
		bodyWidth = 30;
		bodyHeight = 20;
		stepHeight = 4;
		tileType = 0;
		tileX = 0;
		tileY = 0;
		knockX = 0;
		knockY = 0;
	}

	/**
	 * Restores each sprite state to the mode stored in frameSeeds; calling it before execute()
	 * would dereference null arrays.
	 */
	public void reset() {
		for (int i = 0; i < frames.length; i++) {
			frames[i].setMode(frameSeeds[i]);
		}
	}

	/**
	 * Binds the sprite set and spawn data; allocateState is called once per frame, so
	 * frameSeeds[i] belongs to frames[i].
	 */
	public void execute(AnimSprite[] frames, int startX, int startY, int screenIndex, int patrolDist, int facing, int entIdx) {
		this.frames = frames;
		posX = startX;
		posY = startY;
		spawnX = startX;
		spawnY = startY;
		this.screenIndex = screenIndex;
		this.facing = facing;

		checksum = patrolDist;

		frameSeeds = new int[this.frames.length];

		for (int i = 0; i < this.frames.length; i++) {
			frameSeeds[i] = this.frames[i].allocateState();
		}
		spawnIndex = entIdx;
	}

	/**
	 * Positions the current pose sprite in screen space, then collects bullet hits on it and
	 * converts them into damage.
	 */
	public void placeOnScreen() {
		screenX = posX - GameData.cameraX;
		screenY = posY - GameData.cameraY;
		frames[pose].setMIMPFocus2(frameSeeds[pose]);
		frames[pose].setTransform2(facing);
		frames[pose].setRefPosition(screenX, screenY);

		// The collision test uses the sprite just positioned, so the screen coordinates must be
		// set first.
		hitResult = GameData.bullets.collide(frames[pose], GameData.cameraX, GameData.cameraY, 1);

		// A non-active player loses 16 health per hit unit (hitResult 2 costs 32). The active
		// player takes shifted damage only when screenIndex exceeds 255, and its health is copied
		// to GameData.playerHealth.
		if (GameData.activePlayer != this) {
			health -= hitResult << 4;
			if (hitResult > 0) {
				TurricanCanvas.vibrate(250);
			}
		} else {
			if (screenIndex > 255) {
				health -= (hitResult << GameData.damageShift);
				if (hitResult > 0) {
					TurricanCanvas.vibrate(250);
				}
			}

			GameData.playerHealth = health;
		}
	}

	/**
	 * Main per-frame step; the order is shared resets, water test, distance check, damage, death
	 * handling, input, movement mode, then tile effects.
	 */
	public void tick() {
		updateCounter++;

		// A reset request from shared state restores full health and the base weapon and clears
		// the flag, so it is handled once.
		if (GameData.resetPlayer) {
			health = 100;
			weaponType = 0;
			weaponLevel = 0;
			GameData.resetPlayer = false;
			dying = false;
		}

		// Being below waterLevel (larger y) selects the water mode, cancels flying and rolling,
		// and raises the ambience level.
		if (GameData.waterLevel < posY) {
			climbing = true;
			GameData.flying = false;
			GameData.rolling = false;
			GameData.ambience.setLevel(105);
		} else {
			climbing = false;
			GameData.ambience.setLevel(35);
		}

		// Rolling is cancelled on every tick unless checksum holds the one accepted value.
		if (checksum != 828758) {
			GameData.rolling = false;
		}

		// screenX and screenY act as scratch space here; placeOnScreen() recomputes them right
		// after. For example dx 30 and dy 40 give 900 + 1600 = 2500, compared with
		// maxDistanceSquared, and a larger value kills this player.
		if (updateCounter > repathDelay) {
			screenX = GameData.activePlayer.update();
			screenY = GameData.activePlayer.clear();

			screenX = Math.abs(posX - screenX);
			screenY = Math.abs(posY - screenY);
			screenX *= screenX;
			screenY *= screenY;

			if (screenX + screenY > GameData.maxDistanceSquared) {
				health = -1;
			}
			updateCounter = 0;
		}

		// Runs before the health test so that hits taken this tick count at once.
		placeOnScreen();

		// While health is negative the method always returns early, so no movement or firing
		// happens during the death sequence.
		if (health < 0) {
			if (dying) {
				// When screenIndex is below 256 the player is only deactivated and is never
				// respawned.
				if (screenIndex < 256) {
					alive = false;
				} else {
					// deathTimer starts at 50 and drops by one per tick, so the respawn runs once
					// it has passed below zero.
					if (deathTimer < 0) {
						for (int i = 0; i < frames.length; i++) {
							frames[i].setMIMPFocus2(frameSeeds[i]);
							frames[i].setMode(AnimSprite.LOOP_ONCE);
							frames[i].setMIMPFocus2(frameSeeds[i]);
						}

						// mode 3 does not cost a life
						if (TurricanCanvas.gameWorld.mode != 3) {
							GameData.lives--;
						}

						// Repositioning needs a life left after the decrement; the Fixed positions
						// are resynced so a later flight starts from the spawn point.
						if (GameData.lives >= 0) {
							posX = spawnX;
							posY = spawnY;
							posXFixed = posX << 16;
							posYFixed = posY << 16;
							velX = 0;
							velY = 0;
						}
						dying = false;
						GameData.playerDying = false;
						health = 100;
						GameData.fuel = 200;
					} else {
						deathTimer--;
					}
				}
			} else {
				// First tick of dying: set the 50-tick timer, freeze the active player's current
				// animation and report the death once.
				TurricanCanvas.vibrate(1500);
				dying = true;
				GameData.playerDying = true;
				deathTimer = 50;
				if (GameData.activePlayer == this) {
					frames[pose].setMIMPFocus2(frameSeeds[pose]);
					frames[pose].setMode(AnimSprite.LOOP_NONE);
					frames[pose].setMIMPFocus2(frameSeeds[pose]);
				}
				GameData.entityDied((byte) spawnIndex);
			}
			return;
		}

		// While paused is set the inputs mirror the keys; jump drives fireButton and down drives
		// attacking.
		if (paused) {
			moveLeft = GameData.keyLeft;
			moveRight = GameData.keyRight;
			fireButton = GameData.keyJump;
			attacking = GameData.keyDown;
			shooting = GameData.keyFire;
		} else {
			moveLeft = false;
			moveRight = false;
			fireButton = false;
			attacking = false;
			shooting = false;

			if (commandB != 6) {
				if (targetX >= 0) {
					// Arriving within 32 px clears the target; otherwise the player walks toward
					// it.
					if (Math.abs(targetX - posX) < 32) {
						targetX = -1;
					} else if (targetX <= posX) {
						moveLeft = true;
					} else if (targetX >= posX) {
						moveRight = true;
					}
				}

				if (targetX < 0 && targetY < 0) {
					wandering = true;
				}

				// commandA 1 holds the crouch for as long as it stays set.
				if (commandA != 0 && commandA == 1) {
					attacking = true;
				}

				if (commandB == 3) {
					commandB = 0;
				}

				// Command 2 fires a single tick and is consumed, while command 4 keeps firing
				// until it is replaced.
				if (commandB == 2) {
					shooting = true;
					commandB = 0;
				}

				if (commandB == 4) {
					shooting = true;
				}

				// Command 5 restores automatic mode; idleTimer -1 makes the next non-wandering
				// tick retarget at once.
				if (commandB == 5) {
					autoMode = true;
					idleTimer = -1;
				}

				if (autoMode) {
					if (wandering) {
						// While wandering, the player mirrors the active player: same facing, and
						// it fires whenever that player's isAlive() is true (for a Player that
						// means it fired this tick).
						if (GameData.activePlayer.isAlive()) {
							facing = GameData.activePlayer.getType();
							shooting = true;
							fireCount = 1;
							if (pose == fallPose) {
								attacking = true;
							}
						} else {
							// Otherwise random choices pick either a target within 128 px of the
							// active player's x or a crouch.
							if (GameData.random(20) == 1) {
								isInside(GameData.activePlayer.update() + (GameData.random(256) - 128), -1);
							} else if (GameData.random(10) == 1) {
								attacking = true;
							} else if (pose == fallPose) {
								attacking = true;
							}
						}
					} else {
						// While walking to a target, the player retargets the active player's x
						// every 256 ticks.
						idleTimer--;

						if (idleTimer < 0) {
							isInside(GameData.activePlayer.update(), -1);
							idleTimer = 256;
						}
					}
				}
			}
		}

		// Rolling mode uses pose 6, keeps rolling in the facing direction without input, and is
		// immune to damage in acquireEntityE().
		if (GameData.rolling) {
			pose = dyingPose;

			if (!moveLeft && !moveRight) {
				if (facing == 1) {
					moveLeft = true;
				} else {
					moveRight = true;
				}
			}

			if (moveLeft) {
				facing = 1;

				posX -= 6;

				// hitsCeiling() serves as the blocker here: the move is undone, the direction
				// reverses and a new bounce starts.
				if (hitsCeiling()) {
					posX += 6;
					facing = 0;
					jumpStep = 0;
				}
			}

			if (moveRight) {
				facing = 0;

				posX += 6;

				if (hitsCeiling()) {
					posX -= 6;
					facing = 1;
					jumpStep = 0;
				}
			}

			// Jump leaves rolling, lifting 8 px before the 4 px fall below.
			if (fireButton) {
				GameData.rolling = false;
				posY -= 8;
			}

			// Falls 4 px, then steps back up one pixel at a time until the probe is out of solid
			// tiles.
			posY += 4;

			if (standsOnSolid()) {
				while (standsOnSolid()) {
					posY--;
				}

				onGround = true;
			} else {
				onGround = false;

				// Leaving the ground re-arms the bounce, so landing starts the sequence again.
				if (jumpStep == 4) {
					jumpStep = 0;
				}
			}

			// On successive landings the lift is 14, 7, 3 and then 0 px, after which jumpStep
			// stays at 4 and the bouncing stops.
			if (onGround) {
				if (jumpStep <= 3) {
					posY -= jumpSteps[jumpStep];

					jumpStep++;

					if (jumpStep > 3) {
						jumpStep = 4;
					}

					onGround = false;
				}
			}
		} else if (GameData.flying) {
			// Flying mode integrates fixed-point velocity; the Fixed positions were seeded when
			// flight began on the ground.
			pose = shootPose;

			// With no horizontal input the speed moves toward zero by 2048 (1/32 px) per tick.
			if (!moveLeft && !moveRight) {
				if (velX < 0) {
					velX += 2048;
				}

				if (velX > 0) {
					velX -= 2048;
				}
			}

			if (moveLeft) {
				facing = 1;

				// Each input tick adds about half a pixel per tick of speed, up to 3 px per tick.
				velX -= 32767;

				if (velX < -196608)
					velX = -196608;
			}

			if (moveRight) {
				facing = 0;

				velX += 32767;

				if (velX > 196608)
					velX = 196608;
			}

			// Thrust costs 5 fuel per tick; running dry forces 20 ticks without refuelling. The
			// exhaust bullet spawns behind the player with the negated horizontal speed, and lift
			// grows by 0.25 px per tick, up to 6 px upward.
			if (fireButton) {
				if (GameData.fuel > 0) {
					GameData.fuel -= 5;

					if (GameData.fuel < 0) {
						GameData.fuel = 0;
						GameData.fuelCooldown = 20;
					}

					if (facing == 0) {
						GameData.bullets.spawn(33, posX - 8, posY, -velX >> 16, 4);
					} else {
						GameData.bullets.spawn(33, posX + 8, posY, -velX >> 16, 4);
					}

					velY -= 16384;

					if (velY < -393216)
						velY = -393216;
				} else {
					// Without fuel or thrust, gravity adds 0.25 px per tick, up to 4 px per tick
					// downward.
					velY += 16384;

					if (velY > 262144)
						velY = 262144;
				}
			} else {
				velY += 16384;

				if (velY > 262144)
					velY = 262144;
			}

			// The horizontal move is undone on a blocked body or head tile, leaving velX
			// unchanged.
			posXFixed += velX;
			posX = posXFixed >> 16;

			if (hitsCeiling()) {
				posXFixed -= velX;
				posX = posXFixed >> 16;
			} else if (hitsHead()) {
				posXFixed -= velX;
				posX = posXFixed >> 16;
			}

			if (velY > 0) {
				pose = jumpPose;
			}

			posYFixed += velY;
			posY = posYFixed >> 16;

			// A blocked vertical move is undone; when descending, the player snaps up to the
			// surface and landing ends the flight.
			if (standsOnSolid()) {
				posYFixed -= velY;
				posY = posYFixed >> 16;

				if (velY > 0) {
					while (standsOnSolid()) {
						posY--;
					}

					GameData.flying = false;
					velX = 0;
					velY = 0;
				}
			} else if (hitsHead()) {
				posYFixed -= velY;
				posY = posYFixed >> 16;

				if (velY > 0) {
					while (standsOnSolid()) {
						posY--;
					}

					GameData.flying = false;
					velX = 0;
					velY = 0;
				}
			}

			// Flying fires only forward volleys; aiming is forced off in this mode.
			muzzleYOffset = -5;

			aiming = false;
			firing = false;
			if (shooting) {
				if (pose != dyingPose) {
					firing = true;
					// The cooldown is set to 8 and drops in this same tick, so volleys repeat
					// every 8 ticks while firing is held.
					if (shotCooldown == 0) {
						if (facing == 0) {
							// Level 0 uses bullet type 15 + weaponType facing right and 16 +
							// weaponType facing left.
							if (weaponLevel == 0) {
								GameData.bullets.spawn(15 + weaponType + weaponLevel, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
							} else if (weaponLevel == 1) {
								// Level 1 fans out type-1 bullets: weaponType 0, 2, 4 and 6 give
								// 1, 2, 3 and 4 bullets, and any other value fires nothing.
								switch (weaponType) {
									case 0:
										// Single shot
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
										break;
									case 2:
										// Double shot
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
										break;
									case 4:
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
										break;
									case 6:
										// Level 3
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 7, -3);
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
										GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 7, 3);
										break;
								}
							} else {
								// Higher levels use type 5 + weaponType / 2, so weaponType 4 gives
								// type 7.
								GameData.bullets.spawn(5 + (weaponType >> 1), posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
							}
						} else {
							if (weaponLevel == 0) {
								GameData.bullets.spawn(16 + weaponType + weaponLevel, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
							} else if (weaponLevel == 1) {
								switch (weaponType) {
									case 0:
										// Single shot
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
										break;
									case 2:
										// Double shot
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
										break;
									case 4:
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
										break;
									case 6:
										// Level 3
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -7, -3);
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
										GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -7, 3);
										break;
								}
							} else {
								GameData.bullets.spawn(5 + (weaponType >> 1), posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
							}
						}
						shotCooldown = 8;
					}
					fireCount++;
				}
			}
			if (shotCooldown > 0) {
				shotCooldown--;
			}
			// Fuel regains 2 per tick, up to 200, only after the thrust-exhaustion cooldown has
			// run out.
			if (GameData.fuelCooldown > 0) {
				GameData.fuelCooldown--;
			} else {
				GameData.fuel += 2;

				if (GameData.fuel > 200) {
					GameData.fuel = 200;
				}
			}

		} else if (climbing) {

			// Water mode: the same pose rules as on the ground, but half the walking speed, 2 px
			// sinking and a slower aim turn.
			if (!moveLeft && !moveRight) {
				if (pose != fallPose)
					pose = walkPose;
			} else {
				pose = standPose;
			}

			if (attacking) {
				pose = fallPose;
			}

			// While aiming, left and right turn aimAngle by 2 degrees per tick with wraparound
			// instead of walking, and the angle rotates the aim sprite.
			if (aiming) {
				pose = hurtPose;

				if (moveLeft) {
					aimAngle -= 2;

					if (aimAngle < 0) {
						aimAngle = 359;
					}
				}

				if (moveRight) {
					aimAngle += 2;

					if (aimAngle > 359) {
						aimAngle = 0;
					}
				}

				frames[pose].setMIMPFocus2(frameSeeds[pose]);
				frames[pose].setRotationFrame2(aimAngle);
				frames[pose].setMIMPFocus2(frameSeeds[pose]);
			} else {
				if (moveLeft) {
					facing = 1;

					if (!attacking) {
						posX -= 2;

						if (hitsWall()) {
							posX += 2;
						}
					}
				}

				if (moveRight) {
					facing = 0;

					if (!attacking) {
						posX += 2;

						if (hitsWall()) {
							posX -= 2;
						}
					}
				}
			}

			// A jump can start only from the ground, and it cancels firing for this tick.
			if (fireButton) {
				if (onGround) {
					jumping = true;
					onGround = false;
					shooting = false;
				}
			}

			// Sinks 2 px per tick, then steps back up out of solid tiles.
			posY += 2;

			if (standsOnSolid()) {
				while (standsOnSolid()) {
					posY--;
				}

				onGround = true;
			} else {
				if (pose != dyingPose)
					pose = jumpPose;
				aiming = false;
			}

			if (pose == jumpPose) {
				muzzleYOffset = -7;
			} else if (pose == walkPose) {
				muzzleYOffset = -2;
			} else if (pose == fallPose) {
				muzzleYOffset = -2;
			} else if (pose == standPose) {
				muzzleYOffset = -4;
			}

			// Firing uses the same volley rules as the other modes; in aim mode spawnShot fires
			// along aimAngle instead.
			firing = false;
			if (shooting) {
				if (pose != dyingPose) {

					firing = true;

					if (aiming) {
						// Starting from 0, aimed shots come on the 2nd, 5th, 8th and later ticks,
						// one every third tick.
						if (aimTimer < 0) {
							spawnShot(aimAngle, 6, 0);
							aimTimer = 1;
						} else {
							aimTimer--;
						}
					} else {
						if (shotCooldown == 0) {
							if (facing == 0) {
								if (weaponLevel == 0) {
									GameData.bullets.spawn(15 + weaponType + weaponLevel, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
								} else if (weaponLevel == 1) {
									switch (weaponType) {
										case 0:
											// Single shot
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
											break;
										case 2:
											// Double shot
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
											break;
										case 4:
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
											break;
										case 6:
											// Level 3
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 7, -3);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 7, 3);
											break;
									}
								} else {
									GameData.bullets.spawn(5 + (weaponType >> 1), posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
								}
							} else {
								if (weaponLevel == 0) {
									GameData.bullets.spawn(16 + weaponType + weaponLevel, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
								} else if (weaponLevel == 1) {
									switch (weaponType) {
										case 0:
											// Single shot
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
											break;
										case 2:
											// Double shot
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
											break;
										case 4:
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
											break;
										case 6:
											// Level 3
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -7, -3);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -7, 3);
											break;
									}
								} else {
									GameData.bullets.spawn(5 + (weaponType >> 1), posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
								}
							}

							shotCooldown = 8;
						}

						fireCount++;
					}
				}
			} else {
				// Releasing fire ends aim mode; facing becomes left for angles strictly between 90
				// and 270 (200 gives left, 90 gives right).
				if (aiming) {
					if (aimAngle < 270 && aimAngle > 90) {
						facing = 1;
					} else {
						facing = 0;
					}
				}

				fireCount = 0;
				aiming = false;
				aimAngle = -1;
			}

			if (shotCooldown > 0) {
				shotCooldown--;
			}

			// Holding fire for more than 5 ticks while standing still and not crouching enters aim
			// mode, starting at 0 or 180 degrees from facing.
			if (fireCount > 5 && pose == walkPose) {
				onGround = true;

				if (true) {
					aiming = true;

					if (facing == 1) {
						aimAngle = 180;
					} else {
						aimAngle = 0;
					}
				}
			}

			try {
				// Water jumps lift by jumpDownTable for 32 ticks, from 4 px down to 1 px, against
				// the 2 px sink.
				if (jumping) {
					posY -= jumpDownTable[jumpIndex];

					if (hitsCeiling()) {
						posY += jumpDownTable[jumpIndex];
						// Hitting something undoes the step and sets the index to 31, so the jump
						// ends after the increment below.
						jumpIndex = 31;
					}

					jumpIndex++;

					if (jumpIndex > 31) {
						jumping = false;
						jumpIndex = 0;
					}
				}
			} catch (Exception ex) {
				System.out.println("Jump exception!");
			}
		} else {
			// Normal ground mode: 4 px walking, 8 degrees of aim turn per tick, 7 px gravity and
			// an optional jetpack start.
			if (!moveLeft && !moveRight) {
				if (pose != fallPose)
					pose = walkPose;
			} else {
				pose = standPose;
			}

			if (attacking) {
				pose = fallPose;

				// More than 10 consecutive ticks of crouching starts rolling, but only when
				// checksum holds the accepted value.
				if (checksum == 828758) {
					pressTicks++;
				}
			} else {
				if (checksum == 828758) {
					pressTicks = 0;
				}
			}

			if (pressTicks > 10) {
				GameData.rolling = true;
			}

			if (aiming) {
				pose = hurtPose;

				if (moveLeft) {
					aimAngle -= 8;

					if (aimAngle < 0) {
						aimAngle = 359;
					}
				}

				if (moveRight) {
					aimAngle += 8;

					if (aimAngle > 359) {
						aimAngle = 0;
					}
				}

				frames[pose].setMIMPFocus2(frameSeeds[pose]);
				frames[pose].setRotationFrame2(aimAngle);
				frames[pose].setMIMPFocus2(frameSeeds[pose]);
			} else {
				if (moveLeft) {
					facing = 1;

					if (!attacking) {
						// hitsWall() can also raise posY on shaped tiles, so a walk up a slope
						// succeeds without being undone.
						posX -= 4;

						if (hitsWall()) {
							posX += 4;
							if (pose == dyingPose) {
								facing = 0;
							}
						}
					}
				}

				if (moveRight) {
					facing = 0;

					if (!attacking) {
						posX += 4;

						if (hitsWall()) {
							posX -= 4;
							if (pose == dyingPose) {
								facing = 1;
							}
						}
					}
				}
			}

			// With flying enabled, fuel refills by 2 per tick up to 200 while on foot.
			if (GameData.canFly) {
				GameData.fuel += 2;
				if (GameData.fuel > 200) {
					GameData.fuel = 200;
				}
				if (GameData.fuelCooldown > 0) {
					GameData.fuelCooldown--;
				}
			}

			if (fireButton) {
				if (GameData.canFly) {
					// Seeds the fixed-point position from pixels before flight starts; returning
					// skips the rest of this tick, including tile effects.
					posXFixed = posX << 16;
					posYFixed = posY << 16;
					GameData.flying = true;

					if (aiming) {
						if (aimAngle < 270 && aimAngle > 90) {
							facing = 1;
						} else {
							facing = 0;
						}
					}
					return;
				}

				if (pose == dyingPose) {
					pressTicks = 0;
					pose = walkPose;
				}

				if (GameData.canFly) {
					if (GameData.fuel < 1) {
						jumping = false;
					} else {
						if (GameData.fuelCooldown == 0) {
							if (facing == 0) {
								GameData.bullets.spawn(33, posX - 10, posY + 1, -2, 1);
							} else {
								GameData.bullets.spawn(33, posX + 10, posY + 1, 2, 1);
							}
							jumping = true;
							onGround = false;
						}
					}
				} else {
					// Starting a jump needs ground contact and cancels firing for this tick.
					if (onGround) {
						jumping = true;
						onGround = false;
						shooting = false;
					}
				}
			}

			// The 7 px fall and snap run before the jump lift, so the jump's first tick nets 18 -
			// 7 = 11 px upward.
			posY += 7;

			if (standsOnSolid()) {
				while (standsOnSolid()) {
					posY--;
				}

				onGround = true;
			} else {
				if (pose != dyingPose)
					pose = jumpPose;
				aiming = false;
			}

			if (pose == jumpPose) {
				muzzleYOffset = -7;
			} else if (pose == walkPose) {
				muzzleYOffset = -2;
			} else if (pose == fallPose) {
				muzzleYOffset = -2;
			} else if (pose == standPose) {
				muzzleYOffset = -4;
			}

			firing = false;
			if (shooting) {
				if (pose != dyingPose) {

					firing = true;

					if (aiming) {
						if (aimTimer < 0) {
							spawnShot(aimAngle, 6, 0);
							aimTimer = 1;
						} else {
							aimTimer--;
						}
					} else {
						if (shotCooldown == 0) {
							if (facing == 0) {
								if (weaponLevel == 0) {
									GameData.bullets.spawn(15 + weaponType + weaponLevel, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
								} else if (weaponLevel == 1) {
									switch (weaponType) {
										case 0:
											// Single shot
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
											break;
										case 2:
											// Double shot
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
											break;
										case 4:
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
											break;
										case 6:
											// Level 3
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 7, -3);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, -1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 9, 1);
											GameData.bullets.spawn(1, posX + muzzleOffset, posY + muzzleYOffset, 7, 3);
											break;
									}
								} else {
									GameData.bullets.spawn(5 + (weaponType >> 1), posX + muzzleOffset, posY + muzzleYOffset, 12, 0);
								}
							} else {
								if (weaponLevel == 0) {
									GameData.bullets.spawn(16 + weaponType + weaponLevel, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
								} else if (weaponLevel == 1) {
									switch (weaponType) {
										case 0:
											// Single shot
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
											break;
										case 2:
											// Double shot
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
											break;
										case 4:
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
											break;
										case 6:
											// Level 3
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -7, -3);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, -1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -9, 1);
											GameData.bullets.spawn(1, posX - muzzleOffset, posY + muzzleYOffset, -7, 3);
											break;
									}
								} else {
									GameData.bullets.spawn(5 + (weaponType >> 1), posX - muzzleOffset, posY + muzzleYOffset, -12, 0);
								}
							}

							shotCooldown = 8;
						}

						fireCount++;
					}
				}
			} else {
				if (aiming) {
					if (aimAngle < 270 && aimAngle > 90) {
						facing = 1;
					} else {
						facing = 0;
					}
				}

				fireCount = 0;
				aiming = false;
				aimAngle = -1;
			}

			if (shotCooldown > 0) {
				shotCooldown--;
			}

			if (fireCount > 5 && pose == walkPose) {
				onGround = true;

				if (true) {
					aiming = true;

					if (facing == 1) {
						aimAngle = 180;
					} else {
						aimAngle = 0;
					}
				}
			}

			// Clamping to 15 keeps the read inside the 16 entries used for ground jumps.
			if (jumping) {
				if (jumpIndex > 15) {
					jumpIndex = 15;
				}

				// A ceiling hit undoes the lift and sets the index to 15, so the jump ends after
				// the increment below.
				posY -= jumpUpTable[jumpIndex];

				if (hitsCeiling()) {
					posY += jumpUpTable[jumpIndex];
					jumpIndex = 15;
				}

				jumpIndex++;

				if (jumpIndex > 15) {
					jumping = false;
					jumpIndex = 0;
				}
			}
		}

		// Samples the tile at the sprite's reference point: hazard ids cost 16 health per tick,
		// and push ids shift the player by their vector. Positions off the map throw an exception
		// that is swallowed.
		try {
			tileType = GameData.tileMap[(posX * 2731) >> 16][((posY + frames[pose].refY) * 2731) >> 16];

			if (tileType >= GameData.hazardTileMin && tileType <= GameData.hazardTileMax) {
				health -= 16;
			}

			if (tileType >= GameData.pushTileMin && tileType <= GameData.pushTileMax) {
				posX += GameData.pushVectors[tileType - GameData.pushTileMin][0];
				posY += GameData.pushVectors[tileType - GameData.pushTileMin][1];
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Tests the one tile at posX and posY + refY. Id 0 and ids at or above tileCount are empty,
	 * and shaped ids defer to isSolidAt with offsets inside the tile. For posX 50 the column is 2
	 * and the local x is 50 - 48 = 2. Any exception reports no hit, and tileX, tileY and tileType
	 * are overwritten as a side effect.
	 */
	public boolean hitsCeiling() {
		try {
			// n * 2731 >> 16 divides by the 24 pixel tile size
			tileX = (posX * 2731) >> 16;
			tileY = ((posY + frames[pose].refY) * 2731) >> 16;

			tileType = GameData.tileMap[tileX][tileY];

			if (tileType > 0 && tileType < GameData.tileSet.tileCount) {
				if (GameData.tileSet.shapes[tileType] > 0) {
					return GameData.tileSet.isSolidAt(posX - (tileX * 24), (tileY * 24) - posY, tileType);
				}

				return true;
			}
		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	/**
	 * Probes one tile (24 px) higher than the other probes, and counts any non-empty id as solid
	 * whatever its shape.
	 */
	public boolean hitsHead() {
		try {
			tileX = (posX * 2731) >> 16;
			tileY = ((posY - 24 + frames[pose].refY) * 2731) >> 16;

			tileType = GameData.tileMap[tileX][tileY];

			if (tileType > 0 && tileType < GameData.tileSet.tileCount) {
				return true;
			}
		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	/**
	 * Same probe as hitsCeiling(), but a shaped tile never blocks; only full tiles return true.
	 */
	public boolean hitsWall() {
		try {
			tileX = (posX * 2731) >> 16;
			tileY = ((posY + frames[pose].refY) * 2731) >> 16;

			tileType = GameData.tileMap[tileX][tileY];

			if (tileType > 0 && tileType < GameData.tileSet.tileCount) {
				if (GameData.tileSet.shapes[tileType] > 0) {
					// shaped tiles lift the player instead of blocking
					posY -= GameData.tileSet.surfaceOffset(posX - (tileX * 24), (tileY * 24) - posY, tileType);
					return false;
				}

				return true;
			}
		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	/**
	 * Same test as hitsCeiling(); callers decrement posY while it holds, and each step moves the
	 * probe up until a free pixel is found.
	 */
	public boolean standsOnSolid() {
		try {
			tileX = (posX * 2731) >> 16;
			tileY = ((posY + frames[pose].refY) * 2731) >> 16;

			tileType = GameData.tileMap[tileX][tileY];

			if (tileType > 0 && tileType < GameData.tileSet.tileCount) {
				if (GameData.tileSet.shapes[tileType] > 0) {
					return GameData.tileSet.isSolidAt(posX - (tileX * 24), (tileY * 24) - posY, tileType);
				}

				return true;
			}
		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	/**
	 * Draws nothing once lives are below zero.
	 */
	public void render(Graphics g, int cameraX, int cameraY) {
		if (GameData.lives < 0) {
			return;
		}

		screenX = posX - GameData.cameraX;
		screenY = posY - GameData.cameraY;

		// The aiming sprite is nudged 1 px down, and 1 px left or 3 px right depending on facing.
		if (pose == hurtPose) {
			screenY++;
			if (facing == 0) {
				screenX--;
			} else {
				screenX += 3;
			}
		}
		frames[pose].setMIMPFocus2(frameSeeds[pose]);
		frames[pose].setTransform2(facing);
		frames[pose].setRefPosition(screenX, screenY);
		if (dying) {
			// While dying, every fourth deathTimer value spawns a type-32 bullet within 12 px of
			// the player. The sprite is drawn only on even values above 20, so it blinks and then
			// stays hidden for the last 21 counts.
			if ((deathTimer & 3) == 3) {
				GameData.bullets.spawn(32, posX + GameData.random(24) - 12, posY + GameData.random(24) - 12, 0, 0);
			}
			if (deathTimer > 20) {
				if ((deathTimer & 1) == 0) {
					frames[pose].paint2(g);
				}
			}
		} else {
			frames[pose].paint2(g);
		}
		frames[pose].setMIMPFocus2(frameSeeds[pose]);
	}

	public boolean isActive() {
		return alive;
	}

	/**
	 * Returns posX; tick() calls it on the active player as the x coordinate.
	 */
	public int update() {
		return posX;
	}

	/**
	 * Returns posY; tick() calls it on the active player as the y coordinate.
	 */
	public int clear() {
		return posY;
	}

	/**
	 * Returns the value set by execute's patrolDist argument.
	 */
	public int getId() {
		return checksum;
	}

	/**
	 * Returns facing (0 right, 1 left), which automatic followers copy.
	 */
	public int getType() {
		return facing;
	}

	/**
	 * Switches input to the GameData key flags; onDestroy() switches back to commands.
	 */
	public void onHit() {
		paused = true;
	}

	public void onDestroy() {
		paused = false;
	}

	/**
	 * Sets a walk target and stops wandering. tick() passes -1 for y, so wandering resumes once x
	 * is reached.
	 */
	public boolean isInside(int x, int y) {
		targetX = x;
		targetY = y;
		wandering = false;

		return true;
	}

	/**
	 * Any command disables automatic mode until command 5 turns it back on; 0 and 1 go to commandA
	 * and all others to commandB.
	 */
	public boolean acquireEntityC(int command) {
		autoMode = false;
		if (command == 0 || command == 1) {
			commandA = command;
		} else {
			commandB = command;
		}

		return true;
	}

	/**
	 * Returns -1 whenever not aiming, since every release of fire resets aimAngle to -1.
	 */
	public int getState() {
		return aimAngle;
	}

	/**
	 * Returns true only on ticks where this player attempted to fire.
	 */
	public boolean isAlive() {
		return firing;
	}

	/**
	 * Moves the respawn point used after a death; the player itself does not move.
	 */
	public boolean canHit(int x, int y) {
		spawnX = x;
		spawnY = y;
		return true;
	}

	/**
	 * Raises weaponType by 2 through acquireEntityD(), capped at 6, and sets the level directly.
	 */
	public boolean findById(int extra) {
		acquireEntityD(2);
		weaponLevel = extra;
		return true;
	}

	/**
	 * Adds to weaponType and clamps the result at 6 from above only.
	 */
	public boolean acquireEntityD(int status) {
		weaponType += status;

		if (weaponType > 6) {
			weaponType = 6;
		}

		return true;
	}

	/**
	 * Positions the current pose sprite like placeOnScreen() but tests no collisions.
	 */
	public AnimSprite getSprite() {
		screenX = posX - GameData.cameraX;
		screenY = posY - GameData.cameraY;
		frames[pose].setMIMPFocus2(frameSeeds[pose]);
		frames[pose].setTransform2(facing);
		frames[pose].setRefPosition(screenX, screenY);

		return frames[pose];
	}

	/**
	 * Pushes the player horizontally unless the probe tile is solid; returns the new x, or -1 once
	 * health is zero or below.
	 */
	public int acquireEntityB(int status) {
		if (health > 0) {
			posX += status;

			if (hitsCeiling()) {
				posX -= status;
			}

			return posX;
		}

		return -1;
	}

	/**
	 * Damage is shifted by GameData.damageShift, and 0 is returned.
	 */
	public int acquireEntityE(int value) {
		if (pose != dyingPose) {
			health -= value << GameData.damageShift;
			if (value > 0) {
				TurricanCanvas.vibrate(250);
			}
			return 0;
		} else {
			// While rolling (pose 6) no damage is taken; the hit is counted and -value << 4 is
			// returned, so a value of 3 gives -48.
			GameData.deflectedHits++;
			return -value << 4;
		}
	}

	public void setPosition(int x, int y, int status) {
	}

	/**
	 * Rotates the offset (r, z) by angle using the trig tables; the shift by 15 removes the table
	 * scaling. The result is both the spawn offset from the player and the bullet's velocity.
	 */
	public void spawnShot(int angle, int r, int z) {
		// angle * 186413 >> 16 maps degrees to a trig table index
		knockX = (((r * GameData.trig.sinTable[angle * 186413 >> 16]) - (z * GameData.trig.cosTable[angle * 186413 >> 16])) >> 15);
		knockY = (((r * GameData.trig.cosTable[angle * 186413 >> 16]) + (z * GameData.trig.sinTable[angle * 186413 >> 16])) >> 15);

		GameData.bullets.spawnAngled(25, posX + knockX, posY + knockY, knockX, knockY, angle);
	}

	/**
	 * Forces health negative, so the next tick() starts the death sequence.
	 */
	public void pause() {
		health = -1;
	}
}
