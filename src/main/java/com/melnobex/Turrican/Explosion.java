/*
 * Drives one animated character on a tile map, either from the shared key flags in GameState or
 * from a small scripted and random AI, and renders it through a set of shared AnimatedSprite
 * objects. init must run first: it stores the sprites and takes one saved-state handle per sprite,
 * and update gives those handles back. reset is the per-frame step. It checks the distance to the
 * player, applies damage through updateSprite, then either runs the death and respawn sequence or
 * moves the entity in one of four modes: the upHeld roll, the rightHeld flight, platformMode, or
 * default walking. Collision goes through isBlocked, isHeadBlocked, resolveWall and collidesBelow,
 * which read GameState.tileData in 24 pixel tiles, and draw shows the current pose and makes it
 * blink while dying.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * Most state is held in package-visible fields that the methods below write directly; screenX and
 * screenY also serve as scratch space in reset before updateSprite overwrites them.
 */
public class Explosion extends GameEntity {
   /**
    * Index into sprites for the current pose. The code sets it to 0 when moving, 1 with no
    * horizontal input, 2 when airborne, 3 with wantRight, 4 in flight, 5 while aiming and 6 while
    * rolling, so sprites needs at least seven entries.
    */
   int        animState                     =0;
   final int  TYPE_SMALL                    =0, TYPE_MEDIUM                    =1, TYPE_LARGE                     =2, TYPE_BOSS                      =3, TYPE_SHIELD                    =4, TYPE_SPECIAL                   =5, TYPE_TILE                      =6, DIR_RIGHT                      =1;
   /**
    * tickInterval is the number of frames between distance checks in reset. velX and velY are the
    * muzzle offset added to the position when firing, and velY is set again for each pose.
    * jumpStage indexes stepOffsets in the roll mode, where 4 means no bounce is pending.
    */
   int        initialY                      =1, tickInterval                   =GameState.PLAYER_MAX_HEALTH, velX                               =8, velY                               =(-1), animTimer                        =10, jumpStage                      =4;
   /**
    * The constructor replaces this with the four entries 14, 7, 3, 0: the pixel lifts for each
    * bounce in a row while rolling.
    */
   int[]      stepOffsets                   =new int[]{
                                                          14, 7, 3
                                                      };
   /**
    * Each entry is the number of pixels the entity rises on that frame of a jump. jumpArc serves
    * the default mode and jumpArcLong serves platformMode.
    */
   int[]      jumpArc, jumpArcLong;
   /**
    * fireCooldown counts frames until the next normal shot. idleTimer counts frames spent in pose
    * 3 by the roll-capable entity. A health value below zero starts the death sequence, and zero
    * still counts as alive in reset.
    */
   int        fireCooldown                  =0, idleTimer                      =0, health                         =100, jumpIndex                      =0;
   boolean    isJumping                     =false, onGround                       =true, isActive                       =true, platformMode                  =false, isStuck                      =false, wasHit                       =false, actionEnabled                =false, deathSequence                =false;
   int        deathTimer                    =0;
   /**
    * Intents for the current frame, filled from the keys or by the AI at the start of each live
    * frame. wantUp steps toward smaller worldX and faces transform 1, wantDown steps toward larger
    * worldX and faces transform 0, wantLeft jumps or thrusts, wantRight selects pose 3, and
    * wantFire shoots.
    */
   boolean    wantUp                        =false, wantDown                       =false, wantLeft                       =false, wantRight                      =false, wantFire                       =false, rotating                       =false;
   /**
    * fireCounter counts frames with fire held, and more than 5 in pose 1 switches to aiming. angle
    * is in degrees, 0 to 359, while aiming and -1 otherwise. The Fixed fields are 16.16 values
    * used only in flight, where 65536 equals one pixel.
    */
   int        fireCounter                   =0, angle                          =(-1), velXFixed                     =0, velYFixed                     =0, fixedX                         =0, fixedY                         =0;
   /**
    * triggerX comes from init's sx: 256 or more gives player-style damage and a respawn, while
    * below 256 the entity is removed when it dies. transform is the facing passed to the sprite.
    * width comes from init's sy, and the value 828758 enables crouch-to-roll.
    */
   int        worldX                        =0, worldY                         =0, triggerX                       =0, transform                      =0, width                          =0, screenX                        =0, screenY                        =0, spawnX                         =0, spawnY                         =0;
   /**
    * A negative targetX means no walk target; moveTo sets it.
    */
   int        targetX                       =(-1), targetY                         =(-1);
   boolean    idleAi                        =true;
   int        lastAction                    =0, actionCode                      =0;
   /**
    * visible is true only on frames where fire is held outside the roll pose, and other entities'
    * AI reads it through isVisible.
    */
   boolean    autoMode                      =true, visible                        =false;
   /**
    * moveDelay is the countdown between AI re-targets. flagId is passed to GameState.setFlag when
    * the entity dies.
    */
   int        moveDelay                     =256, tickCounter                    =0, flagId                         =0;
   /**
    * One handle per sprite from acquireState, indexed like sprites, so savedStates[animState]
    * always pairs with sprites[animState].
    */
   int[]      savedStates;
   /**
    * weaponPower is capped at 6 by addWeaponPower, and weaponType selects the shot pattern.
    * hookCooldown paces aimed shots.
    */
   int        weaponPower                   =0, weaponType                     =0, hookCooldown                   =0;
   public AnimatedSprite[] sprites;
   int        spriteHit;
   final int  MAX_WAIT                      =30, MAX_DELAY                     =20, MAX_COUNT                     =4;
   /**
    * tileValue, tileX and tileY are overwritten by every collision probe and by the tile-effect
    * check at the end of reset, so they only hold the last lookup.
    */
   int        tileValue                     =0, tileX                          =0, tileY                          =0, projX                          =0, projY                          =0;

   /**
    * Only sets defaults and movement tables. Every other method indexes sprites and savedStates,
    * so init must run before the entity is used.
    */
   public Explosion() {
      velX                               =8;
      velY                               =-1;
      animTimer                          =10;
      jumpStage                          =4;
      stepOffsets                        =new int[]{
                                              14, 7, 3, 0
                                          };
      fireCooldown =0;
      idleTimer    =0;
      health                             =100;
      // The sixteen entries the default mode uses, indices 0 to 15, add up to 120 pixels of lift.
      // That lift is applied after the 7 pixel gravity step of each frame.
      jumpArc =new int[]{
                           18, 17, 16, 13, 9, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 2, 2
                       };
      // platformMode uses indices 0 to 31, which add up to 92 pixels of lift against only 2 pixels
      // of gravity per frame.
      jumpArcLong =new int[]{
                               4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1
                           };
      jumpIndex                          =0;
      isJumping =false;
      onGround                =true;
      isActive                           =true;
      platformMode =false;
      isStuck                             =false;
      wasHit =false;
      actionEnabled =false;
      deathSequence =false;
      deathTimer                         =0;
      wantUp                             =false;
      wantDown =false;
      wantLeft                      =false;
      wantRight =false;
      wantFire                            =false;
      rotating =false;
      fireCounter                 =0;
      angle         =-1;
      velXFixed                        =0;
      velYFixed   =0;
      fixedX =0;
      fixedY                = 0;
      tickCounter       = 0;
      worldX                         =0;
      worldY                    =0;
      spawnX                    =0;
      spawnY =0;
      targetX                            =-1;
      targetY                            =-1;
      idleAi                             =true;
      lastAction                         =0;
      actionCode                         =0;
      autoMode                           =true;
      visible                            =false;
      moveDelay                          =256;
      weaponPower                        =0;
      weaponType                         =0;
      hookCooldown                       =0;
      tileValue                          =0;
      projX                              =0;
   }

   /**
    * Hands back each handle that init acquired, one per sprite, in the same order.
    */
   public void update() {
      for (int j = 0; j < sprites.length; j++)
         sprites[j].releaseState(savedStates[j]);

   }

   /**
    * sx goes to triggerX and sy to width rather than to a position. x and y become both the
    * current position and the respawn point.
    */
   public void init(AnimatedSprite[] sprites, int x, int y, int sx, int sy, int tr, int f) {
      this.sprites =sprites;
      worldX       =x;
      worldY       =y;
      spawnX       =x;
      spawnY =y;
      triggerX               =sx;
      transform                    =tr;
      width                    =sy;
      savedStates              =new int[this.sprites.length];
      for(int j = 0; j < this.sprites.length; j++) {
         savedStates[j]        = this.sprites[j].acquireState();
      }
      flagId         =f;
   }

   /**
    * Places the current pose on screen, then asks the sprite pool how many hits touch it. A
    * non-player loses 16 health per hit. The player loses hits << lives only when triggerX is
    * above 255; for example, 2 hits with lives 1 cost 4. The player's health is also copied into
    * GameState.PLAYER_START_HEALTH on every call.
    */
   public void updateSprite() {
      this.screenX =worldX -GameState.cameraX;
      this.screenY =worldY -GameState.cameraY;
      sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
      sprites[this.animState].setTransform(this.transform);
      sprites[this.animState].setPosition(this.screenX, this.screenY);
      // The camera offsets are passed along so the pool can compare the on-screen sprite with its
      // own entries.
      spriteHit                = GameState.spritePool.damageAt(sprites[this.animState], GameState.cameraX, GameState.cameraY, 1);
      if (GameState.player != this) {
         this.health -= spriteHit<<4;
         if (spriteHit > 0)
            GameScreen.vibrate(250);

      } else {
         if (triggerX >255) {
            this.health -= spriteHit<<GameState.lives;
            if (spriteHit > 0)
               GameScreen.vibrate(250);

         }
         GameState.PLAYER_START_HEALTH = this.health;
      }
   }

   /**
    * Order matters: the mode flags and the distance check come first, then updateSprite applies
    * this frame's damage, then the health test chooses between death handling and movement.
    */
   public void reset() {
      this.tickCounter++;
      // Runs once per boss start, because the flag is cleared here; it refills health and strips
      // weapons.
      if (GameState.bossActive) {
         this.health        = 100;
         this.weaponPower       = 0;
         this.weaponType        = 0;
         GameState.bossActive  =false;
         this.deathSequence       =false;
      }
      // Below the FLAG_ALL depth the entity uses platformMode. The roll and flight branches are
      // tested before it, so their shared flags are cleared here, and the animation slows to a
      // delay of 105.
      if (GameState.FLAG_ALL <this.worldY) {
         this.platformMode          =true;
         GameState.rightHeld            =false;
         GameState.upHeld          =false;
         GameState.spritePlayer.setAnimDelay(105);
      } else {
         this.platformMode =false;
         GameState.spritePlayer.setAnimDelay(35);
      }
      // GameState.upHeld is shared, so the reset of any entity whose width is not 828758 clears
      // it, whichever entity set it.
      if (this.width != 828758)
         GameState.upHeld         =false;
      // Runs on the frame the counter passes tickInterval, so once every tickInterval + 1 frames.
      // For example, dx 300 and dy 400 give 250000, and if that is above SCORE_MAX the entity
      // enters the death path.
      if (this.tickCounter >this.tickInterval) {
         // squared distance to the player
         this.screenX   = GameState.player.getX();
         this.screenY =GameState.player.getY();
         // screenX and screenY are borrowed as scratch here; updateSprite below recomputes them
         // before any drawing.
         this.screenX              =Math.abs(this.worldX -this.screenX);
         this.screenY      =Math.abs(this.worldY -this.screenY);
         this.screenX              *=this.screenX;
         this.screenY *= this.screenY;
         if (this.screenX+this.screenY > GameState.SCORE_MAX) {
            this.health            = -1;
         }
         this.tickCounter =0;
      }
      updateSprite();
      if (this.health <0) {
         if (this.deathSequence) {
            // An entity with triggerX below 256 is removed on the frame after its death starts and
            // never counts down deathTimer.
            if (this.triggerX <256) {
               this.isActive =false;
            } else if (this.deathTimer   < 0) {
               // Sets every sprite back to looping, which undoes the freeze applied to the
               // player's pose when it died.
               for (int j = 0; j < this.sprites.length; j++) {
                  sprites[j].saveAndRestoreState(this.savedStates[j]);
                  sprites[j]   .setPlayMode(AnimatedSprite.MODE_LOOP);
                  sprites[j].saveAndRestoreState(this.savedStates[j]);
               }
               // Losing a life does not decrement weaponLevel when levelType equals 3. Respawn at
               // the spawn point happens only while weaponLevel is still 0 or above, and draw
               // hides the entity once it goes negative.
               if (GameScreen.gameManager.levelType != 3)
                  GameState.weaponLevel--;
               if (GameState.weaponLevel >=0) {
                  this.worldX    = this.spawnX;
                  this.worldY           = this.spawnY;
                  // The fixed-point position is seeded from the pixel position, so a later switch
                  // to flight starts from the spawn point.
                  this.fixedX    = this.worldX<<16;
                  this.fixedY   = this.worldY<<16;
                  this.velXFixed = 0;
                  this.velYFixed           = 0;
               }
               this.deathSequence     =false;
               GameState.bossDefeated     =false;
               this.health = 100;
               // Refills the shared flight shield to its 200 maximum.
               GameState.PLAYER_MAX_SHIELD      =200;
            } else
               this.deathTimer--;
         } else {
            // First frame with negative health: starts the sequence and sets bossDefeated, which
            // stays true until the respawn clears it.
            GameScreen.vibrate(1500);
            this.deathSequence        =true;
            GameState.bossDefeated        =true;
            this.deathTimer =50;
            // Only the player's current pose is frozen; other entities keep animating while they
            // blink out.
            if (GameState.player == this) {
               sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
               sprites[this.animState]   .setPlayMode(AnimatedSprite.MODE_FROZEN);
               sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
            }
            // The cast keeps only the low 8 bits, so a flagId above 127 reaches setFlag as a
            // negative byte.
            GameState.setFlag((byte)this.flagId);
         }
      } else {
         // With actionEnabled the intents mirror the keys; otherwise they are cleared and the
         // scripted AI below may set them.
         if (this.actionEnabled) {
            this.wantUp     = GameState.keyUp;
            this.wantDown                  = GameState.keyDown;
            this.wantLeft           = GameState.keyLeft;
            this.wantRight        = GameState.keyRight;
            this.wantFire            = GameState.keyFire;
         } else {
            this.wantUp             = false;
            this.wantDown           = false;
            this.wantLeft            = false;
            this.wantRight     = false;
            this.wantFire                     = false;
            // actionCode 6 stops every AI decision, so all intents stay false and the entity
            // stands still.
            if (this.actionCode!=6) {
               if (this.targetX >=0) {
                  // A target within 32 pixels counts as reached. For example, worldX 500 and
                  // targetX 400 differ by 100, and since 400 is at most 500, wantUp steps toward
                  // it.
                  if (Math.abs(this.targetX -this.worldX) <32)
                     this.targetX = -1;
                  else if (this.targetX <=this.worldX)
                     this.wantUp  = true;
                  else if (this.targetX >=this.worldX)
                     this.wantDown           = true;
               }
               // moveTo always passes -1 for y, so reaching the x target is enough to go back to
               // idle behaviour.
               if ((this.targetX <0) && (this.targetY <0))
                  this.idleAi               = true;
               // lastAction 1 keeps wantRight set on every frame until doAction(0) replaces it.
               if ((this.lastAction                != 0) && (this.lastAction == 1))
                  this.wantRight        = true;
               // Code 3 is simply cleared. Code 2 fires once and is cleared. Code 4 fires every
               // frame until another code is given.
               if (this.actionCode                == 3)
                  this.actionCode         = 0;
               if (this.actionCode == 2) {
                  this.wantFire = true;
                  this.actionCode          = 0;
               }
               if (this.actionCode         == 4)
                  this.wantFire         = true;
               // The code stays 5, so moveDelay is forced to -1 on each frame and each non-idle
               // frame re-targets the player's x at once.
               if (this.actionCode         == 5) {
                  this.autoMode         = true;
                  this.moveDelay          = -1;
               }
               if (this.autoMode) {
                  // While idle and the player is firing, the entity copies the player's facing,
                  // since getHeight returns transform, and fires. Setting fireCounter to 1 means
                  // the increment on the firing frame only reaches 2, so this path never passes 5.
                  if (this.idleAi) {
                     if (GameState.player.isVisible()) {
                        this.transform             = GameState.player.getHeight();
                        this.wantFire          = true;
                        this.fireCounter           = 1;
                        if (this.animState                       == 3)
                           this.wantRight            = true;
                     }
                     else if (GameState.randomInt(20) == 1)
                        moveTo(GameState.player.getX() +(GameState.randomInt(256) -128), -1);
                     else if (GameState.randomInt(10)          == 1)
                        this.wantRight               = true;
                     else if (this.animState                == 3)
                        this.wantRight         = true;
                  } else {
                     // A walking AI re-targets the player's current x once every 257 frames: 256
                     // counts down past 0 to -1.
                     this.moveDelay--;
                     if (this.moveDelay <0) {
                        moveTo(GameState.player.getX(), -1);
                        this.moveDelay = 256;
                     }
                  }
               }
            }
         }
         // Roll mode, pose 6: it moves 6 pixels per frame and bounces when it lands.
         if (GameState.upHeld) {
            this.animState     = 6;
            // With no horizontal input the roll continues in the facing direction.
            if ((!this.wantUp) && (!this.wantDown)) {
               if (this.transform == 1)
                  this.wantUp  = true;
               else
                  this.wantDown            = true;
            }
            if (this.wantUp) {
               this.transform                 = 1;
               // If the step hits a wall, it is undone, the facing flips and jumpStage resets to
               // 0, so the next landing bounces again.
               this.worldX               -=6;
               if (isBlocked()) {
                  this.worldX += 6;
                  this.transform       = 0;
                  this.jumpStage = 0;
               }
            }
            if (this.wantDown) {
               this.transform                 = 0;
               this.worldX               +=6;
               if (isBlocked()) {
                  this.worldX -=6;
                  this.transform       = 1;
                  this.jumpStage = 0;
               }
            }
            // wantLeft leaves roll mode for every entity, because the flag is shared, and lifts
            // the entity 8 pixels.
            if (this.wantLeft) {
               GameState.upHeld         = false;
               this.worldY      -=8;
            }
            // A 4 pixel gravity step, after which the entity is lifted one pixel at a time until
            // its feet are free.
            this.worldY        += 4;
            if (collidesBelow()) {
               while (collidesBelow())
                  this.worldY        -= 1;
               this.onGround  = true;
            } else {
               this.onGround  = false;
               // Leaving the ground after a finished bounce series arms a new series from stage 0.
               if(jumpStage == 4) {
                  jumpStage = 0;
               }
            }
            // Each landing lifts by the next stepOffsets entry: 14, then 7, then 3, then 0. After
            // the fourth landing jumpStage is 4 and no further bounce occurs until the entity
            // leaves the ground again.
            if((onGround == true) && (jumpStage <= 3)) {
               worldY -= stepOffsets[jumpStage];
               jumpStage++;
               if (jumpStage > 3) {
                  jumpStage = 4;
               }
               onGround = false;
            }
         } else if (GameState.rightHeld) {
            this.animState       = 4;
            if ((!this.wantUp) && (!this.wantDown)) {
               // With no horizontal input the speed moves 2048, 1/32 pixel, toward zero on each
               // frame.
               if (this.velXFixed < 0)
                  this.velXFixed += 2048;
               if (this.velXFixed             > 0)
                  this.velXFixed             -= 2048;
            }
            if (this.wantUp) {
               this.transform                 = 1;
               // Acceleration of 32767 is about half a pixel per frame per frame, and the speed is
               // capped at 196608, three pixels per frame, in either direction.
               this.velXFixed          -= 32767;
               if (this.velXFixed        < -196608)
                  this.velXFixed          = -196608;
            }
            if (this.wantDown) {
               this.transform                 = 0;
               this.velXFixed                  += 32767;
               if (this.velXFixed             > 196608)
                  this.velXFixed             = 196608;
            }
            // Thrust costs 5 shield per frame. Only a result below zero clamps to 0 and sets a 20
            // frame scoreBonus delay on regrowth; for example, 3 goes to -2 and is clamped, while
            // 5 reaches exactly 0 with no delay.
            if ((this.wantLeft             ) && (GameState.PLAYER_MAX_SHIELD             > 0)) {
               if ((GameState.PLAYER_MAX_SHIELD -=5) <0) {
                  GameState.PLAYER_MAX_SHIELD             = 0;
                  GameState.scoreBonus          =20;
               }
               // The sprite 33 entry is spawned 8 pixels behind the facing side. Its horizontal
               // argument is (-velXFixed) >> 16, so at full speed right, 196608, it gets -3.
               if (this.transform       == 0)
                  GameState.spritePool.setupSpriteEntry(33, this.worldX        -8, this.worldY,
                               -this.velXFixed                  >>16, 4);
               else
                  GameState.spritePool.setupSpriteEntry(33, this.worldX                +8, this.worldY,
                               -this.velXFixed                  >>16, 4);
               // Thrust adds 0.25 pixel per frame of upward speed, up to 6 pixels per frame;
               // without thrust, gravity adds the same amount down, up to 4 pixels per frame.
               this.velYFixed             -= 16384;
               if (this.velYFixed             < -393216)
                  this.velYFixed             = -393216;
            } else {
               this.velYFixed += 16384;
               if (this.velYFixed             > 262144)
                  this.velYFixed             = 262144;
            }
            // The horizontal step is undone if either the feet probe or the head probe is blocked.
            this.fixedX                += this.velXFixed;
            this.worldX                = this.fixedX >>16;
            if (isBlocked()) {
               this.fixedX             -= this.velXFixed;
               this.worldX                 = this.fixedX >> 16;
            } else if (isHeadBlocked()) {
               this.fixedX            -= this.velXFixed;
               this.worldX           = this.fixedX >> 16;
            }
            if (this.velYFixed        > 0)
               this.animState =2;
            this.fixedY             += this.velYFixed;
            this.worldY           = this.fixedY>> 16;
            // Landing while falling ends flight: the entity is lifted clear, the velocities are
            // zeroed and rightHeld is cleared, so the next frame runs a ground mode.
            if (collidesBelow()) {
               this.fixedY  -= this.velYFixed;
               this.worldY           = this.fixedY>> 16;
               if (this.velYFixed                > 0) {
                  while(collidesBelow())
                     this.worldY    -= 1;
                  GameState.rightHeld         = false;
                  this.velXFixed           = 0;
                  this.velYFixed      = 0;
               }
            }
            else if (isHeadBlocked()) {
               this.fixedY -=this.velYFixed;
               this.worldY =this.fixedY>>16;
               if (this.velYFixed >0) {
                  while(collidesBelow())
                     this.worldY--;
                  GameState.rightHeld =false;
                  this.velXFixed =0;
                  this.velYFixed =0;
               }
            }
            // In flight the muzzle sits 5 pixels above the position, and aiming and visible are
            // cleared on every frame.
            this.velY     = -5;
            this.rotating              = false;
            this.visible              = false;
            if ((this.wantFire    ) && (this.animState          != 6)){
               this.visible        = true;
               if (fireCooldown   ==0) {
                  if (this.transform                 == 0) {
                     // weaponType 0 uses pool entry 15 + weaponPower when facing increasing x and
                     // 16 + weaponPower when facing the other way.
                     if (this.weaponType   == 0)
                        GameState.spritePool.setupSpriteEntry(15+this.weaponPower +this.weaponType, this.worldX + this.velX, this.worldY + this.velY, 12, 0);
                           else if (this.weaponType   == 1) {
                              // weaponType 1 fires a spread. Power 0 gives 1 shot, 2 gives 2, 4
                              // gives 3 and 6 gives 4, with the fifth argument fanning them from
                              // -3 to 3. A power outside these values matches no case and fires
                              // nothing, but still sets the cooldown.
                              switch (this.weaponPower) {
                                 case 0:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12, 0);
                                    break;
                                    case 2:
                                       GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                    break;
                                    case 4:
                                       GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-0, 0);
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                    break;
                                    case 6:
                                       GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-5, -3);
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-5, 3);
                                    break;
                              }
                           }
                           else {
                              // Any other weaponType uses entry 5 + weaponPower / 2, so powers 0,
                              // 2, 4 and 6 select entries 5 to 8.
                              GameState.spritePool.setupSpriteEntry(5+(this.weaponPower>> 1), this.worldX + this.velX, this.worldY + this.velY, 12, 0);
                           }
                  } else if (this.weaponType  == 0)
                     GameState.spritePool.setupSpriteEntry(16+this.weaponPower +this.weaponType, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                                 else if (this.weaponType == 1) {
                                    switch (this.weaponPower) {
                                       case 0:
                                          GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                                          break;
                                          case 2:
                                             GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), -1);
                                          GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), 1);
                                          break;
                                          case 4:
                                             GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), -1);
                                          GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                                          GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), 1);
                                          break;
                                          case 6:
                                             GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-5), -3);
                                          GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), -1);
                                          GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), 1);
                                          GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-5), 3);
                                          break;
                                    }
                                 }
                                 else
                                    GameState.spritePool.setupSpriteEntry(5+(this.weaponPower>> 1), this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                     // The cooldown is decremented again later on the same frame, so a held fire
                     // button shoots once every 8 frames.
                     fireCooldown = 8;
               }
               this.fireCounter++;
            }
            if(this.fireCooldown   >0)
               this.fireCooldown--;
            // Regrowth waits for scoreBonus to reach zero and then adds 2 per frame. After an
            // empty shield that is 20 frames of delay, then 100 frames back to 200.
            if (GameState.scoreBonus          > 0)
               GameState.scoreBonus--;
            else if ((GameState.PLAYER_MAX_SHIELD           +=2)                         > 200)
               GameState.PLAYER_MAX_SHIELD =200;
         } else if (this.platformMode) {
            if ((!this.wantUp) && (!this.wantDown)) {
               if (this.animState  != 3)
                  this.animState               = 1;
            } else
               this.animState                = 0;
            if (this.wantRight   )
               this.animState            = 3;
            // While aiming, wantUp and wantDown turn the angle instead of moving, wrapping between
            // 0 and 359.
            if (this.rotating  ) {
               this.animState     = 5;
               if (this.wantUp) {
                  this.angle               -= 2;
                  if (this.angle               < 0)
                     this.angle = 359;
               }
               if (this.wantDown) {
                  this.angle       += 2;
                  if (this.angle               > 359)
                     this.angle = 0;
               }
               sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
               sprites[this.animState].setRotationFrame(this.angle);
               sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
            } else {
               if (this.wantUp) {
                  this.transform                = 1;
                  if (!this.wantRight    ) {
                     this.worldX        -= 2;
                     // resolveWall may lift worldY on a partial tile; only a fully blocking tile
                     // undoes the 2 pixel step.
                     if (resolveWall())
                        this.worldX                += 2;
                  }
               }
               if (this.wantDown) {
                  this.transform               = 0;
                  if (!this.wantRight    ) {
                     this.worldX              += 2;
                     if (resolveWall())
                        this.worldX              -= 2;
                  }
               }
            }
            // A jump can only start on the ground, and it cancels fire for that frame.
            if ((this.wantLeft) && (this.onGround  ) ) {
               this.isJumping = true;
               this.onGround                 = false;
               this.wantFire     = false;
            }
            this.worldY               += 2;
            if (collidesBelow()) {
               while (collidesBelow())
                  this.worldY                -= 1;
               this.onGround               = true;
            } else {
               if (this.animState          != 6)
                  this.animState               = 2;
               this.rotating         = false;
            }
            // The muzzle height follows the pose; poses 4, 5 and 6 keep the previous velY.
            if (this.animState          == 2)
               this.velY                  = -7;
            else if (this.animState     == 1)
               this.velY                  = -2;
            else if (this.animState     == 3)
               this.velY                  = -2;
            else if (this.animState     == 0)
               this.velY                  = -4;
            this.visible               = false;
            if ((this.wantFire                 ) && (this.animState         != 6)){
               this.visible               = true;
               if (this.rotating  ) {
                  // Aimed shots follow hookCooldown 1, 0, -1 and then fire, so one goes out every
                  // third frame while fire is held.
                  if (this.hookCooldown         < 0) {
                     spawnProjectile(this.angle, 6, 0);
                     this.hookCooldown         = 1;
                  } else
                     hookCooldown--;
               } else {
                  if (fireCooldown == 0) {
                     if (this.transform          == 0) {
                        if (this.weaponType   == 0)
                           GameState.spritePool.setupSpriteEntry(15+this.weaponPower+this.weaponType, this.worldX+this.velX, this.worldY + this.velY, 12, 0);
                        else if (this.weaponType   == 1) {
                           switch (this.weaponPower) {
                              case 0:
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12, 0);
                                 break;
                                 case 2:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                 break;
                                 case 4:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-0, 0);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                 break;
                                 case 6:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-5, -3);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-5, 3);
                                 break;
                           }
                        } else
                           GameState.spritePool.setupSpriteEntry(5+(this.weaponPower>> 1), this.worldX + this.velX, this.worldY + this.velY, 12, 0);
                     } else if (this.weaponType == 0)
                        GameState.spritePool.setupSpriteEntry(16+this.weaponPower+this.weaponType, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                               else if (this.weaponType == 1) {
                                  switch (this.weaponPower) {
                                     case 0:
                                        GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                                        break;
                                        case 2:
                                           GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+3, -1);
                                        GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+3, 1);
                                        break;
                                        case 4:
                                           GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+3, -1);
                                        GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+0, 0);
                                        GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+3, 1);
                                        break;
                                        case 6:
                                           GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+5, -3);
                                        GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+3, -1);
                                        GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+3, 1);
                                        GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12+5, 3);
                                        break;
                                  }
                               }
                               else
                                  GameState.spritePool.setupSpriteEntry(5+(this.weaponPower>> 1), this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                     fireCooldown = 8;
                  }
                  this.fireCounter++;
               }
            } else
               {
                     // On release, an aim angle between 91 and 269 faces transform 1 and any other
                     // angle faces 0, then aiming ends and angle returns to -1.
                     if (this.rotating  ) {
                        if ((this.angle < 270) && (this.angle> 90))
                           this.transform =1;
                        else
                           this.transform                = 0;
                     }
                     this.fireCounter =0;
                     this.rotating  =false;
                     this.angle        =-1;
                  }
            if(this.fireCooldown   >0)
               this.fireCooldown--;
            // Holding fire for more than 5 counted frames in pose 1 starts aiming, at 180 or 0 to
            // match the current facing.
            if ((this.fireCounter> 5) && (this.animState       ==1)){
               this.onGround  = true;
               if (true                ) {
                  this.rotating  =true;
                  if (this.transform                == 1)
                     this.angle =180;
                  else
                     this.angle        =0;
               }
            }
            // A head bump sets the index to 31, so the increment ends the jump. Otherwise the jump
            // ends after index 31 has been applied.
            try {
               if (this.isJumping) {
                  this.worldY -=jumpArcLong[this.jumpIndex];
                  if (isBlocked()) {
                     this.worldY +=jumpArcLong[this.jumpIndex];
                     this.jumpIndex =31;
                  }
                  this.jumpIndex++;
                  if (this.jumpIndex             >31) {
                     this.isJumping =false;
                     this.jumpIndex =0;
                  }
               }
            }
            catch (Exception e) {
               System.out.println("Jump exception!");
            }
         } else {
            // Default walking mode: 4 pixel steps, 7 pixel gravity, aiming turns 8 degrees per
            // frame, and jumps follow jumpArc.
            if ((!this.wantUp) && (!this.wantDown) ) {
               if (this.animState   != 3)
                  this.animState   =1;
            }
            else {
               this.animState   = 0;
            }
            // For the width 828758 entity, more than 10 consecutive frames in pose 3 set upHeld,
            // so the next frame runs the roll mode.
            if (this.wantRight   ) {
               this.animState   = 3;
               if (this.width         == 828758)
                  this.idleTimer++;
            }
            else if (this.width          == 828758)
               this.idleTimer   =0;
            if (this.idleTimer > 10)
               GameState.upHeld   =true;
            if (this.rotating                ) {
               this.animState      = 5;
               if (this.wantUp) {
                  this.angle   -=8;
                  if (this.angle         < 0)
                     this.angle   = 359;
               }
               if (this.wantDown           ) {
                  this.angle         +=8;
                  if (this.angle         > 359)
                     this.angle = 0;
               }
               sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
               sprites[this.animState].setRotationFrame(this.angle);
               sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
            }else {
               if (this.wantUp) {
                  this.transform   = 1;
                  if (!this.wantRight  ) {
                     this.worldX -=4;
                     if (resolveWall()) {
                        this.worldX +=4;
                        // animState can still be 6 here on the frame after the roll ended, and a
                        // wall then flips the facing as in roll mode.
                        if(this.animState == 6 )
                           this.transform = 0;
                     }
                  }
               }
               if (this.wantDown         ) {
                  this.transform   = 0;
                  if (!this.wantRight  ) {
                     this.worldX +=4;
                     if (resolveWall()) {
                        this.worldX -=4;
                        if(this.animState == 6 )
                           this.transform = 1;
                     }
                  }
               }
            }
            // While jumpHeld is set, the shield gains 2 per frame even while scoreBonus is still
            // counting down, unlike the flight branch.
            if (GameState.jumpHeld) {
               if ((GameState.PLAYER_MAX_SHIELD +=2) > 200)
                  GameState.PLAYER_MAX_SHIELD   = 200;
               if (GameState.scoreBonus         > 0)
                  GameState.scoreBonus--;
            }
            if (this.wantLeft   ) {
               // Switching to flight seeds the fixed-point position from the current pixels so no
               // jump occurs. The early return skips gravity, firing, jumping and tile effects for
               // this frame.
               if (GameState.jumpHeld) {
                  this.fixedX = this.worldX<<16;
                  this.fixedY= this.worldY<<16;
                  GameState.rightHeld = true;
                  if (this.rotating  ) {
                     if ((this.angle < 270) && (this.angle> 90))
                        this.transform            = 1;
                     else
                        this.transform            = 0;
                  }
                  return;
               }
               // Jumping out of the roll pose resets the crouch counter and drops back to pose 1.
               if (this.animState == 6) {
                  this.idleTimer =0;
                  this.animState=1;
               }

               if (GameState.jumpHeld) {
                  if (GameState.PLAYER_MAX_SHIELD      <1) {
                     this.isJumping      = false;
                  } else if (GameState.scoreBonus==0) {
                     if (this.transform == 0)
                        GameState.spritePool.setupSpriteEntry(33, this.worldX -10, this.worldY + 1, -2, 1);
                     else
                        GameState.spritePool.setupSpriteEntry(33, this.worldX +10, this.worldY + 1, 2, 1);
                     this.isJumping= true;
                     this.onGround            = false;
                  }
               }
               else if (this.onGround  
                     ) {
                  // A normal jump starts only from the ground and cancels fire for that frame.
                  this.isJumping = true;
                  this.onGround                 = false;
                  this.wantFire     = false;
               }
            }
            // A 7 pixel gravity step, then the entity is lifted back one pixel at a time if its
            // feet sank into a floor.
            this.worldY               += 7;
            if (collidesBelow()) {
               while (collidesBelow())
                  this.worldY                -= 1;
               this.onGround               = true;
            }
            else {
               if (this.animState          != 6)
                  this.animState               = 2;
               this.rotating         = false;
            }
            if (this.animState          == 2)
               this.velY                  = -7;
            else if (this.animState     == 1)
               this.velY                  = -2;
            else if (this.animState     == 3)
               this.velY                  = -2;
            else if (this.animState     == 0)
               this.velY                  = -4;
            this.visible               = false;
            if ((this.wantFire                 ) && (this.animState         != 6)){
               this.visible               = true;
               if (this.rotating  ) {
                  if (this.hookCooldown         < 0) {
                     spawnProjectile(this.angle, 6, 0);
                     this.hookCooldown         = 1;
                  }
                  else
                     this.hookCooldown--;
               }
               else {
                  if (fireCooldown == 0) {
                     if (this.transform          == 0) {
                        if (this.weaponType   == 0)
                           GameState.spritePool.setupSpriteEntry(15+this.weaponPower+this.weaponType, this.worldX+this.velX, this.worldY + this.velY, 12, 0);
                        else if (this.weaponType   == 1) {
                           switch (this.weaponPower) {
                              case 0:
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12, 0);
                                 break;
                                 case 2:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                 break;
                                 case 4:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-0, 0);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                 break;
                                 case 6:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-5, -3);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-3, 1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX + this.velX, this.worldY + this.velY, 12-5, 3);
                                 break;
                           }
                        }
                        else
                           GameState.spritePool.setupSpriteEntry(5+(this.weaponPower>> 1), this.worldX + this.velX, this.worldY + this.velY, 12, 0);
                     }
                     else if (this.weaponType      == 0)
                        GameState.spritePool.setupSpriteEntry(16+this.weaponPower+this.weaponType, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                        else if (this.weaponType   == 1) {
                           switch (this.weaponPower) {
                              case 0:
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                                 break;
                                 case 2:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), 1);
                                 break;
                                 case 4:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), 1);
                                 break;
                                 case 6:
                                    GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-5), -3);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), -1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-3), 1);
                                 GameState.spritePool.setupSpriteEntry(1, this.worldX - this.velX, this.worldY + this.velY, -(12-5), 3);
                                 break;
                           }
                        }
                        else
                           GameState.spritePool.setupSpriteEntry(5+(this.weaponPower>> 1), this.worldX - this.velX, this.worldY + this.velY, -12, 0);
                     fireCooldown = 8;
                  }
                  this.fireCounter++;
               }
            }
            else
               {
                     if (this.rotating  ) {
                        if ((this.angle<270) && (this.angle> 90))
                           this.transform =1;
                        else
                           this.transform                = 0;
                     }
                     this.fireCounter =0;
                     this.rotating  =false;
                     this.angle        =-1;
                  }
            if(this.fireCooldown   >0)
               this.fireCooldown--;
            if ((this.fireCounter> 5) && (this.animState       ==1)){
               this.onGround  = true;
               if (true                ) {
                  this.rotating  =true;
                  if (this.transform                == 1)
                     this.angle =180;
                  else
                     this.angle        =0;
               }
            }
            // jumpArc has 19 entries and indices 0..15 are used. A head bump forces the index to
            // 15, which ends the jump after the increment. A jump carried up out of the water may
            // come with an index up to 31, so it is capped to 15 first.
            if (this.isJumping) {
               // This cap keeps the index inside the part of jumpArc that this mode uses.
               if (this.jumpIndex > 15) {
                  this.jumpIndex = 15;
               }
               this.worldY               -= jumpArc[this.jumpIndex];
               if (isBlocked()) {
                  this.worldY += jumpArc[this.jumpIndex];
                  this.jumpIndex=15;
               }
               this.jumpIndex++;
               if (this.jumpIndex        > 15) {
                  this.isJumping = false;
                  this.jumpIndex = 0;
               }
            }
         }
         try {
            // Looks up the tile under the feet. Values from GRAVITY to TERMINAL_VELOCITY,
            // inclusive, cost 16 health per frame, so full health of 100 goes below zero on the
            // seventh frame.
            if ((this.tileValue        =GameState.tileData[(this.worldX * 2731) >> 16][((this.worldY+sprites[this.animState].halfHeight) * 2731) >> 16]) >= GameState.GRAVITY) {
               if (this.tileValue <=
                     GameState.TERMINAL_VELOCITY) {
                  this.health    -= 16;
               }
            }
            // Tiles from SPRITE_ID_A to SPRITE_ID_B shift the entity by the playerSpawnOffset row
            // at tileValue - SPRITE_ID_A on every frame it stands there. An off-map lookup throws,
            // is caught and changes nothing.
            if (GameState.SPRITE_ID_A <= this.tileValue) {
               if (GameState.SPRITE_ID_B >= this.tileValue) {
                  this.worldX    +=GameState.playerSpawnOffset[this.tileValue -GameState.SPRITE_ID_A][0];
                  this.worldY      +=GameState.playerSpawnOffset[this.tileValue -GameState.SPRITE_ID_A][1];
               }
            }
         }catch (Exception e) {
         }
      }
   }

   /**
    * Tests the feet point, worldY + halfHeight. The 2731 scaling gives the same tile as dividing
    * by 24 for coordinates 0 to 8206. A negative or off-map index throws and is caught, so nothing
    * blocks outside the map.
    */
   public boolean isBlocked() {
      try {
         // world to tile coordinates (x * 2731 >> 16 divides by the 24 pixel tile size)
         tileX =this.worldX * 2731 >>16;
         this.tileY  = ((this.worldY +sprites[this.animState].halfHeight) * 2731) >>16;
         this.tileValue = GameState.tileData[this.tileX][this.tileY];
         // Tile values from 1 to extra4 - 1 are solid; 0 and anything from extra4 up can be passed
         // through.
         if ((this.tileValue > 0)
               && (this.tileValue < GameState.hud.extra4)) {
            // Tiles with a positive mapIndex entry are treated as partial shapes. The pixel
            // offset inside the 24 pixel tile is passed to isMapAbove, which decides the hit. All
            // other solid tiles block fully.
            if (GameState.hud.mapIndex[this.tileValue] > 0)
               return
               GameState.hud.isMapAbove(
               this.worldX -this.tileX * 24,
               (this.tileY * 24) - this.worldY,
               this.tileValue);
            else
               return true;
         }
         return false;
      }
      catch (Exception e) {
         return false;
      }
   }

   /**
    * Probes one tile height, 24 pixels, above the feet point. Every solid tile, partial shapes
    * included, counts as a full block here.
    */
   public boolean isHeadBlocked() {
      try {
         this.tileX =this.worldX * 2731 >>16;
         this.tileY  = ((this.worldY -24 +sprites[this.animState].halfHeight) * 2731) >>16;
         this.tileValue = GameState.tileData[this.tileX][this.tileY];
         if ((this.tileValue > 0)
               && (this.tileValue < GameState.hud.extra4))
            return true;
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   public boolean resolveWall() {
      // When a partial-shape tile is hit, getMapValue's result lifts worldY and the method reports
      // "not blocked", so the entity can walk up slopes. Only tiles that block fully return true.
      try {
         this.tileX =this.worldX * 2731 >>16;
         this.tileY  = ((this.worldY +sprites[this.animState].halfHeight) * 2731) >>16;
         this.tileValue = GameState.tileData[this.tileX][this.tileY];
         if ((this.tileValue > 0)
               && (this.tileValue < GameState.hud.extra4))
            if (GameState.hud.mapIndex[this.tileValue] > 0)
               this.worldY -=
                     GameState.hud.getMapValue(
                           this.worldX -this.tileX *
24,
(this.tileY *
24) -this.worldY,
this.tileValue);
            else
               return true;
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Uses the same test as isBlocked. Callers repeat it while lifting one pixel at a time, and
    * because off-map lookups return false, those loops stop at the map edge.
    */
   public boolean collidesBelow() {
      try {
         this.tileX =this.worldX * 2731 >>16;
         this.tileY  =
               ((this.worldY +sprites[this.animState].halfHeight) * 2731) >>16;
         this.tileValue =GameState.tileData[this.tileX][this.tileY];
         if ((this.tileValue > 0)
               &&(this.tileValue <GameState.hud.extra4)) {
            if(GameState.hud.mapIndex[this.tileValue] > 0) {
               return GameState.hud.isMapAbove(
                           this.worldX - this.tileX *24, (this.tileY *24)
                                 - this.worldY,
                           this.tileValue);
            } else {
               return
               true;
            }
         } else
            return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Nothing is drawn once weaponLevel is negative. Pose 5 is nudged 1 pixel down and 1 pixel left
    * or 3 pixels right, depending on facing.
    */
   public void draw(Graphics g, int xoff, int yoff) {
      if (GameState.weaponLevel < 0)
         return;
      this.screenX   = this.worldX   -GameState.cameraX;
      this.screenY = this.worldY    -GameState.cameraY;
      if (this.animState                 == 5) {
         this.screenY++;
         if (this.transform           == 0)
            this.screenX--;
         else
            this.screenX   +=3;
      }
      sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
      sprites[this.animState].setTransform(this.transform);
      sprites[this.animState].setPosition(this.screenX, this.screenY);
      if (this.deathSequence) {
         // Every fourth deathTimer value (47, 43 and so on) spawns debris entry 32 at a
         // randomInt(24) - 12 offset on each axis.
         if ((this.deathTimer & 3) == 3)
            GameState.spritePool.setupSpriteEntry(32,
                  this.worldX + GameState.randomInt(24) - 12,
                  this.worldY + GameState.randomInt(24) - 12, 0, 0);
         // During death the sprite is drawn only on even timer values above 20, so it blinks from
         // 50 down to 22 and then stays hidden until the respawn.
         if ((this.deathTimer              > 20) && ((this.deathTimer & 1) == 0))
            sprites[this.animState].drawSprite(g);
      } else
         sprites[this.animState].drawSprite(g);
      // The second call with the same handle closes the pair opened before the transform and
      // position were set.
      sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
   }

   public boolean isActive() {
      return this.isActive  ;
   }

   public int getX() {
      return this.worldX   ;
   }

   public int getY() {
      return this.worldY  ;
   }

   /**
    * Returns the sy value given to init, not a pixel size.
    */
   public int getWidth() {
      return this.width     ;
   }

   /**
    * Returns the facing; the AI in reset copies the player's facing through this call.
    */
   public int getHeight() {
      return this.transform  ;
   }

   /**
    * Switches intents to the GameState keys; stopAction hands control back to the AI.
    */
   public void startAction() {
      this.actionEnabled  = true;
   }

   public void stopAction() {
      this.actionEnabled   = false;
   }

   /**
    * Only targetX steers the walk; ay matters only in the idle test, where both targets must be
    * negative. The method always returns true.
    */
   public boolean moveTo(int ax, int ay) {
      this.targetX    = ax ;
      this.targetY         = ay;
      this.idleAi          = false;
      return true;
   }

   /**
    * Codes 0 and 1 go to lastAction and all others go to actionCode. autoMode is turned off, which
    * stops random and chasing behaviour until actionCode 5 turns it back on.
    */
   public boolean doAction(int action) {
      this.autoMode = false;
      if ((action == 0)
            ||(action == 1))
         this.lastAction      = action;
      else
         this.actionCode     = action;
      return true;
   }

   /**
    * Returns the aim angle, which is -1 whenever the entity is not aiming.
    */
   public int getType() {
      return this.angle      ;
   }

   public boolean isVisible() {
      return this.visible      ;
   }

   /**
    * Sets the respawn point that reset moves the entity to after a death.
    */
   public boolean setWeapon(int p0, int p1) {
      this.spawnX           = p0;
      this.spawnY          = p1;
      return true;
   }

   /**
    * Adds 2 power before setting the type. For example, power 4 becomes 6, and 6 stays at 6
    * because of the cap.
    */
   public boolean setAction(int action) {
      addWeaponPower(2);
      this.weaponType     = action;
      return true;
   }

   /**
    * Only an upper cap of 6 is applied, so a negative amount lowers the power without limit.
    */
   public boolean addWeaponPower(int power) {
      this.weaponPower  += power;
      if  (this.weaponPower             > 6)
         this.weaponPower = 6;
      return true;
   }

   /**
    * Places the current pose at its screen position and returns it, so callers test the sprite as
    * it will be drawn this frame.
    */
   public AnimatedSprite getSprite() {
      this.screenX   = this.worldX   -GameState.cameraX;
      this.screenY = this.worldY    -GameState.cameraY;
      sprites[this.animState].saveAndRestoreState(this.savedStates[this.animState]);
      sprites[this.animState].setTransform(this.transform);
      sprites[this.animState].setPosition(this.screenX, this.screenY);
      AnimatedSprite spr =sprites[this.animState];
      return spr;
   }

   /**
    * Moves horizontally by newX unless that lands in a blocked tile. It returns the resulting
    * worldX, or -1 when health is 0 or below.
    */
   public int getValue(int newX) {
      if (this.health > 0) {
         this.worldX     +=newX;
         if  (isBlocked())
            this.worldX      -=newX;
         return this.worldX   ;
      }
      return -1;
   }

   /**
    * Outside the roll pose it deals n << lives damage; for example, n 2 with lives 1 costs 4, and
    * it returns 0. In the roll pose it takes no damage, increments worldIndex and returns (-n) <<
    * 4, which is -32 for n 2.
    */
   public int getParam(int n) {
      if (this.animState!= 6) {
         this.health          -= n<<GameState.lives;
         if (n > 0)
            GameScreen.vibrate(250);
         return 0;
      }
      GameState.worldIndex++;
      return -n<<4;
   }

   public void onHit(int damage, int x, int y) {
   }

   /**
    * The 186413 >> 16 scaling turns degrees into a table index: 90 maps to 255 and 180 maps to
    * 511.
    */
   public void spawnProjectile(int pA, int speed, int pB) {
      // rotate the (speed, pB) offset by angle pA using the fixed-point tables
      int angle =speed * ParticleSystem.sin_64x[pA * 186413 >>16];
      // The >> 15 scales the table products down to pixels. The resulting projX and projY are used
      // both as the spawn offset and as the particle's motion.
      this.projX   = ((angle -pB * ParticleSystem.cos_64x[pA * 186413 >>16]) >>15);
      angle                = speed * ParticleSystem.cos_64x[pA * 186413 >>16];
      this.projY = ((angle + pB * ParticleSystem.sin_64x[pA * 186413 >>16]) >>15);
      GameState.spritePool.spawnParticle(25, this.worldX + this.projX, this.worldY + this.projY, this.projX, this.projY, pA);
   }

   /**
    * Negative health makes the next reset start the death sequence as if the entity had been
    * killed.
    */
   public void destroy() {
      this.health     = -1;
   }

}
