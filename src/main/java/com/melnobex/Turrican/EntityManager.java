/*
 * Keeps fixed pools of reusable game objects and a list of up to 32 entities that are live in the
 * current level. addEntity maps the low byte of a type code to a pool or to one of two shared
 * objects, initialises that object and appends it to the list. updateEntity and spawnEntity first
 * pick the sprite set for the type and then call addEntity. updateAll and drawAll walk the list
 * each frame, and clearEntities empties it and clears every pool flag so the same objects are
 * handed out again. Type 14 is kept apart as one shared MovingPlatform that is updated and drawn
 * after the list.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class EntityManager {

    /**
     * Number of filled entries at the front of miscEntities and the index the next add writes to;
     * every loop over the list stops here, so entries at or past it are never touched.
     */
    int enemyCount = 0;
    /**
     * Loop counter shared by every loop in this class, including the acquire methods that
     * addEntity calls; a loop must not call another looping method of this class, or the inner
     * loop overwrites the outer position.
     */
    int loopIndex = 0;

    /**
     * Each pool has a parallel active flag; a flag is set on acquire and cleared when the entity
     * ends or clearEntities runs, so it marks a slot handed out since the last clear.
     */
    GameEntity[] enemies = new GameEntity[16];
    boolean[] enemyActive = new boolean[16];

    GameEntity[] collectibles = new GameEntity[5];
    boolean[] collectibleActive = new boolean[5];

    GameEntity[] bosses = new GameEntity[2];
    boolean[] bossActive = new boolean[2];

    GameEntity[] platforms = new GameEntity[4];
    boolean[] platformActive = new boolean[4];

    GameEntity[] shooters = new GameEntity[4];
    boolean[] shooterActive = new boolean[4];

    /**
     * Single shared object for type 0, created as an Explosion; each type-0 add reinitialises and
     * lists this same instance again.
     */
    GameEntity playerRef;

    /**
     * Single shared object for type 5, created as a PlayerCharacter and reused the same way.
     */
    GameEntity specialEntity;

    /**
     * Live list, filled from index 0 in add order, which is also the update and draw order; it
     * holds references to pool or shared objects.
     */
    GameEntity[] miscEntities = new GameEntity[32];

    private MovingPlatform mainPlatform;
    /**
     * Set by the first type-14 add after a clear; while set, updateAll and drawAll include
     * mainPlatform and further type-14 adds do nothing.
     */
    private boolean platformReady;

    /**
     * Low byte of the type from the latest addEntity, updateEntity or spawnEntity call; each of
     * those overwrites it before use.
     */
    int entityTotal;

    /**
     * Builds every pool object once; later code only reinitialises them through onHit and init.
     * The enemies pool is filled with EnemyShooter, platforms with PlayerBullet and shooters with
     * BasicEnemy.
     */
    public EntityManager()
    {
        for(loopIndex=0;loopIndex<enemies.length;loopIndex++)
        {
            enemies[loopIndex] = new EnemyShooter(0);
            enemyActive[loopIndex] = false;
        }
        for(loopIndex=0;loopIndex<collectibles.length;loopIndex++)
        {
            collectibles[loopIndex] = new Collectible(0);
            collectibleActive[loopIndex] = false;
        }
        for(loopIndex=0;loopIndex<bosses.length;loopIndex++)
        {
            bosses[loopIndex] = new BossEnemy(0);
            bossActive[loopIndex] = false;
        }
        for(loopIndex=0;loopIndex<platforms.length;loopIndex++)
        {
            platforms[loopIndex] = new PlayerBullet();
            platformActive[loopIndex] = false;
        }
        for(loopIndex=0;loopIndex<shooters.length;loopIndex++)
        {
            shooters[loopIndex] = new BasicEnemy(0);
            shooterActive[loopIndex] = false;
        }
        playerRef = new Explosion();
        specialEntity = new PlayerCharacter();
    }

    /**
     * Returns true when the entity was listed or type 14 handled, false when the list is full or
     * any step throws. Only the low byte picks the case but the whole type reaches init, so 0x10B
     * selects case 11, acquireCollectible(1), while init still receives 0x10B.
     */
    public boolean addEntity(AnimatedSprite[] aas, int type, int posx, int posy, int spriteIndex, int mx, int my)
    {
        try
        {
            entityTotal = (type & 0xff);

            // A full list is rejected before any pool slot is taken, so the pool flags stay
            // unchanged.
            if(enemyCount>=32)
            {
                return false;
            }

            // Clears an object left here by an earlier add whose init threw; without this, a type
            // with no case would init and count that stale object instead of failing.
            miscEntities[enemyCount] = null;

            // The number given to an acquire method reaches the chosen object's onHit as its first
            // argument; types 1, 2, 3, 16 and 17 all draw from the enemies pool with 2, 0, 3, 4
            // and 1.
            switch(entityTotal)
            {
                case 0:
                    miscEntities[enemyCount] = playerRef;
                    break;
                case 1:
                    miscEntities[enemyCount] = acquireEnemy(2);
                    break;
                case 2:
                    miscEntities[enemyCount] = acquireEnemy(0);
                    break;
                case 3:
                    miscEntities[enemyCount] = acquireEnemy(3);
                    break;
                case 4:
                    miscEntities[enemyCount] = acquirePlatform(0);
                    break;
                case 5:
                    miscEntities[enemyCount] = specialEntity;
                    break;
                case 6:
                    miscEntities[enemyCount] = acquireBoss(1);
                    break;
                case 7:
                    miscEntities[enemyCount] = acquireShooter(1);
                    break;
                case 8:
                    miscEntities[enemyCount] = acquireShooter(2);
                    break;
                case 9:
                    miscEntities[enemyCount] = acquireShooter(3);
                    break;
                case 10:
                    miscEntities[enemyCount] = acquireShooter(4);
                    break;
                case 11:
                    miscEntities[enemyCount] = acquireCollectible(1);
                    break;
                case 12:
                    miscEntities[enemyCount] = acquireCollectible(2);
                    break;
                case 13:
                    miscEntities[enemyCount] = acquireCollectible(3);
                    break;
                case 14: // single shared platform, not stored in the entity list
                    // Only the first type-14 add after a clear has any effect; later ones return
                    // true and leave the platform as it is.
                    if(!platformReady)
                    {
                        platformReady = true;
                        // The first use ever builds and inits the platform; after a clear the same
                        // object is reused through exitApp, which receives the position,
                        // spriteIndex, mx and my but not aas or type.
                        if(mainPlatform==null)
                        {
                            mainPlatform = new MovingPlatform();
                            mainPlatform.init(aas,posx,posy,type,spriteIndex,mx,my);
                        }
                        else
                        {
                            mainPlatform.exitApp(posx, posy, spriteIndex, mx, my);
                        }
                    }
                    break;
                case 15:
                    miscEntities[enemyCount] = acquireBoss(2);
                    break;
                case 16:
                    miscEntities[enemyCount] = acquireEnemy(4);
                    break;
                case 17:
                    miscEntities[enemyCount] = acquireEnemy(1);
                    break;
                case 18:
                    miscEntities[enemyCount] = acquireBoss(5);
                    break;
                case 19:
                    miscEntities[enemyCount] = acquireBoss(3);
                    break;
                case 20:
                    miscEntities[enemyCount] = acquireBoss(4);
                    break;
                // Any other type leaves the slot null, so the init call below throws and the catch
                // returns false without counting an entry.
                default:
                    break;
            }
            // The count advances only after init returns, so a throwing init leaves the object out
            // of the list while its pool flag stays set.
            if(entityTotal!=14)
            {
                miscEntities[enemyCount].init(aas,posx,posy,type,spriteIndex,mx,my);
                enemyCount++;
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Picks the sprite array for the low byte of type and forwards i as spriteIndex, posx2 as mx
     * and posy2 as my. Types above 20 return false without touching the list. For type 17 the
     * array depends on GameState.leftHeld at the moment of the call.
     */
    public boolean updateEntity(int type, int posx, int posy, int i, int posx2, int posy2)
    {
        entityTotal = (type & 0xff);
        return (entityTotal==0)?addEntity(new AnimatedSprite[]{GameState.spritePlayer,
                                                        GameState.spritePlayerRun,
                                                        GameState.spritePlayerJump,
                                                        GameState.spritePlayerShoot,
                                                        GameState.spriteEnemy1,
                                                        GameState.spriteEnemy2,
                                                        GameState.spriteEnemy3},type,posx,posy,i,posx2,posy2):
            (entityTotal==1)?addEntity(new AnimatedSprite[]{GameState.spriteEnemy4},type,posx,posy,i,posx2,posy2) :
            (entityTotal==2)?addEntity(new AnimatedSprite[]{GameState.spriteEffect1},type,posx,posy,i,posx2,posy2) :
            (entityTotal==3)?addEntity(new AnimatedSprite[]{GameState.spriteEffect2},type,posx,posy,i,posx2,posy2) :
            (entityTotal==4)?addEntity(new AnimatedSprite[]{GameState.spriteEffect3,
                                                        GameState.spriteEffect4},type,posx,posy,i,posx2,posy2) :
            (entityTotal==5)?addEntity(new AnimatedSprite[]{GameState.spriteEffect5},type,posx,posy,i,posx2,posy2) :
            (entityTotal==6)?addEntity(new AnimatedSprite[]{GameState.spriteEffect7},type,posx,posy,i,posx2,posy2) :
            (entityTotal==7 || entityTotal==8 || entityTotal==9 || entityTotal==10)?
                    addEntity(new AnimatedSprite[]{GameState.spriteEnemy5, GameState.spriteEnemy6},type,posx,posy,i,posx2,posy2) :
            (entityTotal==11  || entityTotal==12 || entityTotal==13)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc5},type,posx,posy,i,posx2,posy2) :
            (entityTotal==14)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc6,
                                                            GameState.spriteMisc7,
                                                            GameState.spriteMisc10},type,posx,posy,i,posx2,posy2) :
            (entityTotal==15)?
                    addEntity(new AnimatedSprite[]{GameState.spriteEffect8,
                                                                GameState.spriteEffect9,
                                                                GameState.spriteEffect10,
                                                                GameState.spriteMisc1},type,posx,posy,i,posx2,posy2) :
            (entityTotal==16)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc8},type,posx,posy,i,posx2,posy2) :
            (entityTotal==17)?
                    (GameState.leftHeld?
                            addEntity(new AnimatedSprite[]{GameState.spriteMisc10},type,posx,posy,i,posx2,posy2) :
                            addEntity(new AnimatedSprite[]{GameState.spriteMisc9},type,posx,posy,i,posx2,posy2)) :
            (entityTotal==18)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc2, GameState.spriteMisc3},type,posx,posy,i,posx2,posy2) :
            (entityTotal==19)?
                    addEntity(new AnimatedSprite[]{GameState.spriteEffect3, GameState.spriteEffect4},type,posx,posy,i,posx2,posy2) :
            (entityTotal==19)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc4},type,posx,posy,i,posx2,posy2) :
            (entityTotal==20)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc4},type,posx,posy,i,posx2,posy2) :
                    false;
    }

    /**
     * Same sprite choice as updateEntity with one value fewer: posx2 goes to mx and my is always
     * 0.
     */
    public boolean spawnEntity(int type, int posx, int posy, int i, int posx2)
    {
        entityTotal = (type & 0xff);
        return (entityTotal==0)?addEntity(new AnimatedSprite[]{GameState.spritePlayer,
                                                        GameState.spritePlayerRun,
                                                        GameState.spritePlayerJump,
                                                        GameState.spritePlayerShoot,
                                                        GameState.spriteEnemy1,
                                                        GameState.spriteEnemy2,
                                                        GameState.spriteEnemy3},type,posx,posy,i,posx2,0):
            (entityTotal==1)?addEntity(new AnimatedSprite[]{GameState.spriteEnemy4},type,posx,posy,i,posx2,0) :
            (entityTotal==2)?addEntity(new AnimatedSprite[]{GameState.spriteEffect1},type,posx,posy,i,posx2,0) :
            (entityTotal==3)?addEntity(new AnimatedSprite[]{GameState.spriteEffect2},type,posx,posy,i,posx2,0) :
            (entityTotal==4)?addEntity(new AnimatedSprite[]{GameState.spriteEffect3,
                                                        GameState.spriteEffect4},type,posx,posy,i,posx2,0) :
            (entityTotal==5)?addEntity(new AnimatedSprite[]{GameState.spriteEffect5},type,posx,posy,i,posx2,0) :
            (entityTotal==6)?addEntity(new AnimatedSprite[]{GameState.spriteEffect7},type,posx,posy,i,posx2,0) :
            (entityTotal==7 || entityTotal==8 || entityTotal==9 || entityTotal==10)?
                    addEntity(new AnimatedSprite[]{GameState.spriteEnemy5, GameState.spriteEnemy6},type,posx,posy,i,posx2,0) :
            (entityTotal==11  || entityTotal==12 || entityTotal==13)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc5},type,posx,posy,i,posx2,0) :
            (entityTotal==14)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc6,
                                                    GameState.spriteMisc7,
                                                    GameState.spriteMisc10},type,posx,posy,i,posx2,0) :
            (entityTotal==15)?
                    addEntity(new AnimatedSprite[]{GameState.spriteEffect8,
                                                            GameState.spriteEffect9,
                                                            GameState.spriteEffect10,
                                                            GameState.spriteMisc1},type,posx,posy,i,posx2,0) :
            (entityTotal==16)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc8},type,posx,posy,i,posx2,0) :
            (entityTotal==17)?
                    (GameState.leftHeld?addEntity(new AnimatedSprite[]{GameState.spriteMisc10},type,posx,posy,i,posx2,0) :
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc9},type,posx,posy,i,posx2,0)) :
            (entityTotal==18)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc2, GameState.spriteMisc3},type,posx,posy,i,posx2,0) :
            (entityTotal==19)?
                    addEntity(new AnimatedSprite[]{GameState.spriteEffect3, GameState.spriteEffect4},type,posx,posy,i,posx2,0) :
            (entityTotal==20)?
                    addEntity(new AnimatedSprite[]{GameState.spriteMisc4},type,posx,posy,i,posx2,0) :
                    false;
    }

    /**
     * Calls reset on each listed entity that reports itself active, then on the platform if one is
     * set up; inactive entries stay listed and skip the frame. Relies on every entry below
     * enemyCount being non-null, which addEntity keeps by counting only after init succeeds.
     */
    public void updateAll()
    {
        loopIndex=0;
        for(loopIndex=0;loopIndex<enemyCount;loopIndex++)
        {
            if(miscEntities[loopIndex].isActive())
            {
                miscEntities[loopIndex].reset();
            }
        }
        if(platformReady)
        {
            mainPlatform.reset();
        }
    }

    /**
     * Draws active listed entities in list order with g and both offsets unchanged, then the
     * platform last, so it paints over any entity it overlaps.
     */
    public void drawAll(Graphics g,int i, int j)
    {
        loopIndex=0;
        for(loopIndex=0;loopIndex<enemyCount;loopIndex++)
        {
            if(miscEntities[loopIndex].isActive())
            {
                miscEntities[loopIndex].draw(g,i,j);
            }
        }
        if(platformReady)
        {
            mainPlatform.draw(g,i,j);
        }
    }

    /**
     * Linear search comparing count with each listed entity's getWidth; returns the first match in
     * list order, inactive ones included, or null when none matches or the list is empty.
     */
    public GameEntity getEntityById(int count)
    {
        for(loopIndex=0;loopIndex<enemyCount;loopIndex++)
        {
            if(count == miscEntities[loopIndex].getWidth())
            {
                return miscEntities[loopIndex];
            }
        }
        return null;
    }

    /**
     * Calls update on each listed entity, then resets the list, every pool flag and the platform
     * flag. Pool objects and mainPlatform are kept, so only the list array is reallocated.
     */
    public void clearEntities()
    {
        try
        {
            for(loopIndex=0;loopIndex<enemyCount;loopIndex++)
            {
                // An exception from one entity is swallowed here so the remaining entities are
                // still processed and nulled.
                try
                {
                    miscEntities[loopIndex].update();
                }
                catch(Exception e)
                {
                }
                miscEntities[loopIndex] = null;
            }
        }
        catch(Exception e)
        {
        }
        // A fresh array drops every reference, including ones past enemyCount; the pools
        // themselves are kept and their active flags are cleared.
        miscEntities = new GameEntity[32];
        for(loopIndex=0;loopIndex<enemyActive.length;loopIndex++)
        {
            enemyActive[loopIndex] = false;
        }
        for(loopIndex=0;loopIndex<collectibleActive.length;loopIndex++) collectibleActive[loopIndex] = false;
        for(loopIndex=0;loopIndex<bossActive.length;loopIndex++) bossActive[loopIndex] = false;
        for(loopIndex=0;loopIndex<platformActive.length;loopIndex++) platformActive[loopIndex] = false;
        for(loopIndex=0;loopIndex<shooterActive.length;loopIndex++) shooterActive[loopIndex] = false;
        enemyCount = 0;
        platformReady = false;
    }

    /**
     * Returns the first pooled enemy not handed out since the last clear; once all 16 are used it always
     * reinitialises and returns slot 0, even if slot 0 is still listed.
     */
    public GameEntity acquireEnemy(int index)
    {
        // The slot number goes to onHit as its second argument: with slots 0 and 1 taken,
        // enemies[2] is set up with onHit(index, 2, 0).
        for(loopIndex=0;loopIndex<enemies.length;loopIndex++)
        {
            if(!enemyActive[loopIndex])
            {
                enemies[loopIndex].onHit(index,loopIndex,0);
                enemyActive[loopIndex] = true;
                return enemies[loopIndex];
            }
        }
        enemies[0].onHit(index,0,0);
        enemyActive[0] = true;
        return enemies[0];
    }

    /**
     * Same scheme over five slots: the sixth acquire since the last clear reinitialises
     * collectibles[0] and returns it, so if that object is still listed it then appears twice.
     */
    public GameEntity acquireCollectible(int index)
    {
        for(loopIndex=0;loopIndex<collectibles.length;loopIndex++)
        {
            if(!collectibleActive[loopIndex])
            {
                collectibles[loopIndex].onHit(index,loopIndex,0);
                collectibleActive[loopIndex] = true;
                return collectibles[loopIndex];
            }
        }
        collectibles[0].onHit(index,0,0);
        collectibleActive[0] = true;
        return collectibles[0];
    }

    /**
     * Same scheme with only two slots, so a third boss since the last clear reinitialises
     * bosses[0] even while it is listed.
     */
    public GameEntity acquireBoss(int index)
    {
        for(loopIndex=0;loopIndex<bosses.length;loopIndex++)
        {
            if(!bossActive[loopIndex])
            {
                bosses[loopIndex].onHit(index,loopIndex,0);
                bossActive[loopIndex] = true;
                return bosses[loopIndex];
            }
        }
        bosses[0].onHit(index,0,0);
        bossActive[0] = true;
        return bosses[0];
    }

    /**
     * Returns the first free platform; once all four are taken it reinitialises slot 0.
     */
    public GameEntity acquirePlatform(int index)
    {
        for(loopIndex=0;loopIndex<platforms.length;loopIndex++)
        {
            if(!platformActive[loopIndex])
            {
                platforms[loopIndex].onHit(index,loopIndex,0);
                platformActive[loopIndex] = true;
                return platforms[loopIndex];
            }
        }
        // Only type 4 draws from this pool, so the fifth type-4 add since a clear lands here.
        platforms[0].onHit(index,0,0);
        platformActive[0] = true;
        return platforms[0];
    }

    /**
     * Like acquirePlatform, for the four shooters.
     */
    public GameEntity acquireShooter(int index)
    {
        for(loopIndex=0;loopIndex<shooters.length;loopIndex++)
        {
            if(!shooterActive[loopIndex])
            {
                shooters[loopIndex].onHit(index,loopIndex,0);
                shooterActive[loopIndex] = true;
                return shooters[loopIndex];
            }
        }
        // Types 7 to 10 all share these four slots, so a fifth add of any mix of those types
        // reuses shooters[0].
        shooters[0].onHit(index,0,0);
        shooterActive[0] = true;
        return shooters[0];
    }
}
