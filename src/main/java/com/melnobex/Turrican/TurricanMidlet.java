package com.melnobex.Turrican;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TurricanMidlet extends MIDlet
{
	
	public static Display display;
	
	public GameScreen gameScreen;
	
	public static Thread gameThread;
	
	public static TurricanMidlet instance;
	
	public static volatile boolean isPaused;
	
	public static boolean isResumed;
    
    
	/**
	 * The first start builds the one GameScreen and starts its thread. Later calls, which come
	 * after a pause, only set the resume flags.
	 */
	public void startApp() {
		
		if(instance == null)
		{
			//Read the version from the application properties
			GameState.version = this.getAppProperty("MIDlet-Version");
			
			//Read the device locale
			GameState.locale = System.getProperty("microedition.locale");
			
			//Optional language override from the application properties
			GameState.languageOverride = this.getAppProperty("language_override");
			System.out.println("READ IN: " + GameState.languageOverride);
			
			
			if(GameState.version == null)
			{
				GameState.version = "V?.??";
			}
			
			
			//Cheats are unlocked when the CHEAT_UNLOCK property is present.
			GameState.cheatsUnlocked = (this.getAppProperty("CHEAT_UNLOCK") != null);
			
			//Must ONLY create ONE gamescreen!
			instance = this;
			
			// The display is taken first: building the GameScreen reads the settings, which
			// set the backlight on it.
			display = Display.getDisplay(this);
			
			// GameScreen must exist before the game thread is created, because the thread runs it
			// as its Runnable.
			gameScreen = new GameScreen();
			
			//Setup for fullscreen!
			gameScreen.setFullScreenMode(true);
			
			display.setCurrent(gameScreen);
			
			
			//Start our screen, and do the work!
			gameThread = new Thread(gameScreen);
			
			gameThread.start();
			
			//Start the game!
			gameScreen.initGame();
		}else
		{
			isPaused = false;
			isResumed = true;
		}
	}

	/**
	 * Sets both flags; startApp clears isPaused but leaves isResumed set.
	 */
	public void pauseApp() {
		
		isResumed = true;
		isPaused = true;
		
		
	}

	public void destroyApp(boolean unconditional) {
		
	}


	
	public void exitApp() {
		
		this.destroyApp(true);
		
		this.notifyDestroyed();
		
	}
}
