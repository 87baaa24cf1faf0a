/*
 * Starts the game as a MIDP application. On the first start it reads jad properties, creates the
 * GameScreen and makes it the current full-screen display. Later lifecycle calls only set or clear
 * paused and clear GameState.wantBomb. The static fields give other code access to the MIDlet,
 * display and canvas.
 */
package com.melnobex.turrican;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TurricanMidlet
extends MIDlet
{
     public static TurricanMidlet  instance;
     public static Display   display;
     public static String      version;
     public static GameScreen     canvas;

     public static boolean   paused;

     public final void startApp()
     {
          // The application manager calls startApp again when resuming from a pause, so instance
          // tells a first start apart from a resume.
          if ( instance == null )
          {
               version = getAppProperty( "MIDlet-Version" );
               if ( version == null ) {
                    // Used when the jad gives no MIDlet-Version.
                    version = "V?.??";
               }

               // the locale and the jad language override are queried but not used
               System.getProperty( "microedition.locale" );
			getAppProperty( "language_override" );

				 // load sound and cheat settings from the jad
				 loadSettings();

               instance = this;

               canvas = new GameScreen();

               display = Display.getDisplay( this );

               display.setCurrent(canvas);
               canvas.setFullScreenMode(true);
               canvas.start();
          }
          else
          {
               paused = false;
               GameState.wantBomb = false;
          }
     }

     private final void loadSettings()
     {
          String tmp;

          // Only an exact OFF after trimming clears GameState.wantFlyerA; an absent key or any
          // other value leaves it unchanged.
          if ( (tmp = getAppProperty( "Default-Sound" )) != null )
          {
               tmp = tmp.trim();
               if ( tmp.equals( "OFF" ) )
               {
                    GameState.wantFlyerA = false;
               }
          }

          if ( (tmp = getAppProperty( "Enable-Cheat-Codes" )) != null )
          {
               tmp = tmp.trim();
               // Likewise, only a trimmed true sets GameState.wantShot.
               if ( tmp.equals( "true" ) )
               {
                    GameState.wantShot = true;
               }
          }
     }

     public final void pauseApp()
     {
          paused   = true;
          GameState.wantBomb  = false;
     }

     public final void destroyApp(boolean unconditional)
     {
          canvas = null;
     }

     public final void quit()
     {
          // notifyDestroyed does not call destroyApp, so quit calls it first to drop the canvas.
          destroyApp(true);
          notifyDestroyed();
     }
}
