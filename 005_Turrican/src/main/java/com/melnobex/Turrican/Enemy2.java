/*
 * Runs one actor that follows either GameData input (while isStunned is set) or a small
 * command-and-wander AI, and shares most world state through static GameData fields. interact()
 * has to run first: it binds the sprite array and takes one state handle per sprite, and every
 * later sprite call restores that handle; update() gives the handles back. Each frame, reset()
 * advances its counters, applies damage through resolveCollisions(), runs the death and respawn
 * sequence, and fills the five input flags. It then runs one movement mode, picked in this order:
 * GameData.vibrateOn (rolling), GameData.musicPending (16.16 fixed-point flight), isDropping
 * (below the water line), or plain ground walking. The tile helpers map pixel positions to
 * 24-pixel cells of GameData.tileGrid, and paint() draws the current frame relative to the camera.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class Enemy2 extends Entity {

    // Animation states
    int animState = 0;
    /**
     * animState indexes both frames and frameIndices. reset() sets it to 0 while moving, 1 when
     * still, 2 when airborne or falling, 3 while isSlowing, 4 in flight, 5 during rotating aim and
     * 6 while rolling. The frames array therefore needs at least seven entries.
     */
    final int STAND = 0, WALK = 1, FALL = 2;
    final int JUMP = 3, FLY = 4, ATTACK = 5, DEAD = 6, CRAWL = 1;

    // Movement
    int speed = 1;
    /**
     * This value is copied from GameData.aggroRange once, when the object is built, so later
     * changes to aggroRange do not reach this actor. The distance check in reset() runs once
     * frameCounter exceeds it, which is every updateInterval + 1 frames.
     */
    int updateInterval = GameData.aggroRange;

    // Combat
    int muzzleOffsetX = 8;
    /**
     * This is the vertical spawn offset for straight shots. It is rewritten every frame from
     * animState: -7 airborne, -2 still or slowing, -4 moving, -5 in flight. State 5 keeps whatever
     * value it had before.
     */
    int muzzleOffsetY = -1;
    int maxFallSpeed = 10;
    /**
     * This is the index into jumpHeights for the rolling bounce. The value 4 means no bounce is
     * pending, and 0 starts a new bounce sequence.
     */
    int jumpPhase = 4;
    /**
     * These are the upward steps of the rolling bounce, one per landing. The last entry is 0, so
     * the fourth landing lifts nothing and ends the sequence.
     */
    int[] jumpHeights = {14, 7, 3, 0};
    /**
     * This counts the frames until the next straight shot. Firing sets it to 8 and it is
     * decremented in the same frame, so while fire is held a shot leaves once every 8 frames.
     */
    int shotCooldown = 0;
    /**
     * This counts consecutive land frames with isSlowing set, but only for kind 828758. Once it
     * passes 10 (the 11th frame), rolling mode switches on.
     */
    int hitCounter = 0;

    // Entity state
    int health = 100;
    /**
     * These are the upward steps of a land jump. arcIndex is capped at 15, so only entries 0 to 15
     * are read. They add up to 120 px over 16 frames, against 7 px of gravity applied earlier in
     * each of those frames.
     */
    int jumpArc[] = {18, 17, 16, 13, 9, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 2, 2};
    /**
     * These are the upward steps of a water jump. Only entries 0 to 31 are read, adding up to 92
     * px over 32 frames, against 2 px of sinking per frame.
     */
    int fallArc[] = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Both jump arcs share this index, and it goes back to 0 whenever a jump ends.
     */
    int arcIndex = 0;
    boolean isJumping = false;
    boolean grounded = true;
    /**
     * reset() clears this only when a dying actor with screenRange below 256 is retired. isDead()
     * returns this field.
     */
    boolean isAlive = true;
    /**
     * This is set when y is greater than GameData.waterLevel, and it selects the slow water
     * movement branch. It also cancels flight and rolling.
     */
    boolean isDropping = false;
    boolean isFlagged = false;
    boolean isPaused = false;
    /**
     * onHit() sets this and onLand() clears it. While it is true, reset() copies the GameData
     * input flags instead of running the AI.
     */
    boolean isStunned = false;
    /**
     * This marks the death sequence. While it is set, reset() counts deathTimer down and returns
     * before any movement happens. paint() flickers the sprite and spawns particles during this
     * time.
     */
    boolean isDying = false;
    /**
     * The first death frame sets this to 50. It is decremented once per frame until it drops below
     * 0, at which point the respawn happens.
     */
    int deathTimer = 0;

    // Input flags
    boolean movingLeft = false;
    /**
     * reset() fills these every frame, from GameData for a stunned actor or from the AI otherwise.
     * The movement modes only read them. The AI clears all of them at the start of its frame.
     */
    boolean movingRight = false;
    boolean wantsJump = false;
    boolean isSlowing = false;
    boolean isFiring = false;
    boolean isRotating = false;

    // Combat state
    int shotCount = 0;
    /**
     * This is the aim angle in degrees, 0 to 359, while isRotating is set, and -1 otherwise.
     * getSize() returns it and fireProjectile() takes it.
     */
    int angle = -1;
    /**
     * This is the flight velocity in 16.16 fixed point, where 65536 equals 1 px per frame. Only
     * the flight mode reads or changes it, apart from the zeroing done on respawn.
     */
    int velocityX = 0;
    int velocityY = 0;
    /**
     * This is seeded from x << 16 when flight starts or on respawn. While flying, x is recomputed
     * as this value >> 16 after each step.
     */
    int posXFixed = 0;  // 16.16 fixed-point
    int posYFixed = 0;  // 16.16 fixed-point
    /**
     * This is the world position in pixels. The tile tests look at the cell at x and at y plus the
     * current frame's halfHeight.
     */
    int x = 0;
    int y = 0;

    // AI
    int screenRange = 0;
    /**
     * This is 0 after moving right (shots spawn at x plus the offset with positive speed) and 1
     * after moving left. It is passed to the sprite's setState when drawing.
     */
    int facing = 0;
    /**
     * Only kind 828758 can enter or stay in rolling mode. Any other kind has GameData.vibrateOn
     * cleared every frame.
     */
    int kind = 0;
    /**
     * These hold the camera-relative sprite position. reset() also reuses them as scratch space
     * for the squared distance to the player.
     */
    int screenX;
    int screenY;
    /**
     * This is the respawn point, set by interact() and checkCollision() and used when a death
     * sequence with screenRange of 256 or more ends.
     */
    int homeX = 0;
    int homeY = 0;
    /**
     * This is the AI walk goal on x, or -1 for none. It is cleared once the actor comes within 32
     * px of it.
     */
    int targetX = -1;
    int targetY = -1;
    /**
     * The AI is idle once both targets are negative. overlaps() clears this whenever it sets a new
     * target.
     */
    boolean isIdle = true;
    /**
     * This stores command 0 or 1 from isActive(). A value of 1 makes the AI set isSlowing every
     * frame.
     */
    int pendingCommand = 0;
    /**
     * This stores any other command from isActive(). 2 fires for one frame, 3 is just cleared, 4
     * fires every frame, 5 re-enables wandering and forces re-targeting, and 6 skips the rest of
     * the AI for each frame it stays set.
     */
    int commandCode = 0;
    /**
     * Any isActive() call clears this, and only commandCode 5 sets it again.
     */
    boolean isWandering = true;
    /**
     * This is true on frames the actor holds fire, and isVisible() returns it. Wandering AI actors
     * mirror the player's facing and fire while the player's flag is set.
     */
    boolean isAttackActive = false;
    /**
     * This counts the frames until a non-idle wandering AI re-targets the player's x position. It
     * is refilled to 256 each time.
     */
    int turnTimer = 256;
    int frameCounter = 0;
    /**
     * When a death begins, this is passed to GameData.setFlag() after a cast to byte, which keeps
     * only its low 8 bits.
     */
    int spawnFlags;
    /**
     * This holds the state handle returned by acquireState() for each sprite, at the same index as
     * frames. Code restores the handle before changing or drawing that sprite.
     */
    int frameIndices[];
    /**
     * isOnScreen() raises this by 2, and addWeaponLevel() caps it at 6. For weaponType 1, only the
     * even levels 0, 2, 4 and 6 produce shots.
     */
    int weaponLevel = 0;
    int weaponType = 0;
    /**
     * This gates rotating-aim shots. A shot fires when it is below 0 and then resets it to 1, so
     * holding fire shoots on every third frame.
     */
    int fireCooldown = 0;
    public AnimatedSprite[] frames;
    /**
     * This is the damage value from the latest hitActors() call in resolveCollisions().
     */
    int lastHitDamage;
    final int hitRadiusX = 30;
    final int hitRadiusY = 20;
    final int maxStep = 4;
    /**
     * These are scratch values overwritten by every tile lookup.
     */
    int tileId = 0;
    int tileCol = 0, tileRow = 0;
    /**
     * These hold the offset last computed by fireProjectile(). It is used as both the spawn offset
     * and the projectile's speed.
     */
    int projectileDX = 0, projectileDY = 0;

    /**
     * This pairs with interact(): it releases each state handle taken there. frames and
     * frameIndices must still be the arrays interact() filled.
     */
    @Override
    public final void update() {
        int i = 0;
        
        while(i < this.frames.length) {
            this.frames[i].releaseState(this.frameIndices[i]);
            ++i;
        }
    }

    
    /**
     * This sets up the actor and must run before reset(), paint() or getSprite(), since they all
     * index frames and frameIndices. Start position and home point are the same. Each sprite gets
     * one handle from acquireState(), stored at the same index.
     */
    @Override
    public final void interact(AnimatedSprite[] sprites, int startX, int startY, int range, int kind, int facing, int spawnFlags) {
        this.frames = sprites;
        this.x = startX;
        this.y = startY;
        this.homeX = startX;
        this.homeY = startY;
        this.screenRange = range;
        this.facing = facing;
        this.kind = kind;
        int i = 0;
        this.frameIndices = new int[this.frames.length];

        while (i < this.frames.length) {
            this.frameIndices[i] = this.frames[i].acquireState();
            ++i;
        }

        this.spawnFlags = spawnFlags;
    }

    
    /**
     * This positions the current frame's sprite at its camera-relative spot and asks
     * GameData.level.hitActors() how much damage it takes there. It is called once per reset()
     * before the health check, so hits in this frame can start a death in the same frame.
     */
    public final void resolveCollisions() {
        this.screenX = this.x - GameData.cameraX;
        this.screenY = this.y - GameData.cameraY;
        // The handle is restored before setState() and positioning so that the changes land on
        // this actor's state of the sprite.
        this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
        this.frames[this.animState].setState(this.facing);
        this.frames[this.animState].setRefPixelPosition2(this.screenX, this.screenY);
        this.lastHitDamage = GameData.level.hitActors(this.frames[this.animState], GameData.cameraX, GameData.cameraY, 1);
        if (GameData.player != this) {
            // For a non-player, damage is shifted left by 4, so a hit of 2 costs 32 health.
            this.health -= this.lastHitDamage << 4;
            if (this.lastHitDamage > 0) {
                GameCanvas.vibrate(250);
            }
        } else {
            // The player takes damage only when screenRange is 256 or above. The shift here uses
            // GameData.frameStep instead of 4.
            if (this.screenRange > 255) {
                this.health -= this.lastHitDamage << GameData.frameStep;
                if (this.lastHitDamage > 0) {
                    GameCanvas.vibrate(250);
                }
            }

            // The HUD copy is refreshed on every call for the player, even when no damage
            // happened.
            GameData.healthDisplay = this.health;
        }

    }

    /**
     * Per-frame update: reads input or runs the AI, then handles movement,
     * physics, firing, death and tile effects for the current mode.
     */
    
    public final void reset() {

        // The AI's break out of this block with commandCode 6 jumps straight to the movement
        // modes. All five input flags are already cleared by then, so the actor only falls and
        // collides.
        DEAD_CHECK:
        {
            ++this.frameCounter;
            // A pending GameData.paused restores full health, resets weapons, consumes the flag
            // and stops any running death sequence.
            if (GameData.paused) {
                this.health = 100;
                this.weaponLevel = 0;
                this.weaponType = 0;
                GameData.paused = false;
                this.isDying = false;
            }
            // A larger y is below the water line. Entering water cancels flight (musicPending) and
            // rolling (vibrateOn) in the same frame.
            if (GameData.waterLevel < this.y) {
                this.isDropping = true;
                GameData.musicPending = false;
                GameData.vibrateOn = false;
                GameData.hudPartBI.setFrame(105);
            } else {
                this.isDropping = false;
                GameData.hudPartBI.setFrame(35);
            }

            // Only kind 828758 can keep rolling mode on into the movement step below.
            if (this.kind != 828758) {
                GameData.vibrateOn = false;
            }

            // This compares the squared distance to the player with GameData.maxDistSq, which
            // avoids taking a square root. For example, dx 30 and dy 40 give 900 + 1600 = 2500.
            // When it is too far, health becomes -1, and the death starts in this same frame.
            if (this.frameCounter > this.updateInterval) {
                this.screenX = GameData.player.getX();
                this.screenY = GameData.player.getY();
                this.screenX = Math.abs(this.x - this.screenX);
                this.screenY = Math.abs(this.y - this.screenY);
                this.screenX *= this.screenX;
                this.screenY *= this.screenY;
                if (this.screenX + this.screenY > GameData.maxDistSq) {
                    this.health = -1;
                }

                this.frameCounter = 0;
            }

            // resolveCollisions() has to run before the health test so that damage taken this
            // frame is counted.
            this.resolveCollisions();
            if (this.health < 0) {
                if (this.isDying) {
                    // An actor with screenRange below 256 is retired on the frame after its death
                    // began. It never gets a countdown or a respawn.
                    if (this.screenRange < 256) {
                        this.isAlive = false;
                    } else {
                        // deathTimer starts at 50 and loses one per frame, so it first drops below
                        // 0 after 51 decrements. The respawn runs on the 52nd frame after the
                        // death frame.
                        if (this.deathTimer < 0) {
                            // Every sprite's rotation goes back to AnimatedSprite.LOOP_REPEAT
                            // under this actor's handle. That undoes the LOOP_OFF set when the
                            // player died.
                            for (int i = 0; i < this.frames.length; ++i) {
                                this.frames[i].restoreState(this.frameIndices[i]);
                                this.frames[i].setRotationFrame2(AnimatedSprite.LOOP_REPEAT);
                                this.frames[i].restoreState(this.frameIndices[i]);
                            }
                            // In stage 3 a death costs no coin.
                            if (GameCanvas.gameState.stage != 3) {
                                --GameData.coins;
                            }

                            // The actor is moved home and its fixed-point position and velocities
                            // are reset only while coins stay at 0 or above. Below 0 it stays
                            // where it died, and paint() draws nothing.
                            if (GameData.coins >= 0) {
                                this.x = this.homeX;
                                this.y = this.homeY;
                                this.posXFixed = this.x << 16;
                                this.posYFixed = this.y << 16;
                                this.velocityX = 0;
                                this.velocityY = 0;
                            }

                            this.isDying = false;
                            GameData.gameOver = false;
                            this.health = 100;
                            // Respawning refills the shared flight shield to its 200 maximum.
                            GameData.maxShield = 200;
                            // This return ends the frame, so movement resumes on the next reset().
                            return;
                        }

                        --this.deathTimer;
                    }
                } else {
                    // This is the first death frame. It sets the flags and starts the 50-frame
                    // countdown.
                    GameCanvas.vibrate(1500);
                    this.isDying = true;
                    GameData.gameOver = true;
                    this.deathTimer = 50;
                    // Only the player's current frame is switched to AnimatedSprite.LOOP_OFF.
                    if (GameData.player == this) {
                        this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
                        this.frames[this.animState].setRotationFrame2(AnimatedSprite.LOOP_OFF);
                        this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
                    }

                    GameData.setFlag((byte) this.spawnFlags);
                }

                // While health is negative, every frame returns here, so input, movement and tile
                // effects stop until the respawn.
                return;
            }

            // A stunned actor maps GameData's input flags one-to-one onto its own five flags.
            if (this.isStunned) {
                this.movingLeft = GameData.moveLeft;
                this.movingRight = GameData.moveRight;
                this.wantsJump = GameData.fireHeld;
                this.isSlowing = GameData.jumpHeld;
                this.isFiring = GameData.ducking;
            } else {
                // The AI rebuilds all five flags from scratch each frame, so a flag lasts only one
                // frame unless a command or branch below sets it again.
                this.movingLeft = false;
                this.movingRight = false;
                this.wantsJump = false;
                this.isSlowing = false;
                this.isFiring = false;
                if (this.commandCode == 6) {
                    break DEAD_CHECK;
                }

                // Steering works like this. With targetX 100 and x 140, the gap is 40, so the
                // actor walks left. With x at 120, the gap of 20 is under 32, so the target is
                // dropped.
                if (this.targetX >= 0) {
                    if (Math.abs(this.targetX - this.x) < 32) {
                        this.targetX = -1;
                    } else if (this.targetX <= this.x) {
                        this.movingLeft = true;
                    } else if (this.targetX >= this.x) {
                        this.movingRight = true;
                    }
                }

                if (this.targetX < 0 && this.targetY < 0) {
                    this.isIdle = true;
                }

                // The first test adds nothing, since only a pendingCommand of 1 gets through both.
                if (this.pendingCommand != 0 && this.pendingCommand == 1) {
                    this.isSlowing = true;
                }

                if (this.commandCode == 3) {
                    this.commandCode = 0;
                }

                // Command 2 is consumed, so the AI fires for exactly one frame.
                if (this.commandCode == 2) {
                    this.isFiring = true;
                    this.commandCode = 0;
                }

                // Command 4 is left set, so the AI fires every frame until isActive() stores
                // another command.
                if (this.commandCode == 4) {
                    this.isFiring = true;
                }

                // Command 5 is left set, so turnTimer is forced to -1 every frame. A non-idle
                // actor then re-targets the player on each frame.
                if (this.commandCode == 5) {
                    this.isWandering = true;
                    this.turnTimer = -1;
                }

                if (this.isWandering) {
                    if (this.isIdle) {
                        // While the player is firing, an idle AI takes the player's facing and
                        // fires. shotCount is reset to 1 here every frame, so it stays below the 6
                        // needed for rotating aim.
                        if (GameData.player.isVisible()) {
                            this.facing = GameData.player.getState();
                            this.isFiring = true;
                            this.shotCount = 1;
                            if (this.animState == 3) {
                                this.isSlowing = true;
                            }
                        } else if (GameData.randomBelow(20) == 1) {
                            this.overlaps(GameData.player.getX() + (GameData.randomBelow(256) - 128), -1);
                        } else if (GameData.randomBelow(10) == 1) {
                            this.isSlowing = true;
                        } else if (this.animState == 3) {
                            this.isSlowing = true;
                        }
                    } else {
                        // A non-idle wanderer re-targets the player's current x position after 256
                        // more frames, unless commandCode 5 forces it sooner.
                        --this.turnTimer;
                        if (this.turnTimer < 0) {
                            this.overlaps(GameData.player.getX(), -1);
                            this.turnTimer = 256;
                        }
                    }
                }
            }
        }

        if (GameData.vibrateOn) {
            // rolling mode: constant speed, turns around at walls
            this.animState = 6;
            // With no direction input, the roll continues the way the actor faces.
            if (!this.movingLeft && !this.movingRight) {
                if (this.facing == 1) {
                    this.movingLeft = true;
                } else {
                    this.movingRight = true;
                }
            }

            // The roll moves 6 px per frame. When it hits a wall, the step is undone, facing flips
            // and jumpPhase 0 starts a bounce.
            if (this.movingLeft) {
                this.facing = 1;
                this.x -= 6;
                if (this.isBlockedSide()) {
                    this.x += 6;
                    this.facing = 0;
                    this.jumpPhase = 0;
                }
            }

            if (this.movingRight) {
                this.facing = 0;
                this.x += 6;
                if (this.isBlockedSide()) {
                    this.x -= 6;
                    this.facing = 1;
                    this.jumpPhase = 0;
                }
            }

            // Jump input leaves rolling mode and hops 8 px. The rest of the rolling physics still
            // runs in this frame.
            if (this.wantsJump) {
                GameData.vibrateOn = false;
                this.y -= 8;
            }

            // Gravity is 4 px per frame. On contact, y moves up one pixel at a time to the first
            // free pixel.
            this.y += 4;
            if (this.isBlockedBelow()) {
                while (this.isBlockedBelow()) {
                    --this.y;
                }
                this.grounded = true;
            } else {
                this.grounded = false;
                // Leaving the ground after a finished bounce (phase 4) starts a fresh bounce
                // sequence from phase 0.
                if (this.jumpPhase == 4) {
                    this.jumpPhase = 0;
                }
            }

            // Each landing sets grounded, so the bounce sequence steps on through 14, 7 and 3.
            if (this.grounded && this.jumpPhase <= 3) {
                // At phase 3 the step is jumpHeights[3] = 0, and the phase moves to 4, which is
                // the resting value.
                this.y -= this.jumpHeights[this.jumpPhase];
                ++this.jumpPhase;
                if (this.jumpPhase > 3) {
                    this.jumpPhase = 4;
                }

                this.grounded = false;
            }

        } else if (GameData.musicPending) {
            // character flying

            this.animState = 4;
            // With no horizontal input, a negative speed first gets 2048 (1/32 px per frame)
            // added, and then a positive speed gets 2048 subtracted.
            if (!this.movingLeft && !this.movingRight) {
                if (this.velocityX < 0) {
                    this.velocityX += 2048;
                }

                if (this.velocityX > 0) {
                    this.velocityX -= 2048;
                }
            }

            // 32767 is just under half a pixel per frame of acceleration. From rest, the 196608 (3
            // px per frame) cap is reached on the 7th frame, because 6 × 32767 = 196602.
            if (this.movingLeft) {
                this.facing = 1;
                this.velocityX -= 32767;
                if (this.velocityX < -196608) {
                    this.velocityX = -196608;
                }
            }

            if (this.movingRight) {
                this.facing = 0;
                this.velocityX += 32767;
                if (this.velocityX > 196608) {
                    this.velocityX = 196608;
                }
            }

            // Thrust costs 5 shield per frame, and recovery later in this frame gives back 2, so
            // the net cost is 3. From 200 that allows 67 frames of thrust. Then, for example, 2 -
            // 5 clamps to 0 and starts a 20-frame recoverTimer with no regeneration.
            if (this.wantsJump && GameData.maxShield > 0) {
                GameData.maxShield -= 5;
                if (GameData.maxShield < 0) {
                    GameData.maxShield = 0;
                    GameData.recoverTimer = 20;
                }

                // The exhaust spawns 8 px behind the facing side. Its x speed is the opposite of
                // the flight speed in whole pixels, so 196608 gives -3.
                if (this.facing == 0) {
                    GameData.level.spawnParticleNear(33, this.x - 8, this.y, -this.velocityX >> 16, 4);
                } else {
                    GameData.level.spawnParticleNear(33, this.x + 8, this.y, -this.velocityX >> 16, 4);
                }

                // Thrust adds 16384 (0.25 px per frame) of lift, up to 6 px per frame upward.
                // Without thrust, gravity builds to at most 4 px per frame downward.
                this.velocityY -= 16384;
                if (this.velocityY < -393216) {
                    this.velocityY = -393216;
                }
            } else {
                this.velocityY += 16384;
                if (this.velocityY > 262144) {
                    this.velocityY = 262144;
                }
            }

            // The x step is undone when the new cell blocks at the feet or one tile higher. The
            // velocity is kept, so the actor presses against the wall each frame.
            this.posXFixed += this.velocityX;
            this.x = this.posXFixed >> 16;
            if (this.isBlockedSide()) {
                this.posXFixed -= this.velocityX;
                this.x = this.posXFixed >> 16;
            } else if (this.isBlockedAbove()) {
                this.posXFixed -= this.velocityX;
                this.x = this.posXFixed >> 16;
            }

            // Frame 2 is used whenever the flight is sinking.
            if (this.velocityY > 0) {
                this.animState = 2;
            }

            // A blocked y step is undone. If the actor was falling, the flight ends: musicPending
            // clears and both velocities are zeroed. Moving up into a block just stops the step.
            this.posYFixed += this.velocityY;
            this.y = this.posYFixed >> 16;
            if (this.isBlockedBelow()) {
                this.posYFixed -= this.velocityY;
                this.y = this.posYFixed >> 16;
                if (this.velocityY > 0) {
                    while (this.isBlockedBelow()) {
                        --this.y;
                    }

                    GameData.musicPending = false;
                    this.velocityX = 0;
                    this.velocityY = 0;
                }
            } else if (this.isBlockedAbove()) {
                this.posYFixed -= this.velocityY;
                this.y = this.posYFixed >> 16;
                if (this.velocityY > 0) {
                    while (this.isBlockedBelow()) {
                        --this.y;
                    }

                    GameData.musicPending = false;
                    this.velocityX = 0;
                    this.velocityY = 0;
                }
            }

            // Rotating aim is switched off in flight, so shots use only the straight dispatch.
            this.muzzleOffsetY = -5;
            this.isRotating = false;
            this.isAttackActive = false;
            // In flight animState is 4 or 2, so this test passes whenever fire is held.
            if (this.isFiring && this.animState != 6) {
                this.isAttackActive = true;
                if (this.shotCooldown == 0) {
                    if (this.facing == 0) {
                        if (this.weaponType == 0) {
                            // weaponType 0 facing right spawns particle type 15 + weaponLevel at
                            // speed 12. The left-facing branch uses 16 + weaponLevel.
                            GameData.level.spawnParticleNear(15 + this.weaponLevel + this.weaponType, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                        } else if (this.weaponType == 1) {
                            // weaponType 1 fans out by level: level 0 gives one shot, 2 gives two
                            // at y speed ±1, 4 gives three, and 6 gives four, the outer two at x
                            // speed 7 and y speed ±3. Other levels match no case and spawn
                            // nothing.
                            switch (this.weaponLevel) {
                                case 0:
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                    break;
                                case 2:
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                    break;
                                case 4:
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                    break;
                                case 6:
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 7, -3);
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                    GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 7, 3);
                            }
                        } else {
                            // Any other weaponType uses particle type 5 + weaponLevel / 2, so
                            // level 6 gives 8.
                            GameData.level.spawnParticleNear(5 + (this.weaponLevel >> 1), this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                        }
                    } else if (this.weaponType == 0) {
                        GameData.level.spawnParticleNear(16 + this.weaponLevel + this.weaponType, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                    } else if (this.weaponType == 1) {
                        switch (this.weaponLevel) {
                            case 0:
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                                break;
                            case 2:
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                break;
                            case 4:
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                break;
                            case 6:
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -7, -3);
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -7, 3);
                        }
                    } else {
                        GameData.level.spawnParticleNear(5 + (this.weaponLevel >> 1), this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                    }

                    // Setting 8 and then decrementing below in the same frame leaves 7. The
                    // cooldown reaches 0 eight frames after the shot, which gives one shot every 8
                    // frames.
                    this.shotCooldown = 8;
                }

                // This counts frames with fire held, whether or not a shot left.
                ++this.shotCount;
            }

            if (this.shotCooldown > 0) {
                --this.shotCooldown;
            }

            // The shield does not regenerate while recoverTimer counts down. After that it regains
            // 2 per frame, capped at 200.
            if (GameData.recoverTimer > 0) {
                --GameData.recoverTimer;
            } else {
                GameData.maxShield += 2;
                if (GameData.maxShield > 200) {
                    GameData.maxShield = 200;
                }
            }
        } else {
            // character not flying
            if (this.isDropping) {
                // This is water movement: half the land speed, a 2 px sink, a 2-degree aim step
                // and the 32-step fallArc jump. State 3, once set, survives until the actor moves
                // again.
                if (this.movingLeft || this.movingRight) {
                    this.animState = 0;
                } else if (this.animState != 3) {
                    this.animState = 1;
                }

                if (this.isSlowing) {
                    this.animState = 3;
                }

                // The aim angle turns 2 degrees per frame and wraps between 359 and 0. The
                // rotation frame is set under this actor's handle.
                if (this.isRotating) {
                    this.animState = 5;
                    if (this.movingLeft) {
                        this.angle -= 2;
                        if (this.angle < 0) {
                            this.angle = 359;
                        }
                    }

                    if (this.movingRight) {
                        this.angle += 2;
                        if (this.angle > 359) {
                            this.angle = 0;
                        }
                    }

                    this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
                    this.frames[this.animState].setRotationFrame2(this.angle);
                    this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
                } else {
                    // Walking moves 2 px per frame. climbSlope() returns true only for a fully
                    // blocking tile, and then the step is undone. On a shaped tile it may have
                    // lifted y onto the slope.
                    if (this.movingLeft) {
                        this.facing = 1;
                        if (!this.isSlowing) {
                            this.x -= 2;
                            if (this.climbSlope()) {
                                this.x += 2;
                            }
                        }
                    }

                    if (this.movingRight) {
                        this.facing = 0;
                        if (!this.isSlowing) {
                            this.x += 2;
                            if (this.climbSlope()) {
                                this.x -= 2;
                            }
                        }
                    }
                }

                // Starting a jump drops fire input for this frame.
                if (this.wantsJump && this.grounded) {
                    this.isJumping = true;
                    this.grounded = false;
                    this.isFiring = false;
                }

                // The sink is 2 px per frame, with a pixel-by-pixel snap up to the first free
                // position on contact. Leaving the ground cancels rotating aim.
                this.y += 2;
                if (this.isBlockedBelow()) {
                    while (this.isBlockedBelow()) {
                        --this.y;
                    }

                    this.grounded = true;
                } else {
                    if (this.animState != 6) {
                        this.animState = 2;
                    }

                    this.isRotating = false;
                }

                // State 5 matches no test here and keeps its previous offset.
                if (this.animState == 2) {
                    this.muzzleOffsetY = -7;
                } else if (this.animState == 1) {
                    this.muzzleOffsetY = -2;
                } else if (this.animState == 3) {
                    this.muzzleOffsetY = -2;
                } else if (this.animState == 0) {
                    this.muzzleOffsetY = -4;
                }

                this.isAttackActive = false;
                if (this.isFiring && this.animState != 6) {
                    this.isAttackActive = true;
                    // In rotating aim a projectile fires when fireCooldown is below 0. Starting
                    // from 1, it goes 1 → 0 → -1 and fires, so every third frame.
                    if (this.isRotating) {
                        if (this.fireCooldown < 0) {
                            this.fireProjectile(this.angle, 6, 0);
                            this.fireCooldown = 1;
                        } else {
                            --this.fireCooldown;
                        }
                    } else {
                        // This is the same straight-shot dispatch as in flight, including the
                        // 8-frame cooldown.
                        if (this.shotCooldown == 0) {
                            if (this.facing == 0) {
                                if (this.weaponType == 0) {
                                    GameData.level.spawnParticleNear(15 + this.weaponLevel + this.weaponType, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                } else if (this.weaponType == 1) {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                            break;
                                        case 2:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                            break;
                                        case 4:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                            break;
                                        case 6:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 7, -3);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 7, 3);
                                    }
                                } else {
                                    GameData.level.spawnParticleNear(5 + (this.weaponLevel >> 1), this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                }
                            } else if (this.weaponType == 0) {
                                GameData.level.spawnParticleNear(16 + this.weaponLevel + this.weaponType, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                            } else if (this.weaponType == 1) {
                                switch (this.weaponLevel) {
                                    case 0:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                                        break;
                                    case 2:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                        break;
                                    case 4:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                        break;
                                    case 6:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -7, -3);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -7, 3);
                                }
                            } else {
                                GameData.level.spawnParticleNear(5 + (this.weaponLevel >> 1), this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                            }

                            this.shotCooldown = 8;
                        }

                        ++this.shotCount;
                    }
                } else {
                    // When fire is released, the actor ends up facing the way it aimed: angles
                    // strictly between 90 and 270 face left (facing 1). For example, 180 gives 1
                    // and 90 gives 0.
                    if (this.isRotating) {
                        if (this.angle < 270 && this.angle > 90) {
                            this.facing = 1;
                        } else {
                            this.facing = 0;
                        }
                    }

                    this.shotCount = 0;
                    this.isRotating = false;
                    this.angle = -1;
                }

                if (this.shotCooldown > 0) {
                    --this.shotCooldown;
                }

                // Six or more firing frames while standing still (state 1) switch to rotating aim,
                // starting at 180 when facing left or 0 when facing right.
                if (this.shotCount > 5 && this.animState == 1) {
                    this.grounded = true;
                    if (this.grounded) {
                        this.isRotating = true;
                        if (this.facing == 1) {
                            this.angle = 180;
                        } else {
                            this.angle = 0;
                        }
                    }
                }

                try {
                    if (this.isJumping) {
                        // A water jump step is undone when the new feet cell blocks. arcIndex is
                        // then set to 31, so the increment below ends the jump.
                        this.y -= this.fallArc[this.arcIndex];
                        if (this.isBlockedSide()) {
                            this.y += this.fallArc[this.arcIndex];
                            this.arcIndex = 31;
                        }

                        ++this.arcIndex;
                        // arcIndex runs from 0 to 31, so the jump lasts 32 frames unless it is cut
                        // short.
                        if (this.arcIndex > 31) {
                            this.isJumping = false;
                            this.arcIndex = 0;
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("Jump exception!");
                }
            } else {
                // This is land movement: 4 px steps, a 7 px drop per frame, an 8-degree aim step,
                // the capped jumpArc, and the entry points to rolling and flight.
                if (this.movingLeft || this.movingRight) {
                    this.animState = 0;
                } else if (this.animState != 3) {
                    this.animState = 1;
                }

                // For kind 828758, slowing frames are counted, and any frame without slowing
                // resets the count.
                if (this.isSlowing) {
                    this.animState = 3;
                    if (this.kind == 828758) {
                        ++this.hitCounter;
                    }
                } else if (this.kind == 828758) {
                    this.hitCounter = 0;
                }

                // vibrateOn set here takes effect next frame, since the rolling branch is only
                // chosen at the start of the movement step.
                if (this.hitCounter > 10) {
                    GameData.vibrateOn = true;
                }

                // At 8 degrees per frame, a full turn takes 45 frames.
                if (this.isRotating) {
                    this.animState = 5;
                    if (this.movingLeft) {
                        this.angle -= 8;
                        if (this.angle < 0) {
                            this.angle = 359;
                        }
                    }

                    if (this.movingRight) {
                        this.angle += 8;
                        if (this.angle > 359) {
                            this.angle = 0;
                        }
                    }

                    this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
                    this.frames[this.animState].setRotationFrame2(this.angle);
                    this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
                } else {
                    // Walking moves 4 px per frame, with the same slope and wall handling as in
                    // water.
                    if (this.movingLeft) {
                        this.facing = 1;
                        if (!this.isSlowing) {
                            this.x -= 4;
                            if (this.climbSlope()) {
                                this.x += 4;
                                if (this.animState == 6) {
                                    this.facing = 0;
                                }
                            }
                        }
                    }

                    if (this.movingRight) {
                        this.facing = 0;
                        if (!this.isSlowing) {
                            this.x += 4;
                            if (this.climbSlope()) {
                                this.x -= 4;
                                if (this.animState == 6) {
                                    this.facing = 1;
                                }
                            }
                        }
                    }
                }

                // While GameData.keysLocked is set, the shield regenerates on land at 2 per frame,
                // capped at 200, and recoverTimer still counts down.
                if (GameData.keysLocked) {
                    GameData.maxShield += 2;
                    if (GameData.maxShield > 200) {
                        GameData.maxShield = 200;
                    }

                    if (GameData.recoverTimer > 0) {
                        --GameData.recoverTimer;
                    }
                }

                // With keysLocked, jump input starts flight. The fixed-point position is seeded
                // from x and y, and the method returns, which skips gravity, firing and tile
                // effects for this frame.
                if (this.wantsJump) {
                    if (GameData.keysLocked) {
                        this.posXFixed = this.x << 16;
                        this.posYFixed = this.y << 16;
                        GameData.musicPending = true;
                        if (this.isRotating) {
                            if (this.angle < 270 && this.angle > 90) {
                                this.facing = 1;
                            } else {
                                this.facing = 0;
                            }
                        }
                        return;
                    }

                    if (this.animState == 6) {
                        this.hitCounter = 0;
                        this.animState = 1;
                    }

                    if (GameData.keysLocked) {
                        if (GameData.maxShield < 1) {
                            this.isJumping = false;
                        } else if (GameData.recoverTimer == 0) {
                            if (this.facing == 0) {
                                GameData.level.spawnParticleNear(33, this.x - 10, this.y + 1, -2, 1);
                            } else {
                                GameData.level.spawnParticleNear(33, this.x + 10, this.y + 1, 2, 1);
                            }

                            this.isJumping = true;
                            this.grounded = false;
                        }
                    } else if (this.grounded) {
                        this.isJumping = true;
                        this.grounded = false;
                        this.isFiring = false;
                    }
                }

                // Land gravity is 7 px per frame, with the same snap-to-free-pixel on contact.
                this.y += 7;
                if (this.isBlockedBelow()) {
                    while (this.isBlockedBelow()) {
                        --this.y;
                    }

                    this.grounded = true;
                } else {
                    if (this.animState != 6) {
                        this.animState = 2;
                    }

                    this.isRotating = false;
                }

                // Muzzle offsets here use the same table as the water branch.
                if (this.animState == 2) {
                    this.muzzleOffsetY = -7;
                } else if (this.animState == 1) {
                    this.muzzleOffsetY = -2;
                } else if (this.animState == 3) {
                    this.muzzleOffsetY = -2;
                } else if (this.animState == 0) {
                    this.muzzleOffsetY = -4;
                }

                this.isAttackActive = false;
                // Firing works as in the water branch: rotating-aim projectiles every third frame,
                // otherwise straight shots every 8 frames.
                if (this.isFiring && this.animState != 6) {
                    this.isAttackActive = true;
                    if (this.isRotating) {
                        if (this.fireCooldown < 0) {
                            this.fireProjectile(this.angle, 6, 0);
                            this.fireCooldown = 1;
                        } else {
                            --this.fireCooldown;
                        }
                    } else {
                        if (this.shotCooldown == 0) {
                            if (this.facing == 0) {
                                if (this.weaponType == 0) {
                                    GameData.level.spawnParticleNear(15 + this.weaponLevel + this.weaponType, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                } else if (this.weaponType == 1) {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                            break;
                                        case 2:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                            break;
                                        case 4:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                            break;
                                        case 6:
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 7, -3);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, -1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 9, 1);
                                            GameData.level.spawnParticleNear(1, this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 7, 3);
                                    }
                                } else {
                                    GameData.level.spawnParticleNear(5 + (this.weaponLevel >> 1), this.x + this.muzzleOffsetX, this.y + this.muzzleOffsetY, 12, 0);
                                }
                            } else if (this.weaponType == 0) {
                                GameData.level.spawnParticleNear(16 + this.weaponLevel + this.weaponType, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                            } else if (this.weaponType == 1) {
                                switch (this.weaponLevel) {
                                    case 0:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                                        break;
                                    case 2:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                        break;
                                    case 4:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                        break;
                                    case 6:
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -7, -3);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, -1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -9, 1);
                                        GameData.level.spawnParticleNear(1, this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -7, 3);
                                }
                            } else {
                                GameData.level.spawnParticleNear(5 + (this.weaponLevel >> 1), this.x - this.muzzleOffsetX, this.y + this.muzzleOffsetY, -12, 0);
                            }

                            this.shotCooldown = 8;
                        }

                        ++this.shotCount;
                    }
                } else {
                    // On release, facing follows the aim angle, as in the water branch.
                    if (this.isRotating) {
                        if (this.angle < 270 && this.angle > 90) {
                            this.facing = 1;
                        } else {
                            this.facing = 0;
                        }
                    }

                    this.shotCount = 0;
                    this.isRotating = false;
                    this.angle = -1;
                }

                if (this.shotCooldown > 0) {
                    --this.shotCooldown;
                }

                // Six or more firing frames standing still start rotating aim here as well.
                if (this.shotCount > 5 && this.animState == 1) {
                    this.grounded = true;
                    if (this.grounded) {
                        this.isRotating = true;
                        if (this.facing == 1) {
                            this.angle = 180;
                        } else {
                            this.angle = 0;
                        }
                    }
                }

                if (this.isJumping) {
                    // The cap also covers an arcIndex left above 15 by a water jump that ran until
                    // the actor left the water.
                    if (this.arcIndex > 15) {
                        this.arcIndex = 15;
                    }
                    this.y -= this.jumpArc[this.arcIndex];
                    // A blocked step is undone and the index is set to 15, so the increment below
                    // ends the jump.
                    if (this.isBlockedSide()) {
                        this.y += this.jumpArc[this.arcIndex];
                        this.arcIndex = 15;
                    }

                    ++this.arcIndex;
                    if (this.arcIndex > 15) {
                        this.isJumping = false;
                        this.arcIndex = 0;
                    }
                }
            }
        }

        try {
            // The feet cell is looked up again after all movement. A grid index out of range
            // throws, and the empty catch skips both tile effects.
            this.tileId = GameData.tileGrid[this.x * 2731 >> 16][(this.y + this.frames[this.animState].halfHeight) * 2731 >> 16];
            // A hazard tile costs 16 health per frame. From 100, health is -12 after 7 frames, and
            // the death begins on the next reset().
            if (this.tileId >= GameData.hazardTileStart && this.tileId <= GameData.hazardTileEnd) {
                this.health -= 16;
            }

            if (this.tileId >= GameData.groundLevel && this.tileId <= GameData.ceilingLevel) {
                // Tiles from groundLevel to ceilingLevel move the actor by that tile's x,y pair in
                // GameData.scrollOffsets, with no collision test.
                this.x += GameData.scrollOffsets[this.tileId - GameData.groundLevel][0];
                this.y += GameData.scrollOffsets[this.tileId - GameData.groundLevel][1];
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Collision detection - Check if the tile at the entity's current position blocks it.
     */
    public final boolean isBlockedSide() {
        // x * 2731 >> 16 gives the same result as x / 24 for x from 0 to 8206, because 24 × 2731 =
        // 65544 is just above 65536. A tile id of 0, or one at or above weapons.count, does not
        // block. A solid value of 0 or less blocks the whole cell, and a positive one defers to
        // collides(). Any exception returns false.
        try {
            this.tileCol = this.x * 2731 >> 16;
            this.tileRow = (this.y + this.frames[this.animState].halfHeight) * 2731 >> 16;
            this.tileId = GameData.tileGrid[this.tileCol][this.tileRow];
            // The in-tile offsets are x minus the cell's left edge, giving 0 to 23, and the cell's
            // top edge minus y.
            return this.tileId > 0 && this.tileId < GameData.weapons.count && (GameData.weapons.solid[this.tileId] > 0 ? GameData.weapons.collides(this.x - this.tileCol * 24, this.tileRow * 24 - this.y, this.tileId) : true);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Collision detection - Check if entity is blocked above.
     */
    public final boolean isBlockedAbove() {
        try {
            this.tileCol = this.x * 2731 >> 16;
            // The lookup goes one tile (24 px) higher than the feet cell. Any id from 1 to
            // weapons.count - 1 blocks, with no shape test.
            this.tileRow = (this.y - 24 + this.frames[this.animState].halfHeight) * 2731 >> 16;
            this.tileId = GameData.tileGrid[this.tileCol][this.tileRow];
            return this.tileId > 0 && this.tileId < GameData.weapons.count;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Handle sloped terrain - Adjusts Y position to follow slope gradient.
     * Used for walking up/down ramps and slopes.
     */
    public final boolean climbSlope() {
        // This returns true only for a fully blocking tile, so callers undo the horizontal step.
        // For a shaped tile, y is raised by slopeOffset() and the method returns false, so the
        // step stands. Empty, out-of-range or failing lookups return false.
        try {
            this.tileCol = this.x * 2731 >> 16;
            this.tileRow = (this.y + this.frames[this.animState].halfHeight) * 2731 >> 16;
            this.tileId = GameData.tileGrid[this.tileCol][this.tileRow];
            if (this.tileId <= 0 || this.tileId >= GameData.weapons.count) {
                return false;
            }
            if (GameData.weapons.solid[this.tileId] <= 0) {
                return true;
            }
            this.y -= GameData.weapons.slopeOffset(this.x - this.tileCol * 24, this.tileRow * 24 - this.y, this.tileId);
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Collision detection - Check if entity is blocked below (ground collision).
     */
    public final boolean isBlockedBelow() {
        // Callers decrement y while this returns true, so each snap loop stops at the first y
        // whose feet cell no longer blocks.
        try {
            this.tileCol = this.x * 2731 >> 16;
            this.tileRow = (this.y + this.frames[this.animState].halfHeight) * 2731 >> 16;
            this.tileId = GameData.tileGrid[this.tileCol][this.tileRow];
            return this.tileId > 0 && this.tileId < GameData.weapons.count && (GameData.weapons.solid[this.tileId] > 0 ? GameData.weapons.collides(this.x - this.tileCol * 24, this.tileRow * 24 - this.y, this.tileId) : true);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Render entity sprite onto the graphics context.
     * Handles rotation and positioning based on animation state.
     */
    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        // Nothing is drawn once GameData.coins is below 0.
        if (GameData.coins >= 0) {
            this.screenX = this.x - GameData.cameraX;
            this.screenY = this.y - GameData.cameraY;
            // The rotating-aim frame is drawn 1 px lower, and 1 px left when facing right or 3 px
            // right when facing left.
            if (this.animState == 5) {
                ++this.screenY;
                if (this.facing == 0) {
                    --this.screenX;
                } else {
                    this.screenX += 3;
                }
            }

            this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
            this.frames[this.animState].setState(this.facing);
            this.frames[this.animState].setRefPixelPosition2(this.screenX, this.screenY);
            // During the death countdown, a particle spawns within ±12 px whenever deathTimer & 3
            // equals 3 (for example at 47, 43 and 39). The sprite is drawn only on even values
            // above 20, which gives 15 flicker frames from 50 down to 22.
            if (this.isDying) {
                if ((this.deathTimer & 3) == 3) {
                    GameData.level.spawnParticleNear(32, this.x + GameData.randomBelow(24) - 12, this.y + GameData.randomBelow(24) - 12, 0, 0);
                }

                if (this.deathTimer > 20 && (this.deathTimer & 1) == 0) {
                    this.frames[this.animState].paint2(graphics);
                }
            } else {
                this.frames[this.animState].paint2(graphics);
            }

            // The actor's handle is restored once more after drawing.
            this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
        }

    }

    @Override
    public final boolean isDead() {
        // This returns isAlive, which stays true until reset() retires a dying actor with
        // screenRange below 256.
        return this.isAlive;
    }

    @Override
    public final int getX() {
        return this.x;
    }

    @Override
    public final int getY() {
        return this.y;
    }

    @Override
    public final int getType() {
        return this.kind;
    }

    @Override
    public final int getState() {
        // This returns facing, which wandering AI actors copy while the player fires.
        return this.facing;
    }

    @Override
    public final void onHit() {
        // After this call, reset() takes input from GameData instead of the AI.
        this.isStunned = true;
    }

    @Override
    public final void onLand() {
        this.isStunned = false;
    }

    @Override
    public final boolean overlaps(int targetX, int targetY) {
        // A value of -1 for either coordinate means no target. Clearing isIdle lets the turnTimer
        // countdown run. This always returns true.
        this.targetX = targetX;
        this.targetY = targetY;
        this.isIdle = false;
        return true;
    }

    @Override
    public final boolean isActive(int command) {
        // Any command stops free wandering. Commands 0 and 1 go to pendingCommand and all others
        // to commandCode.
        this.isWandering = false;
        if (command == 0 || command == 1) {
            this.pendingCommand = command;
        } else {
            this.commandCode = command;
        }

        return true;
    }

    @Override
    public final int getSize() {
        // This is the aim angle while rotating, and -1 otherwise.
        return this.angle;
    }

    @Override
    public final boolean isVisible() {
        // This is true on frames with fire held, set during the movement step.
        return this.isAttackActive;
    }

    @Override
    public final boolean checkCollision(int homeX, int homeY) {
        // The new home point is used at the next respawn. This always returns true.
        this.homeX = homeX;
        this.homeY = homeY;
        return true;
    }

    @Override
    public final boolean isOnScreen(int type) {
        // A pickup raises the level by 2, capped at 6, and replaces the weapon type.
        addWeaponLevel(2);
        this.weaponType = type;
        return true;
    }

    @Override
    public final boolean addWeaponLevel(int delta) {
        // Only the upper bound is clamped, so a negative delta can push the level below 0.
        this.weaponLevel += delta;
        if (this.weaponLevel > 6) {
            this.weaponLevel = 6;
        }

        return true;
    }

    @Override
    public final AnimatedSprite getSprite() {
        // This positions the current frame exactly as resolveCollisions() does and returns the
        // sprite object itself.
        this.screenX = this.x - GameData.cameraX;
        this.screenY = this.y - GameData.cameraY;
        this.frames[this.animState].restoreState(this.frameIndices[this.animState]);
        this.frames[this.animState].setState(this.facing);
        this.frames[this.animState].setRefPixelPosition2(this.screenX, this.screenY);
        return this.frames[this.animState];
    }

    @Override
    public final int getParam(int delta) {
        // The actor is pushed by delta unless the new feet cell blocks, and the new x is returned.
        // At health 0 or below, it returns -1 and does not move.
        if (this.health > 0) {
            this.x += delta;
            if (this.isBlockedSide()) {
                this.x -= delta;
            }

            return this.x;
        } else {
            return -1;
        }
    }

    @Override
    public final int getAttribute(int index) {
        // Outside rolling mode this applies damage shifted by GameData.frameStep and returns 0.
        // While rolling it takes no damage, increments GameData.reloadTimer and returns -index ×
        // 16, so 2 gives -32.
        if (this.animState != 6) {
            this.health -= index << GameData.frameStep;
            if (index > 0) {
                GameCanvas.vibrate(250);
            }

            return 0;
        } else {
            ++GameData.reloadTimer;
            return -index << 4;
        }
    }

    @Override
    public final void setPosition(int a, int b, int c) {
    }

    /**
     * Fire a projectile in the specified direction.
     * Spawns it at the given distance and offset, rotated by the angle.
     */
    public final void fireProjectile(int angle, int distance, int offset) {
        // angle × 186413 >> 16 maps degrees onto table indexes: 90 gives 255, 180 gives 511 and
        // 359 gives 1021. The subtraction is done before the >> 15 because shifts bind more
        // loosely than arithmetic. dx combines sin with distance and cos with offset, and dy does
        // the reverse.
        this.projectileDX = GameData.trig.sinTable[(angle * 186413) >> 16] * distance - offset * GameData.trig.cosTable[(angle * 186413) >> 16] >> 15;
        this.projectileDY = GameData.trig.cosTable[(angle * 186413) >> 16] * distance + offset * GameData.trig.sinTable[(angle * 186413) >> 16] >> 15;
        GameData.level.spawnParticle(25, this.x + this.projectileDX, this.y + this.projectileDY, this.projectileDX, this.projectileDY, angle);
    }

    /**
     * Sets health to -1, which starts the death sequence on the next update.
     */
    public final void onSpawn() {
        // Any negative value works, since reset() tests only health < 0. A pending GameData.paused
        // restores 100 before that test runs.
        this.health = -1;
    }
}
