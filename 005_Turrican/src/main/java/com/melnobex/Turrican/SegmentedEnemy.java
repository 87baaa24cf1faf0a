/*
 * Drives one enemy made of a head sprite and a five-link trail hanging from a fixed anchor at its
 * spawn point. interact must run first: it stores the sprites, the anchor and each sprite's
 * current frame, and picks a wander target. reset is the per-tick step: it takes contact damage
 * through updateScreen and then moves the head. Normally the head heads for random targets near
 * the anchor, but while chasing is set it copies the global input flags. Once energy drops below
 * zero, reset instead plays a five-tick burst along the trail and frees the enemy's slot. paint
 * draws the trail from the anchor to the head, then the head.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class SegmentedEnemy extends Entity
{
  int unusedAbs;
  /**
   * Starts at 256, and each unit that hitActors returns costs 32, so one contact held for nine
   * ticks reaches −32 and starts the death sequence.
   */
  int energy;
  int[] frameDelays;
  int phase;
  boolean fired;
  boolean canMove;
  boolean active;
  boolean hit;
  boolean wasHit;
  boolean chasing;
  boolean moveLeft;
  boolean moveRight;
  boolean moveUp;
  boolean moveDown;
  boolean attacking;
  boolean paused;
  int animTick;
  int targetIndex;
  int posX;
  int posY;
  int spawnFlags;
  int facing;
  int sizeClass;
  int screenX;
  int screenY;
  int startX;
  int startY;
  int drawX;
  int drawY;
  int stepX;
  int stepY;
  int pathX;
  int pathY;
  int velX;
  int velY;
  /**
   * −1 means no target on that axis.
   */
  int targetX;
  int targetY;
  boolean needsTarget;
  int mode;
  int command;
  boolean idle;
  boolean ready;
  int facingAngle;
  /**
   * Frame each sprite had when interact ran; update, updateScreen and paint put the sprites back
   * on these frames.
   */
  int[] savedFrames;
  /**
   * Slot in GameData.input.activeSlots that is cleared when the death sequence ends.
   */
  int ownerIndex;
  public AnimatedSprite[] segments;
  int collision;
  /**
   * Ticks of the death sequence done so far; the enemy goes inactive when this reaches 5.
   */
  int stage;
  int bobPhase;
  int trailIndex;
  int spawnCount;
  int hitCount;

  public SegmentedEnemy()
  {
    this.unusedAbs = 0;
    this.energy = 256;

    this.frameDelays = new int[] { 18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2 };

    this.phase = 0;
    this.fired = false;
    this.canMove = true;
    this.active = true;
    this.hit = false;
    this.wasHit = false;
    this.chasing = false;
    this.moveLeft = false;
    this.moveRight = false;
    this.moveUp = false;
    this.moveDown = false;
    this.attacking = false;
    this.paused = false;
    this.animTick = 0;
    this.targetIndex = -1;
    this.posX = 0;
    this.posY = 0;
    this.spawnFlags = 0;
    this.facing = 0;
    this.sizeClass = 0;
    this.screenX = 0;
    this.screenY = 0;
    this.startX = 0;
    this.startY = 0;
    this.drawX = 0;
    this.drawY = 0;
    this.stepX = 0;
    this.stepY = 0;
    this.pathX = 0;
    this.pathY = 0;
    this.velX = 0;
    this.velY = 0;
    this.targetX = -1;
    this.targetY = -1;
    this.needsTarget = true;
    this.mode = 0;
    this.command = 0;
    this.idle = true;
    this.ready = false;
    this.facingAngle = 256;
    this.ownerIndex = 0;
    this.stage = 0;
    this.bobPhase = 0;
    this.trailIndex = 0;
    this.spawnCount = 0;
    this.hitCount = 0;
  }

  /**
   * Puts every sprite back on its recorded frame; segments and savedFrames exist only after
   * interact.
   */
  public final void update()
  {
    for (int i = 0; i < this.segments.length; i++)
      this.segments[i].resetFrame(this.savedFrames[i]);
  }

  /**
   * x and y become both the head position and the fixed anchor the trail hangs from. Resetting
   * stage here lets a reused enemy run its death sequence from the start.
   */
  public final void interact(AnimatedSprite[] sprites, int x, int y, int flags, int size, int direction, int extra)
  {
    this.segments = sprites;
    this.posX = x;
    this.posY = y;
    this.spawnFlags = flags;
    this.sizeClass = size;
    this.facing = direction;
    this.startX = x;
    this.startY = y;
    this.savedFrames = new int[this.segments.length];
    for (int i = 0; i < this.segments.length; i++)
    {
      this.savedFrames[i] = this.segments[i].getFrame();
    }

    this.targetX = (this.startX + GameData.randomBelow(100) - 50);
    this.targetY = (this.startY - GameData.randomBelow(96));
    this.stage = 0;
  }

  /**
   * Moves the head to screen space with the camera offset before hitActors tests it there. The
   * instance that is GameData.player takes no damage.
   */
  public final void updateScreen()
  {
    this.screenX = (this.posX - GameData.cameraX);
    this.screenY = (this.posY - GameData.cameraY);
    this.segments[0].setFrame(this.savedFrames[0]);
    this.segments[0].setFacing(this.facing);
    this.segments[0].setPosition(this.screenX, this.screenY);
    this.collision = GameData.level.hitActors(this.segments[0], GameData.cameraX, GameData.cameraY, 0);
    if (GameData.player != this)
      this.energy -= (this.collision << 5);
  }

  public final void reset()
  {
    updateScreen();
    // Death sequence: the first tick sets up a walk from the anchor toward the head. Each tick
    // then spawns a burst at the current point, steps once and adds 371 to GameData.reloadTimer.
    // For a head 60 pixels right of the anchor, the bursts fall at roughly 0, 10, 20, 30 and 40
    // pixels. Normal movement is skipped for the whole sequence.
    if (this.energy < 0)
    {
      if (this.stage == 0)
      {
        // Here screenX and screenY hold the world position, not screen coordinates, so the bursts
        // are placed in world space.
        this.screenX = this.posX;
        this.screenY = this.posY;
        this.pathX = this.startX;
        this.pathY = this.startY;
        // 16.16 fixed-point step of one sixth of the distance from the anchor to the head
        this.velX = ((this.screenX - this.pathX) * 10922);
        this.velY = ((this.screenY - this.pathY) * 10922);
        this.pathX <<= 16;
        this.pathY <<= 16;
      }
      GameData.level.spawnParticleNear(32, this.pathX >> 16, this.pathY >> 16, 0, 0);
      this.pathX += this.velX;
      this.pathY += this.velY;
      this.stage += 1;
      GameData.reloadTimer += 371;
      if (this.stage >= 5)
      {
        GameData.input.activeSlots[this.ownerIndex] = false;
        this.active = false;
      }
      return;
    }if (this.chasing)
    {
      this.moveLeft = GameData.moveLeft;
      this.moveRight = GameData.moveRight;
      this.moveUp = GameData.fireHeld;
      this.moveDown = GameData.jumpHeld;
      this.attacking = GameData.ducking;
    }
    else
    {
      this.moveLeft = false;
      this.moveRight = false;
      this.moveUp = false;
      this.moveDown = false;
      this.attacking = false;

      if (this.targetX >= 0)
      {
        // Being within 8 pixels counts as arrived and clears that axis. A target below zero, which
        // a pick near the left or top edge can give, also counts as none.
        if (Math.abs(this.targetX - this.posX) < 8)
          this.targetX = -1;
        else if (this.targetX <= this.posX)
          this.moveLeft = true;
        else if (this.targetX >= this.posX)
          this.moveRight = true;
      }

      if (this.targetY >= 0)
      {
        if (Math.abs(this.targetY - this.posY) < 8)
          this.targetY = -1;
        else if (this.targetY < this.posY)
          this.moveUp = true;
        else if (this.targetY > this.posY)
          this.moveDown = true;
      }

      // A new target is drawn only once both axes have arrived.
      if ((this.targetX < 0) && (this.targetY < 0))
      {
        this.needsTarget = true;
      }

      // Command 5, set through isActive, returns the head to idle wandering.
      if (this.command == 5)
      {
        this.idle = true;
        this.facingAngle = -1;
      }
      if ((this.idle) && (this.needsTarget))
      {
        this.targetX = (this.startX + GameData.randomBelow(100) - 50);
        this.targetY = (this.startY - GameData.randomBelow(96));
        this.needsTarget = false;
        // Faces 1 when the player's state is 0 and 0 otherwise; facing also picks the shot
        // direction below.
        if (GameData.player.getState() == 0)
          this.facing = 1;
        else
          this.facing = 0;
      }
      if (GameData.randomBelow(10) == 1)
        this.attacking = true;
    }
    // Each flag moves 4 pixels per tick, so diagonal steps cover both axes at once.
    if (this.moveLeft)
      this.posX -= 4;
    if (this.moveRight)
      this.posX += 4;
    if (this.moveUp)
      this.posY -= 4;
    if (this.moveDown)
      this.posY += 4;
    // Facing 0 spawns the shot with offset +12, and any other facing with −12.
    if (this.attacking)
      if (this.facing == 0)
        GameData.level.spawnParticleNear(2, this.posX, this.posY, 12, 6);
      else
        GameData.level.spawnParticleNear(2, this.posX, this.posY, -12, 6);
  }

  /**
   * Each link sits at the anchor plus k sixths of the way to the head, for k = 0..4. Positions
   * accumulate in fixed point, so the fractions add up without per-link rounding; e.g. a head 60
   * pixels right gives links near 0, 10, 20, 30 and 40. The trail is drawn first so the head
   * covers it, and segments needs at least two sprites.
   */
  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    this.screenX = (this.posX - GameData.cameraX);
    this.screenY = (this.posY - GameData.cameraY);
    this.drawX = (this.startX - GameData.cameraX);
    this.drawY = (this.startY - GameData.cameraY);
    // 16.16 fixed-point step of one sixth of the distance from the anchor to the head
    this.stepX = ((this.screenX - this.drawX) * 10922);
    this.stepY = ((this.screenY - this.drawY) * 10922);
    this.drawX <<= 16;
    this.drawY <<= 16;
    for (this.trailIndex = 0; this.trailIndex < 5; this.trailIndex += 1)
    {
      this.segments[1].setPosition(this.drawX >> 16, this.drawY >> 16);
      this.segments[1].paint(g);
      this.drawX += this.stepX;
      this.drawY += this.stepY;
    }
    this.segments[0].setFrame(this.savedFrames[0]);
    this.segments[0].setFacing(this.facing);
    // The head is drawn at posX, posY itself, where updateScreen tests its contact damage.
    this.segments[0].setPosition(this.screenX, this.screenY);
    this.segments[0].paint(g);
    // Leaves the head on its saved frame after the draw.
    this.segments[0].setFrame(this.savedFrames[0]);
  }

  public final boolean isDead()
  {
    return this.active;
  }

  public final int getX()
  {
    return this.posX;
  }

  public final int getY()
  {
    return this.posY;
  }

  public final int getType()
  {
    return this.sizeClass;
  }

  public final int getState()
  {
    return this.facing;
  }

  /**
   * Hands movement over to the player's inputs until onLand clears it.
   */
  public final void onHit()
  {
    this.chasing = true;
  }

  public final void onLand()
  {
    this.chasing = false;
  }

  /**
   * Sets both target axes and always reports true.
   */
  public final boolean overlaps(int x, int y)
  {
    this.targetX = x;
    this.targetY = y;
    this.needsTarget = false;
    return true;
  }

  /**
   * Clears idle. Orders 0 and 1 go to mode and any other value to command, where 5 is the only
   * value reset acts on. Always returns true.
   */
  public final boolean isActive(int order)
  {
    this.idle = false;
    if ((order == 0) || (order == 1))
      this.mode = order;
    else
      this.command = order;
    return true;
  }

  public final int getSize()
  {
    return this.targetIndex;
  }

  public final boolean isVisible()
  {
    return this.ready;
  }

  /**
   * Revives the enemy with full energy and records the owner slot that the death sequence clears.
   */
  public final void setPosition(int x, int owner, int y)
  {
    this.ownerIndex = owner;
    this.active = true;
    this.energy = 256;
  }
}
