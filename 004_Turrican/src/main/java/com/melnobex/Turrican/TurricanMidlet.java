/*
 * Starts, pauses and resumes the game as a MIDlet: the first startApp records the instance, reads
 * the version with a "?.??" fallback, creates the GameCanvas, shows it and starts its loop; later
 * startApp calls resume by clearing paused, while pauseApp sets it; both clear Game.animating.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TurricanMidlet extends MIDlet {

	public static TurricanMidlet instance;
	public static Display display;
	public static String version;

	public static GameCanvas gameScreen;

	public static boolean paused;

	public final void startApp() {
		// A non-null instance means the platform is resuming after pauseApp, so setup is skipped.
		if (instance == null) {
			version = getAppProperty("MIDlet-Version");
			if (version == null) {
				version = "?.??";
			}

			/* LOCALE SUPPORT */
			String locale = System.getProperty("microedition.locale");
			String locale_override = getAppProperty("language_override");

			instance = this;
			gameScreen = new GameCanvas();
			display = Display.getDisplay(this);
			display.setCurrent(gameScreen);
			gameScreen.startGameLoop();

			return;
		}
		paused = false;
		Game.animating = false;
	}

	public final void pauseApp() {
		paused = true;
		Game.animating = false;
	}

	public final void destroyApp(boolean unconditional) {
		gameScreen = null;
	}

	/**
	 * The platform does not call destroyApp after notifyDestroyed, so quit calls it first.
	 */
	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
