/*
 * Drives a Java ME game from one thread: run() repeatedly paints into the off-screen buffer and
 * flushes it, and paint() dispatches on the static state byte (0 intro and loading, 1 menu drawn
 * by logo, 2 gameplay, 4 back to menu, 5 closing sequence). Key callbacks update GameData's
 * held-key booleans and the frameCounter bit mask, which handleInput, updateLogic and the
 * LogoAssets menu read on later frames. Screen changes set busy, and only a key release clears it,
 * so a key held across a change does not act on the new screen. The closing sequence is a phase
 * machine whose cube and sphere are drawn through GameData.trig from the fields declared near the
 * end.
 */
package com.melnobex.Turrican;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas: runs the render loop, handles key input and draws the
 * intro screens, the in-game HUD and the closing sequence.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

    // === GAME STATE VARIABLES ===
    public static Light light;
    /**
     * Set by run() before painting and cleared after the flush; if run() finds it still set, the
     * thread ends.
     */
    boolean stopped = false;
    public boolean running = true;

    public static ResourceLoader introScreen = new ResourceLoader();
    public static LogoAssets logo = new LogoAssets(132, 176);
    /**
     * Read by pressKey, so the same key can map differently in the menu (1) and elsewhere.
     */
    public static byte state = 0;
    /**
     * True until the closing sequence has pushed its status values once; phase 14 of
     * drawEndSequence sets it back so the next closing sequence does so again.
     */
    public static boolean sceneInit = true;

    // === THREADING AND TIMING ===
    boolean frameBusy = false;
    /**
     * Re-entrance guards for paint() and updateLogic(); each is cleared at the end of its method,
     * after the catch in updateLogic.
     */
    boolean paintBusy, logicBusy = false;
    /**
     * Set whenever the code switches to a new menu screen and cleared only by a key release, so
     * handleInput and the gameplay shortcuts ignore a key that is still held from the previous
     * screen.
     */
    public static boolean busy = false;
    /**
     * Set once the intro has passed thresholdD; paint() leaves state 0 only when this and
     * introScreen.finished are both true, so the loading bar shows even if loading ends early.
     */
    private boolean loadStarted;

    // === INTRO TIMER VALUES (ms since start) ===
    private int thresholdA = 4000;
    /**
     * Intro page boundaries in ms since GameData.startTime; drawIntro compares them with strict <
     * and >, so a frame at exactly one of these times draws nothing new.
     */
    private int thresholdB = 8000;
    private int thresholdC = 13000;
    private int thresholdD = 18000;
    private int thresholdE = 19000;

    boolean drawTitle = false;
    boolean copyInit = true;
    boolean titleInit = true;
    boolean cleanUpC = true;

    /**
     * Face 0 with plain style and small size; the intro text pages draw with this font.
     */
    Font smallFont = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Lines are separated by '*'
    String copyrightText = "\u00a9 2004 Acme Games Inc.*Developed by Sample Studio Ltd. UK.*Acme Games, Acme Games Wireless, Pocketplay and their respective logos are trademarks and/or registered trademarks of Acme Games Inc.";
    String titleText = " * *All rights reserved.* *All other trademarks, logos and copyrights are property of their respective owners.";

    // === HUD AND STATUS TRACKING ===
    long lastSecondTick;
    /**
     * Guards drawGame against re-entry; cleared after the catch so an exception does not lock out
     * later frames.
     */
    boolean drawingHud;

    /**
     * True only on frames where drawGame redrew the full HUD image; on those frames the coin digit
     * is not drawn.
     */
    public static boolean hudVisible;

    // Digit drawing state
    int place;
    /**
     * place, digit and remaining are scratch values of drawNumber, overwritten on every call.
     */
    int digit;
    int remaining;

    /**
     * Key code of the most recent press, kept whatever state the game is in.
     */
    public static int lastKey;
    /**
     * Snapshot of the frameCounter key mask taken just before each press or release changes it.
     */
    private static int lastFlags;

    public static final void onTick(int t) {
    }

    /**
     * Clears the pause flag so run() and paint() draw again and key events are accepted.
     */
    public final void showNotify() {
        TurricanMidlet.paused = false;
        TurricanMidlet.resumed = true;
    }

    /**
     * Pauses painting and input; during gameplay it also moves to the menu on screen 16, the same
     * screen the grab key opens, so play is not left running behind a hidden canvas.
     */
    public final void hideNotify() {
        TurricanMidlet.resumed = true;
        TurricanMidlet.paused = true;
        if (state == 2) {
            state = 1;
            logo.stateStart = System.currentTimeMillis();
            logo.screen = 16;
            logo.screenChanged = true;
            // Blocks menu input until a key is released, as after every screen switch.
            busy = true;
        }
    }


    /**
     * Passing false keeps key events flowing to keyPressed and keyReleased.
     */
    public GameCanvas() {
        super(false);
    }

    public final void start() {
        running = true;
    }

    /**
     * Game thread: sets up the intro and loops until stop() clears running; while paused it keeps
     * looping without painting.
     */
    public final void run() {
        state = 0;

        // Menu assets are initialised before the first frame because paint() may call logo.draw as
        // soon as state becomes 1.
        logo.init();
        if (GameData.cheatUnlocked) {
            logo.setDemoMode(true);
        }

        GameData.weapons.wrapText(copyrightText);
        frameBusy = false;
        // Each pass paints one frame into the buffer from getGraphics() and shows it with
        // flushGraphics; the loop has no sleep of its own, only the intro text pages sleep.
        while (running) {
            if (!TurricanMidlet.paused) {
                if (frameBusy) {
                    return;
                }

                frameBusy = true;
                paint(this.getGraphics());
                this.flushGraphics();
                frameBusy = false;
            }
        }
    }

    /**
     * Called from run() rather than from a system repaint; the state switch picks what one frame
     * draws and which logic runs for it.
     */
    public final void paint(Graphics g) {

        if (TurricanMidlet.paused) { return; }           // Wait for resume
        if (paintBusy) { return; }                       // Prevent re-entrance
        paintBusy = true;

        // Acts once whenever GameData.musicEnabled is set: state is forced to the menu on screen
        // 26 and the flag is cleared, so the next frame does not repeat this.
        if (GameData.musicEnabled) {
            state = 1;
            logo.prepare();
            logo.screen = 26;
            GameData.musicEnabled = false;
        }

        // Only states 0, 1, 2, 4 and 5 do anything; any other value skips the frame.
        switch (state) {

            case 0: // Loading / intro screens
                introScreen.loadNextBlock();

                // introScreen loads one block per frame; the menu starts only after the loading
                // page has begun and loading has finished.
                if (loadStarted && introScreen.finished) {
                    state = 1;
                    logo.stateStart = System.currentTimeMillis();
                }
                drawIntro(g, introScreen.progress);
                break;

            case 1: // Menu
                handleInput();
                logo.draw(g);
                break;

            case 2: // Gameplay

                updateLogic();
                drawGame(g);
                break;

            // State 4 only redirects to the menu, taking one frame.
            case 4:
                state = 1;
                break;

            case 5: // Closing sequence
                // The status values are pushed to logo once per closing sequence, before the first
                // phase runs.
                if (sceneInit) {

                    logo.showStatus(GameData.reloadTimer, logo.colorA, logo.colorB);
                    logo.showStatus((short) GameData.kills, logo.colorA, logo.colorB);

                    logo.showBar((short) GameData.frameStep, logo.colorA, logo.colorB);

                    sceneInit = false;
                }

                drawEndSequence(g);

                // Holding grab during the closing sequence leaves early for menu screen 21 with
                // pendingStep 1, the same settings phase 14 uses when the sequence ends by itself.
                if (GameData.grabHeld) {
                    if (!busy) {
                        state = 1;
                        logo.stateStart = System.currentTimeMillis();
                        logo.stop();
                        logo.screen = 21;
                        logo.pendingStep = 1;
                        logo.screenChanged = true;
                        busy = true;
                    }
                }
                break;

            default:
                break;
        }

        paintBusy = false;
    }

    /**
     * One gameplay tick in a fixed order: input, level and camera update first, then the checks
     * below decide whether to leave gameplay for a menu screen; any exception is printed and the
     * frame continues.
     */
    private void updateLogic() {

        if (TurricanMidlet.paused) { return; } // Wait for resume
        if (logicBusy) { return; } // Prevent re-entrance
        logicBusy = true;

        try {
            // Build scoreboard if needed
            if (!GameData.scoreBoard.built) {
                // Built lazily on the first gameplay tick.
                GameData.scoreBoard.build();
            }

            GameData.input.update();
            GameData.level.update();
            GameData.camera.update();

            // Level time of 300 seconds has run out
            if (300 - GameData.kills < 0) {
                // GameData.kills is incremented once per second by drawGame and shown as 300 -
                // kills, so this fires once 301 seconds have passed; with exitMode 1 it requests
                // the menu through pendingKey, otherwise it respawns the player and restarts the
                // count from 0.
                if (logo.exitMode == 1) {
                    GameData.pendingKey = 1;
                } else {
                    GameData.player.onSpawn();
                    GameData.kills = 0;
                    GameData.lives += 300;
                }
            }

            // A negative coin count queues pendingKey 666, which the next check turns into menu
            // screen 101.
            if (GameData.coins < 0) {
                GameData.pendingKey = 666;
            }

            // Any non-negative pendingKey ends gameplay; pendingKey starts below zero, so the
            // value -1 means nothing is queued.
            if (GameData.pendingKey > -1) {
                if (state == 4) {
                    logo.stateStart = System.currentTimeMillis();
                    state = 1;
                    logo.screen = logo.savedScreen;
                    logo.screenChanged = true;
                    busy = true;
                } else {
                    state = 1;
                    logo.stateStart = System.currentTimeMillis();
                    logo.screen = 101;
                    logo.screenChanged = true;
                }
            }

            // Bomb leaves for screen 104 only on a frame where the HUD still needs a full redraw;
            // busy stops the same press from repeating it.
            if (GameData.bombHeld && !busy) {
                if (GameData.redrawNeeded && state != 4) {
                    logo.showText("", 60, 160, false);
                    logo.screen = 104;
                    state = 1;
                    busy = true;
                }
            }

            // Grab opens menu screen 16 from gameplay, unless a previous switch is still waiting
            // for a key release.
            if (GameData.grabHeld) {
                if (!busy && state != 4) {
                    state = 1;
                    logo.stateStart = System.currentTimeMillis();
                    logo.screen = 16;
                    logo.screenChanged = true;
                    busy = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared outside the try so an exception in the tick does not block every later tick.
        logicBusy = false;
    }

    public final void stop() {
        running = false;
    }

    /**
     * Menu input: the first held key in this order is passed to logo and the others are ignored
     * for the frame; nothing happens while busy is set.
     */
    public final void handleInput() {
        if (busy) {
            return;
        }
        if (GameData.fireHeld) {
            logo.pressUp();
            return;
        }

        if (GameData.jumpHeld) {
            logo.pressJump();
            return;
        }

        // Pause exits the game only on menu screen 0; on other screens it falls through to the
        // checks below.
        if (GameData.pauseHeld) {
            if (logo.screen == 0) {
                stop();
                TurricanMidlet.instance.exitGame();
                return;
            }
        }

        // Right, grab and duck exit the game when the menu shows screen 26 or 13, and still
        // forward the press to logo afterwards.
        if (GameData.moveRight) {
            if (logo.screen == 26 || logo.screen == 13) {
                stop();
                TurricanMidlet.instance.exitGame();
            }
            logo.pressDown();
        } else if (GameData.moveLeft) {
            logo.pressLeft();
        } else if (GameData.bombHeld) {
            logo.pressBomb();
        } else if (GameData.grabHeld) {
            if (logo.screen == 26 || logo.screen == 13) {
                stop();
                TurricanMidlet.instance.exitGame();
            }
            logo.pressAction();
        } else if (GameData.ducking) {
            if (logo.screen == 26 || logo.screen == 13) {
                stop();
                TurricanMidlet.instance.exitGame();
            }
            logo.pressAction();
        }
    }

    // Intro: logo, second image, two text pages, then the loading bar
    public final void drawIntro(Graphics g, int progress) {
        // The whole timeline runs inside one try because Thread.sleep can throw; any exception
        // leaves the frame as drawn so far.
        try {
            // startTime is taken on the first intro frame, so all thresholds count from when the
            // intro first painted.
            if (GameData.startTime == 0) {
                GameData.startTime = System.currentTimeMillis();
            }
            // After thresholdD the loading page stays up until paint() sees loading finished;
            // loadStarted is set here on every such frame.
            if (System.currentTimeMillis() - GameData.startTime > thresholdD) {
                loadStarted = true;
                if (LogoAssets.titleImage != null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 132, 176);
                    g.drawImage(LogoAssets.flareA, 66, 0, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(LogoAssets.flareB, 66, 0, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(LogoAssets.titleImage, 0, 57, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 132, 176);
                }

                g.setColor(0xFFFFFF);
                // Filled width equals progress in pixels while the outline is 100 wide, so
                // progress is drawn as a percentage; for example progress 40 fills 40 of the 100
                // pixels.
                g.fillRoundRect(16, 160, progress, 8, 8, 8);
                g.setColor(0x4B4BAF);
                g.drawRoundRect(16, 160, 100, 8, 8, 8);
            } else if (System.currentTimeMillis() - GameData.startTime > thresholdC && System.currentTimeMillis() - GameData.startTime < thresholdD) {

                // Rewraps once, on the first frame of this page, so wrappedLines holds the title
                // text from then on.
                if (titleInit) {
                    titleInit = false;

                    GameData.weapons.wrapText(titleText);
                }

                g.setFont(smallFont);
                g.setColor(0x000000);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0xFFFFFF);
                // Lines are stacked using the height of GameData.weapons.font, starting 2 pixels
                // from the top and centred on x 66.
                for (int i = 0; i < GameData.weapons.wrappedLines.length; i++) {
                    g.drawString(GameData.weapons.wrappedLines[i], 66, i * GameData.weapons.font.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
                }
                Thread.yield();

                // The two text pages yield and sleep 25 ms per frame, throttling the loop only
                // while they show.
                Thread.sleep(25L);
            } else if (System.currentTimeMillis() - GameData.startTime > thresholdB && System.currentTimeMillis() - GameData.startTime < thresholdC) {

                if (copyInit) {
                    copyInit = false;

                }

                g.setFont(smallFont);
                g.setColor(0x000000);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0xFFFFFF);

                for (int i = 0; i < GameData.weapons.wrappedLines.length; i++) {
                    g.drawString(GameData.weapons.wrappedLines[i], 66, i * GameData.weapons.font.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
                }

                Thread.yield();

                Thread.sleep(25L);
            } else if ((System.currentTimeMillis() - GameData.startTime) > thresholdA && (System.currentTimeMillis() - GameData.startTime) < thresholdB) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 132, 176);

                if (GameData.fontImage != null) {
                    // With the TOP anchor, 88 minus half the height centres the image on the
                    // 176-pixel screen; an image 40 high is placed at y 68.
                    g.drawImage(GameData.fontImage, 66, 88 - (GameData.fontImage.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                }
            } else if (System.currentTimeMillis() - GameData.startTime < thresholdA) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 132, 176);
                if (GameData.logoImage != null) {
                    // First page, shown for the first 4 s: logoImage centred the same way.
                    g.drawImage(GameData.logoImage, 66, 88 - (GameData.logoImage.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws one gameplay frame in layers: background, then play field clipped above the HUD, then
     * the HUD panel with bars and numbers; it also advances the per-second level clock.
     */
    public final void drawGame(Graphics g) {
        if (drawingHud) {
            return;
        }
        drawingHud = true;
        try {
            // Updated before anything is drawn, since the layers below all read GameData.cameraX
            // and cameraY.
            GameData.hud.update();
            GameData.weapons.render(g, GameData.cameraX, GameData.cameraY, false);

            // The play area is the screen minus the hudHeight rows at the bottom; the clip is set
            // again before each painter.
            g.setClip(0, 0, 132, 176 - GameData.hudHeight);
            GameData.input.paint(g, GameData.cameraX, GameData.cameraY);

            g.setClip(0, 0, 132, 176 - GameData.hudHeight);
            GameData.level.paint(g, GameData.cameraX, GameData.cameraY);

            g.setClip(0, 0, 132, 176 - GameData.hudHeight);
            GameData.weapons.render(g, GameData.cameraX, GameData.cameraY, true);

            // HUD panel at the bottom of the screen
            g.setClip(0, 176 - GameData.hudHeight, 132, GameData.hudHeight);
            // Anchor 20 is TOP | LEFT, placing the panel at the top of the HUD area.
            g.drawImage(GameData.iconImageAlt, 0, 176 - GameData.hudHeight, 20);

            // tickFlag marks only the frame on which the one-second tick fires; minScroll is reset
            // here and compared with reloadTimer below.
            GameData.tickFlag = false;
            GameData.minScroll = -6;

            // The full HUD image is drawn only when something requested a redraw, and the flag is
            // consumed so the next frame skips it.
            if (GameData.redrawNeeded) {
                g.drawImage(GameData.hudImage, 0, 176 - GameData.hudImage.getHeight(), 0);
                GameData.redrawNeeded = false;
                hudVisible = true;
            } else {
                hudVisible = false;
            }

            // Advance the level clock once per second
            if (System.currentTimeMillis() - lastSecondTick > 1000L) {
                // lastSecondTick starts at 0, so the first gameplay frame ticks at once; while
                // gameOver is set the clock stops but tickFlag still fires.
                lastSecondTick = System.currentTimeMillis();
                if (!GameData.gameOver) {
                    GameData.kills++;
                }
                GameData.tickFlag = true;
            }

            // Bars
            g.setColor(0x000000);
            g.fillRect(32, 140, 50, 3);
            g.fillRect(32, 148, 50, 3);
            g.fillRect(96, 149, 28, 20);
            g.setColor(0xFF0000);
            // Bar widths are shield / 2 and maxShield / 4 inside 50-pixel black backgrounds, so
            // they fill at 100 and 200; shield 64 draws 32 pixels.
            g.fillRect(32, 140, GameData.shield >> 1, 3);
            g.fillRect(32, 148, GameData.maxShield >> 2, 3);

            // Coins show as one digit clamped to 9 and are hidden when negative or on a frame
            // where the full HUD image was redrawn.
            if (!hudVisible && GameData.coins > -1) {
                if (GameData.coins < 10) {
                    drawNumber(g, GameData.coins, 1, 5, 144);
                } else {
                    drawNumber(g, 9, 1, 5, 144);
                }
            }

            // Remaining time
            if (GameData.kills >= 0) {
                // Remaining seconds as three digits; a negative kills value shows 000.
                drawNumber(g, 300 - GameData.kills, 3, 101, 154);
            } else {
                drawNumber(g, 0, 3, 101, 154);
            }

            // minScroll is set to -6 earlier on every frame, so the seven-digit value is drawn on
            // every frame unless it equals -6.
            if (GameData.reloadTimer != GameData.minScroll) {
                drawNumber(g, GameData.reloadTimer, 7, 35, 154);
                GameData.minScroll = GameData.reloadTimer;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        drawingHud = false;
    }

    // Draws a number with the given digit count from the 6x9 digit strip
    private void drawNumber(Graphics graphics, int value, int digits, int xOff, int y) {
        // Draws each digit by clipping a 6x9 window at the current position and drawing the digit
        // strip shifted left by digit * 6 pixels, so only that glyph shows.
        try {
            remaining = value;
            // place starts at the highest power of ten for the digit count; counts above 7 use
            // 1000000 while the loop still draws every requested digit.
            switch (digits) {
                case 1:
                    place = 1;
                    break;
                case 2:
                    place = 10;
                    break;
                case 3:
                    place = 100;
                    break;
                case 4:
                    place = 1000;
                    break;
                case 5:
                    place = 10000;
                    break;
                case 6:
                    place = 100000;
                    break;
                case 7:
                    place = 1000000;
                    break;
                default:
                    place = 1000000;
                    break;
            }

            // Example: value 275 with 3 digits gives 2 (place 100, remaining 75), then 7 (place
            // 10, remaining 5), then 5 (place 1), advancing 6 pixels each time; a value wider than
            // the digit count gives a leading digit above 9.
            for (int d = 0; d < digits; d++) {
                digit = remaining / place;
                graphics.setClip(xOff, y, 6, 9);
                graphics.drawImage(GameData.bulletImage, xOff - digit * 6, y, 20);
                remaining -= digit * place;
                place /= 10;
                xOff += 6;
            }
            // The full-screen clip is restored so later drawing is not limited to the last digit
            // cell.
            graphics.setClip(0, 0, 132, 176);
            return;
        } catch (Exception ex) {
        }
    }

    // === INPUT HANDLING ===

    // Key release
    public static final void releaseKey(int keyCode, int gameAction) {
        // Any release ends the wait that a screen switch starts.
        busy = false;
        // Bits of frameCounter mirror the held flags: 1 left, 2 right, 4 up or fire, 8 down or
        // jump, 0x10 duck, 0x80 shoot, 0x100 switch, 0x200 boost, 0x400 bomb, 0x800 grab.
        lastFlags = GameData.frameCounter;

        switch (keyCode) {

            // Key -12 can set bomb or grab depending on state when pressed, so its release clears
            // pause, bomb and grab together.
            case -12:
                GameData.pauseHeld = false;
                GameData.bombHeld = false;
                // Each release clears the bit its press sets.
                GameData.frameCounter &= ~0x400;
                GameData.grabHeld = false;
                GameData.frameCounter &= ~0x800;
                break;

            case -4: // Right softkey
                GameData.grabHeld = false;
                GameData.frameCounter &= ~0x800;
                break;

            case -1: // Left softkey
                GameData.bombHeld = false;
                GameData.frameCounter &= ~0x400;
                break;

            case '#':
            case '*':
                GameData.ducking = false;
                GameData.frameCounter &= ~0x10;
                break;

            case '0':
                GameData.boostHeld = false;
                GameData.frameCounter &= ~0x200;
                break;

            case '1':
                GameData.fireHeld = false;
                GameData.frameCounter &= ~4;
                break;

            case '3':
                GameData.fireHeld = false;
                GameData.frameCounter &= ~4;
                break;

            case '7':
                GameData.shootHeld = false;
                GameData.frameCounter &= ~0x80;
                break;

            case '9':
                GameData.switchHeld = false;
                GameData.frameCounter &= ~0x100;
                break;

            default:
                break;
        }

        switch (gameAction) {
            case Canvas.UP:
                GameData.fireHeld = false;
                GameData.frameCounter &= ~4;
                break;

            case Canvas.LEFT:
                GameData.moveLeft = false;
                GameData.frameCounter &= ~1;
                break;

            case Canvas.RIGHT:
                GameData.moveRight = false;
                GameData.frameCounter &= ~2;
                break;

            case Canvas.DOWN:
                GameData.jumpHeld = false;
                GameData.frameCounter &= ~8;
                break;

            case Canvas.FIRE:
                GameData.ducking = false;
                GameData.frameCounter &= ~0x10;
                break;

            default:
                break;
        }
    }

    // Key press
    public static final void pressKey(int keyCode, int gameAction) {
        // Both switches run, so one key can set a flag through its code and another through its
        // game action; for example a keypad key that maps to UP sets fireHeld through the second
        // switch.
        lastKey = keyCode;
        lastFlags = GameData.frameCounter;

        switch (keyCode) {

            // In the menu key -12 acts as bomb, elsewhere as grab; pauseHeld is set in both cases.
            case -12:
                GameData.pauseHeld = true;
                if (state == 1) {
                    GameData.bombHeld = true;
                    GameData.frameCounter |= 0x400;
                    break;
                }
                GameData.grabHeld = true;
                GameData.frameCounter |= 0x800;
                break;

            case -4: // Right softkey
                GameData.grabHeld = true;
                GameData.frameCounter |= 0x800;
                break;

            case -1: // Left softkey
                GameData.bombHeld = true;
                GameData.frameCounter |= 0x400;
                break;

            case '#':
            case '*':
                // In the menu these keypad keys are ignored here, though their game action below
                // may still apply.
                if (state != 1) {
                    GameData.ducking = true;
                    GameData.frameCounter |= 0x10;
                }
                break;

            case '0':
                GameData.boostHeld = true;
                GameData.frameCounter |= 0x200;
                break;

            case '1':
                if (state != 1) {
                    GameData.fireHeld = true;
                    GameData.frameCounter |= 4;
                }
                break;

            case '3':
                if (state != 1) {
                    GameData.fireHeld = true;
                    GameData.frameCounter |= 4;
                }
                break;

            case '7':
                GameData.shootHeld = true;
                GameData.frameCounter |= 0x80;
                break;

            case '9':
                GameData.switchHeld = true;
                GameData.frameCounter |= 0x100;
                break;

            default:
                break;
        }

        switch (gameAction) {
            case Canvas.UP:
                GameData.fireHeld = true;
                GameData.frameCounter |= 4;
                break;

            case Canvas.LEFT:
                GameData.moveLeft = true;
                GameData.frameCounter |= 1;
                break;

            case Canvas.RIGHT:
                GameData.moveRight = true;
                GameData.frameCounter |= 2;
                break;

            case Canvas.DOWN:
                GameData.jumpHeld = true;
                GameData.frameCounter |= 8;
                break;

            case Canvas.FIRE:
                // FIRE only ducks when neither softkey flag is held, so pressing it together with
                // a softkey does not also duck.
                if (!GameData.bombHeld && !GameData.grabHeld) {
                    GameData.ducking = true;
                    GameData.frameCounter |= 0x10;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Key events are dropped while paused, so no held flag can change until showNotify resumes the
     * game.
     */
    protected final void keyPressed(int keyCode) {
        if (TurricanMidlet.paused) {
            return;
        }
        pressKey(keyCode, getGameAction(keyCode));
    }

    /**
     * A release while paused is also dropped, so a key let go during a pause keeps its held flag
     * and its frameCounter bit.
     */
    protected final void keyReleased(int keyCode) {
        if (TurricanMidlet.paused) {
            return;
        }
        busy = false;
        releaseKey(keyCode, getGameAction(keyCode));
    }

    // === ANIMATION STATE VARIABLES ===

    int spinAngle = 0;
    /**
     * Current phase of drawEndSequence: 0 set-up, 1 to 3 the cube over the level, 10 to 14 the
     * space scene and credits; phase 0 is set again when the sequence ends.
     */
    int phase = 0;
    int rotationPhase = 0;

    // Rotation angles
    int fadeA = 0;
    int fadeB = 0;
    int fadeC = 0;
    /**
     * Added to every frame by drawEndSequence and adjusted per phase; drawCube uses it as the
     * cube's scale, so the net change per frame grows or shrinks the cube.
     */
    int timer = 30;

    // Positions in 16.16 fixed point
    int offsetX = 0;
    /**
     * 16.16 values: 66 << 16 is 4325376 and 88 << 16 is 5767168, the screen centre; drawCube
     * shifts them right by 16 to get pixels.
     */
    int offsetY = 0;
    int offsetXTarget = 0;
    int offsetYTarget = 0;
    int scrollX = 0;
    int scrollY = 0;
    int spriteX = 0;
    int spriteY = 0;

    // Star positions
    int[][] starPositions = new int[32][2];
    // Star colors
    int[] starColors = new int[32];

    // Target rotation angles
    int fadeATarget = 0;
    int fadeBTarget = 0;
    int fadeCTarget = 0;
    /**
     * Which credit sprite group phase 13 shows, 0 to 4; it reaches 5 on the frame phase 14 begins.
     */
    int sceneIndex = 0;
    /**
     * X of the credit group; each group moves one pixel per frame from -96 to 229, after starting
     * at -64 for the first group.
     */
    int sceneX = -64;

    /**
     * Scratch values shared by initStars and drawStars.
     */
    int index, starSize, starX, starY;

    /**
     * Plays one frame of the closing sequence per call; the phase field carries progress between
     * frames and every phase ends by setting the next phase's targets.
     */
    public final void drawEndSequence(Graphics g) {
        // Net timer change per frame: +20 in phase 1, 0 in phase 2, -30 in phase 3, +40 in phase
        // 10, -45 in phase 14.
        timer += 20;

        switch (phase) {
            case 0:
                GameData.creditPartBottom.limitY = 176;
                phase = 1;
                timer = 30;
                initStars();
                offsetX = 0;
                offsetY = 0;
                // Screen centre (66, 88) in 16.16 fixed point
                offsetXTarget = 4325376;
                offsetYTarget = 5767168;
                // fadeC is not set here, so it starts from wherever the previous sequence left it
                // and moves toward 256.
                fadeA = 512;
                fadeATarget = 256;
                fadeB = 512;
                fadeBTarget = 0;
                fadeCTarget = 256;
                // Hands the player's position to GameData.hud as a target, so the view follows the
                // player while the cube is drawn over the level.
                GameData.hud.setTarget(GameData.player.getX(), GameData.player.getY(), 1, 1);
                break;

            case 1:
                GameData.hud.update();
                GameData.weapons.render(g, GameData.cameraX, GameData.cameraY, false);
                g.setClip(0, 0, 132, 176 - GameData.hudHeight);
                GameData.input.paint(g, GameData.cameraX, GameData.cameraY);
                g.setClip(0, 0, 132, 176);
                drawCube(g);

                // A step of 16384 is a quarter pixel, so reaching the centre from 0 takes 264
                // frames in x.
                if (offsetX < offsetXTarget) {
                    offsetX += 16384;
                }
                if (offsetY < offsetYTarget) {
                    offsetY += 16384;
                }
                if (offsetX > offsetXTarget) {
                    offsetX -= 16384;
                }
                if (offsetY > offsetYTarget) {
                    offsetY -= 16384;
                }

                // Update rotation angles gradually
                if (fadeA < fadeATarget) {
                    fadeA += 2;
                }
                if (fadeB < fadeBTarget) {
                    fadeB += 2;
                }
                if (fadeC < fadeCTarget) {
                    fadeC += 2;
                }
                if (fadeA > fadeATarget) {
                    fadeA -= 2;
                }
                if (fadeB > fadeBTarget) {
                    fadeB -= 2;
                }
                if (fadeC > fadeCTarget) {
                    fadeC -= 2;
                }

                // The switch waits for x alone; y has a shorter distance to travel and is already
                // at its target by then.
                if (offsetX >= offsetXTarget) {
                    phase = 2;
                    fadeATarget = 300;
                    fadeBTarget = 32;
                    fadeCTarget = 300;
                    offsetXTarget = 8650752;
                    offsetYTarget = -1310720;
                    scrollY = 0;
                }
                break;

            case 2:
                // Cancels the +20 added at the top, so the cube keeps its size while the view
                // shakes.
                timer -= 20;
                GameData.hud.update();
                GameData.weapons.render(g, GameData.cameraX, GameData.cameraY, false);
                g.setClip(0, 0, 132, 176 - GameData.hudHeight);

                // Shake the level view temporarily
                GameData.cameraY += scrollY;
                // cameraY is offset only around this paint call and restored right after, so the
                // camera state itself is unchanged.
                GameData.input.paint(g, GameData.cameraX, GameData.cameraY);
                GameData.cameraY -= scrollY;
                drawCube(g);

                // scrollY runs 0 to 35, giving 36 frames of downward offset before phase 3.
                scrollY++;
                if (scrollY > 35) {
                    scrollY = 0;
                    phase = 3;
                }
                break;

            case 3:
                // With the +20 added at the top the cube shrinks by 30 per frame as it moves half
                // a pixel per frame toward (132, -20).
                timer -= 50;
                GameData.hud.update();
                GameData.weapons.render(g, GameData.cameraX, GameData.cameraY, false);
                g.setClip(0, 0, 132, 176 - GameData.hudHeight);
                drawCube(g);

                if (offsetX < offsetXTarget) {
                    offsetX += 32768;
                }
                if (offsetY < offsetYTarget) {
                    offsetY += 32768;
                }
                if (offsetX > offsetXTarget) {
                    offsetX -= 32768;
                }
                if (offsetY > offsetYTarget) {
                    offsetY -= 32768;
                }

                if (fadeA < fadeATarget) {
                    fadeA++;
                }
                if (fadeB < fadeBTarget) {
                    fadeB++;
                }
                if (fadeC < fadeCTarget) {
                    fadeC++;
                }
                if (fadeA > fadeATarget) {
                    fadeA--;
                }
                if (fadeB > fadeBTarget) {
                    fadeB--;
                }
                if (fadeC > fadeCTarget) {
                    fadeC--;
                }

                // Phase 10 starts once the cube's y goes above the screen top; the cube is then
                // placed at (20, 88) in pixels and aimed at (132, 176).
                if (offsetY < 0) {
                    phase = 10;
                    fadeA = 768;
                    fadeB = 0;
                    fadeC = 0;
                    fadeATarget = 768;
                    fadeBTarget = 8;
                    fadeCTarget = 1023;
                    offsetX = 1310720;
                    offsetY = 5767168;
                    offsetXTarget = 8650752;
                    offsetYTarget = 11534336;
                    timer = 30;
                }
                break;

            case 10:
                // Together with the +20 added at the top the cube grows by 40 per frame, so from
                // 30 it passes 4000 after about 100 frames.
                timer += 20;
                g.setColor(0x000000); // Clear canvas
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawSphere(g);
                drawCube(g);

                if (offsetX < offsetXTarget) {
                    offsetX += 8192;
                }
                if (offsetY < offsetYTarget) {
                    offsetY += 8192;
                }
                if (offsetX > offsetXTarget) {
                    offsetX -= 8192;
                }
                if (offsetY > offsetYTarget) {
                    offsetY -= 8192;
                }

                if (fadeA < fadeATarget) {
                    fadeA++;
                }
                if (fadeB < fadeBTarget) {
                    fadeB++;
                }
                if (fadeC < fadeCTarget) {
                    fadeC++;
                }
                if (fadeA > fadeATarget) {
                    fadeA--;
                }
                if (fadeB > fadeBTarget) {
                    fadeB--;
                }
                if (fadeC > fadeCTarget) {
                    fadeC--;
                }

                // Swing back and forth around the Y axis
                if (fadeBTarget == fadeB) {
                    // With a target of 8 from phase 3, fadeB climbs one unit per frame to 8, the
                    // target becomes -8, it falls to -8, and so on.
                    fadeBTarget = -fadeBTarget;
                }

                // Next the cube is aimed at (132, -60) pixels, which phase 11 approaches one pixel
                // per frame vertically.
                if (timer > 4000) {
                    offsetXTarget = 8650752;
                    offsetYTarget = -3932160;
                    fadeBTarget = 48;
                    fadeCTarget = 256;
                    phase = 11;
                }
                break;

            case 11:
                g.setColor(0x000000);
                g.fillRect(0, 0, 132, 176);

                drawStars(g);
                drawSphere(g);

                drawCube(g);

                if (offsetX < offsetXTarget) {
                    offsetX += 32768;
                }

                if (offsetY < offsetYTarget) {
                    offsetY += 65536;
                }

                if (offsetX > offsetXTarget) {
                    offsetX -= 32768;
                }
                if (offsetY > offsetYTarget) {
                    offsetY -= 65536;
                }

                if (fadeA < fadeATarget) {
                    fadeA++;
                }
                if (fadeB < fadeBTarget) {
                    fadeB++;
                }
                if (fadeC < fadeCTarget) {
                    fadeC++;
                }
                if (fadeA > fadeATarget) {
                    fadeA--;
                }
                if (fadeB > fadeBTarget) {
                    fadeB--;
                }
                if (fadeC > fadeCTarget) {
                    fadeC--;
                }

                // Compares whole pixels: once the cube is more than 45 pixels above the top edge
                // the stars and sphere scroll on their own.
                if (offsetY >> 16 < -45) {
                    phase = 12;
                }

                break;

            case 12:
                g.setColor(0x000000);
                g.fillRect(0, 0, 132, 176);

                drawStars(g);
                drawSphere(g);

                // Stars and sphere drift left and down one pixel per frame; after 129 frames
                // scrollX is below -128 and the credits begin, with the drift left in place.
                scrollX--;
                scrollY++;

                // drawSphere takes its centre from scrollX and scrollY, so the sphere drifts with
                // the stars.
                if (scrollX < -128) {
                    phase = 13;
                }
                break;

            case 13:
                g.setColor(0x000000);
                g.fillRect(0, 0, 132, 176);
                g.setClip(0, 0, 132, 176);
                drawStars(g);

                // Each group crosses from off-screen left to past the 132-pixel right edge before
                // the next one starts at -96.
                sceneX++;
                if (sceneX > 228) {
                    sceneIndex++;
                    sceneX = -96;
                    // After group 4 the cube is placed at pixel (66, 206), below the screen, with
                    // scale 6000, and phase 14 brings it up to the centre.
                    if (sceneIndex > 4) {
                        fadeA = 256;
                        fadeB = 0;
                        fadeC = 256;
                        fadeATarget = 256;
                        fadeBTarget = 0;
                        fadeCTarget = 256;
                        offsetX = 4325376;
                        offsetY = 13500416;
                        offsetXTarget = 4325376;
                        offsetYTarget = 5767168;
                        timer = 6000;

                        phase = 14;

                    }
                }

                // Each case positions and paints one sprite group around sceneX; case 1 places
                // four parts at fixed offsets from one point, and case 3 repaints one sprite eight
                // times on a diagonal.
                switch (sceneIndex) {
                    case 0:
                        GameData.jumpSprite.setState(0);
                        GameData.jumpSprite.setRefPixelPosition2(sceneX, 100);
                        GameData.jumpSprite.paint2(g);
                        break;

                    case 1:
                        spriteX = sceneX;
                        spriteY = 80;
                        GameData.creditPartRight.setRefPixelPosition2(spriteX + 12, spriteY - 8);
                        GameData.creditPartRight.setState(0);
                        GameData.creditPartRight.paint2(g);
                        GameData.creditPartLeft.setRefPixelPosition2(spriteX - 52, spriteY + 8);
                        GameData.creditPartLeft.setState(0);
                        GameData.creditPartLeft.paint2(g);
                        GameData.creditPartTop.setRefPixelPosition2(spriteX - 33, spriteY - 38);
                        GameData.creditPartTop.setState(0);
                        GameData.creditPartTop.paint2(g);
                        GameData.creditPartBottom.setRefPixelPosition2(spriteX - 20, spriteY + 64);
                        GameData.creditPartBottom.setState(0);
                        GameData.creditPartBottom.paint2(g);

                        break;
                    case 2:
                        GameData.creditWalkerInner.setState(1);
                        GameData.creditWalkerInner.setRefPixelPosition2(sceneX - 30, 100);
                        GameData.creditWalkerInner.paint2(g);
                        GameData.creditWalkerOuter.setState(1);
                        GameData.creditWalkerOuter.setRefPixelPosition2(sceneX - 66, 100);
                        GameData.creditWalkerOuter.paint2(g);
                        GameData.creditWalkerInner.setState(0);
                        GameData.creditWalkerInner.setRefPixelPosition2(sceneX + 30, 100);
                        GameData.creditWalkerInner.paint2(g);
                        GameData.creditWalkerOuter.setState(0);
                        GameData.creditWalkerOuter.setRefPixelPosition2(sceneX + 66, 100);
                        GameData.creditWalkerOuter.paint2(g);
                        break;
                    case 3:
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX - 40, 50);
                        GameData.creditChainSprite.paint2(g);
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX - 30, 60);
                        GameData.creditChainSprite.paint2(g);
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX - 20, 70);
                        GameData.creditChainSprite.paint2(g);
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX - 10, 80);
                        GameData.creditChainSprite.paint2(g);
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX, 90);
                        GameData.creditChainSprite.paint2(g);
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX + 10, 100);
                        GameData.creditChainSprite.paint2(g);
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX + 20, 110);
                        GameData.creditChainSprite.paint2(g);
                        GameData.creditChainSprite.setRefPixelPosition2(sceneX + 30, 120);
                        GameData.creditChainSprite.paint2(g);
                        break;
                    case 4:
                        GameData.creditFinalSprite.setState(0);
                        GameData.creditFinalSprite.setRefPixelPosition2(sceneX, 100);
                        GameData.creditFinalSprite.paint2(g);
                        break;
                    default:
                        break;
                }
                break;

            case 14:
                // With the +20 added at the top the scale drops by 45 per frame, so from 6000 the
                // cube shrinks below 30 after about 133 frames.
                timer -= 65;

                g.setColor(0x000000);
                g.fillRect(0, 0, 132, 176);
                drawStars(g);
                drawSphere(g);
                drawCube(g);

                if (offsetX < offsetXTarget) {
                    offsetX += 32768;
                }

                if (offsetY < offsetYTarget) {
                    offsetY += 32768;
                }

                if (offsetX > offsetXTarget) {
                    offsetX -= 32768;
                }
                if (offsetY > offsetYTarget) {
                    offsetY -= 32768;
                }

                // Sequence finished: reset and return to the menu
                if (timer < 30) {
                    // Resets everything the next run depends on, then switches to menu screen 21
                    // exactly as the grab shortcut in paint() does.
                    phase = 0;
                    sceneIndex = 0;
                    scrollX = 0;
                    scrollY = 0;
                    timer = 30;
                    fadeA = fadeB = fadeC = 0;

                    logo.stateStart = System.currentTimeMillis();
                    state = 1;
                    logo.screen = 21;
                    logo.stop();
                    logo.pendingStep = 1;
                    logo.screenChanged = true;
                    busy = true;
                    sceneInit = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Initialize star field: 32 stars at random positions with random colors
     */
    public final void initStars() {
        // Runs once per sequence from phase 0, so each closing sequence gets a new star field.
        index = 0;
        while (index < 32) {
            starPositions[index][0] = GameData.randomBelow(132);  // Random X position
            starPositions[index][1] = GameData.randomBelow(176); // Random Y position
            // Only the blue byte and red byte are set, each to 191 plus a random value below 64;
            // green stays 0.
            starColors[index] = (GameData.randomBelow(64) + 191) + ((GameData.randomBelow(64) + 191) << 16);
            index++;
        }
    }

    /**
     * Draws each star as a cross at its stored position plus the scroll offset, wrapped once per
     * axis onto the screen.
     */
    public final void drawStars(Graphics g) {
            starSize = 1;
            for (index = 0; index < 32; index++) {
                g.setColor(starColors[index]);
                starX = starPositions[index][0] + scrollX;
                starY = starPositions[index][1] + scrollY;
                // Wrap around the screen edges
                if (starX > 132) {
                    starX -= 132;
                }
                if (starX < 0) {
                    starX += 132;
                }
                if (starY > 176) {
                    starY -= 176;
                }
                if (starY < 0) {
                    starY += 176;
                }

                // Bits 0, 1 and 3 are clear only for indices 0, 4, 16 and 20, so those four stars
                // draw larger crosses reaching 2 pixels from the centre.
                if ((index & 11) != 0) {
                    g.drawLine(starX - starSize, starY, starX + starSize, starY);
                    g.drawLine(starX, starY - starSize, starX, starY + starSize);
                } else {
                    g.drawLine(starX - 2, starY, starX + 2, starY);
                    g.drawLine(starX, starY - 2, starX, starY + 2);
                }
            }
    }

    // Render the cube model

    public final void drawCube(Graphics g){
        // Centre comes from the 16.16 offsets, scale from timer, and the rotation from the three
        // angle fields, so the phases animate the cube only by changing those fields.
        GameData.trig.centerX = offsetX >> 16;
        GameData.trig.centerY = offsetY >> 16;
        // timer is cast to short, so scales above 32767 would wrap; the phases keep it at 6000 or
        // less.
        GameData.trig.scale = (short) timer;
        Renderer3D.initialized = true;
        GameData.trig.loadIdentity();
        GameData.trig.rotateX((short) fadeA);
        GameData.trig.rotateY((short) fadeB);
        GameData.trig.rotateZ((short) fadeC);
        GameData.trig.applyRotation();
        GameData.trig.shiftBits = 16;
        GameData.trig.render(GameData.cubeVertices, GameData.cubeFaces, GameData.cubeFaceColors, g);
    }

    // Render the rotating sphere model
    public final void drawSphere(Graphics g) {
        // Centre follows the star scroll, so the sphere moves with the stars in phase 12.
        GameData.trig.centerX = 33 + scrollX;
        GameData.trig.centerY = 132 + scrollY;
        GameData.trig.scale = 3000;
        Renderer3D.initialized = true;
        GameData.trig.loadIdentity();
        GameData.trig.rotateX((short) rotationPhase);
        GameData.trig.rotateZ((short) 128);
        // The X angle advances 2 per frame and is kept within 0 to 1023; at 1024 it wraps to 0.
        rotationPhase += 2;
        if (rotationPhase > 1023) {
            rotationPhase -= 1024;
        }
        // The sphere is pushed 500 units along z before the rotation is applied, and drawn with
        // shiftBits 11 where the cube uses 16.
        GameData.trig.translate(0, 0, -500);
        GameData.trig.applyRotation();
        GameData.trig.shiftBits = 11;
        GameData.trig.render(GameData.sphereVertices, GameData.sphereFaces, GameData.sphereFaceColors, g);
    }

}
