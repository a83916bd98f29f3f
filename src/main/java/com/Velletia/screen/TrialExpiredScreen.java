/*
 * Shows the screen reached after a trial ends: when Velletia.ready is set it lists the expired
 * notice with Exit and Login soft keys, otherwise it lists a scrollable "Already registered?" menu
 * with Try and Login. layoutText must run before keyPressed or paint, because both read menuLines,
 * which starts out null. Key presses only set request flags and call repaint; paint then carries
 * out the pending request before drawing anything, either leaving the app, opening LoginScreen or
 * starting a demo session across the other screens.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.ImageWidget;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TrialExpiredScreen extends BaseScreen {
	
	private String expiredText = "Trial expired, please register.|Web: www.acme.example";
	public Vector expiredLines;
	
	private String menuText = "Already registered?|  |  Yes - Login|  No  - Free trial";
	public Vector menuLines = null;
	
	/**
	 * Filled in by layoutText; keyPressed keeps scrollIndex between 0 and menuLines.size() -
	 * visibleRows, so the drawn window never runs past the last line.
	 */
	public int visibleRows;
	public int scrollStep;
	public int scrollIndex;
	public boolean exitRequested;
	public boolean webRequested;
	public boolean registerRequested;
	public boolean loginRequested;
	public int lineHeight = 0;
	public int scrollThumbHeight;
	public int scrollBarWidth;
	public boolean scrollable;
	public int textWidth = 100;
	
/**
* Constructor.
*/
public TrialExpiredScreen()
{
	super();
	
	scrollBarWidth = 5;
	scrollThumbHeight = 10;		
	scrollable = false;
	webRequested = false;
	
	exitRequested = false;
	
	registerRequested = false;
		
	loginRequested = false;
}

/**
* Wraps the texts to the screen width and works out whether the menu text has to scroll.
*/
public void layoutText() {
	
	textWidth = screenWidth - 10;
	
	menuLines = Velletia.wrapText(menuText, textWidth, Theme.fontPlainMedium);
	expiredLines = Velletia.wrapText(expiredText, textWidth, Theme.fontPlainMedium);

	lineHeight = Theme.fontPlainMedium.getHeight() + 3;
	
	scrollIndex = 0;
	
	contentTop = 35;
	
	// One row is held back from the space under contentTop; for example, screenHeight 160 and
	// lineHeight 15 give (160 - 35 - 15) / 15 = 7 rows.
	visibleRows = (screenHeight - contentTop  - lineHeight) / lineHeight;
	
	if (menuLines.size() > visibleRows) {		
		scrollable = true;
		
		// Spreads the thumb's travel over every scroll position; with 9 lines, 7 visible rows and
		// the numbers above, scrollStep is (160 - 35 - 15 - 10) / (9 - 7 + 1) = 33.
		scrollStep = (screenHeight - contentTop - lineHeight - scrollThumbHeight) / (menuLines.size() - visibleRows + 1);
	} else {
		scrollable = false;
	}
}

protected void buildLayout()
{
	// * Load the logo *
	ImageWidget background = null;
	
	try {
		background = new ImageWidget("/Res/icons/velletia.png");
	} catch (IOException e) {
		Velletia.showError(e);
	}		
	
	int imageX = (screenWidth - background.getWidth()) / 2;
	
	background.setPosition(imageX, 20);
	
	addWidget(background);
		
}

protected void updateLayout() {
	// The labels follow keyPressed: the left key exits when ready and otherwise sets
	// loginRequested, while the right key always sets registerRequested.
	if (Velletia.ready)
	{
		setLeftLabel("Exit(*)");
		setRightLabel("Login(#)");
	}
	else
	{
		setLeftLabel("Try(*)");
		setRightLabel("Login(#)");
	}	
}

public void handleKey(int keyCode)
{
}

/** Create the menus that belong to this screen. */
protected void initMenu()
{
}

public void initCanvas()
{
	super.initCanvas();
	
	setPopup(null);
}

public void keyPressed(int keyCode) {
	if (getGameAction(keyCode) == Canvas.FIRE && (keyCode != '5'))
	{
		// ignored
	}
	else if (getGameAction(keyCode) == Canvas.DOWN && (keyCode != '8'))
	{
		// Moving down stops once the last menu line is inside the visible window.
		if (scrollIndex + visibleRows < menuLines.size()) {
			scrollIndex++;
		}
	}
	else if (getGameAction(keyCode) == Canvas.UP && (keyCode != '2'))
	{
		if (scrollIndex < menuLines.size() && scrollIndex > 0) {
			scrollIndex--;	
		}
	}
	else if (getGameAction(keyCode) == Canvas.RIGHT && (keyCode != '6'))
	{
		// ignored
	}
	else if (getGameAction(keyCode) == Canvas.LEFT && (keyCode != '4'))
	{
		// ignored
	}
	else if (isLeftKey(keyCode))
	{
		// The left soft key and '*' trigger the same request, as do the right soft key and '#'.
		if (Velletia.ready)
		{
			exitRequested = true;	
		}
		else
		{
			loginRequested = true;
		}
	}
	else if (isRightKey(keyCode))
	{
		registerRequested = true;
	}
	else if (keyCode == '*')
	{
		if (Velletia.ready)
		{
			exitRequested = true;	
		}
		else
		{
			loginRequested = true;
		}
	}
	else if (keyCode == '#')
	{
		registerRequested = true;
	}
	
	repaint();
}

/**
* Draws the screen to the screen buffer.
* Requested actions are carried out here before anything is drawn.
*
* @param g
*/
public void paint(Graphics g)
{	
	
	// There is no return after destroyApp, so the screen is still drawn in this pass.
	if (exitRequested)
	{
		Velletia.instance.destroyApp(false);
		exitRequested = false;
	}	
	else if (registerRequested)
	{
		System.gc();
		
		LoginScreen cs = new LoginScreen(this);
		cs.initCanvas();
		
		Velletia.instance.display.setCurrent(cs);
		
		registerRequested = false;
		
		return;
	}
	else if (loginRequested)
	{
		// start the free trial with an empty profile
		loginRequested = false;
		Velletia.demoMode = true;
		
		UserProfile userProfile = UserProfile.getInstance();
		
		userProfile.setUserId("");
		// A blank callback entry is added only when the list is empty, so an existing list of
		// numbers is kept.
		if (userProfile.callbackNumbers.size() == 0)
		{
			userProfile.callbackNumbers = new Vector();
			userProfile.callbackNumbers.addElement("");
			userProfile.setPrimaryPhone("");
			userProfile.setCurrentCallback("");
		}
		
		userProfile.save();
		// The four screens are reinitialized so they read the emptied profile, and
		// BuyCreditsScreen's handleKey then ignores both soft keys while leftDisabled and
		// rightDisabled are set.
		for (int i = 0; i < 4; i++) {
			transition.screens[i].initCanvas();
		}
		
		((BuyCreditsScreen)transition.getSecondScreen()).rightDisabled = true;
		((BuyCreditsScreen)transition.getSecondScreen()).leftDisabled = true;	
		
		transition.resetToStart();
		return;
	}
	else if (webRequested)
	{
		try {
			Velletia.instance.platformRequest("http://www.acme.example:80/wap");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		webRequested = false;
		
		return;
	}

	super.paint(g);	
	
	g.setFont(Theme.fontPlainMedium);
	
	// Centered on the first menu line's width; the expired lines reuse the same x.
	int xOffset = (screenWidth - Theme.fontPlainMedium.stringWidth(((String)menuLines.elementAt(0)))) >> 1;
	
	int yOffset = contentTop + 10;
	
	g.setColor(Theme.colorSelection);
		
	if (Velletia.ready)
	{
		for (int i = 0; i < expiredLines.size(); i++) {
			g.drawString(((String)expiredLines.elementAt(i)), xOffset, yOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);			
		}
	}
	else
	{
		if (scrollable) {
			g.setColor(Theme.colorSelection);
			// Outline of the scroll track, whose height is screenHeight - contentTop - 50.
			g.drawRect(xOffset + textWidth, yOffset, scrollBarWidth - 2, screenHeight - contentTop - 50);
			
			for (int i = 0; i < visibleRows; i++) {
				if (scrollIndex + i != menuLines.size())
					g.drawString(((String)menuLines.elementAt(scrollIndex + i)), xOffset + 5, yOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			
			//fill the inside scroll box
			g.setColor(Theme.colorHeader);
			
			// When the last line is visible the thumb is pinned to the bottom of the track,
			// because scrollIndex * scrollStep, rounded down, can stop short of it.
			if ((scrollIndex + visibleRows == menuLines.size())) {
				g.fillRect(xOffset + textWidth, yOffset + screenHeight - (contentTop + 50) - scrollThumbHeight, scrollBarWidth - 1, scrollThumbHeight);
			} else  
				g.fillRect(xOffset + textWidth, yOffset + 1 + scrollIndex * scrollStep, scrollBarWidth - 1, scrollThumbHeight);
			
		} else {	//not scrollable
		
			for (int i = 0; i < menuLines.size(); i++) {			
				g.drawString(((String)menuLines.elementAt(i)), xOffset, yOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);			
			}
		}
	}
}

protected void loadContent() {
	
}

}
