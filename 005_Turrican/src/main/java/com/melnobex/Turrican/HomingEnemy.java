/*
 * Runs one aiming enemy made of a body sprite fixed at its base point and a second sprite swung
 * around it, with the angle kept outside 90..270 degrees. init binds the sprites, saves their
 * states and sets position and health, while assign records the slot that update frees in
 * GameData.input.explosionInUse on death. Each update first checks the distance to
 * GameData.player, then takes damage from GameData.level, then either copies key states or turns
 * toward an angle derived from the player's offset, spawning particles along the rotated vector.
 * paint draws from turretAngle and rotatedX/rotatedY, so it shows the result of the last update.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class HomingEnemy extends Entity {
    int counter = 0;
    int health = 256;
    int[] falloff = {18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2};
    int mode = 0;
    boolean blocked = false;
    boolean visible = true;
    int vectorX;
    int vectorY;
    int turretAngle;
    int targetAngle = -1;
    boolean active = true;
    /**
     * Read once when the object is built, so changing GameData.distanceCheckInterval later leaves
     * existing enemies unchanged.
     */
    int distanceCheckInterval = GameData.distanceCheckInterval;
    boolean stateFlag = false;
    boolean extraFlag = false;
    boolean controlled = false;
    boolean rotateLeft = false;
    boolean rotateRight = false;
    boolean moveUp = false;
    boolean moveDown = false;
    boolean firing = false;
    boolean locked = false;
    int layer = 0;
    int groupId = -1;
    int posX = 0;
    int posY = 0;
    int kind = 0;
    int spriteState = 0;
    int variant = 0;
    int tempX = 0;
    int tempY = 0;
    int baseX = 0;
    int baseY = 0;
    int screenX = 0;
    int screenY = 0;
    int extraX = 0;
    int extraY = 0;
    int angle = 0;
    int targetX = -1;
    int targetY = -1;
    boolean autoTarget = true;
    int facing = 0;
    int order = 0;
    boolean autonomous = true;
    boolean finished = false;
    int scale = 256;
    int[] spriteStates;
    int[] angleOffsets = {20, 40, 60, 80};
    int offsetIndex = 0;
    int step = 1;
    int aimCounter = 0;
    int cooldown = 10;
    int lastDx = 0;
    int flagId;
    int distanceTimer = 0;
    int slot;
    public AnimatedSprite[] sprites;
    int hits;
    int speedX = 0;
    int speedY = 0;
    int rotatedX = 0;
    int rotatedY = 0;

    public HomingEnemy(int i) {
    }

    /**
     * Hands each saved state back to its sprite. init must run first, since spriteStates is only
     * allocated there, sized to match sprites.
     */
    public final void releaseSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].releaseState(spriteStates[i]);
        }
    }

    /**
     * Gives each sprite a 32-entry history and keeps the state id it hands out, by index, for
     * later restore and release calls. Resetting active and health lets a later init bring a dead
     * object back.
     */
    public final void init(AnimatedSprite[] sprites, int x, int y, int kind, int variant, int spriteState, int flagId) {
        this.sprites = sprites;
        posX = x;
        posY = y;
        this.kind = kind;
        this.spriteState = spriteState;
        this.variant = variant;
        baseX = x;
        baseY = y;
        spriteStates = new int[this.sprites.length];
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].initHistory(32);
            spriteStates[i] = this.sprites[i].acquireState();
        }
        // randomBelow(100) - 50 gives -50..49, so targetX lands within 50 of baseX, and targetY
        // lies 0..95 above baseY.
        targetX = baseX + GameData.randomBelow(100) - 50;
        targetY = baseY - GameData.randomBelow(96);
        this.flagId = flagId;
        active = true;
        health = 256;
    }

    /**
     * Places sprites[0] on screen and asks GameData.level how many hits it takes there. Each hit
     * costs 32 health, so from 256 it takes nine hits to drop below zero, because eight leave
     * exactly 0.
     */
    public final void updateCollision() {
        tempX = posX - GameData.cameraX;
        tempY = posY - GameData.cameraY;
        sprites[0].restoreState(spriteStates[0]);
        sprites[0].setState(spriteState);
        sprites[0].setRefPixelPosition2(tempX, tempY);
        hits = GameData.level.callback(sprites[0], GameData.cameraX, GameData.cameraY, 2);
        if (GameData.player != this) {
            health -= hits << 5;
        }
    }

    public final void update() {
        // The counter has to exceed the interval, so with 512 the check runs once every 513
        // updates.
        distanceTimer++;
        if (distanceTimer > distanceCheckInterval) {
            // Despawn when too far from the player
            this.tempX = GameData.player.getX();
            tempY = GameData.player.getY();
            this.tempX = Math.abs(posX - this.tempX);
            tempY = Math.abs(posY - tempY);
            this.tempX *= this.tempX;
            tempY *= tempY;
            // Forcing health to -1 makes the death branch below run on this same update, with the
            // same particles and flag as a kill.
            if (this.tempX + tempY > GameData.maxDistanceSquared) {
                health = -1;
            }
            distanceTimer = 0;
        }
        updateCollision();
        // Spawns particles half a sprite height above posY and at posY, frees the slot given to
        // assign, and sets flagId in GameData's flag bits. The return skips turning and firing.
        if (health < 0) {
            GameData.level.spawnParticleNear(32, posX, posY - sprites[0].halfHeight, 0, 0);
            GameData.level.spawnParticleNear(32, posX, posY, 0, 0);
            active = false;
            GameData.input.explosionInUse[slot] = false;
            GameData.setFlag((byte) flagId);
            return;
        }
        // Under control, the keys drive turning and firing directly; otherwise all five inputs are
        // cleared and recomputed from the player's position.
        if (controlled) {
            rotateLeft = GameData.keyLeft;
            rotateRight = GameData.keyRight;
            moveUp = GameData.keyUp;
            moveDown = GameData.keyDown;
            firing = GameData.keyFire;
        } else {
            rotateLeft = false;
            rotateRight = false;
            moveUp = false;
            moveDown = false;
            firing = false;
            this.tempX = baseX - GameData.player.getX();
            tempY = baseY - GameData.player.getY();
            // A targetAngle of -1 means no turn is pending, so a new aim starts here, and it fires
            // once aimCounter has passed 3.
            if (targetAngle < 0) {
                if (aimCounter > 3) {
                    firing = true;
                    aimCounter = 0;
                }
                cooldown = 0;
                // A tempX of zero or less means the player is at or beyond baseX, which selects
                // base angle 270; otherwise the base angle is 0.
                if (this.tempX <= 0) {
                    targetAngle = 270;
                } else {
                    targetAngle = 0;
                }
                // The x/y ratio picks one of four aim offsets. A player level with baseY uses a
                // divisor of 1.
                offsetIndex = Math.abs(this.tempX / (tempY == 0 ? 1 : tempY));
                // A change in the x offset since the last aim moves the index one step up or down.
                if (this.tempX > lastDx) {
                    offsetIndex++;
                }
                if (this.tempX < lastDx) {
                    offsetIndex--;
                }
                lastDx = this.tempX;
                // On the 270 side the index is mirrored, then clamped to 0..3 and mapped to 20,
                // 40, 60 or 80. For example, tempX -120 and tempY 60, unchanged since the last
                // aim, give 120 / 60 = 2, which mirrors to 0 for a target of 270 + 20 = 290.
                if (targetAngle == 270) {
                    offsetIndex = 2 - offsetIndex;
                }
                if (offsetIndex > 3) {
                    offsetIndex = 3;
                }
                if (offsetIndex < 0) {
                    offsetIndex = 0;
                }
                targetAngle += angleOffsets[offsetIndex];
            }
            aimCounter++;
            // A target above 270 with the angle below 90 turns left through 0, and the reverse
            // case turns right. Otherwise the enemy turns toward the target, and once within 8
            // degrees targetAngle returns to -1, so the next update aims again.
            if (targetAngle > 0) {
                if (targetAngle > 270 && angle < 90) {
                    rotateLeft = true;
                } else if (targetAngle < 90 && angle > 270) {
                    rotateRight = true;
                } else {
                    if (targetAngle < angle) {
                        rotateLeft = true;
                    }
                    if (targetAngle > angle) {
                        rotateRight = true;
                    }
                    if (Math.abs(targetAngle - angle) < 8) {
                        targetAngle = -1;
                    }
                }
            }
        }
        // A step that lands inside 90..270 snaps to 269, so 272 - 4 becomes 269; a negative result
        // adds 359, so 2 - 4 = -2 becomes 357.
        if (rotateLeft) {
            angle -= 4;
            if (angle <= 270 && angle >= 90) {
                angle = 269;
            }
            if (angle < 0) {
                angle += 359;
            }
        }
        // A step that lands inside 90..270 snaps to 89, so 88 + 4 becomes 89; a result past 359
        // subtracts 359, so 358 + 4 = 362 becomes 3.
        if (rotateRight) {
            angle += 4;
            if (angle >= 90 && angle <= 270) {
                angle = 89;
            }
            if (angle > 359) {
                angle -= 359;
            }
        }
        // With vectorX at 0, the rotation reduces to rotatedX = -vectorY * cos and rotatedY =
        // vectorY * sin; the length is 50 on a firing update and 60 otherwise.
        vectorX = 0;
        if (firing) {
            vectorY = 50;
        } else {
            vectorY = 60;
        }
        turretAngle = angle;
        int i = vectorX;
        Renderer3D renderer3D = GameData.trig;
        // (angle * 186413) >> 16 scales degrees by about 2.84 into a table index: 90 gives 255,
        // 270 gives 767 and 359 gives 1021.
        int i2 = i * Renderer3D.sinTable[(turretAngle * 186413) >> 16];
        int i3 = vectorY;
        Renderer3D renderer3D2 = GameData.trig;
        rotatedX = i2 - (i3 * Renderer3D.cosTable[(turretAngle * 186413) >> 16]);
        int i4 = vectorX;
        Renderer3D renderer3D3 = GameData.trig;
        int i5 = i4 * Renderer3D.cosTable[(turretAngle * 186413) >> 16];
        int i6 = vectorY;
        Renderer3D renderer3D4 = GameData.trig;
        rotatedY = i5 + (i6 * Renderer3D.sinTable[(turretAngle * 186413) >> 16]);
        if (firing) {
            // The 15-bit shift places the particle twice as far along the vector as paint's 16-bit
            // shift places sprites[1], 12 units above the base, and the 18-bit shift gives its
            // velocity in the same direction.
            GameData.level.spawnParticleNear(2, baseX + (rotatedX >> 15), baseY - 12 + (rotatedY >> 15), rotatedX >> 18, rotatedY >> 18);
        }
    }

    /**
     * x and y are unused; positions come from the base point minus the camera. sprites[1] is drawn
     * first, so the body covers it, and sprites[0] is restored afterwards to the state saved in
     * spriteStates[0].
     */
    public final void paint(Graphics g, int x, int y) {
        tempX = posX - GameData.cameraX;
        tempY = posY - GameData.cameraY;
        screenX = baseX - GameData.cameraX;
        screenY = baseY - GameData.cameraY;
        sprites[1].setRotationFrame2(turretAngle);
        sprites[1].setRefPixelPosition2(screenX + (rotatedX >> 16), screenY - 12 + (rotatedY >> 16));
        sprites[1].paint2(g);
        sprites[0].restoreState(spriteStates[0]);
        sprites[0].setFrameIndex(GameData.animationFrame);
        sprites[0].setState(spriteState);
        sprites[0].setRefPixelPosition2(screenX, screenY);
        sprites[0].paint2(g);
        sprites[0].restoreState(spriteStates[0]);
    }

    public final boolean isActive() {
        return active;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getVariant() {
        return variant;
    }

    public final int getSpriteState() {
        return spriteState;
    }

    public final void enableControl() {
        controlled = true;
    }

    public final void disableControl() {
        controlled = false;
    }

    public final boolean setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        autoTarget = false;
        return true;
    }

    /**
     * Values 0 and 1 go to facing and any other value to order; either way autonomous turns off.
     */
    public final boolean setOrder(int order) {
        autonomous = false;
        if (order != 0 && order != 1) {
            this.order = order;
        } else {
            facing = order;
        }
        return true;
    }

    public final int getGroupId() {
        return groupId;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Keeps only slot, the explosionInUse index cleared on death, so assign has to be called
     * before the enemy can die.
     */
    public final void assign(int type, int slot, int data) {
        this.slot = slot;
    }
}
