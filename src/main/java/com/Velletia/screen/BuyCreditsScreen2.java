/*
 * Runs a screen for buying credits: the user picks one of three fixed amounts and a card type with
 * left/right keys, types an expiry date and a card number into two edit fields, confirms in a
 * popup, and a background thread posts the data. handleKey moves focus among four rows through
 * nextRow and previousRow, and the left soft key or star opens confirmDialog. Choosing Yes reaches
 * onSelect, which sets connecting; paint then shows a connecting box and starts run() once.
 * HttpPoster reports back through onResponse and onResult, which set the status flags that paint
 * and keyPressed read. buildLayout creates the fields, dialogs and scrollOffsets that paint,
 * handleKey and run all read, so it has to run first.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.EditField;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.PopupContainer;
import com.Velletia.ui.SelectionListener;
import com.Velletia.util.CipherUtil;
import com.Velletia.util.HttpPoster;
import com.Velletia.util.ResponseListener;
import com.Velletia.util.SyncThread;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;

import java.util.Calendar;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class BuyCreditsScreen2 extends BaseScreen implements 
Runnable, ResponseListener, SelectionListener
{
	//labels  
	private String amountLabel = "Amount : ";
	/**
	 * Values cycled by LEFT/RIGHT while the amount row is focused; each is two characters long,
	 * which run relies on when it sends a fixed amount length.
	 */
	private String[] amounts = new String[]{"10", "20", "50"}; 
	/**
	 * Starts at 1, the second amount, and initCanvas resets it to 1 each time.
	 */
	private int amountIndex = 1; 
	/**
	 * Vertical shift for each scroll position, indexed by scrollIndex; paint subtracts the chosen
	 * entry from every row's y. It holds rowCount+1 entries.
	 */
	private int[] scrollOffsets;
	/**
	 * overflowCount counts the height checks in buildLayout whose running totalHeight passed the
	 * space between topMargin and softKeyTop; rowCount is the number of selectable rows.
	 */
	private int overflowCount, rowGap = 2, contentX, topMargin, rowCount = 4,
	totalHeight = 0;
	
	private String[] cardTypes = new String[]{"VISA", "MC", "AMEX"};     
						   
	//input widgets
	public EditField expirationField, cardNumberField; 
	/**
	 * selectedRow runs from 0 to 3: amount, card type, expiration, card number, in the order the
	 * nextRow switch uses.
	 */
	private int cardNumberHeight, scrollIndex, selectedRow, //row/scrolling-related 
	labelRowHeight, expirationHeight, rowOffset;
	/**
	 * Index into cardTypes; it wraps the same way as amountIndex.
	 */
	public int cardTypeIndex = 0; 
	
	//popup stuff
	private PopupContainer confirmDialog, connectingDialog;  
	  
	/**
	 * These two flags decide which index LEFT/RIGHT changes and which row paint highlights;
	 * nextRow and previousRow clear both before setting at most one.
	 */
	public boolean cardTypeFocused = false, amountFocused = true, 
	//processing and status handling
	connecting, requestSucceeded, returnRequested, showingStatus;
	public String cardNumber = "", statusMessage;   
	/**
	 * Static, so shared by every instance; requestStarted keeps paint from starting a second
	 * request thread, and onResult sets it back to false.
	 */
	public static boolean requestDone = false, requestStarted = false;  
	
	/**
	 * Set when any height check overflows; it gates scrolling in nextRow/previousRow and the
	 * scroll indicator in paint.
	 */
	private boolean scrollable = false;
	private BaseScreen parentScreen = null;    

	
	/**
	 * Only stores the screen that paint switches back to; widgets are built later in buildLayout.
	 */
	public BuyCreditsScreen2(BaseScreen parentScreen) 
	{              
		this.parentScreen = parentScreen;           
	}

	/**
	 * Builds the rows top to bottom, adding each row's height and a gap to totalHeight and
	 * checking it against softKeyTop-topMargin, so topMargin must already be set. Example with
	 * font height 14 and rowGap 2: rowOffset is 16, then the card type row brings totalHeight to
	 * 16+2+16 = 34.
	 */
	protected final void buildLayout()
	{
		//amount row
		rowOffset = Theme.fontPlainMedium.getHeight()+rowGap; 
		
		totalHeight = rowOffset; 
		
		if(totalHeight > softKeyTop-topMargin)
		{ 
			scrollable = true;
			overflowCount++;
		} 
		
		//card type row
		labelRowHeight = Theme.fontPlainMedium.getHeight()+rowGap;
		totalHeight += rowGap+labelRowHeight;
		
		if(totalHeight > softKeyTop-topMargin)
		{ 
			scrollable = true;
			overflowCount++;
		}
		
		//credit card number     
		cardNumberField = new EditField();
		cardNumberField.setInputMode(100);     
		cardNumberField.activate();
		cardNumberField.openOnBack = false;
		cardNumberField.autoWrap = false;
		cardNumberField.setTextColor(Theme.colorLink);
		cardNumberField.noHighlight = true;
		cardNumberField.setFont(Theme.fontPlainMedium);
		cardNumberField.fitHeight();
		// Sized for a 20-character sample, so with autoWrap off a number of that length stays on
		// one line.
		cardNumberField.fitWidthFor("01234567890123456789");
		cardNumberField.setText(cardNumber);
		cardNumberField.showCursor = true;
		cardNumberField.borderColor = Theme.colorSelection;
		cardNumberField.insertMode = false;
		cardNumberField.openTextBox("Credit Number"); 
		addWidget(cardNumberField);
		
		// Centers the card number field; the shift halves the leftover width, e.g. screen 240 and
		// field 200 give contentX 20.
		contentX = (BaseScreen.screenWidth-cardNumberField.getWidth())>>1;
		
		// The card number row's height counts one extra font line on top of the field and the gap.
		cardNumberHeight = cardNumberField.getHeight()+Theme.fontPlainMedium.getHeight()
		+rowGap;
		//total height check  
		totalHeight += rowGap+cardNumberHeight;
		
		if(totalHeight > softKeyTop-topMargin)
		{ 
			scrollable = true;
			overflowCount++;
		}
		
		//expiration    
		expirationField = new EditField();
		expirationField.setInputMode(TextField.NUMERIC);  
		expirationField.openOnBack = false;
		expirationField.autoWrap = false;   
		expirationField.setFont(Theme.fontPlainMedium);   
		expirationField.fitHeight();
		expirationField.fitWidthFor("45-01234");
		expirationField.showCursor = true;   
		
		//defaults to the current month
		Calendar instance = Calendar.getInstance();
		    
		// Calendar.MONTH is zero-based, hence the +1; March gives 2+1 = 3.
		String year = instance.get(Calendar.YEAR)+"", 
				month = (instance.get(Calendar.MONTH)+1)+""; 
		
		// Pads to two digits, so 3 becomes "03" and the default text is "03-" followed by the
		// year.
		if(month.length() == 1) month = "0"+month;    
		
		expirationField.setText(month+"-"+year);  
 
		expirationField.insertMode = false;
		expirationField.openTextBox("Month(MM)");
		addWidget(expirationField); 
		    
		expirationHeight = expirationField.getHeight()+rowGap; 
		//total height check
		totalHeight += rowGap+expirationHeight;     
		
		if(totalHeight > softKeyTop-topMargin)
		{ 
			scrollable = true;
			overflowCount++;
		}
		
		connectingDialog = new PopupContainer(this);
		connectingDialog.visible = false;
		EditField inputText = new EditField("Connecting...");
		inputText.deactivate();
		inputText.setFont(Theme.fontPlainLarge);
		inputText.fitHeight();
		inputText.fitWidth();
		connectingDialog.addChild(inputText);
		ImageWidget icon;
		// If the icon fails to load, the error is reported and the dialog is laid out with the
		// text alone.
		try
		{   
			icon = new ImageWidget("/Res/icons/calling.png");        
			connectingDialog.addChild(icon);
		}  
		catch(Exception e){ Velletia.showError(e); }
		
		connectingDialog.layout(BaseScreen.screenWidth/2, 40);      
		
		// currentY steps past the amount row and the card type row, so the expiration field lands
		// in the third row and the card number field in the fourth; the expiration field starts
		// after the label width so it lines up with the value column above.
		int originY = topMargin, currentY;  
		//card type row         
		currentY = originY + (rowOffset+rowGap);    
		
		//expiration row    
		currentY += labelRowHeight+rowGap;
		expirationField.setX(contentX+
				Theme.fontPlainMedium.stringWidth(amountLabel)+2);
		expirationField.setY(currentY+2);	
		
		//credit card number row  
		currentY += expirationHeight+rowGap; 
		cardNumberField.setX(contentX);
		cardNumberField.setY(currentY+2);  
		
		// Each entry adds one more row height and gap to the one before; with font height 14 and
		// rowGap 2, entry 1 is 18 and entry 2 is 36.
		scrollOffsets = new int[rowCount+1];
		scrollOffsets[0] = 0;
		scrollOffsets[1] = labelRowHeight+rowGap;
		scrollOffsets[2] = labelRowHeight+rowOffset+2*rowGap;
		scrollOffsets[3] = labelRowHeight+rowOffset+cardNumberHeight+3*rowGap;
		scrollOffsets[4] = labelRowHeight+rowOffset+cardNumberHeight+expirationHeight+4*rowGap;

		//popup dialog
		confirmDialog = new PopupContainer(this, this);     
		// Passing this as the listener sends both commands to onSelect; handleKey replaces this
		// text with the chosen amount before showing it.
		inputText = new EditField("buy       credits?");   
		inputText.deactivate();  
		inputText.setFont(Velletia.bodyFont);
		inputText.fitHeight();
		inputText.fitWidth();
		confirmDialog.addChild(inputText);
		confirmDialog.layout(BaseScreen.screenWidth/2, 30);		
		//31 is the choice id handled in onSelect
		confirmDialog.setLeftCommand("No(*)", -1);   
		// -1 only closes the popup, while 31 makes onSelect start the purchase.
		confirmDialog.setRightCommand("Yes(#)", 31);   
	}
	
    /**
     * keyPressed calls this after a failed status to put back Buy and Back, which are the labels
     * the success path replaces.
     */
    protected final void updateLayout()
    {
		setLeftLabel("Buy(*)");
		setRightLabel("Back(#)");
    }
	
	/**
	 * Each navigation branch excludes its matching digit (5, 8, 2, 4, 6), so those number keys are
	 * not taken as FIRE or arrow moves here.
	 */
	public final void handleKey(int key) 
	{    
		if(getGameAction(key) == FIRE && key != KEY_NUM5)
        { 
        	// FIRE does nothing on this screen.
        	return;  
        }
		else if(getGameAction(key) == DOWN && key != KEY_NUM8)
		{
			nextRow();
			return;
		}   
		else if(getGameAction(key) == UP && key != KEY_NUM2)
		{       
			previousRow();
			return;   
		}
		else if(getGameAction(key) == LEFT && key != KEY_NUM4)
		{    
			if(amountFocused)
			{
				amountIndex--;
				// Wraps around: LEFT from index 0 goes to the last entry, 2.
				amountIndex = amountIndex < 0? amounts.length-1: amountIndex;
			}
			else if(cardTypeFocused)
			{
				cardTypeIndex--;
				cardTypeIndex = cardTypeIndex < 0? cardTypes.length-1: cardTypeIndex;
			}
			return;
		}	
		else if(getGameAction(key) == RIGHT && key != KEY_NUM6)
		{    
			if(amountFocused)
			{
				amountIndex++;
				// RIGHT from the last entry wraps back to 0.
				amountIndex = amountIndex > amounts.length-1? 0: amountIndex;        
			}
			else if(cardTypeFocused)
			{
				cardTypeIndex++;
				cardTypeIndex = cardTypeIndex > cardTypes.length-1? 0: cardTypeIndex;
			}
			return;
		}
 		else if(isLeftKey(key))
		{   
			// The left soft key and star both open the confirmation with the chosen amount, e.g.
			// index 1 gives "buy $20 credits?".
			confirmDialog.setInputText("buy $"+amounts[amountIndex]+" credits?");
			setPopup(confirmDialog);
			return;
		}
		else if(isRightKey(key))     
		{  
			// The right soft key and pound only set the flag; paint does the switch to the parent.
			returnRequested = true;
			return;
		}   
		else if(key == KEY_STAR)
		{
			confirmDialog.setInputText("buy $"+amounts[amountIndex]+" credits?");    
			setPopup(confirmDialog);   
			return;
		}
		else if(key == KEY_POUND)
		{
			returnRequested = true;
			return;
		}
	}   

	//initializing menu (title bar and margins)
	protected final void initMenu() 
	{   
		initTitleBar("/Res/icons/Dollars.png", "Buy Credits"); 
		hideLeftArrow();
		hideRightArrow();  
		
		// Five pixels under the content top; buildLayout's height checks and every row position in
		// paint start from here.
		topMargin = contentTop+5;
		
		amountFocused = true;
	}
	

	/**
	 * Each time the canvas initializes, the selection goes back to the first row with the second
	 * amount and any status box is hidden.
	 */
	public final void initCanvas()
	{
		super.initCanvas();
		UserProfile.getInstance();
		setPopup(null);    
        clipDisabled = true;
        selectedRow = 0;    
        amountIndex = 1;
        showingStatus = false;
	}  
	
	/**
	 * Rows 0 and 1 are chosen with focus flags and no focused widget, while rows 2 and 3 hand
	 * focus to their edit fields.
	 */
	private void nextRow()
	{
		amountFocused = false;
		cardTypeFocused = false;
		selectedRow++;
		// Wraps from the last row back to 0, and the next line then resets scrolling to the top.
		selectedRow = selectedRow > rowCount-1? 0: selectedRow;
		scrollIndex = selectedRow == 0? 0: scrollIndex;
		
		// Example with overflowCount 1: moving to row 2 lifts scrollIndex from 0 to 1, and row 3
		// lifts it to 2; 2+1 is still below 4, so it is kept.
		if(scrollable && selectedRow > overflowCount) 
		{
			scrollIndex++;
			
			if(scrollIndex+overflowCount >= rowCount)
			{
				scrollIndex--;
			}
		}
            
		switch(selectedRow)
		{    
			case 0:
				{
					amountFocused = true;
					setFocus(null);
					setRightLabel("Back(#)");
					titleField.setText("Amount");
					titleField.fitWidth();
					// The shift applies to the whole difference, so with screen 240, text width 80
					// and icon 16, the icon x is (240-80-16-2)>>1 = 71 and the title x is
					// (160>>1)+10 = 90.
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Buy Amount")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Buy Amount")>>1)+10);
				}
				break;
			case 1:
				{
					cardTypeFocused = true;
					setFocus(null);
					setRightLabel("Back(#)");
					titleField.setText("Credit Card Type   ");
					titleField.fitWidth();
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Type")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Type")>>1)+10);
				}
				break; 
			case 2:         
				{
					setFocus(expirationField);
					setRightLabel("Back(#)");
					titleField.setText("Expiration Date   ");
					titleField.fitWidth();
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Expiration Date")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Expiration Date")>>1)+10);
				}
				break;
			case 3:
				{
					setFocus(cardNumberField);   
					setRightLabel("Back(#)"); 
					titleField.setText("Credit Card Num   ");
					titleField.fitWidth();
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Num")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Num")>>1)+10);
				}
				break; 	
		}	 
	}
	
	
	/**
	 * While a status is shown, a key after a failure hides it and is consumed here; after a
	 * success it asks for the return to the parent and still passes the key on to BaseScreen.
	 */
	public final void keyPressed(int keyCode)
	{
		if(showingStatus)
		{
			if(!requestSucceeded)
			{
				popupWidget = null;      
				updateLayout();    
				showingStatus = false;   
				repaint();
				return;
			}
			else
			{   
				setPopup(null);
				returnRequested = true;
				requestSucceeded = false;
			}
		}
		    
		super.keyPressed(keyCode);  
	}
	
	/**
	 * Mirrors nextRow, but the wrap goes from 0 to the fixed row 3.
	 */
	private void previousRow()    
	{
		amountFocused = false;
		cardTypeFocused = false;
		selectedRow--;
		selectedRow = selectedRow < 0? 3: selectedRow;
		
		// scrollIndex moves back only when the row goes above it and never below 0; the wrap to
		// row 3 leaves it unchanged.
		if(scrollable && selectedRow < scrollIndex)
		{  
			scrollIndex--;
			scrollIndex = scrollIndex < 0 ? 0: scrollIndex;
		}       
		    
		switch(selectedRow)
		{    
			case 0:
				{
					amountFocused = true;
					setFocus(null);
					setRightLabel("Back(#)");
					titleField.setText("Amount");
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Amount")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Amount")>>1)+10);
				}
				break;
			case 1:
				{
					cardTypeFocused = true;
					setFocus(null);
					setRightLabel("Back(#)");
					titleField.setText("Credit Card Type   ");
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Type")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Type")>>1)+10);
				}
				break; 
			case 2:
				{
					setFocus(expirationField); 
					setRightLabel("Back(#)");
					titleField.setText("Expiration Date   ");
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Expiration Date")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Expiration Date")>>1)+10);
				}
				break;
			case 3:
				{
					setFocus(cardNumberField); 
					setRightLabel("Back(#)");  
					titleField.setText("Credit Card Num   ");   
					titleIcon.setX(BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Num")-titleIcon.getWidth()-2>>1);
					titleField.setX((BaseScreen.screenWidth-Velletia.bodyFont.stringWidth("Credit Card Num")>>1)+10);
				}
				break;  
		}	 
	}
	
	public final void paint(Graphics g)
	{  
		super.paintBackground(g);   
		
		// The pending return is handled here, after the background is drawn and before anything
		// else, and the flag is cleared so it happens once.
		if(returnRequested)
		{
			Velletia.instance.display.setCurrent(parentScreen);
			returnRequested = false;     
			return;
		}

		int originX = contentX-10;
		int originY = topMargin;  
		  
		//paint the header first
		g.setClip(0, 0, BaseScreen.screenWidth, contentTop+5);
		// Under the header-only clip set above, only the title area is drawn, so scrolled rows
		// never cover it.
		super.paintContent(g, 0, 0); 
		//full screen clip
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		
		int selectorHeightPortion = 10, smallBoxWidth = 5;
		
		if(scrollable)
		{
			//paint the scroll indicator
			g.setColor(Theme.colorSelection);
			  
			// The track spans contentTop to softKeyTop; a 20-pixel thumb moves in equal steps, and
			// the last row is pinned to the bottom. Example: contentTop 30 and softKeyTop 290 give
			// steps of (260-20)/4 = 60, so row 2 draws at 150 and row 3 at 270.
			g.drawRect(BaseScreen.screenWidth-selectorHeightPortion, contentTop, smallBoxWidth, 
					(softKeyTop)-contentTop); 
			int selectionBoxHeight = 20, portionHeight = 
				((softKeyTop-contentTop-selectionBoxHeight)/rowCount);    
			
			if(selectedRow == rowCount-1)
			{
				g.fillRect(BaseScreen.screenWidth-selectorHeightPortion, 
						(softKeyTop-selectionBoxHeight), smallBoxWidth, selectionBoxHeight);
			}
			else
			{    
				g.fillRect(BaseScreen.screenWidth-selectorHeightPortion, 
					contentTop+selectedRow*portionHeight, smallBoxWidth, selectionBoxHeight);
			}     
		}
		
		// Clips rows to the band between topMargin and the soft keys while they scroll.
		g.setClip(0, originY, BaseScreen.screenWidth, softKeyTop-originY);
		
		ImageWidget leftArrow = null, rightArrow = null;
		
		try
		{    
			leftArrow = new ImageWidget("/Res/icons/arrow_left.png");
			rightArrow = new ImageWidget("/Res/icons/arrow_right.png");
		}  
		catch(Exception e){ Velletia.showError(e); }
		
		g.setFont(Theme.fontPlainMedium);
		int fontHeight = Theme.fontPlainMedium.getHeight();

		//paint dollar sign
		g.setFont(Theme.fontDefault);
		// Every row's y subtracts scrollOffsets[scrollIndex], so the content moves up as
		// scrollIndex grows.
		g.drawString("$", originX+
				Theme.fontPlainMedium.stringWidth(amountLabel)-15, topMargin-scrollOffsets[scrollIndex], Graphics.TOP | Graphics.LEFT);  
		g.setFont(Velletia.bodyFont);
		g.drawString(":", originX+
				Theme.fontPlainMedium.stringWidth(amountLabel)-2, topMargin-scrollOffsets[scrollIndex], Graphics.TOP | Graphics.LEFT);   
		g.setColor(Theme.colorSelection);
		
		if(amountFocused)
		{
			//highlight effect when element is focused
			g.setColor(Theme.colorHeader);
			// The highlight is as wide as the first amount's text and sits behind the value, which
			// is then drawn in white.
			g.fillRect(originX+Theme.fontPlainMedium.stringWidth
            (amountLabel)+14, topMargin-scrollOffsets[scrollIndex], 
            Theme.fontPlainMedium.stringWidth(amounts[0]), fontHeight);  
			g.setColor(Theme.colorWhite);
		}
		g.drawString(amounts[amountIndex], originX+Theme.fontPlainMedium.stringWidth
            (amountLabel)+14, topMargin-scrollOffsets[scrollIndex], Graphics.TOP | Graphics.LEFT);    
		leftArrow.setPosition(originX+
				Theme.fontPlainMedium.stringWidth
                (amountLabel)+2, topMargin+2-scrollOffsets[scrollIndex]);    
		// The right arrow sits past the label plus the width of "AMEX", the text used to place
		// both arrows on the amount row.
		rightArrow.setPosition(originX+
				Theme.fontPlainMedium.stringWidth
                (amountLabel+"AMEX")+14, topMargin+2-scrollOffsets[scrollIndex]);
		leftArrow.paint(g);     
		rightArrow.paint(g);   
		          
		g.setColor(Theme.colorSelection);   
		
		//card type row
		originY += rowOffset+rowGap;
		// originY has been moved past the amount row; these steps have to match buildLayout's
		// currentY steps so icons line up with the edit fields.
		ImageWidget imgWidget = null;
		 
		try{ imgWidget = new ImageWidget("/Res/icons/creditcard.png"); }
		catch(Exception e){ Velletia.showError(e); }
		imgWidget.setPosition(originX+
			Theme.fontPlainMedium.stringWidth
            (amountLabel)-imgWidget.getWidth()-4, originY+3-scrollOffsets[scrollIndex]);
		
		imgWidget.paint(g);					
		g.drawString(":", originX+
				Theme.fontPlainMedium.stringWidth
            	(amountLabel)-2, originY-scrollOffsets[scrollIndex], Graphics.TOP | Graphics.LEFT);
		if(cardTypeFocused)
		{
			//highlight effect when element is focused
			g.setColor(Theme.colorHeader);
			g.fillRect(originX+Theme.fontPlainMedium.stringWidth
            (amountLabel)+12, originY-scrollOffsets[scrollIndex], 
            Theme.fontPlainMedium.stringWidth("AMEX"), fontHeight);  
			g.setColor(Theme.colorWhite);
		}          
		g.drawString(cardTypes[cardTypeIndex], originX+Theme.fontPlainMedium.stringWidth
            (amountLabel)+12, originY-scrollOffsets[scrollIndex], Graphics.TOP | Graphics.LEFT);     
		
		
		g.setColor(Theme.colorSelection);   
		
		//expiration row
		originY += labelRowHeight+rowGap;
		// originY has now moved past the card type row to the expiration row.
		imgWidget = null;   
		 
		try{ imgWidget = new ImageWidget("/Res/icons/calendar.png"); }
		catch(Exception e){ Velletia.showError(e); }
		imgWidget.setPosition(originX+
			Theme.fontPlainMedium.stringWidth
            (amountLabel)-imgWidget.getWidth()-4, originY+5-scrollOffsets[scrollIndex]);
		
		imgWidget.paint(g);					
		g.drawString(":", originX+
				Theme.fontPlainMedium.stringWidth
            	(amountLabel)-2, originY-scrollOffsets[scrollIndex], Graphics.TOP | Graphics.LEFT);
		
		// Draws the added widgets, the two edit fields, with the same negative shift as the rows
		// above.
		super.paintContent(g, 0, -scrollOffsets[scrollIndex]);   
		
		//transaction in progress dialog
		if(connecting)
		{  
			// Until onResult sets requestDone, the progress box is drawn and the thread is started
			// only once; after that the next paint clears connecting.
			if(!requestDone)
			{
				Velletia.drawInfoBox("Connecting...", BaseScreen.screenWidth-60, Velletia.bodyFont, g, 
						BaseScreen.screenWidth, BaseScreen.screenHeight, 0);
				if(!requestStarted)
				{
					requestStarted = true;
					new Thread(this).start();
				}
			}else
			{
				connecting = false;
			}
		}  
		
		
		//showing status after the request finished
		if(showingStatus)
		{
			// The result message stays on screen until keyPressed clears showingStatus.
			Velletia.drawInfoBox(statusMessage, BaseScreen.screenWidth-40, Velletia.bodyFont, g, 
					BaseScreen.screenWidth, BaseScreen.screenHeight, 0);
		}
	}   

	@Override
	protected final void loadContent() {}
	
	/**
	 * Yes (31) closes the popup and arms connecting with requestDone cleared, and paint then
	 * starts the request; No (-1) only closes the popup, and other ids are ignored.
	 */
	public final void onSelect(int choice) 
	{
		switch(choice)
		{
		case 31:
			connecting = true;
			requestDone = false;
			setPopup(null); 
			return;
		case -1:
			setPopup(null); 
			return;	
		} 
	}

	/**
	 * Passes the connection to SyncThread.readSyncHeaders, and any exception is printed and
	 * dropped.
	 */
	@Override
	public final void onResponse(HttpConnection httpConnection) 
	{
		try    
		{
			SyncThread.readSyncHeaders(httpConnection);
		}
		catch(Exception e)  
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onResult(int resultCode, StringBuffer message,
			boolean failed) 
	{    
		if(failed)
		{
			// A 401 marks the stored profile outdated, saves it and switches to UpdateScreen,
			// returning before any flag below is set.
			if(resultCode == 401)
			{
				UserProfile.getInstance().outdated = true;
				UserProfile.getInstance().save();
				UpdateScreen updateScreen = new UpdateScreen();
				Velletia.instance.display.setCurrent(updateScreen);	
				return;
			}
			// Resetting requestStarted lets a later confirmation start a new thread.
			requestDone = true; 
			requestStarted = false;
			showingStatus = true;
			requestSucceeded = false;
			statusMessage = message.toString();
		}
		else
		{
			requestDone = true;     
			requestStarted = false;
			connecting = true;    
			showingStatus = true;
			requestSucceeded = true;
			// Reads the balance from UserProfile when the result arrives, then shows Ok on the
			// left soft key and clears the right one.
			statusMessage = "Transaction successful |new balance : "+UserProfile.getInstance().getBalance();
			setLeftLabel("Ok(*)");
			setRightLabel(null); 
		}
		repaint();    
	}    
	
	/**
	 * Runs on the thread started from paint, reading the current selections and field texts, so
	 * they should not change while the request is in progress.
	 */
	@Override
	public final void run() 
	{
		HttpPoster httpPoster = new HttpPoster(this);
		
		try
		{
			 StringBuffer params = new StringBuffer();
			 String velletiaIDEncrypted = null, amountEncrypted = null,
			 cardTypeEncrypted = null, expirationEncrypted = null,
			 cardNumberEncrypted = null;  
			 UserProfile userProfile = UserProfile.getInstance();
			 // Each value goes through CipherUtil.encryptToBase64 with the profile password and
			 // CipherUtil.AES_KEY_SIZE.
			 velletiaIDEncrypted = CipherUtil.encryptToBase64(
					 userProfile.getPassword(), userProfile.getUserId(), CipherUtil.AES_KEY_SIZE);
			 amountEncrypted = CipherUtil.encryptToBase64(
					 userProfile.getPassword(), amounts[amountIndex], CipherUtil.AES_KEY_SIZE);
			 cardTypeEncrypted = CipherUtil.encryptToBase64(
					 userProfile.getPassword(), cardTypes[cardTypeIndex], CipherUtil.AES_KEY_SIZE);
			 expirationEncrypted = CipherUtil.encryptToBase64(
					 userProfile.getPassword(), expirationField.getText(), CipherUtil.AES_KEY_SIZE);
			 cardNumberEncrypted = CipherUtil.encryptToBase64(
					 userProfile.getPassword(), cardNumberField.getText(), CipherUtil.AES_KEY_SIZE);
			 
			 // Sends the plain user id along with its encrypted form; each Length parameter is the
			 // length of the plain text.
			 httpPoster.appendParameter(params, "VelletiaID", userProfile.getUserId());
			 httpPoster.appendParameter(params, "VelletiaIDEn", velletiaIDEncrypted);
			 httpPoster.appendParameter(params, "VelletiaIDEnLength", userProfile.
					 getUserId().length()+""); 
			 httpPoster.appendParameter(params, "Amount", amountEncrypted);
			 //amount is fixed to two bytes
			 httpPoster.appendParameter(params, "AmountLength", "2");
			 httpPoster.appendParameter(params, "CardType", cardTypeEncrypted);
			 // For example "AMEX" sends 4 and "MC" sends 2.
			 httpPoster.appendParameter(params, "CardTypeLength", cardTypes[
			    cardTypeIndex].length()+"");
			 httpPoster.appendParameter(params, "Expiration", expirationEncrypted);
			 httpPoster.appendParameter(params, "ExpirationLength", expirationField.
					 getText().length()+"");
			 httpPoster.appendParameter(params, "CardNumber", cardNumberEncrypted);
			 httpPoster.appendParameter(params, "CardNumberLength", cardNumberField.
					 getText().length()+"");
			 httpPoster.appendParameter(params, "Version", Velletia.version);
			 // HttpPoster was built with this as its listener, so the reply comes back through
			 // onResponse and onResult; exceptions here are only printed.
			 httpPoster.post("http://www.appserver.example:80/mobile/buyCredits.php", params.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
