/*
 * Checks the game's rules and helpers against one MIDlet started for the whole class, so images,
 * the font and key handling are the running ones. Private MiaCanvas fields and methods are reached
 * through Phone's reflection helpers, and Surface's image through a reflected field. Every test
 * shares the one running game, so tests that change static state such as isInvertedMode set it
 * back at the end. The pixel helpers read a drawn Surface back as ARGB and reduce it to the box of
 * non-white pixels for the font, sprite and palette checks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, with the MIDlet running so that images, fonts and keys are real.
public class RulesTest
{
	/**
	 * Phone.start launches the emulator inside this JVM, so it runs once for all tests here rather
	 * than once per test.
	 */
	@BeforeClass
	public static void startPhone()
	{
		Phone.start();
	}

	@Test
	public void rollDiceRanksHandsInBothPairModes() throws Exception
	{
		String[] pairs = { "Ones", "Twos", "Threes", "Fours", "Fives", "Sixs" };
		for( boolean inverted : new boolean[] { false, true } )
		{
			// Each pass sets the pair mode and checks 300 rolls against the name table for that
			// mode.
			Phone.set( "isInvertedMode", inverted );
			String[] names = inverted ? GameTables.invertedHandNames : GameTables.handNames;
			for( int i = 0; i < 300; ++i )
			{
				Phone.call( "rollDice" );
				// The dice are read as 0 to 5 and shifted to faces 1 to 6.
				int high = Math.max( Phone.num( "leftDie" ), Phone.num( "rightDie" ) ) + 1;
				int low = Math.min( Phone.num( "leftDie" ), Phone.num( "rightDie" ) ) + 1;
				// The expected name is a pair when both faces match, Mia for faces 2 and 1, and
				// otherwise the high face then the low one. For example, dice 4 and 2 are faces 5
				// and 3 and give "53".
				String hand = high == low ? "Pair of " + pairs[high - 1] : high == 2 ? "Mia" : "" + high + low;
				assertEquals( hand, names[Phone.num( "rolledHand" )] );
			}
		}
		// Resets the mode so later tests start with normal pairs.
		Phone.set( "isInvertedMode", false );
	}

	private static String[] wrap( String text, int width ) throws Exception
	{
		// wrapText is private to MiaCanvas, so it is reached through Phone.call with the text and
		// the width in pixels.
		return (String[])Phone.call( "wrapText", text, width );
	}

	@Test
	public void wrapTextFillsLinesUpToTheWidthAndKeepsLineBreaks() throws Exception
	{
		BitmapFont font = (BitmapFont)Phone.get( "font" );
		String text = "I am Monique. Let's play Mia, the game of liars.";
		String[] lines = wrap( text, 50 );
		// Joining the lines with single spaces must give back the text, so wrapping splits only at
		// spaces and drops no words.
		assertEquals( text, String.join( " ", lines ) );
		for( int i = 0; i < lines.length; ++i )
		{
			assertTrue( lines[i], font.measure( lines[i] ) <= 50 );
			// Each line must be full: adding the next line's first word would pass the width.
			if( i + 1 < lines.length ) assertTrue( font.measure( lines[i] + " " + lines[i + 1].split( " " )[0] ) > 50 );
		}
		// Newlines force breaks, and the empty line between two newlines is kept as an empty
		// string.
		assertArrayEquals( new String[] { "a", "", "b c" }, wrap( "a\n\nb c", 100 ) );
		assertArrayEquals( "a word wider than the line stays whole", new String[] { "Monique", "x" }, wrap( "Monique x", 10 ) );
	}

	@Test
	public void keySnapshotCountsAPressOnceAndAHeldKeyUntilReleased()
	{
		GameScreen screen = GameScreen.instance;

		// a soft key counts once a press, held or not
		screen.keyPressed( Phone.LEFT_SOFT );
		// The soft key reads as held for a limited time while it is still down, so both waits pass
		// before the key is released.
		Phone.waitFor( "the left soft key", () -> GameScreen.isSoftKeyHeld( 0 ) );
		Phone.waitFor( "the left soft key counted once", () -> !GameScreen.isSoftKeyHeld( 0 ) );
		screen.keyReleased( Phone.LEFT_SOFT );
		// The left soft key also answers the sound question, so the game moves on to the title.
		Phone.waitFor( "Press Any Key", () -> Phone.num( "state" ) == 2 && Phone.num( "screenState" ) == 2 );

		// a joystick key is pressed once and held until released
		int down = screen.getKeyCode( Canvas.DOWN );
		screen.keyPressed( down );
		Phone.waitFor( "down pressed", () -> GameScreen.isActionPressed( Canvas.DOWN ) );
		// The press flag clears while the key is still down, but the held flag stays until the
		// release.
		Phone.waitFor( "down pressed once", () -> !GameScreen.isActionPressed( Canvas.DOWN ) );
		assertTrue( GameScreen.isActionHeld( Canvas.DOWN ) );
		screen.keyReleased( down );
		Phone.waitFor( "down released", () -> !GameScreen.isActionHeld( Canvas.DOWN ) );

		// a number key repeating while held is one press; * and # are keys 10 and 11
		screen.keyPressed( Canvas.KEY_NUM0 );
		Phone.waitFor( "0 pressed", () -> GameScreen.isNumKeyPressed( 0 ) );
		// A second keyPressed without a release, as a key repeat sends, must not count as a new
		// press.
		screen.keyPressed( Canvas.KEY_NUM0 );
		Phone.sleep( 100 );
		assertFalse( GameScreen.isNumKeyPressed( 0 ) );
		screen.keyReleased( Canvas.KEY_NUM0 );
		screen.keyPressed( Canvas.KEY_STAR );
		Phone.waitFor( "* pressed", () -> GameScreen.isNumKeyPressed( 10 ) );
		screen.keyReleased( Canvas.KEY_STAR );
		screen.keyPressed( Canvas.KEY_POUND );
		Phone.waitFor( "# pressed", () -> GameScreen.isNumKeyPressed( 11 ) );
		screen.keyReleased( Canvas.KEY_POUND );
	}

	/**
	 * Builds a settings record with the given version in the layout Phone.settings reads: volume
	 * 7, inverted true, glasses 5, action points 9 and one name, "Zoe", stored as a length of 3
	 * followed by its chars.
	 */
	private static byte[] record( int version ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeInt( version );
		out.writeInt( 7 );
		out.writeBoolean( true );
		out.writeInt( 5 );
		out.writeInt( 9 );
		out.writeInt( 1 );
		out.writeInt( 3 );
		out.writeChars( "Zoe" );
		return bytes.toByteArray();
	}

	@Test
	public void settingsOfAnotherRecordVersionAreIgnored() throws Exception
	{
		GameScreen.writeRecord( "settings", record( 2 ) );
		// Version 2 is not the expected 3, so initialize keeps the defaults: volume 3, normal
		// pairs, 3 glasses, 2 action points and no names.
		GameScreen.instance.initialize();
		assertEquals( 3, Phone.num( "volume" ) );
		assertEquals( false, Phone.get( "isInvertedMode" ) );
		assertEquals( 3, Phone.num( "glassCount" ) );
		assertEquals( 2, Phone.num( "actionPoints" ) );
		assertEquals( "[]", Phone.get( "playerNames" ).toString() );

		GameScreen.writeRecord( "settings", record( 3 ) );
		// With version 3 every field of the record is loaded.
		GameScreen.instance.initialize();
		assertEquals( 7, Phone.num( "volume" ) );
		assertEquals( true, Phone.get( "isInvertedMode" ) );
		assertEquals( 5, Phone.num( "glassCount" ) );
		assertEquals( 9, Phone.num( "actionPoints" ) );
		assertEquals( "[Zoe]", Phone.get( "playerNames" ).toString() );
		// The loaded record turned inverted mode on, so it is set back for later tests.
		Phone.set( "isInvertedMode", false );
	}

	private static int[] pixels( Surface surface ) throws Exception
	{
		// Surface keeps its image in a private field, which is read here so every pixel can be
		// copied out as ARGB.
		Field field = Surface.class.getDeclaredField( "image" );
		field.setAccessible( true );
		Image image = (Image)field.get( surface );
		int[] argb = new int[image.getWidth() * image.getHeight()];
		image.getRGB( argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
		return argb;
	}

	@Test
	public void invertedFontPaletteTurnsBlackGlyphsWhite() throws Exception
	{
		PngImage png = new PngImage( "/font.png" );
		int[] black = pixels( png.createImage() );
		png.invertColors();
		int[] white = pixels( png.createImage() );
		int glyphPixels = 0;
		for( int i = 0; i < black.length; ++i )
		{
			// Inversion must keep alpha unchanged. Only pixels with nonzero alpha, the glyphs,
			// must go from black to white, and more than 100 of them must exist so the loop really
			// checks glyphs.
			assertEquals( black[i] >>> 24, white[i] >>> 24 );
			if( black[i] >>> 24 == 0 ) continue;
			++glyphPixels;
			assertEquals( 0x000000, black[i] & 0xFFFFFF );
			assertEquals( 0xFFFFFF, white[i] & 0xFFFFFF );
		}
		assertTrue( glyphPixels > 100 );
	}

	// the box of pixels that are not white: left, top, right, bottom
	private static int[] ink( Surface surface ) throws Exception
	{
		int[] argb = pixels( surface );
		int width = surface.getWidth();
		// The box starts inverted, with left and top at their largest and right and bottom at -1,
		// so any non-white pixel narrows it. An all-white surface returns it unchanged.
		int[] box = { width, argb.length, -1, -1 };
		for( int i = 0; i < argb.length; ++i )
		{
			if( (argb[i] & 0xFFFFFF) == 0xFFFFFF ) continue;
			box[0] = Math.min( box[0], i % width );
			box[1] = Math.min( box[1], i / width );
			box[2] = Math.max( box[2], i % width );
			box[3] = Math.max( box[3], i / width );
		}
		return box;
	}

	private static Surface blank()
	{
		// A 128x60 surface filled white, so ink finds only what a test draws on it.
		Surface surface = new Surface( 128, 60 );
		surface.load();
		surface.setColor( 0xFFFFFF );
		surface.fillRect( 0, 0, 128, 60 );
		return surface;
	}

	@Test
	public void fontMeasuresAndAlignsText() throws Exception
	{
		BitmapFont font = (BitmapFont)Phone.get( "font" );
		// measure counts the euro signs as zero width, so the total equals the three letters'
		// advances.
		assertEquals( font.advance( 'M' ) + font.advance( 'i' ) + font.advance( 'a' ), font.measure( "M\u20aci\u20aca" ) );

		// centred on x, y moved down by the line height to the baseline
		Surface surface = blank();
		font.drawString( surface, "HIH", 64, 0, 1, 0 );
		int[] box = ink( surface );
		// Centred on 64 means left plus right is about 128, with two pixels of slack.
		assertTrue( Arrays.toString( box ), Math.abs( box[0] + box[2] - 128 ) <= 2 );
		assertEquals( font.lineHeight - 1, box[3] );

		// ending at x, y moved up by the baseline
		surface = blank();
		font.drawString( surface, "HIH", 120, 50, 2, 2 );
		box = ink( surface );
		// Drawn to end at 120, the last ink column lies from 116 to 119.
		assertTrue( Arrays.toString( box ), box[2] < 120 && box[2] >= 116 );
		assertEquals( 50 - font.baseline - 1, box[3] );
	}

	@Test
	public void spriteFramesAnchorAndFlipAroundTheirOffsets() throws Exception
	{
		Surface sheet = new Surface( "title-sprites.image" );
		sheet.load();
		SpriteData sprites = new SpriteData( sheet, "title-sprites.offsets" );

		// frame 3, the 7x4 arrow anchored at (6, 2)
		int[][] cases = { { 1, 1, 0, 0, 14, 18 }, { 1, 1, 1, 1, 20, 19 }, { 2, 2, 0, 0, 14, 17 }, { 0, 0, 1, 0, 20, 20 } };
		for( int[] c : cases )
		{
			Surface surface = blank();
			sprites.drawFrame( surface, 20, 20, c[0], c[1], 3, c[2] == 1, c[3] == 1 );
			assertArrayEquals( new int[] { c[4], c[5], c[4] + 6, c[5] + 3 }, ink( surface ) );
		}
	}

	@Test
	public void spriteFramesOutsideTheClipAreNotDrawn()
	{
		Surface sheet = new Surface( "title-sprites.image" );
		SpriteData sprites = new SpriteData( sheet, "title-sprites.offsets" );

		// a surface that can't draw: a frame that touches the clip gets as far as drawing
		Surface surface = new Surface();
		surface.setClip( 10, 10, 20, 20 );
		// With anchors 0, 0 the 7x4 frame drawn at x 3 ends at column 9, just left of the clip at
		// 10, while at x 4 it ends at 10 and touches it. The other positions lie right of 29,
		// above 10 and below 29.
		int[][] outside = { { 3, 15 }, { 30, 15 }, { 15, 6 }, { 15, 30 } };
		for( int[] at : outside ) sprites.drawFrame( surface, at[0], at[1], 0, 0, 3, false, false );
		assertThrows( NullPointerException.class, () -> sprites.drawFrame( surface, 4, 15, 0, 0, 3, false, false ) );
	}

	@Test
	public void clipsIntersect()
	{
		Surface surface = new Surface();
		surface.setClip( 10, 10, 20, 20 );
		surface.saveClip();
		// Clip 10..29 by 10..29 intersected with 20..119 by 0..14 leaves x 20, width 10, y 10 and
		// height 5, and the call returns true because the result is not empty.
		assertTrue( surface.intersectClip( 20, 0, 100, 15 ) );
		assertArrayEquals( new int[] { 20, 10, 10, 5 },
				new int[] { surface.getClipX(), surface.getClipY(), surface.getClipWidth(), surface.getClipHeight() } );
		// The clip is now 20..29 across, so a rectangle at x 40 misses it and the call returns
		// false.
		assertFalse( surface.intersectClip( 40, 0, 5, 5 ) );
		// restoreClip brings back the clip saved before both intersections, which is 20 wide.
		surface.restoreClip();
		assertEquals( 20, surface.getClipWidth() );

		// attached to a screen larger than 128x160, the clip is the whole screen
		surface.attach( Image.createImage( 176, 220 ).getGraphics(), 176, 220 );
		assertTrue( surface.intersectClip( 150, 200, 10, 10 ) );
	}
}
