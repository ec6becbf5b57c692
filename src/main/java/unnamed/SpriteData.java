package unnamed;

import java.io.DataInputStream;

/**
 * Frame rectangles and anchor offsets for one shared sprite image. The file holds a frame count
 * followed by six ints per frame.
 */
public final class SpriteData 
{
	private Surface image = null;
	private int[] srcX = null;
	private int[] srcY = null;
	public int[] frameWidths = null;
	private int[] frameHeights = null;
	private int[] offsetX = null;
	private int[] offsetY = null;
	
	
	// constructor
	public SpriteData(Surface image, String path) 
 	{
		// Store reference to image
		this.image = image;

		// Store for open data file
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + path));

		// Read data file
		try
		{
			// Get frame count from data file
			int frameCount = in.readInt();
		
			// Create array for frame data
			srcX = new int[frameCount];
			srcY = new int[frameCount];
			frameWidths = new int[frameCount];
			frameHeights = new int[frameCount];
			offsetX = new int[frameCount];
			offsetY = new int[frameCount];

			// Read frame data
			for(int i = 0; i < frameCount; i++)
			{
				// Read frame data
				srcX[i] = in.readInt();
				srcY[i] = in.readInt();
				frameWidths[i] = in.readInt();
				frameHeights[i] = in.readInt();
				offsetX[i] = in.readInt();
				offsetY[i] = in.readInt();
			}

			// Close data file
			in.close();
		}
		catch(Exception e) {}
	}


	// Draw sprite frame
	public final void drawFrame(Surface screen, int x, int y, int anchorX, int anchorY, int frame, boolean isFlipX, boolean isFlipY)
	{
		// Get frame dimensions
		int width = frameWidths[frame];
		// frame must be below the frame count read from the file.
		int height = frameHeights[frame];
		
		// Get X offset
		int ox = 0;
		// Anchor 0 puts x at the left edge and anchor 2 at the rightmost pixel. Anchor 1 uses the
		// stored offset, mirrored when flipped: width 20 and offset 5 give 14.
		if( anchorX == 1 )
		{
			ox = offsetX[frame];
			if( isFlipX ) ox = width - 1 - ox;
		}
		else if( anchorX == 2 )
		{
			ox = width - 1;
		}
		
		// Get Y offset
		int oy = 0;
		if( anchorY == 1 )
		{
			oy = offsetY[frame];
			if( isFlipY ) oy = height - 1 - oy;
		}
		else if( anchorY == 2 ) oy = height - 1;
		
		// Get left/top drawing position
		int left = x - ox;
		int top = y - oy;
		
		// Check screen clip
		int clipLeft = screen.getClipX();
		// A frame wholly outside the clip rectangle is skipped. A partly visible frame is drawn
		// and clipped by the surface.
		int clipRight = clipLeft + screen.getClipWidth();
		int clipTop = screen.getClipY();
		int clipBottom = clipTop + screen.getClipHeight();

		// Left side clip check
		if(left + width <= clipLeft) return;

		// Right side clip check
		if(left >= clipRight) return;
		
		// Top side clip check
		if(top + height <= clipTop) return;

		// Bottom side clip check
		if(top >= clipBottom) return;
		
		// Get surface transformation (bit 1: flip X, bit 2: flip Y)
		int transform = 0;
		// Setting both flags gives 3.
		if( isFlipX ) transform = 1;
		if( isFlipY ) transform |= 2;
		
		// Get source position
		int sx = srcX[frame];
		int sy = srcY[frame];

		// Paint sprite
		screen.drawTransformedRegion(image, left, top, transform, sx, sy, width, height);
	}
}
