/*
 * Plays a MIDI resource through MMAPI. The constructor loads "/name.mid" from the class path and
 * realizes the player, play can loop forever, and stop rewinds to the start.
 */
package com.sd.utils.sounds;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
{
	private Player player;
	
	public MidiPlayer(String resourceName) throws Exception
	{
		final String type = "audio/midi";
		String resourcePath = "/" + resourceName + ".mid";
		
		player = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), type);
		player.realize();
	}

	public final void play(boolean loop) throws Exception
	{
		if(player == null) return;
		
		if(loop)
			player.setLoopCount(-1);
			
		player.start();
	}
	
	public final void stop() throws Exception
	{
		if(player == null) return;
		
		player.stop();
		// Rewinding makes the next play begin from the start rather than resume.
		player.setMediaTime(0L);
	}
}
