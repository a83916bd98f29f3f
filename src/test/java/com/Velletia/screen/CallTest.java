/*
 * Signs in once, then runs the Home screen and Call History through a fixed order of tests. The
 * first calls a phone number after two refused entries, and the second calls an e-mail address.
 * The third views, saves and redials a history entry. The fourth shows the user being signed out
 * once the stored password stops working, and the fifth shows an old version being sent to the
 * update screen. Each test relies on the screen and server state the previous one left, including
 * the number in the To field and the server's growing list of calls.
 */
package com.Velletia.screen;

import static com.Velletia.ui.Phone.*;
import static org.junit.Assert.*;

import com.Velletia.Velletia;
import com.Velletia.vo.CallHistory;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.UserProfile;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Signed in: jobs 4 and 5 (calls from Home), 16 (Call History), 20 (402) and 19 (401). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest {

    @BeforeClass
    public static void signIn() throws Exception {
        start();
        key(RIGHT_SOFT);
        SignInTest.login("alice@example.com", "secret");
        current(CallScreen.class);
    }

    /**
     * Reads a private field by reflection so that tests can check screen state the classes do not
     * expose, and AccountTest uses it as well; getDeclaredField finds only fields declared on the
     * object's own class, not inherited ones.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void a_callANumberFromHome() throws Exception {
        CallScreen home = current(CallScreen.class);
        // UP twice reaches Call from, and FIRE opens its menu of callback numbers.
        key(UP, UP, FIRE);
        assertTrue("Call from lists the callback numbers", home.fromField.menuVisible);
        assertEquals(2, home.fromField.items.size());
        key(DOWN);
        assertEquals("14155550101", home.fromField.getText());
        // FIRE closes the menu on the second number, and two DOWNs move focus to the To field.
        key(FIRE, DOWN, DOWN);
        assertSame(field(home, "toField"), home.focusedWidget);

        // Five digits fail the number check, and the popup reporting it goes away without a key
        // press.
        digits("12345");
        key(DOWN, FIRE);
        assertEquals("invalid phone number", popupText(home));
        waitUntil(() -> home.popupWidget == null);
        // POUND erases one character per press, so five presses clear the five digits.
        key(UP, POUND, POUND, POUND, POUND, POUND);

        // No country starts with 999, so the call is refused with a message that needs FIRE to
        // close.
        digits("99912345678");
        assertNull("no country for 999", field(home, "toCountry"));
        key(DOWN, FIRE);
        assertEquals("please input valid country code", home.message);
        key(FIRE);
        key(UP);
        // One press for each of the eleven digits of the refused number.
        for (int i = 0; i < 11; i++) {
            key(POUND);
        }

        // 44 finds United Kingdom, so this number passes both checks.
        digits("442071838750");
        assertEquals("United Kingdom", field(home, "toCountry"));
        key(DOWN, FIRE);
        assertEquals("call this number?", popupText(home));
        key(RIGHT_SOFT);
        waitUntil(() -> "Waiting for callback".equals(popupText(home)));
        // The server logs each call as from -> to, and the from side is the callback number picked
        // at the start.
        assertEquals("[14155550101 -> 442071838750]", server.calls.toString());
        assertEquals("442071838750", CallHistory.getInstance().getCall(0).getTitle());
        waitUntil(() -> home.popupWidget == null);
    }

    @Test
    public void b_callAnEmailAddressFromHome() {
        CallScreen home = current(CallScreen.class);
        // UP, UP then RIGHT switches the To field to e-mail entry; phoneMode is static, so its
        // value outlasts this screen.
        key(UP, UP, RIGHT);
        assertFalse(CallScreen.phoneMode);
        key(DOWN);
        enter("bob@example.com");
        key(DOWN, FIRE);
        assertEquals("call this email?", popupText(home));
        key(RIGHT_SOFT);
        waitUntil(() -> server.calls.size() == 2);
        assertEquals("14155550101 -> bob@example.com", server.calls.get(1));
        // The newest history entry, at index 0, carries status 5 for this e-mail call.
        assertEquals(5, CallHistory.getInstance().getCall(0).getStatus());
        waitUntil(() -> home.popupWidget == null);
        key(UP, UP, LEFT);
        assertTrue(CallScreen.phoneMode);
        key(DOWN);
        // Erases the address one character per POUND, then puts the phone number back and leaves
        // the field for the tests that follow.
        for (int i = 0; i < "bob@example.com".length(); i++) {
            key(POUND);
        }
        digits("442071838750");
        key(DOWN);
    }

    @Test
    public void c_callHistoryViewsSavesAndRedials() {
        // LEFT from Home slides to Call History.
        key(LEFT);
        ContactScreen history = current(ContactScreen.class);
        assertEquals(2, history.history.getCount());
        key(DOWN);
        // One DOWN selects the older phone call, because the e-mail call is the newest, at index
        // 0.
        assertEquals("442071838750", history.history.getCall(history.selectedIndex).getTitle());

        key(LEFT_SOFT, FIRE);
        current(HistoryDetailScreen.class);
        key(RIGHT_SOFT);
        current(ContactScreen.class);

        // Option 2 opens the contact form with the entry's number filled in; the OK command is
        // then sent straight to the form.
        key(LEFT_SOFT, '2');
        InviteContactForm form = current(InviteContactForm.class);
        assertEquals("442071838750", form.mobileField.getString());
        form.nameField.setString("Carol");
        form.commandAction(new Command("Ok", Command.OK, 0), form);
        current(ContactScreen.class);
        assertTrue(contactNames().contains("Carol"));
        // Once the contact is saved, the history entry shows its name instead of the number.
        assertEquals("Carol", history.history.getCall(1).getTitle());

        // POUND redials the selected entry, and the confirmation gives both name and number.
        key(POUND);
        assertEquals("call Carol ? | 442071838750", popupText(history));
        key(RIGHT_SOFT);
        waitUntil(() -> server.calls.size() == 3);
        assertEquals("redials from the current callback number", "14155550100 -> 442071838750", server.calls.get(2));
        // The redial adds a third entry to the history.
        assertEquals(3, history.history.getCount());
        waitUntil(() -> "Wait for callback".equals(popupText(history)));
        waitUntil(() -> history.popupWidget == null);
        key(RIGHT);
        current(CallScreen.class);
    }

    static String contactNames() {
        StringBuffer names = new StringBuffer();
        for (Object r : ContactRecord.loadAll()) {
            names.append(((ContactRecord) r).getName()).append(' ');
        }
        return names.toString();
    }

    @Test
    public void d_whenTheSignInNoLongerHoldsTheUserIsSignedOut() {
        CallScreen home = current(CallScreen.class);
        // Changing only the stored password makes the next call fail with 402, which signs the
        // user out.
        UserProfile.getInstance().setPassword("stale");
        key(FIRE, RIGHT_SOFT);
        waitUntil(() -> home.errorShown);
        assertEquals(402, home.errorCode);
        key(FIRE);
        current(LoginScreen.class);
        assertFalse(UserProfile.getInstance().signedIn);
        // Signing back in leaves Home ready for the last test.
        SignInTest.login("alice@example.com", "secret");
        current(CallScreen.class);
    }

    @Test
    public void e_anOutdatedVersionGetsTheUpdateScreen() {
        // Lowering the reported version makes the next call attempt end on the update screen.
        Velletia.version = "0.7";
        digits("442071838750");
        key(DOWN, FIRE, RIGHT_SOFT);
        UpdateScreen update = current(UpdateScreen.class);
        assertEquals("Exit(*)", update.getLeftLabel());
        key(LEFT_SOFT);
        // Exit ends the MIDlet, so the bridge stops reporting it as the current one.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Velletia.instance);
    }
}
