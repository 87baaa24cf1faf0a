/*
 * Runs up to 48 short-lived effect entries. Each entry is a row in spriteStates that points at one
 * of 48 registered AnimatedSprite slots and holds its own state handle on that sprite. Many
 * entries share one sprite, so every method first switches the sprite to the entry's handle with
 * saveAndRestoreState before it moves, frames or draws it. On each frame, updateAll moves, steers
 * and ages entries, turns those that hit solid tiles into the poolIndex sprite and may spawn
 * children; renderAll draws them and damageAt scores hits against a sprite. Slots must be
 * registered, and setReplaceType and setFrameTable called, before updateAll reaches entries whose
 * flags use them.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class SpritePool
{
	// Per entry: [0] sprite slot, [1] x, [2] y, [3] dx, [4] dy, [5] age, [6] sprite state handle
	public int[][] spriteStates;
	/**
	 * Live entries stay packed in rows 0..activeCount-1. Adds write row activeCount, and removeAt
	 * shifts the later rows down.
	 */
	public int activeCount = 0;
	int renderCount;
	boolean poolReady;
	AnimatedSprite[] spriteList;
	/**
	 * Flag word per slot. 0x1 is compared with damageAt's owner, 0x2 moves by velocity, 0x4 adds
	 * gravity, 0x8 collides with tiles and can be hit, 0x10 spawns children on impact, 0x20
	 * selects transform 1, 0x40 fixes the frame, 0x400 freezes and 0x800 steers toward the player.
	 * Bits 7-9 hold a small value used as a frame, a hit count or a spriteData index.
	 */
	int[] spriteTypes;
	/**
	 * Slot an entry is switched to when it hits a solid tile in updateAll or is hit in damageAt.
	 */
	int poolIndex;
	/**
	 * Indexed by a slot's bits 7-9. The stored value minus one is the slot of the children spawned
	 * on impact.
	 */
	int[] spriteData;
	/**
	 * Shared loop cursor of updateAll, renderAll and damageAt. Removals step it back by one so the
	 * row shifted into its place is not skipped.
	 */
	int spriteIndex;
	int tileValue;
	int hitCount;
	int clearIndex;
	
	public SpritePool()
	{
		this.spriteStates = new int[48][7];
        this.activeCount = 0;
        this.renderCount = 0;
        this.poolReady = false;
        this.spriteList = new AnimatedSprite[48];
        this.spriteTypes = new int[48];
        this.poolIndex = 0;
        this.clearIndex = 0;
	}
	
	/**
	 * The slot must be below 48. Slot 25 starts frozen and every other slot plays once, so most
	 * entries end when their animation finishes.
	 */
	public void registerSprite(final int slot, final AnimatedSprite sprite, final int flags) {
        this.spriteList[slot] = sprite;
        this.spriteTypes[slot] = flags;
        // Each slot gets 50 state handles, which caps how many live entries can share it. A failed
        // acquire later rebuilds the pool at 48.
        this.spriteList[slot].initStatePool(50);
        this.spriteList[slot].setAnimDelay(200);
        if (slot == 25) {
            this.spriteList[slot].setPlayMode(AnimatedSprite.MODE_FROZEN);
        }
        else {
            this.spriteList[slot].setPlayMode(AnimatedSprite.MODE_ONCE);
        }
    }
	
	public void setReplaceType(final int type) {
        this.poolIndex = type;
    }
	
	public void setFrameTable(final int[] table) {
        this.spriteData = table;
    }
	
	/**
	 * Adds an entry that shows a fixed rotation frame and never animates. Returns false when the
	 * 48 entries are full or slot type has no free state; in the second case that sprite's state pool
	 * is rebuilt to 48 before returning.
	 */
	public boolean spawnParticle(final int type, final int x, final int y, final int velX, final int velY, final int rotationFrame) {
        if (this.activeCount < 48) {
            this.spriteStates[this.activeCount][0] = type;
            this.spriteStates[this.activeCount][1] = x;
            this.spriteStates[this.activeCount][2] = y;
            this.spriteStates[this.activeCount][3] = velX;
            this.spriteStates[this.activeCount][4] = velY;
            this.spriteStates[this.activeCount][5] = 0;
            // A -1 handle means slot type's state pool is exhausted; activeCount is not advanced, so
            // the half-written row is overwritten by the next add.
            this.spriteStates[this.activeCount][6] = this.spriteList[type].acquireState();
            if (this.spriteStates[this.activeCount][6] == -1) {
                System.out.println("Fizzle!");
                this.spriteList[type].initStatePool(48);
                return false;
            }
            this.spriteStates[this.activeCount][0] = type;
            // Switches the shared sprite to this entry's handle, so the rotation frame and frozen
            // mode set below are stored for this entry alone.
            this.spriteList[type].saveAndRestoreState(this.spriteStates[this.activeCount][6]);
            this.spriteStates[this.activeCount][5] = 0;
            this.spriteList[type].setRotationFrame(rotationFrame);
            this.spriteList[type].setPlayMode(AnimatedSprite.MODE_FROZEN);
            ++this.activeCount;
            return true;
        }
        return false;
    }
	
	/**
	 * Same capacity and -1 rules as spawnParticle, but the entry animates and starts from a reset
	 * animation. The reset is applied to slot type.
	 */
	public boolean setupSpriteEntry(final int type, final int x, final int y, final int velX, final int velY) {
        if (this.activeCount < 48) {
            this.spriteStates[this.activeCount][0] = type;
            this.spriteStates[this.activeCount][1] = x;
            this.spriteStates[this.activeCount][2] = y;
            this.spriteStates[this.activeCount][3] = velX;
            this.spriteStates[this.activeCount][4] = velY;
            this.spriteStates[this.activeCount][5] = 0;
            this.spriteStates[this.activeCount][6] = this.spriteList[type].acquireState();
            if (this.spriteStates[this.activeCount][6] == -1) {
                System.out.println("Fizzle!");
                this.spriteList[type].initStatePool(48);
                return false;
            }
            this.spriteList[type].saveAndRestoreState(this.spriteStates[this.activeCount][6]);
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x400) != 0x0) {
                this.spriteList[type].setPlayMode(AnimatedSprite.MODE_FROZEN);
            }
            this.spriteStates[this.activeCount][0] = type;
            this.spriteList[type].saveAndRestoreState(this.spriteStates[this.activeCount][6]);
            this.spriteStates[this.activeCount][5] = 0;
            this.spriteList[type].resetAnimation();
            ++this.activeCount;
            return true;
        }
        return false;
    }
	
	/**
	 * Removes entry index by copying the surviving rows into a fresh 48x7 array, which keeps entries
	 * packed in 0..activeCount-1 and in order. The entry's state handle is released first, while
	 * its slot number is still readable.
	 */
	private void removeAt(final int index) {
        final int[][] spriteStates = new int[48][7];
        this.spriteList[this.spriteStates[index][0]].releaseState(this.spriteStates[index][6]);
        // Removing the last row only needs the rows before it copied; for example, activeCount 3
        // and index 2 copies rows 0 and 1.
        if (index == this.activeCount - 1) {
            System.arraycopy(this.spriteStates, 0, spriteStates, 0, this.activeCount - 1);
        }
        else if (index > 0) {
            System.arraycopy(this.spriteStates, 0, spriteStates, 0, index);
            // Rows after the removed one move up one place: with activeCount 4 and index 1, rows 2
            // and 3 become rows 1 and 2.
            System.arraycopy(this.spriteStates, index + 1, spriteStates, index, this.activeCount - index - 1);
        }
        else if (this.activeCount == 1) {
            System.arraycopy(this.spriteStates, 0, spriteStates, 0, 1);
        }
        else {
            // Removing row 0 of several shifts every later row down by one.
            System.arraycopy(this.spriteStates, index + 1, spriteStates, index, this.activeCount - index - 1);
        }
        this.spriteStates = spriteStates;
        --this.activeCount;
    }
	
	/**
	 * Advances each live entry by one update in row order. Entries added during the pass, such as
	 * impact children, go past the current row and are updated in the same pass, because the loop
	 * rereads activeCount.
	 */
	public void updateAll() {
        for (this.spriteIndex = 0; this.spriteIndex < this.activeCount; ++this.spriteIndex) {
            this.spriteList[this.spriteStates[this.spriteIndex][0]].saveAndRestoreState(this.spriteStates[this.spriteIndex][6]);
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x2) != 0x0) {
                // Velocity is in world units per update, so x 100 with dx -3 becomes 97.
                this.spriteStates[this.spriteIndex][1] += this.spriteStates[this.spriteIndex][3];
                this.spriteStates[this.spriteIndex][2] += this.spriteStates[this.spriteIndex][4];
            }
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x800) != 0x0) {
                // Velocity changes by one per update toward the player on each axis, with no speed
                // limit, so a homing entry keeps accelerating while the player stays on one side.
                if (GameState.player.getX() < this.spriteStates[this.spriteIndex][1]) {
                    --this.spriteStates[this.spriteIndex][3];
                }
                if (GameState.player.getX() > this.spriteStates[this.spriteIndex][1]) {
                    ++this.spriteStates[this.spriteIndex][3];
                }
                if (GameState.player.getY() < this.spriteStates[this.spriteIndex][2]) {
                    --this.spriteStates[this.spriteIndex][4];
                }
                if (GameState.player.getY() > this.spriteStates[this.spriteIndex][2]) {
                    ++this.spriteStates[this.spriteIndex][4];
                }
            }
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x4) != 0x0) {
                // Gravity raises the vertical velocity after this update's move, so it takes
                // effect on the next update.
                ++this.spriteStates[this.spriteIndex][4];
            }
            // The tile test uses the position just reached. Children below start from the previous
            // position (x - dx, y - dy) with their horizontal velocity reversed.
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x8) != 0x0 && this.isSolidAt(this.spriteStates[this.spriteIndex][1], this.spriteStates[this.spriteIndex][2])) {
                if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x10) != 0x0) {
                    if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] >> 7 & 0x7) != 0x0) {
                        if (this.spriteStates[this.spriteIndex][4] == 0) {
                            // The child slot is spriteData[bits 7-9] minus one, so bits 7-9 of 2
                            // with spriteData[2] of 5 give slot 4. A hit with no vertical velocity
                            // spawns one child rising at -6 and one falling at 6.
                            this.setupSpriteEntry(this.spriteData[this.spriteTypes[this.spriteStates[this.spriteIndex][0]] >> 7 & 0x7] - 1, this.spriteStates[this.spriteIndex][1] - this.spriteStates[this.spriteIndex][3], this.spriteStates[this.spriteIndex][2] - this.spriteStates[this.spriteIndex][4], -this.spriteStates[this.spriteIndex][3], -6);
                            this.setupSpriteEntry(this.spriteData[this.spriteTypes[this.spriteStates[this.spriteIndex][0]] >> 7 & 0x7] - 1, this.spriteStates[this.spriteIndex][1] - this.spriteStates[this.spriteIndex][3], this.spriteStates[this.spriteIndex][2] + this.spriteStates[this.spriteIndex][4], -this.spriteStates[this.spriteIndex][3], 6);
                        }
                        else if (this.spriteStates[this.spriteIndex][4] < 0) {
                            // An entry moving up spawns only one child, falling at 6. One moving
                            // down spawns only one, rising at -6.
                            this.setupSpriteEntry(this.spriteData[this.spriteTypes[this.spriteStates[this.spriteIndex][0]] >> 7 & 0x7] - 1, this.spriteStates[this.spriteIndex][1] - this.spriteStates[this.spriteIndex][3], this.spriteStates[this.spriteIndex][2] + this.spriteStates[this.spriteIndex][4], -this.spriteStates[this.spriteIndex][3], 6);
                        }
                        else {
                            this.setupSpriteEntry(this.spriteData[this.spriteTypes[this.spriteStates[this.spriteIndex][0]] >> 7 & 0x7] - 1, this.spriteStates[this.spriteIndex][1] - this.spriteStates[this.spriteIndex][3], this.spriteStates[this.spriteIndex][2] - this.spriteStates[this.spriteIndex][4], -this.spriteStates[this.spriteIndex][3], -6);
                        }
                    }
                    else {
                        // With no child index, two slot 1 children split up and down. The minus
                        // applies before the shift, so dx 3 gives (-3)>>1 = -2.
                        this.setupSpriteEntry(1, this.spriteStates[this.spriteIndex][1] - this.spriteStates[this.spriteIndex][3], this.spriteStates[this.spriteIndex][2] - this.spriteStates[this.spriteIndex][4], -this.spriteStates[this.spriteIndex][3] >> 1, -6);
                        this.setupSpriteEntry(1, this.spriteStates[this.spriteIndex][1] - this.spriteStates[this.spriteIndex][3], this.spriteStates[this.spriteIndex][2] + this.spriteStates[this.spriteIndex][4], -this.spriteStates[this.spriteIndex][3] >> 1, 6);
                    }
                }
                // Whether or not children were spawned, the colliding entry keeps its row but
                // switches to the poolIndex slot. Its old handle is released before a new one is
                // taken from the new slot.
                this.spriteList[this.spriteStates[this.spriteIndex][0]].releaseState(this.spriteStates[this.spriteIndex][6]);
                this.spriteStates[this.spriteIndex][0] = this.poolIndex;
                // On a -1 handle the entry is removed and the row shifted into this index is
                // handled on the next pass of the loop.
                this.spriteStates[this.spriteIndex][6] = this.spriteList[this.spriteStates[this.spriteIndex][0]].acquireState();
                if (this.spriteStates[this.spriteIndex][6] == -1) {
                    System.out.println("MIMP returned -1");
                    this.spriteList[this.spriteStates[this.spriteIndex][0]].initStatePool(48);
                    this.removeAt(this.spriteIndex);
                    --this.spriteIndex;
                    continue;
                }
                else {
                    this.spriteList[this.spriteStates[this.spriteIndex][0]].saveAndRestoreState(this.spriteStates[this.spriteIndex][6]);
                    // Age restarts so the replacement gets its own full lifetime.
                    this.spriteStates[this.spriteIndex][5] = 0;
                }
            }
            ++this.spriteStates[this.spriteIndex][5];
            // Age starts at 0 and rises before this test, so an entry is removed after its 21st
            // update at the latest, or earlier when its animation completes.
            if (this.spriteList[this.spriteStates[this.spriteIndex][0]].animComplete || this.spriteStates[this.spriteIndex][5] > 20) {
                this.removeAt(this.spriteIndex);
                // Stepping back makes the loop increment land on the same index, which now holds
                // the next row.
                --this.spriteIndex;
            }
        }
    }

    /**
     * cameraX and cameraY are the camera offset subtracted from world positions. Bit 0x40 pins the sprite to
     * the frame in bits 7-9, and bit 0x20 selects transform 1.
     */
    public void renderAll(final Graphics graphics, final int cameraX, final int cameraY) {
        for (this.spriteIndex = 0; this.spriteIndex < this.activeCount; ++this.spriteIndex) {
            this.spriteList[this.spriteStates[this.spriteIndex][0]].saveAndRestoreState(this.spriteStates[this.spriteIndex][6]);
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x40) != 0x0) {
                this.spriteList[this.spriteStates[this.spriteIndex][0]].setFrame(this.spriteTypes[this.spriteStates[this.spriteIndex][0]] >> 7 & 0x7);
                if (this.spriteStates[this.spriteIndex][0] == 32) {
                    System.out.println("FAILURE!  NON BEHAVIOURAL PARTICLE BEING HALTED!");
                }
            }
            // Screen position is world position minus camera, so x 150 with cameraX 100 draws at
            // 50.
            this.spriteList[this.spriteStates[this.spriteIndex][0]].setPosition(this.spriteStates[this.spriteIndex][1] - cameraX, this.spriteStates[this.spriteIndex][2] - cameraY);
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x20) != 0x0) {
                this.spriteList[this.spriteStates[this.spriteIndex][0]].setTransform(1);
            }
            else {
                this.spriteList[this.spriteStates[this.spriteIndex][0]].setTransform(0);
            }
            if (this.spriteStates[this.spriteIndex][0] == 32) {
                this.spriteList[this.spriteStates[this.spriteIndex][0]].setPlayMode(AnimatedSprite.MODE_ONCE);
            }
            this.spriteList[this.spriteStates[this.spriteIndex][0]].drawSprite(graphics);
        }
    }

    public boolean isSolidAt(final int x, final int y) {
        try {
            // (v * 2731) >> 16 divides by 24 to get the tile coordinate
            this.tileValue = GameState.tileData[x * 2731 >> 16][y * 2731 >> 16];
            // Only tile values from 1 up to, but not including, GameState.hud.extra4 are solid.
            // Zero and negative values are not.
            if (this.tileValue > 0 && this.tileValue < GameState.hud.extra4) {
                return true;
            }
            return false;
        }
        catch (final Exception ex) {
            // Out-of-range tile indices throw and are reported as not solid; for example, x -1
            // gives -2731>>16 = -1.
            return false;
        }
    }
	
	/**
	 * Counts hits of collidable (0x8) entries whose bit 0x1 differs from owner and whose point
	 * lies inside sprite, with sprite offset by (cameraX, cameraY). A 0x40 entry sets the count to its bits 7-9 value
	 * instead of adding one. Slots below 34 are turned into the poolIndex sprite and are not
	 * removed here.
	 */
	public int damageAt(final AnimatedSprite sprite, final int cameraX, final int cameraY, final int owner) {
        this.hitCount = 0;
        for (this.spriteIndex = 0; this.spriteIndex < this.activeCount; ++this.spriteIndex) {
            // Bit 0x1 is always 0 or 1, so only an owner of 0 or 1 can exclude entries. Any other
            // owner lets every collidable entry count.
            if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x8) != 0x0 && (this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x1) != owner && sprite.containsPoint(this.spriteStates[this.spriteIndex][1] - cameraX, this.spriteStates[this.spriteIndex][2] - cameraY, false)) {
                if ((this.spriteTypes[this.spriteStates[this.spriteIndex][0]] & 0x40) != 0x0) {
                    // This sets the count rather than adding to it, so it replaces what was
                    // gathered so far: two plain hits followed by one with bits 7-9 of 3 give 3.
                    this.hitCount = (this.spriteTypes[this.spriteStates[this.spriteIndex][0]] >> 7 & 0x7);
                }
                else {
                    ++this.hitCount;
                }
                if (owner != 1) {
                    // The running count is added after every hit, not once per call, so two plain
                    // hits in one call add 571 and then 1142.
                    GameState.worldIndex += this.hitCount * 571;
                }
                // Entries in slots 34 and above are counted but keep their sprite and state.
                if (this.spriteStates[this.spriteIndex][0] < 34) {
                    this.spriteList[this.spriteStates[this.spriteIndex][0]].releaseState(this.spriteStates[this.spriteIndex][6]);
                    this.spriteStates[this.spriteIndex][0] = this.poolIndex;
                    this.spriteStates[this.spriteIndex][6] = this.spriteList[this.spriteStates[this.spriteIndex][0]].acquireState();
                    if (this.spriteStates[this.spriteIndex][6] == -1) {
                        System.out.println("MIMP returned -1");
                        this.spriteList[this.spriteStates[this.spriteIndex][0]].initStatePool(48);
                        this.removeAt(this.spriteIndex);
                    }
                    else {
                        this.spriteList[this.spriteStates[this.spriteIndex][0]].saveAndRestoreState(this.spriteStates[this.spriteIndex][6]);
                        this.spriteStates[this.spriteIndex][5] = 0;
                    }
                }
            }
        }
        return this.hitCount;
    }
	
	/**
	 * Fans eight slot 10 entries upward from one point with mirror-image velocities. Any add that
	 * finds the pool full, or slot 10 out of handles, is silently dropped.
	 */
	public void spawnBurst(final int x, final int y) {
		this.setupSpriteEntry(10, x, y, -8, -4);
        this.setupSpriteEntry(10, x, y, -6, -6);
        this.setupSpriteEntry(10, x, y, -4, -8);
        this.setupSpriteEntry(10, x, y, -1, -10);
        this.setupSpriteEntry(10, x, y, 1, -10);
        this.setupSpriteEntry(10, x, y, 4, -8);
        this.setupSpriteEntry(10, x, y, 6, -6);
        this.setupSpriteEntry(10, x, y, 8, -4);
    }
	
	public void clearAll() {
        // All 48 rows are visited, not only the live ones. Exceptions from releasing are swallowed
        // so the loop runs through all 48 rows.
        for (this.clearIndex = 0; this.clearIndex < 48; ++this.clearIndex) {
            try {
                this.spriteList[this.spriteStates[this.clearIndex][0]].releaseState(this.spriteStates[this.clearIndex][6]);
            }
            catch (final Exception ex) {}
        }
        // A fresh array zeroes every row, so later adds start from clean rows.
        this.spriteStates = new int[48][7];
        this.activeCount = 0;
    }
}
