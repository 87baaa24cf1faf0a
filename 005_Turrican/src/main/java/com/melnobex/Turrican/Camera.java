/*
 * Moves the shared camera position in GameState each update, either following the current player
 * with a look-ahead offset or sliding toward a set target, and then adds a shake that dies away.
 * When following, update clamps the camera to the limits that setBounds stores. setTarget and
 * snapTo switch to target mode, and follow switches back to following.
 */
package com.melnobex.Turrican;

public class Camera
{
	boolean hasTarget = false;
	boolean boundsSet = false;
	boolean moving = false ; 
			
	int reservedA = 0;
	int reservedB = 0;
	int reservedC = 0;
	int reservedD = 0 ;
	int targetX = 0;
	int targetY = 0;
	int speedX = 0;
	int speedY = 0;
	int shakeX = 0;
	int shakeY = 0;
	int shakeFrames = 0;
	boolean shaking = false;	
	/**
	 * Per-update step for scrollX, indexed by how many updates the offset has moved the same way:
	 * 16, then 12, 10, 8 and down to 1, so the offset starts fast and slows. The counters are
	 * capped at 40, inside the table.
	 */
	int [] easeTable = new int [] { 
		16,
		12,
		10,
		8,
		7,
		6,
		5,
		4,
		3,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
	};	
		
	/**
	 * Consecutive updates spent moving the offset up or down; each one resets the other.
	 */
	int riseCount = 0 ; 
	int fallCount = 0;
	
	int angle = -1;
	
	public  Camera()
	{
		
	}
	
	
	/**
	 * Stores min x, min y, max x and max y for the camera in GameState.playerX, playerY, playerZ
	 * and playerAngle, which update reads when clamping.
	 */
	public final void setBounds( int x, int y,int x2, int y2 )
	{
		boundsSet = true;
		
		GameState.playerX = x;
		GameState.playerY = y;
		GameState.playerZ = x2;
		GameState.playerAngle = y2;
	}
	
	/**
	 * Uses the same 66 and 88 offsets that update subtracts from the player. If an axis is off
	 * target and its speed is 0, the camera never arrives and moving stays true.
	 */
	public final void setTarget( int x, int y , int speedX , int speedY)
	{
		targetX  = x - 66;
		targetY = y - 88;
		this.speedX = speedX;
		this.speedY = speedY;
		
		moving = true ; 
		hasTarget = true;
	}
	
	/**
	 * Jumps there at once; with hasTarget set and moving unset, update then holds the camera
	 * still.
	 */
	public final void snapTo( int x, int y )
	{
		GameState.cameraX = x - 66;
		GameState.cameraY = y - 88;
		hasTarget = true;
	}
		
	/**
	 * Example shake(3, 0): over six updates the camera moves +3, -3, +2, -2, +1, -1, and shaking
	 * then ends with no net offset. Only the parity of shakeFrames matters, and negative arguments
	 * act like positive ones.
	 */
	public final void  shake( int x, int y)
	{
			shakeX = Math.abs( x);	
			shakeY = Math.abs(y );	
				
			shakeFrames = 10000;
			
			shaking = true;
			
			GameCanvas.vibrate( 1500);
	}
	
	/**
	 * Makes entity i the player and returns to following mode.
	 */
	public final void follow( int i)
	{
		GameState.player = GameState.input.getEntity( i);
		hasTarget = false;
	}		
	
	
	
	public final void update()
	{	
		if (!hasTarget )
		{

				
				// While GameState.soundPending is set, x is not recomputed and keeps its last
				// value.
				if( !GameState.soundPending)
					GameState.cameraX = (GameState.player.getX() - 66) + GameState.scrollX;						
		
				GameState.cameraY = GameState.player.getY() - 88;			
	
				if( GameState.cameraX < GameState.playerX)
					GameState.cameraX = GameState.playerX;
				else 
					if(GameState.cameraX >  GameState.playerZ)
						GameState.cameraX =GameState.playerZ;				
	
				if( GameState.cameraY < GameState.playerY)
					GameState.cameraY = GameState.playerY;
				else
					if( GameState.cameraY > GameState.playerAngle)
						GameState.cameraY = GameState.playerAngle;
										
				try
				{
						// getSize is read as an angle; a negative value, the Entity default,
						// selects the getState branch below.
						angle = GameState.player.getSize();
						
						
						if (angle >= 0)
						{
						// Between 90 and 270 the offset moves negative, limited by maxOffset:
						// angle 200 gives 45 - (20 >> 1) = 35, so scrollX goes 0, -16, -28, then
						// stops at -35.
						if (angle <  270 && angle >  90)
						{	
							
							if(angle >= 180)
							{	
								maxOffset = (45 - ((angle-180)>>1));	
							}
							
							else
							{		
								maxOffset =(angle-90)>>1;		
								

							}


							GameState.scrollX -= easeTable[ fallCount];
							
							riseCount=0;																			
							
							fallCount ++ ;
							
							if( fallCount > 40 )
								fallCount = 40;
	
							if( GameState.scrollX < -maxOffset)
								GameState.scrollX = -maxOffset;
							
						}
						else
							{
								
								// Angle 0 gives a limit of 45; angle 300 gives (30 >> 1) = 15.
								if(angle <= 90)
								{
									
									maxOffset =45 - (angle >> 1);
								
								}
								else
								{
									
									maxOffset = (angle - 270) >> 1;
								}
									
										
								GameState.scrollX += easeTable[ riseCount];
								
								fallCount = 0 ;
								
								riseCount ++ ;
								
								if( riseCount >  40)
									riseCount = 40;
								
								if( GameState.scrollX > maxOffset)
									GameState.scrollX = maxOffset;																																							
	
							}
						}
							else
								if( GameState.player.getState() == 0)
								{ 
									GameState.scrollX += easeTable[ riseCount];
									fallCount = 0 ;							
									
									riseCount ++ ;					
									if( riseCount >  40)
										riseCount = 40;							
									
									if( GameState.scrollX > 40)
										GameState.scrollX = 40;																																							
								}
								else
								{
									GameState.scrollX -= easeTable[ fallCount];
									riseCount = 0 ;														
									fallCount ++ ;
									if( fallCount > 40)
										fallCount = 40;	
	
									if( GameState.scrollX < -40)
										GameState.scrollX = -40;								
								}	
	
				}
				
				catch( Exception e)
				{
					e.printStackTrace();
				}

		}		
		else
		if( moving)
		{
			// Each axis steps by its speed and snaps once the gap is smaller: with target 100,
			// camera 110 and speed 4 it goes to 106, then 102, which is within 4 and snaps to 100.
			if( targetX < GameState.cameraX)
			{
				GameState.cameraX-=  speedX;
	
				if( Math.abs(targetX - GameState.cameraX) < speedX)
				GameState.cameraX = targetX;
			}
			else
				if( targetX > GameState.cameraX)
				{
					GameState.cameraX +=  speedX;	
					if( Math.abs(targetX - GameState.cameraX) < speedX)
						GameState.cameraX = targetX;					
				}					
				
			if( targetY <  GameState.cameraY)
			{
				GameState.cameraY-=  speedY;						
				if( Math.abs(targetY - GameState.cameraY) < speedY)
					GameState.cameraY = targetY;					
			}
			else
				if( targetY >  GameState.cameraY)
				{
					GameState.cameraY+=  speedY;
					if( Math.abs(targetY - GameState.cameraY) < speedY)
						GameState.cameraY = targetY;					
					
				}
							
								
			if( targetX == GameState.cameraX && targetY == GameState.cameraY)
			{
				moving = false;
			}
			
		}
		
		// Even counts push right and up, odd counts push back and shrink both amounts by one, so
		// each pair of updates cancels out.
		if( shaking)
		{
			if( (shakeFrames & 1) == 0)
			{
				GameState.cameraX += shakeX;
				GameState.cameraY -= shakeY;
			}
			else
			{
				GameState.cameraX -= shakeX;
				GameState.cameraY += shakeY;
									
				if( shakeX > 0)
					shakeX--;
				if( shakeY > 0)
					shakeY--;
			}
			
			shakeFrames --;
			
			if( shakeX == 0 && shakeY == 0)
				shaking = false;
		}
		
			
	}
	
		/**
		 * Limit on the size of scrollX for the current angle, recomputed on each update.
		 */
		int maxOffset = 0;
	
}
