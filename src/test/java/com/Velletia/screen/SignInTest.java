/*
 * Takes the sign-in form from an empty password and a wrong one to a successful login. It then
 * simulates a restart by dropping the profile and history singletons and showing the splash screen
 * again. The server's contacts for the account are set first, so the sign-in can be checked
 * against what lands in the stores. login is shared with the other screen tests, which rely on its
 * key path starting from the ID field.
 */
package com.Velletia.screen;

import static com.Velletia.ui.Phone.*;
import static org.junit.Assert.*;

import com.Velletia.Velletia;
import com.Velletia.vo.CallHistory;
import com.Velletia.vo.ContactRecord;
import com.Velletia.vo.Group;
import com.Velletia.vo.UserProfile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 (sign in), 1 (a signed-in start opens Home) and 21 (the stores survive a restart). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        // Set before any sign-in, so the login below downloads one group and two contacts.
        server.accounts.get("alice@example.com").contacts =
            "Friends^1^Bob^^^^^^Bob^442071838750^bob@example.com^1^^Ann^14155550123^^-1^note^";
    }

    /** On the login screen, from the ID field: ID, password, then FIRE on Login. */
    static void login(String id, String password) {
        LoginScreen login = current(LoginScreen.class);
        // Presses DOWN until the ID field has focus.
        while (login.focusedWidget != login.emailField) {
            key(DOWN);
        }
        enter(id);
        key(DOWN);
        enter(password);
        // DOWN moves from the password to the Login button, which FIRE presses.
        key(DOWN, FIRE);
    }

    @Test
    public void a_anEmptyFieldIsRefused() {
        // The first screen is the trial choice, and RIGHT_SOFT leads to login.
        current(TrialExpiredScreen.class);
        key(RIGHT_SOFT);
        LoginScreen login = current(LoginScreen.class);
        login("alice@example.com", "");
        // The refusal shows in the status label rather than in an alert.
        assertEquals("Invalid Orvane ID or Password", login.statusLabel.getText());
    }

    @Test
    public void b_aWrongPasswordShowsTheServersMessage() {
        LoginScreen login = current(LoginScreen.class);
        login("alice@example.com", "guess");
        // A wrong password brings up an alert with the server's text, which FIRE closes.
        waitUntil(() -> login.alertShowing);
        assertEquals("Wrong Orvane ID or password.", login.alertMessage);
        key(FIRE);
        assertFalse(login.alertShowing);
    }

    @Test
    public void c_signingInReturnsHomeWithWhatTheServerSent() {
        // Login succeeds with this capitalisation as well as with the lowercase password the other
        // tests use.
        login("alice@example.com", "Secret");
        CallScreen home = current(CallScreen.class);
        UserProfile profile = UserProfile.getInstance();
        assertEquals("alice@example.com", profile.getUserId());
        // Call from shows the first of the two callback numbers the server sent.
        assertEquals("14155550100", home.fromField.getText());
        assertEquals("[14155550100, 14155550101]", profile.callbackNumbers.toString());
        assertEquals(300, profile.getBalance());
        assertEquals(2, ContactRecord.loadAll().size());
        Group friends = (Group) Group.loadGroups(ContactRecord.loadAll()).elementAt(0);
        assertEquals("Friends", friends.getName());
        assertEquals("Bob", ((ContactRecord) friends.getMembers().elementAt(0)).getName());
    }

    @Test
    public void d_afterARestartTheStoresAreReadAndHomeOpens() throws Exception {
        CallScreen home = current(CallScreen.class);
        digits("442071838750");
        // One call is made so that the history store has an entry to survive the restart.
        key(DOWN, FIRE, RIGHT_SOFT);
        waitUntil(() -> server.calls.size() == 1);

        // Once the singletons are dropped, the next getInstance reads them from the record stores,
        // as a restart would.
        forget(UserProfile.class);
        forget(CallHistory.class);
        // A new splash screen runs start-up again and must open a new Home rather than the old
        // one.
        Velletia.instance.display.setCurrent(new SplashScreen());
        waitUntil(() -> current() instanceof CallScreen && current() != home);
        CallScreen again = (CallScreen) current();
        assertFalse(Velletia.demoMode);
        assertEquals("14155550100", again.fromField.getText());
        assertEquals(300, UserProfile.getInstance().getBalance());
        assertEquals("[14155550100, 14155550101]", UserProfile.getInstance().callbackNumbers.toString());

        key(LEFT);
        ContactScreen history = current(ContactScreen.class);
        // The single call made before the restart is read back from the history store.
        assertEquals(1, history.history.getCount());
        assertEquals("442071838750", history.history.getCall(0).getTitle());
        key(LEFT);
        ContactListScreen contacts = current(ContactListScreen.class);
        // Two contacts and one group are read back from the store.
        assertEquals(2, contacts.contacts.size());
        assertEquals(1, contacts.groups.size());
    }
}
