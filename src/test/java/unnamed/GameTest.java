/*
 * Plays a whole game with the glass count set to 1, so a single lost round decides it. Each turn
 * of the loop reads gameState and its sub-state and answers with the key that step needs, until
 * gameState reaches 7. At the reveal it checks the loser and the points. At the end it checks that
 * the earned action points are added and saved when player 1 lost, and that the balance is
 * unchanged otherwise.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest
{
	@Test
	public void oneGlassDecidesAGameAgainstMonique() throws Exception
	{
		Phone.start();
		Phone.toMainMenu( true );

		// Glasses: 1 in Options
		Phone.options();
		// Up from Back reaches the Glasses row, and two LEFT presses take the default 3 down to 1.
		Phone.action( Canvas.UP );
		Phone.action( Canvas.LEFT );
		Phone.action( Canvas.LEFT );
		assertEquals( 1, Phone.num( "glassCount" ) );
		Phone.action( Canvas.DOWN );
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "the main menu", () -> Phone.num( "screenState" ) == 4 );

		Phone.newGame();
		// The balance before the game, so the end can check exactly what was added.
		int points = Phone.num( "actionPoints" );

		// believe nothing, check every announcement, follow the dice
		int loser = -1;
		while( Phone.num( "gameState" ) != 7 )
		{
			// The case number packs two states into one: gameState times ten, plus the throw
			// sub-state when gameState is 2 and the check sub-state otherwise. For example,
			// gameState 2 with sub-state 7 gives case 27.
			switch( Phone.num( "gameState" ) * 10 + Phone.num( Phone.num( "gameState" ) == 2 ? "throwState" : "checkState" ) )
			{
				case 21:
					Phone.press( Phone.RIGHT_SOFT );
					break;

				case 27:
					// the announcement never goes below the minimum
					Phone.action( Canvas.LEFT );
					Phone.action( Canvas.LEFT );
					assertTrue( Phone.num( "announcedHand" ) >= Phone.num( "minAnnouncement" ) );
					Phone.action( Canvas.FIRE );
					break;

				case 50:
					if( (Boolean)Phone.get( "isOpening" ) ) Phone.action( Canvas.FIRE );
					else Phone.press( Phone.RIGHT_SOFT );
					break;

				case 56:
					// the reveal: the liar or the doubter drinks
					boolean lied = Phone.num( "rolledHand" ) < Phone.num( "announcedHand" );
					// A lie makes the previous player lose; otherwise the player whose turn it is,
					// the doubter, loses.
					loser = Phone.num( lied ? "previousPlayer" : "turnIndex" );
					assertEquals( loser, Phone.num( "loser" ) );
					// Points come only when player 1 loses: 3 when the loss was for lying and 2
					// when it was for doubting.
					assertEquals( loser == 1 ? (lied ? 3 : 2) : 0, Phone.num( "pointsEarned" ) );
					Phone.action( Canvas.FIRE );
					break;

				default:
					Phone.action( Canvas.FIRE );
					break;
			}
		}

		Phone.waitFor( "... wins!", () -> Phone.num( "standingsState" ) == 4 );
		int[] glasses = (int[])Phone.get( "glasses" );
		// With one glass in play the loser holds it, and the other of the two players, index 1 -
		// loser, holds none.
		assertEquals( 1, glasses[loser] );
		assertEquals( 0, glasses[1 - loser] );
		while( Phone.num( "standingsState" ) == 4 ) Phone.action( Canvas.FIRE );

		if( loser == 1 )
		{
			// Monique drank: on to the Show with the points earned
			Phone.waitFor( "the Show", () -> Phone.num( "state" ) == 4 );
			int earned = Phone.num( "earnedActionPoints" );
			assertTrue( earned > 0 );
			assertEquals( points + earned, Phone.num( "actionPoints" ) );
			assertEquals( points + earned, Phone.settings().actionPoints );
		}
		else
		{
			Phone.waitFor( "the title", () -> Phone.num( "state" ) == 2 );
			assertEquals( points, Phone.num( "actionPoints" ) );
		}
	}
}
