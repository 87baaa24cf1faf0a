/*
 * Runs a row of four enemy segments that share one sprite: each frame reset moves every segment
 * left, bobs it along a wave table and nudges it toward the player's height. Hits drain a
 * segment's energy, and once the energy is negative the segment starts falling and spawns effect
 * sprites. Shooting down all four spawns an entity, and once every segment has fallen or left the
 * screen the row respawns 300 pixels to the right of the player and sets a flag. init must run
 * before reset or draw, since it supplies the sprites and the per-segment sprite states that
 * update releases.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class MovingPlatform extends GameEntity {
  int posX = 0;
  int posY = 0;
  final int SEGMENT_COUNT = 4;
  final int MOVE_SPEED = 5;
  final int MAX_DIST = 55;
  /**
   * Parallel per-segment arrays indexed 0 to 3: segHealth is the segment's position in
   * waveOffsetsA, segVelX the transform given to the sprite, segVelY its energy (32 at spawn),
   * segState its fall step and segTimer the countdown to its next falling effect.
   */
  int[] segX = new int[SEGMENT_COUNT];
  int[] segY = new int[SEGMENT_COUNT];
  int[] segVelX = new int[SEGMENT_COUNT];
  int[] segVelY = new int[SEGMENT_COUNT];
  int[] segHealth = new int[SEGMENT_COUNT];
  int[][] moveData;
  int[] segState = new int[SEGMENT_COUNT];
  int[] segTimer = new int[SEGMENT_COUNT];
  /**
   * segActive marks a segment that has started falling, segOnGround one that is finished and is no
   * longer moved or drawn, and segDead one that left the screen rather than being shot.
   */
  boolean[] segActive = new boolean[SEGMENT_COUNT];
  boolean[] segOnGround = new boolean[SEGMENT_COUNT];
  boolean[] segDead = new boolean[SEGMENT_COUNT];
  public static int[][] platformSpawnData = {new int[2]};
  /** number of segments shot down */
  int platformType;
  /** number of segments that started falling */
  int platformDir;
  /** segment loop index */
  int moveStep;
  int tileSize;
  boolean wrapEnabled;
  boolean bounceEnabled;
  boolean reverseEnabled;
  int speedFactor;
  int fireInterval;
  int spawnInterval;
  int[] waveOffsetsA;
  int[] waveOffsetsB;
  int phase;
  int healthThreshold;
  boolean flagB;
  boolean actionActive;
  boolean playerSameLevel;
  boolean flagC;
  boolean playerAbove;
  boolean playerBelow;
  boolean flagD;
  boolean active;
  int counterA;
  int outX;
  int outY;
  int counterB;
  int height;
  int width;
  int screenX;
  int screenY;
  int targetX;
  int targetY;
  boolean isIdle;
  int actionFlag;
  int actionCode;
  boolean actionIdle;
  int weaponA;
  int weaponB;
  int counterC;
  int flagId;
  public AnimatedSprite[] sprites;
  int hitCount;
  int counterD;
  int counterE;

  public MovingPlatform() {
    tileSize = 32;
    wrapEnabled = false;
    bounceEnabled = false;
    reverseEnabled = false;
    speedFactor = 1;
    fireInterval = 1;
    spawnInterval = 1;
    int[] arrayA = new int[24];
    arrayA[1] = 1;
    arrayA[2] = 1;
    arrayA[3] = 1;
    arrayA[4] = 2;
    arrayA[5] = 2;
    arrayA[6] = 3;
    arrayA[7] = 4;
    arrayA[8] = 3;
    arrayA[9] = 2;
    arrayA[10] = 1;
    arrayA[13] = -1;
    arrayA[14] = -2;
    arrayA[15] = -3;
    arrayA[16] = -4;
    arrayA[17] = -3;
    arrayA[18] = -2;
    arrayA[19] = -2;
    arrayA[20] = -1;
    arrayA[21] = -1;
    arrayA[22] = -1;
    // The table sums to zero (+20 over its rising entries, -20 over its falling ones), so over one
    // 24-step cycle the bob returns a segment to its starting height and only the player-tracking
    // steps move it overall.
    waveOffsetsA = arrayA;
    int[] arrayB = new int[24];
    arrayB[4] = 1;
    arrayB[5] = 2;
    arrayB[6] = 3;
    arrayB[7] = 4;
    arrayB[8] = 3;
    arrayB[9] = 2;
    arrayB[10] = 1;
    arrayB[13] = -1;
    arrayB[14] = -2;
    arrayB[15] = -3;
    arrayB[16] = -4;
    arrayB[17] = -3;
    arrayB[18] = -2;
    arrayB[19] = -2;
    arrayB[20] = -1;
    waveOffsetsB = arrayB;
    phase = 0;
    // A quarter of the player's maximum health, found by shifting right by two.
    healthThreshold = GameState.PLAYER_MAX_HEALTH >> 2;
    flagB = false;
    actionActive = false;
    playerSameLevel = false;
    flagC = false;
    playerAbove = false;
    playerBelow = false;
    flagD = false;
    active = true;
    counterA = 0;
    outX = 0;
    outY = 0;
    counterB = 0;
    height = 0;
    width = 0;
    screenX = 0;
    screenY = 0;
    // -1 until moveTo stores a target.
    targetX = -1;
    targetY = -1;
    isIdle = true;
    actionFlag = 0;
    actionCode = 0;
    actionIdle = true;
    weaponA = 0;
    weaponB = 0;
    counterC = 0;
    counterD = 0;
    counterE = 0;
  }

  public void update() {
    for (int idx = 0; idx < sprites.length; idx++) {
      for (int seg = 0; seg < SEGMENT_COUNT; seg++) {
        sprites[idx].releaseState(moveData[idx][seg]);
      }
    }
  }

  /**
   * Only startX and startY are read: the segments are placed on one row at startX, +55, +110 and
   * +165, each at a random index into the wave table so they bob out of step; posX picks the
   * sprite used to draw and posY the movement case in reset.
   */
  public void exitApp(int startX, int startY, int spawnWidth, int spawnHeight, int spawnFlag) {
    posY = GameState.randomInt(5);
    posX = GameState.randomInt(sprites.length);
    platformType = 0;
    platformDir = 0;
    for (moveStep = 0; moveStep < SEGMENT_COUNT; moveStep++) {
      segX[moveStep] = startX + (moveStep * MAX_DIST);
      segY[moveStep] = startY;
      segHealth[moveStep] = GameState.randomInt(waveOffsetsA.length);
      segVelX[moveStep] = height;
      segVelY[moveStep] = 32;
      segState[moveStep] = 0;
      segTimer[moveStep] = 0;
      segActive[moveStep] = false;
      segOnGround[moveStep] = false;
      segDead[moveStep] = false;
    }
  }

  /**
   * sprites is assigned before exitApp because exitApp reads sprites.length; moveData is filled
   * afterwards, with one acquired state per sprite per segment, and update releases these states.
   */
  public void init(AnimatedSprite[] sensorSprites, int startX, int startY, int spawnParam, int spawnWidth,
                   int spawnHeight, int spawnFlag) {
    sprites = sensorSprites;
    width = spawnWidth;
    flagId = spawnFlag;
    height = spawnHeight;
    exitApp(startX, startY, width, height, flagId);
    moveData = new int[sprites.length][SEGMENT_COUNT];
    for (int i = 0; i < sprites.length; i++) {
      for (moveStep = 0; moveStep < SEGMENT_COUNT; moveStep++) {
        moveData[i][moveStep] = sprites[i].acquireState();
      }
    }
  }

  public void updateSegment(int segmentIndex) {
    screenX = segX[segmentIndex] - GameState.cameraX;
    screenY = segY[segmentIndex] - GameState.cameraY;
    // One sprite object serves every segment, so the segment's moveData handle goes to
    // saveAndRestoreState before its transform and position are set.
    sprites[posX].saveAndRestoreState(moveData[posX][segmentIndex]);
    sprites[posX].setTransform(segVelX[segmentIndex]);
    sprites[posX].setPosition(screenX, screenY);
    // Each hit costs 32 energy (hitCount shifted left by 5): starting from 32, one hit leaves 0,
    // which does not yet count as destroyed, and a second hit brings it to -32 and starts the
    // fall.
    hitCount = GameState.spritePool.damageAt(sprites[posX], GameState.cameraX, GameState.cameraY, 2);
    // every hit drains the segment's energy
    segVelY[segmentIndex] -= (hitCount << 5);
  }

  public void reset() {
    for (moveStep = 0; moveStep < SEGMENT_COUNT; moveStep++) {
      // scrolled off the left edge of the screen?
      if (segX[moveStep] + 64 < GameState.cameraX) {
        // A segment past the left edge gets negative energy and is marked dead and finished at
        // once, so the block below counts it in platformDir but not in platformType and skips its
        // movement.
        segVelY[moveStep] = -1;
        segDead[moveStep] = true;
        segOnGround[moveStep] = true;
      }
      updateSegment(moveStep);
      if (collidesWithPlayer(moveStep)) {
        segVelY[moveStep] += GameState.player.getParam(1);
      }
      if (segVelY[moveStep] < 0) {
        if (!segActive[moveStep]) {
          platformDir++;
          if (!segDead[moveStep]) {
            platformType++;
          }
          segActive[moveStep] = true;
          // every segment was shot down
          if (platformType >= SEGMENT_COUNT) {
            GameState.entityManager.updateEntity(12, segX[moveStep], segY[moveStep], 677173, 1, 0);
          }
        }
        if (segOnGround[moveStep]) {
          // The respawn check runs only while a finished segment is handled; exitApp zeroes both
          // counters, so the remaining iterations of this loop already work on the new row.
          if (platformDir >= SEGMENT_COUNT) {
            // respawn in new position
            exitApp(GameState.player.getX() + 300, GameState.player.getY(), width, height, flagId);
            GameState.setFlag((byte) flagId);
          }
          continue;
        }
      }
      playerSameLevel = false;
      flagC = false;
      playerAbove = false;
      playerBelow = false;
      flagD = false;
      // Cases 0 to 4 behave alike: the segment steps one pixel left each frame and, until it
      // falls, moves one pixel toward the player's y, adds the current wave offset and wraps the
      // index back to 0 after 24.
      switch (posY) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          if (GameState.player.getY() > segY[moveStep]) {
            playerBelow = true;
          } else if (GameState.player.getY() < segY[moveStep]) {
            playerAbove = true;
          }
          segVelX[moveStep] = 1;
          segX[moveStep]--;
          if (!segActive[moveStep]) {
            if (playerAbove) {
              segY[moveStep]--;
            } else if (playerBelow) {
              segY[moveStep]++;
            }
            segY[moveStep] += waveOffsetsA[segHealth[moveStep]];
            if (++segHealth[moveStep] == waveOffsetsA.length) {
              segHealth[moveStep] = 0;
            }
          }
          break;
      }
      if (segActive[moveStep]) {
        // The fall step is added before it is incremented, so a segment drops 0, 1, ... 6 pixels
        // on successive frames, then the clamp keeps it at 6 per frame.
        segY[moveStep] += segState[moveStep]++;
        if (segState[moveStep] > 6) {
          segState[moveStep] = 6;
        }
        // With fireInterval 1 the timer alternates between 0 and 1, so a falling segment spawns an
        // effect sprite every second frame.
        if (segTimer[moveStep]-- <= 0) {
          segTimer[moveStep] = fireInterval;
          // spawn an effect sprite at the falling segment
          GameState.spritePool.setupSpriteEntry(0x0020, segX[moveStep], segY[moveStep], 2, 2);
        }
        // Once past the bottom of the 176-pixel view, the segment counts as finished.
        if (segY[moveStep] > (GameState.cameraY + 176)) {
          segOnGround[moveStep] = true;
        }
      }
    }
  }

  public void draw(Graphics g, int x, int y) {
    for (moveStep = 0; moveStep < SEGMENT_COUNT; moveStep++) {
      // Finished segments are skipped; the others switch the shared sprite to their own state the
      // same way updateSegment does.
      if (segOnGround[moveStep]) {
        continue;
      }
      screenX = segX[moveStep] - GameState.cameraX;
      screenY = segY[moveStep] - GameState.cameraY;
      sprites[posX].saveAndRestoreState(moveData[posX][moveStep]);
      sprites[posX].setTransform(segVelX[moveStep]);
      sprites[posX].setPosition(screenX, screenY);
      sprites[posX].drawSprite(g);
    }
  }

  public boolean isActive() {
    return active;
  }

  public int getX() {
    return outX;
  }

  public int getY() {
    return outY;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void startAction() {
    actionActive = true;
  }

  public void stopAction() {
    actionActive = false;
  }

  public boolean moveTo(int x, int y) {
    targetX = x;
    targetY = y;
    isIdle = false;
    return true;
  }

  public boolean doAction(int action) {
    actionIdle = false;
    // Actions 0 and 1 are stored in actionFlag and any other value in actionCode; the call always
    // returns true.
    if (action == 0 | action == 1) {
      actionFlag = action;
    } else {
      actionCode = action;
    }
    return true;
  }

  public boolean setWeapon(int weaponValueA, int weaponValueB) {
    weaponA = weaponValueA;
    weaponB = weaponValueB;
    return true;
  }

  public void onHit(int hitX, int hitY, int hitType) {
  }

  public boolean collidesWithPlayer(int segmentIndex) {
    // The shared sprite is switched to this segment's state first, so the collision result is for
    // this segment only.
    sprites[posX].saveAndRestoreState(moveData[posX][segmentIndex]);
    return sprites[posX].collidesWithSprite(GameState.player.getSprite());
  }
}
