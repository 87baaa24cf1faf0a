/*
 * Drives one boss enemy whose behaviour is picked by animFrame, a kind number from 0 to 5: kind 0
 * does nothing, 1 chases four waypoints around the player, 2 stays put and loops two animations, 3
 * is a ten-segment trail steering through fixed waypoints, 4 circles a fixed point, and 5 flies,
 * fires and falls away when beaten. The constructor sets the kind, init places the boss and
 * acquires sprite states, reset runs one tick of logic, draw renders it, and update releases the
 * sprite states. Each tick, reset calls updateSprites, which positions the hit sprites and lowers
 * deathTimer by 32 per hit reported by the sprite pool. Kinds 1 to 4 end as soon as deathTimer
 * drops below zero, clearing bossActive for entityIndex, while kind 5 first falls below the view.
 */
package com.melnobex.Turrican;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class BossEnemy extends GameEntity
{
    /**
     * Sprite set for this boss; the indexes used depend on the kind, up to index 3 for kind 2, and
     * every entry gets a state handle in init.
     */
    AnimatedSprite[] bossSprites;
    int posX = 0;
    int posY = 0;
    int velX = 0;
    int velY = 0;
    int health = 0;
    int maxHealth = 0;
    int phase = 0;
    int attackTimer = 0;
    int shootTimer = 0;
    int type;
    /**
     * Works as the boss's hit points: updateSprites subtracts 32 per reported hit and the death
     * branches in reset fire once it is below zero, so 1500 lasts 47 hits (1500 - 47 * 32 = -4).
     */
    int deathTimer = 3500;
    int animFrame = 0;
    /**
     * X coordinates of the waypoints that advanceAttackPoint copies into targetX; only indexes 0
     * to 3 are read.
     */
    int[] spawnOffsets = new int[5];
    /**
     * Y coordinates paired by index with spawnOffsets, copied into targetY.
     */
    int[] bulletAngles = new int[5];
    /**
     * Ring buffer of ten kind-3 trail positions in 16.16 fixed point, X in column 0 and Y in
     * column 1.
     */
    int[][] movePoints = new int[10][2];
    /**
     * Index of the newest trail position, the head, in movePoints; starting at 9 means the first
     * step builds on slot 9 and writes slot 0.
     */
    int movePointCount = 9;
    /**
     * Slot the next trail position is written to, which is also the oldest entry and the point
     * where draw starts.
     */
    int moveIndex = 0;
    /**
     * Fixed kind-3 waypoints in 16.16 fixed point; reset cycles targetIndex through entries 0 to
     * 7.
     */
    int[][] targetPoints = new int[10][2];
    int targetIndex = 0;
    int moveVelX = 0;
    int moveVelY = 0;
    int drawIndex = 0;
    int targetX = 0;
    int targetY = 0;
    int initialCounter = 100;
    Random rng = new Random();
    /**
     * Kind-2 animation toggle: 0 while sprites 0 and 3 play, 1 while sprite 1 plays; draw also
     * uses it to choose the layer order.
     */
    int swapState = 0;
    int facing;
    int[] spawnTable =
        {
            0x13,
            0x11,
            0xF,
            0xE,
            0xD,
            0xC,
            0xB,
            0xA,
            0x9,
            0x8,
            0x7,
            0x6,
            0x5,
            0x0,
            0x0,
            0x0
        };
    int cycleCount = 0;
    boolean engaged = false;
    int startValue = 0;
    int flagId;
    /**
     * State handles from acquireState, one per entry of bossSprites, released again by update.
     */
    int[] spriteStates;
    /**
     * Offset from the kind-4 orbit centre, computed by focusCamera from orbitAngle.
     */
    int[] orbitOffset = new int[2];
    /**
     * Kind-4 orbit angle in degrees, stepped by 8 and kept in 0 to 359.
     */
    int orbitAngle = 90;
    int burstCount = 0;
    /**
     * Kind-5 sprite placed at the boss position for hit tests.
     */
    int secondarySpriteIndex = 0;
    /**
     * Kind-5 sprite placed 36 pixels to the side chosen by facing, for hit tests and drawing.
     */
    int primarySpriteIndex = 1;
    /**
     * Ticks between kind-5 volleys.
     */
    int fireInterval = 20;
    /**
     * Counts down to the next kind-5 volley; reset reloads it from fireInterval when it reaches
     * zero.
     */
    int fireCountdown = fireInterval;
    /**
     * Kind-5 resting height, taken from the spawn Y; hover heights are picked up to 200 pixels
     * above it.
     */
    int baseY;
    int highY;
    /**
     * True while kind 5 holds a randomly picked height in playerY instead of following the
     * player's Y.
     */
    boolean hovering;
    /**
     * Set once kind 5's deathTimer is below zero; movement then switches from steering to falling.
     */
    boolean leaving = false;
    /**
     * Set when the falling kind-5 boss passes below the view; the next tick then ends or restarts
     * it.
     */
    boolean exiting = false;
    /**
     * Downward speed while falling, grown by one per tick up to 6.
     */
    int exitAccel = 1;
    int explosionInterval = 3;
    /**
     * Puffs appear every explosionInterval + 1 ticks, because the countdown is tested before it is
     * decremented.
     */
    int explosionCountdown = 1;
    /**
     * When true, kind 5 copies the GameState keys into the input flags and skips its own firing
     * and movement that tick.
     */
    boolean controlledByPlayer = false;
    boolean inputUp = false;
    boolean inputDown = false;
    boolean inputLeft = false;
    boolean inputRight = false;
    boolean inputFire = false;
    /**
     * Position kind 5 returns to when it restarts after falling away.
     */
    int savedX = 0;
    int savedY = 0;
    int rotX = 0;
    int rotY = 0;
    /**
     * Slot in GameState.entityManager.bossActive that is cleared when this boss ends; set by
     * onHit.
     */
    int entityIndex;
    /**
     * Player position cached for the tick; kind 5 reuses playerY as the height it steers toward.
     */
    int playerX;
    int playerY;
    int tileValue;
    /**
     * Latest count returned by spritePool.damageAt, turned into deathTimer loss.
     */
    int drawnCount;
    int screenX;
    int screenY;
    /**
     * Scale on one term of the kind-4 orbit; at 0 only the orbitRadius term remains.
     */
    int orbitScale;
    int orbitRadius;
    /**
     * Cleared when the boss ends; read through isActive.
     */
    public boolean active = true;

    /**
     * Returns every field to its starting value and sets animFrame, the kind, from frame last so
     * it overrides the 0 set above. fireCountdown is copied before fireInterval is reassigned,
     * which still gives 20 because the field initialiser already set fireInterval to 20.
     */
    public BossEnemy(int frame)
    {
        orbitRadius = 130;
        orbitScale = 0;
        tileValue = 0;
        moveVelX = 0;
        moveVelY = 0;
        targetX = 0;
        rotX = 0;
        rotY = 0;
        savedX = 0;
        savedY = 0;
        inputFire = false;
        inputRight = false;
        inputLeft = false;
        inputDown = false;
        inputUp = false;
        controlledByPlayer = false;
        explosionCountdown = 1;
        explosionInterval = 3;
        exitAccel = 1;
        exiting = false;
        leaving = false;
        hovering = false;
        fireCountdown = fireInterval;
        fireInterval = 20;
        primarySpriteIndex = 1;
        secondarySpriteIndex = 0;
        burstCount = 0;
        orbitAngle = 90;
        orbitOffset = new int[2];
        startValue = 0;
        engaged = false;
        cycleCount = 0;
        spawnTable = new int[] {19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 0, 0, 0};
        swapState = 0;
        rng = new Random();
        initialCounter = 100;
        targetY = 0;
        targetX = 0;
        drawIndex = 0;
        moveVelY = 0;
        moveVelX = 0;
        targetIndex = 0;
        targetPoints = new int[10][2];
        moveIndex = 0;
        movePointCount = 9;
        movePoints = new int[10][2];
        bulletAngles = new int[5];
        spawnOffsets = new int[5];
        animFrame = 0;
        deathTimer = 3500;
        type = 0;
        shootTimer = 0;
        attackTimer = 0;
        phase = 0;
        maxHealth = 0;
        health = 0;
        velY = 0;
        velX = 0;
        posY = 0;
        posX = 0;
        active = true;
        animFrame = frame;
    }

    /**
     * Releases the sprite state handles acquired in init, one per sprite; init must have run
     * first, since this walks both bossSprites and spriteStates.
     */
    public void update()
    {
        for (int i = 0; i < bossSprites.length; i++)
        {
            bossSprites[i].releaseState(spriteStates[i]);
        }
    }

    /**
     * Places the boss at (x, y), lays out the first waypoints, acquires one sprite state per
     * sprite and applies the kind's starting deathTimer and heights. It must run after the
     * constructor has set animFrame, because the switch below reads it.
     */
    public void init(AnimatedSprite[] sprites, int x, int y, int startPhase, int startVal, int dir, int flag)
    {
        System.out.println("Constructing boss!");

        bossSprites = sprites;
        posX = x;
        posY = y;
        health = x;
        maxHealth = y;

        // Waypoint 0 lies 200 pixels right of the spawn, waypoint 2 200 pixels left, and waypoint
        // 1 is the spawn itself.
        spawnOffsets[0] = x + 200;
        bulletAngles[0] = y;

        spawnOffsets[1] = x;
        bulletAngles[1] = y;

        bulletAngles[2] = y;

        spawnOffsets[2] = x - 200;
        // attackTimer goes from 0 to 1 here, so the first target is waypoint 1, the spawn point.
        advanceAttackPoint();

        phase = startPhase;
        facing = AnimatedSprite.TRANSFORM_NONE;

        // Default hit budget; kinds 3 and 4 override it below.
        deathTimer = 1500;

        engaged = false;

        // Seeds the generator from type shifted left by 8, so equal type values give the same
        // sequence.
        rng = new Random(type << 8);

        facing = dir;

        startValue = startVal;

        spriteStates = new int[bossSprites.length];
        for (int i = 0; i < bossSprites.length; i++)
        {
            spriteStates[i] = bossSprites[i].acquireState();
        }

        flagId = flag;

        switch (animFrame)
        {
            case 0:
                break;

            case 1:
                deathTimer = 1500;
                break;

            case 2:
                deathTimer = 1500;
                break;

            case 3:
                deathTimer = 500;
                break;

            case 4:
                deathTimer = 3500;
                break;

            case 5:
                deathTimer = 1500;

                playerY = posY;
                baseY = posY;
                highY = posY - 200;
                break;

            default:
                break;
        }


        // All ten trail segments start stacked at the spawn, converted to 16.16 by shifting left
        // 16; for example x = 100 becomes 6553600.
        for (int p = 0; p < 10; p++)
        {
            movePoints[p][0] = x << 16;
            movePoints[p][1] = y << 16;
        }

        // Fixed waypoints in 16.16 fixed point
        targetPoints[0][0] = 83361792;
        // Shifting right by 16 gives pixels, e.g. targetPoints[0] is (83361792, 40894464) >> 16 =
        // (1272, 624).
        targetPoints[0][1] = 40894464;

        targetPoints[1][0] = 83361792;
        targetPoints[1][1] = 34603008;

        targetPoints[2][0] = 91291648;
        targetPoints[2][1] = 44040192;

        targetPoints[3][0] = 97517568;
        targetPoints[3][1] = 36175872;

        targetPoints[4][0] = 105381888;
        targetPoints[4][1] = 44040192;

        targetPoints[5][0] = 110100480;
        targetPoints[5][1] = 42467328;

        targetPoints[6][0] = 114819072;
        targetPoints[6][1] = 37748736;

        targetPoints[7][0] = 89653248;
        targetPoints[7][1] = 37748736;

        targetPoints[8][0] = 110100480;
        targetPoints[8][1] = 42467328;
    }

    /**
     * Runs one tick of the boss's logic for its kind. Every active kind calls updateSprites to
     * take damage before its deathTimer check, and kinds 1 to 4 return from that check before any
     * movement, so a boss that ends this tick does not move.
     */
    public void reset()
    {
        switch (animFrame)
        {
            case 0:
                break;

            case 1:
                playerX = GameState.player.getX();
                playerY = GameState.player.getY();

                updateSprites();

                if (touchingPlayer())
                {
                    deathTimer += GameState.player.getParam(1);
                }

                // Five explosion sprites, one at the centre and two each 16 pixels up-right and
                // down-left, then the flag numbered flagId is set and the entity slot freed.
                if (deathTimer < 0)
                {
                    GameState.spritePool.setupSpriteEntry(32, posX, posY, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX + 16, posY - 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX + 16, posY - 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX - 16, posY + 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX - 16, posY + 16, 0, 0);
                    GameState.setFlag((byte) flagId);
                    active = false;
                    GameState.entityManager.bossActive[entityIndex] = false;
                    return;
                }

                // The boss waits until the player is within 200 pixels on both axes; on that tick
                // it lays out waypoints around the player and from then on keeps chasing.
                if (!engaged)
                {
                    if (Math.abs(playerX - posX) < 200 && Math.abs(playerY - posY) < 200)
                    {
                        engaged = true;

                        spawnOffsets[0] = playerX - 200;
                        bulletAngles[0] = playerY - 128;

                        spawnOffsets[3] = playerX - 200;
                        bulletAngles[3] = playerY - 128;

                        spawnOffsets[1] = playerX;
                        bulletAngles[1] = playerY + 32;

                        spawnOffsets[2] = playerX + 200;
                        bulletAngles[2] = playerY - 128;
                    }
                    else
                    {
                        return;
                    }
                }

                // Each engaged tick the waypoints follow the player: for a player at (500, 300)
                // they become (344, 236), (500, 332), (656, 236) and (344, 236).
                spawnOffsets[3] = playerX - 156;
                bulletAngles[3] = playerY - 64;

                spawnOffsets[0] = playerX - 156;
                bulletAngles[0] = playerY - 64;

                spawnOffsets[1] = playerX;
                bulletAngles[1] = playerY + 32;

                spawnOffsets[2] = playerX + 156;
                bulletAngles[2] = playerY - 64;

                // targetX and targetY change only in advanceAttackPoint, so the boss heads for the
                // copy taken when it last advanced until it comes within 64 pixels of it on both
                // axes.
                if (Math.abs(targetX - posX) < 64 && Math.abs(targetY - posY) < 64)
                {
                    advanceAttackPoint();
                }

                // Velocity changes by 1 per tick toward the target and is clamped to 6; when
                // already aligned on an axis it keeps its current speed on that axis.
                if (targetX < posX)
                {
                    if (--velX < -6)
                    {
                        velX = -6;
                    }

                }
                else
                {
                    if (targetX > posX)
                    {
                        if (++velX > 6)
                        {
                            velX = 6;
                        }

                    }
                }

                if (targetY < posY)
                {
                    if (--velY < -6)
                    {
                        velY = -6;
                    }

                }
                else
                {
                    if (targetY > posY)
                    {
                        if (++velY > 6)
                        {
                            velY = 6;
                        }

                    }
                }

                // X and Y are moved and tested one at a time, so a wall on one axis undoes only
                // that step and the boss can still slide along the other; each blocked step also
                // shakes the camera and picks the next waypoint.
                posX += velX;
                if (isOnSolidTile())
                {
                    advanceAttackPoint();
                    posX -= velX;
                    GameState.camera.startShake(velX, velY);
                }

                posY += velY;
                if (isOnSolidTile())
                {
                    advanceAttackPoint();
                    posY -= velY;
                    GameState.camera.startShake(velX, velY);
                }

                break;

            // Kind 2 does not move; it sheds debris sprites and alternates two animation sets.
            case 2:
                engaged = true;
                updateSprites();
                if (deathTimer < 0)
                {
                    GameState.spritePool.setupSpriteEntry(32, posX, posY, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX + 16, posY - 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX + 16, posY - 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX - 16, posY + 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX - 16, posY + 16, 0, 0);
                    GameState.setFlag((byte) flagId);
                    active = false;
                    GameState.entityManager.bossActive[entityIndex] = false;
                    return;
                }

                // Occasional debris burst from 50 left and 40 above the centre, each sprite with
                // its own random negative X and positive Y speed.
                if (GameState.randomInt(8) > 6)
                {
                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                }

                // When sprite 0 finishes, sprite 1 restarts and another debris burst is thrown;
                // swapState stops this repeating until sprite 1 has finished too.
                if ((swapState == 0) & bossSprites[0].animComplete)
                {
                    swapState = 1;

                    bossSprites[1].resetAnimation();
                    bossSprites[1].animComplete = false;


                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                    GameState.spritePool.setupSpriteEntry(2, posX - 50, posY - 40, -3 - GameState.randomInt(6), 3 + GameState.randomInt(6));
                }

                GameState.player.getValue(-1);

                // When sprite 1 finishes, sprites 0 and 3 restart together and the cycle begins
                // again.
                if ((swapState == 1) & bossSprites[1].animComplete)
                {
                    swapState = 0;

                    bossSprites[0].resetAnimation();
                    bossSprites[3].resetAnimation();

                    bossSprites[0].animComplete = false;
                    bossSprites[3].animComplete = false;
                }

                break;

            // Kind 3 is a trail of ten segments; all its movement is in 16.16 fixed point on the
            // ring buffer and posX and posY are left unchanged.
            case 3:
                engaged = true;
                updateSprites();
                if (touchingPlayer())
                {
                    deathTimer += GameState.player.getParam(2);
                }
                if (deathTimer < 0)
                {
                    GameState.spritePool.setupSpriteEntry(32, movePoints[movePointCount][0], movePoints[movePointCount][1], 0, 0);
                    GameState.setFlag((byte) flagId);
                    active = false;
                    GameState.entityManager.bossActive[entityIndex] = false;
                    return;
                }

                // Acceleration toward the waypoint is 32767 per tick, just under half a pixel,
                // capped at 393216, six pixels; there is no aligned case, so equal coordinates
                // count as past the target and steer back.
                if (movePoints[movePointCount][0] < targetPoints[targetIndex][0])
                {
                    moveVelX += 32767;
                    if (moveVelX > 393216)
                    {
                        moveVelX = 393216;
                    }

                }
                else
                {
                    moveVelX -= 32767;
                    if (moveVelX < -393216)
                    {
                        moveVelX = -393216;
                    }

                }

                if (movePoints[movePointCount][1] < targetPoints[targetIndex][1])
                {
                    moveVelY += 32767;
                    if (moveVelY > 393216)
                    {
                        moveVelY = 393216;
                    }

                }
                else
                {
                    moveVelY -= 32767;
                    if (moveVelY < -393216)
                    {
                        moveVelY = -393216;
                    }

                }

                // Append the new head position to the ring buffer of trail segments
                movePoints[moveIndex][0] = movePoints[movePointCount][0] + moveVelX;
                movePoints[moveIndex][1] = movePoints[movePointCount][1] + moveVelY;

                // movePointCount takes the slot just written, making it the head, and moveIndex
                // moves on to the oldest slot, wrapping from 9 to 0; e.g. writing slot 9 makes 9
                // the head and the next write goes to 0.
                movePointCount = moveIndex++;
                if (moveIndex > 9)
                {
                    moveIndex = 0;
                }

                // Within 3 * 1024 * 1024, which is 48 pixels in 16.16, on both axes the next of
                // waypoints 0 to 7 is chosen.
                if (Math.abs(targetPoints[targetIndex][0] - movePoints[movePointCount][0]) < 3 * 1024 * 1024 && Math.abs(targetPoints[targetIndex][1] - movePoints[movePointCount][1]) < 3 * 1024 * 1024)
                {
                    targetIndex++;
                    if (targetIndex > 7)
                    {
                        targetIndex = 0;
                    }

                }

                break;

            // Kind 4 circles a fixed centre at (1076, 312) at up to 2 pixels per tick; ending it
            // sets GameScreen.gameState to 5 rather than a flag.
            case 4:
                playerX = GameState.player.getX();
                playerY = GameState.player.getY();

                updateSprites();

                if (touchingPlayer())
                {
                    deathTimer += GameState.player.getParam(1);
                }

                if (deathTimer < 0)
                {
                    GameState.spritePool.setupSpriteEntry(32, posX, posY, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX + 16, posY - 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX + 16, posY - 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX - 16, posY + 16, 0, 0);
                    GameState.spritePool.setupSpriteEntry(32, posX - 16, posY + 16, 0, 0);
                    GameScreen.gameState = 5;
                    active = false;
                    GameState.entityManager.bossActive[entityIndex] = false;
                    return;
                }

                // Engages at 200 pixels like kind 1; focusCamera then computes the first orbit
                // offset.
                if (!engaged)
                {
                    if (Math.abs(playerX - posX) < 200 && Math.abs(playerY - posY) < 200)
                    {
                        engaged = true;
                        focusCamera(orbitAngle);
                    }
                    else
                    {
                        return;
                    }
                }

                targetX = 1076 + orbitOffset[0];
                targetY = 312 + orbitOffset[1];

                // Once within 16 pixels of the orbit point, the angle moves on by 8 degrees and
                // the offset is recomputed, so a full circle passes through 45 points.
                if (Math.abs(targetX - posX) < 16 && Math.abs(targetY - posY) < 16)
                {
                    orbitAngle += 8;
                    if (orbitAngle >= 360)
                    {
                        orbitAngle -= 360;
                    }
                    focusCamera(orbitAngle);
                }

                if (targetX < posX)
                {
                    if (--velX < -2)
                    {
                        velX = -2;
                    }

                }
                else
                {
                    if (targetX > posX)
                    {
                        if (++velX > 2)
                        {
                            velX = 2;
                        }

                    }
                }

                if (targetY < posY)
                {
                    if (--velY < -2)
                    {
                        velY = -2;
                    }

                }
                else
                {
                    if (targetY > posY)
                    {
                        if (++velY > 2)
                        {
                            velY = 2;
                        }

                    }
                }

                posX += velX;
                if (isOnSolidTile())
                {
                    advanceAttackPoint();
                    posX -= velX;
                    GameState.camera.startShake(velX, velY);
                }

                posY += velY;
                if (isOnSolidTile())
                {
                    advanceAttackPoint();
                    posY -= velY;
                    GameState.camera.startShake(velX, velY);
                }

                // On some ticks, depending on randomInt(4), a type-4 sprite is spawned moving with
                // the negated orbit offset shifted right by 5; an offset of (-130, 0) gives -130
                // >> 5 = -5, so a velocity of (5, 0).
                if (GameState.randomInt(4) > 1)
                {
                    GameState.spritePool.setupSpriteEntry(4, posX, posY, -(orbitOffset[0] >> 5), -(orbitOffset[1] >> 5));
                }

                break;

            // Kind 5 is a side-facing craft that moves only vertically while active, fires
            // volleys, and when beaten drops out of view before ending or restarting.
            case 5:
                {
                    updateSprites();
                    if (touchingPlayer())
                    {
                        GameState.player.getParam(1);
                    }

                    // Once below zero the boss switches to falling; it ends only on a later tick
                    // after exiting was set, when phase below 256 removes it and otherwise it
                    // restarts at savedX, savedY with deathTimer 256, eight hits.
                    if (deathTimer < 0)
                    {
                        leaving = true;
                        if (exiting)
                        {
                            if (phase < 256)
                            {
                                active = false;
                                GameState.entityManager.bossActive[entityIndex] = false;
                            }
                            else
                            {
                                posX = savedX;
                                posY = savedY;
                                deathTimer = 256;
                                leaving = false;
                                exiting = false;
                                exitAccel = 1;
                            }
                            GameState.setFlag((byte) flagId);
                            return;
                        }
                    }

                    if (controlledByPlayer)
                    {
                        inputUp = GameState.keyUp;
                        inputDown = GameState.keyDown;
                        inputLeft = GameState.keyLeft;
                        inputRight = GameState.keyRight;
                        inputFire = GameState.keyFire;
                        break;
                    }
                    else
                    {
                        inputUp = false;
                        inputDown = false;
                        inputLeft = false;
                        inputRight = false;
                        inputFire = false;

                        // A new steering target is picked only when not already hovering: if the
                        // player is more than 24 pixels behind the craft, a random height up to
                        // 200 above baseY is held; otherwise the player's current Y is followed.
                        if (!hovering)
                        {
                            if (((facing == 0) && (GameState.player.getX() < (posX - 24)))
                                | ((facing == 1) && (GameState.player.getX() > (posX + 24))))
                            {
                                playerY = baseY - GameState.randomInt(200);
                                hovering = true;
                            }
                            else
                            {
                                playerY = GameState.player.getY();
                                hovering = false;
                            }
                        }

                        // Here inputLeft and inputRight move posY toward the target height below;
                        // reaching it exactly clears hovering so a new target is chosen next tick.
                        if (playerY < posY)
                        {
                            inputLeft = true;
                            inputRight = false;
                        }
                        else if (playerY > posY)
                        {
                            inputLeft = false;
                            inputRight = true;
                        }
                        else
                        {
                            hovering = false;
                        }
                    }

                    // Every fireInterval ticks, 20 by default, three shots fan out from the front:
                    // straight ahead and 45 degrees to either side, mirrored by facing.
                    if (--fireCountdown == 0)
                    {
                        fireCountdown = fireInterval;
                        if (facing == 0)
                        {
                            spawnRadialShot(180, posX + 40, posY, -10, 0);
                            spawnRadialShot(135, posX + 44, posY - 16, -10, 0);
                            spawnRadialShot(225, posX + 44, posY + 16, -10, 0);
                        }
                        else
                        {
                            spawnRadialShot(0, posX - 40, posY, -10, 0);
                            spawnRadialShot(45, posX - 40, posY - 16, -10, 0);
                            spawnRadialShot(315, posX - 40, posY + 16, -10, 0);
                        }
                    }

                    // Steps one pixel per tick; the solid-tile check after the move undoes it.
                    if (!leaving)
                    {
                        if (inputLeft)
                        {
                            posY--;
                        }
                        else if (inputRight)
                        {
                            posY++;
                        }

                        // Undo the step when it ran into a solid tile
                        if (inputUp | inputDown | inputLeft | inputRight)
                        {
                            if (isOnSolidTile())
                            {
                                if (inputLeft)
                                {
                                    posY++;
                                }
                                if (inputRight)
                                {
                                    posY--;
                                }
                                if (inputUp)
                                {
                                    posX++;
                                }
                                if (inputDown)
                                {
                                    posX--;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Falls with speed 1, 2, 3 and so on up to 6 pixels per tick, since the
                        // clamp comes after the post-increment, while drifting one pixel sideways
                        // per tick.
                        posY += exitAccel++;
                        if (facing == 0)
                        {
                            posX++;
                        }
                        else
                        {
                            posX--;
                        }

                        if (exitAccel > 6)
                        {
                            exitAccel = 6;
                        }

                        // From a countdown of 1 the first puffs come on the second falling tick,
                        // then every fourth tick with explosionInterval 3.
                        if (explosionCountdown-- <= 0)
                        {
                            explosionCountdown = explosionInterval;
                            GameState.spritePool.setupSpriteEntry(32, posX - 10, posY - 15, 2, 2);
                            GameState.spritePool.setupSpriteEntry(32, posX + 10, posY + 15, 2, 2);
                            GameState.spritePool.setupSpriteEntry(32, posX - 10, posY + 15, 2, 2);
                            GameState.spritePool.setupSpriteEntry(32, posX + 10, posY - 15, 2, 2);
                        }

                        // Exiting is set once the boss is more than 176 pixels below cameraY, and
                        // the deathTimer branch above ends the boss on the next tick.
                        if (posY > (GameState.cameraY + 176))
                        {
                            exiting = true;

                        }
                    }

                    break;
                }
        }
    }

    /**
     * Looks up the tile under the middle of the sprite's lower edge, posY plus halfHeight of
     * sprite 0. Multiplying by 2731 and shifting right 16 divides by about 24, e.g. posX 240 gives
     * column 10. A tile counts as solid when above 0 and below hud.extra4, and any exception from
     * the lookup, such as an index outside tileData, counts as not solid.
     */
    public boolean isOnSolidTile()
    {
        try
        {
            tileValue = GameState.tileData[posX * 2731 >> 16][(posY + bossSprites[0].halfHeight) * 2731 >> 16];
            if ((tileValue > 0) & (tileValue < GameState.hud.extra4))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

    /**
     * Positions the kind's hit sprite in screen coordinates, asks the sprite pool how many hits
     * landed on it, and takes 32 from deathTimer per hit, e.g. 3 hits cost 96. Kind 0 returns
     * before the subtraction.
     */
    public void updateSprites()
    {
        drawnCount = 0;
        switch (animFrame)
        {
            case 0:
                return;

            case 1:
                screenX = posX - GameState.cameraX;
                screenY = posY - GameState.cameraY;
                // Loads this boss's state handle into sprite 0 before setting facing and position.
                bossSprites[0].saveAndRestoreState(spriteStates[0]);
                bossSprites[0].setTransform(facing);
                bossSprites[0].setPosition(screenX, screenY);
                drawnCount = GameState.spritePool.damageAt(bossSprites[0], GameState.cameraX, GameState.cameraY, 0);
                break;

            case 2:
                // Kind 2's hit sprite is sprite 1, 33 left and 38 up, where draw places it.
                screenX = posX - GameState.cameraX - 33;
                screenY = posY - GameState.cameraY - 38;
                bossSprites[1].setPosition(screenX, screenY);
                drawnCount = GameState.spritePool.damageAt(bossSprites[1], GameState.cameraX, GameState.cameraY, 0);
                break;

            case 3:
                // Kind 3 is hit only through its head segment, converted from 16.16 to pixels.
                screenX = (movePoints[movePointCount][0] >> 16) - GameState.cameraX;
                screenY = (movePoints[movePointCount][1] >> 16) - GameState.cameraY;
                bossSprites[1].setPosition(screenX, screenY);
                drawnCount = GameState.spritePool.damageAt(bossSprites[1], GameState.cameraX, GameState.cameraY, 0);
                break;

            case 4:
                screenX = posX - GameState.cameraX;
                screenY = posY - GameState.cameraY;
                bossSprites[0].saveAndRestoreState(spriteStates[0]);
                bossSprites[0].setTransform(facing);
                bossSprites[0].setPosition(screenX, screenY);
                drawnCount = GameState.spritePool.damageAt(bossSprites[0], GameState.cameraX, GameState.cameraY, 0);
                break;

            case 5:

                screenX = posX - GameState.cameraX;
                screenY = posY - GameState.cameraY;

                bossSprites[primarySpriteIndex].setTransform(facing);
                if (facing == 0)
                {
                    bossSprites[primarySpriteIndex].setPosition(screenX + 36, screenY);
                }
                else
                {
                    bossSprites[primarySpriteIndex].setPosition(screenX - 36, screenY);
                }

                // The primary sprite's hits are taken here, the secondary sprite's after the switch.
                drawnCount = GameState.spritePool.damageAt(bossSprites[primarySpriteIndex], GameState.cameraX, GameState.cameraY, 2);
                deathTimer -= drawnCount << 5;

                bossSprites[secondarySpriteIndex].setTransform(facing);
                bossSprites[secondarySpriteIndex].setPosition(screenX, screenY);
                drawnCount = GameState.spritePool.damageAt(bossSprites[secondarySpriteIndex], GameState.cameraX, GameState.cameraY, 2);
                break;
            default:
                break;
        }
        deathTimer -= drawnCount << 5;
    }

    /**
     * Renders each kind with its sprites placed relative to the camera; kind 2 layers four sprites
     * in an order set by swapState, kind 3 draws its whole trail, and kind 4 turns to face the
     * player.
     */
    public void draw(Graphics g, int clipX, int clipY)
    {
        screenX = posX - GameState.cameraX;
        screenY = posY - GameState.cameraY;

        switch (animFrame)
        {
            case 0:
                return;

            case 1:
                bossSprites[0].saveAndRestoreState(type);
                bossSprites[0].setPosition(screenX, screenY);
                bossSprites[0].setTransform(facing);
                bossSprites[0].drawSprite(g);
                bossSprites[0].saveAndRestoreState(type);
                break;

            case 2:
                // While swapState is 1, sprite 1 is drawn after sprites 3 and 0 so it sits on top
                // of them; otherwise it is drawn first, beneath them.
                if (swapState == 1)
                {
                    bossSprites[3].setPosition(screenX + 12, screenY - 8);
                    bossSprites[3].drawSprite(g);

                    bossSprites[0].setPosition(screenX - 52, screenY + 8);
                    bossSprites[0].drawSprite(g);

                    bossSprites[1].setPosition(screenX - 33, screenY - 38);
                    bossSprites[1].drawSprite(g);

                    bossSprites[2].setPosition(screenX - 20, screenY + 64);
                    bossSprites[2].drawSprite(g);

                }
                else
                {
                    bossSprites[1].setPosition(screenX - 33, screenY - 38);
                    bossSprites[1].drawSprite(g);

                    bossSprites[3].setPosition(screenX + 12, screenY - 8);
                    bossSprites[3].drawSprite(g);

                    bossSprites[0].setPosition(screenX - 52, screenY + 8);
                    bossSprites[0].drawSprite(g);

                    bossSprites[2].setPosition(screenX - 20, screenY + 64);
                    bossSprites[2].drawSprite(g);
                }
                break;

            case 3:
                // Walks the ring buffer from the oldest slot, moveIndex, round to the head,
                // drawing the head last so it is on top; with moveIndex 3 and head 2 the order is
                // 3 to 9, 0, 1, then 2.
                drawIndex = moveIndex;
                while (drawIndex != movePointCount)
                {
                    screenX = (movePoints[drawIndex][0] >> 16) - GameState.cameraX;
                    screenY = (movePoints[drawIndex][1] >> 16) - GameState.cameraY;
                    bossSprites[1].setPosition(screenX, screenY);
                    bossSprites[1].drawSprite(g);
                    if (++drawIndex > 9)
                    {
                        drawIndex = 0;
                    }
                }
                screenX = (movePoints[movePointCount][0] >> 16) - GameState.cameraX;
                screenY = (movePoints[movePointCount][1] >> 16) - GameState.cameraY;
                bossSprites[1].setPosition(screenX, screenY);
                bossSprites[1].drawSprite(g);
                break;

            case 4:
                bossSprites[0].saveAndRestoreState(type);
                bossSprites[0].setPosition(screenX, screenY);
                // Kind 4 uses transform 0 when the player is to the left and 1 otherwise.
                if (GameState.player.getX() < posX)
                {
                    bossSprites[0].setTransform(0);
                }
                else
                {
                    bossSprites[0].setTransform(1);
                }
                bossSprites[0].drawSprite(g);
                bossSprites[0].saveAndRestoreState(type);
                break;

            case 5:
                {
                    screenX = posX - GameState.cameraX;
                    screenY = posY - GameState.cameraY;

                    // Sprite 0 is drawn at the boss position and sprite 1 36 pixels to the side
                    // chosen by facing; the offset is set through primarySpriteIndex, which the
                    // constructor sets to 1.
                    bossSprites[0].setTransform(facing);
                    bossSprites[0].setPosition(screenX, screenY);
                    bossSprites[0].drawSprite(g);

                    bossSprites[1].setTransform(facing);

                    if (facing == 0)
                    {
                        bossSprites[primarySpriteIndex].setPosition(screenX + 36, screenY);
                    }
                    else
                    {
                        bossSprites[primarySpriteIndex].setPosition(screenX - 36, screenY);
                    }
                    bossSprites[1].drawSprite(g);
                    break;
                }
            default:
                break;
        }

    }

    /**
     * Computes the kind-4 orbit offset for an angle in degrees and spawns one type-4 sprite moving
     * opposite to it. 186413 * angle >> 16 turns degrees into a table index about 2.84 times
     * larger, e.g. 90 gives 255 and 180 gives 511. The shift by 15 applies to the whole sum, since
     * >> binds looser than + and -.
     */
    public void focusCamera(int angle)
    {
        int value = orbitScale * ParticleSystem.sin_64x[186413 * angle >> 16];
        orbitOffset[0] = value - orbitRadius * ParticleSystem.cos_64x[186413 * angle >> 16] >> 15;

        value = orbitScale * ParticleSystem.cos_64x[186413 * angle >> 16];
        orbitOffset[1] = value + orbitRadius * ParticleSystem.sin_64x[186413 * angle >> 16] >> 15;

        GameState.spritePool.setupSpriteEntry(4, posX, posY, -(orbitOffset[0] >> 5), -(orbitOffset[1] >> 5));

    }

    /**
     * Moves to the next of four waypoints, 0 to 3 in turn, and copies its coordinates into targetX
     * and targetY; it increments before reading, so from attackTimer 3 the next target is waypoint
     * 0.
     */
    void advanceAttackPoint()
    {
        attackTimer++;
        if (attackTimer > 3)
        {
            attackTimer = 0;
        }
        targetX = spawnOffsets[attackTimer];
        targetY = bulletAngles[attackTimer];
    }

    /**
     * Revives the boss at (x, y) facing facingDir with a deathTimer of 1500. It also copies x into
     * health and animFrame and y into maxHealth and entityIndex, so the kind and the bossActive
     * slot follow these arguments.
     */
    public void onHit(int x, int y, int facingDir)
    {
        posX = x;
        posY = y;
        facing = facingDir;

        active = true;
        deathTimer = 1500;

        health = x;
        maxHealth = y;
        animFrame = x;
        entityIndex = y;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Tests player contact for kinds 1 and 3 only, using sprite 0 for kind 1 and the head sprite 1
     * for kind 3, both positioned by updateSprites earlier in the tick; every other kind, and any
     * value outside 0 to 5, returns false.
     */
    public boolean touchingPlayer()
    {
        switch (animFrame)
        {
            case 0:
                return false;

            case 1:
                if (bossSprites[0].collidesWithSprite(GameState.player.getSprite()))
                {
                    return true;
                }
                return false;

            case 2:
                return false;

            case 3:
                if (bossSprites[1].collidesWithSprite(GameState.player.getSprite()))
                {
                    return true;
                }
                return false;

            case 4:
                return false;

            case 5:
                return false;
        }
        return false;
    }

    /**
     * Fires one type-2 sprite from (x, y) whose velocity weights speed and spread by the sine and
     * cosine of angle, using the same degree-to-index mapping as focusCamera and scaling down
     * through the final >> 15, a floor division by 32768. Kind 5 passes speed -10 and spread 0, so
     * rotX is -10 times the sine entry and rotY -10 times the cosine entry.
     */
    public void spawnRadialShot(int angle, int x, int y, int speed, int spread)
    {
        int value = speed * ParticleSystem.sin_64x[186413 * angle >> 16];
        rotX = value - spread * ParticleSystem.cos_64x
                [
                 186413 * angle >> 16
                ];

        value = speed * ParticleSystem.cos_64x[186413 * angle >> 16];
        rotY = value + spread * ParticleSystem.sin_64x[186413 * angle >> 16];

        GameState.spritePool.setupSpriteEntry(2, x, y, rotX >> 15, rotY >> 15);


    }
}
