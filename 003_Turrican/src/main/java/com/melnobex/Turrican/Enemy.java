/*
 * Moves, damages, kills and draws one craft that scrolls with the camera. Each tick pushes
 * GameData.cameraX and x forward by 2 and keeps x inside the camera window; the craft then moves
 * by key flags under playerControl, or toward target points otherwise. Vertical input eases pose
 * through bobOffsets and eases frameSpeed, which render uses as the sprite frame. execute must run
 * first: it stores the shared AnimSprite parts and takes a state slot in each, and every later
 * draw or hit test switches the part to that slot before positioning it. When health falls below
 * zero, the craft either respawns after a blinking countdown or becomes inactive, depending on
 * startMode.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Entity
{
	int spriteIndex=0;
	
	final int defaultDir = 0;
	
	/**
	 * Ticks left before the main gun can fire again; it counts down by one per tick.
	 */
	int shotTimer=0;
	int health = 100;
	boolean alive = true;
	/**
	 * tick runs the distance check once aiTimer exceeds this, which is every aiInterval + 1 ticks.
	 */
	int aiInterval = GameData.distanceCheckInterval;

	/**
	 * Vertical step per tick, indexed by pose. Index 9 (bobCenter) is 0; lower indexes rise by up
	 * to 4 px per tick and higher ones sink by up to 4 px.
	 */
	int[] bobOffsets = new int[]
	         {-4,-3,-2,-2,-1,-1,-1,-1,-1,0,1,1,1,1,2,2,3,4};
	final int bobCenter = 9;
	int pose = 9;
	int[] poseTable = new int[]
	         {18,17,16,13,9,7,6,5,4,3,3,2,2,2,2,2};
	int bobIndex;


	/**
	 * Sprite frame for render. It eases toward 2 with no vertical input, toward 0 while moving up
	 * and toward 4 while moving down.
	 */
	int frameSpeed;
	boolean touchedGround = false;
	boolean facingLeft = true;
	boolean dying = false;
	int deathTimer = 0;
	boolean hitFlag=false;

	/**
	 * When true, tick reads GameData's key flags; otherwise it steers toward targetX and targetY.
	 * onHit sets it and onDestroy clears it.
	 */
	boolean playerControl=false;	

	boolean moveLeft=false;
	boolean moveRight=false;
	boolean moveUp=false;
	boolean moveDown=false;
	boolean firing=false;

	
boolean visibleFlag=false;
int mode=0;
int targetMode=-1;
int x=0;
int y=0;
int startMode = 0;
int dir = 0;
int type = 0;
int screenX=0;
int screenY=0;


	
	int[] partStates;
	/**
	 * Steering target in world coordinates. -1 means no target, and each axis is dropped once the
	 * craft is within 16 px of it.
	 */
	int targetX=-1;
	int targetY=-1;
	boolean needsTarget;
	
	int pendingTarget;
	int pendingWeapon;
	
	boolean idle = true;
	/**
	 * Points the AI falls back to when it has no target, alternating via turnPhase; execute sets
	 * both to the start position.
	 */
	int homeX = -1;
	int homeY = -1;
    int lastX=-1;
    int lastY=-1;
    int turnPhase = 1;
    /**
     * Respawn point, set by execute and canHit.
     */
    int orbitX=0;
    int orbitY=0;
    int aiTimer=0;
    int weaponCount=0;
    /**
     * Angle of the orbiters, kept within 0..359 and advanced 4 per tick.
     */
    int orbitAngle=0;
	/**
	 * Weapon level, capped at 4 by acquireEntityD and reset to 0 by GameData.resetShip.
	 */
	int weapon=0;

	public AnimSprite[] parts;

	
		/**
		 * Sets field defaults only; parts stays null until execute, so tick, render and reset need
		 * execute to have run.
		 */
		public Enemy()
		{
			super();
			
			visibleFlag=false;
			mode=0;
			targetMode=-1;
			x=0;
			y=0;
			startMode = 0;

			type = 0;
			screenX=0;
			screenY=0;
			weaponCount=0;
			
			targetX=-1;
			targetY=-1;
			
	    	needsTarget=true;
	    	pendingTarget=0;
	    	pendingWeapon=0;
	    	 
	    	 homeX = -1;
	    	 homeY = -1;
	    	 
	    	  idle = true;
	    	
	    	 lastX=-1;
	    	 lastY=-1;
	    	    turnPhase = 1;

	    	    orbitX=0;
	    	    orbitY=0;
	    	    weaponCount=0;
	    		weapon=0;

				 orbitAngle=0;
				 hitResult=0;
				 tmp=0;
				 orbitDx=0;
				 orbitDy=0;


		}
		
		/**
		 * Frees this instance's slot in every part, rewinding each part to frame 0 unless it is
		 * frozen.
		 */
		public void reset()
		{
			for (int i=0;i<parts.length;i++)
			{
				parts[i].releaseMIMP2(partStates[i]);
			}
		}
		
		/**
		 * Binds the shared parts, places the craft and its respawn point at the start position,
		 * sets GameData.cameraX to x - 66, sets GameData.shipStage and takes a state slot in each
		 * part. A part with no free slot gets -1, and setMIMPFocus2 then fails inside its own
		 * catch.
		 */
		public void execute(AnimSprite[] localParts,int localX,int localY, int localStartMode,int localType,int localDir,int localWeaponCount)
		{
			
			this.parts = localParts;

	           this.x = localX;
	           this.y = localY;
	           this.orbitX = localX;
	           this.orbitY = localY;
	           this.startMode = localStartMode;
	           this.dir = localDir;
	           GameData.cameraX = this.x - 66;
	           GameData.shipStage = true;
	           this.type = localType;
			
			this.partStates = new int[parts.length];
			for (int i=0;i<parts.length;i++)
			{
				this.partStates[i]=parts[i].allocateState();
			}
			this.weaponCount = localWeaponCount;
			
	        homeX = localX;
            homeY = localY;

            lastX = x;
            lastY = y;
		}
		
		 /**
		  * Shows the current part at the craft's screen position in its own slot, then asks
		  * GameData.bullets for hits on it. Health drops by hitResult * 32, and any positive
		  * result vibrates the device.
		  */
		 public void updatePart()
         {
	           
	           this.screenX = this.x - GameData.cameraX;
	           this.screenY = this.y - GameData.cameraY;
	           parts[spriteIndex].setMIMPFocus2(partStates[spriteIndex]);
	           parts[spriteIndex].setTransform2(dir);
	           parts[spriteIndex].setRefPosition(this.screenX,this.screenY);
	           hitResult = GameData.bullets.checkHits(parts[spriteIndex], GameData.cameraX, GameData.cameraY, 1);
               this.health -= hitResult << 5;
               if (hitResult > 0)
               {
           		GameCanvas2.vibrate(250);
               }
         }
		
		public void tick()
		{
			 
			 // GameData.resetShip is a one-shot request: health and weapon are restored, then the
			 // flag is cleared.
			 if (GameData.resetShip)
			 {
				 health = 100;
				 weapon = 0;
				 GameData.resetShip = false;
			 }
			 
			 if (!this.dying)
			 {
			          
			          // Camera and craft both advance 2 per tick, so the craft keeps its screen
			          // place. A blocked forward move costs 4 health but is not undone.
			          ++GameData.cameraX;
			          ++GameData.cameraX;
			          this.x+=2;
			          if (isBlocked())
			          {
			        	  this.health-=4;
			          }
			          // Keeps x between cameraX + 16 and cameraX + 116.
			          if (this.x < GameData.cameraX + 16 )
			          {
				          this.x = GameData.cameraX + 16;
			          }
			          if (this.x > GameData.cameraX + 132 - 16)
			          {
				          this.x = GameData.cameraX + 132 - 16;
			          }
			 }

			  ++aiTimer;
			  
	          // screenX and screenY serve as scratch space here for the squared distance to
	          // GameData.player; updatePart overwrites them right after. Being farther than
	          // maxDistanceSq sets health to -1, which triggers the death branch below in this
	          // same tick unless the craft is already dying.
	          if ( aiTimer > aiInterval )
	          {
	        	  screenX = GameData.player.getX();
	        	  screenY = GameData.player.getY();
	        	  screenX = Math.abs(x - screenX);
	        	  screenY = Math.abs(y - screenY);
	        	  screenX *= screenX;
	        	  screenY *= screenY;
	        	  if ((screenX + screenY) > (GameData.maxDistanceSq))
	        	  {
	        		  health = -1;
	        	  }
	        	  aiTimer = 0;
	          }
          
             updatePart();
                         
             
             // While dying, the craft neither moves nor fires. deathTimer starts at 10 and the
             // test sees 10 down to -1, so respawn comes on the 12th tick: the craft returns to
             // orbitX/orbitY with full health, and a life is taken unless gameMode is 3.
             if (dying)
             {
                 if (deathTimer-- < 0)
                 {
            		       x = orbitX;
                           y = orbitY;    
                           GameData.cameraX = orbitX - 66;
            	           health = 100;
                         if (GameCanvas2.gameWorld.gameMode != 3)
                         {
                            --GameData.lives;
                         }
                            this.dying = false;
                            GameData.shipRespawning = false;
                 }
                 return;
             }          

           
           // A health of exactly 0 still lives. Five kind-32 spawns are placed at the centre and
           // at ±5 px diagonals. If startMode is below 256 the craft ends (isActive turns false);
           // otherwise the respawn countdown starts. GameData.onKilled receives weaponCount either
           // way.
           if (this.health < 0 && !this.dying)
           {
              GameData.bullets.spawn(32,this.x,this.y,0,0);
              GameData.bullets.spawn(32,this.x - 5,this.y - 5,0,0);
              GameData.bullets.spawn(32,this.x - 5,this.y + 5,0,0);
              GameData.bullets.spawn(32,this.x + 5,this.y - 5,0,0);
              GameData.bullets.spawn(32,this.x + 5,this.y + 5,0,0);
      	    
              if (startMode < 256)
        	  {
            	  alive = false;
            	 
        	  }
        	  else
        	  {
                dying = true;
                GameData.shipRespawning = true;
                deathTimer = 10;
        	  }  
              GameData.onKilled((byte)weaponCount);
              return;
           }
           if (playerControl)
           {
        	      moveLeft = GameData.leftPressed;
        	      moveRight = GameData.rightPressed;
        	      moveUp = GameData.upPressed;
        	      moveDown = GameData.downPressed;
        	      firing = GameData.firePressed;
           }
           else          
           {
        	      moveLeft = false;
        	      moveRight = false;
        	      moveUp = false;
        	      moveDown = false;
        	      firing = false;
        	      
        	      //first decide x direction
        	      if (!needsTarget && targetX >= 0)
        	      {
	        	      // Within 16 px the x target is dropped; otherwise the flag for the direction
	        	      // toward it is set.
	        	      if (Math.abs(targetX-x) < 16)
	        	      {
	        	    	  targetX = -1;
	        	      }
	        	      else if (targetX <= x)
	        	      {
	        	    	  moveLeft = true;
	        	      }
	        	      else if (targetX >= x)
	        	      {
	        	    	  moveRight = true;
	        	      }
        	      }
        	      
        	      // The y target works the same way, without the needsTarget check.
        	      if (targetY >= 0)
        	      {
	        	      if (Math.abs(targetY-y) < 16)
	        	      {
	        	    	  targetY = -1;
	        	      }
	        	      else if (targetY < y)
	        	      {
	        	    	  moveUp = true;
	        	      }
	        	      else if (targetY > y)
	        	      {
	        	    	  moveDown = true;
	        	      }
        	      }
        	      
        	      // Random jitter on both axes on every AI tick, applied without a blocked check.
        	      x += GameData.random(2)-1;
        	      y += GameData.random(2)-1;
        	      
        	      
        	      needsTarget = false;
           }
           
           
           // With no target on either axis, the next target alternates between lastX/lastY and
           // homeX/homeY. This also runs under player control, where the targets are not used for
           // steering.
           if (targetY < 0 && targetX < 0)
           {
        	   if (turnPhase == 1)
        	   {
        		   targetX = lastX;
        		   targetY = lastY;
        		   turnPhase = 2;
        	   }
        	   else
        	   {
        		   targetX = homeX;
        		   targetY = homeY;
        		   turnPhase = 1;
        	   }
           }
           

           spriteIndex = 0;
      
           // Each horizontal step is 2 px; if it lands on a solid cell it is undone, at a cost of
           // 4 health.
           if (moveLeft)
           {
              x-=2;
              if (isBlocked())
              {
            	  health-=4;
            	  x+=2;
              }
           }
           if (moveRight)
           {
              x+=2;
              if (isBlocked())
              {
            	  health-=4;
            	  x-=2;
              }
           }
           // Without vertical input, frameSpeed and pose ease one step per tick back to 2 and
           // bobCenter, so vertical motion slows instead of stopping at once. Example: released at
           // pose 4, the craft moves y by -1 on each of the next four ticks and then by 0.
           if ((!moveUp) && (!moveDown))
           {
              if (frameSpeed < 2)
              {
                 ++frameSpeed;
              }
              else if (frameSpeed > 2)
              {
                 --frameSpeed;
              }     
              if (pose > bobCenter)
              {
            	  --pose;
              }
              else if (pose < bobCenter)
              {
            	  ++pose;
              }   
           }

           // Holding up moves pose toward 0 (-4 px per tick) and frameSpeed toward 0; holding down
           // moves them toward 17 (+4 px) and 4.
           if (moveUp)
           {
              if (frameSpeed > 0)
              {
                 --frameSpeed;
              }                          
              if (pose > 0)
              {
            	  --pose;
              }              
           }
           
           if (moveDown)
           {
              if (frameSpeed < 4)
              {
                 ++frameSpeed;
              }                          
              if (pose < bobOffsets.length-1)
              {
            	  ++pose;
              }              
           }
           
           // If the vertical step lands on a solid cell it is undone, at a cost of 4 health.
           y += bobOffsets[pose];         
           if (isBlocked())
           {
        	   y -= bobOffsets[pose];
        	   health-=4;
           }

           // The weapon level picks the bullet kind and the cooldown: 8 ticks for levels 0 to 2
           // and 5 ticks for levels 3 and 4. A level outside 0..4 spawns nothing.
           if ( firing && this.shotTimer == 0 )
           {
              switch ( weapon )
              {
              case 0:
                 GameData.bullets.spawn(15,x + 14,y,12,0);
                 this.shotTimer = 8;
                 break;
              case 1:
            	  GameData.bullets.spawn(15,x+14,y,12,0);
            	  this.shotTimer = 8;
                  break;
              case 2: 
                  GameData.bullets.spawn(17,x+14,y,12,0);
                  this.shotTimer = 8;
                  break;
              case 3:
                  GameData.bullets.spawn(19,x+14,y,12,0);
                  this.shotTimer = 5;
                  break;
              case 4:
            	  GameData.bullets.spawn(21,this.x + 14,this.y,12,0);
                  this.shotTimer = 5;
              }
           }


           if ( this.shotTimer > 0)
           { --this.shotTimer;
           }
           
           // Copies health to GameData.shipHealth on each tick that gets this far; dying ticks and
           // the death tick return earlier.
           GameData.shipHealth = this.health;
           
           // Subtracting 359 keeps the angle within 0..359; for example, 356 + 4 wraps to 1.
           orbitAngle += 4;
           if ( orbitAngle > 359)
           {
        	   orbitAngle-=359;
           }
		}

		int tmp=0; 
		
		 /**
		  * Tests the collision map cell under x and y + refY; since y is the frame centre, y +
		  * refY is the bottom edge of the part's frame. The multiply by 2731 and shift by 16 turn
		  * pixels into an index; for example, x 240 gives 655440 >> 16 = 10. Values from 1 up to
		  * below solidTileLimit count as solid, and an index outside the map throws and counts as
		  * not blocked.
		  */
		 public boolean isBlocked()
         {
         try
		         {
         tmp = GameData.collisionMap[(this.x * 2731) >> 16][((this.y + parts[spriteIndex].refY)* 2731) >> 16];
         if (tmp > 0 && tmp < GameData.mapInfo.solidTileLimit)
         {
              return true;
         }
         }
         catch (Exception e)
         {
                return false;
         }
      return false;
   }
		 
		 /**
		  * Repeats the slot switch and placement done in updatePart and sets the frame from
		  * frameSpeed. While dying, the craft blinks by painting only on even deathTimer values.
		  * It then draws one orbiter from weapon 1 up, and a second one at orbitAngle + 180 from
		  * weapon 2 up.
		  */
		 public void render(Graphics g,  int camFloatX, int camFloatY)
		 {
		           screenX = this.x - GameData.cameraX;
		           screenY = this.y - GameData.cameraY;
		           parts[spriteIndex].setMIMPFocus2(partStates[spriteIndex]);
		           parts[spriteIndex].setTransform2(dir);
		           parts[spriteIndex].setFrame2(frameSpeed);
		           parts[spriteIndex].setRefPosition(screenX,screenY);
		           if (dying)
		           {
		              if ( ( this.deathTimer & 1 ) == 0 )
		              {
		                 parts[spriteIndex].paint2(g);
		              }
		           }
		           else
		           {
			           parts[spriteIndex].paint2(g);
		           }
			      if (weapon > 0)
			      {
			    	  drawOrbit(g,orbitAngle,45, 0);
			      }
			      if (weapon > 1)
			      {
			    	  drawOrbit(g,orbitAngle+180,45, 0);
			      }
		 }

		 //entity implementation------------------------------------------------------------------------


		 public boolean isActive()
		 {
			 return alive;
		 }

		 
		 

		 /**
		  * update and clear return the world x and y.
		  */
		 public int update()
		 {
			 return this.x;
		 }

		 public int clear()
		 {
			 return this.y;
		 }
		 
		 /**
		  * getId returns type and getType returns dir.
		  */
		 public int getId()
		 {
			 return this.type;
		 }
		 
		 public int getType()
		 {
			 return this.dir;
		 }

		 /**
		  * onHit hands control to the keys; onDestroy returns it to the AI.
		  */
		 public void onHit() {
			 this.playerControl=true;
		 }

		 public void onDestroy()
		 {
			 this.playerControl = false;
		 }


		 /**
		  * Sets a steering target and clears needsTarget and idle; tick drops each axis once the
		  * craft is within 16 px of it.
		  */
		 public boolean acquireEntityB(int newTargetX, int newTargetY)
		 {
			 this.targetX = newTargetX;
			 this.targetY = newTargetY;
	    	this.needsTarget=false;	
	    	 this.idle=false;
	    	return true;
			 
		 }

		 public boolean acquireEntityC(int operation)
		 {
	    	this.idle=false;
		   if (operation==0 || operation==1)
		   {
	    	this.pendingTarget=operation;
		   }
		   else
		   {
			  this.pendingWeapon=operation;
		   }
		   
			return true;
		 }

		 public int getState()
		 {
			 return this.targetMode;			
		 }
		 
		 public void setPosition(int newX, int newY, int newMode)
		 {
			 
		 }
		 
		 /**
		  * Ignores its argument and raises the weapon level by one.
		  */
		 public boolean findById(int localType)
		 {
			 acquireEntityD(1);
			 return true;
		 }
		 
		 
		 /**
		  * Adds amount to weapon, capped at 4; levels above 0 and above 1 also add orbiters in
		  * render.
		  */
		 public boolean acquireEntityD(int amount)
		 {
			
			 weapon+=amount;
			 if (weapon > 4)
			 {
				 weapon = 4;
			 }
			 return true;
		 }
		 
		 
		 /**
		  * Stores the respawn point used when the death countdown ends.
		  */
		 public boolean canHit(int x, int y)
		 {
			 orbitX = x;
			 orbitY = y;
			return true;
		 }
		 
		 /**
		  * Puts the part into this instance's slot at its current screen position before returning
		  * it, so a caller testing collisions sees this craft rather than another user of the
		  * shared sprite.
		  */
		 public AnimSprite getSprite()
		 {
	           
	           this.screenX = this.x - GameData.cameraX;
	           this.screenY = this.y - GameData.cameraY;
	           parts[spriteIndex].setMIMPFocus2(partStates[spriteIndex]);
	           parts[spriteIndex].setTransform2(dir);
	           parts[spriteIndex].setRefPosition(this.screenX,this.screenY);
			return parts[spriteIndex];
		 }

		 /**
		  * Removes damage * 4 health and vibrates on positive damage; always returns 0.
		  */
		 public int acquireEntityE(int damage)
		 {
           this.health -= (damage << 2);
           if (damage > 0)
           {
       		GameCanvas2.vibrate(250);
           }
	    	 return 0;
		 }
		
		 int hitResult;

    		  int orbitDx,orbitDy;
		
		  /**
		   * Draws the shared GameData.orbiter at distance j from the craft at angle i and, while
		   * firing, spawns its shots. The angle is wrapped once by 359, so 400 becomes 41.
		   * Shifting right by 16 turns orbitDx and orbitDy into pixel offsets; with zIndex 0, as
		   * render passes, the offsets are j times the table values.
		   */
		  public void drawOrbit(Graphics g, int i, int j, int zIndex)
		    {
		        if(i > 359)
		            i -= 359;
		        if(i < 0)
		            i += 359;
		        // rotate (j, zIndex) by angle i using 16.16 fixed-point tables
		        int rotX = j * GameData.trig.cosTable[i * 186413 >> 16];
		        orbitDx = rotX - zIndex * GameData.trig.sinTable[i * 186413 >> 16];
		        int rotY = j * GameData.trig.sinTable[i * 186413 >> 16];
				orbitDy = rotY + zIndex * GameData.trig.cosTable[i * 186413 >> 16];
				
				screenX = this.x - GameData.cameraX + (orbitDx >> 16);
				screenY = this.y - GameData.cameraY + (orbitDy >> 16);
				
			      
		           GameData.orbiter.setRefPosition(screenX,screenY);
		           GameData.orbiter.paint2(g);
					
		           // Orbiter shots fire when shotTimer is 4, which a countdown from 8 or 5 passes
		           // once per main shot. Weapon 4 spawns three kind-1 shots that differ only in
		           // their last two arguments.
		           if (firing && this.shotTimer == 4)
		           {
		              switch ( weapon )
		              {
		              case 0:
		                 GameData.bullets.spawn(15,this.x + (orbitDx >> 16) + 14,this.y + (orbitDy >> 16),12,0);
		                 break;
		              case 1:
		               	  GameData.bullets.spawn(15,this.x + (orbitDx >> 16) + 14,this.y + (orbitDy >> 16),12,0);
		                  break;
		              case 2: 
		                  GameData.bullets.spawn(15,this.x + (orbitDx >> 16) + 14,this.y + (orbitDy >> 16),12,0);
		                  break;
		              case 3:
		                  GameData.bullets.spawn(17,this.x + (orbitDx >> 16) + 14,this.y + (orbitDy >> 16),12,0);
		                  break;
		              case 4:
		                  GameData.bullets.spawn(1,this.x + (orbitDx >> 16),this.y + (orbitDy >> 16),9,-1);
		                  GameData.bullets.spawn(1,this.x + (orbitDx >> 16),this.y + (orbitDy >> 16),12,0);
		                  GameData.bullets.spawn(1,this.x + (orbitDx >> 16),this.y + (orbitDy >> 16),9,1);
		              }
		           }
		    }
		    


		
	}
