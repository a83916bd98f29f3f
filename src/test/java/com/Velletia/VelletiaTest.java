/*
 * Checks two helpers of the main Velletia class while the emulator runs: the country-code lookup,
 * which answers only for a full code of one to three digits, and wrapText, which splits text into
 * rows that fit a pixel width in a given font.
 */
package com.Velletia;

import static org.junit.Assert.*;

import com.Velletia.vo.Theme;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The country-code table and the text wrapping that the screens rest on. */
public class VelletiaTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Phone.start runs once per JVM and waits until a screen past the splash shows, so
        // Velletia.instance is set before either test uses it.
        com.Velletia.ui.Phone.start();
    }

    @Test
    public void countryCodesOfOneToThreeDigitsLoadToTheLastLine() {
        Velletia.instance.loadCountryCodes();
        assertEquals("USA/Canada", Velletia.instance.lookupCountry("1"));
        assertEquals("United Kingdom", Velletia.instance.lookupCountry("44"));
        assertEquals("Uzbekistan", Velletia.instance.lookupCountry("998"));
        // 999 is absent from the table, and 4 is only the start of longer codes such as 44, so
        // both give null.
        assertNull(Velletia.instance.lookupCountry("999"));
        assertNull(Velletia.instance.lookupCountry("4"));
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidthAndAtBars() {
        String text = "On Home Screen, enter your number in the 'Call from' field. Enter the number you wish to call.";
        int width = 100;
        Vector lines = Velletia.wrapText(text, width, Theme.fontPlainMedium);
        assertTrue(lines.size() > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Each row is measured after trim, so a trailing space kept for rejoining may reach
            // past the width.
            assertTrue(line, Theme.fontPlainMedium.stringWidth(line.trim()) <= width);
            joined.append(line);
        }
        // Rows keep their spaces, so joining them gives back the input exactly.
        assertEquals(text, joined.toString());

        String wide = "WWWWWWWWWW iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii";
        Vector longWord = Velletia.wrapText(wide, Theme.fontPlainMedium.stringWidth("WWWWW"), Theme.fontPlainMedium);
        // A word wider than the box is not split: the ten W's stay whole on the first row,
        // together with their space.
        assertEquals("a word wider than the box keeps its row", "WWWWWWWWWW ", longWord.elementAt(0));

        Vector forced = Velletia.wrapText("Already registered?|  |  Yes - Login", 200, Theme.fontPlainMedium);
        // Each bar forces a break and is dropped, while the spaces around it stay in the rows.
        assertEquals("[Already registered?,   ,   Yes - Login]", forced.toString());
    }
}
