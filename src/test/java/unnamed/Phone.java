package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Test helper: starts the MIDlet the way MicroEmulator's Headless does, inside this JVM
// (one start a JVM), presses the phone's keys and reads what the game keeps.
final class Phone
{
	/**
	 * The soft key codes keyPressed receives; here left is Yes, and right is No and Done.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start()
	{
		// Set before Headless starts, so AWT opens no window.
		System.setProperty( "java.awt.headless", "true" );
		// With the system class loader the MIDlet's classes are the ones loaded here, so
		// reflection reaches the game's live statics.
		Headless.main( new String[] { "--usesystemclassloader", "core.DCEGameMIDlet" } );
		// The font must be in place too, as tests read it straight after start.
		waitFor( "the Sound? question", () -> GameScreen.instance != null && num( "state" ) == 1 && get( "font" ) != null );
	}

	// answers "Sound?" and waits for "Press Any Key"
	static void toTitle( boolean sound )
	{
		press( sound ? LEFT_SOFT : RIGHT_SOFT );
		waitFor( "Press Any Key", () -> num( "state" ) == 2 && num( "screenState" ) == 2 );
	}

	static void toMainMenu( boolean sound )
	{
		toTitle( sound );
		action( Canvas.FIRE );
		waitFor( "the main menu", () -> num( "screenState" ) == 4 );
	}

	// chooses a row of the main menu: 0 Play, 1 Show, 2 Options, 3 Help, 4 Quit
	static void mainMenu( int row )
	{
		while( num( "currentOption" ) != row ) action( Canvas.DOWN );
		action( Canvas.FIRE );
	}

	static void options()
	{
		mainMenu( 2 );
		waitFor( "Options", () -> num( "screenState" ) == 17 );
	}

	static void playerList()
	{
		mainMenu( 0 );
		waitFor( "the player list", () -> num( "screenState" ) == 7 );
	}

	// a game of one new player against Monique
	static void newGame()
	{
		playerList();
		newPlayer( "2" );
		// With one player, row 3 is Play.
		playerRow( 3 );
		action( Canvas.FIRE );
		waitFor( "the game", () -> num( "state" ) == 3 );
	}

	// moves the player menu's selection to a row: the players, then New..., Delete, Play, Back
	static void playerRow( int row )
	{
		while( num( "currentPlayerName" ) != row ) action( Canvas.DOWN );
	}

	// types a name on the keypad and takes it with Done; ' ' waits for the multi-tap timeout, '<' deletes
	static void newPlayer( String keys )
	{
		// The row just after the last player is New....
		playerRow( ((Vector)get( "playerNames" )).size() );
		action( Canvas.FIRE );
		waitFor( "name entry", () -> num( "screenState" ) == 8 );
		for( char key : keys.toCharArray() )
		{
			// 1200 ms outlasts the 1000 ms multi-tap timeout.
			if( key == ' ' ) sleep( 1200 );
			else press( key == '<' ? LEFT_SOFT : key );
		}
		// Counted before Done, so the wait looks for exactly one more saved name.
		int count = ((Vector)get( "playerNames" )).size();
		press( RIGHT_SOFT );
		waitFor( "the new player saved", () -> settings() != null && settings().names.length == count + 1 );
	}

	static void action( int gameAction )
	{
		press( GameScreen.instance.getKeyCode( gameAction ) );
	}

	// one press and release, each seen by its own tick of the game loop
	static void press( int key )
	{
		GameScreen.instance.keyPressed( key );
		sleep( 60 );
		GameScreen.instance.keyReleased( key );
		sleep( 60 );
	}

	static void waitFor( String what, BooleanSupplier condition )
	{
		// 20 seconds at most; fail() throws and ends the test.
		long end = System.currentTimeMillis() + 20000;
		while( !condition.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end ) fail( "timed out waiting for " + what );
			sleep( 5 );
		}
	}

	static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException e )
		{
			// Unchecked, so callers need no throws clause.
			throw new RuntimeException( e );
		}
	}

	// a static field of MiaCanvas
	static Object get( String name )
	{
		try
		{
			// A null receiver: only static fields are read.
			return field( name ).get( null );
		}
		catch( ReflectiveOperationException e )
		{
			// A wrong name fails the test at once.
			throw new AssertionError( e );
		}
	}

	static int num( String name )
	{
		return ((Number)get( name )).intValue();
	}

	static void set( String name, Object value ) throws ReflectiveOperationException
	{
		field( name ).set( null, value );
	}

	private static Field field( String name ) throws NoSuchFieldException
	{
		Field field = MiaCanvas.class.getDeclaredField( name );
		field.setAccessible( true );
		return field;
	}

	// a private static method of MiaCanvas
	static Object call( String name, Object... args ) throws ReflectiveOperationException
	{
		// The first method of that name is invoked; its parameters are not compared with args.
		for( Method method : MiaCanvas.class.getDeclaredMethods() )
		{
			if( method.getName().equals( name ) )
			{
				method.setAccessible( true );
				return method.invoke( null, args );
			}
		}
		throw new NoSuchMethodException( name );
	}

	// the saved "settings" record, as MiaCanvas writes it
	static final class Settings
	{
		int volume, glasses, actionPoints;
		boolean inverted;
		String[] names;
	}

	static Settings settings()
	{
		// null when no settings record exists yet.
		byte[] bytes = GameScreen.readRecord( "settings" );
		if( bytes == null ) return null;
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) );
		Settings settings = new Settings();
		try
		{
			// Layout: version 3, volume, inverted, glasses, action points, name count, then each
			// name as a char count and UTF-16 chars.
			assertEquals( "record version", 3, in.readInt() );
			settings.volume = in.readInt();
			settings.inverted = in.readBoolean();
			settings.glasses = in.readInt();
			settings.actionPoints = in.readInt();
			settings.names = new String[in.readInt()];
			for( int i = 0; i < settings.names.length; ++i )
			{
				char[] chars = new char[in.readInt()];
				for( int j = 0; j < chars.length; ++j ) chars[j] = in.readChar();
				settings.names[i] = new String( chars );
			}
		}
		catch( IOException e )
		{
			throw new AssertionError( e );
		}
		return settings;
	}
}
