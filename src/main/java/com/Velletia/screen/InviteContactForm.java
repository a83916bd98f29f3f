/*
 * Shows an LCDUI form for creating or editing a contact, with its fields prefilled from the given
 * record or from a new blank one. On Ok it runs the checks in order; each failure shows a
 * two-second Alert and leaves the form open for correction. When all checks pass it writes the
 * values back into the record, adds a new record to the contact list screen (the transition
 * canvas's third screen), saves it and returns to the caller. Cancel returns without changing
 * anything.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.ContactRecord;
import com.Velletia.ui.BaseScreen;
import com.Velletia.util.CallRequest;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

//Form for adding or editing a contact
public final class InviteContactForm extends Form implements CommandListener {

	TextField nameField;
	TextField mobileField;
	TextField emailField;
	ChoiceGroup genderGroup;
	TextField descriptionField;

	String okLabel;
	String cancelLabel;

	ContactRecord contact = null;
	BaseScreen returnScreen=null;

	/* constructor */
	public InviteContactForm(BaseScreen previousScreen, ContactRecord contact){
		super("Contact");

		nameField = null;
		mobileField = null;
		emailField = null;
		genderGroup = null;
		descriptionField = null;

		this.okLabel = "Ok";
		this.cancelLabel = "Cancel";
		this.returnScreen = previousScreen;

		// A new record reports recordId 0, and commandAction relies on that to treat it as an
		// addition.
		if (contact == null)
			this.contact = new ContactRecord();
		else
			this.contact = contact;
		nameField = new TextField("Name:",this.contact.getName(), 20, TextField.ANY);
		mobileField = new TextField("Mobile:",this.contact.getPhone(), 20, TextField.PHONENUMBER);
		emailField = new TextField("Email:",this.contact.getEmail(), 40, TextField.ANY);
		genderGroup = new ChoiceGroup("Gender:", Choice.POPUP);
		Image image1 = null, image2 = null;

		// If an icon fails to load, the error is shown and the choice is appended with a null
		// image, so only its text appears.
		try {
			image1 = Image.createImage("/Res/icons/boy.png");
			image2 = Image.createImage("/Res/icons/girl.png");
		} catch (IOException e) {Velletia.showError(e);}
		
		genderGroup.append("Male",image1);
		genderGroup.append("Female",image2);
		// Type 1 selects Male (index 0) and any other type shows Female. Saving writes 1 for index
		// 0 and -1 otherwise.
		if(this.contact.getType()==1)
			genderGroup.setSelectedIndex(0, true);
		else
			genderGroup.setSelectedIndex(1, true);

		descriptionField = new TextField("Description:",this.contact.getAddress(), 100, TextField.ANY);

		append(nameField);
		append(mobileField);
		append(emailField);
		append(genderGroup);
		append(descriptionField);

		// commandAction tells the commands apart by label, so the two labels must stay distinct.
		addCommand(new Command(cancelLabel, Command.CANCEL, 0));
		addCommand(new Command(okLabel, Command.OK, 0));
		setCommandListener(this);
	}

	// handle the Ok and Cancel commands
	public void commandAction(Command command, Displayable displayable) {

		ScreenTransitionCanvas scr = ScreenTransitionCanvas.getInstance();
		ContactListScreen contactListScr = (ContactListScreen)scr.getThirdScreen();

		if(command.getLabel().equals(okLabel)) {
			String value = nameField.getString();
			if(value==null || value.length()==0) {
				Alert dialog = new Alert("Error");
				dialog.setString("Contact name is empty.");
				dialog.setTimeout(2000);
				Velletia.instance.display.setCurrent(dialog);
				return;
			}
			// A name made only of spaces passes the empty check above. After trimming, it is
			// accepted only if an email is given.
			value = value.trim();
			if(value.length()==0 && emailField.getString().trim().length()==0) {
				Alert dialog = new Alert("Error");
				dialog.setString("Contact name and email name can not be blank at the same time.");
				dialog.setTimeout(2000);
				Velletia.instance.display.setCurrent(dialog);
				return;
			}
			// Duplicate checks apply only to new records, so editing an existing contact can keep
			// its own name.
			if(contact.getRecordId()==0 && value.length()!=0 && contactListScr.hasContactName(value)) {
				Alert dialog = new Alert("Error");
				dialog.setString("Contact name already exist.");
				dialog.setTimeout(2000);
				Velletia.instance.display.setCurrent(dialog);
				return;
			}
			if(contact.getRecordId()==0 && emailField.getString().trim().length()!=0 && contactListScr.hasPhoneNumber(emailField.getString().trim())) {
				Alert dialog = new Alert("Error");
				dialog.setString("email name already exist.");
				dialog.setTimeout(2000);
				Velletia.instance.display.setCurrent(dialog);
				return;
			}
			value = mobileField.getString();
			// An invalid phone number is allowed only when an email address is present.
			if((!CallRequest.isValidNumber(value))&&(emailField.getString().trim().length()==0)) {
				Alert dialog = new Alert("Error");
				dialog.setString("Invalid phone number.");
				dialog.setTimeout(2000);
				Velletia.instance.display.setCurrent(dialog);
				return;
			}
			String email = emailField.getString();
			// The only email check is that it contains "@".
			if(email.length()!=0 && email.indexOf("@")==-1) {
				Alert dialog = new Alert("Error");
				dialog.setString("Invalid email address.");
				dialog.setTimeout(2000);
				Velletia.instance.display.setCurrent(dialog);
				return;
			}

			// The phone number is normalized in place before it is stored.
			StringBuffer sb = new StringBuffer(value);
			CallRequest.normalizePhone(sb);
			contact.setName(nameField.getString().trim());
			contact.setPhone(sb.toString());
			contact.setEmail(emailField.getString().trim());

			int type = genderGroup.getSelectedIndex();
			if(type==0) contact.setType(1);
			else contact.setType(-1);

			contact.setAddress(descriptionField.getString());
			// The search filter is cleared after the add, so the full list, including any new
			// entry, shows on return.
			if(contact.getRecordId()==0) contactListScr.addContact(contact);
			contactListScr.searchField.setText("");
			contactListScr.filterList("");
			contact.save();

			// When returning to a ContactScreen, that screen is told the saved name.
			if(returnScreen instanceof ContactScreen) {
				ContactScreen contactScreen = (ContactScreen)returnScreen;
				contactScreen.markSavedAs(nameField.getString().trim());
			}
			Velletia.instance.display.setCurrent(returnScreen);

		} else if(command.getLabel().equals(cancelLabel)) {
			Velletia.instance.display.setCurrent(returnScreen);
			return;
		}
	}
}
