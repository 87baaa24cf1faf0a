/*
 * Wraps MidiPlayer so that each method catches and prints any exception; if loading fails, the
 * player stays null and play and stop do nothing.
 */
package com.sd.utils.sounds;

public final class SafeMidiPlayer
{
	private MidiPlayer player;
	
	public SafeMidiPlayer(String resourceName)
	{
		try
		{
			player = new MidiPlayer(resourceName);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void play(boolean loop)
	{
		try
		{
			if(player != null)
				player.play(loop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void stop()
	{
		try
		{
			if(player != null)
				player.stop();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
