package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class NewPlayerTest
{
	@Test
	public void nameTypedWithMultiTapIsListedSelectedAndSaved() throws Exception
	{
		Phone.start();
		Phone.toMainMenu( true );
		Phone.playerList();

		// a capital after *, a letter cycled, the next one after the timeout, a deleted one
		Phone.newPlayer( "*6 666 44<66" );

		Vector names = (Vector)Phone.get( "playerNames" );
		assertEquals( "[Mon]", names.toString() );
		assertTrue( "the new player is selected", ((boolean[])Phone.get( "playerSelection" ))[0] );
		assertArrayEquals( new String[] { "Mon" }, Phone.settings().names );
	}
}
