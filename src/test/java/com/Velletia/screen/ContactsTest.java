/*
 * Works the contact list screen through a fixed order of tests. These cover searching, collapsing
 * a group and checking rows, adding and editing contacts and groups with each refusal, and
 * deleting. They then cover calling checked or single contacts, uploading and downloading,
 * exporting to the phone's address book, and inviting. The server account gets a group and three
 * contacts before sign-in. Each result is read from the screen's visible rows, the stored
 * ContactRecords and the server's lists of calls and invitations. Later tests start from the rows
 * earlier ones left, so changing the steps of one test can change the expected rows of every test
 * after it.
 */
package com.Velletia.screen;

import static com.Velletia.ui.Phone.*;
import static org.junit.Assert.*;

import com.Velletia.Velletia;
import com.Velletia.vo.CallHistory;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.Group;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Signed in, on Contacts: jobs 8 to 15. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * The screen under test, set once in setup and read by the helpers below.
     */
    static ContactListScreen list;

    @BeforeClass
    public static void signInAndOpenContacts() throws Exception {
        start();
        // Set before sign-in so that signing in downloads these; the rows below expect a Friends
        // group holding Bob, with Ann and Dan outside it.
        server.accounts.get("alice@example.com").contacts =
            "Friends^1^Bob^^^^^^Bob^442071838750^bob@example.com^1^^Ann^14155550123^^-1^^Dan^33145550188^^1^^";
        key(RIGHT_SOFT);
        SignInTest.login("alice@example.com", "secret");
        current(CallScreen.class);
        key(RIGHT);
        current(BuyCreditsScreen.class);
        // Two RIGHTs slide from Home past My Account to Contacts.
        key(RIGHT);
        list = current(ContactListScreen.class);
    }

    /**
     * Names the visible rows in order, with groups in brackets and one space between rows; select
     * splits this text on spaces, so it relies on names that have no spaces.
     */
    static String rows() {
        StringBuffer s = new StringBuffer();
        for (Object item : list.visibleItems) {
            s.append(item instanceof Group ? "[" + ((Group) item).getName() + "]" : ((ContactRecord) item).getName()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Moves the selection up to the first row in at most twenty presses, then down to the row with
     * this name, failing after twenty.
     */
    static void select(String name) {
        for (int i = 0; list.selected > 0 && i < 20; i++) {
            key(UP);
        }
        // Brackets are stripped so that a group can be selected by its bare name.
        for (int i = 0; !rows().split(" ")[list.selected].replace("[", "").replace("]", "").equals(name); i++) {
            assertTrue(name + " not in " + rows(), i < 20);
            key(DOWN);
        }
    }

    /**
     * Sends the form's OK command straight to its listener instead of pressing a key.
     */
    static void ok(Form form) {
        ((javax.microedition.lcdui.CommandListener) form).commandAction(new Command("Ok", Command.OK, 0), form);
    }

    /** OK on the form, expecting it to refuse with this alert text. */
    static void refused(Form form, String alert) {
        ok(form);
        assertEquals(alert, current(Alert.class).getString());
        // Puts the form back on screen after the alert, so the next attempt goes to the same form.
        Velletia.instance.display.setCurrent(form);
        waitUntil(() -> current() == form);
    }

    @Test
    public void a_listsSortedSearchesExpandsAndChecks() {
        // Bob is listed under the group, and Ann and Dan follow outside it.
        assertEquals("[Friends] Bob Ann Dan", rows());
        // Key 2 pressed twice quickly is multi-tap for b, so only the rows matching b remain.
        digits("22");
        assertEquals("b", list.searchField.getText().trim());
        assertEquals("[Friends] Bob", rows());
        // The first LEFT clears the search, and the second collapses the group.
        key(LEFT);
        assertEquals("[Friends] Bob Ann Dan", rows());
        key(LEFT);
        assertEquals("collapsed", "[Friends] Ann Dan", rows());
        key(RIGHT);
        assertEquals("[Friends] Bob Ann Dan", rows());
        select("Bob");
        // With Bob's row scrolled to the top, collapsing must scroll back up for the group row to
        // show.
        list.scrollTop = list.selected;
        key(LEFT);
        assertEquals("the group row comes back into view", 0, list.scrollTop);
        key(RIGHT);
        select("Ann");
        // RIGHT_SOFT opens the call options, which changes the left label to Cancel.
        key(RIGHT_SOFT);
        assertEquals("Cancel(*)", list.getLeftLabel());
        digits("9");
        assertEquals("typing a search ends the call options", "Options(*)", list.getLeftLabel());
        key(LEFT);
        select("Ann");
        // FIRE toggles the check mark on the selected contact.
        key(FIRE);
        assertTrue(((ContactRecord) list.visibleItems.elementAt(list.selected)).isChecked());
        key(FIRE);
        assertFalse(((ContactRecord) list.visibleItems.elementAt(list.selected)).isChecked());
    }

    @Test
    public void b_addAndEditAContact() {
        // Option 4 opens an empty contact form; an empty e-mail passes, but a malformed one is
        // reported ahead of the bad phone number still in place.
        key(LEFT_SOFT, '4');
        InviteContactForm form = current(InviteContactForm.class);
        form.nameField.setString("");
        refused(form, "Contact name is empty.");
        form.nameField.setString("Ann");
        refused(form, "Contact name already exist.");
        form.nameField.setString("Eve");
        form.emailField.setString("bob@example.com");
        refused(form, "email name already exist.");
        form.emailField.setString("");
        form.mobileField.setString("555");
        refused(form, "Invalid phone number.");
        form.emailField.setString("eve-at-home");
        refused(form, "Invalid email address.");
        form.emailField.setString("eve@example.com");
        form.mobileField.setString("4155550177");
        ok(form);
        current(ContactListScreen.class);
        assertEquals("[Friends] Bob Ann Dan Eve", rows());
        ContactRecord eve = (ContactRecord) list.visibleItems.lastElement();
        assertEquals("a ten-digit number gets the country code 1", "14155550177", eve.getPhone());

        select("Eve");
        // Option 6 edits the selected row in a form filled from the stored contact.
        key(LEFT_SOFT, '6');
        form = current(InviteContactForm.class);
        assertEquals("eve@example.com", form.emailField.getString());
        form.mobileField.setString("33145550199");
        ok(form);
        current(ContactListScreen.class);
        // The edit is read back from the store, not from the screen.
        assertEquals("33145550199", phoneOf("Eve"));
    }

    /**
     * Finds a stored contact by name and returns null when there is none; when names repeat, the
     * first match wins.
     */
    static String phoneOf(String name) {
        for (Object r : ContactRecord.loadAll()) {
            if (((ContactRecord) r).getName().equals(name)) {
                return ((ContactRecord) r).getPhone();
            }
        }
        return null;
    }

    @Test
    public void c_addAndEditAGroup() {
        // Option 5 opens the group form, which refuses an empty name first and then the existing
        // Friends.
        key(LEFT_SOFT, '5');
        GroupEditForm form = current(GroupEditForm.class);
        refused(form, "Group name is empty.");
        form.nameField.setString("Friends");
        refused(form, "Group name already exist.");
        form.nameField.setString("Work");
        // Ticks Dan and clears every other member choice.
        for (int i = 0; i < form.memberChoice.size(); i++) {
            form.memberChoice.setSelectedIndex(i, form.memberChoice.getString(i).equals("Dan"));
        }
        ok(form);
        current(ContactListScreen.class);
        // Groups come first, sorted by name, each followed by its members, and the ungrouped
        // contacts come after them; the rename below therefore moves Colleagues ahead of Friends.
        assertEquals("[Friends] Bob [Work] Dan Ann Eve", rows());

        select("Work");
        key(LEFT_SOFT, '6');
        form = current(GroupEditForm.class);
        form.nameField.setString("Colleagues");
        ok(form);
        current(ContactListScreen.class);
        assertEquals("[Colleagues] Dan [Friends] Bob Ann Eve", rows());
        Vector stored = Group.loadGroups(ContactRecord.loadAll());
        // Two groups are stored, so the rename replaced the group rather than adding one.
        assertEquals(2, stored.size());
    }

    @Test
    public void d_deleteAContactAndAGroupAfterAsking() {
        select("Eve");
        // Option 7 deletes the selected row once the Delete? popup is confirmed with RIGHT_SOFT.
        key(LEFT_SOFT, '7');
        assertEquals("Delete?", popupText(list));
        key(RIGHT_SOFT);
        assertEquals("[Colleagues] Dan [Friends] Bob Ann", rows());
        assertNull(phoneOf("Eve"));

        select("Colleagues");
        key(LEFT_SOFT, '7', RIGHT_SOFT);
        // Deleting the group keeps its member Dan, who returns among the ungrouped rows.
        assertEquals("[Friends] Bob Ann Dan", rows());
        assertEquals(1, Group.loadGroups(ContactRecord.loadAll()).size());
    }

    @Test
    public void e_callCheckedContactsOrOneByEmail() {
        select("Ann");
        // Ann and Dan are checked; the popup names only the selected Dan, yet the call goes to
        // both checked numbers.
        key(FIRE);
        select("Dan");
        key(FIRE, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("call Dan ? | 33145550188", popupText(list));
        key(RIGHT_SOFT);
        waitUntil(() -> server.calls.size() == 1);
        // The to side lists the checked numbers joined by colons, and sorting them makes the check
        // independent of their order.
        String[] to = server.calls.get(0).substring("14155550100 -> ".length()).split(":");
        java.util.Arrays.sort(to);
        assertEquals("the checked contacts", "[14155550123, 33145550188]", java.util.Arrays.toString(to));
        // The newest history entry carries status 3 for this call.
        assertEquals(3, CallHistory.getInstance().getCall(0).getStatus());
        waitUntil(() -> "Wait for callback".equals(popupText(list)));
        waitUntil(() -> list.popupWidget == null);

        select("Bob");
        // DOWN in the call options picks the e-mail choice, so Bob is called at his address.
        key(RIGHT_SOFT, DOWN, RIGHT_SOFT);
        assertEquals("call Bob ? | bob@example.com", popupText(list));
        key(RIGHT_SOFT);
        waitUntil(() -> server.calls.size() == 2);
        assertEquals("14155550100 -> bob@example.com", server.calls.get(1));
        waitUntil(() -> list.popupWidget == null);
    }

    @Test
    public void f_uploadThenDownloadReplacesTheStoredContacts() {
        // Menu 8 then 2 uploads the contacts, and the server's contacts text starting with the
        // group shows that the upload arrived.
        key(LEFT_SOFT, '8', '2', RIGHT_SOFT);
        waitUntil(() -> server.accounts.get("alice@example.com").contacts.startsWith("Friends^1^Bob^^^^^^"));
        waitUntil(() -> list.popupWidget == null);

        // Dan is deleted locally while a second Dan is appended on the server, so finding both
        // Dans and four records shows the download replaced the store from the server copy.
        select("Dan");
        key(LEFT_SOFT, '7', RIGHT_SOFT);
        assertNull(phoneOf("Dan"));
        server.accounts.get("alice@example.com").contacts += "Dan^33145550199^^1^^";
        key(LEFT_SOFT, '8', '3', RIGHT_SOFT);
        waitUntil(() -> phoneOf("Dan") != null);
        waitUntil(() -> list.popupWidget == null);
        assertEquals("both contacts named Dan are listed", "[Friends] Bob Ann Dan Dan", rows());
        assertEquals(4, ContactRecord.loadAll().size());
    }

    @Test
    public void g_exportToThePhonesAddressBook() throws Exception {
        // Without the PIM version property the export is refused with an alert; setting the
        // property again lets it run.
        System.clearProperty("microedition.pim.version");
        export();
        assertEquals("Your mobile phone does't supported this function.", current(Alert.class).getString());
        Velletia.instance.display.setCurrent(list);
        current(ContactListScreen.class);
        System.setProperty("microedition.pim.version", "1.0");
        export();
        // The export finishes after the test moves on, so the test waits until the phone's contact
        // list holds Ann.
        waitUntil(() -> names().contains("Ann"));
        assertTrue(names().contains("Bob") && names().contains("Dan"));
    }

    /**
     * Opens the menu, moves down until Export is highlighted and confirms the popup, failing after
     * twenty moves.
     */
    static void export() {
        key(LEFT_SOFT);
        for (int i = 0; !"Export".equals(menuText((com.Velletia.ui.MenuPanel) list.popupWidget)); i++) {
            assertTrue(i < 20);
            key(DOWN);
        }
        key(FIRE);
        assertEquals("export to phone?", popupText(list));
        key(RIGHT_SOFT);
    }

    /**
     * Lists the formatted names in the emulator's phone contact list; any PIM error fails the
     * test.
     */
    static String names() {
        try {
            StringBuffer s = new StringBuffer();
            java.util.Enumeration e = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE).items();
            while (e.hasMoreElements()) {
                s.append(((Contact) e.nextElement()).getString(Contact.FORMATTED_NAME, 0)).append(' ');
            }
            return s.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void h_inviteAFriend() {
        // Option 0 asks to invite the selected contact and then opens the invite screen with that
        // contact's number.
        select("Ann");
        key(LEFT_SOFT, '0');
        assertEquals("invite Ann ? | invite a new friend?", popupText(list));
        key(RIGHT_SOFT);
        HomeScreen invite = current(HomeScreen.class);
        assertEquals("14155550123", invite.phoneField.getText());
        key(LEFT_SOFT);
        // The server records the name, the number and the inviting account.
        waitUntil(() -> "inviting... done".equals(invite.statusMessage));
        assertEquals("[Ann 14155550123 by alice@example.com]", server.invitations.toString());
        key(FIRE);
        current(ContactListScreen.class);

        // Bob is invited as well, and the server keeps both invitations, so the count reaches two.
        select("Bob");
        key(LEFT_SOFT, '0', RIGHT_SOFT);
        HomeScreen again = current(HomeScreen.class);
        key(LEFT_SOFT);
        waitUntil(() -> server.invitations.size() == 2);
        waitUntil(() -> "inviting... done".equals(again.statusMessage));
        key(FIRE);
        current(ContactListScreen.class);
    }
}
