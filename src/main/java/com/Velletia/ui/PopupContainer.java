/*
 * Builds a popup box that holds up to five child widgets in a row, centers itself on its canvas
 * and routes keys to those children and to a selection listener. A screen adds children, calls
 * layout to size and center the box, then calls show, or startThread to keep it up for
 * displayMillis before it is removed. hide and the timer both clear the canvas's popup and
 * repaint. handleKey gives each key to the focused child first, then scrolls a focused ScrollList
 * or turns FIRE, soft keys, star and pound into commands for the listener.
 */
package com.Velletia.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.Velletia.vo.Theme;
import com.Velletia.screen.BuyCreditsScreen;
import com.Velletia.screen.BuyCreditsScreen2;
import com.Velletia.screen.CallScreen;
import com.Velletia.screen.ContactListScreen;
import com.Velletia.screen.ContactScreen;
import com.Velletia.screen.HomeScreen;

public final class PopupContainer extends Widget implements Runnable {

    /**
     * Fixed five-slot array; only the first childCount slots are filled, and addChild drops
     * anything past the fifth.
     */
    Widget[] children = null;
    private Widget focusedChild = null;
    private Thread thread = null;
    int childCount = 0;
    SelectionListener screen = null;
    private BaseScreen canvas = null;
    /**
     * Milliseconds that run keeps the popup on the canvas before clearing it.
     */
    private int displayMillis = 3000;
    /**
     * When set, the next key only hides the popup and clears this flag; the key is not passed on.
     */
    public boolean cancelPending = false;
    public boolean autoHide = true;
    int shadowColor;

    public PopupContainer(BaseScreen cv) {
        // The canvas doubles as the listener, so cv must implement SelectionListener or this cast
        // throws ClassCastException.
        this((SelectionListener) cv, cv);
    }

    public PopupContainer(final SelectionListener screen, final BaseScreen canvas) {
        this.filled = false;
        this.bordered = true;
        this.enabled = true;
        this.selectedState = false;
        this.focused = true;
        this.textColor = Theme.colorBlack;

        this.backColor = Theme.colorPaper;

        this.shadowColor = Theme.colorDeep;
        this.borderColor = Theme.colorBlack;
        this.font = Theme.fontPlainLarge;

        this.children = new Widget[5];
        this.setScreen(screen);
        this.setCanvas(canvas);

    }

    /**
     * Returns the first ScrollList among the children, or null when there is none.
     */
    public final ScrollList findList() {

        for (int i = 0; i < childCount; i++) {
            final Widget wgt = children[i];
            if (wgt instanceof ScrollList) {
                return (ScrollList) wgt;
            }
        }
        return null;
    }

    public final void addChild(final Widget widget) {

        // A sixth or later child is silently ignored, with no error.
        if (childCount >= 5) {
            return;
        }

        this.children[childCount] = widget;
        childCount++;
    }

    public final void startThread() {
        // A new thread runs run(), which shows the popup, waits displayMillis and hides it again.
        this.thread = new Thread(this);
        this.thread.start();
    }

    // ##########[   P A I N T   METHOD  ]##################
    public final void paint(final Graphics g) {
        super.paint(g);

        // draw border
        g.setColor(Theme.colorFrame);
        // The frame lines go outward from the bounds: the frame color on the edge, the muted color
        // 1 px out and the accent 2 px out, so they do not cover the content area.
        g.drawRect(x, y, width, height);
// draw accent
        g.setColor(Theme.colorMuted);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setColor(Theme.colorAccent);
        g.drawRect(x - 2, y - 2, width + 4, height + 4);

// paint children at proper position
        for (int i = 0; i < childCount; i++) {
            final Widget widget = children[i];
            widget.paint(g);
        }
    }

    // ##########[   K E Y   H A N D L I N G   METHOD  ]##################
    public final void handleKey(int keyCode, int gameAction) {

        if (cancelPending) {
            hide();
            cancelPending = false;
            return;
        }

        if (focusedChild != null) {
            // The focused child sees every key first; the popup then still applies its own
            // handling below, so a ScrollList child may react to a key as well as be scrolled by
            // the popup.
            focusedChild.handleKey(keyCode, gameAction);
        }

        // The keyCode check keeps the 8, 2, 4, 6 and 5 number keys, which some devices map to game
        // actions, from counting as navigation or FIRE.
        if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            // scroll down
            if (focusedChild instanceof ScrollList) {
                ((ScrollList) focusedChild).selectNext();
            }
        } else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            // scroll up
            if (focusedChild instanceof ScrollList) {
                ((ScrollList) focusedChild).selectPrevious();
            }
        } else if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
            return;
        } else if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
            return;
        } else if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            screen.onSelect(fireCommand);
            return;
        } else if (isLeftKey(keyCode)) {
            screen.onSelect(leftCommand);
            return;
        } else if (isRightKey(keyCode)) {
            screen.onSelect(rightCommand);
            return;
        } else if (keyCode == Canvas.KEY_STAR) {
            // Star acts as the left soft key only for these screen types; on any other screen the
            // key is consumed and nothing happens.
            if (screen instanceof ContactListScreen || screen instanceof BuyCreditsScreen || screen instanceof CallScreen || screen instanceof ContactScreen || screen instanceof BuyCreditsScreen2 || screen instanceof HomeScreen) {
                screen.onSelect(leftCommand);
            } // if
            return;
        } else if (keyCode == Canvas.KEY_POUND) {

            if (screen instanceof ContactListScreen || screen instanceof BuyCreditsScreen || screen instanceof CallScreen || screen instanceof ContactScreen || screen instanceof BuyCreditsScreen2 || screen instanceof HomeScreen) {
                screen.onSelect(rightCommand);
            }
            return;
        }

    }// handlekey

    /**
     * Runs on the thread from startThread. If the sleep is interrupted, the stack trace is printed
     * and the popup is still hidden at once.
     */
    public final void run() {
        canvas.setPopup(this);
        canvas.repaint();
        try {
            Thread.sleep(displayMillis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        canvas.setPopup(null);
        canvas.repaint();
    }

    public final void setScreen(final SelectionListener screen) {
        this.screen = screen;
    }

    public final void setInputText(final String text) {
        for (int i = 0; i < childCount; i++) {
            final Widget wgt = children[i];
            if (wgt instanceof EditField) {
                ((EditField) wgt).setText(text);
                ((EditField) wgt).fitWidth();
                break;
            }
        }
    }

    public final void setFocus(final Widget wgt) {
        this.focusedChild = wgt;
    }

    /**
     * The box is the children's summed width by their tallest height (at least minHeight), plus 4,
     * and is never smaller than the minimums. Example: children 30x20 and 40x16 with minimums
     * 60x10 give width 74 and height 24; on a 176x208 canvas x=51 and y=92. The first child then
     * sits at x=51+2+(74-70)/2=55, y=92+2+(24-20)/2=96, and the second at x=85, y=98.
     */
    public final void layout(final int minWidth, final int minHeight) {
        int totalWidth = 0;

// determine width and height of menu
        if (childCount != 0) {
            int h = minHeight;
            int w = 0;

            for (int i = 0; i < childCount; i++) {
                final Widget child = children[i];
                h = h > child.getHeight() ? h : child.getHeight();
                w += child.getWidth();
            }

            width = w + 4;
            height = h + 4;
        } else {

            // With no children the box takes exactly the minimum size.
            width = minWidth;
            height = minHeight;

        }

        if (width < minWidth) {
            width = minWidth;
        }

        if (height < minHeight) {
            height = minHeight;
        }

// determine position of menu
        x = (canvas.getWidth() - width) / 2;
        y = (canvas.getHeight() - height) / 2;

// layout children at proper position
        for (int i = 0; i < childCount; i++) {
            totalWidth += children[i].getWidth();
        }

        // Children are placed left to right, each shifted by half the spare width and centered
        // vertically on its own height.
        int xOff = 2;
        for (int i = 0; i < childCount; i++) {
            final Widget wgt = children[i];
            wgt.setX(x + xOff + (width - totalWidth) / 2);
            wgt.setY(y + 2 + (height - wgt.getHeight()) / 2);
            xOff += wgt.getWidth();
        }

    }

    public final void setCanvas(final BaseScreen frm) {
        this.canvas = frm;
    }

    public final void show() {
        // The canvas holds a single popup, and setting it replaces whatever was shown before.
        canvas.setPopup(this);
        canvas.repaint();
    }

    public final void hide() {
        canvas.setPopup(null);
        canvas.repaint();
    }
}
