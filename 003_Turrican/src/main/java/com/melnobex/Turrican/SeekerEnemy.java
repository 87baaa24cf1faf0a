package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * A single enemy that either patrols (phase 1) or drops and cycles through pickup states when
 * shot; touching it in a state up to 4 grants a reward and deactivates it.
 */
public class SeekerEnemy extends Entity
{

    /* AnimSprite array. */
    AnimSprite[] sprites;

    /* The current x-position in the world. */
    int posX = 0;

    /* The current y-position in the world. */
    int posY = 0;

    /* The original x-position in the world. */
    int homeX = 0;

    /* The original y-position in the world. */
    int homeY = 0;

    /* Pre-spawn delay time */
    int spawnDelay = 0;

    /* Current state, also used as the sprite frame. */
    int state = 0;

    /* Flash counter used while flickering. */
    int flashCount;

    /* The MIMP frame number used for drawing. */
    int frame;

    /* The enemy health. */
    int health = 32;

    /* Number of ticks between distance checks. */
    int updateInterval = GameData.tickRate;

    /* Behaviour phase. */
    int phase = 0;

    /* Unused. */
    int targetCount = 0;

    /* Unused. */
    int burstCount = 0;

    /* Whether the sprite flickers. */
    boolean flicker = false;

    /* MIMP states, one per sprite. */
    int[] frameIds;

    /* The event code index. */
    int exitEvent;

    /* Unused. */
    int range = 100;

    /* Behaviour value passed to execute(). */
    int index3 = 0;

    /* Sprite transform. */
    int frameOverride;

    /* Unused jump table. */
    int[] jumpTable = new int[]
    {
        19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 0, 0, 0
    };

    /* Unused. */
    int fireCounter = 0;

    /* Set once the enemy is set up. */
    boolean ready = false;

    /* The target x-position. */
    int targetX = -1;

    /* the target y-position. */
    int targetY = -1;

    /** Without a target!... */
    boolean noTarget = true;

    /** Unused. */
    int patrolPhase = 0;

    /** Unused. */
    int stuckCount = 0;

    /** Unused flag. */
    boolean active = true;

    /** Location of the left patrol point for the enemy. */
    int patrolMinX = -1;

    /** Location of the left patrol point for the enemy. */
    int patrolMinY = -1;

    /** Location of the right patrol point for the enemy. */
    int patrolMaxX = -1;

    /** Location of the right patrol point for the enemy. */
    int patrolMaxY = -1;

    /** Current patrol direction. */
    int direction = 1;

    /** Spare var. */
    int spare1 = 0;

    /** Spare var. */
    int spare2 = 0;

    /** Update tick counter. */
    int tick = 0;

    /** Unused flag. */
    boolean reserved1 = false;

    /** Unused flag. */
    boolean reserved2 = false;

    /** Whether movement is taken from the input flags. */
    boolean reserved3 = false;

    /** Move left. */
    boolean reserved4 = false;

    /** Move right. */
    boolean reserved5 = false;

    /** Move up. */
    boolean reserved6 = false;

    /** Move down. */
    boolean reserved7 = false;

    /** Copied input flag. */
    boolean reserved8 = false;

    /** Spawner slot index. */
    int reserved9 = 0;

    /** Last tile looked up. */
    int tileValue = 0;

    /** Particle collisions of the last check. */
    int damage;

    /** relative screen x position. */
    int screenX = 0;

    /** relative screen y position. */
    int screenY = 0;

    /** Whether the entity is active. */
    public boolean active1 = true;


    /**
     * Constructor.
     * @param p1 Behaviour phase.
     */
    public SeekerEnemy(int p1)
    {
        // phase 1 selects the patrolling behaviour in tick(); any other value selects falling and
        // state cycling.
        phase = p1;
    }



    /**
     * Forces enemy to release all MIMP states.
     */
    public void reset()
    {
        for(int i = 0; i < sprites.length; i++)
        {
            sprites[i].releaseMIMP2(frameIds[i]);
        }
    }



    /**
     * Executes the enemy and sets it up depending on the parameters defined.
     * @param sprites AnimSprite array of all images supported by the enemy.
     * @param x Enemy x-axis position.
     * @param y Enemy y-axis position.
     * @param p1 Spawn delay.
     * @param index Behaviour value.
     * @param frameStart Not used.
     * @param exitEvent Event triggered when the enemy dies.
     */
    public void execute(AnimSprite[] sprites, int x, int y, int p1, int index, int frameStart, int exitEvent)
    {
        this.sprites = sprites;

        // Collect the behaviour type.
        index3 = index;

        frameIds = new int[sprites.length];

        // Allocate a MIMP state for each sprite.
        for(int i = 0; i < sprites.length; i++)
        {
            // One MIMP state per sprite; only frameIds[0] is used by the collision code below.
            frameIds[i] = sprites[i].allocateState();
        }

        // The event code that is triggered once we die.
        this.exitEvent = exitEvent;

        // Patrol 100 pixels to either side of the start.
        this.patrolMinX = x - 100;
        // The patrol points share the start height, so patrolling is horizontal 200 pixels wide.
        this.patrolMinY = y;

        this.patrolMaxX = x + 100;
        this.patrolMaxY = y;

        this.posX = x;
        this.posY = y;

        this.homeX = x;
        this.homeY = y;

        // So the enemy type can do any extra initialisation.
        onInit();

        // Handle the wait time.
        spawnDelay = p1;

        frameOverride = AnimSprite.FLIP_NONE;

        // Full health.
        health = 32;

        // spawnDelay is stored but not read by tick().
        ready = true;

        active1 = true;
    }



    /**
     * Method to handle the enemy's update process.
     */
    public void tick()
    {
        // The distance check runs only once every updateInterval + 1 ticks to save work.
        if(++tick > updateInterval)
        {
            screenX = GameData.player.getX();
            screenY = GameData.player.getY();

            screenX = Math.abs(posX - screenX);
            screenY = Math.abs(posY - screenY);

            // Squared distances are compared so no square root is needed; a distance of 200 on one
            // axis gives 40000.
            screenX *= screenX;
            screenY *= screenY;

            // Too far from the player: remove.
            if(screenX + screenY > GameData.despawnDistanceSq)
            {
                health = -1;
                // Frees this enemy's spawner slot so it can be spawned again.
                GameData.spawner.active[reserved9] = false;
                active1 = false;
                return;
            }

            tick = 0;
        }

        collideWithPlayer();

        // The actual player collision check.
        try
        {
            // States above 4 (patrol state 5) are not pickups and are ignored on touch.
            if(touchesPlayer() == true && state <= 4)
            {
                // So he touched us...

                switch(state)
                {
                    case 0:
                        GameData.player.powerUp(1);
                        break;

                    case 1:
                        GameData.player.powerUp(0);
                        break;

                    case 2:
                        GameData.player.powerUp(2);
                        break;

                    case 3:
                        GameData.bonusCount++;
                        break;

                    case 4:
                        GameData.player.powerUp(3);
                        break;
                }

                // Deactivation and freeing the slot apply to every state 0 to 4, including the
                // bonus counter case.
                active1 = false;

                GameData.spawner.active[reserved9] = false;
            }
        }
        catch(Exception sx) { }


        // Health only drops here in phase 1; afterwards phase is set to 2 and health to 64, so
        // this block runs once per death.
        if(health < 0)
        {
            if(phase == 1)
            {
                state = 0;
            }

            // Spawn an explosion particle.
            GameData.particleSystem.spawnBehavior(32, posX, posY, 0, 0);

            phase = 2;

            health = 64;

            GameData.triggerEvent((byte) exitEvent);

            return;
        }

        if(phase == 1)
        {
            // State 5 is used as the sprite frame while patrolling.
            state = 5;

            if(reserved3 == true)
            {
                // Take movement from the input flags.
                reserved4 = GameData.keyLeft;
                reserved5 = GameData.keyRight;
                reserved6 = GameData.keyUp;
                reserved7 = GameData.keyDown;
                reserved8 = GameData.keyFire;
            }
            else
            {
                // Default position.
                reserved4 = false;
                reserved5 = false;
                reserved6 = false;
                reserved7 = false;
                reserved8 = false;

                // Where's the x-axis target?
                if(noTarget == false && targetX >= 0)
                {
                    // Have we reached that point?
                    if(Math.abs(targetX - posX) < 16)
                    {
                        // Ok, we don't have a target now...
                        targetX = -1;
                    }

                    // What side of us is this target?
                    else if(targetX <= posX)
                    {
                        reserved4 = true;
                    }
                    else if(targetX >= posX)
                    {
                        reserved5 = true;
                    }
                }

                // Where's the y-axis target?
                if(targetY >= 0)
                {
                    // Have we reached that point?
                    if(Math.abs(targetY - posY) < 16)
                    {
                        // Ok, we don't have a target now...
                        targetY = -1;
                    }

                    // What side of us is this target?
                    else if(targetY < posY)
                    {
                        reserved6 = true;
                    }
                    else if(targetY > posY)
                    {
                        reserved7 = true;
                    }
                }

                // Jitter a little.
                posX += GameData.random(2) - 1;
                posY += GameData.random(2) - 1;

                // After the first tick targets are followed on the x axis as well.
                noTarget = false;
            }

            // If we don't have a target...
            if(targetY < 0 && targetX < 0)
            {
                // Head for the other patrol point.
                if(direction == 1)
                {
                    targetX = patrolMaxX;
                    targetY = patrolMaxY;

                    direction = 2;
                }
                else
                {
                    targetX = patrolMinX;
                    targetY = patrolMinY;

                    direction = 1;
                }
            }

            // Move, stepping back when blocked.
            if(reserved4 == true)
            {
                // Each move is undone when it lands in a solid tile; a horizontal block also drops
                // the x target so a new one is chosen.
                posX -= 4;

                // Oops!
                if(isBlocked())
                {
                    targetX = -1;
                    posX += 4;
                }
            }
            if(reserved5 == true)
            {
                posX += 4;

                // Oops!
                if(isBlocked())
                {
                    targetX = -1;
                    posX -= 4;
                }
            }
            if(reserved6 == true)
            {
                posY -= 4;

                // Oops!
                if(isBlocked())
                {
                    posY += 4;
                }
            }
            if(reserved7 == true)
            {
                posY += 4;

                // Oops!
                if(isBlocked())
                {
                    posY -= 4;
                }
            }
        }
        else
        {
            // When frozen the enemy stops falling and is forced to state 4.
            if(GameData.frozen == false)
            {
                // Fall down until blocked.
                posY++;

                if(isBlocked())
                {
                    posY--;
                }
            }
            else
            {
                state = 4;
            }
        }
    }


    /**
     * To decide if the seeker enemy encountered a solid tile.
     * @return Whether there was any or not.
     */
    public boolean isBlocked()
    {
        try
        {
            // Multiplying by 2731 and shifting right 16 divides by about 24, the tile size; for
            // example 240 gives tile 10. Out-of-range indexes throw and count as not blocked.
            tileValue = GameData.tileMap[(posX * 2731) >> 16][((posY + sprites[0].refY) * 2731) >> 16];

            // Tile 0 and tiles at or past solidCount are passable.
            if(tileValue > 0 && tileValue < GameData.tileSet.solidCount)
            {
                return true;
            }
        }
        catch(Exception pollution_is_good_q) { }

        return false;
    }


    /**
     * Checks the enemy sprite against particles.
     */
    public void collideWithPlayer()
    {
        // This checks particle damage, not the player; it must leave the sprite positioned for the
        // particle test.
        screenX = posX - GameData.cameraX;
        screenY = posY - GameData.cameraY;

        sprites[0].setMIMPFocus2(frameIds[0]);

        sprites[0].setTransform2(frameOverride);

        sprites[0].setRefPosition(screenX, screenY);

        if(phase == 1)
        {
            damage = GameData.particleSystem.damageAt(sprites[0], GameData.cameraX, GameData.cameraY, 0);

            // Each hit removes 32 health, so one hit on a full 32 is not enough and the second
            // drives it below zero.
            health -= (damage << 5);
        }
        else if(GameData.particleSystem.damageAt(sprites[0], GameData.cameraX, GameData.cameraY, 0) > 0)
        {
            // Each hit cycles the state.
            if(GameData.frozen == false)
            {
                // Outside phase 1 a hit only cycles the pickup state through 0 to 3.
                state++;

                if(state > 3)
                {
                    state = 0;
                }
            }
            else
            {
                state = 4;
            }
        }
    }


    /**
     * Renders the enemy sprite.
     */
    public void render(Graphics g, int x, int y)
    {
        // Offset it for camera position (absolute positioning)
        screenX = posX - GameData.cameraX;
        screenY = posY - GameData.cameraY;

        // Each condition uses || and is therefore almost always true, so the sprite is painted at
        // nearly any position.
        if((screenX > -sprites[0].frameWidth ||
            screenX < 176 + sprites[0].frameWidth) &&
           ((screenY > -sprites[0].frameWidth ||
            screenY < 132 + sprites[0].frameWidth)) )
        {
            sprites[0].setMIMPFocus2(frame);
            // The reference point is shifted up by refY so posY marks the sprite's base.
            sprites[0].setRefPosition(screenX, screenY - sprites[0].refY);

            sprites[0].setTransform2(frameOverride);

            // Set the frame number.
            sprites[0].setFrame2(state);

            if(flicker == false)
            {
                sprites[0].paint2(g);
            }

            // While flickering, only render on every other count.
            else if((flashCount & 0x1) == 0)
            {
                sprites[0].paint2(g);
            }


            sprites[0].setMIMPFocus2(frame);
        }
    }


    /**
     * Extra initialisation hook, empty here.
     */
    void onInit()
    {
    }


    public void setPosition(int x, int y, int p1)
    {
        posX = x;
        posY = y;

        frameOverride = p1;

        active1 = true;

        // Full health.
        health = 32;

        homeX = x;
        homeY = y;

        // Random starting state.
        state = GameData.random(3);

        flashCount = 0;

        // setPosition reuses its arguments: x also becomes the phase and y the spawner slot index.
        phase = x;

        reserved9 = y;
    }


    /**
     * Test for whether the entity is active.
     * @return flag to indicate whether or not the entity is active.
     */
    public boolean isActive()
    {
        return active1;
    }



    /**
     * Checks whether the enemy touches the player.
     * @return whether the player/enemy collision detection had a positive result.
     */
    public boolean touchesPlayer()
    {
        sprites[0].setMIMPFocus2(frame);

        // Get the sprite into the right position.
        screenX = posX - GameData.cameraX;
        screenY = posY - GameData.cameraY;

        // Uses the same base-shifted position as render() so collisions match what is drawn.
        sprites[0].setRefPosition(screenX, screenY - sprites[0].refY);

        if(sprites[0].collidesWith(GameData.player.getSprite()))
        {
            return true;
        }

        return false;
    }

}
