/*
 * A bordered, filled, disabled widget that paints filledSegments equal blocks from the left;
 * addSegment adds one until segments is reached.
 */
package com.Velletia.ui;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {

    int segments = 0, filledSegments = 0;

    public ProgressBar(int segs) {
        bordered = true;
        filled = true;
        this.enabled = false;
        segments = segs;
    }

    public final void paint(Graphics gr) {
        super.paint(gr);
        // Integer division: a width of 104 with 10 segments gives 10-pixel blocks; zero segments
        // throws ArithmeticException.
        int segWidth = (width - 4) / segments;
        for (int i = 0; i < filledSegments; i++) {
            gr.fillRect(x + 2 + (i * segWidth), y + 2, segWidth, height - 3);
        }
    }

    public final void addSegment() {
        if (filledSegments < segments) {
            filledSegments++;
        }
    }
}
