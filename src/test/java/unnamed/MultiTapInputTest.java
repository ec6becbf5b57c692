/*
 * Drives MultiTapInput without key events by writing GameScreen's private numeric-key snapshot
 * through reflection and calling update with an elapsed time. The results update returns are
 * checked as 0 for no change, 1 for a new letter, 2 for a cycled letter and 3 after the timeout.
 * getCurrentChar gives the letter in progress.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

// MultiTapInput on its own: the keys it sees are GameScreen's snapshot, set here as a tick would
public class MultiTapInputTest
{
	private final MultiTapInput input = new MultiTapInput();

	private int tap( int key, long ms ) throws Exception
	{
		Field pressed = GameScreen.class.getDeclaredField( "numKeysPressedSnapshot" );
		pressed.setAccessible( true );
		// Key n sets bit n of the snapshot; a negative key means no key is down.
		pressed.setInt( null, key < 0 ? 0 : 1 << key );
		return input.update( ms );
	}

	@Test
	public void firstPressCyclesAndTimesOut() throws Exception
	{
		assertEquals( "no key", 0, tap( -1, 20 ) );
		assertEquals( "a new letter", 1, tap( 2, 20 ) );
		assertEquals( 'a', input.getCurrentChar() );
		assertEquals( 2, tap( 2, 20 ) );
		assertEquals( 2, tap( 2, 20 ) );
		assertEquals( 'c', input.getCurrentChar() );
		assertEquals( "the cycle wraps", 2, tap( 2, 20 ) );
		assertEquals( 'a', input.getCurrentChar() );
		assertEquals( "another key starts a letter", 1, tap( 3, 20 ) );
		assertEquals( 'd', input.getCurrentChar() );
		// 999 ms with no key still returns 0, and one more millisecond returns 3.
		assertEquals( 0, tap( -1, 999 ) );
		assertEquals( "timeout", 3, tap( -1, 1 ) );
		assertEquals( "the same key after the timeout starts a letter", 1, tap( 3, 20 ) );
		assertEquals( 'd', input.getCurrentChar() );
	}

	@Test
	public void keysWithoutLettersAreIgnoredUntilLettersAreAdded() throws Exception
	{
		// Keys 1 and 0, and * and # as 10 and 11, start with no letters, so tapping them returns
		// 0.
		for( int key : new int[] { 1, 0, 10, 11 } ) assertEquals( 0, tap( key, 20 ) );
		input.addLetters( 1, new char[] { '.', '-' } );
		input.addLetters( 2, new char[] { 'ä' } );
		assertEquals( 1, tap( 1, 20 ) );
		assertEquals( '.', input.getCurrentChar() );
		assertEquals( 1, tap( 2, 20 ) );
		// Three more taps of key 2 move from 'a' through 'b' and 'c' to the added 'ä'.
		for( int i = 0; i < 3; ++i ) tap( 2, 20 );
		assertEquals( "added after the keypad's own letters", 'ä', input.getCurrentChar() );
	}
}
