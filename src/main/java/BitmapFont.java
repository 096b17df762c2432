import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//##########################################################
//	class BitmapFont
/**
 * class BitmapFont
 */

public final class BitmapFont {
	
	/**
	 * When set, the platform font is used and the glyph image is ignored.
	 */
	Font  font;
	
	/** Image for the glyphs */
	Picture image;
	/** Glyph information for locating the glyphs inside the image. */
	short[] glyphData;
	/** The number of glyphs in this font. */
	int glyphCount;
	/** The default glyph width to be used.  */
	int defaultWidth;
	/** The line spacing */
	int lineHeight;
	
	/**
	 * glyphData holds 8 shorts per glyph sorted by character: char, sx, sy, width, height, dx, dy,
	 * advance. The glyphWidth argument is not stored.
	 */
	BitmapFont(Picture img, short[] glyphData, short lineHeight, short glyphWidth, short defaultWidth, short glyphCount) {
		image = img;
		this.glyphData = glyphData;
		this.lineHeight = lineHeight;
		this.defaultWidth = defaultWidth;
		this.glyphCount = glyphCount;
	}
	
	/**
	 * Returns the offset of the glyph's first short in glyphData, or -1 if the character is
	 * missing.
	 */
	private int findGlyph(char ch) {
		int index;
		int left = 0;
		int right = glyphCount - 1;
		
		// If there are no glyph data return -1 (not found).
		if (right < 0) {
			return -1;
		}

		// Search for the specified character (binary search)
		while (left <= right) {
			int middle;
			char cp;
			
			// Compute the index of the mid-point
			middle = (left + right) >> 1;
			
			// Retrieve the character at the mid-point
			index = middle * 8;
			cp = (char) glyphData[index];
			
			if (ch < cp) {
				right = middle - 1;
			} else if (ch > cp) {
				left = middle + 1; 
			} else {
				// We have found the character
				return index;
			}
		}
		
		return -1;
	}
	
	/**
	 * With draw false nothing is drawn and g may be null; only the advance width is summed.
	 */
	private int drawChars(Graphics g, String t, int strOff, int length, int x, int y, int anchor, boolean draw) {
		int x_top_left;
		
		// Determine the placement of the text
		if ((anchor & Graphics.HCENTER) > 0) {
			// Centring needs the width first, so a centred string is measured before it is drawn.
			x -= substringWidth(t, strOff, length) >> 1;
		} else if ((anchor & Graphics.RIGHT) > 0) {
			x -= substringWidth(t, strOff, length);
		}
		x_top_left = x;
		
		// Draw the string
		if (image != null && glyphData != null) {
			for (int i = strOff; i < strOff + length; i++) {
				char ch;
				int index;
				int width;
				
				ch = t.charAt(i);
				index = findGlyph(ch);
				width = charWidth(ch);
				
				// Check whether the character can be drawn from our image
				if (ch != ' ' && index >= 0) {
					// Index the data for the image location of the glyph
					index++;

					// Draw the image
					if (draw) {
						short sx, sy, wd, ht, dx, dy;
						
						sx = glyphData[index++];
						sy = glyphData[index++];
						wd = glyphData[index++];
						ht = glyphData[index++];
						dx = glyphData[index++];
						dy = glyphData[index];
				
						BaseCanvas.drawPicture(g, image, sx, sy, x + dx, y + dy, wd, ht);
					}
				}
				
				x += width;
			}
		} else {
			// There is no font!
			return 0;
		}
		
		// Returns the advance width of the drawn text, or 0 without an image or glyph data.
		return x - x_top_left;
	}
	
	public final int drawString(Graphics g, String t, int x, int y, int anchor) {
		// use internal font
		if (font != null) {
			g.setFont(font);
			g.drawString(t, x, y, anchor);
			return font.stringWidth(t);
		}
		
		return drawChars(g, t, 0, t.length(), x, y, anchor, true);
	}
	
	public final int charWidth(char ch) {
		// use internal font
		if (font != null) {
			return font.charWidth(ch);
		}
		
		int glyph = findGlyph(ch);
		
		// Check for whether the character can be drawn from our image
		if (ch != ' ' && glyph >= 0) {
			// Index the data for the width of the glyph
			glyph += 7;
			return glyphData[glyph];
		}
		
		return defaultWidth;
	}
	
	public final int stringWidth(String t) {
		// use internal font
		if (font != null) {
			return font.stringWidth(t);
		}
		return drawChars(null, t, 0, t.length(), 0, 0, Graphics.TOP | Graphics.LEFT, false);
	}
	
	private int substringWidth(String t, int strOff, int length) {
		// use internal font
		if (font != null) {
			return font.substringWidth(t, strOff, length);
		}
		
		return drawChars(null, t, strOff, length, 0, 0, Graphics.TOP | Graphics.LEFT, false);
	}
	
	public final int getLineHeight() { return lineHeight; }
	
}
