package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps up to 48 particles in packed rows of particleData; rows 0 to particleCount-1 are live, in
 * spawn order.
 */
public class ParticleManager{

    public int[][] particleData; //Subarrays specify: actor index, x, y, dx, dy, age, acquired sprite state
    public int particleCount = 0;
    int spare = 0;
    boolean active = false;
    AnimatedSprite[] actors = new AnimatedSprite[48]; //Pool of 48 animation actors.
    int[] actorFlags = new int[48]; //Behaviour flags for each actor.
    /**
     * Any particle that hits a solid tile, or hits an entity while its actor is below 34, is
     * changed to this actor.
     */
    int targetActor = 0; //The particle to be instantiated when destroying itself.
    /**
     * Entries are stored plus one, so callers subtract 1 to get the actor index.
     */
    int[] sourceTable; //Table of actor indices (plus one) for secondary particles.
    //Working variables:
    int cursor;
    int tileValue;
    int hitCount;
    int clearIndex = 0;
    
    public ParticleManager(){

        particleData = new int[48][7];// [][0] is index in actors[], [][1] is X position, [][2] is Y position,
        //[][3] is X speed, [][4] is Y speed, [][5] is age in frames,
        //[][6] holds the state acquired from the actor.

    }

    /**
     * Slot 25 is set to LOOP_OFF and all other slots to LOOP_ONCE; slot must be between 0 and 47.
     */
    public final void addActor(int slot, AnimatedSprite sprite, int flags){ //Register a sprite in the pool.
        actors[slot] = sprite;
        actorFlags[slot] = flags;
        actors[slot].initHistory(50);
        actors[slot].setFrameDelay(200);
        if(slot==25)
            actors[slot].setLoopMode(AnimatedSprite.LOOP_OFF);
        else
            actors[slot].setLoopMode(AnimatedSprite.LOOP_ONCE);
    }

    public final void setTargetActor(int actor){ //Instruct what will be spawned when the current one wears out.
        targetActor = actor;
    }

    public final void setSourceTable(int[] table){ //Table used to choose secondary particles.
        sourceTable = table;
    }

    /**
     * Returns false when all 48 rows are full or the actor has no free state; on failure the actor
     * history is reset and particleCount stays the same.
     */
    public final boolean spawnParticle(int Pidx, int x, int y, int fx, int fy, int shadowFrame){ //Float a new particle @ location.
        if(particleCount>=48)
            return false; //There are too many particles.
        particleData[particleCount][0] = (int)Pidx;
        particleData[particleCount][1] = (int)x;
        particleData[particleCount][2] = (int)y;
        particleData[particleCount][3] = (int)fx;
        particleData[particleCount][4] = (int)fy;
        particleData[particleCount][5] = (int)0;
        particleData[particleCount][6] = (int)actors[Pidx].acquireState(); //Acquire state.
        // -1 from acquireState means the actor has no free state, so the row is left unused.
        if(particleData[particleCount][6] == -1){
            System.out.println("Fizzle!");
            actors[Pidx].initHistory(48); //Clear the animator only.
            return false;
        }
        particleData[particleCount][0] = Pidx; //Store the actor index for this particle.
        //particleData[index][6] holds the state returned when acquiring the sprite.
        actors[Pidx].restoreState(particleData[particleCount][6]); //Restore animator state.
        particleData[particleCount][5] = 0;
        // The loop mode is set twice, so the shadowFrame value never stays in effect; the second
        // call leaves it at LOOP_OFF.
        actors[Pidx].setLoopMode(shadowFrame);
        actors[Pidx].setLoopMode(AnimatedSprite.LOOP_OFF);
        particleCount++;
        return true;
    }

    public final boolean spawnParticleNear(int Pidx, int x, int y, int fx, int fy){ //Float a new particle @ location.
        if(particleCount>=48)
            return false;
        particleData[particleCount][0] = (int)Pidx;
        particleData[particleCount][1] = (int)x;
        particleData[particleCount][2] = (int)y;
        particleData[particleCount][3] = (int)fx;
        particleData[particleCount][4] = (int)fy;
        particleData[particleCount][5] = (int)0;
        particleData[particleCount][6] = (int)actors[Pidx].acquireState();
        if(particleData[particleCount][6] == -1){
            System.out.println("Fizzle!");
            actors[Pidx].initHistory(48);
            return false;
        }
        actors[Pidx].restoreState(particleData[particleCount][6]);
        // Tests the flags of the particle at cursor rather than the new one, so the result depends
        // on which particle is being updated when this is called.
        if((actorFlags[particleData[cursor][0]] & 1024)!=0)
            actors[Pidx].setLoopMode(AnimatedSprite.LOOP_OFF);
        particleData[particleCount][0] = Pidx; //This assures the correct target
        //particleData[index][6] holds the state returned when acquiring the sprite.
        actors[Pidx].restoreState(particleData[particleCount][6]); //Restore the actor with the new particle's state.
        particleData[particleCount][5] = 0;
        actors[Pidx].reset();
        particleCount++;
        return true;
    }

    /**
     * Returns the state to its actor and then closes the gap by copying the later rows down one
     * place into a fresh array.
     */
    private void removeParticle(int Pidx){
        int[][] newMemPool = new int[48][7];
        // The state is released before the copy, because the row is gone once the array is
        // replaced.
        actors[particleData[Pidx][0]].releaseState(particleData[Pidx][6]); //Return sprite state.

        if(Pidx == particleCount - 1){ //This means that the last particle in the array is being removed.
            System.arraycopy(particleData, 0, newMemPool, 0, particleCount - 1);
        }
        else if(Pidx > 0){
            System.arraycopy(particleData, 0, newMemPool, 0, Pidx);
            System.arraycopy(particleData, Pidx + 1, newMemPool, Pidx, particleCount - Pidx - 1);
        }
        else if(particleCount == 1){
            System.arraycopy(particleData, 0, newMemPool, 0, 1);
        }
        else
            System.arraycopy(particleData, Pidx + 1, newMemPool, Pidx, particleCount - Pidx - 1);
        particleData = newMemPool;
        particleCount--;
    }

    /**
     * The cursor only moves forward when the particle is kept, because removeParticle shifts the
     * next particle into the same row.
     */
    public final void updateParticles(){ //Maintain particles.

        cursor=0;
        while(cursor<particleCount){
            actors[particleData[cursor][0]].restoreState(particleData[cursor][6]);

            //Do Motion integration.
            if((actorFlags[particleData[cursor][0]] & 2)!=0){
                particleData[cursor][1] += particleData[cursor][3];
                particleData[cursor][2] += particleData[cursor][4];
            }
            // Flag 2048 steers the speed one unit per frame toward the player on each axis, with
            // no upper limit on the speed.
            if((actorFlags[particleData[cursor][0]] & 2048)!=0){
                if(GameData.player.getX()<particleData[cursor][1])
                    particleData[cursor][3]--;
                if(GameData.player.getX()>particleData[cursor][1])
                    particleData[cursor][3]++;               
                if(GameData.player.getY()<particleData[cursor][2])
                    particleData[cursor][4]--;
                if(GameData.player.getY()>particleData[cursor][2])
                    particleData[cursor][4]++;
            }
            // Flag 4 adds gravity: Y speed grows by 1 each frame, so a particle starting at -10
            // stops rising after 10 frames.
            if((actorFlags[particleData[cursor][0]] & 4)!=0)
                particleData[cursor][4]++;
            //The particle has reached a solid tile.
            if(((actorFlags[particleData[cursor][0]] & 8)!=0) && isSolidAt(particleData[cursor][1], particleData[cursor][2])){
                //The first thing that we need to do is spawn secondary particles if required.
                if((actorFlags[particleData[cursor][0]] & 16)!=0){
                    if(((actorFlags[particleData[cursor][0]] >> 7) & 7)!=0){ //Bits 7-9 select an entry in the source table.
                        if(particleData[cursor][4]==0){
                            spawnParticleNear(sourceTable[((actorFlags[particleData[cursor][0]] >> 7) & 7)]-1, (int)particleData[cursor][1]-particleData[cursor][3],(int)particleData[cursor][2]-particleData[cursor][4],(int)-particleData[cursor][3],-6); //A new secondary particle.
                            spawnParticleNear(sourceTable[((actorFlags[particleData[cursor][0]] >> 7) & 7)]-1,(int)particleData[cursor][1]-particleData[cursor][3],(int)particleData[cursor][2]+particleData[cursor][4],(int)-particleData[cursor][3],6); //A new secondary particle.
                        }
                        else if(particleData[cursor][4]<0) //If they are moving up, then the bounce is inverted.
                            spawnParticleNear(sourceTable[((actorFlags[particleData[cursor][0]] >> 7) & 7)]-1, (int)particleData[cursor][1]-particleData[cursor][3],(int)particleData[cursor][2]+particleData[cursor][4],(int)-particleData[cursor][3],6); //A new secondary particle.
                        else
                            spawnParticleNear(sourceTable[((actorFlags[particleData[cursor][0]] >> 7) & 7)]-1, (int)particleData[cursor][1]-particleData[cursor][3],(int)particleData[cursor][2]-particleData[cursor][4],(int)-particleData[cursor][3],-6); //A new secondary particle.

                    }
                    else{
                        // With no table entry, actor 1 is used and gets half the reversed X speed;
                        // for example an X speed of 6 gives -3.
                        spawnParticleNear(1, (int)particleData[cursor][1]-particleData[cursor][3],(int)particleData[cursor][2]-particleData[cursor][4],(int)-particleData[cursor][3]>>1,-6); //A new secondary particle.
                        spawnParticleNear(1,(int)particleData[cursor][1]-particleData[cursor][3],(int)particleData[cursor][2]+particleData[cursor][4],(int)-particleData[cursor][3]>>1,6); //A new secondary particle.
                    }
                }
                //particleData[index][6] holds the state returned when acquiring the sprite.
                actors[particleData[cursor][0]].releaseState(particleData[cursor][6]); //Release old sprite state.
                particleData[cursor][0] = targetActor;
                particleData[cursor][6] = actors[particleData[cursor][0]].acquireState();
                if(particleData[cursor][6] == -1){
                    System.out.println("MIMP returned -1");
                    actors[particleData[cursor][0]].initHistory(48);
                    // After removal the row at cursor already holds the next particle, so the age
                    // step below is skipped for this pass.
                    removeParticle(cursor); //It will be a new sprite, so do not inc.
                    continue;
                }
                else{
                    actors[particleData[cursor][0]].restoreState(particleData[cursor][6]);
                    particleData[cursor][5] = 0; //Reset the age.
                }
            }
            particleData[cursor][5]++;
            // Particles are removed once their animation finishes or after 20 frames, for example
            // on the 21st update.
            if(actors[particleData[cursor][0]].finished || particleData[cursor][5]>20)
               removeParticle(cursor);
            else
                cursor++;//Only inc for a valid particle.
        }
    }

    public final void drawParticles(Graphics graphics, int cameraX, int cameraY){ //Display the particles to the screen.
        cursor=0;
        while(cursor<particleCount){ //Shows all active particles.
            actors[particleData[cursor][0]].restoreState(particleData[cursor][6]);
            // Flag 64 holds the animation at the frame number stored in bits 7 to 9 of the flags.
            if((actorFlags[particleData[cursor][0]] & 64)!=0){
                actors[particleData[cursor][0]].setFrameIndex((actorFlags[particleData[cursor][0]] >> 7) & 7);
                if(particleData[cursor][0]==32)
                    System.out.println("FAILURE!  NON BEHAVIOURAL PARTICLE BEING HALTED!");
            }
            actors[particleData[cursor][0]].setRefPixelPosition2(particleData[cursor][1]-cameraX, particleData[cursor][2]-cameraY);
            if((actorFlags[particleData[cursor][0]] & 32)!=0) 
                actors[particleData[cursor][0]].setState(1);
            else
                actors[particleData[cursor][0]].setState(0);

            if(particleData[cursor][0]==32) //Change loop behaviour of particle.
                actors[particleData[cursor][0]].setLoopMode(AnimatedSprite.LOOP_ONCE);

            actors[particleData[cursor][0]].paint2(graphics);
            cursor++;
        }
    }

    /**
     * Any index out of range throws, and the catch reports it as not solid.
     */
    public final boolean isSolidAt(int x, int y){ //Checks whether the tile at this world position is solid.
        try{
            //Multiplying by 2731 and shifting by 16 divides by 24 (the tile size).
            tileValue = GameData.tileGrid[x * 2731 >> 16][y * 2731 >> 16];

            // Values from 1 up to solidTileCount-1 count as solid, and 0 and negative values never
            // do.
            if((tileValue>0)&&(tileValue<GameData.weapons.solidTileCount))
                return true;
            else
                return false;
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * mode is compared with flag bit 1 so that a particle only hits entities on the other side; x
     * and y put the particle in the entity's coordinates.
     */
    public final int hitActors(AnimatedSprite entity, int x, int y, int mode){ //Returns a tally where specific particles encounter an entity.
        hitCount = 0;
        cursor=0;
        while(cursor<particleCount){
            if(((actorFlags[particleData[cursor][0]] & 8)!=0) && ((actorFlags[particleData[cursor][0]] & 1)!=mode)){ //It can only be hurt by the other entity.
                        if(entity.containsPoint(particleData[cursor][1]-x,particleData[cursor][2]-y,false)){ //Contact with the entity has occured.
                                if((actorFlags[particleData[cursor][0]] & 64)!=0){ //The tally comes from bits 7-9 of the flags.
                                    // With flag 64 the tally is set to the bits 7 to 9 value
                                    // rather than added to, so an earlier count is lost.
                                    hitCount = (actorFlags[particleData[cursor][0]]>>7) & 7;
                                }
                                else
                                    hitCount++;
                                if(mode!=1)
                                    GameData.reloadTimer += (hitCount*571);
                                if(particleData[cursor][0]<34){//Only actors below 34 are transformed.
                                    actors[particleData[cursor][0]].releaseState(particleData[cursor][6]); //Return sprite state.
                                    particleData[cursor][0] = targetActor; //The particle to pop into existance at the transformation id.
                                    particleData[cursor][6] = actors[particleData[cursor][0]].acquireState();
                                    if(particleData[cursor][6] == -1){
                                        System.out.println("MIMP returned -1");
                                        actors[particleData[cursor][0]].initHistory(48); //Clear the animator only.
                                        removeParticle(cursor);
                                    }
                                    else{
                                        actors[particleData[cursor][0]].restoreState(particleData[cursor][6]);
                                        particleData[cursor][5] = 0; //Reset the age.
                                    }
                                }
                        }
            }
            // The cursor goes forward even after removeParticle, so the particle moved down into
            // this row is not checked on this call.
            cursor++;
        }
        return hitCount;
    }

    /**
     * Eight particles of actor 10 go out in a symmetric fan with upward speeds between -4 and -10;
     * each one is dropped once the 48 rows are full.
     */
    public final void spawnRadial(int x, int y){ //Fire a fan of eight particles upwards.
        spawnParticleNear(10,x,y,-8,-4);
        spawnParticleNear(10,x,y,-6,-6);
        spawnParticleNear(10,x,y,-4,-8);
        spawnParticleNear(10,x,y,-1,-10);
        spawnParticleNear(10,x,y,1,-10);
        spawnParticleNear(10,x,y,4,-8);
        spawnParticleNear(10,x,y,6,-6);
        spawnParticleNear(10,x,y,8,-4);
    }

    /**
     * Releases the states of all 48 rows, including unused rows that hold zeros, and ignores any
     * failure before clearing the array.
     */
    public final void reset(){ //Dumps all of the particles and returns the sprite states.
        clearIndex = 0;
        while(clearIndex < 48){
            try{
                actors[particleData[clearIndex][0]].releaseState(particleData[clearIndex][6]); //Return sprite state.
            }
            catch(Exception e){

            }
            clearIndex++;
        }
        particleData = new int[48][7];// [0] is index in actors[], [1] is X position, [2] is Y position,
        //[3] is X speed, [4] is Y speed, [5] is age in frames,
        //[6] holds the state acquired from the actor.
        particleCount = 0;
    }

}
