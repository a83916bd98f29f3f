/*
 * Drives the My Account screen after signing in, in name order so that the second test starts
 * where the first left off. The first test reads the balance, uploads a newly chosen callback
 * number and downloads the callback list. The second buys credits, first with a declined payment
 * and then with an approved one. The server's account fields are set directly, so each result can
 * be compared with what the screen and UserProfile show.
 */
package com.Velletia.screen;

import static com.Velletia.ui.Phone.*;
import static org.junit.Assert.*;

import com.Velletia.vo.UserProfile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.CallService;

/** Signed in, on My Account: jobs 17 (balance, upload, download) and 18 (buy credits). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    static BuyCreditsScreen account;
    static CallService.Account alice;

    @BeforeClass
    public static void signInAndOpenMyAccount() throws Exception {
        start();
        alice = server.accounts.get("alice@example.com");
        // RIGHT_SOFT on the first screen leads to the login form.
        key(RIGHT_SOFT);
        SignInTest.login("alice@example.com", "secret");
        current(CallScreen.class);
        // From Home, RIGHT slides to the account screen, which is a BuyCreditsScreen.
        key(RIGHT);
        account = current(BuyCreditsScreen.class);
    }

    @Test
    public void a_balanceUploadAndDownloadGoToSync() throws Exception {
        assertEquals("alice@example.com", ((com.Velletia.ui.EditField) CallTest.field(account, "numberText")).getText());
        // The balance changes only on the server, so the 450 shown below can only come from a
        // fresh request.
        alice.balance = 450;
        key(LEFT_SOFT, '1');
        assertEquals("Get Balance?", popupText(account).trim());
        key(RIGHT_SOFT);
        waitUntil(() -> "Balance : 450".equals(account.errorMessage));
        assertEquals(450, UserProfile.getInstance().getBalance());
        key(FIRE);

        // FIRE, DOWN, FIRE picks the second callback number, and since it differs from the current
        // one the screen offers an upload.
        key(FIRE, DOWN, FIRE);
        assertEquals("a new callback number offers an upload", "Upload to server?", popupText(account));
        key(RIGHT_SOFT);
        waitUntil(() -> "14155550101".equals(alice.currentCallback));
        assertEquals("14155550101", UserProfile.getInstance().getCurrentCallback());
        waitUntil(() -> account.popupWidget == null);

        // The number is set only on the server, so a local list of three entries can only come
        // from the download behind option 3.
        alice.callbacks[1] = "14155550102";
        key(LEFT_SOFT, '3', RIGHT_SOFT);
        waitUntil(() -> UserProfile.getInstance().callbackNumbers.size() == 3);
        assertEquals("[14155550100, 14155550101, 14155550102]", UserProfile.getInstance().callbackNumbers.toString());
        waitUntil(() -> account.popupWidget == null);
    }

    @Test
    public void b_buyCreditsWithTheCardOnFile() {
        key(RIGHT_SOFT);
        BuyCreditsScreen2 buy = current(BuyCreditsScreen2.class);
        // Both fields arrive already filled from the account's stored card.
        assertEquals("4111111111111111", buy.cardNumberField.getText());
        assertEquals("12-2030", buy.expirationField.getText());
        buy.cardNumberField.setText("41");
        // Paints the field with a two-digit value onto a throwaway image before the full number is
        // put back.
        buy.cardNumberField.paint(javax.microedition.lcdui.Image.createImage(200, 40).getGraphics());
        buy.cardNumberField.setText("4111111111111111");
        // DOWN then RIGHT changes the card type to the one asserted below, and UP moves focus
        // back.
        key(DOWN, RIGHT, UP);
        key(LEFT_SOFT);
        assertEquals("buy $20 credits?", popupText(buy));
        key(RIGHT_SOFT);
        waitUntil(() -> buy.showingStatus);
        assertEquals("Payment declined: billing is not available.", buy.statusMessage);
        assertEquals("the card type chosen with RIGHT", "MC", chargedCardType);
        // A declined payment leaves the server balance unchanged.
        assertEquals(450, alice.balance);
        key(FIRE);

        // From here the server approves charges, and the balance ends at 5450, which is the
        // earlier 450 plus 5000.
        paid = true;
        key(RIGHT, LEFT_SOFT, RIGHT_SOFT);
        waitUntil(() -> buy.showingStatus);
        assertEquals("Transaction successful |new balance : 5450", buy.statusMessage);
        assertEquals(5450, UserProfile.getInstance().getBalance());
        key(FIRE);
        current(BuyCreditsScreen.class);
    }
}
