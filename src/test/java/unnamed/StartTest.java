/*
 * Checks the start-up order: the sound question as sub-state 0, then Yes on the left soft key
 * leading to the logo with volume 3 kept, then the title waiting for a key, and FIRE opening the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundQuestionLogoTitleAndMainMenu()
	{
		Phone.start();
		assertEquals( "the Sound? question", 0, Phone.num( "subState" ) );

		Phone.press( Phone.LEFT_SOFT );
		Phone.waitFor( "the logo", () -> Phone.num( "subState" ) == 1 && Phone.get( "logoImage" ) != null );
		assertEquals( "Yes keeps the volume", 3, Phone.num( "volume" ) );

		Phone.waitFor( "Press Any Key", () -> Phone.num( "state" ) == 2 && Phone.num( "screenState" ) == 2 );
		Phone.action( Canvas.FIRE );
		Phone.waitFor( "the main menu", () -> Phone.num( "screenState" ) == 4 );
	}
}
