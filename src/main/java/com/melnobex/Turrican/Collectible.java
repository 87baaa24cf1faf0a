/*
 * Runs one pickup entity whose per-frame logic lives in reset, in a mode chosen by health. With
 * health 1 it follows key input or patrols between points 100 units either side of its spawn, and
 * spritePool hits wear down collectRange; once that goes negative it spawns sprite entry 32, sets
 * a GameState flag and switches to falling, where each hit cycles value. value picks both the
 * drawn frame and, when the player touches it at 0 to 4, the effect applied before its
 * entityManager.collectibleActive slot is cleared. init acquires one sprite state per sprite for
 * update to release, and the item despawns when far from the player.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class Collectible extends GameEntity {

    AnimatedSprite[] collectSprites;
    int posX = 0;
    int posY = 0;
    int velX = 0;
    int velY = 0;
    int type = 0;
    int value = 0;
    int animTimer;
    int lifetime;
    /**
     * Not a distance: reset treats a negative value as destruction, and each hit in health-1 mode
     * takes 32 off, so starting from 32 the second hit ends that mode.
     */
    int collectRange = 32;
    /**
     * reset runs its despawn distance test once idleCounter exceeds this, so once every
     * spriteIndex + 1 calls.
     */
    int spriteIndex = GameState.PLAYER_MAX_HEALTH;
    /**
     * 1 selects the patrolling mode in reset and updateMotion; any other value selects falling
     * mode.
     */
    int health = 0;
    int state = 0;
    int frameIndex = 0;
    boolean collected = false;
    /**
     * Handles from acquireState, one per sprite, matched by index to collectSprites.
     */
    int[] spawnData;
    int bounceCount;
    int attractTimer = 100;
    int sparkTimer = 0;

    int trailLen;
    int[] trailData = {
        19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 0, 0, 0
    };
    int unusedValue = 0;
    boolean initialized = false;

    /**
     * -1 on either target axis means no target on that axis.
     */
    int targetX = -1;
    int targetY = -1;
    boolean firstTick = true;
    int extraA = 0;
    int extraB = 0;
    boolean enabled = true;
    int leftBoundX = -1;
    int leftBoundY = -1;
    int rightBoundX = -1;
    int rightBoundY = -1;
    /**
     * 1 means the right bound is the next patrol target, 2 the left.
     */
    int patrolDir = 1;
    int counterA = 0;
    int counterB = 0;
    int idleCounter = 0;
    boolean unusedFlagA = false;
    boolean unusedFlagB = false;
    boolean useInput = false;
    boolean moveUp = false;
    boolean moveDown = false;
    boolean moveLeft = false;
    boolean moveRight = false;
    boolean fire = false;
    int index = 0;
    int tileValue = 0;
    int hitCount = 0;
    int screenX = 0;
    int screenY = 0;
    public boolean active = true;

    public Collectible(int startHealth) {
        health = startHealth;
    }

    public void update() {
        // Releases the handles init acquired, so each call must pair with one init.
        for (int i = 0; i < collectSprites.length; i++) {
            collectSprites[i].releaseState(spawnData[i]);
        }
    }

    public void init(AnimatedSprite[] sprites, int x, int y, int itemType,
                     int sparkDelay, int spare, int bounces) {
        collectSprites = sprites;
        sparkTimer = sparkDelay;

        spawnData = new int[collectSprites.length];
        for (int i = 0; i < collectSprites.length; i++) {
            spawnData[i] = collectSprites[i].acquireState();
        }
        bounceCount = bounces;
        // Patrol points lie 100 units either side of the spawn, at the same y.
        leftBoundX = x - 100;
        leftBoundY = y;
        rightBoundX = x + 100;
        rightBoundY = y;
        posX = x;
        posY = y;
        velX = x;
        velY = y;
        // onInit runs before type, trailLen, collectRange and the flags are set, so an override
        // sees their old values.
        onInit();
        type = itemType;
        // trailLen is the transform applied to sprite 0 in updateMotion and draw.
        trailLen = AnimatedSprite.TRANSFORM_NONE;
        collectRange = 32;
        initialized = true;
        active = true;
    }

    public void reset() {
        idleCounter++;
        if (idleCounter > spriteIndex) {
            // Squared distance to the player; despawn when too far away
            screenX = GameState.player.getX();
            screenY = GameState.player.getY();
            screenX = Math.abs(posX - screenX);
            screenY = Math.abs(posY - screenY);
            screenX *= screenX;
            screenY *= screenY;
            if ((screenX + screenY) > GameState.SCORE_MAX) {
                // On despawn the slot is freed and the method returns before any motion, so the
                // negative collectRange branch below is not reached.
                collectRange = -1;
                GameState.entityManager.collectibleActive[index] = false;
                active = false;
                return;
            }
            idleCounter = 0;
        }
        // Runs first so the sprite sits at this frame's position before the collision test and so
        // hits can push collectRange below zero for the check further down.
        updateMotion();
        try {
            // Value 5, set in health-1 mode, lies outside this range, so the patrolling form
            // cannot be picked up.
            if (collidesWithPlayer() && (value <= 4)) {
                switch (value) {
                    case 0:
                        GameState.player.setAction(1);
                        break;
                    case 1:
                        GameState.player.setAction(0);
                        break;
                    case 2:
                        GameState.player.setAction(2);
                        break;
                    case 3:
                        // Value 3 raises the weapon level directly instead of through a player
                        // action.
                        GameState.weaponLevel++;
                        break;
                    case 4:
                        GameState.player.setAction(3);
                        break;
                }
                active = false;
                GameState.entityManager.collectibleActive[index] = false;
            }
        } catch (Exception e) {
        }
        // Reached after the second hit in health-1 mode (32 - 64 = -32); collectRange becomes 64
        // and falling mode no longer subtracts from it, so this runs once per transition, passing
        // bounceCount to setFlag as a byte.
        if (collectRange < 0) {
            if (health == 1) {
                value = 0;
            }
            GameState.spritePool.setupSpriteEntry(32, posX, posY, 0, 0);
            health = 2;
            collectRange = 64;
            GameState.setFlag((byte) bounceCount);
            return;
        }
        if (health == 1) {
            // Value 5 is the frame shown while patrolling.
            value = 5;
            if (useInput) {
                moveUp = GameState.keyUp;
                moveDown = GameState.keyDown;
                moveLeft = GameState.keyLeft;
                moveRight = GameState.keyRight;
                fire = GameState.keyFire;
            } else {
                moveDown = moveLeft = moveRight = moveUp = fire = false;
                // Without input the steering flags are rebuilt each frame from the targets, and
                // the X target is ignored on the very first tick.
                if (!firstTick && targetX >= 0) {
                    // Within 16 units counts as reached and clears that axis's target.
                    if (Math.abs(targetX - posX) < 16) {
                        targetX = -1;
                    } else {
                        // moveUp and moveDown steer along X, and moveLeft and moveRight along Y,
                        // as the steps below apply them.
                        if (targetX <= posX) {
                            moveUp = true;
                        } else {
                            if (targetX >= posX) {
                                moveDown = true;
                            }
                        }
                    }
                }
                if (targetY >= 0) {
                    if (Math.abs(targetY - posY) < 16) {
                        targetY = -1;
                    } else {
                        if (targetY < posY) {
                            moveLeft = true;
                        } else {
                            if (targetY > posY) {
                                moveRight = true;
                            }
                        }
                    }
                }
                // Adds a jitter of randomInt(2) - 1 on each axis on every frame without input.
                posX += GameState.randomInt(2) - 1;
                posY += GameState.randomInt(2) - 1;
                firstTick = false;
            }
            // Patrol between the two bounds once the current target is reached
            if (targetY < 0 && targetX < 0) {
                // A new bound is picked only once both axes are cleared, either by reaching it or
                // by a blocked X step clearing targetX while Y is already close.
                if (patrolDir == 1) {
                    targetX = rightBoundX;
                    targetY = rightBoundY;
                    patrolDir = 2;
                } else {
                    targetX = leftBoundX;
                    targetY = leftBoundY;
                    patrolDir = 1;
                }
            }
            if (moveUp) {
                posX -= 4;
                // Each 4-unit step is undone if the new spot is solid, and a blocked X step also
                // drops targetX so the patrol can turn around.
                if (isBlockedAt()) {
                    targetX = -1;
                    posX += 4;
                }
            }
            if (moveDown) {
                posX += 4;
                if (isBlockedAt()) {
                    targetX = -1;
                    posX -= 4;
                }
            }
            if (moveLeft) {
                posY -= 4;
                if (isBlockedAt()) {
                    posY += 4;
                }
            }
            if (moveRight) {
                posY += 4;
                if (isBlockedAt()) {
                    posY -= 4;
                }
            }
        } else {
            // While leftHeld the item stops falling and shows value 4.
            if (GameState.leftHeld) {
                value = 4;
            } else {
                // Falls one unit per frame, stepping back on the first solid tile.
                posY++;
                if (isBlockedAt()) {
                    posY--;
                }
            }
        }
    }

    public boolean isBlockedAt() {
        try {
            // Multiplying by 2731 and shifting right by 16 divides by about 24: posX 48 gives
            // 131088 >> 16 = 2; the row is taken at posY + halfHeight.
            tileValue = GameState.tileData[posX * 2731 >> 16][(posY + collectSprites[0].halfHeight) * 2731 >> 16];
            // Values from 1 up to just below hud.extra4 are solid; 0, negatives and larger values
            // are passable.
            if (tileValue > 0 && tileValue < GameState.hud.extra4) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // A position outside tileData makes the lookup throw, which counts as not blocked.
            return false;
        }
    }

    public void updateMotion() {
        // Unlike draw and collidesWithPlayer, this places sprite 0 without the halfHeight lift, so
        // hits are tested one half-height lower.
        screenX = posX - GameState.cameraX;
        screenY = posY - GameState.cameraY;
        collectSprites[0].saveAndRestoreState(spawnData[0]);
        collectSprites[0].setTransform(trailLen);
        collectSprites[0].setPosition(screenX, screenY);
        if (health == 1) {
            hitCount = GameState.spritePool.damageAt(collectSprites[0],
                    GameState.cameraX, GameState.cameraY, 0);
            // Each hit counted by damageAt costs 32.
            collectRange -= hitCount << 5;
        } else {
            if (GameState.spritePool.damageAt(collectSprites[0],
                    GameState.cameraX, GameState.cameraY, 0) > 0) {
                if (!GameState.leftHeld) {
                    // Cycles 0, 1, 2, 3 and back to 0 on each hit, so value 3 becomes 0; with
                    // leftHeld it jumps to 4.
                    value++;
                    if (value > 3) {
                        value = 0;
                    }
                } else {
                    value = 4;
                }
            }
        }
    }

    public void draw(Graphics g, int unusedX, int unusedY) {
        screenX = posX - GameState.cameraX;
        screenY = posY - GameState.cameraY;
        if ((screenX <= -collectSprites[0].frameWidth
                && screenX >= 176 + collectSprites[0].frameWidth)
                || (screenY <= -collectSprites[0].frameWidth
                && screenY >= 132 + collectSprites[0].frameWidth)) {
            return;
        }
        // Drawing and collision use the lifetime handle, not spawnData[0].
        collectSprites[0].saveAndRestoreState(lifetime);
        collectSprites[0].setPosition(screenX,
                screenY - collectSprites[0].halfHeight);
        collectSprites[0].setTransform(trailLen);
        collectSprites[0].setFrame(value);
        if (!collected) {
            collectSprites[0].drawSprite(g);
        } else {
            // While collected, drawing only on even animTimer values makes the sprite flicker.
            if ((animTimer & 1) == 0) {
                collectSprites[0].drawSprite(g);
            }
        }
        collectSprites[0].saveAndRestoreState(lifetime);
    }

    void onInit() {
    }

    public void onHit(int x, int y, int trail) {
        // Puts the item back in play at x, y with a random value; health takes x and index takes
        // y, and index is the collectibleActive slot cleared on pickup or despawn.
        posX = x;
        posY = y;
        trailLen = trail;
        active = true;
        collectRange = 32;
        value = GameState.randomInt(3);
        velX = posX;
        velY = posY;
        health = x;
        animTimer = 0;
        index = y;
    }

    public boolean isActive() {
        return active;
    }

    public boolean collidesWithPlayer() {
        // Sprite 0 is placed exactly as draw places it, so the collision matches what is on
        // screen.
        collectSprites[0].saveAndRestoreState(lifetime);
        screenX = posX - GameState.cameraX;
        screenY = posY - GameState.cameraY;
        collectSprites[0].setPosition(screenX,
                screenY - collectSprites[0].halfHeight);
        return collectSprites[0].collidesWithSprite(GameState.player.getSprite());
    }
}
