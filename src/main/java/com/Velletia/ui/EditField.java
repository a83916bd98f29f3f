/*
 * A single-line input widget that draws its own text and turns keypad presses into characters:
 * multi-tap letters in non-numeric modes, and plain digits in NUMERIC mode. Text can also be
 * edited in a native TextBox. openTextBox must build it before handleKey can show it, and
 * commandAction copies the result back and restores the previous screen. In overwrite mode with
 * dateMode or timeMode set, digits fill a two-digit field at positions 0-1 and a four-digit field
 * at positions 3-6 in turn, so the text must hold at least 7 characters.
 */
package com.Velletia.ui;

import com.Velletia.Velletia;
import com.Velletia.vo.Theme;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/*
 Single-line text field drawn by the widget itself. Repeated presses of a number key
 cycle through its letters; editing can also be done in a native TextBox.
 */
public final class EditField extends Widget implements
        CommandListener {

    /**
     * When true, FIRE or any digit key opens the native TextBox instead of editing inline.
     */
    public boolean editOnKey = false;
    /**
     * When true, a FIRE that does not come from the 5 key opens the TextBox.
     */
    public boolean openOnBack = false;
    public boolean showCursor = false, autoWrap = false, noIconUnderline = false;
    /**
     * Created only in openTextBox; handleKey shows it without building it.
     */
    public TextBox textBox;
    Ticker ticker;
    Command okCommand, cancelCommand;
    /**
     * Screen captured just before the TextBox is shown and restored by both OK and Cancel.
     */
    Displayable returnDisplayable = null;
    StringBuffer text;
    /**
     * trailingSplit right-aligns the last three characters of unbordered text at splitOffset, and
     * noSplit turns that off. maskTail stars all but the last four characters. insertMode chooses
     * between inserting at the cursor and appending or overwriting the date/time fields.
     */
    public boolean trailingSplit = false, noSplit = false, dateMode = false,
            timeMode = false, maskTail = false, insertMode = true;
    /**
     * cursor is an insertion index from 0 to text.length(); inputMode holds a TextField constraint
     * value.
     */
    private int cursor = 0, inputMode;
    /**
     * Drawn at the cursor position while the field is selected in insert mode.
     */
    private char maskChar = '_';
    /**
     * lockBackspace makes handleKey ignore LEFT; calls to backspace() still work.
     */
    public boolean noHighlight = false, truncate = false,
            allowLeadingZero = true, lockBackspace = false;
    /**
     * dateCursor runs 0-1 within positions 0-1; timeCursor runs 0-3 within positions 3-6.
     */
    public int splitOffset, dateCursor = 0, timeCursor = 0;

    public EditField(String text) {
        this();
        this.text.append(text);
    }

    public EditField() {
        bordered = true;
        enabled = true;
        inputMode = TextField.ANY;
        text = new StringBuffer();
    }

    /**
     * The box starts empty with a 40-character limit; handleKey loads the current text before
     * showing it. Modes are compared exactly, so any combined or other value falls back to ANY.
     */
    public final void openTextBox(String title) {
        if (inputMode == TextField.ANY) {
            textBox = new TextBox(title, "", 40, TextField.ANY);
        } else if (inputMode == TextField.PASSWORD) {
            textBox = new TextBox(title, "", 40, TextField.PASSWORD);
        } else if (inputMode == TextField.NUMERIC) {
            textBox = new TextBox(title, "", 40, TextField.NUMERIC);
        } else {
            textBox = new TextBox(title, "", 40, TextField.ANY);
        }
        cancelCommand = new Command("Cancel", Command.EXIT, 1);
        okCommand = new Command("OK", Command.OK, 1);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        textBox.setTicker(ticker);
    }

    public final void fitHeight() {
        // The extra 4 pixels give the 2-pixel inset that paint uses when it draws text at y + 2.
        int tempHeight = font.getHeight();
        if (bordered) {
            tempHeight += 4;
        }
        this.height = tempHeight;
    }

    public final void fitWidth() {
        // Two trailing spaces leave room for the cursor mask character.
        int tempWidth = font.stringWidth(text.toString() + "  ");
        if (bordered) {
            tempWidth += 4;
        }
        this.width = tempWidth;
    }

    public final void fitWidthFor(String pseudoText) {
        int tempWidth = font.stringWidth(pseudoText);
        if (bordered) {
            tempWidth += 5;
        }
        this.width = tempWidth;
    }

    /**
     * Any command other than OK is treated as Cancel. OK clamps date and time entries, or replaces
     * the whole text otherwise, then puts the cursor at the end.
     */
    public final void commandAction(Command com, Displayable dis) {
        if (com == okCommand) {
            String temp = textBox.getString();
            if (dateMode) {
                // Copies the first two entered characters into positions 0-1, with '0' for any
                // that are missing. For example, "3" becomes "30", which the check below turns
                // into "01" unless it is below the current month. A non-digit makes
                // Integer.parseInt throw NumberFormatException out of this method.
                for (int i = 0; i < 2; i++) {
                    try {
                        char c = temp.charAt(i);
                        text.setCharAt(i, c);
                    } catch (Exception ex) {
                        text.setCharAt(i, '0');
                    }
                }
                Calendar cal = Calendar.getInstance();
                // A month below the current one is raised to it. For example, with the current
                // month at 3, "02" becomes "03"; the one-digit case keeps the '0' already in
                // position 0.
                if (Integer.parseInt(text.toString().substring(0, 2)) < cal.get(Calendar.MONTH) + 1) {
                    String mnt = "" + (cal.get(Calendar.MONTH) + 1);
                    if (mnt.length() == 1) {
                        text.setCharAt(1, mnt.charAt(0));
                    } else if (mnt.length() == 2) {
                        text.setCharAt(0, mnt.charAt(0));
                        text.setCharAt(1, mnt.charAt(1));
                    }
                } else {
                    if (Integer.parseInt(text.toString().substring(0, 2)) > 12) {
                        text.setCharAt(0, '0');
                        text.setCharAt(1, '1');
                    }
                }
            } else if (timeMode) {
                // Copies up to four entered characters into positions 3-6, padding with '0'. For
                // example, "19" becomes "1900", which the floor below raises to "2007".
                for (int i = 0; i < 4; i++) {
                    try {
                        char c = temp.charAt(i);
                        text.setCharAt(3 + i, c);
                    } catch (Exception ex) {
                        text.setCharAt(3 + i, '0');
                    }
                }
                if (Integer.parseInt(text.toString().substring(3, 7)) < 2007) {
                    text.setCharAt(3, '2');
                    text.setCharAt(4, '0');
                    text.setCharAt(5, '0');
                    text.setCharAt(6, '7');
                }
            } else {
                text = new StringBuffer(textBox.getString());
            }
            cursor = text.length();
            Velletia.instance.display.setCurrent(returnDisplayable);
        } else {
            Velletia.instance.display.setCurrent(returnDisplayable);
        }
    }

    public final void backspace() {
        // In insert mode this deletes the character before the cursor and moves the cursor back;
        // otherwise it deletes the last character wherever the cursor is. Empty text is left
        // alone.
        if (text.length() > 0) {
            if (insertMode) {
                if (cursor > 0) {
                    text.deleteCharAt(--cursor);
                }
            } else {
                text.deleteCharAt(text.length() - 1);
            }
        }
    }

    public final void paint(Graphics gr) {
        super.paint(gr);
        // The clip is narrowed to the widget's bounds and restored on every exit, including the
        // early returns for date and time.
        int oldX = gr.getClipX(), oldY = gr.getClipY(), oldW = gr.getClipWidth(),
                oldH = gr.getClipHeight();
        gr.clipRect(x, y, width, height);
        /**
         * *** HIGHLIGHT **
         */
        if (selectedState && !noHighlight) {
            // In dateMode the focus fill covers only the two-digit month field; in timeMode it
            // covers only the four-digit field after "00-".
            if (dateMode) {
                gr.setColor(getFocusColor());
                gr.fillRect(x + 1, y, font.stringWidth("00"), height);
            } else if (timeMode) {
                gr.setColor(getFocusColor());
                gr.fillRect(x + 1 + font.stringWidth("00-"), y,
                        font.stringWidth("0000"), height);
            } else {
                gr.setColor(getFocusColor());
                if (bordered) {
                    gr.fillRect(x + 1, y + 1, width - 1, height - 1);
                } else {
                    gr.fillRect(x, y, width, height);
                }
            }
        }
        /**
         * *** NON HIGHLIGHT **
         */
        if (this.isVisibleFlag()) {
            gr.setColor(getHighlightColor());
            if (bordered) {
                gr.fillRect(x + 1, y + 1, width - 1, height - 1);
            } else {
                gr.fillRect(x, y, width, height);
            }
        }
        if (text != null) {
            /**
             * ** COLOR **
             */
            if (selectedState) {
                gr.setColor(getFocusTextColor());
            } else if (this.isVisibleFlag()) {
                gr.setColor(getSelectedTextColor());
            } else {
                gr.setColor(getTextColor());
            }

            StringBuffer t = null;
            // Password mode
            if ((inputMode & TextField.PASSWORD) == TextField.PASSWORD) {
                t = new StringBuffer();
                for (int i = 0, len = text.length(); i < len; i++) {
                    t.append('*');
                }
            } else if ((inputMode & 100) == 100) {
                // Only the last four characters are shown
                t = new StringBuffer();
                for (int i = 0, len = text.length(); i < len - 4; i++) {
                    t.append('*');
                }
                for (int i = Math.max(0, text.length() - 4); i < text.length(); i++) {
                    t.append(text.charAt(i));
                }
            } else {
                t = new StringBuffer(text.toString());
                if (selectedState && insertMode) {
                    // For example, "ab" with the cursor at 1 is drawn as "a_b".
                    t.insert(cursor, maskChar);
                }

                // Truncate width
                if (truncate
                        && font.stringWidth(t.toString()) > width - font.stringWidth("...") - 5) {
                    // Cuts five characters per pass, so the text may end up to four characters
                    // shorter than would fit before "..." is appended.
                    while (font.stringWidth(t.toString()) > width - font.stringWidth("...") - 5) {
                        int len = t.length() - 5;
                        t.setLength(len);
                    }
                    t.append("...");
                }
                // Selected date or time text is drawn in two colors and returns early, skipping
                // maskTail and the split layout.
                if (dateMode && selectedState) {
                    gr.setColor(Theme.colorWhite);
                    gr.drawString(t.toString().substring(0, 2), x + 2, y + 2,
                            Graphics.TOP | Graphics.LEFT);
                    gr.setColor(Theme.colorSelection);
                    gr.drawString(t.toString().substring(2, t.toString().length()), x + 2 + font.stringWidth("00"),
                            y + 2, Graphics.TOP | Graphics.LEFT);
                    gr.setClip(oldX, oldY, oldW, oldH);
                    return;
                } else if (timeMode && selectedState) {
                    gr.setColor(Theme.colorSelection);
                    gr.drawString(t.toString().substring(0, 3), x + 2, y + 2,
                            Graphics.TOP | Graphics.LEFT);
                    gr.setColor(Theme.colorWhite);
                    gr.drawString(t.toString().substring(3, t.toString().length()), x + 2
                            + font.stringWidth("00-"), y + 2, Graphics.TOP
                            | Graphics.LEFT);
                    gr.setClip(oldX, oldY, oldW, oldH);
                    return;
                }
                // Rebuilt from the raw text, so the cursor mask and any truncation are dropped.
                if (maskTail) {
                    t = new StringBuffer();
                    for (int i = 0, len = text.length(); i < len - 4; i++) {
                        t.append('*');
                    }
                    for (int i = Math.max(0, text.length() - 4); i < text.length(); i++) {
                        t.append(text.charAt(i));
                    }
                }
            }
            /**
             * ** COLOR **
             */
            if (selectedState) {
                gr.setColor(getFocusTextColor());
            } else if (this.isVisibleFlag()) {
                gr.setColor(getSelectedTextColor());
            } else {
                gr.setColor(getTextColor());
            }
            /**
             * ** TEXT
             */
            if (bordered) {
                gr.drawString(t.toString(), x + 2, y + 2, Graphics.TOP
                        | Graphics.LEFT);

            } else if (trailingSplit) {
                // t needs at least three characters, or substring throws
                // StringIndexOutOfBoundsException. For example, "12345" draws "12" at x + 2 and
                // "345" with its right edge at x + 2 + splitOffset.
                String val = t.toString();
                String last3 = val.substring(val.length() - 3, val.length());
                if (!noSplit) {
                    gr.drawString(val.substring(0, val.length() - 3), x + 2, y + 2,
                            Graphics.TOP | Graphics.LEFT);
                    gr.drawString(last3, x + 2 + splitOffset, y + 2,
                            Graphics.TOP | Graphics.RIGHT);
                } else {
                    gr.drawString(val, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                gr.drawString(t.toString(), x + 2, y + 2, Graphics.TOP
                        | Graphics.LEFT);
            }
        }
        gr.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * The press count wraps around the letters, and a remainder of 0 maps to the last one. For
     * "abc2", 5 presses give 'a', 4 give '2', and 0 gives '2'.
     */
    private char cycleLetter(String letters, int numPresses) {
        int len = letters.length();
        int i = numPresses - (numPresses / len) * len;
        if (i == 0) {
            i = len;
        }
        return letters.charAt(i - 1);
    }

    public final String getText() {
        return text.toString();
    }
    /**
     * Indexed by digit; keys 0 and 1 carry no letters.
     */
    protected static String[] keyLetters = {"", "", "abc2", "def3", "ghi4",
        "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    /**
     * Multi-tap state: the key last pressed, how many times in a row, and when.
     */
    protected int pressCount, lastKey;
    protected long lastPressTime = 0;

    public final void handleKey(int code, int ga) {
        // A disabled field ignores every key.
        if (!enabled) {
            return;
        }
        // Checked first, so when editOnKey is set digits never reach inline editing. A FIRE
        // reported with the star code is consumed without opening anything.
        if (editOnKey && (ga == Canvas.FIRE || (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9))) {
            if (code != Canvas.KEY_STAR) {
                if (text != null) {
                    textBox.setString(text.toString());
                }
                returnDisplayable = Velletia.instance.display.getCurrent();
                Velletia.instance.display.setCurrent(textBox);
            }
            return;
        } else if (ga == Canvas.FIRE && code != Canvas.KEY_NUM5) {
            if (openOnBack) {
                returnDisplayable = Velletia.instance.display.getCurrent();
                Velletia.instance.display.setCurrent(textBox);
            }
            return;
        } else if (ga == Canvas.DOWN && code != Canvas.KEY_NUM8) {
            return;
        } else if (ga == Canvas.UP && code != Canvas.KEY_NUM2) {
            return;
        } else if (ga == Canvas.LEFT && code != Canvas.KEY_NUM4) {
            if (lockBackspace) {
                return;
            }
            // Insert mode steps the cursor back; overwrite mode jumps it to 0.
            if (insertMode) {
                if (cursor > 0) {
                    cursor--;
                }
            } else {
                cursor = 0;
            }
            return;
        } else if (ga == Canvas.RIGHT && code != Canvas.KEY_NUM6) {
            // Overwrite mode leaves the cursor unchanged.
            if (insertMode) {
                int len = text.length();
                if (cursor < len) {
                    cursor++;
                } else {
                    cursor = len;
                }
            }
            return;
        } else if (code == Canvas.KEY_STAR) {
            return;
        } else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            char letter = 0;
            // NUMERIC is tested first. TextField.ANY is 0, so the next test holds for every mode
            // whose NUMERIC bit is clear, PASSWORD included.
            if ((inputMode & TextField.NUMERIC) == TextField.NUMERIC) {
                letter = digitForKey(code);
            } else if ((inputMode & TextField.ANY) == TextField.ANY) {
                // If key pressed after timeout or if a different key,
                // insert a char, don't replace
                long currTime = System.currentTimeMillis();
                // A different key, or a gap over 1000 ms, starts a new character. A repeat within
                // 1000 ms deletes the previous character and inserts the next letter; three quick
                // presses of 2 leave 'c'. Quick repeats of 0 or 1 delete the previous character
                // and add nothing.
                if (currTime - lastPressTime > 1000 || this.lastKey != code) {
                    // Don't wait for timer if a different key is pressed
                    lastKey = code;
                    lastPressTime = currTime;
                    pressCount = 1;
                } else {
                    lastKey = code;
                    lastPressTime = currTime;
                    pressCount++;
                    backspace();
                }
                letter = letterForKey(code);
            }

            // letterForKey never yields '0', so only NUMERIC input reaches this rule.
            if (!allowLeadingZero && letter == '0' && text.length() == 0) {
                letter = 0;
            }

            if (letter != 0) {
                // insert mode mask
                if (insertMode) {
                    // In insert mode the letter goes in at the cursor; in overwrite mode it fills
                    // the date/time fields or is appended.
                    text.insert(cursor, letter);
                    cursor++;
                } else {
                    // overwrite mode mask
                    if (dateMode && selectedState) {
                        text.setCharAt(dateCursor, letter);
                        dateCursor++;
                        // After both month digits, editing moves to the four-digit field and the
                        // month is clamped as in commandAction.
                        if (dateCursor == 2) {
                            dateMode = false;
                            timeMode = true;
                            dateCursor = 0;
                            Calendar cal = Calendar.getInstance();
                            if (Integer.parseInt(text.toString().substring(0, 2)) < cal.get(Calendar.MONTH) + 1) {
                                String mnt = "" + (cal.get(Calendar.MONTH) + 1);
                                if (mnt.length() == 1) {
                                    text.setCharAt(1, mnt.charAt(0));
                                } else if (mnt.length() == 2) {
                                    text.setCharAt(0, mnt.charAt(0));
                                    text.setCharAt(1, mnt.charAt(1));
                                }
                                return;
                            }
                            if (Integer.parseInt(text.toString().substring(0, 2)) > 12) {
                                text.setCharAt(0, '0');
                                text.setCharAt(1, '1');
                            }
                        }
                        return;
                    } else if (timeMode && selectedState) {
                        text.setCharAt(timeCursor + 3, letter);
                        timeCursor++;
                        // After all four digits, editing returns to the month field and values
                        // below 2007 become "2007".
                        if (timeCursor == 4) {
                            dateMode = true;
                            timeMode = false;
                            timeCursor = 0;
                            if (Integer.parseInt(text.toString().substring(3, 7)) < 2007) {
                                text.setCharAt(3, '2');
                                text.setCharAt(4, '0');
                                text.setCharAt(5, '0');
                                text.setCharAt(6, '7');
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        text.append(letter);
                    }
                }
            }
        }
    }

    public final char letterForKey(int keyCode) {
        char ch = 0;
        // 0 and 1 yield 0, which handleKey treats as no input. Keys 2-9 pick a letter from
        // keyLetters by pressCount.
        if (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1) {
            return ch;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            ch = cycleLetter(keyLetters[2], pressCount);
        } else if (keyCode == Canvas.KEY_NUM3) {
            ch = cycleLetter(keyLetters[3], pressCount);
        } else if (keyCode == Canvas.KEY_NUM4) {
            ch = cycleLetter(keyLetters[4], pressCount);
        } else if (keyCode == Canvas.KEY_NUM5) {
            ch = cycleLetter(keyLetters[5], pressCount);
        } else if (keyCode == Canvas.KEY_NUM6) {
            ch = cycleLetter(keyLetters[6], pressCount);
        } else if (keyCode == Canvas.KEY_NUM7) {
            ch = cycleLetter(keyLetters[7], pressCount);
        } else if (keyCode == Canvas.KEY_NUM8) {
            ch = cycleLetter(keyLetters[8], pressCount);
        } else if (keyCode == Canvas.KEY_NUM9) {
            ch = cycleLetter(keyLetters[9], pressCount);
        }
        return ch;
    }

    /**
     * Returns the ASCII digit for keys 0-9; any other code yields 0, meaning no input.
     */
    public final char digitForKey(int keyCode) {
        char ch = 0;
        if (keyCode == Canvas.KEY_NUM0) {
            ch = 0x30;
        } else if (keyCode == Canvas.KEY_NUM1) {
            ch = 0x31;
        } else if (keyCode == Canvas.KEY_NUM2) {
            ch = 0x32;
        } else if (keyCode == Canvas.KEY_NUM3) {
            ch = 0x33;
        } else if (keyCode == Canvas.KEY_NUM4) {
            ch = 0x34;
        } else if (keyCode == Canvas.KEY_NUM5) {
            ch = 0x35;
        } else if (keyCode == Canvas.KEY_NUM6) {
            ch = 0x36;
        } else if (keyCode == Canvas.KEY_NUM7) {
            ch = 0x37;
        } else if (keyCode == Canvas.KEY_NUM8) {
            ch = 0x38;
        } else if (keyCode == Canvas.KEY_NUM9) {
            ch = 0x39;
        }
        return ch;
    }

    public final void setInputMode(int mode) {
        inputMode = mode;
    }

    public final void activate() {
        setVisible(true);
        enabled = true;
        // Restores insert editing at the cursor; deactivate switches to overwrite, so digits
        // append or fill the date/time fields.
        insertMode = true;
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Height is always refitted to the font, so the h argument does not stick.
        fitHeight();
    }

    public final void deactivate() {
        setVisible(false);
        enabled = false;
        setFocused(false);
        insertMode = false;
    }

    public final void setText(String text) {
        if (this.text.length() > 0) {
            this.text.delete(0, this.text.length());
        }
        this.text.append(text);
        // The cursor moves to the end in insert mode, and is kept within the new text otherwise.
        if (insertMode || cursor > this.text.length()) {
            cursor = this.text.length();
        }
    }
}
