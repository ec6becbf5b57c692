/*
 * Tries Play and then Delete on an empty player list. Each must show the no-players message, and
 * FIRE must return to the list.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NoPlayersTest
{
	@Test
	public void playAndDeleteWithNobodySelectedSayNoPlayersSelected()
	{
		Phone.start();
		Phone.toMainMenu( true );
		Phone.playerList();

		// rows without players: New... 0, Delete 1, Play 2, Back 3
		for( int row = 2; row >= 1; --row )
		{
			Phone.playerRow( row );
			Phone.action( Canvas.FIRE );
			Phone.waitFor( "No Players selected!", () -> Phone.num( "screenState" ) == 11 );
			Phone.action( Canvas.FIRE );
			Phone.waitFor( "the player list", () -> Phone.num( "screenState" ) == 7 );
		}
	}
}
