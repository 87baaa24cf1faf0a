package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * Pools a fixed set of shot objects per weapon kind and keeps the ones in play in shots[]; nothing
 * is allocated while firing except the sprite arrays built by fire().
 */
public class ShotManager{
    int shotCount = 0; //Number of active shots in the shots array.
    /**
     * Shared loop counter used by almost every method, so no two of them may run interleaved on
     * this object.
     */
    int i = 0;
    Entity bullets[]; //An array to manage bullet objects.
    boolean bullets_inUse[]; //An array of booleans indicating which bullet objects inUse.
    Entity missiles[];
    boolean missiles_inUse[];
    Entity lasers[];
    boolean lasers_inUse[];
    Entity spread[];
    boolean spread_inUse[];
    Entity explosions[];
    boolean explosions_inUse[];
    Entity vulcan;
    Entity powerLaser;
    /**
     * Holds at most 32 live shots; shotCount is the next free index and entries from 0 to
     * shotCount-1 are never null.
     */
    Entity[] shots = new Entity[32]; //An array to manage all active shot objects.
    private Overlay overlay;
    private boolean overlayStarted;
    int type;
    
    public ShotManager(){

        // Each pool is filled once here, so every later alloc call hands back an existing object
        // rather than creating one.
        bullets = new Entity[16]; //We want to have 16 bullet objects available.
        bullets_inUse = new boolean[16];
        i = 0;
        while(i < 16){
            bullets[i] = new Enemy(0); //Create a new bullet object and switch false.
            bullets_inUse[i] = false;
            i++;
        }

        missiles = new Entity[5]; //We want to have 5 missile objects available.
        missiles_inUse = new boolean[5];
        i = 0;
        while(i < 5){
            missiles[i] = new PatrolEnemy(0); //Create a new missile object and switch false.
            missiles_inUse[i] = false;
            i++;
        }

        lasers = new Entity[2]; //We want to have 2 laser objects available.
        lasers_inUse = new boolean[2];
        i = 0;
        while(i < 2){
            lasers[i] = new Boss(0); //Create a new laser object and switch false.
            lasers_inUse[i] = false;
            i++;
        }

        spread = new Entity[4]; //We want to have 4 spread objects available.
        spread_inUse = new boolean[4];
        i = 0;
        while(i < 4){
            spread[i] = new SegmentedEnemy(); //Create a new spread object and switch false.
            spread_inUse[i] = false;
            i++;
        }

        explosions = new Entity[4]; //We want to have 4 explosion objects available.
        explosions_inUse = new boolean[4];
        i = 0;
        while(i < 4){
            explosions[i] = new HomingEnemy(0); //Create a new explosion object and switch false.
            explosions_inUse[i] = false;
            i++;
        }

        vulcan = new Enemy2();
        powerLaser = new OrbitingTurret();
    }

    /**
     * Returns false when the 32-slot limit is reached or any exception is thrown, and true
     * otherwise, including for types with no case where nothing is stored.
     */
    public final boolean fireWith(AnimatedSprite[] entities, int t, int x, int y, int dx, int dy, int frame){ //Start a shot of the given type with the given sprites.
        try{ //Put this function in the "try" code block.

            // Only the low byte chooses the case, but the full value of t is still passed on to
            // interact, so the upper bits reach the shot.
            type = t & 0xFF; //Keep the low byte of the shot type.

            if(shotCount >= 32) //Only fire this shot if transient limits have not been exceeded.
                return false;

            // The slot is cleared first so a type with no case leaves null there, which makes the
            // interact call below throw and end up in the catch.
            shots[shotCount] = null; //Clear the slot for the new shot.

            switch(type){ //Choose which shot to fire.
                case 0:
                    // The same single vulcan object is stored each time type 0 fires, so several
                    // entries in shots[] can point to one object.
                    shots[shotCount] = vulcan;
                    break;
                case 1:
                    shots[shotCount] = allocBullet(2);
                    break;
                case 2:
                    shots[shotCount] = allocBullet(0);
                    break;
                case 3:
                    shots[shotCount] = allocBullet(3);
                    break;
                case 4:
                    shots[shotCount] = allocSpread(0);
                    break;
                case 5:
                    // Like vulcan, the power laser is a single shared object rather than a pooled
                    // one.
                    shots[shotCount] = powerLaser;
                    break;
                case 6:
                    shots[shotCount] = allocLaser(1);
                    break;
                case 7:
                    shots[shotCount] = allocExplosion(1);
                    break;
                case 8:
                    shots[shotCount] = allocExplosion(2);
                    break;
                case 9:
                    shots[shotCount] = allocExplosion(3);
                    break;
                case 10:
                    shots[shotCount] = allocExplosion(4);
                    break;
                case 11:
                    shots[shotCount] = allocMissile(1);
                    break;
                case 12:
                    shots[shotCount] = allocMissile(2);
                    break;
                case 13:
                    shots[shotCount] = allocMissile(3);
                    break;
                case 14: //This type drives the overlay instead of a pooled shot.
                    // The overlay starts only once until clear() resets the flag, so repeat type
                    // 14 calls before then do nothing.
                    if(!overlayStarted){
                        overlayStarted = true;//Toggle flag to indicate that the overlay is running.
                        if(overlay==null){//If there is no overlay instance yet.
                            overlay = new Overlay();//Create a new overlay instance.
                            // The first start goes through interact with the sprites; later starts
                            // reuse the instance through restart, which is not given the sprites.
                            overlay.interact(entities,x,y,t,dx,dy,frame);//Set up the overlay effect on first use.
                        }
                        else{//The overlay instance already exists.
                            overlay.restart(x,y,dx,dy,frame);//Set up the overlay effect for subsequent calls.
                        }
                    }
                    break;//End switch case.
                case 15:
                    shots[shotCount] = allocLaser(2);
                    break;
                case 16:
                    shots[shotCount] = allocBullet(4);
                    break;
                case 17:
                    shots[shotCount] = allocBullet(1);
                    break;
                case 18:
                    shots[shotCount] = allocLaser(5);
                    break;
                case 19:
                    shots[shotCount] = allocLaser(3);
                    break;
                case 20:
                    shots[shotCount] = allocLaser(4);
                    break;

            }
            // Type 14 stores nothing in shots[], so it must skip interact and must not advance
            // shotCount.
            if(type == 14){
                //Don't interact.
            }
            else{
                shots[shotCount].interact(entities,x,y,t,dx,dy,frame);
                shotCount++;
            }

            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a new sprite array on every call and passes frame through to fireWith; any type above
     * 20 is rejected before reaching the pools.
     */
    public final boolean fire(int t, int x, int y, int dx, int dy, int frame){ //Pick the sprites for the shot type and fire it.

            type = t & 0xFF; 
            if(type == 0){
                return fireWith(new AnimatedSprite[]{GameData.vulcanSprite1,GameData.vulcanSprite2,GameData.vulcanSprite3,GameData.vulcanSprite4,GameData.vulcanSprite5,GameData.vulcanSprite6,GameData.vulcanSprite7}, t,x,y,dx,dy,frame);
            }
            else if(type == 1)
                return fireWith(new AnimatedSprite[]{GameData.shotType1Sprite}, t,x,y,dx,dy,frame);
            else if(type == 2)
                return fireWith(new AnimatedSprite[]{GameData.shotType2Sprite}, t,x,y,dx,dy,frame);
            else if(type == 3)
                return fireWith(new AnimatedSprite[]{GameData.shotType3Sprite},t,x,y,dx,dy,frame);
            else if(type == 4)
                return fireWith(new AnimatedSprite[]{GameData.spreadSprite1,GameData.spreadSprite2},t,x,y,dx,dy,frame);
            else if(type == 5)
                return fireWith(new AnimatedSprite[]{GameData.powerLaserSprite},t,x,y,dx,dy,frame);
            else if(type == 6)
                return fireWith(new AnimatedSprite[]{GameData.shotType6Sprite},t,x,y,dx,dy,frame);
            else if(type == 7 || type == 8 || type == 9 || type == 10)
                return fireWith(new AnimatedSprite[]{GameData.explosionSprite1,GameData.explosionSprite2},t,x,y,dx,dy,frame);
            else if(type == 11 || type == 12 || type == 13)
                return fireWith(new AnimatedSprite[]{GameData.missileSprite},t,x,y,dx,dy,frame);
            else if(type == 14){
                return fireWith(new AnimatedSprite[]{GameData.overlaySprite1,GameData.overlaySprite2,GameData.overlaySprite3},t,x,y,dx,dy,frame);
            }
            else if(type == 15)
                return fireWith(new AnimatedSprite[]{GameData.shotType15Sprite1,GameData.shotType15Sprite2,GameData.shotType15Sprite3,GameData.shotType15Sprite4},t,x,y,dx,dy,frame);
            else if(type == 16)
                return fireWith(new AnimatedSprite[]{GameData.shotType16Sprite},t,x,y,dx,dy,frame);
            else if(type == 17)
                if(GameData.soundPending)
                    return fireWith(new AnimatedSprite[]{GameData.overlaySprite3},t,x,y,dx,dy,frame);
                else
                    return fireWith(new AnimatedSprite[]{GameData.shotType17Sprite},t,x,y,dx,dy,frame);
            else if(type == 18)
                return fireWith(new AnimatedSprite[]{GameData.shotType18Sprite1,GameData.shotType18Sprite2},t,x,y,dx,dy,frame);
            else if(type == 19)
                return fireWith(new AnimatedSprite[]{GameData.spreadSprite1,GameData.spreadSprite2},t,x,y,dx,dy,frame);
            else if(type == 19)
                return fireWith(new AnimatedSprite[]{GameData.shotType20Sprite},t,x,y,dx,dy,frame);
            else if(type == 20)
                return fireWith(new AnimatedSprite[]{GameData.shotType20Sprite},t,x,y,dx,dy,frame);
            else
                return false;
    }

    /**
     * Same mapping as the six-argument fire, always with frame 0.
     */
    public final boolean fire(int t, int x, int y, int dx, int dy){ //Pick the sprites for the shot type and fire it with frame 0.

            type = t & 0xFF;
            if(type == 0){
                return fireWith(new AnimatedSprite[]{GameData.vulcanSprite1,GameData.vulcanSprite2,GameData.vulcanSprite3,GameData.vulcanSprite4,GameData.vulcanSprite5,GameData.vulcanSprite6,GameData.vulcanSprite7}, t,x,y,dx,dy,0);
            }
            else if(type == 1)
                return fireWith(new AnimatedSprite[]{GameData.shotType1Sprite}, t,x,y,dx,dy,0);
            else if(type == 2)
                return fireWith(new AnimatedSprite[]{GameData.shotType2Sprite}, t,x,y,dx,dy,0);
            else if(type == 3)
                return fireWith(new AnimatedSprite[]{GameData.shotType3Sprite},t,x,y,dx,dy,0);
            else if(type == 4)
                return fireWith(new AnimatedSprite[]{GameData.spreadSprite1,GameData.spreadSprite2},t,x,y,dx,dy,0);
            else if(type == 5)
                return fireWith(new AnimatedSprite[]{GameData.powerLaserSprite},t,x,y,dx,dy,0);
            else if(type == 6)
                return fireWith(new AnimatedSprite[]{GameData.shotType6Sprite},t,x,y,dx,dy,0);
            else if(type == 7 || type == 8 || type == 9 || type == 10)
                return fireWith(new AnimatedSprite[]{GameData.explosionSprite1,GameData.explosionSprite2},t,x,y,dx,dy,0);
            else if(type == 11 || type == 12 || type == 13)
                return fireWith(new AnimatedSprite[]{GameData.missileSprite},t,x,y,dx,dy,0);
            else if(type == 14){
                return fireWith(new AnimatedSprite[]{GameData.overlaySprite1,GameData.overlaySprite2,GameData.overlaySprite3},t,x,y,dx,dy,0);
            }
            else if(type == 15)
                return fireWith(new AnimatedSprite[]{GameData.shotType15Sprite1,GameData.shotType15Sprite2,GameData.shotType15Sprite3,GameData.shotType15Sprite4},t,x,y,dx,dy,0);
            else if(type == 16)
                return fireWith(new AnimatedSprite[]{GameData.shotType16Sprite},t,x,y,dx,dy,0);
            else if(type == 17)
                if(GameData.soundPending)
                    return fireWith(new AnimatedSprite[]{GameData.overlaySprite3},t,x,y,dx,dy,0);
                else
                    return fireWith(new AnimatedSprite[]{GameData.shotType17Sprite},t,x,y,dx,dy,0);
            else if(type == 18)
                return fireWith(new AnimatedSprite[]{GameData.shotType18Sprite1,GameData.shotType18Sprite2},t,x,y,dx,dy,0);
            else if(type == 19)
                return fireWith(new AnimatedSprite[]{GameData.spreadSprite1,GameData.spreadSprite2},t,x,y,dx,dy,0);
            else if(type == 20)
                return fireWith(new AnimatedSprite[]{GameData.shotType20Sprite},t,x,y,dx,dy,0);
            else
                return false;
    }

    /**
     * Only the first shotCount entries are visited; the overlay is cleared every tick while it
     * runs.
     */
    public final void update(){
        i = 0;
        i=0;
        while(i<shotCount){
            // A dead shot is reset here but stays in shots[]; only clear() empties the array.
            if(shots[i].isDead()){
                shots[i].reset();
            }
            i++;
        }
        if(overlayStarted) {
            overlay.clear();
        }
    }

    public final void draw(Graphics g, int x, int y){
        i = 0;
        i=0;
        while(i<shotCount){
            if(shots[i].isDead()){
                shots[i].paint(g, x, y);
            }
            i++;
        }
        if(overlayStarted){
            overlay.draw(g, x, y);
        }
    }

    /**
     * Returns the first active shot whose getType() equals t, or null if none does; the full t is
     * compared, not just its low byte.
     */
    public final Entity findByType(int t){
        i = 0;
        while(i < shotCount){
            if(t == shots[i].getType())
                return shots[i];
            i++;
        }
        return null;
    }

    /**
     * Calls update() on each active shot, ignoring failures, then swaps in a new empty array; the
     * inUse flags of the pools are cleared.
     */
    public final void clear(){ //Clears out the active shot manager array.
        try{
            i=0;
            while(i<shotCount){
                try{
                    shots[i].update();
                }
                catch(Exception e){}
                shots[i] = null;
                i++;
            }
        }
        catch(Exception e){}
        // A new array replaces the old one, so any other reference to the old shots[] no longer
        // sees changes.
        shots = new Entity[32];
        for(i = 0; i < bullets_inUse.length; i++) bullets_inUse[i] = false;
        for(i = 0; i < missiles_inUse.length; i++) missiles_inUse[i] = false;
        for(i = 0; i < lasers_inUse.length; i++) lasers_inUse[i] = false;
        for(i = 0; i < spread_inUse.length; i++) spread_inUse[i] = false;
        for(i = 0; i < explosions_inUse.length; i++) explosions_inUse[i] = false;
        shotCount = 0;
        overlayStarted = false;
    }


    /**
     * Takes the first free bullet and passes its slot number as the second argument to
     * setPosition.
     */
    public final Entity allocBullet(int type){ //Hand out a free bullet object.
        i = 0;
        while(i < bullets.length){
            if(!bullets_inUse[i]){
                bullets[i].setPosition(type, i, 0);
                bullets_inUse[i] = true;
                return bullets[i];
            }
            i++;
        }
        //If all bullets ARE used, then reposition bullet slot 0 with new type.
        bullets[0].setPosition(type, 0, 0);
        bullets_inUse[0] = true;
        return bullets[0];

    }

    public final Entity allocMissile(int type){
        i = 0;
        while(i < missiles.length){
            if(!missiles_inUse[i]){
                missiles[i].setPosition(type, i, 0);
                missiles_inUse[i] = true;
                return missiles[i];
            }
            i++;
        }
        //If all missiles ARE used, then reposition missile slot 0 with new type.
        missiles[0].setPosition(type, 0, 0);
        missiles_inUse[0] = true;
        return missiles[0];
    }

    public final Entity allocLaser(int type){
        i = 0;
        while(i < lasers.length){
            if(!lasers_inUse[i]){
                lasers[i].setPosition(type, i, 0);
                lasers_inUse[i] = true;
                return lasers[i];
            }
            i++;
        }
        //If all lasers ARE used, then reposition laser slot 0 with new type.
        lasers[0].setPosition(type, 0, 0);
        lasers_inUse[0] = true;
        return lasers[0];

    }

    public final Entity allocSpread(int type){
        i = 0;
        while(i < spread.length){
            if(!spread_inUse[i]){
                spread[i].setPosition(type, i, 0);
                spread_inUse[i] = true;
                return spread[i];
            }
            i++;
        }
        //If the searched slots ARE used, then reposition slot 0 with new type.
        spread[0].setPosition(type, 0, 0);
        spread_inUse[0] = true;
        return spread[0];
    }

    public final Entity allocExplosion(int type){
        i = 0;
        while(i < explosions.length){
            if(!explosions_inUse[i]){
                explosions[i].setPosition(type, i, 0);
                explosions_inUse[i] = true;
                return explosions[i];
            }
            i++;
        }
        //If the searched slots ARE used, then reposition slot 0 with new type.
        explosions[0].setPosition(type, 0, 0);
        explosions_inUse[0] = true;
        return explosions[0];
    }
}
