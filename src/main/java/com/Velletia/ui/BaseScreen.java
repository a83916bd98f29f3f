/*
 * Base canvas for full-screen screens that paints its widgets, a focus ring, an optional popup and
 * three soft-key labels into one static off-screen image, then copies it to the display. The first
 * paint calls initCanvas, which sizes the shared buffers once, creates the widget list and then
 * runs the subclass hooks initMenu, buildLayout, updateLayout and loadContent in that order. Key
 * presses go to the popup if one is set; otherwise they go to the focused widget and then to the
 * subclass handleKey. Pointer taps become soft-key presses, or they focus or fire a widget.
 */
package com.Velletia.ui;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;
import com.Velletia.screen.LoginScreen;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends Canvas{
	/**
	 * Receives keys and gets the rounded focus ring; change it through setFocus so the previous
	 * widget is unfocused first.
	 */
	public Widget focusedWidget;
	protected com.Velletia.screen.ScreenTransitionCanvas transition=null;
	/**
	 * While non-null, this widget takes every key press and is painted over the other widgets, and
	 * the screen outside its bounds is dimmed.
	 */
	public Widget popupWidget;
	/**
	 * Y coordinate just below the title divider, set by initTitleBar for subclasses to lay content
	 * out from.
	 */
	protected int contentTop;
	protected Graphics bufferGraphics;
    private boolean leftArrowHidden=false;
    /**
     * Shared by all screens and created once, by the first screen whose initCanvas runs.
     */
    public static Image backBuffer = null;
    public ImageWidget titleIcon;
	private boolean rightArrowHidden=false;
	private String leftLabel;
	private String centerLabel;
	private String rightLabel;
	/**
	 * Top of the soft-key label row: screen height minus the title font height minus 2, e.g. 320 -
	 * 16 - 2 = 302; widget painting is clipped above it.
	 */
	public static int softKeyTop=0;
	public static byte leftSoftKey=-6;
	public static byte rightSoftKey=-7;
	public static byte fireKey=-5;
	
	public boolean leftHighlight=false;
	public boolean rightHighlight=false;
	public static int screenWidth,screenHeight; 
	public boolean clipDisabled=false;
	public BaseScreen(){
		setFullScreenMode(true);
	}
	/**
	 * Null until initCanvas runs, so addWidget only works from the hooks initCanvas calls or
	 * later; before that it throws NullPointerException.
	 */
	private Vector widgets = null;
    public void onAction(int actionCode){
    	
    }
	public final void addWidget(Widget w) {
		widgets.addElement(w);
	}
	/**
	 * Darkens the region except the rectangle (hx, hy, hwidth, hheight), which is compared with
	 * offsets inside the region and so matches screen coordinates when x and y are 0, as both
	 * callers pass. Only pixels on even rows and even columns get alpha 150, and redrawing them
	 * over black gives a stippled shade. width*height must fit in pixelBuffer, which holds
	 * screenWidth*screenHeight pixels.
	 */
	private void dimRegion(Image img, int x, int y, int width, int height, int hx, int hy, int hwidth, int hheight) {
	    // (byte)150 is -106, but shifting by 24 drops the sign-extended high bits, so alpha << 24
	    // is 0x96000000.
	    final byte alpha=(byte) 150;
	    if (Velletia.instance.display.numAlphaLevels() == 2) {
	        // Skip dimming on two-level alpha displays
	        return;
	    }
	
	    int[] argb = pixelBuffer;
	
	    // Get ARGB pixels of the region
	    img.getRGB(argb, 0, width, x, y, width, height);
	
	    for (int i = 0; i < height; i += 2) {
	        for (int j = 0; j < width; j += 2) {
	            int qq = hx;
	            int ww = hx + hwidth;
	            int ee = hy;
	            int rr = hy + hheight;
	
	            if (((qq <= j && j < ww) && (ee <= i && i < rr)) == false) {
	                argb[j + (i * width)] = ((alpha << 24) | argb[j + (i * width)] & 0xFFFFFF);
	            }
	        }
	    }
	    // The black fill comes first so the partly transparent pixels blend toward black, not
	    // toward the old picture.
	    Graphics data=img.getGraphics();
	    data.setColor(Theme.colorBlack);
	    data.fillRect(x, y, width, height);
	    data.drawRGB(argb, 0, width, x, y, width, height, true);
	}
	/**
	 * Places the left arrow at (7, 7), centres the icon and title as a group with a gap of a
	 * quarter icon width, puts the right arrow 7 pixels from the right edge and a 6-pixel divider
	 * under the icon. Example: a 240-pixel screen, 24-pixel icon and 100-pixel title give icon x
	 * (240 - 130) / 2 = 55 and text x 85. With a 16-pixel-high title the text y is (36 - 16) / 2 =
	 * 10, the divider sits at 31 and contentTop is 34.
	 */
	protected final void initTitleBar(String iconFile,String text){
		ImageWidget leftArrow=null;
		ImageWidget rightArrow=null;
		titleIcon=null;
		try {
     	   leftArrow=new ImageWidget("/Res/icons/left_arrow.png");
     	   rightArrow=new ImageWidget("/Res/icons/right_arrow.png");
     	   titleIcon=new ImageWidget(iconFile);
       }catch (IOException e) {
       	e.printStackTrace();
       }
		titleField=new EditField(text+"  ");
		titleField.deactivate();
		titleField.setFont(Theme.fontDefault);
		titleField.fitHeight();
     	titleField.fitWidth();
		Divider div=new Divider();
		div.setShowLine(true);
        int availableWidth = screenWidth;
        int x = 0;
        int y = 0;
        int iconTop = 7;
        leftArrow.setPosition(7, iconTop);
        addWidget(leftArrow);
        // Kept so paintContent and pointerPressed can skip the arrows while they are hidden.
        this.leftArrow=leftArrow;
        x = (availableWidth - (titleIcon.getWidth() + titleIcon.getWidth()/4 + titleField.getWidth())) / 2;
        titleIcon.setPosition(x, iconTop);
        addWidget(titleIcon);
        x += titleIcon.getWidth() + titleIcon.getWidth()/4;
        y = (iconTop + titleIcon.getHeight()+5 - titleField.getHeight()) / 2;
        titleField.setX(x);
        titleField.setY(y);
        addWidget(titleField);
        x = screenWidth - iconTop - rightArrow.getWidth();
        rightArrow.setPosition(x, iconTop);
        addWidget(rightArrow);
        this.rightArrow=rightArrow;
        y = iconTop + titleIcon.getHeight();
        div.setBounds(0, y, screenWidth, 6);
        addWidget(div);
        contentTop = y + (div.getHeight() >> 1);
	}
    protected abstract void initMenu();
    protected abstract void updateLayout();
    protected abstract void buildLayout();
    /**
     * A popup takes the key alone. Otherwise the focused widget sees it first and then handleKey
     * runs, unless the focused widget is a T9TextInput with its menu visible; then the key only
     * closes the menu, and only if the menu is active. Every key ends with a repaint.
     */
    public void keyPressed(int key){
		super.keyPressed(key);
		if(popupWidget!=null)
			popupWidget.handleKey(key, getGameAction(key));
		else {
			if(focusedWidget!=null){
				focusedWidget.handleKey(key, getGameAction(key));
			}
			if(!(focusedWidget instanceof T9TextInput&&((T9TextInput)focusedWidget).menuVisible)){
				handleKey(key);
			}else{
				if(((T9TextInput)focusedWidget).menuActive){
					((T9TextInput)focusedWidget).menuActive=false;
					((T9TextInput)focusedWidget).menuVisible=false;
				}
		}
		}
		repaint();
    }
    /**
     * The dialog is only built and returned, with OK on the right and a one-space left label, both
     * with key -1. Passing it to setPopup is what makes it take keys, get painted and dim the
     * screen.
     */
    public final PopupContainer showDialog(String message){
    	PopupContainer container=new PopupContainer(this);
    	EditField text=new EditField(message);
    	text.deactivate();
        text.setFont(Theme.fontSmall);
        text.fitHeight();
        text.fitWidth();
        container.addChild(text);
        container.layout(screenWidth/2, 30);
        container.setRightCommand("OK", -1);
        container.setLeftCommand(" ",-1);
    	return container;
    }
    public final String getCenterLabel(){
    	return centerLabel;
    }   
    public final String getLeftLabel(){
    	return leftLabel;
    }
    public final String getRightLabel(){
    	return rightLabel;
    }
	static int [] pixelBuffer=null;
	/**
	 * The first paint initializes the screen. Each paint then redraws the whole frame into the
	 * shared back buffer and copies it out with one drawImage.
	 */
	public void paint(Graphics g){
		if(!ready){
			initCanvas();
		}
		bufferGraphics=backBuffer.getGraphics();
		paintBackground(bufferGraphics);
		paintContent(bufferGraphics,0,0);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
    /**
     * Takes the soft-key labels from the same source paintContent uses: the focused popup, then
     * the focused widget, then the screen. A tap in a label zone acts as that soft key. Otherwise
     * the first widget in insertion order whose bounds strictly contain the point gets focus, and
     * tapping the widget that already has focus sends fireKey after the loop.
     */
    public final void pointerPressed(int x, int y){
    	if(!Velletia.busy)
    	Velletia.busy=true;
    	String leftText=null;
    	String rightText=null;
    	if (popupWidget != null&&popupWidget.focused) {
            leftText = popupWidget.getLeftText();
            rightText = popupWidget.getRightText();
        }else if (focusedWidget != null&&focusedWidget.focused) {
            leftText = focusedWidget.getLeftText();
            rightText = focusedWidget.getRightText();            
        }else{
        	leftText=getLeftLabel();
        	rightText=getRightLabel();
        }
        byte key=-100;
        // The left zone runs from x 1 to the label width plus 10 and covers y below the screen
        // height minus the title font height minus 10; e.g. with a 16-pixel font on a 320-pixel
        // screen, y must exceed 294.
        if(leftText!=null&&x>0&&x<Theme.fontTitle.stringWidth(leftText)+10&&y>getHeight()-Theme.fontTitle.getHeight()-10){
        	keyPressed(leftSoftKey);
        	return;
        }
        else if(rightText!=null&&x>getWidth()-Theme.fontTitle.stringWidth(rightText)-10&&x<getWidth()&&y>getHeight()-Theme.fontTitle.getHeight()-10){
        	keyPressed(rightSoftKey);
        	return;
        }
        for (Enumeration e = widgets.elements(); e.hasMoreElements();) {
            Widget widget = (Widget)e.nextElement();
            if ((leftArrowHidden && widget.equals(leftArrow)) || (rightArrowHidden && widget.equals(rightArrow))) {
                continue;

            } else if ((x <= widget.x) || (x>=widget.x+widget.getWidth()) || y<=widget.y || y>=widget.y+widget.getHeight()) {
                continue;

            }
            if (focusedWidget != widget) {
                setFocus(widget);
                // Focusing an EditField on a LoginScreen or CallScreen also sets the right label
                // from the field. A "Login" or "Call" field gets a label naming that action, and
                // an insert-mode field on CallScreen gets the delete label. Any other field clears
                // the label on LoginScreen; on CallScreen the label is left unchanged.
                if(this instanceof LoginScreen){
                	if(widget instanceof EditField){
                		if(((EditField)widget).getText().equals("Login"))
                	setRightLabel("Login(#)");
                		else
                			setRightLabel("");
                	}
                }else if(this instanceof com.Velletia.screen.CallScreen){
                	if(widget instanceof EditField){
                		if(((EditField)widget).getText().trim().equals("Call"))
                        	setRightLabel("Call(#)");
                		else if(((EditField)widget).insertMode)
                        setRightLabel("Delete(#)");
                	}
                	
                }
                repaint();
            } else {
            	key=fireKey;
            }
            break;
        }
        if(key!=-100){
        	keyPressed(key);
        }
        
    }
    protected abstract void loadContent();
    public final void setFocus(Widget w) {
		if (focusedWidget != null) {
			focusedWidget.setFocused(false);
		}
		focusedWidget = w;
		if (focusedWidget != null) {
			focusedWidget.setFocused(true);
		}

	}
	/**
	 * Only the first screen to initialize sets screenWidth, screenHeight, softKeyTop, backBuffer
	 * and pixelBuffer; later screens reuse them but each gets a fresh widget list. ready is set
	 * last, so paint keeps calling this until one call has completed.
	 */
	public void initCanvas() {
		if(backBuffer==null){
			screenWidth=getWidth();
			screenHeight=getHeight();		
			backBuffer = Image.createImage(screenWidth, screenHeight);
			softKeyTop=screenHeight-Theme.fontTitle.getHeight()-2;
			pixelBuffer = new int[screenWidth*screenHeight];
		}
		widgets = new Vector();
		initMenu();
		buildLayout();
		updateLayout();
		loadContent();
		if(backgroundImage==null)
			loadBackground("/Res/icons/background.png");
		transition=com.Velletia.screen.ScreenTransitionCanvas.getInstance();
		ready=true;
	}
	/**
	 *  set popup for overlay windows
	 */
	public final void setPopup(Widget w) {
		if (popupWidget != null) {
			popupWidget.setFocused(false);
		}
		popupWidget = w;
		if (popupWidget != null) {
			popupWidget.setFocused(true);
		}
	}
    public boolean ready=false;
	/**
	 * Loaded once for all screens; if loading fails it stays null and paintBackground fills white.
	 */
	private static Image backgroundImage=null;
	public final boolean isLeftKey(int key){
		switch(key){
			case -6:
			case 21:
			case -21:
				return true;
			default: return false;
		}
	}
	public final boolean isRightKey(int key){
		switch(key){
			case -7:
			case 22:
			case -22:
				return true;
			default: return false;
		}
	}	
	private void loadBackground(String backgroundFile) {
		try {
			if (backgroundImage == null) {
				backgroundImage = Image.createImage(backgroundFile);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Tiles from the top-left corner with one extra tile per direction, e.g. 240 / 64 + 1 = 4
	 * columns covering 256 pixels; on an exact multiple the extra tile lies off-screen.
	 */
	public final void paintBackground(Graphics g){
		if (backgroundImage != null) {
			int bgW = backgroundImage.getWidth();
			int bgH = backgroundImage.getHeight();
			int horCount = screenWidth / bgW + 1;
			int verCount = screenHeight / bgH + 1;
			for (int i = 0; i < horCount; i++) {
				for (int j = 0; j < verCount; j++) {
					g.drawImage(backgroundImage, i * bgW, j * bgH, Graphics.TOP | Graphics.LEFT);
				}
			}
		}else {
			g.setColor(Theme.colorWhite);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		
	}
	private ImageWidget leftArrow=null;
	private ImageWidget rightArrow=null;
	/**
	 * While set, leftArrow is skipped in both painting and hit testing. showArrows clears
	 * both flags.
	 */
	public final void hideLeftArrow(){
		leftArrowHidden=true;
	}
	public final void hideRightArrow(){
		rightArrowHidden=true;
	}
	public final void showArrows(){
		leftArrowHidden = false;
        rightArrowHidden = false;
	}
	/**
	 * Each widget is shifted by the offset, painted and shifted back, so stored positions are
	 * unchanged on return. Widgets, the focus ring and the popup are clipped above softKeyTop
	 * unless clipDisabled is set, and the labels are drawn after the clip is reset to the full
	 * screen.
	 */
	public void paintContent(Graphics g, int offsetX, int offsetY) {
		if(!clipDisabled)
			g.setClip(0,0,screenWidth,softKeyTop);
		for (Enumeration e = widgets.elements(); e.hasMoreElements();) {
            Widget w = (Widget)e.nextElement();
            if ((leftArrowHidden && w.equals(leftArrow)) || (rightArrowHidden && w.equals(rightArrow))) {
                continue;
                
            }
            w.setX(w.getX() + offsetX);
            w.setY(w.getY() + offsetY);
            w.paint(g);
            w.setX(w.getX() - offsetX);
            w.setY(w.getY() - offsetY);
        }
		// The ring lies one pixel outside the focused widget on every side.
		if (null != focusedWidget) {
			int x = focusedWidget.getX() + offsetX - 1;
            int y = focusedWidget.getY() + offsetY - 1;
            int width = focusedWidget.getWidth() + 2;
            int height = focusedWidget.getHeight() + 2;
			g.setColor(focusedWidget.borderColor);
			g.drawRoundRect(x, y, width, height, 6, 6);
		}
		if (null != popupWidget) {
            popupWidget.setX(popupWidget.getX() + offsetX);
            popupWidget.setY(popupWidget.getY() + offsetY);
            popupWidget.paint(g);
            popupWidget.setX(popupWidget.getX() - offsetX);
            popupWidget.setY(popupWidget.getY() - offsetY);
		}
		String leftText=null;
        String centerText=null;
        String rightText=null;
		g.setClip(0,0,screenWidth,screenHeight);
		if(clipDisabled)
			offsetY=0;
		g.setFont(Theme.fontDefault);
		g.setColor(Theme.colorLink);
		// If the chosen source has a null label, that position stays empty even when another
		// source has a label.
		if(popupWidget!=null &&popupWidget.focused){
        	leftText=popupWidget.getLeftText();
        	centerText=popupWidget.getCenterText();
        	rightText=popupWidget.getRightText();
		}else if(focusedWidget!=null && focusedWidget.focused){
			leftText=focusedWidget.getLeftText();
        	centerText=focusedWidget.getCenterText();
        	rightText=focusedWidget.getRightText();
		}else{
		leftText=getLeftLabel();
    	centerText=getCenterLabel();
    	rightText=getRightLabel();
		}
		if(leftText!=null){
			if(leftHighlight){
				int c=g.getColor();
				g.setColor(Theme.colorGray);
				g.drawString(leftText, offsetX, softKeyTop+1+offsetY, Graphics.TOP|Graphics.LEFT);
				g.setColor(c);
			}else
			g.drawString(leftText, offsetX, softKeyTop+1+offsetY, Graphics.TOP|Graphics.LEFT);
		}
		if(centerText!=null){
			g.drawString(centerText, (screenWidth-Theme.fontTitle.stringWidth(centerText))/2+offsetX, softKeyTop+1+offsetY, Graphics.TOP|Graphics.LEFT);
		}
		if(rightText!=null){
			if(rightHighlight){
				int c=g.getColor();
				g.setColor(Theme.colorGray);
				g.drawString(rightText, screenWidth-Theme.fontTitle.stringWidth(rightText)+offsetX, softKeyTop+1+offsetY, Graphics.TOP|Graphics.LEFT);
				g.setColor(c);
			}else
			g.drawString(rightText, screenWidth-Theme.fontTitle.stringWidth(rightText)+offsetX, softKeyTop+1+offsetY, Graphics.TOP|Graphics.LEFT);
		}
		// cover the screen with a semitransparent layer
		if(popupWidget!=null){
			
			// If any label is shown, only the area above softKeyTop is dimmed and the label row
			// stays undimmed; with no labels the whole screen is dimmed. Dimming writes straight
			// into backBuffer.
			if(leftText!=null||centerText!=null||rightText!=null)
				dimRegion(backBuffer, 0, 0, screenWidth, softKeyTop,
						popupWidget.getX(), popupWidget.getY(), popupWidget
								.getWidth(), popupWidget.getHeight());
			else
				dimRegion(backBuffer, 0, 0, screenWidth, screenHeight,
						popupWidget.getX(), popupWidget.getY(), popupWidget
								.getWidth(), popupWidget.getHeight());
		}
	}
	public abstract void handleKey(int key);
	public EditField titleField;
	public final void setLeftLabel(String label){
		this.leftLabel=label;
	}	
	public final void setRightLabel(String label){
		this.rightLabel=label;
	}
	public final void showNotify(){
		
	}
	public final void hideNotify(){
		// Only flags a pending transition; showNotify does nothing.
		Velletia.transitionPending=true;
	}
}
