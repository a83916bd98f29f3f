/*
 * A submenu panel that draws a left-arrow strip beside its items and hands the popup back to its
 * owner panel when left is pressed. layout shifts every item right by the icon width and widens
 * the panel by the same amount, so the strip that paint draws fills space that layout reserved. If
 * the icon fails to load, neither the strip nor the shift happens. setOwner must be called
 * beforehand, or host.setPopup receives null.
 */
package com.Velletia.ui;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArrowPanel extends MenuPanel {

    Image backArrowIcon = null;
    private MenuPanel owner = null;

    public ArrowPanel(SelectionListener list, BaseScreen tv) {
        super(list, tv);
        try {
            // On IOException the error is shown and the icon stays null, which turns off the strip
            // in paint and the shift in layout.
            backArrowIcon = Image.createImage("/Res/icons/arrow_left.png");
        } catch (IOException e) {
            Velletia.showError(e);
        }
    }

    public final void paint(Graphics gr) {
        super.paint(gr);
        gr.setColor(Theme.colorSurface);
        gr.drawRect(x, y, width, height);
        gr.setColor(Theme.colorHighlight);
        // Highlight outline one pixel outside the surface outline.
        gr.drawRect(x - 1, y - 1, width + 2, height + 2);
        if (backArrowIcon != null) {
            gr.setColor(Theme.colorDivider);
            gr.fillRect(x + 1, y + 1, backArrowIcon.getWidth(), height - 2);
            gr.drawImage(backArrowIcon, x, y + (height - backArrowIcon.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < itemCount; i++) {
            Widget item = items[i];
            item.paint(gr);
        }
    }

    public final void handleKey(int code, int ga) {
        // Only the directional left reopens the owner. The 4 key, which can also report LEFT as
        // its game action, skips this and goes straight to super.
        if (ga == Canvas.LEFT && code != Canvas.KEY_NUM4) {
            host.setPopup(owner);
        }
        super.handleKey(code, ga);
    }

    public final void layout(int left, int top, int flags) {
        super.layout(left, top, flags);
        if (backArrowIcon != null) {
            for (int i = 0; i < itemCount; i++) {
                Widget item = items[i];
                item.setX(item.getX() + backArrowIcon.getWidth());
            }
            width += backArrowIcon.getWidth();
        }
    }

    public final void setOwner(MenuPanel pan) {
        owner = pan;
    }
}
