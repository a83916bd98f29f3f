/*
 * Paints widgets onto an off-screen 240×320 image, with Phone.start run once before the tests. A
 * ScrollList of six inactive, fitted EditField rows must report visibleCount 6 after updateHeight,
 * and an EditField whose text is cut from ten characters to two while inactive must paint once it
 * is active again and keep the short text.
 */
package com.Velletia.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget rules the screens' popups and fields rest on. */
public class WidgetsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    static Graphics screen() {
        return Image.createImage(240, 320).getGraphics();
    }

    @Test
    public void aListSizedToItsRowsPaintsEveryRow() {
        ScrollList list = new ScrollList();
        for (int i = 0; i < 6; i++) {
            EditField row = new EditField("row " + i);
            row.deactivate();
            row.fitHeight();
            row.fitWidth();
            list.addItem(row);
        }
        list.updateHeight();
        list.paint(screen());
        assertEquals(6, list.visibleCount);
    }

    @Test
    public void aFieldGivenShorterTextWhileInactivePaintsOnceActive() {
        EditField field = new EditField();
        field.setText("4155550123");
        field.deactivate();
        // The order is the case under test: the shorter text goes in while the field is inactive,
        // and activating, focusing and fitting come after it and before painting.
        field.setText("41");
        field.activate();
        field.setFocused(true);
        field.fitHeight();
        field.fitWidth();
        field.paint(screen());
        assertEquals("41", field.getText());
    }
}
