/*
 * Runs a game of Mia on a 128x160 canvas as one state machine held in static fields, driven by the
 * host's onTick and drawFrame calls. initialize loads the saved settings, the fonts and the intro
 * logo. onTick smooths the frame time and passes it to the update routine of the current top-level
 * state (intro, title menus, game or stage), and drawFrame paints the matching scene after
 * applying a shared box-shaped fade driven by stateTS and fadeTS. Each top-level state loads its
 * images and sounds when entered and releases them when left, so state changes go through
 * initTitle, enterGame or initStage. The human players play against a computer player stored last
 * in the players array, and action points won there are spent in the stage state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Extends GameScreen for timing, input, record storage and redraw requests; the hand names,
 * chances and action tables used below come from GameTables.
 */
public final class MiaCanvas extends GameScreen
	implements GameTables
{
	/**
	 * Set by initialize so static code can reach getClass() when it loads the help resource.
	 */
	private static MiaCanvas instance = null;

	/**
	 * Volume as stored in the settings record (0 to 10); saveSettings only overwrites it with a
	 * non-zero live volume.
	 */
	private static int volumeSetting = 0;

	/**
	 * When true, rollDice ranks pairs in reverse order and enterGame uses the inverted hand names.
	 */
	private static boolean isInvertedMode = false;

	// integer to choose the number of glasses
	private static int glassCount = 0;

	/**
	 * Points kept across games and saved with the settings; the game adds to them and the stage
	 * spends them.
	 */
	private static int actionPoints = 0;
	/**
	 * Saved player names as Strings, in menu order; playerSelection runs parallel to this vector.
	 */
	private static Vector playerNames = new Vector();

	/**
	 * Live volume from 0 to 10, multiplied by 10 when passed to setVolume; 0 means no music is
	 * started.
	 */
	private static int volume = 0;

	// font resources
	private static Surface fontSurface = null;
	private static BitmapFont font = null;
	private static Surface boldFontSurface = null;
	private static BitmapFont boldFont = null;
	/**
	 * Taken from the font's lineHeight field and used as the offset from a row's top to the text
	 * baseline in drawMenu.
	 */
	private static int fontAscent = 0;
	private static int fontDescent = 0;
	/**
	 * Pixel height of one text row; every menu, bubble and standings layout below is built from
	 * it.
	 */
	private static int lineHeight = 0;

	// input handler for multi-tap text input
	private static MultiTapInput textInput = null;

	/*
	state variables:
	1 = intro
	2 = title
	3 = game
	4 = stage
	*/
	private static int state = 0;
	/**
	 * smoothedDelta is the filtered frame time; stateTS drives the fade-in and fadeTS the fade-out
	 * of the current top-level state; animTS counts to 3000 ms between resumeSounds calls.
	 */
	private static long smoothedDelta = 0, stateTS = 0, fadeTS = 0, animTS = 0;

	// images and resources for intro
	private static Surface logoImage = null;

	// variable for animation sequence
	private static int subState = 0;

	/**
	 * Must run before the first tick: it sets defaults, overwrites them from the saved record,
	 * builds both fonts and the text input, and enters the intro with the logo loaded.
	 */
	public final void initialize()
	{
		instance = this;

		// set default settings
		volumeSetting = 3;
		isInvertedMode = false;
		glassCount = 3;
		actionPoints = 2;
		// Clearing first keeps names from being added twice if initialize runs again, since the
		// loop below appends to the vector.
		playerNames.removeAllElements();

		// load saved settings
		byte[] bytes = null;
		// readRecord returns null when no record exists, in which case the defaults set above stay
		// in force.
		if( (bytes = GameScreen.readRecord( "settings" )) != null )
		{
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) );
			try
			{
				// read version
				int version = in.readInt();

				// Records with any other version are ignored, so all defaults stay; a record cut
				// short keeps the values read so far because the exception is swallowed.
				if( version == 3 )
				{
					volumeSetting = in.readInt();
					isInvertedMode = in.readBoolean();
					glassCount = in.readInt();
					actionPoints = in.readInt();

					// Names are stored as a count, then for each name its length followed by that
					// many UTF-16 chars, mirroring saveSettings.
					int size = in.readInt();
					for( int i = 0; i < size; ++i )
					{
						int length = in.readInt();
						char[] chars = new char[length];
						for( int i2 = 0; i2 < length; ++i2 )
						{
							chars[i2] = in.readChar();
						}
						playerNames.addElement( String.valueOf( chars ) );
					}
				}

				in.close();
			}
			catch( Exception e ) {}
		}
		// Starts the live volume from the saved value; the intro's sound prompt may still set it
		// to 0.
		volume = volumeSetting;

		System.gc();

		// load fonts
		PngImage fontImg = new PngImage( "/font.png" );
		// The same decoded PNG yields two surfaces: the normal font first, then after invertColors
		// a second copy used as the bold font, both sharing one metrics file.
		fontSurface = fontImg.createImage();
		font = new BitmapFont( fontSurface, "font.metrics" );
		fontImg.invertColors();
		boldFontSurface = fontImg.createImage();
		boldFont = new BitmapFont( boldFontSurface, "font.metrics" );
		// Drops the decoded pixel data once both surfaces exist, freeing memory.
		fontImg.data = null;
		fontAscent = font.lineHeight;
		fontDescent = font.baseline;
		// For example, a lineHeight field of 9 and a baseline field of 3 give 12-pixel rows.
		lineHeight = fontAscent + fontDescent;

		// initialize multi-tap input handler with letters
		(textInput = new MultiTapInput()).addLetters( 1, new char[]
				{ '.', '-' } );
		// Adds extra characters to the multi-tap key groups 1, 2, 6, 7, 8 and 0, giving
		// punctuation, umlauts and a space in player names.
		textInput.addLetters( 2, new char[]
				{ 'ä' } );
		textInput.addLetters( 6, new char[]
				{ 'ö' } );
		textInput.addLetters( 7, new char[]
				{ 'ß' } );
		textInput.addLetters( 8, new char[]
				{ 'ü' } );
		textInput.addLetters( 0, new char[]
				{ ' ' } );

		// load first state
		state = 1;
		// With stateTS at 500 the fade term 500 - stateTS in drawFrame is 0, so the sound prompt
		// shows without any fade box.
		stateTS = 500;
		fadeTS = 0;

		// load images and resources for intro
		(logoImage = new Surface( "logo.image" )).load();

		subState = 0;

		// Keeps the loading time above from showing up as one huge delta on the first tick.
		GameScreen.resetFrameTimer();
	}

	/**
	 * Called once per frame with the elapsed milliseconds; all timers below advance by the
	 * filtered and capped dt, never by the raw delta.
	 */
	public final void onTick( long delta )
	{
		// initialize smoothed delta on startup
		if( smoothedDelta == 0 ) smoothedDelta = delta;

		// smooth delta time to improve gameplay on slow devices
		if( delta < smoothedDelta ) smoothedDelta = ((smoothedDelta + delta * 3) >> 2);
		// The filter follows a drop in frame time quickly and a rise slowly: with smoothed 40 and
		// delta 20 it becomes (40+60)>>2 = 25, but with delta 100 only (120+100)>>2 = 55.
		if( delta > smoothedDelta ) smoothedDelta = ((smoothedDelta * 3 + delta) >> 2);

		// Caps one step at 150 ms so a long pause cannot make animations jump past several stages.
		long dt = Math.min( 150, smoothedDelta );

		// navigate to current state and update
		switch( state )
		{
			// Intro: subState 0 asks about sound, 1 shows the logo, 2 fades out and hands over to
			// the title.
			case 1:
				switch( subState )
				{
					case 0:
						boolean leftSoftKey = GameScreen.isSoftKeyHeld( 0 );
						// Soft key 0 answers Yes and keeps the saved volume; soft key 1 answers No
						// and only mutes the live volume, so the saved setting survives.
						if( leftSoftKey || GameScreen.isSoftKeyHeld( 1 ) )
						{
							// mute sound?
							if( !leftSoftKey ) volume = 0;

							// a negative timestamp keeps the logo a little longer on screen
							stateTS = -500;

							subState = 1;
						}
						else break;

						// After an answer the tick returns without requesting a redraw; while no
						// key is held the break below keeps the prompt redrawn.
						return;

					case 1:
						// stateTS runs from -500 to 2500: drawFrame keeps the screen black until
						// 0, opens the fade box by 500, then the logo stays visible for the
						// remaining 2000 ms.
						if( (stateTS += dt) >= 2500 )
						{
							subState = 2;
						}
						break;

					case 2:
						// fadeTS closes the fade box over its first 500 ms and then stays black
						// for another 500 ms before the title loads.
						if( (fadeTS += dt) >= 1000 )
						{
							// unload images and resources from intro
							logoImage.release();
							logoImage = null;
							System.gc();

							// load next state
							initTitle();

							return;
						}
						break;
				}

				// Reached for every intro sub-state except the ones that returned, so the fade
				// keeps animating.
				GameScreen.requestRedraw();
				break;

			case 2:
				updateTitle( dt );
				break;

			case 3:
				updateGame( dt );
				break;

			case 4:
				updateStage( dt );
				break;
		}
	}

	/**
	 * Paints the fade first: ts is the larger of the fade-out time and the remaining fade-in time,
	 * so either transition shrinks the visible area with black borders.
	 */
	public final void drawFrame( Surface screen )
	{
		long ts = Math.max( fadeTS, 500 - stateTS );
		if( ts > 0 )
		{
			screen.setColor( 0x000000 );

			// At 500 ms or more the whole screen is black and the scene is skipped entirely.
			if( ts >= 500 )
			{
				screen.fillRect( 0, 0, 128, 160 );
				return;
			}
			else if( ts > 0 )
			{
				// The black borders grow linearly towards the centre; at ts 250 they are 32 px
				// left and right and 40 px top and bottom, leaving a 64x80 window.
				int ox = (int)(64 * ts / 500);
				int oy = (int)(80 * ts / 500);
				int width = 128 - (ox << 1);
				int height = 160 - (oy << 1);

				screen.fillRect( 0, 0, 128, oy );
				screen.fillRect( 0, 160 - oy, 128, oy );
				screen.fillRect( 0, oy, ox, height );
				screen.fillRect( 128 - ox, oy, ox, height );

				// When the window has closed to nothing there is nothing left to draw.
				if( width == 0 || height == 0 ) return;

				// Clips the scene to the open window so it appears inside the shrinking or growing
				// box.
				screen.setClip( ox, oy, width, height );
			}
		}

		switch( state )
		{
			case 1:
				// subState 0 is the sound prompt with Yes on the left soft key and No on the
				// right.
				if( subState == 0 )
				{
					screen.setColor( 0x000000 );
					screen.fillRect( 0, 0, 128, 160 );

					boldFont.drawString( screen, "Sound?", 64, 80, 1, 1 );
					drawButtons( screen, "Yes", "No" );
				}
				else
				{
					// The logo is centred on a white screen using its own width and height.
					screen.setColor( 0xFFFFFF );
					screen.fillRect( 0, 0, 160, 160 );
					screen.drawSurface(
							logoImage,
							(128 - logoImage.getWidth()) >> 1,
							(160 - logoImage.getHeight()) >> 1 );
				}
				break;

			case 2:
				drawTitle( screen );
				break;

			case 3:
				drawGame( screen );
				break;

			case 4:
				drawStage( screen );
				break;
		}
	}

	/**
	 * Settings are written only when the host ends the application; the font surface is released
	 * in both cases.
	 */
	public final void onQuit( boolean destroyedByHost )
	{
		// save settings, if the phone ends the application
		if( destroyedByHost ) saveSettings();

		// unload font resources
		fontSurface.release();
	}

	/**
	 * Serialises the settings record in the layout initialize reads: version 3, volume, pairs
	 * mode, glass count, action points, then the names. A live volume of 0 is not stored, so
	 * muting does not erase the last audible volume, and write failures are ignored.
	 */
	private static final void saveSettings()
	{
		// save current volume setting
		if( volume > 0 ) volumeSetting = volume;

		// create new output stream
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( byteOut );

		try
		{
			// write version
			out.writeInt( 3 );

			// write settings
			out.writeInt( volumeSetting );
			out.writeBoolean( isInvertedMode );
			out.writeInt( glassCount );
			out.writeInt( actionPoints );

			// write names of all saved players
			int size = playerNames.size();
			// Each name is written as its length followed by its UTF-16 chars; initialize reads
			// them back with the same order.
			out.writeInt( size );
			for( int i = 0; i < size; ++i )
			{
				char[] chars = ((String)playerNames.elementAt( i )).toCharArray();
				int length = chars.length;
				out.writeInt( length );
				for( int i2 = 0; i2 < length; ++i2 )
				{
					out.writeChar( chars[i2] );
				}
			}

			out.flush();

			// save settings
			GameScreen.writeRecord( "settings", byteOut.toByteArray() );
		}
		catch( Exception e ) {}

		System.gc();
	}

	// returns the fixed point sine of an angle in degrees,
	// interpolated from a table with 15 degree steps
	private static long sinFixed( int angle )
	{
		// Interpolates linearly between table entries 15 degrees apart; a negative angle uses the
		// sine's odd symmetry by flipping the sign. For 20 degrees: index 1, weight 30-20 = 10, so
		// the result is (table[1]*10 + table[2]*5)/15.
		long sign = angle < 0 ? -1 : 1;
		int normalized = angle * (int)sign % 360;
		int index = normalized / 15;
		int nextIndex = index + 1;
		int weight = nextIndex * 15 - normalized;

		return sign * (sineTable[index] * weight + sineTable[nextIndex] * (15 - weight)) / 15L;
	}

	// function to wrap text
	private static String[] wrapText( String source, int width )
	{
		// convert string to char array
		char[] chars = source.toCharArray();
		// Splits text into lines whose measured width stays within width pixels, breaking at
		// spaces and at every newline. A line is cut at its last space only once the next space
		// shows the width is exceeded, so a single word wider than width stays on one line. With a
		// 5 px advance and width 20, "aa bb cc" gives "aa", "bb", "cc".
		int length = chars.length;

		// parameters for wrapping text
		int i = 0, lineStart = 0, lineBreakWidth = 0;
		int blankSpaceIndex = -1;
		char ch;

		// placeholder for treating string as vector
		Vector tmp = new Vector();

		// parse string and break it down by blank spaces
		while( i <= length )
		{
			// The position one past the end counts as a space, so the last word is also checked
			// against the width.
			ch = i < length ? chars[i] : ' ';

			// blank space detected?
			if( ch == ' ' || ch == '\n' )
			{
				// if line length exceeds the maximum width...
				if( blankSpaceIndex > 0 && lineBreakWidth > width )
				{
					// Cuts at the previous space and restarts scanning just after it;
					// blankSpaceIndex must be above 0, so a space at position 0 never causes a
					// cut.
					tmp.addElement( source.substring(
							lineStart,
							blankSpaceIndex ) );
					i = blankSpaceIndex + 1;
					lineStart = blankSpaceIndex + 1;
					blankSpaceIndex = -1;
					lineBreakWidth = 0;
					continue;
				}

				// line break detected?
				if( ch == '\n' )
				{
					// A newline that fits ends the line right there and is dropped from the
					// output.
					tmp.addElement( source.substring( lineStart, i ) );
					lineStart = ++i;
					blankSpaceIndex = -1;
					lineBreakWidth = 0;
					continue;
				}

				// Remembers the latest space; its own width is added below, so lineBreakWidth
				// includes the spaces between words.
				blankSpaceIndex = i;
			}

			lineBreakWidth += font.advance( ch );
			++i;
		}

		// add remaining text to vector
		tmp.addElement( source.substring( lineStart ) );

		// copy splitted text to string array
		String[] result = new String[tmp.size()];
		// The remainder after the last cut always becomes the final line, even when it is empty.
		tmp.copyInto( result );
		return result;
	}

	/**
	 * Draws centred text on the bottom row of the 128x160 screen, used as the label of the single
	 * confirm action.
	 */
	private final static void drawButton( Surface screen, String text )
	{
		boldFont.drawString( screen, text, 64, 159, 1, 2 );
	}

	/**
	 * Draws the two soft-key labels at the bottom corners, 2 px in from each side.
	 */
	private final static void drawButtons( Surface screen, String textL, String textR )
	{
		boldFont.drawString( screen, textL, 2, 159, 0, 2 );
		boldFont.drawString( screen, textR, 126, 159, 2, 2 );
	}

	/***********************
	functions for title
	************************/

	// constants for navigating the menu
	private final static String[] mainMenuStr = new String[]
	{
		"Play", "Show", "Options", "Help", "Quit"
	};
	/**
	 * Action codes for the main menu rows in the same order as mainMenuStr; updateTitle's case 4
	 * switches on these codes, where 11 quits.
	 */
	private final static int[] mainMenuState = new int[]
	{
		1, 2, 3, 4, 11
	};
	/**
	 * Row 0 is the title; drawPlayerMenu refills rows 1 to 5 with the currently visible window of
	 * names and commands.
	 */
	private final static String[] newPlayerMenuStr = new String[]
	{
		"Who is in?", "", "", "", "", ""
	};
	/**
	 * Style bits per row for drawMenu: 1 up arrow, 2 down arrow, 4 text cursor, 8 check box, 16
	 * checked.
	 */
	private final static int[] newPlayerMenuStyle = new int[6];
	/**
	 * Buffer for the name being typed; its length of 20 is the longest name accepted.
	 */
	private final static char[] nameChars = new char[20];
	private final static String[] noPlayersStr = new String[]
	{
		"No Players", "selected!", "Back"
	};
	/**
	 * Rows 0 and 1 are the question, rows 2 and 3 the Yes and No answers.
	 */
	private final static String[] deleteStr = new String[]
	{
		"Delete", "Players?", "Yes", "No"
	};
	/**
	 * Only rows 2 and 3 can be selected; code 8 deletes the selected players and 9 just leaves.
	 */
	private final static int[] deleteState = new int[]
	{
		0, 0, 8, 9
	};
	/**
	 * Row 0 is a title; rows 1 to 3 are rewritten with the current values when the options open.
	 */
	private final static String[] optionsStr = new String[]
	{
		"Options", "Volume", "Pairs", "Glasses", "Back"
	};
	/**
	 * Codes for the options rows: 5 volume, 6 pairs mode, 7 glass count, 10 back.
	 */
	private final static int[] optionsState = new int[]
	{
		0, 5, 6, 7, 10
	};

	// images and resources
	private static Surface titleScreen = null;

	/**
	 * titleScreen, declared above, is a 128x160 cache holding the background and the fully opened
	 * menus beneath the active one, so each frame only draws the top layer over it.
	 */
	private static Surface titleImage = null, titleSprites = null;
	private static MidiPlayer titleSound = null;
	private static ResourceManager titleResources = null;
	private static SpriteData titleSpriteData = null;

	// variables for navigating the menu
	private static int screenState = 0;
	/**
	 * Time spent in the current screenState, used for opening and closing animations and for
	 * blinking.
	 */
	private static long screenTS = 0;

	/**
	 * Selected main menu row, kept between visits to the main menu.
	 */
	private static int currentOption = 0;
	/**
	 * firstPlayerName is the index of the entry shown in the top row of the scrolling player list,
	 * currentPlayerName the selected entry; both count over names followed by the four commands.
	 */
	private static int firstPlayerName = 0, currentPlayerName = 0;
	/**
	 * Parallel to playerNames; true marks a player chosen for the next game.
	 */
	private static boolean[] playerSelection = null;
	/**
	 * textLength is the number of typed characters; textPos is the buffer position that a
	 * multi-tap change overwrites.
	 */
	private static int textLength = 0, textPos = 0;
	private static String keyText = null;
	/**
	 * shiftPressed applies to the next new letter only; isUpperCase keeps that choice while the
	 * same letter is cycled.
	 */
	private static boolean shiftPressed = false, isUpperCase = false;
	private static int deletePlayersSelection = 0;
	/**
	 * Set when any option changes so leaving the options knows whether to save.
	 */
	private static boolean modified = false;
	private static int optionsSelection = 0;

	// variables for showing help
	private static String[] helpText = null;
	/**
	 * Both are 16.16 fixed point: scrollPos in pixels, scrollVelocity in pixels per second.
	 */
	private static long scrollPos = 0, scrollVelocity = 0;

	// next screen state
	private static int nextState = 0;

	// names of the players selected for the next game
	private static String[] selectedPlayers = null;

	/**
	 * Enters the title state: it loads the background, sprites and looping music, paints the
	 * background centred into the cache surface, and starts with screenState 1, whose fade-in uses
	 * stateTS.
	 */
	private final static void initTitle()
	{
		// set state
		state = 2;
		fadeTS = 0;
		stateTS = 0;

		// create new Surface to store menu background image
		titleScreen = new Surface( 128, 160 );

		// load title resources
		titleImage = new Surface( "title.image" );
		titleSprites = new Surface( "title-sprites.image" );
		(titleSound = new MidiPlayer( "title.sound", 1 )).setLooping( true );
		(titleResources = new ResourceManager()).addImage( titleScreen );
		titleResources.addImage( titleImage );
		titleResources.addImage( titleSprites );
		titleResources.addSound( titleSound );
		titleResources.loadAll();
		titleSpriteData = new SpriteData( titleSprites, "title-sprites.offsets" );

		// draw menu background image in title screen Surface
		titleScreen.resetClip();
		// Copies the centre 128x160 region of the title image, so a larger image is cropped evenly
		// on all sides.
		titleScreen.drawRegion(
				titleImage,
				0,
				0,
				(titleImage.getWidth() - 128) >> 1,
				(titleImage.getHeight() - 160) >> 1,
				128,
				160 );

		// sound available?
		if( volume > 0 )
		{
			titleSound.setVolume( volume * 10 );
			titleSound.play( 0 );
		}

		// load first screen state
		screenState = 1;
		// The frame timer is reset last so the loading time above does not count as elapsed time.
		screenTS = 0;

		System.gc();

		GameScreen.resetFrameTimer();
	}

	/**
	 * Advances the title menus. Most screens come in triples: an opening state that grows a box
	 * for 500 ms, an active state that reads keys, and a closing state that shrinks it. The menus
	 * underneath are redrawn into titleScreen before each change so the cache matches what should
	 * remain visible.
	 */
	private final static void updateTitle( long dt )
	{
		// navigate to current screen state and update
		int newState;
		switch( screenState )
		{
			case 1:
				// Fade-in: stateTS rises to 500, which opens the fade box in drawFrame, before the
				// Press Any Key screen starts.
				if( stateTS < 500 )
				{
					stateTS += dt;
					break;
				}
				screenState = 2;
				screenTS = 0;
				break;

			case 2:
				screenTS += dt;

				// press any key?
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					screenState = 3;
					screenTS = 0;
				}
				break;

			// When the main menu box has finished opening, it is drawn fully open into the cache;
			// state 4 then only draws the highlighted row on top.
			case 3:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenTS = 0;
				screenState = 4;

				// reset clip
				titleScreen.resetClip();
				drawMainMenu( titleScreen, 500, false );

				break;

			// Up and down wrap around the five rows: Up from row 0 goes to row 4 and Down from row
			// 4 goes to row 0.
			case 4:
				// UP key?
				if( GameScreen.isActionPressed( Canvas.UP )
						&& --currentOption < 0 ) currentOption = mainMenuState.length - 1;

				// DOWN key?
				if( GameScreen.isActionPressed( Canvas.DOWN )
						&& ++currentOption + 1 > mainMenuState.length ) currentOption = 0;

				newState = mainMenuState[currentOption];

				// enter key?
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					switch( newState )
					{
						case 1: // play
							screenState = 6;
							screenTS = 0;

							// initialize menu variables
							firstPlayerName = 0;
							currentPlayerName = 0;
							// A new selection array sized to the current names starts a new choice
							// with nobody selected.
							playerSelection = new boolean[playerNames.size()];
							break;

						// Show and Quit both fade out through screenState 22, with nextState
						// telling enterGame where to go.
						case 2: // show
							screenState = 22;
							screenTS = 0;
							nextState = 2;

							break;

						// The option labels are rebuilt from the live values each time the menu
						// opens, and the cursor starts on Back.
						case 3: // options
							screenState = 16;
							screenTS = 0;

							// initialize menu variables
							optionsStr[1] = new StringBuffer( "Volume: " ).append( volume )
									.toString();
							optionsStr[2] = new StringBuffer( "Pairs: " ).append(
									isInvertedMode ? "Inverted" : "Normal" ).toString();
							optionsStr[3] = new StringBuffer( "Glasses: " ).append( glassCount )
									.toString();
							modified = false;
							optionsSelection = 4;

							break;

						case 4: // help
							// Loads the help text as an int length followed by that many UTF-16
							// chars; if the resource is missing the menu simply stays where it is.
							InputStream helpStream = instance.getClass().getResourceAsStream(
									"/help.unicode" );
							if( helpStream != null )
							{
								DataInputStream in = new DataInputStream( helpStream );
								try
								{
									// read text
									int length = in.readInt();
									// An exception while reading leaves screenState at 4, so the
									// help screen opens only after a full read.
									char[] chars = new char[length];
									for( int i2 = 0; i2 < length; ++i2 )
									{
										chars[i2] = in.readChar();
									}

									// wrap text
									helpText = wrapText( new String( chars ), 104 );

									// reset scroll positions
									scrollPos = 0;
									scrollVelocity = 0;

									// load help screen
									screenState = 19;
									screenTS = 0;
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
								finally
								{
									try
									{
										in.close();
									}
									catch( Exception e ) {}
								}
							}

							break;

						case 11: // quit
							screenState = 22;
							screenTS = 0;
							nextState = 3;

							break;
					}
				}
				break;

			case 6:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 7;
				screenTS = 0;

				// reset clip
				titleScreen.resetClip();
				drawPlayerMenu( titleScreen, 500, false, false );

				break;

			// The list holds every saved name followed by four commands, so with 3 names there are
			// 7 entries and at most 5 are visible at once.
			case 7:
				// number of players
				int playerCount = playerNames.size(),
				totalNumberOfPlayers = playerCount + 4,
				nbOfVisibleItems = 5;

				// UP key?
				if( GameScreen.isActionPressed( Canvas.UP ) ) if( currentPlayerName == 0 )
				{
					// Up from the first entry jumps to Back and scrolls the window so the last
					// entries show; with 7 entries the window starts at 2.
					firstPlayerName = Math.max( 0, totalNumberOfPlayers - nbOfVisibleItems );
					currentPlayerName = totalNumberOfPlayers - 1;

					drawPlayerMenu( titleScreen, 500, false, false );
				}
				else
				{
					// scroll up menu
					if( currentPlayerName == firstPlayerName && firstPlayerName
							> 0 )
					{
						// Scrolls only when the cursor sits on the top visible row and there are
						// entries above it, then redraws the cache with the new window.
						--firstPlayerName;
						drawPlayerMenu( titleScreen, 500, false, false );
					}

					--currentPlayerName;
				}

				// DOWN key?
				if( GameScreen.isActionPressed( Canvas.DOWN ) ) if( currentPlayerName + 1 == totalNumberOfPlayers )
				{
					firstPlayerName = 0;
					currentPlayerName = 0;

					drawPlayerMenu( titleScreen, 500, false, false );
				}
				else
				{
					// scroll down menu
					if( (currentPlayerName - firstPlayerName) + 1
							== nbOfVisibleItems
							&& (firstPlayerName + nbOfVisibleItems)
							< totalNumberOfPlayers )
					{
						// Scrolls when the cursor is on the fifth visible row and entries remain
						// below the window.
						++firstPlayerName;
						drawPlayerMenu( titleScreen, 500, false, false );
					}

					++currentPlayerName;
				}

				// enter key?
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// select player
					if( currentPlayerName < playerCount )
					{
						// Toggling a name changes its check box, so the cache is repainted.
						playerSelection[currentPlayerName] = !playerSelection[currentPlayerName];
						drawPlayerMenu( titleScreen, 500, false, false );
					}
					else
					{
						// count number of selected players
						playerCount = playerNames.size();
						// nbOfVisibleItems is reused here as the number of selected players.
						nbOfVisibleItems = 0;
						for( int i = playerCount; --i >= 0; )
						{
							if( playerSelection[i] ) ++nbOfVisibleItems;
						}

						// load next screen
						switch( currentPlayerName - playerCount )
						{
							// The offset past the names selects the command: 0 New, 1 Delete, 2
							// Play, 3 Back.
							case 0: // new player
								screenState = 8;
								screenTS = 0;

								// initialize keyboard and timer
								textLength = 0;
								textPos = 0;
								keyText = "";
								shiftPressed = false;
								isUpperCase = false;

								// draw menu
								titleScreen.resetClip();
								// Redraws the list with the New row replaced by the empty typed
								// text and its cursor.
								drawPlayerMenu( titleScreen, 500, false, true );

								break;

							case 1: // delete
								// check if there is any selected player
								if( nbOfVisibleItems == 0 )
								{
									// Deleting or playing with nobody selected shows the No
									// Players message instead.
									screenState = 10;
									screenTS = 0;
								}
								else
								{
									screenState = 13;
									screenTS = 0;

									// Starts the delete confirmation on row 3, the No answer.
									deletePlayersSelection = 3;
								}

								break;

							case 2: // play
								// check if there is any selected player
								if( nbOfVisibleItems == 0 )
								{
									screenState = 10;
									screenTS = 0;
								}
								else
								{
									screenState = 22;
									screenTS = 0;
									nextState = 1;

									// create copy of names of selected players
									selectedPlayers = new String[nbOfVisibleItems];
									nbOfVisibleItems = 0;
									for( int i = 0; i < playerCount; ++i )
									{
										if( playerSelection[i] )
										{
											selectedPlayers[nbOfVisibleItems++] = (String)playerNames
													.elementAt( i );
										}
									}
								}

								break;

							case 3: // back
								screenState = 9;
								screenTS = 0;

								// reset clip
								titleScreen.resetClip();
								// Restores the background and main menu in the cache so the player
								// menu can shrink over them in state 9.
								titleScreen.drawRegion(
										titleImage,
										0,
										0,
										(titleImage.getWidth() - 128) >> 1,
										(titleImage.getHeight() - 160) >> 1,
										128,
										160 );
								drawMainMenu( titleScreen, 500, false );

								break;
						}
					}
				}
				break;

			// Name entry. textInput.update returns a code: 1 starts a new letter, 2 changes the
			// letter just started, 3 finishes it, and 0 means no multi-tap event, in which case
			// the other keys are checked.
			case 8:
				boolean update = false;

				// update screen timer
				screenTS += dt;

				// update multi-tap input handler and check if we have entered a letter
				switch( newState = textInput.update( dt ) )
				{
					// The pending letter is accepted; moving textPos to the end means the next
					// change code cannot overwrite it.
					case 3:
						isUpperCase = false;
						textPos = textLength;
						break;

					// Overwrites the letter at textPos, which case 1 left at the index of the last
					// new letter, keeping its shift state.
					case 2:
						if( textPos < nameChars.length )
						{
							char ch = textInput.getCurrentChar();
							if( isUpperCase )
							{
								ch = Character.toUpperCase( ch );
							}

							nameChars[textPos] = ch;

							// reset screen timer and update variables
							screenTS = 0;
							update = true;
						}
						break;

					// A new letter uses a pending shift once, then shift is cleared; nothing is
					// added once 20 characters are stored.
					case 1:
						isUpperCase = shiftPressed;
						shiftPressed = false;
						textPos = textLength;

						if( textLength < nameChars.length )
						{
							char ch = textInput.getCurrentChar();
							if( isUpperCase )
							{
								ch = Character.toUpperCase( ch );
							}

							nameChars[textLength] = ch;

							// update variables
							++textLength;

							// reset screen timer
							screenTS = 0;
							update = true;
						}
						break;

					case 0:
						// shift key pressed?
						if( GameScreen.isNumKeyPressed( 10 ) || GameScreen.isNumKeyPressed( 11 ) )
						{
							// Num keys 10 and 11 act as shift for the next letter and also end any
							// pending letter.
							shiftPressed = true;

							textPos = textLength;
							textInput.reset();

							break;
						}

						// left soft key or action left pressed?
						if( GameScreen.isSoftKeyHeld( 0 )
								|| GameScreen.isActionPressed( Canvas.LEFT ) )
						{
							// Deleting moves textPos back onto the removed slot, so a following
							// change code cannot touch the remaining text.
							isUpperCase = false;

							if( textLength > 0 )
							{
								textPos = --textLength;
								textInput.reset();

								screenTS = 0;
								update = true;
							}
							break;
						}

						// action fire or action right pressed?
						if( GameScreen.isActionPressed( Canvas.FIRE )
								|| GameScreen.isActionPressed( Canvas.RIGHT ) )
						{
							// Fire or Right only ends the pending letter so the same key can type
							// the next letter.
							isUpperCase = false;
							textPos = textLength;
							textInput.reset();

							break;
						}

						// right soft key?
						if( GameScreen.isSoftKeyHeld( 1 ) )
						{
							// load next screen
							screenState = 7;
							screenTS = 0;

							// update players
							if( textLength > 0 )
							{
								// currentPlayerName still points at the New row, which equals the
								// old name count, so the new name is appended at the end of the
								// list; an empty name is discarded.
								playerNames.insertElementAt( keyText, currentPlayerName );
								// The selection array grows to match, and the new player starts
								// selected.
								if( (playerCount = playerNames.size()) > playerSelection.length )
								{
									boolean[] newSelection = new boolean[playerCount];
									System.arraycopy(
											playerSelection,
											0,
											newSelection,
											0,
											playerSelection.length );
									playerSelection = newSelection;
								}
								playerSelection[currentPlayerName] = true;
								saveSettings();
							}

							// reset clip
							titleScreen.resetClip();
							drawPlayerMenu( titleScreen, 500, false, false );

							return;
						}
						break;
				}

				// update keytext
				if( update )
				{
					// keyText is rebuilt from the first textLength buffer chars after every change
					// so drawPlayerMenu shows the current text.
					char[] tmp = new char[textLength];
					System.arraycopy( nameChars, 0, tmp, 0, textLength );
					keyText = new String( tmp );
				}
				break;

			// Player menu shrinking back to the main menu, which the cache already holds.
			case 9:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 4;
				screenTS = 0;
				break;

			// The No Players box opens over the player menu and is then drawn fully into the
			// cache.
			case 10:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 11;
				screenTS = 0;

				// reset clip
				titleScreen.resetClip();
				drawNoPlayers( titleScreen, 500, false );

				break;

			case 11:
				// enter key?
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// load next screen
					screenState = 12;
					screenTS = 0;

					// reset clip
					titleScreen.resetClip();
					// Before closing the message, the cache is rebuilt from the bottom up:
					// background, main menu, then player menu, so state 12 can shrink the message
					// over them.
					titleScreen.drawRegion(
							titleImage,
							0,
							0,
							(titleImage.getWidth() - 128) >> 1,
							(titleImage.getHeight() - 160) >> 1,
							128,
							160 );
					drawMainMenu( titleScreen, 500, false );

					// reset clip
					titleScreen.resetClip();
					drawPlayerMenu( titleScreen, 500, false, false );
				}
				break;

			case 12:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 7;
				screenTS = 0;
				break;

			// Delete confirmation opening; it is then baked into the cache for the active state.
			case 13:
				if( screenTS < 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 14;
				screenTS = 0;

				// reset clip
				titleScreen.resetClip();
				drawDeleteMenu( titleScreen, 500, false );

				break;

			// The cursor wraps between rows 2 and 3 only, skipping the two question rows.
			case 14:
				// UP key?
				if( GameScreen.isActionPressed( Canvas.UP )
						&& --deletePlayersSelection < 2 ) deletePlayersSelection = deleteState.length
						- 1;

				// DOWN key?
				if( GameScreen.isActionPressed( Canvas.DOWN )
						&& ++deletePlayersSelection + 1 > deleteState.length )
				{
					deletePlayersSelection = 2;
				}

				newState = deleteState[deletePlayersSelection];

				// enter key?
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// delete players
					if( newState == 8 )
					{
						// Removing from the highest index down keeps the lower indices, and their
						// selection flags, valid while elements are removed.
						for( int i = playerNames.size(); --i >= 0; )
						{
							if( playerSelection[i] ) playerNames.removeElementAt( i );
						}
						// all selected players are gone, so nobody is selected anymore
						playerSelection = new boolean[playerNames.size()];
						// The list is shorter now, so the window and cursor go back to the top
						// before the save.
						firstPlayerName = currentPlayerName = 0;
						saveSettings();
					}

					// load next screen
					screenState = 15;
					// Both answers close the dialog the same way after the cache is rebuilt
					// beneath it.
					screenTS = 0;

					// reset clip
					titleScreen.resetClip();
					titleScreen.drawRegion(
							titleImage,
							0,
							0,
							(titleImage.getWidth() - 128) >> 1,
							(titleImage.getHeight() - 160) >> 1,
							128,
							160 );
					drawMainMenu( titleScreen, 500, false );

					// reset clip
					titleScreen.resetClip();
					drawPlayerMenu( titleScreen, 500, false, false );
				}
				break;

			case 15:
				if( screenTS < 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 7;
				screenTS = 0;
				break;

			// Options box opening, then drawn fully into the cache for state 17.
			case 16:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 17;
				screenTS = 0;

				// reset clip
				titleScreen.resetClip();
				drawOptions( titleScreen, 500, false );

				break;

			// The cursor wraps over rows 1 to 4, skipping the title row.
			case 17:
				// UP key?
				if( GameScreen.isActionPressed( Canvas.UP )
						&& --optionsSelection < 1 ) optionsSelection = optionsState.length - 1;

				// DOWN key?
				if( GameScreen.isActionPressed( Canvas.DOWN )
						&& ++optionsSelection + 1 > optionsState.length ) optionsSelection = 1;

				newState = optionsState[optionsSelection];

				// Left and Right step the selected value down or up; Fire below always steps it
				// up.
				boolean left = GameScreen.isActionPressed( Canvas.LEFT );
				boolean right = GameScreen.isActionPressed( Canvas.RIGHT );

				// left or right?
				if( left | right )
				{
					switch( newState )
					{
						case 5:
							// save oldVolume to check if the volume was off
							int oldVolume = volume;

							if( left )
							{
								// Volume wraps within 0 to 10, so Left from 0 gives 10.
								if( --volume < 0 ) volume = 10;
							}
							else if( ++volume > 10 ) volume = 0;

							// Reaching 0 stops the music; leaving 0 restarts it because it was
							// stopped, otherwise only its level changes (100 * volume / 10, e.g. 7
							// gives 70).
							if( volume == 0 )
							{
								titleSound.stop();
							}
							else
							{
								titleSound.setVolume( 100 * volume / 10 );
								if( oldVolume == 0 ) titleSound.play( 0 );
							}

							screenTS = 0;
							optionsStr[optionsSelection] = new StringBuffer( "Volume: " )
									.append( volume ).toString();
							modified = true;

							drawOptions( titleScreen, 500, false );

							break;

						case 6:
							// Pairs mode only toggles between Normal and Inverted.
							isInvertedMode = !isInvertedMode;
							optionsStr[optionsSelection] = new StringBuffer( "Pairs: " ).append(
									isInvertedMode ? "Inverted" : "Normal" ).toString();
							modified = true;

							drawOptions( titleScreen, 500, false );

							break;

						case 7:
							if( left )
							{
								// Glass count wraps within 1 to 6; a player is out after that many
								// glasses.
								if( --glassCount < 1 ) glassCount = 6;
							}
							else if( ++glassCount > 6 ) glassCount = 1;

							screenTS = 0;
							optionsStr[optionsSelection] = new StringBuffer( "Glasses: " ).append(
									glassCount ).toString();
							modified = true;

							drawOptions( titleScreen, 500, false );

							break;
					}
				}

				// enter key?
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					switch( newState )
					{
						case 5:
							// save oldVolume to check if the volume was off
							int oldVolume = volume;

							if( ++volume > 10 ) volume = 0;

							if( volume == 0 )
							{
								titleSound.stop();
							}
							else
							{
								titleSound.setVolume( 100 * volume / 10 );
								if( oldVolume == 0 ) titleSound.play( 0 );
							}

							optionsStr[optionsSelection] = new StringBuffer( "Volume: " )
									.append( volume ).toString();
							modified = true;

							drawOptions( titleScreen, 500, false );

							break;

						case 6:
							isInvertedMode = !isInvertedMode;
							optionsStr[optionsSelection] = new StringBuffer( "Pairs: " ).append(
									isInvertedMode ? "Inverted" : "Normal" ).toString();
							modified = true;

							drawOptions( titleScreen, 500, false );

							break;

						case 7:
							if( ++glassCount > 6 ) glassCount = 1;

							optionsStr[optionsSelection] = new StringBuffer( "Glasses: " ).append(
									glassCount ).toString();
							modified = true;

							drawOptions( titleScreen, 500, false );

							break;

						// Back repaints the background and main menu in the cache before the
						// options box shrinks over them.
						case 10:
							// load next screen
							screenState = 18;
							screenTS = 0;

							// reset clip
							titleScreen.resetClip();
							titleScreen.drawRegion(
									titleImage,
									0,
									0,
									(titleImage.getWidth() - 128) >> 1,
									(titleImage.getHeight() - 160) >> 1,
									128,
									160 );
							drawMainMenu( titleScreen, 500, false );

							break;
					}
				}
				break;

			case 18:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 4;
				// Settings are saved only if something changed and the volume is above 0; leaving
				// with the volume at 0 keeps the previous record.
				screenTS = 0;

				// save settings?
				if( volume > 0 && modified )
				{
					saveSettings();
				}
				break;

			// Help box opening; once open, only the box is baked into the cache because the text
			// scrolls and is drawn every frame.
			case 19:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 20;
				screenTS = 0;

				// reset clip
				titleScreen.resetClip();
				drawHelp( titleScreen, 500, true, false );

				break;

			case 20:
				// Holding a direction starts scrolling at 4 lines per second and speeds up by
				// another 4 lines per second for each second it is held; releasing it stops at
				// once.
				long direction = 0;

				// DOWN key held?
				if( GameScreen.isActionHeld( Canvas.DOWN ) )
				{
					direction = 1;
					if( scrollVelocity == 0 )
					{
						scrollVelocity = ((long)(4 * lineHeight)) << 16;
					}
				}

				// UP key held?
				if( GameScreen.isActionHeld( Canvas.UP ) )
				{
					direction = -1;
					if( scrollVelocity == 0 )
					{
						scrollVelocity = ((long)(-4 * lineHeight)) << 16;
					}
				}

				// dt as a fraction of a second in 16.16 fixed point; 50 ms gives (50<<16)/1000 =
				// 3276, about 0.05.
				long deltaFact = (dt << 16) / 1000;

				// update scroll velocity
				if( direction != 0 )
				{
					// With a 12 px line the acceleration is 48 px per second per second, so each
					// 50 ms frame adds about 2.4 px/s.
					scrollVelocity += direction * (((((long)(4 * lineHeight)) << 16) * deltaFact) >> 16);
				}
				else
				{
					scrollVelocity = 0;
				}

				// update scroll position
				if( scrollVelocity != 0 ) scrollPos += (scrollVelocity * deltaFact) >> 16;
				// The position is limited to between the first line at the top and the last line
				// at the top.
				if( scrollPos < 0 ) scrollPos = 0;
				long maxScrollPos = ((long)((helpText.length - 1) * lineHeight)) << 16;
				if( scrollPos > maxScrollPos ) scrollPos = maxScrollPos;

				// FIRE action closes the help screen
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// Closing rebuilds the cache with the main menu so the help box shrinks over
					// it in state 21.
					screenState = 21;
					screenTS = 0;

					// reset clip
					titleScreen.resetClip();
					titleScreen.drawRegion(
							titleImage,
							0,
							0,
							(titleImage.getWidth() - 128) >> 1,
							(titleImage.getHeight() - 160) >> 1,
							128,
							160 );
					drawMainMenu( titleScreen, 500, false );
				}
				break;

			case 21:
				if( screenTS <= 500 )
				{
					screenTS += dt;
					break;
				}
				screenState = 4;
				screenTS = 0;

				break;

			// Fade-out before leaving the title; fadeTS drives the closing box in drawFrame.
			case 22:
				if( fadeTS < 500 )
				{
					fadeTS += dt;
					break;
				}

				// enterGame releases the title resources, so nothing below may run on this tick.
				enterGame();

				return;
		}

		// update animations and sound
		if( (animTS += dt) >= 3000 )
		{
			// Every 3000 ms of title time resumeSounds is called on the title resources.
			animTS = 0;
			titleResources.resumeSounds();
		}

		GameScreen.requestRedraw();
	}

	/**
	 * Draws the cache first, then the layer for the current screenState: opening states pass
	 * screenTS, closing states pass 500 - screenTS, and active states pass 500 with only the
	 * selection drawn.
	 */
	private final static void drawTitle( Surface screen )
	{
		// draw menu background image
		screen.drawSurface( titleScreen, 0, 0 );

		switch( screenState )
		{
			// screenTS & 0x200 flips every 512 ms, blinking the prompt.
			case 2:
				// draw "press any key"
				if( (screenTS & 0x200) == 0 ) boldFont.drawString(
						screen,
						"Press Any Key",
						64,
						159,
						1,
						2 );

				break;

			case 3:
				// draw main menu
				drawMainMenu( screen, screenTS, false );

				break;

			case 4:
				// draw main menu
				drawMainMenu( screen, 500, true );

				break;

			case 6:
				// draw player menu
				drawPlayerMenu( screen, screenTS, false, false );

				break;

			case 7:
				// draw player menu
				drawPlayerMenu( screen, 500, true, false );

				break;

			case 8:
				// draw player menu
				drawPlayerMenu( screen, 500, true, true );

				// draw menu feedback
				drawButtons( screen, "Delete", "Done" );

				break;

			case 9:
				// draw player menu
				drawPlayerMenu( screen, 500 - screenTS, false, false );

				break;

			case 10:
				// draw no players menu
				drawNoPlayers( screen, screenTS, false );

				break;

			case 11:
				// draw no players menu
				drawNoPlayers( screen, 500, true );

				break;

			case 12:
				// draw no players menu
				drawNoPlayers( screen, 500 - screenTS, false );

				break;

			case 13:
				// draw delete menu
				drawDeleteMenu( screen, screenTS, false );

				break;

			case 14:
				// draw delete menu
				drawDeleteMenu( screen, 500, true );

				break;

			case 15:
				// draw delete menu
				drawDeleteMenu( screen, 500 - screenTS, false );

				break;

			case 16:
				// draw options menu
				drawOptions( screen, screenTS, false );

				break;

			case 17:
				// draw options menu
				drawOptions( screen, 500, true );

				break;

			case 18:
				// draw options menu
				drawOptions( screen, 500 - screenTS, false );

				break;

			case 19:
				// draw screen
				drawHelp( screen, screenTS, true, true );

				break;

			case 20:
				// draw screen
				drawHelp( screen, 500, false, true );

				break;

			case 21:
				// draw screen
				drawHelp( screen, 500 - screenTS, true, true );

				break;
		}
	}

	/**
	 * Leaves the title after its fade-out. nextState 1 starts a game with the selected players, 2
	 * opens the stage and 3 asks the host to exit.
	 */
	private static void enterGame()
	{
		// unload resources
		titleSpriteData = null;
		// Released before the game resources load so both sets are not in memory at once.
		titleResources.releaseAll();
		titleResources = null;
		System.gc();

		switch( nextState )
		{
			case 1:
				// save copy of selected players
				String[] originalPlayers = selectedPlayers;

				// set timestamps
				fadeTS = 0;
				stateTS = 0;
				state = 3;

				// The hand names used for display and ranking follow the pairs mode chosen in the
				// options.
				if( isInvertedMode ) rankedHandNames = invertedHandNames;
				else rankedHandNames = handNames;
				nbOfRankedHands = rankedHandNames.length;

				// copy players and add the computer player
				nbOfPlayers = originalPlayers.length + 1;
				players = new String[nbOfPlayers];
				// The computer player always takes the last slot, which is why code below checks
				// turnIndex + 1 == nbOfPlayers to mean the computer's turn.
				players[originalPlayers.length] = "Monique";
				System.arraycopy( originalPlayers, 0, players, 0, originalPlayers.length );

				// Glasses taken per player; a count of glassCount or more marks the player as out.
				glasses = new int[nbOfPlayers];
				nbOfOutPlayers = 0;

				// load game resources
				gameImage = new Surface( "game.image" );
				gameSprites = new Surface( "game-sprites.image" );
				(gameSound = new MidiPlayer( "game.sound", 1 )).setLooping( true );
				(gameResources = new ResourceManager()).addImage( gameImage );
				gameResources.addImage( gameSprites );
				gameResources.addSound( gameSound );
				gameResources.loadAll();
				gameSpriteData = new SpriteData( gameSprites, "game-sprites.offsets" );

				// initialize game
				wrappingWidth = 116;
				// wrappingWidth, set just above to 116, matches the speech bubble width in
				// drawBarList.
				anim = null;
				animationFrame = 0;
				showDice = false;
				dx = 0;
				dy = 0;
				cupFrame = 5;
				leftDie = 0;
				rightDie = 0;
				rolledHand = 0;
				announcedHand = 0;
				previousPlayer = 0;
				turnIndex = 0;
				// Action points earned in this game are collected here and only added to the saved
				// total when the game ends.
				earnedActionPoints = 0;

				// start sound
				if( volume > 0 )
				{
					gameSound.setVolume( volume * 10 );
					gameSound.play( 0 );
				}

				// startRound rolls again, so this first roll is replaced before any of it is
				// shown.
				rollDice();
				startRound( firstRoundFlag );

				return;

			case 2:
				initStage();
				return;

			case 3:
				// the game is over, so quit!
				GameScreen.requestExit();

				break;
		}
	}

	/**
	 * Draws a white box with a shadow border that grows from its centre as openTime goes from 0 to
	 * 500 ms, and leaves the clip narrowed to the inner box. Callers drawing into the cache reset
	 * the clip first for that reason.
	 */
	private final static void drawBar( Surface screen, int x, int y, int width, int height, long openTime )
	{
		int cx = x + (width >> 1);
		int cy = y + (height >> 1);

		// With width 76 and openTime 250 the box is 38 px wide, centred on the same point as the
		// full box.
		int time = (int)openTime;
		if( time < 0 ) time = 0;
		else if( time > 500 ) time = 500;

		width = width * time / 500;
		height = height * time / 500;
		// Corner shadow pieces sit 6 px outside the box; the flip flags mirror one sprite into all
		// four corners.
		x = cx - (width >> 1);
		y = cy - (height >> 1);

		// draw shadow borders
		titleSpriteData.drawFrame( screen, x - 6, y - 6, 0, 0, 2, false, false );
		titleSpriteData.drawFrame( screen, x + width, y - 6, 0, 0, 2, true, false );
		titleSpriteData.drawFrame( screen, x - 6, y + height, 0, 0, 2, false, true );
		titleSpriteData.drawFrame( screen, x + width, y + height, 0, 0, 2, true, true );

		screen.saveClip();
		// The edge pieces are tiled every 24 px; the clip cuts the last tile so it cannot run past
		// the corners.
		screen.intersectClip( x, y - 6, width, height + 12 );

		for( cx = x; cx < x + width; cx += 24 )
		{
			titleSpriteData.drawFrame( screen, cx, y - 6, 0, 0, 1, false, false );
			titleSpriteData.drawFrame( screen, cx, y + height, 0, 0, 1, false, true );
		}

		screen.restoreClip();
		screen.saveClip();
		screen.intersectClip( x - 6, y, width + 12, height );

		for( cy = y; cy < y + height; cy += 24 )
		{
			titleSpriteData.drawFrame( screen, x - 6, cy, 0, 0, 0, false, false );
			titleSpriteData.drawFrame( screen, x + width, cy, 0, 0, 0, true, false );
		}

		screen.setColor( 0x00FFFFFF );
		screen.fillRect( x, y, width, height );

		screen.restoreClip();
		// Items drawn after this are clipped to the box, so text is revealed as the box opens.
		screen.intersectClip( x, y, width, height );
	}

	/**
	 * Lays out numberOfItems rows centred on the screen. When useTextAsBg is false it draws the
	 * box and all rows; when true it draws only the selected row on a highlight, relying on the
	 * cached surface for the rest. The x and y arguments are not read.
	 */
	private final static void drawMenu( Surface screen, int x, int y, int maxWidth, long openTime, boolean useTextAsBg, int numberOfItems, String[] items, int[] styles, int currentItem )
	{
		// divide screen
		int spacing = lineHeight >> 2;
		// With a 12 px line: spacing 3, highlight border 2, row step 15, and five rows take 72 px,
		// so the top row starts at (160-72)/2 = 44.
		int borderSpace = ((spacing - 1) >> 1) + 1;
		int rowHeight = lineHeight + spacing;
		int menuHeight = numberOfItems * lineHeight + (numberOfItems - 1) * spacing;
		// maxWidth 64 centres the rows 32 px from the left edge.
		int left = (128 - maxWidth) >> 1;
		int top = (160 - menuHeight) >> 1;

		if( !useTextAsBg ) drawBar( screen, left - 6, top - 6, maxWidth + 12, menuHeight + 12, openTime );

		int posY = top;
		for( int i = 0; i < numberOfItems; ++i )
		{
			boolean selection = i == currentItem;

			// highlight selected item
			if( useTextAsBg && selection )
			{
				// The highlight extends borderSpace pixels around the row and covers the cached
				// text beneath, which is then drawn again.
				screen.setColor( 0xFFCCFF );
				screen.fillRect(
						left - borderSpace,
						posY - borderSpace,
						maxWidth + (borderSpace << 1),
						lineHeight + (borderSpace << 1) );
			}

			if( !useTextAsBg || selection )
			{
				// Style bits are read only when a style array is given; menus without one get
				// plain text.
				boolean hasUpArrow = styles != null && (styles[i] & 1) != 0;
				boolean hasDownArrow = styles != null && (styles[i] & 2) != 0;
				boolean isEditing = styles != null && (styles[i] & 4) != 0;
				boolean hasCheckBox = styles != null && (styles[i] & 8) != 0;
				boolean isChecked = styles != null && (styles[i] & 16) != 0;

				// draw item title
				screen.saveClip();
				screen.intersectClip( left - 2, posY, maxWidth + 4, lineHeight );

				int posX = left;
				if( hasCheckBox )
				{
					// The check box sprite is 6 px wide, with equal space on both sides within one
					// line height before the text.
					int checkBoxSpace = (lineHeight - 6) >> 1;
					posX += checkBoxSpace;
					titleSpriteData.drawFrame(
							screen,
							posX,
							posY + (lineHeight >> 1),
							0,
							1,
							isChecked ? 5 : 4,
							false,
							false );
					posX += checkBoxSpace + 6;
				}
				font.drawString( screen, items[i], posX, posY + fontAscent, 0, 1 );

				// draw blinking cursor behind the entered text
				if( isEditing && (screenTS & 0x200) == 0 )
				{
					// The cursor sits after the width of the typed characters, measured from
					// nameChars rather than the displayed string, and blinks every 512 ms.
					screen.setColor( 0x000000 );

					int textWidth = 0;
					for( int i2 = 0; i2 < textLength; ++i2 )
					{
						textWidth += font.advance( nameChars[i2] );
					}

					screen.fillRect( posX + textWidth, posY, 1, lineHeight );
				}

				// The same arrow sprite is used for both arrows, flipped vertically for the up
				// arrow, at the right edge of the row.
				if( hasUpArrow ) titleSpriteData.drawFrame(
						screen,
						left + maxWidth,
						posY + (lineHeight >> 1),
						2,
						1,
						3,
						false,
						true );
				if( hasDownArrow ) titleSpriteData.drawFrame(
						screen,
						left + maxWidth,
						posY + (lineHeight >> 1),
						2,
						1,
						3,
						false,
						false );

				// remove clip
				screen.restoreClip();
			}

			posY += rowHeight;
		}
	}

	private final static void drawMainMenu( Surface screen, long openTime, boolean useTextAsBg )
	{
		drawMenu(
				screen,
				0,
				0,
				64,
				openTime,
				useTextAsBg,
				mainMenuState.length,
				mainMenuStr,
				null,
				currentOption );
	}

	/**
	 * Fills rows 1 to 5 of newPlayerMenuStr and their styles from the window starting at
	 * firstPlayerName, then draws them with the title row. The selected row is offset by 1 for the
	 * title.
	 */
	private final static void drawPlayerMenu( Surface screen, long openTime, boolean useTextAsBg, boolean isEditing )
	{
		// reset strings
		int playerCount = playerNames.size(),
		totalNumberOfPlayers = playerCount + 4,
		nbOfVisibleItems = 5,
		current = firstPlayerName, style;

		for( int i = 1; i < nbOfVisibleItems + 1; ++i )
		{
			style = 0;
			// player name
			if( current < playerCount )
			{
				// Name rows get a check box, ticked when the player is selected.
				newPlayerMenuStr[i] = (String)playerNames.elementAt( current );

				style = 0x8;
				if( playerSelection[current] ) style |= 16;
			}
			else
			{
				// create new player, delete players or play
				switch( current - playerCount )
				{
					// While editing, the New row shows the typed text with a cursor instead of the
					// New... label.
					case 0: // new player
						if( isEditing )
						{
							newPlayerMenuStr[i] = keyText;
							style = 0x4;
						}
						else
						{
							newPlayerMenuStr[i] = "New...";
						}
						break;

					case 1: // delete players
						newPlayerMenuStr[i] = "Delete";
						break;

					case 2: // play
						newPlayerMenuStr[i] = "Play";
						break;

					case 3: // back
						newPlayerMenuStr[i] = "Back";
						break;

					// Never reached for a full list, since the window never starts past the last 5
					// entries, but keeps a stale string from showing.
					default:
						newPlayerMenuStr[i] = "";
						break;
				}
			}

			// top arrow
			if( i == 1 && firstPlayerName > 0 )
			{
				// Only the top row can carry the up arrow and only the bottom row the down arrow;
				// with 7 entries and the window at 0 the fifth row gets the down arrow.
				style |= 1;
			}
			else if( i == nbOfVisibleItems
					&& (firstPlayerName + nbOfVisibleItems) < totalNumberOfPlayers )
			{
				style |= 2;
			}

			newPlayerMenuStyle[i] = style;
			++current;
		}

		// draw menu
		drawMenu(
				screen,
				0,
				0,
				92,
				openTime,
				useTextAsBg,
				newPlayerMenuStr.length,
				newPlayerMenuStr,
				newPlayerMenuStyle,
				1 + currentPlayerName - firstPlayerName );
	}

	/**
	 * Row 2, Back, is always highlighted since it is the only choice.
	 */
	private final static void drawNoPlayers( Surface screen, long openTime, boolean useTextAsBg )
	{
		// no players selected
		drawMenu(
				screen,
				0,
				0,
				64,
				openTime,
				useTextAsBg,
				noPlayersStr.length,
				noPlayersStr,
				null,
				2 );
	}

	private final static void drawDeleteMenu( Surface screen, long openTime, boolean useTextAsBg )
	{
		// delete menu
		drawMenu(
				screen,
				0,
				0,
				64,
				openTime,
				useTextAsBg,
				deleteStr.length,
				deleteStr,
				null,
				deletePlayersSelection );
	}

	private final static void drawOptions( Surface screen, long openTime, boolean useTextAsBg )
	{
		// options menu
		drawMenu(
				screen,
				0,
				0,
				92,
				openTime,
				useTextAsBg,
				optionsStr.length,
				optionsStr,
				null,
				optionsSelection );
	}

	/**
	 * The box and the text are drawn separately so the box can be cached while the scrolling text
	 * is drawn each frame.
	 */
	private final static void drawHelp( Surface screen, long openTime, boolean drawBox, boolean drawText )
	{
		// draw box if requested
		if( drawBox ) drawBar( screen, 6, 22, 116, 116, openTime );

		// draw help text if requested
		if( drawText )
		{
			// intersect clip area
			screen.saveClip();
			// The text area lies 5 px inside the 116x116 box on the left and 6 px below its top.
			screen.intersectClip( 11, 28, 106, 104 );

			// find first line
			int numberOfLines = helpText.length;
			// Adding 0x8000 before the shift rounds the 16.16 scroll position to the nearest
			// pixel.
			int posY = 28 - (int)((scrollPos + 0x8000) >> 16);

			for( int i = 0; i < numberOfLines; ++i )
			{
				// Only lines that overlap the visible band from 28 to 132 are drawn.
				if( 28 <= posY + lineHeight && posY < 132 ) font.drawString(
						screen,
						helpText[i],
						12,
						posY,
						0,
						0 );

				posY += lineHeight;
			}

			// remove clip area
			screen.restoreClip();
		}
	}

	/***********************
	functions for game
	************************/

	/*
	game state variables:
	1 = intro
	2 = throw
	3 = computer player gambling
	4 = next turn
	5 = check
	6 = drinking
	7 = standings
	*/
	private static int gameState = 0;

	// flag for the first round of a game
	private static int firstRoundFlag = 1;

	// variables to manage players
	private static String[] rankedHandNames = null;
	/**
	 * Number of ranks in rankedHandNames; the highest valid hand index is one less.
	 */
	private static int nbOfRankedHands = 0;
	private static String[] players = null;
	private static int nbOfPlayers = 0;
	private static int[] glasses = null;
	/**
	 * Number of players who have reached glassCount glasses; the game ends when only one player
	 * remains.
	 */
	private static int nbOfOutPlayers = 0;

	// images and resources
	private static Surface gameImage = null;
	private static Surface gameSprites = null;
	private static MidiPlayer gameSound = null;
	private static ResourceManager gameResources = null;
	private static SpriteData gameSpriteData = null;

	// text wrapping width
	private static int wrappingWidth = 0;

	// variables for animation
	private static SpriteData anim = null;
	private static int animationFrame = 0;
	private static boolean showDice = false;
	/**
	 * Cup offsets in 16.16 fixed point pixels; dx moves right and dy lifts the cup above its
	 * resting y of 129.
	 */
	private static long dx = 0, dy = 0;
	private static int cupFrame = 0;

	// dice and hands
	private static int leftDie = 0, rightDie = 0;
	/**
	 * Rank of the current dice, an index into rankedHandNames; higher values beat lower ones.
	 */
	private static int rolledHand = 0;
	private static int roundIndex = 0;
	/**
	 * Rank of the last announcement, -1 before the first one of a round.
	 */
	private static int announcedHand = 0;
	/**
	 * Range the human can choose from in the announcement step.
	 */
	private static int minAnnouncement = 0, maxAnnouncement = 0;

	// references to players
	private static int previousPlayer = 0;
	/**
	 * Player the text last addressed; nextTurn compares it with the new turn to decide whether the
	 * cup slides.
	 */
	private static int shownPlayer = 0;
	private static int turnIndex = 0;
	/**
	 * Action points won in this game, added to the saved total when the game ends.
	 */
	private static int earnedActionPoints = 0;
	private static int reservedState = 0;

	// intro
	private static int introState = 0;
	private static String[] introText = null;
	private static long introTS = 0;

	// throwing
	private static final int[] shuffleFrames = new int[]
	{
		2, 1, 3, 1
	};
	/**
	 * Cup frames cycled while shuffling, two rounds of four over 750 ms.
	 */
	private static int throwState = 0;
	private static long throwTS = 0;
	private static long wobbleTS = 0;
	private static String[] throwText = null;
	private static long throwTextTS = 0;
	private static boolean showThrowText = false;

	// gambling of the computer player
	private static final int[] gamblingFrames = new int[]
	{
		0, 1, 0, 1, 0, 1, 0, 2, 3
	};
	/**
	 * Milliseconds each entry of gamblingFrames is shown; the whole sequence lasts 1650 ms.
	 */
	private static final int[] gamblingDurations = new int[]
	{
		150, 150, 150, 150, 150, 150, 150, 300, 300
	};
	private static final int[] gamblingEndFrames = new int[]
	{
		2, 0
	};
	private static final int[] gamblingEndDurations = new int[]
	{
		150, 150
	};
	private static Surface gamblingSurface = null;
	private static SpriteData gamblingSprites = null;
	private static int sequenceIndex = 0;
	private static String[] gamblingText = null;
	private static int gamblingState = 0;
	private static long gamblingTS = 0;

	// next turn
	private static int slideDirection = 0;
	private static String[] nextTurnText = null;
	private static long nextTurnTextTS = 0;
	private static int nextTurnState = 0;
	private static long slideTS = 0;

	// check
	private static boolean isOpening = false;
	private static boolean believed = false;
	private static int pointsEarned = 0;
	private static int loser = 0;
	private static String checkText = null;
	private static String[] checkLines = null;
	private static long checkTextTS = 0;
	private static int checkState = 0;
	private static long checkTS = 0;

	// drinking
	private static final int[] drinkingFrames = new int[]
	{
		0, 1, 2, 1, 0
	};
	/**
	 * Milliseconds each drinking frame is shown, holding the middle frame for a full second.
	 */
	private static final int[] drinkingDurations = new int[]
	{
		300, 300, 1000, 300, 300
	};
	private static Surface drinkingSurface = null;
	private static SpriteData drinkingSprites = null;
	private static int drinkingIndex = 0;
	private static String[] drinkingText = null;
	private static int drinkingState = 0;
	private static long drinkingTS = 0;

	// standings
	private static int glassLoser = 0;
	private static int otherPlayer = 0;
	private static Surface standingsSurface = null;
	private static int glassX = 0, glassY = 0;
	private static int standingsOffset = 0;
	private static int standingsState = 0;
	private static long standingsTS = 0;

	/**
	 * Dispatches to the update routine of the current game phase; each start routine sets
	 * gameState before its update runs.
	 */
	private final static void updateGame( long dt )
	{
		switch( gameState )
		{
			case 1:
				updateIntro( dt );
				break;

			case 2:
				updateThrow( dt );
				break;

			case 3:
				updateGambling( dt );
				break;

			case 4:
				updateNextTurn( dt );
				break;

			case 5:
				updateCheck( dt );
				break;

			case 6:
				updateDrinking( dt );
				break;

			case 7:
				updateStandings( dt );
				break;
		}
	}

	/**
	 * Prepares a round: the cup rests over visible dice, no announcement has been made, and the
	 * intro text is built. With the first-round flag a random opener is chosen and introState 0
	 * greets first; otherwise turnIndex keeps the opener chosen by the last standings.
	 */
	private final static void startRound( int flags )
	{
		gameState = 1;
		dx = 0;
		dy = 0;
		cupFrame = 5;
		showDice = true;
		roundIndex = 0;
		// -1 lets the first announcement of the round take any rank, and marks that no one has
		// announced yet.
		announcedHand = -1;
		previousPlayer = -1;

		StringBuffer sb = new StringBuffer();
		// The modulo of a non-negative seed picks a player from 0 to nbOfPlayers - 1; with 3
		// players a seed of 7 gives player 1.
		if( (flags & firstRoundFlag) != 0 )
		{
			// choose a random player to open the game
			shownPlayer = turnIndex = (GameScreen.advanceSeed() & 0x7FFFFFFF) % nbOfPlayers;

			// With two players the only human is greeted by name and later addressed as you.
			if( nbOfPlayers == 2 )
			{
				sb.append( "Hello " );
				sb.append( players[0] );
				sb.append( "." );
			}
			else sb.append( "Hello everybody." );
			sb.append( " " ).append( "I am Monique." );
			sb.append( " " ).append( "Let's play Mia." );

			introState = 0;
		}
		else
		{
			if( turnIndex + 1 == nbOfPlayers )
			{
				// computer player opens the round
				sb.append( "Okay, I open the next round." );
			}
			else if( nbOfPlayers == 2 )
			{
				sb.append( "Okay, you open the next round." );
			}
			else
			{
				sb.append( "Okay, " );
				sb.append( players[turnIndex] );
				sb.append( " opens the next round." );
			}

			introState = 1;
		}

		// wrap text
		introText = wrapText( sb.toString(), wrappingWidth );
		introTS = 0;

		// Each round starts with fresh dice.
		rollDice();

		GameScreen.resetFrameTimer();
	}

	/**
	 * Phase 0 waits for the game's fade-in and the greeting bubble, then switches to who opens;
	 * phase 1 waits for Fire to start the first throw.
	 */
	private final static void updateIntro( long dt )
	{
		switch( introState )
		{
			case 0:
				// The fade-in uses the shared stateTS so drawFrame opens the box over the first
				// 500 ms.
				if( stateTS < 500 )
				{
					stateTS += dt;
					break;
				}
				// Keys are ignored until the bubble has fully opened after 500 ms.
				if( introTS < 500 )
				{
					introTS += dt;
					break;
				}
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					StringBuffer sb = new StringBuffer();
					if( turnIndex + 1 == nbOfPlayers )
					{
						sb.append( "I open the first round." );
					}
					else if( nbOfPlayers == 2 )
					{
						sb.append( "You open the first round." );
					}
					else
					{
						sb.append( players[turnIndex] );
						sb.append( " opens the first round." );
					}
					introText = wrapText( sb.toString(), wrappingWidth );
					introTS = 0;
					introState = 1;
					return;
				}
				break;

			case 1:
				if( introTS < 500 )
				{
					introTS += dt;
					break;
				}
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					startThrow();
					return;
				}
				break;
		}

		updateAnim( dt );
		GameScreen.requestRedraw();
	}

	/**
	 * The computer player skips the throwing animation and goes straight to its gambling sequence.
	 */
	private final static void startThrow()
	{
		if( turnIndex + 1 == nbOfPlayers )
		{
			startGambling();
			return;
		}

		gameState = 2;
		cupFrame = 1;
		wobbleTS = 0;

		StringBuffer text = new StringBuffer();
		if( nbOfPlayers == 2 )
		{
			text.append( "Throw your dice." );
		}
		else
		{
			text.append( players[turnIndex] );
			text.append( ", throw your dice." );
		}
		throwText = wrapText( text.toString(), wrappingWidth );
		throwTextTS = 0;
		showThrowText = true;

		throwState = 0;
		throwTS = 0;

		GameScreen.resetFrameTimer();
	}

	/**
	 * Drives the human's throw: lift the cup, shuffle or throw, put it down, lift it to show the
	 * dice, choose an announcement, then put the cup down and pass the turn. The cup position
	 * follows quadratic easing in 16.16 pixels.
	 */
	private final static void updateThrow( long dt )
	{
		boolean wobble = false;

		switch( throwState )
		{
			case 0:
				// lift the cup
				if( throwTS < 500 )
				{
					if( (throwTS += dt) > 500 ) throwTS = 500;
					long remaining = 500 - throwTS;
					// 1572864 is 24 pixels in 16.16; dy rises as 24 * (1 - (remaining/500)^2),
					// e.g. 18 px after 250 ms.
					dy = 1572864L - 1572864L * remaining * remaining / 250000L;
					break;
				}
				// State changes return at once so the new state starts on the next tick without
				// the wobble or redraw below.
				throwState = 1;
				wobbleTS = 0;
				return;

			case 1:
				// Soft keys are ignored until the instruction bubble has fully opened.
				boolean ready = true;
				if( showThrowText && throwTextTS < 500 )
				{
					throwTextTS += dt;
					ready = false;
				}

				if( ready )
				{
					// shuffle
					if( GameScreen.isSoftKeyHeld( 0 ) )
					{
						// Shuffling rolls new dice; a throw uses the dice as they are.
						rollDice();
						throwState = 2;
						throwTS = 0;
						showThrowText = false;
						return;
					}

					// throw
					if( GameScreen.isSoftKeyHeld( 1 ) )
					{
						dx = 0;
						cupFrame = 5;
						throwState = 3;
						throwTS = 0;
						showThrowText = false;
						return;
					}
				}
				wobble = true;
				break;

			case 2:
				// shuffle animation
				if( throwTS < 750 )
				{
					if( (throwTS += dt) > 750 ) throwTS = 750;
					// step runs from 0 to 8 over 750 ms, and step & 3 cycles the four shuffle
					// frames.
					int step = (int)((throwTS << 3) / 750);
					cupFrame = shuffleFrames[step & 3];
					wobble = true;
					break;
				}
				cupFrame = 1;
				throwState = 1;
				return;

			case 3:
				// put the cup down
				if( throwTS < 150 )
				{
					if( (throwTS += dt) > 150 ) throwTS = 150;
					// The cup drops from 24 px to 0 with dy = 24 * (1 - (t/150)^2), landing after
					// 150 ms.
					dy = 1572864L - 1572864L * throwTS * throwTS / 22500L;
					break;
				}
				throwState = 4;
				wobbleTS = 0;
				return;

			case 4:
				if( throwTS < 500 )
				{
					throwTS += dt;
					break;
				}
				// Cup frame 4 makes drawGame also draw the dice sprite at the cup base while the
				// cup lifts.
				cupFrame = 4;
				throwState = 5;
				throwTS = 0;
				return;

			case 5:
				// lift the cup to reveal the dice
				if( throwTS < 500 )
				{
					if( (throwTS += dt) > 500 ) throwTS = 500;
					long remaining = 500 - throwTS;
					// 393216 is 6 pixels in 16.16, so the reveal lifts the cup only 6 px.
					dy = 393216L - 393216L * remaining * remaining / 250000L;
					break;
				}
				throwState = 6;
				throwTS = 0;
				return;

			case 6:
				if( throwTS < 500 )
				{
					throwTS += dt;
					break;
				}

				// set range of possible announcements
				if( roundIndex == 0 )
				{
					// An opening must name exactly the rolled hand, so the range holds one value.
					maxAnnouncement = rolledHand;
					announcedHand = rolledHand;
					minAnnouncement = rolledHand;
				}
				else
				{
					// Later announcements must beat the previous one; the default is the rolled
					// hand if higher, otherwise the lowest allowed rank.
					announcedHand = Math.max( minAnnouncement = announcedHand + 1, rolledHand );
					maxAnnouncement = nbOfRankedHands - 1;
				}

				StringBuffer sb = new StringBuffer();
				boolean opening = roundIndex == 0;
				if( nbOfPlayers == 2 )
				{
					sb.append( opening ? "Your opening announcement?" : "Your announcement?" );
				}
				else
				{
					sb.append( players[turnIndex] );
					sb.append( opening ? ", your opening announcement?" : ", your announcement?" );
				}
				throwText = wrapText( sb.toString(), 116 );
				throwTextTS = 0;
				throwState = 7;
				return;

			case 7:
				if( throwTextTS < 500 )
				{
					throwTextTS += dt;
					break;
				}

				// choose announcement
				if( (GameScreen.isSoftKeyHeld( 0 ) || GameScreen.isActionPressed( Canvas.LEFT ))
						&& announcedHand > minAnnouncement ) announcedHand--;
				// Left lowers and right raises the announcement within the allowed range, one step
				// per press.
				if( (GameScreen.isSoftKeyHeld( 1 ) || GameScreen.isActionPressed( Canvas.RIGHT ))
						&& announcedHand < maxAnnouncement ) announcedHand++;

				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					cupFrame = 5;
					throwState = 8;
					throwTS = 0;
					return;
				}
				break;

			case 8:
				// put the cup down again
				if( throwTS < 150 )
				{
					if( (throwTS += dt) > 150 ) throwTS = 150;
					dy = 393216L - 393216L * throwTS * throwTS / 22500L;
					break;
				}
				// The announcement stays in announcedHand for the next player to check.
				nextTurn();
				return;
		}

		// let the cup wobble
		if( wobble )
		{
			// Sways the cup by 1.5 px (98304 in 16.16) over half a sine cycle per second, while dy
			// bobs a full cycle per second around the 24 px lift.
			dx = sinFixed( (int)(wobbleTS += dt) * 180 / 1000 ) * 98304L >> 16;
			dy = (sinFixed( (int)wobbleTS * 360 / 1000 ) * 98304L >> 16) + 1572864L;
		}

		updateAnim( dt );
		GameScreen.requestRedraw();
	}

	/**
	 * The gambling surface is created here but only loaded on a later tick by updateGambling.
	 */
	private final static void startGambling()
	{
		gameState = 3;
		gamblingSurface = new Surface( "game-sprites-gambling.image" );
		gamblingSprites = new SpriteData( gamblingSurface, "game-sprites-gambling.offsets" );
		gamblingState = 0;
		gamblingTS = 0;
	}

	/**
	 * Plays the computer's throw animation, rolls and announces, waits for Fire, plays the closing
	 * frames, then frees the animation and passes the turn.
	 */
	private final static void updateGambling( long dt )
	{
		switch( gamblingState )
		{
			case 0:
				// wait one frame before loading
				if( gamblingTS == 0 )
				{
					gamblingTS += dt;
					break;
				}
				gamblingState = 1;
				return;

			case 1:
				// load resources
				System.gc();
				// Collecting garbage before and after the load frees room for the extra image.
				gamblingSurface.load();
				System.gc();

				// While anim is set, drawGame draws it in place of the usual sprite and hides the
				// cup and dice.
				anim = gamblingSprites;
				animationFrame = 0;
				showDice = false;
				sequenceIndex = 0;
				gamblingState = 2;
				gamblingTS = 0;

				GameScreen.resetFrameTimer();
				break;

			case 2:
				// Each frame is held until its duration has passed; time beyond that is not
				// carried into the next frame.
				if( gamblingTS < gamblingDurations[sequenceIndex] )
				{
					animationFrame = gamblingFrames[sequenceIndex];
					gamblingTS += dt;
					break;
				}
				if( ++sequenceIndex < gamblingFrames.length )
				{
					gamblingTS = 0;
					break;
				}

				// throw dice and choose announcement
				rollDice();
				// An announcement of -1 at the start of a round makes the computer open with its
				// real roll.
				if( rolledHand > announcedHand )
				{
					announcedHand = rolledHand;
				}
				else
				{
					// When the roll does not beat the last announcement, the computer bluffs: one
					// rank higher plus a random extra. Two bytes multiplied give 0 to 65025, so
					// (random * range) >> 16 lies between 0 and range - 1, weighted toward small
					// raises.
					announcedHand++;
					int range = nbOfRankedHands - announcedHand;
					int random = (GameScreen.advanceSeed() & 0xff) * (GameScreen.advanceSeed() & 0xff);
					// For example, announced 10 gives 11 with range 10, and random 30000 adds
					// (300000 >> 16) = 4, announcing 15.
					announcedHand += random * range >> 16;
				}

				StringBuffer sb = new StringBuffer();
				sb.append( roundIndex == 0 ? "I open with " : "I announce " );
				sb.append( rankedHandNames[announcedHand] );
				sb.append( "." );
				gamblingText = wrapText( sb.toString(), wrappingWidth );
				gamblingState = 3;
				gamblingTS = 0;
				return;

			case 3:
				if( gamblingTS < 500 )
				{
					gamblingTS += dt;
					break;
				}
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					sequenceIndex = 0;
					gamblingState = 4;
					gamblingTS = 0;
					return;
				}
				break;

			case 4:
				if( gamblingTS < gamblingEndDurations[sequenceIndex] )
				{
					animationFrame = gamblingEndFrames[sequenceIndex];
					gamblingTS += dt;
					break;
				}
				if( ++sequenceIndex < gamblingEndFrames.length )
				{
					gamblingTS = 0;
					break;
				}

				// unload resources
				anim = null;
				showDice = true;
				// The cup and dice return as the animation's resources are released.
				gamblingSurface.release();
				gamblingSurface = null;
				gamblingSprites = null;
				System.gc();

				nextTurn();

				GameScreen.resetFrameTimer();
				return;
		}

		updateAnim( dt );
		GameScreen.requestRedraw();
	}

	/**
	 * Passes the turn to the next player still in the game and shows who is next. The player who
	 * just announced becomes previousPlayer, the one who may be checked.
	 */
	private final static void nextTurn()
	{
		gameState = 4;
		dx = 0;
		dy = 0;
		cupFrame = 5;
		++roundIndex;
		previousPlayer = turnIndex;

		// find next player who is still in the game
		do
		{
			// Players with glassCount glasses are skipped; at least two players remain while a
			// game runs, so the loop ends.
			if( ++turnIndex == nbOfPlayers ) turnIndex = 0;
		}
		while( glasses[turnIndex] >= glassCount );

		StringBuffer sb = new StringBuffer();
		if( turnIndex + 1 == nbOfPlayers )
		{
			slideDirection = 0;
			sb.append( "Okay, I am next." );
		}
		else if( nbOfPlayers == 2 )
		{
			slideDirection = 0;
			sb.append( "Okay, you are next." );
		}
		else
		{
			// The cup slides only between two human players, when the previous player is human and
			// the new player differs from the one last shown.
			slideDirection = previousPlayer + 1 < nbOfPlayers && turnIndex != shownPlayer ? -1 : 0;
			sb.append( "Okay. " ).append( players[turnIndex] ).append( " is next." );
		}

		nextTurnText = wrapText( sb.toString(), wrappingWidth );
		nextTurnTextTS = 0;
		nextTurnState = 0;
		// Recorded after the slide decision so the next turn compares against this player.
		shownPlayer = turnIndex;

		GameScreen.resetFrameTimer();
	}

	/**
	 * Shows the next-turn text, optionally slides the cup off to the left, waits for Fire, slides
	 * it back in from the other side, then starts the check of the previous announcement.
	 */
	private final static void updateNextTurn( long dt )
	{
		switch( nextTurnState )
		{
			case 0:
				if( nextTurnTextTS < 500 )
				{
					nextTurnTextTS += dt;
					break;
				}

				if( slideDirection != 0 )
				{
					nextTurnState = 1;
					slideTS = 0;
					return;
				}
				nextTurnState = 2;
				return;

			case 1:
				// slide the cup to the next player
				if( slideTS < 1000 )
				{
					slideTS += dt;
					// The offset grows quadratically to 128 px after 1000 ms; at 500 ms it is 32
					// px.
					int offset = (int)(128L * slideTS * slideTS / 1000000L);
					dx = (long)(slideDirection * offset) << 16;
					break;
				}
				nextTurnState = 2;
				return;

			case 2:
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					if( slideDirection != 0 )
					{
						// Reversing the direction and running slideTS back down brings the cup in
						// from the right edge to the centre.
						slideDirection = -slideDirection;
						nextTurnState = 3;
						slideTS = 1000;
						return;
					}

					// With a previous announcer the check step comes next; otherwise the new
					// player throws directly.
					if( previousPlayer >= 0 )
					{
						startCheck();
						return;
					}
					startThrow();
					return;
				}
				break;

			case 3:
				// slide the cup back
				if( slideTS > 0 )
				{
					if( (slideTS -= dt) < 0 ) slideTS = 0;
					int offset = (int)(128L * slideTS * slideTS / 1000000L);
					dx = (long)(slideDirection * offset) << 16;
					break;
				}

				if( previousPlayer >= 0 )
				{
					startCheck();
					return;
				}
				startThrow();
				return;
		}

		updateAnim( dt );
		GameScreen.requestRedraw();
	}

	/**
	 * Builds the check prompt for the player whose turn it is and picks the first check state: 0
	 * lets a human believe or check, 1 lets the computer decide, and 3 forces a check because the
	 * highest rank was announced.
	 */
	private final static void startCheck()
	{
		gameState = 5;
		// roundIndex has been raised once by nextTurn, so 1 means the announcement being checked
		// is the round's opening.
		isOpening = roundIndex == 1;
		believed = false;
		pointsEarned = 0;

		// define sentence
		StringBuffer sb = new StringBuffer();
		if( previousPlayer + 1 == nbOfPlayers )
		{
			sb.append( isOpening ? "I opened with " : "I announced " );
			sb.append( rankedHandNames[announcedHand] );
			sb.append( "." );
		}
		else if( nbOfPlayers == 2 )
		{
			sb.append( isOpening ? "You opened with " : "You announced " );
			sb.append( rankedHandNames[announcedHand] );
			sb.append( "." );
		}
		else
		{
			sb.append( players[previousPlayer] );
			sb.append( isOpening ? " opened with " : " announced " );
			sb.append( rankedHandNames[announcedHand] );
			sb.append( "." );
		}

		if( turnIndex + 1 < nbOfPlayers )
		{
			// Only an announcement below the top rank can be believed, since nothing could beat
			// it.
			if( announcedHand + 1 < nbOfRankedHands )
			{
				if( !isOpening )
				{
					sb.append( " " );
					if( nbOfPlayers == 2 )
					{
						sb.append( "Do you believe that?" );
					}
					else
					{
						sb.append( "Do you believe that, " );
						sb.append( players[turnIndex] );
						sb.append( "?" );
					}
				}
				// For an opening no question is added; state 0 then only waits for Fire to
				// continue.
				checkState = 0;
			}
			else
			{
				// highest hand announced, so the player must check
				sb.append( " " );
				if( nbOfPlayers == 2 )
				{
					sb.append( "You must check." );
				}
				else
				{
					sb.append( "You must check, " );
					sb.append( players[turnIndex] );
					sb.append( "." );
				}
				checkState = 3;
			}
		}
		else if( announcedHand + 1 < nbOfRankedHands )
		{
			checkState = 1;
		}
		else
		{
			sb.append( " " ).append( "I must check." );
			checkState = 3;
		}

		checkTS = 0;
		// checkText keeps the full sentence; checkLines holds it wrapped for the bubble.
		checkLines = wrapText( checkText = sb.toString(), wrappingWidth );
		checkTextTS = 0;
	}

	/**
	 * Runs the check: decide, lift the cup, compare the dice with the announcement, name the
	 * loser, award action points when the computer player loses, then put the cup down and go on
	 * to drinking or standings.
	 */
	private final static void updateCheck( long dt )
	{
		switch( checkState )
		{
			case 0:
				if( checkTextTS < 500 )
				{
					checkTextTS += dt;
					break;
				}

				// Human decision: left soft key believes and throws next, right soft key checks.
				// An opening is accepted with Fire because it always matches the dice.
				if( turnIndex + 1 < nbOfPlayers )
				{
					if( isOpening )
					{
						if( GameScreen.isActionPressed( Canvas.FIRE ) )
						{
							startThrow();
							return;
						}
						break;
					}

					// player believes the announcement
					if( GameScreen.isSoftKeyHeld( 0 ) )
					{
						startThrow();
						return;
					}

					// player wants to check
					if( GameScreen.isSoftKeyHeld( 1 ) )
					{
						checkLines = wrapText( "Okay, let's check.", wrappingWidth );
						checkTextTS = 0;
						checkState = 3;
						checkTS = 0;
						return;
					}
					break;
				}
				// Falls through to the computer's decision if the computer holds the turn.
				checkState = 1;
				checkTS = 0;
				return;

			case 1:
				if( checkTextTS < 500 )
				{
					checkTextTS += dt;
					break;
				}

				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// an opening is always accepted
					if( roundIndex == 1 )
					{
						startGambling();
						return;
					}

					// decide randomly whether the computer player believes the announcement
					int random = (GameScreen.advanceSeed() & 0x7FFFFFFF) % 1000;
					// believeChances is indexed by the announced rank and compared with a draw
					// from 0 to 999, so an entry of 700 means the computer believes 70 percent of
					// the time.
					if( believed = random < believeChances[announcedHand] )
					{
						checkLines = wrapText( "I believe that and go on.", wrappingWidth );
						checkState = 2;
					}
					else
					{
						checkLines = wrapText( "I don't believe that. Let's check.", wrappingWidth );
						checkState = 3;
					}

					checkTextTS = 0;
					checkTS = 0;
					return;
				}
				break;

			case 2:
				if( checkTextTS < 500 )
				{
					checkTextTS += dt;
					break;
				}

				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// A believed announcement lets the computer throw next; otherwise it checks.
					if( believed )
					{
						startGambling();
						return;
					}
					checkState = 3;
					checkTS = 0;
					return;
				}
				break;

			case 3:
				if( checkTextTS < 500 )
				{
					checkTextTS += dt;
					break;
				}

				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// Cup frame 4 shows the dice sprite while the cup rises.
					cupFrame = 4;
					checkState = 4;
					checkTS = 0;
					return;
				}
				break;

			case 4:
				// lift the cup
				if( checkTS < 500 )
				{
					if( (checkTS += dt) > 500 ) checkTS = 500;
					long remaining = 500 - checkTS;
					dy = 1572864L - 1572864L * remaining * remaining / 250000L;
					break;
				}
				checkState = 5;
				checkTS = 0;
				return;

			case 5:
				if( checkTS < 500 )
				{
					checkTS += dt;
					break;
				}

				// compare the dice with the announcement
				StringBuffer sb = new StringBuffer();
				// A rolled rank below the announcement means the announcer lied and drinks;
				// otherwise the checker drinks.
				if( rolledHand < announcedHand )
				{
					loser = previousPlayer;
					if( previousPlayer + 1 == nbOfPlayers )
					{
						// Points go to the humans only when the computer drinks: 3 for catching it
						// lying, 2 when it doubted a true announcement.
						pointsEarned = 3;
						sb.append( "I lied and must take a drink." );
					}
					else if( nbOfPlayers == 2 )
					{
						sb.append( "You lied and must take a drink." );
					}
					else
					{
						sb.append( players[previousPlayer] ).append( " lied and must take a drink." );
					}
				}
				else
				{
					loser = turnIndex;
					if( previousPlayer + 1 == nbOfPlayers ) sb.append( "I did not lie." );
					else if( nbOfPlayers == 2 ) sb.append( "You did not lie." );
					else sb.append( players[previousPlayer] ).append( " did not lie." );
					sb.append( " " );

					if( turnIndex + 1 == nbOfPlayers )
					{
						pointsEarned = 2;
						sb.append( "I must take a drink." );
					}
					else if( nbOfPlayers == 2 )
					{
						sb.append( "You must take a drink." );
					}
					else
					{
						sb.append( players[turnIndex] ).append( " must take a drink." );
					}
				}

				checkLines = wrapText( sb.toString(), wrappingWidth );
				checkTextTS = 0;
				checkState = 6;
				return;

			case 6:
				if( checkTextTS < 500 )
				{
					checkTextTS += dt;
					break;
				}

				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					// Points are added to the game's total before the message so quitting later
					// still keeps them.
					if( pointsEarned > 0 )
					{
						// give action points for the show
						earnedActionPoints += pointsEarned;

						StringBuffer points = new StringBuffer();
						if( nbOfPlayers == 2 )
						{
							points.append( "And you get " );
						}
						else
						{
							points.append( "And you get " );
						}

						if( pointsEarned == 1 )
						{
							points.append( "an action point for the show." );
						}
						else
						{
							points.append( pointsEarned ).append( " actions points for the show." );
						}

						checkLines = wrapText( points.toString(), wrappingWidth );
						checkTextTS = 0;
						checkState = 7;
						return;
					}

					cupFrame = 5;
					checkState = 8;
					checkTS = 0;
					return;
				}
				break;

			case 7:
				if( checkTextTS < 500 )
				{
					checkTextTS += dt;
					break;
				}

				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					cupFrame = 5;
					checkState = 8;
					checkTS = 0;
					return;
				}
				break;

			case 8:
				// put the cup down
				if( checkTS < 500 )
				{
					if( (checkTS += dt) > 500 ) checkTS = 500;
					// The cup falls from 24 px over 500 ms with dy = 24 * (1 - (t/500)^2).
					dy = 1572864L - 1572864L * checkTS * checkTS / 250000L;
					break;
				}

				// computer player has to drink?
				if( pointsEarned > 0 )
				{
					// pointsEarned is above 0 only when the computer lost, so its drinking
					// animation plays before the standings.
					gameState = 6;
					drinkingSurface = new Surface( "game-sprites-drinking.image" );
					drinkingSprites = new SpriteData( drinkingSurface, "game-sprites-drinking.offsets" );
					drinkingState = 0;
					drinkingTS = 0;
					return;
				}

				startStandings( loser );
				return;
		}

		updateAnim( dt );
		GameScreen.requestRedraw();
	}

	/**
	 * Loads and plays the drinking animation the same way updateGambling does, then shows the
	 * standings with the computer as loser.
	 */
	private final static void updateDrinking( long dt )
	{
		switch( drinkingState )
		{
			case 0:
				// wait one frame before loading
				if( drinkingTS == 0 )
				{
					drinkingTS += dt;
					break;
				}
				drinkingState = 1;
				return;

			case 1:
				// load resources
				System.gc();
				drinkingSurface.load();
				System.gc();

				anim = drinkingSprites;
				animationFrame = 0;
				drinkingIndex = 0;
				drinkingState = 2;
				drinkingTS = 0;

				GameScreen.resetFrameTimer();
				break;

			case 2:
				// Each frame of drinkingFrames is held for its matching duration; 2500 ms in
				// total.
				if( drinkingTS < drinkingDurations[drinkingIndex] )
				{
					animationFrame = drinkingFrames[drinkingIndex];
					drinkingTS += dt;
					break;
				}
				if( ++drinkingIndex < drinkingFrames.length )
				{
					drinkingTS = 0;
					break;
				}

				// unload resources
				anim = null;
				drinkingSurface.release();
				drinkingSurface = null;
				drinkingSprites = null;
				System.gc();

				startStandings( nbOfPlayers - 1 );

				GameScreen.resetFrameTimer();
				return;
		}

		updateAnim( dt );
		GameScreen.requestRedraw();
	}

	/**
	 * Sets the player who gets a glass and the other player of the check, who wins if the game
	 * ends, then creates the standings surface and draws it once.
	 */
	private final static void startStandings( int player )
	{
		gameState = 7;
		glassLoser = player;
		otherPlayer = player == turnIndex ? previousPlayer : turnIndex;

		// create new surface for the standings
		int height = 148 - lineHeight;
		// Height leaves room for the bottom button row; with a 12 px line the surface is 116x136.
		standingsSurface = new Surface( 116, height );

		System.gc();
		standingsSurface.load();
		System.gc();

		standingsState = 0;
		standingsTS = 0;

		// Drawn before the glass is added, so the loser's next glass position is known for
		// blinking.
		drawStandings( null );
	}

	/**
	 * Slides the standings in, blinks the new glass, adds it and checks for a player going out or
	 * the game ending, then waits for Quit or Next Round.
	 */
	private final static void updateStandings( long dt )
	{
		switch( standingsState )
		{
			case 0:
				// slide standings in
				if( standingsTS < 1000 )
				{
					if( (standingsTS += dt) > 1000 ) standingsTS = 1000;
					long remaining = 1000 - standingsTS;
					// The panel starts 160 px below its place and eases in: after 500 ms it is
					// still 40 px down.
					standingsOffset = (int)(160L * remaining * remaining / 1000000L);
					break;
				}

				standingsState = 1;
				standingsTS = 0;
				return;

			case 1:
				if( standingsTS < 1500 )
				{
					standingsTS += dt;
					break;
				}

				// add glass to loser
				glasses[glassLoser]++;
				// The loser goes out on reaching glassCount; when only one player remains, the
				// other player of the check is that last player and wins.
				if( glasses[glassLoser] == glassCount )
				{
					// end of game?
					if( ++nbOfOutPlayers + 1 == nbOfPlayers )
					{
						standingsState = 4;
						standingsTS = 0;
						drawStandings( new StringBuffer( players[otherPlayer] ).append(
								" wins!" ).toString() );
						return;
					}

					// An eliminated player must not open the next round, so the turn passes back
					// to the announcer.
					if( turnIndex == glassLoser ) turnIndex = previousPlayer;

					standingsState = 2;
					standingsTS = 0;
					drawStandings( new StringBuffer( players[glassLoser] ).append(
							" is out." ).toString() );
					return;
				}

				standingsState = 2;
				// Without a new elimination the 1500 ms wait is skipped, so the buttons show at
				// once.
				standingsTS = 1500;
				drawStandings( "" );
				return;

			case 2:
				if( standingsTS < 1500 )
				{
					standingsTS += dt;
					break;
				}

				// quit or next round?
				boolean leftSoftKeyActive = GameScreen.isSoftKeyHeld( 0 );
				// Left soft key quits the game and right soft key starts the next round; nothing
				// happens until one is held.
				if( !leftSoftKeyActive && !GameScreen.isSoftKeyHeld( 1 ) ) break;

				if( leftSoftKeyActive )
				{
					standingsState = 5;
					standingsTS = 0;
					return;
				}

				standingsState = 3;
				standingsTS = 0;
				return;

			case 3:
				// slide standings out
				if( standingsTS < 1000 )
				{
					if( (standingsTS += dt) > 1000 ) standingsTS = 1000;
					// The panel leaves downwards, the reverse of the slide-in.
					standingsOffset = (int)(160L * standingsTS * standingsTS / 1000000L);
					break;
				}

				// The next round reuses turnIndex as its opener.
				standingsSurface.release();
				standingsSurface = null;
				System.gc();

				// load next round
				startRound( 0 );
				return;

			case 4:
				if( standingsTS < 1500 )
				{
					standingsTS += dt;
					break;
				}

				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					standingsState = 5;
					standingsTS = 0;
					return;
				}
				break;

			case 5:
				// fade out screen
				if( fadeTS < 500 )
				{
					fadeTS += dt;
					break;
				}

				standingsSurface.release();
				standingsSurface = null;

				// unload game resources
				gameSpriteData = null;
				gameResources.releaseAll();
				gameResources = null;

				// proceed to stage if action points were earned
				if( earnedActionPoints > 0 )
				{
					// Earned points are added and saved before the stage opens; a game without
					// points returns to the title.
					actionPoints += earnedActionPoints;
					saveSettings();
					System.gc();

					initStage();
					return;
				}

				System.gc();

				// load title
				initTitle();
				return;
		}

		updateAnim( dt );
		GameScreen.requestRedraw();
	}

	/**
	 * Renders the standings into standingsSurface: title, separator, one row per player starting
	 * with previousPlayer, and a footer with message. Players who are out are struck through. Rows
	 * stop before the footer, so with many players some rows are left out.
	 */
	private final static void drawStandings( String message )
	{
		int width = standingsSurface.getWidth();
		int height = standingsSurface.getHeight();

		// draw background and border
		standingsSurface.setColor( 0x006000 );
		standingsSurface.fillRect( 0, 0, width, height );
		standingsSurface.setColor( 0x000000 );
		standingsSurface.drawRect( 0, 0, width - 1, height - 1 );

		width -= 12;
		height -= 12;
		// With a surface 136 px high, height becomes 124 and the footer separator starts at 113.
		int footerY = height + 6 - lineHeight - 5;

		// draw title
		boldFont.drawString( standingsSurface, "Standings", 6 + (width >> 1), 6, 1, 0 );

		// The first player row starts 5 px below the title, after a two-line separator in white
		// and black.
		int posY = 6 + lineHeight;
		posY += 2;
		standingsSurface.setColor( 0xFFFFFF );
		standingsSurface.drawLine( 6, posY, 6 + width, posY );
		posY++;
		standingsSurface.setColor( 0x000000 );
		standingsSurface.drawLine( 6, posY, 6 + width, posY );
		posY += 2;

		// draw all players with their glasses
		int player = previousPlayer;
		// Starting at previousPlayer and wrapping puts the two players of the check in the top
		// rows.
		for( int i = 0; i < nbOfPlayers; ++i )
		{
			standingsSurface.saveClip();
			standingsSurface.intersectClip( 4, posY, width + 4, lineHeight );

			String name = players[player];
			int nameWidth = boldFont.measure( name );
			boldFont.drawString( standingsSurface, name, 6, posY, 0, 0 );

			// strike out players who are out
			if( glasses[player] >= glassCount )
			{
				standingsSurface.setColor( 0xFF4040 );
				standingsSurface.fillRect( 6, posY + (lineHeight >> 1), nameWidth, 2 );
			}

			// Glasses are drawn right to left, each one frame width left of the last, starting at
			// the right edge.
			int glassWidth = gameSpriteData.frameWidths[14];
			int glassPosX = width + 6 - 1;
			int glassPosY = posY + (lineHeight >> 1);
			for( int count = glasses[player]; --count >= 0; )
			{
				gameSpriteData.drawFrame( standingsSurface, glassPosX, glassPosY, 2, 1, 14, false, false );
				glassPosX -= glassWidth;
			}

			standingsSurface.restoreClip();

			// remember position of the next glass of the loser
			if( player == glassLoser )
			{
				// glassPosX now points where the loser's next glass will go, which updateStandings
				// blinks before it is counted.
				glassX = glassPosX;
				glassY = glassPosY;
			}

			posY += lineHeight;
			player++;
			if( player == nbOfPlayers ) player = 0;
			// With a 12 px line, rows at 23 to 95 fit and the loop stops before a row would reach
			// the footer.
			if( posY + lineHeight >= footerY ) break;
		}

		int messageY = footerY + 2;
		standingsSurface.setColor( 0xFFFFFF );
		standingsSurface.drawLine( 6, messageY, 6 + width, messageY );
		messageY++;
		standingsSurface.setColor( 0x000000 );
		standingsSurface.drawLine( 6, messageY, 6 + width, messageY );
		messageY += 2;

		if( message != null )
		{
			standingsSurface.saveClip();
			standingsSurface.intersectClip( 6, messageY, width, lineHeight );
			boldFont.drawString( standingsSurface, message, 6 + (width >> 1), messageY, 1, 0 );
			standingsSurface.restoreClip();
		}
	}

	/**
	 * Every 3000 ms of game time resumeSounds is called on the game resources.
	 */
	private final static void updateAnim( long dt )
	{
		// update animation and sound timer
		if( (animTS += dt) >= 3000 )
		{
			animTS = 0;
			gameResources.resumeSounds();
		}
	}

	// draws the dice and the name of the rolled hand
	private final static void drawRolledHand( Surface screen )
	{
		// Dice values 0 to 5 select sprite frames 7 to 12, drawn side by side above the hand name.
		gameSpriteData.drawFrame( screen, 52, 74, 1, 1, 7 + leftDie, false, false );
		gameSpriteData.drawFrame( screen, 76, 74, 1, 1, 7 + rightDie, false, false );
		boldFont.drawString( screen, rankedHandNames[rolledHand], 64, 86, 1, 0 );
	}

	/**
	 * Draws the table scene, the cup and dice, then the bubble and buttons for the current phase
	 * and its sub-state.
	 */
	private final static void drawGame( Surface screen )
	{
		//  draw background
		screen.drawSurface( gameImage, 0, 0 );
		if( anim != null )
		{
			anim.drawFrame( screen, 64, 123, 1, 1, animationFrame, false, false );
		}
		else
		{
			// Frame 13 stands in the same place whenever no gambling or drinking animation is
			// running.
			gameSpriteData.drawFrame( screen, 64, 123, 1, 1, 13, false, false );
		}

		// draw dice cup
		if( showDice )
		{
			// Adding 0x8000 before the shift rounds the 16.16 cup offsets to whole pixels.
			int cupX = 64 + (int)((dx + 0x8000) >> 16);
			int cupY = 129 - (int)((dy + 0x8000) >> 16);

			gameSpriteData.drawFrame( screen, cupX, cupY, 1, 1, cupFrame, false, false );

			// With cup frame 4 the dice sprite is drawn at the resting point while the cup is
			// lifted.
			if( cupFrame == 4 )
			{
				gameSpriteData.drawFrame( screen, 64, 129, 1, 1, 6, false, false );
			}
		}

		switch( gameState )
		{
			case 1:
				// intro
				if( introTS >= 500 )
				{
					switch( introState )
					{
						case 0:
							drawButton( screen, "Play" );
							break;

						case 1:
							drawButton( screen, "Open Round" );
							break;
					}
				}
				drawBarList( screen, introText, introTS, 500 );

				break;

			case 2:
				// throw
				switch( throwState )
				{
					case 1:
						if( !showThrowText || throwTextTS >= 500 )
						{
							drawButtons( screen, "Shuffle", "Throw" );
						}
						if( showThrowText )
						{
							drawBarList( screen, throwText, throwTextTS, 500 );
						}
						break;

					case 6:
						drawRolledHand( screen );
						break;

					case 7:
						if( throwTextTS >= 500 )
						{
							// Arrows appear only on the sides where the announcement can still
							// move.
							String textLeft = announcedHand > minAnnouncement ? "<" : "";
							String textRight = announcedHand < maxAnnouncement ? ">" : "";
							String textMiddle = rankedHandNames[announcedHand];

							//  draw buttons
							boldFont.drawString( screen, textLeft, 2, 159, 0, 2 );
							boldFont.drawString( screen, textMiddle, 64, 159, 1, 2 );
							boldFont.drawString( screen, textRight, 126, 159, 2, 2 );
						}

						drawBarList( screen, throwText, throwTextTS, 500 );
						drawRolledHand( screen );

						break;
				}

				break;

			case 3:
				// gambling
				switch( gamblingState )
				{
					case 3:
						if( gamblingTS >= 500 ) drawButton( screen, "Continue" );
						drawBarList( screen, gamblingText, gamblingTS, 500 );

						break;
				}

				break;

			case 4:
				// next turn
				switch( nextTurnState )
				{
					case 2:
						drawButton( screen, "Continue" );

						break;
				}

				switch( nextTurnState )
				{
					case 0:
					case 1:
					case 2:
						drawBarList( screen, nextTurnText, nextTurnTextTS, 500 );

						break;
				}

				break;

			case 5:
				// check
				if( checkTextTS >= 500 )
				{
					switch( checkState )
					{
						case 0:
							if( !isOpening )
							{
								drawButtons( screen, "Yes", "No" );
								break;
							}
							drawButton( screen, "Continue" );

							break;

						case 1:
						case 2:
							drawButton( screen, "Continue" );

							break;

						case 3:
							drawButton( screen, "Check" );

							break;

						case 6:
						case 7:
							drawButton( screen, "Continue" );

							break;
					}
				}

				switch( checkState )
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 6:
					case 7:
						drawBarList( screen, checkLines, checkTextTS, 500 );

						break;
				}

				switch( checkState )
				{
					case 5:
					case 6:
						drawRolledHand( screen );

						break;
				}

				break;

			case 6:
				// drinking
				switch( drinkingState )
				{
					case 3:
						drawBarList( screen, null, drinkingTS, 500 );

						break;
				}

				break;

			case 7:
				// standings
				int standingsY = 6 + standingsOffset;
				screen.drawSurface( standingsSurface, 6, standingsY );
				switch( standingsState )
				{
					case 1:
						// blink the new glass
						if( ((standingsTS << 2) / 1500 & 1) == 0 )
						{
							// (standingsTS * 4 / 1500) & 1 flips every 375 ms, so the new glass
							// blinks twice before it is added.
							gameSpriteData.drawFrame(
									screen,
									6 + glassX,
									standingsY + glassY,
									2,
									1,
									14,
									false,
									false );
						}

						break;

					case 2:
						if( standingsTS >= 1500 ) drawButtons( screen, "Quit", "Next Round." );

						break;

					case 4:
						if( standingsTS >= 1500 )
						{
							drawButton( screen, "Quit" );
						}

						break;
				}

				break;
		}
	}

	// draws a speech bubble with the given lines at the top of the screen
	private final static void drawBarList( Surface screen, String[] lines, long localTime, long duration )
	{
		// check if we have to draw something
		if( localTime <= 0 ) return;

		// Past the duration the bubble stays fully open.
		if( localTime >= duration ) localTime = duration;

		// calculate box width and height
		int n = lines.length;
		// The bubble grows around its final centre; at half the duration it is 58 px wide and half
		// its full height.
		int posY = 6, fullHeight = n * lineHeight,
		centerY = 6 + (fullHeight >> 1),
		barWidth = (int)((116 * localTime) / duration),
		barHeight = (int)((fullHeight * localTime) / duration),
		barX = 64 - (barWidth >> 1),
		barY = centerY - (barHeight >> 1);

		// last frame?
		boolean complete = localTime == duration;

		// draw box
		screen.setColor( 0xffffff );

		// Three rectangles form the body with the corners left free, and a mirrored corner sprite
		// rounds each corner.
		screen.fillRect( barX - 3, barY + 3, barWidth + 6, barHeight - 6 );
		screen.fillRect( barX + 3, barY - 3, barWidth - 6, 6 );
		screen.fillRect( barX + 3, barY + barHeight - 3, barWidth - 6, 6 );

		gameSpriteData.drawFrame( screen, barX + 3 - 1, barY + 3 - 1, 2, 2, 0, false, false );
		gameSpriteData.drawFrame( screen, barX + barWidth - 3, barY + 3 - 1, 0, 2, 0, true, false );
		gameSpriteData.drawFrame( screen, barX + 3 - 1, barY + barHeight - 3, 2, 0, 0, false, true );
		gameSpriteData.drawFrame( screen, barX + barWidth - 3, barY + barHeight - 3, 0, 0, 0, true, true );

		// draw the pointer of the bubble
		if( complete )
		{
			// The pointer triangle is added only once the bubble is fully open, 12 px from its
			// left edge.
			int pointerX = barX + 12;
			int pointerY = barY + barHeight + 3;

			screen.fillTriangle(
					pointerX,
					pointerY,
					pointerX + 12,
					pointerY + 12,
					pointerX + 6,
					pointerY );
		}

		// draw all strings
		screen.saveClip();
		// Text stays at its final position and is clipped to the growing bubble, so it is revealed
		// as the bubble opens.
		screen.intersectClip( barX, barY, barWidth, barHeight );

		for( int i = 0; i < n; ++i )
		{
			font.drawString( screen, lines[i], 6, posY, 0, 0 );
			posY += lineHeight;
		}

		// disable clip region
		screen.restoreClip();
	}

	/**
	 * Rolls two dice as values 0 to 5 and ranks them. Unequal dice are ranked by the higher die,
	 * then the lower: ranks 0 to 13, except that values 1 and 0 (faces 2 and 1) rank 20, the top.
	 * Pairs rank 14 to 19.
	 */
	private final static void rollDice()
	{
		// Masking the sign bit makes the seed non-negative, so the modulo gives 0 to 5.
		leftDie = (GameScreen.advanceSeed() & 0x7FFFFFFF) % 6;
		rightDie = (GameScreen.advanceSeed() & 0x7FFFFFFF) % 6;

		if( leftDie != rightDie )
		{
			// get highest and lowest number
			int high = Math.max( leftDie, rightDie );
			int low = Math.min( leftDie, rightDie );

			switch( high )
			{
				// High value 1 can only pair with 0, the 2-1 roll, which outranks every other
				// hand.
				case 1:
					rolledHand = 20;
					return;

				case 2:
					rolledHand = low;
					return;

				// Each higher top die starts after the ranks of the lower one: high 3 gives 2 to
				// 4, high 4 gives 5 to 8, high 5 gives 9 to 13. Faces 6 and 3 (values 5 and 2)
				// give 11.
				case 3:
					rolledHand = low + 2;
					return;

				case 4:
					rolledHand = low + 5;
					return;

				case 5:
					rolledHand = low + 9;
					break;
			}
			return;
		}

		// pairs
		if( isInvertedMode )
		{
			// Inverted mode ranks the pair of ones highest at 19 and the pair of sixes lowest at
			// 14.
			rolledHand = 19 - leftDie;
			return;
		}
		// Normal mode ranks pairs by value: ones 14 up to sixes 19.
		rolledHand = leftDie + 14;
	}

	/*******************************
	functions for stage, action
	********************************/
	/*
	stage phases:
	1 = fade in
	2 = slide panel in
	3 = action menu
	4 = slide panel out
	5 = action animation
	6 = exit
	*/

	// action menu handling variables
	private static int actionState = 0, actionCount = 0;
	/**
	 * apText shows the point balance and actionText the selected action with its cost; both are
	 * rebuilt when they change.
	 */
	private static String apText = null, actionText = null;

	// images and resources
	private static Surface stageImage = null;
	private static Surface stageSprites = null;
	private static MidiPlayer stageSound = null;
	private static ResourceManager stageResources = null;
	private static SpriteData stageSpriteData = null;

	// animation handling variables
	private static Surface actionSurface = null;
	private static SpriteData actionSprites = null;
	private static int actionFrame = 0;
	/**
	 * Frame sequence and per-frame durations of the chosen action, taken from the action tables by
	 * index.
	 */
	private static int[] actionFrames = null;
	private static long[] actionTimings = null;
	private static int actionSequenceIndex = 0;

	/**
	 * Stage phase as listed above; panelTS times the panel slide and the action animation frames.
	 */
	private static int stagePhase = 0;
	private static long panelTS = 0;

	/**
	 * Enters the stage: it loads the stage image, sprites and looping music, starts the menu on
	 * Back, and fades in through stateTS.
	 */
	private final static void initStage()
	{
		// set timestamps
		fadeTS = 0;
		stateTS = 0;
		state = 4;

		// load stage resources
		stageImage = new Surface( "stage.image" );
		stageSprites = new Surface( "stage-sprites.image" );
		(stageSound = new MidiPlayer( "stage.sound", 1 )).setLooping( true );
		(stageResources = new ResourceManager()).addImage( stageImage );
		stageResources.addImage( stageSprites );
		stageResources.addSound( stageSound );
		stageResources.loadAll();
		stageSpriteData = new SpriteData( stageSprites, "stage-sprites.offsets" );

		// initialize action menu handler variables
		actionState = 0;
		// Menu positions run from 0 (Back) to 4, and positions 1 to 4 index the action tables as 0
		// to 3.
		actionCount = 4;
		apText = new StringBuffer( "Action Points: " ).append( actionPoints ).toString();
		actionText = "Back";
		actionSurface = null;
		actionSprites = null;

		// initialize animation handler variables
		actionFrame = 0;

		// initialize sound
		if( volume > 0 )
		{
			stageSound.setVolume( volume * 10 );
			stageSound.play( 0 );
		}

		stagePhase = 1;

		System.gc();

		GameScreen.resetFrameTimer();
	}

	/**
	 * Fades in, slides the action panel up, lets the player pick an action, slides the panel down,
	 * pays and plays the action's animation, then shows the panel again; Back fades out to the
	 * title.
	 */
	private final static void updateStage( long dt )
	{
		switch( stagePhase )
		{
			case 1: // fade in
				if( stateTS < 500 )
				{
					stateTS += dt;
					break;
				}
				stagePhase = 2;
				// panelTS counts from 1000 down to 0 while the panel slides in, and up again while
				// it slides out.
				panelTS = 1000;
				return;

			case 2: // slide panel in
				if( panelTS > 0 )
				{
					if( (panelTS -= dt) < 0 ) panelTS = 0;
					break;
				}
				stagePhase = 3;
				return;

			case 3: // action menu
				boolean needUpdate = false;

				// left button?
				if( GameScreen.isActionPressed( Canvas.LEFT ) )
				{
					// Left and Right cycle through Back and the four actions with wrapping.
					if( --actionState < 0 ) actionState = actionCount;
					needUpdate = true;
				}

				// right button?
				if( GameScreen.isActionPressed( Canvas.RIGHT ) )
				{
					if( ++actionState > actionCount ) actionState = 0;
					needUpdate = true;
				}

				// update text
				if( needUpdate )
				{
					// Position 0 is Back; others show the action name and its cost from the
					// tables.
					if( actionState == 0 ) actionText = "Back";
					else
					{
						int index = actionState - 1;
						actionText = new StringBuffer( actionNames[index] ).append(
								": " ).append( actionCosts[index] ).toString();
					}
				}

				// enter?
				if( GameScreen.isActionPressed( Canvas.FIRE ) )
				{
					if( actionState == 0 )
					{
						stagePhase = 4;
						return;
					}
					// An action is accepted only if the saved points cover its cost; otherwise
					// Fire is ignored.
					if( actionPoints >= actionCosts[actionState - 1] )
					{
						stagePhase = 4;
						return;
					}
				}
				break;

			case 4: // slide panel out
				if( panelTS < 1000 )
				{
					if( (panelTS += dt) > 1000 ) panelTS = 1000;
					break;
				}

				// back option?
				if( actionState == 0 )
				{
					stagePhase = 6;
					return;
				}

				// pay action points
				int index = actionState - 1;
				// Points are deducted and saved before the animation plays.
				actionPoints -= actionCosts[index];
				saveSettings();

				apText = new StringBuffer( "Action Points: " ).append( actionPoints ).toString();

				// load animation resources
				actionSurface = new Surface( new StringBuffer( "stage-sprites-action-" ).append(
						actionImageNumbers[index] ).append( ".image" ).toString() );
				System.gc();
				actionSurface.load();
				System.gc();

				actionSprites = new SpriteData( actionSurface, new StringBuffer(
						"stage-sprites-action-" ).append( actionImageNumbers[index] ).append(
						".offsets" ).toString() );

				// initialize animation variables
				actionFrame = 0;
				// The animation tables for the chosen action are stored once here; phase 5 reads
				// them frame by frame.
				actionFrames = actionFramesTable[index];
				actionTimings = actionTimingsTable[index];
				actionSequenceIndex = 0;

				stagePhase = 5;
				panelTS = 0;

				GameScreen.resetFrameTimer();
				return;

			case 5: // action animation
				// Each frame is held for its timing, then the next one starts from 0.
				if( panelTS < actionTimings[actionSequenceIndex] )
				{
					panelTS += dt;
					actionFrame = actionFrames[actionSequenceIndex];
					break;
				}
				if( ++actionSequenceIndex < actionFrames.length )
				{
					panelTS = 0;
					break;
				}

				// unload animation resources
				actionSurface.release();
				actionSurface = null;
				actionSprites = null;
				System.gc();

				// After the animation the panel slides in again with the new balance.
				stagePhase = 2;
				panelTS = 1000;
				return;

			case 6: // exit
				if( fadeTS < 500 )
				{
					fadeTS += dt;
					break;
				}

				// unload images and resources
				stageSpriteData = null;
				stageResources.releaseAll();
				stageResources = null;
				System.gc();

				// load title
				initTitle();

				return;
		}

		// update animations and sound
		if( (animTS += dt) >= 3000 )
		{
			animTS = 0;
			stageResources.resumeSounds();
		}

		GameScreen.requestRedraw();
	}

	/**
	 * Draws the stage image, fills any space below it with black, then the action animation or the
	 * resting sprite, and the panel while it is visible.
	 */
	private final static void drawStage( Surface screen )
	{
		//  draw background
		screen.drawSurface( stageImage, 0, 0 );
		int height;
		if( (height = stageImage.getHeight()) < 160 )
		{
			screen.setColor( 0x000000 );
			screen.fillRect( 0, height, 128, 160 - height );
		}

		if( actionSprites != null ) // draw animation
		{
			actionSprites.drawFrame( screen, 64, 124, 1, 1, actionFrame, false, false );
		}
		else stageSpriteData.drawFrame( screen, 64, 124, 1, 1, 0, false, false );

		// draw menu panel
		switch( stagePhase )
		{
			case 2:
			case 3:
			case 4:
				// The panel drops by 4 * lineHeight * (panelTS/1000)^2: fully hidden below the
				// screen at 1000 and at its place at 0; at 500 it sits one line lower.
				int py = (int)(4 * lineHeight * panelTS * panelTS / 1000L / 1000L);

				screen.setColor( 0 );
				// The panel is two text rows plus 2 px high, holding the point balance above the
				// action selector with its arrows.
				screen.fillRect( 0, 160 - 2 * lineHeight - 2 + py, 128, 2 * lineHeight + 2 );
				boldFont.drawString( screen, apText, 64, 160 - lineHeight - 1 + py, 1, 2 );
				boldFont.drawString( screen, actionText, 64, py + 159, 1, 2 );
				boldFont.drawString( screen, "<", 2, py + 159, 0, 2 );
				boldFont.drawString( screen, ">", 126, py + 159, 2, 2 );
				break;
		}
	}
}
