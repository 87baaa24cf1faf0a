/*
 * Runs one enemy of five behaviour kinds, chosen by type 0 to 4: reset() is the per-frame step,
 * animate() places the active sprite part on screen and takes damage from the level's hit checks,
 * and paint() draws that part. interact() has to run before any of them, because it installs the
 * parts array and the frameDurations that all of them index. Each frame, movement flags are filled
 * either from the global input (while frozen) or from target, patrol and wander logic, and then
 * applied with tile collision. Outside callers steer the enemy through isActive, overlaps, onHit
 * and onLand, which set fields that the next reset() reads.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {
    /**
     * Index into parts used by type 2; every assignment in this class sets it to 0.
     */
    int shooterPart;
    final int standFrame;
    final int walkFrame;
    final int jumpFrame;
    /**
     * Index into parts used by type 0, and for the tile tests in isBlocked and isBlockedBelow
     * whatever the type; every assignment sets it to 0.
     */
    int mainPart;
    final int fallFrame;
    int subPart;
    final int shootFrame;
    /**
     * Frame index painted for type 4, chosen from stateLeft, stateRun or stateRight by the
     * vertical velocity.
     */
    int animState;
    int phase;
    int stateLeft;
    int stateRun;
    int stateRight;
    int stateDefault;
    int lastPart;
    /**
     * Type 2 firing countdown: a shot spawns only at 0, then it is set to 5 and counts down by one
     * per frame, so continuous attacking fires on frames N, N+5, N+10 and so on.
     */
    int shotCount;
    /**
     * A negative value, not zero, kills: each hit from checkHits subtracts 32, so 96 survives
     * three hits (96 - 96 = 0) and dies on the fourth (-32).
     */
    int health;
    boolean alive;
    /**
     * Number of frames between player-distance checks for types 0, 2 and 3; taken from
     * Game.aggroRange at construction.
     */
    int retargetInterval;
    /**
     * Upward pixels subtracted per jump frame, indexed by jumpIndex 0 to 15; the 16 entries total
     * 111 px, applied against the 7 px of gravity added every frame.
     */
    int[] jumpTable;
    int jumpIndex;
    boolean jumping;
    boolean canJump;
    boolean hurtFlag;
    boolean dying;
    /**
     * While true, the movement flags are copied from the global input each frame instead of from
     * AI logic; onHit sets it and onLand clears it.
     */
    boolean frozen;
    boolean moveLeft;
    boolean moveRight;
    boolean moveUp;
    boolean moveDown;
    boolean attacking;
    boolean wasHit;
    int fireCooldown;
    /**
     * Returned by getSize; stays -1 unless changed outside this class.
     */
    int targetIndex;
    /** World X position (pixels). */
    int posX;
    /** World Y position (pixels). */
    int posY;
    /** Below 256 the enemy is removed for good when it dies; otherwise it respawns. */
    int escapeLimit;
    /** Facing direction: 0 = right, 1 = left. */
    int facing;
    /**
     * Returned by getType; set from interact's index argument.
     */
    int spawnIndex;
    /**
     * Scratch values reused both for the screen offset from the camera and for squared player
     * distances, so their contents are only meaningful right after being written.
     */
    int dx;
    int dy;
    /**
     * One value per sprite part, obtained from acquireState in interact and passed back to
     * restoreState and releaseState; its length always matches parts.
     */
    int[] frameDurations;
    /**
     * Movement target in world pixels; a negative value on an axis means no target on that axis.
     */
    int targetX;
    int targetY;
    boolean needNewTarget;
    /**
     * Set by isActive to 0 or 1; 1 forces moveDown, which suppresses horizontal steps for types 0
     * and 2.
     */
    int pendingCommand;
    /**
     * Set by isActive to any value other than 0 or 1; 2 is a one-frame attack, 4 a lasting attack,
     * 5 resumes patrol, and 3 is simply cleared.
     */
    int pendingMode;
    /**
     * While true, type 0 keeps walking in its facing direction and type 2 retargets on the player;
     * isActive clears it.
     */
    boolean patrol;
    int respawnX;
    int respawnY;
    int retargetTimer;
    int sfxId;
    int type;
    /**
     * Side of the square around home from which pickWanderTarget picks points; with 100 the offset
     * is randomBelow(100) minus 50.
     */
    int wanderRange;
    int playerX;
    int playerY;
    int wanderTargetX;
    int wanderTargetY;
    /**
     * Spawn point, set by interact, around which type 1 wanders.
     */
    int homeX;
    int homeY;
    int drawFrame;
    /**
     * Type 1 stays idle until the player comes within 128 px on both axes, then stays active for
     * good.
     */
    boolean spotted;
    /**
     * Type 3 patrol endpoints A and B; in this class they are only written by the constructor and
     * interact, which sets both to the spawn point.
     */
    int startAX;
    int startAY;
    int startBX;
    int startBY;
    /**
     * Which endpoint type 3 heads for next: 1 picks B and switches to 2, anything else picks A and
     * switches to 1.
     */
    int patrolPhase;
    /**
     * Type 4 stays still until the player lines up with it, then sets this and flies until it hits
     * a tile.
     */
    boolean aimed;
    /**
     * Type 4 trigger window: horizontal distance under aimRange (72) on either side and vertical
     * distance strictly within aimBand (20).
     */
    int aimRange;
    int aimBand;
    int aimDelta;
    /**
     * Type 4 flight velocity in pixels per frame, clamped to plus or minus maxVelX and maxVelY.
     */
    int velX;
    int velY;
    int maxVelX;
    int maxVelY;
    /**
     * Index into Game.input.enemyActive that is cleared when this enemy is removed; set by
     * setPosition.
     */
    int slot;
    public AnimSprite[] parts;
    int hitResult;
    /**
     * Last tile read by isBlocked or isBlockedBelow.
     */
    int tileValue;
    int spare1;
    int spare2;

    /**
     * Only fills in defaults; parts and frameDurations stay null until interact runs, so no other
     * method may be called before it.
     */
    public Enemy(int enemyType) {
        this.shooterPart = 0;
        this.standFrame = 0;
        this.walkFrame = 0;
        this.jumpFrame = 0;
        this.mainPart = 0;
        this.fallFrame = 0;
        this.subPart = 0;
        this.shootFrame = 0;
        this.animState = 0;
        this.phase = 0;
        this.stateLeft = 1;
        this.stateRun = 2;
        this.stateRight = 3;
        this.stateDefault = 4;
        this.lastPart = 0;
        this.shotCount = 0;
        this.health = 96;
        this.alive = true;
        // Copied once here, so later changes to Game.aggroRange do not affect an existing enemy.
        this.retargetInterval = Game.aggroRange;
        this.jumpTable = new int[]{18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2};
        this.jumpIndex = 0;
        this.jumping = false;
        this.canJump = true;
        this.hurtFlag = false;
        this.dying = false;
        this.frozen = false;
        this.moveLeft = false;
        this.moveRight = false;
        this.moveUp = false;
        this.moveDown = false;
        this.attacking = false;
        this.wasHit = false;
        this.fireCooldown = 0;
        this.targetIndex = -1;
        this.posX = 0;
        this.posY = 0;
        this.escapeLimit = 0;
        this.facing = 0;
        this.spawnIndex = 0;
        this.dx = 0;
        this.dy = 0;
        this.targetX = -1;
        this.targetY = -1;
        this.needNewTarget = true;
        this.pendingCommand = 0;
        this.pendingMode = 0;
        this.patrol = true;
        this.respawnX = 0;
        this.respawnY = 0;
        this.retargetTimer = 0;
        this.type = 0;
        this.wanderRange = 100;
        this.playerX = 0;
        this.playerY = 0;
        this.wanderTargetX = 0;
        this.wanderTargetY = 0;
        this.homeX = 0;
        this.homeY = 0;
        this.spotted = false;
        this.startAX = -1;
        this.startAY = -1;
        this.startBX = -1;
        this.startBY = -1;
        this.patrolPhase = 1;
        this.aimed = false;
        this.aimRange = 72;
        this.aimBand = 20;
        this.maxVelX = 5;
        this.maxVelY = 10;
        this.slot = 0;
        this.tileValue = 0;
        this.spare1 = 0;
        this.spare2 = 0;
        // Assigned last, so the argument replaces the 0 written above.
        this.type = enemyType;
    }

    /**
     * Hands each part back its saved value from frameDurations, index for index.
     */
    public final void update() {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].releaseState(this.frameDurations[i]);
        }
    }

    /**
     * Places the enemy at its spawn point and hands it its sprite parts. homeX and homeY must be
     * set before pickWanderTarget, which reads them, and the spawn point is also stored as the
     * respawn point and as both patrol endpoints. Each part gets a history of 32 before its state
     * is taken, and health is reset to 96 whatever the type.
     */
    public final void interact(AnimSprite[] sprites, int x, int y, int pathLen, int index, int direction, int sfx) {
        this.parts = sprites;
        this.posX = x;
        this.posY = y;
        this.escapeLimit = pathLen;
        this.facing = direction;
        this.homeX = x;
        this.homeY = y;
        pickWanderTarget();
        checkCollision(this.posX, this.posY);
        this.spawnIndex = index;
        this.frameDurations = new int[this.parts.length];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].initHistory(32);
            this.frameDurations[i] = this.parts[i].acquireState();
        }
        this.sfxId = sfx;
        this.startAX = x;
        this.startAY = y;
        this.startBX = x;
        this.startBY = y;
        this.alive = true;
        this.health = 96;
    }

    /**
     * Repositions the part used by the current type at its camera-relative screen position, then
     * asks the level for hits on it and subtracts 32 per hit. For example, an enemy at world x 300
     * with cameraX 250 is placed at screen x 50, and two hits cost 64 health. Types 0, 3 and 4
     * pass 2 as the last checkHits argument, types 1 and 2 pass 0, and any other type does
     * nothing.
     */
    public final void animate() {
        switch (this.type) {
            case 0:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[this.mainPart].restoreState(this.frameDurations[this.mainPart]);
                this.parts[this.mainPart].setState(this.facing);
                this.parts[this.mainPart].setRefPixelPosition2(this.dx, this.dy);
                this.hitResult = Game.level.checkHits(this.parts[this.mainPart], Game.cameraX, Game.cameraY, 2);
                this.health -= this.hitResult << 5;
                break;
            case 1:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[0].restoreState(this.frameDurations[0]);
                this.parts[0].setState(this.facing);
                this.parts[0].setRefPixelPosition2(this.dx, this.dy);
                this.hitResult = Game.level.checkHits(this.parts[0], Game.cameraX, Game.cameraY, 0);
                this.health -= this.hitResult << 5;
                break;
            case 2:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[this.shooterPart].restoreState(this.frameDurations[this.shooterPart]);
                this.parts[this.shooterPart].setState(this.facing);
                this.parts[this.shooterPart].setRefPixelPosition2(this.dx, this.dy);
                this.hitResult = Game.level.checkHits(this.parts[this.shooterPart], Game.cameraX, Game.cameraY, 0);
                this.health -= this.hitResult << 5;
                break;
            case 3:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[this.subPart].restoreState(this.frameDurations[this.subPart]);
                this.parts[this.subPart].setState(this.facing);
                this.parts[this.subPart].setRefPixelPosition2(this.dx, this.dy);
                this.hitResult = Game.level.checkHits(this.parts[this.subPart], Game.cameraX, Game.cameraY, 2);
                this.health -= this.hitResult << 5;
                break;
            case 4:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[this.lastPart].restoreState(this.frameDurations[this.lastPart]);
                this.parts[this.lastPart].setState(this.facing);
                this.parts[this.lastPart].setRefPixelPosition2(this.dx, this.dy);
                this.hitResult = Game.level.checkHits(this.parts[this.lastPart], Game.cameraX, Game.cameraY, 2);
                this.health -= this.hitResult << 5;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame of behaviour for the current type: distance check, damage and death, choice
     * of movement flags, then movement with tile collision, gravity and jumping. Each branch
     * returns on its own, and any type outside 0 to 4 does nothing.
     */
    public final void reset() {
        switch (this.type) {
            case 0:
                // Every retargetInterval + 1 frames the squared player distance is compared with
                // Game.despawnDistSq; for example, offsets of 300 and 400 give 90000 + 160000 =
                // 250000, and beyond the limit health drops to -1 so the death path below runs in
                // this same frame.
                this.retargetTimer++;
                if (this.retargetTimer > this.retargetInterval) {
                    this.dx = Game.player.getX();
                    this.dy = Game.player.getY();
                    this.dx = Math.abs(this.posX - this.dx);
                    this.dy = Math.abs(this.posY - this.dy);
                    this.dx *= this.dx;
                    this.dy *= this.dy;
                    if (this.dx + this.dy > Game.despawnDistSq) {
                        this.health = -1;
                    }
                    this.retargetTimer = 0;
                }
                animate();
                // On contact with the player, the result of contactDamage(1) is added to health.
                if (touchesPlayer()) {
                    this.health += Game.player.contactDamage(1);
                }
                // Death spawns kind 32 and a bonus at the enemy's position, then either frees the
                // slot or moves back to the respawn point with full health; setFlag with sfxId
                // runs in both cases.
                if (this.health < 0) {
                    Game.level.spawn(32, this.posX, this.posY, 0, 0);
                    Game.level.dropBonus(this.posX, this.posY);
                    if (this.escapeLimit < 256) {
                        this.alive = false;
                        Game.input.enemyActive[this.slot] = false;
                    } else {
                        this.posX = this.respawnX;
                        this.posY = this.respawnY;
                        this.health = 96;
                    }
                    Game.setFlag((byte) this.sfxId);
                    return;
                }
                // Input mapping while frozen: fireHeld drives the jump flag, jumpHeld the down
                // flag and ducking the attack flag.
                if (this.frozen) {
                    this.moveLeft = Game.moveLeft;
                    this.moveRight = Game.moveRight;
                    this.moveUp = Game.fireHeld;
                    this.moveDown = Game.jumpHeld;
                    this.attacking = Game.ducking;
                } else {
                    // All flags are cleared first, so only this frame's decisions produce
                    // movement.
                    this.moveLeft = false;
                    this.moveRight = false;
                    this.moveUp = false;
                    this.moveDown = false;
                    this.attacking = false;
                    if (this.pendingCommand != 0) {
                        if (this.pendingCommand == 1) {
                            this.moveDown = true;
                        }
                    }
                    if (this.pendingMode == 3) {
                        this.pendingMode = 0;
                    }
                    // Mode 2 attacks for a single frame because it clears itself, whereas modes 4
                    // and 5 stay set and repeat on every later frame.
                    if (this.pendingMode == 2) {
                        this.attacking = true;
                        this.pendingMode = 0;
                    }
                    if (this.pendingMode == 4) {
                        this.attacking = true;
                    }
                    if (this.pendingMode == 5) {
                        this.patrol = true;
                        this.needNewTarget = true;
                    }
                    // Steers toward targetX until within 16 px, then drops the target; for
                    // example, targetX 100 and posX 90 give a distance of 10, so the target is
                    // cleared and a new one requested.
                    if (!this.needNewTarget && this.targetX >= 0) {
                        if (Math.abs(this.targetX - this.posX) < 16) {
                            this.targetX = -1;
                            this.needNewTarget = true;
                        } else if (this.targetX <= this.posX) {
                            this.moveLeft = true;
                        } else if (this.targetX >= this.posX) {
                            this.moveRight = true;
                        }
                    }
                    // While patrolling, one facing constant selects a left step and the other a
                    // right step, so the enemy keeps walking until a wall turns it.
                    if (this.patrol) {
                        if (this.facing == AnimSprite.MODE_FORWARD) {
                            this.moveLeft = true;
                        }
                        if (this.facing == AnimSprite.MODE_NONE) {
                            this.moveRight = true;
                        }
                    }
                }
                this.mainPart = 0;
                // The walk animation loops only while a horizontal step is requested.
                if (this.moveLeft || this.moveRight) {
                    this.parts[this.mainPart].setLoopMode(AnimSprite.LOOP_REPEAT);
                } else {
                    this.parts[this.mainPart].setLoopMode(AnimSprite.LOOP_OFF);
                }
                // Steps 4 px; if the new spot is blocked the step is undone and a jump starts. If
                // the blocking happens with jumpIndex at 15, the last jump frame, the jump did not
                // clear the wall and the enemy turns around.
                if (this.moveLeft) {
                    this.facing = 1;
                    if (!this.moveDown) {
                        this.posX -= 4;
                        if (isBlocked()) {
                            this.posX += 4;
                            this.jumping = true;
                            if (this.jumpIndex == 15) {
                                this.facing = 0;
                            }
                        }
                    }
                }
                if (this.moveRight) {
                    this.facing = 0;
                    if (!this.moveDown) {
                        this.posX += 4;
                        if (isBlocked()) {
                            this.posX -= 4;
                            this.jumping = true;
                            if (this.jumpIndex == 15) {
                                this.facing = 1;
                            }
                        }
                    }
                }
                // A jump needs canJump, which is only restored on landing, so the jump flag cannot
                // restart a jump in mid-air.
                if (this.moveUp && this.canJump) {
                    this.jumping = true;
                    this.canJump = false;
                }
                // Gravity adds 7 px every frame; if that lands in a solid tile, the enemy backs up
                // one pixel at a time until the tile under its feet is clear, which also
                // re-enables jumping.
                this.posY += 7;
                if (isBlockedBelow()) {
                    while (isBlockedBelow()) {
                        this.posY--;
                    }
                    this.canJump = true;
                }
                // The jump offset is applied after gravity; on the first frame the net move is 7 -
                // 18 = 11 px upward, unless the gravity step hit the ground and was backed out.
                if (this.jumping) {
                    this.posY -= this.jumpTable[this.jumpIndex];
                    this.jumpIndex++;
                    if (this.jumpIndex > 15) {
                        this.jumping = false;
                        this.jumpIndex = 0;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                this.playerX = Game.player.getX();
                this.playerY = Game.player.getY();
                // Health is checked before animate, so damage taken in this frame's animate only
                // kills on the next frame; this type drops no bonus, never respawns and does not
                // call setFlag.
                if (this.health < 0) {
                    this.alive = false;
                    Game.input.enemyActive[this.slot] = false;
                    Game.level.spawn(32, this.posX, this.posY - this.parts[0].halfHeight, 0, 0);
                    return;
                }
                animate();
                if (touchesPlayer()) {
                    this.health += Game.player.contactDamage(1);
                }
                if (!this.spotted) {
                    if (Math.abs(this.playerX - this.posX) >= 128 || Math.abs(this.playerY - this.posY) >= 128) {
                        return;
                    }
                    this.spotted = true;
                }
                // A new wander point is picked once the enemy is within 16 px of the current one
                // on both axes.
                if (Math.abs(this.wanderTargetX - this.posX) < 16 && Math.abs(this.wanderTargetY - this.posY) < 16) {
                    pickWanderTarget();
                }
                // Horizontal steps are 4 px toward the wander point; a collision at the left edge
                // (posX - halfWidth) undoes the step and picks a new point.
                if (this.wanderTargetX < this.posX) {
                    this.posX -= 4;
                    if (hitTest(this.posX - this.parts[0].halfWidth, this.posY)) {
                        pickWanderTarget();
                        this.posX += 4;
                    }
                } else if (this.wanderTargetX > this.posX) {
                    this.posX += 4;
                    if (hitTest(this.posX - this.parts[0].halfWidth, this.posY)) {
                        pickWanderTarget();
                        this.posX -= 4;
                    }
                }
                // At most one vertical step is taken per frame, after the horizontal one, with the
                // same undo-and-repick rule.
                if (this.wanderTargetY < this.posY) {
                    this.posY -= 4;
                    if (hitTest(this.posX - this.parts[0].halfWidth, this.posY)) {
                        pickWanderTarget();
                        this.posY += 4;
                        return;
                    }
                    return;
                }
                if (this.wanderTargetY > this.posY) {
                    this.posY += 4;
                    if (hitTest(this.posX - this.parts[0].halfWidth, this.posY)) {
                        pickWanderTarget();
                        this.posY -= 4;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Same periodic distance check as type 0.
                this.retargetTimer++;
                if (this.retargetTimer > this.retargetInterval) {
                    this.dx = Game.player.getX();
                    this.dy = Game.player.getY();
                    this.dx = Math.abs(this.posX - this.dx);
                    this.dy = Math.abs(this.posY - this.dy);
                    this.dx *= this.dx;
                    this.dy *= this.dy;
                    if (this.dx + this.dy > Game.despawnDistSq) {
                        this.health = -1;
                    }
                    this.retargetTimer = 0;
                }
                animate();
                if (touchesPlayer()) {
                    this.health += Game.player.contactDamage(1);
                }
                // Death spawns kind 32 twice, at the top (posY - halfHeight) and at posY, and a
                // respawn restores 256 health.
                if (this.health < 0) {
                    Game.level.spawn(32, this.posX, this.posY - this.parts[this.shooterPart].halfHeight, 0, 0);
                    Game.level.spawn(32, this.posX, this.posY, 0, 0);
                    Game.level.dropBonus(this.posX, this.posY);
                    if (this.escapeLimit < 256) {
                        this.alive = false;
                        Game.input.enemyActive[this.slot] = false;
                    } else {
                        this.posX = this.respawnX;
                        this.posY = this.respawnY;
                        this.health = 128 + 128;
                    }
                    Game.setFlag((byte) this.sfxId);
                    return;
                }
                if (this.frozen) {
                    this.moveLeft = Game.moveLeft;
                    this.moveRight = Game.moveRight;
                    this.moveUp = Game.fireHeld;
                    this.moveDown = Game.jumpHeld;
                    this.attacking = Game.ducking;
                } else {
                    this.moveLeft = false;
                    this.moveRight = false;
                    this.moveUp = false;
                    this.moveDown = false;
                    this.attacking = false;
                    if (this.targetX < 0 && this.targetY < 0) {
                        this.needNewTarget = true;
                    }
                    // With command 0 the target is wiped every frame, and then, while patrolling,
                    // overlaps sets it again to the player's current x; so the shooter keeps
                    // tracking the player's x rather than a fixed point. The attack starts on any
                    // frame where a randomBelow(20) call returns exactly 5, and up to three such
                    // calls can be made in one frame.
                    if (this.pendingCommand == 0) {
                        this.targetX = -1;
                        this.targetY = -1;
                        if (Game.randomBelow(5 * 4) == 5) {
                            this.attacking = true;
                        }
                    } else if (this.pendingCommand == 1) {
                        this.moveDown = true;
                    }
                    if (this.pendingMode == 3) {
                        this.pendingMode = 0;
                    }
                    if (this.pendingMode == 2) {
                        this.attacking = true;
                        this.pendingMode = 0;
                    }
                    if (this.pendingMode == 4) {
                        this.attacking = true;
                    }
                    if (this.pendingMode == 5) {
                        this.patrol = true;
                        this.needNewTarget = true;
                    }
                    if (this.needNewTarget && this.patrol) {
                        overlaps(Game.player.getX(), -1);
                        if (Game.randomBelow(5 * 4) == 5) {
                            this.attacking = true;
                        }
                    }
                    if (this.patrol) {
                        if (Game.randomBelow(5 * 4) == 5) {
                            this.attacking = true;
                        }
                    }
                    if (this.targetX >= 0) {
                        if (Math.abs(this.targetX - this.posX) < 16) {
                            this.targetX = -1;
                        } else if (this.targetX <= this.posX) {
                            this.moveLeft = true;
                        } else if (this.targetX >= this.posX) {
                            this.moveRight = true;
                        }
                    }
                }
                if (this.moveLeft || this.moveRight) {
                    this.shooterPart = 0;
                } else {
                    this.shooterPart = 0;
                }
                // While attacking the shooter stands still; a shot is spawned with kind 2 and a
                // horizontal speed of 12 or -12 chosen by facing, and the shotCount gate limits
                // the rate.
                if (this.attacking) {
                    if (this.shotCount == 0) {
                        if (this.facing == 0) {
                            Game.level.spawn(2, this.posX, this.posY, 12, 0);
                        } else {
                            Game.level.spawn(2, this.posX, this.posY, -12, 0);
                        }
                        this.shotCount = 5;
                    }
                    this.fireCooldown++;
                } else {
                    // When not attacking it walks 2 px per frame, half the walker's speed, undoing
                    // any step into a solid tile.
                    if (this.moveLeft) {
                        this.facing = 1;
                        if (!this.moveDown) {
                            this.posX -= 2;
                            if (isBlocked()) {
                                this.posX += 2;
                            }
                        }
                    }
                    if (this.moveRight) {
                        this.facing = 0;
                        if (!this.moveDown) {
                            this.posX += 2;
                            if (isBlocked()) {
                                this.posX -= 2;
                            }
                        }
                    }
                }
                if (this.shotCount > 0) {
                    this.shotCount--;
                }
                this.posY += 7;
                if (isBlockedBelow()) {
                    while (isBlockedBelow()) {
                        this.posY--;
                    }
                    this.canJump = true;
                }
                // Unlike type 0, this jump checks the ceiling: when blocked, the rise is undone
                // and jumpIndex jumps to 15, so the increment that follows ends the jump at once.
                if (this.jumping) {
                    this.posY -= this.jumpTable[this.jumpIndex];
                    if (isBlocked()) {
                        this.posY += this.jumpTable[this.jumpIndex];
                        this.jumpIndex = 15;
                    }
                    this.jumpIndex++;
                    if (this.jumpIndex > 15) {
                        this.jumping = false;
                        this.jumpIndex = 0;
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Same periodic distance check; this type takes no contact damage, and a respawn
                // restores 128 health.
                this.retargetTimer++;
                if (this.retargetTimer > this.retargetInterval) {
                    this.dx = Game.player.getX();
                    this.dy = Game.player.getY();
                    this.dx = Math.abs(this.posX - this.dx);
                    this.dy = Math.abs(this.posY - this.dy);
                    this.dx *= this.dx;
                    this.dy *= this.dy;
                    if (this.dx + this.dy > Game.despawnDistSq) {
                        this.health = -1;
                    }
                    this.retargetTimer = 0;
                }
                animate();
                if (this.health < 0) {
                    Game.level.spawn(32, this.posX, this.posY, 0, 0);
                    Game.level.dropBonus(this.posX, this.posY);
                    if (this.escapeLimit < 256) {
                        this.alive = false;
                        Game.input.enemyActive[this.slot] = false;
                    } else {
                        this.posX = this.respawnX;
                        this.posY = this.respawnY;
                        this.health = 256 / 2;
                    }
                    Game.setFlag((byte) this.sfxId);
                    return;
                }
                if (this.frozen) {
                    this.moveLeft = Game.moveLeft;
                    this.moveRight = Game.moveRight;
                    this.moveUp = Game.fireHeld;
                    this.moveDown = Game.jumpHeld;
                    this.attacking = Game.ducking;
                } else {
                    this.moveLeft = false;
                    this.moveRight = false;
                    this.moveUp = false;
                    this.moveDown = false;
                    this.attacking = false;
                    // Targets are followed on both axes with the same 16 px arrival rule;
                    // horizontal steering is skipped while needNewTarget is set, which this branch
                    // clears at its end.
                    if (!this.needNewTarget) {
                        if (this.targetX >= 0) {
                            if (Math.abs(this.targetX - this.posX) < 16) {
                                this.targetX = -1;
                            } else if (this.targetX <= this.posX) {
                                this.moveLeft = true;
                            } else if (this.targetX >= this.posX) {
                                this.moveRight = true;
                            }
                        }
                    }
                    if (this.targetY >= 0) {
                        if (Math.abs(this.targetY - this.posY) < 16) {
                            this.targetY = -1;
                        } else if (this.targetY < this.posY) {
                            this.moveUp = true;
                        } else if (this.targetY > this.posY) {
                            this.moveDown = true;
                        }
                    }
                    // The random jitter moves the position directly and is not checked against
                    // tiles.
                    this.posX += Game.randomBelow(2) - 1;
                    this.posY += Game.randomBelow(2) - 1;
                    this.needNewTarget = false;
                }
                // Once both targets are cleared, the enemy alternates between endpoints B and A
                // using patrolPhase.
                if (this.targetY < 0 && this.targetX < 0) {
                    if (this.patrolPhase == 1) {
                        this.targetX = this.startBX;
                        this.targetY = this.startBY;
                        this.patrolPhase = 2;
                    } else {
                        this.targetX = this.startAX;
                        this.targetY = this.startAY;
                        this.patrolPhase = 1;
                    }
                }
                this.subPart = 0;
                // Each axis moves 4 px and is undone on its own if it lands in a solid tile, so
                // the enemy can slide along a wall.
                if (this.moveLeft) {
                    this.posX -= 4;
                    if (isBlocked()) {
                        this.posX += 4;
                    }
                }
                if (this.moveRight) {
                    this.posX += 4;
                    if (isBlocked()) {
                        this.posX -= 4;
                    }
                }
                if (this.moveUp) {
                    this.posY -= 4;
                    if (isBlocked()) {
                        this.posY += 4;
                    }
                }
                if (this.moveDown) {
                    this.posY += 4;
                    if (isBlocked()) {
                        this.posY -= 4;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // Death here spawns no effect, drops the bonus 6 px above the position, and a
                // respawn restores 64 health.
                animate();
                if (touchesPlayer()) {
                    this.health += Game.player.contactDamage(1);
                }
                if (this.health < 0) {
                    if (this.escapeLimit < 256) {
                        this.alive = false;
                        Game.input.enemyActive[this.slot] = false;
                    } else {
                        this.posX = this.respawnX;
                        this.posY = this.respawnY;
                        this.health = 64;
                    }
                    Game.setFlag((byte) this.sfxId);
                    Game.level.dropBonus(this.posX, this.posY - 6);
                    return;
                }
                // The trigger test: for example, with the enemy at x 200 and the player at x 150
                // on the same height, the distance is 50, which lies in [0, 72), so the enemy
                // faces left (1) and launches with velY -14.
                if (!this.aimed) {
                    this.aimDelta = this.posY - Game.player.getY();
                    if (this.aimDelta > -this.aimBand && this.aimDelta < this.aimBand) {
                        this.aimDelta = this.posX - Game.player.getX();
                        if (this.aimDelta < this.aimRange && this.aimDelta >= 0) {
                            this.facing = 1;
                            this.aimed = true;
                            this.velY = -14;
                            return;
                        } else if (this.aimDelta > -this.aimRange && this.aimDelta < 0) {
                            this.facing = 0;
                            this.aimed = true;
                            this.velY = -14;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                // Horizontal speed grows by 1 per frame toward the facing side, up to maxVelX,
                // while Game.maxJumps >> 2 is added to velY each frame as gravity.
                if (this.facing == 1) {
                    this.velX--;
                    if (this.velX <= (-this.maxVelX)) {
                        this.velX = -this.maxVelX;
                    }
                } else {
                    this.velX++;
                    if (this.velX > this.maxVelX) {
                        this.velX = this.maxVelX;
                    }
                }
                this.velY += Game.maxJumps >> 2;
                if (this.velY > this.maxVelY) {
                    this.velY = this.maxVelY;
                } else if (this.velY < (-this.maxVelY)) {
                    this.velY = -this.maxVelY;
                }
                this.posX += this.velX;
                this.posY += this.velY;
                // A vertical speed strictly between -2 and 2 shows stateRun, a rising one
                // stateLeft and a falling one stateRight.
                if (this.velY > -2 && this.velY < 2) {
                    this.animState = this.stateRun;
                } else if (this.velY < 0) {
                    this.animState = this.stateLeft;
                } else {
                    this.animState = this.stateRight;
                }
                // Touching any solid tile ends the flight by setting health to -1, so the death
                // path runs on the next frame.
                if (isBlocked()) {
                    this.health = -1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Tests one point, the tile under the feet of parts[mainPart] (posY + halfHeight), for being
     * solid.
     */
    public final boolean isBlocked() {
        try {
            // (v * 2731) >> 16 converts pixels to 24-pixel tile coordinates
            this.tileValue = Game.tileGrid[((this.posX * 2731) >> 16) / 1][(((this.posY + this.parts[this.mainPart].halfHeight) * 2731) >> 16) / 1];
            // Only values strictly between 0 and Game.weapons.tileLimit count as solid; for
            // example, posX 100 gives column (100 * 2731) >> 16 = 4, the same as 100 / 24.
            if (this.tileValue <= 0 || this.tileValue >= Game.weapons.tileLimit) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses the same tile and the same solid range as isBlocked; it is the test used by the gravity
     * snap loops.
     */
    public final boolean isBlockedBelow() {
        try {
            this.tileValue = Game.tileGrid[((this.posX * 2731) >> 16) / 1][(((this.posY + this.parts[this.mainPart].halfHeight) * 2731) >> 16) / 1];
            if (this.tileValue <= 0 || this.tileValue >= Game.weapons.tileLimit) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Draws the part for the current type at its camera-relative position. Type 1 uses the camera
     * arguments and is anchored halfHeight above posY, while the other types use Game.cameraX and
     * Game.cameraY.
     */
    public final void paint(Graphics g, int cameraX, int cameraY) {
        switch (this.type) {
            case 0:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[this.mainPart].restoreState(this.frameDurations[this.mainPart]);
                this.parts[this.mainPart].setState(this.facing);
                this.parts[this.mainPart].setRefPixelPosition2(this.dx, this.dy);
                this.parts[this.mainPart].paint2(g);
                return;
            case 1:
                this.dx = this.posX - cameraX;
                this.dy = this.posY - cameraY;
                if (this.dx <= (-this.parts[0].frameWidth) && this.dx >= 176 + this.parts[0].frameWidth
                        || this.dy <= (-this.parts[0].frameWidth) && this.dy >= 132 + this.parts[0].frameWidth) {
                    return;
                }
                this.parts[0].restoreState(this.frameDurations[0]);
                this.parts[0].setRefPixelPosition2(this.dx, this.dy - this.parts[0].halfHeight);
                this.parts[0].setState(this.facing);
                this.parts[0].paint2(g);
                // The saved state is restored again after drawing, so painting leaves the part as
                // it was before this call.
                this.parts[0].restoreState(this.frameDurations[0]);
                return;
            case 2:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                if (this.dx >= 132 && this.dy >= 176) {
                    return;
                }
                this.parts[this.shooterPart].setState(this.facing);
                this.parts[this.shooterPart].setRefPixelPosition2(this.dx, this.dy);
                this.parts[this.shooterPart].paint2(g);
                return;
            case 3:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[this.subPart].restoreState(this.frameDurations[this.subPart]);
                this.parts[this.subPart].setState(this.facing);
                this.parts[this.subPart].setRefPixelPosition2(this.dx, this.dy);
                this.parts[this.subPart].paint2(g);
                return;
            case 4:
                this.dx = this.posX - Game.cameraX;
                this.dy = this.posY - Game.cameraY;
                this.parts[this.lastPart].restoreState(this.frameDurations[this.lastPart]);
                // Type 4 also selects the frame from animState, which reset() sets during flight.
                this.parts[this.lastPart].setFrameIndex(this.animState);
                this.parts[this.lastPart].setState(this.facing);
                this.parts[this.lastPart].setRefPixelPosition2(this.dx, this.dy);
                this.parts[this.lastPart].paint2(g);
                return;
            default:
                return;
        }
    }

    /**
     * Reports the alive flag, which is cleared only when an enemy is removed for good.
     */
    public final boolean onHitTest() {
        return this.alive;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    /**
     * Returns spawnIndex, the index given to interact, not the behaviour type.
     */
    public final int getType() {
        return this.spawnIndex;
    }

    public final int getState() {
        return this.facing;
    }

    /**
     * Hands movement over to the global input (see frozen) until onLand is called.
     */
    public final void onHit() {
        this.frozen = true;
    }

    public final void onLand() {
        this.frozen = false;
    }

    /**
     * Sets the movement target, where -1 on an axis means none, and marks it as current; always
     * returns true.
     */
    public final boolean overlaps(int targetXPos, int targetYPos) {
        this.targetX = targetXPos;
        this.targetY = targetYPos;
        this.needNewTarget = false;
        return true;
    }

    /**
     * Any call ends patrol. Values 0 and 1 go to pendingCommand, all others to pendingMode, which
     * reset() reads on the next frame. Always returns true.
     */
    public final boolean isActive(int behaviorMode) {
        this.patrol = false;
        if (behaviorMode == 0 || behaviorMode == 1) {
            this.pendingCommand = behaviorMode;
            return true;
        }
        this.pendingMode = behaviorMode;

        return true;
    }

    public final int getSize() {
        return this.targetIndex;
    }

    /**
     * Only stores the respawn point and always returns true; no collision is tested.
     */
    public final boolean checkCollision(int respawnXPos, int respawnYPos) {
        this.respawnX = respawnXPos;
        this.respawnY = respawnYPos;
        return true;
    }

    /**
     * Sets the behaviour type and the enemyActive slot; waypointIdx is not read here.
     */
    public final void setPosition(int pathId, int speedMode, int waypointIdx) {
        this.type = pathId;
        this.slot = speedMode;
    }

    /**
     * Always tests parts[0] against the player's sprite, whatever part the current type draws.
     */
    public final boolean touchesPlayer() {
        if (this.parts[0].overlapsSprite(Game.player.getSprite())) {
            return true;
        }
        return false;
    }

    /**
     * The new point lies within half of wanderRange of home on each axis; for example, with home
     * (500, 200) and draws of 80 and 10, the point is (530, 160).
     */
    private final void pickWanderTarget() {
        this.wanderTargetX = this.homeX + Game.randomBelow(this.wanderRange) - (this.wanderRange >> 1);
        this.wanderTargetY = this.homeY + Game.randomBelow(this.wanderRange) - (this.wanderRange >> 1);
    }
}
