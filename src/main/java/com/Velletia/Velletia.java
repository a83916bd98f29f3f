package com.Velletia;

import com.Velletia.screen.ScreenTransitionCanvas;
import com.Velletia.screen.SplashScreen;
import com.Velletia.vo.Theme;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class that initializes the application, manages the display,
 * and provides utility methods for text rendering, wrapping, and dialog handling.
 */
public class Velletia extends MIDlet {
  public static  int tabCount=3;
  public static boolean demoMode = false;
  public static boolean ready =false;
  public static boolean busy = false;
  public static boolean transitionPending = false;
  /**
   * The value 100 marks a slide transition. startApp restarts the transition thread on resume only
   * for this value, and only when transitionPending is set.
   */
  public static int pendingTransition = -1;
    /**
     * Filled by loadCountryCodes with trimmed keys and values. A repeated key keeps the last value
     * read.
     */
    public static Hashtable countryCodes =new Hashtable();
    public static String version ="0.8";
    public static String copyright ="(c) Norvelle 2007";

    public static Font bodyFont;
    public static Velletia instance;

    public Display display;

    /**
     * Draws an information box centered on the screen, with an optional info icon.
     *
     * @param str The text to display
     * @param boxWidth The width of the box
     * @param f The font to use
     * @param g The graphics context
     * @param screenWidth The screen width
     * @param screenHeight The screen height
     * @param type If 0, draws an info icon in front of the indented text
     */
    public static final void drawInfoBox(String str, int boxWidth, Font f, Graphics g, int screenWidth, int screenHeight, int type) {
        Image image = null;

        if (type == 0) {
            // Five leading spaces leave room on the first line for the icon drawn at the box's
            // top-left corner.
            str = "     " + str;
            try {
                image = Image.createImage("/Res/icons/info_bn.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Vector vec = Velletia.wrapText(str, boxWidth - 5 - 5, f);

        // Each line takes the font height plus a 2 px gap, plus 2 px for the box. For example, 3
        // lines of a 12 px font give 3 * 14 + 2 = 44.
        int boxHeight = vec.size() * (f.getHeight() + 2) + (2 + 0); //+2 for gap between two lines
        // Subtraction binds tighter than the shift, so this is (screenWidth - boxWidth) / 2. For
        // example, a 150 px box on a 176 px screen starts at 13.
        int left = screenWidth - boxWidth >> 1;
        int top = screenHeight - boxHeight >> 1;
        // A box wider or taller than the screen is pinned 5 px from that edge rather than centred.
        if (left < 0) {
            left = 5;
        }
        if (top < 0) {
            top = 5;
        }
        g.setColor(Theme.colorWhite);
        g.fillRect(left, top, boxWidth, boxHeight);
        g.setColor(Theme.colorFrame);
        g.drawRect(left, top, boxWidth, boxHeight);
        g.setColor(Theme.colorMuted);
        g.drawRect(left - 1, top - 1, boxWidth + 2, boxHeight + 2);
        g.setColor(Theme.colorAccent);
        g.drawRect(left - 2, top - 2, boxWidth + 4, boxHeight + 4);
        g.setColor(Theme.colorSelection);
        if (type == 0) {
            g.drawImage(image, left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(f);
        //draw each line
        for (int i = 0; i < vec.size(); i++) {
            String line = (String) vec.elementAt(i);
            g.drawString(line, left + 5, top + 1 + i * (f.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        }


    }

    /**
     * Draws a text box with formatted wrapped text.
     *
     * @param str The text to display
     * @param boxWidth The width of the box
     * @param f The font to use
     * @param g The graphics context
     * @param screenWidth The screen width
     * @param screenHeight The screen height
     */
    public static final void drawTextBox(String str, int boxWidth, Font f, Graphics g, int screenWidth, int screenHeight) {
        Vector vec = Velletia.wrapText(str, boxWidth - 5 - 5, f);

        int boxHeight = vec.size() * (f.getHeight() + 2) + (2 + 0); //+2 for gap between two lines
        // Unlike drawInfoBox, the spare space is not halved, so the box sits against the
        // bottom-right corner of the screen.
        int left = screenWidth - boxWidth;
        int top = screenHeight - boxHeight;
        if (left < 0) {
            left = 5;
        }
        if (top < 0) {
            top = 5;
        }
        g.setColor(Theme.colorWhite);
        g.fillRect(left, top, boxWidth, boxHeight);
        g.setColor(Theme.colorFrame);
        g.drawRect(left, top, boxWidth, boxHeight);
        g.setColor(Theme.colorMuted);
        g.drawRect(left - 1, top - 1, boxWidth + 2, boxHeight + 2);
        g.setColor(Theme.colorAccent);
        g.drawRect(left - 2, top - 2, boxWidth + 4, boxHeight + 4);
        g.setColor(Theme.colorSelection);

        g.setFont(f);
        //draw each line
        for (int i = 0; i < vec.size(); i++) {
            String line = (String) vec.elementAt(i);
            g.drawString(line, left + 5, top + 1 + i * (f.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        }


    }

    /**
     * Shows an alert dialog with the specified message.
     *
     * @param msg The message to display
     */
    public static final void showAlert(String msg) {
        // FOREVER keeps the alert up until the user dismisses it. Requires startApp to have set
        // instance.
        Alert alert = new Alert("Error", msg, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        instance.display.setCurrent(alert);
    }

/**
 * Displays an error by showing an alert and printing the exception.
 *
 * @param e The exception to display
 */
  public static final void showError(Exception e) {
      Velletia.showAlert(e.toString());
      e.printStackTrace();
  }
/**
 * Wraps text to fit within a specified width. A '|' character forces a line break.
 *
 * @param str The text to wrap
 * @param maxWidth Maximum width in pixels
 * @param f The font to use
 * @return Vector of wrapped text lines
 */
  public static final Vector wrapText(String str, int maxWidth, Font f) {


      Vector result = new Vector();

      // get the max number of chars that can fit in the screen
      int max_nr_chars = Math.min(50, str.length());
      int txtW = f.stringWidth(str.substring(0, max_nr_chars));
      // Estimates characters per line from the average width of up to 50 leading characters. For
      // example, 50 characters measuring 250 px in a 140 px line give 140 * 50 / 250 + 1 = 29.
      // txtW is the divisor, so the leading text must have nonzero width.
      int len = maxWidth * max_nr_chars / txtW + 1;

      int nextStart = 0;

      while (nextStart < str.length()) {

          String row = null;

          // The rest fits within the estimate, so it is emitted as is, still breaking at each '|'.
          // A '|' at the start of a segment adds no empty line.
          if (nextStart + len >= str.length()) {
              row = str.substring(nextStart, str.length());
              while (true) {
                  int k = row.indexOf('|');
                  if (k != -1) {
                      if (k > 0) {
                          result.addElement(str.substring(nextStart, nextStart + k));
                      }
                      nextStart += (k + 1);
                      row = str.substring(nextStart, str.length());
                  } else {
                      result.addElement(row);
                      return result;
                  }
              }
          }
          int adjust = 0;
          // Backs up to the last space in the estimated row and keeps that space, then keeps
          // backing up space by space while the row is wider than maxWidth and an earlier space
          // is left. A row with no space is cut at len characters without measuring.
          row = str.substring(nextStart, nextStart + len);
          if (row.indexOf(' ') != -1) {
              adjust = 1;
              while (row.charAt(len - adjust) != ' ') {
                  adjust++;
              }
              row = str.substring(nextStart, nextStart + len - adjust + 1);
              while(f.stringWidth(row) >maxWidth && row.lastIndexOf(' ', len - adjust - 1) != -1){
                  adjust ++;
                    while (row.charAt(len - adjust ) != ' ') {
                         adjust++;
                     }
                     row = str.substring(nextStart, nextStart + len - adjust + 1);

              }
          }

          // A '|' inside the row ends the line there, and the text after it is wrapped again on
          // the next pass.
          int k = row.indexOf('|');

          if (k != -1) {
              if (k > 0) {
                  result.addElement(str.substring(nextStart, nextStart + k));
              }
              nextStart += (k + 1);
          } else {
              result.addElement(row);
              nextStart += row.length();
          }
      }

      return result;
  }



  /**
   * Called when the MIDlet is paused.
   */
  public final void pauseApp() {
  }

  /**
   * Destroys the application and notifies the system that the MIDlet has been destroyed.
   *
   * @param arg0 If true, the application should perform unconditional destruction
   */
  public final void destroyApp(boolean arg0) {
      notifyDestroyed();
  }

    /**
     * Looks up the value stored for the given key in the country code table.
     *
     * @param str The key
     * @return The stored value, or null if not found
     */
    public final String lookupCountry(String str){
        return (String)countryCodes.get(str);
    }

    /**
     * Loads country codes from the resource file.
     */
    public final void loadCountryCodes(){
        // The resource is read as text despite its extension. Each byte becomes one char, with no
        // multi-byte decoding.
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/Res/CountryCode.png"));
        String text = null;
        try {
            // read whole file
            StringBuffer sb = new StringBuffer();
            int ch = input.read();
            while (ch != -1) {
                sb.append((char) ch);
                ch = input.read();
            }
            text = sb.toString();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        int pos = 0;
        int lastPos = 0;
        int cpos =0;
        String key =null;
              while(true){
              // Only lines ending in '\n' are parsed, so the file must end with a newline for its
              // last entry to load. A '\r' before the newline is removed by trim.
              pos = text.indexOf('\n', lastPos);
              if (pos == -1) {
                  break;
              }

          String line = text.substring(lastPos, pos);
           lastPos = pos + 1;

           // each line holds "key,value"
           cpos = line.indexOf(',');
           // Lines without a comma are skipped. The split is at the first comma, so a value may
           // itself contain commas.
           if(cpos ==-1){
               continue;
           }
           key =line.substring(0,cpos);
           String value = line.substring(cpos+1);
           countryCodes.put(key.trim(),value.trim());
        }
    }

    /**
     * Starts the application, initializing components and switching to appropriate screens.
     */
    public final void startApp() {
        Velletia.instance = this;
        Velletia.bodyFont = Theme.fontPlainSmall;
        display = Display.getDisplay(this);
        Displayable current = display.getCurrent();
        // No current screen means a first launch. Otherwise this is a resume, and the previous
        // screen is shown again.
        if (current == null) {
            SplashScreen splash = new SplashScreen();
             display.setCurrent(splash);
        } else {
            display.setCurrent(current);
            if (transitionPending) {
                transitionPending = false;
                if (pendingTransition == 100) {
                (new Thread(ScreenTransitionCanvas.getInstance())).start();
                }
            }
        }
    
    }
}
