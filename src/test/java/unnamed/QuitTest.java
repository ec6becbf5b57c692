/*
 * Chooses Quit, row 4 of the main menu, and waits until the emulator's current MIDlet is no longer
 * the game's instance, which it was before.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import core.DCEGameMIDlet;

public class QuitTest
{
	@Test
	public void quitDestroysTheMidlet() throws Exception
	{
		Phone.start();
		Phone.toMainMenu( true );
		assertSame( DCEGameMIDlet.instance, MIDletBridge.getCurrentMIDlet() );
		Phone.mainMenu( 4 );
		Phone.waitFor( "the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != DCEGameMIDlet.instance );
	}
}
