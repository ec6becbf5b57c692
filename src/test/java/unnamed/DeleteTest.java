/*
 * Adds two players through the player list, asks to delete the selected players, and checks two
 * answers. The default No keeps both names. Yes, after one player is unselected, removes only the
 * one still selected, both from the live list and from the saved settings record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DeleteTest
{
	@Test
	public void selectedPlayersAreKeptOnNoAndRemovedOnYes() throws Exception
	{
		Phone.start();
		Phone.toMainMenu( true );
		Phone.playerList();
		// Keys 2 and 3, each typed once, give the names "a" and "d". A new player starts selected,
		// so both are selected before any row is touched.
		Phone.newPlayer( "2" );
		Phone.newPlayer( "3" );

		// No, the default choice, keeps them
		Phone.playerRow( 3 );
		// With two players the rows are a 0, d 1, New... 2 and Delete 3, so this FIRE asks about
		// deleting.
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "Delete Players?", () -> Phone.num( "screenState" ) == 14 );
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "the player list", () -> Phone.num( "screenState" ) == 7 );
		assertEquals( "[a, d]", Phone.get( "playerNames" ).toString() );

		// "a" unselected, Yes deletes "d"
		Phone.playerRow( 0 );
		// FIRE on a player's row toggles that player's selection, which leaves only "d" selected.
		Phone.action( Canvas.FIRE );
		Phone.playerRow( 3 );
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "Delete Players?", () -> Phone.num( "screenState" ) == 14 );
		// UP moves the answer from the default No to Yes.
		Phone.action( Canvas.UP );
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "the player list", () -> Phone.num( "screenState" ) == 7 );
		assertEquals( "[a]", Phone.get( "playerNames" ).toString() );
		assertArrayEquals( new String[] { "a" }, Phone.settings().names );
	}
}
