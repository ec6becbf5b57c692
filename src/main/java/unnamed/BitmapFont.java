package unnamed;

import java.io.DataInputStream;

/**
 * Glyph metrics come from a binary resource, and every glyph is drawn as a region of one shared
 * image. Character lookup is a linear search, so each character costs up to glyphCount
 * comparisons.
 */
public final class BitmapFont 
{
	private Surface image = null;
	public int lineHeight = 0;
	public int baseline = 0;
	private int glyphCount = 0;
	private char[] glyphChars = null;
	private int[] glyphAdvances = null;
	private int[] glyphSrcX = null;
	private int[] glyphSrcY = null;
	private int[] glyphWidths = null;
	private int[] glyphHeights = null;
	private int[] glyphOffsetX = null;
	private int[] glyphOffsetY = null;
	private int reserved = 0;


	// constructor
	public BitmapFont(Surface image, String path) 
	{
		// Store reference to image
		this.image = image;

		// Store for open data file
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + path));

		// Read data file
		try
		{
			// Get general font features from data file
			lineHeight = in.readInt();
			baseline = in.readInt();
			// File layout is three big-endian ints (lineHeight, baseline, glyphCount), then one
			// char and seven ints per glyph. Any read error is swallowed. Fields not yet read keep
			// their defaults, so a truncated file leaves the remaining glyphs zeroed.
			glyphCount = in.readInt();
		
			// Create glyph arrays
			glyphChars = new char[glyphCount];
			glyphAdvances = new int[glyphCount];
			glyphSrcX = new int[glyphCount];
			glyphSrcY = new int[glyphCount];
			glyphWidths = new int[glyphCount];
			glyphHeights = new int[glyphCount];
			glyphOffsetX = new int[glyphCount];
			glyphOffsetY = new int[glyphCount];

			// Read glyph data
			for(int i = 0; i < glyphCount; i++)
			{
				// Read glyph data
				glyphChars[i] = in.readChar();
				glyphAdvances[i] = in.readInt();
				glyphSrcX[i] = in.readInt();
				glyphSrcY[i] = in.readInt();
				glyphWidths[i] = in.readInt();
				glyphHeights[i] = in.readInt();
				glyphOffsetX[i] = in.readInt();
				glyphOffsetY[i] = in.readInt();
			}

			// Close data file
			in.close();
		}
		catch(Exception e) { }
	}

	// Get glyph index (-1 if not found)
	private final int indexOf(char c)
	{
		// Compare character to glyph characters in the font
		for(int i = 0; i < glyphCount; i++)
			if(glyphChars[i] == c) return i;

		// Character glyph not found
		return -1;
	}

	// Get glyph advance width for character
	public final int advance(char c)
	{
		// Get glyph index
		int index = indexOf(c);
		
		// Return glyph advance width
		if(index >= 0) return glyphAdvances[index];
		
		// A character with no glyph has zero advance, so measure counts no width for it.
		return 0;
	}

	// Get string width (pixels)
	public final int measure(String text)
	{
		// Get string width by adding glyph advances of each character
		int width = 0;
		int length = text.length();
		for(int i = 0; i < length; i++)
			width += advance(text.charAt(i));

		return width;
	}

	// Draw text at location
	// Horizontal alignment (x coordinate):
	// 0	text starts at x
	// 1	text centered on x
	// 2	text ends at x
	// Vertical alignment (y coordinate):
	// 0	y is moved down by the line height
	// 2	y is moved up by the baseline
	// other	y is used as is
	public final void drawString(Surface screen, String text, int x, int y, int xAlignment, int yAlignment)
	{
		// Set initial character position (half text width per alignment step)
		int cx = x - ((measure(text) * xAlignment + 1) >> 1);
		// The start x above rounds half a width up. For width 41: alignment 0 gives x, alignment 1
		// gives x - 21, and alignment 2 gives x - 41.
		int cy;
		
		// Set vertical alignment
		if(yAlignment == 0)
			cy = y + lineHeight;
		else if(yAlignment == 2)
			cy = y - baseline;
		else
			cy = y;

		// Draw character glyphs
		int length = text.length();
		for(int i = 0; i < length; i++)
		{
			// Glyph offsets are subtracted from the pen position. A character with no glyph draws
			// nothing and does not move the pen.
			int index = indexOf(text.charAt(i));
			if(index < 0) continue;

			// Draw character
			screen.drawRegion(image, cx - glyphOffsetX[index], cy - glyphOffsetY[index], 
				  					   glyphSrcX[index], glyphSrcY[index], glyphWidths[index], glyphHeights[index]);

			// Increment horizontal character position
			cx += glyphAdvances[index];
		}
	}
}
