/*
 * Runs a small handheld game on a 132x176 screen: it paces frames, dispatches each frame to a
 * loading timeline, the menu, gameplay update and draw, or a scripted cutscene, and turns key
 * events into shared flags. Nearly all state is static and shared with GameState and GameManager.
 * Key callbacks arrive on the event thread and only set flags and bits in GameState. The run()
 * thread reads those flags on its next frame, and the menu clears them after every menu frame. The
 * only order the code needs is that run() loads saved progress and splits the first text before
 * the loop starts; after that, drawFrame is called once per frame and flushGraphics follows it.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runnable canvas holding a static game state machine (0 loading, 1 menu, 2 gameplay, 4 back to
 * menu, 5 cutscene), drawn on a 132x176 screen; run() drives one drawFrame per frame into the
 * off-screen buffer, and GameCanvas.paint shows that buffer when flushGraphics asks for it.
 */
public class GameScreen extends GameCanvas implements Runnable {

    /**
     * These defaults match setFpsLimit(17): 1000 / 17 truncates to 58 ms per frame.
     */
    public static int FPS_LIMIT = 17;
    private static long FRAME_TIME_MS = 58;
    private static long lastFrameTime = 0;
    private static long frameStartTime = 0;
    /**
     * Computed afresh each frame in run(); it goes negative when a frame overruns its budget.
     */
    private static long frameSleepTime = 0;
    public static Object lightController;

    /**
     * Clamps the rate to 1..30 before dividing, so zero or a negative rate cannot divide by zero.
     * For example, 30 gives a 33 ms budget, 1 gives 1000 ms, and 0 is treated as 1.
     */
    public static void setFpsLimit(int fps) {
        if (fps < 1) fps = 1;
        if (fps > 30) fps = 30;
        FPS_LIMIT = fps;
        FRAME_TIME_MS = 1000L / fps;
    }

    boolean initialized = false;
    public boolean running = true;
    public static LevelData levelData = new LevelData();
    /**
     * The manager is built with the same 132x176 size that every fill and clip in this class uses.
     */
    public static GameManager gameManager = new GameManager(132, 176);

    // Game state machine
    public static byte gameState = 0;

    /**
     * Gates the one-time record update in cutscene state 5; true means the next cutscene frame
     * will push results and save.
     */
    public static boolean screenDirty = true;
    boolean gameOver = false;
    /**
     * Reentry guard for drawFrame, distinct from the pause menu and from TurricanMidlet.isPaused.
     */
    boolean paused;
    /**
     * Reentry guard for focusOnEntity; it is reset after the try block so an update exception
     * cannot leave it set.
     */
    boolean transitioning = false;
    /**
     * Blocks menu and pause input after an action until a key is released. handleKeyUp,
     * keyReleased and clearKeys all reset it, and clearKeys runs after every menu frame, so a
     * value set during gameplay blocks only the first menu frame.
     */
    public static boolean fadingIn = false;

    private boolean loadComplete;
    /**
     * Loading timeline in ms since GameState.gameTime: bar image before 4000, icon image
     * 4000-8000, first text 8000-13000, second text 13000-18000, then the loading background with
     * a progress bar. Elapsed values exactly equal to a boundary match no branch and draw nothing
     * that frame.
     */
    private int barStartMs = 4000;
    private int iconStartMs = 8000;
    private int textStartMs = 13000;
    private int loadEndMs = 18000;
    private int unusedTimeMs = 19000;
    boolean unusedFlagA = false;
    boolean textPhaseDone = true;
    /**
     * One-shot flag: the first frame of the 13-18 s phase clears it and swaps in the second text.
     */
    boolean textShownOnce = true;
    boolean unusedFlagB = true;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
     */
    Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Split into HudDisplay.bossLines by run() before the first frame; the 8-13 s loading phase
     * draws those lines.
     */
    String copyrightText = "\u00a9 2004 Acme Games Inc.*Developed by Example Studio Ltd.*Acme Games, Acme Games Mobile, Pocketplay and their respective logos are trademarks and/or registered trademarks of Acme Games Inc.";
    String rightsText = " * *All rights reserved.* *All other trademarks, logos and copyrights are property of their respective owners.";
    /**
     * Starts at 0, so the first gameplay frame already counts as a one-second tick.
     */
    long lastSecondTime;
    boolean hudBusy;
    /**
     * True only on a frame that drew the level-complete banner; drawGameplay then hides the weapon
     * digit for that frame.
     */
    public static boolean levelLoaded;
    /**
     * Scratch values for drawNumber, kept as fields instead of locals.
     */
    int digitPlace;
    int digitValue;
    int remainingValue;
    public static int lastKeyCode;
    private static int unusedStaticCounter;
    /**
     * Number of key presses to swallow after a press that ends TurricanMidlet.isPaused; keyPressed
     * sets it to 3.
     */
    int keyRepeatDelay = 0;
    int unusedCounterA = 0;

    // --- Cutscene state ---
    int sceneStep = 0;
    /**
     * Angle of the spinning logo; drawLogoParticles adds 2 per frame and wraps it at 1024.
     */
    int logoAngle = 0;
    int rotX = 0, rotY = 0, rotZ = 0;
    /**
     * Passed to the particle system as dustLifetime. It also serves as the cutscene timer: step 10
     * ends above 4000 and step 14 ends below 30.
     */
    int dustLife = 30;
    /**
     * Particle origin in 16.16 fixed point, turned into pixels with >> 16 in drawMainParticles.
     * For example, 264 << 14 equals 66 << 16, which is 66 px.
     */
    int originX = 0, originY = 0;
    int targetOriginX = 0, targetOriginY = 0;
    /**
     * Pixel offsets that move the stars and the logo, and shift cameraY during cutscene step 2.
     */
    int scrollX = 0, scrollY = 0;
    int effectX = 0, effectY = 0;
    /**
     * 32 stars as screen pixel positions, each with a 0xRRGGBB colour, filled by initStars in
     * cutscene step 0.
     */
    int[][] starPos = new int[32][2];
    int[] starColors = new int[32];
    int targetRotX = 0, targetRotY = 0, targetRotZ = 0;
    /**
     * Step 13 shows sprite groups 0..4 in turn while sceneX sweeps across the screen. The first
     * sweep starts at -64; each later sweep restarts at -96.
     */
    int sceneStage = 0;
    int sceneX = -64;

    // --- Star rendering temp vars ---
    int starIndex, starSize, starDrawX, starDrawY;

    /**
     * Vibrates the phone for duration milliseconds (camera shake, hits).
     */
    public static void vibrate(int duration) {
        TurricanMidlet.display.vibrate(duration);
    }

    /**
     * Clears every key flag and the bitmask when the canvas is shown again, so keys held while
     * hidden do not stay pressed. It also clears isPaused, so run() draws again.
     */
    public void showNotify() {
        GameState.keySelect = false;
        GameState.keyStart = false;
        GameState.keyLeft = false;
        GameState.keyRight = false;
        GameState.keyUp = false;
        GameState.keyDown = false;
        GameState.keyFire = false;
        GameState.keyJump = false;
        GameState.keyWeapon = false;
        GameState.keyPause = false;
        GameState.keySoftLeft = false;
        GameState.keySoftRight = false;
        // GameState.score holds the bitmask of pressed keys that handleKeyDown builds; 0 means no
        // key is down.
        GameState.score = 0;
        fadingIn = false;
        TurricanMidlet.isPaused = false;
        TurricanMidlet.isResumed = true;
    }

    /**
     * When hidden during gameplay, drops to the menu state with menuState set to 16, the same
     * value the start key sets in focusOnEntity, and holds fadingIn so input is ignored until a
     * key is released.
     */
    public void hideNotify() {
        TurricanMidlet.isResumed = true;
        // While isPaused is set, run() keeps looping but neither draws nor sleeps, until
        // showNotify or a key press clears the flag.
        TurricanMidlet.isPaused = true;
        if (gameState == 2) {
            gameState = 1;
            gameManager.lastInputTime = System.currentTimeMillis();
            gameManager.menuState = 16;
            gameManager.needsRepaint = true;
            fadingIn = true;
        }
    }

    public GameScreen() {
        // false means key events are not suppressed, so keyPressed and keyReleased are still
        // called.
        super(false);
    }

    public void initGame() {
        running = true;
    }

    public void run() {
        gameState = 0;
        gameManager.loadProgress();
        if (GameState.cheatsUnlocked) {
            gameManager.setAllLevelsComplete(true);
        }
        HudDisplay.splitBossText(copyrightText);
        gameOver = false;

        while (running) {
            frameStartTime = System.currentTimeMillis();
            // This block runs only while unpaused. gameOver is true only while a frame is drawn,
            // and run() returns if it finds gameOver set at the top of a frame.
            if (!TurricanMidlet.isPaused) {
                if (gameOver) {
                    return;
                }
                gameOver = true;
                drawFrame(this.getGraphics());
                this.flushGraphics();
                // Sleeps only for what is left of the budget. If a frame took 20 ms of 58, it
                // sleeps 38 ms; if it took 56 ms, the 2 ms left does not pass the > 2 test and no
                // sleep happens; an overrun gives a negative value and no sleep.
                frameSleepTime = FRAME_TIME_MS - (System.currentTimeMillis() - frameStartTime);
                if (frameSleepTime > 2) {
                    try {
                        Thread.sleep(frameSleepTime);
                    } catch (InterruptedException e) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                gameOver = false;
            }
        }
    }

    /**
     * The paused flag stops drawFrame from reentering itself; every return path below must reach
     * the final reset or no frame is drawn again.
     */
    public void drawFrame(Graphics g) {
        if (TurricanMidlet.isPaused || paused) {
            return;
        }
        paused = true;

        // When soundEnabled is set, forces the menu with menuState set to 26 and clears the flag
        // so this happens only once; 26 is one of the values treated as an exit request in
        // handleMenuKeys.
        if (GameState.soundEnabled) {
            gameState = 1;
            gameManager.loadLevelPrefixText();
            gameManager.menuState = 26;
            GameState.soundEnabled = false;
        }

        switch (gameState) {
            case 0:  // Loading screen
                levelData.startShake();
                // Loading ends only when the 18 s timeline has finished (loadComplete, set in
                // drawLoading) and levelData reports loadingDone. The switching frame still draws
                // the loading screen.
                if (loadComplete && levelData.loadingDone) {
                    gameState = 1;
                    // Each entry to the menu state stamps lastInputTime for GameManager.
                    gameManager.lastInputTime = System.currentTimeMillis();
                }
                drawLoading(g, levelData.progress);
                break;

            case 1:  // Menu / title screens
                // Handling keys first and clearing them before rendering means each press acts in
                // at most one menu frame.
                handleMenuKeys();
                clearKeys();
                gameManager.render(g);
                break;

            case 2:  // Gameplay
                // Update comes before drawing, so drawGameplay shows this frame's results,
                // including the timer and the levelComplete flag.
                focusOnEntity();
                drawGameplay(g);
                break;

            case 4:  // Back to menu
                // State 4 lasts a single frame and draws nothing, so the previous buffer stays on
                // screen.
                gameState = 1;
                break;

            case 5:  // Cutscene
                // The three manager calls receive the world index, total score and lives once per
                // cutscene, and the records are saved as after every result; screenDirty is set
                // again when the cutscene ends in drawScene or is skipped below, where the next run
                // is also sent back to its start.
                if (screenDirty) {
                    gameManager.updateWorldIndex(GameState.worldIndex, gameManager.currentWorld, gameManager.currentLevelNum);
                    gameManager.isActive((short) GameState.totalScore, gameManager.currentWorld, gameManager.currentLevelNum);
                    gameManager.updateLives((short) GameState.lives, gameManager.currentWorld, gameManager.currentLevelNum);
                    gameManager.saveProgress();
                    screenDirty = false;
                }
                drawScene(g);
                if (GameState.keyStart && !fadingIn) {
                    gameState = 1;
                    gameManager.lastInputTime = System.currentTimeMillis();
                    gameManager.loadBonusText();
                    // This is the same menu setup as the end of step 14 in drawScene, so skipping
                    // the cutscene and watching it to the end lead to the same screen.
                    gameManager.menuState = 21;
                    gameManager.menuSelection = 1;
                    gameManager.needsRepaint = true;
                    fadingIn = true;
                    sceneStep = 0;
                    sceneStage = 0;
                    scrollX = 0;
                    rotZ = 0;
                    screenDirty = true;
                }
                break;
        }

        paused = false;
    }

    /**
     * Advances one gameplay tick: the cutscene script runs while it is not complete, then
     * entities, sprites and triggers update. After that come the time limit, death, level-end,
     * select and start checks. Several checks can fire in one frame, and the last one to set
     * menuState wins. For example, a death (menuState 101) plus start pressed the same frame ends
     * on menuState 16.
     */
    private void focusOnEntity() {
        if (TurricanMidlet.isPaused || transitioning) {
            return;
        }

        transitioning = true;
        try {
            if (!GameState.cutScene.complete) {
                GameState.cutScene.updateCutScene();
            }

            GameState.entityManager.updateAll();
            GameState.spritePool.updateAll();
            GameState.triggerRegistry.checkTriggers();

            // Time limit reached
            if (300 - GameState.totalScore < 0) {
                // When the time runs out: in a mode 1 multiplayer game the level is ended, otherwise the
                // player is destroyed, the timer restarts, and 300 is added to gemCount.
                if (gameManager.levelType == gameManager.LEVEL_TYPE_MULTI && gameManager.challengeMode == 1) {
                    // Any currentLevel above -1 sets off the transition check below, so the menu
                    // opens this same frame.
                    GameState.currentLevel = 1;
                } else {
                    // totalScore counts elapsed seconds, so the limit fires when it reaches 301.
                    GameState.player.destroy();
                    GameState.totalScore = 0;
                    GameState.gemCount += 300;
                }
            }

            // Check for death
            if (GameState.weaponLevel < 0) {
                // 666 is above -1, so the transition below sends the game to menu 101 in this
                // frame.
                GameState.currentLevel = 666;
            }

            // Check level/zone transitions
            if (GameState.currentLevel > -1) {
                // gameState is 2 on entry, so this branch runs only if the updates above changed
                // it to 4. It then enters the menu at gameManager.inputMode and blocks input until
                // release, instead of going to 101.
                if (gameState == 4) {
                    gameManager.lastInputTime = System.currentTimeMillis();
                    gameState = 1;
                    gameManager.menuState = gameManager.inputMode;
                    gameManager.needsRepaint = true;
                    fadingIn = true;
                } else {
                    gameState = 1;
                    gameManager.lastInputTime = System.currentTimeMillis();
                    gameManager.menuState = 101;
                    gameManager.needsRepaint = true;
                }
            }

            // Check for select key
            if (GameState.keySelect && !fadingIn && GameState.levelComplete && gameState != 4) {
                // drawGameplay clears levelComplete after drawing the banner, and this check runs
                // earlier in the same frame, so select is honoured on that frame.
                gameManager.loadLevel("", 60, 160, false);
                gameManager.menuState = 104;
                gameState = 1;
                fadingIn = true;
            }

            // Check for start key (pause)
            if (GameState.keyStart && !fadingIn && gameState != 4) {
                // Start pauses into menu 16, the same state that hideNotify uses.
                gameState = 1;
                gameManager.lastInputTime = System.currentTimeMillis();
                gameManager.menuState = 16;
                gameManager.needsRepaint = true;
                fadingIn = true;
            }

        } catch (Exception e) {
            // Catching here keeps the reset below reachable; an exception that escaped would leave
            // transitioning set and stop all later updates.
            e.printStackTrace();
        }

        transitioning = false;
    }

    public void stopGame() {
        running = false;
    }

    /**
     * handleKeyDown maps directions across the diagonal. So pressing up sets keyLeft and calls
     * moveUp, pressing down calls moveDown, pressing left sets keyUp and calls onLeftPressed, and
     * pressing right calls onRightPressed. Every handled key sets fadingIn, so only one action
     * runs per press.
     */
    public void handleMenuKeys() {
        if (!fadingIn) {
            byte mode = 0;
            if (GameState.keyLeft) {
                fadingIn = true;
                gameManager.moveUp();
            } else if (GameState.keyRight) {
                fadingIn = true;
                gameManager.moveDown();
            } else {
                // In the menu, key -6 sets both keyCancel and keySelect. On menuState 0 it exits
                // the app; on any other menu it falls through to the keySelect branch and calls
                // goBack.
                if (GameState.keyCancel
                        && gameManager.menuState == 0) {
                    stopGame();
                    TurricanMidlet.instance.exitApp();
                } else if (GameState.keyDown) {
                    mode = gameManager.menuState;

                    if (mode == 26 || mode == 13) {
                        stopGame();
                        TurricanMidlet.instance.exitApp();
                    }
                    gameManager.onRightPressed();
                    fadingIn = true;
                } else if (GameState.keyUp) {
                    gameManager.onLeftPressed();
                    fadingIn = true;
                } else if (GameState.keySelect) {
                    gameManager.goBack();
                    fadingIn = true;
                } else if (GameState.keyStart) {
                    mode = gameManager.menuState;

                    if (mode == 26 || mode == 13) {
                        stopGame();
                        TurricanMidlet.instance.exitApp();
                    }
                    gameManager.select();
                    fadingIn = true;
                } else if (GameState.keyFire) {
                    mode = gameManager.menuState;

                    if (mode == 26 || mode == 13) {
                        stopGame();
                        TurricanMidlet.instance.exitApp();
                    }
                    gameManager.select();
                    fadingIn = true;
                }
            }

            // Menu 106 exits on any key, because handleKeyDown sets fireHeld there, or after 20
            // seconds counted from splashStartTime.
            if (gameManager.menuState == 106
                    && (GameState.fireHeld || System.currentTimeMillis() - gameManager.splashStartTime > 20000L)) {
                stopGame();
                TurricanMidlet.instance.exitApp();
            }
        }

        // This check sits outside the fadingIn test, so it applies even on frames where input is
        // blocked.
        if (GameState.fireHeld) {
            stopGame();
            TurricanMidlet.instance.exitApp();
        }
    }

    /**
     * Does what showNotify does, but also clears keyCancel and leaves the pause flags alone.
     */
    public void clearKeys() {
        GameState.keySelect = false;
        GameState.keyStart = false;
        GameState.keyCancel = false;
        GameState.keyLeft = false;
        GameState.keyRight = false;
        GameState.keyUp = false;
        GameState.keyDown = false;
        GameState.keyFire = false;
        GameState.keyJump = false;
        GameState.keyWeapon = false;
        GameState.keyPause = false;
        GameState.keySoftLeft = false;
        GameState.keySoftRight = false;
        GameState.score = 0;
        fadingIn = false;
    }

    public void drawLoading(Graphics g, int progress) {
        try {
            // 0 means the timeline has not started; the first loading frame records its start
            // time.
            if (GameState.gameTime == 0L) {
                GameState.gameTime = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - GameState.gameTime > loadEndMs) {
                loadComplete = true;
                if (GameManager.menuBackground != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                    // Anchor 17 is HCENTER|TOP and 20 is TOP|LEFT, so x 66 centres an image on the
                    // 132 px width.
                    g.drawImage(GameManager.scrollTile, 66, 0, 17);
                    g.drawImage(GameManager.scrollBackground, 66, 0, 17);
                    g.drawImage(GameManager.menuBackground, 0, 57, 20);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                }
                g.setColor(255, 255, 255);
                // The outline is 100 px wide from x 16, so a progress of 100 fills it exactly and
                // larger values overflow it.
                g.fillRoundRect(16, 160, progress, 8, 8, 8);
                g.setColor(75, 75, 175);
                g.drawRoundRect(16, 160, 100, 8, 8, 8);
            } else if (System.currentTimeMillis() - GameState.gameTime > textStartMs
                    && System.currentTimeMillis() - GameState.gameTime < loadEndMs) {
                // Splits the second text only once, on the first frame of this phase, which
                // replaces bossLines.
                if (textShownOnce) {
                    textShownOnce = false;
                    HudDisplay.splitBossText(rightsText);
                }
                g.setFont(smallFont);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 132, 176);
                g.setColor(255, 255, 255);
                for (int i = 0; i < HudDisplay.bossLines.length; i++) {
                    // Lines are centred at x 66 and spaced by HudDisplay.hudFont's height, not
                    // smallFont's. Line i starts at i * height + 2.
                    g.drawString(HudDisplay.bossLines[i], 66, i * HudDisplay.hudFont.getHeight() + 2, 17);
                }
                // The extra 25 ms lengthens these frames, and run() shortens its own sleep to
                // match. The catch below also absorbs the checked InterruptedException.
                Thread.yield();
                Thread.sleep(25);
            } else if (System.currentTimeMillis() - GameState.gameTime > iconStartMs
                    && System.currentTimeMillis() - GameState.gameTime < textStartMs) {
                if (textPhaseDone) {
                    textPhaseDone = false;
                }
                g.setFont(smallFont);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 132, 176);
                g.setColor(255, 255, 255);
                for (int i = 0; i < HudDisplay.bossLines.length; i++) {
                    g.drawString(HudDisplay.bossLines[i], 66, i * HudDisplay.hudFont.getHeight() + 2, 17);
                }
                Thread.yield();
                Thread.sleep(25);
            } else if (System.currentTimeMillis() - GameState.gameTime > barStartMs
                    && System.currentTimeMillis() - GameState.gameTime < iconStartMs) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 132, 176);
                if (GameState.hudIconImage != null) {
                    // 88 minus half the height centres the image vertically; for example, a 40 px
                    // tall image is drawn at y 68.
                    g.drawImage(GameState.hudIconImage, 66, 88 - (GameState.hudIconImage.getHeight() >> 1), 17);
                }
            } else if (System.currentTimeMillis() - GameState.gameTime < barStartMs) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 132, 176);
                if (GameState.hudBarImage != null) {
                    g.drawImage(GameState.hudBarImage, 66, 88 - (GameState.hudBarImage.getHeight() >> 1), 17);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the playfield inside a 132x137 clip: the HUD pass with false, then entities, sprites,
     * and the HUD pass with true. The 39 px panel image fills y 137-175. The panel values are then
     * drawn through drawNumber.
     */
    public void drawGameplay(Graphics g) {
        if (hudBusy) {
            return;
        }
        hudBusy = true;
        try {
            GameState.camera.updateCamera();
            GameState.hud.draw(g, GameState.cameraX, GameState.cameraY, false);
            g.setClip(0, 0, 132, 137);
            GameState.entityManager.drawAll(g, GameState.cameraX, GameState.cameraY);
            g.setClip(0, 0, 132, 137);
            GameState.spritePool.renderAll(g, GameState.cameraX, GameState.cameraY);
            g.setClip(0, 0, 132, 137);
            GameState.hud.draw(g, GameState.cameraX, GameState.cameraY, true);
            g.setClip(0, 137, 132, 39);
            g.drawImage(GameState.spriteSheetImage2, 0, 137, 20);
            // musicEnabled stays true only on frames where the one-second tick below runs. Because
            // initialVelY is set to -6 each frame, the world-index check at the end redraws the
            // number every frame unless worldIndex is -6.
            GameState.musicEnabled = false;
            GameState.initialVelY = -6;

            if (GameState.levelComplete) {
                // Anchor 0 acts as TOP|LEFT, so the banner sits flush with the bottom edge. It
                // shows for one frame, since levelComplete is cleared right after.
                g.drawImage(GameState.bgImage2, 0, 176 - GameState.bgImage2.getHeight(), 0);
                GameState.levelComplete = false;
                levelLoaded = true;
            } else {
                levelLoaded = false;
            }

            // Advance timer once per second
            if (System.currentTimeMillis() - lastSecondTime > 1000L) {
                lastSecondTime = System.currentTimeMillis();
                if (!GameState.bossDefeated) {
                    // The time stops counting once bossDefeated is set; the panel shows 300 minus
                    // this count.
                    GameState.totalScore++;
                }
                GameState.musicEnabled = true;
            }

            // Draw HUD elements (health, shield, weapon, score)
            g.setColor(0);
            // Each bar is a 50 px black track with a red fill over it. Health is halved and shield
            // is quartered, so a value of 100 fills the health track and 200 fills the shield
            // track.
            g.fillRect(32, 140, 50, 3);
            g.fillRect(32, 148, 50, 3);
            g.fillRect(96, 149, 28, 20);
            g.setColor(255, 0, 0);
            g.fillRect(32, 140, GameState.PLAYER_START_HEALTH >> 1, 3);
            g.fillRect(32, 148, GameState.PLAYER_MAX_SHIELD >> 2, 3);

            if (!levelLoaded && GameState.weaponLevel > -1) {
                // Only one digit fits, so any weapon level of 10 or more is shown as 9.
                if (GameState.weaponLevel < 10) {
                    drawNumber(g, GameState.weaponLevel, 1, 5, 144);
                } else {
                    drawNumber(g, 9, 1, 5, 144);
                }
            }

            if (GameState.totalScore >= 0) {
                // For example, totalScore 45 shows 255; a negative count shows 000.
                drawNumber(g, 300 - GameState.totalScore, 3, 101, 154);
            } else {
                drawNumber(g, 0, 3, 101, 154);
            }

            if (GameState.worldIndex != GameState.initialVelY) {
                drawNumber(g, GameState.worldIndex, 7, 35, 154);
                GameState.initialVelY = GameState.worldIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hudBusy = false;
    }

    /**
     * Draws digits most significant first from GameState.worldMapImage. Each digit is a 6x9 clip
     * window, with the image shifted left by 6 px per unit of digit value. For example, 255 with 3
     * digits: place 100 gives 2 and leaves 55, place 10 gives 5 and leaves 5, place 1 gives 5.
     */
    private void drawNumber(Graphics g, int number, int digits, int x, int y) {
        try {
            remainingValue = number;
            switch (digits) {
                case 1: digitPlace = 1; break;
                case 2: digitPlace = 10; break;
                case 3: digitPlace = 100; break;
                case 4: digitPlace = 1000; break;
                case 5: digitPlace = 10000; break;
                case 6: digitPlace = 100000; break;
                case 7: digitPlace = 1000000; break;
                default: digitPlace = 1000000; break;
            }
            for (int i = 0; i < digits; i++) {
                digitValue = remainingValue / digitPlace;
                g.setClip(x, y, 6, 9);
                g.drawImage(GameState.worldMapImage, x - digitValue * 6, y, 20);
                remainingValue -= digitValue * digitPlace;
                digitPlace /= 10;
                x += 6;
            }
            // Restores the full-screen clip so later drawing is not confined to the last digit
            // cell.
            g.setClip(0, 0, 132, 176);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the key flags and the matching bits in GameState.score: 0x1 up, 0x2 down, 0x4 left, 0x8
     * right, 0x10 fire, 0x80 weapon, 0x100 pause, 0x400 select, 0x800 start. Any key pressed while
     * menuState is 106 also sets fireHeld.
     */
    public static void handleKeyDown(int keyCode, int gameAction) {
        if (gameManager.menuState == 106) {
            GameState.fireHeld = true;
        }

        lastKeyCode = keyCode;
        switch (keyCode) {
            // Key -6 always sets keyCancel. It acts as select in the menu and as start everywhere
            // else.
            case -6: // select/start
                GameState.keyCancel = true;
                if (gameState == 1) {
                    GameState.keySelect = true;
                    GameState.score |= 0x400;
                } else {
                    GameState.keyStart = true;
                    GameState.score |= 0x800;
                }
                break;
            case -7: // start
                GameState.keyStart = true;
                GameState.score |= 0x800;
                break;
            case 49: // 1
            case 51: // 3
                // Keys 1 and 3 do nothing in the menu.
                if (gameState != 1) {
                    GameState.keyLeft = true;
                    GameState.score |= 0x4;
                }
                break;
            case 42: // *
            case 48: // 0
            case 35: // #
            case 53: // 5
                // In the menu these keys act as start. In play they fire, unless select or start
                // is already flagged.
                if (gameState == 1) {
                    GameState.keyStart = true;
                    GameState.score |= 0x800;
                } else if (!GameState.keySelect && !GameState.keyStart) {
                    GameState.keyFire = true;
                    GameState.score |= 0x10;
                }
                break;
            case 55: // weapon
                GameState.keyWeapon = true;
                GameState.score |= 0x80;
                break;
            case 57: // pause
                GameState.keyPause = true;
                GameState.score |= 0x100;
                break;
        }

        // Directions are mapped across the diagonal: up/left and down/right swap
        switch (gameAction) {
            case Canvas.UP:
                GameState.keyLeft = true;
                GameState.score |= 0x4;
                break;
            case Canvas.LEFT:
                GameState.keyUp = true;
                GameState.score |= 0x1;
                break;
            case Canvas.RIGHT:
                GameState.keyDown = true;
                GameState.score |= 0x2;
                break;
            case Canvas.DOWN:
                GameState.keyRight = true;
                GameState.score |= 0x8;
                break;
            case Canvas.FIRE:
                // Fire is suppressed while select or start is flagged, just as with the numeric
                // fire keys.
                if (!GameState.keySelect && !GameState.keyStart) {
                    GameState.keyFire = true;
                    GameState.score |= 0x10;
                }
                break;
        }
    }

    public static void handleKeyUp(int keyCode, int gameAction) {
        // Any release re-enables input that fadingIn was blocking.
        fadingIn = false;
        switch (keyCode) {
            case -6: // select/start
                GameState.keySelect = false;
                GameState.keyStart = false;
                GameState.keyCancel = false;
                // 0xC00 clears both the select bit (0x400) and the start bit (0x800).
                GameState.score &= ~0xC00;
                break;
            case -7: // start
                GameState.keyStart = false;
                GameState.score &= ~0x800;
                break;
            case 49: // 1
            case 51: // 3
                // Releasing 1 or 3 clears keyLeft even in the menu, where pressing them never set
                // it.
                GameState.keyLeft = false;
                GameState.score &= ~0x4;
                break;
            case 42: // *
            case 48: // 0
            case 35: // #
            case 53: // 5
                GameState.keyFire = false;
                GameState.keyStart = false;
                // Releasing any key in this group clears start as well as fire, since these keys
                // act as start in the menu; ~0x810 drops both bits.
                GameState.score &= ~0x810;
                break;
            case 55: // weapon
                GameState.keyWeapon = false;
                GameState.score &= ~0x80;
                break;
            case 57: // pause
                GameState.keyPause = false;
                GameState.score &= ~0x100;
                break;
        }

        switch (gameAction) {
            case Canvas.UP:
                GameState.keyLeft = false;
                GameState.score &= ~0x4;
                break;
            case Canvas.LEFT:
                GameState.keyUp = false;
                GameState.score &= ~0x1;
                break;
            case Canvas.RIGHT:
                GameState.keyDown = false;
                GameState.score &= ~0x2;
                break;
            case Canvas.DOWN:
                GameState.keyRight = false;
                GameState.score &= ~0x8;
                break;
            case Canvas.FIRE:
                GameState.keyFire = false;
                GameState.score &= ~0x10;
                break;
        }
    }

    /**
     * A press while paused only ends the pause. The next 3 presses are then swallowed, so the 4th
     * press after resuming is the first one handled.
     */
    protected void keyPressed(int keyCode) {
        if (TurricanMidlet.isPaused) {
            TurricanMidlet.isPaused = false;
            keyRepeatDelay = 3;
        } else if (keyRepeatDelay > 0) {
            keyRepeatDelay--;
        } else {
            handleKeyDown(keyCode, this.getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        // Releases are ignored while paused, so flags set before the pause stay set until
        // showNotify or clearKeys clears them.
        if (!TurricanMidlet.isPaused) {
            fadingIn = false;
            handleKeyUp(keyCode, this.getGameAction(keyCode));
        }
    }

    // ====================================================================
    // Cutscene
    // ====================================================================

    public void drawScene(Graphics g) {
        // Adds 20 each frame before the step runs, so the net change per frame is +20 in most
        // steps, 0 in step 2, -30 in step 3, +40 in step 10 and -45 in step 14.
        dustLife += 20;

        switch (sceneStep) {
            case 0: // Init scene
                GameState.spriteEffect10.screenHeight = 176;
                sceneStep = 1;
                dustLife = 30;
                initStars();
                originX = 0;
                originY = 0;
                // Both targets are the screen centre in 16.16 form: 264 << 14 is 66 px and 352 <<
                // 14 is 88 px.
                targetOriginX = 264 << 14;
                targetOriginY = 352 << 14;
                rotX = 512;
                targetRotX = 256;
                rotY = 512;
                targetRotY = 0;
                targetRotZ = 256;
                // Angles seem to use 1024 units per turn, given the wrap in drawLogoParticles.
                GameState.camera.checkTriggers(GameState.player.getX(), GameState.player.getY(), 1, 1);
                break;

            case 1: // Move model into place
                GameState.camera.updateCamera();
                GameState.hud.draw(g, GameState.cameraX, GameState.cameraY, false);
                g.setClip(0, 0, 132, 137);
                GameState.entityManager.drawAll(g, GameState.cameraX, GameState.cameraY);
                g.setClip(0, 0, 132, 176);
                drawMainParticles(g);
                // Moves 16384, which is 0.25 px per frame, so x takes 264 frames to go from 0 to
                // 66 px. The step ends on x alone, and by then y has reached only 66 px.
                if (originX < targetOriginX) originX += 16384;
                if (originY < targetOriginY) originY += 16384;
                if (originX > targetOriginX) originX -= 16384;
                if (originY > targetOriginY) originY -= 16384;
                // 2 units per frame: rotX goes from 512 to 256 in 128 frames.
                if (rotX < targetRotX) rotX += 2;
                if (rotY < targetRotY) rotY += 2;
                if (rotZ < targetRotZ) rotZ += 2;
                if (rotX > targetRotX) rotX -= 2;
                if (rotY > targetRotY) rotY -= 2;
                if (rotZ > targetRotZ) rotZ -= 2;
                if (originX >= targetOriginX) {
                    sceneStep = 2;
                    targetRotX = 300;
                    targetRotY = 32;
                    targetRotZ = 300;
                    targetOriginX = 132 << 16;
                    targetOriginY = -20 << 16;
                    scrollY = 0;
                }
                break;

            case 2: // Scroll the world view
                dustLife -= 20;
                GameState.camera.updateCamera();
                GameState.hud.draw(g, GameState.cameraX, GameState.cameraY, false);
                g.setClip(0, 0, 132, 137);
                // Shifts the camera only for the entity draw and undoes it right after, so the
                // camera state does not carry the scroll.
                GameState.cameraY += scrollY;
                GameState.entityManager.drawAll(g, GameState.cameraX, GameState.cameraY);
                GameState.cameraY -= scrollY;
                drawMainParticles(g);
                scrollY++;
                // scrollY counts 0..35, so this step lasts 36 frames.
                if (scrollY > 35) {
                    scrollY = 0;
                    sceneStep = 3;
                }
                break;

            case 3: // Move model off the top
                dustLife -= 50;
                GameState.camera.updateCamera();
                GameState.hud.draw(g, GameState.cameraX, GameState.cameraY, false);
                g.setClip(0, 0, 132, 137);
                drawMainParticles(g);
                // 32768 is 0.5 px per frame toward the target 132, -20; the step ends once y
                // passes above 0.
                if (originX < targetOriginX) originX += 32768;
                if (originY < targetOriginY) originY += 32768;
                if (originX > targetOriginX) originX -= 32768;
                if (originY > targetOriginY) originY -= 32768;
                if (rotX < targetRotX) rotX++;
                if (rotY < targetRotY) rotY++;
                if (rotZ < targetRotZ) rotZ++;
                if (rotX > targetRotX) rotX--;
                if (rotY > targetRotY) rotY--;
                if (rotZ > targetRotZ) rotZ--;
                if (originY < 0) {
                    sceneStep = 10;
                    rotX = 768;
                    rotY = 0;
                    rotZ = 0;
                    targetRotX = 768;
                    targetRotY = 8;
                    targetRotZ = 1023;
                    originX = 20 << 16;
                    originY = 88 << 16;
                    targetOriginX = 132 << 16;
                    targetOriginY = 176 << 16;
                    dustLife = 30;
                }
                break;

            case 10: // Star field + orbiting logo
                dustLife += 20;
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawLogoParticles(g);
                drawMainParticles(g);
                // 8192 is 0.125 px per frame, a slow drift toward the lower-right corner.
                if (originX < targetOriginX) originX += 8192;
                if (originY < targetOriginY) originY += 8192;
                if (originX > targetOriginX) originX -= 8192;
                if (originY > targetOriginY) originY -= 8192;
                if (rotX < targetRotX) rotX++;
                if (rotY < targetRotY) rotY++;
                if (rotZ < targetRotZ) rotZ++;
                if (rotX > targetRotX) rotX--;
                if (rotY > targetRotY) rotY--;
                if (rotZ > targetRotZ) rotZ--;
                // Flipping the target each time it is reached makes rotY rock between -8 and 8,
                // taking 16 frames per swing.
                if (targetRotY == rotY) targetRotY = -targetRotY;
                // dustLife starts at 30 and gains a net 40 per frame here, so it passes 4000 on
                // the 100th frame (4030).
                if (dustLife > 4000) {
                    targetOriginX = 132 << 16;
                    targetOriginY = -60 << 16;
                    targetRotY = 48;
                    targetRotZ = 256;
                    sceneStep = 11;
                }
                break;

            case 11: // Move model off the top
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawLogoParticles(g);
                drawMainParticles(g);
                if (originX < targetOriginX) originX += 32768;
                // y moves 1 px per frame and x 0.5 px; the step ends once y is above -45 px,
                // before the -60 target.
                if (originY < targetOriginY) originY += 65536;
                if (originX > targetOriginX) originX -= 32768;
                if (originY > targetOriginY) originY -= 65536;
                if (rotX < targetRotX) rotX++;
                if (rotY < targetRotY) rotY++;
                if (rotZ < targetRotZ) rotZ++;
                if (rotX > targetRotX) rotX--;
                if (rotY > targetRotY) rotY--;
                if (rotZ > targetRotZ) rotZ--;
                if (originY >> 16 < -45) {
                    sceneStep = 12;
                }
                break;

            case 12: // Scroll stars
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawLogoParticles(g);
                scrollX--;
                scrollY++;
                // scrollX starts at 0 and drops 1 per frame, so this step lasts 129 frames. The
                // logo's origin follows scrollX, so it slides off to the left.
                if (scrollX < -128) {
                    sceneStep = 13;
                }
                break;

            case 13: // Sprite reveal sequence
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.setClip(0, 0, 132, 176);
                drawStars(g);
                sceneX++;
                // The first sweep runs from -64 to 229 and each later one from -96 to 229. After
                // the fifth group, the logo is set to rise from y 206 toward the centre and step
                // 14 begins.
                if (sceneX > 228) {
                    sceneStage++;
                    sceneX = -96;
                    if (sceneStage > 4) {
                        rotX = 256;
                        rotY = 0;
                        rotZ = 256;
                        targetRotX = 256;
                        targetRotY = 0;
                        targetRotZ = 256;
                        originX = 66 << 16;
                        originY = 206 << 16;
                        targetOriginX = 66 << 16;
                        targetOriginY = 88 << 16;
                        dustLife = 6000;
                        sceneStep = 14;
                    }
                }
                switch (sceneStage) {
                    case 0:
                        GameState.spriteEffect7.setTransform(0);
                        GameState.spriteEffect7.setPosition(sceneX, 100);
                        GameState.spriteEffect7.drawSprite(g);
                        break;
                    case 1:
                        effectX = sceneX;
                        effectY = 80;
                        GameState.spriteMisc1.setPosition(effectX + 12, effectY - 8);
                        GameState.spriteMisc1.setTransform(0);
                        GameState.spriteMisc1.drawSprite(g);
                        GameState.spriteEffect8.setPosition(effectX - 52, effectY + 8);
                        GameState.spriteEffect8.setTransform(0);
                        GameState.spriteEffect8.drawSprite(g);
                        GameState.spriteEffect9.setPosition(effectX - 33, effectY - 38);
                        GameState.spriteEffect9.setTransform(0);
                        GameState.spriteEffect9.drawSprite(g);
                        GameState.spriteEffect10.setPosition(effectX - 20, effectY + 64);
                        GameState.spriteEffect10.setTransform(0);
                        GameState.spriteEffect10.drawSprite(g);
                        break;
                    case 2:
                        GameState.spriteMisc2.setTransform(1);
                        GameState.spriteMisc2.setPosition(sceneX - 30, 100);
                        GameState.spriteMisc2.drawSprite(g);
                        GameState.spriteMisc3.setTransform(1);
                        GameState.spriteMisc3.setPosition(sceneX - 66, 100);
                        GameState.spriteMisc3.drawSprite(g);
                        GameState.spriteMisc2.setTransform(0);
                        GameState.spriteMisc2.setPosition(sceneX + 30, 100);
                        GameState.spriteMisc2.drawSprite(g);
                        GameState.spriteMisc3.setTransform(0);
                        GameState.spriteMisc3.setPosition(sceneX + 66, 100);
                        GameState.spriteMisc3.drawSprite(g);
                        break;
                    case 3:
                        GameState.spriteEffect4.setPosition(sceneX - 40, 50);
                        GameState.spriteEffect4.drawSprite(g);
                        GameState.spriteEffect4.setPosition(sceneX - 30, 60);
                        GameState.spriteEffect4.drawSprite(g);
                        GameState.spriteEffect4.setPosition(sceneX - 20, 70);
                        GameState.spriteEffect4.drawSprite(g);
                        GameState.spriteEffect4.setPosition(sceneX - 10, 80);
                        GameState.spriteEffect4.drawSprite(g);
                        GameState.spriteEffect4.setPosition(sceneX, 90);
                        GameState.spriteEffect4.drawSprite(g);
                        GameState.spriteEffect4.setPosition(sceneX + 10, 100);
                        GameState.spriteEffect4.drawSprite(g);
                        GameState.spriteEffect4.setPosition(sceneX + 20, 110);
                        GameState.spriteEffect4.drawSprite(g);
                        GameState.spriteEffect4.setPosition(sceneX + 30, 120);
                        GameState.spriteEffect4.drawSprite(g);
                        break;
                    case 4:
                        GameState.spriteMisc4.setTransform(0);
                        GameState.spriteMisc4.setPosition(sceneX, 100);
                        GameState.spriteMisc4.drawSprite(g);
                        break;
                }
                break;

            case 14: // Return to menu
                dustLife -= 65;
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawLogoParticles(g);
                drawMainParticles(g);
                if (originX < targetOriginX) originX += 32768;
                if (originY < targetOriginY) originY += 32768;
                if (originX > targetOriginX) originX -= 32768;
                if (originY > targetOriginY) originY -= 32768;
                // Starting at 6000 with a net -45 per frame, dustLife drops below 30 after 133
                // frames.
                if (dustLife < 30) {
                    // Resets the cutscene so the next entry restarts at step 0, and opens the same
                    // menu as the skip path in drawFrame.
                    sceneStep = 0;
                    sceneStage = 0;
                    scrollX = 0;
                    scrollY = 0;
                    dustLife = 30;
                    rotX = 0;
                    rotY = 0;
                    rotZ = 0;
                    gameManager.lastInputTime = System.currentTimeMillis();
                    gameState = 1;
                    gameManager.menuState = 21;
                    gameManager.loadBonusText();
                    gameManager.menuSelection = 1;
                    gameManager.needsRepaint = true;
                    fadingIn = true;
                    screenDirty = true;
                }
                break;
        }
    }

    public void initStars() {
        for (starIndex = 0; starIndex < 32; starIndex++) {
            starPos[starIndex][0] = GameState.randomInt(132);
            starPos[starIndex][1] = GameState.randomInt(176);
            // Red (bits 16-23) and blue (bits 0-7) each get 191 plus randomInt(64), and green
            // stays 0.
            starColors[starIndex] = (GameState.randomInt(64) + 191) + ((GameState.randomInt(64) + 191) << 16);
        }
    }

    public void drawStars(Graphics g) {
        starSize = 1;
        for (starIndex = 0; starIndex < 32; starIndex++) {
            g.setColor(starColors[starIndex]);
            starDrawX = starPos[starIndex][0] + scrollX;
            starDrawY = starPos[starIndex][1] + scrollY;
            // Wraps by one screen size. This is enough because scrollX only goes down to -129 and
            // scrollY only goes up to 35 in step 2.
            if (starDrawX > 132) starDrawX -= 132;
            if (starDrawX < 0) starDrawX += 132;
            if (starDrawY > 176) starDrawY -= 176;
            if (starDrawY < 0) starDrawY += 176;
            // Only indices with bits 0, 1 and 3 all clear (0, 4, 16 and 20) get the larger 2 px
            // cross; the other 28 stars get 1 px arms.
            if ((starIndex & 0xB) != 0) {
                g.drawLine(starDrawX - starSize, starDrawY, starDrawX + starSize, starDrawY);
                g.drawLine(starDrawX, starDrawY - starSize, starDrawX, starDrawY + starSize);
            } else {
                g.drawLine(starDrawX - 2, starDrawY, starDrawX + 2, starDrawY);
                g.drawLine(starDrawX, starDrawY - 2, starDrawX, starDrawY + 2);
            }
        }
    }

    /**
     * Converts the 16.16 origin to pixels and applies the X, Y, Z rotations in that order before
     * building the matrix. The short cast keeps dustLife values such as 6000 intact.
     */
    public void drawMainParticles(Graphics g) {
        GameState.particles.originX = originX >> 16;
        GameState.particles.originY = originY >> 16;
        GameState.particles.dustLifetime = (short) dustLife;
        ParticleSystem.logoActive = true;
        GameState.particles.resetMatrix();
        GameState.particles.turnX((short) rotX);
        GameState.particles.turnY((short) rotY);
        GameState.particles.turnZ((short) rotZ);
        GameState.particles.buildRotation();
        GameState.particles.shift = 16;
        GameState.particles.drawMeshWithShading(GameState.vertices3D, GameState.faces3D, GameState.colors3D, g);
    }

    public void drawLogoParticles(Graphics g) {
        // The origin here is already in pixels, not 16.16, and moves with the star scroll.
        GameState.particles.originX = 33 + scrollX;
        GameState.particles.originY = 132 + scrollY;
        GameState.particles.dustLifetime = 3000;
        ParticleSystem.logoActive = true;
        GameState.particles.resetMatrix();
        GameState.particles.turnX((short) logoAngle);
        GameState.particles.turnZ((short) 128);
        // Advancing 2 units per frame and wrapping at 1024 gives a full turn every 512 frames.
        logoAngle += 2;
        if (logoAngle > 1023) logoAngle -= 1024;
        GameState.particles.translate(0, 0, -500);
        GameState.particles.buildRotation();
        GameState.particles.shift = 11;
        GameState.particles.drawMeshWithShading(GameState.verticesLogo, GameState.facesLogo, GameState.colorsLogo, g);
    }
}
