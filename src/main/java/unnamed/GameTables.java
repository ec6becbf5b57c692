package unnamed;

public interface GameTables 
{
	// Sine wave table
	long[] sineTable = { 0, 16973, 32768, 46333, 56754, 63307, 65536, 63307, 56754, 46333, 32768, 16973,
					0, -16973, -32768, -46333, -56754, -63307, -65536, -63307, -56754, -46333, -32768, -16973,
					0, 16973, 32768, 46333, 56754, 63307};

	// Scoring hand descriptions
	public static final String[] handNames = { "31", "32",	"41",	"42", "43", "51", "52", "53", "54", "61", "62", "63", "64", "65",	
															"Pair of Ones", "Pair of Twos", "Pair of Threes", "Pair of Fours", "Pair of Fives", "Pair of Sixs",
															"Mia" };
															
	// Scoring hand names
  public static final String[] handNameCodes = { "31","32","41","42","43","51","52","53","54","61","62","63","64","65",
	                                               "Pair of Sixs","Pair of Fives","Pair of Fours","Pair of Threes","Pair of Twos","Pair of Ones","Mia"};

	// Scoring hand scores
	public static final int[] scoreValues = { 1000, 944, 889, 833, 778, 722, 667, 611, 556, 500, 444, 389, 333, 278, 222, 194, 167, 139, 111, 83, 56 };
  
	// 1st group table
	public static final int[] group1Sizes = { 0, 1, 2, 1, 0 };
	public static final long[] timings1 = { 500, 500, 2000, 500, 500 };

	// 2nd group table
	public static final int[] group2Sizes = { 0, 1, 2, 1, 2, 1, 2, 1, 0 };
	public static final long[] timings2 = { 500, 500, 1000, 500, 1000, 500, 1000, 500, 500 };
	
	// 3rd group table
	public static final int[] group3Sizes = { 0, 1, 2, 1, 2, 1, 2, 1, 4, 1, 3 };
	public static final long[] timings3 = { 1000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000 };
	
	// 4th group table
	public static final int[] group4Sizes = { 0, 3, 1, 2, 1, 3, 1, 2, 1, 3, 4 };
	public static final long[] timings4 = { 1000, 2000, 500, 2000, 500, 1000, 500, 2000, 500, 1000, 2000 };

	public static final String moodNames[] = {
		// Humble
		"Humble",
		
		// Naughty
		"Naughty",

		// Thirsty
		"Thirsty",

		// Hot
		"Hot",
		
		null };
	 
	// Game mood levels
	public static final int moodLevels[] = { 1, 2, 2, 3, 0 };
	public static final int moodWeights[] = { 0, 1, 2, 3, 0 };

	
	public static final int groupSizeTable[][] = { group1Sizes, group2Sizes, group3Sizes, group4Sizes, null };
	public static final long timingTable[][] = { timings1, timings2, timings3, timings4, null };
}
