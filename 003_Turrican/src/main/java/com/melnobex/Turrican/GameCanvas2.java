/*
 * Runs the game's screens from one thread: run() sets up the shared game world, then draws a frame
 * to the off-screen buffer and flushes it on each loop pass while the midlet is not paused.
 * paint() picks the screen from the static screenState: a timed splash and loading sequence, menus
 * drawn by gameWorld, gameplay with its HUD, or a scripted 3D sequence after saving records. Key
 * callbacks turn raw key codes and MIDP game actions into GameState flags and the keyStates
 * bitmask, which the screens read and then clear. Most state is static and shared with GameState,
 * GameWorld and the midlet, so a screen change sets screenState together with gameWorld.state,
 * stateTime and stateChanged.
 */
package com.melnobex.Turrican;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implements Runnable so a separate thread can own the frame loop in run() while the platform
 * delivers key and visibility events.
 */
public class GameCanvas2 extends GameCanvas implements Runnable {
    public static Light light;
    boolean frozen;
    public boolean running;
    public static TitleScreen titleScreen = new TitleScreen();
    public static GameWorld gameWorld = new GameWorld(132, 176);
    /**
     * Screen selector read by paint(): 0 is splash and loading, 1 is the gameWorld menus, 2 is
     * gameplay, 4 falls straight back to 1, 5 saves records and plays the scripted sequence; 3 and
     * any other value draw nothing.
     */
    public static byte screenState = 0;
    /**
     * True until case 5 of paint() has saved score, time and bonus records; it is set again when
     * the scripted sequence ends, so the records are written once per pass through that screen.
     */
    public static boolean needsInit = true;
    /**
     * Guards run() against starting a frame while one is still marked in progress.
     */
    boolean frameBusy;
    boolean inPaint;
    boolean updating;
    /**
     * Debounce flag: set when a key has produced a menu or screen action, and further actions are
     * refused until a key release or resetInputFlags() clears it.
     */
    public static boolean actionPending = false;
    private boolean loadDone;
    private int logoMillis;
    private int introMillis;
    private int creditsMillis;
    private int loadingMillis;
    private int timeoutMillis;
    boolean paintDone;
    boolean creditsShown;
    boolean firstCreditsPass;
    boolean ready;
    Font font;
    String copyrightText;
    String rightsText;
    /**
     * Time of the last one-second gameplay tick, compared against the clock each gameplay frame.
     */
    long lastSecondTick;
    boolean hudBusy;
    /**
     * True on a frame where the overlay image covered the HUD, which suppresses the lives digit
     * for that frame.
     */
    public static boolean hudHidden;
    /**
     * Scratch values for drawNumber(), kept as fields rather than locals.
     */
    int digitDivisor;
    int digitQuotient;
    int displayValue;
    public static int lastKeyCode;
    /**
     * Copy of GameState.keyStates taken at the start of each key press or release.
     */
    private static int savedFlags;
    /**
     * Number of key presses still to swallow after a press that only ended the pause.
     */
    int keyCooldown;
    int auxCounter;
    /**
     * Current step of runIntroAnimation(); steps used are 0–3 and 10–14.
     */
    int animStep;
    /**
     * Spin angle of the backdrop model, advanced by 2 per frame and wrapped into 0..1023.
     */
    int starOffset;
    /**
     * Ship rotation angles about Z, Y and X for drawScene(), eased toward targetA, targetB and
     * targetC by one or two units per frame.
     */
    int scrollA;
    int scrollB;
    int scrollC;
    /**
     * Serves as the ship's model distance in drawScene() as well as the step timer;
     * runIntroAnimation() adds 20 each frame before each step adds or subtracts its own amount.
     */
    int stageTimer;
    // camera positions are 16.16 fixed point
    int cameraX;
    int cameraY;
    /**
     * Same 16.16 format as the camera; for example 4325376 is 66 << 16 and 5767168 is 88 << 16,
     * the centre of the 132 by 176 screen.
     */
    int targetCameraX;
    int targetCameraY;
    /**
     * Offsets added to every star and to the backdrop position; step 2 of the sequence also uses
     * starfieldY as a vertical nudge for the enemy layer.
     */
    int starfieldX;
    int starfieldY;
    /**
     * Anchor point from which the four boss parts are placed during the parade.
     */
    int spriteX;
    int spriteY;
    /**
     * Which sprite group crosses the screen in step 13, from 0 to 4; passing 4 ends the parade.
     */
    int creditIndex;
    int targetA;
    int targetB;
    int targetC;
    /**
     * Thirty-two stars, each an {x, y} pair inside the 132 by 176 screen, filled by initStars().
     */
    int[][] starPositions;
    /**
     * Packed RGB colour for each star, indexed like starPositions.
     */
    int[] starColors;
    int starSize;
    int starScreenX;
    int starScreenY;
    /**
     * Horizontal position of the parading sprites; it starts at -64 and, after passing 228,
     * restarts at -96 for the next group.
     */
    int sceneX;
    int starIndex;

    public static void noOp(int value) {
    }

    @Override
    public void showNotify() {
        // Clears every input flag and the bitmask on becoming visible, so a key held while the
        // canvas was hidden cannot trigger an action on return.
        GameState.leftSoftPressed = false;
        GameState.rightSoftPressed = false;
        GameState.upPressed = false;
        GameState.downPressed = false;
        GameState.leftPressed = false;
        GameState.rightPressed = false;
        GameState.firePressed = false;
        GameState.key0Pressed = false;
        GameState.extraKeyPressed = false;
        GameState.auxKeyPressed = false;
        GameState.key7Pressed = false;
        GameState.key9Pressed = false;
        GameState.keyStates = 0;
        actionPending = false;
        TurricanMidlet.paused = false;
        // Both show and hide set resumeRequested, which the midlet reads; only the pause flag
        // differs between them.
        TurricanMidlet.resumeRequested = true;
    }

    @Override
    public void hideNotify() {
        // Pauses the loop; when gameplay was on screen it also switches to menu state 16, the same
        // state the right soft key opens, so the game returns on that menu rather than mid-play.
        TurricanMidlet.resumeRequested = true;
        TurricanMidlet.paused = true;
        if (screenState == 2) {
            screenState = 1;
            gameWorld.stateTime = System.currentTimeMillis();
            gameWorld.state = 16;
            gameWorld.stateChanged = true;
            actionPending = true;
        }
    }

    public GameCanvas2() {
        // Passing false to GameCanvas keeps normal keyPressed/keyReleased delivery for the game
        // keys.
        super(false);
        frozen = false;
        running = true;
        frameBusy = false;
        updating = false;
        logoMillis = 4000;
        introMillis = 8000;
        creditsMillis = 13000;
        loadingMillis = 18000;
        timeoutMillis = 19000;
        paintDone = false;
        creditsShown = true;
        firstCreditsPass = true;
        ready = true;
        // Face SYSTEM, style PLAIN, size SMALL in MIDP constants; used for the splash text lines.
        font = Font.getFont(0, 0, 8);
        copyrightText = "\u00a9 2004 Example Games Corp.*Developed by Sample Studio Co. UK.*Example Games, Sample Mobile, Demo Label and their respective logos are trademarks and/or registered trademarks of Example Games Corp.";
        rightsText = " * *All rights reserved.* *All other trademarks, logos and copyrights are property of their respective owners.";
        keyCooldown = 0;
        auxCounter = 0;
        animStep = 0;
        starOffset = 0;
        scrollA = 0;
        scrollB = 0;
        scrollC = 0;
        // Starts the sequence timer at 30, the value step 14 resets it to when the sequence ends.
        stageTimer = 30;
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        starfieldX = 0;
        starfieldY = 0;
        spriteX = 0;
        spriteY = 0;
        creditIndex = 0;
        targetA = 0;
        targetB = 0;
        targetC = 0;
        starPositions = new int[32][2];
        starColors = new int[32];
        sceneX = -64;
    }

    public void resume() {
        running = true;
    }

    @Override
    public void run() {
        screenState = 0;
        gameWorld.init();
        if (GameState.optionFlag) {
            gameWorld.setOption(true);
        }
        GameState.level.wrapMessage(copyrightText);
        frameBusy = false;
        // The loop ends only when pause() clears running; while the midlet is paused it keeps
        // looping without drawing.
        while (running) {
            if (!TurricanMidlet.paused) {
                // Exits the thread rather than draw a second frame over one still marked busy.
                if (frameBusy) {
                    return;
                }
                frameBusy = true;
                // getGraphics() gives the GameCanvas off-screen buffer, and flushGraphics() copies
                // it to the display once the whole frame is drawn.
                paint(getGraphics());
                flushGraphics();
                frameBusy = false;
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        // paint() may also be entered by the platform outside run(), so inPaint drops any call
        // that overlaps a frame already being drawn.
        if (TurricanMidlet.paused) {
            return;
        }
        if (inPaint) {
            return;
        }
        inPaint = true;
        // A menu request from elsewhere takes priority over the current screen and opens menu
        // state 26.
        if (GameState.menuRequested) {
            screenState = 1;
            gameWorld.openMenu();
            gameWorld.state = 26;
            GameState.menuRequested = false;
        }
        switch (screenState) {
            case 0:
                titleScreen.update();
                // The title screen is left only when both the 18-second splash time has passed
                // (loadDone) and titleScreen reports finished.
                if (loadDone && titleScreen.finished) {
                    screenState = 1;
                    gameWorld.stateTime = System.currentTimeMillis();
                }
                // The progress value is used as the bar's fill width inside a 100-pixel outline,
                // so a progress of 50 fills half of it.
                drawLoadingScreen(g, titleScreen.progress);
                break;
            case 1:
                // Transitions are read first and the flags cleared after, so each press acts on
                // the menu once; gameWorld.draw then shows the state just chosen.
                checkTransitions();
                resetInputFlags();
                gameWorld.draw(g);
                break;
            case 2:
                updateGame();
                drawGameplay(g);
                break;
            case 3:
            default:
                break;
            case 4:
                screenState = 1;
                break;
            case 5:
                // Saves score, time and bonus count once on entering this screen, casting time and
                // bonus to short for the record tables.
                if (needsInit) {
                    gameWorld.saveScore(GameState.score, gameWorld.recordValues, gameWorld.recordNames);
                    gameWorld.saveTime((short) GameState.elapsedSeconds, gameWorld.recordValues, gameWorld.recordNames);
                    gameWorld.saveStat((short) GameState.bonusCount, gameWorld.recordValues, gameWorld.recordNames);
                    needsInit = false;
                }
                runIntroAnimation(g);
                // The right soft key skips the rest of the sequence and opens menu state 21 with
                // the cursor on its second entry, the same place the sequence's own end leads.
                if (GameState.rightSoftPressed && !actionPending) {
                    screenState = 1;
                    gameWorld.stateTime = System.currentTimeMillis();
                    gameWorld.resetMenu();
                    gameWorld.state = 21;
                    gameWorld.cursor = 1;
                    gameWorld.stateChanged = true;
                    actionPending = true;
                    break;
                }
                break;
        }
        inPaint = false;
    }

    /**
     * Runs once per gameplay frame before drawing; updating stops an overlapping call while one is
     * still running.
     */
    private void updateGame() {
        if (TurricanMidlet.paused) {
            return;
        }
        if (updating) {
            return;
        }
        updating = true;
        try {
            // Loading continues step by step during play until the loader reports done.
            if (!GameState.loader.done) {
                GameState.loader.advance();
            }
            GameState.enemyManager.update();
            GameState.bulletManager.advance();
            GameState.effectManager.update();
            // The level time limit is 300 seconds; at elapsedSeconds 301, 300 - 301 is -1, so
            // outside mode 1 the player takes a time-out and the clock restarts with 300 added to
            // totalTime, while mode 1 ends the game with endState 1.
            if (300 - GameState.elapsedSeconds < 0 && gameWorld.gameMode != 1) {
                GameState.player.timeOut();
                GameState.elapsedSeconds = 0;
                GameState.totalTime += 300;
            } else if (300 - GameState.elapsedSeconds < 0 && gameWorld.gameMode == 1) {
                GameState.endState = 1;
            }
            // Negative lives end the game with endState 666; any endState of 0 or more leaves
            // gameplay below.
            if (GameState.lives < 0) {
                GameState.endState = 666;
            }
            // From state 4 the menu resumes gameWorld.resumeState; otherwise the ending goes
            // through menu state 101.
            if (GameState.endState > -1) {
                if (screenState == 4) {
                    gameWorld.stateTime = System.currentTimeMillis();
                    screenState = 1;
                    gameWorld.state = gameWorld.resumeState;
                    gameWorld.stateChanged = true;
                    actionPending = true;
                } else {
                    screenState = 1;
                    gameWorld.stateTime = System.currentTimeMillis();
                    gameWorld.state = 101;
                    gameWorld.stateChanged = true;
                }
            }
            // With the overlay shown, the left soft key opens state 104 with an empty message;
            // screen 4 is excluded from this and from the right soft key check.
            if (GameState.leftSoftPressed && !actionPending && GameState.overlayVisible && screenState != 4) {
                gameWorld.showMessage("", 60, 160, false);
                gameWorld.state = 104;
                screenState = 1;
                actionPending = true;
            }
            // The right soft key in play opens menu state 16.
            if (GameState.rightSoftPressed && !actionPending && screenState != 4) {
                screenState = 1;
                gameWorld.stateTime = System.currentTimeMillis();
                gameWorld.state = 16;
                gameWorld.stateChanged = true;
                actionPending = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        updating = false;
    }

    public void pause() {
        running = false;
    }

    /**
     * Acts on at most one key per call, checked in the order up, down, end, right, left, left
     * soft, right soft, fire, and marks actionPending so the same press cannot act twice.
     */
    public void checkTransitions() {
        if (!actionPending) {
            if (GameState.upPressed) {
                actionPending = true;
                gameWorld.menuUp();
            } else if (GameState.downPressed) {
                actionPending = true;
                gameWorld.menuDown();
            } else {
                // The end key quits only from menu state 0; in states 26 and 13, right, right soft
                // and fire quit the application.
                if (GameState.endPressed && gameWorld.state == 0) {
                    pause();
                    TurricanMidlet.instance.quit();
                } else if (GameState.rightPressed) {
                    if (gameWorld.state == 26) {
                        pause();
                        TurricanMidlet.instance.quit();
                    } else if (gameWorld.state == 13) {
                        pause();
                        TurricanMidlet.instance.quit();
                    }
                    gameWorld.menuRight();
                    actionPending = true;
                } else if (GameState.leftPressed) {
                    gameWorld.menuLeft();
                    actionPending = true;
                } else if (GameState.leftSoftPressed) {
                    gameWorld.menuSoftLeft();
                    actionPending = true;
                } else if (GameState.rightSoftPressed) {
                    if (gameWorld.state == 26) {
                        pause();
                        TurricanMidlet.instance.quit();
                    } else if (gameWorld.state == 13) {
                        pause();
                        TurricanMidlet.instance.quit();
                    }
                    gameWorld.menuSelect();
                    actionPending = true;
                } else if (GameState.firePressed) {
                    if (gameWorld.state == 26) {
                        pause();
                        TurricanMidlet.instance.quit();
                    } else if (gameWorld.state == 13) {
                        pause();
                        TurricanMidlet.instance.quit();
                    }
                    gameWorld.menuSelect();
                    actionPending = true;
                }
            }
            // In state 106 any key press (setKeyFlags sets quitRequested there) or 20 seconds
            // after gameWorld.timeoutStart quits.
            if (gameWorld.state == 106 && (GameState.quitRequested || System.currentTimeMillis() - gameWorld.timeoutStart > 20000L)) {
                pause();
                TurricanMidlet.instance.quit();
            }
        }
        // A quit request is honoured even while an action is pending.
        if (GameState.quitRequested) {
            pause();
            TurricanMidlet.instance.quit();
        }
    }

    /**
     * Clears every key flag, including the end key, and the keyStates bitmask; called after each
     * menu frame so held keys do not repeat.
     */
    public void resetInputFlags() {
        GameState.leftSoftPressed = false;
        GameState.rightSoftPressed = false;
        GameState.endPressed = false;
        GameState.upPressed = false;
        GameState.downPressed = false;
        GameState.leftPressed = false;
        GameState.rightPressed = false;
        GameState.firePressed = false;
        GameState.key0Pressed = false;
        GameState.extraKeyPressed = false;
        GameState.auxKeyPressed = false;
        GameState.key7Pressed = false;
        GameState.key9Pressed = false;
        GameState.keyStates = 0;
        actionPending = false;
    }

    public void drawLoadingScreen(Graphics g, int width) {
        try {
            // A splashStart of 0 means the splash has not begun; the first call stamps the start
            // time.
            if (GameState.splashStart == 0L) {
                GameState.splashStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - GameState.splashStart > loadingMillis) {
                loadDone = true;
                // Without the art image only a black screen is drawn under the bar.
                if (GameWorld.artImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                    // Anchor 17 is HCENTER | TOP, so x 66 centres the image on the 132-pixel
                    // width; anchor 20 is TOP | LEFT.
                    g.drawImage(GameWorld.backgroundImage, 66, 0, 17);
                    g.drawImage(GameWorld.titleImage, 66, 0, 17);
                    g.drawImage(GameWorld.artImage, 0, 57, 20);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                }
                g.setColor(255, 255, 255);
                g.fillRoundRect(16, 160, width, 8, 8, 8);
                g.setColor(75, 75, 175);
                g.drawRoundRect(16, 160, 100, 8, 8, 8);
            } else {
                if (System.currentTimeMillis() - GameState.splashStart > creditsMillis && System.currentTimeMillis() - GameState.splashStart < loadingMillis) {
                    if (firstCreditsPass) {
                        firstCreditsPass = false;
                        GameState.level.wrapMessage(rightsText);
                    }
                    g.setFont(font);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 132, 176);
                    g.setColor(255, 255, 255);
                    // Each wrapped line is centred at x 66, one font height below the previous,
                    // starting 2 pixels from the top.
                    for (int i = 0; i < GameState.level.messageLines.length; ++i) {
                        g.drawString(GameState.level.messageLines[i], 66, i * GameState.level.font.getHeight() + 2, 17);
                    }
                    // The text phases pause briefly after each frame; an interrupted sleep lands
                    // in the catch below and is ignored.
                    Thread.yield();
                    Thread.sleep(25L);
                    return;
                }
                if (System.currentTimeMillis() - GameState.splashStart > introMillis && System.currentTimeMillis() - GameState.splashStart < creditsMillis) {
                    if (creditsShown) {
                        creditsShown = false;
                    }
                    g.setFont(font);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 132, 176);
                    g.setColor(255, 255, 255);
                    for (int i = 0; i < GameState.level.messageLines.length; ++i) {
                        g.drawString(GameState.level.messageLines[i], 66, i * GameState.level.font.getHeight() + 2, 17);
                    }
                    Thread.yield();
                    Thread.sleep(25L);
                    return;
                }
                if (System.currentTimeMillis() - GameState.splashStart > logoMillis && System.currentTimeMillis() - GameState.splashStart < introMillis) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 132, 176);
                    if (GameState.splashImage != null) {
                        // Centres the image vertically around y 88; an image 40 pixels high is
                        // drawn from y 68.
                        g.drawImage(GameState.splashImage, 66, 88 - (GameState.splashImage.getHeight() >> 1), 17);
                    }
                } else if (System.currentTimeMillis() - GameState.splashStart < logoMillis) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 132, 176);
                    if (GameState.logoImage != null) {
                        g.drawImage(GameState.logoImage, 66, 88 - (GameState.logoImage.getHeight() >> 1), 17);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public void drawGameplay(Graphics graphics) {
        // hudBusy drops an overlapping call while a frame is still being drawn.
        if (hudBusy) {
            return;
        }
        hudBusy = true;
        try {
            // Layers are drawn back to front: level background, enemies, bullets, level
            // foreground, then the HUD strip at the bottom. The clip is set again before each pass
            // to keep the play layers above the HUD, which is GameState.hudHeight pixels tall.
            GameState.camera.update();
            GameState.level.render(graphics, GameState.cameraX, GameState.cameraY, false);
            graphics.setClip(0, 0, 132, 176 - GameState.hudHeight);
            GameState.enemyManager.draw(graphics, GameState.cameraX, GameState.cameraY);
            graphics.setClip(0, 0, 132, 176 - GameState.hudHeight);
            GameState.bulletManager.draw(graphics, GameState.cameraX, GameState.cameraY);
            graphics.setClip(0, 0, 132, 176 - GameState.hudHeight);
            GameState.level.render(graphics, GameState.cameraX, GameState.cameraY, true);
            graphics.setClip(0, 176 - GameState.hudHeight, 132, GameState.hudHeight);
            graphics.drawImage(GameState.hudImage, 0, 176 - GameState.hudHeight, 20);
            // Setting shownScore to -6 makes the later comparison redraw the score on every frame,
            // since the HUD image has just been drawn over it, unless the score itself is -6.
            GameState.secondTick = false;
            GameState.shownScore = -6;
            // The overlay is shown for a single frame, then cleared; hudHidden hides the lives
            // digit on that frame.
            if (GameState.overlayVisible) {
                graphics.drawImage(GameState.overlayImage, 0, 176 - GameState.overlayImage.getHeight(), 0);
                GameState.overlayVisible = false;
                hudHidden = true;
            } else {
                hudHidden = false;
            }
            // Game time only advances while gameplay frames are drawn; secondTick is true on the
            // one frame per second that counted.
            if (System.currentTimeMillis() - lastSecondTick > 1000L) {
                lastSecondTick = System.currentTimeMillis();
                if (!GameState.timerPaused) {
                    ++GameState.elapsedSeconds;
                }
                GameState.secondTick = true;
            }
            graphics.setColor(0);
            // Black backgrounds are drawn first, then red fills: a health of 100 gives a 50-pixel
            // bar and a weapon power of 200 gives 50 pixels.
            graphics.fillRect(32, 140, 50, 3);
            graphics.fillRect(32, 148, 50, 3);
            graphics.fillRect(96, 149, 28, 20);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(32, 140, GameState.health >> 1, 3);
            graphics.fillRect(32, 148, GameState.weaponPower >> 2, 3);
            if (!hudHidden && GameState.lives > -1) {
                // Lives fit one digit, so 10 or more show as 9.
                if (GameState.lives < 10) {
                    drawNumber(graphics, GameState.lives, 1, 5, 144);
                } else {
                    drawNumber(graphics, 9, 1, 5, 144);
                }
            }
            if (GameState.elapsedSeconds >= 0) {
                // Shows time left: with 45 seconds elapsed it draws 255.
                drawNumber(graphics, 300 - GameState.elapsedSeconds, 3, 101, 154);
            } else {
                drawNumber(graphics, 0, 3, 101, 154);
            }
            if (GameState.score != GameState.shownScore) {
                // The score uses seven digits at x 35 on the HUD row.
                drawNumber(graphics, GameState.score, 7, 35, 154);
                GameState.shownScore = GameState.score;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hudBusy = false;
    }

    // Draws a number digit by digit from a 6x9 digit strip
    private void drawNumber(Graphics g, int value, int digits, int x, int y) {
        // Works from the highest place down: the divisor starts at 10 to the power digits - 1
        // (1000000 for 7 or more), and each quotient picks a 6-pixel cell of the digit strip. For
        // 255 in 3 digits: 255/100 = 2, remainder 55; 55/10 = 5, remainder 5; 5/1 = 5. Leading
        // zeros are drawn, so 42 shows as 042.
        try {
            displayValue = value;
            switch (digits) {
                case 1: {
                    digitDivisor = 1;
                    break;
                }
                case 2: {
                    digitDivisor = 10;
                    break;
                }
                case 3: {
                    digitDivisor = 100;
                    break;
                }
                case 4: {
                    digitDivisor = 1000;
                    break;
                }
                case 5: {
                    digitDivisor = 10000;
                    break;
                }
                case 6: {
                    digitDivisor = 100000;
                    break;
                }
                case 7: {
                    digitDivisor = 1000000;
                    break;
                }
                default: {
                    digitDivisor = 1000000;
                    break;
                }
            }
            for (int i = 0; i < digits; ++i) {
                digitQuotient = displayValue / digitDivisor;
                g.setClip(x, y, 6, 9);
                // The clip limits drawing to one 6 by 9 cell, and shifting the strip left by
                // quotient × 6 brings that digit's glyph into it.
                g.drawImage(GameState.digitsImage, x - digitQuotient * 6, y, 20);
                displayValue -= digitQuotient * digitDivisor;
                digitDivisor /= 10;
                x += 6;
            }
            // Restores the full-screen clip for later drawing.
            g.setClip(0, 0, 132, 176);
        } catch (Exception ex) {
        }
    }

    public static void clearKeyFlags(final int keyCode, final int n) {
        // Handles a key release: the first switch clears by raw key code, the second by game
        // action, so a key that sets both a code flag and an action flag has both cleared.
        actionPending = false;
        savedFlags = GameState.keyStates;
        switch (keyCode) {
            case -1: {
                GameState.leftSoftPressed = false;
                // Each release clears the bit its press sets.
                GameState.keyStates &= ~0x400;
                break;
            }
            case -4: {
                GameState.rightSoftPressed = false;
                GameState.keyStates &= ~0x800;
                break;
            }
            case -12: {
                // This code's press sets one soft flag depending on the screen, so its release
                // clears both.
                GameState.endPressed = false;
                GameState.leftSoftPressed = false;
                GameState.keyStates &= ~0x400;
                GameState.rightSoftPressed = false;
                GameState.keyStates &= ~0x800;
                break;
            }
            case 48: {
                GameState.key0Pressed = false;
                GameState.keyStates &= ~0x200;
                break;
            }
            // Codes 48–57 and 42, 35 are the MIDP key codes for the digit keys and star and hash;
            // 1 and 3 share up, star and hash share fire.
            case 49:
            case 51: {
                GameState.upPressed = false;
                GameState.keyStates &= ~0x4;
                break;
            }
            case 42:
            case 35: {
                GameState.firePressed = false;
                GameState.keyStates &= ~0x10;
                break;
            }
            case 55: {
                GameState.key7Pressed = false;
                GameState.keyStates &= ~0x80;
                break;
            }
            case 57: {
                GameState.key9Pressed = false;
                GameState.keyStates &= ~0x100;
                break;
            }
            default: {
                break;
            }
        }
        // Game action values are the MIDP Canvas constants: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        switch (n) {
            case 1: {
                GameState.upPressed = false;
                GameState.keyStates &= ~0x4;
                break;
            }
            case 2: {
                GameState.leftPressed = false;
                GameState.keyStates &= ~0x1;
                break;
            }
            case 5: {
                GameState.rightPressed = false;
                GameState.keyStates &= ~0x2;
                break;
            }
            case 6: {
                GameState.downPressed = false;
                GameState.keyStates &= ~0x8;
                break;
            }
            case 8: {
                GameState.firePressed = false;
                GameState.keyStates &= ~0x10;
                break;
            }
            default: {
                break;
            }
        }
    }

    // Sets the input flags for a pressed key code and its game action
    public static void setKeyFlags(final int keyCode, final int n) {
        // In state 106 any key press requests quitting, which checkTransitions() then carries out.
        if (gameWorld.state == 106) {
            GameState.quitRequested = true;
        }
        lastKeyCode = keyCode;
        savedFlags = GameState.keyStates;
        // keyStates bits: 0x1 left, 0x2 right, 0x4 up, 0x8 down, 0x10 fire, 0x80 key 7, 0x100 key
        // 9, 0x200 key 0, 0x400 left soft, 0x800 right soft.
        switch (keyCode) {
            case -1: {
                GameState.leftSoftPressed = true;
                GameState.keyStates |= 0x400;
                break;
            }
            case -4: {
                GameState.rightSoftPressed = true;
                GameState.keyStates |= 0x800;
                break;
            }
            // The end key always sets endPressed, and also acts as left soft on the menu screen
            // and as right soft elsewhere, which in gameplay opens menu state 16.
            case -12: {
                GameState.endPressed = true;
                if (screenState == 1) {
                    GameState.leftSoftPressed = true;
                    GameState.keyStates |= 0x400;
                    break;
                }
                GameState.rightSoftPressed = true;
                GameState.keyStates |= 0x800;
                break;
            }
            case 48: {
                GameState.key0Pressed = true;
                GameState.keyStates |= 0x200;
                break;
            }
            case 49:
            case 51: {
                // Keys 1, 3, star and hash stand in for up and fire only outside the menu screen.
                if (screenState != 1) {
                    GameState.upPressed = true;
                    GameState.keyStates |= 0x4;
                }
                break;
            }
            case 42:
            case 35: {
                if (screenState != 1) {
                    GameState.firePressed = true;
                    GameState.keyStates |= 0x10;
                }
                break;
            }
            case 55: {
                GameState.key7Pressed = true;
                GameState.keyStates |= 0x80;
                break;
            }
            case 57: {
                GameState.key9Pressed = true;
                GameState.keyStates |= 0x100;
                break;
            }
            default: {
                break;
            }
        }
        switch (n) {
            case 8: {
                // Fire is ignored while a soft key flag is set, so a press that also sets a soft
                // key does not fire.
                if (!GameState.leftSoftPressed && !GameState.rightSoftPressed) {
                    GameState.firePressed = true;
                    GameState.keyStates |= 0x10;
                }
                break;
            }
            case 2: {
                GameState.leftPressed = true;
                GameState.keyStates |= 0x1;
                break;
            }
            case 1: {
                GameState.upPressed = true;
                GameState.keyStates |= 0x4;
                break;
            }
            case 5: {
                GameState.rightPressed = true;
                GameState.keyStates |= 0x2;
                break;
            }
            case 6: {
                GameState.downPressed = true;
                GameState.keyStates |= 0x8;
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void keyPressed(final int n) {
        // The first press after a pause only resumes; the next three presses are then swallowed by
        // keyCooldown before input counts again.
        if (TurricanMidlet.paused) {
            TurricanMidlet.paused = false;
            keyCooldown = 3;
            return;
        }
        if (keyCooldown > 0) {
            --keyCooldown;
            return;
        }
        setKeyFlags(n, getGameAction(n));
    }

    @Override
    protected void keyReleased(final int n) {
        // Releases while paused are ignored; otherwise the release also ends any pending action so
        // the next press can act.
        if (TurricanMidlet.paused) {
            return;
        }
        actionPending = false;
        clearKeyFlags(n, getGameAction(n));
    }

    public void runIntroAnimation(Graphics g) {
        // Each step runs one frame; stageTimer gains 20 here first, so step 2 keeps it steady,
        // step 3 loses 30, step 10 gains 40 and step 14 loses 45 per frame.
        stageTimer += 20;
        switch (animStep) {
            case 0: {
                // Step 0 runs once: it scatters the stars, places the ship at the top-left, and
                // aims it at the screen centre (66, 88 in 16.16).
                GameState.bossLegs.offsetY = 176;
                animStep = 1;
                stageTimer = 30;
                initStars();
                cameraX = 0;
                cameraY = 0;
                targetCameraX = 4325376;
                targetCameraY = 5767168;
                scrollA = 512;
                targetA = 256;
                scrollB = 512;
                targetB = 0;
                targetC = 256;
                GameState.camera.moveTo(GameState.player.getX(), GameState.player.getY(), 1, 1);
                break;
            }
            case 1: {
                GameState.camera.update();
                GameState.level.render(g, GameState.cameraX, GameState.cameraY, false);
                g.setClip(0, 0, 132, 176 - GameState.hudHeight);
                GameState.enemyManager.draw(g, GameState.cameraX, GameState.cameraY);
                g.setClip(0, 0, 132, 176);
                drawScene(g);
                // Moves a quarter pixel per frame toward the target; from 0 to 66 << 16 this takes
                // 264 frames before step 2 begins.
                if (cameraX < targetCameraX) {
                    cameraX += 16384;
                }
                if (cameraY < targetCameraY) {
                    cameraY += 16384;
                }
                if (cameraX > targetCameraX) {
                    cameraX -= 16384;
                }
                if (cameraY > targetCameraY) {
                    cameraY -= 16384;
                }
                if (scrollA < targetA) {
                    scrollA += 2;
                }
                if (scrollB < targetB) {
                    scrollB += 2;
                }
                if (scrollC < targetC) {
                    scrollC += 2;
                }
                if (scrollA > targetA) {
                    scrollA -= 2;
                }
                if (scrollB > targetB) {
                    scrollB -= 2;
                }
                if (scrollC > targetC) {
                    scrollC -= 2;
                }
                if (cameraX >= targetCameraX) {
                    animStep = 2;
                    targetA = 300;
                    targetB = 32;
                    targetC = 300;
                    targetCameraX = 8650752;
                    targetCameraY = -1310720;
                    starfieldY = 0;
                    break;
                }
                break;
            }
            case 2: {
                stageTimer -= 20;
                GameState.camera.update();
                GameState.level.render(g, GameState.cameraX, GameState.cameraY, false);
                g.setClip(0, 0, 132, 176 - GameState.hudHeight);
                // Shifts the enemy layer by starfieldY for this draw only and then restores
                // GameState.cameraY; the step lasts 36 frames, until starfieldY passes 35.
                GameState.cameraY += starfieldY;
                GameState.enemyManager.draw(g, GameState.cameraX, GameState.cameraY);
                GameState.cameraY -= starfieldY;
                drawScene(g);
                ++starfieldY;
                if (starfieldY > 35) {
                    starfieldY = 0;
                    animStep = 3;
                    break;
                }
                break;
            }
            case 3: {
                stageTimer -= 50;
                GameState.camera.update();
                GameState.level.render(g, GameState.cameraX, GameState.cameraY, false);
                g.setClip(0, 0, 132, 176 - GameState.hudHeight);
                drawScene(g);
                // Half a pixel per frame toward (132, -20); the step ends once the ship's y drops
                // below 0.
                if (cameraX < targetCameraX) {
                    cameraX += 32768;
                }
                if (cameraY < targetCameraY) {
                    cameraY += 32768;
                }
                if (cameraX > targetCameraX) {
                    cameraX -= 32768;
                }
                if (cameraY > targetCameraY) {
                    cameraY -= 32768;
                }
                if (scrollA < targetA) {
                    ++scrollA;
                }
                if (scrollB < targetB) {
                    ++scrollB;
                }
                if (scrollC < targetC) {
                    ++scrollC;
                }
                if (scrollA > targetA) {
                    --scrollA;
                }
                if (scrollB > targetB) {
                    --scrollB;
                }
                if (scrollC > targetC) {
                    --scrollC;
                }
                // Resets the ship near the left of the screen for the space scene, with a rocking
                // Y target of 8.
                if (cameraY < 0) {
                    animStep = 10;
                    scrollA = 768;
                    scrollB = 0;
                    scrollC = 0;
                    targetA = 768;
                    targetB = 8;
                    targetC = 1023;
                    cameraX = 1310720;
                    cameraY = 5767168;
                    targetCameraX = 8650752;
                    targetCameraY = 11534336;
                    stageTimer = 30;
                    break;
                }
                break;
            }
            case 10: {
                stageTimer += 20;
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawBackdrop(g);
                drawScene(g);
                if (cameraX < targetCameraX) {
                    cameraX += 8192;
                }
                if (cameraY < targetCameraY) {
                    cameraY += 8192;
                }
                if (cameraX > targetCameraX) {
                    cameraX -= 8192;
                }
                if (cameraY > targetCameraY) {
                    cameraY -= 8192;
                }
                if (scrollA < targetA) {
                    ++scrollA;
                }
                if (scrollB < targetB) {
                    ++scrollB;
                }
                if (scrollC < targetC) {
                    ++scrollC;
                }
                if (scrollA > targetA) {
                    --scrollA;
                }
                if (scrollB > targetB) {
                    --scrollB;
                }
                if (scrollC > targetC) {
                    --scrollC;
                }
                // When the Y angle reaches its target the target flips sign, so the ship rocks
                // between 8 and -8.
                if (targetB == scrollB) {
                    targetB = -targetB;
                }
                // stageTimer rises 40 per frame from 30, so after 100 frames (4030) the ship
                // leaves upward.
                if (stageTimer > 4000) {
                    targetCameraX = 8650752;
                    targetCameraY = -3932160;
                    targetB = 48;
                    targetC = 256;
                    animStep = 11;
                    break;
                }
                break;
            }
            case 11: {
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawBackdrop(g);
                drawScene(g);
                if (cameraX < targetCameraX) {
                    cameraX += 32768;
                }
                if (cameraY < targetCameraY) {
                    // The ship climbs a full pixel per frame toward y -60 and moves half a pixel
                    // sideways; the step ends once its y is below -45.
                    cameraY += 65536;
                }
                if (cameraX > targetCameraX) {
                    cameraX -= 32768;
                }
                if (cameraY > targetCameraY) {
                    cameraY -= 65536;
                }
                if (scrollA < targetA) {
                    ++scrollA;
                }
                if (scrollB < targetB) {
                    ++scrollB;
                }
                if (scrollC < targetC) {
                    ++scrollC;
                }
                if (scrollA > targetA) {
                    --scrollA;
                }
                if (scrollB > targetB) {
                    --scrollB;
                }
                if (scrollC > targetC) {
                    --scrollC;
                }
                if (cameraY >> 16 < -45) {
                    animStep = 12;
                    break;
                }
                break;
            }
            case 12: {
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawBackdrop(g);
                --starfieldX;
                ++starfieldY;
                // Drifts stars and backdrop for 129 frames, until starfieldX is below -128.
                if (starfieldX < -128) {
                    animStep = 13;
                    break;
                }
                break;
            }
            case 13: {
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.setClip(0, 0, 132, 176);
                drawStars(g);
                ++sceneX;
                // Each group crosses until sceneX passes 228; after the fifth (creditIndex 4) the
                // ship is placed below the screen at y 206 and step 14 begins.
                if (sceneX > 228) {
                    ++creditIndex;
                    sceneX = -96;
                    if (creditIndex > 4) {
                        scrollA = 256;
                        scrollB = 0;
                        scrollC = 256;
                        targetA = 256;
                        targetB = 0;
                        targetC = 256;
                        cameraX = 4325376;
                        cameraY = 13500416;
                        targetCameraX = 4325376;
                        targetCameraY = 5767168;
                        stageTimer = 6000;
                        animStep = 14;
                    }
                }
                // With creditIndex at 5 on the last frame no case matches and no sprite is drawn.
                switch (creditIndex) {
                    case 0: {
                        GameState.firstRollSprite.setFrame(0);
                        GameState.firstRollSprite.setPosition(sceneX, 100);
                        GameState.firstRollSprite.paint(g);
                        break;
                    }
                    case 1: {
                        spriteX = sceneX;
                        spriteY = 80;
                        // The four boss parts are laid out at fixed offsets from the anchor point.
                        GameState.bossRightArm.setPosition(spriteX + 12, spriteY - 8);
                        GameState.bossRightArm.setFrame(0);
                        GameState.bossRightArm.paint(g);
                        GameState.bossLeftArm.setPosition(spriteX - 52, spriteY + 8);
                        GameState.bossLeftArm.setFrame(0);
                        GameState.bossLeftArm.paint(g);
                        GameState.bossHead.setPosition(spriteX - 33, spriteY - 38);
                        GameState.bossHead.setFrame(0);
                        GameState.bossHead.paint(g);
                        GameState.bossLegs.setPosition(spriteX - 20, spriteY + 64);
                        GameState.bossLegs.setFrame(0);
                        GameState.bossLegs.paint(g);
                        break;
                    }
                    case 2: {
                        GameState.walkerSprite.setFrame(1);
                        GameState.walkerSprite.setPosition(sceneX - 30, 100);
                        GameState.walkerSprite.paint(g);
                        GameState.runnerSprite.setFrame(1);
                        GameState.runnerSprite.setPosition(sceneX - 66, 100);
                        GameState.runnerSprite.paint(g);
                        GameState.walkerSprite.setFrame(0);
                        GameState.walkerSprite.setPosition(sceneX + 30, 100);
                        GameState.walkerSprite.paint(g);
                        GameState.runnerSprite.setFrame(0);
                        GameState.runnerSprite.setPosition(sceneX + 66, 100);
                        GameState.runnerSprite.paint(g);
                        break;
                    }
                    case 3: {
                        GameState.swarmSprite.setPosition(sceneX - 40, 50);
                        GameState.swarmSprite.paint(g);
                        GameState.swarmSprite.setPosition(sceneX - 30, 60);
                        GameState.swarmSprite.paint(g);
                        GameState.swarmSprite.setPosition(sceneX - 20, 70);
                        GameState.swarmSprite.paint(g);
                        GameState.swarmSprite.setPosition(sceneX - 10, 80);
                        GameState.swarmSprite.paint(g);
                        GameState.swarmSprite.setPosition(sceneX, 90);
                        GameState.swarmSprite.paint(g);
                        GameState.swarmSprite.setPosition(sceneX + 10, 100);
                        GameState.swarmSprite.paint(g);
                        GameState.swarmSprite.setPosition(sceneX + 20, 110);
                        GameState.swarmSprite.paint(g);
                        GameState.swarmSprite.setPosition(sceneX + 30, 120);
                        GameState.swarmSprite.paint(g);
                        break;
                    }
                    case 4: {
                        GameState.lastRollSprite.setFrame(0);
                        GameState.lastRollSprite.setPosition(sceneX, 100);
                        GameState.lastRollSprite.paint(g);
                        break;
                    }
                }
                break;
            }
            case 14: {
                // The ship rises from y 206 toward 88 at half a pixel per frame while stageTimer
                // falls 45 per frame from 6000, dropping below 30 after about 133 frames.
                stageTimer -= 65;
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawBackdrop(g);
                drawScene(g);
                if (cameraX < targetCameraX) {
                    cameraX += 32768;
                }
                if (cameraY < targetCameraY) {
                    cameraY += 32768;
                }
                if (cameraX > targetCameraX) {
                    cameraX -= 32768;
                }
                if (cameraY > targetCameraY) {
                    cameraY -= 32768;
                }
                // Resets every sequence value for the next run, opens menu state 21 with the
                // cursor on its second entry, and sets needsInit so records are saved again next
                // time.
                if (stageTimer < 30) {
                    animStep = 0;
                    creditIndex = 0;
                    starfieldX = 0;
                    starfieldY = 0;
                    stageTimer = 30;
                    scrollA = 0;
                    scrollB = 0;
                    scrollC = 0;
                    gameWorld.stateTime = System.currentTimeMillis();
                    screenState = 1;
                    gameWorld.state = 21;
                    gameWorld.resetMenu();
                    gameWorld.cursor = 1;
                    gameWorld.stateChanged = true;
                    actionPending = true;
                    needsInit = true;
                    break;
                }
                break;
            }
        }
    }

    public void initStars() {
        for (starIndex = 0; starIndex < 32; ++starIndex) {
            starPositions[starIndex][0] = GameState.random(132);
            starPositions[starIndex][1] = GameState.random(176);
            // Blue goes in the low byte and red in bits 16–23, each 191 plus random(64), with
            // green left at zero.
            starColors[starIndex] = GameState.random(64) + 191 + (GameState.random(64) + 191 << 16);
        }
    }

    public void drawStars(Graphics g) {
        starSize = 1;
        for (starIndex = 0; starIndex < 32; ++starIndex) {
            g.setColor(starColors[starIndex]);
            starScreenX = starPositions[starIndex][0] + starfieldX;
            starScreenY = starPositions[starIndex][1] + starfieldY;
            // Offsets wrap by one screen width or height, so the starfield tiles as it drifts.
            if (starScreenX > 132) {
                starScreenX -= 132;
            }
            if (starScreenX < 0) {
                starScreenX += 132;
            }
            if (starScreenY > 176) {
                starScreenY -= 176;
            }
            if (starScreenY < 0) {
                starScreenY += 176;
            }
            // Index & 0xB is zero only for indices 0, 4, 16 and 20, so four stars get a larger
            // cross with 2-pixel arms.
            if ((starIndex & 0xB) != 0x0) {
                g.drawLine(starScreenX - starSize, starScreenY, starScreenX + starSize, starScreenY);
                g.drawLine(starScreenX, starScreenY - starSize, starScreenX, starScreenY + starSize);
            } else {
                g.drawLine(starScreenX - 2, starScreenY, starScreenX + 2, starScreenY);
                g.drawLine(starScreenX, starScreenY - 2, starScreenX, starScreenY + 2);
            }
        }
    }

    public void drawScene(Graphics g) {
        // The ship's 16.16 camera position becomes its screen pixel position, and stageTimer (cast
        // to short) its model distance.
        GameState.modelRenderer.screenX = cameraX >> 16;
        GameState.modelRenderer.screenY = cameraY >> 16;
        GameState.modelRenderer.distance = (short) stageTimer;
        // The renderer is marked dirty and its matrix reset before rotating Z, then Y, then X, and
        // transform() must run before render() uses the result.
        GameState.modelRenderer.dirty = true;
        GameState.modelRenderer.loadIdentity();
        GameState.modelRenderer.rotateZ((short) scrollA);
        GameState.modelRenderer.rotateY((short) scrollB);
        GameState.modelRenderer.rotateX((short) scrollC);
        GameState.modelRenderer.transform();
        GameState.modelRenderer.shade = 16;
        GameState.modelRenderer.render(GameState.shipVertices, GameState.shipFaces, GameState.shipColors, g);
    }

    public void drawBackdrop(Graphics g) {
        // The backdrop is placed at (33, 132) plus the starfield offset, so it drifts with the
        // stars.
        GameState.modelRenderer.screenX = 33 + starfieldX;
        GameState.modelRenderer.screenY = 132 + starfieldY;
        GameState.modelRenderer.distance = 3000;
        GameState.modelRenderer.dirty = true;
        GameState.modelRenderer.loadIdentity();
        GameState.modelRenderer.rotateZ((short) starOffset);
        GameState.modelRenderer.rotateX((short) 128);
        // The spin is advanced after rotateZ, so the next frame uses the new angle; wrapping keeps
        // it within 0..1023.
        starOffset += 2;
        if (starOffset > 1023) {
            starOffset -= 1024;
        }
        GameState.modelRenderer.translate(0, 0, -500);
        GameState.modelRenderer.transform();
        GameState.modelRenderer.shade = 11;
        GameState.modelRenderer.render(GameState.planetVertices, GameState.planetFaces, GameState.planetColors, g);
    }
}
