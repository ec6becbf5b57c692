package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest
{
	// presses a key on an option's row and reads the row
	private static String change( int gameAction )
	{
		Phone.action( gameAction );
		return ((String[])Phone.get( "optionsStr" ))[Phone.num( "optionsSelection" )];
	}

	@Test
	public void optionsChangeWrapAndAreSaved() throws Exception
	{
		Phone.start();
		Phone.toMainMenu( true );
		Phone.options();

		// Down from Back wraps to Volume (3): 0 to 10 and around
		Phone.action( Canvas.DOWN );
		// Volume starts at 3, so Left gives 2, then 1, 0 and a wrap to 10.
		assertEquals( "Volume: 2", change( Canvas.LEFT ) );
		change( Canvas.LEFT );
		change( Canvas.LEFT );
		assertEquals( "Volume: 10", change( Canvas.LEFT ) );
		assertEquals( "Volume: 0", change( Canvas.RIGHT ) );
		// Fire steps forward like Right.
		assertEquals( "Volume: 1", change( Canvas.FIRE ) );

		Phone.action( Canvas.DOWN );
		// Pairs has two values, so every key flips it.
		assertEquals( "Pairs: Inverted", change( Canvas.RIGHT ) );
		assertEquals( "Pairs: Normal", change( Canvas.LEFT ) );
		assertEquals( "Pairs: Inverted", change( Canvas.FIRE ) );

		// Glasses (3): 1 to 6 and around
		Phone.action( Canvas.DOWN );
		// Glasses starts at 3: 2, 1, then a wrap to 6.
		change( Canvas.LEFT );
		change( Canvas.LEFT );
		assertEquals( "Glasses: 6", change( Canvas.LEFT ) );
		assertEquals( "Glasses: 1", change( Canvas.RIGHT ) );
		assertEquals( "Glasses: 2", change( Canvas.FIRE ) );

		// Back saves them
		Phone.action( Canvas.DOWN );
		Phone.action( Canvas.FIRE );
		// settings() stays null until a settings record is written.
		Phone.waitFor( "the options saved", () -> Phone.settings() != null );
		Phone.Settings settings = Phone.settings();
		assertEquals( 1, settings.volume );
		assertEquals( true, settings.inverted );
		assertEquals( 2, settings.glasses );

		// a new game names the hands of the inverted pairs
		Phone.newGame();
		// assertSame: the very table, not an equal copy.
		assertSame( GameTables.invertedHandNames, Phone.get( "rankedHandNames" ) );
	}
}
