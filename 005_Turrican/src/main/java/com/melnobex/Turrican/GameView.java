/*
 * Runs the game's drawing thread and turns this canvas into a state machine keyed by the static
 * gameState: 0 is a language menu, 1 a splash and loading screen, 2 passes input and drawing to
 * GameState.engine, 5, 6 and 9 draw transitions and scene banners, 10 stops audio and ends the
 * loop, and 11 waits for a confirm after an interrupted load. startThread launches run, which
 * keeps calling repaint, and each paint call both draws the current state and may move to the next
 * one. paint reads key flags in GameState that keyPressed and keyReleased set. hideNotify and
 * showNotify pause the loop, stop audio and, on return, hand any state above 2 to the engine and
 * clear every key flag.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;

public final class GameView extends GameCanvas implements Runnable {


    /** The Frame delay. */
    public static int frameDelay = 24;

 
    /** The Screen Identifiers. */
    public static int gameState = 0;

    /** The Thread to handle drawing. */
    public static Thread gameThread;

    /** The Flag indicating that the game state was interrupted. */
    public static boolean interrupted = false;
    /** The Flag keeping the drawing thread alive. */
    public static boolean running;


    /** The Flag indicating the thread has been started. */
    private boolean started;

    /** The State Timing. */
    private long stateStartTime = -1;

     
    /** The Duration of the title screen. (In milliseconds.) */
    private int splashDuration = 4000;

    /** The Key code pressed at the time of the last event. */
    private int keyCode;

    /** The Key pressed game action as determined from the key mapping. */
    private int gameAction;

    
    // ************************************************************************
    // *                          Public  Methods                             *
    // ************************************************************************

    /**
     * Constructor to initialize the canvas.
     */
    public GameView() {
        // Passing false leaves key events enabled, so keyPressed and keyReleased are called; the
        // GameState flags they set are the only input paint sees.
        super(false);
    }
    
    

    /* (non-Javadoc)
     * @see Canvas.hideNotify
     */
    public final void hideNotify() {
        // Any exception here is swallowed so that hiding the canvas never throws back into the
        // platform; TurricanMidlet.suspended is set first so the run loop stops repainting even if
        // a later step fails.
        try {
            TurricanMidlet.suspended = true;
            GameScene.mapDirty  = true;
            GameScene.lastMapZoom     = -1;

            // Only an interruption during loading is recorded, and it later makes paint show state
            // 11 instead of entering state 2. bossDistX is the width of the progress bar fill
            // drawn in state 1, and it is pulled back here: 100 becomes 79, 50 becomes 47, and 2
            // becomes -1 and is then clamped to 0.
            if (gameState == 1) {
                interrupted = true;

                if (GameState.bossDistX > 79) {
                    GameState.bossDistX = 79;
                } else {
                    GameState.bossDistX -= 3;
                    if (GameState.bossDistX < 0) {
                        GameState.bossDistX = 0;
                    }
                }
            }
            // Each player is stopped in its own try block, so a MediaException from one still lets
            // the other stop and musicPlaying still be cleared.
            try {
                if (GameState.bgmPlayer != null) {
                    GameState.bgmPlayer.stop();
                }
            } catch (MediaException me) {
            }
            try {
                if (GameState.sfxPlayer != null) {
                    GameState.sfxPlayer.stop();
                }
            } catch (MediaException me) {
            }
            GameState.musicPlaying = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * running is set before the thread starts, so the loop condition in run is already true when
     * the new thread first tests it.
     */
    public final void startThread()
    {
    	
    	running = true;
    	gameThread = new Thread(this);
    	gameThread.start();
    }
    
    
    /**
     * Body of the drawing thread; it exits only when running goes false, which paint's state 10
     * does.
     */
    public final void run()
    {
    	// The engine is started before the first frame, and gameState is then forced to the
    	// language menu no matter what it held before.
    	GameState.engine.start();
    	gameState = 0;
        started   = true;

        // Main Game Play Loop.
        while (running) {
            // While suspended, no repaint is requested, so paint and all state changes freeze
            // until showNotify clears the flag.
            if (!TurricanMidlet.suspended) {
                try {
                    if (gameState == 1) {
                        // The loading screen is repainted without sleeping.
                    } else {
                        // With frameDelay at 24 ms, at most about 41 repaint requests are made a
                        // second in every state except loading.
                        Thread.sleep(frameDelay);
                    }
                    
                } catch (Exception ignored) {
                }
                try {
                    repaint();
                } catch (Exception ignored) {
                }
            }
        }

        // Reached only after the loop ends, so quitting happens on this thread after state 10 has
        // stopped the players.
        TurricanMidlet.instance.quit();

    }


    /* (non-Javadoc)
     * @see Canvas.showNotify
     */
    public final void showNotify() {
        // started is set only in run, so before the thread has begun, a showNotify leaves
        // gameState alone. Any state above 2, such as 6 or 9, is handed to the engine through
        // setScreen, and the view falls back to the engine panel state 2.
        if (started) {
            if (gameState > 2 && GameState.engine != null) {
                GameState.engine.setScreen(gameState);
                gameState = 2;
            }
        }
        TurricanMidlet.suspended = false;


        try {
            if (GameState.bgmPlayer != null) {
                GameState.bgmPlayer.stop();
            }
        } catch (MediaException me) {
        }
        try {
            if (GameState.sfxPlayer != null) {
                GameState.sfxPlayer.stop();
            }
        } catch (MediaException me) {
        }
        GameState.musicPlaying = false;

        // Reset the loading step.
        GameState.loadStep = 25;
        
        // Every input flag is cleared because a key released while the canvas was hidden never
        // reaches keyReleased and would otherwise stay held.
        GameState.keyLeft =GameState.keyRight =GameState.keyUp =GameState.keyDown =GameState.keyFire =
        	GameState.keyJump =GameState.keyBomb =GameState.keyAux =GameState.softLeftPressed =GameState.softRightPressed = GameState.keyStar = false;
    }
    
    
    
    /**
     * Each call draws the frame for gameState, and most cases also read and consume key flags or
     * change gameState. A change takes effect on the next repaint from the run loop.
     */
    public final void paint(Graphics g)
    {
    	
    	switch(gameState)
    	{
    		case 1:
        		// Once loading is done, the state changes only after splashDuration has passed
        		// since the first render. If loading finishes before any render, stateStartTime is
        		// still -1, so the elapsed time is the full clock value and the switch happens at
        		// once. A full garbage collection follows the switch.
        		if(GameState.isLoaded()) { 
        			if(System.currentTimeMillis() - stateStartTime > splashDuration) {
        				 if (interrupted) {
      	                    gameState = 11;
      	                } else {
      	                    gameState = 2;
      	                }
        				 System.gc();
        			}
        		}
                else {
                	// Check if it's the first time rendering the canvas.
                    if (stateStartTime == -1) {
                        // Mark the first render.
                        stateStartTime = System.currentTimeMillis();
                    }
                    // Check if we are still in the loading screen duration or not
                    if (System.currentTimeMillis() - stateStartTime < splashDuration) {
        				// Loading splash screen.
            			// Clear the screen to white.
                        g.setColor(0xffffff);
                        // All drawing assumes a fixed 176 by 208 screen; centering uses (176 -
                        // width) >> 1, so a 120 pixel wide image lands at x 28.
                        g.fillRect(0, 0, 176, 208);
                        // Draw the splash image at the center of the display.
                        if (GameState.splashImage != null) 
                            g.drawImage(GameState.splashImage, (176 - GameState.splashImage.getWidth()) >> 1, (208 - GameState.splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                            return;
        				
        				
        			} else {
        				// Clear the screen to black.
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 176, 208);
                        // Draw the background image.
                        if (GameState.backgroundImage != null) {
                            g.drawImage(GameState.backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (GameState.logoImage != null) {
                            g.drawImage(GameState.logoImage, (176 - GameState.logoImage.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(MenuScreen.barBack);
                        g.fillRect(36, 190, 104, 11);
                        g.setColor(MenuScreen.barFill);
                        // The fill starts 2 pixels inside the 104 pixel outline, and its width is
                        // taken directly from GameState.bossDistX, which hideNotify limits to 79.
                        g.fillRect(38, 192, GameState.bossDistX, 8);
                        g.setColor(0x000000);
                        g.drawRect(36, 190, 104, 11);
        				        				
                        // Draw the version.
                        GameState.engine.drawText(g, "V"+TurricanMidlet.version, 2, 206, Graphics.BOTTOM | Graphics.LEFT, 0, 0xffffff);
        			}
        		}
    		break;
    		
    		case 0:
    			// Language menu: the clip is reset because other states narrow it, then the
    			// entries are drawn on the cleared white screen.
    			g.setClip(0, 0, 176, 208);
                // background
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
                //menu list
    			g.setFont(MenuScreen.mainFont);
    			// lineHeight is 208 / (5 + 2) = 29, so the five entries sit at y 29, 58, 87, 116
    			// and 145.
    			for (int index = 0; index < languageNames.length; ++index) {
                    if (index == menuIndex) {
                        // Active mode.
                        g.setColor(0x000000);
                    } else {
                        // Inactive mode.
                        g.setColor(0xafafaf);
                    }
                    g.drawString(languageNames[index], 
                                 88, lineHeight * (index + 1),
                                 Graphics.TOP | Graphics.HCENTER);
                }
    			

                g.setFont(MenuScreen.mainFont);
                g.setColor(0x000000);
                
                // The soft key labels follow the highlighted language. swapSoftKeys mirrors both
                // their positions and which soft key selects, as the checks below show.
                if(GameState.swapSoftKeys) {
                	g.drawString(exitLabels[menuIndex], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
                	g.drawString(selectLabels[menuIndex], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                	g.drawString(exitLabels[menuIndex], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                	g.drawString(selectLabels[menuIndex], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);	
                }
                
                
                // Up and down flags are cleared as soon as they are read, so one press moves the
                // highlight one row. The index is then stepped back to stay within 0 to 4.
                if(GameState.keyDown) {
                	GameState.keyDown = false;
                	menuIndex++;
                	if(menuIndex >= languageNames.length) menuIndex--;                   	
                } else if(GameState.keyUp) {
        			GameState.keyUp = false;
        			menuIndex--;
        			if(menuIndex < 0) menuIndex++;
        		}
                
                // Select also accepts the fire flag and goes to the loading state 1; the exit soft
                // key goes to state 10, which ends the loop on the next frame.
                if(GameState.swapSoftKeys) {
                	if(GameState.softLeftPressed || GameState.keyFire) {
                		GameState.softLeftPressed = false;
                		GameState.keyFire = false;
                		gameState = 1;
                	} else if(GameState.softRightPressed) {
                		gameState = 10;
                	}
                } else {
                	if(GameState.softLeftPressed) {
                		gameState = 10;
                	} else if(GameState.softRightPressed || GameState.keyFire) {
                		GameState.softRightPressed = false;
                		GameState.keyFire = false;
                		gameState = 1;
                	}
                }
    		break;
    		
    		case 2:
    			    		
            // Input reaches the engine only while it reports inputReady; otherwise it gets
            // idleAction.
            if(GameState.engine.inputReady) {
    			// Only one input is handled per frame, in this order: fire, right soft key, left,
    			// right, up, down, then aux or left soft key. A lower flag waits until the higher
    			// ones are clear.
    			if(GameState.keyFire) {
    				GameState.keyFire = false;
    				GameState.engine.releaseAction();
    			} else if(GameState.softRightPressed) {
    				GameState.softRightPressed = false;
    				// The right soft key presses when keys are swapped and releases otherwise, the
    				// mirror of the aux and left soft key branch below.
    				if(GameState.swapSoftKeys)	GameState.engine.pressAction();
    				else						GameState.engine.releaseAction(); 
    			} else if(GameState.keyLeft) {
    				// Left and right are consumed without an engine call.
    				GameState.keyLeft = false;
    				
    			} else if(GameState.keyRight){
    				GameState.keyRight = false;
    				
    			} else if(GameState.keyUp) {
    				// keyUp and keyDown are not cleared here, so while one is held the matching
    				// engine call repeats every frame until keyReleased clears the flag.
    				GameState.engine.cancelAction();
    				
    			} else if(GameState.keyDown) {
    				GameState.engine.nextAction();
    				
    			} else if(GameState.keyAux | GameState.softLeftPressed) {
    				GameState.keyAux = false;
    				GameState.softLeftPressed = false;
    				if(GameState.swapSoftKeys)
    					GameState.engine.releaseAction();
    				else GameState.engine.pressAction();
    			}
    		} else {
    			GameState.engine.idleAction();    				
    		}    		
    		// The clip is reset before the engine draws its panel, because earlier states may have
    		// left it narrowed.
    		g.setClip(0, 0, 176, 208);
    		GameState.engine.paintPanel(g);

    		break;
    		
    		// Scene state: the transition mode is chosen from showHud on every frame, and then all
    		// sprites are cleared and redrawn before any banner.
    		case 6:
                if (GameScene.showHud) {
                	GameState.setTransition(1);
                } else {
                	GameState.setTransition(0);
                }
                // Redraw completely the screen.
                GameState.sprites.clearAll();
                GameState.sprites.drawAll(g);
                
             // Show the banner for five seconds
                if (System.currentTimeMillis() - GameState.stateTime < 5000) {
                    // For five seconds after GameState.stateTime, a centered title is drawn. Game
                    // mode 0 shows bannerText, screen state 0 adds the selected level to its
                    // label, screen state 3 shows nothing, and any other screen state shows its
                    // label alone.
                    g.setFont(MenuScreen.titleFont);
                    g.setClip(0, 0, 176, 208);
                    // Check the game mode.
                    if (GameScene.gameMode == 0) {
                        GameState.engine.drawText(g, GameScene.bannerText, 88, 104, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                        return;
                    }
                    if (GameScene.screenState == 0) {
                        GameState.engine.drawText(g, GameScene.menuLabels[GameScene.screenState] + " " + GameScene.selectedLevel, 88, 104, Graphics.BOTTOM | Graphics.HCENTER,
                                                    0, 0xffffff);
                        return;
                    }
                    if (GameScene.screenState == 3) {
                        // No text.
                        return;
                    }
                    GameState.engine.drawText(g, GameScene.menuLabels[GameScene.screenState], 88, 104, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                }
            break;
            // Wipe state: sprites are drawn into snapshotA, and the screen shows snapshotB left of
            // wipeX and snapshotA from wipeX rightwards, so the new picture spreads as wipeX
            // shrinks.
            case 9:
                // Transition between the screen is taking place.
                try {
                    g.setClip(0, 0, 176, 208);
                    // Redraw completely the screen.
                    GameState.sprites.clearAll();
                    GameState.sprites.drawAll(GameState.snapshotA.getGraphics());
                    g.setClip(GameState.wipeX, 0, 176 - GameState.wipeX, 208);
                    g.drawImage(GameState.snapshotA, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameState.wipeX, 208);
                    g.drawImage(GameState.snapshotB, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 176, 208);
                    // Show the banner for five seconds
                    if (System.currentTimeMillis() - GameState.stateTime < 5000) {
                        g.setFont(MenuScreen.titleFont);
                        g.setClip(0, 0, 176, 208);
                        // Check the game mode.
                        if (GameScene.gameMode == 0) {
                            GameState.engine.drawText(g, GameScene.bannerText, 88, 104, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                        } else {
                            if (GameScene.screenState == 0) {
                                GameState.engine.drawText(g, GameScene.menuLabels[GameScene.screenState] + " " + GameScene.selectedLevel, 88, 104, Graphics.BOTTOM | Graphics.HCENTER,
                                                            0, 0xffffff);
                            } else if (GameScene.screenState == 3) {
                                // No text.
                                
                            } else {
                                // Normal text.
                                GameState.engine.drawText(g, GameScene.menuLabels[GameScene.screenState], 88, 104, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // The wipe moves 8 pixels per frame even if the drawing above threw. Starting from
                // 176, it reaches -40 after 27 frames, which is below -32, so wipeX is reset for
                // the next wipe and the scene state 6 takes over.
                GameState.wipeX -= 8;
                if (GameState.wipeX < -32) {
                    GameState.wipeX = 176;
                    // Switch to the other screen.
                    gameState = 6;
                }
            break;
            // Exit state: the players are stopped, and clearing running makes the run loop end and
            // call quit.
            case 10:
            	try {
                    if (GameState.bgmPlayer != null) {
                        GameState.bgmPlayer.stop();
                    }
                } catch (MediaException me) {
                }
                try {
                    if (GameState.sfxPlayer != null) {
                        GameState.sfxPlayer.stop();
                    }
                } catch (MediaException me) {
                }
                running = false;
            break;
            // Resume screen after an interrupted load: the right soft key or fire returns to state
            // 2. The input is checked before drawing, so this frame still shows the screen with
            // its OK label.
            case 11:
            	if(GameState.softRightPressed || GameState.keyFire) {
            		GameState.softRightPressed = false;
            		GameState.keyFire = false;
            		gameState = 2;
            	}
            	g.setColor(0x000000);
            	g.fillRect(0, 0, 176, 208);
            	if (GameState.backgroundImage != null) {
                    g.drawImage(GameState.backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
            	if (GameState.logoImage != null) {	
                    g.drawImage(GameState.logoImage, (176 - GameState.logoImage.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
                }
            	g.setColor(0xffffff);            		
            	g.drawString ("OK",  174, 206, Graphics.BOTTOM | Graphics.RIGHT);
    		break;
    		case 5:
                // The transition image is drawn at a cell of a 7 column grid of 32 pixel cells
                // shifted 24 pixels left; frame 9 gives x = -24 + 2 * 32 = 40 and y = 32.
                g.setClip(0, 0, 176, 208);
                // Draw the transition frame.
                g.drawImage(GameState.transitionImage, -24 + GameState.transitionFrame % 7 * 32, GameState.transitionFrame / 7 * 32, Graphics.TOP | Graphics.LEFT);
                GameState.transitionFrame++;

                // Check if the transition has completed.
                if (GameState.transitionFrame > 50) {
                    // Check the game mode.
                    if (GameScene.gameMode == 1) {
                        // Deactivate sprite 3.
                        GameState.sprites.deactivate(3);
                        // After frame 50 the transition ends. In game mode 1, sprite 3 is switched
                        // off and the scene state follows without resetting the frame counter;
                        // otherwise the counter is reset and control returns to the engine panel.
                        gameState = 6;
                    } else {
                        // Reset the frame counter.
                        GameState.transitionFrame = 0;
                        gameState = 2;
                    }
                }
                // The 10 ms sleep runs inside paint, so it adds to the loop's frame delay for
                // every transition frame.
                try {
                    // Pause the thread.
                    Thread.sleep(10);
                } catch (Exception ignored) {
                }
    		break;
    	}
    }

    /* (non-Javadoc)
     * @see Canvas.keyPressed
     */
    protected final void keyPressed(int keyCode) {
        // Save the key code.
        this.keyCode = keyCode;
        // The soft keys are handled before the game action is looked up.
        switch (this.keyCode) {
            // Key codes -7 and -6 set the right and left soft key flags and return before
            // getGameAction is called.
            case -7:
                GameState.softRightPressed = true;
                return;
            case -6:
                GameState.softLeftPressed = true;
                return;
        }

        // Get the game action from the mapping.
        gameAction = getGameAction(this.keyCode);

        // Number keys are mapped directly, before the platform game action. Only keys not listed
        // here fall through to the game action mapping.
        switch (this.keyCode) {
            case Canvas.KEY_NUM0:
                break;
            case Canvas.KEY_NUM2:
            	GameState.keyUp = true;
                break;
            case Canvas.KEY_NUM4:
            	GameState.keyLeft = true;
                break;
            case Canvas.KEY_NUM6:
            	GameState.keyRight = true;
                break;
            case Canvas.KEY_NUM8:
            	GameState.keyDown = true;
                break;
            case Canvas.KEY_NUM5:
            	GameState.keyFire = true;
                break;
            case Canvas.KEY_NUM7:
            	GameState.keyJump = true;
                break;
            case Canvas.KEY_NUM9:
            	GameState.keyBomb = true;
                break;
                // Keys 1 and 3 set the same up flag as key 2.
                case Canvas.KEY_NUM1:
            	GameState.keyUp = true;
                break;
            case Canvas.KEY_NUM3:
            	GameState.keyUp = true;
                break;
            // Key code -76 sets only the aux flag, which state 2 treats like the left soft key.
            case -76:
            	GameState.keyAux = true;
                break;
            // Star sets both its own flag and fire, so anything that reads fire also reacts to
            // star.
            case Canvas.KEY_STAR:
            	GameState.keyStar = true;
            	GameState.keyFire = true;
                break;
            case Canvas.KEY_POUND:
            	GameState.keyFire = true;
                break;
            // Arrow and select keys reach this switch through getGameAction, and a game action
            // that is not listed sets no flag.
            default:
                // Set the flags based on game action.
                switch (gameAction) {
                    case UP:
                    	GameState.keyUp = true;
                        break;
                    case DOWN:
                    	GameState.keyDown = true;
                        break;
                    case LEFT:
                    	GameState.keyLeft = true;
                        break;
                    case RIGHT:
                    	GameState.keyRight = true;
                        break;
                    case FIRE:
                    	GameState.keyFire = true;
                        break;
                }
                break;
        }


    }
    /* (non-Javadoc)
     * @see Canvas.keyReleased
     */
    protected final void keyReleased(int keyCode) {
        // Save the key code.
        this.keyCode = keyCode;
        
        // Get the game action from the mapping.
        gameAction = getGameAction(this.keyCode);
        
        // Release mirrors keyPressed flag for flag, so a key clears exactly the flags its press
        // set. Here the soft keys are matched inside this switch after getGameAction is called.
        switch (this.keyCode) {
            case Canvas.KEY_NUM0:
                break;
            case Canvas.KEY_NUM2:
            	GameState.keyUp = false;
                break;
            case Canvas.KEY_NUM4:
            	GameState.keyLeft = false;
                break;
            case Canvas.KEY_NUM6:
            	GameState.keyRight = false;
                break;
            case Canvas.KEY_NUM8:
            	GameState.keyDown = false;
                break;
            case Canvas.KEY_NUM5:
            	GameState.keyFire = false;
                break;
            case Canvas.KEY_NUM7:
            	GameState.keyJump = false;
                break;
            case Canvas.KEY_NUM9:
            	GameState.keyBomb = false;
                break;
                case Canvas.KEY_NUM1:
            	GameState.keyUp = false;
                break;
            case Canvas.KEY_NUM3:
            	GameState.keyUp = false;
                break;
            // Releasing star clears fire as well, even if pound or 5 is still held and had also
            // set fire.
            case Canvas.KEY_STAR:
            	GameState.keyStar = false;
            	GameState.keyFire = false;
                break;
            case Canvas.KEY_POUND:
            	GameState.keyFire = false;
                break;
            // The soft key flags are cleared on release as well as by the paint states that
            // consume them, so a press that paint never reads does not outlast the key.
            case -6:
                GameState.softLeftPressed = false;
                break;
            case -7:
                GameState.softRightPressed = false;
                break;
            case -76:
            	GameState.keyAux = false;
                break;
            default:
                // Reset the flags based on game action.
                switch (gameAction) {
                    case UP:
                    	GameState.keyUp = false;
                        break;
                    case DOWN:
                    	GameState.keyDown = false;
                        break;
                    case LEFT:
                    	GameState.keyLeft = false;
                        break;
                    case RIGHT:
                    	GameState.keyRight = false;
                        break;
                    case FIRE:
                    	GameState.keyFire = false;
                        break;
                }
                break;
        }
    }
    
    
    // ************************************************************************
    // *                        Static Initializers                           *
    // ************************************************************************
    
    /**
     * The List of all supported languages.
     */
    static final String[] languageNames = { "English", "Français", "Italiano", "Deutsch", "Español" };

    /**
     * The Select command for each language.
     */
    static final String[] selectLabels = { "Select", "Sélect.", "Sel.", "Ausw.", "Selec." };
    /**
     * The Exit command for each language.
     */
    static final String[] exitLabels = { "Exit", "Quitter", "Esci", "Beenden", "Salir" };
    /**
     * The Code words for each language.
     */
    static final String[] languageCodes = { "en", "fr", "it", "de", "es" };

    /**
     * The Line spacing of the language menu.
     */
    static final int lineHeight = 208 / (languageNames.length + 2);

    /** The Selected entry of the language menu. */
    static int menuIndex = 0;
}
