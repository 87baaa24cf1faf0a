/*
 * Keeps a fixed pool of 64 particles and a 32-row table of effect types they refer to, and moves,
 * draws and collides them. Registration calls fill three bands of the table: rows 0-7 hold images,
 * rows 8-15 animated sprites, and rows 24-31 shapes whose size and colour change linearly with
 * age. Each particle stores a type row, a 16.16 fixed-point position and velocity, its age and
 * lifetime, its previous position and an owner. updateParticles advances them, drawParticles
 * renders them relative to Game.cameraX and Game.cameraY, and collideParticles tests them against
 * a box and spawns hit effects through Game.effects.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem {
    /**
     * Per slot: [0],[1] position and [16],[17] previous position in 16.16 fixed point, [2] type
     * row, [3] lifetime, [4] age, [6],[7] velocity in the same fixed point, [18] owner.
     */
    int capacity;
    int[][] particleData;
    boolean[] active;
    /**
     * Loop cursor shared by every scanning method instead of a local variable.
     */
    int index;
    /**
     * Per-type rows. [0] holds flag bits: 1 move x, 2 move y, 4 gravity, 8 collidable, 0x10
     * removed on hit, 0x100 always frame 0, 0x200 mirror when moving left. Sprites use [1] as
     * frames per tick. Shapes use [5] start size, [14] size change per tick, [11]-[13] start
     * colour, [8]-[10] colour change per tick and [15] shape, all in 16.16 except the shape.
     */
    int[][] effectData;
    Image[] images;
    int imageCount;
    Sprite[] sprites;
    int spriteCount;
    int effectCount;
    int tmpX;
    int hitCount;
    
    public ParticleSystem() {
        this.capacity = 64;
        this.particleData = new int[this.capacity][19];
        this.active = new boolean[this.capacity];
        this.effectData = new int[32][16];
        this.images = new Image[8];
        // Counters start one below their band, so the pre-increment in each add method yields 0, 8
        // and 24 for the first image, sprite and shape.
        this.imageCount = -1;
        this.sprites = new Sprite[8];
        this.spriteCount = 7;
        this.effectCount = 23;
    }
    
    /**
     * Deactivates every particle; registered effect types are kept.
     */
    public final void clearFlags() {
        this.index = 0;
        while (this.index < this.capacity) {
            this.active[this.index] = false;
            ++this.index;
        }
    }
    
    /**
     * Registers a sprite and returns its type row, 8-15, or -1 once all eight are taken. The frame
     * rate spreads the sequence length over duration + 1 ticks, so a particle whose age stays at
     * or below duration never steps past the last frame.
     */
    public final int addSprite(final int flags, final Sprite sprite, final int sequence, final int duration) {
        if (this.spriteCount < 15) {
            this.sprites[++this.spriteCount - 8] = sprite;
            sprite.setSequence(sequence);
            this.effectData[this.spriteCount][0] = flags;
            this.effectData[this.spriteCount][1] = sprite.animations[sequence].length << 16;
            this.effectData[this.spriteCount][1] /= duration + 1;
            return this.spriteCount;
        }
        return -1;
    }
    
    /**
     * Returns rows 0-7 in order, then -1.
     */
    public final int addImage(final int flags, final Image image) {
        if (this.imageCount < 7) {
            this.images[++this.imageCount] = image;
            this.effectData[this.imageCount][0] = flags;
            return this.imageCount;
        }
        return -1;
    }
    
    /**
     * Returns a row from 24 to 31, or -1. Size and each colour channel go from start to end in
     * duration + 1 steps: 20 to 5 over 32 ticks gives (-15 << 16) / 33 = -29789 per tick, so at
     * age 32 the size is (1310720 - 953248) >> 16 = 5.
     */
    public final int addEffect(final int flags, final int shape, final int startSize, final int endSize, final int startRed, final int startGreen, final int startBlue, final int endRed, final int endGreen, final int endBlue, final int duration) {
        if (this.effectCount < 31) {
            this.effectData[++this.effectCount][0] = flags;
            this.effectData[this.effectCount][14] = endSize - startSize << 16;
            this.effectData[this.effectCount][14] /= duration + 1;
            this.effectData[this.effectCount][15] = shape;
            this.effectData[this.effectCount][5] = startSize << 16;
            this.effectData[this.effectCount][8] = endRed - startRed << 16;
            this.effectData[this.effectCount][8] /= duration + 1;
            this.effectData[this.effectCount][9] = endGreen - startGreen << 16;
            this.effectData[this.effectCount][9] /= duration + 1;
            this.effectData[this.effectCount][10] = endBlue - startBlue << 16;
            this.effectData[this.effectCount][10] /= duration + 1;
            this.effectData[this.effectCount][11] = startRed << 16;
            this.effectData[this.effectCount][12] = startGreen << 16;
            this.effectData[this.effectCount][13] = startBlue << 16;
            return this.effectCount;
        }
        return -1;
    }
    
    /**
     * Uses the fixed owner value 93, so collideParticles skips these particles when it is called
     * with owner 93.
     */
    public final void addParticle(final int type, final int x, final int y, final int vx, final int vy, final int lifetime) {
        this.spawnParticle(type, x, y, vx, vy, lifetime, 93);
    }
    
    /**
     * Takes the first inactive slot. If all 64 are active, the scan reads one past the end of
     * active, the exception is caught and the particle is dropped. The previous position starts
     * equal to the current one, and vx and vy are stored as given, so they are already 16.16
     * values per tick.
     */
    public final void spawnParticle(final int type, final int x, final int y, final int vx, final int vy, final int lifetime, final int owner) {
        try {
            this.index = 0;
            while (this.active[this.index] && this.index < this.capacity) {
                ++this.index;
            }
            if (this.index < this.capacity) {
                this.active[this.index] = true;
                this.particleData[this.index][0] = x << 16;
                this.particleData[this.index][1] = y << 16;
                this.particleData[this.index][16] = x << 16;
                this.particleData[this.index][17] = y << 16;
                this.particleData[this.index][2] = type;
                this.particleData[this.index][3] = lifetime;
                this.particleData[this.index][4] = 0;
                this.particleData[this.index][6] = vx;
                this.particleData[this.index][7] = vy;
                this.particleData[this.index][18] = owner;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Each tick saves the previous position, ages the particle and moves it according to its flag
     * bits. A particle with lifetime L stays active for ages 0 to L. On the tick its age reaches L
     * + 1 it is still moved, then is inactive. Gravity adds 32768, half a pixel per tick, to vy.
     */
    public final void updateParticles() {
        this.index = 0;
        while (this.index < this.capacity) {
            if (this.active[this.index]) {
                this.particleData[this.index][16] = this.particleData[this.index][0];
                this.particleData[this.index][17] = this.particleData[this.index][1];
                ++this.particleData[this.index][4];
                if (this.particleData[this.index][4] > this.particleData[this.index][3]) {
                    this.active[this.index] = false;
                }
                if ((this.effectData[this.particleData[this.index][2]][0] & 0x1) > 0) {
                    this.particleData[this.index][0] += this.particleData[this.index][6];
                }
                if ((this.effectData[this.particleData[this.index][2]][0] & 0x2) > 0) {
                    this.particleData[this.index][1] += this.particleData[this.index][7];
                }
                if ((this.effectData[this.particleData[this.index][2]][0] & 0x4) > 0) {
                    this.particleData[this.index][7] += 32768;
                }
            }
            ++this.index;
        }
    }
    
    /**
     * Positions become screen coordinates by dropping the fraction and subtracting the camera;
     * types 16-23 draw nothing, and anchor 3 centres images on the point.
     */
    public final void drawParticles(final Graphics graphics) {
        this.index = 0;
        while (this.index < this.capacity) {
            if (this.active[this.index]) {
                if (this.particleData[this.index][2] < 8) {
                    graphics.drawImage(this.images[this.particleData[this.index][2]], (this.particleData[this.index][0] >> 16) - Game.cameraX, (this.particleData[this.index][1] >> 16) - Game.cameraY, 3);
                }
                if (this.particleData[this.index][2] > 7 && this.particleData[this.index][2] < 16) {
                    // One Sprite can serve several types and many particles, so the frame and
                    // mirroring are set right before each paint. The frame is rate * age >> 16.
                    if ((this.effectData[this.particleData[this.index][2]][0] & 0x100) == 0x0) {
                        this.sprites[this.particleData[this.index][2] - 8].setFrame(this.effectData[this.particleData[this.index][2]][1] * this.particleData[this.index][4] >> 16);
                    }
                    else {
                        this.sprites[this.particleData[this.index][2] - 8].setFrame(0);
                    }
                    if ((this.effectData[this.particleData[this.index][2]][0] & 0x200) != 0x0) {
                        if (this.particleData[this.index][6] < 0) {
                            this.sprites[this.particleData[this.index][2] - 8].setMirrored(true);
                        }
                        else {
                            this.sprites[this.particleData[this.index][2] - 8].setMirrored(false);
                        }
                    }
                    else {
                        this.sprites[this.particleData[this.index][2] - 8].setMirrored(false);
                    }
                    this.sprites[this.particleData[this.index][2] - 8].paint(graphics, (this.particleData[this.index][0] >> 16) - Game.cameraX, (this.particleData[this.index][1] >> 16) - Game.cameraY);
                }
                if (this.particleData[this.index][2] > 23 && this.particleData[this.index][2] < 32) {
                    // tmpX holds the current size in pixels; each shape is centred on the particle
                    // by subtracting half of it.
                    this.tmpX = (this.effectData[this.particleData[this.index][2]][5] + this.effectData[this.particleData[this.index][2]][14] * this.particleData[this.index][4] >> 16);
                    graphics.setColor(this.effectData[this.particleData[this.index][2]][11] + this.effectData[this.particleData[this.index][2]][8] * this.particleData[this.index][4] >> 16, this.effectData[this.particleData[this.index][2]][12] + this.effectData[this.particleData[this.index][2]][9] * this.particleData[this.index][4] >> 16, this.effectData[this.particleData[this.index][2]][13] + this.effectData[this.particleData[this.index][2]][10] * this.particleData[this.index][4] >> 16);
                    switch (this.effectData[this.particleData[this.index][2]][15]) {
                        case 0: {
                            graphics.fillArc((this.particleData[this.index][0] >> 16) - Game.cameraX - (this.tmpX >> 1), (this.particleData[this.index][1] >> 16) - Game.cameraY - (this.tmpX >> 1), this.tmpX, this.tmpX, 0, 360);
                            break;
                        }
                        case 1: {
                            graphics.fillRect((this.particleData[this.index][0] >> 16) - Game.cameraX - (this.tmpX >> 1), (this.particleData[this.index][1] >> 16) - Game.cameraY - (this.tmpX >> 1), this.tmpX, this.tmpX);
                            break;
                        }
                        case 2: {
                            graphics.drawArc((this.particleData[this.index][0] >> 16) - Game.cameraX - (this.tmpX >> 1), (this.particleData[this.index][1] >> 16) - Game.cameraY - (this.tmpX >> 1), this.tmpX, this.tmpX, 0, 360);
                            break;
                        }
                        case 3: {
                            graphics.drawRect((this.particleData[this.index][0] >> 16) - Game.cameraX - (this.tmpX >> 1), (this.particleData[this.index][1] >> 16) - Game.cameraY - (this.tmpX >> 1), this.tmpX, this.tmpX);
                            break;
                        }
                        case 4: {
                            // Draws a streak from last tick's position to the current one.
                            graphics.drawLine((this.particleData[this.index][0] >> 16) - Game.cameraX, (this.particleData[this.index][1] >> 16) - Game.cameraY, (this.particleData[this.index][16] >> 16) - Game.cameraX, (this.particleData[this.index][17] >> 16) - Game.cameraY);
                            break;
                        }
                    }
                }
            }
            ++this.index;
        }
    }
    
    public final void removeParticle(final int particle) {
        this.active[particle] = false;
    }
    
    /**
     * Counts hits of active collidable particles with another owner that lie strictly inside the
     * box. x, y, width and height are compared with raw 16.16 positions, so they must be given in
     * that unit. Particles with flag 0x10 are removed and leave an explosionHitEffect for 12
     * ticks; others stay and leave a hitEffect for 16 ticks.
     */
    public final int collideParticles(final int x, final int y, final int width, final int height, final int owner) {
        this.hitCount = 0;
        this.index = 0;
        while (this.index < this.capacity) {
            if (this.active[this.index] && (this.effectData[this.particleData[this.index][2]][0] & 0x8) > 0 && owner != this.particleData[this.index][18] && this.particleData[this.index][0] > x && this.particleData[this.index][0] < x + width && this.particleData[this.index][1] > y && this.particleData[this.index][1] < y + height) {
                if ((this.effectData[this.particleData[this.index][2]][0] & 0x10) > 0) {
                    // Removal only clears the active flag, and the arguments below are evaluated
                    // before the spawn can reuse this slot, so the new effect still gets this
                    // particle's position.
                    this.removeParticle(this.index);
                    Game.effects.addParticle(Game.explosionHitEffect, this.particleData[this.index][0] >> 16, this.particleData[this.index][1] >> 16, 0, 0, 12);
                    ++this.hitCount;
                }
                else {
                    Game.effects.addParticle(Game.hitEffect, this.particleData[this.index][0] >> 16, this.particleData[this.index][1] >> 16, 0, 0, 16);
                    ++this.hitCount;
                }
            }
            ++this.index;
        }
        return this.hitCount;
    }
}
