/*
 * Enters the Show from the main menu with the starting 2 action points and buys the 1-point
 * action. It checks that the balance drops to 1 both in memory and in the saved record while the
 * animation runs. The 2-point action is then refused with only 1 point, and Back returns to the
 * title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShowTest
{
	@Test
	public void actionPointsBuyMoniquesActions() throws Exception
	{
		Phone.start();
		Phone.toMainMenu( true );
		Phone.mainMenu( 1 );
		Phone.waitFor( "the Show's panel", () -> Phone.num( "state" ) == 4 && Phone.num( "stagePhase" ) == 3 );
		assertEquals( 2, Phone.num( "actionPoints" ) );

		// Humble costs 1 of the 2 points: bought, saved, animated, and the panel comes back
		Phone.action( Canvas.RIGHT );
		// The choices run Back, Humble, Naughty, so one RIGHT reaches Humble and two LEFTs from
		// Naughty return to Back; the text shows each choice's name and cost.
		assertEquals( "Humble: 1", Phone.get( "actionText" ) );
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "Humble", () -> Phone.num( "stagePhase" ) == 5 );
		assertNotNull( Phone.get( "actionSprites" ) );
		assertEquals( 1, Phone.num( "actionPoints" ) );
		assertEquals( 1, Phone.settings().actionPoints );
		Phone.waitFor( "the panel", () -> Phone.num( "stagePhase" ) == 3 );

		// Naughty costs 2: fire does nothing
		Phone.action( Canvas.RIGHT );
		assertEquals( "Naughty: 2", Phone.get( "actionText" ) );
		Phone.action( Canvas.FIRE );
		// The sleep gives the game loop time to react, so an unchanged phase and balance show the
		// purchase was refused.
		Phone.sleep( 200 );
		assertEquals( 3, Phone.num( "stagePhase" ) );
		assertEquals( 1, Phone.num( "actionPoints" ) );

		// Back
		Phone.action( Canvas.LEFT );
		Phone.action( Canvas.LEFT );
		assertEquals( "Back", Phone.get( "actionText" ) );
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "the title", () -> Phone.num( "state" ) == 2 );
	}
}
