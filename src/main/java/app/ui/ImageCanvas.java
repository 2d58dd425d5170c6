package app.ui;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

// draws an image at a fixed offset

public class ImageCanvas extends Canvas
{
    Image image;

    /**
     * Fixed 280x100 canvas. The image is drawn 100 px from the left edge.
     */
    ImageCanvas( Image image)
    {
        setSize( 280,100);
        this.image = image;
    }

    public void paint( Graphics g)
    {
        g.drawImage( image, 100, 0, this);
    }
}
