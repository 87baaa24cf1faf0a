/*
 * Plays a scripted cut scene one row at a time. `start` loads a table of int rows and clears
 * `finished`; `update`, called repeatedly, runs the next row once the previous row's delay has
 * passed. Each row holds the opcode in column 0, the delay in milliseconds before the following
 * row in column 1, and operands from column 2 on. Steps act on shared GameData state: camera,
 * entity manager, player, particles, tile grid and scene renderer. While a message step holds
 * `focusLocked`, every update asks the renderer to draw the message.
 */
package com.melnobex.Turrican;

public class CutScenePlayer {

	/**
	 * Starts true, so a new player counts as idle until `start` runs; it becomes true again when
	 * the script runs out or `stop` is called.
	 */
	public boolean finished=true;
	int[][] script;
	/**
	 * Index of the row last executed; -1 means none yet, so the first increment lands on row 0.
	 */
	int stepIndex=-1;
	long now;
	long lastStepTime;
	/**
	 * Taken from column 1 of the row just run, so it delays the following row, not that row
	 * itself.
	 */
	long stepDelay;
	boolean focusLocked=false;

	public void update()
	{
		this.now = System.currentTimeMillis();
		// Example: a row with delay 500 run at t=1000 lets the next row run on the first update at
		// or after t=1500. At most one row runs per call, so a delay of 0 still waits for the next
		// update.
		if (now - lastStepTime >= stepDelay)
		{
			this.stepIndex++;
			// Returns before reading a row, so the caller checks `finished` before calling
			// `update` again; a further call would step past the last row.
			if (stepIndex==script.length)
			{
				finished=true;
				System.out.println("cut scene SCENE COMPLETE");
				return;
			}
			stepDelay=script[stepIndex][1];
			// An opcode with no case here runs nothing but still applies its delay.
			switch(script[stepIndex][0])
			{
				case 0:
					   spawnEntity(script[stepIndex][2],script[stepIndex][3],script[stepIndex][4],script[stepIndex][5],script[stepIndex][6]);
				break;
				case 1:
					moveEntity(script[stepIndex][2],script[stepIndex][3],script[stepIndex][4]);
				break;
				case 2:
					actionEntity(script[stepIndex][2],script[stepIndex][3]);
				break;
				case 3:
					this.focusCamera(script[stepIndex][2],script[stepIndex][3]);
				break;
				case 4:
					 this.panCamera(script[stepIndex][2],script[stepIndex][3],script[stepIndex][4],script[stepIndex][5]);
				break;
				case 5:
					GameData.player.onHit();
				break;
				case 6:
					GameData.player.onDestroy();
					GameData.player.acquireEntityC(0);
				break;
				case 7:
					GameData.sceneRenderer.setMessage(GameData.messages[script[stepIndex][2]],script[stepIndex][2]);
					// Opcode 7 shows message number column 2, passing the same number as the tag,
					// and keeps it drawn until an opcode 8 row clears the lock.
					focusLocked=true;
				break;
				case 8:
					focusLocked=false;
				break;
				case 9:
					GameData.camera.setPosition(script[stepIndex][2],script[stepIndex][3]);
				break;
				case 10:
					GameData.particles.spawnBehavior(script[stepIndex][2],script[stepIndex][3],script[stepIndex][4],script[stepIndex][5],script[stepIndex][6]);
				break;
				case 11:
					// Opcode 11 writes column 4 into the shared tile grid at column 2, column 3.
					GameData.tiles[script[stepIndex][2]][script[stepIndex][3]]=((short)script[stepIndex][4]);
				break;
			}
			this.lastStepTime = now;
		}
		// Runs on every call, including calls that don't advance, because SceneRenderer clears
		// `flashPending` after each draw.
		if (focusLocked)
		{
			GameData.sceneRenderer.flashPending=true;
		}
	}
	public void start(int[][] script)
	{
		this.finished=false;
		this.stepIndex=-1;
		this.script=script;
		System.out.println("cut scene INIT");
	}
	public void stop()
	{
		this.finished=true;
	}
	private void focusCamera(int id,int lockTo)
	{
		// An id of -1 makes the camera follow entity `lockTo`; any other id passes both values to
		// `moveTo`.
		if (id==-1)
		{
			GameData.camera.followEntity(lockTo);
		}
		else
		{
			GameData.camera.moveTo(id,lockTo);
		}
		System.out.println("cut scene FOCUS CAMERA");
	}
	 private void panCamera(int x,int y,int sx,int sy)
	{
		GameData.camera.glideTo(x,y,sx,sy);
		System.out.println("cut scene PAN CAMERA");
	}
	public void spawnEntity(int id,int x, int y,int type, int condition)
	{
		GameData.entityManager.executeCommandNoTime(id,x,y,type,condition);
		System.out.println("cut scene SPAWN ENTITY "+type+ " at "+x+","+y);
	}
	private void moveEntity(int id,int x, int y)
	{
		GameData.entityManager.findById(id).isInside(x,y);
		System.out.println("cut scene MOVE ENTITY "+id+ " to "+x+","+y);
	}
	private void actionEntity(int id,int command)
	{
		GameData.entityManager.findById(id).performAction(command);
		System.out.println("cut scene ACTION ENTITY "+id+ " do "+command);
	}
}
