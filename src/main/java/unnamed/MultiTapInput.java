package unnamed;

/**
 * Builds one character from repeated presses of a number key, in the style of multi-tap phone
 * keypads.
 */
public final class MultiTapInput 
{
	// Key numbers checked with GameScreen.isNumKeyPressed
	private final static int[] keyCodes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 10, 11 };
	
	// Standard mobile phone key mappings
	// Note: keys 1, 0, 10 and 11 have no letters
	private final static char[] lettersKey1 = null;
	private final static char[] lettersKey2 = { 'a', 'b', 'c' };
	private final static char[] lettersKey3 = { 'd', 'e', 'f' };
	private final static char[] lettersKey4 = { 'g', 'h', 'i' };
	private final static char[] lettersKey5 = { 'j', 'k', 'l' };
	private final static char[] lettersKey6 = { 'm', 'n', 'o' };
	private final static char[] lettersKey7 = { 'p', 'q', 'r', 's' };
	private final static char[] lettersKey8 = { 't', 'u', 'v' };
	private final static char[] lettersKey9 = { 'w', 'x', 'y', 'z' };
	private final static char[] lettersKey0 = null;
	private final static char[] lettersKeyStar = null;
	private final static char[] lettersKeyPound = null;
	
	// Character table - initialized with standard key mappings
	private char[][] lettersByKey = {lettersKey1, lettersKey2, lettersKey3, lettersKey4,
				lettersKey5, lettersKey6, lettersKey7, lettersKey8, lettersKey9,
				lettersKey0, lettersKeyStar, lettersKeyPound};

	// Current key characters
	private char[] currentLetters = null;

	// Current character index
	private int letterIndex = 0;
	
	// Current character
	private char currentChar = '\0';
	
	// Elapsed time counter and timeout
	private long elapsedTime = 0;
	private long timeoutMs = 1000;
	
	// Add multi tap characters to a number key
	public final void addLetters(int key, char[] letters)
	{
		// Lookup index for the key parameter
		int index = -1;
		// An index into keyCodes is also the row in lettersByKey, so the two tables must keep the
		// same order.
		int length = keyCodes.length;
		for(int i = 0; i < length; i++)
		{
			if(keyCodes[i] == key)
			{
				index = i;
				break;
			}
		}
		// Keys not in keyCodes are ignored.
		if(index < 0) return;
		
		// Determine old character array length
		int oldLength = 0;
		char[] oldLetters = lettersByKey[index]; 
		// A key with no letters starts from an empty array. The new array replaces the row, so the
		// shared static letter arrays are never modified.
		if(oldLetters != null) oldLength = oldLetters.length;

		// Determine new character array length
		int newLength = letters.length;
	
		// Create a new array
		char[] newLetters = new char[oldLength + newLength];
		
		// Copy old array into new array
		if(oldLength > 0) System.arraycopy(oldLetters, 0, newLetters, 0, oldLength);
		
		// Copy new characters into new array
		System.arraycopy(letters, 0, newLetters, oldLength, newLength);

		// Install new character array at correct index
		lettersByKey[index] = newLetters;
	}
	
	// Update input state
	// Returns 0 = no input, 1 = new character started, 2 = next character, 3 = timeout
	public final int update(long deltaMs)
	{
		// Look for keypad digit press
		int length = keyCodes.length;
		for(int i = 0; i < length; i++)
		{
			if(GameScreen.isNumKeyPressed(keyCodes[i]))
			{
				// Get character array for this key
				char[] letters = lettersByKey[i];
				// Keys without letters are skipped and the scan continues.
				if(letters == null) continue;
				
				// Reset timeout counter
				elapsedTime = 0;
				
				// If same as current array, increment character index and return
				// otherwise start new array
				if(letters != currentLetters)
				{
					// The arrays are compared by reference, so pressing a different key, or the
					// same key after a timeout, starts a new character.
					currentLetters = letters;
					letterIndex = 0;
					currentChar = currentLetters[letterIndex];
					return 1;

				}
				else
				{
					// Wrap character index
					letterIndex++;
					// Pressing key 7 five times gives p, q, r, s, p.
					if(letterIndex == currentLetters.length) letterIndex = 0;

					// Reset current character
					currentChar = currentLetters[letterIndex];
				}

				return 2;
			}
		}

		// Check for timeout
		if(currentLetters != null && (elapsedTime += deltaMs) >= timeoutMs)
		{
			currentLetters = null;
			// Time adds up only while a sequence is active. With 1000 ms and 16 ms updates, the
			// timeout fires on the 63rd update and returns 3 just once. currentChar is kept so the
			// finished character can still be read.
			return 3;
		}
		
		return 0;
	}

	// Get current character
	public final char getCurrentChar()
	{
		return currentChar;
	}

	// Reset input to begin a new character sequence
	public final void reset()
	{
		// Clear reset variables
		currentLetters = null;
		letterIndex = 0;
		// Clears currentChar to '\0'.
		currentChar = '\0';
		elapsedTime = 0;
	}
}
