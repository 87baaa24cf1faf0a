package com.melnobex.Turrican;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** Starts the MIDlet on the emulator's runtime and drives it as a player would. */
final class Emu {
    /**
     * Raw key codes handed to the display as the device sends them; the constant names say which
     * key each one is in these tests.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static TurricanMidlet midlet;

    interface Cond {
        boolean met();
    }

    /** Starts the program; the splash timeline is taken as already shown. */
    static TurricanMidlet start() {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new TurricanMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // Set before startApp so the very first frame already sees the backdated start time.
        GameState.gameTime = System.currentTimeMillis() - 20000L;
        // stopAll runs this at every restart and after each test, so this start's game is stopped
        // before another start of the program begins.
        FreshStart.cleanups.add(new Runnable() {
            public void run() {
                if (midlet.gameScreen != null) midlet.gameScreen.stopGame();
                TurricanMidlet.isPaused = true;
            }
        });
        midlet.startApp();
        return midlet;
    }

    /** Starts the program and waits for the main menu. */
    static void toMenu() {
        start();
        waitFor("main menu", new Cond() {
            public boolean met() {
                return GameScreen.gameState == 1 && GameScreen.gameManager.menuState == 0;
            }
        });
    }

    /** Waits for the canvas state and, in the menus (state 1), for GameManager's menu. */
    static void waitState(final int state, final int menu) {
        waitFor("state " + state + " menu " + menu, new Cond() {
            public boolean met() {
                return GameScreen.gameState == state && (state != 1 || GameScreen.gameManager.menuState == menu);
            }
        });
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int code, long ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
        // The gap after the release lets the game see the key go up before any next press.
        sleep(120);
    }

    /** Main menu: single player, campaign, continue: the campaign map. */
    static void toMap() {
        key(RIGHT);
        key(DOWN);
        key(RIGHT);
        key(RIGHT);
        waitState(1, 103);
    }

    /** The lines of the text screen. */
    static String text() {
        // Joined with "|" because the tests compare whole screens against strings in that form.
        return String.join("|", HudDisplay.bossLines);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and holds a key for about three frames, as the canvas receives it. */
    static void key(int code) {
        display().keyPressed(code);
        sleep(180);
        display().keyReleased(code);
        sleep(120);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Cond c) {
        // Each wait gets 20 s; past that it fails with the name of what it was waiting for.
        long end = System.currentTimeMillis() + 20000L;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }
}
