package unnamed;

/**
 * sineTable holds 16.16 fixed point values (65536 = 1.0) in 15 degree steps, so index 6 is 90
 * degrees. Entries 24 to 29 repeat entries 0 to 5, so index + 6 reads a cosine without wrapping
 * for indices up to 23. handNames, invertedHandNames and believeChances each have 21 entries and
 * share one index. The chance drops about 55 per rank up to index 14, then about 28 per rank.
 */
public interface GameTables 
{
	// Sine wave table
	long[] sineTable = { 0, 16973, 32768, 46333, 56754, 63307, 65536, 63307, 56754, 46333, 32768, 16973,
					0, -16973, -32768, -46333, -56754, -63307, -65536, -63307, -56754, -46333, -32768, -16973,
					0, 16973, 32768, 46333, 56754, 63307};

	// Hand names, lowest first
	public static final String[] handNames = { "31", "32",	"41",	"42", "43", "51", "52", "53", "54", "61", "62", "63", "64", "65",	
															"Pair of Ones", "Pair of Twos", "Pair of Threes", "Pair of Fours", "Pair of Fives", "Pair of Sixs",
															"Mia" };
															
	// Hand names with the pairs ranked the other way round
  public static final String[] invertedHandNames = { "31","32","41","42","43","51","52","53","54","61","62","63","64","65",
	                                               "Pair of Sixs","Pair of Fives","Pair of Fours","Pair of Threes","Pair of Twos","Pair of Ones","Mia"};

	// Chance in 1000 that the computer player believes an announced hand
	public static final int[] believeChances = { 1000, 944, 889, 833, 778, 722, 667, 611, 556, 500, 444, 389, 333, 278, 222, 194, 167, 139, 111, 83, 56 };
  
	// 1st action animation: frames and their timings
	public static final int[] action1Frames = { 0, 1, 2, 1, 0 };
	/**
	 * Each timing pairs with the frame at the same index, so the frame and timing arrays of one
	 * animation must stay the same length.
	 */
	public static final long[] action1Timings = { 500, 500, 2000, 500, 500 };

	// 2nd action animation
	public static final int[] action2Frames = { 0, 1, 2, 1, 2, 1, 2, 1, 0 };
	public static final long[] action2Timings = { 500, 500, 1000, 500, 1000, 500, 1000, 500, 500 };
	
	// 3rd action animation
	public static final int[] action3Frames = { 0, 1, 2, 1, 2, 1, 2, 1, 4, 1, 3 };
	public static final long[] action3Timings = { 1000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000 };
	
	// 4th action animation
	public static final int[] action4Frames = { 0, 3, 1, 2, 1, 3, 1, 2, 1, 3, 4 };
	public static final long[] action4Timings = { 1000, 2000, 500, 2000, 500, 1000, 500, 2000, 500, 1000, 2000 };

	/**
	 * actionNames, actionCosts, actionImageNumbers and both animation tables are indexed by the
	 * same action number, 0 to 4.
	 */
	public static final String actionNames[] = {
		// Humble
		"Humble",
		
		// Naughty
		"Naughty",

		// Thirsty
		"Thirsty",

		// Hot
		"Hot",
		
		null };
	 
	// Action point costs and action image numbers
	public static final int actionCosts[] = { 1, 2, 2, 3, 0 };
	/**
	 * Slot 4 has no name, frames or timings and costs 0 points.
	 */
	public static final int actionImageNumbers[] = { 0, 1, 2, 3, 0 };

	
	public static final int actionFramesTable[][] = { action1Frames, action2Frames, action3Frames, action4Frames, null };
	public static final long actionTimingsTable[][] = { action1Timings, action2Timings, action3Timings, action4Timings, null };
}
