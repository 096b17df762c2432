/*
 * Wraps a MIDP Image so callers can load it from a resource stream, query its size and draw it at
 * an anchor, with each call passed straight to the Image.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picture - A simple wrapper of Image.
 * 
 */
public final class Picture
{
    private Image image;

    private Picture(Image i)
    {
        this.image = i;
    }

    public static Picture load(InputStream resource) throws IOException
    {
        return new Picture(Image.createImage(resource));
    }

    public final int getWidth()
    {
        return image.getWidth();
    }

    public final int getHeight()
    {
        return image.getHeight();
    }

    public final void draw(Graphics g, int dx, int dy, int anchor)
    {
        g.drawImage(image, dx, dy, anchor);
    }
}
