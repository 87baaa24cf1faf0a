/*
 * Runs an enemy drawn as a head sprite plus five body segments strung from its start point to the
 * head. execute() supplies its sprites and start point, setPosition() gives it a pool slot and
 * full health, and tick() and render() then run each frame, with reset() releasing the sprite
 * states execute() allocated. Uncontrolled, it wanders between random targets near its start and
 * fires at random; controlled, the shared key flags drive it. When health drops below zero it
 * plays a five-tick death along the segment line and frees its pool slot.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class SegmentedEnemy extends Entity {
   int phase = 0;
   /**
    * Each contact unit from damageAt costs 32, so more than eight units are needed before health
    * goes below zero and the death starts.
    */
   int health = 256;
   int[] speeds = new int[]{18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2};
   int tick = 0;
   boolean frozen = false;
   boolean active = true;
   boolean alive = true;
   boolean hit = false;
   boolean wasHit = false;
   boolean controlled = false;
   boolean moveLeft = false;
   boolean moveRight = false;
   boolean moveUp = false;
   boolean moveDown = false;
   boolean shooting = false;
   boolean paused = false;
   int counter = 0;
   int index2 = -1;
   int posX = 0;
   int posY = 0;
   int depth = 0;
   int facing = 0;
   int type = 0;
   int screenX = 0;
   int screenY = 0;
   int startX = 0;
   int startY = 0;
   int trailX = 0;
   int trailY = 0;
   int stepX = 0;
   int stepY = 0;
   int pathX = 0;
   int pathY = 0;
   int velX = 0;
   int velY = 0;
   /**
    * A negative target means none on that axis, so a random target that lands below zero is
    * dropped at once.
    */
   int targetX = -1;
   int targetY = -1;
   /**
    * Set when both targets are cleared; a new random target is drawn only while idle is also true.
    */
   boolean retarget = true;
   int lastCommand = 0;
   int command = 0;
   /**
    * acquireEntityC clears this and command 5 sets it again, so a command stops the wandering
    * until then.
    */
   boolean idle = true;
   boolean finished = false;
   int cooldown = 256;
   /**
    * One state handle per sprite from allocateState; it is restored through setMIMPFocus2 before
    * the head is placed and released in reset().
    */
   int[] savedStates;
   /**
    * Slot in the entity manager's poolDUsed table; setPosition sets it and the end of the death
    * sequence frees it.
    */
   int entityIndex = 0;
   public AnimSprite[] animSprites;
   int contact;
   int deathStep;
   int frame = 0;
   int segIndex = 0;
   int spare1 = 0;
   int spare2 = 0;

   /**
    * Call only after execute(), which creates savedStates.
    */
   public void reset() {
      for(int i = 0; i < this.animSprites.length; ++i) {
         this.animSprites[i].releaseMIMP2(this.savedStates[i]);
      }

   }

   public void execute(AnimSprite[] sprites, int x, int y, int depth, int type, int facing, int extra) {
      this.animSprites = sprites;
      this.posX = x;
      this.posY = y;
      this.depth = depth;
      this.facing = facing;
      this.type = type;
      this.startX = x;
      this.startY = y;
      this.savedStates = new int[this.animSprites.length];

      for(int i = 0; i < this.animSprites.length; ++i) {
         this.savedStates[i] = this.animSprites[i].allocateState();
      }

      // First wander target: a random horizontal offset around the start point and a random height
      // above it.
      this.targetX = this.startX + GameState.random(100) - 50;
      this.targetY = this.startY - GameState.random(96);
      this.deathStep = 0;
   }

   public void moveHead() {
      this.screenX = this.posX - GameState.cameraX;
      this.screenY = this.posY - GameState.cameraY;
      this.animSprites[0].setMIMPFocus2(this.savedStates[0]);
      this.animSprites[0].setTransform2(this.facing);
      this.animSprites[0].setRefPosition(this.screenX, this.screenY);
      this.contact = GameState.particles.damageAt(this.animSprites[0], GameState.cameraX, GameState.cameraY, 0);
      // No damage is taken while this entity is the global player, for example once the camera
      // follows it.
      if(GameState.player != this) {
         this.health -= this.contact << 5;
      }

   }

   public void tick() {
      this.moveHead();
      if(this.health < 0) {
         if(this.deathStep == 0) {
            // The screen fields only hold the head's world position here, as scratch for the
            // velocity below.
            this.screenX = this.posX;
            this.screenY = this.posY;
            this.pathX = this.startX;
            this.pathY = this.startY;
            // 16.16 fixed-point step of one sixth of the distance
            this.velX = (this.screenX - this.pathX) * 10922;
            this.velY = (this.screenY - this.pathY) * 10922;
            // Example: with the head 60 px right of the start, velX is 60 * 10922 = 655320, just
            // under 10 px per step, so the bursts land at 0, 9, 19, 29 and 39 px.
            this.pathX <<= 16;
            this.pathY <<= 16;
         }

         GameState.particles.spawnBehavior(32, this.pathX >> 16, this.pathY >> 16, 0, 0);
         this.pathX += this.velX;
         this.pathY += this.velY;
         ++this.deathStep;
         // Five death ticks add 5 * 371 = 1855 to the bonus score.
         GameState.bonusScore += 371;
         if(this.deathStep >= 5) {
            GameState.entityManager.poolDUsed[this.entityIndex] = false;
            this.alive = false;
         }

      } else {
         if(this.controlled) {
            // The shared key state is copied each tick, so a controlled entity moves exactly as
            // the player's keys do.
            this.moveLeft = GameState.keyLeft;
            this.moveRight = GameState.keyRight;
            this.moveUp = GameState.keyUp;
            this.moveDown = GameState.keyDown;
            this.shooting = GameState.keyFire;
         } else {
            this.moveLeft = false;
            this.moveRight = false;
            this.moveUp = false;
            this.moveDown = false;
            this.shooting = false;
            if(this.targetX >= 0) {
               // Within 8 px counts as arrived and clears that axis; otherwise it moves 4 px a
               // tick towards the target.
               if(Math.abs(this.targetX - this.posX) < 8) {
                  this.targetX = -1;
               } else if(this.targetX <= this.posX) {
                  this.moveLeft = true;
               } else if(this.targetX >= this.posX) {
                  this.moveRight = true;
               }
            }

            if(this.targetY >= 0) {
               if(Math.abs(this.targetY - this.posY) < 8) {
                  this.targetY = -1;
               } else if(this.targetY < this.posY) {
                  this.moveUp = true;
               } else if(this.targetY > this.posY) {
                  this.moveDown = true;
               }
            }

            if(this.targetX < 0 && this.targetY < 0) {
               this.retarget = true;
            }

            // Command 5, set through acquireEntityC, returns the entity to idle wandering.
            if(this.command == 5) {
               this.idle = true;
               this.cooldown = -1;
            }

            if(this.idle && this.retarget) {
               this.targetX = this.startX + GameState.random(100) - 50;
               this.targetY = this.startY - GameState.random(96);
               this.retarget = false;
               // A player type of 0 gives facing 1; any other value gives facing 0.
               if(GameState.player.getType() == 0) {
                  this.facing = 1;
               } else {
                  this.facing = 0;
               }
            }

            if(GameState.random(10) == 1) {
               this.shooting = true;
            }
         }

         if(this.moveLeft) {
            this.posX -= 4;
         }

         if(this.moveRight) {
            this.posX += 4;
         }

         if(this.moveUp) {
            this.posY -= 4;
         }

         if(this.moveDown) {
            this.posY += 4;
         }

         if(this.shooting) {
            // Facing 0 spawns the shot with horizontal value 12, any other facing with -12.
            if(this.facing == 0) {
               GameState.particles.spawnBehavior(2, this.posX, this.posY, 12, 6);
            } else {
               GameState.particles.spawnBehavior(2, this.posX, this.posY, -12, 6);
            }
         }

      }
   }

   public void render(Graphics graphics, int offsetX, int offsetY) {
      this.screenX = this.posX - GameState.cameraX;
      this.screenY = this.posY - GameState.cameraY;
      this.trailX = this.startX - GameState.cameraX;
      this.trailY = this.startY - GameState.cameraY;
      // 16.16 fixed-point step of one sixth of the distance
      this.stepX = (this.screenX - this.trailX) * 10922;
      this.stepY = (this.screenY - this.trailY) * 10922;
      this.trailX <<= 16;
      this.trailY <<= 16;

      // body segments from the anchor towards the head
      for(this.segIndex = 0; this.segIndex < 5; ++this.segIndex) {
         this.animSprites[1].setRefPosition(this.trailX >> 16, this.trailY >> 16);
         this.animSprites[1].paint2(graphics);
         this.trailX += this.stepX;
         this.trailY += this.stepY;
      }

      this.animSprites[0].setMIMPFocus2(this.savedStates[0]);
      this.animSprites[0].setTransform2(this.facing);
      this.animSprites[0].setRefPosition(this.screenX, this.screenY);
      this.animSprites[0].paint2(graphics);
      this.animSprites[0].setMIMPFocus2(this.savedStates[0]);
   }

   public boolean isActive() {
      return this.alive;
   }

   /**
    * update() and clear() report x and y, and Camera and EventScript read the followed player's
    * position through them.
    */
   public int update() {
      return this.posX;
   }

   public int clear() {
      return this.posY;
   }

   public int getId() {
      return this.type;
   }

   /**
    * Reports facing, which Camera uses to pick its lean side when there is no aim angle.
    */
   public int getType() {
      return this.facing;
   }

   /**
    * A hit hands movement to the player's keys; onDestroy gives it back to the wander logic.
    */
   public void onHit() {
      this.controlled = true;
   }

   public void onDestroy() {
      this.controlled = false;
   }

   /**
    * Works as a move order: it sets both targets, stops retargeting and returns true in every
    * case.
    */
   public boolean isInside(int x, int y) {
      this.targetX = x;
      this.targetY = y;
      this.retarget = false;
      return true;
   }

   /**
    * Commands 0 and 1 go only to lastCommand; other values replace command, which tick() checks
    * for 5.
    */
   public boolean acquireEntityC(int cmd) {
      this.idle = false;
      if(cmd != 0 && cmd != 1) {
         this.command = cmd;
      } else {
         this.lastCommand = cmd;
      }

      return true;
   }

   /**
    * Nothing in this class changes index2 from -1, so the camera sees no aim angle from it.
    */
   public int getState() {
      return this.index2;
   }

   public boolean isAlive() {
      return this.finished;
   }

   /**
    * Only the index is used, and kind and extra are ignored; the entity comes back alive at full
    * health.
    */
   public void setPosition(int kind, int index, int extra) {
      this.entityIndex = index;
      this.alive = true;
      this.health = 256;
   }
}
