/*
 * Opens Help from the main menu and checks that every wrapped line fits in 104 font pixels. It
 * then holds DOWN for a second, checks that the text scrolled and that scrolling stops after
 * release, and closes Help with FIRE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void helpIsWrappedScrolledAndClosed()
	{
		Phone.start();
		Phone.toMainMenu( true );
		Phone.mainMenu( 3 );
		Phone.waitFor( "the help text", () -> Phone.num( "screenState" ) == 20 );
		String[] lines = (String[])Phone.get( "helpText" );
		assertTrue( lines.length > 10 );
		BitmapFont font = (BitmapFont)Phone.get( "font" );
		for( String line : lines ) assertTrue( line, font.measure( line ) <= 104 );

		// held down, it scrolls; let go, it stops
		int down = GameScreen.instance.getKeyCode( Canvas.DOWN );
		GameScreen.instance.keyPressed( down );
		Phone.sleep( 1000 );
		GameScreen.instance.keyReleased( down );
		Phone.sleep( 100 );
		long scrolled = (Long)Phone.get( "scrollPos" );
		// scrollPos carries 16 fractional bits, so four line heights are shifted left by 16 before
		// the compare. A one-second hold must scroll past more than four lines.
		assertTrue( "scrolled by " + scrolled, scrolled > 4L * Phone.num( "lineHeight" ) << 16 );
		Phone.sleep( 200 );
		assertEquals( scrolled, Phone.get( "scrollPos" ) );

		Phone.action( Canvas.FIRE );
		Phone.waitFor( "the main menu", () -> Phone.num( "screenState" ) == 4 );
	}
}
