/*
 * A level event made of up to five conditions that must all hold and one action that changes game
 * state. Conditions are appended into parallel arrays indexed by insertion order, and a set method
 * fills actionData in a flat layout. Each call to checkTrigger rereads the player position and
 * flags and runs the action once every condition holds. Most actions then set triggered so later
 * calls return at once, but the level-complete and screen-shake actions leave it clear and run
 * again on each call while the conditions hold.
 */
package com.melnobex.Turrican;

public class GameTrigger
{

	/**
	 * Size of every condition array; once conditionCount reaches it the add methods return without
	 * storing anything.
	 */
	public final byte MAX_CONDITIONS = 5;
	public final byte MAX_ACTIONS = 5;

	private byte conditionCount = 0;
	private byte actionCount = 0;
	private boolean conditionsMet = false;

    /**
     * Public, so other code can read it or set it back to false to let the trigger fire again.
     */
    public boolean triggered = false;
	/**
	 * Per slot: 0 tests the position box in condX1 to condY2, 1 a single flag id in condFlagIds, 2
	 * a mask in condFlagMasks.
	 */
	public byte[] conditionTypes;

	private int[] condX1;
	private int[] condY1;
	private int[] condX2;
	private int[] condY2;

	private byte[] condFlagIds;
    private long[] condFlagMasks;

    private int[] actionData;
	private byte actionType = 0;

	private int tempPlayerX;
	private int tempPlayerY;

	public GameTrigger()
    {
		conditionTypes = new byte[MAX_CONDITIONS];

		condX1 = new int[MAX_CONDITIONS];
		condY1 = new int[MAX_CONDITIONS];
		condX2 = new int[MAX_CONDITIONS];
		condY2 = new int[MAX_CONDITIONS];

		condFlagIds = new byte[MAX_CONDITIONS];
        condFlagMasks = new long[MAX_CONDITIONS];

        actionType = 0;
	}

    /**
     * Box test with both ends included: with (10, 20, 50, 60) a player at (50, 20) passes and one
     * at (51, 20) fails.
     */
    public void addPositionCondition(int x, int y, int x2, int y2)
    {
        if(conditionCount == MAX_CONDITIONS)
        {
            // cannot add any new condition
            return;
        }

        conditionTypes[conditionCount] = 0;

        condX1[conditionCount] = x;
        condY1[conditionCount] = y;
        condX2[conditionCount] = x2;
        condY2[conditionCount] = y2;

        conditionCount++;
    }

    /**
     * Adds a type-1 condition that holds when GameState.isFlagSet is true for level.
     */
    public void vibrate(byte level)
    {
        if(conditionCount == MAX_CONDITIONS)
        {
            // cannot add any new condition
            return;
        }

        conditionTypes[conditionCount] = 1;

        condFlagIds[conditionCount] = level;

        conditionCount++;
    }

    /**
     * Adds a type-2 condition that holds when GameState.areFlagsSet accepts levelMask.
     */
    public void initGame(long levelMask)
    {
        if(conditionCount == MAX_CONDITIONS)
        {
            // cannot add any new condition
            return;
        }

        conditionTypes[conditionCount] = 2;

        condFlagMasks[conditionCount] = levelMask;

        conditionCount++;
    }

	/**
	 * After a leading count n, value b of entity i lands at 1 + b*n + i; with two ids the array
	 * has 13 entries: ids at 1-2, xs 3-4, ys 5-6, xinc 7-8, ymin 9-10, ymax 11-12. Each array
	 * needs at least ids.length entries or arraycopy throws.
	 */
	public void setSpawnAction(int[] ids, int[] xs, int[] ys, int[] xinc, int[] ymin, int[] ymax)
    {
        actionType = 0;
        actionData = new int[1+ids.length*6]; // store copy of arrays
        actionData[0] = ids.length; // write how many ids there are
        System.arraycopy(ids,0,actionData,1,actionData[0]);
        System.arraycopy(xs,0,actionData,1+actionData[0]*1,actionData[0]);
        System.arraycopy(ys,0,actionData,1+actionData[0]*2,actionData[0]);
        System.arraycopy(xinc,0,actionData,1+actionData[0]*3,actionData[0]);
        System.arraycopy(ymin,0,actionData,1+actionData[0]*4,actionData[0]);
        System.arraycopy(ymax,0,actionData,1+actionData[0]*5,actionData[0]);
    }

    /**
     * Same layout with three blocks: for entry i, x is at 1+i, y at 1+n+i and the value at 1+2n+i.
     */
    public void setTileAction(int[] xs, int[] ys, int[] vals)
    {
        actionType = 1;
        actionData = new int[1+xs.length*5]; // store copy of arrays
        actionData[0] = xs.length; // write how many ids there are
        System.arraycopy(xs,0,actionData,1,actionData[0]);
        System.arraycopy(ys,0,actionData,1+actionData[0]*1,actionData[0]);
        System.arraycopy(vals,0,actionData,1+actionData[0]*2,actionData[0]);
    }

    /**
     * Types other than 0 and 1 can only be set here; setAction reads actionData[0], and
     * actionData[1] too for type 11.
     */
    public void setRawAction(byte type, int[] data)
    {
        actionType = type;
        actionData = data; // keeps the reference, no copy
    }

	/**
	 * Every condition is evaluated even after one fails, and a trigger with no conditions fires on
	 * its first check; a slot type other than 0, 1 or 2 does not block the action.
	 */
	public void checkTrigger()
    {
		if(triggered)
		{
			// if already triggered then do not check or perform any actions
			return;
		}

		// check each condition
		conditionsMet = true;
		for(byte i=0;i<conditionCount;i++)
        {
            if(conditionTypes[i] == 1) // a single flag condition
            {
                if(!GameState.isFlagSet(condFlagIds[i]))
                {
                    conditionsMet = false; // this condition not entirely true
                }
            }
            else if(conditionTypes[i] == 2) // a flag mask condition
            {
                if(!GameState.areFlagsSet(condFlagMasks[i]))
                {
                    conditionsMet = false;
                }
            }
            else if(conditionTypes[i] == 0) // check position
            {
                tempPlayerX = GameState.player.getX();
                tempPlayerY = GameState.player.getY();
                if(!(tempPlayerX >= condX1[i]
                        && tempPlayerX <= condX2[i]
                        && tempPlayerY >= condY1[i]
                        && tempPlayerY <= condY2[i]))
                {
                    conditionsMet = false; // this condition not entirely true
                }
            }
        }

		if(conditionsMet)
		{
			// only perform trigger action when all conditions are met
			setAction();
		}
	}

	/**
	 * An action type with no branch does nothing and leaves triggered false.
	 */
	private void setAction()
    {
		if(actionType == 1) // a tile change action
		{
			for(int i=0;i<actionData[0];i++)
			{
				// Indexed by x then y, value cast to short: data {1, 4, 7, 3} sets tileData[4][7]
				// to 3.
				GameState.tileData[actionData[1+i+0*actionData[0]]][actionData[1+i+1*actionData[0]]] = (short)(actionData[1+i+2*actionData[0]]);
			}
			triggered = true;
		}
        else if(actionType == 0) // a spawn entity action
        {
            for(int i=0;i<actionData[0];i++)
			{
                // A positive ymax selects updateEntity, which passes ymin and ymax on as mx and
                // my; otherwise spawnEntity passes ymin as mx and 0 as my.
                if(actionData[1+i+5*actionData[0]]>0)
                {
                    GameState.entityManager.updateEntity(actionData[1+i+0*actionData[0]],
                                                actionData[1+i+1*actionData[0]],
                                                actionData[1+i+2*actionData[0]],
                                                actionData[1+i+3*actionData[0]],
                                                actionData[1+i+4*actionData[0]],
                                                actionData[1+i+5*actionData[0]]);
                }
                else
                {
                    if(!GameState.entityManager.spawnEntity(actionData[1+i+0*actionData[0]],
                                                actionData[1+i+1*actionData[0]],
                                                actionData[1+i+2*actionData[0]],
                                                actionData[1+i+3*actionData[0]],
                                                actionData[1+i+4*actionData[0]]))
                    {
                        // Only spawnEntity failures are printed; they do not stop the loop, and
                        // triggered is still set afterwards, so a failed spawn is not retried.
                        System.out.println("ADD ENTITY FAILED!");
                        System.out.println(actionData[1+i+0*actionData[0]]);
                        System.out.println(actionData[1+i+1*actionData[0]]);
                        System.out.println(actionData[1+i+2*actionData[0]]);
                        System.out.println(actionData[1+i+3*actionData[0]]);
                        System.out.println(actionData[1+i+4*actionData[0]]);
                    }
                }
			}
			triggered = true;
        }
        else if(actionType == 2) // a set flag action
        {
            GameState.setFlag((byte)(actionData[0]));
            triggered = true;
		}
        else if(actionType == 10) // level complete action
        {
            GameState.levelComplete = true;
            // triggered is never set here, so this runs on every check; the isSpriteActive test
            // stops the text sprite being activated again while it is active.
            if(!GameScreen.levelLoaded && !GameState.hud.isSpriteActive(actionData[0]))
            {
                GameState.hud.activateSprite(GameState.textListE[actionData[0]],actionData[0]);
            }
        }
        else if(actionType == 12) // cutscene
        {
            GameState.cutScene.startCutScene(GameState.cutSceneData[actionData[0]]);
            triggered = true;
        }
        else if(actionType == 13) // change level
        {
            GameState.currentLevel = actionData[0];
            triggered = true;
        }
        else if(actionType == 11) // set player weapon
        {
            GameState.player.setWeapon(actionData[0],actionData[1]);
            triggered = true;
        }
        else if(actionType == 14) // shake screen
        {
            // Leaves triggered clear, so startShake is called again on each check while the
            // conditions hold, with actionData[0] as both arguments.
            GameState.camera.startShake(actionData[0],actionData[0]);
        }
	}
}
