/*
 * Checks the app's crypto and phone-number helpers against the JDK. The clear helper decrypts what
 * CipherUtil sends with javax.crypto AES/ECB/NoPadding and checks the padding, and Base64Encoder
 * is compared with java.util.Base64. CallRequest's number check and in-place normalization are
 * tested on fixed strings.
 */
package com.Velletia.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** What CipherUtil sends must be Base64 of AES-128/ECB over zero-padded whole blocks. */
public class CipherUtilTest {

    static String clear(String password, String sent, int length) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        // Arrays.copyOf makes the key exactly 16 bytes, so a short password like "secret" becomes
        // its 6 bytes plus 10 zero bytes, and a longer one is cut.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(password.getBytes(), 16), "AES"));
        byte[] data = aes.doFinal(Base64.getDecoder().decode(sent));
        // The ciphertext carries no clear length, so the caller passes it, and every byte past it
        // in the last block must be zero.
        for (int i = length; i < data.length; i++) {
            assertEquals("zero padding", 0, data[i]);
        }
        return new String(data, 0, length);
    }

    @Test
    public void textsOfAnyLengthComeOutAsWholeBlocksTheServerCanDecrypt() throws Exception {
        String[] texts = {"14155550100", "0123456789abcdef", "someone.with.a.long@example.com.au", "0123456789abcdef0123456789abcdef"};
        // Each count is the length rounded up to whole 16-byte blocks: 11 characters give 1,
        // exactly 16 give 1 with no extra block, 34 give 3 and 32 give 2.
        int[] blocks = {1, 1, 3, 2};
        for (int i = 0; i < texts.length; i++) {
            String sent = CipherUtil.encryptToBase64("secret", texts[i], 16);
            assertEquals(texts[i], blocks[i] * 16, Base64.getDecoder().decode(sent).length);
            assertEquals(texts[i], clear("secret", sent, texts[i].length()));
        }
    }

    @Test
    public void aKeyLongerThanSixteenBytesIsCut() throws Exception {
        String sent = CipherUtil.encryptToBase64("a-password-of-twenty", "14155550100", 16);
        // Decrypting with the first 16 of the password's 20 characters only proves the last four
        // never reach the key. 11 is the number's length.
        assertEquals("14155550100", clear("a-password-of-tw", sent, 11));
    }

    @Test
    public void base64PadsTheLastGroup() {
        // Lengths 0 to 4 cover the empty array and each remainder modulo 3, which decides how many
        // '=' end the output.
        for (int n = 0; n <= 4; n++) {
            byte[] data = Arrays.copyOf(new byte[] {(byte) 0xfb, (byte) 0xff, 0x10, 0x7f}, n);
            assertEquals(Base64.getEncoder().encodeToString(data), Base64Encoder.encodeBase64(data));
        }
    }

    @Test
    public void numbersAreCheckedAndTenDigitsGetCountryCodeOne() {
        assertFalse(CallRequest.isValidNumber(null));
        // Nine digits and a letter among ten digits are refused, and ten plain digits pass.
        assertFalse(CallRequest.isValidNumber("415555017"));
        assertFalse(CallRequest.isValidNumber("4155550x77"));
        assertTrue(CallRequest.isValidNumber("4155550177"));
        StringBuffer ten = new StringBuffer("4155550177");
        // A ten-digit buffer gains a leading 1 in place and returns true.
        assertTrue(CallRequest.normalizePhone(ten));
        assertEquals("14155550177", ten.toString());
        // Ten digits that already start with 1, and twelve digits, are left as they are.
        StringBuffer withOne = new StringBuffer("1415555017");
        CallRequest.normalizePhone(withOne);
        assertEquals("1415555017", withOne.toString());
        StringBuffer longer = new StringBuffer("442071838750");
        CallRequest.normalizePhone(longer);
        assertEquals("442071838750", longer.toString());
        StringBuffer bad = new StringBuffer("12ab");
        // A refused number returns false and leaves the buffer untouched.
        assertFalse(CallRequest.normalizePhone(bad));
        assertEquals("12ab", bad.toString());
    }
}
