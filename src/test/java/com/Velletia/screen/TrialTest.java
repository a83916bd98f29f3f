/*
 * Runs a first start in the trial, covering the choice between trial and login, trial calls up to
 * the limit, sliding between the four main screens, and the Home menu's help, about, login and
 * exit. The tests must run in name order, because each one starts on the screen the previous one
 * left.
 */
package com.Velletia.screen;

import static com.Velletia.ui.Phone.*;
import static org.junit.Assert.*;

import com.Velletia.Velletia;
import com.Velletia.vo.UserProfile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 (first start), 2 (free trial), 6 (sliding) and 7 (Home menu), in a free trial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }


    @Test
    public void a_firstStartOffersTrialOrLogin() {
        TrialExpiredScreen choice = current(TrialExpiredScreen.class);
        assertEquals("Try(*)", choice.getLeftLabel());
        assertEquals("Login(#)", choice.getRightLabel());
        // The country table is already loaded here, before any call has been made.
        assertEquals("United Kingdom", Velletia.countryCodes.get("44"));
    }

    @Test
    public void b_trialCallsGoOutUntilTheCountIsUsed() {
        // Try starts the trial, which sets demoMode.
        key(LEFT_SOFT);
        CallScreen home = current(CallScreen.class);
        assertTrue(Velletia.demoMode);
        key(DOWN);
        assertSame("the first key focuses Call from", home.fromField, home.focusedWidget);
        digits("14155550100");
        key(DOWN, DOWN);
        digits("442071838750");
        key(DOWN);
        // Three trial calls go out, and the test waits on each until the server logs it and the
        // popup closes.
        for (int i = 1; i <= 3; i++) {
            key(FIRE, RIGHT_SOFT);
            int calls = i;
            waitUntil(() -> server.calls.size() == calls);
            waitUntil(() -> home.popupWidget == null);
        }
        assertEquals("14155550100 -> 442071838750", server.calls.get(0));
        // A fourth call is refused, and half a second later the server still holds only three.
        key(FIRE, RIGHT_SOFT);
        waitUntil(() -> home.errorShown);
        assertEquals("trial expired. please register.", home.message);
        sleep(500);
        assertEquals(3, server.calls.size());
        key(FIRE);
        assertFalse(home.errorShown);
    }

    @Test
    public void c_leftAndRightSlideThroughTheFourScreens() {
        current(CallScreen.class);
        // RIGHT cycles from Home to My Account, Contacts, Call History and back to Home, and LEFT
        // goes the other way.
        key(RIGHT);
        current(BuyCreditsScreen.class);
        key(RIGHT);
        current(ContactListScreen.class);
        key(RIGHT);
        current(ContactScreen.class);
        key(RIGHT);
        current(CallScreen.class);
        key(LEFT);
        current(ContactScreen.class);
        key(RIGHT);
        current(CallScreen.class);
    }

    @Test
    public void d_homeMenuOpensHelpAboutLoginAndExit() {
        CallScreen home = current(CallScreen.class);
        key(LEFT_SOFT);
        assertNotNull(home.popupWidget);
        key(FIRE);
        HelpScreen help = current(HelpScreen.class);
        // Help has ten topics, and key 2 opens the topic at index 2.
        assertEquals(10, help.titles.length);
        key('2');
        assertTrue(help.showingDetail);
        assertEquals(2, help.selected);
        key(DOWN);
        // DOWN in a topic longer than the screen scrolls it.
        assertTrue("a long topic pages on", help.scrollTop > 0);
        // RIGHT_SOFT twice closes the topic and then leaves Help.
        key(RIGHT_SOFT, RIGHT_SOFT);
        current(CallScreen.class);

        key(LEFT_SOFT, '2');
        current(AboutScreen.class);
        key(RIGHT_SOFT);
        current(CallScreen.class);

        // Menu item 3 opens login and ends the trial; RIGHT_SOFT goes back to the trial choice,
        // and Try starts the trial again.
        key(LEFT_SOFT, '3');
        current(LoginScreen.class);
        assertFalse(Velletia.demoMode);
        key(RIGHT_SOFT);
        current(TrialExpiredScreen.class);
        key(LEFT_SOFT);
        current(CallScreen.class);

        key(LEFT_SOFT, '4');
        // Item 4 exits the MIDlet, after which the profile reports version 4.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Velletia.instance);
        assertEquals(4, UserProfile.getInstance().version);
    }
}
