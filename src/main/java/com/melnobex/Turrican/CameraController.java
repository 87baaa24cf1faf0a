/*
 * Positions the view held in GameState.cameraX and cameraY once per frame through updateCamera, in
 * a mode picked by active and panActive. With active false the camera follows GameState.player
 * inside the box stored by setPanTarget, and eases a horizontal look-ahead in GameState.cameraOffX
 * from the player's getType value, read as an angle in degrees. checkTriggers sets both flags so
 * the camera steps toward a target at a fixed speed, focusOn sets active alone so the camera holds
 * still, and focusOnEntity clears active to resume following. A shake from startShake is added on
 * top after whichever mode ran.
 */
package com.melnobex.Turrican;

/**
 * Camera/viewport controller. Manages the following camera, panning, and shake effects.
 */
public class CameraController {

    // Camera state
    boolean active = false;
    boolean panning = false;
    boolean panActive = false;
    int smoothStep = 0;

    // Camera scroll
    int scrollX = 0;
    int scrollY = 0;
    int maxScrollX = 0;

    // Pan target
    int targetX = 0;
    int targetY = 0;

    // Pan speed
    int panDX = 0;
    int panDY = 0;

    // Shake params
    int shakeX = 0;
    int shakeY = 0;
    int shakeDuration = 0;
    boolean shakeActive = false;

    // Easing steps for the horizontal look-ahead offset
    int[] easeTable = {16, 12, 10, 8, 7, 6, 5, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    // Look-ahead smoothing state
    int panStep = 0;
    /**
     * Index into easeTable for leftward easing, while panStep indexes rightward easing; each is
     * capped at 40 and reset to 0 when the offset moves the other way, so a turn restarts from the
     * largest step, 16.
     */
    int panX = 0;
    int focusEntityId = -1;
    /**
     * Look-ahead limit for the current angle, from 0 to 45.
     */
    int panY = 0;

    /**
     * Sets the bounds the following camera is clamped to.
     */
    public void setPanTarget(int minX, int minY, int maxX, int maxY) {
        panning = true;
        // panTargetX and panTargetY are the lower bounds, and panSpeedX and panSpeedY the upper
        // bounds, that follow mode clamps cameraX and cameraY to.
        GameState.panTargetX = minX;
        GameState.panTargetY = minY;
        GameState.panSpeedX = maxX;
        GameState.panSpeedY = maxY;
    }

    /**
     * Sets camera panning target coordinates and movement delta
     */
    public void checkTriggers(int x, int y, int dx, int dy) {
        // Uses the same 66 and 88 offsets as focusOn and follow mode, so the pan ends where
        // focusOn(x, y) would place the camera.
        targetX = x - 66;
        targetY = y - 88;
        panDX = dx;
        panDY = dy;
        panActive = true;
        // Setting active suspends following until focusOnEntity clears it; once the target is
        // reached panActive drops and the camera stays put.
        active = true;
    }

    /**
     * Sets camera position to target coordinates (centered on screen)
     */
    public void focusOn(int x, int y) {
        GameState.cameraX = x - 66;
        GameState.cameraY = y - 88;
        // Only active is set, so a pan still running keeps panActive true and goes on toward its
        // old target.
        active = true;
    }

    /**
     * Initializes camera shake effect with X and Y amplitudes
     */
    public void startShake(int strengthX, int strengthY) {
        shakeX = Math.abs(strengthX);
        shakeY = Math.abs(strengthY);
        // The duration only serves as a parity counter that flips the shake direction each frame;
        // the shake ends when both amplitudes decay to zero.
        shakeDuration = 10000;
        shakeActive = true;
        GameScreen.vibrate(1500);
    }

    /**
     * Makes the camera follow the entity with the given ID
     */
    public void focusOnEntity(int id) {
        // Clearing active returns updateCamera to follow mode, now tracking the entity that became
        // GameState.player.
        GameState.player = GameState.entityManager.getEntityById(id);
        active = false;
    }

    /**
     * Main camera update - called each frame
     */
    public void updateCamera() {
        if (!active) {
            // Normal follow mode
            if (!GameState.leftHeld) {
                // Skipped while leftHeld, which leaves cameraX at last frame's value, including
                // any shake added then, before the clamp below.
                GameState.cameraX = GameState.player.getX() + GameState.cameraOffX - 66;
            }

            GameState.cameraY = GameState.player.getY() - 88;

            // Clamp to bounds
            if (GameState.cameraX < GameState.panTargetX) {
                // The clamp runs before the look-ahead update below, so a change to cameraOffX
                // moves the camera on the next frame.
                GameState.cameraX = GameState.panTargetX;
            } else if (GameState.cameraX > GameState.panSpeedX) {
                GameState.cameraX = GameState.panSpeedX;
            }

            if (GameState.cameraY < GameState.panTargetY) {
                GameState.cameraY = GameState.panTargetY;
            } else if (GameState.cameraY > GameState.panSpeedY) {
                GameState.cameraY = GameState.panSpeedY;
            }

            // Direction-based horizontal look-ahead offset
            try {
                // A negative value means no direction; otherwise it is treated as degrees.
                focusEntityId = GameState.player.getType();
                if (focusEntityId < 0) {
                    // No direction - choose side from the player's height
                    if (GameState.player.getHeight() != 0) {
                        // Example from an offset of 0 with panX at 0: steps of 16, 12 and 10 give
                        // -16, -28 and -38, and the next step of 8 is clamped to -40.
                        GameState.cameraOffX -= easeTable[panX];
                        panStep = 0;
                        panX++;
                        if (panX > 40) panX = 40;
                        if (GameState.cameraOffX < -40) {
                            GameState.cameraOffX = -40;
                        }
                    } else {
                        GameState.cameraOffX += easeTable[panStep];
                        panStep++;
                        panX = 0;
                        if (panStep > 40) panStep = 40;
                        if (GameState.cameraOffX > 40) {
                            GameState.cameraOffX = 40;
                        }
                    }
                } else if (focusEntityId < 270 && focusEntityId > 90) {
                    // Direction between 90 and 270 - decrease the offset
                    if (focusEntityId >= 180) {
                        // Angles near 180 allow the widest leftward offset: 180 gives 45 and 268
                        // gives 45 - 44 = 1, while the other branch maps 92 to 1 and 178 to 44.
                        panY = 45 - ((focusEntityId - 180) >> 1);
                    } else {
                        panY = (focusEntityId - 90) >> 1;
                    }
                    GameState.cameraOffX -= easeTable[panX];
                    panStep = 0;
                    panX++;
                    if (panX > 40) panX = 40;
                    // This also pulls an offset that was further left back up when the angle
                    // narrows the limit.
                    if (GameState.cameraOffX < -panY) {
                        GameState.cameraOffX = -panY;
                    }
                } else {
                    // Other directions - increase the offset
                    if (focusEntityId <= 90) {
                        // 0 degrees gives the widest rightward limit of 45; 90 and 270 both give
                        // 0, and 358 gives 44.
                        panY = 45 - (focusEntityId >> 1);
                    } else {
                        panY = (focusEntityId - 270) >> 1;
                    }
                    GameState.cameraOffX += easeTable[panStep];
                    panStep++;
                    panX = 0;
                    if (panStep > 40) panStep = 40;
                    if (GameState.cameraOffX > panY) {
                        GameState.cameraOffX = panY;
                    }
                }
            } catch (Exception e) {
                // An exception from the player calls is printed and the rest of the look-ahead is
                // skipped for this frame.
                e.printStackTrace();
            }
        } else if (panActive) {
            // Panning to target position
            if (targetX < GameState.cameraX) {
                // Example: cameraX 100, targetX 30 and panDX 8 step down to 36 over eight frames,
                // then snap to 30 because the remaining gap of 6 is below 8.
                GameState.cameraX -= panDX;
                if (Math.abs(targetX - GameState.cameraX) < panDX) {
                    GameState.cameraX = targetX;
                }
            } else if (targetX > GameState.cameraX) {
                GameState.cameraX += panDX;
                if (Math.abs(targetX - GameState.cameraX) < panDX) {
                    GameState.cameraX = targetX;
                }
            }

            if (targetY < GameState.cameraY) {
                GameState.cameraY -= panDY;
                if (Math.abs(targetY - GameState.cameraY) < panDY) {
                    GameState.cameraY = targetY;
                }
            } else if (targetY > GameState.cameraY) {
                GameState.cameraY += panDY;
                if (Math.abs(targetY - GameState.cameraY) < panDY) {
                    GameState.cameraY = targetY;
                }
            }

            // The pan finishes only when both axes match exactly; active stays true, so the camera
            // then holds still.
            if (targetX == GameState.cameraX && targetY == GameState.cameraY) {
                panActive = false;
            }
        }

        // Camera shake
        if (shakeActive) {
            // shakeDuration starts even, so the first frame adds +shakeX and -shakeY and the next
            // frame reverses them, cancelling the pair.
            if ((shakeDuration & 1) == 0) {
                GameState.cameraX += shakeX;
                GameState.cameraY += -shakeY;
            } else {
                GameState.cameraX += -shakeX;
                GameState.cameraY += shakeY;
                // Decay
                if (shakeX > 0) shakeX--;
                if (shakeY > 0) shakeY--;
            }
            shakeDuration--;
            // Zero strengths passed to startShake still run one frame with zero offset before the
            // flag clears.
            if (shakeX == 0 && shakeY == 0) {
                shakeActive = false;
            }
        }
    }

}
