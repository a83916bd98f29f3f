/*
 * Pairs an image widget with an EditField that shows text to its right. Both start hidden and
 * unfocused, and the field is also disabled and in overwrite mode. Visibility and focus changes
 * are passed to both children. Position and width changes lay them out: the field sits 2 pixels
 * right of the image, and the shorter child is centred vertically. Size comes from the taller of
 * image and font for height, and from image width plus text width for width.
 */
package com.Velletia.ui;

import com.Velletia.vo.Theme;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabeledField extends Widget {

    ImageWidget leftItem = null;
    EditField editField = null;

    public LabeledField(ImageWidget left, String right) {
        // this() runs first, so measurements below use Theme.fontSmall; left must be non-null.
        this();
        leftItem = left;
        // This width does not include the 2-pixel gap that setX puts before the field.
        width = left.getWidth() + font.stringWidth(right);
        height = left.getHeight() > font.getHeight() ? left.getHeight()
                : font.getHeight();
        editField = new EditField(right);
        editField.setVisible(false);
        editField.enabled = false;
        editField.setFocused(false);
        editField.insertMode = false;
        editField.setFont(font);
        editField.setHeight(this.height);
        editField.fitWidth();
    }

    private LabeledField() {
        setVisible(false);
        this.enabled = false;
        setFocused(false);
        font = Theme.fontSmall;
    }

    public final void updateHeight() {
        height = leftItem.getHeight() > font.getHeight() ? leftItem.getHeight() : font.getHeight();
    }

    public final void updateWidth() {
        int rightWidth = font.stringWidth(editField.getText());
        width = leftItem.getWidth() + rightWidth;
    }

    public final void paint(Graphics gr) {
        super.paint(gr);
        leftItem.paint(gr);
        editField.paint(gr);
    }

    public final void setFocused(boolean newState) {
        super.setFocused(newState);
        if (leftItem != null) {
            leftItem.setFocused(newState);
        }
        if (editField != null) {
            editField.setFocused(newState);
        }
    }

    public final void setFont(Font newFont) {
        // The field is refitted first, because updateWidth measures its text with the new font.
        super.setFont(newFont);
        editField.setFont(newFont);
        editField.fitHeight();
        editField.fitWidth();
        updateWidth();
        updateHeight();
    }

    public final void setBounds(int x, int y, int w, int h) {
        // Width, then x, then y are re-applied so that both children get positioned; setY uses the
        // current height.
        super.setBounds(x, y, w, h);
        setWidth(w);
        setX(x);
        setY(y);
    }

    public final void setVisible(boolean newState) {
        super.setVisible(newState);
        if (leftItem != null) {
            leftItem.setVisible(newState);
        }
        if (editField != null) {
            editField.setVisible(newState);
        }
    }

    public final void setX(int newX) {
        super.setX(newX);
        leftItem.setX(newX);
        editField.setX(newX + leftItem.getWidth() + 2);
    }

    public final void setY(int newY) {
        super.setY(newY);
        // The taller child is top-aligned and the other is centred. For example, a height of 20
        // with a 14-pixel field puts the field at newY + 3.
        if (leftItem.getHeight() > editField.getHeight()) {
            leftItem.setY(newY);
            editField.setY(newY + (this.height - editField.getHeight()) / 2);
        } else {
            leftItem.setY(newY + (this.height - leftItem.getHeight()) / 2);
            editField.setY(newY);
        }
    }

    public final void setWidth(int newWidth) {
        super.setWidth(newWidth);
        // The field gets what remains after the image and the 2-pixel gap.
        editField.setWidth(newWidth - leftItem.getWidth() - 2);
    }
}
