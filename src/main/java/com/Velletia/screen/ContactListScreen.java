/*
 * Shows the stored contacts and groups as one searchable, scrollable list and runs the contact
 * actions reached from keys, menus and confirmation popups. initCanvas creates the lists, loads
 * them from storage and calls filterList, which rebuilds visibleItems; handleKey then moves the
 * selection, edits the search text and refilters, while onSelect dispatches the command codes
 * given to the menus and dialogs in loadContent. Some actions only set a pending flag, and the
 * next paint call acts on it (opening a form, checking PIM support) instead of drawing. Calls go
 * through options mode, then callConfirmDialog, then callSelected, which records a SyncJob in
 * CallHistory and starts a CallRequest. Upload and download run on worker threads that report back
 * through onStart(Thread), onFinish and onError; a finished download replaces both stores and the
 * in-memory lists.
 */
package com.Velletia.screen;

import com.Velletia.Velletia;
import com.Velletia.vo.CallHistory;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.Group;
import com.Velletia.vo.SyncJob;
import com.Velletia.vo.Theme;
import com.Velletia.vo.UserProfile;
import com.Velletia.ui.ArrowPanel;
import com.Velletia.ui.BaseScreen;
import com.Velletia.ui.EditField;
import com.Velletia.ui.ImageWidget;
import com.Velletia.ui.LabeledField;
import com.Velletia.ui.MenuPanel;
import com.Velletia.ui.PopupContainer;
import com.Velletia.ui.ScrollList;
import com.Velletia.ui.SelectionListener;
import com.Velletia.ui.Widget;
import com.Velletia.util.CallRequest;
import com.Velletia.util.ContactSyncThread;
import com.Velletia.util.ContactsSyncThread;
import com.Velletia.util.ContactsUploader;
import com.Velletia.util.StatusListener;
import com.Velletia.util.ThreadListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactListScreen extends BaseScreen implements SelectionListener, StatusListener, ThreadListener, CommandListener {
	
	/**
	 * In options mode, 0 picks the phone row and 1 the email row; handleKey wraps it within 0..1
	 * and callSelected reads 1 as an email call.
	 */
	private int optionIndex;

	private MenuPanel	mainMenu			= null;
	private PopupContainer	deleteConfirmDialog;	// popup - [Yes][No]
	private PopupContainer	importDialog;			// popup - [Yes][No]
	private PopupContainer	callingDialog;
	private PopupContainer	invitedDialog;
	private PopupContainer	callConfirmDialog;		// popup - [Yes][No]
	private PopupContainer	exportDialog;
	private PopupContainer	uploadDialog;
	private PopupContainer	downloadDialog;
	private PopupContainer	inviteDialog;			// popup - "invite" + [Yes][No]

	private ContactsSyncThread downloadTask;
	private ContactsUploader uploadTask;

	/**
	 * Set by onShortcut and onSelect so that the next paint opens a form. pendingAction 10 opens a
	 * new-contact InviteContactForm and 11 a new GroupEditForm.
	 */
	private boolean         actionPending;
	private int             pendingAction;

	/**
	 * Rule kept by filterList, expandGroup and collapseGroup: an expanded Group is followed
	 * directly by its listed members, in order. deleteSelected, collapseOrBack and paintContent
	 * find a row's group by walking up to the nearest Group.
	 */
	public Vector           visibleItems; // shown rows: ContactRecord or Group.
	/**
	 * All loaded contacts. Group members are also expected to be in this list, because filterList
	 * and callSelected look up checked state here.
	 */
	public Vector           contacts;
	public Vector           groups;

	// scroll state.
	int selected         = 0;						// zero-starting
	/**
	 * Row count used to clamp selectNext and bound the paint loop; it must be refreshed whenever
	 * visibleItems changes, as expandGroup, collapseGroup and filterList do.
	 */
	int itemCount        = 0;						// by visibleItems.size()
	/**
	 * Computed once by paintContent while it is 0, and kept for later paints.
	 */
	int pageSize         = 0;						// rows on a screen
	int scrollTop        = 0;						// top line of the window

	EditField               searchField          = null;
	ImageWidget            boyIcon              = null;
	ImageWidget            girlIcon             = null;
	ImageWidget            groupIcon            = null;

	/**
	 * Y position of the search field, just above the soft-key bar; paintContent also takes it as
	 * the bottom of the list area.
	 */
	public int             listHeight           = 0;
	/**
	 * While true, paint draws message in an info box and relabels the soft keys, and the next
	 * keyPressed clears it.
	 */
	public boolean               showError            = false;
	/**
	 * 402 makes keyPressed sign the user out and open the login screen; callSelected sets 400 when
	 * the demo trial runs out.
	 */
	public int             statusCode           = 0;
	public String          message              = null;

	public boolean               importPending        = false;
	public boolean exportPending        = false;
	public boolean               openEditorPending    = false;
	private PopupContainer progressDialog;
	UserProfile settings               = null;

	private boolean               optionsMode          = false;
	boolean dirty;

	/**
	 * Only resets fields. The Vectors stay null until initCanvas, so list methods must not run
	 * before it.
	 */
	public ContactListScreen() {
		super();
		searchField = null;
		listHeight = 0;
		settings = null;

		visibleItems = null;
		contacts = null;
		groups = null;
		selected = 0;
		itemCount = 0;
		pageSize = 0;
		scrollTop = 0;
		boyIcon = null;
		girlIcon = null;
		groupIcon = null;

		optionsMode = false;
		optionIndex = 0;
		actionPending = false;
		pendingAction = 0;
		showError = false;
		statusCode = 0;
		message = null;

		importPending = false;
		exportPending = false;
		openEditorPending = false;
	}

	// menu shortcut keys.
	public final void onShortcut(final int keyCode) {
		// Key 1 has no shortcut and is ignored.
		if (keyCode == Canvas.KEY_NUM1) {
			return;
		}
		// Digit keys mirror the numbered menu labels from loadContent; upload, download and invite
		// do nothing in demo mode. Upload needs at least one contact.
		if (keyCode == Canvas.KEY_NUM2 && !Velletia.demoMode) {
			if (contacts.size() != 0) {
				setPopup(uploadDialog);
			}
			return;
		}
		if (keyCode == Canvas.KEY_NUM3 && !Velletia.demoMode) {
			setPopup(downloadDialog);
			return;
		}
		// New contact and new group only set the pending flag, so the form opens on the next
		// paint, as with the menu codes 21 and 22.
		if (keyCode == Canvas.KEY_NUM4) {
			setPopup(null);
			actionPending = true;
			pendingAction = 10;
			return;
		}
		if (keyCode == Canvas.KEY_NUM5) {
			setPopup(null);
			actionPending = true;
			pendingAction = 11;
			return;
		}
		if (keyCode == Canvas.KEY_NUM6) {
			setPopup(null);
			openDetail();
			return;
		}
		if (keyCode == Canvas.KEY_NUM7) {
			if (visibleItems.size() == 0) {
				return;
			}
			setPopup(deleteConfirmDialog);
			return;
		}
		if (keyCode == Canvas.KEY_NUM8) {
			// Opens the network submenu stored at slot 5 by loadContent, if it was attached.
			if (mainMenu.subMenus[5] != null) {
				setPopup(mainMenu.subMenus[5]);
				repaint();
			}
			return;
		}
		if (keyCode == Canvas.KEY_NUM0 && !Velletia.demoMode) {
			// With an empty list, invite opens a blank HomeScreen. A selected group only closes
			// any popup, and a contact puts its name into the first line of the invite dialog.
			if (visibleItems.size() == 0) {
				setPopup(null);
				final HomeScreen screen = new HomeScreen(this);
				screen.initCanvas();
				Velletia.instance.display.setCurrent(screen);
				return;
			}
			final Object item = visibleItems.elementAt(selected);
			if (item instanceof Group) {
				setPopup(null);
				return;
			}
			final ContactRecord r = (ContactRecord) item;
			final ScrollList v = inviteDialog.findList();
			((EditField) (v.items.elementAt(0))).setText("invite " + r.getName() + " ?");
			((EditField) (v.items.elementAt(0))).fitWidth();
			setPopup(inviteDialog);
		}
	}

	public final void addContact(final ContactRecord contact) {
		contacts.addElement(contact);
	}

	public final void addGroup(final Group group) {
		groups.addElement(group);
	}

	protected final void buildLayout() {
		// Leaves 10 pixels plus one medium-font line above the soft keys for the search field.
		listHeight = softKeyTop - Theme.fontPlainMedium.getHeight() - 10;
		searchField = new EditField(" ");
		searchField.activate();
		searchField.openOnBack = true;
		searchField.setFont(Velletia.bodyFont);
		// Sized to fit ten digit characters, since search text is typed with the number keys.
		searchField.fitWidthFor("0123456789");
		searchField.fitHeight();
		searchField.focusable = true;
		// x 27 leaves room for the magnifier icon that paint draws at x 9.
		searchField.setX(27);
		searchField.setY(listHeight);

		addWidget(searchField);
	}

	public final void showError(final String msg) {
		Velletia.showAlert(msg);
	}

	/**
	 * Precondition: the group at idx is expanded. It removes the next getListedMembers().size() rows
	 * without checking what they are.
	 */
	final void collapseGroup(final int idx) {
		// For example, a group at row 2 with 3 listed members removes rows 3, 4 and 5, and
		// itemCount drops by 3.
		final Object item = visibleItems.elementAt(idx);
		if (!(item instanceof Group)) {
			return;
		}
		final Group g = (Group) item;
		final int n = g.getListedMembers().size();
		for (int i = 1; i <= n; i++) {
			visibleItems.removeElementAt(idx + 1);
		}
		itemCount = visibleItems.size();
		g.setExpanded(false);
	}

	/**
	 * Commands are not used here; input arrives through handleKey, keyPressed and onSelect.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {}

	protected final void updateLayout() {
		setLeftLabel("Option(*)");
		setRightLabel("Call(#)");
	}

	// delete the selected contact or group.
	public final void deleteSelected() {
		if (visibleItems.size() == 0) {
			return;
		}
		int offset = 0;

		final Object item = visibleItems.elementAt(selected);
		// Deleting a group removes only the stored group and its entry in groups; its member
		// records stay in contacts.
		if (item instanceof Group) {
			final Group g = (Group) item;
			Group.removeGroup(g.getId());
			groups.removeElement(g);
		} else {
			// Walks up to the nearest group. If that group is expanded and the selected row lies
			// within its listed members, offset becomes nonzero. For example, a group at row 3
			// with 4 listed and selection 5 gives offset 4 - 1 = 3, so the delete is refused.
			// Selection 8 lies past the members, so offset stays 0 and the ungrouped contact is
			// deleted.
			for (int i = selected - 1; i >= 0; i--) {
				final Object obj = visibleItems.elementAt(i);
				if (obj instanceof Group) {
					final Group g = (Group) obj;
					if (!g.isExpanded()) {
						offset = 0;
					} else {
						final int n = g.getListedMembers().size();
						if (selected - i <= n) {
							offset = n - (selected - i - 1);
						} else {
							offset = 0;
						}
					}
					break;
				}
			}
			if (offset == 0) {
				final ContactRecord r = (ContactRecord) item;
				ContactRecord.deleteRecord(r.getRecordId());
				contacts.removeElement(r);
			} else {
				// members listed under a group are deleted from the group
				final PopupContainer p = showDialog("Go to Group to Delete");
				p.startThread();
			}
		}

		dirty = false;
		// Rebuilding with the current search text drops the deleted row, and the selection returns
		// to the top.
		filterList(searchField.getText().trim());
	}

	final void expandGroup(final int idx) {
		final Object rec = visibleItems.elementAt(idx);
		if (!(rec instanceof Group)) {
			return;
		}
		final Group g = (Group) rec;
		// Calling this on an already expanded group would insert the members a second time.
		// expandOrEnter and toggleChecked check isExpanded first, and filterList only calls it on
		// freshly inserted groups.
		final Vector expanded = g.getListedMembers();
		// Inserting in reverse at idx + 1 leaves the members in listed order. For example,
		// listed [A,B,C] inserted as C, B, A gives group, A, B, C.
		for (int i = expanded.size() - 1; i >= 0; i--) {
			final ContactRecord r = (ContactRecord) expanded.elementAt(i);
			visibleItems.insertElementAt(r, idx + 1);
		}
		itemCount = visibleItems.size();
		g.setExpanded(true);
	}

	// uncheck every contact
	public final void onDone() {
		// Clears every check mark after a call, so the next call again falls back to the selected
		// row.
		callingDialog.hide();
		final Enumeration iter = contacts.elements();
		while (iter.hasMoreElements()) {
			final ContactRecord r = (ContactRecord) iter.nextElement();
			if (r.isChecked()) {
				 r.setChecked(false);
			}
		}

		final PopupContainer p = showDialog("Wait for callback");
		p.startThread();
	}

	// key handling: scrolling, search input and call options.
	public final void handleKey(final int keyCode) {
		// Each direction branch skips the digit key that the game action is mapped to (2, 4, 5, 6,
		// 8). Those digits therefore reach the search field, while joystick presses still
		// navigate.
		final int action = getGameAction(keyCode);

		if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			toggleChecked();
		} else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			// in options mode, switch between the two call options.
			if (optionsMode) {
				if (++optionIndex == 2) {
					optionIndex = 0;
				}
			} else {// normal mode.
				selectNext();
			}
		} else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			if (optionsMode) {
				if (--optionIndex == -1) {
					optionIndex = 1;
				}
			} else {// normal mode.
				selectPrevious();
			}
		} else if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
			// Left with an empty search collapses or goes back. With search text it deletes one
			// character and refilters.
			final String k = searchField.getText().trim();
			if (k.length() == 0) {
				collapseOrBack();
			} else {
				searchField.backspace();
				filterList(searchField.getText().trim());
			}
		} else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
			expandOrEnter();
		} else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			searchField.handleKey(keyCode, action);
			filterList(searchField.getText().trim());
		} else if (isLeftKey(keyCode)) {
			if (optionsMode) {
				optionsMode = false;
				setLeftLabel("Options(*)");
				setRightLabel("Call(#)");
				return;
			}
			setPopup(mainMenu);
		} else if (isRightKey(keyCode)) {
			// In options mode the confirmation is filled with the name and then the email (option
			// 1) or phone (option 0). If the chosen value is empty, options mode simply ends
			// without a popup.
			if (optionsMode) {// call confirmation
				final Object item = visibleItems.elementAt(selected);
				final ContactRecord r = (ContactRecord) item;
				if (optionIndex == 1) {
					if (r.getEmail().length() == 0) {
						optionsMode = false;
						setLeftLabel("Options(*)");
						setRightLabel("Call(#)");
						return;
					} else {
						final ScrollList v = callConfirmDialog.findList();
						((EditField) (v.items.elementAt(0))).setText("call " + r.getName() + " ?");
						((EditField) (v.items.elementAt(0))).fitWidth();
						((EditField) (v.items.elementAt(1))).setText(r.getEmail());
						((EditField) (v.items.elementAt(1))).fitWidth();
					}
				} else {// for phone mode.
					if (r.getPhone().length() == 0) {
						optionsMode = false;
						setLeftLabel("Options(*)");
						setRightLabel("Call(#)");
						return;
					} else {
						final ScrollList v = callConfirmDialog.findList();
						((EditField) (v.items.elementAt(0))).setText("call " + r.getName() + " ?");
						((EditField) (v.items.elementAt(0))).fitWidth();
						((EditField) (v.items.elementAt(1))).setText(r.getPhone());
						((EditField) (v.items.elementAt(1))).fitWidth();
					}
				}
				// Command 40 brings onSelect to callSelected after the user confirms.
				callConfirmDialog.setRightCommand("Yes(#)", 40);
				callConfirmDialog.setLeftCommand("No(*)", -1);
				setPopup(callConfirmDialog);
				setLeftLabel("Options(*)");
				setRightLabel("Call(#)");
				optionsMode = false;
			} else {// normal mode
				// Options mode can only start on a contact row; on a group or an empty list the
				// key does nothing.
				if(visibleItems.size() != 0){
					final Object item = visibleItems.elementAt(selected);
					if(!(item instanceof Group)){
						optionsMode = true;
						setLeftLabel("Cancel(*)");
					}
				}
			}
		} else if (keyCode == Canvas.KEY_STAR) {
			// show list of operations.
			if (optionsMode) {
				optionsMode = false;
				setLeftLabel("Options(*)");
				setRightLabel("Call(#)");
				return;
			}
			setPopup(mainMenu);
		} else if (keyCode == Canvas.KEY_POUND) {
			if (optionsMode) {
				final Object item = visibleItems.elementAt(selected);
				final ContactRecord r = (ContactRecord) item;
				if (optionIndex == 1) {
					if (r.getEmail().length() == 0) {
						optionsMode = false;
						setLeftLabel("Options(*)");
						setRightLabel("Call(#)");
						return;
					} else {
						final ScrollList v = callConfirmDialog.findList();
						((EditField) (v.items.elementAt(0))).setText("call " + r.getName() + " ?");
						((EditField) (v.items.elementAt(0))).fitWidth();
						((EditField) (v.items.elementAt(1))).setText(r.getEmail());
						((EditField) (v.items.elementAt(1))).fitWidth();
					}
				} else {// for phone mode.
					if (r.getPhone().length() == 0) {
						optionsMode = false;
						setLeftLabel("Options(*)");
						setRightLabel("Call(#)");
						return;
					} else {
						final ScrollList v = callConfirmDialog.findList();
						((EditField) (v.items.elementAt(0))).setText("call " + r.getName() + " ?");
						((EditField) (v.items.elementAt(0))).fitWidth();
						((EditField) (v.items.elementAt(1))).setText(r.getPhone());
						((EditField) (v.items.elementAt(1))).fitWidth();
					}
				}
				callConfirmDialog.setRightCommand("Yes(#)", 40);
				callConfirmDialog.setLeftCommand("No(*)", -1);
				setPopup(callConfirmDialog);
				setLeftLabel("Options(*)");
				setRightLabel("Call(#)");
				optionsMode = false;
			} else {// normal mode
				if(visibleItems.size() != 0){
					final Object item = visibleItems.elementAt(selected);
					if(!(item instanceof Group)){
						optionsMode = true;
						setLeftLabel("Cancel(*)");
					}
				}
			}
		}
	}

	protected final void initMenu() {
		initTitleBar("/Res/icons/contacts.png", "Contacts");
	}

	public final void initCanvas() {

		try {
			// The lists are created before loading. If ContactRecord.loadAll or Group.loadGroups
			// return null, the empty Vectors stay, and filterList(null) then shows everything
			// loaded.
			visibleItems = new Vector();
			groups = new Vector();
			contacts = new Vector();

			super.initCanvas();
			loadContacts();

			settings = UserProfile.getInstance();
			filterList(null);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// maintain sorted order.
	private void insertContactSorted(final Vector list, final ContactRecord r) {
		// Linear scan to the first ContactRecord whose name is at least r's name; other rows are
		// stepped over. For example, inserting "Bob" into [G, "Amy", "Carl"] stops at index 2, and
		// into a list of only groups it appends at the end. A name equal to an existing one is
		// placed before it.
		final int n = list.size();
		int i = 0;
		while (i < n) {
			final Object obj = list.elementAt(i);
			if (obj instanceof ContactRecord) {
				final ContactRecord x = (ContactRecord) obj;
				if (x.getName().compareTo(r.getName()) >= 0) {
					break;
				}
			}
			i++;
		}

		list.insertElementAt(r, i);
	}

	// maintain sorted order.
	private void insertGroupSorted(final Vector list, final Group group) {
		// Same scan for groups, stepping over contacts, so groups inserted into visibleItems stay
		// ahead of the contacts added later.
		final int n = list.size();
		int i = 0;
		while (i < n) {
			final Object obj = list.elementAt(i);
			if (obj instanceof Group) {
				final Group g = (Group) obj;
				if (g.getName().compareTo(group.getName()) >= 0) {
					break;
				}
			}
			i++;
		}

		list.insertElementAt(group, i);
	}

	public final boolean hasPhoneNumber(final String number) {
		// Builds a table keyed by each contact's getEmail() value and reports whether number is
		// one of those keys. A null value in any record makes Hashtable.put throw.
		final Hashtable t = new Hashtable();
		final Enumeration v = contacts.elements();
		while (v.hasMoreElements()) {
			final ContactRecord r = (ContactRecord) v.nextElement();
			t.put(r.getEmail(), r);
		}
		if (t.containsKey(number)) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean hasContactName(final String name) {
		// Exact, case-sensitive name match across all contacts, not only those currently shown.
		final Hashtable t = new Hashtable();
		final Enumeration v = contacts.elements();
		while (v.hasMoreElements()) {
			final ContactRecord r = (ContactRecord) v.nextElement();
			t.put(r.getName(), r);
		}
		if (t.containsKey(name)) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean hasGroupName(final String name) {
		// Exact, case-sensitive match against all group names.
		final Hashtable t = new Hashtable();
		final Enumeration v = groups.elements();
		while (v.hasMoreElements()) {
			final Group r = (Group) v.nextElement();
			t.put(r.getName(), r);
		}
		if (t.containsKey(name)) {
			return true;
		} else {
			return false;
		}
	}

	// move to next. maybe scrolling
	final void selectNext() {
		// Stops at the last row. When the selection passes the window bottom, the window jumps so
		// the selected row becomes the top row. For example, with pageSize 5 and scrollTop 0,
		// moving from 4 to 5 sets scrollTop to 5.
		selected++;
		if (selected >= itemCount) {
			selected--;
		}
		if (selected - scrollTop >= pageSize) {
			scrollTop = selected;
		}
	}

	// open the form of the selected contact or group.
	public final void openDetail() {
		if (visibleItems.size() == 0) {
			return;
		}
		// Ignored while any popup is open.
		if (popupWidget != null) {
			return;
		}
		Form screen = null;
		final Object item = visibleItems.elementAt(selected);
		if (item instanceof Group) {
			final Group g = (Group) item;
			// A group gets the editor with the full contact list to choose members from; a contact
			// gets InviteContactForm.
			screen = new GroupEditForm(this, g, contacts);
		} else {
			final ContactRecord r = (ContactRecord) item;
			screen = new InviteContactForm(this, r);
		}
		Velletia.instance.display.setCurrent(screen);
	}

	/**
	 * Collects phone numbers by the same rule callSelected uses for recipients; for a group it
	 * takes every member, not only the listed ones.
	 */
	final void collectPhoneNumbers(final Vector out) {
		if (visibleItems.size() == 0) {
			final PopupContainer p = showDialog("No contact exist.");
			p.startThread();
			return;
		}

		// checked contacts, else the selected group or contact.
		final Enumeration iter = contacts.elements();
		boolean found = false;
		while (iter.hasMoreElements()) {
			final ContactRecord r = (ContactRecord) iter.nextElement();
			if (r.isChecked()) {
				out.addElement(r.getPhone());
				found = true;
			}
		}

		if (!found) {
			final Object item = visibleItems.elementAt(selected);
			if (item instanceof Group) {
				final Group g = (Group) item;
				final Enumeration it = g.getMembers().elements();
				while (it.hasMoreElements()) {
					final ContactRecord r = (ContactRecord) it.nextElement();
					out.addElement(r.getPhone());
				}
			} else {// not group
				final ContactRecord r = (ContactRecord) item;
				out.addElement(r.getPhone());
			}
		}
	}

	// collapse the group, or go back.
	final void collapseOrBack() {
		if (visibleItems.size() == 0) {
			transition.slideBack();
			return;
		}
		final Object item = visibleItems.elementAt(selected);
		if (item instanceof Group) {
			final Group g = (Group) item;
			// Only an expanded group with listed members collapses. A collapsed or empty group
			// goes back instead.
			if (g.getListedMembers().size() > 0) {
				if (g.isExpanded()) {
					// collapse if expanded.
					collapseGroup(selected);
				} else {
					transition.slideBack();
				}
			} else {
				transition.slideBack();
			}
		} else {
			// search upward for a group to check range covered.
			int n = 0;
			// Finds the nearest group above. If it is expanded and the row lies within its
			// members, the group collapses and becomes selected. For example, a group at row 2
			// with 3 members and selection 5 gives 2 + 3 >= 5, so selection moves to 2.
			for (int i = selected - 1; i >= 0; i--) {
				final Object item0 = visibleItems.elementAt(i);
				if (item0 instanceof Group) {
					final Group g = (Group) item0;
					if (g.isExpanded()) {
						final int m = g.getListedMembers().size();
						if (i + m >= selected) {
							collapseGroup(i);
							n = 1;
							selected = i;
							// Keeps the newly selected group inside the window after the rows
							// above it disappear.
							if (scrollTop > selected) {
								scrollTop = selected;
							}
						}
					}
					break;
				}
			}
			if (n == 0) {
				transition.slideBack();
			}
		}
	}

	// any key closes the shown message.
	public final void keyPressed(final int keyCode) {
		// While an error is shown, any key only dismisses it and is not passed on to the usual key
		// handling.
		if (showError) {
			if(statusCode == 402){
				final LoginScreen login = new LoginScreen(this);
				login.homeMode = true;
				login.initCanvas();
				// Sign-out is saved at once, so the profile stays signed out even if the app stops
				// before login.
				UserProfile.getInstance().signedIn = false;
				UserProfile.getInstance().save();
				// Slot 1 of the navigator is the BuyCreditsScreen that SplashScreen put there.
				for(int i=0;i<4;i++){
					transition.screens[i].initCanvas();
				}
				((BuyCreditsScreen)transition.getSecondScreen()).rightDisabled = false;
				((BuyCreditsScreen)transition.getSecondScreen()).leftDisabled = false;
				Velletia.instance.display.setCurrent(login);
			}
			popupWidget = null;
			updateLayout();
			showError = false;
			repaint();
			return;
		}
		super.keyPressed(keyCode);
	}

	// expand if possible, else go forward.
	final void expandOrEnter() {
		// Mirrors collapseOrBack. Only a collapsed group with listed members expands; every other
		// case slides forward.
		if(visibleItems.size()==0){
			transition.slideForward();
			return;
		}
		final Object item = visibleItems.elementAt(selected);
		if (item instanceof Group) {
			final Group g = (Group) item;
			if (!g.isExpanded() && g.getListedMembers().size() != 0) {
				expandGroup(selected);
			} else {
				transition.slideForward();
			}
		} else {
			transition.slideForward();
		}
	}

	// toggle check state.
	final void toggleChecked() {
		if(visibleItems.size()==0)
			return;
		// Ignored while a popup is open, so FIRE does not change marks behind a dialog.
		if (popupWidget != null) {
			return;
		}

		final Object item = visibleItems.elementAt(selected);
		if (item instanceof Group) {
			final Group group = (Group) item;
			// A group's selected flag is separate from its members' check marks. Selecting a group
			// expands it but checks no member.
			if (group.isSelected()) {
				group.setSelected(false);
			} else {
				group.setSelected(true);
				if (!group.isExpanded()) {
					expandGroup(selected);
				}
			}
		} else {
			final ContactRecord r = (ContactRecord) item;
			if (r.isChecked()) {
				r.setChecked(false);
			} else {
				r.setChecked(true);
			}
		}
	}

	// call the checked contacts, else the selected group or contact.
	final void callSelected() {
		// Recipients come from the checked contacts if any; otherwise from the whole selected
		// group or the selected contact.
		if (visibleItems.size() == 0) {
			final PopupContainer p = showDialog("No contact exist.");
			p.startThread();
			return;
		}

		// In demo mode each call attempt is counted and saved before the limit check. Once the
		// count exceeds Velletia.tabCount, the call is refused with status 400.
		if (Velletia.demoMode) {
			// The callback number is read from the first navigator screen's from field, stored in
			// the profile, and must pass CallRequest.isValidNumber before anything is counted.
			final CallScreen callScreen = (CallScreen) ScreenTransitionCanvas.getInstance().getFirstScreen();
			final String phone = callScreen.fromField.getText();
			final UserProfile profile = UserProfile.getInstance();

			if (!CallRequest.isValidNumber(phone)) {
				showError = true;
				message = "Invalid callback phone number";
				statusCode = 0;
				return;
			}

			profile.setCurrentCallback(phone);
			profile.version++;
			profile.save();
			if (profile.version > Velletia.tabCount) {
				showError = true;
				setPopup((Widget) null);
				message = "trial expired. please register.";
				statusCode = 400;
				repaint();
				return;
			}
		}

		// build a request.
		final CallRequest task = new CallRequest(this);

		// The from number comes from settings, so it is only set once initCanvas has filled
		// settings.
		task.setFromNumber(settings.getCurrentCallback());
		final Enumeration iter = contacts.elements();
		boolean found = false;
		final SyncJob job = new SyncJob();
		// The job starts at status 4. The first recipient turns it to 1 holding that record; the
		// second turns it to 3, moving both into the item list; later ones are appended. For
		// example, checked A, B and C end at status 3 with items A, B, C.
		job.setStatus(4);
		while (iter.hasMoreElements()) {
			final ContactRecord r = (ContactRecord) iter.nextElement();
			if (r.isChecked()) {// add to summary

				task.addRecipient(r.getPhone());
				found = true;

				if (job.getStatus() == 4) {
					job.setStatus(1);
					job.setRecord(r);
					job.setDetail(null);
				} else if (job.getStatus() == 1) {
					job.setStatus(3);
					job.addItem(job.getRecord());
					job.addItem(r);
					job.setRecord(null);
				} else {
					job.addItem(r);
				}
			}
		}

		if (!found) {
			final Object item = visibleItems.elementAt(selected);
			if (item instanceof Group) {
				final Group g = (Group) item;
				final Enumeration it = g.getMembers().elements();
				while (it.hasMoreElements()) {
					final ContactRecord r = (ContactRecord) it.nextElement();
					task.addRecipient(r.getPhone());

					if (job.getStatus() == 4) {
						job.setStatus(1);
						job.setRecord(r);
						job.setDetail(null);
					} else if (job.getStatus() == 1) {
						job.setStatus(3);
						job.addItem(job.getRecord());
						job.addItem(r);
						job.setRecord(null);
					} else {
						job.addItem(r);
					}
				}
			} else {// not group
				final ContactRecord r = (ContactRecord) item;
				// Only a single selected contact honours the email option; checked contacts and
				// groups always use phone numbers.
				if (optionIndex == 1) {
					task.phoneMode = false;
					task.setEmail(r.getEmail());
					job.setStatus(5);
					job.message = r.getEmail();
					job.setTitle(r.getName());
				} else {
					task.phoneMode = true;
					task.addRecipient(r.getPhone());
					job.setStatus(1);
					job.setRecord(r);
					job.setTitle(r.getName());
				}
			}

		}
		
		// The job is written to history before sending starts, so it is recorded even if the send
		// later fails.
		final CallHistory db = CallHistory.getInstance();
		db.addCall(job);

		task.startSending();
	}

	// move to previous. maybe scrolling.
	final void selectPrevious() {
		// Stops at row 0. Moving above the window top places the selected row at the bottom of the
		// new window. For example, with pageSize 5, going from 5 to 4 with scrollTop 5 gives
		// scrollTop 0.
		--selected;
		if (selected < 0) {
			selected = 0;
			scrollTop = 0;
		}
		if (selected < scrollTop) {
			scrollTop = selected - pageSize + 1;
		}
		if (scrollTop < 0) {
			scrollTop = 0;
		}
	}

	// load stored contacts and groups.
	final void loadContacts() {
		// Contacts load first because Group.loadGroups is given the contact list.
		Vector temp = ContactRecord.loadAll();
		if (temp != null) {
			contacts = temp;
		}
		temp = Group.loadGroups(contacts);
		if (temp != null) {
			groups = temp;
		}
	}

	// pending flags switch screens here.
	public final void paint(final Graphics g) {

		// Only one pending flag is handled per paint, and the method returns without drawing that
		// frame.
		if (openEditorPending) {
			openEditorPending = false;
			openDetail();
			return;
		}
		if (importPending) {
			// Import only checks for the PIM API and alerts if it is missing; nothing is imported
			// here.
			final String pimVersion = System.getProperty("microedition.pim.version");

			if (pimVersion == null) {
				Velletia.showAlert("Your mobile phone does not support this function.");
			}
			importPending = false;
			return;
		}
		if (exportPending) {
			final String pimVersion = System.getProperty("microedition.pim.version");

			// Export runs ContactSyncThread only when the PIM API is present.
			if (pimVersion == null) {
				Velletia.showAlert("Your mobile phone does't supported this function.");
			} else {
				new ContactSyncThread().start();
			}
			exportPending = false;
			return;
		}
		if (actionPending) {
			actionPending = false;
			switch (pendingAction) {
			case 10: {
				Velletia.instance.display.setCurrent(new InviteContactForm(this, null));
				return;
			}
			case 11: {
				Velletia.instance.display.setCurrent(new GroupEditForm(this, null, contacts));
				break;
			}
			default:
				break;
			}
			return;
		}

		super.paintBackground(g);
		ImageWidget icon = null;
		try {
			icon = new ImageWidget("/Res/icons/Find.png");
		} catch (final IOException e) {
			Velletia.showError(e);
		}
		// Draws the magnifier at the bottom-left of the search field's line.
		icon.setPosition(9, listHeight + searchField.getHeight());
		icon.drawImage(g, Graphics.BOTTOM | Graphics.LEFT);
		
		// While a message is shown, only the right soft key is labelled, as Ok.
		if(showError){
			setRightLabel("Ok(#)");
			setLeftLabel(null);
		}
		
		paintContent(g, 0, 0);
		if(optionsMode){
			int y,x;
			y = contentTop + 10;
			x = 27;
			
			final Object item = visibleItems.elementAt(selected);
			final int fontHeight = Velletia.bodyFont.getHeight();
			// The box starts at the selected row. If its two rows would reach the soft-key bar, it
			// is moved up two rows.
			y += (selected - scrollTop)*fontHeight;
			if(y+2*(fontHeight+2)>softKeyTop-fontHeight-5)
				y -=2*(fontHeight+2);
			Image messageIcon = null;
			Image cellIcon = null;
			Image arrowIcon = null;
			try {
				messageIcon = Image.createImage("/Res/icons/message.png");
				cellIcon = Image.createImage("/Res/icons/cell.png");
				arrowIcon = Image.createImage("/Res/icons/arrow_left.png");
			} catch (final Exception e) {
				e.printStackTrace();
				return;
			}
			if(item instanceof ContactRecord){
				final ContactRecord r = (ContactRecord)item;
				String email = r.getEmail();
				final String phone = r.getPhone();
				final int fixWidth = ContactListScreen.screenWidth - x - 10;
				// Long emails are cut three characters at a time until they fit 30 pixels short of
				// the box width, then three more are cut and "..." is added. With a 240-pixel
				// screen the box is 203 wide, so the text must fit 173.
				if(Velletia.bodyFont.stringWidth(email)>fixWidth-30){
					final StringBuffer buf = new StringBuffer(email);
					while(Velletia.bodyFont.stringWidth(buf.toString())>fixWidth-30){
						buf.setLength(buf.length()-3);
					}
					buf.setLength(buf.length()-3);
					buf.append("...");
					email = buf.toString();
				}
				
				// Each option row is the taller of the icon or the font plus 3 pixels, and the box
				// holds two rows.
				int minRowH = 0;
				if(messageIcon.getHeight()<Velletia.bodyFont.getHeight())
					minRowH = 2*(Velletia.bodyFont.getHeight()+3);
				else minRowH = 2*(messageIcon.getHeight()+3);
				// two-row option box with a triple border
				g.setColor(Theme.colorWhite);
				g.fillRect(x, y, fixWidth, minRowH);
				g.setColor(Theme.colorFrame);
				g.drawRect(x, y, fixWidth, minRowH);
				g.setColor(Theme.colorMuted);
				g.drawRect(x-1, y-1, fixWidth+2, minRowH+2);
				g.setColor(Theme.colorAccent);
				g.drawRect(x-2, y-2, fixWidth+4, minRowH+4);
				g.setColor(Theme.colorMuted);
				g.drawLine(x, y+(minRowH>>1), x+fixWidth-5, y+(minRowH>>1));
				g.setColor(Theme.colorSelection);
				g.drawImage(cellIcon, x+1, y, Graphics.LEFT|Graphics.TOP);
				g.drawImage(messageIcon, x+1,y+(minRowH>>1)+1,Graphics.LEFT|Graphics.TOP);
				// Each text is clipped to its own half of the box; the last setClip restores the
				// full screen.
				g.setClip(x+2+messageIcon.getWidth(),y+1,fixWidth-2-messageIcon.getWidth(),minRowH>>1);
				g.drawString(phone, x+2+cellIcon.getWidth(),y+1,Graphics.LEFT|Graphics.TOP);
				g.setClip(x+2+cellIcon.getWidth(),y+1+(minRowH>>1),fixWidth-2-cellIcon.getWidth(),minRowH>>1);
				g.drawString(email, x+2+messageIcon.getWidth(),y+1+(minRowH>>1),Graphics.LEFT|Graphics.TOP);
				g.setClip(0,0,ContactListScreen.screenWidth,ContactListScreen.screenHeight);
				// highlight the chosen option row
				g.setColor(Theme.colorHeader);
				// The chosen row is redrawn with the header colour, an arrow and white text, so
				// optionIndex shows which value will be called.
				g.fillRect(x+2+messageIcon.getWidth(),y+1+optionIndex*(minRowH>>1), fixWidth-messageIcon.getWidth()-2, minRowH>>1);
				g.drawImage(arrowIcon, x+fixWidth-10, y+optionIndex*(minRowH>>1)+1, Graphics.LEFT|Graphics.TOP);
				String print = email;
				if(optionIndex != 1)
					print = phone;
				g.setColor(Theme.colorWhite);
				g.drawString(print, x+2+messageIcon.getWidth(),y+1+optionIndex*(minRowH>>1),Graphics.LEFT|Graphics.TOP);
			}
		}
		if (showError) {
			// The info box is drawn last so it lies over the list, and any popup is closed.
			setPopup(null);
			Velletia.drawInfoBox(message, ContactListScreen.screenWidth - 50, Velletia.bodyFont, g, ContactListScreen.screenWidth,
					ContactListScreen.screenHeight, 0);
		}
	}

	// refresh whole list
	public final void paintContent(final Graphics g, final int dx, final int dy) {
		final int n = visibleItems.size();
		// With nothing to show, focus is cleared and only the base content is painted.
		if (n == 0) {
			setFocus(null);
			super.paintContent(g, dx, dy);
			return;
		}
		if (pageSize == 0) {
			try {
				boyIcon = new ImageWidget("/Res/icons/boy.png");
				girlIcon = new ImageWidget("/Res/icons/girl.png");
				groupIcon = new ImageWidget("/Res/icons/group.png");
			} catch (final IOException e) {
				Velletia.showError(e);
			}

			// row height measured from the last item
			int rowHeight = 0;
			LabeledField field = null;
			final Object item = visibleItems.lastElement();
			if(item == null){
				pageSize = 0;
			} else {
				if(item instanceof Group){
					final Group group = (Group)item;
					field = new LabeledField(groupIcon, group.getName());
				}else if(item instanceof ContactRecord){
					final ContactRecord r = (ContactRecord)item;
					field = new LabeledField(boyIcon, r.getName());
				}

				rowHeight = field.getHeight() + 1;
				pageSize = (listHeight - 5 - contentTop) / rowHeight;
				if ((pageSize * rowHeight) > ContactListScreen.screenHeight) {
					pageSize--;
				}
				itemCount = visibleItems.size();
			}
			
		}

		int y = contentTop + 5;

		// members of an expanded group still to be indented at the top of the window
		int subCount = 0;
		// If the window starts inside an expanded group, this counts how many of its members
		// remain, so they keep their indent. For example, a group at row 3 with 4 members and
		// scrollTop 5 gives 4 - 1 = 3 indented rows.
		final Object item = visibleItems.elementAt(scrollTop);
		if (!(item instanceof Group)) {
			for (int i = scrollTop - 1; i >= 0; i--) {
				final Object obj = visibleItems.elementAt(i);
				if (obj instanceof Group) {
					final Group b = (Group) obj;
					if (!b.isExpanded()) {
						subCount = 0;
					} else {
						final int m = b.getListedMembers().size();
						if (scrollTop - i <= m) {
							subCount = m - (scrollTop - i - 1);
						} else {
							subCount = 0;
						}
					}
					break;
				}
			}
		}
		for (int i = 0; i < pageSize && scrollTop + i < itemCount; i++) {
			LabeledField rec = null;
			final Object item0 = visibleItems.elementAt(scrollTop + i);
			if (item0 instanceof Group) {
				final Group g0 = (Group) item0;
				rec = new LabeledField(groupIcon, g0.getName());
				if (g0.isExpanded()) {
					// Each group row resets the count, so the rows after an expanded group are
					// indented by the group icon width.
					subCount = g0.getListedMembers().size();
				} else {
					subCount = 0;
				}
				rec.setX(7);
				rec.setWidth(ContactListScreen.screenWidth - 14);
			} else {
				final ContactRecord r = (ContactRecord) item0;
				// A type of 1 picks the boy icon; every other type picks the girl icon.
				final ImageWidget icon = (r.getType() == 1 ? boyIcon : girlIcon);
				rec = new LabeledField(icon, r.getName());
				// isChecked is the row's check mark. toggleChecked flips it, and here it
				// drives the field's visible flag.
				if (r.isChecked()) {
					rec.setVisible(true);
				} else {
					rec.setVisible(false);
				}
				if (subCount == 0) {
					rec.setX(7);
					rec.setWidth(ContactListScreen.screenWidth - 14);
				} else {
					rec.setX(7 + groupIcon.getWidth());
					rec.setWidth(ContactListScreen.screenWidth - 14 - groupIcon.getWidth());
					subCount--;
				}
			}
			rec.setY(y);
			y += rec.getHeight() + 1;
			// The selected row gets focus, which is how the base class shows the highlight.
			if (selected == scrollTop + i) {
				setFocus(rec);
			}
			// The dx and dy offset applies only while painting, so the stored position stays at
			// list coordinates.
			rec.setX(rec.getX() + dx);
			rec.setY(rec.getY() + dy);
			rec.paint(g);
			rec.setX(rec.getX() - dx);
			rec.setY(rec.getY() - dy);
		}

		super.paintContent(g, dx, dy);
	}

	public final void loadContent() {
		// Codes given here come back to onSelect: 21 to 24 and 26 to 29 for the menu, 31 to 35, 40
		// and 42 for the Yes commands, and -1 for No or Cancel.
		mainMenu = new MenuPanel(this, this);

		mainMenu.addItem("New Contact(4)", 21);
		mainMenu.addItem("New Group(5)", 22);

		mainMenu.addItem("View/Edit(6)", 23);
		mainMenu.addItem("Delete(7)", 24);

		mainMenu.addSeparator();
		// network submenu
		final ArrowPanel sync = new ArrowPanel(this, this);
		// In demo mode the network items use code 200, which onSelect ignores.
		if (Velletia.demoMode) {
			sync.addPlainItem("Upload", 200, true);
			sync.addPlainItem("Download", 200, true);
		} else {
			sync.addItem("Upload(2)", 27);
			sync.addItem("Download(3)", 28);
		}
		sync.layout(7, softKeyTop - 2, Graphics.LEFT | Graphics.BOTTOM);
		sync.setOkLabel("OK(#)");
		sync.setCancelLabel("Cancel(*)");

		mainMenu.addItem("Network(8)", -1);
		// Slot 5 is also where onShortcut looks for the network submenu on key 8.
		mainMenu.attachSubMenu(5, sync);

		mainMenu.addSeparator();
		if (Velletia.demoMode) {
			mainMenu.addPlainItem("Invite", 200, true);
		} else {
			mainMenu.addItem("Invite(0)", 29);
		}
		mainMenu.addItem("Export", 26);

		mainMenu.layout(7, softKeyTop - 2, Graphics.LEFT | Graphics.BOTTOM);
		mainMenu.setOkLabel("OK(#)");
		mainMenu.setCancelLabel("Cancel(*)");

		// delete:[Yes] [No]
		deleteConfirmDialog = new PopupContainer(this, this);
		EditField t = new EditField("Delete?");
		t.deactivate();
		t.setFont(Theme.fontPlainMedium);
		t.fitHeight();
		t.fitWidth();
		deleteConfirmDialog.addChild(t);
		deleteConfirmDialog.layout(screenWidth / 2, 30);
		deleteConfirmDialog.setRightCommand("Yes(#)", 31);
		deleteConfirmDialog.setLeftCommand("No(*)", -1);

		// import confirm[Yes][No]
		importDialog = new PopupContainer(this, this);
		t = new EditField("Import from address book?");
		t.deactivate();
		t.setFont(Theme.fontPlainMedium);
		t.fitHeight();
		t.fitWidth();
		importDialog.addChild(t);
		importDialog.layout(screenWidth / 2, 30);
		importDialog.setRightCommand("Yes(#)", 32);
		importDialog.setLeftCommand("No(*)", -1);

		// call confirm[Yes][No]
		callConfirmDialog = new PopupContainer(this, this);
		{
			final ScrollList list = new ScrollList();
			list.setHighlight(false);
			EditField line = new EditField("calling this contactor?");
			line.deactivate();
			line.setFont(Velletia.bodyFont);
			line.fitHeight();
			line.fitWidth();
			list.addItem(line);
			line = new EditField("calling");
			line.deactivate();
			line.setFont(Velletia.bodyFont);
			line.fitHeight();
			line.fitWidth();
			list.addItem(line);
			list.updateHeight();
			list.setHeight(list.getHeight()+5);
			list.updateWidth();
			callConfirmDialog.addChild(list);
			callConfirmDialog.layout(list.getWidth(), list.getHeight());
		}
		callConfirmDialog.setRightCommand("Yes(#)", 40);
		callConfirmDialog.setLeftCommand("No(*)", -1);

		// export confirm[Yes][No]
		exportDialog = new PopupContainer(this, this);
		t = new EditField("export to phone?");
		t.deactivate();
		t.setFont(Theme.fontPlainMedium);
		t.fitHeight();
		t.fitWidth();
		exportDialog.addChild(t);
		exportDialog.layout(screenWidth / 2, 30);
		exportDialog.setRightCommand("Yes(#)", 33);
		exportDialog.setLeftCommand("No(*)", -1);

		// upload confirm[Yes][No]
		uploadDialog = new PopupContainer(this, this);
		t = new EditField("upload to server?");
		t.deactivate();
		t.setFont(Theme.fontPlainMedium);
		t.fitHeight();
		t.fitWidth();
		uploadDialog.addChild(t);
		uploadDialog.layout(screenWidth / 2, 30);
		uploadDialog.setRightCommand("Yes(#)", 34);
		uploadDialog.setLeftCommand("No(*)", -1);

		// download confirm[Yes][No]
		downloadDialog = new PopupContainer(this, this);
		t = new EditField("download from server?");
		t.deactivate();
		t.setFont(Theme.fontPlainMedium);
		t.fitHeight();
		t.fitWidth();
		downloadDialog.addChild(t);
		downloadDialog.layout(screenWidth / 2, 30);
		downloadDialog.setRightCommand("Yes(#)", 35);
		downloadDialog.setLeftCommand("No(*)", -1);

		// invite confirm["Invite"]+[yes]+[no]
		inviteDialog = new PopupContainer(this, this);
		{
			final ScrollList list = new ScrollList();
			// Highlighting lets the user pick a line; onSelect case 42 reads selectedIndex to
			// decide whether to prefill the form.
			list.setHighlight(true);
			t = new EditField("new contactor");
			t.deactivate();
			t.setFont(Velletia.bodyFont);
			t.fitHeight();
			t.fitWidth();
			list.addItem(t);
			t = new EditField("invite a new friend?");
			t.deactivate();
			t.setFont(Velletia.bodyFont);
			t.fitHeight();
			t.fitWidth();
			list.addItem(t);
			list.updateHeight();
			list.setHeight(list.getHeight()+5);
			list.updateWidth();
			inviteDialog.addChild(list);
			inviteDialog.layout(list.getWidth(), list.getHeight());
			inviteDialog.setFocus(list);
			inviteDialog.setRightCommand("Yes(#)", 42);
			inviteDialog.setLeftCommand("No(*)", -1);
		}
		
		// upload/download progress
		progressDialog = new PopupContainer(this, this);
		progressDialog.cancelPending = false;
		// Laid out with the longest text first, so later status texts fit in the same box.
		t = new EditField(" Uploading...Done ");
		t.deactivate();
		t.setFont(Theme.fontPlainMedium);
		t.fitHeight();
		t.fitWidth();
		t.setText("Uploading...");
		progressDialog.addChild(t);
		progressDialog.layout(screenWidth / 2, 40);
	}

	public final void onSelect(final int index) {
		switch (index) {
		case 11: {
			setPopup(null);
			return;
		}
		case 12: {
			setPopup(invitedDialog);
			return;
		}
		case 21: {
			setPopup(null);
			actionPending = true; // form
			pendingAction = 10;
			return;
		}
		case 22: {
			setPopup(null);
			actionPending = true; // form
			pendingAction = 11;
			return;
		}
		case 23: {
			setPopup(null);
			openEditorPending = true; // handled in paint
			return;
		}

		// Delete asks for confirmation; only command 31 from the dialog deletes.
		case 24: { // delete
			if (visibleItems.size() == 0) {
				return;
			}
			setPopup(deleteConfirmDialog);
			return;

		}

		case 25: {
			setPopup(importDialog);
			return;
		}
		case 26: {
			setPopup(exportDialog);
			return;
		}
		case 27: {
			// Upload is only offered when there are contacts.
			if(contacts.size()!=0)
				setPopup(uploadDialog);
			break;
		}
		case 28: {
			setPopup(downloadDialog);
			return;
		}
		case 36:{
			// The collected numbers are not used further here; only the empty-list message is
			// visible to the user.
			final Vector out = new Vector();
			collectPhoneNumbers(out);
			return;
		}

		case 29: {// invite dialog.
			if (visibleItems.size() == 0) {
				setPopup(null);
				final HomeScreen screen = new HomeScreen(this);
				screen.initCanvas();
				Velletia.instance.display.setCurrent(screen);
				return;
			}
			final Object item = visibleItems.elementAt(selected);
			if (item instanceof Group) {
				setPopup(null);
				return;
			}
			final ContactRecord r = (ContactRecord) item;
			final ScrollList v = inviteDialog.findList();
			((EditField) (v.items.elementAt(0))).setText("invite " + r.getName() + " ?");
			((EditField) (v.items.elementAt(0))).fitWidth();
			setPopup(inviteDialog);
			return;
		}

		case 31: { // delete contact
			setPopup(null);
			deleteSelected();
			return;
		}

		case 32: { // import event
			setPopup(null);
			importPending = true;
			break;
		}
		case 33: { // export event
			setPopup(null);
			exportPending = true;
			break;
		}
		case 34: {// upload
			// Results come back through onStart(Thread), onFinish and onError.
			uploadTask = new ContactsUploader(this, settings.getUserId(), groups, contacts);
			uploadTask.start();
			break;
		}
		case 35: {// download.
			downloadTask = new ContactsSyncThread(this, settings.getUserId());
			downloadTask.start();
			break;
		}
		case 42:{
			setPopup(null);
			final ScrollList list = inviteDialog.findList();
			final HomeScreen screen = new HomeScreen(this);
			screen.initCanvas();
			// Index 0 is the "invite name ?" line. Choosing it fills the form with the selected
			// contact's name and phone; the other line opens a blank form.
			if(list.selectedIndex == 0){
				// fill the form with the selected contact
				final ContactRecord r = (ContactRecord) visibleItems.elementAt(selected);
				screen.nameField.setText(r.getName());
				screen.phoneField.setText(r.getPhone());
			}
			Velletia.instance.display.setCurrent(screen);
			return;
		}
		case 40:{
			setPopup(null);
			callSelected();
			return;
		}
		case -1: {// exit popup
			setPopup(null);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Lists the names of the people being called by the same rule as callSelected: checked
	 * contacts, else the selected group's members or contact.
	 */
	public final void onStart() {
		callingDialog = new PopupContainer(this, this);
		final ScrollList list = new ScrollList();
		list.setHighlight(false);
		try {
			final ImageWidget indicator = new ImageWidget("/Res/icons/calling.png");
			final LabeledField rec = new LabeledField(indicator, "Calling...  ");
			rec.setFont(Theme.fontPlainLarge);
			rec.updateWidth();
			rec.updateHeight();
			list.addItem(rec);
		} catch (final IOException e) {
			Velletia.showError(e);
		}
		// names of the called contacts
		final Enumeration iter = contacts.elements();
		boolean found = false;
		while (iter.hasMoreElements()) {
			final ContactRecord r = (ContactRecord) iter.nextElement();
			if (r.isChecked()) {
				final EditField rec = new EditField(r.getName());
				rec.deactivate();
				rec.setFont(Theme.fontSmall);
				rec.fitHeight();
				rec.fitWidth();
				list.addItem(rec);
				found = true;
			}
		}

		if (!found) {
			final Object item = visibleItems.elementAt(selected);
			if (item instanceof Group) {
				final Group g = (Group) item;
				final Enumeration it = g.getMembers().elements();
				while (it.hasMoreElements()) {
					final ContactRecord r = (ContactRecord) it.nextElement();
					final EditField rec = new EditField(r.getName());
					rec.deactivate();
					rec.setFont(Theme.fontSmall);
					rec.fitHeight();
					rec.fitWidth();
					list.addItem(rec);
				}
			} else {// not group
				final ContactRecord r = (ContactRecord) item;
				final EditField rec = new EditField(r.getName());
				rec.deactivate();
				rec.setFont(Theme.fontSmall);
				rec.fitHeight();
				rec.fitWidth();
				list.addItem(rec);
			}
		}
		list.updateHeight();
		list.setHeight(list.getHeight()+5);
		list.updateWidth();
		callingDialog.addChild(list);
		callingDialog.layout(list.getWidth(), list.getHeight());
		// With code -1 the OK command reaches onSelect, which closes the popup.
		callingDialog.setHelp(null);
		callingDialog.setLeftCommand("OK", -1);
		callingDialog.show();
	}

	public final void onError(final Thread worker, final String err) {
		progressDialog.hide();
		Velletia.showAlert(err);
	}

	public final void onFinish(final Thread worker) {
		// Workers are matched by identity against the two stored tasks; any other thread only
		// restarts the progress popup.
		if (worker == uploadTask) {
			progressDialog.hide();
			progressDialog.setInputText("Uploading...Done");
			progressDialog.layout(screenWidth / 2, 40);
		} else if (worker == downloadTask) {
			// clean contacts table, groups table first.
			ContactRecord.deleteStore();
			Group.deleteStore();
			contacts = downloadTask.getContactEntries();
			for (final Enumeration e = contacts.elements(); e.hasMoreElements();) {
				final ContactRecord r = (ContactRecord) e.nextElement();
				r.save();
			}
			groups = downloadTask.getContactGroups();
			for (final Enumeration b = groups.elements(); b.hasMoreElements();) {
				final Group g = (Group) b.nextElement();
				g.save();
			}
			dirty = false;
			progressDialog.hide();
			progressDialog.setInputText("Downloading...Done");
			progressDialog.layout(screenWidth / 2, 40);
			// Refiltering drops any row that points at a record from before the download.
			filterList(searchField.getText().trim());
		}
		// Runs for every finished worker, after the text has been changed to its Done form.
		progressDialog.startThread();
	}

	public final void onStart(final Thread worker) {
		// Labels the progress popup by which task started, then shows it.
		if (worker == uploadTask) {
			progressDialog.setInputText("Uploading...");
			progressDialog.layout(screenWidth / 2, 40);
		} else if (worker == downloadTask) {
			progressDialog.setInputText("Downloading...");
			progressDialog.layout(screenWidth / 2, 40);
		}
		progressDialog.show();
	}


	/**
	 * filter by term both (contacts,groups).
	 */
	final void filterList(final String key) {
		// Rebuilds the visible rows from scratch for a lowercase prefix key; null or empty matches
		// everything. Afterwards groups come first, sorted by name, then ungrouped contacts sorted
		// by name. Every shown group is expanded. Selection and scroll go back to the top, and
		// options mode ends.
		visibleItems.removeAllElements();
		// Only the key is lowercased here; the names are lowercased at each comparison.
		final String k = (key == null) ? "" : key.toLowerCase();
		ContactRecord r = null;
		Group group = null;
                
                // Ungrouped contacts, keyed by the record itself, so contacts with equal names
                // each keep their entry.
                Hashtable map = new Hashtable();

		// contacts not in any group remain in the map.
                Enumeration e = contacts.elements();
                // Every contact starts as ungrouped. Members of any group are removed below, so a
                // contact in a group is never also shown as an ungrouped row, even if no group is
                // shown.
                while(e.hasMoreElements()){
                     r = (ContactRecord)e.nextElement();
                     map.put(r, r);
                }

		e = groups.elements();
		while (e.hasMoreElements()) {
			group = (Group) e.nextElement();
			final Vector members = group.getMembers();
			Vector listed = group.getListedMembers();
			listed.removeAllElements();
                        final Enumeration iter = members.elements();
			while (iter.hasMoreElements()) {
				r = (ContactRecord) iter.nextElement();
                                // remove member in group from contacts' map
                                if( map.containsKey(r) ){
                                    map.remove(r);
                                }
                                
				// For example, key "al" with group "Friends" holding Alice and Bob lists only
				// Alice; the group name does not match, but the group is still shown. An ungrouped
				// Alan follows, giving [Friends, Alice, Alan] after expansion.
				if (r.getName().toLowerCase().startsWith(k)) {
					insertContactSorted(listed, r);
				}
			}
			// check group match.
			String name = group.getName().toLowerCase();
			if (name.startsWith(k)) {
				insertGroupSorted(visibleItems, group);
				// When the group name matches, its listed members are refilled with all members, not
				// just those whose names match the key.
				listed.removeAllElements(); // a matching group lists all members
				for (final Enumeration iter1 = members.elements(); iter1.hasMoreElements();) {
					insertContactSorted(listed, (ContactRecord) iter1.nextElement());
				}
			} else {
				// A non-matching group is still listed if at least one member name matches. Its
				// listed members are then only those members.
				if (listed.size() > 0) {
					insertGroupSorted(visibleItems, group);
				}
			}
		}

		// display those out-scope contacts.
                Enumeration iter = map.elements();
		while (iter.hasMoreElements()) {
			r = (ContactRecord) iter.nextElement();
			final String name = r.getName().toLowerCase();
			if (name.startsWith(k)) {
				insertContactSorted(visibleItems, r);
			}
		}

                // Expands each group in place. Inserted member rows are ContactRecords, so the
                // loop steps over them and only reaches the next group.
                for(int i=0;i<visibleItems.size();i++){
                    Object item = visibleItems.elementAt(i);
                    if(!(item instanceof ContactRecord)){
                        expandGroup(i);
                    }
                }
		itemCount = visibleItems.size();
		scrollTop = 0;
		selected = 0;
		// The call options belonged to the row that was selected.
		optionsMode = false;
		setLeftLabel("Options(*)");
	}
}
