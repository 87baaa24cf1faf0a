/*
 * Runs one spawned object that either patrols as a flier (mode 1) or, in any other mode, waits
 * until the player touches it and then grants an effect chosen by state. interact stores the
 * sprites, acquires one saved state per sprite, and sets a patrol band 100 pixels either side of
 * the spawn; update releases those states. Each frame reset removes the object when the player is
 * too far away, positions it and checks level hits through placeSprite, and grants its effect on
 * contact. It then steers the flier, lets a non-flier sink pixel by pixel, or sets state 4. A
 * flier whose health falls to -1 or below becomes a mode 2 object in place.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class PatrolEnemy extends Entity{
	AnimatedSprite[] sprites;
	/**
	 * speed is the number of reset calls between distance checks against the player.
	 */
	int posX = 0, worldY = 0, homeX = 0, homeY = 0, facing = 0, state = 0,
			frameFlags, spriteSize, health = 32,
			speed = GameData.aggroRange,
			mode = 0, unusedH = 0, hasTarget = 0;
	boolean moveLeft = false;
	int[] spriteFrames;
	int spawnSeed, range = 100, turnDelay = 0, spriteRot, bounceTable[] = {19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 0, 0, 0};
	int pauseTimer = 0;
	boolean initialized = false;
	int targetX = -1, targetY = -1;
	boolean useTargetX = true;
	int shotCount = 0;
	int stepCounter = 0;
	boolean unusedZ = true;
	/**
	 * Patrol endpoints; interact places them 100 pixels left and right of the spawn, and
	 * patrolIndex chooses which one is next.
	 */
	int patrolMinX = -1, patrolMinY = -1, patrolMaxX = -1, patrolMaxY = -1, patrolIndex = 1, waypointState = 0;
	int firstStep = 0;
	int idleTimer = 0;

	boolean moveRight = false, moveUp = false, moveDown = false,
			hitLeft = false, hitRight = false,
			hitUp = false, hitDown = false,
			hitBelow = false;

	int startState = 0;
	int tileValue = 0;
	int spawnIndex;
	int screenX = 0, screenY = 0;
	public boolean active = true;
	public PatrolEnemy(int initialMode){
		this.mode = initialMode;
	}
	public final void update(){
		for (int i = 0; i < sprites.length; i++){
			this.sprites[i].releaseState(this.spriteFrames[i]);
		}
	}

	/**
	 * Must run before reset, paint or update, because those use sprites and spriteFrames.
	 */
	public final void interact(AnimatedSprite[] newSprites, int x, int y, int dir, int delay, int spare, int seed){
		this.sprites = newSprites;
		this.turnDelay = delay;
		spriteFrames = new int[sprites.length];
		for (int i4 = 0; i4 < sprites.length; i4++){
			this.spriteFrames[i4] = sprites[i4].acquireState();
		}
		this.spawnSeed = seed;
		this.patrolMinX = x - 100;
		this.patrolMinY = y;
		this.patrolMaxX = x + 100;
		this.patrolMaxY = y;
		this.posX = x;
		this.worldY = y;
		this.homeX = x;
		this.homeY = y;
		reset2();
		this.facing = dir;
		this.spriteRot = AnimatedSprite.MODE_NONE;
		this.health = 32;
		this.initialized = true;
		this.active = true;
	}
	public final void reset(){
		// Every speed frames, a squared player distance above maxDistSq removes the object and
		// frees its activeSpawns slot, which is indexed by startState.
		this.idleTimer++;
		if (idleTimer > speed){
			this.screenX = GameData.player.getX();
			this.screenY = GameData.player.getY();
			this.screenX = Math.abs(this.posX - this.screenX);
			this.screenY = Math.abs(this.worldY - this.screenY);
			this.screenX *= this.screenX;
			this.screenY *= this.screenY;
			if ((this.screenX + this.screenY) > GameData.maxDistSq){
				this.health = -1;
				GameData.input.activeSpawns[this.startState] = false;
				this.active = false;
				return;
			}
			idleTimer = 0;
		}
		placeSprite();

		try {
			// States 0 to 4 each grant one effect and then remove the object; a flier is set to
			// state 5 and never grants anything. Any exception in this block is ignored.
			if (hitsPlayer() && this.state <= 4){
				switch(this.state){
				case 0:
					GameData.player.performAction(1);
					break;
				case 1:
					GameData.player.performAction(0);
					break;
				case 2:
					GameData.player.performAction(2);
					break;
				case 3:
					GameData.coins++;
					break;
				case 4:
					GameData.player.performAction(3);
					break;
				}
				this.active = false;
				GameData.input.activeSpawns[this.startState] = false;
			}

		} catch (Exception exception) {
		}
		// A destroyed flier spawns effect 32 and stays in place as mode 2 with state 0 and 64
		// health.
		if (this.health <= -1){
			if (this.mode == 1){
				this.state = 0;
			}
			GameData.level.spawnEffect(32, this.posX, this.worldY, 0, 0);
			this.mode = 2;
			this.health = 64;
			GameData.setFlag((byte)this.spawnSeed);
			return;
		}
		// The flier either copies the input flags when moveDown is set or steers toward its target
		// with a 16-pixel dead zone, like the patrol logic elsewhere, but with 4-pixel steps.
		if (this.mode == 1){
			this.state = 5;
			if (this.moveDown){
				this.hitLeft = GameData.moveLeft;
				this.hitRight = GameData.moveRight;
				this.hitUp = GameData.fireHeld;
				this.hitDown = GameData.jumpHeld;
				this.hitBelow = GameData.ducking;
			}else{
				this.hitLeft = false;
				this.hitRight = false;
				this.hitUp = false;
				this.hitDown = false;
				this.hitBelow = false;
				if ((this.useTargetX == false) && (this.targetX >= 0)){
					if (Math.abs(this.targetX - this.posX) < 16){
						this.targetX = -1;
					}
					else if (this.targetX <= this.posX){
						this.hitLeft = true;
					}
					else if (this.targetX >= this.posX){
						this.hitRight = true;
					}
				}
				if (this.targetY >= 0){
					if (Math.abs(this.targetY - this.worldY) < 16){
						this.targetY = -1;
					}
					else if (this.targetY < this.worldY){
						this.hitUp = true;
					}
					else if (this.targetY > this.worldY){
						this.hitDown = true;
					}
				}
				this.posX += GameData.randomBelow(2) - 1;
				this.worldY += GameData.randomBelow(2) - 1;
				this.useTargetX = false;
			}
			if ((this.targetY < 0) && (this.targetX < 0)){
				if (this.patrolIndex == 1){
					this.targetX = this.patrolMaxX;
					this.targetY = this.patrolMaxY;
					this.patrolIndex = 2;
				}else{
					this.targetX = this.patrolMinX;
					this.targetY = this.patrolMinY;
					this.patrolIndex = 1;
				}
			}
			if (this.hitLeft){
				this.posX -= 4;
				// Blocked sideways moves are undone and drop the x goal, so a new patrol goal can
				// be picked once the y goal has also cleared.
				if (isBlocked()){
					this.targetX = -1;
					this.posX += 4;
				}
			}
			if (this.hitRight){
				this.posX += 4;
				if (isBlocked()){
					this.targetX = -1;
					this.posX -= 4;
				}
			}
			if (this.hitUp){
				this.worldY -= 4;
				if (isBlocked()){
					this.worldY += 4;
				}
			}
			if (this.hitDown){
				this.worldY += 4;
				if (isBlocked()){
					this.worldY -= 4;
				}
			}
		}else if (!GameData.soundPending){
			this.worldY ++;//sink slowly
			if (isBlocked()){
				this.worldY --;
			}
		}else{
			// With soundPending set, a non-flier is forced into state 4.
			this.state = 4;
		}
	}
	public final boolean isBlocked(){
		try {
			// Same grid lookup as elsewhere: world pixels × 2731 >> 16, sampled at sprite 0's
			// half-height below worldY; out-of-range indices count as not blocked.
			this.tileValue = GameData.tileGrid[(this.posX * 2731) >> 16][((this.worldY + this.sprites[0].halfHeight) * 2731) >> 16];
			if ((this.tileValue > 0) && (this.tileValue < GameData.weapons.max)){
				return true;
			}
		} catch (Exception exception) {}
		return false;
	}
	public final void placeSprite(){
		this.screenX = this.posX - GameData.cameraX;
		this.screenY = this.worldY - GameData.cameraY;
		this.sprites[0].restoreState(this.spriteFrames[0]);
		this.sprites[0].setState(this.spriteRot);
		this.sprites[0].setRefPixelPosition2(this.screenX, this.screenY);
		if (this.mode == 1){
			// A flier loses 32 health per level hit reported by hitSprite.
			this.spawnIndex = GameData.level.hitSprite(this.sprites[0], GameData.cameraX, GameData.cameraY, 0);
			this.health -= this.spawnIndex << 5;
		}else{
			// For other modes, each level hit advances the state 0 → 1 → 2 → 3 → 0, or forces
			// state 4 when soundPending is set.
			if (GameData.level.hitSprite(this.sprites[0], GameData.cameraX, GameData.cameraY, 0) > 0){
				if (!GameData.soundPending){
					this.state ++;
					if (this.state > 3){
						this.state = 0;
					}
				}else{
					this.state = 4;
				}
			}
		}
	}
	public final void paint(Graphics G, int x, int y){
		this.screenX = this.posX - GameData.cameraX;
		this.screenY = this.worldY - GameData.cameraY;
		if ((this.screenX > -this.sprites[0].frameWidth || this.screenX < 176 + this.sprites[0].frameWidth) && (this.screenY > -this.sprites[0].frameWidth || this.screenY < 132 + this.sprites[0].frameWidth)){
			// Restores the spriteSize state before drawing and again after drawing, and draws with
			// the state as the frame, shifted up by the half-height.
			this.sprites[0].restoreState(this.spriteSize);
			this.sprites[0].setRefPixelPosition2(this.screenX, this.screenY - this.sprites[0].halfHeight);
			this.sprites[0].setState(this.spriteRot);
			this.sprites[0].setFrameIndex(this.state);

			if (this.moveLeft == false){
				this.sprites[0].paint2(G);
			}else{
				// When moveLeft is set, drawing is skipped whenever bit 0 of frameFlags is set.
				if ((this.frameFlags & 1) == 0){
					this.sprites[0].paint2(G);
				}
			}
			this.sprites[0].restoreState(this.spriteSize);
		}
	}
	private final void reset2(){

	}
	///////////////////////////////////////////Entity///////////////////////////////////////////////
	public final void setPosition(int x, int y, int rot){
		this.posX = x;
		this.worldY = y;
		this.spriteRot = rot;
		this.active = true;
		this.health = 32;
		this.homeX = x;
		this.homeY = y;
		this.state = GameData.randomBelow(3);
		this.frameFlags = 0;
		this.mode = x;
		this.startState = y;
	}
	public final boolean isDead(){
		return this.active;
	}
	/**
	 * Moves sprite 0 to its current screen spot, shifted up by the half-height as in paint, and
	 * tests it against the player's sprite.
	 */
	public final boolean hitsPlayer(){
		this.sprites[0].restoreState(this.spriteSize);
		this.screenX = this.posX - GameData.cameraX;
		this.screenY = this.worldY - GameData.cameraY;
		this.sprites[0].setRefPixelPosition2(this.screenX, this.screenY - this.sprites[0].halfHeight);
		if (this.sprites[0].overlapsSprite(GameData.player.getSprite())){
			return true;
		}
		return false;
	}
}
