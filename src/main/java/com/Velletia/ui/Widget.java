/*
 * Base widget that holds bounds, colours taken from Theme at construction, focus and visibility
 * flags, and the left, centre and right soft-key labels. BaseScreen shows these labels while the
 * widget or popup is focused and uses them for tap zones. paint sets the font and draws an
 * optional fill and border; subclasses override paint and handleKey. ScrollList writes the
 * package-private width and height directly.
 */
package com.Velletia.ui;

import com.Velletia.vo.Theme;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {
	int height = 0;
	protected boolean filled = true;
	protected boolean bordered = false;
	public boolean enabled = false;
    protected boolean selectedState = false;
    /**
     * BaseScreen reads this to choose soft-key labels; setFocused does not change it, only
     * selectedState.
     */
    public boolean focused = false;
	public int borderColor;
    public int leftCommand = 0;
	int fireCommand;
	public int rightCommand = 0;
	int x = 0;
	int y = 0;
	int width = 0;
	public int textColor;
	private int selectedTextColor;
	public boolean underlined=false;
	public boolean focusable = false;
	int backColor;
    protected Font font;
    int focusBackColor;
	public boolean visible = false;
	int focusTextColor;
	private String leftText;
	private String centerText;
	private String rightText;
	public int highlightColor;
	public Widget() {
		fireCommand = 0;
		textColor = Theme.colorLink;
		backColor = Theme.colorBackground;
		focusBackColor = Theme.colorText;
		focusTextColor = Theme.colorHeader;
		borderColor = Theme.colorSelection;
		selectedTextColor=Theme.colorNote;
		highlightColor=Theme.colorCard;
		font =  Theme.fontSmall;
		leftText = null;
		rightText = null;
	}
	public void paint(Graphics g) {
		g.setFont(font);

		// The fill runs only while filled is false; with the default true, a plain Widget draws no
		// background.
		if (!this.filled) {
			g.setColor(backColor);
			g.fillRect(x, y, width, height);
		}

		if(!bordered) {
			return;
		}
		g.setColor(borderColor);
    	// An underlined widget gets one line along y + height instead of the outline; drawRect
    	// covers width + 1 by height + 1 pixels.
    	if(this.underlined)
    	{ 
    		g.drawLine(x, y+height, x+width, y+height);
    		return;
    	}
		g.drawRect(x, y, width, height);
	}
	public final int getTextColor(){
		return textColor;
	}
    public final int getHeight() {
        return height;
    }
    public final int getFocusTextColor(){
    	return focusTextColor;
    }
    public final int getFocusColor(){
    	return focusBackColor;
    }
    public final String getLeftText(){
    	return leftText;
    }
	public final String getCenterText() {
		return centerText;
	}    
    public final String getRightText(){
    	return rightText;
    }    
	public final int getHighlightColor(){
		return highlightColor;
	}
	public final int getSelectedTextColor(){
		return selectedTextColor;
	}
    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }
    public void handleKey(int key, int gameAction){
    }
    public final int getWidth() {
        return width;
    }
	/**
	 * Reports selectedState, the flag setFocused writes, not the public focused field.
	 */
	public final boolean isFocused() {
		return selectedState;
	}	
	public final boolean isVisibleFlag() {
		return visible;
	}
	/**
	 * Accepts -1 in addition to -6, -21 and 21, which BaseScreen.isLeftKey does not; isRightKey
	 * here likewise adds -4.
	 */
	public final boolean isLeftKey(int key){
		switch(key){
		case -1:	
		case -21:
		case -6:
		case 21:
			return true;
		default: return false;
		}
	}
	public final boolean isRightKey(int key){
		switch(key){
		case -4:
		case -22:
		case -7:
		case 22:
			return true;
		default: return false;
			}
	}	
	public final void setBordered(boolean bordered) {
		this.bordered = bordered;
	}	
	public final void setBackColor(int backColor) {
		this.backColor = backColor;
	}
	public void setFocused(boolean focus){
		selectedState = focus;
	}
	public void setFont(Font font){
		this.font = font;
	}
	public final void setTextColor(int textColor){
		this.textColor = textColor;
	}    
	public void setHeight(int height) {
    	this.height = height;        
    }
	public final void setFocusTextColor(int focusTextColor){
		this.focusTextColor = focusTextColor;
	}
	public final void setFocusBackColor(int focusBackColor){
		this.focusBackColor = focusBackColor;
	}
	/**
	 * The key code is stored with the label in leftCommand. showDialog passes -1.
	 */
	public final void setLeftCommand(String text, int key){
		setCancelLabel(text);
		leftCommand = key;
	}
	public final void setCancelLabel(String text) {
		this.leftText = text;
	}
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    /**
     * The label becomes rightText, which BaseScreen draws and uses for its right tap zone; the key
     * code goes to rightCommand.
     */
    public final void setRightCommand(String text, int key){
    	setOkLabel(text);
    	rightCommand = key;
    }
	public final void setOkLabel(String text) {
		this.rightText = text;
	}    
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setX(int x) {
		this.x = x;
	}
	public void setY(int y) {
		this.y = y;
	}
	/**
	 * Sets the centre soft-key label shown while this widget is the label source.
	 */
	public final void setHelp(String text) {
		this.centerText = text;
	}
	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}
	public final void setFilled(boolean filled) {
		this.filled  = filled;
	}
    public void setWidth(int width) {
    	this.width = width;
    }
}
