/*
 * Implements a one-line text field that takes digits or multi-tap letters from the keypad, can
 * show a drop-down list of preset items, and can hand editing over to a native TextBox. handleKey
 * may open that TextBox, toggles and moves through the item menu, moves the cursor and inserts
 * characters at cursorPos, then passes the key on to the owning screen's onAction. commandAction
 * receives the TextBox's OK or Cancel, copies the text back on OK and returns to the screen saved
 * when the box opened. paint draws the menu, then the text with either a cursor mark or asterisks.
 * inputFlags, set through setInputMode, chooses digit or letter entry and masking.
 */
package com.Velletia.ui;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class T9TextInput extends Widget implements CommandListener {

    public BaseScreen canvas;
    /**
     * Displayable that was current when the TextBox opened; commandAction makes it current again
     * on OK or Cancel.
     */
    Displayable returnScreen = null;
    /**
     * When true, FIRE opens the native TextBox instead of doing menu handling; commandAction
     * clears it again.
     */
    public boolean openOnKey = false;

    public boolean menuVisible = false;
    public boolean menuActive = false;
    public boolean entered = false;

    /**
     * Letters for each keypad digit, indexed by the digit, with the digit itself last; keys 0 and
     * 1 have none, so getKeyChar never passes an empty string to pickLetter.
     */
    protected static String[] keyLetters = {
        "",
        "",
        "abc2",
        "def3",
        "ghi4",
        "jkl5",
        "mno6",
        "pqrs7",
        "tuv8",
        "wxyz9"
    };

    Command cancelCommand;
    Command okCommand;
    /**
     * Used only by getMenuHeight, which allows for this many rows plus one.
     */
    public static byte keyRepeatLimit = 4;
    private int inputFlags;

    public int selectedIndex = 0;
    public Vector items;
    public StringBuffer text;

    public boolean insertMode = true;
    private char cursorChar = '_';
    /**
     * Index in text where insert mode places the next character and paint shows cursorChar; it
     * stays between 0 and the text length.
     */
    private int cursorPos = 0;
    public boolean menuAboveField = false;
    public boolean locked = false;

    /**
     * Multi-tap state: the last letter key, when it was pressed, and how many times it has been
     * tapped in a row.
     */
    protected int lastKey = 0;
    protected int tapCount = 0;
    protected long lastKeyTime = 0;
    TextBox textBox;
    Ticker ticker;

    public T9TextInput(Vector items, BaseScreen frm) {
        this();
        this.items = items;
        canvas = frm;

        // The first item becomes the starting text, with the cursor after it. With no items the
        // text starts empty, but handleKey reads the first item on FIRE and on digit keys, so
        // those paths need at least one item.
        if (items.size() == 0) {
            this.text = new StringBuffer("");
        } else {
            this.text = new StringBuffer((String) items.elementAt(0));
            this.cursorPos = this.text.length();
        }
    }

    /**
     * Default constructor for the T9TextInput class.
     */
    public T9TextInput() {
        // Starts in insert mode with inputFlags 0, and builds a 17-character numeric TextBox,
        // which matches the 17-character limit that handleKey applies to typed text.
        menuVisible = false;
        menuActive = false;
        insertMode = true;
        cursorPos = 0;
        cursorChar = '_';
        menuAboveField = false;
        locked = false;
        lastKey = 0;
        lastKeyTime = 0;
        tapCount = 0;
        filled = true;
        bordered = true;
        enabled = true;
        inputFlags = 0;
        createTextBox("My number", 17);
        text = new StringBuffer();
        returnScreen = null;
    }

    /**
     * Replaces the TextBox with a numeric one of the given title and size, and wires fresh OK and
     * Cancel commands to commandAction.
     */
    public final void createTextBox(String fldTitle, int maxSize) {
        textBox = new TextBox(fldTitle, "", maxSize, TextField.NUMERIC);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        okCommand = new Command("OK", Command.OK, 1);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        textBox.setTicker(ticker);
    }

    /**
     * Picks the TextBox by inputFlags, so setInputMode must be called first: 0 (TextField.ANY)
     * uses the given title, exactly PASSWORD gives a masked box with a fixed title, and any other
     * value gives a free-text box with a fixed title. All three hold 30 characters.
     */
    public final void initTextBox(String fldTitle) {
        if (inputFlags == 0) {
            textBox = new TextBox(fldTitle, "", 30, TextField.ANY);
        } else if (inputFlags == TextField.PASSWORD) {
            textBox = new TextBox("Please input Password ", "", 30, TextField.PASSWORD);
        } else {
            textBox = new TextBox("Welcome Voxmere ", "", 30, TextField.ANY);
        }

        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        okCommand = new Command("OK", Command.OK, 1);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        textBox.setTicker(ticker);
    }

    /**
     * One text line tall, plus 2 px when bordered to make room for the border.
     */
    public final void updateLineHeight() {
        int w = this.font.getHeight();
        if (bordered) {
            w += 2;
        }

        height = w;
    }

    /**
     * Fits the width to the given string, plus 5 px when bordered.
     */
    public final void updateTextWidth(String text) {
        int dx = this.font.stringWidth(text);
        if (bordered) {
            dx += 5;
        }

        width = dx;
    }

    /**
     * OK copies the TextBox contents into a new buffer; Cancel keeps the old text. Both return to
     * returnScreen, close the menu, stop FIRE from reopening the box and restore the left soft-key
     * label.
     */
    public final void commandAction(final Command c, final Displayable d) {

        if (c == okCommand) {

            text = new StringBuffer(textBox.getString());
            // Only insert mode tracks a cursor, so only then is it moved to the end of the new
            // text.
            if (insertMode) {
                this.cursorPos = text.length();
            }

            Velletia.instance.display.setCurrent(returnScreen);
        } else {
            Velletia.instance.display.setCurrent(returnScreen);
        }

        menuActive = false;
        menuVisible = false;
        openOnKey = false;
        borderColor = Theme.colorSelection;
        canvas.setLeftLabel("Menu(*)");
        canvas.repaint();

    }

    /**
     * In insert mode this deletes the character before the cursor and moves the cursor back, and
     * does nothing at position 0; otherwise it deletes the last character. Empty text is left
     * alone.
     */
    public final void backspace() {
        if (this.text.length() > 0) {
            if (insertMode) {
                if (this.cursorPos > 0) {
                    this.text.deleteCharAt(--cursorPos);
                }
            } else {
                this.text.deleteCharAt(this.text.length() - 1);
            }

        }
    }

    public final void paint(final Graphics g) {

        super.paint(g);
        if (menuVisible) {

            // Each menu row is one field height. Example: with 3 items, height 20 and y=100, a
            // menu above the field starts at 100-60-2=38 and ends just above the field; below the
            // field it starts at y+height.
            int menuTop = 0;
            if (menuAboveField) {
                menuTop = y - items.size() * getHeight() - 2;
            } else {
                menuTop = y + getHeight();
            }
            g.setColor(Theme.colorSurface);
            g.drawRect(x, menuTop - 2, width, items.size() * getHeight() + 4);
            g.setColor(Theme.colorHighlight);
            g.drawRect(x - 1, menuTop - 1, width + 2, items.size() * getHeight() + 2);
            g.setColor(Theme.colorWhite);
            g.fillRect(x + 1, menuTop, width - 2, items.size() * getHeight());
            g.setColor(Theme.colorDeep);
            // The selection bar is drawn before the item strings so the selected item's white text
            // sits on it.
            g.fillRect(x + 2, menuTop + selectedIndex * height, width - 4, height);
            for (int i = 0; i < items.size(); i++) {
                if (i == selectedIndex) {
                    g.setColor(Theme.colorWhite);
                } else {
                    g.setColor(Theme.colorHint);
                }
                g.drawString((String) items.elementAt(i), x + 5, menuTop + 2 + i * height, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (text != null) {
            if (selectedState) {
                g.setColor(getFocusTextColor());
            } else if (isVisibleFlag()) {
                g.setColor(getSelectedTextColor());
            } else {
                g.setColor(getTextColor());
            }

            String str = null;
            StringBuffer dispText = null;

            // In password mode the text is shown as the same number of asterisks, with no cursor
            // mark.
            if ((inputFlags & TextField.PASSWORD) == TextField.PASSWORD) {
                dispText = new StringBuffer();

                int l = text.length();
                for (int c = 0; c < l; c++) {
                    dispText.append('*');
                }
            } else {
                dispText = new StringBuffer(text.toString());
                // The cursor is clamped here because replacing the text from the menu can leave it
                // past the end of a shorter string.
                if (cursorPos > dispText.length()) {
                    cursorPos = dispText.length();
                }

                // The cursor mark is shown only while selected and in insert mode. Example: text
                // "abc" with cursorPos 1 is drawn as "a_bc".
                if (selectedState && insertMode) {
                    dispText.insert(this.cursorPos, cursorChar);
                }
            }

            if (bordered) {
                g.drawString(dispText.toString(), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(dispText.toString(), x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Cycles through the key's letters by tap count, counting from one. For "abc2" (4 characters):
     * taps 1, 2, 3 and 4 give 'a', 'b', 'c' and '2', and tap 5 gives 'a' again.
     */
    private char pickLetter(String letters, int tapCount) {
        int c = letters.length();
        int p = tapCount - tapCount / c * c;
        if (p == 0) {
            p = c;
        }

        p--;
        return letters.charAt(p);
    }

    public final int getMenuHeight() {
        // Height of keyRepeatLimit+1 rows; with the default 4 and height 20 this is 100 px.
        return (keyRepeatLimit + 1) * height;
    }

    public final String getText() {
        return text.toString();
    }

    public final void handleKey(int keycode, int action) {

        if (!enabled) {
            return;
        } // if
        // While the busy flag is set, FIRE opens the native TextBox: always in demo mode, and
        // otherwise only when the menu is showing and the field is not locked.
        if (Velletia.demoMode && Velletia.busy == true) {
            openOnKey = true;
        } else if (Velletia.busy == true && menuVisible == true && locked == false) {
            openOnKey = true;
        }

        // This check has no keycode condition, so a 5 key that the device maps to FIRE also opens
        // the box.
        if (openOnKey == true && action == Canvas.FIRE) {

            if (text != null) {
                try {
                    textBox.setString(text.toString());
                } catch (IllegalArgumentException e) {
                    // The text does not fit this box (letters in a numeric box, or too long).
                    textBox.setString("");
                }
            }
            // Remember the current screen so commandAction can return to it.
            returnScreen = Velletia.instance.display.getCurrent();
            Velletia.instance.display.setCurrent(textBox);
            return;
        }

        if (action == Canvas.FIRE && keycode != Canvas.KEY_NUM5) {

            // The menu toggles only when the first item is non-empty and demo mode is off. Traced
            // case by case, menuVisible is true after this block whatever it was before; only
            // menuActive and the border color differ between the branches.
            if (!items.elementAt(0).toString().equals("") && !Velletia.demoMode) {
                menuVisible = (menuVisible) ? false : true;
            }

            if (menuVisible) {

                borderColor = Theme.colorSurface;
            } else {

                menuVisible = true;
                menuActive = true;
                borderColor = Theme.colorSelection;
            }

        } // if

        if (menuVisible) {
            if (action == Canvas.DOWN && keycode != Canvas.KEY_NUM8) {

                // Moves down one item and stops at the last; with 3 items, index 2 becomes 3,
                // which equals the size, so it is set back to 2. The text is replaced by that
                // item, and the cursor is left for paint to clamp.
                selectedIndex = (++selectedIndex == items.size()) ? items.size() - 1 : selectedIndex;
                this.text = new StringBuffer(items.elementAt(selectedIndex).toString());

            } // down
            else if (action == Canvas.UP && keycode != Canvas.KEY_NUM2) {

                // Moves up one item and stops at index 0.
                selectedIndex = (--selectedIndex == -1) ? 0 : selectedIndex;
                this.text = new StringBuffer(items.elementAt(selectedIndex).toString());
            }// UP
            else if (action == Canvas.LEFT && keycode != Canvas.KEY_NUM4) {

                // In insert mode the cursor moves back one place; without insert mode it jumps to
                // the start.
                if (insertMode) {
                    if (this.cursorPos > 0) {
                        this.cursorPos--;
                    }
                } else {
                    this.cursorPos = 0;
                }
            }// LEFT
            else if (action == Canvas.RIGHT && keycode != Canvas.KEY_NUM6 && insertMode) {

                int len = text.length();
                if (this.cursorPos < len) {
                    this.cursorPos++;
                } else {
                    this.cursorPos = len;
                }
            }
        } // Menu Visible

        // A locked field forwards every key to the screen and edits nothing.
        if (locked) {
            canvas.onAction(keycode);
            return;
        } // if

        // The keypad constants for 0 to 9 are the character codes '0' to '9', so this range covers
        // exactly the number keys.
        if (keycode >= '0' && keycode <= '9') {
// check to see if menu has to be activated
            if (!menuVisible && !items.firstElement().toString().equals("")) {

                if (!Velletia.demoMode) {
                    menuVisible = true;
                }

                borderColor = Theme.colorSelection;
            } // if

            // The 17-character check comes before the multi-tap backspace, so at 17 characters
            // even a repeat tap that would only replace the last letter is dropped.
            if (text.length() >= 17) {
                return;
            } else {
                char toAppend = '\0';
                // A NUMERIC flag types the digit itself. TextField.ANY is 0, so the next test
                // passes for every flag value, and any mode without the NUMERIC bit uses multi-tap
                // letters.
                if ((inputFlags & TextField.NUMERIC) == TextField.NUMERIC) {
                    toAppend = getDigit(keycode);
                } else if ((inputFlags & TextField.ANY) == TextField.ANY) {
                    long time = System.currentTimeMillis();

                    // A repeat of the same letter key within 1000 ms replaces the previous letter
                    // with the next one on that key. Any other key, or a slower tap, starts a new
                    // letter; keys 0 and 1 type nothing.
                    if (time - lastKeyTime <= 1000 && lastKey == keycode && keycode > Canvas.KEY_NUM1) {
                        lastKey = keycode;
                        lastKeyTime = time;
                        // A repeat tap removes the letter just typed (the character before the
                        // cursor in insert mode) and types the next one. Example: tapping 2 three
                        // times within a second leaves "c".
                        tapCount++;
                        backspace();
                    } else {
                        lastKey = keycode;
                        lastKeyTime = time;
                        tapCount = 1;
                    }

                    toAppend = getKeyChar(keycode);
                } // else

                // '\0' means no character, as from keys 0 and 1 in letter mode.
                if (toAppend != '\0') {
                    if (insertMode) {
                        this.text.insert(cursorPos, toAppend);
                        this.cursorPos++;
                    } else {
                        this.text.append(toAppend);
                    }
                }
            } // else

        } /* '0' <= keyCode<='9' */

        // Every key that is not consumed above reaches the screen's onAction, including digits
        // that were just typed.
        canvas.onAction(keycode);

    } // handleKey method

    /**
     * Maps keys 2 to 9 to a letter chosen by the current tapCount; keys 0 and 1 and any non-digit
     * key give '\0'.
     */
    public final char getKeyChar(int keycode) {
        char toAppend = '\0';
        if (keycode == Canvas.KEY_NUM0 || keycode == Canvas.KEY_NUM1) {
            toAppend = '\0';
        } else if (keycode == Canvas.KEY_NUM2) {
            toAppend = pickLetter(keyLetters[2], tapCount);
        } else if (keycode == Canvas.KEY_NUM3) {
            toAppend = pickLetter(keyLetters[3], tapCount);
        } else if (keycode == Canvas.KEY_NUM4) {
            toAppend = pickLetter(keyLetters[4], tapCount);
        } else if (keycode == Canvas.KEY_NUM5) {
            toAppend = pickLetter(keyLetters[5], tapCount);
        } else if (keycode == Canvas.KEY_NUM6) {
            toAppend = pickLetter(keyLetters[6], tapCount);
        } else if (keycode == Canvas.KEY_NUM7) {
            toAppend = pickLetter(keyLetters[7], tapCount);
        } else if (keycode == Canvas.KEY_NUM8) {
            toAppend = pickLetter(keyLetters[8], tapCount);
        } else if (keycode == Canvas.KEY_NUM9) {
            toAppend = pickLetter(keyLetters[9], tapCount);
        }
        return toAppend;
    }

    /**
     * Maps each number key to its digit character; any other key gives '\0', which handleKey
     * treats as nothing to type.
     */
    public final char getDigit(int keycode) {
        char toAppend = '\0';
        if (keycode == Canvas.KEY_NUM0) {
            toAppend = '0';
        } else if (keycode == Canvas.KEY_NUM1) {
            toAppend = '1';
        } else if (keycode == Canvas.KEY_NUM2) {
            toAppend = '2';
        } else if (keycode == Canvas.KEY_NUM3) {
            toAppend = '3';
        } else if (keycode == Canvas.KEY_NUM4) {
            toAppend = '4';
        } else if (keycode == Canvas.KEY_NUM5) {
            toAppend = '5';
        } else if (keycode == Canvas.KEY_NUM6) {
            toAppend = '6';
        } else if (keycode == Canvas.KEY_NUM7) {
            toAppend = '7';
        } else if (keycode == Canvas.KEY_NUM8) {
            toAppend = '8';
        } else if (keycode == Canvas.KEY_NUM9) {
            toAppend = '9';
        }
        return toAppend;
    }

    /**
     * These flags decide password masking in paint, digit or letter entry in handleKey, and which
     * box initTextBox builds.
     */
    public final void setInputMode(final int inputFlags) {

        this.inputFlags = inputFlags;
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // The given height is replaced by a single text line's height.
        updateLineHeight();
    }

    /**
     * Reuses the same buffer object and moves the cursor to the end only in insert mode.
     */
    public final void setText(final String text) {

        if (this.text.length() > 0) {
            this.text.delete(0, this.text.length());
        }

        this.text.append(text);

        if (insertMode) {
            this.cursorPos = this.text.length();
        }
    }

    /**
     * Builds a new buffer and always puts the cursor at the end, whatever the mode.
     */
    public final void replaceText(final String text) {

        this.text = new StringBuffer(text);

        this.cursorPos = this.text.length();
    }

}
