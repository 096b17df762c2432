import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//##########################################################
//	abstract BaseCanvas
/**
 * Tracks input, clipping and the frame loop for a full-screen canvas.
 */

public abstract class BaseCanvas extends Canvas implements Runnable {
	
	/**
	 * The screen shown now, and the one that Back returns to.
	 */
	static int currentScreen = 0;
	static int previousScreen = -1;
	
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	protected Image backBuffer = null;
	
	static Class resourceClass;
    private long lastTime;

    protected boolean stopped = false;
    
    //==============================
    // Clipping members
    //==============================

    // Stack of clip rectangles
    // NOTE: the canvas clip is always on the bottom of the stack.
    // NOTE: rectangles are stored as int[4] of x, y, w h
    private static Vector drawClipStack = new Vector();
    protected static int[] fullClip;
    protected static int[] currentClip;

    private static int heldKeys, pressedKeys, pendingKeys;

	abstract void render(Graphics g);
    abstract void update(int dt);
    abstract void start();
    
	BaseCanvas() {
		resourceClass = getClass();
        // Called before reading the size, so the size includes the full screen.
        setFullScreenMode(true);
        
        screenWidth = getWidth();
        screenHeight = getHeight();

        fullClip = new int[]{ 0, 0, screenWidth, screenHeight };
        currentClip = fullClip;
        
        // Back buffer (NOTE: the size of the back buffer is the same as the screen)
        backBuffer = Image.createImage(screenWidth, screenHeight);
    }
	
    public void paint(Graphics g)
    {
        // Paint the next frame
        if (backBuffer != null) {
            // Frames are drawn off-screen, then copied in one step to avoid flicker.
            render(backBuffer.getGraphics());

            // Apply double-buffering
            g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

        } else {
            render(g);
        }
    }

    public void run() {
    	// Loop until we have been stopped
        while (!stopped) {
	    	// Determine the elapsed time
	        long currTime = System.currentTimeMillis();
	        int deltaTime = (int)(currTime - lastTime);
	    	// Clamped to 0 to 250 ms, so a clock jump or long pause gives at most one 250 ms step.
	    	deltaTime = Math.min(250, Math.max(0, deltaTime));
	
	    	// Save the current time
	        lastTime = currTime;
	
	        // Process the next input; a press arriving meanwhile waits for the next frame
	        synchronized (BaseCanvas.class) {
	        	pressedKeys = pendingKeys;
	        	pendingKeys = 0;
	        }
	
	        // Update the state
	    	update(deltaTime);
	
	    	// The system will handle the call to paint().
	    	repaint();
	        // Waits for paint to finish, so render never overlaps the next update.
	        serviceRepaints();
    	}
        // Tell the MIDlet to exit
        SecureLogin.instance.notifyDestroyed();
    }
    
    
    //==============================
    // Clipping Member methods
    //==============================

    //------------------------------
    // Clip to a specific rectangle
    //------------------------------

    protected static void clipTo(Graphics g, int clipX, int clipY, int clipW, int clipH) {
    	drawClipStack.addElement(currentClip);
    	
    	// Intersect the graphics clip with the rectangle
    	g.clipRect(clipX, clipY, clipW, clipH);
    	
        // Convert to absolute coordinates
        clipX += g.getTranslateX();
        clipY += g.getTranslateY();
    	
    	// These hold right and bottom edges until the width and height are worked out below.
    	clipW = Math.min(currentClip[0] + currentClip[2], clipX + clipW);
    	clipH = Math.min(currentClip[1] + currentClip[3], clipY + clipH);
    	
    	clipX = Math.max(currentClip[0], clipX);
    	clipY = Math.max(currentClip[1], clipY);
    	// Rectangles that do not overlap give a zero size, never a negative one.
    	clipW = Math.max(0, clipW - clipX);
    	clipH = Math.max(0, clipH - clipY);
    	
        currentClip = new int[4];
        currentClip[0] = clipX;
        currentClip[1] = clipY;
        currentClip[2] = clipW;
        currentClip[3] = clipH;
    }

    //------------------------------
    // Restore the clip
    //------------------------------

    protected static void restoreClip(Graphics g) {
    	int index = drawClipStack.size() - 1;
    	if (index >= 0) {
    		// Pop the previous clip rectangle off the top of the stack
    		currentClip = (int[])drawClipStack.elementAt(index);
    		drawClipStack.removeElementAt(index);
    	} else {
    		// Nothing on the stack, so restore to the canvas's clip
    		currentClip = fullClip;
    	}
    	
    	// Restore the clip to that of the canvas's
    	g.setClip(currentClip[0] - g.getTranslateX(), currentClip[1] - g.getTranslateY(), currentClip[2], currentClip[3]);
    }
    
    
    //==============================
    // Drawing methods
    //==============================
    //------------------------------
    // drawPicture
    //------------------------------
    public static void drawPicture(Graphics g, Picture image, int sx, int sy, int dx, int dy, int sWidth, int sHeight) {
    	// Copies the sWidth by sHeight region at (sx,sy) of the image to (dx,dy) by clipping and
    	// offsetting the whole image.
    	clipTo(g, dx, dy, sWidth, sHeight);
    	image.draw(g, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
		restoreClip(g);
    }

    //------------------------------
    // fillGradient
    //------------------------------

    public static void fillGradient(Graphics g, int rgbStart, int rgbEnd, boolean vertical, int x, int y, int width, int height) {
    	fillGradientStep(g, rgbStart, rgbEnd, vertical, x, y, width, height, 1);
    }

    public static void fillGradientStep(Graphics g, int rgbStart, int rgbEnd, boolean vertical, int x, int y, int width, int height, int step) {
    	int i, total = vertical ? height : width;
    	for (i = 0; i < total; i += step) {
            // Determine how much of the rectangle segment to fill
            int len = Math.min(step, total - i);
            
            // Get the color blend of this segment
            int rgb = blendColor(rgbStart, rgbEnd, (i << 8) / total);
            
            // Update the color
    		g.setColor(rgb);
    		if (vertical) {
                g.fillRect(x, y + i, width, len);
    		} else {
                g.fillRect(x + i, y, len, height);
    		}
    	}
    }

    //------------------------------
    // blendColor
    //------------------------------

    public static int blendColor(int rgbA, int rgbB, int blendFactor) {
    	// blendFactor 0 gives rgbA and 256 gives rgbB. Alpha bits are dropped.
    	blendFactor = Math.min(256, blendFactor);
        int invFactor = 256 - blendFactor;
        int r, g, b;
        
        // Blend the intensities of the two colors
        r = ((rgbA & 0xFF0000) >> 16) * invFactor + ((rgbB & 0xFF0000) >> 16) * blendFactor >> 8;
        g = ((rgbA & 0xFF00) >> 8) 	  * invFactor + ((rgbB & 0xFF00) >> 8) 	  * blendFactor >> 8;
        b = (rgbA & 0xFF)			  * invFactor + (rgbB & 0xFF)			  * blendFactor >> 8;
        
        // Return the new color
        return (r << 16) + (g << 8) + b;
    }
    
    
    //==============================
    // Key pressed methods
    //==============================
    public static boolean isKeyPressed(int key) {
    	// True only in the frame after a press.
    	if ((pressedKeys & key) > 0) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isKeyHeld(int key) {
        if ((heldKeys & key) > 0) {
        	return true;
    	}
    	return false;
    }

    /**
     * Turns a key into one bit in pendingKeys and heldKeys. The listed codes map to bits 64, 32
     * and 128, keypad keys to bits 512 upwards.
     */
    protected void keyPressed(int keyCode) {
        int key = 0;
        int action;

        // Check for custom action
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
            action = 0;
        }

        // Map soft keys and keypad keys unless the key is a direction or fire
        if (action != UP && action != DOWN && action != LEFT && action != RIGHT && action != FIRE) {
            switch (keyCode) {
                case -203: case -22: case -7: case 22: case 57346:	key = 64; 	break;
                case -202: case -21: case -6: case 21: case 57345:	key = 32; 	break;
                case -8:		key = 128; 		break;
                case KEY_POUND:	key = 1048576; 	break;
                case KEY_STAR:	key = 524288; 	break;
                case KEY_NUM0:	key = 262144; 	break;
                case KEY_NUM1:	key = 512; 		break;
                case KEY_NUM2:	key = 1024; 	break;
                case KEY_NUM3:	key = 2048; 	break;
                case KEY_NUM4:	key = 4096; 	break;
                case KEY_NUM5:	key = 8192; 	break;
                case KEY_NUM6:	key = 16384; 	break;
                case KEY_NUM7:	key = 32768; 	break;
                case KEY_NUM8:	key = 65536; 	break;
                case KEY_NUM9:	key = 131072; 	break;
            }
        }
        
        // Fall back to the game action
        if (key == 0 && action != 0) {
            switch (action) {
                case UP: 		key = 1; 		break;
                case LEFT: 		key = 8; 		break;
                case RIGHT: 	key = 2; 		break;
                case DOWN: 		key = 4; 		break;
                case FIRE: 		key = 16; 		break;
            }
        }
        
        // Store and hold the key
        synchronized (BaseCanvas.class) {
            pendingKeys |= key;
        }
        heldKeys |= key;
    }

    protected void keyReleased(int keyCode) {
        // Releasing any key clears every held key.
        heldKeys = 0;
    }
    

    //==============================
    // Serialization methods
    //==============================

    //------------------------------
    // readLong
    //------------------------------

    static long readLong(byte[] buffer, int index) {
    	// Reads 8 bytes big-endian from index.
    	long value = 0;
        int i;
        for (i = index; i < index + 8; i++) {
            // Masking stops sign extension of negative bytes.
            value = value << 8 | (buffer[i] & 0xFF);
        }
        return value;
    }

    //------------------------------
    // longToBytes
    //------------------------------

    static byte[] longToBytes(long value) {
    	// Writes big-endian, matching readLong.
    	byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte)(value & 0xFF);
            value = value >> 8;
        }
        return bytes;
    }

    static void writeInt(int value, byte[] bytes, int off) {
        for (int index = off + 3; index >= off; --index) {
            bytes[index] = (byte) (value & 0xff);
            // Unsigned shift, so the top byte is correct for negative values.
            value >>>= 8;
        }
    }
    
    //------------------------------
    // hideNotify
    //------------------------------

    protected void hideNotify() {
    	keyReleased(0);
    }

    //------------------------------
    // showNotify
    //------------------------------

    protected void showNotify() {
    	// Returning to the screen makes Back lead to the main menu (5), and redraws.
    	previousScreen = 5;
        SecureLogin.loginScreen.redraw = true;
        
        start();
    }

    //==============================
    // Resource methods
    //==============================

    //------------------------------
    // Create an image from the specified path
    // uses resourceClass to find the resource.
    //------------------------------
    
    public static Picture loadImage(String picPath) {
        Picture result = null;
        try {
            // Returns null and prints the error when the image is missing or unreadable.
            result = Picture.load(resourceClass.getResourceAsStream(picPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    //------------------------------
    // Create a font from the specified path
    //------------------------------
    
    public final BitmapFont loadFont(String picPath, String dataPath) {
        Picture image = loadImage(picPath);
        BitmapFont font = null;

        // Get the font data
        InputStream is = getClass().getResourceAsStream(dataPath);
        
        DataInputStream dis = new DataInputStream(is);
		
        short lineHeight = 0;
        short[] glyphData = null;
        short glyphWidth = 0;
        short defaultWidth = 0;
        short totalGlyph = 0;
        
        try {
        	lineHeight = dis.readShort();
        	glyphWidth = dis.readShort();
            defaultWidth = dis.readShort();
            // #of glyphs
            totalGlyph = dis.readShort();
        	
            // Eight entries per glyph
            int i = 0;
	        // A negative glyph count throws here, so null is returned.
	        glyphData = new short[totalGlyph * 8];
	        for (i = 0; i < glyphData.length; i++) {
	            // Get the information about the glyphs
	            glyphData[i] = dis.readShort();
	        }
	        
	        dis.close();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
        
        // Create the font
        font = new BitmapFont(image, glyphData, lineHeight, glyphWidth, defaultWidth, totalGlyph);
        return font;
    }
    
    //------------------------------
    // Create a string table from the specified file.
    //------------------------------

    public final StringTable loadStringTable(String filePath) {
        // Open the specified file
        InputStream is = getClass().getResourceAsStream(filePath);
        // A missing file fails on the first read, giving a table with null strings.
        DataInputStream dis = new DataInputStream(is);

        // Read the string table
        return new StringTable(dis);
    }

}
