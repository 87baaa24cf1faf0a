package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 48 particles kept packed in slots 0..count-1; each row is type, x, y, x offset, y
 * offset, lifetime, MIMP state.
 */
public class ParticleSystem
{

    /* Particle array: type, x, y, x offset, y offset, lifetime, MIMP state. */
    public int[][] particles;

    /* Particle count. */
    public int count = 0;

    /* Unused index. */
    int lastIndex = 0;

    /* Unused flag. */
    boolean enabled = false;

    /* AnimSprite array. */
    AnimSprite[] templates;

    /* Behaviour flags per type. */
    int[] flags;

    /* Particle replace type. */
    int replaceType;

    /* Frame table for regular collision handling. */
    int[] frameTable;

    /* Particle array cursor. */
    int cursor;

    /* Tile pick result. */
    int tile;

    /* Temp hit count. */
    int hitCount;

    /* Array cleanup cursor. */
    int cleanIndex = 0;


    /** Constructor.
     * Particle Arrays
     */
    public ParticleSystem()
    {
        /* Particle Array */
        templates = new AnimSprite[48];
        flags = new int[48];

        particles = new int[48][7];

        /* Particle Replacement Type */
        replaceType = 0;
    }


    /** Registers an AnimSprite with the particle system.
     * @param type The Particle Type.
     * @param sprite The AnimSprite
     * @param compat The behaviour flags
     */
    public void register(int type, AnimSprite sprite, int compat)
    {
        // Assign the AnimSprite to it's type definition.
        templates[type] = sprite;
        flags[type] = compat;

        // Each type gets 50 MIMP states, so at most 50 live particles of one type can share the
        // template.
        templates[type].initStates(50);
        templates[type].setDelay(200);

        if(type == 25)
        {
            templates[type].setLoopMode(AnimSprite.LOOP_NONE);
        }
        else
        {
            templates[type].setLoopMode(AnimSprite.LOOP_STOP);
        }
    }


    /** Sets the Particle replace type on regular collision.
     */
    public void setReplaceType(int replaceType)
    {
        this.replaceType = replaceType;
    }


    /** Sets Particle Frame Table for regular collision handling.
     */
    public void setFrameTable(int[] table)
    {
        frameTable = table;
    }


    /**
     * The spawnParticle method, used to spawn a regular particle Sprite.
     * @param type The type of Particle New Particle Sprite Index
     * @param x X-Axis Initial Position
     * @param y Y-Axis Initial Position
     * @param offsetX X-Axis Initial Offset Value
     * @param offsetY Y-Axis Initial Offset Value
     * @param fr Rotation frame
     * @return boolean. If there was room for the particle to be spawned.
     *
     */
    public boolean spawnParticle(int type, int x, int y, int offsetX, int offsetY, int fr)
    {
        // If we have room for another particle....
        if(count < 48)
        {
            // Assign it's type
            particles[count][0] = type;

            particles[count][1] = x;
            particles[count][2] = y;

            // Set it's X-Axis and Y-Axis offset values
            particles[count][3] = offsetX;
            particles[count][4] = offsetY;

            // Set it's lifetime
            particles[count][5] = 0;

            // Assign it a MIMPCode (or at least try)
            particles[count][6] = templates[type].allocateState();

            // Didn't work?  then don't bother adding it.
            if(particles[count][6] == -1)
            {
                // On allocation failure the type's states are reset to 48 and the particle is
                // dropped; count is not increased.
                System.out.println("Fizzle!");
                templates[type].initStates(48);
                return false;
            }

            particles[count][0] = type;
            templates[type].setMIMPFocus2(particles[count][6]);
            particles[count][5] = 0;

            templates[type].setRotationFrame2(fr);

            templates[type].setLoopMode(AnimSprite.LOOP_NONE);

            // count only grows after a state is obtained, keeping the array packed.
            count++;

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The spawnBehavior method, used to spawn a new behavioural
     * particle.
     * @param type      The type of Particle
     * @param x         X-Position to Spawn
     * @param y         Y-Position to spawn
     * @param offsetX   X-Axis motion offset
     * @param offsetY   Y-Axis motion offset
     * @return boolean. If there was room for the particle.
     */
    public boolean spawnBehavior(int type, int x, int y, int offsetX, int offsetY)
    {
        // If we have room for another particle....
        if(count < 48)
        {
            // Assign it's type
            particles[count][0] = type;

            particles[count][1] = x;
            particles[count][2] = y;

            // Set it's X-Axis and Y-Axis offset values
            particles[count][3] = offsetX;
            particles[count][4] = offsetY;

            // Set it's lifetime
            particles[count][5] = 0;

            // Assign it a MIMPCode (or at least try)
            particles[count][6] = templates[type].allocateState();

            if(particles[count][6] == -1)
            {
                System.out.println("Fizzle!");
                templates[type].initStates(48);
                return false;
            }

            templates[type].setMIMPFocus2(particles[count][6]);

            // This reads the type of the particle at cursor, not the new one, so the result
            // depends on where updateAll() or damageAt() currently are.
            if((flags[particles[cursor][0]] & 0x400) != 0)
            {
                templates[type].setLoopMode(AnimSprite.LOOP_NONE);
            }

            particles[count][0] = type;
            // The focus and reset are applied to the new particle's template and state.
            templates[type].setMIMPFocus2(particles[count][6]);
            particles[count][5] = 0;
            templates[type].reset();

            count++;

            return true;
        }

        return false;
    }


    /**
     * The removeAt operator, used to remove a particle from the list.
     * @param index Index of the particle, starting at 0.
     */
    private void removeAt(int index)
    {
        // A fresh array is built on every removal so the rows stay packed; the released row's
        // state is freed first.
        int[][] m = new int[48][7];
        templates[particles[index][0]].releaseMIMP2(particles[index][6]);

        if(index == count - 1)
        {
            // Nothing past it.  Normal operation.
            System.arraycopy(particles, 0, m, 0, count - 1);
        }
        else if(index > 0)
        {
            System.arraycopy(particles, 0, m, 0, index);

            System.arraycopy(particles, index + 1, m, index,
                            count - index - 1);
        }
        else
        {
            if(count == 1)
            {
                // With one particle left the row is copied but count drops to zero, so it is
                // ignored.
                System.arraycopy(particles, 0, m, 0, 1);
            }
            else
            {
                System.arraycopy(particles, index + 1, m, index,
                            count - index - 1);
            }
        }

        particles = m;
        count--;
    }


    /**  The updateAll method, used to update all particles.
     */
    public void updateAll()
    {
        cursor = 0;
        while(cursor < count)
        {
            templates[particles[cursor][0]].setMIMPFocus2(particles[cursor][6]);

            // Particles with flag 0x2 move by their offsets.
            if((flags[particles[cursor][0]] & 0x2) != 0)
            {
                particles[cursor][1] += particles[cursor][3];
                particles[cursor][2] += particles[cursor][4];
            }

            // If the particle is targetting, work out it's
            // new X-Axis and Y-Axis Offsets.
            if((flags[particles[cursor][0]] & 0x800) != 0)
            {
                // Targeting particles steer by one unit of speed per tick toward the player, with
                // no upper limit.
                if(GameData.player.getX() < particles[cursor][1])
                {
                    particles[cursor][3]--;
                }

                if(GameData.player.getX() > particles[cursor][1])
                {
                    particles[cursor][3]++;
                }

                if(GameData.player.getY() < particles[cursor][2])
                {
                    particles[cursor][4]--;
                }

                if(GameData.player.getY() > particles[cursor][2])
                {
                    particles[cursor][4]++;
                }
            }

            // Do GRAVITY!
            if((flags[particles[cursor][0]] & 0x4) != 0)
            {
                particles[cursor][4]++;
            }

            // Do we do the collision check?
            if((flags[particles[cursor][0]] & 0x8) != 0)
            {
                if(isSolidAt(particles[cursor][1], particles[cursor][2]) == true)
                {
                    // If it bounces, we bounce off the wall
                    if((flags[particles[cursor][0]] & 0x10) != 0)
                    {
                        // Bits 7 to 9 of the flags pick an entry of frameTable; the type spawned
                        // is that entry minus one.
                        if(((flags[particles[cursor][0]] >> 7) & 0x7) != 0)
                        {
                            // A zero vertical speed spawns debris both up and down; otherwise one
                            // piece goes away from the surface.
                            if(particles[cursor][4] == 0)
                            {
                                spawnBehavior
                                (
                                    frameTable[((flags[particles[cursor][0]] >> 7) & 0x7)] - 1,
                                    particles[cursor][1] - particles[cursor][3],
                                    particles[cursor][2] - particles[cursor][4], -particles[cursor][3], -6
                                );

                                spawnBehavior
                                (
                                    frameTable[((flags[particles[cursor][0]] >> 7) & 0x7)] - 1,
                                    particles[cursor][1] - particles[cursor][3],
                                    particles[cursor][2] + particles[cursor][4], -particles[cursor][3], 6
                                );
                            }
                            else if(particles[cursor][4] < 0)
                            {
                                // Ceiling collision
                                spawnBehavior
                                (
                                    frameTable[((flags[particles[cursor][0]] >> 7) & 0x7)] - 1,
                                    particles[cursor][1] - particles[cursor][3],
                                    particles[cursor][2] + particles[cursor][4], -particles[cursor][3], 6
                                );
                            }
                            else
                            {
                                // Floor collision
                                spawnBehavior
                                (
                                    frameTable[((flags[particles[cursor][0]] >> 7) & 0x7)] - 1,
                                    particles[cursor][1] - particles[cursor][3],
                                    particles[cursor][2] - particles[cursor][4], -particles[cursor][3], -6
                                );
                            }
                        }
                        else
                        {
                            // Without a frame table index, type 1 debris is spawned at half the
                            // horizontal speed, reversed.
                            spawnBehavior
                            (
                                    1,
                                    particles[cursor][1] - particles[cursor][3],
                                    particles[cursor][2] - particles[cursor][4], -particles[cursor][3] >> 1, -6
                            );

                            spawnBehavior
                            (
                                    1,
                                    particles[cursor][1] - particles[cursor][3],
                                    particles[cursor][2] + particles[cursor][4], -particles[cursor][3] >> 1, 6
                            );
                        }
                    }

                    // Replace the particle
                    templates[particles[cursor][0]].releaseMIMP2(particles[cursor][6]);
                    // A particle hitting a wall becomes replaceType with a fresh state and
                    // restarted lifetime.
                    particles[cursor][0] = replaceType;
                    particles[cursor][6] = templates[particles[cursor][0]].allocateState();
                    if(particles[cursor][6] == -1)
                    {
                        System.out.println("MIMP returned -1");
                        templates[particles[cursor][0]].initStates(48);
                        // After removeAt the row at cursor is the next particle, so the lines
                        // below are skipped for this pass.
                        removeAt(cursor);
                        continue;
                    }
                    else
                    {
                        templates[particles[cursor][0]].setMIMPFocus2(particles[cursor][6]);
                        particles[cursor][5] = 0;
                    }
                }
            }

            // Increment it's lifetime
            particles[cursor][5]++;

            // If it's lifetime has come to the end, remove it
            if(templates[particles[cursor][0]].finished == true || particles[cursor][5] > 20)
            {
                removeAt(cursor);
            }
            else
            {
                cursor++;
            }
        }
    }


    /** The renderAll method, used to draw all particles relative to the
     * camera position.
     * @param g The Graphics display context
     * @param cameraX Camera x-position
     * @param cameraY Camera y-position
     */
    public void renderAll(Graphics g, int cameraX, int cameraY)
    {
        for(cursor = 0; cursor < count; cursor++)
        {
            templates[particles[cursor][0]].setMIMPFocus2(particles[cursor][6]);

            // Particles with flag 0x40 use a fixed frame from their flags.
            if((flags[particles[cursor][0]] & 0x40) != 0)
            {
                // Flag 0x40 reuses bits 7 to 9 as a fixed frame number.
                templates[particles[cursor][0]].setFrame2(((flags[particles[cursor][0]] >> 7) & 0x7));
                if(particles[cursor][0] == 32)
                {
                    System.out.println("FAILURE!  NON BEHAVIOURAL PARTICLE BEING HALTED!");
                }
            }

            // Offset it for camera position
            templates[particles[cursor][0]].setRefPosition
            (
                particles[cursor][1] - cameraX,
                particles[cursor][2] - cameraY
            );

            // Get the Animation Direction
            if((flags[particles[cursor][0]] & 0x20) != 0)
            {
                templates[particles[cursor][0]].setTransform2(1);
            }
            else
            {
                templates[particles[cursor][0]].setTransform2(0);
            }

            if(particles[cursor][0] == 32)
            {
                templates[particles[cursor][0]].setLoopMode(AnimSprite.LOOP_STOP);
            }

            // Draw the particle
            templates[particles[cursor][0]].paint2(g);
        }
    }

    /**
     * isSolidAt Method. Returns whether or not there is a solid tile
     * at the position specified.
     * @param x The absolute x-position to check
     * @param y The absolute y-position to check
     * @return boolean. Whether the tile is solid.
     */
    public boolean isSolidAt(int x, int y)
    {
        try
        {
            // Same tile lookup as in SeekerEnemy: about x / 24 and y / 24, with out-of-range
            // positions treated as open.
            tile = GameData.tileMap[(x * 2731) >> 16][(y * 2731) >> 16];

            if(tile > 0 && tile < GameData.tileSet.solidCount)
            {
                return true;
            }
        }
        catch(Exception spikes) { }

        return false;
    }


    /**
     * damageAt Method. Returns whether a sprite at a certain
     * position has hit a particle, and how many were hit.
     * @param sprite AnimSprite to test.
     * @param camX X-Axis camera position.
     * @param camY Y-Axis camera position.
     * @param type Particles whose flag bit 0x1 equals this value are ignored.
     * @return Hit result.
     */
    public int damageAt(AnimSprite sprite, int camX, int camY, int type)
    {
        hitCount = 0;
        for(cursor = 0; cursor < count; cursor++)
        {
            // Only particles with collision enabled can hit.
            if((flags[particles[cursor][0]] & 0x8) != 0)
            {
                // Flag bit 0x1 marks which side the particle belongs to; particles whose bit
                // equals type cannot hit.
                if((flags[particles[cursor][0]] & 0x01) != type)
                {
                    if(sprite.containsPoint
                        (
                            particles[cursor][1] - camX,
                            particles[cursor][2] - camY,
                            false
                        ))
                    {
                        if((flags[particles[cursor][0]] & 0x40) != 0)
                        {
                            // A fixed-frame particle sets the count to its frame value instead of
                            // adding one.
                            hitCount = ((flags[particles[cursor][0]] >> 7) & 0x7);
                        }
                        else
                        {
                            hitCount++;
                        }

                        if(type != 1)
                        {
                            // Score grows by the running hit count times 571 for each hit, so
                            // later hits in one call score more.
                            GameData.score += (hitCount * 571);
                        }

                        // Only types below 34 are replaced on impact; higher types pass through.
                        if(particles[cursor][0] < 3 + 31)
                        {
                            templates[particles[cursor][0]].releaseMIMP2(particles[cursor][6]);
                            particles[cursor][0] = replaceType;
                            particles[cursor][6] = templates[particles[cursor][0]].allocateState();
                            if(particles[cursor][6] == -1)
                            {
                                System.out.println("MIMP returned -1");
                                templates[particles[cursor][0]].initStates(48);
                                removeAt(cursor);
                            }
                            else
                            {
                                templates[particles[cursor][0]].setMIMPFocus2(particles[cursor][6]);
                                particles[cursor][5] = 0;
                            }
                        }
                    }
                }
            }
        }

        return hitCount;
    }


    /**
     * The spawnBurst method, used to generate an explosion at
     * a specified position.
     * @param x X-Position to spawn
     * @param y Y-Position to spawn
     */
    public void spawnBurst(int x, int y)
    {
        // Eight particles of type 10 spread in a symmetric upward fan.
        spawnBehavior(10, x, y, -8, -4);
        spawnBehavior(10, x, y, -6, -6);
        spawnBehavior(10, x, y, -4, -8);
        spawnBehavior(10, x, y, -1, -10);
        spawnBehavior(10, x, y, 1, -10);
        spawnBehavior(10, x, y, 4, -8);
        spawnBehavior(10, x, y, 6, -6);
        spawnBehavior(10, x, y, 8, -4);
    }


    /**
     * The clearAll method, used to clear all the
     * particles from the list without updating.
     */
    public void clearAll()
    {
        // Clear the MIMP states.
        cleanIndex = 0;
        // All 48 rows are released, including unused ones, so empty rows release state 0 of type
        // 0; any exception is ignored.
        while(cleanIndex < 48)
        {
            try
            {
                templates[particles[cleanIndex][0]].releaseMIMP2(particles[cleanIndex][6]);
            }
            catch(Exception bounce) { }

            cleanIndex++;
        }

        particles = new int[48][7];
        count = 0;
    }

}
