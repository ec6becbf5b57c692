/*
 * Runs a fixed-step game loop on its own thread and hands subclasses four hooks: initialize once,
 * onTick with elapsed milliseconds, drawFrame for each requested redraw, and onQuit at exit. Key
 * events arrive on the UI thread and update bit masks under the class lock. Each tick copies those
 * masks into snapshots that the static query methods read, so a whole tick sees one fixed input
 * state. Drawing happens only after requestRedraw, and the loop waits for paint to clear that
 * flag. Static helpers also store one byte array per named record store.
 */
package unnamed;

import core.DCEGameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameScreen extends Canvas implements Runnable
{
	/**
	 * Set by the constructor; handleKey needs it to call getGameAction, so a screen must be
	 * constructed before key events arrive.
	 */
	public static GameScreen instance = null;
	private static Random random = null;
	private static int randomSeed = 0;
	private static Surface surface = null;
	public static boolean exitRequested = false;
	public static boolean suppressMidletExit = false;
	private static int softKeysHeld = 0;
	private static int numKeysHeld = 0;
	private static int numKeysPressed = 0;
	private static int actionsHeld = 0;
	private static int actionsPressed = 0;
	private static int softKeysSnapshot = 0;
	private static int numKeysPressedSnapshot = 0;
	private static int actionsHeldSnapshot = 0;
	private static int actionsPressedSnapshot = 0;
	/**
	 * Time of the last processed tick; onTick receives the gap since this value.
	 */
	private static long lastTickMillis = 0;
	private static boolean frameTimerReset = false;
	private static boolean redrawRequested = false;
	
	public GameScreen()
	{
		// Every construction replaces the shared instance, random source, seed and screen surface.
		GameScreen.instance = this;
		GameScreen.random = new Random(System.currentTimeMillis());
		GameScreen.randomSeed = GameScreen.random.nextInt();
		GameScreen.surface = new Surface();
	}
	
	protected final void keyPressed(int key)
	{
		handleKey(key, true);
	}
	
	protected final void keyReleased(int key)
	{
		handleKey(key, false);
	}
	
	protected final void paint(Graphics graphics)
	{
		this.setFullScreenMode(true);
		// Nothing is drawn after an exit request or without a pending redraw, but the flag is
		// still cleared below so the run loop's wait can end.
		if (!GameScreen.exitRequested && GameScreen.redrawRequested)
		{
			// The screen surface is rebound to this paint call's Graphics at a fixed 128 by 160
			// size, which also resets its clip to that full area.
			GameScreen.surface.attach(graphics, 128, 160);
			this.drawFrame(GameScreen.surface);
		}
		GameScreen.redrawRequested = false;
		Thread.yield();
	}
	
	public final void run()
	{
		boolean requestedRepaint;
		long now;
		long delta;
		//Initialize
		this.initialize();
		//Run
		GameScreen.lastTickMillis = System.currentTimeMillis();
		while (!GameScreen.exitRequested)
		{
			// Restarting the loop with a fresh time means the next tick's delta excludes the time
			// spent before the reset, such as a long load.
			if (GameScreen.frameTimerReset)
			{
				GameScreen.lastTickMillis = System.currentTimeMillis();
				GameScreen.frameTimerReset = false;
				continue;
			}
			//Process game logic
			now = System.currentTimeMillis();
			// Under 1 ms since the last tick, no tick runs, but the render and sleep below still
			// do.
			if ((delta = now - GameScreen.lastTickMillis) > 0)
			{
				//Store tick time
				GameScreen.lastTickMillis = now;
				//Update keyboard state
				synchronized (GameScreen.class)
				{
					GameScreen.softKeysSnapshot = GameScreen.softKeysHeld;
					GameScreen.numKeysPressedSnapshot = GameScreen.numKeysPressed;
					GameScreen.actionsHeldSnapshot = GameScreen.actionsHeld;
					GameScreen.actionsPressedSnapshot = GameScreen.actionsPressed;
					// Soft keys and number and action presses last one tick: cleared here, they
					// reappear only on a new key event. Held actions are not cleared; key releases
					// remove them.
					GameScreen.softKeysHeld = 0;
					GameScreen.numKeysPressed = 0;
					GameScreen.actionsPressed = 0;
				}
				//Process internal code
				this.onTick(delta);
			}
			//Render to screen
			requestedRepaint = false;
			if (GameScreen.redrawRequested && this.isShown())
			{
				this.repaint();
				requestedRepaint = true;
			}
			//Sleep between frames
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e_sleep) { }
			//Wait until canvas is redrawn on device
			if (requestedRepaint)
			{
				// Forces the pending paint, then spins until paint clears the flag or the canvas
				// is hidden, so onTick never runs while a frame is drawn.
				this.serviceRepaints();
				while (GameScreen.redrawRequested && this.isShown()) Thread.yield();
			}
			GameScreen.redrawRequested = false;
		}
		//Exit
		this.onQuit(GameScreen.suppressMidletExit);
		// When suppressMidletExit is set, onQuit gets true and the MIDlet is left running.
		if (!GameScreen.suppressMidletExit)
		{
			DCEGameMIDlet.instance.exit();
		}
	}
	
	public abstract void initialize();
	public abstract void onTick(long milliseconds);
	public abstract void drawFrame(Surface surface);
	public abstract void onQuit(boolean destroyedByHost);
	
	private static synchronized final void handleKey(int key, boolean isPressEvent)
	{
		//Soft key state (left and right soft key codes)
		int softKeyBit = 0;
		// Code -6 sets bit 1 (index 0) and -7 sets bit 2 (index 1), matching isSoftKeyHeld(0) and
		// (1). Soft keys return early, so they never reach the number or action checks.
		if (key == -6) softKeyBit = 1;
		if (key == -7) softKeyBit = 2;
		if (softKeyBit != 0)
		{
			if (isPressEvent) GameScreen.softKeysHeld |= softKeyBit;
			return;
		}
		//Number key state
		int numKeyIndex = -1;
		switch (key)
		{
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
			{
				// The digit key codes are consecutive, so KEY_NUM5 gives index 5 and bit 32. Star
				// and pound take indexes 10 and 11.
				numKeyIndex = key - Canvas.KEY_NUM0;
				break;
			}
			case Canvas.KEY_STAR:
			{
				numKeyIndex = 10;
				break;
			}
			case Canvas.KEY_POUND:
			{
				numKeyIndex = 11;
				break;
			}
		}
		if (numKeyIndex >= 0)
		{
			int numKeyBit = 1 << numKeyIndex;
			if (isPressEvent)
			{
				// A press counts only if the key was not already held, so repeat press events
				// while held are not counted twice.
				GameScreen.numKeysPressed |= (numKeyBit & (~GameScreen.numKeysHeld));
				GameScreen.numKeysHeld |= numKeyBit;
			}
			else
			{
				GameScreen.numKeysHeld &= (~numKeyBit);
			}
		}
		//Game key state
		int gameKey = GameScreen.instance.getGameAction(key);
		// getGameAction returns 0 for keys with no action. For example, FIRE (8) uses bit 256.
		if (gameKey > 0)
		{
			int gameKeyBit = 1 << gameKey;
			if (isPressEvent)
			{
				GameScreen.actionsPressed |= (gameKeyBit & (~GameScreen.actionsHeld));
				GameScreen.actionsHeld |= gameKeyBit;
			}
			else
			{
				GameScreen.actionsHeld &= (~gameKeyBit);
			}
		}
	}
	
	public static final int advanceSeed()
	{
		// Adds a new random int to the running seed and returns it, wrapping on int overflow.
		return (GameScreen.randomSeed += GameScreen.random.nextInt());
	}
	
	public static final boolean isSoftKeyHeld(int index)
	{
		return ((GameScreen.softKeysSnapshot & (1 << index)) != 0);
	}
	
	public static final boolean isNumKeyPressed(int index)
	{
		return ((GameScreen.numKeysPressedSnapshot & (1 << index)) != 0);
	}
	
	public static final boolean isActionPressed(int action)
	{
		return ((GameScreen.actionsPressedSnapshot & (1 << action)) != 0);
	}
	
	public static final boolean isActionHeld(int action)
	{
		return ((GameScreen.actionsHeldSnapshot & (1 << action)) != 0);
	}
	
	public static final byte[] readRecord(String id)
	{
		RecordStore store = null;
		byte[] contents = null;
		try
		{
			// The store is opened without creating it, so a missing store, or one without record
			// 1, returns null.
			store = RecordStore.openRecordStore(id, false);
			contents = store.getRecord(1);
		}
		catch (RecordStoreException e_store) { }
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreException e_store) { }
		}
		return contents;
	}
	
	public static final void writeRecord(String id, byte[] contents)
	{
		try
		{
			// Deleting first makes the new store's first record get ID 1, the one readRecord
			// reads. Failures are ignored, and contents must be non-null.
			RecordStore.deleteRecordStore(id);
		}
		catch (RecordStoreException e_store) { }
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(id, true);
			store.addRecord(contents, 0, contents.length);
		}
		catch (RecordStoreException e_store) { }
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreException e_store) { }
		}
	}
	
	public static final void resetFrameTimer()
	{
		// Takes effect at the top of the run loop's next pass.
		GameScreen.frameTimerReset = true;
	}
	
	public static final void requestRedraw()
	{
		GameScreen.redrawRequested = true;
	}
	
	public static final void requestExit()
	{
		// Checked at the top of each loop pass, so the current tick and render finish first.
		GameScreen.exitRequested = true;
	}
}
