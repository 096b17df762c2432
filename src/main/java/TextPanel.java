/*
 * Shows a block of text wrapped to the panel width, clipped to its box and scrolled vertically
 * with a proportional scroll bar. setText splits the text through wrapLines using TextMetrics
 * character widths, then refresh sizes the content and resets the offset and thumb. handleKeys and
 * dragThumb move the view through the shared offset and thumb fields and set dirty. draw paints
 * the visible lines and the bar, then clears dirty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel {
	int x, y, width, height;
	boolean dirty = false;
	
    Vector lines;
    /**
     * Static, so one step in pixels is shared by every panel.
     */
    static int scrollStep;
    int padding = 1;
    int lineCount = 0;

    int contentHeight;
    int visibleHeight;
    int scrollOffset;

    int scrollBarWidth = 10;
    int trackLength;   // usable length of the scroll‑bar track
    int thumbPos;      // y‑position of the thumb
    int thumbLength;   // visible size of the thumb
    boolean scrollable;

    // Creates a text panel at coordinates (x,y) with size (w,h)
	public TextPanel(int x, int y, int w, int h) {
		this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
	}

	/**
	 * x, y and height stay 0 here and need setting before refresh, since visibleHeight and
	 * trackLength come from height.
	 */
	public TextPanel(int w, int pad) {
		width = w;
        padding = pad;
	}

    public final void refresh() {
        final int lh = TextMetrics.textHeight();
        // Content height is lines times line height, so 12 lines of 14 pixels give 168.
        updateScrollBar(height, lineCount * lh);
        dirty = true;
    }

    /* ---------- Text wrapping ---------- */
    public final void setText(String text, boolean noScrollBar) {
        lines = new Vector();
        lineCount = 0;

        // Room for the scroll bar is always reserved: width 120 with padding 1 wraps at 120 - 2 -
        // 10 - 1 = 107.
        final int wrapWidth = width - (padding << 1) - scrollBarWidth - 1;
        wrapLines(text, wrapWidth, true);

        refresh();
        
        // When noScrollBar is true the scroll bar is turned off even if the text overflows.
        scrollable &= !noScrollBar;
    }

    /**
     * currentWidth measures the line since lineStart, and lineEnd marks the last break point.
     * currentWord is the width after that break, which carries into the next line when a wrap
     * happens.
     */
    private void wrapLines(String text, int maxLineLength, boolean shouldWrap) {
        int len = text.length();
        int currentWidth = 0;
        int currentWord = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int hyphenWidth = TextMetrics.charWidth('-');

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lineCount++;
                lines.addElement(text.substring(lineStart, i));
                // A newline always ends the line, even an empty one, and resets every measure.
                currentWord = 0;  lineEnd = lineStart = i + 1;
                currentWidth = 0;
            } else {
                int w = TextMetrics.charWidth(c);
                currentWidth += w;
                // In language 1 a space followed by '?' is not a break point
                if (shouldWrap && c == ' ' && (TextMetrics.language != 1 || (i+1) >= len || text.charAt(i+1) != '?')) {
                    lineEnd = i;
                    currentWord = 0;
                } else {
                    currentWord += w;
                    if (currentWidth > maxLineLength) {
                        // Wrap line; without a break point, split the word with a hyphen
                        if (lineEnd <= lineStart) {
                            // Cuts before this character if a hyphen in its place fits, otherwise
                            // one character earlier. With limit 50, width 52, w 6 and a hyphen of
                            // 4, 52 - 2 = 50 fits.
                            if (currentWidth + (hyphenWidth - w) <= maxLineLength) {
                                lineEnd = i;  currentWord = w;
                            } else {
                                lineEnd = i - 1;  currentWord = w + TextMetrics.charWidth(text.charAt(lineEnd));
                            }
                            if (text.charAt(lineEnd - 1) != '-') 
                                lines.addElement(text.substring(lineStart, lineEnd) + '-');
                            else 
                                lines.addElement(text.substring(lineStart, lineEnd));
                        } else {
                            lines.addElement(text.substring(lineStart, lineEnd));
                        }
                        lineCount++;
                        // Skip the space at the break
                        lineEnd = lineStart = lineEnd + (text.charAt(lineEnd) == ' ' ? 1 : 0);
                        // The new line starts with the width of the partial word moved down.
                        currentWidth = currentWord;
                    } else if (c == '/' || c == '-') {
                        // Breaks after a slash or hyphen so it stays on the current line.
                        lineEnd = i + 1;
                        currentWord = 0;
                    }
                }
            }
        }

        // Add last line if not empty
        if (currentWidth > 0) {
            lineCount++;  lines.addElement(text.substring(lineStart, len));
        }
    }

    /* ---------- handle key presses for scrolling ---------- */
    public final void handleKeys() {
        // Key bit 1 scrolls up and bit 4 down, by scrollStep pixels; dirty is set when the offset
        // moved, and a pending redraw is kept.
        if (SecureLogin.loginScreen.keyRepeat(1)) dirty |= scrollTo(scrollOffset - scrollStep);
        else if (SecureLogin.loginScreen.keyRepeat(4)) dirty |= scrollTo(scrollOffset + scrollStep);
    }

    /* ---------- Drawing ---------- */
    public final void draw(Graphics g, boolean centered) {
    	int w = width - (padding << 1);	if (!centered) w -= scrollBarWidth;
        
        // Centered text uses the full height from y. Otherwise it starts padding below y and spans
        // visibleHeight.
        int cx = x + padding, cy = y, ch = height;
        if (!centered) {
	    	cy += padding; ch = visibleHeight;
	    }
        int anchor = Graphics.TOP | Graphics.LEFT;
        
        BaseCanvas.clipTo(g, cx, cy, w, ch);
        int tx = cx;
        int ty = cy - scrollOffset;

        final int lh = TextMetrics.textHeight();
        for (int i = 0; i < lineCount; i++) {
            final String s = (String)lines.elementAt(i);

            // Optimization: Skip lines above the visible area.
            if ((ty + lh) >= cy) {
                if (centered) {
                    // A 60 pixel line in a 100 pixel area starts 20 pixels right of cx.
                    tx += (w - TextMetrics.textWidth(s)) >> 1;
                }

                TextMetrics.drawText(g, s, tx, ty, anchor);
            }
            
            tx = cx;
            ty += lh;
            
            // Optimization: Stop drawing lines below the visible area.
            if (ty > cy + ch) {
                break;
            }
        }

        BaseCanvas.restoreClip(g);

        if (scrollable && !centered) {
        	// The bar sits at the right edge and spans trackLength + 6, the full panel height.
        	int sx = x - scrollBarWidth + width, sh = trackLength + 6;
        	BaseCanvas.clipTo(g, sx, y, scrollBarWidth, sh);
        	TextMetrics.drawScrollBar(g, thumbPos, thumbLength, sx, y, scrollBarWidth, sh);
        	BaseCanvas.restoreClip(g);
    	}

        dirty = false;
    }

    private void updateScrollBar(int panelHeight, int newContentHeight) {
        contentHeight = newContentHeight;
        visibleHeight = panelHeight - (padding << 1);

        // Six pixels of the height are kept out of the track, matching the + 6 in draw.
        trackLength = panelHeight - 6;
        if (contentHeight > visibleHeight) {
            scrollable = true;
            // Thumb size is proportional: visible 100, track 94 and content 300 give 31.
            thumbLength = visibleHeight * trackLength / contentHeight;
            scrollTo(0);
        } else {
            scrollable = false;
            thumbLength = trackLength;
            scrollOffset = 0;
            thumbPos = 0;
        }
    }

    /* Apply new scroll position. */
    private boolean scrollTo(int newOffset) {
        if (scrollable) {
            newOffset = Math.max(newOffset, 0);
            // Clamps to the range 0 to contentHeight - visibleHeight, the offset that shows the
            // last line at the bottom.
            newOffset = Math.min(newOffset, contentHeight - visibleHeight);
            if (newOffset != scrollOffset) {
                scrollOffset = newOffset;
                // At the bottom the thumb is pinned to the track end, since the division would
                // leave a gap. With content 300, track 94 and thumb 31, offset 200 gives 62 rather
                // than 63.
                if (scrollOffset == contentHeight - visibleHeight) 
                	thumbPos = trackLength - thumbLength;
                else thumbPos = scrollOffset * trackLength / contentHeight;
                return true;
            }
        }
        return false;
    }

    /* Drag thumb to a new y position. */
    public final void dragThumb(int newThumbY) {
        if (scrollable) {
            newThumbY = Math.max(newThumbY, 0);
            newThumbY = Math.min(newThumbY, trackLength - thumbLength);
            if (newThumbY != thumbPos) {
                thumbPos = newThumbY;
                if (thumbPos == trackLength - thumbLength)
                	scrollOffset = contentHeight - visibleHeight;
                else scrollOffset = thumbPos * contentHeight / trackLength;
                dirty = true;
            }
        }
    }
	
}
