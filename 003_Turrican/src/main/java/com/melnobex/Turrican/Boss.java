/*
 * A multi-form boss whose behaviour, hit area and drawing are chosen by mode (1 to 5, set in the
 * constructor). execute must run first: it stores the sprite parts, per-part state, start point,
 * waypoints and starting timer. After that, tick runs once per frame and render draws the boss.
 * Inside tick, updateTarget places the hittable sprite on screen and subtracts damage from
 * gameState.particles from timer, which serves as health. Once timer drops below zero the boss
 * bursts into particles and clears its slot in spawnState.activeFlags. Mode 5 instead falls off
 * screen first.
 */
package com.melnobex.Turrican;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Boss
    extends Entity
{
  AnimSprite[] parts;
  int posX;
  int posY;
  int velX;
  int velY;
  int startX;
  int startY;
  int maxHits;
  int targetIndex;
  int hitCount;
  int colorIndex;
  /**
   * Health counter: each unit of hitResult in updateTarget removes 32. From 1500, 47 units give
   * 1500 - 1504 = -4, which ends the boss.
   */
  int timer;
  /**
   * Selects the behaviour in tick, updateTarget, render and checkPlayerHit; a value outside 1 to 5
   * makes those switches do nothing.
   */
  int mode;
  int[] targetXs;
  int[] targetYs;
  /**
   * Ring buffer of the last ten head positions for mode 3, in 16.16 fixed point; headIndex is the
   * newest slot and tailIndex the oldest, overwritten next.
   */
  int[][] segmentPos;
  int headIndex;
  int tailIndex;
  /**
   * Mode 3 waypoints in 16.16; targetStep wraps after 7, so only rows 0 to 7 are ever aimed at.
   */
  int[][] segmentTargets;
  int targetStep;
  int accelX;
  int accelY;
  int drawIndex;
  int aimX;
  int aimY;
  int maxSpeed;
  Random random;
  int phase;
  int facing;
  int[] shotDelays;
  int active;
  boolean inPosition;
  int partIndex;
  int deathAction;
  /**
   * Per-part values returned by allocateState in execute; reset passes them back to releaseMIMP2
   * and mode 1 and 4 hand partTimers[0] to setMIMPFocus2.
   */
  int[] partTimers;
  /**
   * Offset from the fixed orbit centre (1076, 312) that mode 4 steers toward, recomputed by
   * acquireEntityD.
   */
  int[] orbitOffset;
  int angle;
  int unused;
  int leftPart;
  int rightPart;
  int fireInterval;
  int fireCounter;
  int homeX;
  int homeY;
  boolean returning;
  boolean dying;
  boolean escaped;
  int fallSpeed;
  int blinkInterval;
  int blinkCounter;
  boolean hitLeft;
  boolean hitRight;
  boolean hitUp;
  boolean hitDown;
  boolean hitFlag;
  boolean hitFlag2;
  int spawnX;
  int spawnY;
  int shotX;
  int shotY;
  int gameIndex;
  int playerX;
  int playerY;
  int tileValue;
  int hitResult;
  int screenX;
  int screenY;
  int baseSpeed;
  int radius;
  public boolean alive;

  public Boss(int i)
  {
    posX = 0;
    posY = 0;
    velX = 0;
    velY = 0;
    startX = 0;
    startY = 0;
    maxHits = 0;
    targetIndex = 0;
    hitCount = 0;
    timer = 3500;
    mode = 0;
    targetXs = new int[5];
    targetYs = new int[5];
    segmentPos = new int[10][2];
    headIndex = 9;
    tailIndex = 0;
    segmentTargets = new int[10][2];
    targetStep = 0;
    accelX = 0;
    accelY = 0;
    drawIndex = 0;
    aimX = 0;
    aimY = 0;
    maxSpeed = 100;
    random = new Random();
    phase = 0;
    shotDelays =
        new int[]
        {19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 0, 0, 0};
    active = 0;
    inPosition = false;
    partIndex = 0;
    orbitOffset = new int[2];
    angle = 90;
    unused = 0;
    leftPart = 0;
    rightPart = 1;
    fireInterval = 20;
    fireCounter = fireInterval;
    returning = false;
    dying = false;
    escaped = false;
    fallSpeed = 1;
    blinkInterval = 3;
    blinkCounter = 1;
    hitLeft = false;
    hitRight = false;
    hitUp = false;
    hitDown = false;
    hitFlag = false;
    hitFlag2 = false;
    spawnX = 0;
    spawnY = 0;
    shotX = 0;
    shotY = 0;
    gameIndex = 0;
    tileValue = 0;
    screenX = 0;
    screenY = 0;
    baseSpeed = 0;
    radius = 130;
    alive = true;
    // Set last, so the argument overrides the mode = 0 assignment above.
    mode = i;
  }

  /**
   * Requires execute to have run, since parts and partTimers are only assigned there.
   */
  public void reset()
  {
    for (int i = 0; i < parts.length; i++)
    {
      parts[i].releaseMIMP2(partTimers[i]);
    }
  }

  /**
   * updateCall becomes facing, flipIndex becomes partIndex and respawnCall becomes deathAction,
   * the event fired on defeat. targetIndex starts at 0, so the nextAim call below moves it to 1
   * and the first aim is the start point (x, y) itself.
   */
  public void execute(AnimSprite[] parts, int x, int y, int hitsRequired, int flipIndex, int updateCall, int respawnCall)
  {
    System.out.println("Constructing boss!");
    this.parts = parts;
    posX = x;
    startX = x;
    posY = y;
    startY = y;
    targetXs[0] = x + 200;
    targetYs[0] = y;
    targetXs[1] = x;
    targetYs[1] = y;
    targetYs[2] = y;
    targetXs[2] = x - 200;
    nextAim();
    maxHits = hitsRequired;
    AnimSprite sp = this.parts[0];
    facing = AnimSprite.FLIP_NONE;
    timer = 1500;
    inPosition = false;
    random = new Random(colorIndex << 8);
    // Overwrites the FLIP_NONE value set a few lines up, so facing ends as updateCall.
    facing = updateCall;
    partIndex = flipIndex;
    partTimers = new int[this.parts.length];
    for (int i = 0; i < this.parts.length; i++)
    {
      partTimers[i] = this.parts[i].allocateState();
    }

    deathAction = respawnCall;
    // Starting health per mode; modes not listed keep the 1500 set above. Mode 3's 500 falls to
    // -12 after 16 hit units, mode 4's 3500 needs 110.
    switch (mode)
    {
      case 1:
        timer = 1500;
        break;
      case 2:
        timer = 1500;
        break;
      case 3:
        timer = 500;
        break;
      case 4:
        timer = 3500;
        break;
      case 5:
        timer = 1500;
        playerY = posY;
        // homeX holds the start y and is the baseline from which mode 5 picks random heights up to
        // 200 above it.
        homeX = posY;
        homeY = posY - 200;
        break;
    }

    // All ten segments start stacked on the start point, so the chain stretches out only as the
    // head moves.
    for (int i = 0; i < 10; i++)
    {
      segmentPos[i][0] = x << 16;
      segmentPos[i][1] = y << 16;
    }

    // waypoints of the segmented boss, 16.16 fixed point
    int[][] route =
        { {83361792, 40894464}, {83361792, 34603008}, {91291648, 44040192},
          {97517568, 36175872}, {105381888, 44040192}, {110100480, 42467328},
          {114819072, 37748736}, {89653248, 37748736}, {110100480, 42467328}};
    for (int i = 0; i < route.length; i++)
    {
      segmentTargets[i][0] = route[i][0];
      segmentTargets[i][1] = route[i][1];
    }
  }

  /**
   * Per-frame update. Every mode calls updateTarget before its timer check, so damage taken this
   * frame can end the boss in the same frame.
   */
  public void tick()
  {
    switch (mode)
    {
      case 1:
        // The values returned by player.update() and player.clear() are used as the player's x and
        // y in the distance tests and waypoints below.
        playerX = gameState.player.update();
        playerY = gameState.player.clear();
        updateTarget();
        if (checkPlayerHit())
        {
          timer += gameState.player.acquireEntityE(1);
        }
        // Defeat: five particle bursts around the body, the death event, then return so the boss
        // no longer moves.
        if (timer < 0)
        {
          gameState.particles.spawnBehavior(32, posX, posY, 0, 0);
          gameState.particles.spawnBehavior(32, posX + 16, posY - 16, 0, 0);
          gameState.particles.spawnBehavior(32, posX + 16, posY - 16, 0, 0);
          gameState.particles.spawnBehavior(32, posX - 16, posY + 16, 0, 0);
          gameState.particles.spawnBehavior(32, posX - 16, posY + 16, 0, 0);
          gameState.triggerEvent((byte) deathAction);
          alive = false;
          gameState.spawnState.activeFlags[gameIndex] = false;
          return;
        }
        // The boss stays dormant until the player is within 200 on both axes; until then the
        // method returns without moving.
        if (!inPosition)
        {
          if (Math.abs(playerX - posX) < 200 && Math.abs(playerY - posY) < 200)
          {
            inPosition = true;
            targetXs[0] = playerX - 200;
            targetYs[0] = playerY - 128;
            targetXs[3] = playerX - 200;
            targetYs[3] = playerY - 128;
            targetXs[1] = playerX;
            targetYs[1] = playerY + 32;
            targetXs[2] = playerX + 200;
            targetYs[2] = playerY - 128;
          }
          else
          {
            return;
          }
        }
        // Waypoints follow the player each frame. Slots 0 and 3 are the same point, so nextAim's
        // 0→1→2→3 cycle goes left-above, below, right-above, left-above.
        targetXs[3] = playerX - 156;
        targetYs[3] = playerY - 64;
        targetXs[0] = playerX - 156;
        targetYs[0] = playerY - 64;
        targetXs[1] = playerX;
        targetYs[1] = playerY + 32;
        targetXs[2] = playerX + 156;
        targetYs[2] = playerY - 64;
        // Being within 64 on both axes counts as reaching the aim point.
        if (Math.abs(aimX - posX) < 64 && Math.abs(aimY - posY) < 64)
        {
          nextAim();
        }
        // Velocity changes by 1 per frame toward the aim and is clamped to ±6; from rest it takes
        // 6 frames to reach full speed. An overshoot therefore swings back gradually.
        if (aimX < posX)
        {
          velX--;
          if (velX < -6)
          {
            velX = -6;
          }
        }
        else if (aimX > posX)
        {
          velX++;
          if (velX > 6)
          {
            velX = 6;
          }
        }
        if (aimY < posY)
        {
          velY--;
          if (velY < -6)
          {
            velY = -6;
          }
        }
        else if (aimY > posY)
        {
          velY++;
          if (velY > 6)
          {
            velY = 6;
          }
        }
        // Each axis is moved and tested on its own, so a wall on one axis undoes only that step.
        // The hit also switches to the next aim and shakes the camera by the current velocity.
        posX += velX;
        if (collidesTerrain())
        {
          nextAim();
          posX -= velX;
          gameState.camera.shake(velX, velY);
        }
        posY += velY;
        if (collidesTerrain())
        {
          nextAim();
          posY -= velY;
          gameState.camera.shake(velX, velY);
        }
        break;
      case 2:
        {
          // Mode 2 never changes posX or posY; it only cycles its animation, sprays particles and
          // takes damage.
          inPosition = true;
          updateTarget();
          if (timer < 0)
          {
            gameState.particles.spawnBehavior(32, posX, posY, 0, 0);
            gameState.particles.spawnBehavior(32, posX + 16, posY - 16, 0, 0);
            gameState.particles.spawnBehavior(32, posX + 16, posY - 16, 0, 0);
            gameState.particles.spawnBehavior(32, posX - 16, posY + 16, 0, 0);
            gameState.particles.spawnBehavior(32, posX - 16, posY + 16, 0, 0);
            gameState.triggerEvent((byte) deathAction);
            alive = false;
            gameState.spawnState.activeFlags[gameIndex] = false;
            return;
          }
          else
          {
            if (gameState.randomInt(8) > 6)
            {
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
            }
            // Phase alternates on animation completion: phase 0 waits for parts[0] to finish and
            // restarts parts[1], and phase 1 waits for parts[1] and restarts parts[0] and
            // parts[3]. render uses phase to choose the drawing order.
            if (phase == 0 && parts[0].finished)
            {
              phase = 1;
              parts[1].reset();
              parts[1].finished = false;
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
              gameState.particles.spawnBehavior(2, posX - 50, posY - 40, -3 -
                                                gameState.randomInt(6),
                                                3 + gameState.randomInt(6));
            }
            gameState.player.acquireEntityB( -1);
            if ( (phase == 1) && parts[1].finished)
            {
              phase = 0;
              parts[0].reset();
              parts[3].reset();
              parts[0].finished = false;
              parts[3].finished = false;
            }
            break;
          }
        }
      // Mode 3 is a chain whose head steers through segmentTargets while the other nine slots keep
      // its earlier positions as the body.
      case 3:
        inPosition = true;
        updateTarget();
        if (checkPlayerHit())
        {
          timer += gameState.player.acquireEntityE(2);
        }
        if (timer < 0)
        {
          gameState.particles.spawnBehavior(32, segmentPos[headIndex][0],
                                            segmentPos[headIndex][1], 0, 0);
          gameState.triggerEvent((byte) deathAction);
          alive = false;
          gameState.spawnState.activeFlags[gameIndex] = false;
          return;
        }
        // accelX and accelY are the head's per-frame step in 16.16, nudged by 32767 (just under
        // half a pixel) toward the waypoint and capped at 393216 (6 pixels). An equal coordinate
        // counts as not less, so it pushes the step negative.
        if (segmentPos[headIndex][0] < segmentTargets[targetStep][0])
        {
          accelX += 32767;
          if (accelX > 393216)
          {
            accelX = 393216;
          }
        }
        else
        {
          accelX -= 32767;
          if (accelX < -393216)
          {
            accelX = -393216;
          }
        }
        if (segmentPos[headIndex][1] < segmentTargets[targetStep][1])
        {
          accelY += 32767;
          if (accelY > 393216)
          {
            accelY = 393216;
          }
        }
        else
        {
          accelY -= 32767;
          if (accelY < -393216)
          {
            accelY = -393216;
          }
        }
        // The new head goes into the oldest slot, then both indices move on. From head 9 and tail
        // 0, the slot written is 0, head becomes 0 and tail becomes 1.
        segmentPos[tailIndex][0] = segmentPos[headIndex][0] + accelX;
        segmentPos[tailIndex][1] = segmentPos[headIndex][1] + accelY;
        headIndex = tailIndex;
        tailIndex++;
        if (tailIndex > 9)
        {
          tailIndex = 0;
        }
        // Within 3145728 (48 pixels in 16.16) on both axes, the head moves on to the next
        // waypoint.
        if (Math.abs(segmentTargets[targetStep][0] -
                     segmentPos[headIndex][0]) < 3145728 &&
            Math.abs(segmentTargets[targetStep][1] -
                     segmentPos[headIndex][1]) < 3145728)
        {
          targetStep++;
          if (targetStep > 7)
          {
            targetStep = 0;
          }
        }
        break;
      case 4:
        playerX = gameState.player.update();
        playerY = gameState.player.clear();
        updateTarget();
        if (checkPlayerHit())
        {
          timer += gameState.player.acquireEntityE(1);
        }
        if (timer < 0)
        {
          gameState.particles.spawnBehavior(32, posX, posY, 0, 0);
          gameState.particles.spawnBehavior(32, posX + 16, posY - 16, 0, 0);
          gameState.particles.spawnBehavior(32, posX + 16, posY - 16, 0, 0);
          gameState.particles.spawnBehavior(32, posX - 16, posY + 16, 0, 0);
          gameState.particles.spawnBehavior(32, posX - 16, posY + 16, 0, 0);
          // Unlike the other modes, defeat here sets TurricanCanvas.screenState to 5 instead of
          // firing deathAction.
          TurricanCanvas.screenState = 5;
          alive = false;
          gameState.spawnState.activeFlags[gameIndex] = false;
          return;
        }
        if (!inPosition)
        {
          if (Math.abs(playerX - posX) < 200 && Math.abs(playerY - posY) < 200)
          {
            inPosition = true;
            // On waking, the orbit offset is computed for the current angle so the first aim point
            // exists.
            acquireEntityD(angle);
          }
          else
          {
            return;
          }
        }
        // The aim is the fixed centre plus the rotating offset, so the boss circles that point
        // instead of the player.
        aimX = 1076 + orbitOffset[0];
        aimY = 312 + orbitOffset[1];
        // Each time it gets within 16 on both axes, the angle steps by 8 degrees, so one lap takes
        // 45 aim points.
        if (Math.abs(aimX - posX) < 16 && Math.abs(aimY - posY) < 16)
        {
          angle += 8;
          if (angle >= 360)
          {
            angle -= 360;
          }
          acquireEntityD(angle);
        }
        // Same steering as mode 1 but capped at ±2, giving a slower orbit.
        if (aimX < posX)
        {
          velX--;
          if (velX < -2)
          {
            velX = -2;
          }
        }
        else if (aimX > posX)
        {
          velX++;
          if (velX > 2)
          {
            velX = 2;
          }
        }
        if (aimY < posY)
        {
          velY--;
          if (velY < -2)
          {
            velY = -2;
          }
        }
        else if (aimY > posY)
        {
          velY++;
          if (velY > 2)
          {
            velY = 2;
          }
        }
        posX += velX;
        if (collidesTerrain())
        {
          nextAim();
          posX -= velX;
          gameState.camera.shake(velX, velY);
        }
        posY += velY;
        if (collidesTerrain())
        {
          nextAim();
          posY -= velY;
          gameState.camera.shake(velX, velY);
        }
        // Emits a particle whose velocity is the offset negated and divided by 32, pointing back
        // toward the orbit centre.
        if (gameState.randomInt(4) > 1)
        {
          gameState.particles.spawnBehavior(4, posX, posY,
                                            -(orbitOffset[0] >> 5),
                                            -(orbitOffset[1] >> 5));
        }
        break;
      case 5:
        updateTarget();
        // checkPlayerHit only reports contact in modes 1 and 3, so this branch does not fire in
        // mode 5.
        if (checkPlayerHit())
        {
          gameState.player.acquireEntityE(1);
        }
        // Falling below zero only marks the boss as dying; removal or respawn waits until the fall
        // has carried it below the view (escaped). With maxHits of 256 or more, it instead returns
        // to spawnX, spawnY with 256 health.
        if (timer < 0)
        {
          dying = true;
          if (escaped)
          {
            if (maxHits < 256)
            {
              alive = false;
              gameState.spawnState.activeFlags[gameIndex] = false;
            }
            else
            {
              posX = spawnX;
              posY = spawnY;
              timer = 256;
              dying = false;
              escaped = false;
              fallSpeed = 1;
            }
            gameState.triggerEvent((byte) deathAction);
            return;
          }
        }
        // While hitLeft is set, the movement flags copy the game's input flags and break skips the
        // rest of this mode.
        if (hitLeft)
        {
          hitRight = gameState.inputRight;
          hitUp = gameState.inputUp;
          hitDown = gameState.inputDown;
          hitFlag = gameState.inputLeft;
          hitFlag2 = gameState.inputFire;
          break;
        }
        else
        {
          hitRight = false;
          hitUp = false;
          hitDown = false;
          hitFlag = false;
          hitFlag2 = false;
          // A new target height is chosen only when none is pending. If the player has passed
          // behind the boss (more than 24 beyond it against facing), a random height up to 200
          // above homeX is held until reached; otherwise the player's y is tracked.
          if (!returning)
          {
            if ( (facing == 0 &&
                  gameState.player.update() < posX - 24) ||
                (facing == 1 &&
                 gameState.player.update() > posX + 24))
            {
              playerY = homeX - gameState.randomInt(200);
              returning = true;
            }
            else
            {
              playerY = gameState.player.clear();
              returning = false;
            }
          }
          // hitDown moves the boss up and hitFlag moves it down; reaching the target height clears
          // returning so a new one is picked next frame.
          if (playerY < posY)
          {
            hitDown = true;
            hitFlag = false;
          }
          else if (playerY > posY)
          {
            hitDown = false;
            hitFlag = true;
          }
          else
          {
            returning = false;
          }
          // Every fireInterval frames (20) a three-shot spread fires: angles 180, 135 and 225 when
          // facing is 0, or 0, 45 and 315 otherwise.
          fireCounter--;
          if (fireCounter == 0)
          {
            fireCounter = fireInterval;
            if (facing == 0)
            {
              executeCommandNoTime(180, posX + 40, posY, -10, 0);
              executeCommandNoTime(135, posX + 44, posY - 16, -10, 0);
              executeCommandNoTime(225, posX + 44, posY + 16, -10, 0);
            }
            else
            {
              executeCommandNoTime(0, posX - 40, posY, -10, 0);
              executeCommandNoTime(45, posX - 40, posY - 16, -10, 0);
              executeCommandNoTime(315, posX - 40, posY + 16, -10, 0);
            }
          }
        }
        if (!dying)
        {
          // The boss moves one pixel vertically per frame; on hitting terrain, each set flag
          // undoes one pixel in its direction.
          if (hitDown)
          {
            posY--;
          }
          else if (hitFlag)
          {
            posY++;
          }
          if (hitRight | hitUp | hitDown | hitFlag)
          {
            if (collidesTerrain())
            {
              if (hitDown)
              {
                posY++;
              }
              if (hitFlag)
              {
                posY--;
              }
              if (hitRight)
              {
                posX++;
              }
              if (hitUp)
              {
                posX--;
              }
            }
          }
        }
        else
        {
          // The post-increment adds the old fallSpeed before raising it, and the cap follows, so
          // the drops run 1, 2, 3, 4, 5, 6, 6 and so on, never more than 6 per frame.
          posY += fallSpeed++;
          if (facing == 0)
          {
            posX++;
          }
          else
          {
            posX--;
          }
          if (fallSpeed > 6)
          {
            fallSpeed = 6;
          }
          // The post-decrement fires when the counter was already at or below 0; with
          // blinkInterval 3 the counter runs 3, 2, 1, 0, so bursts come every fourth frame.
          if (blinkCounter-- <= 0)
          {
            blinkCounter = blinkInterval;
            gameState.particles.spawnBehavior(32, posX - 10, posY - 15, 2, 2);
            gameState.particles.spawnBehavior(32, posX + 10, posY + 15, 2, 2);
            gameState.particles.spawnBehavior(32, posX - 10, posY + 15, 2, 2);
            gameState.particles.spawnBehavior(32, posX + 10, posY - 15, 2, 2);
          }
          // 176 below the view top counts as off screen; the next timer check then removes or
          // respawns the boss.
          if (posY > gameState.viewY + 176)
          {
            escaped = true;
          }
        }
        break;
    }
  }

  /**
   * A tile counts as solid only when its value is above 0 and below solidLimit. An index outside
   * collisionMap throws, is caught, and reports no collision.
   */
  public boolean collidesTerrain()
  {
    try
    {
      // "* 2731 >> 16" approximates a division by 24
      tileValue = gameState.collisionMap[posX * 2731 >> 16][(posY +
          parts[0].refY) * 2731 >> 16];
      if (tileValue <= 0 || tileValue >= gameState.tileSet.solidLimit)
      {
        return false;
      }
      return true;
    }
    catch (Exception ex)
    {}
    return false;
  }

  /**
   * Moves the hittable sprite to the boss's screen position and asks particles.damageAt how much
   * it was hit; that result times 32 comes off timer.
   */
  public void updateTarget()
  {
    hitResult = 0;
    switch (mode)
    {
      case 1:
        screenX = (posX - gameState.viewX);
        screenY = (posY - gameState.viewY);
        parts[0].setMIMPFocus2(partTimers[0]);
        parts[0].setTransform2(facing);
        parts[0].setRefPosition(screenX, screenY);
        hitResult = gameState.particles.damageAt(parts[0], gameState.viewX,
                                                 gameState.viewY, 0);
        break;
      case 2:
        // The offset matches where render draws parts[1], so the damage area lines up with the
        // drawn sprite.
        screenX = (posX - gameState.viewX - 33);
        screenY = (posY - gameState.viewY - 38);
        parts[1].setRefPosition(screenX, screenY);
        hitResult = gameState.particles.damageAt(parts[1], gameState.viewX,
                                                 gameState.viewY, 0);
        break;
      case 3:
        // Only the head segment is tested, so the body segments drawn by render take no damage.
        screenX = (segmentPos[headIndex][0] >> 16) - gameState.viewX;
        screenY = (segmentPos[headIndex][1] >> 16) - gameState.viewY;
        parts[1].setRefPosition(screenX, screenY);
        hitResult = gameState.particles.damageAt(parts[1], gameState.viewX,
                                                 gameState.viewY, 0);
        break;
      case 4:
        screenX = (posX - gameState.viewX);
        screenY = (posY - gameState.viewY);
        parts[0].setMIMPFocus2(partTimers[0]);
        parts[0].setTransform2(facing);
        parts[0].setRefPosition(screenX, screenY);
        hitResult = gameState.particles.damageAt(parts[0], gameState.viewX,
                                                 gameState.viewY, 0);
        break;
      case 5:
        screenX = (posX - gameState.viewX);
        screenY = (posY - gameState.viewY);
        parts[rightPart].setTransform2(facing);
        if (facing == 0)
        {
          parts[rightPart].setRefPosition(screenX + 36, screenY);
        }
        else
        {
          parts[rightPart].setRefPosition(screenX - 36, screenY);
        }
        // Mode 5 checks both parts: the right part's hits are taken here, the left part's after
        // the switch.
        hitResult = gameState.particles.damageAt(parts[rightPart],
                                                 gameState.viewX,
                                                 gameState.viewY, 2);
        timer -= (hitResult << 5);
        parts[leftPart].setTransform2(facing);
        parts[leftPart].setRefPosition(screenX, screenY);
        hitResult = gameState.particles.damageAt(parts[leftPart],
                                                 gameState.viewX,
                                                 gameState.viewY, 2);
        break;
    }
    // In mode 5 this removes the left part's damage; the right part's was taken inside the switch.
    // A hitResult of 2 removes 64.
    timer -= (hitResult << 5);
  }

  /**
   * Drawing uses the same world-to-screen offset (gameState.viewX, viewY) as updateTarget.
   */
  public void render(Graphics g, int anchorX, int anchorY)
  {
    screenX = (posX - gameState.viewX);
    screenY = (posY - gameState.viewY);
    switch (mode)
    {
      case 1:
        parts[0].setMIMPFocus2(colorIndex);
        parts[0].setRefPosition(screenX, screenY);
        parts[0].setTransform2(facing);
        parts[0].paint2(g);
        parts[0].setMIMPFocus2(colorIndex);
        break;
      case 2:
        // In phase 1, parts[1] is painted after parts[3] and parts[0] so it appears on top; in
        // phase 0 it is painted first and ends up underneath.
        if (phase == 1)
        {
          parts[3].setRefPosition(screenX + 12, screenY - 8);
          parts[3].paint2(g);
          parts[0].setRefPosition(screenX - 52, screenY + 8);
          parts[0].paint2(g);
          parts[1].setRefPosition(screenX - 33, screenY - 38);
          parts[1].paint2(g);
          parts[2].setRefPosition(screenX - 20, screenY + 64);
          parts[2].paint2(g);
        }
        else
        {
          parts[1].setRefPosition(screenX - 33, screenY - 38);
          parts[1].paint2(g);
          parts[3].setRefPosition(screenX + 12, screenY - 8);
          parts[3].paint2(g);
          parts[0].setRefPosition(screenX - 52, screenY + 8);
          parts[0].paint2(g);
          parts[2].setRefPosition(screenX - 20, screenY + 64);
          parts[2].paint2(g);
        }
        break;
      case 3:
        // Segments are drawn from the oldest slot round to the newest, with the head painted last
        // so it covers the body.
        drawIndex = tailIndex;
        while (drawIndex != headIndex)
        {
          screenX = (segmentPos[drawIndex][0] >> 16) - gameState.viewX;
          screenY = (segmentPos[drawIndex][1] >> 16) - gameState.viewY;
          parts[1].setRefPosition(screenX, screenY);
          parts[1].paint2(g);
          drawIndex++;
          if (drawIndex > 9)
          {
            drawIndex = 0;
          }
        }
        screenX = (segmentPos[headIndex][0] >> 16) - gameState.viewX;
        screenY = (segmentPos[headIndex][1] >> 16) - gameState.viewY;
        parts[1].setRefPosition(screenX, screenY);
        parts[1].paint2(g);
        break;
      case 4:
        parts[0].setMIMPFocus2(colorIndex);
        parts[0].setRefPosition(screenX, screenY);
        // Mode 4 flips its sprite toward the player instead of using facing.
        if (gameState.player.update() < posX)
        {
          parts[0].setTransform2(0);
        }
        else
        {
          parts[0].setTransform2(1);
        }
        parts[0].paint2(g);
        parts[0].setMIMPFocus2(colorIndex);
        break;
      case 5:
        screenX = (posX - gameState.viewX);
        screenY = (posY - gameState.viewY);
        parts[0].setTransform2(facing);
        parts[0].setRefPosition(screenX, screenY);
        parts[0].paint2(g);
        parts[1].setTransform2(facing);
        // rightPart is 1, so the part placed here is the same parts[1] painted below, 36 pixels
        // ahead of the body on the facing side.
        if (facing == 0)
        {
          parts[rightPart].setRefPosition(screenX + 36, screenY);
        }
        else
        {
          parts[rightPart].setRefPosition(screenX - 36, screenY);
        }
        parts[1].paint2(g);
        break;
    }
  }

  /**
   * Rotates the pair (baseSpeed, radius) by ang using the sine and cosine tables, shifting the
   * products down by 15. With baseSpeed 0 this is simply radius rotated to ang. It also emits the
   * same back-pointing particle as the per-frame trail.
   */
  public void acquireEntityD(int ang)
  {
    // "186413 * ang >> 16" turns degrees into a table index
    orbitOffset[0] = (baseSpeed *
                      Renderer3D.sinTable[ (186413 * ang) >> 16]) -
        radius *
        Renderer3D.cosTable[ (186413 * ang) >> 16] >> 15;
    orbitOffset[1] =
        (baseSpeed * Renderer3D.cosTable[ (186413 * ang) >> 16]) +
        radius *
        Renderer3D.sinTable[ (186413 * ang) >> 16] >> 15;
    gameState.particles.spawnBehavior(4, posX, posY, -(orbitOffset[0] >> 5),
                                      -(orbitOffset[1] >> 5));
  }

  /**
   * Steps targetIndex through 0 to 3 and loads that waypoint into aimX and aimY; slot 4 is never
   * reached.
   */
  void nextAim()
  {
    targetIndex++;
    if (targetIndex > 3)
    {
      targetIndex = 0;
    }
    aimX = targetXs[targetIndex];
    aimY = targetYs[targetIndex];
  }

  /**
   * Revives the boss with 1500 health at the given point and makes it the new start point.
   */
  public void setPosition(int px, int py, int dir)
  {
    posX = px;
    posY = py;
    facing = dir;
    alive = true;
    timer = 1500;
    startX = posX;
    startY = posY;
    mode = px;
    gameIndex = py;
  }

  public boolean isActive()
  {
    return alive;
  }

  /**
   * Only modes 1 and 3 can report contact, by testing the player's sprite against parts[0] or
   * parts[1]; every other mode gets false.
   */
  public boolean checkPlayerHit()
  {
    switch (mode)
    {
      case 1:
        if (parts[0].releaseMIMP2(gameState.player.getSprite()))
        {
          return true;
        }
        return false;
      case 3:
        if (parts[1].releaseMIMP2(gameState.player.getSprite()))
        {
          return true;
        }
        return false;
    }
    return false;
  }

  /**
   * Rotates (vx, vy) by angle with the same tables as acquireEntityD and spawns a type-2 particle
   * with that velocity shifted down by 15. With vy 0, as in mode 5, the velocity is vx times the
   * sine and cosine of the angle.
   */
  public void executeCommandNoTime(int angle, int x, int y, int vx,
                                   int vy)
  {
    shotX = (vx * Renderer3D.sinTable[ (186413 * angle) >> 16]) -
             (vy * Renderer3D.cosTable[ (186413 * angle) >> 16]);
    shotY = (vx * Renderer3D.cosTable[ (186413 * angle) >> 16]) +
             (vy * Renderer3D.sinTable[ (186413 * angle) >> 16]);
    gameState.particles.spawnBehavior(2, x, y, shotX >> 15, shotY >> 15);
  }
}
