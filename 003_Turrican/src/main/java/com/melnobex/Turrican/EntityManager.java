/*
 * Turns spawn commands into live game objects. A command's low byte picks an entity type, and
 * executeCommand or executeCommandNoTime attaches the matching GameData resources. execute then
 * takes an object from a fixed pool, hands it the command and appends it to the active list. Each
 * frame, update and render walk that list, followed by the single overlay once it has been
 * started. All objects are allocated up front and recycled, and clear resets them and frees every
 * pool slot. Every loop shares the index field, so calling one of these methods from inside
 * another's loop would disturb that loop.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class EntityManager
{
	/**
	 * Number of filled slots at the front of entities, which is also where the next entity goes;
	 * execute caps it at 32.
	 */
	int count = 0;
	/**
	 * Holds the last command's low byte; because it is a field, executeCommand writes it and
	 * execute then recomputes the same value.
	 */
	int commandId;
	/**
	 * Loop counter shared by every loop in this class, including the acquire methods.
	 */
	int index = 0;
	
	/**
	 * Five fixed pools, each with a parallel used flag per slot; a flag is set on acquire and
	 * cleared only by clear, so slots are never handed back one at a time.
	 */
	Entity [] poolA = new Entity [16];
	boolean [] poolAUsed = new boolean [16];
	Entity [] poolB = new Entity [5];
	boolean [] poolBUsed = new boolean [5];
	Entity [] poolC = new Entity [2];
	boolean [] poolCUsed = new boolean [2];
	Entity [] poolD = new Entity [4];
	boolean [] poolDUsed = new boolean [4];
	Entity [] poolE = new Entity [4];
	boolean [] poolEUsed = new boolean [4];
	/**
	 * Single shared instances for types 0 and 5: each such command puts the same object in a new
	 * slot, so two type-0 commands make it tick and draw twice per frame.
	 */
	Entity defaultEntity;
	Entity fallbackEntity;
	/**
	 * Active list in spawn order; only the first count entries are meaningful.
	 */
	Entity [] entities = new Entity [32];
	
	/**
	 * Created on the first type-14 command and kept across clear, which only drops started.
	 */
	private Overlay overlay;
	/**
	 * True while the overlay takes part in update and render; whenever it is true, overlay is
	 * non-null.
	 */
	private boolean started;
	
	/**
	 * Fills every pool up front so that spawning later allocates nothing; all slots start free.
	 */
	public EntityManager ()
	{
		for(index = 0; index < 16; index ++)
		{
			poolA[index] = new Bullet (0);
			poolAUsed[index] = false;
		}
		for(index = 0; index < 5; index ++)
		{
			poolB[index] = new Enemy (0);
			poolBUsed[index] = false;
		}
		for(index = 0; index < 2; index ++)
		{
			poolC[index] = new Explosion (0);
			poolCUsed[index] = false;
		}
		for(index = 0; index < 4; index ++)
		{
			poolD[index] = new Pickup ();
			poolDUsed[index] = false;
		}
		for(index = 0; index < 4; index ++)
		{
			poolE[index] = new Effect (0);
			poolEUsed[index] = false;
		}
		
		defaultEntity = new Player ();
		fallbackEntity = new Boss ();
	}
	
	/**
	 * Places one entity for a command. Returns true if a slot was taken or the overlay was
	 * handled, and false when the list already holds 32 or an exception occurred. Example: hash
	 * 0x0000020B has low byte 11, so a free poolB slot is set up with type 1, executed with the
	 * given resources and stored at entities[count].
	 */
	public boolean execute (Resource [] resources, int commandNameHash, int x, int y, int data1, int data2, int data3)
	{
		try
		{
			// the low byte selects the entity type
			commandId = (commandNameHash & 0x000000FF);
			
			if (count < 32)
			{
				
				// Cleared first so an unmatched id leaves null here; the call below then throws,
				// and the catch turns that into a false return without raising count.
				entities [count] = null;
				switch (commandId)
				{
					case 0:
						entities [count] = defaultEntity;
						break;
					case 1:
						entities [count] = acquireEntityA (2);	
						break;
					case 2:
						entities [count] = acquireEntityA (0);	
						break;	
					case 3:
						entities [count] = acquireEntityA (3);	
						break;
					case 4:
						entities [count] = acquireEntityD (0);	
						break;
					case 5:
						entities [count] = fallbackEntity;	
						break;
					case 6:
						entities [count] = acquireEntityC (1);	
						break;
					case 7:
						entities [count] = acquireEntityE (1);
						break;
					case 8:
						entities [count] = acquireEntityE (2);
						break;
					case 9:
						entities [count] = acquireEntityE (3);
						break;
					case 10:
						entities [count] = acquireEntityE (4);
						break;
					case 11:
						entities [count] = acquireEntityB (1);
						break;
					case 12:
						entities [count] = acquireEntityB (2);
						break;
					case 13:
						entities [count] = acquireEntityB (3);
						break;
					case 14:
						// type 14 drives the single overlay instead of a pooled entity
						if (started == false)
						{
							// Setting started first means a repeat type-14 command is ignored
							// until clear. The first overlay is built from the resources, while
							// later ones are restarted with coordinates and data only.
							started = true;
							
							if (overlay == null)
							{
								overlay = new Overlay ();
								overlay.execute (resources, x, y, commandNameHash, data1, data2, data3);
							}
							else
							{
								overlay.executeCommandNoTime (x, y, data1, data2, data3);
							}
						}
						break;
					case 15:
						entities [count] = acquireEntityC (2);
						break;
					case 16:
						entities [count] = acquireEntityA (4);	
						break;
					case 17:
						entities [count] = acquireEntityA (1);
						break;
					case 18:
						entities [count] = acquireEntityC (5);
						break;
					case 19:
						entities [count] = acquireEntityC (3);
						break;
					case 20:
						entities [count] = acquireEntityC (4);
						break;
					default:
						break;
				}
				// Type 14 occupies no slot, so only the other types are executed and counted.
				if (commandId != 14)
				{
					entities [count].execute (resources, x, y, commandNameHash, data1, data2, data3);
					count ++;
				}
				return (true);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one inside an entity's own execute, is printed and reported
			// as false.
			e.printStackTrace ();
		}
		return (false);
	}
	
	/**
	 * Maps the command's low byte to the resource set that type needs and forwards everything to
	 * execute. Ids 7 to 10 share one set, as do 11 to 13, and ids above 20 return false without
	 * touching the list.
	 */
	public boolean executeCommand (int commandNameHash, int x, int y, int data1, int data2, int data3)
	{
		commandId = (commandNameHash & 0x000000FF);
		
		if (commandId == 0)
		{
			return (execute (new Resource [] {GameData.playerFrames, GameData.playerJump, GameData.playerFire, GameData.playerDie, GameData.playerHurt, GameData.playerExtra, GameData.playerAux}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 1)
		{
			return (execute (new Resource [] {GameData.shotGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 2)
		{
			return (execute (new Resource [] {GameData.walkerGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 3)
		{
			return (execute (new Resource [] {GameData.itemGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 4)
		{
			return (execute (new Resource [] {GameData.explosionGfx, GameData.explosionSfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 5)
		{
			return (execute (new Resource [] {GameData.fallbackGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 6)
		{
			return (execute (new Resource [] {GameData.effectGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 7 || commandId == 8 || commandId == 9 || commandId == 10)
		{
			return (execute (new Resource [] {GameData.bulletGfx, GameData.bulletSfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 11 || commandId == 12 || commandId == 13)
		{
			return (execute (new Resource [] {GameData.pickupGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 14)
		{
			return (execute (new Resource [] {GameData.hudFont, GameData.hudIcons, GameData.hudGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 15)
		{
			return (execute (new Resource [] {GameData.bossBody, GameData.bossHead, GameData.bossArm, GameData.bossCore}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 16)
		{
			return (execute (new Resource [] {GameData.introGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 17)
		{
			// Type 17 picks hudGfx when GameData.altHud is true and altHudGfx when it is false.
			if (GameData.altHud == true)
			{
				return (execute (new Resource [] {GameData.hudGfx}, commandNameHash, x, y, data1, data2, data3));
			}
			else
			{
				return (execute (new Resource [] {GameData.altHudGfx}, commandNameHash, x, y, data1, data2, data3));
			}
		}
		else if (commandId == 18)
		{
			return (execute (new Resource [] {GameData.scoreFont, GameData.scoreIcons}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 19)
		{
			return (execute (new Resource [] {GameData.explosionGfx, GameData.explosionSfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 19)
		{
			return (execute (new Resource [] {GameData.smokeGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		else if (commandId == 20)
		{
			return (execute (new Resource [] {GameData.smokeGfx}, commandNameHash, x, y, data1, data2, data3));
		}
		return (false);
	}
	
	/**
	 * Uses the same resource table as executeCommand for callers without a fifth data value; data3
	 * is always passed as 0.
	 */
	public boolean executeCommandNoTime (int commandNameHash, int x, int y, int data1, int data2)
	{
		commandId = (commandNameHash & 0x000000FF);
		
		if (commandId == 0)
		{
			return (execute (new Resource [] {GameData.playerFrames, GameData.playerJump, GameData.playerFire, GameData.playerDie, GameData.playerHurt, GameData.playerExtra, GameData.playerAux}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 1)
		{
			return (execute (new Resource [] {GameData.shotGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 2)
		{
			return (execute (new Resource [] {GameData.walkerGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 3)
		{
			return (execute (new Resource [] {GameData.itemGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 4)
		{
			return (execute (new Resource [] {GameData.explosionGfx, GameData.explosionSfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 5)
		{
			return (execute (new Resource [] {GameData.fallbackGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 6)
		{
			return (execute (new Resource [] {GameData.effectGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 7 || commandId == 8 || commandId == 9 || commandId == 10)
		{
			return (execute (new Resource [] {GameData.bulletGfx, GameData.bulletSfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 11 || commandId == 12 || commandId == 13)
		{
			return (execute (new Resource [] {GameData.pickupGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 14)
		{
			return (execute (new Resource [] {GameData.hudFont, GameData.hudIcons, GameData.hudGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 15)
		{
			return (execute (new Resource [] {GameData.bossBody, GameData.bossHead, GameData.bossArm, GameData.bossCore}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 16)
		{
			return (execute (new Resource [] {GameData.introGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 17)
		{
			if (GameData.altHud == true)
			{
				return (execute (new Resource [] {GameData.hudGfx}, commandNameHash, x, y, data1, data2, 0));
			}
			else
			{
				return (execute (new Resource [] {GameData.altHudGfx}, commandNameHash, x, y, data1, data2, 0));
			}
		}
		else if (commandId == 18)
		{
			return (execute (new Resource [] {GameData.scoreFont, GameData.scoreIcons}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 19)
		{
			return (execute (new Resource [] {GameData.explosionGfx, GameData.explosionSfx}, commandNameHash, x, y, data1, data2, 0));
		}
		else if (commandId == 20)
		{
			return (execute (new Resource [] {GameData.smokeGfx}, commandNameHash, x, y, data1, data2, 0));
		}
		return (false);
	}
			
	/**
	 * Ticks only the active entities among the first count slots, in spawn order, then the overlay
	 * if it has been started.
	 */
	public void update ()
	{
		for(index = 0; index < count; index ++)
		{
			if (entities[index].isActive() == true)
			{
				entities[index].tick ();
			}
		}
		
		if (started == true)
		{
			overlay.tick ();
		}
	}
	
	/**
	 * Draws in the same order as update, so the overlay, drawn last, appears over every entity; x
	 * and y go unchanged to each render call.
	 */
	public void render (Graphics g, int x, int y)
	{
		for(index = 0; index < count; index ++)
		{
			if (entities[index].isActive() == true)
			{
				entities[index].render (g, x, y);
			}
		}
		
		if (started == true)
		{			
			overlay.render (g, x, y);
		}
	}
	
	/**
	 * Linear search over the active list that returns the first entity whose getId equals the
	 * argument, or null if none does; the parameter hides the commandId field, which stays
	 * unchanged.
	 */
	public Entity findById (int commandId)
	{
		for(index = 0; index < count; index ++)
		{
			if (commandId == entities[index].getId())
			{
				return (entities[index]);
			}
		}
		return (null);
	}

	/**
	 * Resets and drops every listed entity, then frees all pool slots and stops the overlay; the
	 * pooled objects themselves are kept for reuse.
	 */
	public void clear ()
	{
		try
		{
			for (index = 0; index < count; index ++)
			{
				try
				{
					// A failing reset is swallowed per entity so the remaining ones still get
					// reset and nulled.
					entities[index].reset ();
				}
				catch (Exception e) {}
				entities[index] = null;
			}
		}
		catch (Exception e)
		{
	
		}
		
		entities = new Entity [32];
		count = 0;
		// Leaves overlay allocated, so the next type-14 command takes the executeCommandNoTime
		// path.
		started = false;
		for (index = 0; index < 16; index ++) poolAUsed[index] = false;
		for (index = 0; index < 5; index ++) poolBUsed[index] = false;
		for (index = 0; index < 2; index ++) poolCUsed[index] = false;
		for (index = 0; index < 4; index ++) poolDUsed[index] = false;
		for (index = 0; index < 4; index ++) poolEUsed[index] = false;
	}
	
	/**
	 * Hands out the first free slot after calling setPosition with the requested type, the slot
	 * number and 0. When all 16 are taken, slot 0 is set up again and returned, so a 17th call
	 * before clear gives back an object already in the list and changes its settings.
	 */
	public Entity acquireEntityA (int commandId)
	{
		for(index = 0; index < 16; index ++)
		{
			if (poolAUsed[index] == false)
			{
				poolA[index].setPosition (commandId, index, 0);
				poolAUsed[index] = true;
				return (poolA[index]);
			}
		}
		
		poolA[0].setPosition (commandId, 0, 0);
		poolAUsed[0] = true;
		return (poolA[0]);
	}
	
	/**
	 * Same scheme as acquireEntityA over five slots, used by types 11 to 13; a sixth call before
	 * clear falls back to slot 0.
	 */
	public Entity acquireEntityB (int commandId)
	{
		for(index = 0; index < 5; index ++)
		{
			if (poolBUsed[index] == false)
			{
				poolB[index].setPosition (commandId, index, 0);
				poolBUsed[index] = true;
				return (poolB[index]);
			}
		}
		
		poolB[0].setPosition (commandId, 0, 0);
		poolBUsed[0] = true;
		return (poolB[0]);
	}
	
	/**
	 * Same scheme over two slots, shared by types 6, 15, 18, 19 and 20, so a third such spawn
	 * before clear reuses slot 0.
	 */
	public Entity acquireEntityC (int commandId)
	{
		for(index = 0; index < 2; index ++)
		{
			if (poolCUsed[index] == false)
			{
				poolC[index].setPosition (commandId, index, 0);
				poolCUsed[index] = true;
				return (poolC[index]);
			}
		}
		
		poolC[0].setPosition (commandId, 0, 0);
		poolCUsed[0] = true;
		return (poolC[0]);
	}
	
	/**
	 * Same scheme over four slots; only type 4 draws from it.
	 */
	public Entity acquireEntityD (int commandId)
	{
		for(index = 0; index < 4; index ++)
		{
			if (poolDUsed[index] == false)
			{
				poolD[index].setPosition (commandId, index, 0);
				poolDUsed[index] = true;
				return (poolD[index]);
			}
		}
		
		poolD[0].setPosition (commandId, 0, 0);
		poolDUsed[0] = true;
		return (poolD[0]);
	}
	
	/**
	 * Same scheme over four slots, used by types 7 to 10.
	 */
	public Entity acquireEntityE (int commandId)
	{
		for(index = 0; index < 4; index ++)
		{
			if (poolEUsed[index] == false)
			{
				poolE[index].setPosition (commandId, index, 0);
				poolEUsed[index] = true;
				return (poolE[index]);
			}
		}
		
		poolE[0].setPosition (commandId, 0, 0);
		poolEUsed[0] = true;
		return (poolE[0]);
	}
}
