package com.melnobex.Turrican;

public class CutScenePlayer {

	/**
	 * Each script row is {opcode, delay in ms, args...}. The next row runs only once the delay
	 * read from the previous row has passed since that row ran.
	 */
	public final void update()
	{
		now = System.currentTimeMillis();
		if (now - lastTime < delay)
		{
			if (locked)
			{
				Game.weapons.visible = true; // keeps the dialog box open while the scene is locked
			}
			return;
		}
		// index starts at -1, so the first step after start() runs row 0. Stepping past the last
		// row marks the scene finished instead of reading beyond the array.
		index++;
		if (index == script.length)
		{
			finished = true;
			System.out.println("cut scene SCENE COMPLETE");
			return;
		}
		// This delay is the wait before the following row, not before this one.
		delay = script[index][1];
		switch (script[index][0])
		{
			case 0:
				spawnEntity(script[index][2], script[index][3], script[index][4], script[index][5], script[index][6]); // spawns an entity of a certain type on the screen
				break;
			case 1:
				moveEntity(script[index][2], script[index][3], script[index][4]); // moves an entity from one part of the screen to another
				break;
			case 2:
				entityAction(script[index][2], script[index][3]); // causes an entity to perform an action
				break;
			case 3:
				focusCamera(script[index][2], script[index][3]); // snaps the camera to a particular location
				break;
			case 4:
				panCamera(script[index][2], script[index][3], script[index][4], script[index][5]); // pans the camera to view a particular location
				break;
			case 5:
				Game.player.enterCutScene();
				break;
			case 6:
				Game.player.leaveCutScene();
				Game.player.setActive(0);
				break;
			case 7:
				Game.weapons.show(Game.dialogs[script[index][2]], script[index][2]);
				// The dialog stays locked until an opcode 8 row. Meanwhile every update, waiting
				// or not, forces it visible again.
				locked = true;
				break;
			case 8:
				locked = false;
				break;
			case 9:
				Game.hud.shake(script[index][2], script[index][3]); // shakes the viewport
				break;
			case 10:
				Game.level.spawnParticleNear(script[index][2], script[index][3], script[index][4], script[index][5], script[index][6]);
				break;
			case 11:
				Game.tileGrid[script[index][2]][script[index][3]] = (short)script[index][4];
				break;
		}
		// lastTime moves only when a row actually runs, so delays chain from row to row.
		lastTime = now;
		if (locked)
		{
			Game.weapons.visible = true;
		}
	}

	/**
	 * Starts the cut scene script
	 * @param _script
	 */
	public final void start(int[][] _script)
	{
		// delay and lastTime keep their old values, so row 0 may still wait out what remains of
		// the previous delay.
		finished = false;
		index = -1;
		script = _script;
		System.out.println("cut scene INIT");
	}

	/**
	 * Finishes the cut scene
	 */
	public final void finish()
	{
		finished = true;
	}

	/**
	 * Focuses the players view on a particular world coordinate
	 * @param x
	 * @param y
	 */
	private void focusCamera(int x, int y)
	{
			// An x of -1 selects follow mode, with y passed through to follow() instead of used as
			// a coordinate.
			if (x == -1)
			{
				Game.hud.follow(y);
			}
			else
			{
				Game.hud.snapTo(x, y);
			}
			System.out.println("cut scene FOCUS CAMERA");
	}

	/**
	 * Pans the players view to a particular coordinate at a particular speed
	 * @param tx
	 * @param ty
	 * @param sx
	 * @param sy
	 */
	private void panCamera(int tx, int ty, int sx, int sy)
	{
		Game.hud.setTarget(tx, ty, sx, sy);
		System.out.println("cut scene PAN CAMERA");
	}

	/**
	 * Spawns an entity at a particular location on the screen
	 * @param id
	 * @param x
	 * @param y
	 * @param type
	 * @param mode
	 */
	public final void spawnEntity(int id, int x, int y, int type, int mode)
	{
		Game.input.spawn(id, x, y, type, mode);
		System.out.println("cut scene SPAWN ENTITY " + type + " at " + x + "," + y);
	}

	/**
	 * Moves an entity from one location to another
	 * @param entity
	 * @param x
	 * @param y
	 */
	private void moveEntity(int entity, int x, int y)
	{
		Entity e = Game.input.entityAt(entity);
		e.moveTo(x, y);
		System.out.println("cut scene MOVE ENTITY "+entity+" to " + x + "," + y);
	}

	/**
	 * Causes an entity to perform an action
	 * @param entity
	 * @param action
	 */
	private void entityAction(int entity, int action)
	{
		Entity e = Game.input.entityAt(entity);
		e.doAction(action);
		System.out.println("cut scene ACTION ENTITY "+entity+" do " + action);
	}

	int[][] script;
	long now;
	long lastTime;
	long delay;
	int index;
	public boolean finished;
	boolean locked;
	
	/**
	 * Constructor
	 */
	public CutScenePlayer()
	{
		finished = true;
		index = -1;
		locked = false;
	}

}
