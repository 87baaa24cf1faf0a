/*
 * Runs the game on a full-screen Nokia canvas. startThread starts a loop that calls repaint every
 * frameDelay milliseconds while the midlet is not paused. paint then steps a state machine on
 * screenState: 0 language choice, 1 loading splash, 2 menu, 5 level-load animation, 6 gameplay, 10
 * exit. The key handlers only set or clear static flags on Game, which paint reads and clears on a
 * later frame. hideNotify pauses the loop and stops music; showNotify clears every flag the key
 * handlers can set.
 */
package com.melnobex.Turrican;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable{
	public static Thread gameThread;
	public static boolean running,autoFire,starToggle;
	public static int frameDelay=28;
	public static int screenState=0;
	static final String [] languageNames={"English","Français","Italiano","Deutsch","Español"};
	static final String [] selectLabels={"Select","Sélect.","Sel.","Ausw.","Selec."};
	static final String [] exitLabels={"Exit","Quitter","Esci","Beenden","Salir"};
	static final String [] languageCodes={"en","fr","it","de","es"};
	/**
	 * 128/(5+2) gives 18, so language rows sit at y=18,36,…,90 and leave the bottom free for the
	 * soft-key labels.
	 */
	static final int lineHeight=128/(languageNames.length+2);
	/**
	 * Indexes all four parallel language arrays, so the soft-key labels appear in the language
	 * currently highlighted.
	 */
	static int selectedIndex=0;
	private boolean started;
	/**
	 * -1 means the splash timer has not started; the first loading frame sets it.
	 */
	private long splashStart=-1;
	private int splashDuration=4000;
	private int lastKey;
	private int lastAction;
	public final void startThread(){
		running = true;
		gameThread =new Thread(this);
		gameThread.start();
	}
	public final void hideNotify(){
		try{
			TurricanMidlet.paused=true;
			Game.music.stop();
			Game.musicPlaying=false;
		}catch(Exception e){
		}
	}
	public final void showNotify(){
		// started is only set once run has finished loadAll, so resources are loaded here; an
		// interrupted level load or game is handed to openSubmenu and the canvas falls back to the
		// menu state.
		if(started&&screenState>2&&Game.resources!=null){
			Game.resources.openSubmenu(screenState);
			screenState=2;
		}
		TurricanMidlet.paused=false;
		Game.music.stop();
		Game.musicPlaying=false;
		Game.repeatDelay=20;
		// Clears every input flag so a key released while the canvas was hidden does not stay
		// pressed.
		Game.fireKey=false;
		Game.jumpKey=false;
		Game.leftKey=false;
		Game.rightKey=false;
		Game.selectKey=false;
		Game.weaponKey1=false;
		Game.weaponKey2=false;
		Game.weaponKey3=false;
		Game.weaponKey4=false;
		Game.menuKey=false;
		Game.softKeyRight=false;
		Game.softKeyLeft=false;
	}
	public final void run(){
		// Loads before setting started so showNotify cannot reach resources mid-load.
		Game.resources.loadAll();
		screenState=0;
		started=true;
		while(running){
			if(!TurricanMidlet.paused){
				try{
					// The splash state skips the sleep so loading advances on every repaint.
					if(screenState!=1){
						Thread.sleep(frameDelay);
					}
				}catch(Exception e){
				}
				try{
					repaint();
				}catch(Exception e){
				}
			}
		}
		// Reached after state 10 clears running.
		TurricanMidlet.instance.quit();
	}
	public final void paint(Graphics gr){
		Game.graphics=DirectUtils.getDirectGraphics(gr);
		int i,w,h;
		switch(screenState){
			case 0: //language menu
				gr.setClip(0,0,128,128);
				gr.setColor(255,255,255);
				gr.fillRect(0,0,128,128);
				gr.setFont(MenuScreen.font);
				for(i=0;i<languageNames.length;i++){
					if(i==selectedIndex){
						gr.setColor(0);
						gr.drawString(languageNames[i],64,lineHeight*(i+1),Graphics.TOP|Graphics.HCENTER);
					}else{
						gr.setColor(175,175,175);
						gr.drawString(languageNames[i],64,lineHeight*(i+1),Graphics.TOP|Graphics.HCENTER);
					}
				}
				gr.setFont(MenuScreen.font);
				gr.setColor(0);
				// While Game.paused the soft-key roles swap; keyPressed swaps them the same way,
				// so each label stays above the key that performs it.
				if(Game.paused){
					gr.drawString(exitLabels[selectedIndex],126,126,Graphics.BOTTOM|Graphics.RIGHT);
					gr.drawString(selectLabels[selectedIndex],2,126,Graphics.BOTTOM|Graphics.LEFT);
				}else{
					gr.drawString(exitLabels[selectedIndex],2,126,Graphics.BOTTOM|Graphics.LEFT);
					gr.drawString(selectLabels[selectedIndex],126,126,Graphics.BOTTOM|Graphics.RIGHT);
				}
				// rightKey (key 8 or DOWN) moves the highlight one row down and leftKey one row
				// up; both stop at the ends instead of wrapping.
				if(Game.rightKey){
					Game.rightKey=false;
					selectedIndex++;
					if(selectedIndex>=languageNames.length)
						selectedIndex--;
				}else if(Game.leftKey){
					Game.leftKey=false;
					selectedIndex--;
					if(selectedIndex<0)
						selectedIndex++;
				}
				// softKeyRight is the exit action; state 10 ends the loop on the next frame.
				if(Game.softKeyRight){
					screenState=10;
					break;
				}
				if(Game.softKeyLeft|Game.selectKey){
					Game.softKeyLeft=false;
					Game.selectKey=false;
					screenState=1;
				}
				break;
			case 1: //splash
				gr.setClip(0,0,128,128);
				if(Game.loadResource()){
					// Once loading reports done, the menu still waits until 4000 ms have passed
					// since splashStart.
					if(System.currentTimeMillis()-splashStart>splashDuration){
						screenState=2;
						System.gc();
					}
				}else{
					if(splashStart==-1L)
						splashStart=System.currentTimeMillis();
					// For the first 4000 ms a text logo shows; after that, the title and a
					// progress bar whose fill is Game.loadState pixels wide inside the 104-pixel
					// track.
					if((System.currentTimeMillis()-splashStart)<splashDuration){
						gr.setColor(255,255,255);
						gr.fillRect(0,0,128,128);
						gr.setColor(0);
						gr.drawString("A  C  M  E",64,32,17);
						gr.drawString("GAMES",64,48,17);
					}else{
						gr.setColor(0);
						gr.fillRect(0,0,128,128);
						gr.setColor(255,255,255);
						Game.resources.drawText(gr,"T U R R I C A N",64,48,17,0x000000,0xffffff);
						gr.setColor(MenuScreen.trackBorderColor);
						gr.fillRect(12,100,104,11);
						gr.setColor(MenuScreen.thumbColor);
						gr.fillRect(14,102,Game.loadState,8);
					}
				}
				break;
			case 2: //menu
				// At most one key is acted on per frame, in this priority order; left and right
				// are not cleared, so they repeat each frame while held, and fire and jump are
				// dropped.
				if(Game.resources.inputLocked){
					if(Game.selectKey|Game.softKeyLeft){
						Game.selectKey=false;
						Game.softKeyLeft=false;
						Game.resources.softKeyLeftReleased();
					}else if(Game.fireKey){
						Game.fireKey=false;
					}else if(Game.jumpKey){
						Game.jumpKey=false;
					}else if(Game.leftKey){
						Game.resources.keyLeft();
					}else if(Game.rightKey){
						Game.resources.keyRight();
					}else if(Game.menuKey|Game.softKeyRight){
						Game.menuKey=false;
						Game.softKeyRight=false;
						Game.resources.keyMenu();
					}
				}else{
					// allowInput runs only once all these keys are up, so a key still held from
					// the previous screen does nothing.
					if(Game.fireKey|Game.jumpKey|Game.leftKey|Game.rightKey|Game.selectKey){
					}else{
						Game.resources.allowInput();
					}
				}
				gr.setClip(0,0,128,128);
				Game.resources.paint(gr);
				break;
			case 5: //in game load splash
				gr.setClip(0,0,128,128);
				// Fills an 8×8 grid of 16-pixel tiles one per frame; loadStep 10 gives column 2,
				// row 1, a tile at (32,16).
				w=Game.loadStep%8;
				h=Game.loadStep>>3;
				gr.setColor(192,192,192);
				gr.fillRect(w<<4,h<<4,16,16);
				gr.setColor(128,128,128);
				gr.fillRect(1+(w<<4),1+(h<<4),14,14);
				Game.loadStep++;
				// After 65 steps, mode 1 enters gameplay; any other mode resets the counter and
				// returns to the menu.
				if(Game.loadStep>64){
					if(GameScreen.gameMode==1){
						Game.gameState.changeState(3);
						screenState=6;
					}else{
						Game.loadStep=0;
						screenState=2;
					}
				}
			try{
				Thread.sleep(10);
			}catch(Exception e){
			}
				break;
				case 6: //in game
					// With autoFire on, select is forced on every frame.
					if(autoFire)Game.selectKey=true;
					Game.playMusic(0);
					Game.gameState.update();
					Game.gameState.paint(gr);
					// Cleared after the update, so a press of key 5 or FIRE counts for one frame
					// only.
					Game.selectKey=false;
				break;
			case 10: //exit
				running=false;
				break;
		}
	}
	protected final void keyPressed(int keyCode){
		lastKey=keyCode;
		lastAction=getGameAction(lastKey);
		switch(lastKey){
			case Canvas.KEY_STAR:
				break;
			// On Nokia devices SOFTKEY1 is the left soft key.
			case FullCanvas.KEY_SOFTKEY1:
				if(Game.paused){
					Game.softKeyLeft=true;
				}else{
					Game.softKeyRight=true;
				}
				break;
			case FullCanvas.KEY_SOFTKEY2: //right
				if(Game.paused){
					Game.softKeyRight=true;
				}else{
					Game.softKeyLeft=true;
				}
				break;
			// Key code -76 sets menuKey.
			case -76:
				Game.menuKey=true;
				break;
			case Canvas.KEY_POUND:
				break;
			case Canvas.KEY_0:
				break;
			// Key 1 presses weaponKey1, leftKey and fireKey together; key 3 does the same with
			// weaponKey2, leftKey and jumpKey.
			case Canvas.KEY_1:
				Game.weaponKey1=true;
				Game.leftKey=true;
				Game.fireKey=true;
				break;
			case Canvas.KEY_2:
				Game.leftKey=true;
				break;
			case Canvas.KEY_3:
				Game.weaponKey2=true;
				Game.leftKey=true;
				Game.jumpKey=true;
				break;
			case Canvas.KEY_4:
				Game.fireKey=true;
				break;
			case Canvas.KEY_5:
				Game.selectKey=true;
				break;
			case Canvas.KEY_6:
				Game.jumpKey=true;
				break;
			case Canvas.KEY_7:
				Game.weaponKey3=true;
				break;
			case Canvas.KEY_8:
				Game.rightKey=true;
				break;
			case Canvas.KEY_9:
				Game.weaponKey4=true;
				break;
			default:
				// Other keys go by game action: UP sets leftKey, LEFT fireKey, RIGHT jumpKey, DOWN
				// rightKey, FIRE selectKey, matching keys 2, 4, 6, 8 and 5.
				switch(lastAction){
					case Canvas.UP:
						Game.leftKey=true;
						break;
					case Canvas.LEFT:
						Game.fireKey=true;
						break;
						case Canvas.RIGHT:
							Game.jumpKey=true;
							break;
					case Canvas.DOWN:
						Game.rightKey=true;
						break;
					case Canvas.FIRE:
						Game.selectKey=true;
						break;
				}
		}
	}
	protected final void keyReleased(int keyCode){
		// Soft keys and menuKey are not cleared on release; the paint states that read them clear
		// them.
		lastKey=keyCode;
		lastAction=getGameAction(lastKey);
		switch(lastKey){
			case Canvas.KEY_STAR:
				// Star and pound act on release and toggle on each press; pound flips autoFire,
				// which gameplay reads every frame.
				starToggle=!starToggle;
				break;
			case Canvas.KEY_POUND:
					System.out.println("AUTOFIRE!");
					autoFire=!autoFire;
				break;
			case Canvas.KEY_0:
				break;
			case Canvas.KEY_1:
				Game.weaponKey1=false;
				Game.leftKey=false;
				Game.fireKey=false;
				break;
			case Canvas.KEY_2:
				Game.leftKey=false;
				break;
			case Canvas.KEY_3:
				Game.weaponKey2=false;
				Game.leftKey=false;
				Game.jumpKey=false;
				break;
			case Canvas.KEY_4:
				Game.fireKey=false;
				break;
			case Canvas.KEY_5:
				Game.selectKey=false;
				break;
			case Canvas.KEY_6:
				Game.jumpKey=false;
				break;
			case Canvas.KEY_7:
				Game.weaponKey3=false;
				break;
			case Canvas.KEY_8:
				Game.rightKey=false;
				break;
			case Canvas.KEY_9:
				Game.weaponKey4=false;
				break;
			default:
				switch(lastAction){
					case Canvas.UP:
						Game.leftKey=false;
						break;
					case Canvas.LEFT:
						Game.fireKey=false;
						break;
					case Canvas.RIGHT:
						Game.jumpKey=false;
						break;
					case Canvas.DOWN:
						Game.rightKey=false;
						break;
					case Canvas.FIRE:
						Game.selectKey=false;
						break;
				}
		}
	}
}
