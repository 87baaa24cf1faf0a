/*
 * Stores up to 32 Trigger objects in a fixed array, filled in order. add appends and returns false
 * once full, clear swaps in an empty array, and updateAll calls check on each trigger not yet
 * fired; any exception silently ends that pass.
 */
package com.melnobex.Turrican;

public class EntityPool
{

	public final void updateAll()
	{
		index = 0;
		try
		{
			for (index = 0; index < count; index++)
			{
				if (!entities[index].fired)
				{
					entities[index].check();
				}
			}
		}
		catch (Exception e)
		{

		}
	}
	
	public final boolean add(Trigger trigger)
	{
		try
		{
			if (count >= 32)
			{
				return false;
			}
			entities[count] = null;
			entities[count] = trigger;
			count++;
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public final void clear()
	{
		entities = new Trigger[32];
		count = 0;
	}
	
	// variables
	Trigger[] entities;
	int count = 0;
	int index = 0;
	
	/**
	 * Constructor
	 */
	public EntityPool()
	{
		entities = new Trigger[32];
	}
	
}
