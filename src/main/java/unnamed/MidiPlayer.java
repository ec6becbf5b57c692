package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Only one instance at a time holds a Player. The static current field tracks that instance, and
 * preparing another player releases the current one first.
 */
public final class MidiPlayer
{
	// Current player
	private static MidiPlayer current = null;
	
	// player instance
	private String resourceName = null;  // name used to locate the resource file
	private int mediaType = 0;           // media type (1 = MIDI)
	private byte[] mediaData = null;     // data file
	private Player player = null;        // MIDI player instance
	private VolumeControl volumeControl = null;// volume control
	private boolean playing = false;     // playback flag
	private int volume = 0;              // last requested volume
	private boolean loopRequested = false;     // loop flag
	
	// constructor
	public MidiPlayer(String resourceName, int type)
	{
		this.resourceName = resourceName;
		mediaType = 1;
	}
	
	// Set player volume
	public final void setVolume(int volume)
	{
		this.volume = volume;
		applyVolume();
	}
	
	// Set the loop flag for this player (always enables looping).
	// This flag will apply when the player is resumed.
	public final void setLooping(boolean looping)
	{
		loopRequested = true;
	}
	
	// Apply volume to player
	private final void applyVolume()
	{
		// Get player control
		if(player == null || volumeControl == null) return;
		
		// Apply volume setting to device
		volumeControl.setLevel(volume);
	}
	
	// Load midi file from resource
	public final void load()
	{
		// Store for open midi file
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + resourceName));
		
		// Read midi file
		try
		{
			// Get midi data size from midi file
			mediaData = new byte[in.readInt()];
			
			// Read midi data
			in.readFully(mediaData);
	
			// Close midi file
			in.close();
		}
		catch(Exception e) {}
	}
	
	// Prepare MIDI player
	private final boolean prepare()
	{
		// Is this player current
		if(current == this) return true;
		
		// Disable current player
		if(current != null) current.releasePlayer();
		
		// Is media data available
		if(mediaData == null)
		{
			current = null;
			// Fails with no current player if load never ran or failed. The previous player has
			// already been released at this point.
			return false;
		}
		
		// Create and prepare player as needed
		switch( mediaType )
		{
		case 1:
			if(player == null)
			{
				// Get midi player
				try
				{
					// Tries the explicit MIDI content type first.
					player = Manager.createPlayer(new ByteArrayInputStream(mediaData), "audio/midi");
				} catch(Exception e) {}
		
				// Fall back if needed
				if(player == null)
				{
					try
					{
						// A null type lets Manager detect the content type from the data itself.
						player = Manager.createPlayer(new ByteArrayInputStream(mediaData), null);
					} catch(Exception e) {}
				}
		
				// Realize and Prefetch the player
				if(player != null)
				{
					// Realize player
					try
					{
						// Each stage has its own try block, so one failure still lets the next
						// stage run. If no volume control is returned, applyVolume does nothing.
						player.realize();
					} catch(Exception e) {}
							
					// Prefetch player
					try
					{
						player.prefetch();
					} catch(Exception e) {}
							
					// Get volume control from device
					try
					{
						volumeControl = (VolumeControl) player.getControl("VolumeControl");
					} catch(Exception e) {}
				}
			}
			break;
		}
		
		// Set volume to last requested value
		applyVolume();
		
		// Make this player current
		current = this;
		
		// Returns true even when no Player could be created, so callers still check player for
		// null.
		return true;
	}
		
	public final void play(int count)
	{
		// Prepare player for playback
		if(!prepare()) return;
		
		// Stop player
		stop();
	
		// Start playback
		if(player != null)
		{
			// The earlier stop matters because setLoopCount is not allowed on a started Player. A
			// count of 0 or less maps to -1, which loops until stopped, and 3 plays three times.
			try
			{
				// Set loop count (0 plays until stopped)
				player.setLoopCount(count > 0 ? count : -1);
				
				// Start player
				player.start();
	
				// Short pause after starting MIDI playback
				if(mediaType == 1) Thread.sleep(50);
	
				// Set playing flag
				playing = true;
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Restarts only a player that was playing and has dropped back to PREFETCHED. Without a loop
	 * request, the playing flag is cleared instead.
	 */
	public final void resume()
	{
		// Is player playing but stopped
		if(!playing || player == null || player.getState() != Player.PREFETCHED) return;

		// Resume last requested loop state
		if(loopRequested)
		{
			try
			{
				// Start player
				player.start();
				
				// Short pause after starting MIDI playback
				if(mediaType == 1) Thread.sleep(50);
			}
			catch(Exception e) {}
		}
		else
		{
			playing = false;
		}
	}
	
	public final void stop()
	{
		// Stop player
		if(player != null && player.getState() == Player.STARTED)
		{
			try
			{
				// Stop player
				player.stop();
			}
			catch(Exception e) {}
		}

		// Cleared even when the player was not started.
		playing = false;
	}

	private final void releasePlayer()
	{
		// Stop player
		stop();
		
		// Release player
		if(player != null)
		{
			// Deallocate player
			try
			{
				// Close is final, so the references are dropped afterwards and the next prepare
				// builds a new Player.
				player.deallocate();
			}
			catch(Exception e) {}
			
			// Close player
			try
			{
				player.close();
			}
			catch(Exception e) { }
			
			// Release player reference
			player = null;
			volumeControl = null;
		}
	}
	
	/**
	 * Clears current first so no other player releases this one again. load must run again before
	 * the next play.
	 */
	public final void unload()
	{
		// Is player current
		if(current == this) current = null;
		
		// Release player
		releasePlayer();
		
		// Release player data
		mediaData = null;
	}
}
