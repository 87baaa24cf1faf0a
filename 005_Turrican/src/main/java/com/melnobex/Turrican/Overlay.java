package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * A group of four sprites that moves left one pixel per tick. Each one wobbles and steers toward
 * the player's height. Shot slots fall out of view. Once all four are finished, the group respawns
 * 300 px to the right of the player.
 */
public class Overlay extends Entity {
	int curIndex = 0; // index of the currently active variant sprite

	int mode = 0; // behaviour mode index applied to every spawned slot
	final int slotCount = 4; // how many overlay slots are active at once
	final int slotLimit = 5;
	final int spacing = 55; // pixel spacing between consecutive overlay slots
	int xs[] = new int[slotCount], ys[] = new int[slotCount], dirs[] = new int[slotCount]; // slot world X / Y / sprite state
	int[] health = new int[slotCount], pathPos = new int[slotCount], hitCount = new int[slotCount], shotTimer = new int[slotCount]; // slot health / wobble step / fall speed / trail particle timer
	boolean dying[] = new boolean[slotCount], gone[] = new boolean[slotCount], scored[] = new boolean[slotCount]; // slot is falling / has been removed / has escaped past the left edge

	int[][] frames; // sprite state handle per variant sprite, per slot
	public static int offsets[][] = { { 0, 0 } };
	int kills = 0, deaths = 0; // slots shot down (an entry is added from the fourth on) / slots finished (all four respawn the group)
	int slot = 0; // current overlay slot index being updated / rendered

	int startHealth = 32;
	boolean paused = false;
	boolean armed = false;
	boolean looping = false;
	int fireRate = 1, shotDelay = 1; // shotDelay: ticks between trail particles of a falling slot
	int phase = 1;
	int xPath[] = new int[] { -0, 1, 1, 1, 2, 2, 3, 4, 3, 2, 1, -0, -0, -1, -2,
			-3, -4, -3, -2, -2, -1, -1, -1, -0 }, // wobble added to a slot's Y each tick
			yPath[] = new int[] { -0, -0, -0, -0, 1, 2, 3, 4, 3, 2, 1, -0, -0, -1,
					-2, -3, -4, -3, -2, -2, -1, -0, -0, -0 };

	int pathBase = 0;
	int spawnDelay = GameData.aggroRange >> 2;

	boolean wrapped = false, frozen = false, turning = false, hurt = false,
			// per-tick behaviour flags (frozen: set by onHit, cleared by
			// onLand; movingLeft/movingRight: the player is above/below the slot)
			movingLeft = false, movingRight = false, jumping = false,
			active = true; // active: returned by isDead

	int bonus = 0, score = 0, level = 0, combo = 0, originY = 0, originX = 0, // score, level, originX and originY are returned by the getters
			screenX = 0, screenY = 0, // screen position of the slot being placed or drawn
			targetX = -1, targetY = -1; // set by overlaps()
	boolean retargeted = true; // cleared by overlaps()
	int selectedMode = 0, modeArg = 0; // set by isActive()

	public AnimatedSprite sprites[]; // active variant sprite objects
	int spriteOffs[]; // one entry per variant sprite, allocated by interact()
	int hitDepth, extraC, extraD, // hitDepth: hits taken by the slot placed last
			extraA, extraB = 0, // extraB: flag passed to GameData.setFlag on respawn
			limitY, limitX = 0; // set by checkCollision()
	boolean idle = true; // cleared by isActive()

	/**
	 * Releases the state handles stored in frames for each variant sprite. With an empty
	 * sprites array it does nothing.
	 */
	public final void update() {
		int idx = 0;
		do
			if(idx >= sprites.length)
				return;
			else {
				for(int k = 0; k < frames[idx].length; k++)
					sprites[idx].releaseState(frames[idx][k]);
				idx++;
			}
		while(true);
	}

	/**
	 * Slots start 55 px apart at the same height: x, x+55, x+110 and x+165. A random pathPos per
	 * slot puts each at a different point of the wobble, so they do not move in step. This also
	 * resets kills and deaths, and it leaves the slot field at 4.
	 */
	public final void initSlots(int x, int y, int typeA, int typeB, int typeC) {
		mode = GameData.randomBelow(5);
		curIndex = GameData.randomBelow(sprites.length);
		                                       // sprite index
		kills = 0;
		deaths = 0;
	  
		for(slot = 0; slot < 4; slot++) {
		    xs[slot] = x + spacing * slot;
		    ys[slot] = y;
		    pathPos[slot] = GameData.randomBelow(xPath.length);
		    dirs[slot] = originY;
		    health[slot] = 32;
		    hitCount[slot] = 0;
		    shotTimer[slot] = 0;
		    dying[slot] = false;
		    gone[slot] = false;
		    scored[slot] = false;
		  }
		
	}

	public final void interact(AnimatedSprite sprites[], int x, int y,
			int originA, int originX, int originY, int originB) {
		// sprites and originY must be set before initSlots, which takes curIndex from
		// sprites.length and copies originY into every slot's dirs.
		this.sprites = sprites;
		this.originX = originX;
		extraB = originB;
		this.originY = originY;
		initSlots(x, y, this.originX, this.originY, originB);
		// Each variant sprite holds four state handles, one per slot, so every slot keeps its own
		// animation state.
		frames = new int[sprites.length][4];
		spriteOffs = new int[sprites.length];
		for(int iSpr = 0; iSpr < sprites.length; iSpr++) {
			for(slot = 0; slot < 4; slot++)
				frames[iSpr][slot] = sprites[iSpr].acquireState();
		}
	}

	public final void placeSprite(int slot) {
		screenX = xs[slot] - GameData.cameraX;
		screenY = ys[slot] - GameData.cameraY;
		sprites[curIndex].restoreState(frames[curIndex][slot]);
		sprites[curIndex].setState(dirs[slot]);
		sprites[curIndex].setRefPixelPosition2(screenX, screenY);
		hitDepth = GameData.level.hitActors(sprites[curIndex],
				GameData.cameraX, GameData.cameraY, 2);
		// Each unit from hitActors removes 32, the full start health. From 32, one unit leaves 0,
		// which is not below zero, so the slot is not yet dying.
		health[slot] -= hitDepth << 5;
	}

	public final void reset() {
		for(slot = 0; slot < 4; slot++) {
			// A slot 64 px past the camera's left edge is finished with scored set, so it adds to
			// deaths but not to kills.
			if(xs[slot] + 64 < GameData.cameraX) {
				health[slot] = -1;
				scored[slot] = true;
				gone[slot] = true;
			}
			// Must run before collidesWithPlayer, which tests the slot at the position set here.
			placeSprite(slot);
			if(collidesWithPlayer(slot))
				health[slot] += GameData.player.getAttribute(1);
			if(health[slot] < 0) {
				// The dying flag makes each slot count once. The entry is added only when the
				// fourth slot is shot down.
				if(!dying[slot]) {
					deaths++;
					if(!scored[slot])
						kills++;
					dying[slot] = true;
					if(kills >= 4)
						GameData.input.addEntry(12, xs[slot], ys[slot], 677173,
								1, 0);
				}
				if(gone[slot]) {
					// initSlots uses this same slot field as its counter and leaves it at 4, so
					// after a respawn this loop ends for the current tick.
					if(deaths >= 4) {
						initSlots(GameData.player.getX() + 300, GameData.player
								.getY(), originX, originY, extraB);
						GameData.setFlag((byte) extraB);
					}
					continue;
				}
			}
			
			turning = false;
			hurt = false;
			movingLeft = false;
			movingRight = false;
			jumping = false;
			// All five mode values share one behaviour.
			switch(mode) {
		      case 0: // '\0'
		      case 1: // '\001'
		      case 2: // '\002'
		      case 3: // '\003'
		      case 4: // '\004'
		    	  
		        if(GameData.player.getY() > ys[slot])
		          movingRight = true;
		        else
		        if(GameData.player.getY() < ys[slot])
		          movingLeft = true;
		        dirs[slot] = 1;
		        xs[slot]--;
		        if(!dying[slot])
		        {
		          if(movingLeft)
		            ys[slot]--;
		          else
		          if(movingRight)
		            ys[slot]++;
		          // The 24 xPath steps sum to zero, so a full cycle leaves the height unchanged;
		          // only the steering moves a slot up or down.
		          ys[slot] += xPath[pathPos[slot]];
		          if(++pathPos[slot] == xPath.length)
		            pathPos[slot] = 0;
		        }
		        break;
		      }
			 
			if(dying[slot]) {
				// Fall speed grows by one pixel per tick: 0, 1, 2 and so on, capped at 6.
				ys[slot] += hitCount[slot]++;
				if(hitCount[slot] > 6)
					hitCount[slot] = 6;
				
				// Post-decrement: with shotDelay 1, a particle spawns on the first falling tick
				// and then every second tick.
				if(shotTimer[slot]-- <= 0) {
					shotTimer[slot] = shotDelay;
					GameData.level.spawnParticleNear(32, xs[slot], ys[slot], 2,
							2);
				}
				// A falling slot is removed once it passes the bottom of a 176 px view.
				if(ys[slot] > GameData.cameraY + 176) {
					gone[slot] = true;
				}
			}
		}

	}

	/**
	 * Gone slots are skipped; dying slots are still drawn while they fall.
	 */
	public final void paint(Graphics g, int scrollX, int scrollY) {
			for(slot = 0; slot < 4; slot++)
				if(!gone[slot]) {
					screenX = xs[slot] - GameData.cameraX;
					screenY = ys[slot] - GameData.cameraY;
					sprites[curIndex].restoreState(frames[curIndex][slot]);
					sprites[curIndex].setState(dirs[slot]);
					sprites[curIndex].setRefPixelPosition2(screenX, screenY);
					sprites[curIndex].paint2(g);
				}

	}

	public final boolean isDead() {
		return active;
	}

	public final int getX() {
		return score;
	}

	public final int getY() {
		return level;
	}

	public final int getType() {
		return originX;
	}

	public final int getState() {
		return originY;
	}

	public final void onHit() {
		frozen = true;
	}

	public final void onLand() {
		frozen = false;
	}

	public final boolean overlaps(int scrollX, int scrollY) {
	    this.targetX = scrollX;
	    this.targetY = scrollY;
	    retargeted = false;
	    return true;
	  }

	public final boolean isActive(int screenY) {
	    idle = false;
	    if(screenY == 0 || screenY == 1)
	      selectedMode = screenY;
	    else
	      modeArg = screenY;
	    return true;
	  }

	public final boolean checkCollision(int scrollX, int scrollY) {
	    this.limitX = scrollX;
	    this.limitY = scrollY;
	    return true;
	  }

	public final void setPosition(int screenY, int scrollX, int scrollY) {
	    
	  }

	public final boolean collidesWithPlayer(int slotIdx) {
		sprites[curIndex].restoreState(frames[curIndex][slotIdx]);
		if(sprites[curIndex].overlapsSprite(GameData.player.getSprite()))
			return true;
		return false;
	}

}
