/*
 * Drives a craft that scrolls forward with the camera and draws it with up to two orbiting drones;
 * it either follows the input flags or flies itself between two patrol points. interact must run
 * first: it stores the sprite parts, acquires one saved state per part into angleStep, and sets
 * the spawn and camera positions; update releases those states. Each frame reset moves the craft,
 * applies damage through updatePart and isBlocked, handles death and respawn, and fires. paint and
 * renderOrbit draw the craft and let the drones fire. Fields such as orbitX and orbitY are scratch
 * values overwritten by several of these methods.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class OrbitingTurret extends Entity {
	int partIndex = 0;
	final int baseKind = 0;
	int attackTimer = 0;
	int health = 100;
	boolean alive = true;
	/**
	 * Number of reset calls between the distance checks that can set health to -1.
	 */
	int updateInterval = GameData.aggroRange;
        // Vertical speed added to homeY each frame, indexed by yOffsetIndex.
	int[] yOffsets = {-4, -3, -2, -2, -1, -1, -1, -1, -1, 0, 1, 1, 1, 1, 2, 2, 3, 4};
	final int segmentCount = 9;
	/**
	 * Starting at 9 picks yOffsets[9] = 0, so there is no drift at first; climbing eases the index
	 * toward 0 (speed -4) and diving eases it toward 17 (speed +4).
	 */
	int yOffsetIndex = segmentCount;
	int[] turnTable = {18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2};
	int phase = 0;
        boolean hitByPlayer = false;
	boolean canFire = true;
	boolean dying = false;
	int deathTimer = 0;
	boolean moveLeft = false, spriteLocked = false;
	boolean movingLeft = false;
	boolean movingRight = false;
	boolean movingUp = false;
	boolean movingDown = false;
	boolean firing = false, unusedU = false;
	int weaponLevel = 0;
	int targetY = -1;
	int homeX = 0;
	int homeY = 0;
	int shotTimer = 0;
	int frameIndex = 0;
	int shotType = 0;
	int orbitX = 0;
	int orbitY = 0;
	int[] angleStep;
	/**
	 * Autopilot goal in world pixels; -1 on either axis means there is no goal on that axis.
	 */
	int targetX = -1, targetYPos = -1;
	boolean newTarget = true;
	int lastCmd = 0, cmdValue = 0;
	boolean idle = true;
	/**
	 * Patrol endpoints, both set to the spawn point by interact; patrolDir chooses which endpoint
	 * becomes the goal next.
	 */
	int leftX = -1, leftY = -1, rightX = -1, rightY = -1, patrolDir = 1;
	int startX = 0;
	int startY = 0;
	int tickCounter = 0;
	int deathSprite;
	int orbitAngle = 0;
	int droneCount = 0;

	public AnimatedSprite[] parts;
	public OrbitingTurret(){
	}
	int tileX;
	/**
	 * Hands back each state handle that interact acquired, so it must only run after interact.
	 */
	public final void update(){
		for (int i = 0; i < parts.length; i++){
			parts[i].releaseState(angleStep[i]);
		}
	}
	/**
	 * Must be called before reset, paint or getSprite, because those index parts and angleStep.
	 */
	public final void interact(AnimatedSprite[] newParts, int x, int y, int timer, int type, int frame, int deathSpr){
		this.parts = newParts;
		this.homeX = x;
		this.homeY = y;
		this.startX = x;
		this.startY = y;
		this.shotTimer = timer;
		this.frameIndex = frame;
		// Puts the camera 66 pixels left of the spawn x and raises GameData.soundPending.
		GameData.cameraX = this.homeX - 66;
		GameData.soundPending = true;
		this.shotType = type;
		angleStep = new int[parts.length];
		for (int i2 = 0; i2 < angleStep.length; i2++){
			angleStep[i2] = parts[i2].acquireState();
		}
		this.deathSprite = deathSpr;
		this.leftX = x;this.leftY = y;this.rightX = x;this.rightY = y;
	}
	/**
	 * Places the current part at screen coordinates and asks the level for a hit count in mode 1;
	 * each hit costs 32 health.
	 */
	public final void updatePart(){
		orbitX = this.homeX - GameData.cameraX;
		orbitY = this.homeY - GameData.cameraY;
		parts[partIndex].restoreState(angleStep[partIndex]);
		parts[partIndex].setState(this.frameIndex);
		parts[partIndex].setRefPixelPosition2(orbitX, orbitY);
		tileX = GameData.level.hitSprite(parts[partIndex], GameData.cameraX, GameData.cameraY, 1);
		// Example: two hits give 2 << 5 = 64, so health drops from 100 to 36.
		health -= (tileX << 5);

		if (tileX > 0){
			GameCanvas.rumble(250);
		}
	}
	int tileValue;
	public final void reset(){
		// A set paused flag restores full health, removes all drones and is consumed here.
		if (GameData.paused){
			health = 100;
			droneCount = 0;
			GameData.paused = false;
		}
		if (!dying){
			// Forced scroll: the camera and the craft both advance 2 pixels, and running into a
			// blocking tile costs 4 health.
			GameData.cameraX += 2;
			this.homeX += 2;
			if (isBlocked()){
				health -= 4;
			}
			// Keeps the craft inside the scrolled view; with cameraX = 200, homeX stays within 216
			// to 316.
			if (this.homeX < GameData.cameraX + 16){
				this.homeX = GameData.cameraX + 16;
			}
			if (this.homeX > GameData.cameraX + 132 - 16){
				this.homeX = GameData.cameraX + 132 - 16;
			}
		}
		this.tickCounter ++;
		// Uses the squared distance to the player, so no square root is needed: dx = 30 and dy =
		// 40 give 900 + 1600 = 2500, which is compared with maxDistSq.
		if (this.tickCounter > this.updateInterval){
			this.orbitX = GameData.player.getX();
			this.orbitY = GameData.player.getY();
			this.orbitX = Math.abs(this.homeX - this.orbitX);
			this.orbitY = Math.abs(this.homeY - this.orbitY);
			this.orbitX *= this.orbitX;
			this.orbitY *= this.orbitY;
			if ((this.orbitX + this.orbitY) > GameData.maxDistSq){
				this.health = -1;
			}
			this.tickCounter = 0;
		}
		updatePart();
		if (dying){
			// The test uses the value before the decrement, so starting from 100 the respawn
			// happens on the 102nd dying call.
			if (deathTimer-- < 0){
				this.homeX = startX;
				this.homeY = startY;
				GameData.cameraX = startX - 66;
				this.health = 100;
				// Every respawn costs a coin unless the game state kind is 3.
				if (GameCanvas.gameState.kind != 3){
					GameData.coins--;
				}
				dying = false;
				GameData.gameOver = false;
			}
			return;
		}
		if (health < 0 && !dying){
			GameData.level.spawnEffect(32, this.homeX, this.homeY, 0, 0);
			// When shotTimer is below 256 the craft is dropped for good; otherwise it enters the
			// blinking dying state and later respawns at startX/startY.
			if (shotTimer < 256){
				alive = false;
			}else{
				dying = true;
				GameData.gameOver = true;
				deathTimer = 100;
			}
			GameData.setFlag((byte)deathSprite);
			return;
		}
		// onHit sets spriteLocked, and while it is set the craft follows the global input flags;
		// onLand clears it and hands control back to the autopilot below.
		if (spriteLocked){
			movingLeft = GameData.moveLeft;
			movingRight = GameData.moveRight;
			movingUp = GameData.fireHeld;
			movingDown = GameData.jumpHeld;
			firing = GameData.ducking;
		}else{
			movingLeft = false;
			movingRight = false;
			movingUp = false;
			movingDown = false;
			firing = false;
			if (!newTarget && targetX >= 0){
				// A 16-pixel dead zone clears the goal instead of making the craft oscillate
				// around it.
				if (Math.abs(targetX - this.homeX) < 16){
					targetX = -1;
				}
				else if (targetX <= this.homeX){
					movingLeft = true;
				}
				else if (targetX >= this.homeX){
					movingRight = true;
				}
			}
			if (targetYPos >= 0){
				if (Math.abs(targetYPos - this.homeY) < 16){
					targetYPos = -1;
				}
				else if (targetYPos < this.homeY){
					movingUp = true;
				}
				else if (targetYPos > this.homeY){
					movingDown = true;
				}
			}
			// Random jitter of randomBelow(2) - 1 on each axis makes the autopilot drift slightly.
			this.homeX += GameData.randomBelow(2) - 1;
			this.homeY += GameData.randomBelow(2) - 1;
			newTarget = false;
		}
		// Once both goals are cleared, the next goal alternates between the right and left patrol
		// endpoints.
		if ((targetYPos < 0) && (targetX < 0)){
			if (patrolDir == 1){
				targetX = this.rightX;
				targetYPos = this.rightY;
				patrolDir = 2;
			}else{
				targetX = this.leftX;
				targetYPos = this.leftY;
				patrolDir = 1;
			}
		}
		partIndex = 0;
		if (movingLeft) {
			this.homeX -= 2;
			// A blocked horizontal step is undone and costs 4 health.
			if (isBlocked()) {
				health -= 4;
				this.homeX += 2;
			}
		}
		if (movingRight){
			this.homeX += 2;
			if (isBlocked()){
				health -= 4;
				this.homeX -= 2;
			}
		}
		if (!movingUp && !movingDown){
			// With no vertical input, the tilt frame settles on 2 and the vertical speed index
			// settles on 9, where the speed is zero.
			if (animFrame < 2){
				animFrame ++;
			}
			else if (animFrame > 2){
				animFrame --;
			}
			if (yOffsetIndex > segmentCount){
				yOffsetIndex --;
			} else if (yOffsetIndex < segmentCount){
				yOffsetIndex ++;
			}
		}
		if (movingUp){
			if (animFrame > 0){
				animFrame --;
			}
			if (yOffsetIndex > 0){
				yOffsetIndex --;
			}
		}
		if (movingDown){
			if (animFrame < 4){
				animFrame ++;
			}
			if (yOffsetIndex < yOffsets.length - 1){
				yOffsetIndex ++;
			}
		}

		// The vertical move is undone if it lands in a blocking tile, and the hit costs 4 health.
		this.homeY += yOffsets[yOffsetIndex];
		if (isBlocked()) {
			this.homeY -= yOffsets[yOffsetIndex];
			health -= 4;
		}
		if (firing && attackTimer == 0){
			// The drone count chooses the effect id and the cooldown; three or four drones give
			// faster fire (5 frames instead of 8).
			switch(droneCount){
				case 0:
					GameData.level.spawnEffect(15, this.homeX + 14, this.homeY, 12, 0);
					attackTimer = 8;
					break;
				case 1:
					GameData.level.spawnEffect(15, this.homeX + 14, this.homeY, 12, 0);
					attackTimer = 8;
					break;
				case 2:
					GameData.level.spawnEffect(17, this.homeX + 14, this.homeY, 12, 0);
					attackTimer = 8;
					break;
				case 3:
					GameData.level.spawnEffect(19, this.homeX + 14, this.homeY, 12, 0);
					attackTimer = 5;
					break;
				case 4:
					GameData.level.spawnEffect(21, this.homeX + 14, this.homeY, 12, 0);
					attackTimer = 5;
					break;
			}
		}
		if (attackTimer > 0){
			attackTimer --;
		}
		
		GameData.displayHealth = health;
		// Advances the drone orbit by 4 degrees per frame.
		orbitAngle += 4;
		if (orbitAngle > 359){
			orbitAngle -= 359;
		}
	}
	public final boolean isBlocked() {
		try {
			// Converts world pixels to grid indices by multiplying by 2731 and shifting right 16,
			// sampling at the part's vertical half-height offset.
			tileValue = GameData.tileGrid[(this.homeX * 2731) >> 16][((this.homeY + parts[partIndex].halfHeight) * 2731) >> 16];
			if ((tileValue > 0) && (tileValue < GameData.weapons.max)) {
				return true;
			}
		} catch (Exception exception) { }
		return false;
	}
	public final void paint(Graphics G, int x, int y) {
		
		orbitX = this.homeX - GameData.cameraX;
		orbitY = this.homeY - GameData.cameraY;

		parts[partIndex].restoreState(angleStep[partIndex]);
		parts[partIndex].setState(this.frameIndex);
		parts[partIndex].setFrameIndex(this.animFrame);
		parts[partIndex].setRefPixelPosition2(orbitX, orbitY);
		if (dying){
			// While dying, the craft is drawn only on even deathTimer values, which makes it
			// blink.
			if ((deathTimer & 1) == 0){ parts[partIndex].paint2(G); }
		}else{ parts[partIndex].paint2(G); }
		
		// The second drone is drawn 180 degrees opposite the first.
		if (droneCount > 0){
			renderOrbit(G, orbitAngle, 45, 0);
		}

		if (droneCount > 1){
			renderOrbit(G, orbitAngle + 180, 45, 0);
		}
	}
	///////////////////////////////////////////Entity///////////////////////////////////////////////
	public final boolean isDead() {
		return alive;
	}
	public final int getX() {
		return this.homeX;
	}

	public final int getY() {
		return this.homeY;
	}
	public final int getType(){
		return shotType;
	}
	public final int getState(){
		return frameIndex;
	}
	public final void setPosition(int x, int y, int rot) { }
	public final void onHit(){
		spriteLocked = true;
	}
	public final void onLand(){
		spriteLocked = false;
	}
	/**
	 * Sets the autopilot goal to (x, y) and always reports true.
	 */
	public final boolean overlaps(int x, int y) {
		targetX = x;
		targetYPos = y;
		newTarget = false;
		idle = false;
		return true;
	}
	/**
	 * Commands 0 and 1 are stored in lastCmd; any other value goes to cmdValue.
	 */
	public final boolean isActive(int cmd) {
		idle = false;
		if ((cmd == 0) || (cmd == 1)){
			lastCmd = cmd;
		}
		else {
			cmdValue = cmd;
		}
		return true;
	}
	public final int getSize() {
		return targetY;
	}
	/**
	 * Stores the respawn point used after death.
	 */
	public final boolean checkCollision(int hx, int hy){
		startX = hx;
		startY = hy;
		return true;
	}
	public final AnimatedSprite getSprite(){
		orbitX = this.homeX - GameData.cameraX;
		orbitY = this.homeY - GameData.cameraY;
		parts[partIndex].restoreState(angleStep[partIndex]);
		parts[partIndex].setState(this.frameIndex);
		parts[partIndex].setRefPixelPosition2(orbitX, orbitY);
		return parts[partIndex];
	}
	/**
	 * Damage is power × 4, so power 3 costs 12 health; any positive power also rumbles.
	 */
	public final int getAttribute(int power) {
		health -= (power << 2);
		if (power > 0){
			GameCanvas.rumble(250);
		}
		return 0;
	}
	public final boolean performAction(int id) {
		addDrone(1);
		return true;
	}
        /**
         * Adds drones and caps the total at 4.
         */
        public final boolean addDrone(int type){
            droneCount += type;
            if (droneCount > 4){
                droneCount = 4;
            }
            return true;
        }

	int rotAngle;
	int yAngle;

	/**
	 * Places and draws the shared droneSprite on a circle around the craft, and lets it shoot
	 * partway through the craft's cooldown.
	 */
	public final void renderOrbit(Graphics G, int angle, int radius, int height){
		if (angle > 359){ angle -= 359; }
		if (angle < 0){ angle += 359; }
		// Scales the degree angle into an index for the sin and cos tables.
		int angleScaled = (angle * 186413) >> 16;
		// The tables are fixed point, so radius × table value is shifted right 16 below to get
		// pixels; height rotates an extra offset along the other axis.
		rotAngle = radius * GameData.trig.sinTable[angleScaled];
		yAngle = radius * GameData.trig.cosTable[angleScaled];
		rotAngle -= height * GameData.trig.cosTable[angleScaled];
		yAngle = yAngle + height * GameData.trig.sinTable[angleScaled];

		orbitX = this.homeX - GameData.cameraX + (rotAngle >> 16);
		orbitY = this.homeY - GameData.cameraY + (yAngle >> 16);

		GameData.droneSprite.setRefPixelPosition2(orbitX, orbitY);
		GameData.droneSprite.paint2(G);
		// Drones shoot only when attackTimer equals 4; with four drones each drone fires a
		// three-way spread.
		if (firing && attackTimer == 4){
			switch(droneCount){
				case 0:
					GameData.level.spawnEffect(15, this.homeX + (rotAngle >> 16) + 14, this.homeY + (yAngle >> 16), 12, 0);
					break;
				case 1:
					GameData.level.spawnEffect(15, this.homeX + (rotAngle >> 16) + 14, this.homeY + (yAngle >> 16), 12, 0);
					break;
				case 2:
					GameData.level.spawnEffect(15, this.homeX + (rotAngle >> 16) + 14, this.homeY + (yAngle >> 16), 12, 0);
					break;
				case 3:
					GameData.level.spawnEffect(17, this.homeX + (rotAngle >> 16) + 14, this.homeY + (yAngle >> 16), 12, 0);
					break;
				case 4:
					GameData.level.spawnEffect(1, this.homeX + (rotAngle >> 16), this.homeY + (yAngle >> 16), 9, -1);
					GameData.level.spawnEffect(1, this.homeX + (rotAngle >> 16), this.homeY + (yAngle >> 16), 12, 0);
					GameData.level.spawnEffect(1, this.homeX + (rotAngle >> 16), this.homeY + (yAngle >> 16), 9, 1);
			}
		}
	}
	int animFrame;
}
