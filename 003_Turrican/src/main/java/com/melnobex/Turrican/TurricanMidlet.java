/*
 * Starts the game as a MIDlet. The first startApp copies application and system properties into
 * GameData, shows a full-screen GameCanvas2 and runs it on its own thread. Later pauses and
 * resumes only set the static paused and resumeRequested flags.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TurricanMidlet extends MIDlet
{
	public GameCanvas2 canvas;
	
	public static Display display;
	
	public static Thread gameThread;
	public static TurricanMidlet instance;
		
	public static boolean paused;
	public static boolean resumeRequested;
	
	public void startApp ()
	{
		// instance is set only in this branch, so later startApp calls, which the platform makes
		// when resuming after pauseApp, take the flag branch.
		if (instance == null)
		{
			GameData.version = getAppProperty("MIDlet-Version");
			GameData.locale = System.getProperty("microedition.locale");
			GameData.languageOverride = getAppProperty("language_override");
			System.out.println("READ IN: " + GameData.languageOverride);
			if (GameData.version == null)
			{
				GameData.version = "V?.??";
			}
			// The property only has to be present to enable the unlock; its value is not examined.
			if (getAppProperty("CHEAT_UNLOCK") != null)
			{
				GameData.cheatUnlock = true;
			}
			else
			{
				GameData.cheatUnlock = false;
			}
			
			instance = this;
			canvas = new GameCanvas2();
			canvas.setFullScreenMode(true);

			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			
			// The canvas serves as the thread's Runnable.
			gameThread = new Thread(canvas);
			gameThread.start();
			
			canvas.resume();
		}
		else
		{
			paused = false;
			resumeRequested = true;
		}
	}

	public void pauseApp ()
	{
		resumeRequested = true;
		paused = true;
	}

	public void destroyApp (boolean unconditional)
	{
		
	}

	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
