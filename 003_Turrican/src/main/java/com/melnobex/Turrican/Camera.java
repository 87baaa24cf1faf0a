/*
 * Moves the shared camera origin in GameState once per frame. It either follows the current player
 * entity, clamped to the level bounds and leaning sideways, or holds manual positions and pans set
 * by scripts. The follow, pan and position calls only set state, and update() does the movement,
 * adding any active shake last. Points passed in become an origin by subtracting 66 and 88, the
 * same offsets update() uses while following, so a point lands where a followed entity would
 * appear.
 */
package com.melnobex.Turrican;

public class Camera {
   /**
    * When true, update() stops following the player; panTo and setPosition set it, and only
    * follow() clears it.
    */
   boolean manual = false;
   boolean boundsSet = false;
   boolean panning = false;
   int spare1 = 0;
   int spare2 = 0;
   int spare3 = 0;
   int spare4 = 0;
   /**
    * Pan target, already turned into a camera origin; panning stays set until both axes reach it.
    */
   int panTargetX = 0;
   int panTargetY = 0;
   int panSpeedX = 0;
   int panSpeedY = 0;
   /**
    * Shake amplitudes; they drop by one every second frame, and the shake ends when both reach
    * zero.
    */
   int shakeX = 0;
   int shakeY = 0;
   /**
    * Only the parity of this counter is used, to alternate the shake direction; it does not end
    * the shake.
    */
   int shakeTimer = 0;
   boolean shaking = false;
   /**
    * Lean steps indexed by how many frames the lean has run one way; the index is capped at 40, so
    * the large early entries give a quick start and later frames creep by one pixel.
    */
   int[] swayTable = new int[]{16, 12, 10, 8, 7, 6, 5, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   /**
    * Any frame leaning left resets this to zero, so a reversal starts again from the largest step.
    */
   int swayRightStep = 0;
   int swayLeftStep = 0;
   int aimAngle = -1;
   int swayLimit = 0;

   public void setBounds(int minX, int minY, int maxX, int maxY) {
      this.boundsSet = true;
      GameState.cameraMinX = minX;
      GameState.cameraMinY = minY;
      GameState.cameraMaxX = maxX;
      GameState.cameraMaxY = maxY;
   }

   /**
    * Manual mode stays on after arrival, so the camera stays at the target until follow() is
    * called.
    */
   public void panTo(int x, int y, int speedX, int speedY) {
      this.panTargetX = x - 66;
      this.panTargetY = y - 88;
      this.panSpeedX = speedX;
      this.panSpeedY = speedY;
      this.panning = true;
      this.manual = true;
   }

   /**
    * Does not clear panning, so a pan already under way keeps moving the camera on the next
    * update.
    */
   public void setPosition(int x, int y) {
      GameState.cameraX = x - 66;
      GameState.cameraY = y - 88;
      this.manual = true;
   }

   /**
    * Replaces the amplitudes rather than adding to a shake in progress, and vibrates the device on
    * every call.
    */
   public void shake(int amountX, int amountY) {
      this.shakeX = Math.abs(amountX);
      this.shakeY = Math.abs(amountY);
      this.shakeTimer = 10000;
      this.shaking = true;
      TurricanCanvas.vibrate(1500);
   }

   /**
    * This changes the global player reference, which event area checks also read.
    */
   public void follow(int id) {
      GameState.player = GameState.entityManager.findById(id);
      this.manual = false;
   }

   public void update() {
      if(!this.manual) {
         if(!GameState.cameraFixed) {
            // The lean offset from the previous frame is added before clamping, so the lean can
            // never push the view past the bounds.
            GameState.cameraX = GameState.player.update() - 66 + GameState.swayOffset;
         }

         GameState.cameraY = GameState.player.clear() - 88;
         // Clamping uses whatever values GameState holds, whether or not setBounds was called.
         if(GameState.cameraX < GameState.cameraMinX) {
            GameState.cameraX = GameState.cameraMinX;
         } else if(GameState.cameraX > GameState.cameraMaxX) {
            GameState.cameraX = GameState.cameraMaxX;
         }

         if(GameState.cameraY < GameState.cameraMinY) {
            GameState.cameraY = GameState.cameraMinY;
         } else if(GameState.cameraY > GameState.cameraMaxY) {
            GameState.cameraY = GameState.cameraMaxY;
         }

         // lean the view towards the aim angle, or the facing side when there is none
         try {
            this.aimAngle = GameState.player.getState();
            // A negative angle means no aim, and the lean then follows the facing; angles strictly
            // between 90 and 270 lean left, the rest lean right.
            if(this.aimAngle >= 0) {
               if(this.aimAngle < 270 && this.aimAngle > 90) {
                  if(this.aimAngle >= 180) {
                     // The limit is largest when aiming straight to the side: 180 gives 45, 260
                     // gives 45 - 40 = 5, and 170 on the other branch gives (170 - 90) >> 1 = 40.
                     this.swayLimit = 45 - (this.aimAngle - 180 >> 1);
                  } else {
                     this.swayLimit = this.aimAngle - 90 >> 1;
                  }

                  // Example: turning left from rest moves the offset by 16, then 12, then 10,
                  // reaching -38 after three frames unless the limit clamps it first.
                  GameState.swayOffset -= this.swayTable[this.swayLeftStep];
                  this.swayRightStep = 0;
                  ++this.swayLeftStep;
                  if(this.swayLeftStep > 40) {
                     this.swayLeftStep = 40;
                  }

                  // Only the side being leaned towards is clamped, so an offset past the limit on
                  // the other side is walked back by the steps.
                  if(GameState.swayOffset < -this.swayLimit) {
                     GameState.swayOffset = -this.swayLimit;
                  }
               } else {
                  if(this.aimAngle <= 90) {
                     // Mirror of the left case: 0 gives 45, 90 gives 0 and 350 gives (350 - 270)
                     // >> 1 = 40.
                     this.swayLimit = 45 - (this.aimAngle >> 1);
                  } else {
                     this.swayLimit = this.aimAngle - 270 >> 1;
                  }

                  GameState.swayOffset += this.swayTable[this.swayRightStep];
                  ++this.swayRightStep;
                  this.swayLeftStep = 0;
                  if(this.swayRightStep > 40) {
                     this.swayRightStep = 40;
                  }

                  if(GameState.swayOffset > this.swayLimit) {
                     GameState.swayOffset = this.swayLimit;
                  }
               }
            } else if(GameState.player.getType() == 0) {
               GameState.swayOffset += this.swayTable[this.swayRightStep];
               ++this.swayRightStep;
               this.swayLeftStep = 0;
               if(this.swayRightStep > 40) {
                  this.swayRightStep = 40;
               }

               if(GameState.swayOffset > 40) {
                  GameState.swayOffset = 40;
               }
            } else {
               GameState.swayOffset -= this.swayTable[this.swayLeftStep];
               this.swayRightStep = 0;
               ++this.swayLeftStep;
               if(this.swayLeftStep > 40) {
                  this.swayLeftStep = 40;
               }

               if(GameState.swayOffset < -40) {
                  GameState.swayOffset = -40;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if(this.panning) {
         // Each axis steps by its speed and snaps once the gap is below the speed; with target
         // 100, origin 90 and speed 4 the origin goes 94, 98, then 100.
         if(this.panTargetX < GameState.cameraX) {
            GameState.cameraX -= this.panSpeedX;
            if(Math.abs(this.panTargetX - GameState.cameraX) < this.panSpeedX) {
               GameState.cameraX = this.panTargetX;
            }
         } else if(this.panTargetX > GameState.cameraX) {
            GameState.cameraX += this.panSpeedX;
            if(Math.abs(this.panTargetX - GameState.cameraX) < this.panSpeedX) {
               GameState.cameraX = this.panTargetX;
            }
         }

         if(this.panTargetY < GameState.cameraY) {
            GameState.cameraY -= this.panSpeedY;
            if(Math.abs(this.panTargetY - GameState.cameraY) < this.panSpeedY) {
               GameState.cameraY = this.panTargetY;
            }
         } else if(this.panTargetY > GameState.cameraY) {
            GameState.cameraY += this.panSpeedY;
            if(Math.abs(this.panTargetY - GameState.cameraY) < this.panSpeedY) {
               GameState.cameraY = this.panTargetY;
            }
         }

         if(this.panTargetX == GameState.cameraX && this.panTargetY == GameState.cameraY) {
            this.panning = false;
         }
      }

      // Shake is added after either mode. While following, the origin is recomputed each frame; in
      // manual mode each even and odd pair adds and removes the same amount, so the view settles
      // back.
      if(this.shaking) {
         if((this.shakeTimer & 1) == 0) {
            GameState.cameraX += this.shakeX;
            GameState.cameraY -= this.shakeY;
         } else {
            GameState.cameraX -= this.shakeX;
            GameState.cameraY += this.shakeY;
            if(this.shakeX > 0) {
               --this.shakeX;
            }

            if(this.shakeY > 0) {
               --this.shakeY;
            }
         }

         --this.shakeTimer;
         if(this.shakeX == 0 && this.shakeY == 0) {
            this.shaking = false;
         }
      }

   }
}
