package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds raw PNG bytes, lets the PLTE palette be edited in place, and rewrites that chunk's CRC
 * before decoding. The resource starts with a 4-byte length followed by the PNG bytes. The path is
 * used exactly as given.
 */
public final class PngImage 
{
	// Png image data
	byte[] data = null;
	
	private int chunkStart = 0;
	private int headerSize = 0;
	private int dataStart = 0;
	private int dataLength = 0;
	private boolean dirty = false;
	

	// constructor
	public PngImage(String path)
	{
		// Store for open image file
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
	
		// Read image file
		try
		{
			// Get image data size from image file
			data = new byte[in.readInt()];
				
			// Read image data
			in.readFully(data);
		
			// Close image file
			in.close();
		}
		catch(Exception e) {}
		
		// Starting search from png header offset
		int pos = 8;
		// Scanning starts at 8, past the PNG signature. Each chunk is a 4-byte length, a 4-byte
		// type, the data and a 4-byte CRC. Reaching IEND first leaves dataLength at 0, so palette
		// edits do nothing.
		int length;
				
		// Search png chunks
		while(true)
		{
			// Get chunk length from image
			length = readBigEndianInt(pos);

			// Get chunk type from image
			int type = readBigEndianInt(pos + 4);
				
			// Check for end of chunks
			if(type == 0x49454E44)
				return; ///// NO PLTE CHUNK ENCOUNTERED /////
				
			// Check for PLTE chunk
			if(type == 0x504C5445) break;

			// Increment chunk offset
			pos = pos + 8 + length + 4;	///// CHUNK OFFSET + CHUNK LENGTH + CRC /////
		}
		
		// Store image PLTE chunk start
		chunkStart = pos + 4; ///// SKIP CHUNK LENGTH /////
		// The chunk CRC covers the type and the data but not the length, so chunkStart points at
		// the type.
		headerSize = 4; ///// CHUNK TYPE SIZE /////
		
		// Store image PLTE data start
		dataStart = pos + 8; ///// CHUNK OFFSET + CHUNK HEADER SIZE /////
		// A 48-byte palette holds 16 RGB entries.
		dataLength = length;
	}
	
	public final void invertColors()
	{
		// Get palette entry count in png data
		int pixelCount = dataLength / 3;

		// Invert all palette entries in png data
		for(int i = 0; i < pixelCount; i++)
		{
			// Get current palette color
			int color = getPaletteColor(i);
				
			// Invert pixel color
			int inverted = 255 - (color >> 16 & 0xff);
			// Each channel is subtracted from 255, so 0x102030 becomes 0xEFDFCF.
			inverted = (inverted << 8) | (255 - (color >> 8 & 0xff));
			inverted = (inverted << 8) | (255 - (color & 0xff));
				
			// Set palette entry to inverted color
			setPaletteColor(i, inverted);
		}
	}
	
	// Get RGB palette entry (0 if out of range)
	private final int getPaletteColor(int index)
	{
		int offset = index * 3;
		// Returns 0 for an index past the palette.
		if(offset >= dataLength) return 0;
		
		int pos = offset + dataStart;
		return ((data[pos++] & 0xFF) << 16) |
		       ((data[pos++] & 0xFF) <<  8) |
		        (data[pos] & 0xFF);
	}
	
	// Set RGB palette entry and mark crc for update
	private final void setPaletteColor(int index, int color)
	{
		int offset = index * 3;
		if(offset >= dataLength) return;
		
		int pos = offset + dataStart;
		data[pos++] = (byte)(color >> 16);
		data[pos++] = (byte)(color >> 8);
		data[pos] = (byte)color;
		// Marks the chunk so createImage recomputes its CRC.
		dirty = true;
	}
	
	// Read 32-bit integer from byte stream
	private final int readBigEndianInt(int pos)
	{
		// PNG integers are big-endian.
		return ((data[pos++] & 0xFF) << 24) +
	           ((data[pos++] & 0xFF) << 16) + 
	           ((data[pos++] & 0xFF) <<  8) + 
	            (data[pos] & 0xFF);
	}
	
	public final Surface createImage()
	{
		// Update crc if dirty else skip
		if(dirty)
		{
			// Initialize crc table
			int[] crcTable = new int[256];
			// Table for CRC-32 with the reflected polynomial 0xEDB88320, as used by PNG chunks.
			for(int i = 0; i < 256; i++)
			{
				int crc = i;
				for( int k = 8; --k >= 0;)
					if((crc & 1) == 1)
						crc = (crc >>> 1) ^ 0xEDB88320;
					else
						crc = crc >>> 1;
				crcTable[i] = crc;
			}

			// Get crc value
			int crc = 0xffffffff;
			// endPos is where the chunk CRC sits, right after the palette data.
			int endPos = chunkStart + headerSize + dataLength;
			for(int i = chunkStart; i < endPos; i++)
				crc = (crc >>> 8) ^ crcTable[(crc ^ data[i]) & 255];
				
			// Final crc inversion
			crc ^= 0xffffffff;
				
			// Store new crc in data
			data[endPos + 0] = (byte)(crc >>> 24);
			data[endPos + 1] = (byte)(crc >> 16);
			data[endPos + 2] = (byte)(crc >> 8);
			data[endPos + 3] = (byte)crc;
			
			// Clear dirty flag
			dirty = false;
		}

		return new Surface(Image.createImage(data, 0, data.length));
	}
}
