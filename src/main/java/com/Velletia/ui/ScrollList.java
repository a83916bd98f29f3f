/*
 * Stacks its item widgets vertically with a 1-pixel gap and shows a window of them starting at
 * firstVisible, with a rounded highlight around the selected item. paint recounts how many items
 * fit and restacks the visible ones each time. selectNext and selectPrevious move the selection
 * with wrap-around and shift the window using the counts left by the last paint.
 */
package com.Velletia.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Widget {
    public int selectedIndex = 0;
    int itemCount = 0;
    int visibleCount = 0;
    int firstVisible = 0;
    private boolean highlightVisible = true;
    public Vector items = new Vector();

    /**
     * Sets the height to the items' heights plus their 1-pixel gaps.
     */
    public final void updateHeight() {
        height = 0;
        Enumeration e = this.items.elements();
        while (e.hasMoreElements()) {
            Widget w = (Widget)e.nextElement();
            height += w.getHeight() + 1;
        }
    }
    /**
     * Only ever widens: width becomes the largest of its current value and each item width.
     */
    public final void updateWidth() {
        Enumeration e = this.items.elements();
        while (e.hasMoreElements()) {
            Widget w = (Widget)e.nextElement();
            width = (width > w.getWidth()) ? width : w.getWidth();
        }
    }
    public final void addItem(Widget ent) {
    	items.addElement(ent);
    }

    public final void paint(Graphics dc) {
        super.paint(dc);

        int i = items.size();
        if (i == 0) {
            return;
        }
        this.itemCount = items.size();

        // Counts only items that fit completely; an item's trailing gap may fall outside. For
        // example, height 50 with 15-pixel items gives running bottoms 16, 32, 48, 64, so 3 are
        // visible. Because visibleCount is set here, selection moves before the first paint see 0.
        this.visibleCount = 0;
        int yOffset = 0;
        for (i = this.firstVisible; i < this.itemCount; i++) {
            Widget currentItem = (Widget)items.elementAt(i);
            yOffset += currentItem.getHeight() + 1;
            this.visibleCount++;
            if (yOffset - 1 > height) {
                this.visibleCount--;
                break;
            }
        }
        // Visible items are restacked from the list's own y on every paint, so items before
        // firstVisible keep their old positions.
        int startY = y;
        for (i = 0; i < visibleCount; i++) {
            if((firstVisible+i)>=itemCount)
                return;
            Widget item = (Widget)items.elementAt(firstVisible+i);
            item.setX(x);
            item.setY(startY);
            startY += item.getHeight() + 1;
            if(selectedIndex==(firstVisible+i)&&highlightVisible)
            	dc.drawRoundRect(item.getX()-1, item.getY()-1, item.getWidth()+2, item.getHeight()+2,6, 6);
            item.paint(dc);
        }
    }

    /**
     * Moving past the window pages it so the new selection is on top, then clamps the window so
     * the last page is full. With 10 items and 3 visible, going from 2 to 3 sets firstVisible to
     * 3. From a window at 6, stepping to 9 sets it to 9 and then clamps it to 10 - 3 = 7. From 9
     * the selection wraps to 0 and firstVisible to 0.
     */
    public final void selectNext() {
        this.selectedIndex++;
        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = 0;
            this.firstVisible = 0;
        }

        if ((this.selectedIndex - this.firstVisible) >= this.visibleCount) {
            this.firstVisible = this.selectedIndex;
        }

        if ((this.firstVisible > (this.itemCount - this.visibleCount)) &&
                (this.itemCount >= this.visibleCount)) {
            this.firstVisible = this.itemCount - this.visibleCount;
        }
    }

    /**
     * Moving above the window puts the new selection at its bottom. Wrapping from 0 selects 9 of
     * 10 items with firstVisible 9 - 3 + 1 = 7. Stepping from 3 to 2 with the window at 3 gives 2
     * - 3 + 1 = 0, and any negative result is raised to 0.
     */
    public final void selectPrevious() {
        this.selectedIndex--;
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount - 1;
            this.firstVisible = (this.selectedIndex - this.visibleCount) + 1;
        }
        if (this.selectedIndex < this.firstVisible) {
            this.firstVisible = (this.selectedIndex - this.visibleCount) + 1;
        }
        if (this.firstVisible < 0) {
            this.firstVisible = 0;
        }
    }
    public final void setBounds(int x, int y, int width, int height) {
    	setX(x);
    	setY(y);
    	setWidth(width);
    	setHeight(height);
    }
    public final void setHeight(int h){
    	super.setHeight(h);
    }
    public final void setWidth(int w){
    	super.setWidth(w);
    }
    /**
     * Every item gets the same x as the list.
     */
    public final void setX(int x){
    	super.setX(x);
    	for(Enumeration e=items.elements();e.hasMoreElements();)
    	{
    		Widget w=(Widget)e.nextElement();
    		w.setX(x);
    	}
    }
    public final void setHighlight(boolean highlight){
    	this.highlightVisible=highlight;
    }
    /**
     * Restacks all items from y, each one below the previous plus a 1-pixel gap.
     */
    public final void setY(int y){
    	super.setY(y);
    	int startY=y;
    	for(Enumeration e=items.elements();e.hasMoreElements();)
    	{
    		Widget w=(Widget)e.nextElement();
    		w.setY(startY);
    		startY+=w.getHeight()+1;
    	}
    }
}
