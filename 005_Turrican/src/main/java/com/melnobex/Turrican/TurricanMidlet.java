/*
 * Starts the game as a MIDlet: the first startApp copies version, locale and property values into
 * GameData, shows a full-screen GameCanvas, runs it on its own thread and calls startGame. Later
 * startApp calls and pauseApp only change the static paused and resumed flags.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TurricanMidlet extends MIDlet {
    public static Display display;
    public GameCanvas canvas;
    Thread gameThread;
    public static TurricanMidlet instance;
    public static boolean paused;
    public static boolean resumed;

    public final void startApp() {
        // instance is null only on the first start; starts after a pause skip to the flag updates
        // below.
        if (instance == null) {
            GameData.gameVersion = getAppProperty("MIDlet-Version");
            GameData.locale = System.getProperty("microedition.locale");
            GameData.languageOverride = getAppProperty("language_override");
            System.out.println(new StringBuffer().append("READ IN: ").append(GameData.languageOverride).toString());
            if (GameData.gameVersion == null) {
                GameData.gameVersion = "V?.??";
            }
            GameData.cheatUnlocked = getAppProperty("CHEAT_UNLOCK") != null;
            instance = this;
            this.canvas = new GameCanvas();
            this.canvas.setFullScreenMode(true);
            display = Display.getDisplay(this);
            display.setCurrent(this.canvas);
            this.gameThread = new Thread(this.canvas);
            this.gameThread.start();
            this.canvas.startGame();
            return;
        }
        paused = false;
        resumed = true;
    }

    public final void pauseApp() {
        // A pause sets both flags, and the next startApp clears paused while leaving resumed set.
        resumed = true;
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
