package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.MiaCanvas;

/**
 * The running MIDlet instance. It is assigned in the constructor, before the display is fetched
 * and before MiaCanvas is created, so it is already set while MiaCanvas is constructed.
 */
public final class DCEGameMIDlet extends MIDlet
{
	public static DCEGameMIDlet instance = null;
	
	// Application display
	private static Display display = null;
	
	// Game thread
	private static Thread gameThread = null;

	
	public DCEGameMIDlet()
	{
		// Set midlet instance
		instance = this;
		
		// Create midlet display
		display = Display.getDisplay(instance);
		
		// Create MiaCanvas
		new MiaCanvas();
	}
	
	
	// midlet functions
	
	public final void startApp()
	{
		// startApp runs again each time the app resumes after a pause, so the game thread is
		// created only once. Later calls just show the game screen again.
		if( gameThread == null )
		{
			// Create thread at low piority
			gameThread = new Thread(GameScreen.instance);
			gameThread.setPriority(Thread.MIN_PRIORITY);
			gameThread.start();
		}
		
		// Resume application
		display.setCurrent(GameScreen.instance);
	}
	
	public final void pauseApp()
	{
		// Pause application
		notifyPaused();
	}
	
	public final void destroyApp(boolean unconditional)
	{
		// Request application exit
		GameScreen.suppressMidletExit = true;
		GameScreen.exitRequested = true;

		// Wait for game thread to finish
		try
		{
			// Blocks until the game thread's run method returns. If the wait is interrupted, the
			// exit goes ahead anyway.
			if( gameThread != null ) gameThread.join();
		}
		catch(InterruptedException e) {}

		// Exit application
		notifyDestroyed();
	}
	
	// application exit function
	public final void exit()
	{
		notifyDestroyed();
	}
}
