/*
 * Runs one enemy through five behaviours chosen by mode, which the constructor sets and onHit can
 * replace together with the enemyActive slot. init must run first: it stores the sprites, acquires
 * one state per sprite and records the spawn point as home, patrol ends and aim base. Each frame
 * reset runs the mode's logic, calling updateSprite to place the sprite and subtract pool damage
 * from shootRange, which acts as hit points; a negative value removes the enemy or respawns it at
 * home. Movement flags come from GameState keys while startAction is in effect, otherwise from
 * moveTo targets and doAction codes.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class EnemyShooter extends GameEntity {
    public AnimatedSprite[] sprites;
    /**
     * Patrol end points A and B for mode 3; init sets both to the spawn point, so until they are
     * changed the patrol alternates between two identical targets.
     */
    int patrolAX = -1;
    int patrolAY = -1;
    int patrolBX = -1;
    int patrolBY = -1;
    /**
     * 1 means the next patrol target is end B and 2 means end A; mode 3 flips it each time both
     * targets have been cleared.
     */
    int patrolIndex = 1;
    /**
     * Mode 4 latch, set when the player lines up and cleared by no method here, so a mode 4 enemy
     * that respawns at home keeps leaping with its old drift.
     */
    boolean attacking = false;
    /**
     * Index into bulletAngles while bouncing, kept in 0..15 and reset to 0 after the sixteenth
     * step; mode 0 also turns around when it is blocked while this is 15.
     */
    int patrolRange = 0;
    boolean bouncing = false;
    boolean onGround = true;
    /**
     * Passed to GameState.setFlag after a cast to byte whenever the enemy dies or respawns, so
     * values above 127 arrive negative.
     */
    int flagId;
    /**
     * Taken from init's enemyType argument and returned only by getWidth.
     */
    int width;
    /**
     * World position in pixels; the tile lookup in isBlockedX and isBlockedY turns it into grid
     * indices.
     */
    int worldX;
    int worldY;
    int kind = -1;
    /**
     * Used directly as the sprite transform; walking left sets 1 and walking right sets 0, and
     * mode 0 compares it with the AnimatedSprite transform constants to pick its auto-walk side.
     */
    int direction;
    /**
     * While true, modes 0, 2 and 3 copy the movement and fire flags from GameState keys instead of
     * running their own steering.
     */
    boolean actionActive = false;
    /**
     * Intent flags rebuilt every frame; under key control moveLeft takes keyUp, moveRight keyDown,
     * moveUp keyLeft and moveDown keyRight. In modes 0 and 2 moveDown stops horizontal steps while
     * still letting the facing change.
     */
    boolean moveLeft = false;
    boolean moveRight = false;
    boolean moveUp = false;
    boolean moveDown = false;
    boolean jumping = false;
    boolean unusedFlagA = false;
    boolean fire = false;
    boolean unusedFlagB = false;
    /**
     * Counts frames in which mode 2 has fire set.
     */
    int fireCount = 0;
    /**
     * Below 256 a death deactivates the enemy for good; 256 or more sends it back to home with
     * shootRange refilled.
     */
    int enemyIndex = 0;
    /**
     * Steering target from moveTo; -1 on an axis means no target there, and arriving within 16
     * pixels clears that axis back to -1.
     */
    int targetX = -1;
    int targetY = -1;
    boolean noTarget = true;
    /**
     * Codes stored by doAction: 0 and 1 go to actionPrimary, every other code to actionSecondary.
     */
    int actionPrimary = 0;
    int actionSecondary = 0;
    /**
     * Cleared by any doAction call and set again by secondary code 5; in mode 0 it walks the enemy
     * in its facing direction.
     */
    boolean autoMove = true;
    // Upward step per frame while bouncing
    int[] bulletAngles = new int[]{18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2};
    final int STATE_IDLE = 0;
    final int STATE_WAIT = 0;
    final int STATE_MOVE = 0;
    final int STATE_SHOOT = 0;
    final int STATE_HURT = 0;
    /**
     * Number of frames between the distance checks in modes 0, 2 and 3 that can remove a far-away
     * enemy.
     */
    int parameter = GameState.PLAYER_MAX_HEALTH;
    /**
     * Sprite slot used by mode 4; nothing in this class assigns it, so it stays at slot 0.
     */
    int shootTimer;
    /**
     * Returned by isActive; cleared only when an enemy with enemyIndex below 256 dies.
     */
    boolean playerHit = true;
    /**
     * Index into GameState.entityManager.enemyActive that is cleared on death; set through onHit.
     */
    int activeSlot = 0;
    int mode = 0;
    /**
     * One state id per sprite, at the same index as the sprites array, acquired in init and
     * released in update.
     */
    int[] stateIds;
    /**
     * Mode 2 shot cooldown: a shot sets 5 and the same frame's decrement leaves 4, so the next
     * shot comes five frames later when it reaches 0 again.
     */
    int animTimer = 0;
    /**
     * Mode 1 waypoint, picked by pickAimPoint inside a square around baseX and baseY.
     */
    int aimX;
    int aimY;
    int playerX;
    int playerY;
    int baseX;
    int baseY;
    /**
     * Mode 1 latch set once the player is within 128 pixels on both axes; until then the enemy
     * takes damage but does not move.
     */
    boolean engaged = false;
    /**
     * Side of the square aim points are drawn from; each axis gets randomInt(spread) minus spread
     * / 2, here 50.
     */
    int spread = 100;
    /**
     * Sprite slot for mode 0, reset to 0 each frame; the tile checks also read this slot's
     * halfHeight in every mode.
     */
    int posY = 0;
    /**
     * Sprite slot for mode 2; both branches of mode 2's walking test set it to 0.
     */
    int posX = 0;
    /**
     * Hit points: starts at 96, loses 32 per unit of pool damage in updateSprite, changes by
     * player.getParam(1) on contact, and any negative value triggers the death path.
     */
    int shootRange = 96;
    /**
     * Sprite slot for mode 3, set to 0 each mode 3 frame after steering.
     */
    int velX = 0;
    /**
     * Frame index mode 4 draws, chosen from the sign of driftY during a leap.
     */
    int velY = 0;
    int health = 0;
    /**
     * Used here only as frame numbers assigned to velY by mode 4.
     */
    int TYPE_WALKER = 1;
    int TYPE_FLYER = 2;
    int TYPE_TURRET = 3;
    int TYPE_TANK = 4;
    /**
     * Respawn point written by setWeapon; init passes the spawn point.
     */
    int homeX = 0;
    int homeY = 0;
    /**
     * Frame counter for the periodic distance check; it resets to 0 once it exceeds parameter.
     */
    int retargetTimer = 0;
    int distance;
    /**
     * Mode 4 leap velocity in pixels per frame, clamped to maxDriftX horizontally and maxDriftY
     * vertically.
     */
    int driftX;
    int driftY;
    /**
     * Mode 4 starts a leap only when the player is within alignTolerance vertically (strictly, so
     * up to 19) and under attackRange horizontally on either side.
     */
    int attackRange = 72;
    int alignTolerance = 20;
    int maxDriftY = 10;
    int maxDriftX = 5;
    /**
     * Scratch values: screen coordinates while drawing, but squared distances during the far-away
     * check.
     */
    int screenX;
    int screenY;
    /**
     * Damage count from spritePool.damageAt; shifting left by 5 costs 32 hit points per unit, so a
     * result of 2 takes 96 down to 32.
     */
    int poolResult;
    int tileValue;
    int reservedA;
    int reservedB;

    /**
     * Only stores the mode; sprites and stateIds stay null until init, so update, updateSprite and
     * draw need init first.
     */
    public EnemyShooter(int type) {
        this.mode = type;
    }

    /**
     * Releases the state each sprite acquired in init, using the matching stateIds entry.
     */
    @Override
    public void update() {
        for (int s = 0; s < this.sprites.length; ++s) {
            this.sprites[s].releaseState(this.stateIds[s]);
        }
    }

    /**
     * Prepares a fresh enemy: direction comes from the levelId argument and width from enemyType,
     * and shootRange is refilled to 96 and playerHit set true so an instance can be
     * re-initialised.
     */
    public void init(AnimatedSprite[] spriteArray, int enemyX, int enemyY, int enemyIndex, int enemyType, int levelId, int flag) {
        this.sprites = spriteArray;
        this.worldX = enemyX;
        this.worldY = enemyY;
        this.enemyIndex = enemyIndex;
        this.direction = levelId;
        this.baseX = enemyX;
        this.baseY = enemyY;
        // baseX and baseY are assigned just above because pickAimPoint offsets from them.
        this.pickAimPoint();
        this.setWeapon(this.worldX, this.worldY);
        this.width = enemyType;
        this.stateIds = new int[this.sprites.length];
        for (int s = 0; s < this.sprites.length; ++s) {
            // Each sprite gets a pool of 32 states and this enemy keeps one of them.
            this.sprites[s].initStatePool(32);
            this.stateIds[s] = this.sprites[s].acquireState();
        }
        this.flagId = flag;
        this.patrolAX = enemyX;
        this.patrolAY = enemyY;
        this.patrolBX = enemyX;
        this.patrolBY = enemyY;
        this.playerHit = true;
        this.shootRange = 96;
    }

    /**
     * Chooses the sprite slot for the mode (0, posX, velX, shootTimer or posY), restores its saved
     * state, applies facing and screen position, then subtracts the spritePool damage at that
     * sprite from shootRange. Modes 1 and 2 pass 0 as damageAt's last argument, modes 0, 3 and 4
     * pass 2; modes outside 0..4 do nothing.
     */
    public void updateSprite() {
        switch (this.mode) {
            case 1: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[0].saveAndRestoreState(this.stateIds[0]);
                this.sprites[0].setTransform(this.direction);
                this.sprites[0].setPosition(this.screenX,this.screenY);
                this.poolResult = GameState.spritePool.damageAt(this.sprites[0], GameState.cameraX, GameState.cameraY, 0);
                this.shootRange -= this.poolResult << 5;
                break;
            }
            case  2: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[this.posX].saveAndRestoreState(this.stateIds[this.posX]);
                this.sprites[this.posX].setTransform(this.direction);
                this.sprites[this.posX].setPosition(this.screenX,this.screenY);
                this.poolResult = GameState.spritePool.damageAt(this.sprites[this.posX], GameState.cameraX, GameState.cameraY, 0);
                this.shootRange -= this.poolResult << 5;
                break;
            }
            case 3: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[this.velX].saveAndRestoreState(this.stateIds[this.velX]);
                this.sprites[this.velX].setTransform(this.direction);
                this.sprites[this.velX].setPosition(this.screenX,this.screenY);
                this.poolResult = GameState.spritePool.damageAt(this.sprites[this.velX], GameState.cameraX, GameState.cameraY, 2);
                this.shootRange -= this.poolResult << 5;
                break;
            }
            case 4: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[this.shootTimer].saveAndRestoreState(this.stateIds[this.shootTimer]);
                this.sprites[this.shootTimer].setTransform(this.direction);
                this.sprites[this.shootTimer].setPosition(this.screenX,this.screenY);
                this.poolResult = GameState.spritePool.damageAt(this.sprites[this.shootTimer], GameState.cameraX, GameState.cameraY, 2);
                this.shootRange -= this.poolResult << 5;
                break;
            }
            case 0: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[this.posY].saveAndRestoreState(this.stateIds[this.posY]);
                this.sprites[this.posY].setTransform(this.direction);
                this.sprites[this.posY].setPosition(this.screenX,this.screenY);
                this.poolResult = GameState.spritePool.damageAt(this.sprites[this.posY], GameState.cameraX, GameState.cameraY, 2);
                this.shootRange -= this.poolResult << 5;
            }
        }
    }

    @Override
    public void reset() {
        // Per-frame logic for each mode; mode 0 walks and hops, 1 flies between random aim points,
        // 2 walks, chases and shoots, 3 patrols freely, 4 waits and then leaps.
        switch (this.mode) {
            case 0: {
                // Every parameter + 1 frames the squared distance to the player is compared with
                // SCORE_MAX; a dx of 300 and dy of 40 gives 90000 + 1600 = 91600, and exceeding
                // the limit sets shootRange to -1 so the death path below runs this same frame.
                this.retargetTimer = this.retargetTimer + 1;
                if (this.retargetTimer > this.parameter) {
                    this.screenX = GameState.player.getX();
                    this.screenY = GameState.player.getY();
                    this.screenX = Math.abs(this.worldX - this.screenX);
                    this.screenY = Math.abs(this.worldY - this.screenY);
                    this.screenX = this.screenX * this.screenX;
                    this.screenY = this.screenY * this.screenY;
                    if (this.screenX + this.screenY > GameState.SCORE_MAX) {
                        this.shootRange = -1;
                    }
                    this.retargetTimer = 0;
                }
                this.updateSprite();
                // Contact is tested with sprite slot 0 against the player's sprite.
                if (this.touchesPlayer()) {
                    this.shootRange += GameState.player.getParam(1);
                }
                // Death path: spawns entry 32 and a burst at the enemy, then either deactivates it
                // or moves it home with 96 hit points; the flag is set in both cases.
                if (this.shootRange < 0) {
                    GameState.spritePool.setupSpriteEntry(32, this.worldX, this.worldY, 0, 0);
                    GameState.spritePool.spawnBurst(this.worldX, this.worldY);
                    if (this.enemyIndex < 256) {
                        this.playerHit = false;
                        GameState.entityManager.enemyActive[this.activeSlot] = false;
                    } else {
                        this.worldX = this.homeX;
                        this.worldY = this.homeY;
                        this.shootRange = 96;
                    }
                    GameState.setFlag((byte)this.flagId);
                    break;
                }
                if (this.actionActive) {
                    this.moveLeft = GameState.keyUp;
                    this.moveRight = GameState.keyDown;
                    this.moveUp = GameState.keyLeft;
                    this.moveDown = GameState.keyRight;
                    this.fire = GameState.keyFire;
                } else {
                    this.moveLeft = false;
                    this.moveRight = false;
                    this.moveUp = false;
                    this.moveDown = false;
                    this.fire = false;
                    // Primary code 1 holds moveDown, which keeps the enemy in place while it can
                    // still turn.
                    if (this.actionPrimary != 0 && this.actionPrimary == 1) {
                        this.moveDown = true;
                    }
                    // Secondary code 3 is consumed with no effect, 2 fires once and is consumed, 4
                    // fires every frame until replaced, and 5 restores auto-walk and drops the
                    // target while staying stored.
                    if (this.actionSecondary == 3) {
                        this.actionSecondary = 0;
                    }
                    if (this.actionSecondary == 2) {
                        this.fire = true;
                        this.actionSecondary = 0;
                    }
                    if (this.actionSecondary == 4) {
                        this.fire = true;
                    }
                    if (this.actionSecondary == 5) {
                        this.autoMove = true;
                        this.noTarget = true;
                    }
                    // Steering toward targetX; within 16 pixels counts as arrived, so a target at
                    // 100 with worldX 90 is cleared rather than approached.
                    if (!this.noTarget && this.targetX >= 0) {
                        if (Math.abs(this.targetX - this.worldX) < 16) {
                            this.targetX = -1;
                            this.noTarget = true;
                        } else if (this.targetX <= this.worldX) {
                            this.moveLeft = true;
                        } else if (this.targetX >= this.worldX) {
                            this.moveRight = true;
                        }
                    }
                    if (this.autoMove) {
                        if (this.direction == AnimatedSprite.TRANSFORM_MIRROR) {
                            this.moveLeft = true;
                        }
                        if (this.direction == AnimatedSprite.TRANSFORM_NONE) {
                            this.moveRight = true;
                        }
                    }
                }
                // The walk animation freezes when neither horizontal flag is set and loops
                // otherwise.
                this.posY = 0;
                if (!this.moveLeft && !this.moveRight) {
                    this.sprites[this.posY].setPlayMode(AnimatedSprite.MODE_FROZEN);
                } else {
                    this.sprites[this.posY].setPlayMode(AnimatedSprite.MODE_LOOP);
                }
                // A 4-pixel step that hits a solid tile is undone and starts a hop; the bounce
                // counter is 15 only on a hop's last frame, so the enemy first tries to hop over a
                // wall and turns back only if it is still blocked at that point.
                if (this.moveLeft) {
                    this.direction = 1;
                    if (!this.moveDown) {
                        this.worldX = this.worldX - 4;
                        if (this.isBlockedX()) {
                            this.worldX = this.worldX + 4;
                            this.bouncing = true;
                            if (this.patrolRange == 15) {
                                this.direction = 0;
                            }
                        }
                    }
                }
                if (this.moveRight) {
                    this.direction = 0;
                    if (!this.moveDown) {
                        this.worldX = this.worldX + 4;
                        if (this.isBlockedX()) {
                            this.worldX = this.worldX - 4;
                            this.bouncing = true;
                            if (this.patrolRange == 15) {
                                this.direction = 1;
                            }
                        }
                    }
                }
                // A jump starts only from the ground; onGround is cleared here and set again only
                // by the landing check.
                if (this.moveUp && this.onGround) {
                    this.bouncing = true;
                    this.onGround = false;
                }
                // Gravity of 7 pixels is applied every frame, then the enemy is lifted one pixel
                // at a time until the tile check is clear.
                this.worldY = this.worldY + 7;
                if (this.isBlockedY()) {
                    while (this.isBlockedY()) {
                        this.worldY = this.worldY - 1;
                    }
                    this.onGround = true;
                }
                // With gravity already applied, the net rise is the table entry minus 7: 11 pixels
                // on the first frame, peaking after five frames at 38 pixels when nothing blocks
                // it.
                if (this.bouncing) {
                    this.worldY = this.worldY - this.bulletAngles[this.patrolRange];
                    this.patrolRange = this.patrolRange + 1;
                    if (this.patrolRange > 15) {
                        this.bouncing = false;
                        this.patrolRange = 0;
                    }
                }
                break;
            }
            // Mode 1 checks for death before updateSprite, so damage taken this frame is acted on
            // next frame; this path sets no flag and never respawns, whatever enemyIndex is.
            case 1: {
                this.playerX = GameState.player.getX();
                this.playerY = GameState.player.getY();
                if (this.shootRange < 0) {
                    this.playerHit = false;
                    GameState.entityManager.enemyActive[this.activeSlot] = false;
                    GameState.spritePool.setupSpriteEntry(32, this.worldX, this.worldY - this.sprites[0].halfHeight, 0, 0);
                    break;
                }
                this.updateSprite();
                if (this.touchesPlayer()) {
                    this.shootRange += GameState.player.getParam(1);
                }
                // Until engaged the method returns after the damage and contact checks, so an idle
                // flyer can still be hurt.
                if (!this.engaged) {
                    if (Math.abs(this.playerX - this.worldX) < 128 && Math.abs(this.playerY - this.worldY) < 128) {
                        this.engaged = true;
                    } else {
                        return;
                    }
                }
                // Reaching within 16 pixels of the aim point on both axes picks a new one.
                if (Math.abs(this.aimX - this.worldX) < 16 && Math.abs(this.aimY - this.worldY) < 16) {
                    this.pickAimPoint();
                }
                // Steps 4 pixels toward aimX; when handleInput returns true for the point at the
                // sprite's left edge the step is undone and a new aim point chosen.
                if (this.aimX < this.worldX) {
                    this.worldX = this.worldX - 4;
                    if (this.handleInput(this.worldX - this.sprites[0].halfWidth, this.worldY)) {
                        this.pickAimPoint();
                        this.worldX = this.worldX + 4;
                    }
                } else if (this.aimX > this.worldX) {
                    this.worldX = this.worldX + 4;
                    if (this.handleInput(this.worldX - this.sprites[0].halfWidth, this.worldY)) {
                        this.pickAimPoint();
                        this.worldX = this.worldX - 4;
                    }
                }
                // The vertical step uses the same probe, so the flyer can move up to 4 pixels on
                // each axis per frame.
                if (aimY < worldY) {
                    worldY -= 4;
                    if (handleInput(worldX - sprites[0].halfWidth, worldY)) {
                        this.pickAimPoint();
                        this.worldY = this.worldY + 4;
                    }
                    break;
                } else if (aimY > worldY) {
                    worldY += 4;
                    if (handleInput(worldX - sprites[0].halfWidth, worldY)) {
                        this.pickAimPoint();
                        this.worldY = this.worldY - 4;
                    }
                }
                break;
            }
            case 2: {
                this.retargetTimer = this.retargetTimer + 1;
                if (this.retargetTimer > this.parameter) {
                    this.screenX = GameState.player.getX();
                    this.screenY = GameState.player.getY();
                    this.screenX = Math.abs(this.worldX - this.screenX);
                    this.screenY = Math.abs(this.worldY - this.screenY);
                    this.screenX = this.screenX * this.screenX;
                    this.screenY = this.screenY * this.screenY;
                    if (this.screenX + this.screenY > GameState.SCORE_MAX) {
                        this.shootRange = -1;
                    }
                    this.retargetTimer = 0;
                }
                this.updateSprite();
                if (this.touchesPlayer()) {
                    this.shootRange += GameState.player.getParam(1);
                }
                // Mode 2 death spawns entry 32 at both the sprite's middle and worldY, and a
                // respawn refills shootRange to 256.
                if (this.shootRange < 0) {
                    GameState.spritePool.setupSpriteEntry(32, this.worldX, this.worldY - this.sprites[this.posX].halfHeight, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, this.worldX, this.worldY, 0, 0);
                    GameState.spritePool.spawnBurst(this.worldX, this.worldY);
                    if (this.enemyIndex < 256) {
                        this.playerHit = false;
                        GameState.entityManager.enemyActive[this.activeSlot] = false;
                    } else {
                        this.worldX = this.homeX;
                        this.worldY = this.homeY;
                        this.shootRange = 256;
                    }
                    GameState.setFlag((byte)this.flagId);
                    break;
                }
                if (this.actionActive) {
                    this.moveLeft = GameState.keyUp;
                    this.moveRight = GameState.keyDown;
                    this.moveUp = GameState.keyLeft;
                    this.moveDown = GameState.keyRight;
                    this.fire = GameState.keyFire;
                } else {
                    this.moveLeft = false;
                    this.moveRight = false;
                    this.moveUp = false;
                    this.moveDown = false;
                    this.fire = false;
                    // With neither axis targeted the enemy is marked as having no target, which
                    // lets the chase below pick the player.
                    if (this.targetX < 0 && this.targetY < 0) {
                        this.noTarget = true;
                    }
                    // Primary code 0 drops any target and fires when randomInt(20) returns 5.
                    if (this.actionPrimary == 0) {
                        this.targetX = -1;
                        this.targetY = -1;
                        if (GameState.randomInt(20) == 5) {
                            this.fire = true;
                        }
                    } else if (this.actionPrimary == 1) {
                        this.moveDown = true;
                    }
                    if (this.actionSecondary == 3) {
                        this.actionSecondary = 0;
                    }
                    if (this.actionSecondary == 2) {
                        this.fire = true;
                        this.actionSecondary = 0;
                    }
                    if (this.actionSecondary == 4) {
                        this.fire = true;
                    }
                    if (this.actionSecondary == 5) {
                        this.autoMove = true;
                        this.noTarget = true;
                    }
                    // Without a target and with auto-walk on, the player's current x becomes the
                    // horizontal target through moveTo, which also clears noTarget.
                    if (this.noTarget && this.autoMove) {
                        this.moveTo(GameState.player.getX(), -1);
                        if (GameState.randomInt(20) == 5) {
                            this.fire = true;
                        }
                    }
                    if (this.autoMove && GameState.randomInt(20) == 5) {
                        this.fire = true;
                    }
                    if (this.targetX >= 0) {
                        if (Math.abs(this.targetX - this.worldX) < 16) {
                            this.targetX = -1;
                        } else if (this.targetX <= this.worldX) {
                            this.moveLeft = true;
                        } else if (this.targetX >= this.worldX) {
                            this.moveRight = true;
                        }
                    }
                }
                if (!this.moveLeft && !this.moveRight) {
                    this.posX = 0;
                } else {
                    this.posX = 0;
                }
                // Firing replaces walking for that frame; a shot is entry 2 with x speed 12 when
                // facing 0 and -12 otherwise, started only when the cooldown is 0.
                if (this.fire) {
                    if (this.animTimer == 0) {
                        if (this.direction == 0) {
                            GameState.spritePool.setupSpriteEntry(2, this.worldX, this.worldY, 12, 0);
                        } else {
                            GameState.spritePool.setupSpriteEntry(2, this.worldX, this.worldY, -12, 0);
                        }
                        this.animTimer = 5;
                    }
                    this.fireCount = this.fireCount + 1;
                } else {
                    // Mode 2 walks 2 pixels per frame instead of mode 0's 4.
                    if (this.moveLeft) {
                        this.direction = 1;
                        if (!this.moveDown) {
                            this.worldX = this.worldX - 2;
                            if (this.isBlockedX()) {
                                this.worldX = this.worldX + 2;
                            }
                        }
                    }
                    if (this.moveRight) {
                        this.direction = 0;
                        if (!this.moveDown) {
                            this.worldX = this.worldX + 2;
                            if (this.isBlockedX()) {
                                this.worldX = this.worldX - 2;
                            }
                        }
                    }
                }
                if (this.animTimer > 0) {
                    this.animTimer = this.animTimer - 1;
                }
                this.worldY = this.worldY + 7;
                if (this.isBlockedY()) {
                    while (this.isBlockedY()) {
                        this.worldY = this.worldY - 1;
                    }
                    this.onGround = true;
                }
                // A rise that hits a solid tile is undone and the counter forced to 15, so the
                // increment below ends the bounce at once.
                if (this.bouncing) {
                    this.worldY = this.worldY - this.bulletAngles[this.patrolRange];
                    if (this.isBlockedX()) {
                        this.worldY = this.worldY + this.bulletAngles[this.patrolRange];
                        this.patrolRange = 15;
                    }
                    this.patrolRange = this.patrolRange + 1;
                    if (this.patrolRange > 15) {
                        this.bouncing = false;
                        this.patrolRange = 0;
                    }
                }
                break;
            }
            case 3: {
                this.retargetTimer = this.retargetTimer + 1;
                if (this.retargetTimer > this.parameter) {
                    this.screenX = GameState.player.getX();
                    this.screenY = GameState.player.getY();
                    this.screenX = Math.abs(this.worldX - this.screenX);
                    this.screenY = Math.abs(this.worldY - this.screenY);
                    this.screenX = this.screenX * this.screenX;
                    this.screenY = this.screenY * this.screenY;
                    if (this.screenX + this.screenY > GameState.SCORE_MAX) {
                        this.shootRange = -1;
                    }
                    this.retargetTimer = 0;
                }
                // Mode 3 has no contact check, so only pool damage and the distance check can kill
                // it; a respawn refills shootRange to 128.
                this.updateSprite();
                if (this.shootRange < 0) {
                    GameState.spritePool.setupSpriteEntry(32, this.worldX, this.worldY, 0, 0);
                    GameState.spritePool.spawnBurst(this.worldX, this.worldY);
                    if (this.enemyIndex < 256) {
                        this.playerHit = false;
                        GameState.entityManager.enemyActive[this.activeSlot] = false;
                    } else {
                        this.worldX = this.homeX;
                        this.worldY = this.homeY;
                        this.shootRange = 128;
                    }
                    GameState.setFlag((byte)this.flagId);
                    break;
                }
                if (this.actionActive) {
                    this.moveLeft = GameState.keyUp;
                    this.moveRight = GameState.keyDown;
                    this.moveUp = GameState.keyLeft;
                    this.moveDown = GameState.keyRight;
                    this.fire = GameState.keyFire;
                } else {
                    this.moveLeft = false;
                    this.moveRight = false;
                    this.moveUp = false;
                    this.moveDown = false;
                    this.fire = false;
                    // noTarget starts true and is cleared at the end of each steered frame, so
                    // horizontal steering begins from the second such frame.
                    if (!this.noTarget && this.targetX >= 0) {
                        if (Math.abs(this.targetX - this.worldX) < 16) {
                            this.targetX = -1;
                        } else if (this.targetX <= this.worldX) {
                            this.moveLeft = true;
                        } else if (this.targetX >= this.worldX) {
                            this.moveRight = true;
                        }
                    }
                    if (this.targetY >= 0) {
                        if (Math.abs(this.targetY - this.worldY) < 16) {
                            this.targetY = -1;
                        } else if (this.targetY < this.worldY) {
                            this.moveUp = true;
                        } else if (this.targetY > this.worldY) {
                            this.moveDown = true;
                        }
                    }
                    // Each frame adds randomInt(2) - 1 to both coordinates before the steering
                    // steps, giving the hover jitter.
                    this.worldX = this.worldX + (GameState.randomInt(2) - 1);
                    this.worldY = this.worldY + (GameState.randomInt(2) - 1);
                    this.noTarget = false;
                }
                // Runs under key control too; once both target axes are cleared the other patrol
                // end becomes the target.
                if (this.targetY < 0 && this.targetX < 0) {
                    if (this.patrolIndex == 1) {
                        this.targetX = this.patrolBX;
                        this.targetY = this.patrolBY;
                        this.patrolIndex = 2;
                    } else {
                        this.targetX = this.patrolAX;
                        this.targetY = this.patrolAY;
                        this.patrolIndex = 1;
                    }
                }
                this.velX = 0;
                // Steps of 4 pixels on either axis, each undone if isBlockedX reports a solid tile
                // afterwards.
                if (this.moveLeft) {
                    this.worldX = this.worldX - 4;
                    if (this.isBlockedX()) {
                        this.worldX = this.worldX + 4;
                    }
                }
                if (this.moveRight) {
                    this.worldX = this.worldX + 4;
                    if (this.isBlockedX()) {
                        this.worldX = this.worldX - 4;
                    }
                }
                if (this.moveUp) {
                    this.worldY = this.worldY - 4;
                    if (this.isBlockedX()) {
                        this.worldY = this.worldY + 4;
                    }
                }
                if (this.moveDown) {
                    this.worldY = this.worldY + 4;
                    if (this.isBlockedX()) {
                        this.worldY = this.worldY - 4;
                    }
                }
                break;
            }
            // Mode 4 spawns its death burst 6 pixels above worldY and respawns with 64 hit points.
            case 4: {
                this.updateSprite();
                if (this.touchesPlayer()) {
                    this.shootRange += GameState.player.getParam(1);
                }
                if (this.shootRange < 0) {
                    if (this.enemyIndex < 256) {
                        this.playerHit = false;
                        GameState.entityManager.enemyActive[this.activeSlot] = false;
                    } else {
                        this.worldX = this.homeX;
                        this.worldY = this.homeY;
                        this.shootRange = 64;
                    }
                    GameState.setFlag((byte)this.flagId);
                    GameState.spritePool.spawnBurst(this.worldX, this.worldY - 6);
                    break;
                }
                // Enemy at x 200 with the player at 150 gives distance 50, inside 0..71, so it
                // faces 1 and launches; the player at 260 gives -60, above -72, so it faces 0.
                // Every other frame simply waits.
                if (!this.attacking) {
                    this.distance = this.worldY - GameState.player.getY();
                    if (this.distance > -this.alignTolerance && this.distance < this.alignTolerance) {
                        this.distance = this.worldX - GameState.player.getX();
                        if (this.distance < this.attackRange && this.distance >= 0) {
                            this.direction = 1;
                            this.attacking = true;
                            this.driftY = -14;
                            break;
                        }
                        if (this.distance > -this.attackRange && this.distance < 0) {
                            this.direction = 0;
                            this.attacking = true;
                            this.driftY = -14;
                            break;
                        }
                    }
                    break;
                }
                // Horizontal drift grows by 1 per frame toward the facing side, limited to 5
                // pixels.
                if (this.direction == 1) {
                    this.driftX = this.driftX - 1;
                    if (this.driftX <= -this.maxDriftX) {
                        this.driftX = -this.maxDriftX;
                    }
                } else {
                    this.driftX = this.driftX + 1;
                    if (this.driftX > this.maxDriftX) {
                        this.driftX = this.maxDriftX;
                    }
                }
                // Gravity is a quarter of GameState.WEAPON_COUNT per frame; the clamp means the
                // -14 launch becomes -10 unless that addition already lifts it above -10.
                this.driftY = this.driftY + (GameState.WEAPON_COUNT >> 2);
                if (this.driftY > this.maxDriftY) {
                    this.driftY = this.maxDriftY;
                } else if (this.driftY < -this.maxDriftY) {
                    this.driftY = -this.maxDriftY;
                }
                this.worldX = this.worldX + this.driftX;
                this.worldY = this.worldY + this.driftY;
                // velY becomes the frame draw uses: TYPE_WALKER while driftY is negative and
                // TYPE_TURRET otherwise.
                if (this.driftY > -2 && this.driftY < -2) {
                    this.velY = this.TYPE_FLYER;
                } else if (this.driftY < 0) {
                    this.velY = this.TYPE_WALKER;
                } else {
                    this.velY = this.TYPE_TURRET;
                }
                // Landing on a solid tile ends the leap through the death path on the next frame.
                if (this.isBlockedX()) {
                    this.shootRange = -1;
                }
            }
        }
    }

    // "* 2731 >> 16" divides by roughly 24 to turn pixels into tile indices
    public boolean isBlockedX() {
        // Samples one tile at the sprite's foot: worldX 100 gives 273100 >> 16 = column 4, and
        // worldY 50 with halfHeight 12 gives 169322 >> 16 = row 2. Values above 0 and below
        // hud.extra4 are solid, and an out-of-range index lands in the catch as not blocked.
        try {
            this.tileValue = GameState.tileData[this.worldX * 2731 >> 16][(this.worldY + this.sprites[this.posY].halfHeight) * 2731 >> 16];
            if (this.tileValue > 0 && this.tileValue < GameState.hud.extra4) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the same tile lookup as isBlockedX; the gravity code calls it to detect ground.
     */
    public boolean isBlockedY() {
        // The landing loop lifts one pixel per call, so a position whose lookup throws ends the
        // loop at once.
        try {
            this.tileValue = GameState.tileData[this.worldX * 2731 >> 16][(this.worldY + this.sprites[this.posY].halfHeight) * 2731 >> 16];
            if (this.tileValue > 0 && this.tileValue < GameState.hud.extra4) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void draw(Graphics gc, int camX, int camY) {
        // Only mode 1 uses the camX and camY arguments; the other modes read GameState.cameraX and
        // cameraY.
        switch (this.mode) {
            case 1: {
                this.screenX = this.worldX - camX;
                this.screenY = this.worldY - camY;
                if (this.screenX <= -this.sprites[0].frameWidth && this.screenX >= 176 + this.sprites[0].frameWidth
                        || this.screenY <= -this.sprites[0].frameWidth && this.screenY >= 132 + this.sprites[0].frameWidth) {
                    break;
                }
                // Mode 1 draws with the state updateSprite uses and restores it afterwards.
                this.sprites[0].saveAndRestoreState(this.stateIds[0]);
                // Mode 1 draws halfHeight above worldY, matching where its death effect appears.
                this.sprites[0].setPosition(this.screenX, this.screenY - this.sprites[0].halfHeight);
                this.sprites[0].setTransform(this.direction);
                this.sprites[0].drawSprite(gc);
                this.sprites[0].saveAndRestoreState(this.stateIds[0]);
                break;
            }
            case 2: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                if (this.screenX < 132 || this.screenY < 176) {
                    this.sprites[this.posX].setTransform(this.direction);
                    this.sprites[this.posX].setPosition(this.screenX,this.screenY);
                    this.sprites[this.posX].drawSprite(gc);
                }
                break;
            }
            case 3: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[this.velX].saveAndRestoreState(this.stateIds[this.velX]);
                this.sprites[this.velX].setTransform(this.direction);
                this.sprites[this.velX].setPosition(this.screenX,this.screenY);
                this.sprites[this.velX].drawSprite(gc);
                break;
            }
            case 4: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[this.shootTimer].saveAndRestoreState(this.stateIds[this.shootTimer]);
                // Mode 4 shows the frame its leap chose in velY.
                this.sprites[this.shootTimer].setFrame(this.velY);
                this.sprites[this.shootTimer].setTransform(this.direction);
                this.sprites[this.shootTimer].setPosition(this.screenX,this.screenY);
                this.sprites[this.shootTimer].drawSprite(gc);
                break;
            }
            case 0: {
                this.screenX = this.worldX - GameState.cameraX;
                this.screenY = this.worldY - GameState.cameraY;
                this.sprites[this.posY].saveAndRestoreState(this.stateIds[this.posY]);
                this.sprites[this.posY].setTransform(this.direction);
                this.sprites[this.posY].setPosition(this.screenX,this.screenY);
                this.sprites[this.posY].drawSprite(gc);
            }
        }
    }

    @Override
    public boolean isActive() {
        // False only after an enemy with enemyIndex below 256 has died.
        return this.playerHit;
    }

    @Override
    public int getX() {
        return this.worldX;
    }

    @Override
    public int getY() {
        return this.worldY;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.direction;
    }

    /**
     * Puts the enemy under key control until stopAction.
     */
    @Override
    public void startAction() {
        this.actionActive = true;
    }

    @Override
    public void stopAction() {
        this.actionActive = false;
    }

    @Override
    public boolean moveTo(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.noTarget = false;
        return true;
    }

    @Override
    public boolean doAction(int actionId) {
        this.autoMove = false;
        if (actionId == 0 || actionId == 1) {
            this.actionPrimary = actionId;
        } else {
            this.actionSecondary = actionId;
        }
        return true;
    }

    @Override
    public int getType() {
        return this.kind;
    }

    @Override
    public boolean setWeapon(int fx, int fy) {
        this.homeX = fx;
        this.homeY = fy;
        return true;
    }

    @Override
    public void onHit(int type, int param, int dir) {
        // Switches behaviour and the enemyActive slot in one call.
        this.mode = type;
        this.activeSlot = param;
    }

    public boolean touchesPlayer() {
        // Always tests sprite slot 0, whatever slot the mode draws.
        return this.sprites[0].collidesWithSprite(GameState.player.getSprite());
    }

    void pickAimPoint() {
        // With baseX 300 and randomInt returning 73, aimX becomes 300 + 73 - 50 = 323.
        this.aimX = this.baseX + GameState.randomInt(this.spread) - (this.spread >> 1);
        this.aimY = this.baseY + GameState.randomInt(this.spread) - (this.spread >> 1);
    }

}
