/*
 * Answers No to the sound question, then calls destroyApp directly as a host would. It checks that
 * the emulator no longer reports this MIDlet and that the saved volume is 3 while the live volume
 * is 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import core.DCEGameMIDlet;

public class HostExitTest
{
	@Test
	public void hostsDestroyAppSavesTheSettings() throws Exception
	{
		Phone.start();
		// No to "Sound?" mutes the game but keeps the volume setting
		Phone.toTitle( false );
		assertEquals( 0, Phone.num( "volume" ) );
		DCEGameMIDlet.instance.destroyApp( true );
		assertNotSame( DCEGameMIDlet.instance, MIDletBridge.getCurrentMIDlet() );
		assertEquals( 3, Phone.settings().volume );
	}
}
