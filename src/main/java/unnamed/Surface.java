/*
 * Wraps an MIDP Image or a screen Graphics as a drawing target with its own clip rectangle. A
 * surface is built from a resource path, a size for an off-screen image, or an existing Image, and
 * load creates the image on demand. The screen surface instead gets a Graphics through attach at
 * each paint. Clip changes are only recorded and pushed to the Graphics by applyClip right before
 * a draw call, guarded by a dirty flag.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Surface
{
	/**
	 * Indexed by the low two bits of a transform: bit 0 flips horizontally, bit 1 flips
	 * vertically, and both together rotate 180 degrees.
	 */
	private static final int[] transformMap =
	{
		Sprite.TRANS_NONE,
		Sprite.TRANS_MIRROR,
		Sprite.TRANS_MIRROR_ROT180,
		Sprite.TRANS_ROT180
	};
	private String imagePath = null;
	private int width = 0;
	private int height = 0;
	private Image image = null;
	private Graphics graphics = null;
	private int clipX = 0;
	private int clipY = 0;
	private int clipWidth = 0;
	private int clipHeight = 0;
	private boolean clipDirty = false;
	private int savedClipX = 0;
	private int savedClipY = 0;
	private int savedClipWidth = 0;
	private int savedClipHeight = 0;
	
	public Surface()
	{
	}
	
	public Surface(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public Surface(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public Surface(Image image)
	{
		this.image = image;
		this.width = image.getWidth();
		this.height = image.getHeight();
	}
	
	public final void load()
	{
		// Does nothing once an image exists, so repeated calls are cheap. After release, calling
		// it again recreates the image.
		if (this.image != null) return;
		//Load image
		if (this.imagePath != null)
		{
			try
			{
				// The path is resolved from the root of the application's resources. On failure
				// the image stays null and the size stays unchanged.
				this.image = Image.createImage("/" + this.imagePath);
				this.width = this.image.getWidth();
				this.height = this.image.getHeight();
			}
			catch (IOException e_img) { }
			// Resource images are immutable, so this branch never gets a Graphics. Such surfaces
			// are drawn from, not drawn onto.
			return;
		}
		//Load surface
		if ((this.width > 0) && (this.height > 0))
		{
			// Mutable off-screen image. Its clip is reset to the full size so the first draw
			// pushes it.
			this.image = Image.createImage(this.width, this.height);
			this.graphics = this.image.getGraphics();
			this.resetClip();
		}
	}
	
	public final int getWidth()
	{
		return this.width;
	}
	
	public final int getHeight()
	{
		return this.height;
	}
	
	public final void attach(Graphics graphics, int width, int height)
	{
		this.graphics = graphics;
		this.width = width;
		this.height = height;
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = width;
		this.clipHeight = height;
		// Marked dirty even if the values match the old clip, because the Graphics is new and has
		// not received it.
		this.clipDirty = true;
	}
	
	private final void applyClip()
	{
		if (!this.clipDirty) return;
		// Negative sizes, for example from an intersectClip with no overlap, are clamped to 0 so
		// nothing is drawn.
		if (this.clipWidth < 0) this.clipWidth = 0;
		if (this.clipHeight < 0) this.clipHeight = 0;
		this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		this.clipDirty = false;
	}
	
	public final int getClipX()
	{
		return this.clipX;
	}
	
	public final int getClipY()
	{
		return this.clipY;
	}
	
	public final int getClipWidth()
	{
		return this.clipWidth;
	}
	
	public final int getClipHeight()
	{
		return this.clipHeight;
	}
	
	/**
	 * Only one saved clip is kept, so nested saves overwrite each other.
	 */
	public final void saveClip()
	{
		this.savedClipX = this.clipX;
		this.savedClipY = this.clipY;
		this.savedClipWidth = this.clipWidth;
		this.savedClipHeight = this.clipHeight;
	}
	
	public final void setClip(int x, int y, int width, int height)
	{
		// An unchanged clip leaves the dirty flag alone, which avoids a redundant setClip on the
		// Graphics.
		if ((this.clipX == x) && (this.clipY == y) &&
			(this.clipWidth == width) &&
			(this.clipHeight == height))
		{
			return;
		}
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
		this.clipDirty = true;
	}
	
	public final boolean intersectClip(int x, int y, int width, int height)
	{
		int nx = Math.max(this.clipX, x);
		int ny = Math.max(this.clipY, y);
		// With clip 0,0,128,160 and rect 100,150,50,50, this gives x 100, y 150, width 28, height
		// 10, and the method returns true. A rect at x 200 gives width -72 and false.
		int dx = Math.min(this.clipX + this.clipWidth, x + width) - nx;
		int dy = Math.min(this.clipY + this.clipHeight, y + height) - ny;
		this.setClip(nx, ny, dx, dy);
		return (dx > 0) && (dy > 0);
	}
	
	public final void restoreClip()
	{
		this.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
	}
	
	public final void resetClip()
	{
		this.setClip(0, 0, this.width, this.height);
	}
	
	public final void setColor(int color)
	{
		this.graphics.setColor(color);
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		this.applyClip();
		this.graphics.drawLine(x1, y1, x2, y2);
	}
	
	public final void drawRect(int x, int y, int width, int height)
	{
		this.applyClip();
		this.graphics.drawRect(x, y, width, height);
	}
	
	public final void fillRect(int x, int y, int width, int height)
	{
		this.applyClip();
		this.graphics.fillRect(x, y, width, height);
	}
	
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		this.applyClip();
		this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	
	public final void drawSurface(Surface surface, int x, int y)
	{
		this.applyClip();
		this.graphics.drawImage(surface.image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawRegion(Surface surface, int dstX, int dstY, int srcX, int srcY, int width, int height)
	{
		this.drawTransformedRegion(surface, dstX, dstY, 0, srcX, srcY, width, height);
	}
	
	public final void drawTransformedRegion(Surface surface, int dstX, int dstY, int transform, int srcX, int srcY, int width, int height)
	{
		this.applyClip();
		// The mask keeps any transform within the table, so 5 acts as 1, a horizontal mirror.
		int javaTransform = Surface.transformMap[transform & 3];
		this.graphics.drawRegion(surface.image, srcX, srcY, width, height, javaTransform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void release()
	{
		// Width and height are kept, so load can rebuild an off-screen image of the same size.
		this.image = null;
		this.graphics = null;
	}
}
