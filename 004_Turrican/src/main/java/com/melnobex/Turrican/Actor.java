/*
 * Runs every moving object in the level from one mutable class, where the state field picks the
 * behavior: -1 is a free slot, 0 the player, 1 to 3 three enemy behaviors and 6 a pickup. Each
 * tick, update dispatches on state. Movement goes through moveX, applyVelocity and fall, and all
 * three rely on isBlocked to test the tile map, which includes two diagonal slope tiles. Combat
 * runs through the shared effects particle pool: the player adds shots to it, and checkHits scans
 * it for shots tagged for the other side. Static fields such as dying, jetFuel, lives and
 * killCount are shared by all instances, so the player's death sequence also makes every enemy
 * explode on its next update.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

// Facing: 0 = right, 1 = left.
// Player modes: 0 stand, 1 duck, 2 jump, 3 run, 4 ball, 5 spin, 6 jetpack.
// Positions and velocities of particles and the jetpack use 16.16 fixed point.
public final class Actor
{
  /**
   * Behavior selector: -1 marks a free slot that update and draw skip, 0 is the player, 1 a
   * walking enemy, 2 a flying enemy, 3 a stationary shooter and 6 a pickup.
   */
  public int state;
  /**
   * One row per state. Column 0 is starting health, column 1 is copied into animIndex (the damage
   * this actor deals on contact) and column 2 is the score added on a kill. For example, state 1
   * starts with 50 health, deals 1 on contact and scores 59.
   */
  public static int[][] typeTable={{100,0,0},{50,1,59},{20,1,77},{100,1,131},{150,0,57},{100,5,201},{0,0,0},{40,0,11},{0,0,0},{2500,0,25143},{5000,1,25143}};
  
  public int posX,posY;
  public int facing;
  public int fallSpeed;
  public int hSpeed,vSpeed;
  public int speed;
  /**
   * Shared by every actor; fall clamps fallSpeed to this each call.
   */
  public static int maxFallSpeed;
  public boolean onGround;
  public int mode;
  public int health;
  public int extentLeft,extentRight;
  public int extentUp,extentDown;
  /**
   * Starts at -1 so the first update sees 0. Once age reaches lifetime it stays there and the
   * actor is removed as soon as it leaves the screen.
   */
  int age;
  int lifetime;
  int targetX,targetY;
  int animIndex;
  int holdTime;
  int frame;
  /**
   * Aim vectors for the 33 spin-mode frames, paired with sinTable. Frame 0 gives (7,0), pointing
   * right, and frame 16 gives (-8,0), pointing left, so spin starts at one of those two frames.
   */
  int[] cosTable={7,7,7,6,5,4,3,1,0,-2,-3,-5,-6,-7,-8,-8,-8,-8,-8,-8,-7,-6,-4,-3,-1,0,2,3,4,6,6,7,7};
  int[] sinTable={0,1,2,4,5,6,7,7,7,7,7,6,5,4,3,2,0,-1,-3,-4,-6,-7,-8,-8,-8,-8,-8,-8,-7,-6,-4,-3,-2};
  int attackType;
  int savedAttackType;
  int attackCooldown;
  /**
   * Cooldown ticks indexed by attackType 0 to 2. Spin fire (type 3) leaves the cooldown untouched.
   */
  int[] attackCooldowns={5,7,6};
  int attackLevel;
  /**
   * Static scratch values for the muzzle point and the horizontal shot speed of plus or minus 8
   * pixels per tick.
   */
  static int shotX,shotY,shotDir;
  static int jetFuel;
  static int lives;
  /**
   * Static, so while the player is dying every enemy forces its own health to -1 and explodes.
   */
  static boolean dying;
  static int deathTimer;
  static int invulnTimer;
  static int bounceSpeed;
  int subFrame;
  public int homeX,homeY;
  int shotTimer;
  static int shotInterval;
  int variant;
  static int killCount;
  static int killLimit=5;
  int tileCol,tileRow;
  boolean blocked;
  int yVelocity;
  /**
   * Vertical position in 16.16 used only in jetpack mode; posY is rebuilt from it each tick as
   * yFixed>>16.
   */
  int yFixed;
  int regenTimer;
  int moveAccel;
  int maxAccel=7;
  boolean headBlocked;
  int tileRemainder;
  boolean onSlope;
  boolean hitCeiling;
  /**
   * While true, the slope branches of isBlocked leave onSlope alone, so probing a shot position
   * does not disturb the actor's own slope state.
   */
  boolean probeOnly;
  /**
   * Static scratch for the box tests in overlaps and checkHits; after a call they describe only
   * that call's last test.
   */
  static boolean overlapX,overlapY;
  /**
   * Scratch loop state for checkHits and scatterDebris.
   */
  int index,otherX,otherY,otherType;
  boolean hitAny;
  int hitSide;
  int damage;
  int debrisCount;
  int debrisVx,debrisVy;
  
  public final void deactivate()
  {
    state=-1;
  }
  
  public final void spawn(int newState,int spawnX,int spawnY,int spawnFacing,int[] extra)
  {
    // Logs the spawn point only when the player is spawned.
    if(newState==0)
    {
      System.out.println("X = "+spawnX);
      System.out.println("Y = "+spawnY);
      System.out.println("D = "+spawnFacing);
    }
    
    // State, position and speeds are set before the checks below, so an early return still leaves
    // the slot live with that state.
    state=newState;
    posX=spawnX;
    posY=spawnY;
    facing=spawnFacing;
    fallSpeed=1;
    hSpeed=0;
    vSpeed=0;
    
    // Any of these three returns skips the per-type setup, so health, animIndex and extents keep
    // whatever this slot held before.
    if(isBlocked(spawnX,spawnY)) return;
    if(spawnX<64) return;
    if(spawnY<64) return;
    
    health=typeTable[state][0];
    animIndex=typeTable[state][1];
    
    switch(state)
    {
      case 0:
      frame=0;
      attackType=1;
      attackLevel=0;
      // Resets the static jet fuel to its maximum of 50 and clears the shared death and
      // invulnerability flags.
      jetFuel=50;
      deathTimer=0;
      dying=false;
      invulnTimer=0;
      speed=6;
      mode=0;
      return;
      
      case 1:
      // A walker's facing is chosen on its first update, when age reaches 0.
      age=-1;
      lifetime=500;
      speed=2+Game.nextRandom(3);
      extentLeft=9;
      extentRight=10;
      extentUp=15;
      extentDown=0;
      mode=0;
      return;
      
      case 2:
      age=-1;
      lifetime=750;
      speed=2;
      mode=0;
      extentLeft=9;
      extentRight=9;
      extentUp=9;
      extentDown=0;
      homeX=spawnX;
      homeY=spawnY;
      // The first wander target is picked around the spawn point, which also becomes homeX and
      // homeY.
      targetX=spawnX-(Game.nextRandom(Game.TILE_SIZE)-16);
      targetY=spawnY-(Game.nextRandom(Game.TILE_SIZE)+16);
      return;
      
      case 3:
      age=-1;
      lifetime=1000;
      speed=0;
      extentLeft=7;
      extentRight=8;
      extentUp=14;
      extentDown=0;
      return;
      
      case 6:
      age=-1;
      lifetime=100;
      variant=Game.nextRandom(5);
      // Keeps variant at most 4 so it lands on one of the five pickup cases handled in update.
      if(variant>4) variant=4;
      hSpeed=Game.nextRandom(10)-5;
      // The pickup pops upward and drifts sideways before falling.
      vSpeed=-7;
      extentLeft=7;
      extentRight=7;
      extentUp=7;
      extentDown=7;
      break;
      
      default:
      break;
    }
  }
  
  public final void update()
  {
    switch(state)
    {
      case -1:
      return;
      
      case 0:
      updatePlayer();
      return;
      
      case 1:
      
      // A shot hit knocks the walker up and away from the shot. hitSide 0 means the shot was left
      // of the walker, so it is pushed right by 7.
      if(checkHits(false))
      {
        health-=damage;
        
        vSpeed=-6;
        if(hitSide==0) hSpeed+=7;
        else hSpeed-=7;
      }
      
      // The player's static dying flag kills every walker as well.
      if(dying) health=-1;
      if(health<0)
      {
        Game.effects.addParticle(Game.expl1Sprite,posX,posY-8,0,0,16);
        Game.effects.addParticle(Game.expl1Sprite,posX-2,posY-8,2<<16,1<<16,16);
        Game.effects.addParticle(Game.expl1Sprite,posX+2,posY-8,-2<<16,1<<16,16);
        GameScreen.score+=typeTable[state][2];
        // killCount is static and shared by walkers and fliers. With killLimit 5, the sixth kill
        // resets the count and turns this same slot into a pickup instead of freeing it.
        if(++killCount>killLimit)
        {
          killCount=0;
          spawn(6,posX,posY,0,null);
          return;
        }
        state=-1;
        return;
      }
      
      // age becomes 0 only on the first update, so the walker faces the player once at birth and
      // keeps that facing until it hits a wall.
      if(++age==0)
      {
        if(Game.player.posX<=posX) facing=1;
        else facing=0;
      }
      else if(age>=lifetime)
      {
        age=lifetime;
        
        // Past its lifetime, the walker is removed once it is left of the camera or more than 128
        // pixels right of it, the same width draw uses for its clip.
        if((posX-Game.cameraX<0) ||
           (posX-Game.cameraX>128))
        {
          state=-1;
          return;
        }
      }
      
      // mode doubles as the sprite sequence, so a stomped walker (mode 1) shows a different
      // animation.
      Game.badguy1Sprite.setSequence(mode);
      subFrame++;
      // The frame wraps one short of the sequence length, so the last entry of the sequence is
      // never shown.
      if(subFrame>=Game.badguy1Sprite.sequences[mode].length-1) subFrame=0;
      Game.badguy1Sprite.setFrame(subFrame);
      
      if(facing==0)
      {
        // moveX returns true when a wall pushed the walker back. If the tile one step ahead and
        // one tile up is also solid, the walker turns and backs off 4 pixels; otherwise the wall
        // is one tile high and it jumps with vSpeed -9.
        if(moveX(speed))
        {
          if(isBlocked(posX+Game.TILE_SIZE,posY-Game.TILE_SIZE-1))
          {
            facing=1;
            
            moveX(-4);
          }
          else vSpeed=-9;
        }
      }
      else
      {
        if(moveX(-speed))
        {
          if(isBlocked(posX-Game.TILE_SIZE,posY-Game.TILE_SIZE-1))
          {
            facing=0;
            
            moveX(4);
          }
          else vSpeed=-9;
        }
      }
      
      // Contact is skipped once stomped (mode 1), so a stomped walker neither hurts nor is hurt
      // again. Both sides swap contact damage: the walker loses the player's animIndex (15 in ball
      // mode, else 0), and the player takes the walker's.
      if((mode!=1) && Game.player.overlaps(this))
      {
        health-=Game.player.animIndex;
        Game.player.takeDamage(animIndex);
        
        // A stomp needs the player to be airborne with feet more than 4 pixels above the walker's
        // feet. The player bounces with vSpeed -12, the walker speeds up, and age jumps to
        // lifetime so it is removed once off-screen.
        if((!Game.player.onGround) && (Game.player.posY<posY-4))
        {
          speed+=3;
          
          vSpeed=-7;
          Game.player.vSpeed=-12;
          mode=1;
          age=lifetime;
        }
        else
        {
          // A side collision pushes the two apart: the player by 2 and the walker by 7 in the
          // opposite direction.
          vSpeed=-4;
          if(Game.player.posX<posX)
          {
            Game.player.hSpeed=-2;
            hSpeed=7;
          }
          else
          {
            Game.player.hSpeed=2;
            hSpeed=-7;
          }
        }
      }
      
      // Velocity is applied before fall so that fall's ground snap can clear vSpeed on landing.
      applyVelocity();
      fall();
      return;
      
      case 2:
      
      if(++age>=lifetime)
      {
        age=lifetime;
        
        if((posX-Game.cameraX<0) ||
           (posX-Game.cameraX>128))
        {
          state=-1;
          return;
        }
      }
      
      // Fliers ignore gravity, so only shots and contact change their health.
      if(checkHits(false)) health-=damage;
      
      if(Game.player.overlaps(this))
      {
        health-=Game.player.animIndex;
        Game.player.takeDamage(animIndex);
      }
      
      if(dying)
      {
        health=-1;
      }
      
      if(health<0)
      {
        Game.effects.addParticle(Game.expl1Sprite,posX,posY,0,1<<16,24);
        GameScreen.score+=typeTable[state][2];
        if(++killCount>killLimit)
        {
          killCount=0;
          spawn(6,posX,posY,0,null);
          return;
        }
        state=-1;
        return;
      }
      
      // Mode 0 wanders around home at speed 2; mode 1 chases a point near the player.
      switch(mode)
      {
        case 0:
        
        // Each axis steps by the full speed, so the flier can oscillate around a target it
        // overshoots; the 10-pixel window below accepts that.
        if(posX<targetX) posX+=speed;
        else if(posX>targetX) posX-=speed;
        
        if(posY<targetY) posY+=speed;
        else if(posY>targetY) posY-=speed;
        
        // Proximity only tests horizontal distance, so a player within 100 pixels on x starts a
        // chase whatever the height difference.
        if(Math.abs(Game.player.posX-posX)<100)
        {
          mode=1;
          speed=3+Game.nextRandom(2);
          
          targetX=Game.player.posX+
          Game.nextRandom(Game.TILE_SIZE)-16;
          targetY=Game.player.posY-16+
          Game.nextRandom(Game.TILE_SIZE)-16;
        }
        else if((Math.abs(posX-targetX)<10) &&
         (Math.abs(posY-targetY)<10))
        {
          targetX=homeX-(Game.nextRandom(Game.TILE_SIZE<<1)-Game.TILE_SIZE);
          targetY=homeY-(Game.nextRandom(Game.TILE_SIZE<<1)-Game.TILE_SIZE);
        }
        break;
        
        case 1:
        
        // In a chase, home moves together with the position and is compared against the target, so
        // the flier keeps its wander offset from home while home is carried to the player.
        if(homeX<targetX)
        {
          posX+=speed;
          homeX+=speed;
        }
        else if(homeX>targetX)
        {
          posX-=speed;
          homeX-=speed;
        }
        
        if(homeY<targetY)
        {
          posY+=speed;
          homeY+=speed;
        }
        else if(homeY>targetY)
        {
          posY-=speed;
          homeY-=speed;
        }
        
        // Once home is within 10 pixels of the target on both axes, the flier drops back to
        // wandering at speed 2 around the new home.
        if((Math.abs(homeX-targetX)<10) &&
           (Math.abs(homeY-targetY)<10))
        {
          mode=0;
          speed=2;
          
          targetX=homeX-(Game.nextRandom(Game.TILE_SIZE<<1)-Game.TILE_SIZE);
          targetY=homeY-(Game.nextRandom(Game.TILE_SIZE<<1)-Game.TILE_SIZE);
        }
        break;
        
        default:
        break;
      }
      
      Game.badguy2Sprite.animate();
      return;
      
      case 3:
      
      if(++age>=lifetime)
      {
        age=lifetime;
        
        if((posX-Game.cameraX<0) ||
           (posX-Game.cameraX>128))
        {
          state=-1;
          return;
        }
      }
      
      if(checkHits(false)) health-=damage;
      
      if(Game.player.overlaps(this))
      {
        health-=Game.player.animIndex;
        Game.player.takeDamage(animIndex);
      }
      
      if(dying)
      {
        health=-1;
      }
      
      if(health<0)
      {
        Game.effects.addParticle(Game.expl1Sprite,posX,posY-6,-2<<16,-1<<16,20);
        Game.effects.addParticle(Game.expl1Sprite,posX,posY-6,2<<16,-1<<16,20);
        Game.effects.addParticle(Game.expl1Sprite,posX,posY-6,0,0,24);
        Game.effects.addParticle(Game.expl1Sprite,posX,posY-6,-2<<16,0,20);
        Game.effects.addParticle(Game.expl1Sprite,posX,posY-6,2<<16,0,20);
        GameScreen.score+=typeTable[state][2];
        state=-1;
        return;
      }
      
      // A shot is fired every shotInterval+1 ticks, into the first free shot slot found. If every
      // slot is busy, this volley is skipped and the timer still resets.
      if(++shotTimer>shotInterval)
      {
        shotTimer=0;
        
        for(int i=0;i<Game.shotSprites.length;i++)
        {
          if(Game.shotSprites[i].state==-1)
          {
            // The shot actor is spawned with state 2 a few pixels up and right of the shooter,
            // with facing 1.
            Game.shotSprites[i].spawn(2,posX+5,posY-5,
                                      1,null);
            break;
          }
        }
      }
      
      // A shooter has no horizontal motion, only gravity.
      fall();
      return;
      
      case 6:
      if(++age>=lifetime)
      {
        age=lifetime;
        
        if((posX-Game.cameraX<0) ||
           (posX-Game.cameraX>128))
        {
          state=-1;
          return;
        }
      }
      
      if(Game.player.overlaps(this))
      {
        // Variants 0 to 2 pick a weapon, or raise its level if it is already held; variant 3
        // raises the level of the current weapon; variant 4 restores full health. Levels are
        // capped at 2.
        switch(variant)
        {
          case 0:
          if(Game.player.attackType==0)
          {
            if(++Game.player.attackLevel>2) Game.player.attackLevel=2;
          }
          else
          {
            // Switching weapon also records it as the type spin mode restores when it ends.
            Game.player.attackType=0;
            Game.player.savedAttackType=Game.player.attackType;
          }
          break;
          
          case 1:
          if(Game.player.attackType==1)
          {
            if(++Game.player.attackLevel>2) Game.player.attackLevel=2;
          }
          else
          {
            Game.player.attackType=1;
            Game.player.savedAttackType=Game.player.attackType;
          }
          break;
          
          case 2:
          if(Game.player.attackType==2)
          {
            if(++Game.player.attackLevel>2) Game.player.attackLevel=2;
          }
          else
          {
            Game.player.attackType=2;
            Game.player.savedAttackType=Game.player.attackType;
          }
          break;
          
          case 3:
          if(++Game.player.attackLevel>2) Game.player.attackLevel=2;
          break;
          
          case 4:
          Game.player.health=100;
          break;
          
          default:
          break;
        }
        
        // The pickup is consumed on contact whatever its variant.
        state=-1;
      }
      
      applyVelocity();
      fall();
      
      // fall moves the pickup by fallSpeed and then increments it, so clamping back to 1 here
      // makes the pickup sink exactly 1 pixel per tick.
      if(fallSpeed>1) fallSpeed=1;
      break;
      
      default:
      break;
    }
  }
  
  public final void draw(Graphics g)
  {
    switch(state)
    {
      case -1:
      return;
      
      case 0:
      // Ball mode uses its own sprite, whose mirroring is the reverse of the body sprite's: it is
      // mirrored when facing right.
      if(mode==4)
      {
        Game.sphereSprite.setMirrored(facing==0);
        Game.sphereSprite.draw(g,posX-Game.cameraX,posY-Game.cameraY);
        return;
      }
      Game.turricanSprite.setSequence(mode);
      Game.turricanSprite.setMirrored(facing==1);
      Game.turricanSprite.draw(g,posX-Game.cameraX,posY-Game.cameraY);
      return;
      
      case 1:
      Game.badguy1Sprite.setMirrored(facing==1);
      Game.badguy1Sprite.draw(g,posX-Game.cameraX,posY-Game.cameraY);
      return;
      
      case 2:
      Game.badguy2Sprite.draw(g,posX-Game.cameraX,posY-Game.cameraY);
      return;
      
      case 3:
      Game.badguy3Sprite.draw(g,posX-Game.cameraX,posY-Game.cameraY);
      return;
      
      case 6:
      // Pickups restore a 128 by 128 clip before drawing the chosen variant.
      g.setClip(0,0,128,128);
      Game.gameState.draw(g,posX-Game.cameraX,posY-Game.cameraY,variant);
      break;
      
      default:
      break;
    }
  }
  
  private void updatePlayer()
  {
    // Dying lasts 56 ticks, during which the body keeps falling and throws two explosion particles
    // per tick at random heights up to 39 pixels above the feet.
    if(dying)
    {
      if(health<0) health=0;
      if(++deathTimer>55)
      {
        // Respawn happens in place: 50 ticks of invulnerability, full health, spin and auto fire
        // off, and the level timer reset to 300. Game over is signalled only when lives drops
        // below 0.
        if(--lives<0) Game.resources.gameOver();
        else
        {
          invulnTimer=50;
          health=100;
          dying=false;
          deathTimer=0;
          frame=0;
          if(attackType==3) attackType=savedAttackType;
          GameCanvas.starToggle=false;
          GameCanvas.autoFire=false;
          mode=0;
          GameScreen.timeLeft=300;
        }
      }
      else
      {
        Game.effects.addParticle(Game.expl2Sprite,posX,posY-Game.nextRandom(39),-Game.nextRandom(3)<<16,0,16);
        Game.effects.addParticle(Game.expl1Sprite,posX,posY-Game.nextRandom(39),(Game.nextRandom(4)-2)<<16,(Game.nextRandom(4)-2)<<16,16);
      }
      
      applyVelocity();
      fall();
      return;
    }
    
    // The timer counts down one per tick and stays at 0 while takeDamage is allowed.
    if(--invulnTimer<0) invulnTimer=0;
    
    if(onSlope)
    {
      vSpeed--;
    }
    
    // regenTimer is shared with the jetpack drain. With jet released it refills one fuel every
    // third tick up to 50; with jet held in mode 6 it drains one fuel every second tick.
    if((!Game.jetHeld) && (++regenTimer>2))
    {
      regenTimer=0;
      jetFuel++;
      if(jetFuel>50) jetFuel=50;
    }
    
    if(mode==6)
    {
      if(Game.jetHeld)
      {
        // Thrust adds -20480 (0.3125 pixels) per tick and gravity adds 24576 (0.375 pixels), both
        // capped at 393216, which is 6<<16 or 6 pixels per tick.
        yVelocity-=20480;
        if(yVelocity<-393216) yVelocity=-393216;
        
        if(--regenTimer<0)
        {
          regenTimer=1;
          
          jetFuel--;
          if(jetFuel<0) jetFuel=0;
        }
      }
      else
      {
        yVelocity+=24576;
        if(yVelocity>393216) yVelocity=393216;
      }
      
      // Holding duck in the air counts toward the 9 ticks that switch to ball mode below.
      if(Game.duckHeld) holdTime++;
      
      if(Game.rightHeld)
      {
        facing=0;
        
        moveAccel++;
        if(moveAccel>maxAccel) moveAccel=maxAccel;
        
        // moveAccel grows by one per tick up to maxAccel, so horizontal speed ramps from 1 to 7. A
        // wall hit zeroes it at once.
        if(moveX(moveAccel)) moveAccel=0;
      }
      else if(Game.leftHeld)
      {
        facing=1;
        
        moveAccel--;
        if(moveAccel<-maxAccel) moveAccel=-maxAccel;
        
        if(moveX(moveAccel)) moveAccel=0;
      }
      else
      {
        // With no direction held, speed decays by one per tick toward 0.
        if(moveAccel>0) moveAccel--;
        else if(moveAccel<0) moveAccel++;
        
        if(moveX(moveAccel)) moveAccel=0;
      }
      
      yFixed+=yVelocity;
      // The fixed-point position is the one that is kept; posY is derived from it, so collision
      // code must change yFixed as well to make a correction last.
      posY=yFixed>>16;
      
      // The head is pushed out of ceilings first, then the feet out of floors; resolveVertical
      // also sets onGround for the exit test below.
      settleOnGround();
      
      resolveVertical();
      
      // The jetpack ends in one of two ways: a long duck turns into ball mode with all motion
      // cleared, or landing, a hidden bar or an empty tank return to standing.
      if(holdTime>8)
      {
        moveAccel=0;
        yVelocity=0;
        vSpeed=0;
        
        holdTime=0;
        mode=4;
      }
      else if(onGround || (!GameScreen.barVisible) || (jetFuel==0))
      {
        moveAccel=0;
        yVelocity=0;
        mode=0;
      }
      else if(Game.jetHeld)
      {
        // Exhaust is emitted behind the player, on the side opposite to facing.
        if(facing==0)
        {
          Game.effects.addParticle(Game.expl2Sprite,posX-8,posY-10,-Game.nextRandom(3)<<16,0,16);
        }
        else
        {
          Game.effects.addParticle(Game.expl2Sprite,posX+12,posY-13,Game.nextRandom(3)<<16,0,16);
        }
      }
    }
    else
    {
      applyVelocity();
      fall();
      
      // Only mid-jump does the head get pushed out of ceilings; standing and running rely on
      // moveX.
      if((mode==2) && ((!onGround))) settleOnGround();
      
      if(Game.duckHeld)
      {
        holdTime++;
        // After more than 8 ticks of duck the player curls into a ball; until then duck only
        // changes facing.
        if(holdTime>8)
        {
          holdTime=0;
          mode=4;
        }
        else if((mode!=4) && (mode!=5))
        {
          mode=1;
          if(Game.rightHeld) facing=0;
          else if(Game.leftHeld) facing=1;
        }
      }
      else if(Game.rightHeld)
      {
        // In spin mode left and right rotate the aim frame through the 33 entries, wrapping at
        // both ends, instead of moving.
        if(mode==5)
        {
          frame++;
          if(frame>=cosTable.length) frame=0;
        }
        else
        {
          facing=0;
          if(mode!=4)
          {
            moveX(speed);
            mode=3;
            Game.turricanSprite.animate();
          }
        }
      }
      else if(Game.leftHeld)
      {
        if(mode==5)
        {
          frame--;
          if(frame<0) frame=cosTable.length-1;
        }
        else
        {
          facing=1;
          if(mode!=4)
          {
            moveX(-speed);
            mode=3;
            Game.turricanSprite.animate();
          }
        }
      }
      else
      {
        if((mode!=4) && (mode!=5)) mode=0;
      }
      
      // Jet needs 40 pixels of open space above the feet. With the bar visible, off a slope and
      // more than 10 fuel it enters jetpack mode; otherwise the same key pops out of ball mode or
      // jumps.
      if(Game.jetHeld && (!isBlocked(posX,posY-40)))
      {
        if(GameScreen.barVisible && (!onSlope) && (jetFuel>10))
        {
          // yFixed is synced from posY on entry, because jetpack movement reads only yFixed.
          yFixed=posY<<16;
          
          hSpeed=0;
          vSpeed=0;
          yVelocity=0;
          
          // Entering the jetpack ends spin mode and restores the saved weapon.
          if(mode==5)
          {
            GameCanvas.starToggle=false;
            attackType=savedAttackType;
          }
          
          mode=6;
          return;
        }
        else if(mode==4)
        {
          mode=2;
          vSpeed=-5;
        }
        else if((mode!=5) && (onGround || hitCeiling))
        {
          // A normal jump is allowed from the ground, or when the last isBlocked probe reported
          // being above a slope surface.
          vSpeed=bounceSpeed;
        }
      }
    }
    
    attackCooldown--;
    if(attackCooldown<0) attackCooldown=0;
    
    // Spin lasts only while grounded with the toggle on; leaving it restores the weapon that was
    // held before.
    if((mode==5) && ((!onGround) || (!GameCanvas.starToggle)))
    {
      if(mode==5)
      {
        mode=0;
        attackType=savedAttackType;
      }
    }
    else if((mode!=4) && ((Game.firePressed && (attackCooldown==0)) || GameCanvas.starToggle))
    {
      holdTime=0;
      
      // Spin starts only from standing on the ground. The weapon in use is saved unless it is
      // already the spin type, so repeated entries do not overwrite it.
      if(mode==0 && onGround && GameCanvas.starToggle)
      {
        mode=5;
        if(attackType!=3) savedAttackType=attackType;
        attackType=3;
        if(facing==0) frame=0;
        else frame=16;
      }
      
      // The muzzle point depends on the pose. For example, standing and facing right fires from 12
      // pixels ahead and 18 up; ducking fires 11 up.
      switch(mode)
      {
        case 0:
        if(facing==0) shotX=posX+12;
        else shotX=posX-12;
        shotY=posY-18;
        break;
        
        case 1:
        if(facing==0) shotX=posX+12;
        else shotX=posX-12;
        shotY=posY-11;
        break;
        
        case 2:
        case 6:
        if(facing==0) shotX=posX+13;
        else shotX=posX-13;
        shotY=posY-21;
        break;
        
        case 3:
        if(facing==0) shotX=posX+12;
        else shotX=posX-12;
        shotY=posY-18;
        break;
        
        default:
        break;
      }
      
      if(facing==0) shotDir=8;
      else shotDir=-8;
      
      // Player shots carry tag 93, enemy shots tag 42.
      if(GameCanvas.starToggle && (attackType!=3)) GameCanvas.starToggle=false;
      else
      {
        // Shots are tagged 93 so checkHits on enemies, which searches for that tag, can find them.
        switch(attackType)
        {
          case 0:
          attackCooldown=attackCooldowns[0];
          
          switch(attackLevel)
          {
            case 0:
            Game.effects.addParticle(Game.normShotSprite,shotX,shotY,shotDir<<16,0,24,93);
            break;
            
            // Level 1 adds two shots angled 3 pixels per tick up and down and slightly faster;
            // level 2 adds four, two wide at 5 and two narrow at 2.
            case 1:
            if(facing==0)
            {
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir+2)<<16,-3<<16,24,93);
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir+2)<<16,3<<16,24,93);
            }
            else
            {
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir-2)<<16,-3<<16,24,93);
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir-2)<<16,3<<16,24,93);
            }
            Game.effects.addParticle(Game.normShotSprite,shotX,shotY,shotDir<<16,0,24,93);
            break;
            
            case 2:
            if(facing==0)
            {
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir-2)<<16,-5<<16,24,93);
              
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir+2)<<16,-2<<16,24,93);
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir+2)<<16,2<<16,24,93);
              
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir-2)<<16,5<<16,24,93);
            }
            else
            {
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir+2)<<16,-5<<16,24,93);
              
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir-2)<<16,-2<<16,24,93);
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir-2)<<16,2<<16,24,93);
              
              Game.effects.addParticle(Game.normShotSprite,shotX,shotY,(shotDir+2)<<16,5<<16,24,93);
            }
            Game.effects.addParticle(Game.normShotSprite,shotX,shotY,shotDir<<16,0,24,93);
            break;
            
            default:
            break;
          }
          break;
          
          case 1:
          // Lasers start 5 pixels further forward and stack 1, 2 or 3 beams vertically as the
          // level rises.
          if(facing==0) shotX+=5;
          else shotX-=5;
          
          attackCooldown=attackCooldowns[1];
          
          switch(attackLevel)
          {
            case 0:
            Game.effects.addParticle(Game.laserShotSprite,shotX,shotY,shotDir<<16,0,24,93);
            break;
            
            case 1:
            Game.effects.addParticle(Game.laserShotSprite,shotX,shotY-4,shotDir<<16,0,24,93);
            Game.effects.addParticle(Game.laserShotSprite,shotX,shotY+4,shotDir<<16,0,24,93);
            break;
            
            case 2:
            Game.effects.addParticle(Game.laserShotSprite,shotX,shotY-5,shotDir<<16,0,24,93);
            Game.effects.addParticle(Game.laserShotSprite,shotX+2,shotY,shotDir<<16,0,24,93);
            Game.effects.addParticle(Game.laserShotSprite,shotX,shotY+4,shotDir<<16,0,24,93);
            
            break;
            
            default:
            break;
          }
          break;
          
          case 2:
          attackCooldown=attackCooldowns[2];
          
          // If the muzzle point is inside a wall, the shot is fired the other way and moved 8
          // pixels back. probeOnly stops this probe from changing onSlope.
          probeOnly=true;
          if(isBlocked(shotX,shotY))
          {
            shotDir=-shotDir;
            shotX+=shotDir;
          }
          probeOnly=false;
          
          switch(attackLevel)
          {
            case 0:
            Game.effects.addParticle(Game.bounceShotSprite,shotX,shotY,shotDir<<16,0,24,93);
            break;
            
            case 1:
            // Higher levels split the bounce shot vertically and pass 36 and then 48, instead of
            // 24, as the sixth argument.
            Game.effects.addParticle(Game.bounceShotSprite,shotX,shotY-4,shotDir<<16,-1<<16,36,93);
            Game.effects.addParticle(Game.bounceShotSprite,shotX,shotY+4,shotDir<<16,1<<16,36,93);
            break;
            
            case 2:
            Game.effects.addParticle(Game.bounceShotSprite,shotX,shotY-8,shotDir<<16,-1<<16,48,93);
            Game.effects.addParticle(Game.bounceShotSprite,shotX,shotY,shotDir<<16,0,48,93);
            Game.effects.addParticle(Game.bounceShotSprite,shotX,shotY+8,shotDir<<16,1<<16,48,93);
            break;
            
            default:
            break;
          }
          break;
          
          case 3:
          // Spin fire aims by the current frame's table entry, scaled to 16.16.
          if(facing==0)
          {
            Game.effects.addParticle(Game.normShotSprite,posX+12,posY-18,cosTable[frame]<<16,sinTable[frame]<<16,32,93);
          }
          else
          {
            Game.effects.addParticle(Game.normShotSprite,posX-12,posY-18,cosTable[frame]<<16,sinTable[frame]<<16,32,93);
          }
          // Aim frames past the halfway point (above 16) shift the camera left; the vertical shift
          // depends on facing and on whether the frame lies in the middle half of the table (8 to
          // 25).
          if(frame>(cosTable.length>>1)) Game.cameraShiftX=-Game.TILE_SIZE;
          if(facing==0)
          {
            if((frame>(cosTable.length>>2)) &&
               (frame<(cosTable.length-(cosTable.length>>2))))
               Game.cameraShiftY=-Game.TILE_SIZE;
          }
          else
          {
            if((frame<=(cosTable.length>>2)) ||
               (frame>=(cosTable.length-(cosTable.length>>2))))
               Game.cameraShiftY=Game.TILE_SIZE;
          }
          break;
          
          default:
          break;
        }
      }
    }
    
    if(mode==4)
    {
      Game.sphereSprite.animate();
      if(facing==0)
      {
        // A rolling ball moves 3 pixels faster than running and bounces off walls by reversing and
        // hopping with vSpeed -5.
        if(moveX(speed+3))
        {
          facing=1;
          vSpeed=-5;
        }
      }
      else
      {
        if(moveX(-(speed+3)))
        {
          facing=0;
          vSpeed=-5;
        }
      }
      // animIndex is the player's contact damage against enemies: 15 while rolling, otherwise 0.
      animIndex=15;
    }
    else animIndex=0;
    
    // Any airborne pose other than ball and jetpack becomes the jump pose, which picks its own
    // extents below.
    if((!onGround) && (mode!=4) && (mode!=6))
    {
      mode=2;
    }
    
    // The box extends 16 pixels behind the player and 8 ahead.
    if(facing==0)
    {
      extentLeft=16;
      extentRight=8;
    }
    else
    {
      extentLeft=8;
      extentRight=16;
    }
    
    switch(mode)
    {
      case 0:
      extentUp=37;
      extentDown=0;
      break;
      
      case 1:
      extentUp=27;
      extentDown=0;
      break;
      
      case 2:
      case 6:
      extentUp=40;
      extentDown=0;
      break;
      
      case 3:
      extentUp=38;
      extentDown=0;
      break;
      
      case 4:
      extentUp=21;
      extentDown=0;
      break;
      
      case 5:
      extentUp=32;
      extentDown=0;
      break;
      
      default:
      break;
    }
    // Every extent is cut by a quarter before hit tests. For example, standing height 37 becomes
    // 37-9=28, and side extents 16 and 8 become 12 and 6.
    extentUp-=extentUp>>2;
    extentDown-=extentDown>>2;
    extentLeft-=extentLeft>>2;
    extentRight-=extentRight>>2;
    
    // Passing true makes checkHits look for enemy shots tagged 42.
    if(checkHits(true) && (!Game.invincible)) health-=damage;
    
    // Death starts at zero health or when the level timer runs out, and it freezes vertical
    // motion.
    if((health<=0) || (GameScreen.timeLeft==0))
    {
      vSpeed=0;
      yVelocity=0;
      dying=true;
      deathTimer=0;
    }
  }
  
  /**
   * Damage is ignored while invulnerable, while rolling or while the invincible flag is set, and
   * health never goes below 0.
   */
  public final void takeDamage(int damage)
  {
    if((invulnTimer==0) && (mode!=4) && (!Game.invincible))
    {
      health-=damage;
      if(health<0) health=0;
    }
  }
  
  /**
   * Gravity grows by 1 per tick up to maxFallSpeed. For example, falls of 1, 2, 3 pixels are then
   * capped. Landing lifts the actor one pixel at a time out of solid ground, resets fallSpeed to 1
   * and clears vSpeed.
   */
  public final void fall()
  {
    posY+=fallSpeed;
    fallSpeed++;
    if(fallSpeed>maxFallSpeed) fallSpeed=maxFallSpeed;
    
    onGround=false;
    while(isBlocked(posX,posY))
    {
      posY--;
      fallSpeed=1;
      onGround=true;
      
      vSpeed=0;
    }
  }
  
  /**
   * The jetpack's ground snap: like fall but with no gravity of its own. A slope adds one more
   * pixel of lift so the feet stay on the incline.
   */
  public final void resolveVertical()
  {
    onGround=false;
    while(isBlocked(posX,posY))
    {
      posY--;
      onGround=true;
      
      yVelocity=0;
    }
    
    if(onSlope)
    {
      posY--;
      onGround=true;
      
      yVelocity=0;
    }
  }
  
  /**
   * Pushes the actor down while the head point or the mid-body point is inside a solid tile. After
   * a bump it sends the actor down at 3 pixels per tick in both the integer and the fixed-point
   * velocity.
   */
  public final void settleOnGround()
  {
    headBlocked=false;
    while(isBlocked(posX,posY-extentUp) ||
          isBlocked(posX,posY-(extentUp>>1)))
    {
      headBlocked=true;
      posY++;
      fallSpeed=0;
    }
    
    if(headBlocked)
    {
      vSpeed=3;
      yVelocity=vSpeed<<16;
    }
  }
  
  /**
   * A wall hit reverses hSpeed at half strength. For example, 7 becomes -3 and then decays to -2
   * in the same call. Both speeds then decay by 1 toward 0 each tick.
   */
  public final void applyVelocity()
  {
    if(moveX(hSpeed)) hSpeed=-(hSpeed>>1);
    
    // Downward vSpeed is discarded while on the ground, so only upward impulses move a grounded
    // actor.
    if(onGround && (vSpeed>0)) vSpeed=0;
    else posY+=vSpeed;
    
    if(hSpeed>0) hSpeed--;
    else if(hSpeed<0) hSpeed++;
    
    if(vSpeed>0) vSpeed--;
    else if(vSpeed<0) vSpeed++;
  }
  
  /**
   * Moves horizontally, then backs out one pixel at a time while the feet or mid-body are inside a
   * solid tile. Returns whether any push-back happened.
   */
  public final boolean moveX(int distance)
  {
    blocked=false;
    if(distance>0)
    {
      posX+=distance;
      while(isBlocked(posX,posY) ||
            isBlocked(posX,posY-(extentUp>>1)))
      {
        // On a slope the actor is lifted instead of pushed back, which is how walking climbs an
        // incline.
        if(onSlope) posY--;
        else posX--;
        
        blocked=true;
      }
    }
    else if(distance<0)
    {
      posX+=distance;
      while(isBlocked(posX,posY) ||
            isBlocked(posX,posY-(extentUp>>1)))
      {
        if(onSlope) posY--;
        else posX++;
        
        blocked=true;
      }
    }
    return blocked;
  }
  
  /**
   * Tests one pixel against the tile map and updates tileCol, tileRow, hitCeiling and onSlope as
   * side effects that callers read afterwards.
   */
  private boolean isBlocked(int x,int y)
  {
    try
    {
      // Pixel to tile coordinates in 16.16 fixed point.
      tileCol=x*2731>>16;
      // For example, x=100 gives 100*2731=273100, and 273100>>16 gives column 4.
      tileRow=y*2731>>16;
      
      // A point outside the map frees the slot of any actor except the player, whose speeds are
      // zeroed instead. Either way the point counts as open.
      if((tileCol<0) || (tileRow<0) ||
         (tileCol>=Game.tiles.length) ||
         (tileRow>=Game.tiles[0].length))
      {
        if(state!=0)
        {
          state=-1;
          return false;
        }
        hSpeed=0;
        vSpeed=0;
        return false;
      }
      
      hitCeiling=false;
      // Tile 1 is a slope whose surface is lower at the left edge and rises across the tile. A
      // point above the surface is open and sets hitCeiling.
      if(Game.tiles[tileCol][tileRow]==1)
      {
        tileRemainder=x-tileCol*Game.TILE_SIZE;
        if(y<(tileRow*Game.TILE_SIZE+
            ((Game.TILE_SIZE-1)-tileRemainder)))
        {
          if(!probeOnly) onSlope=false;
          
          hitCeiling=true;
          return false;
        }
        if(!probeOnly) onSlope=true;
        
        return true;
      }
      // Tile 3 mirrors tile 1: the surface starts at the top at the left edge and falls toward the
      // right.
      if(Game.tiles[tileCol][tileRow]==3)
      {
        tileRemainder=x-tileCol*Game.TILE_SIZE;
        if(y<(tileRow*Game.TILE_SIZE+
            tileRemainder))
        {
          if(!probeOnly) onSlope=false;
          
          hitCeiling=true;
          return false;
        }
        if(!probeOnly) onSlope=true;
        
        return true;
      }
      onSlope=false;
      // Any other tile is looked up in the map's solidity table.
      return Game.map.solidTiles[Game.tiles[tileCol][tileRow]];
    }
    catch(Exception e)
    {
      // Any exception, for example an index past the table or a missing map, is treated as open
      // space.
      return false;
    }
  }
  
  /**
   * Box test against another actor. Each flag starts true and each passing edge test toggles it,
   * so it ends true when both tests on that axis pass.
   */
  public final boolean overlaps(Actor b)
  {
    overlapX=true;
    overlapY=true;
    if(posX+extentRight>b.posX-b.extentLeft) overlapX=!overlapX;
    if(posX-extentLeft<b.posX+b.extentRight) overlapX=!overlapX;
    if(posY+extentDown>b.posY-b.extentUp) overlapY=!overlapY;
    if(posY-extentUp<b.posY+b.extentDown) overlapY=!overlapY;
    if(overlapX && overlapY) return true;
    return false;
  }
  
  /**
   * Scans every active particle whose type has bit 8 set in its first effect entry. With false it
   * collects player shots (tag 93); with true, enemy shots (tag 42). Every overlapping shot adds
   * GameScreen.lives to damage, is removed and leaves two sparks.
   */
  public final boolean checkHits(boolean reducesDamage)
  {
    hitAny=false; damage=0;
    for(index=0;index<Game.effects.capacity;index++)
    {
      if(Game.effects.active[index])
      {
        otherType=Game.effects.particleData[index][2];
        if((Game.effects.effectData[otherType][0]&8)!=0)
        {
          if(((!reducesDamage) && Game.effects.particleData[index][18]==93) ||
               (reducesDamage && Game.effects.particleData[index][18]==42))
          {
            otherX=Game.effects.particleData[index][0]>>16;
            // Particle positions are stored in 16.16, so the shift gives pixels for a point-in-box
            // test.
            otherY=Game.effects.particleData[index][1]>>16;
            overlapX=true;
            overlapY=true;
            if(posX+extentRight>otherX) overlapX=!overlapX;
            if(posX-extentLeft<otherX) overlapX=!overlapX;
            if(posY+extentDown>otherY) overlapY=!overlapY;
            if(posY-extentUp<otherY) overlapY=!overlapY;
            if(overlapX && overlapY)
            {
              if(otherType==Game.normShotSprite)
              {
                damage+=GameScreen.lives;
              }
              else if(otherType==Game.bounceShotSprite)
              {
                damage+=GameScreen.lives;
              }
              else if(otherType==Game.laserShotSprite)
              {
                damage+=GameScreen.lives;
              }
              else
              {
                damage+=GameScreen.lives;
              }
              
              hitAny=true;
              Game.effects.removeParticle(index);
              Game.effects.addParticle(Game.bulletSprite,otherX,otherY,-(2+Game.nextRandom(2))<<16,-2<<16,8);
              Game.effects.addParticle(Game.bulletSprite,otherX,otherY,(2+Game.nextRandom(2))<<16,-2<<16,8);
              
              // hitSide records which side the last shot came from; the walker uses it for
              // knockback.
              if(otherX<posX) hitSide=0;
              else hitSide=1;
            }
          }
        }
      }
    }
    
    return hitAny;
  }
  
  /**
   * Walks all active particles of the same bit-8 types and handles those inside solid tiles:
   * bounce shots are stepped back and redirected, any other type is removed. The first five
   * collisions each leave two sparks.
   */
  public final void scatterDebris()
  {
    debrisCount=0;
    // probeOnly keeps these shot probes from changing this actor's slope flag on slope tiles.
    probeOnly=true;
    for(index=0;index<Game.effects.capacity;index++)
    {
      if(Game.effects.active[index])
      {
        otherType=Game.effects.particleData[index][2];
        if((Game.effects.effectData[otherType][0]&8)!=0)
        {
          otherX=Game.effects.particleData[index][0]>>16;
          otherY=Game.effects.particleData[index][1]>>16;
          if(isBlocked(otherX,otherY))
          {
            if(otherType==Game.bounceShotSprite)
            {
              // Subtracting columns 6 and 7, the per-tick step, moves the shot back to its last
              // open position before its speed is rewritten.
              Game.effects.particleData[index][0]-=Game.effects.particleData[index][6];
              Game.effects.particleData[index][1]-=Game.effects.particleData[index][7];
              
              debrisVx=Game.effects.particleData[index][6];
              debrisVy=Game.effects.particleData[index][7];
              
              // The new speeds, 6 pixels per tick in 16.16, depend on the sign of the incoming
              // step on each axis.
              if(debrisVx>0)
              {
                if(debrisVy>0)
                {
                  // Down right.
                  
                  Game.effects.particleData[index][7]=-(6<<16);
                }
                else
                {
                  // Up right.
                  
                  Game.effects.particleData[index][6]=-(6<<16);
                  Game.effects.particleData[index][7]=-(6<<16);
                }
              }
              else
              {
                if(debrisVy>0)
                {
                  // Down left.
                  
                  Game.effects.particleData[index][6]=6<<16;
                }
                else
                {
                  // Up left.
                  
                  Game.effects.particleData[index][6]=-(6<<16);
                  Game.effects.particleData[index][7]=6<<16;
                }
              }
            }
            else Game.effects.removeParticle(index);
            
            debrisCount++;
            // tileCol and tileRow still hold the tile that the isBlocked call above found solid,
            // so the sparks fly toward the first open neighbor: right, left, below, else up. A
            // neighbor outside the map throws and is caught, which skips the sparks.
            if(debrisCount<6)
            {
              try
              {
                if(Game.tiles[tileCol+1][tileRow]==0)
                {
                  // Open tile to the right: scatter right.
                  
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,(2+Game.nextRandom(2))<<16,-(2+Game.nextRandom(4))<<16,8);
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,(2+Game.nextRandom(2))<<16,(2+Game.nextRandom(4))<<16,8);
                }
                else if(Game.tiles[tileCol-1][tileRow]==0)
                {
                  // Open tile to the left: scatter left.
                  
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,-(2+Game.nextRandom(2))<<16,-(2+Game.nextRandom(4))<<16,8);
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,-(2+Game.nextRandom(2))<<16,(2+Game.nextRandom(4))<<16,8);
                }
                else if(Game.tiles[tileCol][tileRow+1]==0)
                {
                  // Open tile below: scatter down.
                  
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,-(2+Game.nextRandom(2))<<16,(2+Game.nextRandom(4))<<16,8);
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,(2+Game.nextRandom(2))<<16,(2+Game.nextRandom(4))<<16,8);
                }
                else
                {
                  // Otherwise scatter up.
                  
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,-(2+Game.nextRandom(2))<<16,-(2+Game.nextRandom(4))<<16,8);
                  Game.effects.addParticle(Game.bulletSprite,otherX,otherY,(2+Game.nextRandom(2))<<16,-(2+Game.nextRandom(4))<<16,8);
                }
              }
              catch(Exception e)
              {}
            }
          }
        }
      }
    }
    // Probing ends, so later isBlocked calls update onSlope again.
    probeOnly=false;
  }
}
