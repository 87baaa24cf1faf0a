package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * A wave of four enemies that share one sprite and one movement pattern; each enemy keeps its own
 * position, energy and MIMP state in the parallel arrays below, all indexed 0..enemyCount-1.
 */
public class WaveEnemy extends Entity
{

    /** Index of the sprite used by the whole wave. */
    int spriteIndex = 0;

    /** Movement pattern of the wave. */
    int movePattern = 0;

    /** Determines the number of enemies. */
    final int enemyCount = 4;

    /** Unused. */
    final int frameRate = 5;

    /** Horizontal spacing between enemies when spawning. */
    final int spacing = 55;

    /** xPosition Array. */
    int[] xPos = new int[enemyCount];

    /** yPosition Array. */
    int[] yPos = new int[enemyCount];

    /** Sprite transform Array. */
    int[] frame = new int[enemyCount];

    /** Energy Array. */
    int[] energy = new int[enemyCount];

    /** Wave index Array. */
    int[] waveIndex = new int[enemyCount];

    /** Our Frame Array - used for the MIMP states. */
    int[][] frames;

    /** Our falling speed Array for when an enemy is killed. */
    int[] fallSpeed = new int[enemyCount];

    /** Our shot delay array. */
    int[] shotTimer = new int[enemyCount];

    /** Flags to determine which enemies are dying. */
    boolean[] dying = new boolean[enemyCount];

    /** Flags to determine which enemies are off screen or safe
        to not be rendered. */
    boolean[] gone = new boolean[enemyCount];

    /** Flags for enemies that left the screen; these do not count as kills. */
    boolean[] scored = new boolean[enemyCount];

    /** Unused offset table. */
    public static int[][] offsets = new int[][]
    {
        {0, 0}
    };

    /** Number of enemies killed by the player. */
    int killCount;

    /** Number of enemies that died or left the screen. */
    int deadCount;

    /** Loop index. */
    int index;

    /** Default energy value. */
    int maxHealth = 32;

    /** Unused flag. */
    boolean active = false;

    /** Unused flag. */
    boolean visible = false;

    /** Unused flag. */
    boolean hit = false;

    /** Unused. */
    int speed = 1;

    /** Our shot delay timer. */
    int shotDelay = 1;

    /** Unused. */
    int waveSpeed = 1;

    /** Vertical wave offsets applied while moving. */
    int[] waveTable = new int[]
    {
        0, 1, 1, 1, 2, 2, 3, 4, 3, 2, 1, 0,
        0, -1, -2, -3, -4, -3, -2, -2, -1, -1, -1, 0
    };

    /** Unused second offset table. */
    int[] bobTable = new int[]
    {
        0, 0, 0, 0, 1, 2, 3, 4, 3, 2, 1, 0,
        0, -1, -2, -3, -4, -3, -2, -2, -1, 0, 0, 0
    };

    /** Unused. */
    int phase = 0;

    /** Unused range value. */
    int range = GameData.tickRate >> 2;

    /** Unused flag. */
    boolean reserved1;

    /** Set by onHit(), cleared by onDestroy(). */
    boolean paused = false;

    /** Data flag. */
    boolean reserved2 = false;

    /** Data flag. */
    boolean reserved3 = false;

    /** Set when the player is above the enemy. */
    boolean reserved4 = false;

    /** Set when the player is below the enemy. */
    boolean reserved5 = false;

    /** Data flag. */
    boolean reserved6 = false;

    /** Whether the enemy is 'alive' or not! */
    boolean alive = true;

    /** Unused. */
    int hitCount = 0;

    /** Value returned by update(). */
    int lastHit = 0;

    /** Value returned by clear(). */
    int lastHitY = 0;

    /** Data value. */
    int reserved7 = 0;

    /** Starting transform for the enemies, also returned by getType(). */
    int startFrame = 0;

    /** The enemy ID. */
    int level = 0;

    /** The current screen position on the x-axis. */
    int screenX = 0;

    /** The current screen position on the y-axis. */
    int screenY = 0;

    /** Target position. x-axis. */
    int targetX = -1;

    /** Target position. y-axis. */
    int targetY = -1;

    /** Flag to indicate whether we have a target. */
    boolean targetless = true;

    /** Event flag #1. - see acquireEntityC() */
    int modeFlag = 0;

    /** Event flag #2. - see acquireEntityC() */
    int modeValue = 0;

    /** Cleared by acquireEntityC(). */
    boolean autoMode = true;

    /** Offset set by canHit(). x-axis. */
    int offsetX = 0;

    /** Offset set by canHit(). y-axis. */
    int offsetY = 0;

    /** Unused counter. */
    int counter = 0;

    /** Event group triggered when the wave respawns. */
    int group;

    /* MIMP variables. */

    /** AnimSprite array. */
    public AnimSprite[] sprites;

    /** Our MIMP table. */
    int[] frameIndices;

    /* Collision variable. */
    int collisions;

    /* Spare variable. */
    int spare1 = 0;

    /* Spare variable. */
    int spare2 = 0;


    /**
     * Default Constructor.
     */
    public WaveEnemy()
    {
    }


    /**
     * Forces enemy to release all MIMP states.
     */
    public void reset()
    {
        // The per-enemy states allocated into frames by execute() are released here.
        for(int i = 0; i < sprites.length; i++)
        {
            for(int k = 0; k < enemyCount; k++)
            {
                sprites[i].releaseMIMP2(frames[i][k]);
            }
        }
    }


    /**
     * Sets up the wave at the given position.
     * @param x Enemy first x-axis position.
     * @param y Enemy first y-axis position.
     * @param p1 Not used.
     * @param p2 Not used.
     * @param p3 Not used.
     */
    public void executeCommandNoTime(int x, int y, int p1, int p2, int p3)
    {
        // Pick a movement pattern between 0 and 4 inclusive.
        movePattern = GameData.random(5);

        // Choose which sprite it's going to be from the array.
        spriteIndex = GameData.random(sprites.length);

        // Both counters restart for every new wave; the respawn check in tick() compares deadCount
        // against enemyCount, so leftover counts would trigger an early respawn.
        killCount = 0;
        deadCount = 0;

        // Set up some entity defaults.
        for(index = 0; index < enemyCount; index++)
        {
            // Enemies are lined up to the right of the first one, for example x = 100 gives 100,
            // 155, 210 and 265.
            xPos[index] = x + (index * spacing);
            yPos[index] = y;

            // A random start phase in waveTable keeps the enemies of one wave from bobbing in
            // step.
            waveIndex[index] = GameData.random(waveTable.length);

            frame[index] = startFrame;
            // Energy is set to the literal 32 rather than maxHealth, so changing maxHealth has no
            // effect here.
            energy[index] = 32;

            fallSpeed[index] = 0;
            shotTimer[index] = 0;

            dying[index] = false;
            // Clearing gone and scored matters on respawn, when tick() calls this method again for
            // a wave whose enemies were all removed.
            gone[index] = false;
            scored[index] = false;
        }
    }


    /**
     * Executes the enemy and sets it up depending on the parameters defined.
     * @param sprites AnimSprite array of all images supported by the enemy.
     * @param x Enemy first x-axis position.
     * @param y Enemy first y-axis position.
     * @param p1 Not used.
     * @param p2 Id for the enemy.
     * @param p3 Starting transform, also returned by getType().
     * @param p4 Event group triggered when the wave respawns.
     */
    public void execute(AnimSprite[] sprites, int x, int y, int p1, int p2, int p3, int p4)
    {
        // To be able to render it we need a sprite to render!
        this.sprites = sprites;

        level = p2;
        group = p4;

        startFrame = p3;

        // The three trailing arguments are ignored by executeCommandNoTime(), so the wave is
        // positioned only by x and y.
        executeCommandNoTime(x, y, level, startFrame, group);

        // Called before frames exists would fail later in tick(); frames is sized here after
        // sprites is known, one MIMP state per sprite per enemy.
        frames = new int[sprites.length][enemyCount];
        frameIndices = new int[sprites.length];

        for(int i = 0; i < sprites.length; i++)
        {
            for(index = 0; index < enemyCount; index++)
            {
                // Every sprite gets a state for every enemy because spriteIndex can be re-rolled
                // on each respawn and any sprite may then be drawn.
                frames[i][index] = sprites[i].allocateState();
            }
        }

    }



    /**
    * Applies particle damage to one enemy of the wave.
    * @param index The entity number that we're working upon.
    */
    public void acquireEntityD(int index)
    {
        // Determine it's position on the screen.
        screenX = xPos[index] - GameData.cameraX;
        // Sprites are positioned in screen space, so the particle test below is given the camera
        // to convert particle world positions the same way.
        screenY = yPos[index] - GameData.cameraY;

        // Set the sprite focus.
        sprites[spriteIndex].setMIMPFocus2(frames[spriteIndex][index]);

        // frame holds a transform value, not an animation frame.
        sprites[spriteIndex].setTransform2(frame[index]);


        // Set it's position to that on the screen - so that
        // collision detection works properly.
        sprites[spriteIndex].setRefPosition(screenX, screenY);

        // Do the collision detection for the enemy.
        collisions = GameData.particleSystem.damageAt(sprites[spriteIndex], GameData.cameraX, GameData.cameraY, 2);

        // Process the results.
        energy[index] -= (collisions << 5);
    }


    /**
     * Updates collisions and movement of the enemies.
     */
    public void tick()
    {
        // Run this for each enemy
        for(index = 0; index < enemyCount; index++)
        {
            // Enemies far behind the left edge of the screen are removed
            // without counting as kills.
            if(xPos[index] + 64 < GameData.cameraX)
            {
                // Energy below zero routes the enemy into the death branch below; scored marks it
                // so it is counted as dead but not as a kill.
                energy[index] = -1;
                scored[index] = true;
                gone[index] = true;
            }


            // Apply particle damage.
            acquireEntityD(index);

            // Now, lets see if we've touched the player...
            if(acquireEntityA(index))
            {
                // The enemy's energy is changed by whatever getHitValue() returns, so a touch can
                // weaken or strengthen it depending on that value.
                int damn = GameData.player.getHitValue(1);
                energy[index] += damn;
            }


            // Now we do our energy check and see if it's time for
            // the enemy to die.
            if(energy[index] < 0)
            {
                // The counters are updated only once per enemy, on the first tick its energy is
                // negative.
                if(dying[index] == false)
                {
                    deadCount += 1;

                    if(scored[index] == false)
                    {
                        killCount += 1;
                    }

                    dying[index] = true;

                    // The effect spawns only when all four were killed by the player; an enemy
                    // that left the screen makes this unreachable for that wave.
                    if(killCount >= enemyCount)
                    {
                        // Spawn an effect for the last kill.
                        GameData.spawner.spawn
                        (
                            12,
                            xPos[index],
                            yPos[index],
                            677173,
                            1,
                            0
                        );
                    }
                }

                // Once the enemy is no longer rendered, the wave may respawn.
                if(gone[index] == true)
                {
                    // The wave is respawned 300 pixels ahead of the player once all four are dead
                    // and removed, reusing the same level, start frame and group.
                    if(deadCount >= enemyCount)
                    {
                        // Reset it ahead of the player.
                        executeCommandNoTime
                        (
                            GameData.player.getX() + 300,
                            GameData.player.getY(),
                            level,
                            startFrame,
                            group
                        );

                        // The event group is cast to a byte, so values outside -128..127 wrap.
                        GameData.triggerEvent((byte) group);
                    }

                    // Don't even do the 'live' stuff if it's dead!
                    continue;
                }
            }

            // These direction flags are cleared for each enemy before the pattern sets them again.
            reserved2 = false;
            reserved3 = false;
            reserved4 = false;
            reserved5 = false;
            reserved6 = false;

            switch(movePattern)
            {
                // All patterns move left and follow the player's height.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // Movement up or down
                    if(GameData.player.getY() > yPos[index])
                    {
                        reserved5 = true;
                    }
                    else if(GameData.player.getY() < yPos[index])
                    {
                        reserved4 = true;
                    }

                    // Every case overrides the transform with 1, so startFrame only applies until
                    // the first tick.
                    frame[index] = 1;

                    xPos[index] -= 1;

                    // Dying enemies don't follow the player.
                    if(dying[index] == false)
                    {
                        if(reserved4)
                        {
                            yPos[index]--;
                        }
                        else if(reserved5)
                        {
                            yPos[index]++;
                        }

                        // waveTable sums to zero over a full cycle, so the bobbing adds no net
                        // drift.
                        yPos[index] += waveTable[waveIndex[index]];

                        waveIndex[index]++;

                        // The index wraps to zero after the last of the 24 entries.
                        if(waveIndex[index] == waveTable.length)
                        {
                            waveIndex[index] = 0;
                        }
                    }

                    break;
            }

            // A dying enemy falls down.
            if(dying[index])
            {
                // At a certain speed, it stops falling further.
                yPos[index] += fallSpeed[index]++;

                // Fall speed grows by one each tick and is capped at 6, so a dying enemy falls 0,
                // 1, 2 ... 6, 6 pixels per tick.
                if(fallSpeed[index] > 6)
                {
                    fallSpeed[index] = 6;
                }

                // Periodically spawn particle 32 while falling.
                if(shotTimer[index]-- <= 0)
                {
                    // With shotDelay at 1 a particle is spawned every other tick while falling.
                    shotTimer[index] = shotDelay;

                    GameData.particleSystem.spawnBehavior(32, xPos[index], yPos[index], 2, 2);
                }

                // Check to see whether the enemy should be prevented
                // from rendering anymore.
                if(yPos[index] > GameData.cameraY + 176)
                {
                    // 176 is the distance below the camera's y past which a falling enemy is no
                    // longer drawn.
                    gone[index] = true;
                }
            }
        }
    }


    /**
     * Renders all enemies that are not gone.
     * @param g Graphics context.
     * @param x Unused.
     * @param y Unused.
     */
    public void render(Graphics g, int x, int y)
    {
        for(index = 0; index < enemyCount; index++)
        {
            // No need to render enemies that are gone.
            if(gone[index] == true)
            {
                // Skip it please.
                continue;
            }

            screenX = xPos[index] - GameData.cameraX;
            screenY = yPos[index] - GameData.cameraY;

            sprites[spriteIndex].setMIMPFocus2(frames[spriteIndex][index]);
            sprites[spriteIndex].setTransform2(frame[index]);

            sprites[spriteIndex].setRefPosition(screenX, screenY);
            // All enemies share one AnimSprite, so focus, transform and position must be set for
            // each enemy just before painting.
            sprites[spriteIndex].paint2(g);
        }
    }



    /**
     * Test for whether the entity is active.
     * @return flag to indicate whether or not the entity is active.
     */
    public boolean isActive()
    {
        // alive is never cleared by this class, so the wave always reports itself active.
        return alive;
    }

    /**
     * @return the lastHit value.
     */
    public int update()
    {
        return lastHit;
    }


    /**
     * @return the lastHitY value.
     */
    public int clear()
    {
        return lastHitY;
    }


    /**
     * Query the ID of the enemy.
     * @return the enemy's ID token.
     */
    public int getId()
    {
        return level;
    }


    /**
     * Query the Type of the enemy.
     * @return the enemy's type.
     */
    public int getType()
    {
        return startFrame;
    }


    /**
     * Tells the enemy that it has been hit by the player.
     */
    public void onHit()
    {
        paused = true;
    }


    /**
     * Tells the enemy that it has been destroyed by the player.
     */
    public void onDestroy()
    {
        paused = false;
    }


    /**
     * Stores a target position.
     * @param p1 The target x-axis position.
     * @param p2 The target y-axis position.
     * @return always true.
     */
    public boolean isInside(int p1, int p2)
    {
        targetX = p1;
        targetY = p2;

        targetless = false;

        return true;
    }


    /**
     * Stores an event value: 0 and 1 go to modeFlag, anything else to modeValue.
     * @param flag1 The value to store.
     * @return always true.
     */
    public boolean acquireEntityC(int flag1)
    {
        autoMode = false;

        if(flag1 == 0 || flag1 == 1)
        {
            modeFlag = flag1;
        }
        else
        {
            modeValue = flag1;
        }

        return true;
    }

    /**
     * Stores an offset position.
     * @param x The x-axis offset.
     * @param y The y-axis offset.
     * @return always true.
     */
    public boolean canHit(int x, int y)
    {
        offsetX = x;
        offsetY = y;

        return true;
    }


    public void setPosition(int x, int y, int p1)
    {
        // Nothing to do for this enemy.
    }



    /**
     * Checks whether an enemy of the wave collides with the player.
     * @param index The enemy to check.
     * @return whether the player touches the enemy.
     */
    public boolean acquireEntityA(int index)
    {
        // Set the sprite state to that of the one to work with.
        sprites[spriteIndex].setMIMPFocus2(frames[spriteIndex][index]);

        // The focus is set but the reference position is whatever acquireEntityD() last set, so
        // this must be called after it for the same index.
        if(sprites[spriteIndex].collidesWith(GameData.player.getSprite()))
        {
            return true;
        }

        return false;
    }

}
