/*
 * Runs the app as a state machine on a game canvas. A background thread started by start()
 * requests a repaint about every 24 ms, and paint() both draws and advances whichever state the
 * static field state holds: 0 is a language picker, 1 a splash and loading screen, 2 the game or
 * its in-game menu, 5 a tiled screen wipe, 6 a scene with a timed caption, and 10 ends the loop so
 * run() quits the midlet. keyPressed and keyReleased turn key codes into shared boolean flags on
 * GameState, which paint reads and often clears. hideNotify stops audio, and showNotify moves an
 * interrupted later state back to state 2 and clears every key flag.
 */
package com.melnobex.turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{	
    /**
     * Thread executing run(); created and started by start().
     */
    public static Thread gameThread;
    /**
     * Loop flag for run(); set true in start() and cleared by state 10, which makes run() exit and
     * quit the midlet.
     */
    public static boolean running;
    /**
     * Language names shown in the picker; this array and the next three are parallel and indexed
     * by selectedLanguage.
     */
    static final String[] languageNames;
    static final String[] selectLabels;
    static final String[] exitLabels;
    /**
     * Vertical spacing of picker rows, fixed once at class initialization from
     * GameState.screenHeight, so the screen height must be known before this class loads.
     */
    static final int menuRowHeight;
    /**
     * Current screen state, written by paint, showNotify and any other class, since it is public.
     */
    public static int state;
    /**
     * Set only after run() has called game.init(), so showNotify never pauses a game that is not
     * yet initialized.
     */
    private boolean started;
    /**
     * Start of the splash timer in milliseconds; -1 means the timer has not started yet.
     */
    private long stateStartTime;
    /**
     * Splash display time in milliseconds before the loading screen appears.
     */
    private int splashDuration;
    private int lastKeyCode;
    private int lastGameAction;
    /**
     * Index of the highlighted language; paint clamps it to 0..languageNames.length-1 without
     * wrapping.
     */
    static int selectedLanguage;
    static final String[] languageCodes;
    
    public GameScreen()
    {
        // Passing false leaves key events unsuppressed, so keyPressed and keyReleased below are
        // called.
        super(false);
        this.stateStartTime = -1L;
        this.splashDuration = 4000;
    }
    
    public final void start()
    {
        // Set before the thread starts so the run loop does not exit on its first check.
        GameScreen.running = true;
        (GameScreen.gameThread = new Thread(this)).start();
    }
    
    public final void hideNotify()
    {
        // Marks the app paused so run() stops repainting, marks the menu dirty, resets its cached
        // scale to -1 and stops audio; any exception from these steps is swallowed.
        try {
            TurricanMidlet.paused = true;
            GameCanvas2.menuDirty = true;
            GameCanvas2.lastMenuScale = -1;
            GameState.audio.stop();
            GameState.musicPlaying = false;
        }
        catch (Exception ex) {}
    }
    
    public final void showNotify() {
        // Only states above 2 (5, 6 and 10 in paint) are handed to game.pause and replaced by 2,
        // and only after run() has initialized the game.
        if (this.started && GameScreen.state > 2 && GameState.game != null) {
            GameState.game.pause(GameScreen.state);
            GameScreen.state = 2;
        }
        GameCanvas2.lastRow = (GameCanvas2.lastCol = -1);
        TurricanMidlet.paused = false;
        // Clears every key flag, because a key held when the canvas was hidden could otherwise
        // stay set after it returns.
        GameState.keyLeft = (GameState.keyRight = (GameState.keyUp = (GameState.keyDown = (GameState.keyFire = (GameState.key7 = (GameState.key9 = (GameState.keyExtra = (GameState.keyLeftSoft = (GameState.keyRightSoft = (GameState.keyStar = false))))))))));
    }
	
    public final void run()
    {
        // Initialization runs on the game thread before any repaint; started is set only after it
        // finishes.
        GameState.game.init();
        this.started = true;
        GameScreen.state = 0;
        while (GameScreen.running) {
            if (!TurricanMidlet.paused) {
                try {
                    // During state 1 the loop skips its sleep, so the splash and loading screen
                    // are repainted as often as possible.
                    if (GameScreen.state != 1) {
                        Thread.sleep(24L);
                    }
                }
                catch (Exception ex) {}
                try {
                    // repaint only queues a paint request; all updating and drawing happens in
                    // paint on the display thread.
                    super.repaint();
                }
                catch (Exception ex) {}
            }
        }
        TurricanMidlet.instance.quit();
    }
	
    /**
     * Each call renders the current state and advances its logic; a call may switch state and
     * return without drawing anything.
     */
    public final void paint(final Graphics g) {
        switch (GameScreen.state) {
            case 0: {
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.setFont(GameMenu.menuFont);
                for (int i = 0; i < GameScreen.languageNames.length; ++i) {
                    if (i == GameScreen.selectedLanguage) {
                        g.setColor(0);
                        // Anchor 17 is HCENTER|TOP, so row i is centered at y =
                        // menuRowHeight*(i+1); with a height of 320, rows sit at 45, 90, ... 225.
                        g.drawString(GameScreen.languageNames[i], GameState.screenWidth >> 1, GameScreen.menuRowHeight * (i + 1), 17);
                    }
                    else {
                        g.setColor(175, 175, 175);
                        g.drawString(GameScreen.languageNames[i], GameState.screenWidth >> 1, GameScreen.menuRowHeight * (i + 1), 17);
                    }
                }
                g.setFont(GameMenu.menuFont);
                g.setColor(0);
                // When soft keys are swapped, Exit goes to the bottom right (anchor 40,
                // RIGHT|BOTTOM) and Select to the bottom left (36, LEFT|BOTTOM); otherwise the
                // sides are reversed.
                if (GameState.softKeysSwapped) {
                    g.drawString(GameScreen.exitLabels[GameScreen.selectedLanguage], GameState.screenWidth - 2, GameState.screenHeight - 2, 40);
                    g.drawString(GameScreen.selectLabels[GameScreen.selectedLanguage], 2, GameState.screenHeight - 2, 36);
                }
                else {
                    g.drawString(GameScreen.exitLabels[GameScreen.selectedLanguage], 2, GameState.screenHeight - 2, 36);
                    g.drawString(GameScreen.selectLabels[GameScreen.selectedLanguage], GameState.screenWidth - 2, GameState.screenHeight - 2, 40);
                }
                if (GameState.keyDown) {
                    // The flag is cleared so that one press moves one row; going past the last
                    // index undoes the step, so at 4 an increment to 5 falls back to 4.
                    GameState.keyDown = false;
                    ++GameScreen.selectedLanguage;
                    if (GameScreen.selectedLanguage >= GameScreen.languageNames.length) {
                        --GameScreen.selectedLanguage;
                    }
                }
                else if (GameState.keyUp) {
                    GameState.keyUp = false;
                    --GameScreen.selectedLanguage;
                    if (GameScreen.selectedLanguage < 0) {
                        ++GameScreen.selectedLanguage;
                    }
                }
                if (GameState.softKeysSwapped) {
                    // With swapped soft keys, the left soft key or fire selects and moves to
                    // loading, and the right soft key exits through state 10.
                    if (GameState.keyLeftSoft | GameState.keyFire) {
                        GameState.keyLeftSoft = false;
                        GameState.keyFire = false;
                        GameScreen.state = 1;
                        return;
                    }
                    if (GameState.keyRightSoft) {
                        GameScreen.state = 10;
                        return;
                    }
                    break;
                }
                else {                	
                    if (GameState.keyLeftSoft) {
                        GameScreen.state = 10;
                        return;
                    }
                    // Without swapping, the left soft key exits, while the right soft key or fire
                    // selects.
                    if (!GameState.keyRightSoft && !GameState.keyFire) {
                        break;
                    }
                    GameState.keyRightSoft = false;
                    GameState.keyFire = false;
                    GameScreen.state = 1;
                    return;
                }
            }
            case 1: {
                // Once loading is done, the state waits until splashDuration has passed and then
                // moves to 2; if loading finishes before the first timed paint, stateStartTime is
                // still -1, so the test passes at once.
                if (GameState.isLoaded()) {
                    if (System.currentTimeMillis() - this.stateStartTime > this.splashDuration) {
                        GameScreen.state = 2;
                        System.gc();
                    }
                    break;
                }
                // The splash timer starts at the first paint that finds loading unfinished.
                if (this.stateStartTime == -1L) {
                    this.stateStartTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - this.stateStartTime < this.splashDuration) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                    if (GameState.splashImage != null) {
                        // Shift binds after subtraction, so y = (screenHeight - imageHeight)/2; a
                        // height of 320 and an image 100 high give y = 110, centering it
                        // vertically.
                        g.drawImage(GameState.splashImage, GameState.screenWidth >> 1, GameState.screenHeight - GameState.splashImage.getHeight() >> 1, 17);
                        break;
                    }
                    break;
                }
                else {
                    // After the splash time, a loading screen is drawn on black with a row of
                    // tiles across the top, spaced 64 pixels apart (bgTX << 6).
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                    for (int bgTX = 0; bgTX < TileScroller.bgTilesX; ++bgTX) {
                        g.drawImage(GameState.loadingTile, bgTX << 6, 0, 20);
                    }
                    g.setColor(255, 255, 255);
                    GameState.game.drawText(g, "T U R R I C A N", GameState.screenWidth >> 1, 48, 17, 0, 16777215);
                    GameState.game.drawText(g, "" + GameState.loadProgress + "%", GameState.screenWidth >> 1, GameState.screenHeight - 24, 33, 0, 16776960);
                    g.setColor(GameMenu.barBorderColor);
                    // The border box is 104x11 and starts 2 pixels left of a 100-pixel track
                    // centered on screen; at a width of 240 the track starts at x = 70, and the
                    // fill is loadProgress pixels wide, so a value of 100 fills it.
                    g.fillRect((GameState.screenWidth - 100 >> 1) - 2, GameState.screenHeight - 18, 104, 11);
                    g.setColor(GameMenu.barThumbColor);
                    g.fillRect(GameState.screenWidth - 100 >> 1, GameState.screenHeight - 16, GameState.loadProgress, 8);
                    g.setColor(0);
                    g.drawRect((GameState.screenWidth - 100 >> 1) - 2, GameState.screenHeight - 18, 104, 11);
                    GameState.game.drawText(g, "V" + TurricanMidlet.version, 2, GameState.screenHeight - 20, 36, 0, 16777215);
                    break;
                }
            }
            case 2: {
                // With the menu open, at most one key is handled per frame, in this priority
                // order; otherwise the game updates. The game is drawn in both cases.
                if (GameState.game.menuOpen) {
                    if (GameState.keyFire) {
                        GameState.keyFire = false;
                        GameState.game.menuSelect();
                    }
                    else if (GameState.keyFire | GameState.keyRightSoft) {
                        GameState.keyRightSoft = false;
                        if (GameState.softKeysSwapped) {
                            GameState.game.menuBack();
                        }
                        else {
                            GameState.game.menuSelect();
                        }
                    }
                    else if (GameState.keyLeft) {
                        // Left and right are cleared and otherwise ignored while the menu is open.
                        GameState.keyLeft = false;
                    }
                    else if (GameState.keyRight) {
                        GameState.keyRight = false;
                    }
                    else if (GameState.keyUp) {
                        // Unlike the other branches, the up and down flags are not cleared here.
                        GameState.game.menuUp();
                    }
                    else if (GameState.keyDown) {
                        GameState.game.menuDown();
                    }
                    else if (GameState.keyExtra | GameState.keyLeftSoft) {
                        GameState.keyExtra = (GameState.keyLeftSoft = false);
                        if (GameState.softKeysSwapped) {
                            GameState.game.menuSelect();
                        }
                        else {
                            GameState.game.menuBack();
                        }
                    }
                }
                else {
                    GameState.game.update();
                }
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                GameState.game.draw(g);
                break;
            }                                          
            case 5: {
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                // One 32-pixel tile is drawn per frame, row by row, over a grid screenWidth/32+2
                // columns wide that starts at x = -24; at a width of 240 there are 9 columns, so
                // step 10 draws at (8, 32).
                g.drawImage(GameState.transitionTile, -24 + GameState.transitionStep % (GameState.screenWidth / 32 + 2) * 32, GameState.transitionStep / (GameState.screenWidth / 32 + 2) * 32, 20);
                ++GameState.transitionStep;
                // The wipe ends once the step passes columns*rows; at 240x320 that is 9*12 = 108.
                // Chapter 1 moves into scene mode 3 and state 6, and only the other path resets
                // transitionStep to 0.
                if (GameState.transitionStep > (GameState.screenWidth / 32 + 2) * (GameState.screenHeight / 32 + 2)) {
                    if (GameCanvas2.chapter == 1) {
                        GameState.scene.setMode(3);
                        GameScreen.state = 6;
                    }
                    else {
                        GameState.transitionStep = 0;
                        GameScreen.state = 2;
                    }
                }
                try {
                    // This extra sleep inside paint slows the wipe on top of the run loop's delay.
                    Thread.sleep(10L);
                }
                catch (Exception ex4) {}
                break;
            }
            case 6: {
                // Each frame resets the view, updates the scene and draws it; paint itself never
                // changes state while in state 6.
                GameState.resetView(0);
                GameState.scene.update();
                GameState.scene.draw(g);
                // A caption appears for 5000 ms after messageTime: chapter 0 shows the title, a
                // scene state of 0 shows its label followed by the stage, state 3 shows nothing,
                // and any other state shows its label alone.
                if (System.currentTimeMillis() - GameState.messageTime < 5000L) {
                    g.setFont(GameMenu.titleFont);
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    if (GameCanvas2.chapter == 0) {
                        GameState.game.drawText(g, GameCanvas2.titleText, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 33, 0, 16777215);
                        break;
                    }
                    if (GameCanvas2.state == 0) {
                        GameState.game.drawText(g, GameCanvas2.labels[GameCanvas2.state] + " " + GameCanvas2.stage, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 33, 0, 16777215);
                        break;
                    }
                    if (GameCanvas2.state != 3) {
                        GameState.game.drawText(g, GameCanvas2.labels[GameCanvas2.state], GameState.screenWidth >> 1, GameState.screenHeight >> 1, 33, 0, 16777215);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 10: {
                // Clearing the flag lets run() leave its loop after the current pass and quit the
                // midlet.
                GameScreen.running = false;
                break;
            }
        }
    }
	
    /**
     * Fixed codes are handled first: -6 and -7 are the soft keys, 42 is star, digits 1, 2 and 3
     * all mean up, 4 left, 6 right, 5 fire, 8 down, and 7 and 9 set their own flags. Codes 35
     * (pound) and 48 (zero) are ignored without a game-action lookup.
     */
    protected final void keyPressed(final int keyCode) {
        this.lastKeyCode = keyCode;
        switch (keyCode) {
            case -6: {
                GameState.keyLeftSoft = true;
                return;
            }
            case -7: {
                GameState.keyRightSoft = true;
                return;
            }
            case 35: {
                return;
            }
            case 42: {
                GameState.keyStar = true;
                return;
            }
            case 48: {
                return;
            }
            case 49: {
                GameState.keyUp = true;
                return;
            }
            case 50: {
                GameState.keyUp = true;
                return;
            }
            case 51: {
                GameState.keyUp = true;
                return;
            }
            case 52: {
                GameState.keyLeft = true;
                return;
            }
            case 54: {
                GameState.keyRight = true;
                return;
            }
            case 53: {
                GameState.keyFire = true;
                return;
            }
            case 55: {
                GameState.key7 = true;
                return;
            }
            case 56: {
                GameState.keyDown = true;
                return;
            }
            case 57: {
                GameState.key9 = true;
                return;
            }
            case -55: {
                GameState.keyExtra = true;
                return;
            }
        }
        // Only codes not matched above reach this lookup, where the Canvas game actions UP, LEFT,
        // RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) set the direction and fire flags.
        this.lastGameAction = super.getGameAction(keyCode);
        switch (this.lastGameAction) {
            case 1: {
                GameState.keyUp = true;
                break;
            }
            case 2: {
                GameState.keyLeft = true;
                break;
            }
            case 5: {
                GameState.keyRight = true;
                break;
            }
            case 6: {
                GameState.keyDown = true;
                break;
            }
            case 8: {
                GameState.keyFire = true;
                break;
            }
        }
    }
	
    /**
     * Mirrors keyPressed, except that 55 and -55 are absent from this switch. They go through the
     * game-action lookup instead, so key7 and keyExtra stay set after release.
     */
    protected final void keyReleased(final int keyCode) {
        this.lastKeyCode = keyCode;
        switch (this.lastKeyCode) {
            case -6: {
                GameState.keyLeftSoft = false;
                return;
            }
            case -7: {
                GameState.keyRightSoft = false;
                return;
            }
            case 35: {
                return;
            }
            case 42: {
                GameState.keyStar = false;
                return;
            }
            case 48: {
                return;
            }
            case 49: {
                GameState.keyUp = false;
                return;
            }
            case 50: {
                GameState.keyUp = false;
                return;
            }
            case 51: {
                GameState.keyUp = false;
                return;
            }
            case 52: {
                GameState.keyLeft = false;
                return;
            }
            case 54: {
                GameState.keyRight = false;
                return;
            }
            case 53: {
                GameState.keyFire = false;
                return;
            }
            case 56: {
                GameState.keyDown = false;
                return;
            }
            case 57: {
                GameState.key9 = false;
                return;
            }
            
        }
        this.lastGameAction = super.getGameAction(this.lastKeyCode);
        switch (this.lastGameAction) {
            case 1: {
                GameState.keyUp = false;
                break;
            }
            case 2: {
                GameState.keyLeft = false;
                break;
            }
            case 5: {
                GameState.keyRight = false;
                break;
            }
            case 6: {
                GameState.keyDown = false;
                break;
            }
            case 8: {
                GameState.keyFire = false;
                break;
            }
        }
    }
	
    static {
        // The four static arrays are parallel over the same five languages, and paint indexes all
        // of them with selectedLanguage.
        languageNames = new String[] { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol" };
        selectLabels = new String[] { "Select", "S\u00e9lect.", "Sel.", "Ausw.", "Selec." };
        exitLabels = new String[] { "Exit", "Quitter", "Esci", "Beenden", "Salir" };
        // Computed once; two extra rows are reserved, so a height of 320 gives 320/7 = 45.
        menuRowHeight = GameState.screenHeight / (GameScreen.languageNames.length + 2);
        GameScreen.state = 0;
        languageCodes = new String[] { "en", "fr", "it", "de", "es" };
    }
}
