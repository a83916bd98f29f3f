/*
 * Wraps an image loaded from a resource path as a widget sized to that image, which starts hidden,
 * disabled and unfocused and is drawn with its top-left corner at x and y.
 */
package com.Velletia.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget {

    Image image = null;

    public ImageWidget(String path) throws IOException {
        super();
        setVisible(false);
        enabled = false;
        setFocused(false);
        // Image.createImage throws IOException when the resource cannot be read, and the
        // constructor passes it on, so no widget is built without an image.
        image = Image.createImage(path);
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public final void drawImage(Graphics g, int anchor) {

        g.drawImage(image, x, y, anchor);
    }

    public final void paint(Graphics g) {

        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

    } // paint

    public final void drawRegion(Graphics g, int x_src, int y_src, int transform, int x_dest, int y_dest, int anchor) {

        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x_dest, y_dest, anchor);

    }

    public final void setPosition(int x, int y) {

        this.x = x;
        this.y = y;
    }

}
