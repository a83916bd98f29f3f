/*
 * A widget that, after setShowLine(true), paints a horizontal line across its full width at half
 * its height in its text color, then restores the color it found.
 */
package com.Velletia.ui;

import javax.microedition.lcdui.Graphics;

public final class Divider extends Widget {

    private boolean showLine = false;

    public final void paint(Graphics gr) {
        super.paint(gr);
        int oldX = 0, colorToReplace;
        if (showLine) {
            colorToReplace = gr.getColor();
            gr.setColor(getTextColor());
            gr.drawLine(x, y + (height >> 1), x + width, y + (height >> 1));
            gr.setColor(colorToReplace);
        }
    }

    public final void setShowLine(boolean bool) {
        showLine = bool;
    }
}
