/*
 * Collects a friend's name and phone number on a custom-drawn screen and sends an invitation
 * request over HTTP from a separate thread. Key handlers and popup selections mostly just set
 * flags such as submitRequested, returnRequested and inviteConfirmed. paint then reads those flags
 * and does the actual work: going back, looking up the country prefix, showing the validation
 * message and starting the sender thread. The HttpPoster callbacks set responseReceived,
 * errorShown and statusMessage and call repaint, so the next paint shows the outcome. keyPressed
 * dismisses a shown message before any normal key handling happens.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.EditField;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.PopupContainer;
import com.Velletia.ui.ScrollList;
import com.Velletia.ui.SelectionListener;
import com.Velletia.util.CipherUtil;
import com.Velletia.util.HttpPoster;
import com.Velletia.util.ResponseListener;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/* 
 * Invite screen
 * invite a friend by name and phone number
 */
public final class HomeScreen extends BaseScreen implements Runnable, ResponseListener, SelectionListener {
	/**
	 * Refreshed from the UserProfile singleton in initCanvas; run reads the credentials from it.
	 */
	UserProfile account = null;
	EditField nameField = null; // friend name
	EditField phoneField = null;
	/**
	 * Set by the prefix lookup in paint. A null value means no prefix matched, and a submit is
	 * then rejected as an invalid number.
	 */
	String country;
	private PopupContainer callingDialog;
	private PopupContainer confirmForm;
	/**
	 * Response code of the last failed request. The value 402 makes keyPressed sign the user out
	 * and open the login screen.
	 */
	public int errorCode;
	public BaseScreen previousScreen = null;
	public boolean invalidNumberShown;
	public boolean returnRequested = false;
	public boolean submitRequested = false;
	public boolean responseReceived = false;
	public boolean doneShown = false;
	public boolean inviteConfirmed = false;
	public boolean errorShown = false;
	public String statusMessage = null;
	public boolean countryVisible = false;

	/* constructor */
	public HomeScreen(BaseScreen previous) {
		previousScreen = previous;
		invalidNumberShown = false;
	}
	/* sub-component initialization, invoked when created */
	protected void buildLayout() {
		ImageWidget image = null;
		int y;
		try {
			image = new ImageWidget("/Res/icons/cell.png");
		} catch (IOException e) { Velletia.showError(e); }
		phoneField= new EditField();
		phoneField.setInputMode(TextField.NUMERIC);
		phoneField.insertMode = true;
		phoneField.lockBackspace = true;
		phoneField.editOnKey = false;
		phoneField.visible = true;
		phoneField.noHighlight = true;
		phoneField.openOnBack = true;
		phoneField.openTextBox("phone number");
		phoneField.setHeight(30);
		phoneField.fitWidthFor("012345678901234");
		phoneField.setTextColor(Theme.colorLink);
		addWidget(phoneField);

		// Both fields are centred horizontally. The phone field sits 13 px below the vertical
		// middle: with screenHeight 320, y is 160 + 13 = 173, and its icon is drawn at y 180.
		int x = (screenWidth - phoneField.getWidth())/2;
		y = (screenHeight>>1) + 13 ;
		phoneField.setBounds(x, y, phoneField.getWidth(), phoneField.getHeight());
		image.setPosition(14, y+7);
		addWidget(image);

		image = null;
		try {
			image = new ImageWidget("/Res/icons/boy.png");
		} catch (IOException e) { Velletia.showError(e); }	
		y = 	(screenHeight>>1);
		nameField= new EditField();
		nameField.setInputMode(TextField.ANY);
		nameField.visible = true;
		nameField.noHighlight = true;
		nameField.openOnBack = true;
		nameField.editOnKey = false;
		nameField.insertMode = false;
		nameField.openTextBox("friend name");
		nameField.setHeight(30);
		nameField.fitWidthFor("012345678901234");
		nameField.setTextColor(Theme.colorLink);
		addWidget(nameField);

		// The name field is placed above the middle: 160 - (30 + 13) = 117, so it spans 117–147.
		// That leaves room above the phone field at 173 for its label, which paint draws
		// bottom-aligned at getY()-2.
		y = y-(phoneField.getHeight() + 13);
		x = (screenWidth - phoneField.getWidth())/2;
		nameField.setBounds(x, y, phoneField.getWidth(), phoneField.getHeight());
		image.setPosition(14, y+7);
		addWidget(image);
		
		// calling popup form
		callingDialog = new PopupContainer(this);
		// autoHide is off, so the dialog stays visible until paint hides it once a response has
		// arrived.
		callingDialog.autoHide = false;
		EditField invitingText = new EditField("inviting...");
		invitingText.deactivate();
		invitingText.setFont(Theme.fontPlainLarge);
		invitingText.fitHeight();
		invitingText.fitWidth();
		callingDialog.addChild(invitingText);

		try {
			ImageWidget callingIcon = new ImageWidget("/Res/icons/calling.png");
			callingDialog.addChild(callingIcon);
		} catch (IOException e) { Velletia.showError(e);};
		callingDialog.layout(BaseScreen.screenWidth/2, 40);
		
		// confirmation popup
		confirmForm = new PopupContainer(this, this);
		ScrollList list = new ScrollList();
		list.setHighlight(false);
		EditField prompt = new EditField("invite your firend....?");
		prompt.deactivate();
		prompt.setFont(Velletia.bodyFont);
		prompt.fitHeight();
		prompt.fitWidth();
		list.addItem(prompt);
		list.updateHeight();
		list.setHeight(list.getHeight()+5);
		list.updateWidth();

		confirmForm.addChild(list);
		confirmForm.layout(list.getWidth(), list.getHeight());
		// The ids 40 and -1 are the values that onSelect switches on.
		confirmForm.setRightCommand("Yes(#)",40);
		confirmForm.setLeftCommand("No(*)",-1);
	}
	// update button label
	protected void updateLayout() {
		setLeftLabel("Invite(*)");
		setRightLabel("Back(#)");
	}
	// handle keys on the screen
	public void handleKey(int key) {
		// fire
		if(getGameAction(key)==FIRE && key!=KEY_NUM5) return;
		// down
		if(getGameAction(key)==DOWN && key!=KEY_NUM8) {
			toggleFocusUp();
			return;
		}
		// up
		if(getGameAction(key)==UP && key!=KEY_NUM2) {
			toggleFocusDown();
			return;
		}
		// left: backspace
		if(getGameAction(key)==LEFT && key!=KEY_NUM4) {
			if(focusedWidget==nameField) nameField.backspace();
			else if(focusedWidget==phoneField) phoneField.backspace();
			return;
		}
		// right
		if(getGameAction(key)==RIGHT && key!=KEY_NUM6) return;

		// The soft keys and the * and # keys only raise flags; the next paint acts on them.
		if(isLeftKey(key)) {
			submitRequested = true;
			return;
		}
		if(isRightKey(key)) {
			returnRequested = true;
			return;
		}
		if(key==KEY_STAR) {	
			submitRequested = true;
			return;
		}
		if(key==KEY_POUND) { 
			returnRequested = true;
			return;
		}
	}
	// update menu screen
	protected void initMenu() {
		initTitleBar("/Res/icons/invite.png", "Invite");
		hideLeftArrow();
		hideRightArrow();
	}
	// reset canvas when return to the screen
	public void initCanvas() {
		super.initCanvas();
		account = UserProfile.getInstance();
		// The phone field starts focused, so the country hint shows at once.
		setFocus(phoneField);
		setPopup(null);		
	}
	// map focus to next component
	private void toggleFocusUp() {
		if(focusedWidget==phoneField) setFocus(nameField);
		else if(focusedWidget==nameField) setFocus(phoneField);
	}
	// handle screen key pressed event
	public void keyPressed(int key) {
		// close the status message
		if(errorShown) {
			if(errorCode==402) {
				LoginScreen loginScr = new LoginScreen(this);
				loginScr.homeMode = true;
				loginScr.initCanvas();
				UserProfile.getInstance().signedIn = false;
				UserProfile.getInstance().save();
				for(int i=0; i<4; i++) transition.screens[i].initCanvas();
				((BuyCreditsScreen)transition.getSecondScreen()).rightDisabled=false;
				((BuyCreditsScreen)transition.getSecondScreen()).leftDisabled = false;
				Velletia.instance.display.setCurrent(loginScr);
			}
			popupWidget = null;
			updateLayout();
			errorShown = false;
			repaint();
			return;
		}
		// Clearing submitRequested here stops the next paint from raising the invalid-number
		// message again.
		if(invalidNumberShown) {
			submitRequested=false;
			invalidNumberShown = false;
			updateLayout();
			repaint();
			return;
		}
		super.keyPressed(key);
	}
	// map focus to next component
	private void toggleFocusDown() {
		if(focusedWidget==phoneField) setFocus(nameField);
		else if(focusedWidget==nameField)setFocus(phoneField);
	}
	
	// draw the screen
	public void paint(Graphics g) {
		super.paintBackground(g);
		// A pending return is handled before anything is drawn.
		if(returnRequested) {
			Velletia.instance.display.setCurrent(previousScreen);
			returnRequested = false;
			return;
		}
		// A Yes from the confirmation popup becomes a submit during this same paint.
		if (inviteConfirmed) {
			inviteConfirmed = false;
			submitRequested = true;
		}
		g.setColor(Theme.colorSelection);
		g.drawString("friend's mobile number : ", 14, phoneField.getY()-2 , Graphics.BOTTOM|Graphics.LEFT);
		g.drawString("friend's name : ", 14, nameField.getY()-2 , Graphics.BOTTOM|Graphics.LEFT);

		// draw country
		if(focusedWidget==phoneField && popupWidget==null) countryVisible = true;
		else countryVisible = false;

		if(submitRequested && phoneField.getText().length()==0 && !invalidNumberShown) {
			setPopup(null);
			setLeftLabel("Ok(*)");
			setRightLabel(null);
		}
		super.paintContent(g, 0, 0);
		if(phoneField.getText().length()>0 && countryVisible) {
			// Tries prefixes of length 1, 2 and 3 until lookupCountry returns a name. For "4412",
			// "4" fails and "44" matches, so the loop stops at length 2. For "9" alone, the length
			// passes the number's length, country becomes null, and "...?" is drawn because fewer
			// than 3 digits were typed.
			int len = 1;
			String pNum = phoneField.getText();
			// try prefixes of up to three digits as country code
			while(true) {
				country = Velletia.instance.lookupCountry(pNum.substring(0, len));
				if(country!=null) break;
				len++;
				if(len>3 || len>pNum.length()) {
					country=null;
					break;
				}
			}
			if(country==null) {
				if(phoneField.getText().length()>=3) {
					Velletia.drawTextBox("Invalid country code", phoneField.getWidth(), Velletia.bodyFont, g, phoneField.getX()+phoneField.getWidth(), phoneField.getY());
				} else if(phoneField.getText().length() > 0) {
					Velletia.drawTextBox("...?", phoneField.getWidth(), Velletia.bodyFont, g, phoneField.getX()+phoneField.getWidth(), phoneField.getY());
				}
			} else {
				Velletia.drawTextBox(country, phoneField.getWidth(), Velletia.bodyFont, g, phoneField.getX()+phoneField.getWidth(), phoneField.getY());
			}
		}
		
		// A valid number with no response yet clears the flag, shows the calling dialog and starts
		// run. An error response sets submitRequested and responseReceived together, so the next
		// paint takes the branch that hides the dialog and resets both flags.
		if (submitRequested) {
			if(phoneField.getText().length() == 0 || country==null) {
				if (!invalidNumberShown) {
					invalidNumberShown = true;
					setPopup(null);
					Velletia.drawInfoBox("please input valid phone number", BaseScreen.screenWidth-20, Velletia.bodyFont, g, BaseScreen.screenWidth, BaseScreen.screenHeight, 0);
				}else 
					invalidNumberShown = false;
			} else {
				if (!responseReceived) {
					submitRequested = false;
					callingDialog.show();
					Thread submitThread = new Thread(this);
					submitThread.start();
				} else {
					callingDialog.hide();
					submitRequested = false;
					responseReceived = false;
				}
			}
		}

		// errorShown covers both failure and success messages. On success doneShown sets
		// returnRequested, and the following paint goes back to the previous screen.
		if(errorShown) {
			Velletia.drawInfoBox(statusMessage, BaseScreen.screenWidth-20, Velletia.bodyFont, g, BaseScreen.screenWidth, BaseScreen.screenHeight, 0);
			if(doneShown) {
				doneShown = false;
				returnRequested = true;
			}
		}
	}
	// on select command in a popup
	public void onSelect(int index) {
		switch(index) {
		case 40:
			inviteConfirmed = true;
			break;
		case -1:
			setPopup(null);
			break;
		}
	}
	// handle the response
	public void onResponse(HttpConnection c) {
		responseReceived = true;
	}
	/**
	 * A 401 marks the profile outdated, saves it and replaces this screen with UpdateScreen. Any
	 * other error shows the response body as the message.
	 */
	public void onResult(int responseCode, StringBuffer response, boolean error) {
		responseReceived = true;
		if (error) {
			if(responseCode == 401) {
				UserProfile.getInstance().outdated = true;
				UserProfile.getInstance().save();
				UpdateScreen scr = new UpdateScreen();
				Velletia.instance.display.setCurrent(scr);
				return;
			}
			errorShown = error;
			statusMessage = "cannot invite this number";
			statusMessage = response.toString();
			errorCode = responseCode;
			responseReceived=true;
			submitRequested = true;
			repaint();
		} else {// valid
			// On success the labels change to a single Ok, and doneShown arranges the return after
			// the message is drawn.
			responseReceived = true;
			errorShown = true;
			setPopup(null);
			setLeftLabel("Ok(*)");
			setRightLabel(null);
			submitRequested = false;
			doneShown = true;
			statusMessage = "inviting... done";
			repaint();
		}
	}
	// thread to send http request
	public void run() {
		// send the request
		HttpPoster poster = new HttpPoster(this);
		// Builds form parameters from the account and both fields and posts them. The result comes
		// back through onResult on this listener. The first parameter is the output of
		// CipherUtil.encryptToBase64 over the account's password and user id, and it is sent along
		// with the user id's length.
		try {
			StringBuffer params = new StringBuffer();
			poster.appendParameter(params, "VelletiaIDEn", CipherUtil.encryptToBase64(account.getPassword(),account.getUserId(),CipherUtil.AES_KEY_SIZE));
			poster.appendParameter(params, "VelletiaIDEnLength", account.getUserId().length()+"");
			poster.appendParameter(params, "VelletiaID", UserProfile.getInstance().getUserId());
			poster.appendParameter(params, "phone",  phoneField.getText());
			poster.appendParameter(params, "friendname",  nameField.getText());
			poster.appendParameter(params, "Version", Velletia.version);
			poster.post("http://www.invite-service.example:80/mobile/invite.php", params.toString());
		} catch (Exception e) { e.printStackTrace(); }
	}
	// not used
	protected void loadContent() {}
}
