/*
 * Runs the home call screen: a caller field backed by the profile's stored callback numbers, a
 * phone/email mode selector, a recipient field and a Call button, with DOWN/UP moving focus round
 * that ring. Each paint looks up a country for the focused field's 1–3 digit prefix and keeps the
 * result in the country-valid flags, which placeCall reads. placeCall checks both numbers, starts
 * a thread that writes the call to history and opens a Yes/No popup. Yes reaches onSelect as
 * command 40, and the next paint then updates the demo profile and calls startSending on the
 * CallRequest.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.CallHistory;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.SyncJob;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.EditField;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.LabeledField;
import com.Velletia.ui.MenuPanel;
import com.Velletia.ui.PopupContainer;
import com.Velletia.ui.ScrollList;
import com.Velletia.ui.SelectionListener;
import com.Velletia.ui.T9TextInput;
import com.Velletia.ui.Widget;
import com.Velletia.util.CallRequest;
import com.Velletia.util.StatusListener;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Home screen for placing a phone or email call. Several actions are deferred to the next paint
 * through one-shot flags (refreshPending, ignorePaint, contactFormPending). The country checks that
 * placeCall relies on are also worked out during paint.
 */
public final class CallScreen
    extends BaseScreen
    implements CommandListener, SelectionListener, StatusListener, Runnable {
  /**
   * Country names found by paint for the caller and recipient prefixes; null when no prefix
   * matched or the field has just lost focus.
   */
  private String fromCountry;
  private String toCountry;
  /**
   * Static, so the phone/email choice is shared by every CallScreen and kept across instances;
   * true means the recipient is a number, false an email address.
   */
  public static boolean phoneMode = true;
  /**
   * Read by paint only while scrollsFields is set: 0 for the caller field, 1 for the mode
   * selector, 2 for the recipient field or Call button.
   */
  public int scrollRow;
  /**
   * placeCall and the trial check set 400, which keyPressed only dismisses; keyPressed treats 402
   * as a signal to sign out and open the login screen.
   */
  public int errorCode;
  /*#
       The message displayed if the country code is invalid
   */
  private String invalidCountryText;
  /**
   * Caller field; its items and selectedIndex hold the stored callback numbers that onAction
   * cycles through and deletes from.
   */
  public T9TextInput fromField;
  /**
   * The country-valid flags are written by paint and read by placeCall. editing means the mode
   * selector between the fields has focus (no widget focused). fromActive and toActive pick which
   * field paint looks up.
   */
  private boolean fromCountryValid, toCountryValid, editing, fromActive,
      showRegistrationHint, showCountryHint, toActive;
  /*#
       The label for the caller's input box
   */
  private String fromLabel;
  /*#
       Error text shown in the info box
   */
  public String message;
  /*#
       The label for the email call mode
   */
  private String emailLabel;
  /*#
       The label for the phone call mode
   */
  private String phoneLabel;
  /*#
       The label for the recipient's input box
   */
  private String toLabel;
  /**
   * Not edited; acts as a button, and FIRE, the right soft key or # on it runs placeCall.
   */
  private EditField callButton;
  /**
   * Yes on confirmAlert sends command 40 and No sends -1. callingAlert is built in loadContent,
   * rebuilt in onStart and hidden in onDone.
   */
  private PopupContainer confirmAlert, callingAlert;
  /**
   * Built in loadContent; opened by the left soft key or *.
   */
  private MenuPanel softMenu = null;
  /**
   * Space kept left of each field for its icon: a field is placed at x + margin + 2, and its label
   * and icon are drawn at x.
   */
  private byte margin;
  /**
   * refreshPending is set by the confirm Yes and used up by the next paint. While errorShown is
   * set, the next key only dismisses the error. callPending tells run to write the history entry.
   */
  public boolean refreshPending, errorShown, ignorePaint, callPending,
      contactFormPending, scrollsFields;
  /**
   * Set in initCanvas; keyPressed reads it, so initCanvas must run before any key arrives.
   */
  UserProfile session;
  private EditField toField;
  /**
   * Replaced on every placeCall; paint calls startSending on it after the confirm, so it is null
   * until the first placeCall.
   */
  CallRequest caller = null;

  /**
   * Only sets defaults; fromField, toField, callButton and the popups stay null until buildLayout
   * and loadContent create them.
   */
  public CallScreen() {
    fromLabel = "Call from";
    toLabel = "Call to";
    phoneLabel = "phone";
    emailLabel = "email";
    editing = false;
    toActive = true;
    fromActive = true;
    fromCountryValid = false;
    toCountryValid = false;
    invalidCountryText = "Invalid country code";
    showRegistrationHint = false;
    showCountryHint = false;
    margin = 16;
    errorShown = false;
    refreshPending = false;
    errorCode = 0;
    message = null;
    callPending = false;
    contactFormPending = false;
    ignorePaint = false;
    scrollsFields = false;
    scrollRow = 0;
  }

  /*#
      Update the soft key labels while the caller field is being edited
      @param keyCode The key code to process
   */
  public void onAction(int keyCode) {
    // FIRE, but not keypad 5, which some devices also map to FIRE, only updates the left label for
    // the caller field's number menu. The first item shows Ok, any other item shows Erase, and a
    // one-item list shows Ok. Because the entered check comes last, Menu wins once a number is
    // entered.
    if (getGameAction(keyCode) == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
      if (fromField.menuVisible) {
        if (fromField.items.size() != 1) {
          if (fromField.selectedIndex == 0) {
            setLeftLabel("Ok(*)");
          }
          else {
            setLeftLabel("Erase(*)");
          }
        }
        else {
          setLeftLabel("Ok(*)");
        }
        if (fromField.entered) {
          setLeftLabel("Menu(*)");
        }
      }
      return;
    }
    // Digits reuse the same label rule but do not check entered.
    if (keyCode >= '0' && keyCode <= '9') {
      if (fromField.menuVisible) {
        if (fromField.items.size() != 1) {
          if (fromField.selectedIndex == 0) {
            setLeftLabel("Ok(*)");
          }
          else {
            setLeftLabel("Erase(*)");
          }
        }
        else {
          setLeftLabel("Ok(*)");
        }
      }
      return;
    }
    // DOWN and UP, but not keypad 8 or 2, ignore the item count and look only at whether the first
    // item is selected.
    if (getGameAction(keyCode) == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
      if (fromField.menuVisible) {
        if (fromField.selectedIndex == 0) {
          setLeftLabel("Ok(*)");
        }
        else {
          setLeftLabel("Erase(*)");
        }
      }
      return;
    }
    if (getGameAction(keyCode) == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
      if (fromField.menuVisible) {
        if (fromField.selectedIndex == 0) {
          setLeftLabel("Ok(*)");
        }
        else {
          setLeftLabel("Erase(*)");
        }
      }
      return;
    }
    // Any key other than the left soft key or * can only delete; the right soft key and # remove
    // one character from the caller field.
    if (!isLeftKey(keyCode) && keyCode != Canvas.KEY_STAR) {
      if (isRightKey(keyCode) || keyCode == Canvas.KEY_POUND) {
        fromField.backspace();
      }
      return;
    }
    // In demo mode the left soft key and * change nothing in the list.
    if (Velletia.demoMode) {
      return;
    }
    // Deletes the selected stored number and selects the one before it. For example, with items
    // [A, B, C] and C selected, C is removed, B is selected and copied into the text. Index 0 is
    // never removed, and the label is cleared once one item is left.
    if (fromField.selectedIndex != 0) {
      fromField.items.removeElementAt(fromField.selectedIndex);
      fromField.selectedIndex--;
      fromField.text = new StringBuffer(fromField.items.
          elementAt(fromField.selectedIndex).toString());
      if (fromField.items.size() == 1) {
        setLeftLabel(null);
      }
    }
    else {
      // Selecting the first item confirms it: the field is marked entered, highlighted, and the
      // default soft labels come back.
      fromField.entered = true;
      fromField.highlightColor = Theme.colorSelection;
      setLeftLabel("Menu(*)");
      setRightLabel("Delete(#)");
    }
  }

  /**
   * Keypad shortcuts for the soft menu: 1 Help, 2 About, 4 exits the app, and 3 Login only in demo
   * mode. Other keys are ignored.
   */
  public void handleMenuDigit(int key) {
    if (key == Canvas.KEY_NUM1) {
      setPopup(null);
      HelpScreen scr = new HelpScreen();
      scr.initCanvas();
      scr.enter(this);
      Velletia.instance.display.setCurrent(scr);
      return;
    }
    if (key == Canvas.KEY_NUM2) {
      setPopup(null);
      AboutScreen scr;

      scr = new AboutScreen(this);

      scr.initCanvas();
      Velletia.instance.display.setCurrent(scr);
      return;
    }
    if (key == Canvas.KEY_NUM4) {

      Velletia.instance.destroyApp(false);
      return;
    }
    // Leaving demo mode reinitialises the 4 navigator screens and clears the credit screen's
    // rightDisabled and leftDisabled flags before login.
    if (key == Canvas.KEY_NUM3 && Velletia.demoMode) {
      setPopup(null);
      LoginScreen scr;
      scr = new LoginScreen(this);
      scr.initCanvas();
      scr.homeMode = true;
      // demoMode is cleared before the loop, so the four navigator screens are reinitialised with
      // it already false.
      Velletia.demoMode = false;
      for (int i = 0; i < 4; i++) {
        transition.screens[i].initCanvas();
      }
      ( (BuyCreditsScreen) transition.getSecondScreen()).rightDisabled = false;
      ( (BuyCreditsScreen) transition.getSecondScreen()).leftDisabled = false;
      Velletia.instance.display.setCurrent(scr);
      return;
    }
  }

  /**
   * Creates the caller field from the profile's callback numbers, the Call button and the
   * recipient field, then places them in one of two layouts depending on the height of the content
   * area.
   */
  protected void buildLayout() {
    UserProfile pr;
    pr = UserProfile.getInstance();

    fromField = new T9TextInput(pr.callbackNumbers, this);
    fromField.setInputMode(TextField.NUMERIC);
    fromField.setTextColor(Theme.colorWhite);
    fromField.borderColor = Theme.colorLink;
    if (screenWidth > 200) {
      fromField.setFont(Theme.fontBoldLarge);
    }
    else {
      fromField.setFont(Velletia.bodyFont);
    }

    fromField.visible = true;
    // Sizes the caller field to the 17-digit sample string so typical full numbers fit without
    // truncation.
    fromField.updateTextWidth("01234567890123456");
    fromField.updateLineHeight();
    // An empty current callback leaves the caller field showing whatever T9TextInput chose from
    // the list.
    if (pr.getCurrentCallback().length() != 0) {
      fromField.setText(pr.getCurrentCallback());
    }
    {
      callButton = new EditField("  Call  ");
      callButton.insertMode = false;
      callButton.setFont(Theme.fontPlainMedium);
      callButton.setTextColor(Theme.colorSlate);
      callButton.borderColor = Theme.colorPanel;
      callButton.highlightColor = Theme.colorShadow;
      callButton.fitWidth();
      callButton.fitHeight();
    }
    toField = new EditField();
    toField.openOnBack = true;
    toField.setInputMode(TextField.NUMERIC);
    toField.activate();
    toField.setTextColor(Theme.colorWhite);
    toField.borderColor = Theme.colorLink;
    toField.noIconUnderline = true;
    if (screenWidth > 200) {
      toField.setFont(Theme.fontBoldLarge);
    }
    else {
      toField.setFont(Velletia.bodyFont);
    }

    toField.fitHeight();
    toField.fitWidthFor("01234567890123456");
    toField.setText("");
    toField.visible = true;
    toField.truncate = true;
    toField.allowLeadingZero = false;
    toField.openTextBox("Number to call");
    // Content areas 100 px high or less stack from the top. For example, with contentTop 20, a 14
    // px body font and a 20 px caller field, the caller field sits at y 38, the recipient at
    // 20+2+32+20+2 = 76, and the button at 76 plus the recipient height plus 2.
    if ( (softKeyTop - contentTop) <= 100) {
      // Stack the fields from the top of the content area
      int x = ( (screenWidth - toField.getWidth() - margin - 2) / 2);
      int y = contentTop + 2 + 2 * (Velletia.bodyFont.getHeight() + 2) +
          fromField.getHeight() + 2;

      toField.setX(x + margin + 2);
      toField.setY(y);
      addWidget(toField);

      x = ( (screenWidth - callButton.getWidth()) / 2);
      y = contentTop + 2 + 2 * (Velletia.bodyFont.getHeight() + 2) +
          fromField.getHeight() + 2 + toField.getHeight() + 2;

      callButton.setBounds(x, y, callButton.getWidth(), callButton.getHeight());
      addWidget(callButton);

      x = ( (screenWidth - fromField.getWidth() - margin - 2) / 2);
      y = contentTop + 2 + Velletia.bodyFont.getHeight() + 2;

      fromField.setX(x + margin + 2);
      fromField.setY(y);
      addWidget(fromField);
    }
    else {
      // Anchor the call button and recipient field above the soft keys
      int x = ( (screenWidth - callButton.getWidth()) / 2);
      int y = softKeyTop - callButton.getHeight() - 5;

      callButton.setBounds(x, y, callButton.getWidth(), callButton.getHeight());
      addWidget(callButton);

      x = ( (screenWidth - fromField.getWidth() - margin - 2) / 2);
      y = softKeyTop - callButton.getHeight() - 10 - toField.getHeight();

      toField.setX(x + margin + 2);
      toField.setY(y);
      addWidget(toField);

      x = ( (screenWidth - fromField.getWidth() - margin - 2) / 2);
      y = contentTop + 10 + Theme.fontPlainMedium.getHeight() + 2;

      fromField.setX(x + margin + 2);
      fromField.setY(y);
      addWidget(fromField);
    }
    // In demo mode a verified profile locks the caller field; once version exceeds 1, the
    // recipient takes focus and the caller country counts as valid. Outside demo mode the
    // recipient always takes focus.
    if (Velletia.demoMode) {
      pr = UserProfile.getInstance();
      if (pr.verified) {
        fromField.enabled = false;
      }
      if (pr.version > 1) {
        setFocus(toField);
        fromCountryValid = true;
        toActive = true;
      }
      fromActive = true;
    }
    else {
      setFocus(toField);
      toActive = true;
    }
    // openOnKey is set only while Velletia.busy is true and cleared otherwise.
    if (Velletia.busy) {
      fromField.openOnKey = true;
      return;
    }

    fromField.openOnKey = false;
  }

  /**
   * Passes the message to the application-wide alert; nothing on this screen changes.
   */
  public void showError(String message) {
    Velletia.showAlert(message);
  }

  /*#
       Commands are not used on this screen
   */
  public void commandAction(Command cmd, Displayable disp) {
  }

  /*#
       Set the default soft key labels
   */
  protected void updateLayout() {
    setLeftLabel("Menu(*)");
    setRightLabel("Delete(#)");
  }

  /*#
        Call back when the command is done
   */
  public void onDone() {
    // Replaces the calling popup with a waiting dialog; callingAlert must already exist from
    // loadContent or onStart.
    callingAlert.hide();
    PopupContainer wait;
    wait = showDialog("Waiting for callback");
    wait.startThread();
  }

  /*#
      Handle navigation and soft keys
      @param keyCode The key code to process
   */
  public void handleKey(int keyCode) {
    if (getGameAction(keyCode) == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
      if (focusedWidget == callButton) {
        placeCall();
        return;
      }
      // skip the next paint on devices other than Motorola ones
      if (phoneMode && editing
          && System.getProperty("microedition.platform") != null
          && !System.getProperty("microedition.platform").substring(0, 3)
          .toLowerCase().equals("moto")) {
        // ignorePaint makes the next paint return at once without drawing anything.
        ignorePaint = true;
      }
      return;
    }
    // The keypad digits 8 and 2 are excluded, so typing them in a number does not move focus.
    if (getGameAction(keyCode) == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
      switchField();
      return;
    }
    if (getGameAction(keyCode) == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
      switchFieldBack();
      return;
    }
    // With the mode selector focused, LEFT toggles phone/email and reopens the text box with the
    // matching input mode. Otherwise it slides to the previous screen, but only when the recipient
    // is unfocused or empty.
    if (getGameAction(keyCode) == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
      if (editing) {
        phoneMode = !phoneMode;
        if (phoneMode) {
          toField.setInputMode(TextField.NUMERIC);
          toField.openTextBox("Number to call");
        }
        else {
          toField.setInputMode(TextField.ANY);
          toField.openTextBox("Email to call");
        }
      }
      else if (!toField.isFocused() || toField.getText().length() == 0) {
        transition.slideBack();
      }
      return;
    }
    // Same as LEFT but slides forward. It also sets editOnKey, which paint sets again on each
    // frame from phoneMode.
    if (getGameAction(keyCode) == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
      if (editing) {
        phoneMode = !phoneMode;
        if (phoneMode) {
          toField.setInputMode(TextField.NUMERIC);
          toField.openTextBox("Number to call");
          toField.editOnKey = false;
        }
        else {
          toField.setInputMode(TextField.ANY);
          toField.openTextBox("Email to call");
          toField.editOnKey = true;
        }
      }
      else if (!toField.isFocused() || toField.getText().length() == 0) {
        transition.slideForward();
      }
      return;
    }
    // Digits do nothing here.
    if (keyCode >= '0' && keyCode <= '9') {
      return;
    }
    if (isLeftKey(keyCode)) {
      toActive = false;
      fromActive = false;
      setPopup(softMenu);
      return;
    }
    // The right soft key and # share one rule: delete a character in the recipient field, or place
    // the call when the button has focus.
    if (isRightKey(keyCode)) {
      if (toField.isFocused()) {
        toField.backspace();
      }
      else if (callButton.isFocused()) {
        placeCall();
      }
      return;
    }
    if (keyCode == Canvas.KEY_STAR) {
      toActive = false;
      fromActive = false;
      setPopup(softMenu);
      return;
    }
    if (keyCode == Canvas.KEY_POUND) {
      if (toField.isFocused()) {
        toField.backspace();
        return;
      }
      if (callButton.isFocused()) {
        placeCall();
      }
    }
  }

  /*#
      Set the title bar icon and caption
   */
  protected void initMenu() {
    initTitleBar("/Res/icons/home.png", "Home");
  }

  /*#
     Initialize the screen
   */
  public void initCanvas() {
    // Outside demo mode the caller country is treated as valid from the start, so placeCall checks
    // only the recipient prefix.
    super.initCanvas();
    session = UserProfile.getInstance();
    if (!Velletia.demoMode) {
      fromCountryValid = true;
    }
  }

  /*#
          Validate the numbers and ask the user to confirm the call.
   */
  private void placeCall() {
    // Closes any popup and starts a fresh CallRequest, so a failed or declined attempt leaves
    // nothing on the next one.
    setPopup(null);
    caller = new CallRequest(this);

    // The caller number is checked with the phone rule in both modes.
    if (!CallRequest.isValidNumber(fromField.getText())) {
      PopupContainer wait;

      wait = showDialog("Bad From number:" + fromField.getText());
      wait.startThread();
      return;
    }
    caller.setFromNumber(fromField.getText());

    String s = toField.getText();

    // Phone mode uses the CallRequest number rule; email mode only requires an '@' somewhere in
    // the text.
    if (phoneMode) {
      if (!CallRequest.isValidNumber(s)) {
        PopupContainer wait;
        wait = showDialog("invalid phone number");
        wait.startThread();
        return;
      }
    }
    else if (s.indexOf("@") == -1) {
      PopupContainer wait;
      wait = showDialog("invalid email address");
      wait.startThread();
      return;
    }
    caller.phoneMode = phoneMode;
    if (phoneMode) {
      // The country flags hold whatever the last paint found while each field had focus. A failure
      // sets only the error state, and paint draws the message box on the next repaint.
      if ( (toCountryValid == false) || (fromCountryValid == false)) {
        errorShown = true;
        message = "please input valid country code";
        errorCode = 400;
        return;
      }
      // Only phone calls add a recipient number; email calls go through setEmail.
      caller.addRecipient(s);
      confirmAlert.setInputText("call this number?");
    }
    else {
      caller.setEmail(s);
      confirmAlert.setInputText("call this email?");
    }
    // History is written in the background before the user confirms, so a declined call is still
    // recorded. run() marks the job unsaved, which offers Save in Call History.
    callPending = true;
    // The thread runs run(), which checks callPending before writing anything.
    new Thread(this).start();

    // Yes(#) on this popup reaches onSelect as command 40.
    setPopup(confirmAlert);
  }

  /**
   * DOWN moves focus: mode selector → recipient → Call button → caller field → mode selector.
   * Leaving the Call button clears toCountry so the next paint looks it up again.
   */
  private void switchField() {
    if (editing) {
      setFocus(toField);
      setRightLabel("Delete(#)");
      editing = false;
      toActive = true;
      if (scrollsFields) {
        scrollRow = 2;
      }
    }
    else if (focusedWidget == toField) {
      setFocus(callButton);
      setRightLabel("Call(#)");
      toActive = false;
      toCountry = null;
      if (scrollsFields) {
        scrollRow = 2;
      }
    }
    else if (focusedWidget == callButton) {
      setFocus(fromField);
      setRightLabel("Delete(#)");
      fromActive = true;
      if (scrollsFields) {
        scrollRow = 0;
      }
    }
    else if (focusedWidget == fromField) {
      // Leaving the caller field clears focus so that the mode selector is active, and outside
      // demo mode stores the typed number.
      setFocus(null);
      setRightLabel("");
      editing = true;
      fromActive = false;
      showCountryHint = false;
      fromCountry = null;
      if (scrollsFields) {
        scrollRow = 1;
      }
      if (Velletia.demoMode) {
        return;
      }
      UserProfile pr;
      pr = UserProfile.getInstance();
      Vector v = pr.callbackNumbers;
      // With four numbers stored, a number of 10 or more characters replaces slot 3 and a shorter
      // one is dropped. With fewer stored, the number is appended unless an exactly equal string
      // is already there; for example, [a, b, c] plus a new d becomes a full list of four.
      if (v.size() == 4) {
        if (fromField.getText().length() >= 10) {
          v.setElementAt(fromField.getText(), 3);
        }
      }
      else {
        String y = fromField.getText();
        boolean matched = false;
        for (int i = 0; i < v.size(); i++) {
          String x = (String) v.elementAt(i);
          if (x.equals(y)) {
            matched = true;
            break;
          }
        }
        if (matched == false) {
          v.addElement(fromField.getText());
        }
      }
    }
  }

  /*#
    @param  keyCode Integer value of key
   */
  public void keyPressed(int keyCode) {
    // Every key hides the country hint. Pending hint and error states each use up one key and
    // return before the base handler sees it.
    showCountryHint = false;

    // On the first key in demo mode, focus jumps to the caller field and the country-code hint
    // shows. countryHintShown is saved so this happens only once.
    if ( (session.countryHintShown == false) && Velletia.demoMode) {
      setFocus(fromField);
      session.countryHintShown = true;
      showCountryHint = true;
      session.save();
      repaint();
      return;
    }
    else if (showRegistrationHint) {
      showRegistrationHint = false;
      setLeftLabel("Menu(*)");
      setRightLabel(null);
      repaint();
      return;
    }
    else if (errorShown) {
      if (errorCode == 402) {
        LoginScreen scr;
        scr = new LoginScreen(this);
        scr.homeMode = true;
        scr.initCanvas();
        UserProfile.getInstance().signedIn = false;
        UserProfile.getInstance().save();

        for (int i = 0; i < 4; i++) {
          transition.screens[i].initCanvas();
        }
        ( (BuyCreditsScreen) transition.getSecondScreen()).rightDisabled = false;
        ( (BuyCreditsScreen) transition.getSecondScreen()).leftDisabled = false;
        Velletia.instance.display.setCurrent(scr);
      }
      // Removes the placeholder widget that paint set while the error was shown.
      popupWidget = null;
      if (focusedWidget == callButton) {
        setLeftLabel("Menu(*)");
        setRightLabel("Call(#)");
      }
      else {
        updateLayout();
      }
      errorShown = false;
      repaint();
      return;
    }

    // Keys not used up above go to the base screen handler.
    super.keyPressed(keyCode);
  }

  /**
   * UP walks the ring in reverse: Call button → recipient → mode selector → caller field → Call
   * button, storing the caller number by the same rules as switchField when leaving the caller
   * field.
   */
  private void switchFieldBack() {
    if (editing) {
      setFocus(fromField);
      setRightLabel("Delete(#)");
      editing = false;
      fromActive = true;
      if (scrollsFields) {
        scrollRow = 0;
      }
    }
    else if (focusedWidget == toField) {
      setFocus(null);
      setRightLabel("");
      editing = true;
      toActive = false;
      toCountry = null;
      if (scrollsFields) {
        scrollRow = 1;
      }
    }
    else if (focusedWidget == callButton) {
      setFocus(toField);
      setRightLabel("Delete(#)");
      toActive = true;
      if (scrollsFields) {
        scrollRow = 2;
      }
    }
    else if (focusedWidget == fromField) {
      setFocus(callButton);
      fromActive = false;
      showCountryHint = false;
      fromCountry = null;
      setRightLabel("Call(#)");
      if (scrollsFields) {
        scrollRow = 2;
      }
      if (Velletia.demoMode) {
        return;
      }
      UserProfile pr;
      pr = UserProfile.getInstance();
      Vector v = pr.callbackNumbers;
      // Same four-slot rule as switchField: slot 3 is replaced only by numbers of 10+ characters;
      // otherwise unseen numbers are appended.
      if (v.size() == 4) {
        if (fromField.getText().length() >= 10) {
          v.setElementAt(fromField.getText(), 3);
        }
      }
      else {
        String y = fromField.getText();
        boolean matched = false;
        for (int i = 0; i < v.size(); i++) {
          String x = (String) v.elementAt(i);
          if (x.equals(y)) {
            matched = true;
            break;
          }
        }
        if (matched == false) {
          v.addElement(fromField.getText());
        }
      }
    }
  }

  /*#
      @param g The graphics context to paint on
   */
  public void paint(Graphics g) {
    // The one-shot flags are checked in a fixed order — refreshPending, ignorePaint,
    // contactFormPending — and each returns before anything is drawn.
    if (refreshPending) {
      refreshPending = false;

      // Each confirmed demo call bumps version. Once version exceeds Velletia.tabCount, the call is
      // refused with a trial-expired error and nothing is sent.
      if (Velletia.demoMode) {
        UserProfile pr;
        pr = UserProfile.getInstance();
        pr.verified = false;
        pr.version++;

        if (pr.version > Velletia.tabCount) {
          errorShown = true;
          setPopup(null);
          pr.save();
          message = "trial expired. please register.";
          errorCode = 400;
          repaint();
          return;
        }
        // setElementAt needs callbackNumbers to hold at least one entry, or it throws.
        pr.callbackNumbers.setElementAt(fromField.getText(), 0);
        pr.setCurrentCallback(fromField.getText());
        pr.setPrimaryPhone(fromField.getText());
        pr.save();
      }

      // caller was created by the placeCall that opened the confirm popup, the only place that
      // popup is shown.
      caller.startSending();
      return;
    }
    // Skips exactly one frame.
    if (ignorePaint) {
      ignorePaint = false;
      return;
    }
    // One-shot switch to the contact form for the typed number. run() records history only if
    // callPending is still set.
    if (contactFormPending) {
      contactFormPending = false;

      ContactRecord nc = new ContactRecord();
      nc.setPhone(toField.getText());
      InviteContactForm f = new InviteContactForm(this, nc);
      Thread t = new Thread(this);
      t.start();
      Velletia.instance.display.setCurrent(f);
      return;
    }

    String s = "";
    super.paintBackground(g);

    // Limits drawing to the content area between the title bar and the soft keys.
    g.setClip(0, contentTop + 1, screenWidth,
              softKeyTop - contentTop - 3);

    g.setFont(Theme.fontPlainMedium);
    g.setColor(Theme.colorSelection);

    // Common left edge for labels and icons, the same centring formula the fields use, so each
    // field starts margin + 2 px to its right.
    int x = ( (screenWidth - fromField.getWidth() - margin - 2) / 2);

    // vertical scroll offset of the fields
    int verticalSep = 0;
    // scrollRow selects the scroll offset. 0 is the caller field, 1 is the mode selector, and 2
    // is the recipient field or call button.
    if (scrollsFields) {
      switch (scrollRow) {
        case 0:
          // fromfield has focus
          verticalSep = 0;
          break;
        case 1:
          // neither field has focus
          verticalSep = 0;
          break;
        case 2:
          // tofield or the call button has focus
          verticalSep = -Velletia.bodyFont.getHeight() - fromField.getHeight() - 4;
          break;
        default:
          verticalSep = 0;
          break;
      }

      // Paint top background
      g.setClip(0, 0, screenWidth, contentTop + 1);
      super.paintContent(g, 0, 0);
      g.setClip(0, contentTop, screenWidth, softKeyTop - contentTop);

      clipDisabled = true;
    }

    g.setFont(Velletia.bodyFont);
    // Labels are bottom-anchored 2 px above their field.
    int y = (fromField.getY() - 2) + verticalSep;
    g.drawString(fromLabel, x, y, Graphics.BOTTOM | Graphics.LEFT);

    ImageWidget phone = null;
    try {
      // The icon is loaded from resources on every paint.
      phone = new ImageWidget("/Res/icons/cell.png");
    }
    catch (IOException err) {
      Velletia.showError(err);
    }
    // Bottom-aligned with the caller field, inside the margin on its left.
    phone.setPosition(x, fromField.getY() + fromField.getHeight() + verticalSep);
    phone.drawImage(g, Graphics.BOTTOM | Graphics.LEFT);

    y = (toField.getY() - 2) + verticalSep;
    g.drawString(toLabel, x, y, Graphics.BOTTOM | Graphics.LEFT);

    // Starts as the caller icon, so if the mode icon fails to load the phone icon is drawn in its
    // place.
    ImageWidget iw = phone;
    // The mode word, recipient icon and editOnKey follow phoneMode on every frame, so a toggle in
    // handleKey shows on the next paint.
    if (phoneMode) {
      s = phoneLabel;

      try {
        iw = new ImageWidget("/Res/icons/cell.png");
      }
      catch (IOException err) {
        Velletia.showError(err);
      }

      toField.editOnKey = false;
    }
    else {
      s = emailLabel;

      try {
        iw = new ImageWidget("/Res/icons/message.png");
      }
      catch (IOException err) {
        Velletia.showError(err);
      }

      toField.editOnKey = true;
    }
    iw.setPosition(x, toField.getY() + toField.getHeight() + verticalSep);
    iw.drawImage(g, Graphics.BOTTOM | Graphics.LEFT);

    ImageWidget aiw = null;
    try {
      aiw = new ImageWidget("/Res/icons/arrow_left.png");
    }
    catch (IOException err) {
      Velletia.showError(err);
    }
    // Left arrow right after the "Call to" label; the right arrow goes 11 px past the label plus
    // the mode word.
    aiw.setPosition(x +
                    Theme.fontPlainMedium.stringWidth(toLabel) + 2,
                    toField.getY() - 3 + verticalSep);
    aiw.drawImage(g, Graphics.BOTTOM | Graphics.LEFT);

    aiw = null;
    try {
      aiw = new ImageWidget("/Res/icons/arrow_right.png");
    }
    catch (IOException err) {
      Velletia.showError(err);
    }
    aiw.setPosition(x +
                    Theme.fontPlainMedium.stringWidth(toLabel +
                                                      s) + 2 + 7 + 2,
                    toField.getY() - 3 + verticalSep);
    aiw.drawImage(g, Graphics.BOTTOM | Graphics.LEFT);

    // While the mode selector is focused, the mode word gets a header-coloured box and white text;
    // otherwise it keeps the selection colour set earlier.
    if (editing) {
      g.setColor(Theme.colorHeader);
      g.fillRect(x +
                 Theme.fontPlainMedium.stringWidth(toLabel) + 9,
                 (toField.getY() - 2) - (Velletia.bodyFont.getHeight()) +
                 verticalSep,
                 Velletia.bodyFont.stringWidth(s), Velletia.bodyFont.getHeight());
      g.setColor(Theme.colorWhite);
    }
    g.drawString(s,
                 x + Theme.fontPlainMedium.stringWidth(toLabel) + 2 + 7 + 2
                 , toField.getY() - 1 + verticalSep,
                 Graphics.BOTTOM | Graphics.LEFT);

    // Only soft labels change here; the info boxes are drawn after the widgets so they sit on top.
    if (showRegistrationHint) {
      setLeftLabel(null);
      setRightLabel("OK(#)");
    }
    if (errorShown) {
      // A placeholder popup while the error is shown; keyPressed clears it on dismissal.
      popupWidget = new Widget();
      setRightLabel("Ok(#)");
      setLeftLabel(null);
    }

    // Widgets are painted with the same vertical offset as the labels and icons.
    super.paintContent(g, 0, verticalSep);
    if (showRegistrationHint) {
      Velletia.drawInfoBox("You can modify this number after registration",
                         screenWidth - 40, Velletia.bodyFont,
                         g, screenWidth, screenHeight, 0);
    }

    if (showCountryHint) {
      Velletia.drawInfoBox("country code first", screenWidth - 40, Velletia.bodyFont,
                         g, screenWidth, screenHeight, 0);
      fromActive = true;
    }

    // The active flags are recomputed from focus, so only the focused field is looked up; an
    // unfocused field keeps its last country-valid flag, which placeCall reads from the Call
    // button.
    if (focusedWidget == fromField) {
      fromActive = true;
      toActive = false;
    }
    else if (focusedWidget == toField) {
      toActive = true;
      fromActive = false;
    }
    else {

      toActive = fromActive = false;
    }

    // The recipient is looked up only in phone mode; email text has no country.
    if (toActive && phoneMode) {
      s = toField.getText();
      if (s.length() == 0) {
        toCountryValid = false;
        toCountry = null;
      }
      else {
        // look up the country of the first one to three digits
        int cnt = 1;
        // Tries prefixes of length 1, 2, then 3, stopping at the first match or when the next
        // length passes 3 or the text length. For example, "12" with no match tries "1", then
        // "12", then stops because 3 exceeds the length.
        while ( (toCountry = Velletia.instance.lookupCountry(s.
            substring(
            0, cnt))) == null) {
          cnt++;
          if ( (cnt <= 3) == false) {
            toCountry = null;
            toCountryValid = false;
            break;
          }
          if (!(cnt <= s.length())) {
            toCountry = null;
            toCountryValid = false;
            break;
          }
        }
        // With no match, 3 or more characters show the invalid-country text. One or two characters
        // show "...?", since all of their prefixes have been tried but a longer number could still
        // match.
        if (toCountry == null) {
          if (toField.getText().length() >= 3) {
            Velletia.drawTextBox(invalidCountryText,
                               toField.getWidth(),
                               Velletia.bodyFont, g,
                               toField.getX() + toField.getWidth(),
                               toField.getY() - 2 + verticalSep);
          }
          else if (toField.getText().length() > 0) {
            Velletia.drawTextBox("...?", toField.getWidth(),
                               Velletia.bodyFont, g,
                               toField.getX() + toField.getWidth(),
                               toField.getY() - 2 + verticalSep);
          }
        }
        else {
          // A match marks the recipient valid for placeCall and shows the country name to the
          // right of the field.
          toCountryValid = true;
          Velletia.drawTextBox(toCountry,
                             toField.getWidth(), Velletia.bodyFont,
                             g,
                             toField.getX() + toField.getWidth(),
                             toField.getY() - 2 + verticalSep);
        }
      }
    }

    // The caller field is looked up in both modes, with the same 1–3 digit prefix search as the
    // recipient.
    if (fromActive) {
      s = fromField.getText();
      if (s.length() == 0) {
        fromCountryValid = false;
        fromCountry = null;
      }
      else {
        int cnt = 1;
        while ( (fromCountry = Velletia.instance.lookupCountry(
            s.substring(0, cnt))) ==
               null) {
          cnt++;
          if ( (cnt <= 3) == false) {
            fromCountry = null;
            fromCountryValid = false;
            break;
          }
          if (!(cnt <= s.length())) {
            fromCountry = null;
            fromCountryValid = false;
            break;
          }
        }
        if (fromCountry == null) {
          if (fromField.getText().length() >= 3) {
            Velletia.drawTextBox(invalidCountryText, fromField.getWidth(),
                               Velletia.bodyFont, g,
                               fromField.getX() + fromField.getWidth(),
                               fromField.getY() - 2 + verticalSep);
          }
          else if (fromField.getText().length() > 0) {
            Velletia.drawTextBox("...?", fromField.getWidth(),
                               Velletia.bodyFont, g,
                               fromField.getX() + fromField.getWidth(),
                               fromField.getY() - 2 + verticalSep);
          }
        }
        else {
          fromCountryValid = true;
          Velletia.drawTextBox(fromCountry,
                             fromField.getWidth(), Velletia.bodyFont,
                             g, fromField.getX() + fromField.getWidth(),
                             fromField.getY() - 2 + verticalSep);
        }
      }
    }

    // Drawn last, so the error box covers everything else in the content area.
    if (errorShown) {
      Velletia.drawInfoBox(message, screenWidth - 40,
                         Velletia.bodyFont, g, screenWidth,
                         screenHeight, 0);
    }
  }

  /**
   * Builds the soft menu and both popups; the menu IDs match onSelect, and the keypad digits in
   * the labels match handleMenuDigit.
   */
  protected void loadContent() {
    softMenu = new MenuPanel(this, this);
    softMenu.addItem("Help(1)", 1);
    softMenu.addItem("About(2)", 2);
    // Login is listed only in demo mode, matching the demoMode checks on command 3 and key 3.
    if (Velletia.demoMode) {
      softMenu.addItem("Login(3)", 3);
    }
    softMenu.addSeparator();
    softMenu.addItem("Exit(4)", -100);

    // Anchored bottom-left just above the soft key bar.
    softMenu.layout(7, softKeyTop - 2, Graphics.BOTTOM | Graphics.LEFT);
    softMenu.setOkLabel("Ok(#)");
    softMenu.setCancelLabel("Cancel(*)");

    // Initial calling popup; onStart builds a new one with the recipient shown.
    callingAlert = new PopupContainer(this, this);
    EditField calling = new EditField("Calling...");
    calling.deactivate();
    calling.setFont(Theme.fontPlainLarge);
    calling.fitHeight();
    calling.fitWidth();
    callingAlert.addChild(calling);
    try {
      ImageWidget image = new ImageWidget("/Res/icons/calling.png");
      callingAlert.addChild(image);
    }
    catch (IOException err) {
      Velletia.showError(err);
    }
    callingAlert.layout(screenWidth / 2, 40);

    confirmAlert = new PopupContainer(this, this);

    // placeCall replaces this text with the phone or email prompt before showing the popup.
    EditField prompt = new EditField("Call this number?");
    prompt.deactivate();
    prompt.setFont(Theme.fontPlainMedium);
    prompt.fitHeight();
    prompt.fitWidth();
    confirmAlert.addChild(prompt);
    confirmAlert.layout(screenWidth / 2, 30);
    confirmAlert.setRightCommand("Yes(#)", 40);
    confirmAlert.setLeftCommand("No(*)", -1);
  }

  /*#
    @param cmd Menu command identifier
   */
  public void onSelect(int cmd) {
    // -1 closes the open popup (No on the confirm, or either command on the calling popup). -100
    // exits, 1–3 mirror handleMenuDigit, and 40 only sets refreshPending so the send happens in
    // the next paint.
    switch (cmd) {

      case -1:
        setPopup(null);
        return;
      case -100:
        Velletia.instance.destroyApp(false);
        return;
      case 1:
        setPopup(null);

        HelpScreen scr = new HelpScreen();
        scr.initCanvas();
        scr.enter(this);
        Velletia.instance.display.setCurrent(scr);
        return;
      case 2:
        setPopup(null);
        AboutScreen about = new AboutScreen(this);

        about.initCanvas();
        Velletia.instance.display.setCurrent(about);
        return;
      // Outside demo mode command 3 does nothing and the popup stays open.
      case 3:
        if (Velletia.demoMode) {
          setPopup(null);
          LoginScreen login;
          login = new LoginScreen(this);
          login.homeMode = true;
          login.initCanvas();
          Velletia.demoMode = false;
          for (int i = 0; i < 4; i++) {
            transition.screens[i].initCanvas();
          }
          ( (BuyCreditsScreen) transition.getSecondScreen()).rightDisabled = false;
          ( (BuyCreditsScreen) transition.getSecondScreen()).leftDisabled = false;
          Velletia.instance.display.setCurrent(login);
          return;
        }
        break;
      // These IDs are accepted and ignored.
      case 4:
        return;
      case 11:
        return;
      case 12:
        return;
      case 40:
        refreshPending = true;
        return;
      default:
        break;
    }
  }

  /*#
      Records the outgoing call in the call history.
   */
  public void run() {
    // Reads toField and phoneMode when the thread runs, not when placeCall started it. Phone calls
    // are stored with status 4 and the number as detail; email calls with status 5 and the address
    // as message. The title is always the recipient text.
    if (callPending) {
      SyncJob job;
      job = new SyncJob();
      job.unsaved = true;
      if (phoneMode) {
        job.setStatus(4);
        job.setDetail(toField.getText());
        job.setTitle(toField.getText());
      }
      else {
        job.setStatus(5);
        job.message = toField.getText();
        job.setTitle(toField.getText());
      }

      // Cleared before the entry is added, so a later run from paint writes nothing unless
      // placeCall sets it again.
      callPending = false;
      CallHistory log;
      log = CallHistory.getInstance();
      log.addCall(job);
      return;
    }
  }

  /**
   * Replaces callingAlert with a list holding the calling icon and label above the recipient text
   * in a small font, sized to that content plus 5 px. Both commands close the popup, and it is
   * shown at once until onDone hides it.
   */
  public void onStart() {
    callingAlert = new PopupContainer(this, this);

    ScrollList callingInfo = new ScrollList();
    callingInfo.setHighlight(false);
    try {
      ImageWidget image = new ImageWidget("/Res/icons/calling.png");
      LabeledField labeledIcon = new LabeledField(image,
                                                  "Calling...  ");
      labeledIcon.setFont(Theme.fontPlainLarge);
      labeledIcon.updateWidth();
      labeledIcon.updateHeight();
      callingInfo.addItem(labeledIcon);
    }
    catch (IOException err) {
      Velletia.showError(err);

    }
    EditField recipientText = new EditField(toField.getText());

    recipientText.deactivate();
    recipientText.setFont(Theme.fontSmall);
    recipientText.fitHeight();
    recipientText.fitWidth();
    callingInfo.addItem(recipientText);
    callingInfo.updateHeight();
    callingInfo.setHeight(callingInfo.getHeight() + 5);
    callingInfo.updateWidth();
    callingAlert.addChild(callingInfo);
    callingAlert.layout(callingInfo.getWidth(), callingInfo.getHeight());

    callingAlert.setRightCommand("OK", -1);

    callingAlert.setLeftCommand(" ", -1);

    callingAlert.show();
  }
}
