package com.Velletia.ui;

import com.Velletia.vo.Theme;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base for all widgets: bounds, colors, font and the soft-key texts screens show while it is
 * focused.
 */
public class Widget {
	int height = 0;
	protected boolean filled = true;
	protected boolean bordered = false;
	public boolean enabled = false;
    protected boolean selectedState = false;
    public boolean focused = false;
	public int borderColor;
    public int leftKeyCode = 0;
	int marker;
	public int rightKeyCode = 0;
	int x = 0;
	int y = 0;
	int width = 0;
	int textColor;
	private int noteColor;
	public boolean underlined=false;
	int fillColor;
    protected Font font;
    int bodyTextColor;
	private boolean visibleFlag = false;
	int headerColor;
	private String leftText;
	private String centerText;
	private String rightText;
	private int cardColor;
	/**
	 * Colors and font are copied from Theme when the widget is built, so later Theme changes do
	 * not reach existing widgets.
	 */
	public Widget() {
		marker = 0;
		textColor = Theme.colorLink;
		fillColor = Theme.colorBackground;
		bodyTextColor = Theme.colorText;
		headerColor = Theme.colorHeader;
		borderColor = Theme.colorSelection;
		noteColor=Theme.colorNote;
		cardColor=Theme.colorCard;
		font =  Theme.fontSmall;
		leftText = null;
		rightText = null;
	}
	public void paint(Graphics g) {
		g.setFont(font);

		if (!this.filled) {
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}

		if(!bordered) {
			return;
		}
		g.setColor(borderColor);
    	// When underlined, a line along the bottom edge is drawn instead of the rectangle.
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
    public final int getHeaderColor(){
    	return headerColor;
    }
    public final int getBodyTextColor(){
    	return bodyTextColor;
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
	public final int getCardColor(){
		return cardColor;
	}
	public final int getNoteColor(){
		return noteColor;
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
	public final boolean isSelected() {
		return selectedState;
	}	
	public final boolean isVisibleFlag() {
		return visibleFlag;
	}
	/**
	 * Includes -1, which BaseScreen.isLeftKey does not accept.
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
	/**
	 * Includes -4, which BaseScreen.isRightKey does not accept.
	 */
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
	public final void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}
	/**
	 * Changes only selectedState. The public focused field that BaseScreen checks for soft-key
	 * labels is not touched here.
	 */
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
	public final void setHeaderColor(int headerColor){
		this.headerColor = headerColor;
	}
	public final void setBodyTextColor(int bodyTextColor){
		this.bodyTextColor = bodyTextColor;
	}
	/**
	 * The key code is stored with the label in leftKeyCode. showDialog passes -1.
	 */
	public final void setLeftCommand(String text, int key){
		setLeftText(text);
		leftKeyCode = key;
	}
	public final void setLeftText(String text) {
		this.leftText = text;
	}
    /**
     * Assigns the fields directly, so subclass overrides of setX and setY do not run. ScrollList
     * overrides this so that its items move too.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    public final void setRightCommand(String text, int key){
    	setRightText(text);
    	rightKeyCode = key;
    }
	public final void setRightText(String text) {
		this.rightText = text;
	}    
	public void setVisible(boolean visible) {
		this.visibleFlag = visible;
	}
	public void setX(int x) {
		this.x = x;
	}
	public void setY(int y) {
		this.y = y;
	}
	public final void setFilled(boolean filled) {
		this.filled  = filled;
	}
    public void setWidth(int width) {
    	this.width = width;
    }
}
