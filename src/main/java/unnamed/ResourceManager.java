/*
 * Keeps lists of images and sounds and loads them all in one pass, images first and then sounds,
 * and later releases them in the same order. An item added after loadAll is not loaded until
 * loadAll runs again.
 */
package unnamed;

import java.util.Vector;

public final class ResourceManager 
{
	private Vector images = null;
	private Vector sounds = null;
	private int count = 0;
	/**
	 * Goes up by one for each item loaded and down by one for each item released, so loadAll
	 * followed by releaseAll on unchanged lists returns it to its earlier value.
	 */
	private int releaseCount = 0;


	// Constructor
	public ResourceManager()
	{
		images = new Vector();
		sounds = new Vector();
	}
	
	public final void addImage(Surface image)
	{
		images.addElement(image);
		count++;
	}

	public final void addSound(MidiPlayer sound)
	{
		sounds.addElement(sound);
		count++;
	}

	public final void loadAll()
	{
		// Requests a collection before the first load and after each load, so memory left over
		// from earlier allocations can be reclaimed between them.
		System.gc();

		int length = images.size();
		for(int i = 0; i < length; i++)
		{
			((Surface)images.elementAt(i)).load();
			releaseCount++;
			
			System.gc();
		}
		
		length = sounds.size();
		for(int i = 0; i < length; i++)
		{
			((MidiPlayer)sounds.elementAt(i)).load();
			releaseCount++;
			
			System.gc();
		}
	}

	/**
	 * Each player decides for itself whether to restart; MidiPlayer.resume only restarts a player
	 * that was playing, is now prefetched, and has looping requested.
	 */
	public final void resumeSounds()
	{
		int length = sounds.size();
		for( int i = 0; i < length; i++ ) 
		{
			((MidiPlayer)sounds.elementAt(i)).resume();
		}
	}
	
	public final void releaseAll()
	{
		int length = images.size();
		for(int i = 0; i < length; i++)
		{
			((Surface)images.elementAt(i)).release();
			releaseCount--;
		}
		
		length = sounds.size();
		for(int i = 0; i < length; i++)
		{
			((MidiPlayer)sounds.elementAt(i)).unload();
			releaseCount--;
		}
		
		System.gc();
	}
	
}
