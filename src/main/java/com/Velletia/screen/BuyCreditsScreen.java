package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.EditField;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.MenuPanel;
import com.Velletia.ui.PopupContainer;
import com.Velletia.ui.SelectionListener;
import com.Velletia.ui.T9TextInput;
import com.Velletia.util.CipherUtil;
import com.Velletia.util.HttpPoster;
import com.Velletia.util.ResponseListener;
import com.Velletia.util.SyncThread;
import com.Velletia.util.ThreadListener;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class BuyCreditsScreen extends BaseScreen implements ResponseListener, SelectionListener, CommandListener, ThreadListener, Runnable {
	
	private int headerHeight = 0;
	/**	Label drawn before the credit balance. */
	private String creditsLabel = "Acme credits : ";
	
	private String numberLabel = "My Acme number : ";//user number label
	private EditField numberText;
	private T9TextInput numberField; 
	
	private int numberTextHeight = 0;
	public int panelHeight = 110;
	
	private int cellOffset = 0;
	
	private boolean hasScrollArea = false;
	
	private int rowGap = 4;
	private int textX = 0;
	private int rowsTop = 0;
	private int maxItems = 3;
	private int selectedIndex = 0;
	private int fontHeight = 0;
	String serverUrl = "http://www.acme.example:80/mobile/buyCredits.php";
	
	HttpPoster httpClient = null;
	
	public boolean errorShown = false;
	public int errorCode = 0;
	public String errorMessage = null;
	
	boolean cardReady = false;
	String cardNumber = "";
	int cardType = -1;
	String cardExpiry = "";	
	
	public boolean connecting = false;
	public boolean requesting = false;
	public boolean showNumberTip = false;
	
	SyncThread syncTask = null;
	
	private UserProfile accountStore;
	private MenuPanel optionMenu = null;
	private PopupContainer uploadDialog;
	private PopupContainer syncDialog;
	
	public String pendingAction;
	
	public boolean rightDisabled, leftDisabled, requestPending;
	
	private int scrollRow = 0;
	
	BuyCreditsScreen2 cardScreen = null;
	
	/**
	 * Constructor.
	 */
	public BuyCreditsScreen()
	{		
		super();
	}
	
	/**
	 * Handles keys while the number field is being edited.
	 * When editing ends with a changed number, offers to upload it.
	 *
	 * @param keyCode The key code of the key that was pressed.
	 */
	public void onAction(int keyCode)
	{
		if (getGameAction(keyCode) == Canvas.FIRE && (keyCode != '5'))
		{
			if (numberField.menuVisible)
			{
				setLeftLabel("Ok(*)");
				setRightLabel(null);
				if (numberField.entered)
				{
					setLeftLabel("Option(*)");
					setRightLabel("Buy(#)");
					numberField.textColor = Theme.colorSelection;
					if (!UserProfile.getInstance().getCurrentCallback().equals(numberField.getText()) && !Velletia.demoMode)
					{
						uploadDialog.setInputText("Upload to server?");
						setPopup(uploadDialog);
						pendingAction = "Upload";
					}
				}
			}
			return;
		}
		
		if (getGameAction(keyCode) == Canvas.DOWN && (keyCode != '8'))
		{
			return;
		}
		
		if (getGameAction(keyCode) == Canvas.UP && (keyCode != '2'))
		{
			return;
		}
		
		if (isLeftKey(keyCode) || keyCode == '*')
		{
			setLeftLabel("Option(*)");
			setRightLabel("Buy(#)");
			numberField.entered = true;
			numberField.textColor = Theme.colorSelection;
			if (!UserProfile.getInstance().getCurrentCallback().equals(numberField.getText()) && !Velletia.demoMode)
			{
				uploadDialog.setInputText("Upload to server?");
				setPopup(uploadDialog);
				pendingAction = "Upload";
			}
		}
	}
	
	/**
	 * Number keys 1 to 3 pick the option menu entries directly.
	 *
	 * @param keyCode The key code of the key that was pressed.
	 */
	public void handleNumberKey(int keyCode)
	{
		switch (keyCode)
		{
			case '1':
				setPopup(null);
				onSelect(21);
				return;
			case '2':
				setPopup(null);
				onSelect(22);
				return;
			case '3':
				setPopup(null);
				onSelect(23);
				break;
			default:
				break;
		}
	}
	
	/**
	 *	Lays out the content within the canvas region.
	 */
	protected void buildLayout()
	{		
		rowsTop = contentTop + 5;
		
		textX = screenWidth - Velletia.bodyFont.stringWidth("01234567890123456") - 20 >> 1;
		
		fontHeight = Theme.fontPlainMedium.getHeight();
		headerHeight = fontHeight;
		
		numberText = new EditField();
		numberText.setInputMode(TextField.ANY);
		numberText.noHighlight = true;
		numberText.setTextColor(Theme.colorLink);
		numberText.setFont(Velletia.bodyFont);
		numberText.fitHeight();
	
		numberText.fitWidthFor("01234567890123456");
		
		numberText.setText(UserProfile.getInstance().getUserId());
		numberText.visible= true;
		numberText.insertMode = false;
		numberText.enabled=false;
		
		numberTextHeight = 2 + numberText.getHeight();
		
		numberField = new T9TextInput(UserProfile.getInstance().callbackNumbers ,this);
		
		numberField.setText(UserProfile.getInstance().getCurrentCallback());
		numberField.setInputMode(TextField.NUMERIC);
		numberField.setFont(Velletia.bodyFont);
		numberField.setTextColor(Theme.colorLink);
		numberField.updateLineHeight();
		numberField.updateTextWidth("0123456789012345");	
		numberField.initTextBox("set acme number");
		numberField.visible= true;
		numberField.enabled = !Velletia.demoMode;
		numberField.locked=true;
		numberField.insertMode = false;
		
		cellOffset = Theme.fontPlainMedium.getHeight() + numberField.getHeight();
		
		setFocus(numberField);
		
		numberText.setX(textX + 20);
		numberText.setY(rowsTop + headerHeight + rowGap + 2);
		
		numberField.setX(textX + 20);
		numberField.setY(rowsTop + headerHeight + numberTextHeight + Theme.fontPlainMedium.getHeight() + 2 + 2 * rowGap);
		// open the field's menu above it when it would run past the soft keys
		if (numberField.getY() + numberField.getMenuHeight() > softKeyTop)
			numberField.menuAboveField = true;
		else
			numberField.menuAboveField = false;
		
		addWidget(numberText);
		addWidget(numberField);
		
		// small screens scroll the content when the number field is focused
		if (softKeyTop - contentTop <= 85)
		{
			hasScrollArea = true;			
		}
	}
	
	/** Update the labels for the option buttons. */
	protected void updateLayout()
	{
		setLeftLabel("Options(*)");
		setRightLabel("Buy(#)");
	}

	/**
	* Handles key events for the account screen.
	*
	* @param keyCode The key code of the key that was pressed.
	*/
	public void handleKey(int keyCode)
	{	
		if (getGameAction(keyCode) == Canvas.FIRE && (keyCode != '5'))
		{			
			if (focusedWidget == numberText)
			{
				// toggle the full number tip when the number is wider than its field
				if (Velletia.bodyFont.stringWidth(numberText.getText()) > numberText.getWidth() && !showNumberTip)
				{
					showNumberTip = true;
				}
				else
				{
					showNumberTip = false;
				}
			}
		}
		else if (getGameAction(keyCode) == Canvas.DOWN && (keyCode != '8'))
		{
			selectNext();
		}
		else if (getGameAction(keyCode) == Canvas.UP && (keyCode != '2'))
		{
			selectPrevious();
		}
		else if (getGameAction(keyCode) == Canvas.LEFT && (keyCode != '4'))
		{
			transition.slideBack();		
		}		
		else if (getGameAction(keyCode) == Canvas.RIGHT && (keyCode != '6'))
		{
			transition.slideForward();
		}
		else if (isLeftKey(keyCode) && !leftDisabled)
		{
			if (!numberField.menuVisible)
				setPopup(optionMenu);
		}
		else if (isRightKey(keyCode) && !rightDisabled)
		{
			connecting = true;
		}
		else if (keyCode == '*' && !Velletia.demoMode)
		{
			setPopup(optionMenu);
		}
		else if (keyCode == '#' && !Velletia.demoMode)
		{
			connecting = true;
		}
	}

	/** Create the menus that belong to this screen. */
	protected void initMenu() {
		initTitleBar("/Res/icons/me.png", "My Account");
	}
	
	/**
	* Reinitializes the screen each time it's displayed.
	*/
	public void initCanvas()
	{
		super.initCanvas();
		
		accountStore = UserProfile.getInstance();
		
		httpClient = new HttpPoster(this);
	}

	/**
	* Changes the selected field to the next input field.
	*/
	private void selectNext()
	{
		/* Select the next item */
		selectedIndex++;
		
		/* Wrap to the first item */
		if (selectedIndex > maxItems - 1) selectedIndex = 1 ;
		
		/* Determine which item was selected */
		switch (selectedIndex)
		{
			case 0:
			case 1: 				
				setFocus(numberText);
				if (hasScrollArea)
				{
					scrollRow = 0;
				}				
				break;
			case 2:
				setFocus(numberField);
				if (hasScrollArea)
				{
					scrollRow = 2;
				}				
				break;
		}
	}
	
	public void keyPressed(int keyCode) {
		
		if (showNumberTip)
		{
			showNumberTip=false;
			repaint();
			return;
		}
		
		if (errorShown) {
			if (errorCode == 402)//changes whole app to login screen
			{
				LoginScreen cs = new LoginScreen(this);
				cs.homeMode = true;
				cs.initCanvas();
				
				UserProfile.getInstance().signedIn=false;
				UserProfile.getInstance().save();
				
				for (int i = 0; i < 4; i++) {
					transition.screens[i].initCanvas();
				}
				
				((BuyCreditsScreen)transition.getSecondScreen()).rightDisabled = false;
				((BuyCreditsScreen)transition.getSecondScreen()).leftDisabled = false;
				
				Velletia.instance.display.setCurrent(cs);
			} 
			
			popupWidget = null;
			updateLayout();				
			errorShown = false;			
			repaint();
		} else {
			super.keyPressed(keyCode);
		}		
	}
	
	/**
	* Changes the selected field to the previous input field.
	*/
	private void selectPrevious()
	{
		/* Select the previous item */
		selectedIndex--;
		
		/* Wrap to the last item if the minimum is reached */
		if (selectedIndex < 1) selectedIndex = 2;
		
		/* Determine which item was selected */
		switch (selectedIndex) 
		{			
			case 0:
			case 1:		
				setFocus(numberText);
				if (hasScrollArea)
				{
					scrollRow = 0;
				}				
				
				break;

			case 2:
				setFocus(numberField);
				if (hasScrollArea)
				{
					scrollRow = 2;
				}
				
				break;
		}
	}

	/**
	* Draws the screen to the screen buffer.
	* Opens the card screen once the card details have arrived.
	*
	* @param g
	*/
	public void paint(Graphics g) 
	{
		if (cardReady)
		{
			cardReady = false;			
			cardScreen = new BuyCreditsScreen2(this);
			
			cardScreen.initCanvas();
			
			cardScreen.cardNumberField.setText(cardNumber);
			cardScreen.cardTypeIndex = cardType;
			cardScreen.expirationField.setText(cardExpiry);
			Velletia.instance.display.setCurrent(cardScreen);
			return;
		}
		
		super.paintBackground(g);
		
		// Draw the header over top of everything
		g.setClip(0, 0, screenWidth, contentTop);
		super.paintContent(g, 0, 0);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		int scrollYOffset = 0;
		
		if (hasScrollArea)
		{
			switch (scrollRow)
			{
				case 0:
					scrollYOffset = 0;
					break;
				case 1:
					scrollYOffset = 0;
					break;
				case 2:
					scrollYOffset = -Velletia.bodyFont.getHeight();
					break;	
			}
			
			g.setClip(0, 0, screenWidth, contentTop + 1);
			super.paintContent(g, 0, 0);
			g.setClip(0, contentTop, screenWidth, softKeyTop - contentTop);
			clipDisabled = true;
		}
		
		g.setClip(0, rowsTop, screenWidth, softKeyTop - rowsTop);
		
		int titleX = textX;
		int titleY = rowsTop;
		int titleHeight = Velletia.bodyFont.getHeight();
			
		g.setFont(Velletia.bodyFont);
		
		g.setColor(Theme.colorSelection);
		
		g.drawString(creditsLabel, titleX, titleY + scrollYOffset, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + accountStore.getBalance(), titleX + Velletia.bodyFont.stringWidth(creditsLabel) + 2, titleY + scrollYOffset, Graphics.TOP | Graphics.LEFT);
			
		titleY += headerHeight + rowGap;
		
		ImageWidget image = null;
		try {
			image = new ImageWidget("/Res/icons/message.png");
		} catch (Exception e) {
			Velletia.showError(e);
		}			
		
		image.setPosition(titleX,  titleY + numberTextHeight + scrollYOffset);
		image.drawImage(g, Graphics.BOTTOM | Graphics.LEFT);				
		
		titleY += rowGap + numberTextHeight + scrollYOffset;
		g.drawString(numberLabel, titleX, titleY, Graphics.TOP | Graphics.LEFT);
		
		try {
			image = new ImageWidget("/Res/icons/cell.png");				
		} catch (Exception e) {			
			Velletia.showError(e);
		}			
		image.setPosition(titleX,  titleY + cellOffset);
		image.drawImage(g, Graphics.BOTTOM | Graphics.LEFT);
		
		super.paintContent(g, 0, scrollYOffset);		
		
		// shows the whole number when it doesn't fit its field
		if (showNumberTip)
			Velletia.drawTextBox(UserProfile.getInstance().getUserId(), numberText.getWidth(), Velletia.bodyFont, g, numberText.getX() + numberText.getWidth(), numberText.getY() + 3 *numberText.getHeight());
		
		if (connecting)
		{		
			Velletia.drawInfoBox("    Connecting...",
					screenWidth - 60, Velletia.bodyFont, g,
					screenWidth, screenHeight , 0);			
			
			// start the card request only once
			if (!requesting)
			{					
				requesting = true;
				serverUrl = "http://www.acme.example:80/mobile/getCreditCard.php";
				new Thread(this).start();
			}
		}
		
		if (errorShown)
        {
			Velletia.drawInfoBox(errorMessage,
					screenWidth - 50, Velletia.bodyFont, g,
					screenWidth, screenHeight , 0);								
        }		
	}

	protected void loadContent() {
		
		// * Add content on menu panel *
		optionMenu = new MenuPanel(this, this);
		optionMenu.addItem("Balance(1)", 21);
		optionMenu.addItem("Upload(2)", 22);		
		optionMenu.addItem("Download(3)", 23);
		optionMenu.addSeparator();
		optionMenu.layout(7,softKeyTop - 2, Graphics.BOTTOM | Graphics.LEFT);
		optionMenu.setOkLabel("OK(#)");
		optionMenu.setCancelLabel("Cancel(*)");
		
		// * Add content on popup dialog *
		uploadDialog = new PopupContainer(this, this);

		EditField inputField = new EditField("synchronize account?");
		
		inputField.deactivate();
		inputField.setFont(Theme.fontPlainMedium);
		inputField.fitHeight();
		inputField.fitWidth();
		uploadDialog.addChild(inputField);
		uploadDialog.layout(screenWidth / 2, 30);
		
		uploadDialog.setRightCommand("Yes(#)", 31);
		uploadDialog.setLeftCommand("Cancel(*)", -1);
		
		// progress dialog shown while synchronizing; it can't be cancelled
		syncDialog = new PopupContainer(this);
		syncDialog.cancelPending = false;
		
		inputField = new EditField("     synchronizing...done    ");
		inputField.deactivate();
		inputField.setFont(Velletia.bodyFont);
		inputField.fitHeight();
		inputField.fitWidth();
		inputField.setText("synchronizing...");
		syncDialog.addChild(inputField);
		syncDialog.layout(screenWidth / 2, 40);
	}
	
	public void commandAction(Command c, Displayable s) {
	}

	//---------------- SelectionListener Methods ---------------
	
	/**
	 * Handles user selection from the option menu and the dialogs.
	 */
	public void onSelect(int index) {
		
		switch (index) {
		
		case -1:
			setPopup(null);
			
			if (pendingAction.equals("Upload")) {
				//revert the changes to the original name
				numberField.setText(UserProfile.getInstance().getCurrentCallback());
			}
			
			break;
			
		case 0:
			setPopup(null);
			break;
			
		case 31:
			setPopup(null);
			
			if (pendingAction.equals("Upload")) {
				CallScreen cs = (CallScreen)ScreenTransitionCanvas.getInstance().getFirstScreen();

				cs.fromField.replaceText(numberField.getText());				
				UserProfile.getInstance().setCurrentCallback(numberField.getText());
				
				UserProfile.getInstance().save();
			}
			
			syncTask = new SyncThread(this, accountStore.getPrimaryPhone(),accountStore.getRegion(), pendingAction);
			syncTask.start(); 
			
			break;
			
		case 21://balance
			uploadDialog.setInputText("     Get Balance? ");
			setPopup(uploadDialog);
			pendingAction = "Balance";
			break;
			
		case 22://upload
			uploadDialog.setInputText("Upload to server?");
			setPopup(uploadDialog);
			pendingAction = "Upload";
			break;
			
		case 23://download
			uploadDialog.setInputText("Download from server?");
			setPopup(uploadDialog);
			pendingAction = "Download";
			break;
							
		}
	}
	
	/**
	* Reads the stored card details from the server's response headers.
	*
	* @param http Connection to the server, holding the server's responses.
	*/
	public void onResponse(HttpConnection http){
		
		try {
			
			cardNumber = http.getHeaderField("X-Velletia-Ok-Get-CCNumber");
			
			if (cardNumber.length() < 5)
				cardNumber = "000000000000" + cardNumber;
			
			String tempString = http.getHeaderField("X-Velletia-Ok-Get-CCType");
			
			if (tempString.equals("VISA"))
			{
				cardType = 0;
			}
			else if (tempString.equals("MC"))
			{
				cardType = 1;
			}
			else if (tempString.equals("AMEX"))
			{
				cardType = 2;
			}		
			
			cardExpiry = http.getHeaderField("X-Velletia-Ok-Get-CCExpire");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// the card input screen is opened on the next paint
		cardReady = true;
		
		connecting = false;		
		requesting = false;
	}

	/**
	* Ends the request and, if asked to, shows the error message.
	*/
	public void onResult(int code, StringBuffer message, boolean shouldShowDialog) {
		
		connecting = false;
		requesting = false;	
		repaint();
		if (shouldShowDialog) {
			errorShown = shouldShowDialog;
			errorMessage = message.toString();
			errorCode = code;
			repaint();
		}
	}
	
	
	public void run() {
		try {
			
			StringBuffer postString = new StringBuffer();

			UserProfile accountStore = UserProfile.getInstance();
			
			String encryptedData = CipherUtil.encryptToBase64(accountStore.getPassword(), accountStore.getUserId(), CipherUtil.AES_KEY_SIZE);
			httpClient.appendParameter(postString, "VelletiaIDEn", encryptedData);		
			httpClient.appendParameter(postString, "VelletiaIDEnLength", "" + accountStore.getUserId().length());
			httpClient.appendParameter(postString, "VelletiaID", accountStore.getUserId());
			
			httpClient.appendParameter(postString, "Version", Velletia.version);	
			httpClient.post(serverUrl, postString.toString());
			
			return;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;
		
	}
	
	/**
	 * Hides the progress dialog and shows the error message.
	 */
	public void onError(Thread source, String message) {
		syncDialog.hide();
		Velletia.showAlert(message);
	}

	/**
	 * Shows the completion message in the progress dialog.
	 */
	public void onFinish(Thread source) {
		syncDialog.hide();
		syncDialog.setInputText("  Connecting...Done");
		requestPending = false;
		syncDialog.startThread();
	}
	
	/**
	 * Shows the progress dialog while connecting.
	 */
	public void onStart(Thread source) {
		syncDialog.setInputText("    Connecting...");
		syncDialog.show();		
	}
	
}
